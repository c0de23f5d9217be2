/*
 * Wraps one folder as a GDirectory. The static openers build the folder path from a context and a
 * base name, optionally create the folder, and return a directory only if the folder then exists.
 * Every operation resolves file names against the single directory field that the constructor
 * sets. Reads load whole files into memory, writes replace a file's contents, and the text methods
 * pass through the binary ones using UTF-8.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.os.Environment;

import com.briroto.android.lib.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A GDirectory backed by a folder under the app's files directory (internal) or under external
 * storage at Android/data/<package>/cache/briroto; every file operation returns false or null on
 * failure instead of throwing.
 */
class FileDirectory implements GDirectory {
    private File directory = null;

    /**
     * Returns null when construction throws or the folder is absent, so callers must check the
     * result. With transient_ false, nothing is created and only an existing folder opens.
     */
    public static GDirectory tryOpen(Context context, String baseName, boolean internal, boolean transient_) {
        FileDirectory d;
        try {
            // This may throw a security exception depending on the specifics.
            d = new FileDirectory(context, baseName, internal, transient_);

            // It doesn't really exist.
            if (!d.directoryExists()) {
                d = null;
            }
        }
        catch (Throwable t) {
            d = null;
        }

        return d;
    }

    /**
     * Runs the same steps as tryOpen: it constructs, then returns null unless the folder exists.
     */
    public static GDirectory openDirectory(Context context, String baseName, boolean internal, boolean transient_) {
        FileDirectory d;
        try {
            d = new FileDirectory(context, baseName, internal, transient_);

            // The directory could not be found or created.
            if (!d.directoryExists()) {
                d = null;
            }
        }
        catch (Throwable t) {
            d = null;
        }

        return d;
    }

    /**
     * An empty baseName opens the root briroto folder itself. mkdirs runs only when transient_ is
     * true; otherwise the folder must already exist for directoryExists to pass.
     */
    public FileDirectory(Context context, String baseName, boolean internal, boolean transient_) {
        if (internal) {
            String fullPath = getBaseDirectory(context);
            if (!Helpers.isEmpty(baseName)) {
                fullPath += "/" + baseName;
            }

            // For example, the base name "logs" gives <filesDir>/briroto/logs, and an empty base
            // name gives <filesDir>/briroto.
            this.directory = new File(fullPath);
        }
        else {
            File extRoot = Environment.getExternalStorageDirectory();
            String fullPath = "/Android/data/" + context.getPackageName() + "/cache/briroto";
            if (!Helpers.isEmpty(baseName)) {
                fullPath += "/" + baseName;
            }

            // The path is resolved under the external storage root, giving
            // <root>/Android/data/<package>/cache/briroto[/baseName].
            this.directory = new File(extRoot, fullPath);
        }

        // Create the directory if it isn't there.
        if (transient_) {
            try {
                // The boolean result of mkdirs is ignored. The openers' later existence check
                // decides whether the directory is usable.
                directory.mkdirs();
            } catch (Throwable t) {
                Debug.ex(t, false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteFile(String filename) {
        try {
            File deleteTarget = new File(directory, filename);
            // File.delete returns false for a missing file and for a directory that is not empty.
            return deleteTarget.delete();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GVector<String> getContents() {
        GVector<String> result = new GVector<String>();

        // The listing is null if the folder is missing, leaving the list empty.
        try {
            // Only bare names are collected, not full paths. Subfolders are listed alongside
            // files.
            File[] listing = directory.listFiles();
            if (null != listing) {
                for (File f : listing) {
                    String name = f.getName();
                    if (!Helpers.isEmpty(name)) {
                        result.add(name);
                    }
                }
            }
        }
        catch (Throwable t) {}

        return result;
    }

    @Override
    public boolean hasFile(String filename) {
        try {
            File deleteTarget = new File(directory, filename);
            // isFile is false both for a missing name and for a subfolder.
            return deleteTarget.isFile();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] readBinary(String filename) {
        FileInputStream reader = null;
        int fileLength = 0;

        try {
            File readerFile = new File(directory, filename);
            if (!readerFile.isFile()) {
                return null;
            }

            fileLength = (int) readerFile.length();
            byte[] fileBuffer = new byte[fileLength];

            // Read entire buffer.
            reader = new FileInputStream(readerFile);
            // A single read may return fewer bytes than requested, so the loop advances offset
            // until all fileLength bytes are in.
            for (int offset = 0; offset < fileLength;) {
                int available = fileLength - offset;
                int bytesRead = reader.read(fileBuffer, offset, available);

                // End of stream reached early.
                if (bytesRead < 0) {
                    // On an early end of stream the rest of the buffer keeps its zero bytes, and
                    // the buffer is still returned.
                    break;
                }

                offset += bytesRead;
            }

            // Returning inside the try still runs the finally block, which closes the stream.
            return fileBuffer;
        } catch (Throwable t) {
            Debug.ex(t, false);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch ( Throwable t1 ) {
                    Debug.ex(t1, false);
                }
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readText(String filename) {
        try {
            byte[] buffer = readBinary(filename);
            if (buffer != null) {
                // A missing file gives null from readBinary, so this method also returns null
                // rather than an empty string.
                return new String(buffer, "UTF-8");
            }
        } catch (Throwable t) {
            Debug.ex(t, false);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeBinary(String filename, byte[] data, int length) {
        boolean ok = false;
        FileOutputStream writer = null;

        try {
            File writerFile = new File(directory, filename);
            // The file is created only when it is absent. If creation fails, the method logs at
            // level 5 and returns false before any stream opens.
            if ( !writerFile.exists() ) {
                if ( !writerFile.createNewFile() ) {
                    Debug.log( 5, "Failed to create file " +
                            writerFile.getAbsolutePath() );
                    return false;
                }
            }

            // A non-appending FileOutputStream truncates an existing file, and only the first
            // length bytes of data are written. A length larger than the array throws, which is
            // logged and makes the method return false.
            writer = new FileOutputStream(writerFile);
            writer.write(data, 0, length);
            // ok is set only after the write succeeds. A failure while closing is logged
            // afterwards but does not change the returned true.
            ok = true;
        } catch (Throwable t) {
            Debug.ex(t, false);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch ( Throwable t1 ) {
                    Debug.ex(t1, false);
                }
            }
        }

        return ok;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeText(String filename, String data) {
        try {
            // A null data string throws here and is reported as false.
            byte[] bytes = data.getBytes("UTF-8");
            return writeBinary(filename, bytes, bytes.length);
        } catch (Throwable t) {
            Debug.ex(t, false);
            return false;
        }
    }

    /**
     * Returns <filesDir>/briroto. The constructor uses it as the root for internal folders.
     */
    public static String getBaseDirectory(Context context) {
        String fullPath = context.getFilesDir().getPath() + "/briroto";

        return fullPath;
    }

    private boolean directoryExists() {
        return this.directory != null && this.directory.exists();
    }
}

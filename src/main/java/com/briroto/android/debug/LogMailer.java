package com.briroto.android.debug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sending email with logs attached
 *
 */
public class LogMailer
{
    /**
     * Compress specified log file into zip and send it by email
     * @param context current context
     * @param logPath log path
     */
    public static void send(Context context, String logPath)
    {
        // Fails with a null pointer when external storage is unavailable, since
        // getExternalCacheDir then returns null.
        String cacheFolder = context.getExternalCacheDir().getAbsolutePath();
        String zipPath = cacheFolder + "/BrirotoLog.zip";

        //  Compress log file before sending
        Compressor compressor = new Compressor(new String[] {logPath}, zipPath);
        // Errors during compression are logged, and the zip is then not attached to the
        // mail.
        compressor.process();

        //  Construct email
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(   android.content.Intent.EXTRA_SUBJECT,
                "[Briroto][Android][Log] Issue report");
        emailIntent.putExtra(   android.content.Intent.EXTRA_TEXT,
                BODY_TEXT);

        //  Zipped file URI, attached only when compression succeeded
        if (!compressor.failed)
        {
            Uri uri = Uri.fromFile(new File(zipPath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // The chooser lets the user pick any app that handles ACTION_SEND with a zip attachment.
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Class designed to archive log files
     */
    public static class Compressor
    {
        /**
         * Constructor
         * @param source paths to log files
         * @param zipPath path to save zip file
         */
        public Compressor(String[] source, String zipPath)
        {
            sources = source;
            path = zipPath;
        }

        /**
         * Processing archivation
         */
        public void process()
        {
            try
            {
                BufferedInputStream origin = null;
                FileOutputStream dest = new FileOutputStream(new File(path));
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte data[] = new byte[BUFFER_SIZE];

                for (int i = 0; i < sources.length; i++)
                {
                    // Each file becomes one zip entry named after the part of its path following
                    // the last slash.
                    FileInputStream fi = new FileInputStream(sources[i]);
                    origin = new BufferedInputStream(fi, BUFFER_SIZE);
                    ZipEntry entry = new ZipEntry(sources[i].substring(sources[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // Copies in chunks of up to BUFFER_SIZE bytes until read returns -1 at end of
                    // file.
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1)
                    {
                        out.write(data, 0, count);
                    }

                    origin.close();
                }

                // Closing writes the zip central directory; an exception before this leaves the
                // archive unreadable.
                out.close();
            }
            catch (Throwable t)
            {
                failed = true;
                Log.e("LogMailer", "Log compression failed", t);
            }
        }

        /** Buffer size */
        private static final int BUFFER_SIZE = 80 * 1000;

        /** Path to save zip file */
        private String path;

        /** Log paths */
        private String[] sources;

        /** Set when archivation fails */
        private boolean failed;
    }

    /** Body text */
    private static String BODY_TEXT =
            "Please type what exactly went wrong for you. Your request will be ignored otherwise... \n" +
            "\n" +
            "Sincerely Yours, \n" +
            "Support Team";
}

/*
 * Stores one JSON-serialized GPrimitive per file in a directory. File names take the form
 * prefix_name.dat. An instance must be opened with openStorage or start before use. Until then, or
 * when the directory could not be opened, load returns null, exists returns false, and save and
 * remove do nothing. stop drops both the directory and the name. The static helpers use the same
 * naming and serialization, so they can read or delete files that an instance wrote.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class SettingsStore
	implements GStorageUnit
{
	//---------------------------------------------------------------------------------------------
    // Static Methods
    //---------------------------------------------------------------------------------------------

	public static GPrimitive readPrimitive(GDirectory directory, String fileName) {
		// Empty content returns null instead of being passed to the JSON parser, so a missing or
		// blank file reads as no data.
		String source = directory.readText(fileName);
		if (Helpers.isEmpty(source)) {
			return null;
		}
		return JsonSerializer.toPrimitive(source);
	}

	public static boolean removeFile(GBrirotoPrivate briroto, String path, String fileName) {
		// Applies the same prefix naming as openStorage. It therefore targets the same file that
		// an instance with this prefix and name would write.
		fileName = buildFileName(briroto.getPrefix(), fileName);
		// Only opens the directory and never creates it. It returns false when the directory
		// cannot be opened.
		GDirectory directory = HalFactory.openDirectory(briroto.getContextHolder().getContext(), path, true);
		if (null == directory) {
			return false;
		}
		return directory.deleteFile(fileName);
	}

	public static void writePrimitive(GDirectory directory, String fileName, GPrimitive primedTicket) {
		String jsonString = JsonSerializer.toString(primedTicket);
		directory.writeText(fileName, jsonString);
	}

    /**
     * Example: prefix app and name cards give app_cards.dat. An empty prefix gives cards.dat, with
     * no leading underscore.
     */
    public static String buildFileName(String prefix, String fileName) {
		StringBuilder input = new StringBuilder(128);
		if (!Helpers.isEmpty(prefix)) {
			input.append(prefix);
			input.append('_');
		}
		input.append(fileName);
		input.append(".dat");
		return input.toString();
	}

	/**
	 * Joins the non-empty parts with underscores and adds no extension. For example, app, dir and
	 * x give app_dir_x, and an empty path gives app_x.
	 */
	public static String buildPathName(String prefix, String path, String fileName) {
		StringBuilder input = new StringBuilder(128);
		if (!Helpers.isEmpty(prefix)) {
			input.append(prefix);
			input.append('_');
		}
		if (!Helpers.isEmpty(path)) {
			input.append(path);
			input.append('_');
		}
		input.append(fileName);
		return input.toString();
	}

    public static boolean hasFile(GDirectory directory, String fileName) {
        return directory.hasFile(fileName);
    }

    public SettingsStore() {
    }
    
    //---------------------------------------------------------------------------------------------
    // SettingsStore
    //---------------------------------------------------------------------------------------------

    public boolean exists() {
		if (null != directory) {
			return hasFile(directory, fileName);
		}

		return false;
    }
    
    public void openStorage(GContextHolder contextHolder, String prefix, String path, String fileName) {
        directory = HalFactory.openDirectory(contextHolder.getContext(), path, true);
        // If opening fails, the directory is created as a fallback.
        if (null == directory) {	//	Perhaps the directory doesn't exist yet
            directory = HalFactory.createDirectory(contextHolder.getContext(), path, true);
        }
        // The failure is only logged. The instance stays usable, and every storage call becomes a
        // no-op.
        if (null == directory) {
            Debug.log(5, "[StorageUnit.start] Failed to open/create directory " + path);
        }

        // Build the full filename from the prefix
        this.fileName = buildFileName(prefix, fileName);
    }

    public void start(GBrirotoPrivate briroto, String path, String fileName) {
        // Takes the context holder and prefix from briroto, so files are named consistently with
        // removeFile.
        openStorage(briroto.getContextHolder(), briroto.getPrefix(), path, fileName);
    }

	//---------------------------------------------------------------------------------------------
	// GStorageUnit
	//---------------------------------------------------------------------------------------------

	/** {@inheritDoc} */
	public GPrimitive load() {
		if (null != directory) {
			return readPrimitive(directory, fileName);
		}

		return null;
	}

	/** {@inheritDoc} */
	public void remove() {
		if (null != directory) {
			// The result of deleteFile is ignored here, unlike in removeFile.
			directory.deleteFile(fileName);
		}
	}

	/** {@inheritDoc} */
	public void save(GPrimitive card) {
		if (null != directory) {
			writePrimitive(directory, fileName, card);
		}
	}

    public void stop() {
		// After stop, the instance behaves as if never opened until openStorage is called again.
		directory = null;
		fileName = null;
	}

    //---------------------------------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------------------------------

	private GDirectory directory;
    private String fileName;
}

package com.fenlerel.msdict.index.core.util;

import java.io.File;

public class PathUtils {
	/** Deletes a file, or a folder with everything in it. */
	public static void deletePath(String path) {
		delete(new File(path));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Removes the folder if nothing is left in it. */
	public static void release(String path) {
		new File(path).delete();
	}

	/**
	 * The folder, under the data folder, of a dictionary with the given source URL: "/" and the
	 * URL's data file name (scheme and leading slashes dropped, '/', '?' and ':' made '.').
	 */
	public static String toFolderName(String source) {
		return "/" + source.replaceFirst("^[^:]*:/*", "").replace('/', '.').replace('?', '.').replace(':', '.');
	}
}

package com.taldaria.goodmorning;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for the alarm's music folder.
 */
public class FileUtils {

	/**
	 * The files under dir that the filter accepts, looking into subfolders down to depth levels; an
	 * empty array when there are none.
	 */
	public static File[] listFilesAsArray(File dir, FilenameFilter filter, int depth) {
		List<File> found = new ArrayList<File>();
		listFiles(dir, filter, depth, found);
		return found.toArray(new File[0]);
	}

	private static void listFiles(File dir, FilenameFilter filter, int depth, List<File> found) {
		File[] files = dir.listFiles();
		// listFiles returns null for a folder it cannot read.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (depth > 0) {
					listFiles(f, filter, depth - 1, found);
				}
			} else if (filter.accept(dir, f.getName())) {
				found.add(f);
			}
		}
	}
}

/*
 * Accepts names ending in ".mp3" or ".ogg" without regard to case, so SONG.MP3 passes.
 */
package com.taldaria.goodmorning;

import java.io.File;
import java.io.FilenameFilter;

public class MusicFilter implements FilenameFilter {
	public final String[] types = { "mp3", "ogg" };

	@Override
	public boolean accept(File dir, String filename) {
		boolean retval = false;
		for (String type : this.types) {
			if (filename.toLowerCase().endsWith("." + type)) {
				retval = true;
				break;
			}
		}
		return retval;
	}

}

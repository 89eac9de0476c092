/*
 * Checked exception with no message or state of its own.
 */
package com.taldaria.goodmorning;

public class NoMusicFilesException extends Exception {
	private static final long serialVersionUID = 3199147932796538397L;

}

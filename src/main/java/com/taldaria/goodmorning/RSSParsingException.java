/*
 * Checked exception that only carries a message string.
 */
package com.taldaria.goodmorning;

public class RSSParsingException extends Exception {
	private static final long serialVersionUID = -5796808826737639550L;
	
	public RSSParsingException(String msg) {
		super(msg);
	}
}

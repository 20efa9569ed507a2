/*
 * Splits the reader's text block into nine trimmed fields at fixed character widths and keeps the
 * photo bytes as given; the getters return the fields in block order.
 */
package com.brameza.padreader;

import java.nio.charset.Charset;

/** A card as the reader returns it: 256 bytes of UTF-16LE text in fixed-width fields, 1024 of photo. */
public class IDCard {
	/**
	 * Widths are in UTF-16 characters and sum to 110, so only the first 220 text bytes are read; a
	 * shorter block makes substring throw.
	 */
	private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8};
	private String[] f = new String[WIDTHS.length];
	private byte[] wlt;

	/**
	 * Leaves every field and the photo null.
	 */
	public IDCard() {
	}
	public IDCard(byte[] text, byte[] wlt) {
		String s = new String(text, Charset.forName("UTF-16LE"));
		for (int i = 0, at = 0; i < f.length; at += WIDTHS[i++])
			f[i] = s.substring(at, at + WIDTHS[i]).trim();
		this.wlt = wlt;
	}
	public String getName() { return f[0]; }
	public String getSex() { return f[1]; }
	public String getNation() { return f[2]; }
	public String getBirth() { return f[3]; }
	public String getAddress() { return f[4]; }
	public String getIDNumber() { return f[5]; }
	public String getIssuer() { return f[6]; }
	public String getValidFrom() { return f[7]; }
	public String getValidTo() { return f[8]; }
	public byte[] getWlt() { return wlt; }
}

package com.brameza.padreader;

import java.nio.charset.Charset;

/** A card as the reader returns it: 256 bytes of UTF-16LE text in fixed-width fields, 1024 of photo. */
public class IDCard {
	private String name, sex, nation, birth, address, idNumber, issuer, validFrom, validTo;
	private byte[] wlt;

	public IDCard() {
	}
	public IDCard(byte[] text, byte[] wlt) {
		String s = new String(text, Charset.forName("UTF-16LE"));
		name = field(s, 0, 15);
		sex = field(s, 15, 1);
		nation = field(s, 16, 2);
		birth = field(s, 18, 8);
		address = field(s, 26, 35);
		idNumber = field(s, 61, 18);
		issuer = field(s, 79, 15);
		validFrom = field(s, 94, 8);
		validTo = field(s, 102, 8);
		this.wlt = wlt;
	}
	private static String field(String s, int start, int len) {
		return s.substring(start, start + len).trim();
	}
	public String getName() { return name; }
	public String getSex() { return sex; }
	public String getNation() { return nation; }
	public String getBirth() { return birth; }
	public String getAddress() { return address; }
	public String getIDNumber() { return idNumber; }
	public String getIssuer() { return issuer; }
	public String getValidFrom() { return validFrom; }
	public String getValidTo() { return validTo; }
	public byte[] getWlt() { return wlt; }
}

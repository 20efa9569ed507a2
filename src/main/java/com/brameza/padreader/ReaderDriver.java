package com.brameza.padreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The reader module's protocol: preamble AA AA AA 96 69, 2-byte length, body, XOR check byte. */
public class ReaderDriver {
	private SerialPortAdapter port;

	public ReaderDriver(SerialPortAdapter port) {
		this.port = port;
	}

	/** Finds, selects and reads the card; null when none lies on the reader. */
	public IDCard getIDCard() throws IOException {
		byte[] a = null;
		// Each step must answer with its expected status byte at index 9, or the card counts as
		// absent; only the last answer carries the card.
		for (int[] c : new int[][] {{0x20, 0x01, 0x9F}, {0x20, 0x02, 0x90}, {0x30, 0x01, 0x90}})
			if ((a = command(c[0], c[1]))[9] != (byte) c[2])
				return null;
		// Big-endian block lengths after the status; for example 01 00 gives 256 text bytes.
		int textLen = (a[10] & 0xFF) << 8 | (a[11] & 0xFF);
		int wltLen = (a[12] & 0xFF) << 8 | (a[13] & 0xFF);
		return new IDCard(Arrays.copyOfRange(a, 14, 14 + textLen),
				Arrays.copyOfRange(a, 14 + textLen, 14 + textLen + wltLen));
	}

	private byte[] command(int cmd, int para) throws IOException {
		// Length 3 covers cmd, para and the check byte, which goes at index 9.
		byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 3, (byte) cmd, (byte) para, 0};
		frame[9] = check(frame, 9);
		port.ClearPort();
		port.SendData(frame, frame.length);
		// A single read may bring only a part of the answer.
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// 7 is the preamble plus the length field; once these arrive, total becomes 7 plus the
		// stated length.
		int total = 7;
		long end = System.currentTimeMillis() + 1000;
		while (in.size() < total) {
			if (System.currentTimeMillis() > end)
				throw new IOException("no whole answer from the reader");
			int n = port.RecvData(buf);
			if (n > 0)
				in.write(buf, 0, n);
			if (total == 7 && in.size() >= 7) {
				byte[] a = in.toByteArray();
				total = 7 + ((a[5] & 0xFF) << 8 | (a[6] & 0xFF));
			}
		}
		// Bytes past total are dropped.
		byte[] a = Arrays.copyOf(in.toByteArray(), total);
		for (int i = 0; i < 5; i++)
			if (a[i] != frame[i])
				throw new IOException("wrong preamble");
		if (check(a, total - 1) != a[total - 1])
			throw new IOException("wrong check byte");
		return a;
	}

	/**
	 * XOR from index 5, the length field, up to but not including end.
	 */
	private static byte check(byte[] a, int end) {
		byte x = 0;
		for (int i = 5; i < end; i++)
			x ^= a[i];
		return x;
	}
}

/* Stand-in for the PL2303 cable and the card reader module: answers the module's protocol. */
package com.brameza.padreader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(UsbDeviceConnection.class)
public class ShadowCardReader {
	private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 3};
	private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 18};
	private static final LinkedBlockingQueue<Byte> answers = new LinkedBlockingQueue<>();
	private static byte[] text, photo;
	public static boolean connected;

	public static void plugIn(boolean permitted) {
		UsbInterface intf = new UsbInterface(0, 0, null, 255, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 10, 1),
				new UsbEndpoint(0x02, 2, 64, 0),
				new UsbEndpoint(0x83, 2, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		UsbDevice device = new UsbDevice.Builder("usb", 0x067B, 0x2303, 0, 0, 0, null, null, "3.00",
				new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		shadowOf(manager).addOrUpdateUsbDevice(device, permitted);
	}

	/** Text fields in the text block's order. */
	public static void putCard(byte[] wlt, String... fields) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < WIDTHS.length; i++)
			s.append(String.format("%-" + WIDTHS[i] + "s", i < fields.length ? fields[i] : ""));
		text = s.toString().getBytes(Charset.forName("UTF-16LE"));
		photo = wlt;
	}

	public static void takeCard() {
		text = null;
	}

	@Resetter
	public static void reset() {
		answers.clear();
		text = null;
		connected = false;
	}

	/**
	 * Always succeeds, whereas the real UsbDeviceConnection returns false when the interface
	 * cannot be claimed.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return connected = true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		connected = false;
		return true;
	}

	@Implementation
	protected void close() {
		connected = false;
	}

	/**
	 * Sends nothing and always reports the full length, whereas the real call performs the USB
	 * request and returns a negative value on failure.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return length;
	}

	/**
	 * OUT data is parsed as a reader command instead of going to a device; IN reads return queued
	 * answer bytes, at most 64 per call, or -1 when nothing arrives before the timeout.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			command(buffer, length);
			return length;
		}
		Byte b = answers.poll(timeout, TimeUnit.MILLISECONDS);
		if (b == null)
			return -1;
		int n = 0;
		do
			buffer[n++] = b;
		while (n < Math.min(length, 64) && (b = answers.poll()) != null);
		return n;
	}

	private static void command(byte[] frame, int length) {
		if (length != 10 || !Arrays.equals(Arrays.copyOf(frame, 7), HEAD) || frame[9] != check(frame, 9))
			return;
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		a.write(HEAD, 0, 7);
		a.write(0);
		a.write(0);
		int cmd = (frame[7] & 0xFF) << 8 | (frame[8] & 0xFF);
		if (cmd == 0x2001)
			a.write(text != null ? 0x9F : 0x80);
		else if (cmd == 0x2002 || text == null)
			a.write(text != null ? 0x90 : 0x81);
		else {
			a.write(0x90);
			a.write(new byte[] {1, 0, 4, 0}, 0, 4);
			a.write(text, 0, 256);
			a.write(photo, 0, 1024);
		}
		a.write(0);
		byte[] answer = a.toByteArray();
		answer[5] = (byte) ((answer.length - 7) >> 8);
		answer[6] = (byte) (answer.length - 7);
		answer[answer.length - 1] = check(answer, answer.length - 1);
		for (byte b : answer)
			answers.add(b);
	}

	private static byte check(byte[] a, int end) {
		byte x = 0;
		for (int i = 5; i < end; i++)
			x ^= a[i];
		return x;
	}
}

/*
 * Checks the library against the shadow cable, reader and decoder: opening with and without USB
 * permission, blocking and Handler reads, photo decoding through the bound service, closing, the
 * A5000 port path and the driver's rejection of silent or corrupt answers. Most tests start from
 * open(), which plugs in the device, loads the card, binds RemoteService and checks
 * initSerialPort.
 */
package com.brameza.padreader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.brameza.padreader.stubs.ShadowCardReader;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReaderLibTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow pads these to fixed widths and IDCard trims them back, so each must fit its
	 * width; "Li Ming" fits the 15-character name field.
	 */
	private final String[] fields = {"Li Ming", "1", "01", "19900101", "1 Road", "110101199001010015", "PSB", "20200101", "20400101"};
	private final byte[] wlt = new byte[1024];

	/** A reader with a card, and the library opened as an app does. */
	private BramezaOTGReaderLib open(boolean permitted) {
		ShadowCardReader.plugIn(permitted);
		// One nonzero byte lets the array comparison in assertCard catch a photo cut from the
		// wrong offset.
		wlt[7] = 7;
		ShadowCardReader.putCard(wlt, fields);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
				Robolectric.setupService(RemoteService.class).onBind(null));
		BramezaOTGReaderLib lib = new BramezaOTGReaderLib(app);
		shadowOf(getMainLooper()).idle();
		assertEquals(permitted, lib.initSerialPort());
		return lib;
	}

	private void assertCard(IDCard c) {
		assertEquals(Arrays.asList(fields), Arrays.asList(c.getName(), c.getSex(), c.getNation(), c.getBirth(),
				c.getAddress(), c.getIDNumber(), c.getIssuer(), c.getValidFrom(), c.getValidTo()));
		assertArrayEquals(wlt, c.getWlt());
	}

	@Test
	public void opensOnlyAPermittedReader() {
		// No reader is plugged in yet, so opening must fail.
		assertFalse(new BramezaOTGReaderLib(app).initSerialPort());
		open(false);
		Intent asked = new Intent("com.prolific.pl2303hxdsimpletest.USB_PERMISSION").setPackage(app.getPackageName());
		// Without permission the driver asked for it with a broadcast for this action;
		// FLAG_NO_CREATE returns that PendingIntent if it exists and null otherwise.
		assertNotNull(PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
		open(true);
	}

	@Test
	public void readsTheCardBlocking() throws IOException {
		BramezaOTGReaderLib lib = open(true);
		assertCard(lib.getIDcardBlocking());
		assertEquals(102, lib.getPhotoBmp().getWidth());
		assertEquals(126, lib.getPhotoBmp().getHeight());
		// With no card the find command gets 0x80 instead of 0x9F, so the read gives null.
		ShadowCardReader.takeCard();
		assertNull(lib.getIDcardBlocking());
	}

	@Test
	public void readsTheCardThroughAHandler() throws Exception {
		BramezaOTGReaderLib lib = open(true);
		Message[] got = new Message[1];
		// Message.obtain copies m, because the looper recycles the original once the callback
		// returns.
		lib.getIdcard(new Handler(getMainLooper(), m -> (got[0] = Message.obtain(m)) != null), BramezaOTGReaderLib.IDCARD_GET);
		assertCard(lib.getIDcardBlocking());
		for (int i = 0; i < 500 && got[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(BramezaOTGReaderLib.IDCARD_GET, got[0].what);
		assertCard((IDCard) got[0].obj);
	}

	@Test
	public void decodesPhotosThroughTheBoundService() {
		assertNull(new BramezaOTGReaderLib(app).decodeWlt(wlt));
		BramezaOTGReaderLib lib = open(true);
		assertEquals('B', lib.decodeWlt(wlt)[0]);
		// 1000 bytes fail the decoder's size check, so null comes back.
		assertNull(lib.decodeWlt(new byte[1000]));
	}

	@Test
	public void closeEndsTheConnectionAndUnbinds() {
		BramezaOTGReaderLib lib = open(true);
		assertTrue(ShadowCardReader.connected);
		lib.CloseSerialPort();
		assertFalse(ShadowCardReader.connected);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void readsTheCardOnAnA5000() throws IOException {
		ShadowBuild.setModel("A5000");
		assertCard(open(true).getIDcardBlocking());
		SerialPortAdapter port = new SerialPortAdapter(app);
		port.enumerate();
		// A find-card frame with check byte 0x22 (00^03^20^01); its 11-byte answer, 7 header bytes
		// plus the 4 the length field counts, then arrives as 4 bytes and the remaining 7.
		port.SendData(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 3, 0x20, 1, 0x22}, 10);
		assertEquals(4, port.RecvData(new byte[4]));
		assertEquals(7, port.RecvData(new byte[10]));
	}

	@Test
	public void readerDriverRejectsSilenceAndBadFrames() {
		// The length 4 covers two zero bytes, status 0x9F and the check 0x9B (04^9F).
		byte[] good = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 4, 0, 0, (byte) 0x9F, (byte) 0x9B};
		byte[] badPreamble = good.clone(), badCheck = good.clone();
		badPreamble[0] = 0x55;
		badCheck[10] = 0;
		// The empty answer yields -1 until the one-second timeout throws; the other two arrive
		// whole and fail the preamble or the check test.
		for (byte[] answer : new byte[][] {{}, badPreamble, badCheck}) {
			SerialPortAdapter port = new SerialPortAdapter(app) {
				public void ClearPort() {}
				public void SendData(byte[] buf, int len) {}
				public int RecvData(byte[] data) {
					System.arraycopy(answer, 0, data, 0, answer.length);
					return answer.length > 0 ? answer.length : -1;
				}
			};
			try {
				new ReaderDriver(port).getIDCard();
				fail();
			} catch (IOException expected) {
			}
		}
	}
}

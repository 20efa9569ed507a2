/*
 * Plugs in a permitted reader holding one card and binds RemoteService in-process, then opens the
 * library as an app would, requests the card through a main-looper Handler, waits for it and
 * prints its fields and photo size.
 */
package com.brameza.padreader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;

import com.brameza.padreader.stubs.ShadowCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads a made-up card as an app does. Run: mvn test -Dtest=ReadCardExample */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
	@Test
	public void readCard() throws InterruptedException {
		// The host's part.
		Application app = RuntimeEnvironment.getApplication();
		ShadowCardReader.plugIn(true);
		ShadowCardReader.putCard(new byte[1024], "Li Ming", "1", "01", "19900101", "1 Example Road",
				"110101199001010015", "Sample PSB", "20200101", "20400101");
		// Binding RemoteService now hands back its binder directly, so photo decoding runs in the
		// test's own process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
				Robolectric.setupService(RemoteService.class).onBind(null));

		// The app's part.
		BramezaOTGReaderLib lib = new BramezaOTGReaderLib(app);
		// Runs whatever the library's constructor queued on the main looper before the port is
		// opened.
		shadowOf(getMainLooper()).idle();
		lib.initSerialPort();
		IDCard[] got = new IDCard[1];
		// The callback stores the card and returns true once a non-null card arrives.
		lib.getIdcard(new Handler(getMainLooper(), msg -> (got[0] = (IDCard) msg.obj) != null),
				BramezaOTGReaderLib.IDCARD_GET);
		// Waits up to about five seconds (500 rounds of 10 ms), idling the main looper each round
		// so the Handler's message is dispatched.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		IDCard c = got[0];
		System.out.println(c.getName() + " | " + c.getSex() + " | " + c.getNation() + " | " + c.getBirth() + " | "
				+ c.getAddress() + " | " + c.getIDNumber() + " | " + c.getIssuer() + " | " + c.getValidFrom() + " | "
				+ c.getValidTo() + "\nphoto " + lib.getPhotoBmp().getWidth() + " x " + lib.getPhotoBmp().getHeight());
		lib.CloseSerialPort();
	}
}

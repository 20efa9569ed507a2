/*
 * Turns a photo blob into BMP bytes by writing it to the app's files directory, running the
 * decoder on that file pair and reading the output back; a decoder result of zero or less, or any
 * I/O failure, gives null.
 */
package com.brameza.padreader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brameza.bluetooth.DecodeWlt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Decodes card photos in its own process (":remote"), reached through MyAIDLService. */
public class RemoteService extends Service {
	private final MyAIDLService.Stub binder = new MyAIDLService.Stub() {
		@Override
		public byte[] decode(byte[] wlt) {
			File wltFile = new File(getFilesDir(), "photo.wlt");
			File bmpFile = new File(getFilesDir(), "photo.bmp");
			try {
				Files.write(wltFile.toPath(), wlt);
				// Removing the previous output first means a BMP from an earlier call is never
				// read back as this photo's.
				bmpFile.delete();
				if (new DecodeWlt().Wlt2Bmp(wltFile.getPath(), bmpFile.getPath()) <= 0)
					return null;
				return Files.readAllBytes(bmpFile.toPath());
			} catch (IOException e) {
				return null;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

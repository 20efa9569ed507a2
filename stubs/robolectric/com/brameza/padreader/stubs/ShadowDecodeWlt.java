/* Stand-in for the native photo decoder libDecodeWlt: a plain 102 x 126 BMP for a 1024-byte photo. */
package com.brameza.padreader.stubs;

import com.brameza.bluetooth.DecodeWlt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DecodeWlt.class)
public class ShadowDecodeWlt {
	/**
	 * Ignores the photo data and writes a blank 102 x 126 BMP; only the 1024-byte size is checked.
	 */
	@Implementation
	protected int Wlt2Bmp(String wltFile, String bmpFile) throws IOException {
		if (Files.size(Paths.get(wltFile)) != 1024)
			return -1;
		int row = (102 * 3 + 3) / 4 * 4, size = 54 + row * 126;
		ByteBuffer bmp = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54);
		bmp.putInt(40).putInt(102).putInt(126).putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * 126);
		Arrays.fill(bmp.array(), 54, size, (byte) 0xE0);
		Files.write(Paths.get(bmpFile), bmp.array());
		return 1;
	}
}

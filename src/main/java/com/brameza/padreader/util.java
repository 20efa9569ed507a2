/*
 * Writes a debug log line under a fixed tag, in debug builds only.
 */
package com.brameza.padreader;

import android.util.Log;

import com.example.synjonespad_readerlib.BuildConfig;

public class util {
	public static void DebugLog(String msg){
		if(BuildConfig.DEBUG)
			Log.d("BramezaOTGReaderLib", msg);
	}
}

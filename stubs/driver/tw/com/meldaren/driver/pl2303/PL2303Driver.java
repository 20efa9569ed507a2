/* Replacement for the PL2303 maker's driver, which no registry serves, on Android's USB host API. */
package tw.com.meldaren.driver.pl2303;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

public class PL2303Driver {
	public enum BaudRate { B115200 }
	public enum DataBits { D8 }
	public enum StopBits { S1 }
	public enum Parity { NONE }
	public enum FlowControl { OFF }

	protected int WrCTRLTransferTimeOut = 100;
	protected int RdTransferTimeOut = 50;
	protected byte[] mReadbuf = new byte[4096];
	protected int mReadbufRemain, mReadbufOffset;
	protected UsbDeviceConnection mDeviceConnection;
	protected UsbEndpoint mPLEndpointBulkIN, mPLEndpointBulkOUT;
	private UsbInterface mInterface;
	private UsbManager mManager;
	private Context mContext;
	private String mAction;
	// CDC line coding: baud rate (little-endian), stop bits, parity, data bits.
	private byte[] mLineCoding = {0, 0, 0, 0, 0, 0, 8};

	public PL2303Driver(UsbManager manager, Context context, String permissionAction) {
		mManager = manager;
		mContext = context;
		mAction = permissionAction;
	}

	/** Opens the first PL2303; without permission, asks for it and returns false. */
	public boolean enumerate() {
		for (UsbDevice device : mManager.getDeviceList().values()) {
			if (device.getVendorId() != 0x067B || device.getProductId() != 0x2303)
				continue;
			if (!mManager.hasPermission(device)) {
				Intent intent = new Intent(mAction).setPackage(mContext.getPackageName());
				mManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
				return false;
			}
			UsbDeviceConnection connection = mManager.openDevice(device);
			UsbInterface intf = device.getInterface(0);
			if (connection == null || !connection.claimInterface(intf, true))
				return false;
			// A PL2303 has an interrupt IN, a bulk OUT and a bulk IN endpoint, in that order.
			mPLEndpointBulkOUT = intf.getEndpoint(1);
			mPLEndpointBulkIN = intf.getEndpoint(2);
			mInterface = intf;
			mDeviceConnection = connection;
			return true;
		}
		return false;
	}

	public boolean isConnected() {
		return mDeviceConnection != null;
	}

	/**
	 * Unlike the vendor driver, which applies all five settings, this sends only the baud rate;
	 * data bits, parity and stop bits stay fixed at 8, none and one.
	 */
	public int setup(BaudRate baud, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flow) throws IOException {
		return setLineCoding(baud);
	}

	public boolean InitByBaudRate(BaudRate baud) {
		return isConnected() && setLineCoding(baud) >= 0;
	}

	private int setLineCoding(BaudRate baud) {
		int rate = Integer.parseInt(baud.name().substring(1));
		for (int i = 0; i < 4; i++)
			mLineCoding[i] = (byte) (rate >> 8 * i);
		return mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, mLineCoding, mLineCoding.length, WrCTRLTransferTimeOut);
	}

	public int write(byte[] buf, int length) {
		return mDeviceConnection.bulkTransfer(mPLEndpointBulkOUT, buf, length, WrCTRLTransferTimeOut);
	}

	public int read(byte[] buf) {
		return ReadFromHW(buf, buf.length);
	}

	protected int ReadFromHW(byte[] buf, int rlength) {
		return mDeviceConnection.bulkTransfer(mPLEndpointBulkIN, buf, rlength, RdTransferTimeOut);
	}

	public void end() {
		if (mDeviceConnection == null)
			return;
		mDeviceConnection.releaseInterface(mInterface);
		mDeviceConnection.close();
		mDeviceConnection = null;
	}
}

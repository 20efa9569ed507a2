/*
 * Wraps a PL2303 USB-to-serial driver fixed at 115200 baud, 8 data bits, no parity, 1 stop bit and
 * no flow control. The constructor picks the A5000 driver subclass when the device model name
 * contains "A5000", and the plain driver otherwise. initPL2303Prot enumerates the device if needed
 * and pauses. It then calls openSerialPort, which applies the line settings through setUpserial
 * and initialises the baud rate. serialOpen records success, so repeated opens do nothing.
 * closeSerialPort ends the driver and drops it, so openSerialPort on the same adapter then returns
 * false.
 */
package com.brameza.padreader;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;

import tw.com.meldaren.driver.pl2303.A5000PL2303Driver;
import tw.com.meldaren.driver.pl2303.PL2303Driver;
import tw.com.meldaren.driver.pl2303.PL2303Driver.BaudRate;
import tw.com.meldaren.driver.pl2303.PL2303Driver.DataBits;
import tw.com.meldaren.driver.pl2303.PL2303Driver.FlowControl;
import tw.com.meldaren.driver.pl2303.PL2303Driver.Parity;
import tw.com.meldaren.driver.pl2303.PL2303Driver.StopBits;

public class SerialPortAdapter {
	private PL2303Driver mSerial;
	/**
	 * These line settings must match the reader's serial format; setUpserial passes all of them to
	 * the driver.
	 */
	private BaudRate mBaudrate=BaudRate.B115200;
	private DataBits mDataBits=DataBits.D8;
	private Parity mParity=Parity.NONE;
	private StopBits mStopBits=StopBits.S1;
	private FlowControl mFlowControl=FlowControl.OFF;
	private boolean serialOpen=false;
    /**
     * This action string is passed to the driver for the USB permission request.
     */
    private static final String ACTION_USB_PERMISSION = "com.prolific.pl2303hxdsimpletest.USB_PERMISSION";
    Context mContext;

    public SerialPortAdapter(Context context) {
        mContext=context;
        if(Build.MODEL.contains("A5000")){
        	mSerial=new A5000PL2303Driver((UsbManager) context.getSystemService(Context.USB_SERVICE),context,ACTION_USB_PERMISSION);
        }else{
        	mSerial=new PL2303Driver((UsbManager) context.getSystemService(Context.USB_SERVICE),context,ACTION_USB_PERMISSION);
        }
    }
    public PL2303Driver getSerial(){
    	return mSerial;
    }
    private void DebugLog(String error){
		util.DebugLog(error);
	}
    /**
     * The port opens only if the device is already connected or enumeration succeeds. The 300 ms
     * pause comes before the port is configured.
     */
    public boolean initPL2303Prot(){
    	if(!isConnected()&&!enumerate())
    		return false;
    	try {
        	Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    	return openSerialPort();
	}
    /**
     * Fails when the driver is missing or disconnected, when setup fails, or when InitByBaudRate
     * returns false. A later call retries, because serialOpen stays false.
     */
    public boolean openSerialPort() {
    	if(serialOpen)
    		return true;
		if(!setUpserial())
			return false;
		if (mSerial== null)
			return false;
		if (mSerial.isConnected()) {
			DebugLog("baudRate:" + mBaudrate);
			if (!mSerial.InitByBaudRate(mBaudrate)) {
				DebugLog("open failed");
            	serialOpen=false;
            	return false;
			} else {
				DebugLog("Connected ");
				serialOpen=true;
				return true;
			}
		}
		return false;
    }
    public void closeSerialPort(){
    	if(mSerial!=null){
	    	mSerial.end();
	    	mSerial=null;
	    	serialOpen=false;
    	}
    }
    /**
     * An IOException is treated like a negative setup code, and both give false.
     */
    public boolean setUpserial(){
        int err_msg = 0;
		if (mSerial == null)
			return false;

		if (!mSerial.isConnected()) {
			DebugLog("mSerial.isConnected()=false");
			return false;
		}
		
		try {
			err_msg=mSerial.setup(mBaudrate, mDataBits, mStopBits, mParity, mFlowControl);
        } catch (IOException e) {
            e.printStackTrace();
            err_msg=-1;
        } 
       
		if (err_msg < 0) {
			DebugLog("fail to setup");
			return false;
		} 
		return true;
    }
    public boolean isConnected(){
    	return mSerial.isConnected();
    }
    public boolean enumerate(){
    	return mSerial.enumerate();
    }
    public String instance(){
    	return mSerial+"";
    }
    public  void SendData( byte[] buf , int len ) {
    	mSerial.write(buf, len);
    }
    /**
     * Returns the driver's read result for a single read into data.
     */
    public  int RecvData( byte[] data ) { 	
		return mSerial.read(data);
    } 
    /**
     * Discards at most one read of up to 1024 bytes, to drop stale input.
     */
    public void ClearPort(){
        byte[] buf=new byte[1024];
    	mSerial.read(buf);
    }
    /**
     * Keeps reading and discarding until timeout milliseconds have passed; a timeout of zero or
     * less performs no read.
     */
    public void ClearPort(long timeout){
        byte[] buf=new byte[1024];
		long nowT = System.currentTimeMillis();
		while(System.currentTimeMillis()-nowT<timeout){
			mSerial.read(buf);
    	}
    }
}

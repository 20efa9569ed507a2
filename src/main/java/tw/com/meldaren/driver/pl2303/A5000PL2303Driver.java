/*
 * Variant of the PL2303 driver that uses a 300 ms control-transfer timeout. It answers reads from
 * an internal buffer filled by bulk transfers. Bytes left over from one transfer are kept in
 * mReadbuf, tracked by mReadbufOffset and mReadbufRemain, and handed out on later calls. A single
 * call returns at most the leftover bytes plus one transfer's worth.
 */
package tw.com.meldaren.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class A5000PL2303Driver extends PL2303Driver {
	public A5000PL2303Driver(UsbManager manager,Context context, String ACTION_USB_PERMISSION) {
		super(manager, context,ACTION_USB_PERMISSION);
		this.WrCTRLTransferTimeOut=300;
	}
    @Override
	protected int ReadFromHW(byte[] buf,int rlength) {
    	// An empty buffer or a zero-length request returns 0 without any USB traffic.
    	if(buf.length==0||rlength==0){
    		Log.i("PL2303HXDDriver", "buf length :no data ");
        	return 0;
        }
    	if(mReadbufRemain>0&&rlength<=mReadbufRemain)
        {
    		System.arraycopy( mReadbuf, mReadbufOffset,buf, 0, rlength );
        	mReadbufRemain =mReadbufRemain-rlength;
        	mReadbufOffset+=rlength;
        	return rlength;
        }else{
        	int ofst=0;
        	int needlen=rlength;
        	// The leftover bytes are copied first, because the transfer below overwrites mReadbuf
        	// from its start.
        	if(mReadbufRemain>0)
            {
            	needlen=needlen-mReadbufRemain;
            	System.arraycopy( mReadbuf, mReadbufOffset,buf, ofst,mReadbufRemain );
            	ofst+=mReadbufRemain;
            }
        	int len =mDeviceConnection.bulkTransfer(mPLEndpointBulkIN, mReadbuf, mReadbuf.length, RdTransferTimeOut);
	        if(len<=0)
	        {
	        	mReadbufRemain=0;
	        	// On a failed or empty transfer, returns the leftover bytes already copied, if
	        	// there were any, and otherwise the transfer's own result.
	        	return ofst>0?ofst:len;
	        }
	        mReadbufRemain =len;
	        mReadbufOffset =0;
        	// Example: with 5 bytes left and a request of 8, the 5 are copied and needlen becomes
        	// 3. A 64-byte transfer then supplies 3 more bytes, leaving 61 buffered at offset 3,
        	// and the call returns 8.
        	int copyLen= (mReadbufRemain < needlen ? mReadbufRemain : needlen);
	        System.arraycopy( mReadbuf, mReadbufOffset,buf,  ofst,copyLen );
	        mReadbufRemain -=copyLen;
	        mReadbufOffset +=copyLen;
	        ofst+=copyLen;
	        return ofst;
        }
    }
}

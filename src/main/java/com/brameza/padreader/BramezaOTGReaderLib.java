/*
 * Reads an ID card over a PL2303 USB serial link and decodes its photo through a bound remote
 * service. The constructor creates the serial adapter and binds RemoteService. initSerialPort then
 * opens the port and builds the ReaderDriver, and it must run before any read. getIDcardBlocking
 * reads the card, sends its WLT bytes to the service's decode call and keeps the resulting bitmap
 * for getPhotoBmp. getIdcard runs that read in the background, waits at most two seconds, and
 * posts the card to a Handler.
 */
package com.brameza.padreader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class BramezaOTGReaderLib {
	/**
	 * Static, so every instance shares one adapter: each constructor replaces it, and
	 * CloseSerialPort clears it for all of them.
	 */
	private static  SerialPortAdapter SerialPort = null;
	private ReaderDriver rd = null;
	private IDCard idcard=new IDCard();
	private Bitmap bmp;
	public final static int IDCARD_GET=   0xA1;
	Context mContext;

	private MyAIDLService myAIDLService;
	private boolean mIsBound = false;
	private ServiceConnection Remoteconnection = new ServiceConnection()
	{

		public void onServiceDisconnected(ComponentName name) {
		}

		// myAIDLService stays null until this callback runs, so a decodeWlt call made earlier
		// gives a null photo.
		public void onServiceConnected(ComponentName name, IBinder service) {
			myAIDLService = MyAIDLService.Stub.asInterface(service);  //这就是AIDL的多进程使用
			Log.d("PhotoDecodeService", "onServiceConnected");
		}
	};
	public BramezaOTGReaderLib(Context context) {
		this.mContext=context;
		//开启PL2303串口
		SerialPort = new SerialPortAdapter(context);
		//开启RemoteService服务
		Intent intent=new Intent(context,RemoteService.class);
		context.bindService(intent, Remoteconnection, Context.BIND_AUTO_CREATE);
		// This flag lets CloseSerialPort unbind only once, even when it is called repeatedly.
		mIsBound=true;
	}
	/**
	 * The driver is built even when opening the port fails; the caller learns of the failure only
	 * from the returned flag.
	 */
	public boolean initSerialPort(){
		boolean ret= SerialPort.initPL2303Prot();
		rd=new ReaderDriver(SerialPort);
		util.DebugLog("init SerialPort done");
		return ret;
	}
	public ReaderDriver getReaderDriver(){
		return rd;
	}
	public void CloseSerialPort(){
		if(SerialPort!=null)
			SerialPort.closeSerialPort();
		SerialPort =null;
		try {
			if(mIsBound) {
				mContext.unbindService(Remoteconnection);
				mIsBound = false;
			}
		}catch (Exception e){

		}
	}

	/**
	 * Synchronized so that overlapping background requests read one at a time and do not
	 * interleave updates to the shared idcard and bmp fields. If the photo cannot be decoded, the
	 * card is still returned and bmp is set to null.
	 */
	public synchronized IDCard getIDcardBlocking() throws IOException {
		idcard=null;
		idcard=rd.getIDCard();
		if(idcard==null) {
			return null;
		}

		byte[] bt = decodeWlt(idcard.getWlt());

		if (bt != null){
			bmp = BitmapFactory.decodeByteArray(bt, 0, bt.length);
		}else{
			bmp = null;
		}
		return idcard;
	}

	public Bitmap getPhotoBmp(){
		return bmp;
	}

	/**
	 * Any failure, including a service that is not yet connected, is caught and returns null.
	 */
	public  byte[] decodeWlt(byte[] wlt) {
		byte[] bt;

		try {
			bt = myAIDLService.decode( wlt);
		} catch (Exception e) {
			e.printStackTrace();
			bt=null;
		}
		return bt;
	}
	private class GetIdcardAsyncTask extends AsyncTask<Void, Integer, Void> {
		private Handler mHandler;
		private int msgNo;
		private volatile IDCard card;
		public GetIdcardAsyncTask(Handler handler,int mNo) {
			this.mHandler=handler;
			msgNo=mNo;
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The read runs on its own thread, so this task can stop waiting after the timeout.
			// The thread keeps running and may still set card after the message has been posted.
			Thread thread=new Thread(){
				@Override
				public void run(){
					try {
						card=getIDcardBlocking();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
			try {
				// Returns as soon as the read ends or after 2000 ms, whichever comes first.
				thread.join(2000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... arg0) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Sends this task's card, which is null if its read has not finished.
			mHandler.obtainMessage(msgNo, card).sendToTarget();
		}
	}
	/**
	 * The thread pool lets several requests run at once instead of queuing on the serial executor,
	 * but getIDcardBlocking still runs them one after another.
	 */
	public void getIdcard(Handler handler,int mNo){
		new GetIdcardAsyncTask(handler,mNo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}

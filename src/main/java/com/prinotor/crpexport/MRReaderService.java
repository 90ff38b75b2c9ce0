package com.prinotor.crpexport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

public class MRReaderService extends Service implements OnReadListener {

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	private MRReader reader = null;
	public MRReader getMRReader() {
		return reader;
	}
	@Override
	public void onCreate() {
		Log.i("MRReaderService", "onCreate");
		try{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		reader = new MRReader(this);
		reader.attachOnReadListener(this);
		reader.start();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MRReaderService", String.format("onStartCommand %d, %d", flags, startId));
		return START_STICKY;
	}
	@Override
	public void onDestroy() {
		Log.i("MRReaderService", "onDestroy");
		reader.stop();
	}
	@Override
	public void onMRStatusChanged(int what, int enable) {
		Log.i("MRReaderService", String.format("onMRStatusChanged(%d, %d)", what, enable));
	}
	public void onMRData(byte[] data, short length) {
		Log.i("MRReaderService", "onMRData");
	}
	@Override
	public void onMRRead(char[] data, short length) {
		Log.i("MRReaderService", "onMRRead");
	}
	@Override
	public void onMRStop() {
		Log.i("MRReaderService", "onMRStop");
	}
	
	private IBinder binder = new MRReaderServiceBinder(this);
}

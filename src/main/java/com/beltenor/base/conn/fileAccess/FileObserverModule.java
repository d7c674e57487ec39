/*
 * Watches the system media store for image, video and audio changes and turns them into an
 * internal packet for the service's reader thread, at most once a minute. initialize keeps the
 * service and must run before start. start sets up a background handler thread for the content
 * observer and registers a receiver that records whether the media scanner last started or
 * finished. stop unregisters both and ends the thread. The receiver writes the recorded scan
 * action and the observer reads it, so each change notice reports the scanner state seen at that
 * moment.
 */
package com.beltenor.base.conn.fileAccess;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.beltenor.base.ProviderRemoteService;
import com.beltenor.base.common.BaseModule;
import com.beltenor.base.protocol.IQImpl;

import java.util.HashSet;

import org.jivesoftware.smack.packet.IQ;

public class FileObserverModule extends BaseModule {

	private static final String TAG = FileObserverModule.class.getName();
	private RecursiveFileObserver watchFileChangeObserver;
	private ProviderRemoteService context;
	private HashSet<String> excludingPathSet;
	private HandlerThread fileHandlerThread;
	private Handler handler;
	private ContentObserver contentObserver;
	private String current_scan_status;
	private ScanSdCardFilesReceiver scanReceiver;
	/**
	 * Time of the last forwarded change notice; it is zero at first, so the first change passes
	 * the one-minute throttle.
	 */
	private long previousUpdateTime;
	
	private SharedPreferences mPreferences;

	
	public FileObserverModule(String moduleName) {
		super(moduleName);
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void initialize(ProviderRemoteService server) {
		super.initialize(server);
		this.context =server;
		mPreferences = context.getSharedPreferences("setting_infos",
				Context.MODE_PRIVATE);
		
	}

	@Override
	public void start() throws IllegalStateException {
		excludingPathSet =new HashSet<String>();
		excludingPathSet.add("snapshots");//过滤snapshots目录
		 
		fileHandlerThread = new HandlerThread("handler_thread");
		fileHandlerThread.start();
		// The content observer is built on this handler, so onChange runs on the background thread
		// rather than the main thread; handleMessage only logs messages sent to the handler
		// directly.
		handler = new Handler(fileHandlerThread.getLooper()){
			
			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, msg.toString());
			}
		};
		contentObserver = new ContentObserver(handler) {

			@Override
			public void onChange(boolean selfChange) {
				Log.i(TAG, "change:"+selfChange);
				// A change 30 s after the last forward is dropped, not deferred; only a later
				// change, 60 s or more on, gets reported.
				if(System.currentTimeMillis() - previousUpdateTime > 60*1000){
					//媒体库变化至多每分钟通知一次
					MultiMediaChangeBean multiMediaChangeBean = new MultiMediaChangeBean();
					multiMediaChangeBean.setMediaDbChange(true);
					// Null until the receiver has seen a scanner broadcast.
					multiMediaChangeBean.setScanAction(current_scan_status);
					IQImpl mediaChangeIq = new IQImpl(multiMediaChangeBean.getChildElement(),
							multiMediaChangeBean.getNamespace(),
							multiMediaChangeBean.payloadToXML());
					// Marked RESULT and passed straight to processPacket, so it is handled like a
					// packet read from the connection.
					mediaChangeIq.setType(IQ.Type.RESULT);
					context.getReaderThreadWork().processPacket(mediaChangeIq);
					previousUpdateTime = System.currentTimeMillis();
				}
			}
			
		};
		
		ContentResolver cr = context.getContentResolver();
		// The true flag also reports changes on descendant URIs of each collection.
		cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
		cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
		cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
		IntentFilter scanFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		scanFilter.addDataScheme("file"); // the scanner's broadcasts carry the scanned folder
		context.registerReceiver(scanReceiver = new ScanSdCardFilesReceiver(), scanFilter);
	}

	@Override
	public void stop() {
		if(watchFileChangeObserver!=null){watchFileChangeObserver.stopWatching();}
		if(contentObserver!=null){context.getContentResolver().unregisterContentObserver(contentObserver);}
		if(scanReceiver!=null){context.unregisterReceiver(scanReceiver);scanReceiver=null;}
		// Unregistering before quitting keeps the observer from posting to a looper that has
		// already quit.
		if(fileHandlerThread.isAlive()){
			fileHandlerThread.quit();
			fileHandlerThread = null;
		}
	}
	
	private class ScanSdCardFilesReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)){
				current_scan_status = action; 
			}else if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)){
				current_scan_status = action;
				
			}
		}
	}

	

}

/*
 * Android service that maps intent actions to handlers driving per-source SyncManagers.
 * onStartCommand looks up the handler for the intent's action and runs it on a new thread; each
 * handler reads the SOURCE_LIST extra and starts one more thread per source, which gets that
 * source's SyncManager from the shared ModelManager and calls performSync, requestPause,
 * requestResume or requestCancel. Apart from the application context set in onCreate, the service
 * keeps no request state.
 */
package com.samsung.android.scloud.sync.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.IBinder;

import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.sync.model.ModelManager;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class SyncTaskService extends Service {
	
	private String TAG = "BNRService";
	
	/**
	 * Filled once in the static block with four action keys: REQUEST_SYNC, OPERATION_PAUSE,
	 * OPERATION_RESUME and OPERATION_CANCEL.
	 */
	private final static Map<String, BNRServiceHandler> BNRServiceHandler_Map;
	
	/**
	 * Static so the anonymous handlers built in the static block can reach it.
	 */
	static ModelManager mModelManager = ModelManager.getInstance();
	
	private Context mContext = null;
		
	static {
		BNRServiceHandler_Map = new HashMap<String, BNRServiceHandler>();
		BNRServiceHandler_Map.put("REQUEST_SYNC", new BNRServiceHandler() {
			@Override
			public void handleServiceAction(final Context context, Intent intent) {
				
				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				final String trigger = intent.getStringExtra("TRIGGER");
				final String accountName = intent.getStringExtra("ACCOUNT_NAME");				
				
				// One thread per source lets sources sync in parallel; a sync holds its thread for
				// the whole run, so pause and cancel requests arriving on other threads can change
				// its flags meanwhile.
				for(final String source : sourceList){
					Runnable run = new Runnable() {
						
						@Override
						public void run() {
							// A new SyncResult per run; its stats are not read back here.
							mModelManager.getSyncManager(context, source).performSync(trigger, accountName, new SyncResult());
						}
					};
					
					Thread thread = new Thread(run, "REQUEST_SYNC");
					thread.start();
				}
			}
		});
		
		BNRServiceHandler_Map.put("OPERATION_PAUSE", new BNRServiceHandler() {
			@Override
			public void handleServiceAction(Context context, Intent intent) {
				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				
				for(final String source : sourceList){
					Runnable run = new Runnable() {
						
						@Override
						public void run() {
							mModelManager.getSyncManager(context, source).requestPause();							
						}
					};
					
					Thread thread = new Thread(run, "OPERATION_PAUSE");
					thread.start();
				}
			}
		});
		
		BNRServiceHandler_Map.put("OPERATION_RESUME", new BNRServiceHandler() {
			@Override
			public void handleServiceAction(Context context, Intent intent) {
				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				
				for(final String source : sourceList){
					Runnable run = new Runnable() {
						
						@Override
						public void run() {
							mModelManager.getSyncManager(context, source).requestResume();						
						}
					};
					
					Thread thread = new Thread(run, "OPERATION_RESUME");
					thread.start();
				}
			}
		});
		
		BNRServiceHandler_Map.put("OPERATION_CANCEL", new BNRServiceHandler() {
			@Override
			public void handleServiceAction(Context context, Intent intent) {
				final String[] sourceList = intent.getStringArrayExtra("SOURCE_LIST");
				
				for(final String source : sourceList){
					Runnable run = new Runnable() {
						
						@Override
						public void run() {
							// The model's cid is passed so requestCancel can cancel that source's
							// pending network requests.
							mModelManager.getSyncManager(context, source).requestCancel(mModelManager.getModel(source).getCid());
						}
					};
					
					Thread thread = new Thread(run, "OPERATION_CANCEL");
					thread.start();
				}
			}
		});
		
				
	}
				
	@Override
	public void onCreate() {		
		super.onCreate();
		// Application context handed to every handler and so to each SyncManager lookup.
		mContext = getApplicationContext();		
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
		
	}
	
	interface BNRServiceHandler {
        void handleServiceAction(final Context context, Intent intent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		LOG.d(TAG, "onStartCommand : " + action);
		// An unknown action gives a null handler, and the started thread then does nothing.
		final BNRServiceHandler handler = BNRServiceHandler_Map.get(action);
		
		if(action != null){			
			Runnable run = new Runnable() {
				
				@Override
				public void run() {
					if (handler != null) {
						handler.handleServiceAction(mContext, intent);
					}				
				}
			};
			
			Thread thread = new Thread(run, "SERVICE_THREAD");
			thread.start();
		}
		
		// Tells Android not to recreate the service after it is killed with no pending intents.
		return START_NOT_STICKY;
	}	

	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
	
	
}

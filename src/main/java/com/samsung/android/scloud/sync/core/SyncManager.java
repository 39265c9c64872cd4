/*
 * Runs one sync operation for a single model's data source and reports its status to activities.
 * performSync calls preOperation, which claims the in-process flag under PAUSE_LOCK, makes a new
 * CTID, resets progress and last sync time in MetaManager and fetches auth information;
 * SyncTask.performSync then does the work and reports back through the IStatusListener callbacks.
 * Worker code calls checkAndLog, which blocks while paused and throws once cancelled or failed,
 * while requestPause, requestResume and requestCancel change those flags from other threads.
 * onFinished with a code other than -1, or an exception caught in performSync, ends in
 * postOperation, which clears the flags, deletes temp files and sends an OPERATION_FINISHED
 * message.
 */
package com.samsung.android.scloud.sync.core;

import android.content.Context;
import android.content.SyncResult;
import android.os.Message;
import android.util.Log;

import com.samsung.android.scloud.auth.AuthControl;
import com.samsung.android.scloud.auth.AuthManager;
import com.samsung.android.scloud.framework.IStatusListener;
import com.samsung.android.scloud.framework.PDMApp;
import com.samsung.android.scloud.framework.PDMConstants;
import com.samsung.android.scloud.framework.PDMConstants.ResultCode;
import com.samsung.android.scloud.framework.PDMException;
import com.samsung.android.scloud.framework.network.NetworkUtil;
import com.samsung.android.scloud.framework.util.LOG;
import com.samsung.android.scloud.framework.util.PDMUtil;
import com.samsung.android.scloud.sync.common.MetaManager;
import com.samsung.android.scloud.sync.common.SyncConstants;
import com.samsung.android.scloud.sync.model.IModel;

import java.io.File;

public class SyncManager implements IStatusListener {
	
	private static final String TAG = "SyncManager_";
	/**
	 * "SyncManager_" followed by the model's source key, so log lines from several sources running
	 * at once can be told apart.
	 */
	private final String mTAG;	
	private Context mContext;
	private IModel mModel;
	
	/**
	 * Set to SYNC when performSync starts; pause and resume messages use it, so before the first
	 * sync it is still 0.
	 */
	private int mServiceType;
	/**
	 * Made fresh in preOperation and passed to auth and SyncTask; postOperation sets it to an
	 * empty string.
	 */
	private String mCtid;
	private AuthManager mAuthManager;
	
	private MetaManager mMetaManager = null;	
	
	
	/**
	 * Volatile so checkAndLog can test all three flags on every call without taking the lock.
	 */
	private volatile boolean isPaused = false;
	private volatile boolean isCanceled = false;
	private volatile boolean isFailed   = false;
	/**
	 * Stops two operations from running on the same manager at once; it is only read and written
	 * inside PAUSE_LOCK.
	 */
	private boolean isInProcess = false;
	
	/**
	 * Guards flag changes and is the monitor that paused worker threads wait on; requestResume and
	 * requestCancel call notifyAll on it.
	 */
	private final Object PAUSE_LOCK = new Object();	

	// Constructor
	public SyncManager(Context context, IModel model) {
		this.mContext = context;		
		mMetaManager = MetaManager.getInstance(mContext);
		mModel = model;
		mTAG = TAG + mModel.getSourceKey();
	}

	/**
	 * A second call while an operation runs throws FAIL_IN_PROCESS, and postOperation then leaves
	 * the running operation's flags and files alone.
	 */
	private void preOperation(String trigger) {
		synchronized (PAUSE_LOCK) {			
			if(isInProcess){
				throw new PDMException(ResultCode.FAIL_IN_PROCESS);
			} else {
				isInProcess = true;			
			}
		}
		
		mCtid = PDMUtil.generateCTID(10);
		LOG.f(mTAG, "preOperation.. SYNC VERSION - 5.1.8, CTID : " + mCtid);
		
		
		// These resets happen before auth is requested, so they take effect even when
		// getAuthInformation throws.
		mMetaManager.initProgress(mModel.getSourceKey());
		mMetaManager.initLastSyncTime(mModel.getSourceKey());
		
		LOG.i(mTAG, "Request auth information to dataRelay... ");
		mAuthManager = new AuthControl().getAuthInformation(mContext, mCtid);
	}

	private void postOperation(int serviceType, int rCode, String msg, Object obj){		
		LOG.i(mTAG, "postOperation " + serviceType + ", " + rCode + ", " + msg + ", " + obj);		
		// FAIL_IN_PROCESS means another operation still owns the flags and temp files, so only the
		// finish message is sent.
		if(rCode != ResultCode.FAIL_IN_PROCESS){
			synchronized (PAUSE_LOCK) {
				// A cancel overrides whatever code arrived, so a cancelled run reports
				// FAIL_USER_CANCELED even if the worker ended with another error.
				if(isCanceled)		
					rCode = ResultCode.FAIL_USER_CANCELED;
				
				isInProcess = false;
				isCanceled = false;
				isPaused = false;
				isFailed = false;
			}
			
			mCtid = "";
					
			// Files are matched by prefix: with source key "abc", "abc_tmp" is deleted but "x_abc"
			// is kept.
			File dir = mContext.getFilesDir();
			if (dir.exists() && dir.isDirectory()) {
				File files[] = dir.listFiles();
				for (File file : files) {
					LOG.i(mTAG, "Files : " + file.getPath());
					if (file.exists() && file.isFile()
							&& file.getName().startsWith(mModel.getSourceKey())) {
						LOG.i(mTAG, "Delete temp File : " + file.getPath() + " - " + file.delete());
					}
				}
			}
		}
		
		// With obj, the Object overload puts it in msg.obj; without it, the three-argument
		// overload puts the source key there.
		if(obj != null)
			sendMessageToActivity(serviceType, SyncConstants.Status.OPERATION_FINISHED, rCode, obj);
		else
			sendMessageToActivity(serviceType, SyncConstants.Status.OPERATION_FINISHED, rCode);		
	}
	
	public void performSync(String trigger, String accountName, SyncResult syncResult) {
		mServiceType = SyncConstants.ServiceType.SYNC;
		// The outer catch gets preOperation failures; SyncTask failures go through throwException,
		// which sets isFailed, cancels network requests and calls onFinished, which itself calls
		// postOperation.
		try {
			preOperation(trigger);

			try {				
				SyncTask.performSync(mContext, accountName, mModel, mAuthManager, mCtid, syncResult, this);		        
			} catch (PDMException bnrE) {
				LOG.e(mTAG, bnrE.getMessage(), bnrE);				
				throwException(mModel.getSourceKey(), mServiceType, bnrE);
			}

		} catch (PDMException bnrE) {
			// Every exception reaching this catch is counted as an auth exception, whatever its
			// code.
			syncResult.stats.numAuthExceptions += 1;
			postOperation(mServiceType, bnrE.getExceptionCode(), bnrE.getExceptionCode() + bnrE.getMessage(), null);
		}
	}

	/**
	 * Only sets the flag; the worker actually stops the next time it calls checkAndLog.
	 */
	public void requestPause() {
		synchronized (PAUSE_LOCK) {
			if(isInProcess){
				isPaused = true;				
				sendMessageToActivity(mServiceType, SyncConstants.Status.OPERATION_PAUSED, ResultCode.SUCCESS);		 		
			} else {
				LOG.i(mTAG, "requestCancel : already finished!!");
			}			
		}
	}

	/**
	 * Clearing isPaused and notifying wakes a worker waiting in checkAndLog, which then sees
	 * isCanceled and throws FAIL_USER_CANCELED.
	 */
	public void requestCancel(String cid) {
		synchronized (PAUSE_LOCK) {
			if(isInProcess){
				isCanceled = true;
				isPaused = false;
	
				NetworkUtil.cancelRequestes(cid);
				
				PAUSE_LOCK.notifyAll();
				LOG.i(mTAG, "requestCancel: isPaused - notify!!" + isPaused);
			} else {
				LOG.i(mTAG, "requestCancel : already finished!!");
			}	
		}
	}

	/**
	 * Unlike pause and cancel, this does not check isInProcess, so OPERATION_RESUMED is sent even
	 * when nothing runs.
	 */
	public void requestResume() {
		synchronized (PAUSE_LOCK) {
			isPaused = false;
			PAUSE_LOCK.notifyAll();
			LOG.i(mTAG, "requestResume : isPaused - notify!!" + isPaused);
			
			sendMessageToActivity(mServiceType, SyncConstants.Status.OPERATION_RESUMED, ResultCode.SUCCESS);		 
		}
	}	

	@Override
	public void onProgress(String key, int serviceType, int data) {		
		int preTotalCount = mMetaManager.getTotalProgress();
		
		int preCount = mMetaManager.getProgress(key);
		mMetaManager.setProgress(key, data);
		
		int nowTotalcount = mMetaManager.getTotalProgress();
		
		// Logging through checkAndLog makes a changed progress value a pause and cancel
		// checkpoint; a repeated value, say 40 then 40, neither logs nor checks.
		if(preCount != data)
			checkAndLog(Log.INFO, mTAG,
					"onProgress : " + key + ", " + serviceType + ", " + data
					+ ", Total : " + nowTotalcount);
		
		// Int data picks the overload that puts progress in arg1; no message is sent when the
		// total did not change.
		if(preTotalCount != nowTotalcount)
			sendMessageToActivity(serviceType,
					SyncConstants.Status.OPERATION_PROGRESS, ResultCode.SUCCESS, data);		
	}
	
	@Override
	public void onFinished(String key, int serviceType, int rCode, Object data) {
		// This call is outside the try, so a cancel or failure seen here propagates to the caller
		// before any postOperation.
		checkAndLog(0, mTAG, 
				"onFinished : " + key + ", " + serviceType + ", " + rCode + ", " + data);		
				
		boolean isFinish = true;
		boolean isSuc = true;
		boolean isDoNothing = true;
		boolean isUserCanceled = false;		   
		
		// -1 marks a report that is not final, so postOperation is skipped.
		isFinish &= (rCode != -1);
		isSuc &= (rCode == ResultCode.SUCCESS);		
		isDoNothing &= (rCode == ResultCode.DO_NOTHING);		
		isUserCanceled |= (rCode == ResultCode.FAIL_USER_CANCELED);
		
		if(rCode != ResultCode.SUCCESS &&
				rCode != ResultCode.DO_NOTHING &&
				rCode != ResultCode.FAIL_USER_CANCELED &&
				isUserCanceled){
			rCode = ResultCode.FAIL_USER_CANCELED;
		}
		
		if(isDoNothing)
			rCode = ResultCode.DO_NOTHING;		
		
		
		try {
			// A cancel seen at this checkpoint is caught below and still finishes the operation,
			// with data as the message object.
			checkAndLog(0, mTAG,
					"onFinished : isFinish-" + isFinish + ", isSuc-"
							+ isSuc + ", isDoNothing-" + isDoNothing
							+ ", , isUserCanceled-" + isUserCanceled);	
			
			if(isFinish){
				postOperation(serviceType, rCode, 
						PDMConstants.makeMassageCode(serviceType, SyncConstants.Status.OPERATION_FINISHED, rCode) + "", 
						mModel.getSourceKey());
			}		
				
		} catch (PDMException bnrE) {			
			postOperation(serviceType, bnrE.getExceptionCode(), bnrE.getExceptionCode() + bnrE.getMessage(), data);
		}
		
	}

	/**
	 * msg.what packs service type, status and result code; msg.obj carries the source key so
	 * receivers know which source it concerns.
	 */
	public void sendMessageToActivity(int serviceType, int status, int rCode) {
		int msgCode = PDMConstants.makeMassageCode(serviceType, status, rCode);
		LOG.i(mTAG, "sendMessageToActivity : " + msgCode);
		
		Message msg = Message.obtain();
		msg.what = msgCode;
		msg.obj = mModel.getSourceKey();
		
		PDMApp.sendMessageToActivities(msg);		
	}
	
	/**
	 * Same code as the other overloads, but the caller's data replaces the source key in msg.obj.
	 */
	public void sendMessageToActivity(int serviceType, int status, int rCode, Object data) {
		int msgCode = PDMConstants.makeMassageCode(serviceType, status, rCode);
		LOG.i(mTAG, "sendMessageToActivity : " + msgCode);
		
		Message msg = Message.obtain();
		msg.what = msgCode;
		msg.obj = data;
		
		PDMApp.sendMessageToActivities(msg);		
	}	
	
	/**
	 * Adds the progress value in arg1 while keeping the source key in msg.obj.
	 */
	public void sendMessageToActivity(int serviceType, int status, int rCode, int progress) {
		int msgCode = PDMConstants.makeMassageCode(serviceType, status, rCode);
		LOG.i(mTAG, "sendMessageToActivity : " + msgCode);
		
		Message msg = Message.obtain();
		msg.what = msgCode;
		msg.arg1 = progress;		
		msg.obj = mModel.getSourceKey();
		
		PDMApp.sendMessageToActivities(msg);		
	}
	
	// Logs the message, then blocks while paused and aborts when cancelled or failed.
	@Override
	public void checkAndLog(int level, String tag, String msg) {		
		LOG.log(level, tag + "[TID : " + Thread.currentThread().getId() + "]", msg);
		// The unlocked check keeps the common path cheap; the flags are read again inside the
		// lock.
		if (isPaused || isCanceled || isFailed) {			
			synchronized (PAUSE_LOCK) {
				if (isPaused) {
					try {						
						LOG.f(mTAG,
								"isPaused : wait!! [TID : " + Thread.currentThread().getId() + "]- paused : " + isPaused);
						// Woken by requestResume or requestCancel; execution then falls through to
						// the cancel and failure checks, so a cancel wakes and throws.
						PAUSE_LOCK.wait();
						LOG.f(mTAG,
								"isPaused : notified!! [TID : " + Thread.currentThread().getId() + "]- paused : " + isPaused);
					} catch (InterruptedException e) {
						LOG.e(mTAG, msg, e);
						// An interrupt while paused ends the operation as FAIL_THREAD.
						throw new PDMException(ResultCode.FAIL_THREAD, e);
					}
				}				
				
				if (isCanceled) 
					throw new PDMException(ResultCode.FAIL_USER_CANCELED);
					
				if(isFailed)
					throw new PDMException(ResultCode.FAIL_THREAD);				
			}
		}
	}
	
	@Override
	public void throwException(String key, int serviceType, PDMException bnrE){
		
		// Only the first failure cancels the model's network requests; isFailed then makes every
		// other thread's next checkAndLog throw FAIL_THREAD.
		if (!isFailed) {
			isFailed = true;
			NetworkUtil.cancelRequestes(mModel.getCid());
		}		
		onFinished(key, serviceType, bnrE.getExceptionCode(), 
				bnrE.getExceptionCode() + " : " + bnrE.getMessage());
	}	
}

package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.MetaDataSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to sync meta data with the server and notify the different sync components
 * about the new data.
 *
 */
public class MetaDataSyncer {
	/**
	 * Two stages: a background request downloads meta data, then it is applied to sync components
	 * once they all can take it. Only one download runs at a time, guarded by mSyncingMetaData.
	 */
	private static final String TAG = "DRALATEC MetaDataSyncer";

	public static final String EVENT_META_SYNC_FAILED = "meta_sync_failed";
	public static final String EVENT_META_SYNC_FINISHED = "meta_sync_finished";
	public static final String EVENT_META_SYNC_STARTED = "meta_sync_started";

	private static final String META_DATA_SYNC_REL_URL = "hotlanes/meta";

	/**
	 * Async class for meta data syncing.
	 */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
	private class AsyncMetaDataSyncer extends AsyncTask<Object, Object, Object> {

		private void syncMetaData() {
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireMetaDataSyncFailed(MetaDataSyncErrorCode.SERVER_ERROR, "Unable to perform sync since network is unavailable");
				// Must be cleared on every exit path, or isReady would block all later syncs.
				mSyncingMetaData = false;
                return;
            }

			try {
				JSONObject json = HighwayUtils.generateDefaultHighwayJSON();
				for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
					component.addMetaDataSyncInfo(json);
				}
				HttpResponse response = NetUtils.post(json, HighwayConfig.getInstance().getFullServicesUrl(META_DATA_SYNC_REL_URL));

				int statusCode = (response != null ? response.getStatusLine().getStatusCode() : -1);

				// response is valid - keep the server data and try to apply it
				if (statusCode == 200) {
					String strResponse = EntityUtils.toString(response.getEntity());
					DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from server with data: " + strResponse);
					// The data is kept even if it cannot be applied now, so finalizeSync can apply
					// it later.
					mLastServerData = new JSONObject(strResponse);

					tryFinalizeMetaDataSync();
				} else {
					// A missing response reports -1 as the status.
					fireMetaDataSyncFailed(MetaDataSyncErrorCode.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + statusCode);

					if (statusCode == 403) {
						DralatecUtils.LogError(TAG, "This application is not allowed to meta data sync, shutting down meta data sync!");
						// 403 disables meta data sync permanently and tells DralatecSync.
						shutdown();
					}
				}
			} catch (Exception e) {
                fireMetaDataSyncFailed(MetaDataSyncErrorCode.GENERAL_ERROR, "Unable to sync meta data " + e.getLocalizedMessage());
            } finally {
                // Also runs after the early-free paths inside try, so syncing always ends; the
                // no-network return above must clear it itself.
                mSyncingMetaData = false;
            }
		}

		@Override
		protected Object doInBackground(Object... params) {
			syncMetaData();
			return null;
		}
	}

	// Volatile: the background download writes these outside the monitor.
	private volatile boolean mSyncingMetaData = false;
	private volatile boolean mMetadataSynced = false;
	private volatile boolean mIsDisabled = false;
	private volatile JSONObject mLastServerData = null;
	
	private static MetaDataSyncer sInstance = null;
	
	private MetaDataSyncer() {
	}

	// Fire methods that also notify the backend about sync result

	private void fireMetaDataSyncFailed(MetaDataSyncErrorCode errorCode, String errorMessage) {
		DralatecUtils.LogError(TAG, "Meta data sync failed (" + errorCode + "): " + errorMessage);
		BusProvider.getInstance().post(new MetaDataSyncFailedEvent(errorCode, errorMessage));

		JSONObject extra = new JSONObject();
		try {
            extra.put("errorCode", errorCode.getValue());
		} catch (JSONException e) {
			DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_META_SYNC_FAILED);
		}

        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_FAILED, extra);
	}

	private void fireMetaDataSyncFinished(List<String> updatedComponentNames) {
		DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");
		BusProvider.getInstance().post(new MetaDataSyncFinishedEvent(updatedComponentNames));

		JSONObject extra = new JSONObject();

		DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_FINISHED, extra);
	}

	private void fireMetaDataSyncStarted() {
		DralatecUtils.LogDebug(TAG, "Meta data sync started!");
		BusProvider.getInstance().post(new MetaDataSyncStartedEvent());

		JSONObject extra = new JSONObject();
		DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_STARTED, extra);
	}
	
	public static MetaDataSyncer getInstance() {
		synchronized (MetaDataSyncer.class) {
			if (sInstance == null) {
                sInstance = new MetaDataSyncer();
            }
		}
		
		return sInstance;
	}
	
	private boolean isReady() {
		boolean shouldRunOp = true;
		
		if (mIsDisabled) {
			DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
			shouldRunOp = false;
		} else if (mSyncingMetaData) {
			DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
			shouldRunOp = false;
		}
		
		return shouldRunOp;
	}
	
	private void shutdown() {
		DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");
		mSyncingMetaData = false;
		mMetadataSynced = false;
		mIsDisabled = true;

		DralatecSync.getInstance().onMetaDataSyncShutdown();
	}

	/**
	 * Applies the stored server data only when no component that still needs it is unready;
	 * otherwise the data stays for a later try.
	 */
	private synchronized void tryFinalizeMetaDataSync() {
		DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");

		if (mLastServerData == null) {
			DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data from the server");
			return;
		}

		final Collection<ISyncComponent> components = DralatecSync.getInstance().getSyncComponents();
		boolean canFinalize = true;
		for (ISyncComponent component : components) {
			// only if this component is NOT ready and still has data to pull, we cannot process
			if (!component.isReadyToMetaDataSync() && component.hasMetaDataToSync(mLastServerData)) {
				canFinalize = false;
				break;
			}
		}

		if (!canFinalize) {
			DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components are ready");
			return;
		}

		List<String> updatedComponents = new ArrayList<String>();
		for (ISyncComponent component : components) {
			ISyncComponent.ProcessResult result = component.tryProcessMetaData(mLastServerData);
			// something went wrong, so we don't finish successfully.
			if (result == ISyncComponent.ProcessResult.FAILED) {
				fireMetaDataSyncFailed(MetaDataSyncErrorCode.UPDATE_MODEL_ERROR, "Unable to update meta data for " + component.getComponentName());
				// Components processed earlier stay updated and mLastServerData is kept, so a
				// later finalize reprocesses all of them.
				return;
			} else if (result == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
				updatedComponents.add(component.getComponentName());
				// Called only for components that actually changed.
				component.onPostMetaDataSync();
			}
		}

		mMetadataSynced = true;
        // Cleared so the same data is not applied twice.
        mLastServerData = null;
		fireMetaDataSyncFinished(updatedComponents);
	}

	// Public methods

	/**
	 * Tries to finalize the meta data sync.
	 *
	 * Sync of meta data is done in two stages: Stage one downloads the data from the server, stage 2
	 * here sets that data on the sync components.
	 * But we can't do this before all components are ready. That's why this function is here.
	 *
	 * If all components are ready, then meta data sync will finalize. If not, the
	 * meta data will not be set on the components.
	 */
	public synchronized void finalizeSync() {
		DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");

		// Returns while a download is in progress, so stored data is never applied while
		// mLastServerData may be replaced.
		if (!isReady()) {
			return;
		}

		tryFinalizeMetaDataSync();
	}

	/**
	 * Returns whether meta data been synced or not.
	 * 
	 * @return true if meta data has been synced, false otherwise.
	 */
	public synchronized boolean isMetaDataSynced() {
		return mMetadataSynced;
	}
	
	/**
	 * Starts meta data sync.
	 */
	public synchronized void start() {
		DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");

		if (!isReady()) {
			return;
		}

        // Set before the task is queued so a second start() call is refused by isReady.
        mSyncingMetaData = true;
        fireMetaDataSyncStarted();
		HighwayUtils.asyncTaskExecute(new AsyncMetaDataSyncer());
	}
}

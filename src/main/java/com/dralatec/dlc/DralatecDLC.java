package com.dralatec.dlc;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.BaseDLCPackageSyncEvent;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DralatecDLC the the class which initiates DRALATEC's Downloadable-Content support.
 */
public class DralatecDLC {

    private final static String TAG = "DRALATEC DralatecDLC";
    // Volatile: worker threads clear or set these outside the monitor that reads them.
    private volatile boolean mSyncInProgress = false;
    private boolean mInitialized = false;
    private volatile boolean mIsDisabled = false;
    private String mPackageId = null;

    private final static String EVENT_DLC_INITIALIZED = "dlc_init";

    private final static String EVENT_DLC_SYNC_FAILED = "dlc_sync_failed";

    private final static String EVENT_DLC_SYNC_FINISHED = "dlc_sync_finished";

    private final static String EVENT_DLC_SYNC_STARTED = "dlc_sync_started";

    private static DralatecDLC sInstance = null;

    public static DralatecDLC getInstance() {
        if (sInstance == null) {
            sInstance = new DralatecDLC();
        }

        return sInstance;
    }

    /**
     * Initiates sync of DLC. 1. Prepare all the needed data from local files. 2. Send request
     * with all
     * local data to server 3. Parse response 4. According to response - update local files (with
     * downloaded / deleted packages)
     *
     * @return - Returns false if the sync could not be started: empty package ID, DLC not
     * initialized or disabled, a sync already happening, or it wasn't possible to delete
     * the temp folder.
     */
    public synchronized boolean startSync(String packageId) {

        // Making sure we got a package ID
        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError(TAG, "Unable to start operation, provided package ID is empty");
            return false;
        }

        if (!isInitialized() || isShutdown()) {
            return false;
        }

        // There could be only one sync at a time
        if (mSyncInProgress) {
            DralatecUtils.LogDebug(TAG, "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        // Set under the monitor, but cleared by worker threads when the sync ends: in failDLCSync,
        // in onSuccess, or in AfterDownloads.
        mSyncInProgress = true;

        // storing locally so other methods can access it
        mPackageId = packageId;

        // We are about to sync...
        // Let's start by deleting the synced temp folder to make sure we are deleting leftovers of
        // another sync
        if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
            mSyncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug(TAG, "Starting DLC Sync ...");

        // let the application know that we started
        fireDLCSyncStarted();

        // The request runs asynchronously. The outcome arrives through the handler, so true only
        // means the sync began. addCustomJSONData attaches this package's local file list and last
        // update.
        HighwayUtils.postCustomServicesRequest("dlc/files", new FilesRequestHandler());

        return true;
    }

    public List<String> getListOfFiles(String packageId) {
        return DLCUtils.getListPathsFS(getPackageRelativePath(packageId));
    }

    /**
     * We expect the fileName to be a relative path. For example:
     * given the next file path:
     * SD_CARD/some/dir/something.png
     * You would only ask for "something.png"
     *
     * @param fileName - File relative to package folder (PackageId)
     * @return - File path on FS
     */
    public String getPathToFile(String packageId, String fileName) {
        return DLCUtils.getPathsFS(getPackageRelativePath(packageId), fileName);
    }

    /**
     * This method allows us to invoke {@link #startUpdatesCheck(String[])} for a single package
     * in case the DLC feature is turned on
     *
     * @param packageId - DLC Package ID
     */
    public synchronized void checkPackageStatus(String packageId) {

        // Making sure we got a package ID
        if (TextUtils.isEmpty(packageId)) {
            return;
        }

        if (!isInitialized() || isShutdown()) {
            return;
        }

        startUpdatesCheck(new String[]{packageId});
    }

    /**
     * This method allows us to invoke
     * {@link #startUpdatesCheck(String[])}
     * for all the locally synced packages in case the DLC feature is turned on
     */
    public synchronized void checkSyncedPackagesStatus() {

        if (!isInitialized() || isShutdown()) {
            return;
        }

        // if we got no packages then fire the status event without updates
        String[] packages = getSyncedPackages();
        // No stored packages means no barrier can be built. The status event with no updates is
        // still sent.
        if (packages == null) {
            fireDLCPackagesStatus(false, null, null);
            return;
        }

        DralatecUtils.LogDebug(TAG, "Starting update check for packages: " + TextUtils.join(", ", packages));

        startUpdatesCheck(packages);
    }

    // - initialized DLC functionality
    public synchronized void initialize() {

        if (mInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec DLC can't be initialized twice !");
            return;
        }

        // A disabled instance never becomes initialized, so every public operation keeps returning
        // early.
        if (isShutdown()) {
            return ;
        }

        mInitialized = true;

        BusProvider.getInstance().post(new DralatecDLCInitializedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_DLC_INITIALIZED, new JSONObject());

        // Runs on the same thread that holds the monitor. The lock is reentrant, so this does not
        // block.
        checkSyncedPackagesStatus();
    }


    /* private methods */

    // Given an array of packages, triggers checks per package in a different thread per package
    private void startUpdatesCheck(String[] packages) {
        AfterPackagesChecked afterPackagesChecked = new AfterPackagesChecked();
        // The barrier needs one party per package, and CyclicBarrier rejects zero parties, so
        // packages must not be empty. AfterPackagesChecked runs once, in the last checker thread
        // to call await.
        CyclicBarrier barrier = new CyclicBarrier(packages.length, afterPackagesChecked);

        for (int i = 0; i < packages.length; i++) {
            String curPackage = packages[i];

            DralatecUtils.LogDebug(TAG, "Starting checker thread for: " + curPackage);

            new Thread(new AsyncChangesChecker(barrier, curPackage, afterPackagesChecked),
                    "ChangesChecker " + i).start();
        }
    }

    // Gets the packages we have stored locally as been synced
    // * If it doesn't exist in KeyValueStorage it means we haven't
    // synced any packages or that someone just deleted the value
    // * We expect it to be in the format: Package1,Package2,...,PackageN
    private String[] getSyncedPackages() {
        String packages = KeyValueStorage
                .getValue("dlc_synced_packages");
        if (TextUtils.isEmpty(packages)) {
            return null;
        }

        // "a,b,c" gives {"a", "b", "c"}.
        return packages.split(",");
    }

    // Given 2 arrays of packages, updates the stored ones
    // For example:
    // If we got packages: 1,2,3,4,5
    // And we want to add: 6 and delete: 4,5
    // Stored packages will be: 1,2,3,6
    private void updateStoredPackages(List<String> addPackages, List<String> deletePackages) {

        // Order is kept. Duplicates in addPackages are skipped. Adds are applied after deletes, so
        // a package in both lists stays. An empty result is stored as "", which reads back as no
        // packages.
        String[] storedPackages = getSyncedPackages();

        List<String> newPackages = new ArrayList<String>();

        // Taking all the packages we got stored and filtering out the ones we want to delete
        if (storedPackages != null) {
            for (String storedPackage : storedPackages) {
                if (deletePackages == null || !deletePackages.contains(storedPackage)) {
                    newPackages.add(storedPackage);
                }
            }
        }

        // Adding the newly downloaded (and updated) packages
        if (addPackages != null) {
            for (String newPackage : addPackages) {
                if (!newPackages.contains(newPackage)) {
                    newPackages.add(newPackage);
                }
            }
        }

        KeyValueStorage.setValue("dlc_synced_packages", TextUtils.join(",", newPackages));
    }

    /**
     * Logs an error as a side effect whenever DLC is not initialized.
     */
    private synchronized boolean isInitialized() {
        if (!mInitialized) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC is not initialized");
            return false;
        }

        return true;
    }

    private synchronized boolean isShutdown() {
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC it's disabled");
            return true;
        }

        return false;
    }

    // Figures out if there are any changes (files to be-downloaded, deleted) given a response from server
    private boolean packageHasChanges(JSONObject jsonObject) throws JSONException {
        boolean result = false;
        int filesToDownload = 0;
        int filesToDelete = 0;
        // Missing keys count as zero. A key present but not holding an array makes getJSONArray
        // throw.
        if (jsonObject.has("download")) {
            filesToDownload = jsonObject.getJSONArray("download").length();
        }

        if (jsonObject.has("delete")) {
            filesToDelete = jsonObject.getJSONArray("delete").length();
        }

        if (filesToDownload > 0 || filesToDelete > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Only the deleted packages are removed from storage. Updated packages are added only when a
     * sync of them finishes.
     */
    private synchronized void fireDLCPackagesStatus(boolean hasUpdates, List<String> add, List<String> delete) {
        // Updating local "database" by removing the packages to be deleted
        updateStoredPackages(null, delete);

        // Notifying the application of the DLC status
        BusProvider.getInstance().post(new DLCPackagesStatusUpdateEvent(hasUpdates, add, delete));

    }

    private void fireDLCSyncStarted() {
        DLCPackageSyncStartedEvent dlcPackageSyncStartedEvent = new DLCPackageSyncStartedEvent(mPackageId);
        BusProvider.getInstance().post(dlcPackageSyncStartedEvent);

        sendBaseDLCPackageEvent(dlcPackageSyncStartedEvent, EVENT_DLC_SYNC_STARTED, null);
    }

    private void fireDLCSyncFailed(DLCSyncErrorCodes errorCode, String errorMessage) {
        // Reads mPackageId when the event fires, which is the ID last passed to startSync.
        DLCPackageSyncFailedEvent dlcPackageSyncFailedEvent = new DLCPackageSyncFailedEvent(mPackageId, errorCode, errorMessage);
        DralatecUtils.LogError(TAG, errorMessage);
        BusProvider.getInstance().post(dlcPackageSyncFailedEvent);

        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_DLC_SYNC_FAILED);
        }

        sendBaseDLCPackageEvent(dlcPackageSyncFailedEvent, EVENT_DLC_SYNC_FAILED, extraInfo);
    }


    /**
     * For example, "abc" gives "dralatec/dlc/abc". That is the live folder the temp sync is copied
     * into.
     */
    private String getPackageRelativePath(String packageId) {
        return "dralatec/dlc/" + packageId;
    }

    // Resolves a sync file path relative to the files dir, making sure it stays inside the temp sync folder
    private static File resolveSyncFile(File filesDir, String relFilePath) throws IOException {
        String baseDir = new File(filesDir, "dralatec_sync").getCanonicalPath();
        File file = new File(filesDir, relFilePath).getCanonicalFile();
        // The separator is appended so that a sibling such as "dralatec_sync2" fails the prefix
        // test. Canonical paths resolve ".." and symlinks, so "dralatec_sync/../x" becomes
        // filesDir/x and is rejected.
        if (!file.getPath().startsWith(baseDir + File.separator)) {
            throw new IOException("File path is outside of the sync folder: " + relFilePath);
        }
        return file;
    }

    private void failDLCSync(DLCSyncErrorCodes errorCode, String errorMessage) {
        mSyncInProgress = false;
        fireDLCSyncFailed(errorCode, errorMessage);
    }

    private void sendBaseDLCPackageEvent(BaseDLCPackageSyncEvent event, String eventName, JSONObject extraInfo) {
        JSONObject additional = extraInfo;
        // A supplied extraInfo is changed in place by adding packageId.
        if (additional == null) {
            additional = new JSONObject();
        }

        try {
            additional.put("packageId", event.PackageId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        DralatecHighway.getInstance().sendEvent(eventName, additional);
    }

    private void handleForbidden(HttpResponse response) {
        int status = -1;
        if (response != null) {
            status = response.getStatusLine().getStatusCode();
        }

        if (status == 403) {
            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, shutting down DLC!");
            shutdown();
        }
    }

    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down DLC!");
        mIsDisabled = true;
    }

    private void addDLCPackageInfo(String packageId, JSONObject jsonResponse) throws JSONException {
        JSONObject dlcPackage = new JSONObject();
        dlcPackage.put("id", packageId);

        // The package's current local files are sent so the server can answer with what to
        // download and delete.
        List<String> files = DLCUtils.getListPathsInLocalFS(getPackageRelativePath(packageId));
        JSONArray jsonFiles = new JSONArray();
        for (String file : files) {
            jsonFiles.put(file);
        }

        dlcPackage.put("files", jsonFiles);

        String lastUpdate = KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage(packageId));
        // -1 is sent when nothing is stored. A stored value that is not a whole number makes
        // parseLong throw NumberFormatException.
        dlcPackage.put("lastUpdate", TextUtils.isEmpty(lastUpdate) ? -1 : Long.parseLong(lastUpdate));

        jsonResponse.put("package", dlcPackage);
    }

    /**
     * ************ Handlers ************
     */

    // *** Request to the server regarding success or failure of a request
    private class FilesRequestHandler implements HighwayUtils.ICustomRequestHandler {

        @Override
        public void onSuccess(JSONObject JSONResponse) {

            try {
                DralatecUtils.LogDebug(TAG, "(FilesRequestHandler) Got a success response from server with data: " + JSONResponse.toString());

                // Pre-Sync of assets We are only downloading what's in the update but
                // deleting everything that is the delete section sync API takes care of deleting
                boolean syncDownloadSuccess = false;

                if (JSONResponse.has("download")) {

                    JSONArray downloadFiles = JSONResponse.getJSONArray("download");

                    try {
                        syncDownloadSuccess = syncDownloadPackage(JSONResponse, downloadFiles);
                    } catch (Exception e) {
                        // No downloader thread has started when this fails. Files already created
                        // in the temp folder are left behind until the next startSync deletes the
                        // folder.
                        failDLCSync(DLCSyncErrorCodes.DOWNLOAD_ERROR, "So... assets sync had an error. Stopping here.");

                        // Stopping here
                        return;
                    }
                }

                // ** If we had no assets to download, only the delete needs syncing **
                if (!syncDownloadSuccess) {
                    // ** Sync of delete **
                    boolean syncDeleteSuccess = syncDeletePackage(JSONResponse);

                    // Success
                    if (syncDeleteSuccess) {
                        DralatecUtils.LogDebug(TAG, "Sync of delete completed (without waiting for downloads). Updating last update time");
                        // Only the delete-only path stores the time here. With downloads,
                        // AfterDownloads stores it.
                        if (JSONResponse.has("lastUpdate")) {
                            long lastUpdate = JSONResponse.getLong("lastUpdate");
                            KeyValueStorage.setValue(DLCConfig
                                    .keyLastUpdatePackage(mPackageId), ""
                                    + lastUpdate);
                        }
                    }
                    // Failure
                    else {
                        failDLCSync(DLCSyncErrorCodes.DELETE_ERROR, "Failed to sync delete. Leaving last update time as is.");

                        // Stopping here
                        return;
                    }
                }

                // In case there was downloads we will notify when they finished
                if (!syncDownloadSuccess) {
                    mSyncInProgress = false;
                    fireSyncFinished();
                }
            } catch (Exception e) {
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "General failure when syncing package. " + e.toString());
            }
        }

        @Override
        public void addCustomJSONData(JSONObject jsonObject) throws JSONException {
            addDLCPackageInfo(mPackageId, jsonObject);
        }

        // Request failed
        @Override
        public void onFail(String errorMessage, HttpResponse response) {

            // With no response, or a 200 that still failed, the handler's own message is reported
            // as a general error.
            if (response != null && response.getStatusLine().getStatusCode() != 200) {
                int status = response.getStatusLine().getStatusCode();
                failDLCSync(DLCSyncErrorCodes.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + status);

                // A 403 disables DLC for the rest of this instance's life. No shown code clears
                // mIsDisabled.
                handleForbidden(response);

            } else {
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, errorMessage);
            }
        }

        /**
         * Sync delete package, given a response from server
         *
         * @param JSONResponse - Response we got from server POST
         * @return - Did delete operations succeed
         */
        private boolean syncDeletePackage(JSONObject JSONResponse) {

            boolean syncSuccess = false;
            try {

                JSONArray deleteFiles = null;

                if (JSONResponse.has("delete")) {
                    try {
                        deleteFiles = JSONResponse.getJSONArray("delete");
                    } catch (JSONException e1) {
                        DralatecUtils.LogError(TAG,
                                "There was an error while trying to delete on sync. error: "
                                        + e1.getMessage());
                        return syncSuccess;
                    }

                    if (deleteFiles != null) {
                        // Stops at the first file that fails. Files already deleted stay deleted
                        // and the last update time stays unchanged.
                        for (int i = 0; i < deleteFiles.length(); i++) {
                            try {
                                if (!DLCUtils
                                        .deleteFileFromFS(deleteFiles.getString(i))) {
                                    return syncSuccess;
                                }
                            } catch (JSONException e) {
                                DralatecUtils.LogError(TAG,
                                        "There was an error while trying to delete one file. error: "
                                                + e.getMessage());
                                return syncSuccess;
                            }
                        }
                    }
                }

                // ** In case we had no files to delete or deleted files **
                syncSuccess = true;
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Failed to delete files.");
            }

            return syncSuccess;
        }

        /**
         * Recording the package makes later checkSyncedPackagesStatus calls include it.
         */
        private void fireSyncFinished() {
            List<String> addedPackages = new ArrayList<String>();
            addedPackages.add(mPackageId);

            updateStoredPackages(addedPackages, null);

            DLCPackageSyncFinishedEvent dlcPackageSyncFinishedEvent = new DLCPackageSyncFinishedEvent(mPackageId);
            BusProvider.getInstance().post(dlcPackageSyncFinishedEvent);

            sendBaseDLCPackageEvent(dlcPackageSyncFinishedEvent, EVENT_DLC_SYNC_FINISHED, null);
        }

        private boolean syncDownloadPackage(JSONObject JSONResponse, JSONArray downloadFiles) throws Exception {

            boolean returnBool = false;

            try {
                // ** Sync downloads ... **
                if (downloadFiles.length() > 0) {

                    // Setting up a runnable & barrier for Sync of delete
                    // We want it to actually sync delete only after all downloads
                    // were successful so by that we make sure we won't accidently
                    // delete files from a previous version that are still being used
                    // in the current update
                    long lastUpdateTime = JSONResponse.getLong("lastUpdate");

                    File fullPathDir = DralatecApp.getAppContext().getFilesDir();
                    // Making sure we got all the files & folder we need for the downloads

                    for (int i = 0; i < downloadFiles.length(); i++) {
                        String relFilePath = downloadFiles.getJSONObject(i)
                                .getString("localUrl");
                        // replaceFirst takes a regex, and "dralatec" has no metacharacters. Only
                        // the first match changes, so "dralatec/dlc/p/a.png" becomes
                        // "dralatec_sync/dlc/p/a.png".
                        relFilePath = relFilePath.replaceFirst("dralatec",
                                "dralatec_sync");

                        File downloadDestinationFile = resolveSyncFile(fullPathDir,
                                relFilePath);
                        // This is the parent directory of the canonical path. For example,
                        // files/dralatec_sync/dlc/p/a.png gives files/dralatec_sync/dlc/p.
                        String dirsLocation = downloadDestinationFile
                                .getAbsolutePath()
                                .substring(
                                        0,
                                        downloadDestinationFile.getAbsolutePath()
                                                .lastIndexOf(File.separator));
                        File destinationDir = new File(dirsLocation);
                        destinationDir.mkdirs();
                        downloadDestinationFile.createNewFile();
                    }

                    AfterDownloads afterDownloads = new AfterDownloads(lastUpdateTime,
                            JSONResponse);
                    // One party per download. AfterDownloads runs once, only after every
                    // downloader has awaited, whether its download succeeded or not.
                    CyclicBarrier barrierDownload = new CyclicBarrier(
                            downloadFiles.length(), afterDownloads);

                    // Moving all downloads to different threads so this method will end faster
                    for (int i = 0; i < downloadFiles.length(); i++) {
                        (new Thread(new AsyncFileDownloader(barrierDownload,
                                downloadFiles.getJSONObject(i), afterDownloads),
                                "Downloader " + i)).start();
                    }

                    // The return of this will be that "we initiated the downloads"
                    returnBool = true;
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: "
                        + e.getMessage());
                throw e;
            }

            return returnBool;
        }

        private class AfterDownloads implements Runnable {

            /**
             * Downloader threads write this through iFailed and the barrier action reads it.
             * Anything a thread does before await() happens-before the barrier action, so the
             * write is visible there.
             */
            private boolean mDownloadSuccess = true;
            private long mLastUpdate;
            private JSONObject mDlcPackageJSON;
            private String TAG = "DRALATEC AfterDownloads";

            public AfterDownloads(long lastUpdate, JSONObject dlcPackageJSON) {
                mLastUpdate = lastUpdate;
                mDlcPackageJSON = dlcPackageJSON;
            }

            /**
             * One failed file is enough to fail the whole sync. Nothing is copied and the last
             * update time stays unchanged.
             */
            public void iFailed() {
                mDownloadSuccess = false;
            }

            public void run() {

                String errorMessage = null;
                DLCSyncErrorCodes errorCode = DLCSyncErrorCodes.GENERAL_ERROR;
                boolean syncSuccess = false;
                try {
                    if (mDownloadSuccess) {
                        DralatecUtils.LogDebug(TAG, "Successfully downloaded assets. Syncing delete.");

                        // ** Syncing delete **
                        boolean syncDeleteSuccess = syncDeletePackage(mDlcPackageJSON);

                        // ** Update last update*
                        // if everything went OK
                        if (syncDeleteSuccess) {
                            DralatecUtils.LogDebug(TAG, "Sync of delete completed (after download). Updating last update time.");
                            // Order matters. Deletes succeed first, then the last update time is
                            // stored, then the temp folder is copied over the live "dralatec"
                            // folder.
                            KeyValueStorage.setValue(DLCConfig
                                            .keyLastUpdatePackage(mPackageId),
                                    "" + mLastUpdate);

                            // ** Copy from temp sync to actual DLC folder **
                            DLCUtils.copyOnFS("dralatec_sync",
                                    "dralatec", true);

                            syncSuccess = true;
                        } else {
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                            errorCode = DLCSyncErrorCodes.DELETE_ERROR;
                        }
                    } else {
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                        errorCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                    }

                    // in any case, we should delete what's in TEMP dir
                    boolean shouldDelete = DLCUtils.deleteRecursiveFromFS("dralatec_sync");

                    if (!shouldDelete) {
                        DralatecUtils.LogDebug(TAG, "Unable to delete temp dlc sync folder");
                    }

                    // Cleared before the events fire, so a listener reacting to them can start
                    // another sync.
                    mSyncInProgress = false;
                    // Everything went well!
                    if (syncSuccess) {
                        fireSyncFinished();
                    } else {
                        fireDLCSyncFailed(errorCode, errorMessage);
                    }

                } catch (Exception e) {
                    failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "Unable to finalize sync: " + e.getLocalizedMessage());
                }
            }
        }

        // *** Runnable class which downloads a given file ***
        private class AsyncFileDownloader implements Runnable {

            private CyclicBarrier mBarrier;
            private JSONObject mUrlObject;
            private AfterDownloads mAfterDownloads;
            private final static String TAG = "DRALATEC AsyncFilesDownloader";

            public AsyncFileDownloader(CyclicBarrier barrier, JSONObject urlObject, AfterDownloads afterDownloads) {
                mBarrier = barrier;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            @Override
            public void run() {

                // stays true unless the download completes
                boolean downloadFailed = true;
                try {

                    String fileURL = mUrlObject.getString("downloadUrl");
                    String destFileURL = mUrlObject.getString("localUrl");
                    // The same mapping as the preparation loop, so each thread writes into the
                    // file created for it in the temp folder.
                    destFileURL = destFileURL.replaceFirst("dralatec",
                            "dralatec_sync");

                    // prepping where were going to put the file
                    File downloadDestinationFile = resolveSyncFile(
                            DralatecApp.getAppContext().getFilesDir(), destFileURL);

                    DralatecUtils.LogDebug(TAG, "Downloading " + destFileURL + " ...");

                    // Making a get request for the file given
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet get = new HttpGet(fileURL);

                    try {
                        // Get the file content
                        HttpResponse getResponse = httpclient.execute(get);

                        if (getResponse != null && getResponse.getStatusLine().getStatusCode() == 200) {
                            InputStream in = getResponse.getEntity().getContent();

                            // Prepping the output stream & inputstream & Save
                            // the file
                            FileOutputStream f = new FileOutputStream(downloadDestinationFile);
                            try {
                                byte[] buf = new byte[1024];
                                int len;
                                // read returns -1 at end of stream, which ends the loop.
                                while ((len = in.read(buf)) > 0) {
                                    f.write(buf, 0, len);
                                }
                            } finally {
                                f.close();
                                in.close();
                            }

                            downloadFailed = false;
                            DralatecUtils.LogDebug(TAG, "Finished downloading " + destFileURL);

                        } else {
                            int status = getResponse != null ? getResponse.getStatusLine().getStatusCode() : -1;
                            DralatecUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: " + status);
                        }
                    } finally {
                        // Releases this file's client and its connection on every path.
                        httpclient.getConnectionManager().shutdown();
                    }
                } catch (FileNotFoundException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (ClientProtocolException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (IOException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } finally {
                    // Await sits in finally, so the barrier trips even when this download threw.
                    // Otherwise AfterDownloads would never run.
                    if (downloadFailed) {
                        mAfterDownloads.iFailed();
                    }

                    try {
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    }
                }
            }
        }
    }

    // Defines the actions to be taken after checking packages for updates
    private class AfterPackagesChecked implements Runnable {

        private final static String TAG = "DRALATEC AfterPackagesChecked";
        private List<String> updatedPackages = new ArrayList<String>();
        private List<String> deletedPackages = new ArrayList<String>();
        private boolean shouldShutdown = false;

        public synchronized void flagShutdown() {
            shouldShutdown = true;
        }

        public synchronized void packageDeleted(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " was deleted");
            deletedPackages.add(packageId);
        }

        public synchronized void packageUpdated(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " has updates");
            updatedPackages.add(packageId);
        }

        @Override
        public void run() {
            // A single 403 from any package wins. DLC is shut down and no status event fires.
            if (shouldShutdown) {
                shutdown();
            } else {
                fireDLCPackagesStatus(!updatedPackages.isEmpty(), updatedPackages, deletedPackages);
            }
        }
    }

    // *** Runnable class which invokes package change checks per package ***
    private class AsyncChangesChecker implements Runnable {

        private final static String TAG = "DRALATEC AsyncChangesChecker";
        private CyclicBarrier mBarrier;
        private AfterPackagesChecked mAfterChecked;
        private String mPackageId;

        public AsyncChangesChecker(CyclicBarrier barrier, String packageId, AfterPackagesChecked afterChecked) {
            mBarrier = barrier;
            mAfterChecked = afterChecked;
            mPackageId = packageId;
        }

        @Override
        public void run() {

            // When more than one flag is set, precedence is changes, then 404 delete, then 403.
            // Any exception or other status leaves all three false, so the package is reported as
            // neither updated nor deleted.
            boolean hasChanges = false;
            boolean shouldDeletePackage = false;
            boolean isForbidden = false;

            try {

                JSONObject jsonObject = HighwayUtils.generateDefaultHighwayJSON();

                // With no default request body, no request is sent and the package counts as
                // unchanged.
                if (jsonObject != null) {

                    addDLCPackageInfo(mPackageId, jsonObject);

                    String url = HighwayConfig.getInstance().getFullServicesUrl(
                            "dlc/files");

                    HttpResponse response = NetUtils.post(jsonObject, url);

                    if (response != null) {
                        int status = response.getStatusLine().getStatusCode();

                        if (status == 200) {
                            String responseData = EntityUtils.toString(response
                                    .getEntity());

                            DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + responseData);

                            JSONObject responseJSON = new JSONObject(responseData);

                            hasChanges = packageHasChanges(responseJSON);
                        } else if (status == 404) {
                            // A 404 means the server no longer has this package. Its local folder
                            // is removed and the status event drops it from the stored list.
                            shouldDeletePackage = true;
                        } else if (status == 403) {
                            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, DLC will shutdown!");
                            isForbidden = true;
                        }
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, e.toString());
            } finally {
                // Preparing to update packages
                if (hasChanges) {
                    mAfterChecked.packageUpdated(mPackageId);
                }
                // Deleting package in case we got a 404 from the server
                else if (shouldDeletePackage) {
                    DLCUtils.deleteRecursiveFromFS(getPackageRelativePath(mPackageId));
                    mAfterChecked.packageDeleted(mPackageId);
                } else if (isForbidden) {
                    mAfterChecked.flagShutdown();
                }
                // Always awaited, so one failed checker cannot stall the others or the status
                // event.
                try {
                    mBarrier.await();
                } catch (InterruptedException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }

        }
    }
}

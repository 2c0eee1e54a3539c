/*
 * Coordinates the sync components and decides when meta-data sync and state sync start. initialize
 * stores the two feature flags, registers on the bus, builds the components and announces that
 * sync is ready. Each component added raises an unready counter, and each component that later
 * calls checkComponentsReady lowers it. When the counter reaches zero, meta-data sync starts if
 * enabled; otherwise state sync starts at once. With meta-data sync on, state sync starts later
 * through tryStartStateSync, which the uid-change, meta-data-finished and meta-data-shutdown paths
 * call and which acts only when state sync is on and every component is ready.
 */
package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.components.CoreSyncComponent;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.components.LevelUpSyncComponent;
import com.dralatec.sync.components.StoreSyncComponent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.DralatecSyncInitializedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class DralatecSync {

    /**
     * Event name sent to DralatecHighway, with an empty JSON payload, once initialization
     * completes.
     */
    public static final String EVENT_DRALATEC_SYNC_INITIALIZED = "sync_init";
    /**
     * Components build their storage keys from this prefix, for example
     * "dralatec.sync.core.meta.lastUpdate".
     */
    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";

    /** Constant Tags **/
    private static final String TAG = "DRALATEC DralatecSync"; //used for Log messages

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static DralatecSync sInstance = null;

    /**
     * Set at the end of the first initialize, so any later call returns before flags or components
     * are touched again.
     */
    private boolean mSyncInitialized = false;

    /**
     * Raised once per added component and lowered by checkComponentsReady. For example, core plus
     * store gives 2, and two ready calls bring it to 0.
     */
    private int mUnreadyComponentsCount = 0;
    /**
     * Both flags come from initialize; the shutdown callbacks clear them so later requests are
     * ignored.
     */
    private boolean mSyncMetaData = false;
    private boolean mSyncState = false;

    /**
     * A HashSet, so components are initialized and shut down in no fixed order.
     */
    private Set<ISyncComponent> mSyncComponents = new HashSet<ISyncComponent>();

    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;


    private void addComponent(ISyncComponent component) {
        mSyncComponents.add(component);
        mUnreadyComponentsCount++;
    }

    private synchronized boolean allComponentsReady() {
        return mUnreadyComponentsCount == 0;
    }

    /**
     * Notifies bus subscribers first, then sends the named event to DralatecHighway.
     */
    private void fireDralatecSyncInitialized() {
        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initialized!");
        BusProvider.getInstance().post(new DralatecSyncInitializedEvent());

        DralatecHighway.getInstance().sendEvent(EVENT_DRALATEC_SYNC_INITIALIZED, new JSONObject());
    }

    public static DralatecSync getInstance() {
        // The class lock keeps two threads from each creating an instance.
        synchronized (DralatecSync.class) {
            if (sInstance == null) {
                sInstance = new DralatecSync();
            }
        }

        return sInstance;
    }

    /**
     * All components are added before any is initialized. CoreSyncComponent.initialize reports
     * ready at once, so initializing core before the others are counted would bring the counter to
     * zero early and start sync without them.
     */
    private void setupSyncComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Sync components");
        addComponent(new CoreSyncComponent());

        if (HighwayUtils.isStoreComponentAvailable()) {
            addComponent(new StoreSyncComponent());
        }

        if (HighwayUtils.isLevelUpComponentAvailable()) {
            addComponent(new LevelUpSyncComponent());
        }

        for(ISyncComponent syncComponent : mSyncComponents) {
            syncComponent.initialize();
        }
    }

    private synchronized void tryStartStateSync() {
        if (mSyncState && allComponentsReady()) {
            DralatecUtils.LogDebug(TAG, "Decided to sync state.");
            StateSyncer.getInstance().sync();
        } else {
            DralatecUtils.LogDebug(TAG, "Decided not to sync state. mSyncState: " + mSyncState + " allComponentsReady: " + allComponentsReady());
        }
    }

    /**
     * Called by each component through onComponentReady. With meta-data sync on, state sync waits
     * for MetaDataSyncFinishedEvent instead of starting here.
     */
    public synchronized void checkComponentsReady() {
        // Extra calls push the counter below zero, after which allComponentsReady stays false.
        mUnreadyComponentsCount--;

        if (allComponentsReady()) {
            if (mSyncMetaData) {
                MetaDataSyncer.getInstance().start();
            } else {
                DralatecUtils.LogDebug(TAG, "Skipping meta-data sync (configuration)");
            }

            if (mSyncState) {
                if (!mSyncMetaData) {
                    StateSyncer.getInstance().sync();
                } else {
                    DralatecUtils.LogDebug(TAG, "Skipping state sync (waiting for meta-data to sync)");
                }
            } else {
                DralatecUtils.LogDebug(TAG, "Skipping state sync (configuration)");
            }
        }
    }

    /**
     * Components call this when their meta-data readiness turns true. It finalizes only when
     * meta-data sync is enabled and not yet synced.
     */
    public synchronized void finalizeMetaDataSync() {
        if (mSyncMetaData && !MetaDataSyncer.getInstance().isMetaDataSynced()) {
            MetaDataSyncer.getInstance().finalizeSync();
        } else {
            DralatecUtils.LogDebug(TAG, "Decided not to finalize meta-data sync, no need.");
        }
    }

    public Collection<ISyncComponent> getSyncComponents() {
        return Collections.unmodifiableCollection(mSyncComponents);
    }

    /**
     * Components call checkComponentsReady while this synchronized method runs on the same thread;
     * Java's reentrant monitor lets that call proceed.
     */
    public synchronized void initialize(boolean syncMetaData, boolean syncState) {
        if (mSyncInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initializing...");

        mSyncMetaData = syncMetaData;
        mSyncState = syncState;

        // Registers for the uid-change, meta-data-finished and network-disconnected handlers
        // below.
        BusProvider.getInstance().register(this);

        setupSyncComponents();

        mSyncInitialized = true;
        fireDralatecSyncInitialized();
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return mSyncMetaData;
    }

    public synchronized boolean isStateSyncAvailable() {
        return mSyncState;
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // State sync is attempted only when meta-data sync is off or has already completed.
        if (!mSyncMetaData || MetaDataSyncer.getInstance().isMetaDataSynced()) {
            tryStartStateSync();
        }
    }

    @Subscribe
    public void onMetaDataSyncFinished(MetaDataSyncFinishedEvent event) {
        tryStartStateSync();
    }

    /**
     * Clearing the flag lets state sync start without waiting for meta-data.
     */
    public void onMetaDataSyncShutdown() {
        mSyncMetaData = false;
        tryStartStateSync();
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent event) {
        if (mSyncState) {
            StateSyncer.getInstance().networkDisconnected();
        }
    }

    /**
     * Components are shut down before this object unregisters from the bus.
     */
    public void onStateSyncShutdown() {
        mSyncState = false;

        for (ISyncComponent component : getSyncComponents()) {
            component.shutdown();
        }

        BusProvider.getInstance().unregister(this);
    }

    /**
     * Reset and event requests go to StateSyncer only while state sync is on.
     */
    public synchronized void resetState() {
        if (mSyncState) {
            StateSyncer.getInstance().resetState();
        }
    }

    public synchronized void sendStateSyncEvent(String eventName, JSONObject extraInfo) {
        if (mSyncState) {
            StateSyncer.getInstance().sendEvent(eventName, extraInfo);
        }
    }
}

/*
 * Base for components that turn app bus events into highway events and, when asked, hand over
 * metadata. onStart and shutdown register and unregister the component with the shared bus, and
 * the mStarted guard makes repeated calls do nothing. Subclasses set mIHaveNeeds from checkNeeded.
 * While it is true, shouldPreventEvents reports true and each sendEvent first calls
 * trySendNeededMeta. The success callback of that call clears the flag, and its error callback
 * schedules a retry. generateConversionStats merges the state of every registered component into
 * one object.
 */
package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.DralatecHighway;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHighwayComponent implements HighwayComponent {
    private static final String TAG = "DRALATEC AbstractHighwayComponent";
    /** How long a failed meta send waits before it is tried again. */
    private static final long META_RETRY_DELAY_MILLIS = 5000;
    /**
     * One daemon timer thread, shared by all components, runs every retry, so pending retries do
     * not keep the process alive on their own.
     */
    private static final Timer sMetaRetryTimer = new Timer("HighwayMetaRetry", true);
    protected boolean mIHaveNeeds = false;
    protected boolean mStarted = false;

    @Override
    public boolean shouldPreventEvents() {
        return mIHaveNeeds;
    }

    @Override
    public void checkNeeded(List<String> needed) {
    }

    @Override
    public void addExtraInfoToHWJSON(JSONObject hwJson) {
    }

    @Override
    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void shutdown() {
        if (mStarted) {
            mStarted = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    protected void sendEvent(String eventName, JSONObject extraObj) {
        if (mIHaveNeeds) {
            // The event below is sent whether or not this attempt hands anything over.
            trySendNeededMeta(); // Try eagerly
        }

        DralatecHighway.getInstance().sendEvent(eventName, extraObj, false);
    }

    @Override
    public boolean trySendNeededMeta() {
        boolean retVal = false;
        // Returns true once a non-null meta object has been passed to sendMetaData, before its
        // outcome is known. It returns false when nothing is needed or the subclass has no meta to
        // give.
        if (mIHaveNeeds) { // Sanity check (just in case)
            // We haven't got what we needed the first time we got the needs or we wouldn't be here. Check now.
            JSONObject metaObj = retrieveComponentMeta();
            if (metaObj != null) {
                DralatecHighway.getInstance().sendMetaData(metaObj, new DralatecHighway.ISendMetaResponseHandler() {
                    @Override
                    public void success() {
                        mIHaveNeeds = false;
                    }

                    @Override
                    public void error() {
                        // Couldn't send, lets try again after a delay, so a lasting failure
                        // doesn't flood the server. A component shut down meanwhile stops trying.
                        sMetaRetryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (mStarted) {
                                    trySendNeededMeta();
                                }
                            }
                        }, META_RETRY_DELAY_MILLIS);
                    }
                });
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * With this default of null, components that don't override it never send meta, and
     * trySendNeededMeta returns false for them.
     */
    protected JSONObject retrieveComponentMeta() {
        return null;
    }

    protected JSONObject generateConversionStats() {
        JSONObject convStats = new JSONObject();

        Collection<HighwayComponent> hwComponents = DralatecHighway.getInstance().getHighwayComponents();
        for (HighwayComponent curComp : hwComponents) {
            // Every registered component must extend this class or the cast throws. A component
            // that returns null state is skipped.
            JSONObject curState = ((AbstractHighwayComponent)curComp).getCurrentComponentState();
            if (curState != null) {
                Iterator<String> it = curState.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    try {
                        // Keys from all components go into one flat object, so a later component
                        // overwrites an earlier one's value for the same key.
                        convStats.put(key, curState.get(key));
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't get or set state value for key: " + key);
                    }
                }
            }
        }

        try {
            // Put last, so it replaces any component key named convertedAt. The value is epoch
            // milliseconds.
            convStats.put("convertedAt", Calendar.getInstance().getTimeInMillis());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't set convertedAt value.");
        }

        return convStats;
    }

    protected JSONObject getCurrentComponentState() {
        return null;
    }
}

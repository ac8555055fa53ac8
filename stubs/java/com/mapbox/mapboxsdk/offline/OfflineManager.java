// Stand-in for the Mapbox Maps SDK class OfflineManager (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The offline regions of the process, created, listed and deleted in memory; answers come on the main looper. */
public class OfflineManager {

    private static OfflineManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;

    private OfflineManager() {
    }

    /**
     * The context is ignored here. The SDK's manager keeps its regions in a database on disk, so
     * they outlive the process; this list lives only in memory.
     */
    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onList(regions.toArray(new OfflineRegion[0]));
            }
        });
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        final OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
        handler.post(new Runnable() {
            @Override
            public void run() {
                regions.add(region);
                callback.onCreate(region);
            }
        });
    }

    Handler getHandler() {
        return handler;
    }

    void remove(OfflineRegion region) {
        regions.remove(region);
    }

    public interface ListOfflineRegionsCallback {

        void onList(OfflineRegion[] offlineRegions);

        /**
         * This stub never calls onError of either callback.
         */
        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {

        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}

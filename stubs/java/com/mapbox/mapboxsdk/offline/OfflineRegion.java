// Stand-in for the Mapbox Maps SDK class OfflineRegion (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.offline;

/**
 * An offline region: its definition and metadata. While its download state is active, the
 * download goes on in steps on the main looper (no tile is fetched): each step completes a tenth
 * of the tiles the definition covers and tells the observer, until the status is complete. A
 * definition covering more than 6000 tiles is refused (mapboxTileCountLimitExceeded).
 */
public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static final int STEPS = 10;
    /** The most tiles a region may hold (the map's default limit). */
    private static final long TILE_COUNT_LIMIT = 6000;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private final byte[] metadata;
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private long completedResourceCount;
    private boolean deleted;

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        boolean start = state == STATE_ACTIVE && downloadState != STATE_ACTIVE;
        downloadState = state;
        if (start) {
            manager.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    step();
                }
            });
        }
    }

    private long requiredResourceCount() {
        return definition instanceof OfflineTilePyramidRegionDefinition ? ((OfflineTilePyramidRegionDefinition) definition).tileCount() : 0;
    }

    private void step() {
        if (deleted || downloadState != STATE_ACTIVE) {
            return;
        }
        long required = requiredResourceCount();
        if (required > TILE_COUNT_LIMIT) {
            downloadState = STATE_INACTIVE;
            if (observer != null) {
                observer.mapboxTileCountLimitExceeded(TILE_COUNT_LIMIT);
            }
            return;
        }
        completedResourceCount = Math.min(required, completedResourceCount + Math.max(1, (required + STEPS - 1) / STEPS));
        OfflineRegionStatus status = new OfflineRegionStatus(completedResourceCount, required);
        if (observer != null) {
            observer.onStatusChanged(status);
        }
        if (!status.isComplete()) {
            manager.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    step();
                }
            });
        }
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        deleted = true;
        manager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                manager.remove(OfflineRegion.this);
                callback.onDelete();
            }
        });
    }

    public interface OfflineRegionObserver {

        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {

        void onDelete();

        void onError(String error);
    }
}

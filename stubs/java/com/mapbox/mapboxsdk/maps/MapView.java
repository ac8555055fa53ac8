// Stand-in for the Mapbox Maps SDK class MapView (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map view: an empty FrameLayout (no map is drawn) that owns a MapboxMap, hands it to
 * getMapAsync callbacks on the main looper, and turns touches into taps, long presses and
 * drags of the map (through the real gestures library).
 */
public class MapView extends FrameLayout {

    private static final String CAMERA_STATE = "mapbox_cameraPosition";

    private final MapboxMap mapboxMap;
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new ArrayList<>();
    private final AndroidGesturesManager gesturesManager;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
        gesturesManager = new AndroidGesturesManager(context);
        // Only taps, long presses and drags reach the map here; pinch zoom, rotation, tilt and
        // fling, which the Mapbox SDK applies to the camera, leave it unchanged.
        gesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                mapboxMap.onTap(new PointF(event.getX(), event.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                mapboxMap.onLongPress(new PointF(event.getX(), event.getY()));
            }
        });
        gesturesManager.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {
            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {
                mapboxMap.onMoveBegin(detector);
                return true;
            }

            @Override
            public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                mapboxMap.onMove(detector, distanceX, distanceY);
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                mapboxMap.onMoveEnd(detector);
            }
        });
    }

    /** Puts the camera back where onSaveInstanceState left it. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_STATE)) {
            double[] camera = savedInstanceState.getDoubleArray(CAMERA_STATE);
            mapboxMap.setCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[3], camera[4]));
        }
    }

    /**
     * The lifecycle calls from onStart to onLowMemory do nothing in this stub, while in the Mapbox
     * SDK they start, pause and stop the map's rendering and free memory.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** After this no callback (map ready, style loaded) is delivered any more. */
    public void onDestroy() {
        destroyed = true;
        cameraDidChangeListeners.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        // Only the camera is saved, in the order onCreate reads it back; the Mapbox SDK also saves
        // the UI settings.
        outState.putDoubleArray(CAMERA_STATE, new double[]{camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing});
    }

    boolean isDestroyed() {
        return destroyed;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    void cameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener listener : new ArrayList<>(cameraDidChangeListeners)) {
            listener.onCameraDidChange(animated);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The map takes the whole gesture.
        gesturesManager.onTouchEvent(event);
        return true;
    }

    public interface OnCameraDidChangeListener {

        void onCameraDidChange(boolean animated);
    }
}

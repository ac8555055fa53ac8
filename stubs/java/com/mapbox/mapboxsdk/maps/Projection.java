// Stand-in for the Mapbox Maps SDK class Projection (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Converts between map positions and view pixels for the current camera and view size: Web
 * Mercator, 512 density-independent pixels for the world at zoom 0, the camera target at the view
 * centre, the map turned by the bearing (tilt is not drawn, so it is not applied).
 */
public final class Projection {

    private static final double MAX_LATITUDE = 85.051128779806604;

    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    private double worldSize() {
        return 512 * Math.pow(2, map.getCameraPosition().zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double[] project(LatLng latLng, double worldSize) {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.getLatitude()));
        double sin = Math.sin(Math.toRadians(latitude));
        return new double[]{(latLng.getLongitude() + 180) / 360 * worldSize,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize};
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = worldSize();
        double[] point = project(location, worldSize);
        double[] center = project(camera.target, worldSize);
        double dx = point[0] - center[0];
        double dy = point[1] - center[1];
        // The nearest copy of the world is shown.
        dx -= Math.rint(dx / worldSize) * worldSize;
        double angle = Math.toRadians(-camera.bearing);
        return new PointF((float) (view.getWidth() / 2.0 + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (view.getHeight() / 2.0 + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = worldSize();
        double[] center = project(camera.target, worldSize);
        double sx = point.x - view.getWidth() / 2.0;
        double sy = point.y - view.getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double x = center[0] + sx * Math.cos(angle) - sy * Math.sin(angle);
        double y = center[1] + sx * Math.sin(angle) + sy * Math.cos(angle);
        double longitude = x / worldSize * 360 - 180;
        longitude -= Math.rint(longitude / 360) * 360;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        float width = view.getWidth();
        float height = view.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height));
        LatLng nearRight = fromScreenLocation(new PointF(width, height));
        double north = Math.max(Math.max(farLeft.getLatitude(), farRight.getLatitude()), Math.max(nearLeft.getLatitude(), nearRight.getLatitude()));
        double south = Math.min(Math.min(farLeft.getLatitude(), farRight.getLatitude()), Math.min(nearLeft.getLatitude(), nearRight.getLatitude()));
        double east = Math.max(Math.max(farLeft.getLongitude(), farRight.getLongitude()), Math.max(nearLeft.getLongitude(), nearRight.getLongitude()));
        double west = Math.min(Math.min(farLeft.getLongitude(), farRight.getLongitude()), Math.min(nearLeft.getLongitude(), nearRight.getLongitude()));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(north, east, south, west));
    }
}

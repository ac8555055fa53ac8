// Stand-in for the Mapbox Maps SDK class MapboxMap (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapView: style, camera, listeners, markers, polylines and polygons, all kept in
 * memory. Taps, long presses and drags on the MapView reach the listeners; queryRenderedFeatures
 * answers from the GeoJSON features of the visible layers at a view point.
 */
public final class MapboxMap {

    /** Tolerance of a tap on a point feature or a line, in density-independent pixels. */
    private static final float POINT_TOLERANCE_DP = 12;
    private static final float LINE_TOLERANCE_DP = 5;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<com.mapbox.mapboxsdk.annotations.Polygon> polygons = new ArrayList<>();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    // Style

    /** The loaded style, null until onStyleLoaded. */
    public Style getStyle() {
        return style;
    }

    /** Loads the style document named by the builder's URI and calls back on the main looper. */
    public void setStyle(final Style.Builder builder, final Style.OnStyleLoaded callback) {
        style = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapView.isDestroyed()) {
                    return;
                }
                style = Style.load(builder.getUri());
                if (callback != null) {
                    callback.onStyleLoaded(style);
                }
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        applyCamera(position, false);
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(), false);
    }

    /** Goes to the new position at once (nothing is drawn in between). */
    public void animateCamera(CameraUpdate update, int durationMs) {
        // durationMs is ignored and listeners get a single change flagged as animated, where the
        // Mapbox SDK moves the camera over that many milliseconds with repeated camera-move
        // callbacks.
        applyCamera(update.getCameraPosition(), true);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        applyCamera(cameraPosition, false);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        applyCamera(cameraPosition, false);
    }

    /** Values the position leaves unset (null target, negative zoom, bearing or tilt) keep the current ones. */
    private void applyCamera(CameraPosition position, boolean animated) {
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        double zoom = position.zoom >= 0 ? position.zoom : cameraPosition.zoom;
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        double bearing = position.bearing >= 0 ? position.bearing : cameraPosition.bearing;
        double tilt = position.tilt >= 0 ? position.tilt : cameraPosition.tilt;
        CameraPosition next = new CameraPosition(new LatLng(target.getLatitude(), target.getLongitude()), zoom, tilt, bearing);
        if (next.target.equals(cameraPosition.target) && zoom == cameraPosition.zoom
                && bearing == cameraPosition.bearing && tilt == cameraPosition.tilt) {
            return;
        }
        cameraPosition = next;
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
        mapView.cameraDidChange(animated);
    }

    // Listeners

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // Markers, polylines, polygons

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        if (!markers.contains(marker)) {
            markers.add(marker);
        }
        return marker;
    }

    /** The marker already holds its new icon and position; nothing else is kept. */
    public void updateMarker(Marker marker) {
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        if (!polylines.contains(polyline)) {
            polylines.add(polyline);
        }
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public com.mapbox.mapboxsdk.annotations.Polygon addPolygon(PolygonOptions options) {
        com.mapbox.mapboxsdk.annotations.Polygon polygon = options.getPolygon();
        if (!polygons.contains(polygon)) {
            polygons.add(polygon);
        }
        return polygon;
    }

    public void removePolygon(com.mapbox.mapboxsdk.annotations.Polygon polygon) {
        polygons.remove(polygon);
    }

    public List<com.mapbox.mapboxsdk.annotations.Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    // Queries

    /**
     * The features of the GeoJSON sources shown by the visible layers (of these ids, or all) at
     * this view point, top layer first. Symbol layers answer for points near the point, line
     * layers for lines and outlines near it, fill layers for polygons containing it; a layer's
     * filter applies. A feature shown by two layers comes once per layer.
     */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        if (style == null) {
            return result;
        }
        float density = mapView.getResources().getDisplayMetrics().density;
        List<Layer> layers = style.getLayers();
        Collections.reverse(layers);
        for (Layer layer : layers) {
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) {
                continue;
            }
            Source source = style.getSource(layer.getSourceId());
            // Only GeoJSON sources are searched, so features of vector or other sources never come
            // back, though the Mapbox SDK returns rendered features of any source type.
            if (!(source instanceof GeoJsonSource) || Property.NONE.equals(layer.getPropertyValue("visibility"))) {
                continue;
            }
            Expression filter = layer.getFilter();
            for (Feature feature : ((GeoJsonSource) source).getFeatures()) {
                if (filter != null && !Boolean.TRUE.equals(filter.evaluate(feature.properties(), cameraPosition.zoom))) {
                    continue;
                }
                Geometry geometry = feature.geometry();
                boolean hit = false;
                // Fixed hit areas replace drawn shapes: a point within 12 dp across and down of
                // the tap, a line within 5 dp, whatever the icon, text or line width, while the
                // Mapbox SDK tests what it rendered; other layer types, such as circle layers,
                // never match here.
                if (layer instanceof SymbolLayer) {
                    hit = nearPoint(geometry, point, POINT_TOLERANCE_DP * density);
                } else if (layer instanceof LineLayer) {
                    hit = nearLine(geometry, point, LINE_TOLERANCE_DP * density);
                } else if (layer instanceof FillLayer) {
                    hit = inside(geometry, point);
                }
                if (hit) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    private boolean nearPoint(Geometry geometry, PointF target, float tolerance) {
        List<Point> points = geometry instanceof Point ? Collections.singletonList((Point) geometry)
                : geometry instanceof MultiPoint ? ((MultiPoint) geometry).coordinates() : Collections.<Point>emptyList();
        for (Point point : points) {
            PointF screen = screen(point);
            if (Math.abs(screen.x - target.x) <= tolerance && Math.abs(screen.y - target.y) <= tolerance) {
                return true;
            }
        }
        return false;
    }

    private static List<List<Point>> lines(Geometry geometry) {
        List<List<Point>> lines = new ArrayList<>();
        if (geometry instanceof LineString) {
            lines.add(((LineString) geometry).coordinates());
        } else if (geometry instanceof MultiLineString) {
            lines.addAll(((MultiLineString) geometry).coordinates());
        } else if (geometry instanceof Polygon) {
            lines.addAll(((Polygon) geometry).coordinates());
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                lines.addAll(polygon);
            }
        }
        return lines;
    }

    private boolean nearLine(Geometry geometry, PointF target, float tolerance) {
        for (List<Point> line : lines(geometry)) {
            for (int i = 1; i < line.size(); i++) {
                if (distanceToSegment(target, screen(line.get(i - 1)), screen(line.get(i))) <= tolerance) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double distanceToSegment(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / length));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** Even-odd rule over all rings, so holes are left out. */
    private boolean inside(Geometry geometry, PointF target) {
        if (!(geometry instanceof Polygon || geometry instanceof MultiPolygon)) {
            return false;
        }
        boolean inside = false;
        for (List<Point> ring : lines(geometry)) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                PointF a = screen(ring.get(i));
                PointF b = screen(ring.get(j));
                if ((a.y > target.y) != (b.y > target.y)
                        && target.x < (b.x - a.x) * (target.y - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    // Gestures from the MapView

    /** A tap: a marker under it first, then the map click listeners until one returns true. */
    void onTap(PointF point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            // Markers are tested only while a marker click listener is set, and a marker whose
            // listener returns false is neither selected nor given an info window; in the Mapbox
            // SDK a tapped marker is selected and shows its info window unless the listener
            // consumes the tap.
            if (markerClickListener != null && markerHit(marker, point)) {
                if (markerClickListener.onMarkerClick(marker)) {
                    return;
                }
                break;
            }
        }
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    void onLongPress(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            if (listener.onMapLongClick(latLng)) {
                return;
            }
        }
    }

    /** The marker's icon stands on its position, centred horizontally; without an icon a point tolerance applies. */
    private boolean markerHit(Marker marker, PointF point) {
        PointF anchor = projection.toScreenLocation(marker.getPosition());
        Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
        float tolerance = POINT_TOLERANCE_DP * mapView.getResources().getDisplayMetrics().density;
        float halfWidth = bitmap == null ? tolerance : bitmap.getWidth() / 2f;
        float height = bitmap == null ? tolerance : bitmap.getHeight();
        return point.x >= anchor.x - halfWidth && point.x <= anchor.x + halfWidth
                && point.y >= anchor.y - height && point.y <= anchor.y + (bitmap == null ? tolerance : 0);
    }

    void onMoveBegin(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveBegin(detector);
        }
    }

    /** The map follows the finger: the view centre moves by the distance the finger went the other way. */
    void onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
        LatLng target = projection.fromScreenLocation(new PointF(mapView.getWidth() / 2f + distanceX, mapView.getHeight() / 2f + distanceY));
        applyCamera(new CameraPosition(target, -1, -1, -1), false);
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMove(detector);
        }
    }

    void onMoveEnd(MoveGestureDetector detector) {
        for (OnMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onMoveEnd(detector);
        }
    }

    // Listener interfaces

    public interface OnMapClickListener {

        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {

        boolean onMapLongClick(LatLng point);
    }

    public interface OnMoveListener {

        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }
}

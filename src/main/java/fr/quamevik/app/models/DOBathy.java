/*
 * Describes one bathymetry overlay: a list of corner points, a name, a date and a URL. It also
 * keeps the map objects that display it, a raster layer, an image source and a marker, with a flag
 * telling whether it is on the map. calculateCenter derives the center point from the stored
 * corners, so the points must be in place first.
 */
package fr.quamevik.app.models;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;

import java.util.ArrayList;

public class DOBathy {
    /**
     * Starts empty. getArrayOfPoints returns this same list, so callers fill it in place.
     * setArrayOfPoints replaces it with the caller's own list, which is not copied.
     */
    private ArrayList<DOPointBathy> arrayOfPoints = new ArrayList<>();
    private String date;
    private String nom;
    private String url;

    /**
     * Null until calculateCenter or setCenter runs.
     */
    private DOPointBathy center;

    private RasterLayer layer;
    private ImageSource imageSource;
    private Marker marker;
    /**
     * False until setAdded is called. Nothing in this class sets it.
     */
    private boolean isAdded;

    /**
     * Needs at least four points and reads indexes 1, 2 and 3, while index 0 is unused. Fewer
     * points throw IndexOutOfBoundsException. Example: top-left (48.2, -4.6), bottom-left latitude
     * 48.0 and top-right longitude -4.4 give half-distances 0.1 and 0.1, so the center is (48.1,
     * -4.5).
     */
    public void calculateCenter() {
        DOPointBathy topLeft, bottomLeft;

        topLeft = arrayOfPoints.get(1);
        bottomLeft = arrayOfPoints.get(3);
        DOPointBathy topRight = arrayOfPoints.get(2);

        double latDist = topLeft.getLatitude() - bottomLeft.getLatitude();
        double lonDist = topRight.getLongitude() - topLeft.getLongitude();
        latDist = latDist / 2;
        lonDist = lonDist / 2;
        center = new DOPointBathy();
        center.setLatitude(bottomLeft.getLatitude() + latDist);
        center.setLongitude(topLeft.getLongitude() + lonDist);
    }

    public ArrayList<DOPointBathy> getArrayOfPoints() {
        return arrayOfPoints;
    }

    public DOPointBathy getCenter() {
        return center;
    }

    public String getDate() {
        return date;
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    public RasterLayer getLayer() {
        return layer;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getNom() {
        return nom;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    public void setArrayOfPoints(ArrayList<DOPointBathy> arrayOfPoints) {
        this.arrayOfPoints = arrayOfPoints;
    }

    public void setCenter(DOPointBathy center) {
        this.center = center;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void setLayer(RasterLayer layer) {
        this.layer = layer;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

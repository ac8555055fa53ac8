/*
 * Holds one map overlay: its id, name, URL and date strings, the Mapbox ImageSource and
 * RasterLayer that display it, a Bitmap kept in memory, a Marker, an isAdded flag and a list of
 * corner points. calculateCenter derives the center from three of those points, so the list must
 * be filled first. Until then getCenter returns null unless setCenter was used.
 */
package fr.quamevik.app.models;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;

import java.util.ArrayList;

public class DOShom {

    private boolean isAdded;
    private String id;
    private String nom;
    private String url;
    private String date;
    private ImageSource imageSource;
    private RasterLayer layer;
    private Bitmap memoryBitmap;
    private Marker marker;
    /**
     * Starts as an empty list. setArrayOfPoints replaces the reference with the caller's list
     * rather than copying it.
     */
    private ArrayList<DOPointBathy> arrayOfPoints = new ArrayList<>();
    private DOPointBathy center;

    public DOShom() {


    }

    /**
     * Reads indices 1, 2 and 3 only, so the list needs at least four entries or get throws
     * IndexOutOfBoundsException; index 0 is ignored. With NO latitude 47.0, SE latitude 46.0, NO
     * longitude -2.0 and NE longitude -1.0, deltaLat and deltaLong are both 0.5, giving a center
     * of 46.5, -1.5.
     */
    public void calculateCenter(){
        DOPointBathy pointNO = arrayOfPoints.get(1);
        DOPointBathy pointNE = arrayOfPoints.get(2);
        DOPointBathy pointSE = arrayOfPoints.get(3);

        double deltaLat  = (pointNO.getLatitude() - pointSE.getLatitude()) / 2.0;
        double deltaLong  = (pointNE.getLongitude() - pointNO.getLongitude()) / 2.0;

        // A fresh point is created on each call, so a center obtained earlier through getCenter is
        // not updated.
        center = new DOPointBathy();
        center.setLatitude(pointSE.getLatitude() + deltaLat);
        center.setLongitude(pointNO.getLongitude() + deltaLong);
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

    public String getId() {
        return id;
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

    public Bitmap getMemoryBitmap() {
        return memoryBitmap;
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

    public void setId(String id) {
        this.id = id;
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

    public void setMemoryBitmap(Bitmap memoryBitmap) {
        this.memoryBitmap = memoryBitmap;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

package fr.quamevik.app.models;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * An offline map area of the user, as sent by checkMapUser: its name, its date and its bounds.
 */
public class DOCarte {
    private String nom;
    private String date;
    private LatLngBounds bounds;

    public DOCarte(String nom, String date, LatLngBounds bounds) {
        this.nom = nom;
        this.date = date;
        this.bounds = bounds;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public String getDate() {
        return date;
    }

    public String getNom() {
        return nom;
    }
}

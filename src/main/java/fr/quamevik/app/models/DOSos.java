/*
 * Turns one JSON object describing an SOS alert into a plain data holder with getters and setters.
 * The constructor reads each key in its own try block. A key that is absent or of the wrong type
 * leaves only that field at its Java default (0, 0.0 or null) and prints a stack trace, while the
 * remaining keys still load. Nothing is validated or normalized after reading.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOSos {
    private int idSos;
    /**
     * Kept as the raw string from the JSON key "createdat" (all lowercase); no date parsing
     * happens here.
     */
    private String createdAt;
    private String expiration;
    private int idUtilisateur;
    /**
     * Filled from the short key "longi", while latitude comes from "lat".
     */
    private double longitude;
    private double latitude;
    private String message;
    /**
     * Read straight from the JSON "distance" key rather than computed from the coordinates; stays
     * 0.0 when the key is missing.
     */
    private double distance;

    /**
     * Each read is independent, so a failure on one key neither stops nor resets the others. A
     * JSON without "message", for example, still yields the id, coordinates and dates, with
     * message left null.
     */
    public DOSos(JSONObject object, Context context){
        try{
            this.idSos = object.getInt("id");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            this.latitude = object.getDouble("lat");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try{
            this.longitude = object.getDouble("longi");
        }catch(JSONException e){
            e.printStackTrace();
        }
        try {
            this.createdAt = object.getString("createdat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.expiration = object.getString("expiration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.idUtilisateur = object.getInt("idUtilisateur");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.message = object.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.distance = object.getDouble("distance");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public double getDistance() {
        return distance;
    }

    public String getExpiration() {
        return expiration;
    }

    public int getIdSos() {
        return idSos;
    }

    public int getIdUtilisateur() {
        return idUtilisateur;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMessage() {
        return message;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setIdSos(int idSos) {
        this.idSos = idSos;
    }

    public void setIdUtilisateur(int idUtilisateur) {
        this.idUtilisateur = idUtilisateur;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * Holds one record read from a JSON object: an integer id, a name, a latitude/longitude pair and
 * six text fields, all behind plain getters and setters. The JSON constructor reads each key in
 * its own try block, so a missing or mistyped key leaves only that field at its default (0, 0.0 or
 * null) while the other fields still load. The no-argument constructor leaves every field at those
 * defaults, to be filled through the setters.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOPlongee {

    private int idPlongee;
    private String name;
    private double lat;
    private double longi;
    private String ground;
    private String depth;
    private String shipwrecked;
    private String boat;
    private String wreck;
    private String source;

    public DOPlongee() {

    }

    /**
     * Each key is read on its own, and a JSONException from one lookup is discarded, so that field
     * keeps its default. For example, {"id":5,"name":"X"} yields idPlongee 5, name "X", lat and
     * longi 0.0 and null in all six text fields.
     */
    public DOPlongee(JSONObject result, Context context) {
        try {
            idPlongee = (result.getInt("id"));
        } catch (JSONException e) {

        }
        try {
            name = (result.getString("name"));
        } catch (JSONException e) {

        }
        try {
            // When "lat" or "longi" is absent, 0.0 stays in place, so a missing position reads the
            // same as one at latitude 0, longitude 0.
            lat = (result.getDouble("lat"));
        } catch (JSONException e) {

        }
        try {
            longi = (result.getDouble("longi"));
        } catch (JSONException e) {

        }


        try {
            ground = (result.getString("ground"));
        } catch (JSONException e) {

        }
        try {
            depth = (result.getString("depth"));
        } catch (JSONException e) {

        }
        try {
            // The JSON key here is "shipwreck" while the field is shipwrecked, so renaming either
            // side breaks the mapping.
            shipwrecked = (result.getString("shipwreck"));
        } catch (JSONException e) {

        }
        try {
            boat = (result.getString("boat"));
        } catch (JSONException e) {

        }
        try {
            wreck = (result.getString("wreck"));
        } catch (JSONException e) {

        }
        try {
            source = (result.getString("source"));
        } catch (JSONException e) {

        }


    }

    public String getBoat() {
        return boat;
    }

    public String getDepth() {
        return depth;
    }

    public String getGround() {
        return ground;
    }

    public int getIdPlongee() {
        return idPlongee;
    }

    public double getLat() {
        return lat;
    }

    public double getLongi() {
        return longi;
    }

    public String getName() {
        return name;
    }

    public String getShipwrecked() {
        return shipwrecked;
    }

    public String getSource() {
        return source;
    }

    public String getWreck() {
        return wreck;
    }

    public void setBoat(String boat) {
        this.boat = boat;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    public void setGround(String ground) {
        this.ground = ground;
    }

    public void setIdPlongee(int idPlongee) {
        this.idPlongee = idPlongee;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLongi(double longi) {
        this.longi = longi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShipwrecked(String shipwrecked) {
        this.shipwrecked = shipwrecked;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setWreck(String wreck) {
        this.wreck = wreck;
    }
}

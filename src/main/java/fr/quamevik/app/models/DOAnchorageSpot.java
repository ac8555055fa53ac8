/*
 * Holds one anchorage spot read from a JSON object whose keys mix cases, such as "Nom", "Lat" and
 * "taux_occupation". The constructor copies each key into a field, and every field also has a
 * plain getter and setter. Nothing is derived or checked: numbers, notes, geometry and photos are
 * kept exactly as read.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOAnchorageSpot {
    /**
     * Read from the "id" key, and 0 when that key is missing or not an int.
     */
    private int idAnchorageSpot;
    private String biocenoses;
    private String date;
    private String descriptionAnchorageSpot;
    private String exposition;
    private String exposition_txt;
    /**
     * The "geometry" value is kept as a raw string. Nothing here parses it into coordinates.
     */
    private String geometry;
    private String img_rose_vents;
    private String lang;
    /**
     * Filled from the short key "Lat", with longitude from "Long", not from the full words.
     */
    private double latitude;
    private double longitude;
    private String nom;
    /**
     * note24, note48 and note72 come from "Note_24h", "Note_48h" and "Note_72h". They are kept as
     * strings, so any numeric use needs parsing by the caller.
     */
    private String note24;
    private String note48;
    private String note72;
    /**
     * All photos arrive as one string from the "photos" key. Any splitting into items happens
     * elsewhere.
     */
    private String photos;
    private String plage;
    private String plan;
    private String port;
    private String prof;
    private String ravitaillement;
    private String restaurant;
    private String surface;
    private String tauxOccupation;
    private String ventDominant;

    /**
     * Keys are case-sensitive, so "Nom" and "nom" are different keys. Each read has its own try,
     * so a missing or mistyped key leaves only its field null, or 0 for the id and coordinates.
     * The remaining keys are still read, and the constructor never throws.
     */
    public DOAnchorageSpot(JSONObject anchorageSpot, Context context) {
        try {
            this.idAnchorageSpot = anchorageSpot.getInt("id");
        } catch (JSONException ignored) {
        }
        try {
            // The key starts with a capital B, unlike the lower-case "date", "geometry" and "lang"
            // nearby.
            this.biocenoses = anchorageSpot.getString("Biocenoses");
        } catch (JSONException ignored) {
        }
        try {
            this.date = anchorageSpot.getString("date");
        } catch (JSONException ignored) {
        }
        try {
            this.descriptionAnchorageSpot = anchorageSpot.getString("Description");
        } catch (JSONException ignored) {
        }
        try {
            this.exposition = anchorageSpot.getString("Exposition");
        } catch (JSONException ignored) {
        }
        try {
            // Exposition and Exposition_txt are two separate keys, stored in two separate fields.
            this.exposition_txt = anchorageSpot.getString("Exposition_txt");
        } catch (JSONException ignored) {
        }
        try {
            this.geometry = anchorageSpot.getString("geometry");
        } catch (JSONException ignored) {
        }
        try {
            this.img_rose_vents = anchorageSpot.getString("img_rose_vents");
        } catch (JSONException ignored) {
        }
        try {
            this.lang = anchorageSpot.getString("lang");
        } catch (JSONException ignored) {
        }
        try {
            this.latitude = anchorageSpot.getDouble("Lat");
        } catch (JSONException ignored) {
        }
        try {
            this.longitude = anchorageSpot.getDouble("Long");
        } catch (JSONException ignored) {
        }
        try {
            this.nom = anchorageSpot.getString("Nom");
        } catch (JSONException ignored) {
        }
        try {
            this.note24 = anchorageSpot.getString("Note_24h");
        } catch (JSONException ignored) {
        }
        try {
            this.note48 = anchorageSpot.getString("Note_48h");
        } catch (JSONException ignored) {
        }
        try {
            this.note72 = anchorageSpot.getString("Note_72h");
        } catch (JSONException ignored) {
        }
        try {
            this.photos = anchorageSpot.getString("photos");
        } catch (JSONException ignored) {
        }
        try {
            this.plage = anchorageSpot.getString("Plage");
        } catch (JSONException ignored) {
        }
        try {
            this.plan = anchorageSpot.getString("plan");
        } catch (JSONException ignored) {
        }
        try {
            this.port = anchorageSpot.getString("Port");
        } catch (JSONException ignored) {
        }
        try {
            this.prof = anchorageSpot.getString("Prof");
        } catch (JSONException ignored) {
        }
        try {
            this.ravitaillement = anchorageSpot.getString("Ravitaillement");
        } catch (JSONException ignored) {
        }
        try {
            this.restaurant = anchorageSpot.getString("Restaurant");
        } catch (JSONException ignored) {
        }
        try {
            this.surface = anchorageSpot.getString("surface");
        } catch (JSONException ignored) {
        }
        try {
            // Stored in tauxOccupation, a camel-case name for the snake-case key.
            this.tauxOccupation = anchorageSpot.getString("taux_occupation");
        } catch (JSONException ignored) {
        }
        try {
            // The last key read. A missing value leaves ventDominant null, like every other string
            // field.
            this.ventDominant = anchorageSpot.getString("Vent_dominant");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Leaves every field at its default, so the string getters return null until the setters are
     * called.
     */
    public DOAnchorageSpot() { }

    public String getBiocenoses() {
        return biocenoses;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the "Description" value, or null if it was absent.
     */
    public String getDescriptionAnchorageSpot() {
        return descriptionAnchorageSpot;
    }

    public String getExposition() {
        return exposition;
    }

    public String getExposition_txt() {
        return exposition_txt;
    }

    public String getGeometry() {
        return geometry;
    }

    public int getIdAnchorageSpot() {
        return idAnchorageSpot;
    }

    public String getImg_rose_vents() {
        return img_rose_vents;
    }

    public String getLang() {
        return lang;
    }

    /**
     * Returns 0.0 when "Lat" was missing, the same as a real latitude of zero.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getNom() {
        return nom;
    }

    public String getNote24() {
        return note24;
    }

    public String getNote48() {
        return note48;
    }

    public String getNote72() {
        return note72;
    }

    public String getPhotos() {
        return photos;
    }

    public String getPlage() {
        return plage;
    }

    public String getPlan() {
        return plan;
    }

    public String getPort() {
        return port;
    }

    public String getProf() {
        return prof;
    }

    public String getRavitaillement() {
        return ravitaillement;
    }

    public String getRestaurant() {
        return restaurant;
    }

    public String getSurface() {
        return surface;
    }

    /**
     * The string from "taux_occupation", not converted to a number.
     */
    public String getTauxOccupation() {
        return tauxOccupation;
    }

    public String getVentDominant() {
        return ventDominant;
    }

    public void setBiocenoses(String biocenoses) {
        this.biocenoses = biocenoses;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescriptionAnchorageSpot(String descriptionAnchorageSpot) {
        this.descriptionAnchorageSpot = descriptionAnchorageSpot;
    }

    public void setExposition(String exposition) {
        this.exposition = exposition;
    }

    public void setExposition_txt(String exposition_txt) {
        this.exposition_txt = exposition_txt;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public void setIdAnchorageSpot(int idAnchorageSpot) {
        this.idAnchorageSpot = idAnchorageSpot;
    }

    public void setImg_rose_vents(String img_rose_vents) {
        this.img_rose_vents = img_rose_vents;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setNote24(String note24) {
        this.note24 = note24;
    }

    public void setNote48(String note48) {
        this.note48 = note48;
    }

    public void setNote72(String note72) {
        this.note72 = note72;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public void setPlage(String plage) {
        this.plage = plage;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setProf(String prof) {
        this.prof = prof;
    }

    public void setRavitaillement(String ravitaillement) {
        this.ravitaillement = ravitaillement;
    }

    public void setRestaurant(String restaurant) {
        this.restaurant = restaurant;
    }

    public void setSurface(String surface) {
        this.surface = surface;
    }

    public void setTauxOccupation(String tauxOccupation) {
        this.tauxOccupation = tauxOccupation;
    }

    public void setVentDominant(String ventDominant) {
        this.ventDominant = ventDominant;
    }
}

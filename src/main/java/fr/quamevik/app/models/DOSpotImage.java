/*
 * Holds one media entry of a spot, read from a JSON object with the keys "idSpot", "id" and
 * "path". Each key is read independently, and a failed read prints a stack trace and leaves that
 * field at 0 or null.
 */
package fr.quamevik.app.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DOSpotImage {

    private int idSpot;
    private int idImage;
    private String path;

    /**
     * Leaves both ids at 0 and the path null until the setters are called.
     */
    public DOSpotImage(){

    }

    public DOSpotImage(JSONObject object){
        try{
            this.idSpot = object.getInt("idSpot");
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            this.idImage = object.getInt("id");
        }catch (JSONException e){
            e.printStackTrace();
        }

        try{
            this.path = object.getString("path");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int getIdImage() {
        return idImage;
    }

    public int getIdSpot() {
        return idSpot;
    }

    public String getPath() {
        return path;
    }

    public void setIdImage(int idImage) {
        this.idImage = idImage;
    }

    public void setIdSpot(int idSpot) {
        this.idSpot = idSpot;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

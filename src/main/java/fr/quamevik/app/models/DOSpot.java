/*
 * Builds a spot record from a JSON object, including its list of attached media, or an empty one
 * through the no-argument constructor plus setters. Every scalar key is read in its own try block
 * whose failure is silently ignored, so a missing or mistyped key leaves that field at 0, 0.0,
 * false or null without any log. The "medias" array is turned into DOSpotImage objects one element
 * at a time, each parsed by DOSpotImage's own constructor. Both constructors make the image list
 * non-null, so callers can iterate it without a null check unless a setter replaced it.
 */
package fr.quamevik.app.models;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOSpot {
    private int idTypespot;
    private int idSoustypespot;
    private double longitude;
    private double latitude;
    private String datemax;
    private int idUtilisateur;
    /**
     * Filled from the JSON key "titre", not "nom".
     */
    private String nom;
    private String message;
    private int note;
    /**
     * visible and partager arrive as integers, and only exactly 1 becomes true. A 0, a 2 or an
     * absent key all give false.
     */
    private boolean visible;
    private boolean partager;
    private String dateCreation;
    private int idSpot;
    private ArrayList<DOSpotImage> arrayOfImages;
    /**
     * Count taken from "comments_count"; the comments themselves are not loaded.
     */
    private int comments;
    private int nbLikes;

    public DOSpot(JSONObject object, Context context){
        try{
            this.idSpot = object.getInt("id");
        }catch (JSONException e){

        }
        try{
            this.nom = object.getString("titre");
        }catch (JSONException e){

        }
        try{
            this.message = object.getString("message");
        }catch (JSONException e){

        }
        try{
            this.latitude = object.getDouble("lat");
        }catch (JSONException e){

        }
        try{
            this.longitude = object.getDouble("longi");
        }catch (JSONException e){

        }
        try{
            // Example: {"visible":1} gives true and {"visible":0} gives false. A missing key
            // throws, the exception is swallowed, and the field keeps the default false.
            this.visible = object.getInt("visible") == 1;
        }catch (JSONException e){

        }
        try{
            this.datemax = object.getString("dateMax");
        }catch (JSONException e){

        }
        try{
            this.dateCreation = object.getString("dateCreation");
        }catch (JSONException e){

        }
        try{
            this.idTypespot = object.getInt("idTypeSpot");
        }catch (JSONException e){

        }
        try{
            this.idUtilisateur = object.getInt("idUtilisateur");
        }catch (JSONException e){

        }
        try{
            this.idSoustypespot = object.getInt("idSousTypeSpot");
        }catch (JSONException e){

        }
        try{
            this.note = object.getInt("note");
        }catch (JSONException e){

        }
        try{
            this.comments = object.getInt("comments_count");
        }catch (JSONException e){

        }
        try{
            this.partager = object.getInt("partager") == 1;
        }catch (JSONException e){

        }
        try{
            this.nbLikes = object.getInt("likes");
        }catch (JSONException e){

        }

        // Stays null when "medias" is absent or not an array, which the null check below turns
        // into an empty image list.
        JSONArray jarray = null;
        try{
            jarray = object.getJSONArray("medias");
        }catch (JSONException e){}

        // Created before the loop whether or not "medias" was found, so a spot without media gets
        // an empty list rather than null.
        this.arrayOfImages = new ArrayList<DOSpotImage>();

        if(jarray != null){
            for(int i=0;i<jarray.length();++i){
                JSONObject jobject = null;
                try{
                    // jobject stays null when the element cannot be read, and the null check then
                    // skips that element instead of aborting the whole list.
                    jobject = (JSONObject) jarray.get(i);
                }catch (JSONException e){}
                if(jobject != null){
                    // Images keep the order of the JSON array.
                    DOSpotImage tmpImage = new DOSpotImage(jobject);
                    this.arrayOfImages.add(tmpImage);
                }
            }
        }
    }

    /**
     * Leaves every scalar at its default; only the image list is initialized, so getArrayOfImages
     * never returns null on a fresh object.
     */
    public DOSpot(){
        this.arrayOfImages = new ArrayList<DOSpotImage>();
    }

    /**
     * Returns the list itself, not a copy, so adding or removing images through it changes this
     * spot.
     */
    public ArrayList<DOSpotImage> getArrayOfImages() {
        return arrayOfImages;
    }

    public int getComments() {
        return comments;
    }

    public String getDateCreation() {
        return dateCreation;
    }

    public String getDatemax() {
        return datemax;
    }

    public int getIdSoustypespot() {
        return idSoustypespot;
    }

    public int getIdSpot() {
        return idSpot;
    }

    public int getIdTypespot() {
        return idTypespot;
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

    public int getNbLikes() {
        return nbLikes;
    }

    public String getNom() {
        return nom;
    }

    public int getNote() {
        return note;
    }

    public boolean isPartager() {
        return partager;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setArrayOfImages(ArrayList<DOSpotImage> arrayOfImages) {
        this.arrayOfImages = arrayOfImages;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public void setDateCreation(String dateCreation) {
        this.dateCreation = dateCreation;
    }

    public void setDatemax(String datemax) {
        this.datemax = datemax;
    }

    public void setIdSoustypespot(int idSoustypespot) {
        this.idSoustypespot = idSoustypespot;
    }

    public void setIdSpot(int idSpot) {
        this.idSpot = idSpot;
    }

    public void setIdTypespot(int idTypespot) {
        this.idTypespot = idTypespot;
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

    public void setNbLikes(int nbLikes) {
        this.nbLikes = nbLikes;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setNote(int note) {
        this.note = note;
    }

    public void setPartager(boolean partager) {
        this.partager = partager;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

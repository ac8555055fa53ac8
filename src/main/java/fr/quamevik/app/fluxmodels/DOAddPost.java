/*
 * Mutable holder for the data of one post: two flags, integer ids, a rating and a validity value,
 * a name and message, coordinates, plus a list of image strings and a list of files. It has no
 * logic; each getter returns the field as stored and each setter replaces it, with no checks on
 * ranges or nulls.
 */
package fr.quamevik.app.fluxmodels;

import java.io.File;
import java.util.ArrayList;

public class DOAddPost {

    private boolean partager;
    private boolean visible;
    private int note,idSousTypeSpot,validite;
    private int idTypeSpot;
    /**
     * nbPhotos is set on its own; nothing here ties it to the size of either list.
     */
    private int nbPhotos,idTmp;
    private String nom,message;
    private double latitude,longitude;
    /**
     * Starts as an empty list, so getArrayOfImages returns non-null unless a caller passes null to
     * setArrayOfImages.
     */
    private ArrayList<String> arrayOfImages = new ArrayList<String>();
    /**
     * No initializer, so getArrayOfFiles returns null until setArrayOfFiles is called.
     */
    private ArrayList<File> arrayOfFiles;

    public ArrayList<File> getArrayOfFiles() {
        return arrayOfFiles;
    }

    /**
     * Returns the held list itself, not a copy, so a caller adding to it changes this object.
     */
    public ArrayList<String> getArrayOfImages() {
        return arrayOfImages;
    }

    public int getIdSousTypeSpot() {
        return idSousTypeSpot;
    }

    public int getIdTmp() {
        return idTmp;
    }

    public int getIdTypeSpot() {
        return idTypeSpot;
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

    public int getNbPhotos() {
        return nbPhotos;
    }

    public String getNom() {
        return nom;
    }

    public int getNote() {
        return note;
    }

    public int getValidite() {
        return validite;
    }

    public boolean isPartager() {
        return partager;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setArrayOfFiles(ArrayList<File> arrayOfFiles) {
        this.arrayOfFiles = arrayOfFiles;
    }

    public void setArrayOfImages(ArrayList<String> arrayOfImages) {
        this.arrayOfImages = arrayOfImages;
    }

    public void setIdSousTypeSpot(int idSousTypeSpot) {
        this.idSousTypeSpot = idSousTypeSpot;
    }

    public void setIdTmp(int idTmp) {
        this.idTmp = idTmp;
    }

    public void setIdTypeSpot(int idTypeSpot) {
        this.idTypeSpot = idTypeSpot;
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

    public void setNbPhotos(int nbPhotos) {
        this.nbPhotos = nbPhotos;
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

    public void setValidite(int validite) {
        this.validite = validite;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

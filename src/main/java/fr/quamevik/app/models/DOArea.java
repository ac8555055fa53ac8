/*
 * Plain holder for one area row, with a getter and setter for each field and no checks. The id
 * fields are 0 and the text fields are null until their setters run. Callers that read a text
 * field must therefore handle null for any column that was not set.
 */
package fr.quamevik.app.models;

/**
 * A harbour-manager area, as stored in the areas table. surface, media, date and area are kept as
 * text.
 */
public class DOArea {
    private int idArea;
    private int idCompany;
    private String title;
    private String surface;
    private String media;
    private String descriptionArea;
    private String date;
    /**
     * area is stored separately from title and descriptionArea, and no setter links or derives one
     * from another.
     */
    private String area;

    public String getArea() {
        return area;
    }

    public String getDate() {
        return date;
    }

    public String getDescriptionArea() {
        return descriptionArea;
    }

    public int getIdArea() {
        return idArea;
    }

    public int getIdCompany() {
        return idCompany;
    }

    public String getMedia() {
        return media;
    }

    public String getSurface() {
        return surface;
    }

    public String getTitle() {
        return title;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescriptionArea(String descriptionArea) {
        this.descriptionArea = descriptionArea;
    }

    public void setIdArea(int idArea) {
        this.idArea = idArea;
    }

    public void setIdCompany(int idCompany) {
        this.idCompany = idCompany;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setSurface(String surface) {
        this.surface = surface;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

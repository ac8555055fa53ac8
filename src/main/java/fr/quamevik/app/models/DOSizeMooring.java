/*
 * Holds an integer id paired with a text label, read and written through plain accessors with no
 * validation.
 */
package fr.quamevik.app.models;

public class DOSizeMooring {


    private int idSize;
    private String libelleSize;


    public DOSizeMooring() {

    }

    public int getIdSize() {
        return idSize;
    }

    public String getLibelleSize() {
        return libelleSize;
    }

    public void setIdSize(int idSize) {
        this.idSize = idSize;
    }

    public void setLibelleSize(String libelleSize) {
        this.libelleSize = libelleSize;
    }
}

/*
 * Mutable holder for one position: boat id, coordinates, speed, heading and date, each set through
 * its own setter. Nothing checks a range, so a latitude outside -90 to 90 or a negative speed is
 * stored as given.
 */
package fr.quamevik.app.models;

/**
 * One recorded boat position, as stored in the positions table and sent by addBoatPositions.
 */
public class DOPosition {
    private int idBoat;
    private double latitude;
    private double longitude;
    private double speed;
    /**
     * Heading in whole degrees.
     */
    private int cap;
    /**
     * The date is kept as text and its format is not checked here; it stays null until setDate
     * runs.
     */
    private String date;

    public int getCap() {
        return cap;
    }

    public String getDate() {
        return date;
    }

    public int getIdBoat() {
        return idBoat;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setIdBoat(int idBoat) {
        this.idBoat = idBoat;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}

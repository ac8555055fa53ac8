/*
 * Describes a time slot with text start and end times, two prices, a status code, a selection flag
 * and a slot id. getNbHours and getNbMinutes parse both time strings with the pattern yyyy-MM-dd
 * HH:mm:ss in the default time zone and return the span between them.
 */
package fr.quamevik.app.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DOCreneau {
    private int idCreneau;
    private String dateStartCreneau;
    private String dateEndCreneau;
    private double priceTTC;
    private double priceHT;
    private int statut;
    private boolean isSelect;
    private int slotId;
    /**
     * These are the status codes for statut: -1, 0, 2, 3 and 4; no constant uses 1.
     */
    public static final int kStatutPasse=-1;
    public static final int kStatutDispo = 0;
    public static final int kStatutReserve = 2;
    public static final int kStatutFerme = 3;
    public static final int kStatutMaintenance = 4;

    /**
     * Subtracts end from start in seconds, divides by 3600 with truncation and takes the absolute
     * value, so the order of the two times does not matter. For example, 10:00:00 to 12:30:00
     * gives -9000 s, which truncates to -2 hours and returns 2; a 59-minute slot returns 0.
     */
    public int getNbHours(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = dateFormat.parse(dateStartCreneau);
            d2 = dateFormat.parse(dateEndCreneau);
        } catch (ParseException e) {
        }
        long difference = (d1.getTime() - d2.getTime()) / 1000;
        long nbHours = difference/60/60;
        return Math.abs((int) nbHours);
    }

    /**
     * Gives the same span in whole minutes: 10:00:00 to 12:30:00 gives -9000 s, or -150 minutes,
     * and returns 150. Leftover seconds are dropped, so 89 seconds counts as 1.
     */
    public int getNbMinutes(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = dateFormat.parse(dateStartCreneau);
            d2 = dateFormat.parse(dateEndCreneau);
        } catch (ParseException e) {
        }
        long difference = (d1.getTime() - d2.getTime()) / 1000;
        long nbMinutes = difference/60;
        int res = Math.abs((int) nbMinutes);
        return res;
    }

    public String getDateEndCreneau() {
        return dateEndCreneau;
    }

    public String getDateStartCreneau() {
        return dateStartCreneau;
    }

    public int getIdCreneau() {
        return idCreneau;
    }

    public double getPriceHT() {
        return priceHT;
    }

    public double getPriceTTC() {
        return priceTTC;
    }

    public int getSlotId() {
        return slotId;
    }

    public int getStatut() {
        return statut;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setDateEndCreneau(String dateEndCreneau) {
        this.dateEndCreneau = dateEndCreneau;
    }

    public void setDateStartCreneau(String dateStartCreneau) {
        this.dateStartCreneau = dateStartCreneau;
    }

    public void setIdCreneau(int idCreneau) {
        this.idCreneau = idCreneau;
    }

    public void setPriceHT(double priceHT) {
        this.priceHT = priceHT;
    }

    public void setPriceTTC(double priceTTC) {
        this.priceTTC = priceTTC;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setStatut(int statut) {
        this.statut = statut;
    }
}

/*
 * Holds one booking record: text dates, boat and responsible-person strings, a price, two int
 * status fields and an attached DOBouee, all behind plain accessors. The static getReservations
 * builds a fixed two-item list in memory rather than reading from any source. statut is a bare
 * int; the five kStatut constants name the values 0 to 4, but setStatut stores any int without
 * checking it against them.
 */
package fr.quamevik.app.models;

import java.util.ArrayList;

public class DOReservation {

    /**
     * Status codes run from 0 to 4. Because an int field defaults to 0, a reservation whose status
     * is never set reads as kStatutEnAttentePaiement.
     */
    public static final int kStatutEnAttentePaiement = 0;
    public static final int kStatutEnCours = 1;
    public static final int kStatutTermine = 2;
    public static final int kStatutAnnule = 3;
    public static final int kStatutExpire = 4;



    private int idReservation;
    private String dateDebut;
    private String dateFin;
    private String bateau;
    private String responsable;
    /**
     * statueeBouee is a separate int from statut, and no code in this class ties it to the kStatut
     * constants.
     */
    private int statueeBouee;
    private double prixTTC;
    private int statut;
    private DOBouee bouee;
    private String message;


    public DOReservation() {

    }

    public String getBateau() {
        return bateau;
    }

    public DOBouee getBouee() {
        return bouee;
    }

    public String getDateDebut() {
        return dateDebut;
    }

    public String getDateFin() {
        return dateFin;
    }

    public int getIdReservation() {
        return idReservation;
    }

    public String getMessage() {
        return message;
    }

    public double getPrixTTC() {
        return prixTTC;
    }

    public String getResponsable() {
        return responsable;
    }

    public int getStatueeBouee() {
        return statueeBouee;
    }

    public int getStatut() {
        return statut;
    }

    public void setBateau(String bateau) {
        this.bateau = bateau;
    }

    public void setBouee(DOBouee bouee) {
        this.bouee = bouee;
    }

    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    public void setDateFin(String dateFin) {
        this.dateFin = dateFin;
    }

    public void setIdReservation(int idReservation) {
        this.idReservation = idReservation;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPrixTTC(double prixTTC) {
        this.prixTTC = prixTTC;
    }

    public void setResponsable(String responsable) {
        this.responsable = responsable;
    }

    public void setStatueeBouee(int statueeBouee) {
        this.statueeBouee = statueeBouee;
    }

    public void setStatut(int statut) {
        this.statut = statut;
    }


    /**
     * Returns a new list on each call with two reservations, ids 1 and 2, that reference the same
     * DOBouee instance. A change made through one reservation's getBouee() therefore shows up in
     * the other. Neither reservation sets statut, prixTTC or statueeBouee, so both read status 0
     * (kStatutEnAttentePaiement), price 0.0 and statueeBouee 0.
     */
    public static ArrayList<DOReservation> getReservations() {
        ArrayList<DOReservation> array = new ArrayList<>();

        DOReservation reservation = new DOReservation();
        reservation.setIdReservation(1);
        DOBouee bouee = new DOBouee();
        bouee.setIdBouee(1);
        bouee.setLatitude(46.83765);
        bouee.setLongitude( -2.238754);
        bouee.setName("Noirmoutier");
        bouee.setDescription("Petite bouée sympatique au bord de la Vendée.");
        bouee.setCity("Saint Jean de Mont");
        bouee.setDepth(12.0);
        bouee.setWindSector("WE-NO");
        bouee.setStatus(1);

        reservation.setBouee(bouee);
        // Dates are stored as display-ready text rather than parsed dates, so nothing here can
        // sort or compare them.
        reservation.setDateDebut("du 23/11/2021 12h");
        reservation.setDateFin("du 24/11/2021 12h");
        reservation.setBateau("Le Vicking");
        reservation.setResponsable("Jean Dupont");
        reservation.setMessage("Procédez à la fermeture dans 2h54 mn");

        array.add(reservation);

        DOReservation reservationBis = new DOReservation();
        reservationBis.setIdReservation(2);
        // Reuses the buoy object built above rather than creating a copy.
        reservationBis.setBouee(bouee);
        reservationBis.setDateDebut("du 23/11/2021 12h");
        reservationBis.setDateFin("du 24/11/2021 12h");
        reservationBis.setBateau("Le Vicking");
        reservationBis.setResponsable("Jean Dupont");
        reservationBis.setMessage("Ouverture possible dans 3h24 mn");

        array.add(reservationBis);

        return array;

    }
}

/*
 * Describes a buoy: its position, three text forecasts, descriptive text, depth, wind sector,
 * status flags, images and a list of DOCreneau time slots. getBouees builds a fixed sample list in
 * code rather than reading any source, and the other members are plain getters and setters. The
 * two list fields start empty, so their getters return a usable list until a setter replaces it,
 * possibly with null.
 */
package fr.quamevik.app.models;

import java.util.ArrayList;

public class DOBouee {
    private int idBouee;
    /**
     * note24, note48 and note72 are free text values; the sample data uses words such as "bon",
     * "mauvais" and "moyen" for each.
     */
    private String note24;
    private String note48;
    private String note72;
    private double latitude;
    private double longitude;
    private String name;
    private String sousTitre;
    private String description;
    private String city;
    /**
     * depth is a double; the samples use 12.0 and 24.0, and no unit is stated in code.
     */
    private double depth;
    private String windSector;
    private int status;
    private int statusOrder;
    private boolean mooringAssistance;
    private boolean wasteCollection;
    private int orderId;
    private String image;
    private int nbAvailableProducts;
    /**
     * Both lists are created with the object, so getImages and getArrayOfCreneaux never return
     * null unless a setter stores null.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<DOCreneau> arrayOfCreneaux = new ArrayList<>();

    /**
     * Returns a new list on every call holding two hard-coded buoys with ids 1 and 2; status is 1
     * for the first and 0 for the second. Fields not set here keep their defaults: orderId,
     * statusOrder and nbAvailableProducts are 0, mooringAssistance and wasteCollection are false,
     * and images and arrayOfCreneaux are empty. Because each call builds fresh objects, changes
     * made to a returned buoy do not appear in the next call.
     */
    public static ArrayList<DOBouee> getBouees(){
        ArrayList<DOBouee> arrayOfBouees = new ArrayList<>();

        DOBouee bouee1 = new DOBouee();
        bouee1.setIdBouee(1);
        bouee1.setNote24("bon");
        bouee1.setNote48("mauvais");
        bouee1.setNote72("moyen");
        bouee1.setLatitude(46.837650);
        bouee1.setLongitude(-2.238754);
        bouee1.setName("Noirmoutier");
        bouee1.setSousTitre("Mouillage à l'est de l'île de Noirmoutier");
        bouee1.setDescription("Petite bouée sympatique au bord de la Vendée.");
        bouee1.setCity("Saint Jean de Mont");
        bouee1.setDepth(12.0);
        bouee1.setWindSector("WE-NO");
        bouee1.setStatus(1);
        bouee1.setImage("https://static.actu.fr/uploads/2020/05/adobestock-159200544.jpeg");

        arrayOfBouees.add(bouee1);

        DOBouee bouee2 = new DOBouee();
        bouee2.setIdBouee(2);
        bouee2.setNote24("bon");
        bouee2.setNote48("mauvais");
        bouee2.setNote72("moyen");
        bouee2.setLatitude(46.503119);
        bouee2.setLongitude(-1.909875);
        bouee2.setName("Les Sables");
        bouee2.setSousTitre("Mouillage à l'est de l'île d'Yeu");
        bouee2.setDescription("Petite bouée mignonne du côté des Sables.");
        bouee2.setCity("Les Sables d'Olonne");
        bouee2.setDepth(24.0);
        bouee2.setWindSector("SE-SO");
        bouee2.setImage("https://static.actu.fr/uploads/2020/05/adobestock-159200544.jpeg");
        bouee2.setStatus(0);

        arrayOfBouees.add(bouee2);

        return arrayOfBouees;
    }


    /**
     * Returns the live list rather than a copy, so adding or removing slots through it changes
     * this buoy.
     */
    public ArrayList<DOCreneau> getArrayOfCreneaux() {
        return arrayOfCreneaux;
    }

    public String getCity() {
        return city;
    }

    public double getDepth() {
        return depth;
    }

    public String getDescription() {
        return description;
    }

    public int getIdBouee() {
        return idBouee;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getNbAvailableProducts() {
        return nbAvailableProducts;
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

    public int getOrderId() {
        return orderId;
    }

    public String getSousTitre() {
        return sousTitre;
    }

    public int getStatus() {
        return status;
    }

    public int getStatusOrder() {
        return statusOrder;
    }

    public String getWindSector() {
        return windSector;
    }

    public boolean isMooringAssistance() {
        return mooringAssistance;
    }

    public boolean isWasteCollection() {
        return wasteCollection;
    }

    /**
     * Stores the caller's list itself, so later changes made by the caller show up here too.
     */
    public void setArrayOfCreneaux(ArrayList<DOCreneau> arrayOfCreneaux) {
        this.arrayOfCreneaux = arrayOfCreneaux;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIdBouee(int idBouee) {
        this.idBouee = idBouee;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Replaces the image list by reference; passing null makes getImages return null.
     */
    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMooringAssistance(boolean mooringAssistance) {
        this.mooringAssistance = mooringAssistance;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNbAvailableProducts(int nbAvailableProducts) {
        this.nbAvailableProducts = nbAvailableProducts;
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

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setSousTitre(String sousTitre) {
        this.sousTitre = sousTitre;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusOrder(int statusOrder) {
        this.statusOrder = statusOrder;
    }

    public void setWasteCollection(boolean wasteCollection) {
        this.wasteCollection = wasteCollection;
    }

    public void setWindSector(String windSector) {
        this.windSector = windSector;
    }
}

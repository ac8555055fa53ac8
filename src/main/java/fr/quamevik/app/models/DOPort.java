/*
 * Holds the full description of one place read from a JSON object: integer ids and counts, a
 * latitude/longitude pair and several dozen text fields for contact details, hours, services and
 * nearby transport. The JSON constructor copies one key per try block, so each absent or
 * unconvertible key is skipped on its own and its field keeps the Java default of 0, 0.0 or null.
 * Block order matters where two keys feed one field, because a later successful read overwrites an
 * earlier one. The no-argument constructor and the plain setters let the same object be built
 * without JSON.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOPort {

    /**
     * idPort and idType come from the keys "id" and "idType". Both stay 0 when the key is missing
     * or not an int, so 0 also means "not provided".
     */
    private int idPort;
    private int idType;
    private String available;
    /**
     * Read from the upper-case key "VHF" with getInt. A value that org.json cannot coerce to an
     * int leaves it at 0.
     */
    private int vhf;
    private String wifi;
    private String laundromat;
    private String shower;
    /**
     * Filled from the key "WC". This text value and the integer count nbWC come from separate
     * keys, and nothing checks that they agree.
     */
    private String wc;
    private String roadLink;
    private String amenities;
    private String repairs;
    private String fuel;
    private String refueling;
    private String clubs;
    private String depth;
    private String equipment;
    private String mooring;
    private String reception;

    private String dockage;
    private String operation;
    /**
     * Filled from the JSON key "mail", not "email". In the same way, descriptionPort comes from
     * "description" rather than a key matching its field name.
     */
    private String email;
    private String phone;
    private String harborDesk;

    private String descriptionPort;

    /**
     * longi and lat default to 0.0 when their keys are missing, which cannot be told apart from a
     * real position at 0,0.
     */
    private double longi;
    private double lat;
    private String nameQuamevik;
    private String name;
    private String address;

    private String website;
    private String summerHour;
    private String winterHours;
    private String inCharge;
    private String languages;
    private String manager;
    private String residents;
    /**
     * Read from the snake_case key "harbor_sec", as fuelPhone is from "fuel_phone". Most other
     * keys are camelCase and a few are upper-case, so match the exact spelling when adding or
     * renaming a field.
     */
    private String harborSec;
    private String visitors;
    private String home;
    private String anchorage;
    private String schedule;
    private String fuelPhone;
    private String elecTerminal;

    private String water;
    private String ice;
    private String recycling;
    private String techArea;
    private String otherServices;

    /**
     * Counts read with getInt from "nbWC" and "nbShower". A value of 0 means either none or not
     * provided.
     */
    private int nbWC;
    private int nbShower;

    /**
     * Read from the upper-case key "PMR".
     */
    private String pmr;
   private String bins;
    private String laundry;

    private String airport;
    private String station;
    private String taxi;
    private String tourism;
    private String shops;

    private String plan;
    private String photos;

    public DOPort() {

    }
    /**
     * Every lookup is wrapped separately and its JSONException discarded, so one bad or missing
     * key never stops the others. For input {"id":3,"name":"A"} the result has idPort 3, name "A",
     * lat and longi 0.0, every other int 0 and every other String null. A single field can also be
     * written by more than one block, and the last successful read wins.
     */
    public DOPort(JSONObject result, Context context) {
        try {
            idPort = ( result.getInt("id") );
        } catch (JSONException e) { }

        try {
            idType = ( result.getInt("idType") );
        } catch (JSONException e) { }

        try {
            available = ( result.getString("available") );
        } catch (JSONException e) { }

        try {
            vhf = ( result.getInt("VHF") );
        } catch (JSONException e) { }

        try {
            wifi = ( result.getString("wifi") );
        } catch (JSONException e) { }

        try {
            laundromat = ( result.getString("laundromat") );
        } catch (JSONException e) { }


        try {
            // shower is first taken from "shower" here. A later block reading "showers" overwrites
            // it whenever that key is present.
            shower = ( result.getString("shower") );
        } catch (JSONException e) { }


        try {
            wc = ( result.getString("WC") );
        } catch (JSONException e) { }


        try {
            roadLink = ( result.getString("roadLink") );
        } catch (JSONException e) { }


        try {
            amenities = ( result.getString("amenities") );
        } catch (JSONException e) { }


        try {
            repairs = ( result.getString("repairs") );
        } catch (JSONException e) { }


        try {
            fuel = ( result.getString("fuel") );
        } catch (JSONException e) { }

        try {
            refueling = ( result.getString("refueling") );
        } catch (JSONException e) { }


        try {
            // The key "clubs" is read again near the end of the constructor. On the same
            // JSONObject both reads return the same value, so the field ends up as that one value.
            clubs = ( result.getString("clubs") );
        } catch (JSONException e) { }


        try {
            depth = ( result.getString("depth") );
        } catch (JSONException e) { }

        try {
            equipment = ( result.getString("equipment") );
        } catch (JSONException e) { }


        try {
            mooring = ( result.getString("mooring") );
        } catch (JSONException e) { }



        try {
            reception = ( result.getString("reception") );
        } catch (JSONException e) { }

        try {
            dockage = ( result.getString("dockage") );
        } catch (JSONException e) { }


        try {
            operation = ( result.getString("operation") );
        } catch (JSONException e) { }

        try {
            email = ( result.getString("mail") );
        } catch (JSONException e) { }


        try {
            phone = ( result.getString("phone") );
        } catch (JSONException e) { }


        try {
            harborDesk = ( result.getString("harborDesk") );
        } catch (JSONException e) { }


        // The JSON key is "description" while the field is descriptionPort.
        try {
            descriptionPort = ( result.getString("description") );
        } catch (JSONException e) { }


        try {
            longi = ( result.getDouble("longi") );
        } catch (JSONException e) { }


        try {
            lat = ( result.getDouble("lat") );
        } catch (JSONException e) { }


        try {
            // nameQuamevik and name are separate keys, and either can be null independently of the
            // other.
            nameQuamevik = ( result.getString("nameQuamevik") );
        } catch (JSONException e) { }

        try {
            name = ( result.getString("name") );
        } catch (JSONException e) { }

        try {
            address = ( result.getString("address") );
        } catch (JSONException e) { }


        try {
            website = ( result.getString("website") );
        } catch (JSONException e) { }


        try {
            summerHour = ( result.getString("summerHour") );
        } catch (JSONException e) { }


        try {
            winterHours = ( result.getString("winterHours") );
        } catch (JSONException e) { }

        try {
            inCharge = ( result.getString("inCharge") );
        } catch (JSONException e) { }


        try {
            languages = ( result.getString("languages") );
        } catch (JSONException e) { }


        try {
            manager = ( result.getString("manager") );
        } catch (JSONException e) { }


        try {
            residents = ( result.getString("residents") );
        } catch (JSONException e) { }


        try {
            harborSec = ( result.getString("harbor_sec") );
        } catch (JSONException e) { }


        try {
            visitors = ( result.getString("visitors") );
        } catch (JSONException e) { }


        try {
            home = ( result.getString("home") );
        } catch (JSONException e) { }



        try {
            anchorage = ( result.getString("anchorage") );
        } catch (JSONException e) { }



        try {
            schedule = ( result.getString("schedule") );
        } catch (JSONException e) { }



        try {
            // JSON key "fuel_phone", one of the few snake_case keys.
            fuelPhone = ( result.getString("fuel_phone") );
        } catch (JSONException e) { }


        try {
            elecTerminal = ( result.getString("elecTerminal") );
        } catch (JSONException e) { }


        try {
            water = ( result.getString("water") );
        } catch (JSONException e) { }


        try {
            ice = ( result.getString("ice") );
        } catch (JSONException e) { }

        try {
            recycling = ( result.getString("recycling") );
        } catch (JSONException e) { }


        try {
            techArea = ( result.getString("techArea") );
        } catch (JSONException e) { }


        try {
            otherServices = ( result.getString("otherServices") );
        } catch (JSONException e) { }


        // This repeats the earlier "WC" lookup on the same JSONObject. It assigns the same value
        // when the key exists and leaves the field untouched otherwise, so wc holds the same
        // result either way.
        try {
            wc = ( result.getString("WC") );
        } catch (JSONException e) { }


        try {
            nbWC = ( result.getInt("nbWC") );
        } catch (JSONException e) { }

        // Overwrites the value read from "shower" only when "showers" is present. For example,
        // {"shower":"yes","showers":"2 blocks"} ends with "2 blocks", while {"shower":"yes"} alone
        // keeps "yes".
        try {
            shower = ( result.getString("showers") );
        } catch (JSONException e) { }

        try {
            // A non-integer "nbShower" such as "two" throws inside getInt, so the count stays 0.
            nbShower = ( result.getInt("nbShower") );
        } catch (JSONException e) { }


        try {
            pmr = ( result.getString("PMR") );
        } catch (JSONException e) { }


        try {
            bins = ( result.getString("bins") );
        } catch (JSONException e) { }


        try {
            laundry = ( result.getString("laundry") );
        } catch (JSONException e) { }

        try {
            airport = ( result.getString("airport") );
        } catch (JSONException e) { }


        try {
            station = ( result.getString("station") );
        } catch (JSONException e) { }


        try {
            taxi = ( result.getString("taxi") );
        } catch (JSONException e) { }


        try {
            tourism = ( result.getString("tourism") );
        } catch (JSONException e) { }


        try {
            // Second read of "clubs"; with the same JSONObject it yields the value already stored
            // by the first read.
            clubs = ( result.getString("clubs") );
        } catch (JSONException e) { }


        try {
            shops = ( result.getString("shops") );
        } catch (JSONException e) { }


        try {
            plan = ( result.getString("plan") );
        } catch (JSONException e) { }


        try {
            photos = ( result.getString("photos") );
        } catch (JSONException e) { }

    }


    /**
     * The getters return the stored field as is, so any key that was absent comes back as null, 0
     * or 0.0 with no fallback.
     */
    public String getAddress() {
        return address;
    }

    public String getAirport() {
        return airport;
    }

    public String getAmenities() {
        return amenities;
    }

    public String getAnchorage() {
        return anchorage;
    }

    public String getAvailable() {
        return available;
    }

    public String getBins() {
        return bins;
    }

    public String getClubs() {
        return clubs;
    }

    public String getDepth() {
        return depth;
    }

    /**
     * Returns the text read from the "description" key.
     */
    public String getDescriptionPort() {
        return descriptionPort;
    }

    public String getDockage() {
        return dockage;
    }

    public String getElecTerminal() {
        return elecTerminal;
    }

    /**
     * Returns the text read from the "mail" key, or null if that key was absent.
     */
    public String getEmail() {
        return email;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getFuel() {
        return fuel;
    }

    public String getFuelPhone() {
        return fuelPhone;
    }

    public String getHarborDesk() {
        return harborDesk;
    }

    public String getHarborSec() {
        return harborSec;
    }

    public String getHome() {
        return home;
    }

    public String getIce() {
        return ice;
    }

    /**
     * Returns 0 when the JSON had no usable "id", since the field default is returned unchanged.
     */
    public int getIdPort() {
        return idPort;
    }

    public int getIdType() {
        return idType;
    }

    public String getInCharge() {
        return inCharge;
    }

    public String getLanguages() {
        return languages;
    }

    public double getLat() {
        return lat;
    }

    public String getLaundromat() {
        return laundromat;
    }

    public String getLaundry() {
        return laundry;
    }

    public double getLongi() {
        return longi;
    }

    public String getManager() {
        return manager;
    }

    public String getMooring() {
        return mooring;
    }

    /**
     * name and nameQuamevik are stored apart, and neither getter falls back to the other when its
     * own value is null.
     */
    public String getName() {
        return name;
    }

    public String getNameQuamevik() {
        return nameQuamevik;
    }

    public int getNbShower() {
        return nbShower;
    }

    public int getNbWC() {
        return nbWC;
    }

    public String getOperation() {
        return operation;
    }

    public String getOtherServices() {
        return otherServices;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhotos() {
        return photos;
    }

    public String getPlan() {
        return plan;
    }

    public String getPmr() {
        return pmr;
    }

    public String getReception() {
        return reception;
    }

    public String getRecycling() {
        return recycling;
    }

    public String getRefueling() {
        return refueling;
    }

    public String getRepairs() {
        return repairs;
    }

    public String getResidents() {
        return residents;
    }

    public String getRoadLink() {
        return roadLink;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getShops() {
        return shops;
    }

    /**
     * Returns the "showers" value when that key was present, otherwise the "shower" value, unless
     * setShower has stored something since.
     */
    public String getShower() {
        return shower;
    }

    public String getStation() {
        return station;
    }

    public String getSummerHour() {
        return summerHour;
    }

    public String getTaxi() {
        return taxi;
    }

    public String getTechArea() {
        return techArea;
    }

    public String getTourism() {
        return tourism;
    }

    /**
     * Returns the "VHF" integer, or 0 if the key was absent or not coercible.
     */
    public int getVhf() {
        return vhf;
    }

    public String getVisitors() {
        return visitors;
    }

    public String getWater() {
        return water;
    }

    public String getWc() {
        return wc;
    }

    public String getWebsite() {
        return website;
    }

    public String getWifi() {
        return wifi;
    }

    public String getWinterHours() {
        return winterHours;
    }

    /**
     * The setters assign the given value directly with no validation. Null and empty strings are
     * stored as given and replace anything read from JSON.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setAirport(String airport) {
        this.airport = airport;
    }

    public void setAmenities(String amenities) {
        this.amenities = amenities;
    }

    public void setAnchorage(String anchorage) {
        this.anchorage = anchorage;
    }

    public void setAvailable(String available) {
        this.available = available;
    }

    public void setBins(String bins) {
        this.bins = bins;
    }

    public void setClubs(String clubs) {
        this.clubs = clubs;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    public void setDescriptionPort(String descriptionPort) {
        this.descriptionPort = descriptionPort;
    }

    public void setDockage(String dockage) {
        this.dockage = dockage;
    }

    public void setElecTerminal(String elecTerminal) {
        this.elecTerminal = elecTerminal;
    }

    /**
     * Stores the value under the field that the constructor fills from the "mail" key.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    public void setFuelPhone(String fuelPhone) {
        this.fuelPhone = fuelPhone;
    }

    public void setHarborDesk(String harborDesk) {
        this.harborDesk = harborDesk;
    }

    public void setHarborSec(String harborSec) {
        this.harborSec = harborSec;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public void setIce(String ice) {
        this.ice = ice;
    }

    public void setIdPort(int idPort) {
        this.idPort = idPort;
    }

    public void setIdType(int idType) {
        this.idType = idType;
    }

    public void setInCharge(String inCharge) {
        this.inCharge = inCharge;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLaundromat(String laundromat) {
        this.laundromat = laundromat;
    }

    public void setLaundry(String laundry) {
        this.laundry = laundry;
    }

    public void setLongi(double longi) {
        this.longi = longi;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public void setMooring(String mooring) {
        this.mooring = mooring;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Independent of setName; setting one does not change the other.
     */
    public void setNameQuamevik(String nameQuamevik) {
        this.nameQuamevik = nameQuamevik;
    }

    /**
     * No range check, so a negative count is stored as given.
     */
    public void setNbShower(int nbShower) {
        this.nbShower = nbShower;
    }

    public void setNbWC(int nbWC) {
        this.nbWC = nbWC;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setOtherServices(String otherServices) {
        this.otherServices = otherServices;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPmr(String pmr) {
        this.pmr = pmr;
    }

    public void setReception(String reception) {
        this.reception = reception;
    }

    public void setRecycling(String recycling) {
        this.recycling = recycling;
    }

    public void setRefueling(String refueling) {
        this.refueling = refueling;
    }

    public void setRepairs(String repairs) {
        this.repairs = repairs;
    }

    public void setResidents(String residents) {
        this.residents = residents;
    }

    public void setRoadLink(String roadLink) {
        this.roadLink = roadLink;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public void setShops(String shops) {
        this.shops = shops;
    }

    /**
     * Replaces whichever of "shower" or "showers" the constructor ended up storing.
     */
    public void setShower(String shower) {
        this.shower = shower;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public void setSummerHour(String summerHour) {
        this.summerHour = summerHour;
    }

    public void setTaxi(String taxi) {
        this.taxi = taxi;
    }

    public void setTechArea(String techArea) {
        this.techArea = techArea;
    }

    public void setTourism(String tourism) {
        this.tourism = tourism;
    }

    /**
     * Stores the int as is with no range check.
     */
    public void setVhf(int vhf) {
        this.vhf = vhf;
    }

    public void setVisitors(String visitors) {
        this.visitors = visitors;
    }

    public void setWater(String water) {
        this.water = water;
    }

    public void setWc(String wc) {
        this.wc = wc;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }

    public void setWinterHours(String winterHours) {
        this.winterHours = winterHours;
    }
}

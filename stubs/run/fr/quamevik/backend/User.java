/*
 * Stand-in part: one account of the stand-in of the app's own web server (see Backend.java), with
 * its boat. Other areas read and raise the fields (positions, counters) directly.
 */
package fr.quamevik.backend;

import java.util.Map;

public class User {

    public final int id;
    public String login, password, email;
    public String nom = "", birthdate = "", phone = "", lang = "fr";
    public int sex, security, idActivite = 1;
    /** 1 after a password reset, until the user sets a new password. */
    public int temporaryPsw;
    public boolean visible = true;
    /** Usage time in seconds, and the counters the level is made of. */
    public int time, nbSpots, nbAncrages;
    /** The second token the app keeps (DOAppPreferences.setToken) and sends as the "token" field. */
    public final String oldToken;
    public final Boat boat;

    public static class Boat {
        public final int id;
        public String nom = "", longueur = "", port = "";
        public int idTypeBateau;
        public double lat, longi;
        /** The last position report: its time ("yyyy-MM-dd HH:mm:ss", null before the first), speed, heading. */
        public String datepos;
        public double speed;
        public int cap;

        Boat(int id) {
            this.id = id;
        }
    }

    User(int id, int boatId, String oldToken) {
        this.id = id;
        this.boat = new Boat(boatId);
        this.oldToken = oldToken;
    }

    /**
     * Level 1 to 4 by the thresholds of DOMonNiveauFragment; levels 5 to 8 need a subscription,
     * which this server never grants.
     */
    public int level() {
        if (time >= 3600 && nbAncrages >= 5 && nbSpots >= 5) return 4;
        if (time >= 1800 && nbAncrages >= 2 && nbSpots >= 2) return 3;
        if (time >= 300 && nbAncrages >= 1 && nbSpots >= 1) return 2;
        return 1;
    }

    /** The profile as the log-in answer ("user") and the profile answer ("data") carry it. */
    Map<String, Object> profile() {
        return Json.obj("id", id, "login", login, "email", email, "nom", nom, "birthdate", birthdate,
                "phone", phone, "sex", sex, "security", security, "idActivite", idActivite,
                "visible", visible, "temporaryPsw", temporaryPsw, "idNiveau", level(), "lang", lang,
                "company_code", null,
                "boat", Json.obj("id", boat.id, "nom", boat.nom, "longueur", boat.longueur,
                        "port", boat.port, "idTypeBateau", boat.idTypeBateau));
    }
}

/*
 * Stand-in part: the anchor watch paths of the app's own web server (see Backend.java). A user has
 * at most one anchorage (POST /anchorage: lat, longi, idFond; answered with "anchorage" whose id the
 * app keeps as idAnchor); each drop counts in User.nbAncrages. PATCH /anchorage/{id} changes what
 * the form carries: lat/longi/idFond (moved), derapage or collision (radius, metres), emmelage
 * (0/1), mailAlert + email, smsAlert + phone; DELETE lifts it. GET /anchorage and /anchorage/
 * answer it under "data" with the alert settings as strings "0"/"1".
 * The checks use the boats' last positions (Positions): check-collision raises "alert" when
 * another boat is within the collision radius of mine, check-tangling when my anchor line
 * (anchor to boat) crosses another anchored boat's. send-skid-alert sends the e-mail and the SMS
 * that the anchorage asks for; what was sent is kept in sent (and printed).
 */
package fr.quamevik.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Anchorage {

    public static class Anchor {
        public final int id, user;
        public double lat, longi;
        public int idFond, derapage, collision;
        public boolean emmelage, mailAlert, smsAlert;
        public String email = "", phone = "";

        Anchor(int id, int user) {
            this.id = id;
            this.user = user;
        }
    }

    private final Backend backend;
    private final Map<Integer, Anchor> anchors = new LinkedHashMap<>();
    /** The alerts sent, "mail to ADDRESS: TEXT" or "sms to NUMBER: TEXT". */
    public final List<String> sent = new ArrayList<>();
    private int nextId = 1;

    Anchorage(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/quamevik-app/anchorage", this::drop);
        backend.route("GET", "/quamevik-app/anchorage", this::get);
        backend.route("GET", "/quamevik-app/anchorage/", this::get);
        backend.route("PATCH", "/quamevik-app/anchorage/{id}", this::update);
        backend.route("DELETE", "/quamevik-app/anchorage/{id}", this::lift);
        backend.route("GET", "/quamevik-app/boat/send-skid-alert", this::skid);
        backend.route("GET", "/quamevik-app/boat/check-collision", this::collision);
        backend.route("GET", "/quamevik-app/boat/check-tangling", this::tangling);
    }

    /** The user's anchorage, or null. */
    public Anchor anchor(User user) {
        synchronized (backend) {
            return anchors.get(user.id);
        }
    }

    /** Drops the user's anchor (the route, and tests for other boats). */
    public Anchor drop(User user, double lat, double longi, int idFond) {
        synchronized (backend) {
            Anchor anchor = new Anchor(nextId++, user.id);
            anchor.lat = lat;
            anchor.longi = longi;
            anchor.idFond = idFond;
            anchors.put(user.id, anchor);
            user.nbAncrages++;
            return anchor;
        }
    }

    private static Map<String, Object> json(Anchor anchor) {
        return Json.obj("id", anchor.id, "lat", anchor.lat, "longi", anchor.longi, "idFond", anchor.idFond,
                "derapage", anchor.derapage, "collision", anchor.collision, "emmelage", anchor.emmelage ? "1" : "0",
                "mailAlert", anchor.mailAlert ? "1" : "0", "email", anchor.email,
                "smsAlert", anchor.smsAlert ? "1" : "0", "phone", anchor.phone);
    }

    private Object drop(Backend.Request r) {
        User user = r.me();
        double lat, longi;
        try {
            lat = Double.parseDouble(r.form("lat"));
            longi = Double.parseDouble(r.form("longi"));
        } catch (RuntimeException e) {
            return Json.obj("success", false);
        }
        return Json.obj("success", true, "anchorage", json(drop(user, lat, longi, r.formInt("idFond", 4))));
    }

    private Object get(Backend.Request r) {
        Anchor anchor = anchors.get(r.me().id);
        return anchor == null ? Json.obj("success", false) : Json.obj("success", true, "data", json(anchor));
    }

    private Anchor mine(Backend.Request r) {
        Anchor anchor = anchors.get(r.me().id);
        return anchor != null && String.valueOf(anchor.id).equals(r.params.get("id")) ? anchor : null;
    }

    private Object update(Backend.Request r) {
        Anchor anchor = mine(r);
        if (anchor == null) return Json.obj("success", false);
        try {
            if (r.form("lat") != null) anchor.lat = Double.parseDouble(r.form("lat"));
            if (r.form("longi") != null) anchor.longi = Double.parseDouble(r.form("longi"));
        } catch (RuntimeException e) {
            return Json.obj("success", false);
        }
        anchor.idFond = r.formInt("idFond", anchor.idFond);
        anchor.derapage = r.formInt("derapage", anchor.derapage);
        anchor.collision = r.formInt("collision", anchor.collision);
        if (r.form("emmelage") != null) anchor.emmelage = r.form("emmelage").equals("1");
        if (r.form("mailAlert") != null) {
            anchor.mailAlert = r.form("mailAlert").equals("1");
            if (r.form("email") != null && !r.form("email").equals("null")) anchor.email = r.form("email");
        }
        if (r.form("smsAlert") != null) {
            anchor.smsAlert = r.form("smsAlert").equals("1");
            if (r.form("phone") != null && !r.form("phone").equals("null")) anchor.phone = r.form("phone");
        }
        return Json.obj("success", true, "data", json(anchor));
    }

    private Object lift(Backend.Request r) {
        Anchor anchor = mine(r);
        if (anchor == null) return Json.obj("success", false);
        anchors.remove(anchor.user);
        return Json.obj("success", true);
    }

    private Object skid(Backend.Request r) {
        User user = r.me();
        Anchor anchor = anchors.get(user.id);
        if (anchor == null) return Json.obj("success", false);
        String text = "the boat " + user.boat.nom + " of " + user.login + " has left its anchorage (" + anchor.derapage + " m).";
        if (anchor.mailAlert && !anchor.email.isEmpty()) send("mail to " + anchor.email + ": " + text);
        if (anchor.smsAlert && !anchor.phone.isEmpty()) send("sms to " + anchor.phone + ": " + text);
        return Json.obj("success", true);
    }

    private void send(String message) {
        sent.add(message);
        System.out.println("[backend] " + message);
    }

    /** Metres east and north of (lat0, longi0), near enough for a few hundred metres. */
    private static double[] local(double lat0, double longi0, double lat, double longi) {
        return new double[]{Math.toRadians(longi - longi0) * 6371000 * Math.cos(Math.toRadians(lat0)),
                Math.toRadians(lat - lat0) * 6371000};
    }

    private Object collision(Backend.Request r) {
        User me = r.me();
        Anchor anchor = anchors.get(me.id);
        if (anchor == null || anchor.collision <= 0) return Json.obj("success", true, "alert", false);
        List<Object> boats = new ArrayList<>();
        for (User other : backend.users.values()) {
            if (other == me || (other.boat.lat == 0 && other.boat.longi == 0)) continue;
            double[] d = local(me.boat.lat, me.boat.longi, other.boat.lat, other.boat.longi);
            double distance = Math.hypot(d[0], d[1]);
            if (distance <= anchor.collision) boats.add(Json.obj("id", other.boat.id, "nom", other.boat.nom, "distance", Math.round(distance)));
        }
        return Json.obj("success", true, "alert", !boats.isEmpty(), "data", boats);
    }

    private Object tangling(Backend.Request r) {
        User me = r.me();
        Anchor anchor = anchors.get(me.id);
        if (anchor == null || !anchor.emmelage) return Json.obj("success", true, "alert", false);
        double[] a = local(anchor.lat, anchor.longi, anchor.lat, anchor.longi);
        double[] b = local(anchor.lat, anchor.longi, me.boat.lat, me.boat.longi);
        List<Object> boats = new ArrayList<>();
        for (Anchor otherAnchor : anchors.values()) {
            User other = backend.users.get(otherAnchor.user);
            if (other == null || other == me) continue;
            double[] c = local(anchor.lat, anchor.longi, otherAnchor.lat, otherAnchor.longi);
            double[] d = local(anchor.lat, anchor.longi, other.boat.lat, other.boat.longi);
            if (crosses(a, b, c, d)) boats.add(Json.obj("id", other.boat.id, "nom", other.boat.nom));
        }
        return Json.obj("success", true, "alert", !boats.isEmpty(), "data", boats);
    }

    private static double side(double[] p, double[] q, double[] s) {
        return (q[0] - p[0]) * (s[1] - p[1]) - (q[1] - p[1]) * (s[0] - p[0]);
    }

    /** Whether segments ab and cd cross. */
    private static boolean crosses(double[] a, double[] b, double[] c, double[] d) {
        return side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0;
    }
}

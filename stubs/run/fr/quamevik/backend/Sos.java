/*
 * Stand-in part: the SOS paths of the app's own web server (see Backend.java). POST /sos (lat,
 * longi, message, phone) raises the user's SOS, replacing one still running; it lasts 24 hours
 * unless DELETE /user/sos stops it first. GET /user/sos answers the user's running SOS (success
 * false without one). GET /sos lists the other users' running SOS, nearest first, with "distance"
 * in kilometres from the asking user's boat (its last position, see Positions: the app sends no
 * position with this request). Keys are those DOSos reads; dates "yyyy-MM-dd HH:mm:ss".
 */
package fr.quamevik.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sos {

    private static final long DURATION = 24 * 3600 * 1000L;

    public static class Alert {
        public final int id, user;
        public final double lat, longi;
        public final String message, phone;
        final long created;

        Alert(int id, int user, double lat, double longi, String message, String phone) {
            this.id = id;
            this.user = user;
            this.lat = lat;
            this.longi = longi;
            this.message = message;
            this.phone = phone;
            this.created = System.currentTimeMillis();
        }

        boolean running() {
            return System.currentTimeMillis() < created + DURATION;
        }
    }

    private final Backend backend;
    private final Map<Integer, Alert> alerts = new LinkedHashMap<>();
    private int nextId = 1;

    Sos(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/quamevik-app/sos", this::add);
        backend.route("GET", "/quamevik-app/sos", this::around);
        backend.route("GET", "/quamevik-app/user/sos", this::mine);
        backend.route("DELETE", "/quamevik-app/user/sos", this::stop);
    }

    /** The user's running SOS, or null. */
    public Alert alert(User user) {
        synchronized (backend) {
            Alert alert = alerts.get(user.id);
            return alert != null && alert.running() ? alert : null;
        }
    }

    /** Raises an SOS for the user (the route, and tests for other boats). */
    public Alert raise(User user, double lat, double longi, String message, String phone) {
        synchronized (backend) {
            Alert alert = new Alert(nextId++, user.id, lat, longi, message, phone);
            alerts.put(user.id, alert);
            return alert;
        }
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** Great-circle distance in kilometres. */
    static double kilometres(double lat1, double longi1, double lat2, double longi2) {
        double dLat = Math.toRadians(lat2 - lat1), dLongi = Math.toRadians(longi2 - longi1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLongi / 2) * Math.sin(dLongi / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, Object> json(Alert alert, double distance) {
        return Json.obj("id", alert.id, "lat", alert.lat, "longi", alert.longi, "createdat", date(alert.created),
                "expiration", date(alert.created + DURATION), "idUtilisateur", alert.user, "message", alert.message,
                "phone", alert.phone, "distance", distance);
    }

    private Object add(Backend.Request r) {
        User user = r.me();
        String message = r.form("message");
        double lat, longi;
        try {
            lat = Double.parseDouble(r.form("lat"));
            longi = Double.parseDouble(r.form("longi"));
        } catch (RuntimeException e) {
            return Json.obj("success", false);
        }
        if (message == null || message.isEmpty()) return Json.obj("success", false);
        return Json.obj("success", true, "data", json(raise(user, lat, longi, message, r.form("phone")), 0));
    }

    private Object around(Backend.Request r) {
        User me = r.me();
        List<Map<String, Object>> data = new ArrayList<>();
        for (Alert alert : alerts.values()) {
            if (alert.user == me.id || !alert.running() || !backend.users.containsKey(alert.user)) continue;
            data.add(json(alert, kilometres(me.boat.lat, me.boat.longi, alert.lat, alert.longi)));
        }
        data.sort((a, b) -> Double.compare((Double) a.get("distance"), (Double) b.get("distance")));
        return Json.obj("success", true, "data", data);
    }

    private Object mine(Backend.Request r) {
        Alert alert = alerts.get(r.me().id);
        return alert != null && alert.running() ? Json.obj("success", true, "data", json(alert, 0)) : Json.obj("success", false);
    }

    private Object stop(Backend.Request r) {
        alerts.remove(r.me().id);
        return Json.obj("success", true);
    }
}

/*
 * Stand-in part: the boat position paths of the app's own web server (see Backend.java). A fix
 * (PATCH save-location: lat, longi, cap, speed, datepos) becomes the boat's position
 * (User.Boat.lat/longi, which the boat lists, SOS distances and anchor checks read) and joins its
 * track; save-location-history takes the fixes kept while the phone was offline
 * (boatPositions=[{lat, longi, idBateau, datepos, cap, speed}, ...]), oldest first. The boat is
 * always the token's user's.
 */
package fr.quamevik.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Positions {

    /** One fix as the app sends it; speed in knots, datepos "yyyy-MM-dd HH:mm:ss". */
    public static class Fix {
        public final double lat, longi, cap, speed;
        public final String date;

        Fix(double lat, double longi, double cap, double speed, String date) {
            this.lat = lat;
            this.longi = longi;
            this.cap = cap;
            this.speed = speed;
            this.date = date;
        }
    }

    private final Map<Integer, List<Fix>> tracks = new HashMap<>();

    Positions(Backend backend) {
        backend.route("PATCH", "/quamevik-app/boat/save-location", this::save);
        backend.route("POST", "/quamevik-app/boat/save-location-history", this::saveHistory);
    }

    /** The boat's fixes in the order they were taken. */
    public List<Fix> track(User user) {
        List<Fix> track = tracks.get(user.id);
        return track == null ? new ArrayList<>() : new ArrayList<>(track);
    }

    /** A fix of now goes last; one kept offline goes before those taken at its time or later. */
    private void add(User user, Fix fix, boolean past) {
        List<Fix> track = tracks.computeIfAbsent(user.id, id -> new ArrayList<>());
        int at = track.size();
        if (past) {
            at = 0;
            while (at < track.size() && track.get(at).date.compareTo(fix.date) < 0) at++;
        }
        track.add(at, fix);
        Fix last = track.get(track.size() - 1);
        user.boat.lat = last.lat;
        user.boat.longi = last.longi;
        user.boat.datepos = last.date;
        user.boat.speed = last.speed;
        user.boat.cap = (int) last.cap;
    }

    private Object save(Backend.Request r) {
        User user = r.me();
        try {
            add(user, new Fix(Double.parseDouble(r.form("lat")), Double.parseDouble(r.form("longi")),
                    Double.parseDouble(r.form("cap")), Double.parseDouble(r.form("speed")), r.form("datepos")), false);
        } catch (RuntimeException e) {
            return Json.obj("success", false);
        }
        return Json.obj("success", true);
    }

    private Object saveHistory(Backend.Request r) {
        User user = r.me();
        List<Fix> fixes = new ArrayList<>();
        try {
            JsonArray array = JsonParser.parseString(r.form("boatPositions")).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject position = element.getAsJsonObject();
                fixes.add(new Fix(position.get("lat").getAsDouble(), position.get("longi").getAsDouble(),
                        position.get("cap").getAsDouble(), position.get("speed").getAsDouble(), position.get("datepos").getAsString()));
            }
        } catch (RuntimeException e) {
            return Json.obj("success", false);
        }
        for (Fix fix : fixes) add(user, fix, true);
        return Json.obj("success", true, "count", fixes.size());
    }
}

/*
 * Stand-in part: the map's reference data of the app's own web server (see Backend.java): harbours
 * and dive sites with their changes since a date, anchorage spots with their 24/48/72 h ratings,
 * the current AIS file and the boats of the users. Records carry the keys that DOPort, DOPlongee
 * and DOAnchorageSpot read; tests put them with putHarbor, putDiving, putAnchorage and take
 * harbours and dive sites away with removeHarbor and removeDiving. Dates are
 * "yyyy-MM-dd HH:mm:ss" of this server's clock.
 */
package fr.quamevik.backend;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapData {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Records of one kind, each with the time (ms) it last changed; removed ids with the time they went. */
    static class Records {
        final Map<Integer, Map<String, Object>> records = new LinkedHashMap<>();
        final Map<Integer, Long> changed = new LinkedHashMap<>();
        final Map<Integer, Long> removed = new LinkedHashMap<>();

        void put(Map<String, Object> record) {
            int id = ((Number) record.get("id")).intValue();
            records.put(id, record);
            changed.put(id, System.currentTimeMillis());
            removed.remove(id);
        }

        void remove(int id) {
            if (records.remove(id) != null) {
                changed.remove(id);
                removed.put(id, System.currentTimeMillis());
            }
        }

        /**
         * All records without a date; with one, those changed and those removed since that second
         * (the second itself included: a change made in it may have come after the answer).
         */
        Map<String, Object> since(String key, String date) throws ParseException {
            long from = date == null ? Long.MIN_VALUE : new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, Map<String, Object>> entry : records.entrySet()) {
                if (changed.get(entry.getKey()) >= from) list.add(entry.getValue());
            }
            List<Object> deleted = new ArrayList<>();
            if (date != null) {
                for (Map.Entry<Integer, Long> entry : removed.entrySet()) {
                    if (entry.getValue() >= from) deleted.add(Json.obj("id", entry.getKey()));
                }
            }
            return Json.obj("success", true, "date", new SimpleDateFormat(DATE_FORMAT).format(new Date()), key, list, "deleted", deleted);
        }
    }

    private final Backend backend;
    private final Records harbors = new Records();
    private final Records divings = new Records();
    private final Map<Integer, Map<String, Object>> anchorages = new LinkedHashMap<>();

    MapData(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/quamevik-app/harbors", r -> {
            r.me();
            return harbors.since("harbors", r.query.get("date"));
        });
        backend.route("GET", "/quamevik-app/divings", r -> {
            r.me();
            return divings.since("divings", r.query.get("date"));
        });
        backend.route("GET", "/quamevik-app/pg-anchorages", r -> {
            r.me();
            return Json.obj("success", true, "route", new ArrayList<>(anchorages.values()));
        });
        backend.route("GET", "/quamevik-app/ais-files", this::aisFile);
        backend.route("GET", "/quamevik-app/boats", this::boats);
    }

    public void putHarbor(Map<String, Object> harbor) {
        synchronized (backend) {
            harbors.put(harbor);
        }
    }

    public void removeHarbor(int id) {
        synchronized (backend) {
            harbors.remove(id);
        }
    }

    public void putDiving(Map<String, Object> diving) {
        synchronized (backend) {
            divings.put(diving);
        }
    }

    public void removeDiving(int id) {
        synchronized (backend) {
            divings.remove(id);
        }
    }

    public void putAnchorage(Map<String, Object> anchorage) {
        synchronized (backend) {
            anchorages.put(((Number) anchorage.get("id")).intValue(), anchorage);
        }
    }

    /** The newest file of dataFolder/ais, as a URL of this server (GET serves the data folder). */
    private Object aisFile(Backend.Request r) {
        r.me();
        File[] files = backend.dataFolder == null ? null : new File(backend.dataFolder, "ais").listFiles(File::isFile);
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (newest == null || file.lastModified() > newest.lastModified()) newest = file;
            }
        }
        if (newest == null) return Json.obj("success", false);
        return Json.obj("success", true, "url", backend.getBaseUrl() + "/ais/" + newest.getName());
    }

    /**
     * The boats of the other users that reported a position, as DOBoat reads them: the boat, its
     * last position ("datepos", speed, heading), the owner under "user", the anchorage's seabed
     * under "anchorage" while at anchor and the open SOS under "sos". Invisible users are left out.
     */
    private Object boats(Backend.Request r) {
        User me = r.me();
        List<Object> boats = new ArrayList<>();
        for (User user : backend.users.values()) {
            User.Boat boat = user.boat;
            if (user == me || !user.visible || boat.datepos == null) continue;
            Map<String, Object> entry = Json.obj("id", boat.id, "nom", boat.nom, "longueur", boat.longueur,
                    "port", boat.port, "idTypeBateau", boat.idTypeBateau, "lat", boat.lat, "longi", boat.longi,
                    "speed", boat.speed, "cap", boat.cap, "datepos", boat.datepos, "security", user.security,
                    "user", Json.obj("id", user.id, "nom", user.nom, "idNiveau", user.level(), "idActivite", user.idActivite));
            Anchorage.Anchor anchor = backend.area(Anchorage.class).anchor(user);
            if (anchor != null) entry.put("anchorage", Json.obj("idFond", anchor.idFond));
            Sos.Alert alert = backend.area(Sos.class).alert(user);
            if (alert != null) entry.put("sos", Sos.json(alert, 0));
            boats.add(entry);
        }
        return Json.obj("success", true, "boats", boats);
    }
}

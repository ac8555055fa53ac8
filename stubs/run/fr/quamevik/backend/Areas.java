/*
 * Stand-in part: the harbour managers' areas of the app's own web server (see Backend.java).
 * GET /company-areas answers them under "data" with the keys of the app's areas table (id_area,
 * title, surface, media, id_company, description, date, area); "area" is the outline as a GeoJSON
 * Polygon geometry text ([longitude, latitude] pairs), "media" an image path under uploads/ as
 * DOPhotosDiaporamaFragment takes it. GET /company-messages?lat=&lng= answers under "data" the
 * managers' messages (id, title, message, created_at, expire_at) not yet expired whose reach (km
 * around the manager's point) holds that position. Managers publish only through addArea and
 * addMessage (runs and tests).
 */
package fr.quamevik.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Areas {

    private final Backend backend;
    private final List<Map<String, Object>> areas = new ArrayList<>();
    private final List<Object[]> messages = new ArrayList<>();
    private int nextId = 1;
    private int nextMessageId = 1;

    Areas(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/quamevik-app/company-areas", this::list);
        backend.route("GET", "/quamevik-app/company-messages", this::messages);
    }

    /** A manager's message for the boats within reachKm of (lat, longi), shown until expireAt (yyyy-MM-dd HH:mm:ss). */
    public int addMessage(String title, String message, double lat, double longi, double reachKm, String expireAt) {
        synchronized (backend) {
            Map<String, Object> json = Json.obj("id", nextMessageId, "title", title, "message", message,
                    "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "expire_at", expireAt);
            messages.add(new Object[]{json, lat, longi, reachKm});
            return nextMessageId++;
        }
    }

    private Object messages(Backend.Request r) {
        r.me();
        double lat = Double.parseDouble(r.query.get("lat")), longi = Double.parseDouble(r.query.get("lng"));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<Object> data = new ArrayList<>();
        for (Object[] m : messages) {
            Map<?, ?> json = (Map<?, ?>) m[0];
            if (Sos.kilometres(lat, longi, (Double) m[1], (Double) m[2]) <= (Double) m[3] && now.compareTo((String) json.get("expire_at")) < 0) {
                data.add(json);
            }
        }
        return Json.obj("success", true, "data", data);
    }

    /**
     * A manager's area (tests): outline as longitude, latitude pairs, closed or not; the surface
     * is worked out in square metres.
     */
    public int addArea(int company, String title, String description, String media, double... outline) {
        synchronized (backend) {
            List<Object> ring = new ArrayList<>();
            for (int i = 0; i + 1 < outline.length; i += 2) {
                ring.add(List.of(outline[i], outline[i + 1]));
            }
            if (outline[0] != outline[outline.length - 2] || outline[1] != outline[outline.length - 1]) {
                ring.add(List.of(outline[0], outline[1]));
            }
            String area = Json.write(Json.obj("type", "Polygon", "coordinates", List.of(ring)));
            areas.add(Json.obj("id_area", nextId, "title", title, "surface", String.valueOf(Math.round(surface(outline))), "media", media,
                    "id_company", company, "description", description,
                    "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "area", area));
            return nextId++;
        }
    }

    /** Shoelace formula on metres around the first point. */
    private static double surface(double[] outline) {
        double sum = 0;
        int n = outline.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double x1 = Math.toRadians(outline[2 * i] - outline[0]) * 6371000 * Math.cos(Math.toRadians(outline[1]));
            double y1 = Math.toRadians(outline[2 * i + 1] - outline[1]) * 6371000;
            double x2 = Math.toRadians(outline[2 * j] - outline[0]) * 6371000 * Math.cos(Math.toRadians(outline[1]));
            double y2 = Math.toRadians(outline[2 * j + 1] - outline[1]) * 6371000;
            sum += x1 * y2 - x2 * y1;
        }
        return Math.abs(sum) / 2;
    }

    private Object list(Backend.Request r) {
        r.me();
        return Json.obj("success", true, "data", areas);
    }
}

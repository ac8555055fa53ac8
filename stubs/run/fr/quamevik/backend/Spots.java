/*
 * Stand-in part: the community spot paths of the app's own web server (see Backend.java): spots
 * of an area, my spots, publishing with photos (multipart, images[]), delete, like, report,
 * republish (duration), visibility (partager), and the comments of a spot (list, add, report,
 * delete). The keys are those DOSpot, DOSpotImage and DOCommentaire read; dates are
 * "yyyy-MM-dd HH:mm:ss". A spot is shown in an area while it is valid (dateMax not passed, none
 * for an unlimited one) and shared, or to its owner. Only the owner changes or deletes a spot,
 * only the author deletes a comment. Photos are served back under /uploads/spots/.
 */
package fr.quamevik.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Spots {

    public static class Spot {
        public final int id, owner;
        public String titre, message, dateCreation, dateMax;
        public int idTypeSpot, idSousTypeSpot, note;
        public boolean partager;
        public double lat, longi;
        public int reports;
        public final Set<Integer> likes = new HashSet<>();
        /** Photo path ("uploads/spots/...") to its bytes. */
        public final Map<String, byte[]> photos = new LinkedHashMap<>();
        public final List<Comment> comments = new ArrayList<>();

        Spot(int id, int owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static class Comment {
        public final int id, author;
        public final String message, dateCreation;
        public int reports;

        Comment(int id, int author, String message) {
            this.id = id;
            this.author = author;
            this.message = message;
            this.dateCreation = format(new Date());
        }
    }

    private final Backend backend;
    public final List<Spot> spots = new ArrayList<>();
    private int nextId = 1, nextCommentId = 1, nextPhotoId = 1;

    Spots(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/quamevik-app/spots-in-area", this::inArea);
        backend.route("GET", "/quamevik-app/spots", this::mine);
        backend.route("POST", "/quamevik-app/spots", this::publish);
        backend.route("DELETE", "/quamevik-app/spots/{id}", this::delete);
        backend.route("PATCH", "/quamevik-app/spots/{id}", this::change);
        backend.route("POST", "/quamevik-app/spots/{id}/like", this::like);
        backend.route("PATCH", "/quamevik-app/spots/{id}/report", this::report);
        backend.route("GET", "/quamevik-app/spots/{id}/comments", this::comments);
        backend.route("POST", "/quamevik-app/spots/{id}/comment", this::comment);
        backend.route("PATCH", "/quamevik-app/spots/comment/report/{id}", this::reportComment);
        backend.route("DELETE", "/quamevik-app/spots/comment/{id}", this::deleteComment);
        backend.route("GET", "/uploads/spots/{name}", this::photo);
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * A new spot of owner, valid for duration days (-1: unlimited); raises the owner's nbSpots
     * (tests call it to seed spots too).
     */
    public Spot add(User owner, String titre, String message, int idTypeSpot, int idSousTypeSpot, int note,
                    boolean partager, int duration, double lat, double longi) {
        synchronized (backend) {
            Spot spot = new Spot(nextId++, owner.id);
            spot.titre = titre;
            spot.message = message;
            spot.idTypeSpot = idTypeSpot;
            spot.idSousTypeSpot = idSousTypeSpot;
            spot.note = note;
            spot.partager = partager;
            spot.lat = lat;
            spot.longi = longi;
            spot.dateCreation = format(new Date());
            spot.dateMax = dateMax(duration);
            spots.add(spot);
            owner.nbSpots++;
            return spot;
        }
    }

    public Spot find(String id) {
        for (Spot spot : spots) {
            if (String.valueOf(spot.id).equals(id)) return spot;
        }
        return null;
    }

    private static String dateMax(int duration) {
        return duration < 0 ? null : format(new Date(System.currentTimeMillis() + duration * 86400000L));
    }

    private static boolean valid(Spot spot) {
        return spot.dateMax == null || spot.dateMax.compareTo(format(new Date())) > 0;
    }

    private Map<String, Object> json(Spot spot) {
        List<Object> medias = new ArrayList<>();
        for (String path : spot.photos.keySet()) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            medias.add(Json.obj("id", Integer.parseInt(name.substring(0, name.indexOf('.'))), "idSpot", spot.id, "path", path));
        }
        Map<String, Object> json = Json.obj("id", spot.id, "idUtilisateur", spot.owner, "titre", spot.titre, "message", spot.message,
                "lat", spot.lat, "longi", spot.longi, "visible", 1, "partager", spot.partager ? 1 : 0,
                "idTypeSpot", spot.idTypeSpot, "idSousTypeSpot", spot.idSousTypeSpot, "note", spot.note,
                "dateCreation", spot.dateCreation, "likes", spot.likes.size(), "comments_count", spot.comments.size(), "medias", medias);
        if (spot.dateMax != null) json.put("dateMax", spot.dateMax);
        return json;
    }

    private static double query(Backend.Request r, String name) {
        return Double.parseDouble(r.query.get(name));
    }

    private Object inArea(Backend.Request r) {
        User me = r.me();
        double latMin = query(r, "lat_min"), latMax = query(r, "lat_max"), lngMin = query(r, "lng_min"), lngMax = query(r, "lng_max");
        List<Object> data = new ArrayList<>();
        for (Spot spot : spots) {
            if (valid(spot) && (spot.partager || spot.owner == me.id) && backend.users.containsKey(spot.owner)
                    && spot.lat >= latMin && spot.lat <= latMax && spot.longi >= lngMin && spot.longi <= lngMax) {
                data.add(json(spot));
            }
        }
        return Json.obj("success", true, "data", data);
    }

    /** Mine, valid or not (the logbook offers to republish those that ran out). */
    private Object mine(Backend.Request r) {
        User me = r.me();
        List<Object> data = new ArrayList<>();
        for (Spot spot : spots) {
            if (spot.owner == me.id) data.add(json(spot));
        }
        return Json.obj("success", true, "data", data);
    }

    private Object publish(Backend.Request r) {
        User me = r.me();
        String titre = r.form("titre");
        int type = r.formInt("idTypeSpot", 0);
        if (titre == null || titre.trim().isEmpty() || type < 1 || r.form("lat") == null || r.form("longi") == null) {
            return Json.obj("success", false, "data", Json.obj("code", "E001", "champ", titre == null || titre.trim().isEmpty() ? "titre" : "idTypeSpot"));
        }
        Spot spot = add(me, titre, r.form("message"), type, r.formInt("idSousTypeSpot", 0), r.formInt("note", 0),
                "1".equals(r.form("partager")), r.formInt("duration", 3),
                Double.parseDouble(r.form("lat")), Double.parseDouble(r.form("longi")));
        for (Backend.Part part : r.files) {
            if (part.name.equals("images[]") && part.data.length > 0) {
                spot.photos.put("uploads/spots/" + (nextPhotoId++) + ".jpg", part.data);
            }
        }
        return Json.obj("success", true, "data", json(spot));
    }

    private Spot mineOrNull(Backend.Request r) {
        Spot spot = find(r.params.get("id"));
        return spot != null && spot.owner == r.me().id ? spot : null;
    }

    private Object delete(Backend.Request r) {
        Spot spot = mineOrNull(r);
        return Json.obj("success", spot != null && spots.remove(spot));
    }

    /** duration republishes from now (data.dateMax), partager sets who sees it. */
    private Object change(Backend.Request r) {
        Spot spot = mineOrNull(r);
        if (spot == null) return Json.obj("success", false);
        if (r.form("duration") != null) {
            spot.dateMax = dateMax(r.formInt("duration", 3));
        }
        if (r.form("partager") != null) {
            spot.partager = "1".equals(r.form("partager"));
        }
        return Json.obj("success", true, "data", json(spot));
    }

    /** The app sends no flag: a like from a user who liked already takes it back. */
    private Object like(Backend.Request r) {
        User me = r.me();
        Spot spot = find(r.params.get("id"));
        if (spot == null) return Json.obj("success", false);
        if (!spot.likes.remove(me.id)) spot.likes.add(me.id);
        return Json.obj("success", true, "likes", spot.likes.size());
    }

    private Object report(Backend.Request r) {
        r.me();
        Spot spot = find(r.params.get("id"));
        if (spot == null) return Json.obj("success", false);
        spot.reports++;
        return Json.obj("success", true);
    }

    private Map<String, Object> json(Comment comment) {
        User author = backend.users.get(comment.author);
        return Json.obj("id", comment.id, "idUtilisateur", comment.author, "login", author == null ? "" : author.login,
                "message", comment.message, "dateCreation", comment.dateCreation);
    }

    /** Oldest first. */
    private Object comments(Backend.Request r) {
        r.me();
        Spot spot = find(r.params.get("id"));
        if (spot == null) return Json.obj("success", false);
        List<Object> data = new ArrayList<>();
        for (Comment comment : spot.comments) {
            data.add(json(comment));
        }
        return Json.obj("success", true, "data", data);
    }

    private Object comment(Backend.Request r) {
        User me = r.me();
        Spot spot = find(r.params.get("id"));
        String message = r.form("message");
        if (spot == null || message == null || message.trim().isEmpty()) return Json.obj("success", false);
        return Json.obj("success", true, "data", json(addComment(me, spot, message)));
    }

    /** A comment of author on the spot (tests call it to seed comments too). */
    public Comment addComment(User author, Spot spot, String message) {
        synchronized (backend) {
            Comment comment = new Comment(nextCommentId++, author.id, message);
            spot.comments.add(comment);
            return comment;
        }
    }

    private Comment findComment(String id) {
        for (Spot spot : spots) {
            for (Comment comment : spot.comments) {
                if (String.valueOf(comment.id).equals(id)) return comment;
            }
        }
        return null;
    }

    private Object reportComment(Backend.Request r) {
        r.me();
        Comment comment = findComment(r.params.get("id"));
        if (comment == null) return Json.obj("success", false);
        comment.reports++;
        return Json.obj("success", true);
    }

    private Object deleteComment(Backend.Request r) {
        User me = r.me();
        Comment comment = findComment(r.params.get("id"));
        if (comment == null || comment.author != me.id) return Json.obj("success", false);
        for (Spot spot : spots) {
            spot.comments.remove(comment);
        }
        return Json.obj("success", true);
    }

    private Object photo(Backend.Request r) {
        for (Spot spot : spots) {
            byte[] data = spot.photos.get("uploads/spots/" + r.params.get("name"));
            // A path may be kept without its "uploads/" folder; the app adds it to the URL.
            if (data == null) data = spot.photos.get("spots/" + r.params.get("name"));
            if (data != null) return new Backend.Reply(200, "image/jpeg", data);
        }
        return new Backend.Reply(404, Json.obj("message", "Not found."));
    }
}

/*
 * Stand-in part: the friendship paths of the app's own web server (see Backend.java). One
 * relation per pair of users: state 0 = request from sender to receiver, 1 = friends, 2 = the
 * sender blocked the receiver. GET .../friendship/{state} lists 0, 1, 2 (those I blocked) or 3
 * (all); the PATCH/POST takes the other user as senderId or receiverId and a state: 0 asks,
 * 1 accepts a request I received, 2 blocks, -1 refuses, cancels, removes or unblocks.
 */
package fr.quamevik.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Friends {

    static class Relation {
        int sender, receiver, state;

        Relation(int sender, int receiver, int state) {
            this.sender = sender;
            this.receiver = receiver;
            this.state = state;
        }

        int other(User me) {
            return sender == me.id ? receiver : sender;
        }
    }

    private final Backend backend;
    private final List<Relation> relations = new ArrayList<>();

    Friends(Backend backend) {
        this.backend = backend;
        backend.route("GET", "/quamevik-app/users/friendship/{state}", this::list);
        backend.route("POST", "/quamevik-app/users/friendship", this::interact);
        backend.route("PATCH", "/quamevik-app/users/friendship", this::interact);
        backend.route("GET", "/quamevik-app/users/search/{query}", this::search);
    }

    Relation find(User a, User b) {
        for (Relation relation : relations) {
            if ((relation.sender == a.id && relation.receiver == b.id) || (relation.sender == b.id && relation.receiver == a.id)) {
                return relation;
            }
        }
        return null;
    }

    /** The state between two users, -1 without a relation. */
    public int state(User a, User b) {
        Relation relation = find(a, b);
        return relation == null ? -1 : relation.state;
    }

    /** Requests received and still open. */
    int pending(User me) {
        int count = 0;
        for (Relation relation : relations) {
            if (relation.state == 0 && relation.receiver == me.id && backend.users.containsKey(relation.sender)) count++;
        }
        return count;
    }

    /** Entries as DOFriend and DOMapBoxFragment.GetAllBoatsAround read them; "id" is the other user. */
    private Object list(Backend.Request r) {
        User me = r.me();
        int state = Integer.parseInt(r.params.get("state"));
        List<Object> data = new ArrayList<>();
        for (Relation relation : relations) {
            User other = backend.users.get(relation.other(me));
            if (other == null || (relation.sender != me.id && relation.receiver != me.id)) continue;
            if (state != 3 && (relation.state != state || (state == 2 && relation.sender != me.id))) continue;
            Map<String, Object> boat = Json.obj("id", other.boat.id, "nom", other.boat.nom, "idTypeBateau", other.boat.idTypeBateau);
            if (relation.state == 1 && other.visible) {
                boat.put("lat", other.boat.lat);
                boat.put("longi", other.boat.longi);
            }
            data.add(Json.obj("id", other.id, "login", other.login, "email", other.email, "nom", other.nom,
                    "idNiveau", other.level(), "visible", other.visible, "friend", relation.state,
                    "sender", relation.sender, "receiver", relation.receiver, "boat", boat));
        }
        return Json.obj("success", true, "data", data);
    }

    private Object interact(Backend.Request r) {
        User me = r.me();
        User other = backend.users.get(r.formInt(r.form.containsKey("senderId") ? "senderId" : "receiverId", 0));
        int state = r.formInt("state", -2);
        if (other == null || other == me) return Json.obj("success", false);
        Relation relation = find(me, other);
        boolean blockedByOther = relation != null && relation.state == 2 && relation.sender != me.id;
        if (state == 0 && relation == null) {
            relations.add(new Relation(me.id, other.id, 0));
        } else if (state == 1 && relation != null && relation.state == 0 && relation.receiver == me.id) {
            relation.state = 1;
        } else if (state == 2 && !blockedByOther) {
            relations.remove(relation);
            relations.add(new Relation(me.id, other.id, 2));
        } else if (state == -1 && relation != null && !blockedByOther) {
            relations.remove(relation);
        } else {
            return Json.obj("success", false);
        }
        return Json.obj("success", true);
    }

    /** Users whose login holds the query, as DOUser reads them; "friend" is the state, -1 for none. */
    private Object search(Backend.Request r) {
        User me = r.me();
        String query = r.params.get("query").toLowerCase();
        List<Object> data = new ArrayList<>();
        for (User user : backend.users.values()) {
            Relation relation = find(me, user);
            if (user == me || !user.login.toLowerCase().contains(query)
                    || (relation != null && relation.state == 2 && relation.sender != me.id)) continue;
            data.add(Json.obj("id", user.id, "login", user.login, "friend", relation == null ? -1 : relation.state));
        }
        return Json.obj("success", true, "data", data);
    }
}

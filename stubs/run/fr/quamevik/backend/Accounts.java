/*
 * Stand-in part: the account paths of the app's own web server (see Backend.java): log in
 * (/oauth/token), sign up, profile, passwords, language, usage time, level, subscription, company
 * code, account removal. A company code is a licence this server can't grant: every code is
 * refused (E007). No billing service can confirm a purchase here: the subscription stays unpaid.
 */
package fr.quamevik.backend;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

class Accounts {

    /** Where the level is answered (the app's kFluxGetLevelUser). */
    static final String LEVEL_PATH = "/quamevik-app/user/level";

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();

    Accounts(Backend backend) {
        this.backend = backend;
        backend.route("POST", "/oauth/token", this::logIn);
        backend.route("GET", "/quamevik-app/check-register/{login}/{email}", this::checkRegister);
        backend.route("POST", "/quamevik-app/user", this::register);
        backend.route("GET", "/quamevik-app/user", r -> Json.obj("success", true, "login", r.me().login, "data", r.me().profile()));
        backend.route("PATCH", "/quamevik-app/user", this::saveProfile);
        backend.route("GET", LEVEL_PATH, this::level);
        backend.route("PATCH", "/saveUserProfile", this::saveCode);
        backend.route("PATCH", "/quamevik-app/user-popup", this::savePopup);
        backend.route("PATCH", "/quamevik-app/user/lang", this::saveLang);
        backend.route("PATCH", "/quamevik-app/user/time", this::saveTime);
        backend.route("PATCH", "/quamevik-app/changePassword", this::changePassword);
        backend.route("PATCH", "/quamevik-app/user/password-reset", this::resetPassword);
        backend.route("DELETE", "/api/remove-user", this::remove);
        backend.route("GET", "/quamevik-app/user/subscription", this::membership);
        backend.route("POST", "/quamevik-app/user/subscription", this::buy);
    }

    private User byLogin(String login) {
        for (User user : backend.users.values()) {
            if (user.login.equalsIgnoreCase(login)) return user;
        }
        return null;
    }

    private User byEmail(String email) {
        for (User user : backend.users.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /** grant_type=password with username (the login) and password; userLogin and userToken. */
    private Object logIn(Backend.Request r) {
        User user = "password".equals(r.form("grant_type")) && r.form("username") != null ? byLogin(r.form("username")) : null;
        if (user == null || !user.password.equals(r.form("password"))) {
            return Json.obj("error", "invalid_grant", "error_description", "The user credentials were incorrect.",
                    "message", "The user credentials were incorrect.");
        }
        return Json.obj("token_type", "Bearer", "expires_in", 31536000, "access_token", backend.issueToken(user),
                "refresh_token", backend.newToken(), "old_token", user.oldToken, "user", user.profile(),
                "data", Json.obj("temporaryPsw", user.temporaryPsw, "token", user.oldToken, "login", user.login,
                        "idUser", user.id, "email", user.email, "security", user.security, "codeExpiration", "",
                        "nom", user.nom, "nomBateau", user.boat.nom, "longueurBateau", user.boat.longueur,
                        "port", user.boat.port, "idBateau", user.boat.id, "idTypeBateau", user.boat.idTypeBateau));
    }

    /** Taken login or e-mail are listed under "errors", as DOInscriptionEtape1Fragment reads them. */
    private Object checkRegister(Backend.Request r) {
        Map<String, Object> errors = Json.obj();
        if (byLogin(r.params.get("login")) != null) errors.put("login", Collections.singletonList("The login has already been taken."));
        if (byEmail(r.params.get("email")) != null) errors.put("email", Collections.singletonList("The email has already been taken."));
        return Json.obj("success", errors.isEmpty(), "errors", errors);
    }

    /**
     * userRegister parses "access_token" before the error code, so an error answer carries the
     * token the caller sent back unchanged.
     */
    private Object register(Backend.Request r) {
        String token = r.header("Authorization") == null ? "" : r.header("Authorization").replaceFirst("^Bearer ", "");
        String login = r.form("login"), password = r.form("mdp"), email = r.form("email");
        if (empty(login) || empty(password) || empty(email)) {
            return Json.obj("success", false, "access_token", token, "data", Json.obj("champ", empty(login) ? "login" : empty(password) ? "mdp" : "email"));
        }
        if (byLogin(login) != null) {
            return Json.obj("success", false, "access_token", token, "data", Json.obj("code", "E005", "champ", "login"));
        }
        if (byEmail(email) != null) {
            return Json.obj("success", false, "access_token", token, "data", Json.obj("code", "E005", "champ", "email"));
        }
        if (!empty(r.form("codeCompany"))) {
            return Json.obj("success", false, "access_token", token, "data", Json.obj("code", "E007"));
        }
        User user = backend.addUser(login, password, email);
        if (r.form("nom") != null) user.nom = r.form("nom");
        if (r.form("birthdate") != null) user.birthdate = r.form("birthdate");
        if (r.form("lang") != null) user.lang = r.form("lang");
        user.idActivite = r.formInt("idActivite", user.idActivite);
        if (r.form("nomBateau") != null) user.boat.nom = r.form("nomBateau");
        if (r.form("longueur") != null) user.boat.longueur = r.form("longueur");
        if (r.form("port") != null) user.boat.port = r.form("port");
        user.boat.idTypeBateau = r.formInt("idTypeBateau", 0);
        return Json.obj("success", true, "access_token", backend.issueToken(user), "old_token", user.oldToken,
                "birthdate", user.birthdate, "codeExpiration", "", "user", user.profile(),
                "data", Json.obj("token", user.oldToken, "idUser", user.id, "idBateau", user.boat.id,
                        "idTypeBateau", user.boat.idTypeBateau, "codeExpiration", ""));
    }

    private Object saveProfile(Backend.Request r) {
        User user = r.me();
        if (!empty(r.form("codeCompany"))) {
            return Json.obj("success", false, "data", Json.obj("code", "E007"));
        }
        String email = r.form("email");
        if (!empty(email) && byEmail(email) != null && byEmail(email) != user) {
            return Json.obj("success", false, "data", Json.obj("code", "E005", "champ", "email"));
        }
        if (!empty(email)) user.email = email;
        if (r.form("nom") != null) user.nom = r.form("nom");
        if (r.form("birthdate") != null) user.birthdate = r.form("birthdate");
        if (r.form("phone") != null) user.phone = r.form("phone");
        if (r.form("visible") != null) user.visible = !r.form("visible").equals("0");
        user.sex = r.formInt("sex", user.sex);
        user.idActivite = r.formInt("idActivite", user.idActivite);
        if (r.form("nomBateau") != null) user.boat.nom = r.form("nomBateau");
        if (r.form("longueur") != null) user.boat.longueur = r.form("longueur");
        if (r.form("port") != null) user.boat.port = r.form("port");
        user.boat.idTypeBateau = r.formInt("idTypeBateau", user.boat.idTypeBateau);
        return Json.obj("success", true, "data", user.profile());
    }

    /** Answered as DOMonNiveauFragment reads it: data[0].temps (seconds), nbAncrages, nbSpots, nbAchats. */
    private Object level(Backend.Request r) {
        User user = r.me();
        return Json.obj("success", true, "data", Collections.singletonList(Json.obj("temps", user.time,
                "nbAncrages", user.nbAncrages, "nbSpots", user.nbSpots, "nbAchats", 0, "idNiveau", user.level())));
    }

    /** saveCodeCompagnie: no code is valid here. */
    private Object saveCode(Backend.Request r) {
        r.me();
        return Json.obj("success", false, "data", Json.obj("code", "E007"));
    }

    private Object savePopup(Backend.Request r) {
        User user = r.me();
        user.sex = r.formInt("sex", user.sex);
        if (r.form("birthdate") != null) user.birthdate = r.form("birthdate");
        if (r.form("phone") != null) user.phone = r.form("phone");
        return Json.obj("success", true);
    }

    private Object saveLang(Backend.Request r) {
        User user = r.me();
        if (empty(r.form("lang"))) return Json.obj("success", false);
        user.lang = r.form("lang");
        return Json.obj("success", true);
    }

    /** time is the device's running total (DOAppPreferences.timeUsed), in seconds; the larger total is kept. */
    private Object saveTime(Backend.Request r) {
        User user = r.me();
        user.time = Math.max(user.time, r.formInt("time", 0));
        return Json.obj("success", true);
    }

    private Object changePassword(Backend.Request r) {
        User user = r.me();
        if (empty(r.form("psw"))) return Json.obj("success", false);
        user.password = r.form("psw");
        user.temporaryPsw = 0;
        return Json.obj("success", true);
    }

    /** A known e-mail gets a temporary password (the mail is printed); the next log in asks for a new one. */
    private Object resetPassword(Backend.Request r) {
        User user = empty(r.form("email")) ? null : byEmail(r.form("email"));
        if (user == null) {
            return Json.obj("success", false, "data", Json.obj("champ", "email"));
        }
        String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) password.append(letters.charAt(random.nextInt(letters.length())));
        user.password = password.toString();
        user.temporaryPsw = 1;
        System.out.println("[backend] mail to " + user.email + ": your temporary password is " + user.password);
        return Json.obj("success", true);
    }

    /** getMembership reads "data" as the paid flag. */
    private Object membership(Backend.Request r) {
        r.me();
        return Json.obj("success", true, "data", false);
    }

    /** setMembership: no billing service can confirm the purchase token, so it stays unpaid. */
    private Object buy(Backend.Request r) {
        r.me();
        return Json.obj("success", false, "data", false, "message", "No purchase can be confirmed here.");
    }

    private Object remove(Backend.Request r) {
        backend.removeUser(r.me());
        return Json.obj("success", true);
    }
}

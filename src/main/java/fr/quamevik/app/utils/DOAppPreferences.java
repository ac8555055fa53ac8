/*
 * Wraps one private SharedPreferences file holding account details, boat details, anchoring and
 * alarm settings, map display options and a saved trace stored as JSON text. Each getter reads its
 * key with a fixed default, so a missing value cannot be told apart from a stored value equal to
 * that default. Each setter puts its value through one Editor created in the constructor and calls
 * commit straight away, so the write reaches disk before the setter returns. Instances opened on
 * the same file name within a process share the same underlying data.
 */
package fr.quamevik.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class DOAppPreferences {

    /**
     * Name of the preferences file on disk; changing it would start from an empty file and leave
     * every stored value behind.
     */
    private static final String APP_SHARED_PREFS = "fr.quamevik.app.res.xml.preferences";

    /**
     * The string values, not the constant names, are the keys stored on disk; renaming a value
     * loses what was saved under the old key.
     */
    private static final String APP_SHARED_PREFS_TOKEN = "token";
    private static final String APP_SHARED_PREFS_LOGIN = "login";
    private static final String APP_SHARED_PREFS_PWD = "password";
    private static final String APP_SHARED_PREFS_EMAIL = "email";
    private static final String APP_SHARED_PREFS_BIRTHDATE = "birthdate";
    private static final String APP_SHARED_PREFS_PHONE = "phone";
    /**
     * Despite the constant's name, the stored key is "company".
     */
    private static final String APP_SHARED_PREFS_CODE_COMPAGNIE = "company";
    private static final String APP_SHARED_PREFS_NOM = "nom";

    private static final String APP_SHARED_PREFS_NOM_BATEAU = "nom_bateau";
    private static final String APP_SHARED_PREFS_LONGUEUR = "longueur";
    private static final String APP_SHARED_PREFS_PORT = "port";
    private static final String APP_SHARED_PREFS_INVISIBLE = "invisible";
    private static final String APP_SHARED_PREFS_ACTIVITE = "activite";
    private static final String APP_SHARED_PREFS_TYPE_BATEAU = "type_bateau";
    private static final String APP_SHARED_PREFS_ID_BATEAU = "id_bateau";
    private static final String APP_SHARED_PREFS_SEX = "sex";


    /**
     * Keys from here on hold app state (ids, timestamps, alarm flags) rather than profile fields.
     */
    private static final String APP_SHARED_PREFS_ID_USER = "id_user";
    private static final String APP_SHARED_PREFS_TIMESTAMP_POSITION = "timestamp_position";
    private static final String APP_SHARED_PREFS_IS_SOS = "is_sos";
    private static final String APP_SHARED_PREFS_ID_FOND = "id_fond";
    private static final String APP_SHARED_PREFS_IS_ANCHOR = "is_anchor";
    private static final String APP_SHARED_PREFS_TIME_USED = "time_used";
    /**
     * This key and the one for the three-minute timestamp differ only by their suffix and hold
     * separate values.
     */
    private static final String APP_SHARED_PREFS_TIMESTAMP_ANCRAGE_AUTO = "timestamp_ancrage";
    private static final String APP_SHARED_PREFS_LANGUAGE = "language";
    private static final String APP_SHARED_PREFS_TIMESTAMP_ANCHOR_3_MIN = "timestamp_ancrage_3_min";

    /**
     * Anchoring and alarm settings; the int values default to 0 when never set.
     */
    private static final String APP_SHARED_PREFS_DISTANCE_DERAPAGE = "distance_derapage";
    private static final String APP_SHARED_PREFS_CAP_ANCRAGE = "cap_ancrage";
    private static final String APP_SHARED_PREFS_DISTANCE_ANCRAGE = "distance_ancrage";
    private static final String APP_SHARED_PREFS_IS_COLLISION = "is_collision";
    private static final String APP_SHARED_PREFS_IS_DERAPAGE = "is_derapage";
    private static final String APP_SHARED_PREFS_IS_EMMELAGE = "is_emmelage";
    private static final String APP_SHARED_PREFS_DISTANCE_COLLISION = "distance_collision";
    private static final String APP_SHARED_PREFS_TRACE = "trace";
    private static final String APP_SHARED_PREFS_FLECHE_PREDICTION = "fleche_prediction";

    /**
     * Map display flags; the prediction, trace and satellite flags default to true, unlike most
     * booleans here.
     */
    private static final String APP_SHARED_PREFS_TRACE_IS_AFFICHER = "trace_is_afficher";
    private static final String APP_SHARED_PREFS_PREDICTION = "prediction_afficher";
    private static final String APP_SHARED_PREFS_SATELLITE = "mode_satellite";
    private static final String APP_SHARED_PREFS_SECURITY = "security";


    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public DOAppPreferences(Context context)
    {
        appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // One Editor is reused by every setter. Because each setter commits right after its put,
        // no pending change is left on the editor between calls.
        prefsEditor = appSharedPrefs.edit();
    }

    /**
     * String getters return null when the key has never been written.
     */
    public String getToken () {return appSharedPrefs.getString(APP_SHARED_PREFS_TOKEN, null); }
    /**
     * commit writes synchronously on the calling thread; its boolean result is not returned to the
     * caller.
     */
    public void setToken (String token) { prefsEditor.putString(APP_SHARED_PREFS_TOKEN, token); prefsEditor.commit();}

    public String getLogin () {return appSharedPrefs.getString(APP_SHARED_PREFS_LOGIN, null); }
    public void setLogin (String login) { prefsEditor.putString(APP_SHARED_PREFS_LOGIN, login); prefsEditor.commit();}

    public String getPwd () {return appSharedPrefs.getString(APP_SHARED_PREFS_PWD, null); }
    public void setPwd (String pwd) { prefsEditor.putString(APP_SHARED_PREFS_PWD, pwd); prefsEditor.commit();}

    public String getEmail () {return appSharedPrefs.getString(APP_SHARED_PREFS_EMAIL, null); }
    public void setEmail (String email) { prefsEditor.putString(APP_SHARED_PREFS_EMAIL, email); prefsEditor.commit();}

    public String getBirthdate () {return appSharedPrefs.getString(APP_SHARED_PREFS_BIRTHDATE, null); }
    public void setBirthdate (String birthdate) { prefsEditor.putString(APP_SHARED_PREFS_BIRTHDATE, birthdate); prefsEditor.commit();}

    public String getPhone () {return appSharedPrefs.getString(APP_SHARED_PREFS_PHONE, null); }
    public void setPhone (String phone) { prefsEditor.putString(APP_SHARED_PREFS_PHONE, phone); prefsEditor.commit();}

    public String getCompany () {return appSharedPrefs.getString(APP_SHARED_PREFS_CODE_COMPAGNIE, null); }
    public void setCompany (String company) { prefsEditor.putString(APP_SHARED_PREFS_CODE_COMPAGNIE, company); prefsEditor.commit();}

    public String getNom () {return appSharedPrefs.getString(APP_SHARED_PREFS_NOM, null); }
    public void setNom (String nom) { prefsEditor.putString(APP_SHARED_PREFS_NOM, nom); prefsEditor.commit();}




    public String getNomBateau () {return appSharedPrefs.getString(APP_SHARED_PREFS_NOM_BATEAU, null); }
    public void setNomBateau (String nomBateau) { prefsEditor.putString(APP_SHARED_PREFS_NOM_BATEAU, nomBateau); prefsEditor.commit();}

    public String getLongueur () {return appSharedPrefs.getString(APP_SHARED_PREFS_LONGUEUR, null); }
    public void setLongueur (String longueur) { prefsEditor.putString(APP_SHARED_PREFS_LONGUEUR, longueur); prefsEditor.commit();}

    public String getPort () {return appSharedPrefs.getString(APP_SHARED_PREFS_PORT, null); }
    public void setPort (String port) { prefsEditor.putString(APP_SHARED_PREFS_PORT, port); prefsEditor.commit();}

    /**
     * Boolean getters in this group default to false when unset.
     */
    public boolean isInvisible () {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_INVISIBLE, false); }
    public void setInvisible (boolean invisible) { prefsEditor.putBoolean(APP_SHARED_PREFS_INVISIBLE, invisible); prefsEditor.commit();}

    /**
     * These int getters default to 1, so an unset activity, boat type, boat id or sex reads the
     * same as a stored 1.
     */
    public int getActivite () {return appSharedPrefs.getInt(APP_SHARED_PREFS_ACTIVITE, 1); }
    public void setActivite (int activite) { prefsEditor.putInt(APP_SHARED_PREFS_ACTIVITE, activite); prefsEditor.commit();}

    public int getTypeBateau () {return appSharedPrefs.getInt(APP_SHARED_PREFS_TYPE_BATEAU, 1); }
    public void setTypeBateau (int typeBateau) { prefsEditor.putInt(APP_SHARED_PREFS_TYPE_BATEAU, typeBateau); prefsEditor.commit();}

    public int getIdBateau () {return appSharedPrefs.getInt(APP_SHARED_PREFS_ID_BATEAU, 1); }
    public void setIdBateau (int idBateau) { prefsEditor.putInt(APP_SHARED_PREFS_ID_BATEAU, idBateau); prefsEditor.commit();}

    public int getSex () {return appSharedPrefs.getInt(APP_SHARED_PREFS_SEX, 1); }
    public void setSex (int sex) { prefsEditor.putInt(APP_SHARED_PREFS_SEX, sex); prefsEditor.commit();}










    /**
     * The user id also defaults to 1 when never set.
     */
    public int getIdUser () {return appSharedPrefs.getInt(APP_SHARED_PREFS_ID_USER, 1); }
    public void setIdUser (int id) { prefsEditor.putInt(APP_SHARED_PREFS_ID_USER, id); prefsEditor.commit();}

    /**
     * Timestamps are stored as int; a never-set timestamp reads 0.
     */
    public int getTimestampPosition () {return appSharedPrefs.getInt(APP_SHARED_PREFS_TIMESTAMP_POSITION, 0); }
    public void setTimestampPosition (int timestamp) { prefsEditor.putInt(APP_SHARED_PREFS_TIMESTAMP_POSITION, timestamp); prefsEditor.commit();}

    /**
     * The background id defaults to 4, unlike the other ints.
     */
    public int getFond () {return appSharedPrefs.getInt(APP_SHARED_PREFS_ID_FOND, 4); }
    public void setFond (int fond) { prefsEditor.putInt(APP_SHARED_PREFS_ID_FOND, fond); prefsEditor.commit();}


    public boolean isAnchor () {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_IS_ANCHOR, false); }
    public void setAnchor (boolean is_anchor) { prefsEditor.putBoolean(APP_SHARED_PREFS_IS_ANCHOR, is_anchor); prefsEditor.commit();}

    public boolean isSOS () {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_IS_SOS, false); }
    public void setSOS (boolean is_sos) { prefsEditor.putBoolean(APP_SHARED_PREFS_IS_SOS, is_sos); prefsEditor.commit();}

    /**
     * Getter for time_used; unlike the others it has no get prefix, and it defaults to 0.
     */
    public int timeUsed () {return appSharedPrefs.getInt(APP_SHARED_PREFS_TIME_USED, 0); }
    public void setTimeUsed (int time_used) { prefsEditor.putInt(APP_SHARED_PREFS_TIME_USED, time_used); prefsEditor.commit();}

    public int getTimestampAncrage () {return appSharedPrefs.getInt(APP_SHARED_PREFS_TIMESTAMP_ANCRAGE_AUTO, 0); }
    public void setTimestampAncrage (int timestamp) { prefsEditor.putInt(APP_SHARED_PREFS_TIMESTAMP_ANCRAGE_AUTO, timestamp); prefsEditor.commit();}

    /**
     * Reads or writes any caller-chosen key in the same file. A key equal to one of the constants
     * above reaches that entry, and getString on a key stored as an int or a boolean throws
     * ClassCastException.
     */
    public String getVariable(String var) {return appSharedPrefs.getString(var, null);}
    public void saveVariable(String var, String value) {prefsEditor.putString(var, value); prefsEditor.commit();}

    /**
     * Returns null until saveLanguage has been called.
     */
    public String language() {return appSharedPrefs.getString(APP_SHARED_PREFS_LANGUAGE, null);}
    public void saveLanguage(String var) {prefsEditor.putString(APP_SHARED_PREFS_LANGUAGE, var); prefsEditor.commit();}

    public int getTimestampAncrage3Min () {return appSharedPrefs.getInt(APP_SHARED_PREFS_TIMESTAMP_ANCHOR_3_MIN, 0); }
    public void setTimestampAncrage3Min (int timestamp) { prefsEditor.putInt(APP_SHARED_PREFS_TIMESTAMP_ANCHOR_3_MIN, timestamp); prefsEditor.commit();}



    public int getDistanceDerapage () {return appSharedPrefs.getInt(APP_SHARED_PREFS_DISTANCE_DERAPAGE, 0); }
    public void setDistanceDerapage (int distance) { prefsEditor.putInt(APP_SHARED_PREFS_DISTANCE_DERAPAGE, distance); prefsEditor.commit();}

    public int getCapAncrage () {return appSharedPrefs.getInt(APP_SHARED_PREFS_CAP_ANCRAGE, 0); }
    public void setCapAncrage (int cap) { prefsEditor.putInt(APP_SHARED_PREFS_CAP_ANCRAGE, cap); prefsEditor.commit();}

    public int getDistanceAncrage () {return appSharedPrefs.getInt(APP_SHARED_PREFS_DISTANCE_ANCRAGE, 0); }
    public void setDistanceAncrage (int distance) { prefsEditor.putInt(APP_SHARED_PREFS_DISTANCE_ANCRAGE, distance); prefsEditor.commit();}

    public int getDistanceCollision () {return appSharedPrefs.getInt(APP_SHARED_PREFS_DISTANCE_COLLISION, 0); }
    public void setDistanceCollision (int distance) { prefsEditor.putInt(APP_SHARED_PREFS_DISTANCE_COLLISION, distance); prefsEditor.commit();}

    public boolean isCollision () {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_IS_COLLISION, false); }
    public void setCollision (boolean is_collision) { prefsEditor.putBoolean(APP_SHARED_PREFS_IS_COLLISION, is_collision); prefsEditor.commit();}

    public boolean isDerapage () {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_IS_DERAPAGE, false); }
    public void setDerapage (boolean is_derapage) { prefsEditor.putBoolean(APP_SHARED_PREFS_IS_DERAPAGE, is_derapage); prefsEditor.commit();}

    public boolean isEmmelage () {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_IS_EMMELAGE, false); }
    public void setEmmelage (boolean is_emmelage) { prefsEditor.putBoolean(APP_SHARED_PREFS_IS_EMMELAGE, is_emmelage); prefsEditor.commit();}

    /**
     * When no trace is stored, the default "" makes the JSONObject constructor throw
     * JSONException. That case, like corrupt stored text, returns null instead of an empty object.
     */
    public JSONObject trace() {
        try {
            return new JSONObject(appSharedPrefs.getString(APP_SHARED_PREFS_TRACE, ""));
        } catch (JSONException e) {
            return null;
        }
    }
    /**
     * Stores the JSON as its text form; trace must not be null, since toString is called on it.
     */
    public void saveTrace(JSONObject trace) {prefsEditor.putString(APP_SHARED_PREFS_TRACE, trace.toString()); prefsEditor.commit();}
    public boolean isTraceAfficher() {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_TRACE_IS_AFFICHER, true);}
    public void setTraceAfficher(boolean trace_afficher) { prefsEditor.putBoolean(APP_SHARED_PREFS_TRACE_IS_AFFICHER, trace_afficher); prefsEditor.commit();}

    /**
     * The prediction arrow value defaults to 30 when never set.
     */
    public int getFlechePrediction() {return appSharedPrefs.getInt(APP_SHARED_PREFS_FLECHE_PREDICTION, 30);}
    public void setFlechePrediction(int fleche) { prefsEditor.putInt(APP_SHARED_PREFS_FLECHE_PREDICTION, fleche); prefsEditor.commit();}


    public boolean isPredictionAfficher() {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_PREDICTION, true);}
    public void setPredictionAfficher(boolean prediction_afficher) { prefsEditor.putBoolean(APP_SHARED_PREFS_PREDICTION, prediction_afficher); prefsEditor.commit();}


    /**
     * Satellite map mode is on by default.
     */
    public boolean isSatellite() {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_SATELLITE, true);}
    public void setSatellite(boolean satellite) { prefsEditor.putBoolean(APP_SHARED_PREFS_SATELLITE, satellite); prefsEditor.commit();}

    /**
     * Security mode is off by default.
     */
    public boolean isSecurity() {return appSharedPrefs.getBoolean(APP_SHARED_PREFS_SECURITY, false);}
    public void setSecurity(boolean security) { prefsEditor.putBoolean(APP_SHARED_PREFS_SECURITY, security); prefsEditor.commit();}



    // Application preferences
    private SharedPreferences appSharedPrefs;
    /**
     * Both fields are set once in the constructor and never reassigned.
     */
    private SharedPreferences.Editor prefsEditor;
}

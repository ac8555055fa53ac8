/*
 * Holds one vessel record read from a JSON object with upper-case keys, plus a derived category
 * code. The JSON constructor copies each key into its field and then maps the numeric type to
 * codeQuamevik through a fixed table. setType applies the same table, so type and code stay
 * consistent when the object is built through setters. All other setters only store their values.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOASIBoat {
    private String mmsi;
    private String time;
    private double longitude;
    private double latitude;
    private double cog;
    private double sog;
    private int heading;
    private int rot;
    private int navstat;
    private String imo;
    private String name;
    private String callsign;
    private int type;
    private int a;
    private int b;
    private int c;
    private int d;
    private double draught;
    private String dest;
    private String eta;
    /**
     * Category code as a string from "0" to "10", with no "1"-free gaps in the table: both the
     * constructor and setType always assign it.
     */
    private String codeQuamevik;

    /**
     * Each key is read in its own try, so a missing or mistyped key leaves only that field at its
     * default: null for strings, 0 for numbers. The rest are still filled. The object is always
     * built and no error reaches the caller.
     */
    public DOASIBoat(JSONObject item, Context context) {
        try {
            this.mmsi = item.getString("MMSI");
        } catch (JSONException ignored) {
        }
        try {
            this.time = item.getString("TIME");
        } catch (JSONException ignored) {
        }
        try {
            this.longitude = item.getDouble("LONGITUDE");
        } catch (JSONException ignored) {
        }
        try {
            this.latitude = item.getDouble("LATITUDE");
        } catch (JSONException ignored) {
        }
        try {
            this.cog = item.getDouble("COG");
        } catch (JSONException ignored) {
        }
        try {
            this.sog = item.getDouble("SOG");
        } catch (JSONException ignored) {
        }
        try {
            this.heading = item.getInt("HEADING");
        } catch (JSONException ignored) {
        }
        try {
            this.rot = item.getInt("ROT");
        } catch (JSONException ignored) {
        }
        try {
            this.navstat = item.getInt("NAVSTAT");
        } catch (JSONException ignored) {
        }
        try {
            this.imo = item.getString("IMO");
        } catch (JSONException ignored) {
        }
        try {
            this.name = item.getString("NAME");
        } catch (JSONException ignored) {
        }
        try {
            this.callsign = item.getString("CALLSIGN");
        } catch (JSONException ignored) {
        }
        try {
            // A missing TYPE leaves type at 0, so codeQuamevik becomes "0".
            this.type = item.getInt("TYPE");
        } catch (JSONException ignored) {
        }
        try {
            this.a = item.getInt("A");
        } catch (JSONException ignored) {
        }
        try {
            this.b = item.getInt("B");
        } catch (JSONException ignored) {
        }
        try {
            this.c = item.getInt("C");
        } catch (JSONException ignored) {
        }
        try {
            this.d = item.getInt("D");
        } catch (JSONException ignored) {
        }
        try {
            this.draught = item.getDouble("DRAUGHT");
        } catch (JSONException ignored) {
        }
        try {
            this.dest = item.getString("DEST");
        } catch (JSONException ignored) {
        }
        try {
            this.eta = item.getString("ETA");
        } catch (JSONException ignored) {
        }

        // Branch order matters. For example, 52 and 55 are caught by the early single-value
        // branches, giving "4" and "7", before the range branch further down could give "1".
        this.codeQuamevik = "0";
        if (type == 0) {
            this.codeQuamevik = "0";
        } else if (type < 30) {
            this.codeQuamevik = "1";
        } else if (type == 30) {
            this.codeQuamevik = "3";
        } else if (type == 31 || type == 32 || type == 52) {
            this.codeQuamevik = "4";
        } else if (type == 33 || type == 34) {
            this.codeQuamevik = "5";
        } else if (type == 35 || type == 55) {
            this.codeQuamevik = "7";
        } else if (type == 36 || type == 37) {
            this.codeQuamevik = "2";
        } else if ((type > 37 && type < 50) || type == 51 || type == 53  || type == 54 || (type > 55 && type < 60)) {
            this.codeQuamevik = "1";
        } else if (type == 50) {
            this.codeQuamevik = "6";
        } else if (type > 59 && type < 70) {
            this.codeQuamevik = "8";
        } else if (type > 69 && type < 80) {
            this.codeQuamevik = "9";
        } else if (type > 79 && type < 90) {
            this.codeQuamevik = "10";
        } else if (type > 89) {
            this.codeQuamevik = "1";
        }
    }

    /**
     * With this constructor, codeQuamevik stays null until setType or setCodeQuamevik is called.
     */
    public DOASIBoat() { }

    public int getA() {
        return a;
    }

    public int getB() {
        return b;
    }

    public int getC() {
        return c;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getCodeQuamevik() {
        return codeQuamevik;
    }

    public double getCog() {
        return cog;
    }

    public int getD() {
        return d;
    }

    public String getDest() {
        return dest;
    }

    public double getDraught() {
        return draught;
    }

    public String getEta() {
        return eta;
    }

    public int getHeading() {
        return heading;
    }

    public String getImo() {
        return imo;
    }

    /**
     * 0.0 when LATITUDE was missing, which cannot be told apart from a real zero.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMmsi() {
        return mmsi;
    }

    public String getName() {
        return name;
    }

    public int getNavstat() {
        return navstat;
    }

    public int getRot() {
        return rot;
    }

    public double getSog() {
        return sog;
    }

    public String getTime() {
        return time;
    }

    /**
     * The raw numeric type. With the JSON constructor it is 0 when TYPE was missing or not an int.
     */
    public int getType() {
        return type;
    }

    public void setA(int a) {
        this.a = a;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public void setCodeQuamevik(String codeQuamevik) {
        this.codeQuamevik = codeQuamevik;
    }

    public void setCog(double cog) {
        this.cog = cog;
    }

    public void setD(int d) {
        this.d = d;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public void setDraught(double draught) {
        this.draught = draught;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public void setImo(String imo) {
        this.imo = imo;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMmsi(String mmsi) {
        this.mmsi = mmsi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNavstat(int navstat) {
        this.navstat = navstat;
    }

    public void setRot(int rot) {
        this.rot = rot;
    }

    public void setSog(double sog) {
        this.sog = sog;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * This recomputes codeQuamevik from the new type and drops any value set through setCodeQuamevik.
     * For example, setType(65) gives "8". To force another code, call setCodeQuamevik after this.
     */
    public void setType(int type) {
        // The table here must match the constructor's. A change to one needs the same change to
        // the other, or the same type will give different codes depending on how the object was
        // built.
        this.codeQuamevik = "0";
        if (type == 0) {
            this.codeQuamevik = "0";
        } else if (type < 30) {
            this.codeQuamevik = "1";
        } else if (type == 30) {
            this.codeQuamevik = "3";
        } else if (type == 31 || type == 32 || type == 52) {
            this.codeQuamevik = "4";
        } else if (type == 33 || type == 34) {
            this.codeQuamevik = "5";
        } else if (type == 35 || type == 55) {
            this.codeQuamevik = "7";
        } else if (type == 36 || type == 37) {
            this.codeQuamevik = "2";
        } else if ((type > 37 && type < 50) || type == 51  || type == 53  || type == 54 || (type > 55 && type < 60)) {
            this.codeQuamevik = "1";
        } else if (type == 50) {
            this.codeQuamevik = "6";
        } else if (type > 59 && type < 70) {
            this.codeQuamevik = "8";
        } else if (type > 69 && type < 80) {
            this.codeQuamevik = "9";
        } else if (type > 79 && type < 90) {
            this.codeQuamevik = "10";
        } else if (type > 89) {
            this.codeQuamevik = "1";
        }
        // The field is stored only after the code is derived. The table reads the parameter, so
        // the old field value plays no part.
        this.type = type;
    }
}

/*
 * Holds one boat position record built from a server JSON object. It combines boat data, the owner
 * from a nested "user" object, a ground id from "anchorage" and an optional "sos" alert. The JSON
 * constructor reads each key on its own, so an absent or mistyped key leaves that field at its
 * Java default of 0, 0.0 or null. The exception is security, which falls back to -1. Setters let
 * callers fill or change any field afterwards, and friend is set only that way.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOBoat {
	private double latitude;
	private double longitude;
    private double speed;
    private int cap;

	private int idBateau;
	private String nomBateau;
	private String longueur;
	private int idType;
	private String port;
	private String date;
    private int friend;
	
    private int idUtilisateur;
	private String nomUtilisateur;
    private int niveau;
    private int idActivite;

	private int idFond;

	private int idSos;
	private String message;
	private String createdAt;

    private int security;
    
    /**
     * Leaves every field at its Java default, security included, which is then 0 rather than the
     * -1 the JSON constructor uses when the key is missing.
     */
    public DOBoat() {
		super();
	}
    
    public DOBoat(JSONObject jsonObject, Context context) {
    	super();
    	
    	// Each read sits in its own try block so one missing key cannot abort the rest; the empty
    	// catch keeps the default silently.
    	try {
			idBateau = jsonObject.getInt("id");
		} catch (JSONException e) {
		}
    	try {
			latitude = jsonObject.getDouble("lat");
		} catch (JSONException e) {
		}
        try {
            speed = jsonObject.getDouble("speed");
        } catch (JSONException e) {
        }
    	try {
			longitude = jsonObject.getDouble("longi");
		} catch (JSONException e) {
		}
    	try {
			nomBateau = jsonObject.getString("nom");
		} catch (JSONException e) {
		}
    	try {
			longueur = jsonObject.getString("longueur");
		} catch (JSONException e) {
		}
    	try {
			port = jsonObject.getString("port");
		} catch (JSONException e) {
		}
    	try {
			date = jsonObject .getString("datepos");
		} catch (JSONException e) {
		}
    	try {
			idType = jsonObject.getInt("idTypeBateau");
		} catch (JSONException e) {
		}
    	// The nested "user" object is looked up again for each of its four fields; if it is
    	// absent, idUtilisateur, nomUtilisateur, niveau and idActivite all stay 0 or null.
    	try {
			idUtilisateur = jsonObject.getJSONObject("user").getInt("id");
		} catch (JSONException e) {
		}

        try {
            cap = jsonObject.getInt("cap");
        } catch (JSONException e) {
        }
    	try {
			nomUtilisateur = jsonObject.getJSONObject("user").getString("nom");
		} catch (JSONException e) {
		}

        try {
            niveau = jsonObject.getJSONObject("user").getInt("idNiveau");
        } catch (JSONException e) {
        }

        try {
            idActivite = jsonObject.getJSONObject("user").getInt("idActivite");
        } catch (JSONException e) {
        }

		try {
			idFond = jsonObject.getJSONObject("anchorage").getInt("idFond");
		} catch (JSONException e) {
		}

		// The same pattern applies to "sos": without that object idSos stays 0 and message and
		// createdAt stay null, so a boat with no alert yields idSos 0.
		try {
			idSos = jsonObject.getJSONObject("sos").getInt("id");
		} catch (JSONException e) {
		}

		try {
			message = jsonObject.getJSONObject("sos").getString("message");
		} catch (JSONException e) {
		}

		try {
			createdAt = jsonObject.getJSONObject("sos").getString("createdat");
		} catch (JSONException e) {
		}
		try {
			security = jsonObject.getInt("security");
		} catch (JSONException e) {
			// Unlike every other field, a missing or non-integer security key is marked with -1,
			// so it can be told apart from a real 0.
			security = -1;
		}
    }

	public int getCap() {
		return cap;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public int getIdFond() {
		return idFond;
	}

	public int getIdActivite() {
		return idActivite;
	}

	public int getIdBateau() {
		return idBateau;
	}

	public int getIdSos() {
		return idSos;
	}

	public int getIdType() {
		return idType;
	}

	public int getIdUtilisateur() {
		return idUtilisateur;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getDate() {
		return date;
	}

	public String getLongueur() {
		return longueur;
	}

	public String getMessage() {
		return message;
	}

	public String getNomBateau() {
		return nomBateau;
	}

	public String getNomUtilisateur() {
		return nomUtilisateur;
	}

	public String getPort() {
		return port;
	}

	public int getNiveau() {
		return niveau;
	}

	public int getSecurity() {
		return security;
	}

	public double getSpeed() {
		return speed;
	}

	public void setCap(int cap) {
		this.cap = cap;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public void setIdFond(int idFond) {
		this.idFond = idFond;
	}
	public void setIdActivite(int idActivite) {
		this.idActivite = idActivite;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setIdBateau(int idBateau) {
		this.idBateau = idBateau;
	}
	public void setIdSos(int idSos) {
		this.idSos = idSos;
	}

	public void setIdType(int idType) {
		this.idType = idType;
	}
	public void setIdUtilisateur(int idUtilisateur) {
		this.idUtilisateur = idUtilisateur;
	}

	public void setDate(String date) {
		this.date = date;
	}
	public void setLongueur(String longueur) {
		this.longueur = longueur;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNomBateau(String nomBateau) {
		this.nomBateau = nomBateau;
	}

	public void setNomUtilisateur(String nomUtilisateur) {
		this.nomUtilisateur = nomUtilisateur;
	}
	public void setNiveau(int niveau) {
		this.niveau = niveau;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * Returns the int friend flag rather than a boolean despite the is prefix; it is 0 until
	 * setFriend is called.
	 */
	public int isFriend() {
		return friend;
	}

	public void setFriend(int friend) {
		this.friend = friend;
	}
}

/*
 * Holds one friend entry built from a server JSON object. It carries identity fields, level,
 * visibility and a receiver value, plus the friend's position and boat type from a nested "boat"
 * object. Every key is read in its own try block that prints the stack trace on failure and leaves
 * the default, so partial JSON still yields an object.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOFriend {
	private int idFriend;
	private String login;
	private String email;
	private String nom;
	private int idNiveau;
	private boolean visible;

	private int receiver;

	/**
	 * The position fields are filled only from the nested boat object, never from top-level keys.
	 */
	private double latitude;
	private double longitude;
	private int idTypeBateau;

	/**
	 * Leaves every field at its default; values are then set through setters.
	 */
	public 	DOFriend(){
		super();
	}

	public DOFriend(JSONObject jsonObject, Context context){
		super();
		try {
			idFriend = jsonObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			login = jsonObject.getString("login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			email = jsonObject.getString("email");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			nom = jsonObject.getString("nom");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			idNiveau = jsonObject.getInt("idNiveau");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing key leaves visible false, the same as a friend who is not visible.
		try {
			visible = jsonObject.getBoolean("visible");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			receiver = jsonObject.getInt("receiver");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// bateauJson stays null when "boat" is missing or not an object, and the null check then
		// skips all three boat fields, so latitude, longitude and idTypeBateau remain 0.0, 0.0 and
		// 0.
		JSONObject bateauJson =null;
		try {
			bateauJson= jsonObject.getJSONObject("boat");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(bateauJson!=null){
			try {
				latitude= bateauJson.getDouble("lat");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				longitude = bateauJson.getDouble("longi");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				idTypeBateau= bateauJson.getInt("idTypeBateau");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getEmail() {
		return email;
	}

	public int getIdFriend() {
		return idFriend;
	}

	public int getIdNiveau() {
		return idNiveau;
	}

	public int getIdTypeBateau() {
		return idTypeBateau;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getLogin() {
		return login;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getNom() {
		return nom;
	}

	public int getReceiver() {
		return receiver;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIdFriend(int idFriend) {
		this.idFriend = idFriend;
	}

	public void setIdNiveau(int idNiveau) {
		this.idNiveau = idNiveau;
	}

	public void setIdTypeBateau(int idTypeBateau) {
		this.idTypeBateau = idTypeBateau;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}

package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager or welcome message of the community screen. Dates are "yyyy-MM-dd HH:mm:ss"; a null
 * createdAt hides the date line.
 */
public class DOMessageManager {
	private int idMessage;
	private String title;
	private String message;
	private String createdAt;
	private String expireAt;

	/**
	 * Leaves every field at its default, so both dates are null.
	 */
	public DOMessageManager(){
		super();
	}

	/**
	 * Each key is read on its own. A failure prints the stack trace and leaves that field at its
	 * default. The context argument is not read here.
	 */
	public DOMessageManager(JSONObject jsonObject, Context context){
		super();
		try {
			idMessage = jsonObject.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			title = jsonObject.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			createdAt = jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			expireAt = jsonObject.getString("expire_at");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getExpireAt() {
		return expireAt;
	}

	public int getIdMessage() {
		return idMessage;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public void setIdMessage(int idMessage) {
		this.idMessage = idMessage;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation. The date is "yyyy-MM-dd HH:mm:ss".
 */
public class DOMessage {
	private int idMessage;
	private int idSender;
	private String message;
	private String date;

	/**
	 * Used for a message shown locally before the server answers; idMessage stays 0.
	 */
	public DOMessage(){
		super();
	}

	/**
	 * Each key is read on its own. A failure prints the stack trace and leaves that field at its
	 * default. The context argument is not read here.
	 */
	public DOMessage(JSONObject jsonObject, Context context){
		super();
		try {
			idMessage = jsonObject.getInt("message_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			idSender = jsonObject.getInt("sender_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			date = jsonObject.getString("message_date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getDate() {
		return date;
	}

	public int getIdMessage() {
		return idMessage;
	}

	public int getIdSender() {
		return idSender;
	}

	public String getMessage() {
		return message;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setIdSender(int idSender) {
		this.idSender = idSender;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

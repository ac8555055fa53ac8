/*
 * Holds one conversation summary built from a server JSON object. It carries the other
 * participant, unread count, friend flag, boat type, conversation type and optional company
 * fields. Each key is read in its own try block, so a missing or mistyped key leaves that field at
 * its default and prints the stack trace while the remaining keys are still read. There is no
 * no-argument constructor, so instances come from JSON and are then adjustable through setters.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOConversation {
	private int idConversation;
	private String date;
	private String title;
	private String participant;
    private int participantID;
    private int nbNotRead;
    private int friend;
    private int idTypeBateau;
    private String conversationType;
    private String companyName;
    private int companyId;

	/**
	 * title and participant are both filled from "user_login", so right after construction they
	 * hold the same string; changing one through its setter does not change the other.
	 */
	public 	DOConversation(JSONObject jsonObject, Context context){
		super();
		try {
			idConversation = jsonObject.getInt("conversation_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			title = jsonObject.getString("user_login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
            date = jsonObject.getString("conversation_date");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			participant = jsonObject.getString("user_login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        try {
            participantID = jsonObject.getInt("user_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // nbNotRead stays 0 when the key is absent, which reads the same as a conversation with
        // nothing unread.
        try {
            nbNotRead = jsonObject.getInt("nbNotRead");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // friend is kept as an int, as in DOBoat, rather than a boolean.
            friend = jsonObject.getInt("friend");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            idTypeBateau = jsonObject.getInt("idTypeBateau");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            conversationType = jsonObject.getString("conversation_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // companyName stays null and companyId stays 0 when the JSON carries no company fields.
        try {
            companyName = jsonObject.getString("company_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            companyId = jsonObject.getInt("company_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	public int getCompanyId() {
		return companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getConversationType() {
		return conversationType;
	}

	public String getDate() {
		return date;
	}

	public int getFriend() {
		return friend;
	}

	public int getIdConversation() {
		return idConversation;
	}

	public int getIdTypeBateau() {
		return idTypeBateau;
	}

	public int getNbNotRead() {
		return nbNotRead;
	}

	public String getParticipant() {
		return participant;
	}

	public int getParticipantID() {
		return participantID;
	}

	public String getTitle() {
		return title;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setConversationType(String conversationType) {
		this.conversationType = conversationType;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFriend(int friend) {
		this.friend = friend;
	}

	public void setIdConversation(int idConversation) {
		this.idConversation = idConversation;
	}

	public void setIdTypeBateau(int idTypeBateau) {
		this.idTypeBateau = idTypeBateau;
	}

	public void setNbNotRead(int nbNotRead) {
		this.nbNotRead = nbNotRead;
	}

	public void setParticipant(String participant) {
		this.participant = participant;
	}

	public void setParticipantID(int participantID) {
		this.participantID = participantID;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

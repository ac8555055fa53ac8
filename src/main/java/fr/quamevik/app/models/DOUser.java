/*
 * Holds a user's id, login and friend value read from a JSON object. Failures on "id" or "login"
 * are ignored silently, leaving 0 or null.
 */
package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DOUser {
    private int idUser;
    private String login;
    private int friend;
    public DOUser(JSONObject object, Context context){
        try{
            this.idUser = object.getInt("id");
        }catch (JSONException e){

        }

        try{
            this.login = object.getString("login");
        }catch (JSONException e){

        }

        try{
            this.friend = object.getInt("friend");
        }catch (JSONException e){
            // Marks a missing or unreadable "friend" key, so a user object without friend data
            // reports -1 rather than the int default 0.
            this.friend = -1;
        }
    }

    public int getFriend() {
        return friend;
    }

    public int getIdUser() {
        return idUser;
    }

    public String getLogin() {
        return login;
    }

    public void setFriend(int friend) {
        this.friend = friend;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}

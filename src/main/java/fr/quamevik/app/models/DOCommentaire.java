package fr.quamevik.app.models;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a spot. The date is "yyyy-MM-dd HH:mm:ss".
 */
public class DOCommentaire {
    private int idCommentaire;
    private int idUser;
    private String pseudo;
    private String texte;
    private String date;

    /**
     * Each key is read on its own. A failure prints the stack trace and leaves that field at its
     * default. The context argument is not read here.
     */
    public DOCommentaire(JSONObject object, Context context){
        try{
            this.idCommentaire = object.getInt("id");
        }catch (JSONException e){
            e.printStackTrace();
        }
        try{
            this.idUser = object.getInt("idUtilisateur");
        }catch (JSONException e){
            e.printStackTrace();
        }
        try{
            this.pseudo = object.getString("login");
        }catch (JSONException e){
            e.printStackTrace();
        }
        try{
            this.texte = object.getString("message");
        }catch (JSONException e){
            e.printStackTrace();
        }
        try{
            this.date = object.getString("dateCreation");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getDate() {
        return date;
    }

    public int getIdCommentaire() {
        return idCommentaire;
    }

    public int getIdUser() {
        return idUser;
    }

    public String getPseudo() {
        return pseudo;
    }

    public String getTexte() {
        return texte;
    }
}

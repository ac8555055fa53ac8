/*
 * Carries the outcome of one web service call: a success flag, the raw response and numeric code,
 * an error code with the field it concerns, a message for a user popup, and the parsed JSON as an
 * array, an object and a pagination object. Callers such as DOAbonnementFragment read isSuccess
 * first, then either getResultDict or getCodeErreur with getChamp.
 */
package fr.quamevik.app.fluxmodels;

import org.json.JSONArray;
import org.json.JSONObject;

public class DOResultFlux {

    /**
     * Defaults to false, so an instance whose flag was never set reads as a failure.
     */
    private boolean success;
    /**
     * codeErreur and champ are both nullable; DOAbonnementFragment picks its error text from the
     * pair.
     */
    private String reponse, codeErreur, messagePopupUser, champ;
    private int reponseCode;
    private JSONArray resultsArray;
    private JSONObject resultDict, paginationDict;

    public String getChamp() {
        return champ;
    }

    public String getCodeErreur() {
        return codeErreur;
    }

    public String getMessagePopupUser() {
        return messagePopupUser;
    }

    public JSONObject getPaginationDict() {
        return paginationDict;
    }

    public String getReponse() {
        return reponse;
    }

    public int getReponseCode() {
        return reponseCode;
    }

    public JSONObject getResultDict() {
        return resultDict;
    }

    public JSONArray getResultsArray() {
        return resultsArray;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setChamp(String champ) {
        this.champ = champ;
    }

    public void setCodeErreur(String codeErreur) {
        this.codeErreur = codeErreur;
    }

    public void setMessagePopupUser(String messagePopupUser) {
        this.messagePopupUser = messagePopupUser;
    }

    public void setPaginationDict(JSONObject paginationDict) {
        this.paginationDict = paginationDict;
    }

    public void setReponse(String reponse) {
        this.reponse = reponse;
    }

    public void setReponseCode(int reponseCode) {
        this.reponseCode = reponseCode;
    }

    public void setResultDict(JSONObject resultDict) {
        this.resultDict = resultDict;
    }

    public void setResultsArray(JSONArray resultsArray) {
        this.resultsArray = resultsArray;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

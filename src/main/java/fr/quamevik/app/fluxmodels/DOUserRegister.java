/*
 * Holds sign-up values as plain fields, with one getter and one setter for each field. Nothing is
 * validated, parsed or converted here. Every field starts unset: the strings and the date are null
 * and the two ids are 0 until a setter is called.
 */
package fr.quamevik.app.fluxmodels;

import java.util.Date;

/**
 * Sign-up values gathered over the registration screens and posted by userRegister. nom,
 * nomBateau, longueurBateau and nomPort must not be null when posted; an empty string leaves them
 * out.
 */
public class DOUserRegister {

    /**
     * longueurBateau is kept as text rather than as a number, and this class never parses it.
     */
    private String login, password, email, nom, nomBateau, longueurBateau, nomPort, codeCompany;
    /**
     * Sent as "yyyy-MM-dd"; left out when null.
     */
    private Date dateNaissance;
    /**
     * Both ids stay 0 when no setter is called. Nothing here checks that they match a real boat
     * type or activity.
     */
    private int idTypeBateau, idActivite;

    public String getCodeCompany() {
        return codeCompany;
    }

    public Date getDateNaissance() {
        return dateNaissance;
    }

    public String getEmail() {
        return email;
    }

    public int getIdActivite() {
        return idActivite;
    }

    public int getIdTypeBateau() {
        return idTypeBateau;
    }

    public String getLogin() {
        return login;
    }

    public String getLongueurBateau() {
        return longueurBateau;
    }

    public String getNom() {
        return nom;
    }

    public String getNomBateau() {
        return nomBateau;
    }

    public String getNomPort() {
        return nomPort;
    }

    public String getPassword() {
        return password;
    }

    public void setCodeCompany(String codeCompany) {
        this.codeCompany = codeCompany;
    }

    /**
     * The Date is stored by reference: changing the passed object later also changes the value
     * held here and the one getDateNaissance returns.
     */
    public void setDateNaissance(Date dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdActivite(int idActivite) {
        this.idActivite = idActivite;
    }

    public void setIdTypeBateau(int idTypeBateau) {
        this.idTypeBateau = idTypeBateau;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setLongueurBateau(String longueurBateau) {
        this.longueurBateau = longueurBateau;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setNomBateau(String nomBateau) {
        this.nomBateau = nomBateau;
    }

    public void setNomPort(String nomPort) {
        this.nomPort = nomPort;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

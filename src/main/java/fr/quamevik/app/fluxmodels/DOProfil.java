/*
 * Mutable holder for a user profile: text fields for contact, port, boat name, company code, phone
 * and birthdate, integer codes for activity, boat type, boat id and sex, a length kept as text,
 * and an invisible flag. It has accessors only; until a setter runs, strings read as null, ints as
 * 0 and the flag as false.
 */
package fr.quamevik.app.fluxmodels;

public class DOProfil {

    /**
     * birthdate is plain text; no date format is checked or parsed here.
     */
    private String email, nom, port, nomBateau, codeCompany, phone, birthdate;
    /**
     * 0 is both the default and a value a setter can store, so an unset int field can't be told
     * apart from one set to 0.
     */
    private int idActivite, typeBateau, idBateau, sex;
    /**
     * Length is held as a String, so no number parsing or range check happens in this class.
     */
    private String longueur;
    private boolean invisible;

    public String getBirthdate() {
        return birthdate;
    }

    public String getCodeCompany() {
        return codeCompany;
    }

    public String getEmail() {
        return email;
    }

    public int getIdActivite() {
        return idActivite;
    }

    public int getIdBateau() {
        return idBateau;
    }

    public String getLongueur() {
        return longueur;
    }

    public String getNom() {
        return nom;
    }

    public String getNomBateau() {
        return nomBateau;
    }

    public String getPhone() {
        return phone;
    }

    public String getPort() {
        return port;
    }

    public int getSex() {
        return sex;
    }

    public int getTypeBateau() {
        return typeBateau;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public void setCodeCompany(String codeCompany) {
        this.codeCompany = codeCompany;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdActivite(int idActivite) {
        this.idActivite = idActivite;
    }

    public void setIdBateau(int idBateau) {
        this.idBateau = idBateau;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setLongueur(String longueur) {
        this.longueur = longueur;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setNomBateau(String nomBateau) {
        this.nomBateau = nomBateau;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setTypeBateau(int typeBateau) {
        this.typeBateau = typeBateau;
    }
}

package fr.quamevik.app.models;

/**
 * A partner row: its link, and either an image url from the server or a bundled id (1 to 3).
 */
public class DOPartenaire {
    private int idPartenaire;
    private String link;
    private String url;

    public int getIdPartenaire() {
        return idPartenaire;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return url;
    }

    public void setIdPartenaire(int idPartenaire) {
        this.idPartenaire = idPartenaire;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

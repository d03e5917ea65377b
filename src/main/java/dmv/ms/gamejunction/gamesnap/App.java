/*
 * Plain holder of one game's six text fields, with no logic of its own. Objects are built either
 * at once through the full constructor or field by field through the setters. GameDBHelper's
 * recent list, for one, sets only id, title, thumbnail and url_html5 and leaves cover and content
 * null.
 */
package dmv.ms.gamejunction.gamesnap;

/**
 * A game of the catalogue, as the server lists it and the local tables store it.
 */
public class App {

    private String id, title, thumbnail, cover, url_html5, content;

    public App() {
    }

    public App(String id, String title, String thumbnail, String cover, String url_html5, String content) {
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
        this.cover = cover;
        this.url_html5 = url_html5;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Holds the link the game screen opens; the tests expect it to be passed on as the game-link
     * extra.
     */
    public String getUrl_html5() {
        return url_html5;
    }

    public void setUrl_html5(String url_html5) {
        this.url_html5 = url_html5;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

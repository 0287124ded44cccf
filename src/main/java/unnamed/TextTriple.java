package unnamed;

public class TextTriple {
    String title;
    String url;
    String body;

    public TextTriple(String title, String url, String body) {
        if (title == null) title = "";
        this.title = title;
        this.url = url;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}

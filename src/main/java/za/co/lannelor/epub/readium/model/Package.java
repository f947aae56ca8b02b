package za.co.lannelor.epub.readium.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import javax.xml.namespace.QName;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;

/**
 * What the reader page needs to open a book: the spine (reading order), the URL the book's files
 * are served under and the layout ("reflowable" or "pre-paginated"). Spine hrefs are relative to
 * the package document, as epublib gives them, so they resolve against the root URL.
 */
public class Package {
    public static final QName RENDITION_LAYOUT = new QName("rendition:layout");

    private final String renditionLayout;
    private final List<SpineReference> spine;
    private String rootUrl = "/";

    public Package(Book book) {
        String layout = book.getMetadata().getOtherProperties().get(RENDITION_LAYOUT);
        renditionLayout = layout != null ? layout.trim() : "reflowable";
        spine = book.getSpine().getSpineReferences();
    }

    /**
     * @param baseUri the server address, e.g. "http://127.0.0.1:41234"
     * @param path    the path of the package document's folder on that server, e.g. "/"
     */
    public void setRootUrls(String baseUri, String path) {
        rootUrl = baseUri + path;
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray items = new JSONArray();
        for (SpineReference reference : spine) {
            items.put(new JSONObject()
                    .put("idref", reference.getResource().getId())
                    .put("href", reference.getResource().getHref())
                    .put("linear", reference.isLinear() ? "yes" : "no"));
        }
        return new JSONObject()
                .put("rootUrl", rootUrl)
                .put("rendition_layout", renditionLayout)
                .put("spine", new JSONObject().put("items", items));
    }
}

/*
 * Holds one font's name, source URL, optional alias and style, and the Typeface once something has
 * loaded it. resolveUrl returns the URL-encoded form when one was set and the raw URL otherwise.
 */
package net.belvavio.browses.model;

import android.graphics.Typeface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FontSpec {
    private String name;
    private String url;
    private String encodedUrl;
    private String alias;
    private Typeface typeface = null;
    private String style;

    public FontSpec(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getStyle() {
        return style;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
    public void setStyle(String style) {
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public void setEncodedUrl(String encodedUrl) {
        // Encodes the given text as UTF-8 form data, so a b/c becomes a+b%2Fc; if the charset were
        // refused, the text would be kept as given.
        String encoded = encodedUrl;
        try {
            encoded = URLEncoder.encode(encodedUrl, "utf-8");
        } catch (UnsupportedEncodingException ignored) {

        }
        this.encodedUrl = encoded;
    }

    public String resolveUrl() {
        return encodedUrl == null ? url : encodedUrl;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getUrl() {
        return url;
    }

}

/*
 * Contract for getting a book's text, or a URL's full text.
 */
package com.selmevia.publisher.common.util.net;

public interface URLContent {
    public String bookText(String url);
    public String fullText(String url);

}

/*
 * Holds query strings, bound from configuration, for publication indicators. Two of them may carry
 * a "((__year__))" placeholder, which each getter call replaces with one less than the current
 * calendar year.
 */
package eu.bratavex.countrymonitorservice.configuration.properties;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class Indicators {

    String publications;
    String publicationsPR;
    String publicationsPROA;

    /**
     * Computed on every call, so a long-running process moves to the new value when the calendar
     * year changes.
     */
    private String getYear() {
        return "" + (Calendar.getInstance().get(Calendar.YEAR) - 1);
    }

    public String getPublications() {
        return publications;
    }

    public void setPublications(String publications) {
        this.publications = publications;
    }

    public String getPublicationsPR() {
        // The stored value is URL-encoded, so it is decoded, the placeholder is replaced and the
        // result is encoded again. Substituting into the encoded text would miss a placeholder
        // whose parentheses are percent-encoded.
        return URLEncoder.encode(URLDecoder.decode(publicationsPR, StandardCharsets.UTF_8).replace("((__year__))", getYear()), StandardCharsets.UTF_8);
    }

    public void setPublicationsPR(String publicationsPR) {
        this.publicationsPR = publicationsPR;
    }

    public String getPublicationsPROA() {
        return URLEncoder.encode(URLDecoder.decode(publicationsPROA, StandardCharsets.UTF_8).replace("((__year__))", getYear()), StandardCharsets.UTF_8);
    }

    public void setPublicationsPROA(String publicationsPROA) {
        this.publicationsPROA = publicationsPROA;
    }
}

/*
 * Names two sort keys, open access and publications.
 */
package eu.bratavex.countrymonitorservice.entities;

public enum SortBy {
    OPEN_ACCESS, PUBLICATIONS
}

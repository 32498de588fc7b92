/*
 * One resolved view: stacking mode name or null, URLs, and applied filter count.
 */
package eu.bratavex.uoamonitorservice.service;

public record IndicatorResolveResult(String name, String resolvedUrl, String creditResolvedUrl, int filtersApplied) {}

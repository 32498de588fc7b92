/*
 * Contract for types that expose a string label, as these enums do.
 */
package eu.bratavex.uoamonitorservice.primitives;

public interface Labelled {
    String getLabel();
}

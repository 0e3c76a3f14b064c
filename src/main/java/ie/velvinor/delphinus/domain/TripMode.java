/*
 * Two constants, SAILING and PERFORMANCE, with no data or behaviour attached.
 */
package ie.velvinor.delphinus.domain;

public enum TripMode {
    SAILING,
    PERFORMANCE
}

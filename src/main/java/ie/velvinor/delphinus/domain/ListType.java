package ie.velvinor.delphinus.domain;

/**
 * The occasion a vessel checklist is for.
 */
public enum ListType {
    SAIL_PLAN,
    SEASON_START,
    WINTER_STORAGE
}

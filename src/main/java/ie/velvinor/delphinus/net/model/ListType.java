package ie.velvinor.delphinus.net.model;

public enum ListType {
    SAIL_PLAN,
    SEASON_START,
    WINTER_STORAGE
}

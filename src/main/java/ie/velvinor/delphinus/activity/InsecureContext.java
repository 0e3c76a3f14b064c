package ie.velvinor.delphinus.activity;

/**
 * Marks a screen that is used before the user has logged in.
 */
public interface InsecureContext {
}

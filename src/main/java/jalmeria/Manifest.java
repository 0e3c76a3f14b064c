/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package jalmeria;

public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive cloud-to-device messages.
     */
    public static final String C2D_MESSAGE = "jalmeria.isa.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "jalmeria.isa.permission.MAPS_RECEIVE";
  }
}

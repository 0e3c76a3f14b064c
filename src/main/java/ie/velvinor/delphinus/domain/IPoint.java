package ie.velvinor.delphinus.domain;

/**
 * A point sent to the server. The speed is sanitised before sending.
 */
public interface IPoint {

    String getSpeed();

    void setSpeed(String speed);
}

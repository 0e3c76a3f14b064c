/*
 * Holds the registration of the user's car and of its trailer, with the car's make, model and
 * colour. All are plain mutable strings with no format check, so each may be null until set. User
 * holds it through getVehicle and setVehicle.
 */
package ie.velvinor.delphinus.domain;

/**
 * The car and trailer a user leaves ashore.
 */
public class Vehicle {

    private String registration;
    private String trailerRegistration;
    private String make;
    private String model;
    private String colour;

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getTrailerRegistration() {
        return trailerRegistration;
    }

    public void setTrailerRegistration(String trailerRegistration) {
        this.trailerRegistration = trailerRegistration;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}

/*
 * Carries only the new email address, set once in the constructor.
 */
package ie.velvinor.jalmeria.model;

public class ChangeEmailRequest {

    private String newEmail;

    public ChangeEmailRequest(String newEmail) {
        this.newEmail = newEmail;
    }
}

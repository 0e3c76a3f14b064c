/*
 * Holds the current and the new password, both set once in the constructor and exposed by no
 * getter.
 */
package ie.velvinor.jalmeria.model;

public class ChangePasswordRequest {

    private String oldPassword;
    private String newPassword;

    public ChangePasswordRequest(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}

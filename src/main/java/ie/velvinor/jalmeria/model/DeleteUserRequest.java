package ie.velvinor.jalmeria.model;

/**
 * The account is deleted only with the user's password.
 */
public class DeleteUserRequest {

    private String password;

    public DeleteUserRequest(String password) {
        this.password = password;
    }
}

package ie.velvinor.delphinus.domain;

import ie.velvinor.jalmeria.model.UpdateMemberRequest;

/**
 * The body of a new account request, taken from the details entered on the account screen: the
 * profile fields of UpdateMemberRequest plus the account's username, password and email.
 */
public class RegisterUserRequest extends UpdateMemberRequest {

    private String username;
    private String password;
    private String email;

    public static RegisterUserRequest from(User user) {
        RegisterUserRequest request = new RegisterUserRequest();
        request.copyProfile(user);
        request.username = user.getUsername();
        request.password = user.getPassword();
        request.email = user.getEmail();
        return request;
    }
}

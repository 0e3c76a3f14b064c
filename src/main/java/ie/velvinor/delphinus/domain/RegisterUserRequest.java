package ie.velvinor.delphinus.domain;

import ie.velvinor.jalmeria.model.GenderEnum;

/**
 * The body of a new account request, taken from the details entered on the account screen.
 */
public class RegisterUserRequest {

    private String username;
    private String password;
    private String email;
    private String prefix;
    private String name;
    private String firstName;
    private String lastName;
    private String phone;
    private String altPhone;
    private GenderEnum gender;
    private String donateNumber;
    private boolean helpEachOther;
    private boolean newsletter;
    private Boolean callPermOptIn;
    private Vehicle vehicle;
    private boolean privacyPolicyAcceptanceRequired;
    private boolean privacyPolicyAccepted;

    public static RegisterUserRequest from(User user) {
        RegisterUserRequest request = new RegisterUserRequest();
        request.username = user.getUsername();
        request.password = user.getPassword();
        request.email = user.getEmail();
        request.prefix = user.getPrefix();
        request.name = user.getName();
        request.firstName = user.getFirstName();
        request.lastName = user.getLastName();
        request.phone = user.getPhone();
        request.altPhone = user.getAltPhone();
        request.gender = user.getGender();
        request.donateNumber = user.getDonateNumber();
        request.helpEachOther = user.isHelpEachOther();
        request.newsletter = user.isNewsletter();
        request.callPermOptIn = user.isCallPermOptIn();
        request.vehicle = user.getVehicle();
        request.privacyPolicyAcceptanceRequired = user.isPrivacyPolicyAcceptanceRequired();
        request.privacyPolicyAccepted = user.isPrivacyPolicyAccepted();
        return request;
    }

    public String getName() {
        return name;
    }
}

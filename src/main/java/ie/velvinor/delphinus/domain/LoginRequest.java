/*
 * Holds a username and password that are fixed at construction. It has no setters and no toString,
 * so neither value can change or be printed.
 */
package ie.velvinor.delphinus.domain;

public class LoginRequest {

    private String username;
    private String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}

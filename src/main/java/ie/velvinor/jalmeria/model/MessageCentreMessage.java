/*
 * A serializable bean with one text field; the no-argument constructor leaves message null until
 * setMessage is called, while the other sets it at once.
 */
package ie.velvinor.jalmeria.model;

import java.io.Serializable;

/**
 * The body text of a message centre broadcast.
 */
public class MessageCentreMessage implements Serializable {

    private String message;

    public MessageCentreMessage() {
    }

    public MessageCentreMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

/*
 * A TaskException subtype that carries a detail message for login failures.
 */
package ie.velvinor.delphinus.activity;

import ie.velvinor.delphinus.task.TaskException;

public class LoginException extends TaskException
{
    public LoginException(String detailMessage)
    {
        super(detailMessage);
    }
}

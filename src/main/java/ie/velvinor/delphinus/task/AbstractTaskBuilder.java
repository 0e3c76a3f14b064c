/*
 * Base for fluent builders that create DelphinusRoboAsyncTask subclasses. A concrete builder sets
 * requestPayload and taskClazz, and callers chain progressDialog and command. build checks the
 * required parts, then creates the task by reflection through its public (builder, Context)
 * constructor, passing the builder itself. Finally it copies the command, progress bar and dialog
 * into the new task.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import ie.velvinor.delphinus.command.PostActionCommand;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class AbstractTaskBuilder<T extends DelphinusRoboAsyncTask, R extends ITaskPayload> {

    protected R requestPayload;
    protected Context context;
    protected Class<T> taskClazz;

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private PostActionCommand command;

    protected AbstractTaskBuilder(Context context) {
        this.context = context;
    }

    /**
     * Optional; it is left null if never set. Returns the builder for chaining.
     */
    public AbstractTaskBuilder progressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        return this;
    }

    public AbstractTaskBuilder command(PostActionCommand command) {
        this.command = command;
        return this;
    }

    public T build() {
        // Payload and command are required; the progress dialog may stay null.
        if (requestPayload == null || command == null)
            throw new InvalidTaskException("Attempting to build a task with an empty request payload or command. Please correct" +
                    "and retry.");

        T theTask = null;
        try {
            // getClass() is the runtime builder subclass, and getConstructor matches only public
            // constructors with exactly these parameter types. Example: a FooBuilder needs a task
            // constructor Foo(FooBuilder, Context); a constructor taking AbstractTaskBuilder is
            // not found.
            Constructor<T> constructor = taskClazz.getConstructor(getClass(), Context.class);
            theTask = constructor.newInstance(this, context);
            // Set after construction, so these values overwrite anything the task constructor
            // assigned to the same fields.
            theTask.command = command;
            theTask.progressBar = progressBar;
            theTask.progressDialog = progressDialog;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Unable to build task " + taskClazz, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Unable to build task " + taskClazz, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Unable to build task " + taskClazz, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to build task " + taskClazz, e);
        }

        return theTask;
    }

}

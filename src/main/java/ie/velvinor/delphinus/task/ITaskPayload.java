package ie.velvinor.delphinus.task;

/**
 * Marker for the request payload an AbstractTaskBuilder hands to its task.
 */
public interface ITaskPayload {
}

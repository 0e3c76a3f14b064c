/*
 * Unchecked wrapper for weather fetch failures; its argument becomes the exception message.
 */
package ie.velvinor.delphinus.task;

public class WeatherServiceException extends RuntimeException {

    public WeatherServiceException(String stackTrace){
        super(stackTrace);
    }
}

package ie.velvinor.delphinus.domain.weather;

/**
 * A weather service's parsed answer.
 */
public interface IWeatherResponse {
}

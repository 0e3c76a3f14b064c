package ie.velvinor.delphinus.net.model;

/**
 * A vessel as sent by the sync service; the same fields as the domain vessel.
 */
public class Vessel extends ie.velvinor.delphinus.domain.Vessel {
}

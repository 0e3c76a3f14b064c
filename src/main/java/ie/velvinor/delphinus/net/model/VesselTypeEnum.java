package ie.velvinor.delphinus.net.model;

/**
 * The kind of vessel a checklist is for. The constant names are the JSON values.
 */
public enum VesselTypeEnum {
    SAIL,
    MOTOR
}

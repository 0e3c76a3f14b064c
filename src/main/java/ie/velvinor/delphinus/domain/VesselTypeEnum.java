package ie.velvinor.delphinus.domain;

/**
 * The kind of vessel a checklist is for. The constant names are the JSON values.
 */
public enum VesselTypeEnum {
    SAIL,
    MOTOR
}

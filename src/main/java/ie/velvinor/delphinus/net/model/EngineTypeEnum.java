package ie.velvinor.delphinus.net.model;

/**
 * The engine a checklist is for. The constant names are the JSON values.
 */
public enum EngineTypeEnum {
    INBOARD,
    OUTBOARD
}

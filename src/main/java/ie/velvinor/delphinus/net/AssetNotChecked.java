/*
 * Unchecked exception carrying no message, cause or extra state.
 */
package ie.velvinor.delphinus.net;

public class AssetNotChecked extends RuntimeException {
}

package ie.velvinor.delphinus.activity;

/**
 * Marks a screen that hosts the pan-pan (emergency call) overlay.
 */
public interface IPanPanModeView {
}

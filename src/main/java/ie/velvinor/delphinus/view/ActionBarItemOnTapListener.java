package ie.velvinor.delphinus.view;

/**
 * An activity that wants to know when the action bar's help item is tapped.
 */
public interface ActionBarItemOnTapListener {

    /**
     * Returns false to stop the help overlay from being shown.
     */
    boolean onActionBarItemTap();
}

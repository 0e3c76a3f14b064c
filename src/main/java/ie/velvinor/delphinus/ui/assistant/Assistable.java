package ie.velvinor.delphinus.ui.assistant;

/**
 * A screen with a help overlay. The action bar shows a help item for it, which calls displayHelp.
 */
public interface Assistable {

	void displayHelp();
}

package ie.velvinor.delphinus.ui.assistant;

/**
 * Run by a help Screen once its last help section has been shown and dismissed.
 */
public interface IAfterLastHelpDialogDisplayedCommand {

	void doCommand();
}

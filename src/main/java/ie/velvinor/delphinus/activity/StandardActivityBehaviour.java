package ie.velvinor.delphinus.activity;

import java.util.Map;

/**
 * The shared dialogs, login redirect and event fields of the app's base activity, for fragments
 * that reach them through getActivity().
 */
public interface StandardActivityBehaviour
{
	void goToLoginScreen();

	void showAlertDialog(String theMessage);

	void showAlertDialog(int theTitle, int theMessage);

	void showGenericErrorMessage();

	String requiredFieldErrorMessage(String fieldName);

	String getFlurryEvent();

	void setFlurryEvent(String flurryEvent);

	void setFlurryParameters(Map<String, String> flurryParameters);
}

package ie.velvinor.delphinus.activity;

import android.widget.RadioButton;

/**
 * Switches the map between its types when the screen's map-type buttons are pressed.
 */
public interface IMapTypePresenter {

	void setMapTypeButtons(RadioButton typeBtn, RadioButton rightMostTypeBtn);

	/**
	 * A GoogleMap map type, or 10001 for the chart tiles.
	 */
	void switchMapType(int mapType);
}

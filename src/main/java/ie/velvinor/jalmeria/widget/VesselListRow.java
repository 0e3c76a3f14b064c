/*
 * Shows one vessel as a tappable row: it inflates vessel_list_row into itself, sets the vessel
 * name and checklist indicator, and turns touches into a chevron highlight. On release it opens
 * ManageVesselsWebActivity with the vessel's reference id. Only the constructor that takes a
 * Vessel calls init, so the other constructors leave the row empty.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.jalmeria.activities.ManageVesselsWebActivity;

import jalmeria.R;

public class VesselListRow extends LinearLayout {
	public VesselListRow(Context context) {
		super(context);
	}
	
	/*---------------------------------------------------------------------------------*/
	
	public VesselListRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/*---------------------------------------------------------------------------------*/
	
	public VesselListRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*---------------------------------------------------------------------------------*/
	
	public VesselListRow(Context context, final Vessel vessel) {
		super(context);
		init(context, vessel);
	}

	/*---------------------------------------------------------------------------------*/
	
	private void init(Context context, final Vessel vessel) {
		// The vertical orientation and attachToRoot true make the inflated children this layout's
		// own content, which is what the later findViewById calls search.
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.vessel_list_row, this, true);
		
		 ((TextView)findViewById(R.id.vesselName)).setText(vessel.getName());
		 
		 // The indicator is only ever made visible here, so its hidden state comes from the
		 // layout.
		 if(vessel.hasChecklist()) {
			 findViewById(R.id.checklistIndicator).setVisibility(VISIBLE);
		 }
		 
		 setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true on ACTION_DOWN is what lets the later UP and CANCEL events reach
				// this listener. UP restores the chevron and starts the activity; CANCEL only
				// restores the chevron.
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron-on}");
					return true;
				case MotionEvent.ACTION_UP:
					((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron}");
					
					Intent intent = new Intent(getContext(), ManageVesselsWebActivity.class);
					// The activity receives the vessel's reference id under this extra key.
					intent.putExtra("jalmeria.EXTRA_VESSEL_ID", vessel.getReferenceId());
					getContext().startActivity(intent);
					break;
				case MotionEvent.ACTION_CANCEL:
					((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron}");
					break;
				}
				
				return false;
			}
		 });
	}

	/*---------------------------------------------------------------------------------*/
	
	public void hideTopDivider() {
		// GONE also removes the divider's space.
		findViewById(R.id.topDivider).setVisibility(GONE);
	}

	/*---------------------------------------------------------------------------------*/

	public void chevronOn() {
		((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron-on}");
	}
	
	/*---------------------------------------------------------------------------------*/
}

/*
 * Vertical row view that inflates the asset_row layout, shows an asset's name and opens
 * ManageSingleAssetActivity for that asset when tapped. Only the constructor taking an Asset
 * inflates the layout and wires the touch handling. The touch listener switches the chevron icon
 * between its pressed and normal states over the course of a gesture.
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

import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.jalmeria.activities.ManageSingleAssetActivity;

import jalmeria.R;

public class AssetRow extends LinearLayout {

    public AssetRow(Context context) {
        super(context);
    }

    public AssetRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssetRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AssetRow(Context context, Asset asset) {
        super(context);
        init(context, asset);
    }

    private void init(Context context, final Asset asset) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.asset_row, this, true);
        
        TextView assetName = (TextView) findViewById(R.id.assetName);
        assetName.setText(asset.getAssetName());
        
        // Returning true only on ACTION_DOWN claims the gesture, which is what lets the view
        // receive the matching UP or CANCEL.
        this.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean processed = false;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    ((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron-on}");
                    processed = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    ((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron}");
                    // On release, the asset is passed as the jalmeria.EXTRA_ASSET extra to an
                    // activity started from this row's context.
                    Intent viewAssetIntent = new Intent(AssetRow.this.getContext(), ManageSingleAssetActivity.class);
                    viewAssetIntent.putExtra("jalmeria.EXTRA_ASSET", asset);
                    AssetRow.this.getContext().startActivity(viewAssetIntent);
                    break;
                }
                // A cancelled gesture only resets the icon and opens nothing.
                case MotionEvent.ACTION_CANCEL: {
                    ((IconTextView) findViewWithTag("chevron")).setText("{icm-chevron}");
                    break;
                }
                }
                return processed;
            }
        });
    }

    /**
     * Expects the inflated layout, so call it only on rows built with an Asset.
     */
    public void hideTopDivider() {
        findViewById(R.id.topDivider).setVisibility(View.GONE);
    }
}

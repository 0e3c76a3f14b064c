/*
 * Displays the EULA read-only: the same HTML-rendered title as the accept screen, with the client
 * string formatted in, and the EULA version string shown both above and below the text. It stores
 * nothing and starts no other screen.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import jalmeria.R;

public class EULAViewerActivity extends AppCompatActivity {
    private TextView txt_eulaTitle, txt_eulaVersionTop ,txt_eulaVersionBottom ;

    private void initializeView() {
        txt_eulaTitle = (TextView) findViewById(R.id.txt_eulaTitle);
        txt_eulaVersionTop = (TextView) findViewById(R.id.txt_eulaVersionTop);
        txt_eulaVersionBottom = (TextView) findViewById(R.id.txt_eulaVersionBottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_viewer);

        initializeView();

        // The title's format placeholder takes the client string, and Html.fromHtml renders its
        // markup as spans.
        String formatted = String.format(getString(R.string.eulaTitle), getString(R.string.client));
        Spanned spanned = Html.fromHtml(formatted);
        txt_eulaTitle.setText(spanned);
        //to show version on top and bottom
        txt_eulaVersionTop.setText(getString(R.string.eulaVersion));
        txt_eulaVersionBottom.setText(getString(R.string.eulaVersion));

    }
}

package it.galdelin.novisclocktower;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Un'activity simile al MainActivity che mostra una webView con una informazione
 * che puo' essere rintracciata all'interno degli assets (file html) che ne detta il contenuto informativo.
 */
public class AboutActivity extends MainActivity {

    /**
     * Static, so a value set by one launch is kept for later launches whose intent has no extras.
     */
    private static String aboutFile = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            aboutFile = extras.getString("about_file");
            Log.i("AA - ", "about_file= " + aboutFile);
        }

        FrameLayout mCopy = findViewById(R.id.fragment_container);
        // The about layout goes into the parent's fragment_container, so R.id.webView can be found
        // only after this call.
        getLayoutInflater().inflate(R.layout.activity_about, mCopy);

        WebView view = findViewById(R.id.webView);

        Log.i("AA - ", "about_file" + aboutFile);

        view.loadUrl("file:///android_asset/" + aboutFile);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDefaultTextEncodingName("utf-8");

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }

}

/*
 * Shows a bundled HTML page from the app's assets in a zoomable WebView, picking the page from the
 * "about_file" fragment argument.
 */
package app.screens;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import it.galdelin.novisclocktower.R;

public class AboutFragment extends Fragment {

    public AboutFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment must be created with arguments holding "about_file", a path relative to the
        // assets folder.
        String aboutFile = getArguments().getString("about_file");

        View rootView = inflater.inflate(R.layout.activity_about, container, false);
        WebView myWebView = (WebView) rootView.findViewById(R.id.webView);

        Log.i("Log-AAF","about_file= "+ aboutFile);

        myWebView.loadUrl("file:///android_asset/" + aboutFile);

        // Settings are applied after loadUrl is called; zoom works by pinch and by the built-in
        // controls.
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        return rootView;

    }



}

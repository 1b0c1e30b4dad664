/*
 * Embeds a web page in a WebView whose script can start a QR scan, and loads the scanned http or
 * https URL back into that WebView. onCreate configures the WebView, exposes the scan bridge as
 * AndroidFunction, shows a full-screen loader and opens a fixed start page. If the launch intent
 * has an id parameter, it then loads a deep link assembled with Utils.getUrl. The dialog field is
 * shared between showCustomDialog, which builds a loader only while the field is null, and
 * cancelCustomDialog, which onPageFinished calls and which resets the field to null for the next
 * load.
 */
package com.example.hp.htmlqrsample;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class SampleActivity extends AppCompatActivity {

    WebView myBrowser;
    /**
     * For passing message to WebUI
     */
    EditText Msg;
    Button   btnSendMsg;

    /**
     * First holds the id query parameter, then the complete URL built from it.
     */
    String deepLink;

    /**
     * Set up in onCreate before the page can reach the bridge methods that start it.
     */
    private IntentIntegrator qrScan;
    /**
     * Null means no loader is on screen; both dialog methods rely on that.
     */
    Dialog dialog;

    ImageView img1;               // for loader
    TextView  loadertext;         // for loader

    /**
     * Becomes true when the first dialog is built and stays true, so later dialogs skip the
     * explicit VISIBLE step and leave the logo views as their layout sets them.
     */
    boolean logo_visible = false; // for loader
    /**
     * Receives the URL of every finished page except the start page.
     */
    String  url_link;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sample);

        // Load myBrowser from UI
        myBrowser = findViewById(R.id.mybrowser);

        //initializing scan object
        qrScan = new IntentIntegrator(this);

        // Only QR formats are accepted by the scanner.
        qrScan.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        qrScan.setPrompt("Scan a qr code");

        WebSettings webSettings = myBrowser.getSettings();
        // The page calls MyJavaScriptInterface through the name AndroidFunction; JavaScript is
        // enabled before anything is loaded, which this requires.
        myBrowser.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);


        // Raised before the first load so the page stays covered until onPageFinished.
        showCustomDialog();

        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.getSettings().setDomStorageEnabled(true);

        myBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading here and returning true keeps link navigation in this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The loader is cancelled either way; url_link is updated only for pages other
                // than the start page.
                if (url.equalsIgnoreCase("https://staging.placeholder.example/login")) {
                    cancelCustomDialog();
                } else {
                    url_link = url;
                    cancelCustomDialog();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Shows the error text as a toast; the loader is still dismissed only from
                // onPageFinished.
                Toast.makeText(SampleActivity.this, "Error:" + description,
                        Toast.LENGTH_SHORT).show();
            }
        });
        // Any deep link loaded at the end of onCreate supersedes this navigation.
        myBrowser.loadUrl("https://staging.placeholder.example/login");

        // get reference of all UI view
        Msg = findViewById(R.id.msg);
        btnSendMsg = findViewById(R.id.sendmsg);

        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One click runs two javascript: URLs in sequence: the typed text, then the fixed
                // label Rescan.
                String msgToSend = Msg.getText().toString();
                // Quote the message as a JS string literal so it cannot break out of the call
                myBrowser.loadUrl("javascript:callFromActivity(" + JSONObject.quote(msgToSend) + ")");

                myBrowser.loadUrl("javascript:callFromActivityButton(\"Rescan\")");
            }
        });

        // The first path segment of the "id" parameter selects the host, the rest is appended to it
        try {
            // With no launch URI getData() is null, and a missing id parameter gives null; the
            // resulting exception is caught below, so only the start page loads.
            deepLink = getIntent().getData().getQueryParameter("id");
            String[] segments = deepLink.split("/");
            Log.e("tagename", "" + deepLink);
            // Example: id "1/item/42" has segments[0] "1"; getUrl("1") returns its base, and
            // substring(1) appends "/item/42". An empty id gives segments[0] "", so the result is
            // the default base alone.
            deepLink = Utils.getUrl(segments[0]) + deepLink.substring(segments[0].length());
            Log.e("tagename", "" + deepLink);

            myBrowser.loadUrl(deepLink);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Page script calls these methods on a WebView thread, not the UI thread; each just launches
     * the scanner, and the result comes back in onActivityResult.
     */
    public class MyJavaScriptInterface {

        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Start a QR scan from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            qrScan.initiateScan();
        }

        /**
         * Behaves exactly like showToast, whose parameter is not read.
         */
        @JavascriptInterface
        public void openAndroidDialog() {
            qrScan.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests parse to null and go on to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            //if qrcode has nothing in it
            if (result.getContents() == null) {
                // Null contents mean the scan was cancelled or empty; non-http(s) contents get the
                // same toast, so only network URLs are loaded.
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else if (!URLUtil.isNetworkUrl(result.getContents())) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                // Hides the logos of the previous dialog; with logo_visible already true, the new
                // dialog built next does not re-show them.
                if (logo_visible) {
                    img1.setVisibility(View.GONE);
                    loadertext.setVisibility(View.GONE);
                }
                showCustomDialog();
                myBrowser.loadUrl(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showCustomDialog() {

        // Returns without effect while a dialog exists, so loaders never pile up.
        if (dialog == null) {

            dialog = new Dialog(SampleActivity.this, android.R.style.Theme_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.custom_loading_dialog);
            // Back presses cannot close the loader; only cancelCustomDialog does.
            dialog.setCancelable(false);
            img1 = dialog.findViewById(R.id.img1);
            loadertext = dialog.findViewById(R.id.text);

            //set the logo visible
            if (!logo_visible) {
                img1.setVisibility(View.VISIBLE);
                loadertext.setVisibility(View.VISIBLE);
                logo_visible = true;
            }
            dialog.show();
        }


    }

    public void cancelCustomDialog() {
        try {
            // Nulling the field after cancel allows the next showCustomDialog to build again; the
            // catch also nulls it so a failed cancel does not block later loaders.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog = null;
            }
        } catch (Exception e) {
            dialog = null;
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Go back in the WebView if there's history
        if (myBrowser.canGoBack()) {
            myBrowser.goBack();
        } else {
            // No web page history, fall back to the default behavior
            super.onBackPressed();
        }
    }

}

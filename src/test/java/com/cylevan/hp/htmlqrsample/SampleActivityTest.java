/*
 * Robolectric tests that run each of two SampleActivity classes, each paired with the login URL it
 * is expected to load, through its launch, page callbacks, JavaScript bridge, scanner results,
 * deep links and back key. launch resolves the manifest's launcher entry and hands an explicit
 * intent to open, which builds and resumes a fresh activity. browser and lastUrl read the WebView
 * and its last loaded URL through its shadow. pageCalls invokes a bridge method by reflection and
 * pops the intent it started for a result, so each call consumes exactly one started intent.
 */
package com.cylevan.hp.htmlqrsample;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of both SampleActivity copies, started from the manifest as Android starts them.
 * The tests play the web page (WebViewClient callbacks, AndroidFunction calls) and the camera screen
 * (the scanner's result intent).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SampleActivityTest {

    /**
     * Each row runs every test once; the name pattern labels each run with the activity class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        return Arrays.asList(new Object[][] {
                {SampleActivity.class, "https://portal.qrsite.example/login"},
                {com.example.hp.htmlqrsample.SampleActivity.class, "https://staging.placeholder.example/login"}});
    }

    private final Class<? extends Activity> type;
    private final String loginUrl;

    public SampleActivityTest(Class<? extends Activity> type, String loginUrl) {
        this.type = type;
        this.loginUrl = loginUrl;
    }

    /** Opens the activity as the launcher does: through its launcher entry in the manifest. */
    private Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            // Matching on the full class name keeps the two classes apart, since both have the
            // simple name SampleActivity.
            if (entry.activityInfo.name.equals(type.getName())) {
                // setClassName makes the intent explicit, so the resolved component is the one
                // that gets built.
                return open(launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
            }
        }
        // Reached only when the manifest gives this class no launcher entry.
        throw new AssertionError("no launcher entry for " + type.getName());
    }

    private Activity open(Intent intent) {
        // setup() drives the activity through create, start and resume, so the first page load and
        // the loading dialog already exist when a test looks.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static WebView browser(Activity activity) {
        return activity.findViewById(R.id.mybrowser);
    }

    private static String lastUrl(Activity activity) {
        return shadowOf(browser(activity)).getLastLoadedUrl();
    }

    /** The page's script calling the bridge, by method name as the WebView does. */
    private static IntentForResult pageCalls(Activity activity, String method, Object... args) throws Exception {
        // This is the object the activity registered under the name the page script uses.
        Object bridge = shadowOf(browser(activity)).getJavascriptInterface("AndroidFunction");
        // Every argument is taken as a String: showToast with "scan" looks up showToast(String),
        // and no arguments give a zero-length array that finds the no-argument openAndroidDialog.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        bridge.getClass().getMethod(method, types).invoke(bridge, args);
        // This pops the next intent started for a result, or returns null if the call started
        // nothing.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startLoadsLoginPageBehindLoadingDialog() {
        Activity activity = launch();
        WebView web = browser(activity);

        assertEquals(loginUrl, lastUrl(activity));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidFunction") != null);
        assertTrue(activity.findViewById(R.id.msg) instanceof EditText);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.img1).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.text).getVisibility());
    }

    @Test
    public void pageFinishedDismissesDialogAndErrorShowsToast() throws Exception {
        // url_link is private, so the test reads it by reflection to see what the finished-page
        // callback stored.
        Field urlLink = type.getDeclaredField("url_link");
        urlLink.setAccessible(true);
        // The login URL and one other page cover both branches of onPageFinished.
        for (String url : new String[] {loginUrl, "http://portal.qrsite.example/home"}) {
            Activity activity = launch();
            WebView web = browser(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            assertFalse(dialog.isShowing());
            // Finishing on the login page leaves url_link null; any other page is stored as it
            // arrives.
            assertEquals(url.equals(loginUrl) ? null : url, urlLink.get(activity));

            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            // The toast text is "Error:" followed directly by the error description passed to
            // onReceivedError.
            assertEquals("Error:net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void linkLoadsInSameWebView() {
        Activity activity = launch();
        WebView web = browser(activity);
        // True means the client took the load itself, loading the link into this WebView instead
        // of handing it to another app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://portal.qrsite.example/news"));
        assertEquals("http://portal.qrsite.example/news", lastUrl(activity));
    }

    @Test
    public void sendButtonCallsPageWithQuotedMessage() {
        Activity activity = launch();
        WebView web = browser(activity);
        List<String> loaded = new ArrayList<>();
        // With this set, each loadUrl runs the client callbacks in call order, so the chrome
        // client below sees every load.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // the page answers each load, in order
        // Set after launch, so the login page load is not recorded; the test treats the title
        // argument as the loaded string.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String url) {
                loaded.add(url);
            }
        });
        EditText msg = activity.findViewById(R.id.msg);
        // Quotes and a parenthesis check that the message is escaped inside the JavaScript string
        // literal, for example "say \"hi\")".
        msg.setText("say \"hi\")");
        activity.findViewById(R.id.sendmsg).performClick();
        msg.setText("");
        // An empty field still sends: each click loads callFromActivity with the text, then
        // callFromActivityButton("Rescan"), giving four loads for two clicks.
        activity.findViewById(R.id.sendmsg).performClick();
        // Runs anything posted to the main thread before the recorded loads are compared.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(
                "javascript:callFromActivity(\"say \\\"hi\\\")\")", "javascript:callFromActivityButton(\"Rescan\")",
                "javascript:callFromActivity(\"\")", "javascript:callFromActivityButton(\"Rescan\")"), loaded);
    }

    @Test
    public void pageStartsQrScanner() throws Exception {
        Activity activity = launch();
        // The no-argument bridge call and showToast("scan") must both start the same scan request.
        for (IntentForResult scan : new IntentForResult[] {
                pageCalls(activity, "openAndroidDialog"), pageCalls(activity, "showToast", "scan")}) {
            assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
            assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
            assertEquals("Scan a qr code", scan.intent.getStringExtra("PROMPT_MESSAGE"));
        }
    }

    @Test
    public void scanResultLoadsOnlyNetworkUrls() throws Exception {
        Activity activity = launch();
        WebView web = browser(activity);
        // Dismisses the loading dialog, so the dialog check after a good scan can only pass if a
        // new one is shown.
        shadowOf(web).getWebViewClient().onPageFinished(web, loginUrl);

        // cancelled, or plain text: a toast and nothing loaded
        for (Intent result : new Intent[] {null, new Intent().putExtra("SCAN_RESULT", "just text")}) {
            ShadowToast.reset();
            IntentForResult scan = pageCalls(activity, "openAndroidDialog");
            // A null intent with RESULT_CANCELED stands for a cancelled scan; "just text" arrives
            // with RESULT_OK but is not a network URL.
            shadowOf(activity).receiveResult(scan.intent, result == null ? RESULT_CANCELED : RESULT_OK, result);
            assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
            assertEquals(loginUrl, lastUrl(activity));
        }
        // a result for another request goes to the superclass
        ShadowToast.reset();
        // Request code 1 is not IntentIntegrator.REQUEST_CODE, and callOnActivityResult calls the
        // handler directly without matching a pending request.
        shadowOf(activity).callOnActivityResult(1, RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://portal.qrsite.example/other"));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(loginUrl, lastUrl(activity));

        IntentForResult scan = pageCalls(activity, "openAndroidDialog");
        shadowOf(activity).receiveResult(scan.intent, RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://portal.qrsite.example/item/7"));
        // Loading a scanned URL shows the loading dialog again before the page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("https://portal.qrsite.example/item/7", lastUrl(activity));
    }

    @Test
    public void deepLinkIdPicksHostAndPath() {
        // The part of the id before its first slash picks the host: 1 the develop host, 2 or 12
        // the portal host. The rest, slash included, becomes the path; with no query the login URL
        // loads.
        String[][] cases = {
                {"?id=1/news/today", "http://develop.placeholder.example/news/today"},
                {"?id=2/home", "http://portal.qrsite.example/home"},
                {"?id=12/orders", "http://portal.qrsite.example/orders"},
                {"", loginUrl}};
        for (String[] c : cases) {
            Uri link = Uri.parse("http://portal.qrsite.example/open" + c[0]);
            // Each case builds a fresh activity from an ACTION_VIEW intent, not through the
            // launcher.
            assertEquals(c[1], lastUrl(open(new Intent(Intent.ACTION_VIEW, link))));
        }
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        Activity activity = launch();
        WebView web = browser(activity);
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // With history available, back calls goBack exactly once and the activity stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back falls through to finishing the activity.
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs MainActivity, DetailsWebViewActivity, the device-IP call and FirebaseMessageReceiver under
 * Robolectric, and checks them through shadows of the WebView, the activity and the package
 * manager. The static helpers HOUR, prefs, launch and request are imported by ReviewPromptTest and
 * WebViewTest, so all three tests seed and read the same "AppPrefs" file whose timestamps and
 * counters change what a launch does. Within a test, the order of launches is what separates
 * first-run behavior from later runs.
 */
package find.yourbets.NerdyTips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.sun.net.httpserver.HttpServer;

import ipservice.IpEchoServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app's start, the match-details screen, the device-IP call and the push-message service. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Milliseconds in an hour, the unit the stored timestamps use; the long literal makes the
     * product long, so larger multiples such as 72 * HOUR cannot overflow int.
     */
    static final long HOUR = 60 * 60 * 1000L;

    /**
     * The same preferences file the app uses, reached through Robolectric's application; commit()
     * on its editor writes synchronously, so values seeded in a test are in place before the next
     * launch.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity as the launcher does. */
    static MainActivity launch() {
        // setup() runs create, start, post-create, resume and visible, so both onCreate and
        // onResume have run on the activity that is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * A minimal WebResourceRequest for calling the client directly; only the URL and the
     * main-frame flag vary, and those are what the link and error handling are tested on.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchLoadsHomeThenAllMatchesAndClearsTheCacheEveryThreeDays() {
        // On a first launch with nothing stored, the home URL loads and the cache is cleared; the
        // second launch below depends on what this one stores.
        MainActivity first = launch();
        WebView view = first.findViewById(R.id.webview);
        assertEquals("https://tipsite.example", shadowOf(view).getLastLoadedUrl());
        assertTrue(shadowOf(view).wasClearCacheCalled());
        assertEquals(ContextCompat.getColor(first, R.color.battery_background), first.getWindow().getStatusBarColor());
        assertEquals(ContextCompat.getColor(first, R.color.launch_background), shadowOf(view).getBackgroundColor());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertTrue(view.getSettings().getUserAgentString().contains("Pixel 2"));

        // A later launch finds stored state, so it loads the all-matches page instead of home and
        // skips the cache clear, because the last clear was only moments ago.
        MainActivity second = launch();
        assertEquals("https://tipsite.example/all-matches", webView(second).getLastLoadedUrl());
        assertFalse(webView(second).wasClearCacheCalled());

        // Moving the last clear back 72 hours and one minute puts it just past the three-day
        // limit, so the next launch clears again; the extra minute keeps the case off the
        // boundary.
        prefs().edit().putLong("lastCacheClear", System.currentTimeMillis() - 72 * HOUR - 60000).commit();
        MainActivity later = launch();
        assertTrue(webView(later).wasClearCacheCalled());
    }

    @Test
    public void matchLinkOpensTheDetailsScreenWhichLoadsIt() {
        MainActivity activity = launch();
        String url = "https://tipsite.example/team-a-vs-team-b";
        // A match page link returns true, which means the main WebView does not load it; an intent
        // for the details screen is started instead.
        assertTrue(webView(activity).getWebViewClient().shouldOverrideUrlLoading(null, request(url, true)));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is passed to the details activity unchanged, so the activity reads
        // the URL extra that the client put there.
        DetailsWebViewActivity details = Robolectric.buildActivity(DetailsWebViewActivity.class, started).setup().get();
        // DetailsWebViewActivity sets a bare WebView as its content view, so that WebView is the
        // first child of the content frame.
        WebView page = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void serviceCallReturnsTheAddressTheIpServiceSees() throws Exception {
        MainActivity activity = launch();
        // Port 0 lets the system choose a free port, which is read back to build the URL in the
        // system property that the device-IP call reads.
        HttpServer server = IpEchoServer.start(0);
        System.setProperty("ip.service.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // The echo server writes only the address, with no newline, so the trailing line
            // separator comes from the reading side.
            assertEquals("127.0.0.1" + System.lineSeparator(), activity.makeServiceCall());
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the same URL cannot be reached, and the call yields null
        // instead of throwing.
        assertNull(activity.makeServiceCall());
    }

    @Test
    public void messagingEventResolvesToTheReceiverWhichTheHostStarts() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so only services declared in its own manifest
        // are counted.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        assertEquals(FirebaseMessageReceiver.class.getName(), services.get(0).serviceInfo.name);

        // Creating and starting the receiver with the messaging event checks that it survives a
        // start; onBind returning null means it cannot be bound.
        FirebaseMessageReceiver receiver = Robolectric.buildService(FirebaseMessageReceiver.class, event).create().startCommand(0, 1).get();
        assertNull(receiver.onBind(event));
    }
}

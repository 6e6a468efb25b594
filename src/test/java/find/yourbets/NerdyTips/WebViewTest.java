/*
 * Exercises MainActivity's WebView by calling its client's callbacks and its pull-to-refresh
 * listener directly, without loading real pages. launchMain captures the activity, WebView, shadow
 * and client; each later launch replaces them, so counts such as reload invocations start over.
 * Posted work, such as the body check after a page finishes and the delayed retries, runs only
 * when waitSecond idles the main looper. The shadow records loads, reloads, cache clears, back
 * calls and the last evaluated script, and the assertions read these back.
 */
package find.yourbets.NerdyTips;

import static find.yourbets.NerdyTips.AppTest.HOUR;
import static find.yourbets.NerdyTips.AppTest.launch;
import static find.yourbets.NerdyTips.AppTest.prefs;
import static find.yourbets.NerdyTips.AppTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's WebView handling, run through the client and refresh listener that onCreate sets. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private MainActivity activity;
    private WebView view;
    private ShadowWebView shadow;
    private WebViewClient client;

    private void launchMain() {
        activity = launch();
        view = activity.findViewById(R.id.webview);
        shadow = shadowOf(view);
        client = shadow.getWebViewClient();
    }

    /**
     * One second of looper time is enough to run the body check and the retries that the client
     * posts.
     */
    private static void waitSecond() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown; otherwise, the text in the alert's message
        // view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The listener that a pull on the layout calls; SwipeRefreshLayout keeps it private. */
    private void pull() throws Exception {
        // getDeclaredField throws NoSuchFieldException if SwipeRefreshLayout has no field by this
        // name, so the test depends on that private name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void pullReloadsClearsTheCacheOnlyAfterThreeHoursAndAFinishedPageStopsTheSpinner() throws Exception {
        long now = System.currentTimeMillis();
        // The cache was cleared just now and the last pull was two hours ago, so this pull only
        // reloads.
        prefs().edit().putLong("lastCacheClear", now).putLong("lastSwipeRefreshTime", now - 2 * HOUR).commit();
        launchMain();
        pull();
        assertEquals(1, shadow.getReloadInvocations());
        assertFalse(shadow.wasClearCacheCalled());

        // With the last pull three hours and one minute ago, this pull reloads, clears the cache
        // and stores a new pull time.
        prefs().edit().putLong("lastSwipeRefreshTime", now - 3 * HOUR - 60000).commit();
        launchMain();
        pull();
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(shadow.wasClearCacheCalled());
        // now was read before the launch, so a pull time at or after it shows the time was
        // rewritten.
        assertTrue(prefs().getLong("lastSwipeRefreshTime", 0) >= now);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // onPageFinished must stop the spinner even when a pull did not start it, as here.
        swipe.setRefreshing(true);
        client.onPageFinished(view, "https://tipsite.example");
        assertFalse(swipe.isRefreshing());
    }

    /** Finishes a page, waits for the body check, and answers it with the given body. */
    private ValueCallback<String> finishedPageCheck() {
        // Finishing a page posts a script that reads document.body.innerHTML; the script's
        // callback is returned so the test can answer as the page would.
        client.onPageFinished(view, "https://tipsite.example");
        waitSecond();
        assertTrue(shadow.getLastEvaluatedJavascript().contains("document.body.innerHTML"));
        return shadow.getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void blankBodyReloadsTwentyTimesInARowThenShowsTheErrorUntilAPageLoads() {
        launchMain();
        for (int i = 1; i <= 20; i++) {
            // The script result is JSON-encoded, so an empty body arrives as two quote characters;
            // each such answer brings one reload after the wait.
            finishedPageCheck().onReceiveValue("\"\"");
            waitSecond();
            assertEquals(i, shadow.getReloadInvocations());
        }
        // The 21st empty body in a row does not reload: the count stays at 20 and the error dialog
        // shows.
        finishedPageCheck().onReceiveValue("\"\"");
        waitSecond();
        assertEquals(20, shadow.getReloadInvocations());
        assertEquals("Failed to load content after multiple attempts. Please try again later.", latestDialogMessage());

        // A page with content resets the run, so the next failed check reloads again; a null
        // result counts as a failure, just as an empty body does.
        finishedPageCheck().onReceiveValue("\"<div>Tips</div>\"");
        finishedPageCheck().onReceiveValue(null);
        waitSecond();
        assertEquals(21, shadow.getReloadInvocations());
        finishedPageCheck().onReceiveValue("\"<div>Tips</div>\"");
        waitSecond();
        assertEquals(21, shadow.getReloadInvocations());
    }

    @Test
    public void mainFrameErrorsRetryTwentyTimesThoughErrorPagesFinishThenShowTheErrorAndOtherErrorsAreOnlyLogged() {
        launchMain();
        String url = "https://tipsite.example/tips";
        for (int i = 0; i < 20; i++) {
            // Each main-frame error is followed by the error page finishing with content, and that
            // content must not reset the error count, because the 21st error still shows the
            // dialog.
            client.onReceivedError(view, request(url, true), null);
            finishedPageCheck().onReceiveValue("\"<h2>Webpage not available</h2>\"");
        }
        // The retries load the failed URL again instead of reloading the current page.
        assertEquals(url, shadow.getLastLoadedUrl());
        assertNull(latestDialogMessage());
        client.onReceivedError(view, request(url, true), null);
        assertEquals("Please check your connection or try again later.", latestDialogMessage());
        finishedPageCheck().onReceiveValue("\"<h2>Webpage not available</h2>\"");

        // A real page resets the error count, so the later error callbacks load their URLs again
        // after the wait.
        finishedPageCheck().onReceiveValue("\"<div>Tips</div>\"");
        // The older four-argument error callback is retried too, by loading its failing URL.
        client.onReceivedError(view, -2, "host lookup", "https://tipsite.example/old");
        waitSecond();
        assertEquals("https://tipsite.example/old", shadow.getLastLoadedUrl());
        // An HTTP error on the main frame also loads the failing URL again.
        client.onReceivedHttpError(view, request("https://tipsite.example/http", true), new WebResourceResponse("text/html", "utf-8", null));
        waitSecond();
        assertEquals("https://tipsite.example/http", shadow.getLastLoadedUrl());

        // Sub-resource errors, whether flagged as not main frame or reported by URL through the
        // older callback, are not retried, so the last loaded URL stays the same.
        WebResourceResponse notFound = new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null);
        client.onReceivedError(view, request("https://tipsite.example/logo.png", false), null);
        client.onReceivedHttpError(view, request("https://tipsite.example/app.js", false), notFound);
        client.onReceivedError(view, -1, "failed", "https://cdn.tipsite.example/team.webp");
        waitSecond();
        assertEquals("https://tipsite.example/http", shadow.getLastLoadedUrl());
    }

    @Test
    public void linksGoOutsideToTheWebViewOrToTheDetailsScreen() {
        launchMain();
        String social = "https://www.facebook.com/tips";
        // A social-site link leaves the app through a view intent; returning true keeps the
        // WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(view, request(social, true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(social, outside.getDataString());

        // A match page opens the details screen instead.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://tipsite.example/bet365-a-vs-b", true)));
        assertEquals(DetailsWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A link on the other site is loaded into the same WebView by the client itself, which
        // still returns true.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://tipsite-ro.example/pronosticuri", true)));
        assertEquals("https://tipsite-ro.example/pronosticuri", shadow.getLastLoadedUrl());

        // Any other address returns false, so the WebView loads it by default and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.org/page", true)));
        assertEquals("https://tipsite-ro.example/pronosticuri", shadow.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        launchMain();
        // setCanGoBack fakes history; back then calls goBack and the activity stays open.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        // Without history, back does not call goBack again, and the activity finishes.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Hosts the main WebView screen: it loads the site's start page, keeps some links inside and hands
 * others to other activities or apps, retries failed or blank main-frame loads up to twenty
 * consecutive times, and clears the cache on a time schedule. Usage state lives in one preferences
 * file. onCreate counts opens, and onResume and onPause sum foreground time; together these gate a
 * delayed two-step rating dialog. A yes leads to the in-app review flow, with the store page as
 * fallback. A no leads to a feedback email chooser, and each answer writes a timestamp that holds
 * the dialog back for weeks or months.
 */
package find.yourbets.NerdyTips;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the layout; the refresh listener and the back handler act on this
     * view.
     */
    private WebView myWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Written by each error callback just before retryLoad and read one second later by the
     * delayed load, so a later error can replace it before that load runs.
     */
    private String currentUrl;
    private long startTime;
    /**
     * Set by openNewWebView; onBackPressed clears it and restores the main layout.
     */
    private boolean isNewWebViewOpened = false;
    /**
     * Shared by the blank-content check and the load-error retries, and reset to zero only by a page
     * that finished with content and no main-frame error, so the limit of 20 counts consecutive
     * failures, not a lifetime total.
     */
    private int retryCount = 0;
    /** Set by a main-frame error; error pages fire onPageFinished too, and must not count as loaded. */
    private boolean loadFailed = false;
    private static final int MAX_RETRY_COUNT = 20;
    /**
     * 7,200,000 ms, compared with the summed foreground time rather than with wall-clock time.
     */
    private static final long TWO_HOURS_MILLIS = 2 * 60 * 60 * 1000;
    /**
     * 14 days is 1,209,600,000 ms, which still fits an int, so the int product is exact before it
     * widens to long.
     */
    private static final long TWO_WEEKS_MILLIS = 14 * 24 * 60 * 60 * 1000;
    /**
     * 60 days is 5,184,000,000 ms, beyond the int range, so the L suffix makes the whole product
     * long.
     */
    private static final long TWO_MONTHS_MILLIS = 60 * 24 * 60 * 60 * 1000L;

    /**
     * Every key below lives in this one private file, which onPause and the register methods
     * reopen by name; onCreate also stores the cache-clear, swipe-refresh and first-run values
     * here under literal keys.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private static final String TOTAL_USAGE_TIME = "totalUsageTime";
    private static final String APP_OPEN_COUNT = "appOpenCount";
    /**
     * Written by either answer to the first dialog, so yes and no both start the two-week spacing.
     */
    private static final String LAST_PROMPT_TIME = "lastPromptTime";
    private static final String LAST_REVIEW_DECLINE = "lastReviewDecline";
    private static final String USER_REVIEWED = "userReviewed";
    private static final String USER_SAID_NO = "userSaidNo";   // Record when user said "No"

    /**
     * The no-argument constructor binds it to the looper of the thread that builds the activity;
     * it schedules both the blank-page reloads and the error retries.
     */
    private Handler retryHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myWebView = findViewById(R.id.webview);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The single editor here is reused by the refresh listener below.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.battery_background));
        // Defaults to zero when the key is absent, so the first launch always clears the cache.
        long lastCacheClear = prefs.getLong("lastCacheClear", 0);
        long currentTime = System.currentTimeMillis();
        // The product is 259,200,000 ms (three days), computed in int, where it fits; once more
        // than that has passed since the stored time, the cache is wiped and the time is stored
        // again.
        if (currentTime - lastCacheClear > 24 * 60 * 60 * 1000 * 3 ) {
            myWebView.clearCache(true); // clear cache
            editor.putLong("lastCacheClear", currentTime);
            editor.apply();
        }
        // A swipe always reloads, but it clears the cache only if more than three hours
        // (10,800,000 ms) have passed since the last clearing swipe; onPageFinished stops the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            long lastRefreshTime = prefs.getLong("lastSwipeRefreshTime", 0);
            long currentRefreshTime = System.currentTimeMillis();

            if (currentRefreshTime - lastRefreshTime > 3 * 60 * 60 * 1000) {
                myWebView.clearCache(true);
                editor.putLong("lastSwipeRefreshTime", currentRefreshTime);
                editor.apply();
            }

            myWebView.reload();  // Reload the page
        });
        // Handles page completion, errors and link clicks; the three error callbacks feed
        // retryLoad, which shares retryCount with the blank-content check.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Taken for this page and cleared for the next; its errors come before it finishes.
                final boolean failed = loadFailed;
                loadFailed = false;
                // Runs on every finish, including error pages and retries, so the spinner never
                // outlives a load.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Waits one second so scripts can fill the body, then reads the trimmed body HTML.
                // evaluateJavascript returns the result JSON-encoded, so an empty body arrives as
                // a quoted empty string.
                view.postDelayed(() -> {
                    view.evaluateJavascript("(function() { return document.body.innerHTML.trim(); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String htmlContent) {
                            // Null, a quoted empty string, or any result of two characters or
                            // fewer counts as blank. For example, a body of only whitespace trims
                            // to empty, arrives with length 2, and triggers a reload one second
                            // later.
                            if (htmlContent == null || htmlContent.equals("\"\"") || htmlContent.length() <= 2) {
                                if (retryCount < MAX_RETRY_COUNT) {
                                    retryCount++;
                                    // reload repeats the page now shown rather than currentUrl,
                                    // and spends the same budget as retryLoad.
                                    retryHandler.postDelayed(view::reload, 1000);
                                } else {
                                    // retryCount stays at the limit, so each further blank page
                                    // shows this dialog again until a page loads with content.
                                    showErrorDialog("Failed to load content after multiple attempts. Please try again later.");
                                }
                            } else if (!failed) {
                                // A page that loaded with content counts as success, so the retry
                                // budget starts over.
                                retryCount = 0;
                            }
                        }
                    });
                }, 1000);
            }

            // Newer error callback; only main-frame failures spend a retry, so a broken image or
            // script on an otherwise loaded page causes no reload.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    currentUrl = request.getUrl().toString();
                    retryLoad(view);  // Reexecăm pagina doar dacă este pagina principală
                } else {
                    // Log subresursele cu erori
                    Log.w("WebView", "Ignoring subresource error: " + request.getUrl());
                }
            }

            // Older callback with a code and a failing URL but no main-frame flag. It skips only
            // errors whose URL contains a CDN host and ends in .webp; every other failure spends a
            // retry.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl != null && failingUrl.contains("cdn.tipsite.example") && failingUrl.endsWith(".webp")) {
                    Log.w("WebView", "Ignoring non-critical CDN image error: " + failingUrl);
                    return; // Ignoră eroarea
                }
                currentUrl = failingUrl;  // Salvează URL-ul curent pentru retry
                retryLoad(view);  // Reexecutează încărcarea
            }

            // Reached for HTTP error statuses. As with network errors, only main-frame responses
            // are retried, and the rest are logged with their status code.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    // Eroarea HTTP pentru pagina principală
                    currentUrl = request.getUrl().toString();
                    retryLoad(view);  // Folosește funcția pentru retry
                } else {
                    // Log pentru subresursele cu erori HTTP
                    Log.w("WebView", "Ignoring subresource HTTP error: " + request.getUrl() + " - Status Code: " + errorResponse.getStatusCode());
                }
            }

            // Each call spends one retry even if currentUrl is null. Once 20 attempts are used,
            // only an error dialog appears until a page loads.
            private void retryLoad(WebView view) {
                // Set before the budget check, so the error page's coming onPageFinished cannot
                // reset retryCount, even when the budget is spent.
                loadFailed = true;
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    // Reîncearcă să încarce pagina după 1 secundă
                    retryHandler.postDelayed(() -> {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);  // Încarcă URL-ul curent
                        }
                    }, 1000);
                } else {
                    showErrorDialog("Please check your connection or try again later.");
                }
            }

            // Returning true means this code handled the navigation; false lets the WebView load
            // it. The checks run in order, so a match URL that also contains a keyword still opens
            // in the detail activity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Match pages are recognised by either substring anywhere in the URL and open in
                // DetailsWebViewActivity, which receives the URL under the extra key "URL".
                if (url.contains("-vs-") || url.contains("match-prediction")) {
                    Intent intent = new Intent(MainActivity.this, DetailsWebViewActivity.class);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                    return true;
                }

                // Links matching these keywords are opened outside the app
                final String[] keywords = {"maiar", "facebook", "discord", "youtube", "tiktok", "twitter", "instagram", "trustpilot", "betano",
                        "princess", "magnum", "winner", "affiliate", "userhandle", "maxbet", "unibet", "bet365", "netbet", "superbet", "purchase"};
                // Plain substring matching: the first keyword found anywhere in the URL, path and
                // query included, sends it to whichever app handles ACTION_VIEW for that URI.
                for (String keyword : keywords) {
                    if (url.contains(keyword)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }

                // Links to the site's own domains are loaded into this WebView once, by loadUrl.
                // Returning false lets the WebView handle any other URL itself.
                if (url.contains("tipsite.example") || url.contains("tipsite-ro.example")) {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient());

        // Monotonic clock, unaffected by wall-clock changes; onResume sets it again, and onPause
        // adds the time since to the usage time read by shouldShowReviewPrompt.
        startTime = SystemClock.elapsedRealtime();

        // Counted once per activity creation, a recreated activity included. Twelve opens qualify
        // for the rating dialog even without two hours of use.
        int appOpenCount = prefs.getInt(APP_OPEN_COUNT, 0) + 1;
        editor.putInt(APP_OPEN_COUNT, appOpenCount);
        editor.apply();

        myWebView.setBackgroundColor(ContextCompat.getColor(this, R.color.launch_background));
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // Activează caching-ul
        myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        // The blank-page check runs a script in every finished page and depends on this setting.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        final String USER_AGENT = "Mozilla/5.0 (Linux; Android 8.0; Pixel 2 Build/OPD3.170816.012) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.82 Mobile Safari/537.36";
        // A fixed mobile string replaces the WebView's own agent, so the site sees the same agent
        // on every device.
        webSettings.setUserAgentString(USER_AGENT);
        CookieManager.getInstance().setAcceptCookie(true); // accept cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true); // accept cookies third-party
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Defaults to true, so only the first launch opens the home page, and later launches go
        // straight to the all-matches page. The flag is written as soon as that load starts,
        // whether or not it succeeds.
        boolean isFirstRun = prefs.getBoolean("isFirstRun", true);
        if (isFirstRun) {
            myWebView.loadUrl("https://tipsite.example");
            editor.putBoolean("isFirstRun", false);
            editor.apply();
        } else {
            myWebView.loadUrl("https://tipsite.example/all-matches");
        }

        if (shouldShowReviewPrompt(prefs)) {
            // Decided once per onCreate; the prompt appears 10 seconds later unless the activity
            // is finishing or destroyed by then.
            myWebView.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    showReviewPrompt();
                }
            }, 10000);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Adds the time since the last onCreate or onResume to the stored total. For example,
     * 2,000,000 ms stored plus a 300,000 ms session saves 2,300,000. startTime is not reset here;
     * onResume sets it before the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long totalUsageTime = prefs.getLong(TOTAL_USAGE_TIME, 0) + SystemClock.elapsedRealtime() - startTime;
        prefs.edit().putLong(TOTAL_USAGE_TIME, totalUsageTime).apply();
    }

    /**
     * Calls doInBackground directly, so it runs synchronously on the calling thread and returns
     * its string.
     */
    public String makeServiceCall() {
        return new GetIpDevice().doInBackground();
    }


    /**
     * Reads the stream to its end with the platform default charset and appends the system line
     * separator after each line, so non-empty output ends with a separator. Read errors propagate
     * as IOException.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        return out.toString();
    }
    /**
     * Three cases in order: leave the extra WebView by restoring the main layout, step back
     * through the main view's history, or fall back to the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (isNewWebViewOpened && myWebView != null) {
            isNewWebViewOpened = false;
            setContentView(R.layout.activity_main); // Reset the original layout
        } else if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            super.onBackPressed(); // Comportamentul implicit
        }
    }
    /**
     * Replaces the whole content with a fresh WebView and sets the flag that onBackPressed checks.
     * The new view gets none of the main view's settings, only a client that stops the refresh
     * spinner.
     */
    private void openNewWebView(String url) {
        isNewWebViewOpened = true;
        WebView newWebView = new WebView(this);
        newWebView.loadUrl(url);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

        });
        setContentView(newWebView); // Set noua WebView ca layout curent
    }


    /**
     * Returns false for good once a review flow has succeeded. Otherwise it requires enough use,
     * then checks the two decline windows, then the two-week spacing since the last answer.
     */
    private boolean shouldShowReviewPrompt(SharedPreferences prefs) {
        if (prefs.getBoolean(USER_REVIEWED, false)) {
            return false;
        }

        long totalUsageTime = prefs.getLong(TOTAL_USAGE_TIME, 0);
        int appOpenCount = prefs.getInt(APP_OPEN_COUNT, 0);
        long lastPromptTime = prefs.getLong(LAST_PROMPT_TIME, 0);
        // A first-dialog No sets both USER_SAID_NO and LAST_PROMPT_TIME, so its two-month block
        // outlasts the spacing. A recommendation No sets only LAST_REVIEW_DECLINE, but the Yes
        // before it has already stamped LAST_PROMPT_TIME.
        long lastReviewDecline = prefs.getLong(LAST_REVIEW_DECLINE, 0);
        long lastUserSaidNo = prefs.getLong(USER_SAID_NO, 0);  // Retrieve "No" response time
        // Wall-clock time, unlike the usage clock. With lastPromptTime 15 days back, 15 days
        // exceeds TWO_WEEKS_MILLIS and the final check passes; 13 days back returns false.
        long currentTime = System.currentTimeMillis();

        // Either condition is enough: two hours of total foreground time or twelve opens. For
        // example, 30 minutes over 12 opens qualifies and 3 hours over 2 opens qualifies, but 1
        // hour over 11 opens does not.
        if (totalUsageTime < TWO_HOURS_MILLIS && appOpenCount < 12) {
            return false;
        }

        // Nu mai apărea dacă userul a răspuns cu "No" la prima întrebare în ultimele 2 luni
        if (lastUserSaidNo > 0 && (currentTime - lastUserSaidNo) < TWO_MONTHS_MILLIS) {
            return false;
        }

        // The recommendation prompt's "No" writes the decline through registerReviewDecline.
        if (lastReviewDecline > 0 && (currentTime - lastReviewDecline) < TWO_WEEKS_MILLIS) {
            return false;
        }

        // Doar afiseaza din 2 in 2 saptamani daca el l-a acceptat sau nu il vrea
        return lastPromptTime == 0 || (currentTime - lastPromptTime) > TWO_WEEKS_MILLIS;
    }


    /**
     * Each button opens the next dialog and then records the answer; those timestamps keep this
     * prompt away on later launches.
     */
    private void showReviewPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Do you like NerdyTips?");
        builder.setMessage("Your feedback helps us improve!");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            showRecommendationPrompt();
            registerPromptResponse();
        });
        builder.setNegativeButton("No", (dialog, which) -> {
            showFeedbackPrompt();
            registerNoResponse();  // Record the "No" response
        });
        builder.show();
    }

    /**
     * Yes goes straight to the in-app review and writes no timestamp here, because the first
     * dialog's Yes has already recorded LAST_PROMPT_TIME.
     */
    private void showRecommendationPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Would you recommend NerdyTips to others?");
        builder.setMessage("We want to make NerdyTips even better!");
        builder.setPositiveButton("Yes", (dialog, which) -> launchInAppReview());
        // A "No" here shows feedback and records the decline, which holds the prompt back for two
        // weeks.
        builder.setNegativeButton("No", (dialog, which) -> {
            showFeedbackPrompt();
            registerReviewDecline();
        });
        builder.show();
    }

    /**
     * Makes the same two-step review request as launchInAppReview, without the error logging.
     * Success marks the user as reviewed, and a failure at either step opens the store page.
     */
    private void showReviewOption() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(reviewTask -> {
                    if (reviewTask.isSuccessful()) {
                        Log.d("InAppReview", "Review flow launched successfully");
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(USER_REVIEWED, true);
                        editor.apply();
                    } else {
                        // Dacă nu reușește, redirecționează la Play Store
                        redirectToPlayStore();
                    }
                });
            } else {
                // Dacă request-ul pentru în-app review a eșuat, deschide Play Store
                redirectToPlayStore();
            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject is prefilled
     * and the body is left empty.
     */
    private void showFeedbackPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("How can we improve?");
        builder.setMessage("We\u2019d love to hear your feedback!");
        builder.setPositiveButton("Send Feedback", (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@tipsite.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "NerdyTips Feedback");
            startActivity(Intent.createChooser(intent, "Send Feedback"));
        });
        builder.setNegativeButton("No, thanks", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Stamps the answer time that the two-week spacing check measures from.
     */
    private void registerPromptResponse() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_PROMPT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Writes USER_SAID_NO for the two-month block and LAST_PROMPT_TIME for the spacing check in a
     * single apply.
     */
    private void registerNoResponse() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_SAID_NO, System.currentTimeMillis());  // Record when user said "No"
        editor.putLong(LAST_PROMPT_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Its timestamp starts the two-week block checked before the spacing rule.
     */
    private void registerReviewDecline() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_REVIEW_DECLINE, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Each call builds and shows its own dialog, which OK dismisses.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Two chained tasks: request review info, then launch the flow with it. Only a successful
     * launch sets USER_REVIEWED, which makes shouldShowReviewPrompt return false from then on. A
     * failure at either step is logged with its exception and falls back to the store page.
     */
    private void launchInAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(reviewTask -> {
                    if (reviewTask.isSuccessful()) {
                        Log.d("InAppReview", "Review flow launched successfully");
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(USER_REVIEWED, true);
                        editor.apply();
                    } else {
                        Log.e("InAppReview", "Failed to launch review flow", reviewTask.getException());
                        redirectToPlayStore();
                    }
                });
            } else {
                Log.e("InAppReview", "Failed to request review flow", task.getException());
                redirectToPlayStore();
            }
        });
    }

    /**
     * Opens the store web page for this package id. NEW_TASK starts it in its own task. Any
     * failure to start it, such as no app to handle the intent, is logged and shown in the error
     * dialog.
     */
    private void redirectToPlayStore() {
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID));
        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(playStoreIntent);
        } catch (Exception ex) {
            Log.e("RedirectToPlayStore", "Failed to open Play Store", ex);
            showErrorDialog("Failed to open Google Play. Please try again later.");
        }
    }
}

package find.yourbets.NerdyTips;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the match page named by the "URL" extra in a WebView of its own; links stay inside it and
 * back leaves the screen.
 */
public class DetailsWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        // The site's pages are filled by scripts, as in MainActivity.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Without a client, a clicked link would open in the browser app instead of this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("URL"));
        // AppTest finds this WebView as the first child of android.R.id.content, so it must stay
        // the whole content view.
        setContentView(webView);
    }
}

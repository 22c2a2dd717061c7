// Stand-in for StravaFlow's sign-in screen me.mattlogan.stravaflow.ui.activity.AuthActivity (StravaFlow is a
// sample app, not a published library). It opens Strava's OAuth page (<base>/oauth/authorize) in a WebView;
// when the page redirects to REDIRECT_URI with a "code", the code is exchanged at <base>/oauth/token, the
// access token is stored in StravaFlowContext, and the screen ends with RESULT_OK. A refusal ("error") or a
// failed exchange ends it with RESULT_CANCELED.
package me.mattlogan.stravaflow.ui.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.mattlogan.stravaflow.StravaFlowContext;
import me.mattlogan.stravaflow.api.model.StravaTokenResponse;

public class AuthActivity extends Activity {
    public static final String REDIRECT_URI = "http://localhost/token_exchange";

    private StravaFlowContext stravaContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stravaContext = StravaFlowContext.onCreate(this);
        WebView web = new WebView(this);
        setContentView(web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        web.loadUrl(Uri.parse(stravaContext.getBaseUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("client_id", StravaFlowContext.CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("approval_prompt", "force")
                .appendQueryParameter("scope", "activity:write").build().toString());
    }

    /** Takes over the redirect back from the authorize page; other pages load normally. */
    boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(REDIRECT_URI)) return false;
        final String code = Uri.parse(url).getQueryParameter("code");
        if (code == null) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    StravaTokenResponse token = stravaContext.getStravaApi().exchangeToken(StravaFlowContext.CLIENT_ID,
                            StravaFlowContext.CLIENT_SECRET, code);
                    if (token != null && token.access_token != null) {
                        stravaContext.setAccessToken(token.access_token);
                        ok = true;
                    }
                } catch (Exception e) {
                    // a failed exchange leaves the app unauthenticated
                }
                final boolean done = ok;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(done ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }.start();
        return true;
    }
}

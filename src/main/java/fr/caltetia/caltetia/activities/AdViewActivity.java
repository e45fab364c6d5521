/*
 * Shows one web page in a full-screen WebView, opened through launch with the address passed as an
 * intent extra. linkUI finds the WebView. init reads the address, URL-decodes it when it lacks a
 * scheme separator, and loads it. setActions closes the screen from the close icon.
 */
package fr.caltetia.caltetia.activities;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.caltetia.caltetia.R;
import fr.caltetia.caltetia.x_base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AdViewActivity extends BaseActivity{
    /**
     * Intent extra key under which launch stores the address that init reads back.
     */
    public static final String URL_EXTRA = "AdViewActivity.URL";

    private WebView webView;
    private WebViewClient webViewClient;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ad_view;
    }

    @Override
    protected void linkUI() {
        super.linkUI();

        webView = views.getWebView(R.id.webView);
    }

    @Override
    protected void init() {
        super.init();
        String url = getIntent().getStringExtra(URL_EXTRA);
        try {
            // A link handed on as it is stays as it is; an encoded one is decoded
            if (!url.contains("://"))
                url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Every link followed inside the page loads in this same WebView instead of going to
        // another app.
        webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                Log.v("URL", url);
                view.loadUrl(url);
                return true;

            }
        };

        Log.d("URL", "url:" + url);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    @Override
    protected void setActions() {
        super.setActions();

        views.get(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Callers pass the raw or URL-encoded address; init sorts out which one it is.
     */
    static final public void launch(BaseActivity activity, String url){
        Intent next = new Intent(activity, AdViewActivity.class);
        next.putExtra(URL_EXTRA, url);
        activity.startActivity(next);
    }
}

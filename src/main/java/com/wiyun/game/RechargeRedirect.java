/*
 * Shows a recharge page from a URL handed over by Recharge in an embedded WebView with JavaScript
 * on. The WebView client shows the progress panel and locks the main panel when a page starts
 * loading, and unlocks it when the page finishes. The back button steps through the page history,
 * while the close button and the back key reopen PurchaseDialog when the flow came from a
 * purchase, then finish. When the activity is destroyed, the page is stopped and the user is
 * refreshed through WiGameApi, however the page ended.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * 充值中转画面
 */
public class RechargeRedirect extends Activity implements View.OnClickListener {
    /**
     * Read from the intent in onCreate, before bindViews loads it.
     */
    private String url;
    private WebView webView;
    private boolean fromPurchase;
    private Bundle purchaseExtras;

    private boolean backPressed;

    // UI
    private View progressPanel;
    private ViewGroup mainPanel;

    private void initState() {
    }

    private void bindViews() {
        progressPanel = findViewById(ResourceLookup.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceLookup.getId("wy_ll_main_panel"));
        findViewById(ResourceLookup.getId("wy_b_close")).setOnClickListener(this);
        findViewById(ResourceLookup.getId("wy_b_back")).setOnClickListener(this);

        webView = (WebView) findViewById(ResourceLookup.getId("wy_webview"));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl, so the first page's start and finish already drive the
        // progress panel.
        webView.setWebViewClient(new RedirectWebViewClient());
        webView.loadUrl(url);
    }

    private void launchPurchase() {
        if(fromPurchase) {
            Intent i = new Intent(this, PurchaseDialog.class);
            i.putExtras(purchaseExtras);
            startActivity(i);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceLookup.getId("wy_b_close")) {
            launchPurchase();
            finish();
        } else if (id == ResourceLookup.getId("wy_b_back")) {
            // The back button moves through the page history and only shows a toast on the first
            // page; the back key closes the activity instead.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Toast.makeText(this, ResourceLookup.getStringId("wy_toast_already_first_page"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        fromPurchase = i.getBooleanExtra("from_purchase", false);
        purchaseExtras = i.getParcelableExtra("purchase_extra");
        url = i.getStringExtra("url");

        setRequestedOrientation(fromPurchase ? WiGame.purchaseOrientation : WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLookup.getLayout("wy_view_embed_browser"));

        initState();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // The clients are detached before the load is stopped, so no more page callbacks reach the
        // panels of the finishing activity.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.stopLoading();
        // The user is refreshed on every exit, whether by close, by back key or by the system.
        WiGameApi.refreshUser(WiGame.getMyId());
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the first down event of a back press is claimed; on the matching key up, the
        // activity reopens the purchase screen if needed and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK && backPressed) {
            backPressed = false;
            launchPurchase();
            finish();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    /**
     * Page start and finish toggle the same progress panel, so a page that redirects shows the
     * panel again until the final page finishes.
     */
    private final class RedirectWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            runOnUiThread(new Runnable() {
                public void run() {
                    progressPanel.setVisibility(View.INVISIBLE);
                    ViewUtils.enableViews(mainPanel);
                }
            });
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            runOnUiThread(new Runnable() {
                public void run() {
                    progressPanel.setVisibility(View.VISIBLE);
                    ViewUtils.disableViews(mainPanel);
                }
            });
        }
    }
}

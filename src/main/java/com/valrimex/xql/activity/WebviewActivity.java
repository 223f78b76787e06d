/*
 * Shows the web page named by the "webview_url" intent extra in a WebView under a title bar that
 * follows the page title. onCreate sets the status bar colour, binds the views, applies the
 * WebView settings and installs both clients before it loads the URL, so the first page already
 * reports to them. The on-screen back button and the system back key both step back through the
 * WebView history before they finish the activity, while the close button finishes it at once.
 */
package com.valrimex.xql.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrimex.xql.R;
import com.valrimex.xql.util.ImmersiveStatusBar;
import com.valrimex.xql.view.SquareImageView;

public class WebviewActivity extends BaseActivity {

    private ImageView mWebviewBack;
    private TextView mWebviewTitle;
    /**
     * Loading layout: onPageFinished sets it to GONE, so it stops taking space once a page has
     * loaded.
     */
    private LinearLayout mWebviewTiaoZhuang;
    private SquareImageView mWebviewClose;
    private WebView mWebview;
    private WebViewClient webViewClient=null;
    private WebChromeClient webChromeClient=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ImmersiveStatusBar immersiveStatusBar = new ImmersiveStatusBar(this);
        immersiveStatusBar.setColor(R.color.color_top);
        immersiveStatusBar.initWindows();
        initView();
        initWebView();
        String url = getIntent().getStringExtra("webview_url");
        // Installs the clients before loadUrl, so the finish and title callbacks of the first page
        // already reach them.
        loadWeb();
        mWebview.loadUrl(url);
    }

    @Override
    public void setListener() {

    }

    private void initView() {
        mWebviewBack = (ImageView) findViewById(R.id.webview_back);
        mWebviewTitle = (TextView) findViewById(R.id.webview_title);
        mWebviewTiaoZhuang = (LinearLayout) findViewById(R.id.webview_tiaozhuang);
        mWebviewClose = (SquareImageView) findViewById(R.id.webview_close);
        mWebview = (WebView) findViewById(R.id.webview);
        // Only back and close get the activity as listener; onClick tells them apart by view id.
        mWebviewBack.setOnClickListener(this);
        mWebviewClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.webview_back://返回
                // History is walked first: after following two links, two presses return to the
                // first page and a third closes the activity.
                if(mWebview.canGoBack()){
                    mWebview.goBack();
                }else{
                    finish();
                }
                break;
            case R.id.webview_close:
                finish();
                break;
        }
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches every page from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDefaultFontSize(16);
    }

    /**
     * 页面加载完成后隐藏加载布局，收到标题后显示标题
     */
    private void loadWeb() {
        webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on each finished page, later navigations included, so the layout stays
                // hidden after the first load.
                mWebviewTiaoZhuang.setVisibility(View.GONE);
            }

        };

        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Updated for each title the page reports, so the bar follows navigation.
                mWebviewTitle.setText(title);
            }
        };

        mWebview.setWebViewClient(webViewClient);
        mWebview.setWebChromeClient(webChromeClient);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the on-screen back button.
        if(mWebview.canGoBack()){
            mWebview.goBack();
        }else{
            finish();
        }
    }
}

/*
 * Shows an about screen whose links either open a legal page inside an embedded WebView or send
 * the main site to an external browser. onViewCreated finds the views, hides the WebView and
 * configures it through setWebView. onClick loads a page and swaps the link container for the
 * WebView through hideButton. The clearHistory flag is set by every click and consumed in
 * onPageFinished, so back navigation in canGoBack walks only the current page's history, then
 * returns to the link list through showButton, and finally asks the activity to pop the stack.
 */
package com.pelverel.pelverel_business.common.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.pelverel_business.LogStore;
import com.pelverel.pelverel_business.MyApplication;
import com.pelverel.pelverel_business.R;
import com.pelverel.pelverel_business.utility.Utils;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    TextView tv_about_pelverel,tv_tandC,tv_privacyPolicy,tv_pelverel_app,tv_test_mode,tv_version, log_container;
    WebView webView;
    LinearLayout ll;
    View rootView;

    String TAG = AboutFragment.class.getSimpleName();
    LogStore logger;
    /**
     * Shared between onClick, which sets it, and the WebViewClient, which resets it once it has
     * wiped the WebView's back history.
     */
    boolean clearHistory = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.about, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        ll = (LinearLayout)view.findViewById(R.id.about_container);
        tv_about_pelverel = (TextView)view.findViewById(R.id.tv_about_pelverel);
        tv_tandC= (TextView)view.findViewById(R.id.tv_about_terms);
        tv_privacyPolicy= (TextView)view.findViewById(R.id.tv_about_policy);
        log_container = (TextView)view.findViewById(R.id.tv_upload_log);

        tv_pelverel_app = (TextView)view.findViewById(R.id.pelverel_app_text);
        tv_test_mode = (TextView)view.findViewById(R.id.pelverel_testing_text);
        tv_version = (TextView)view.findViewById(R.id.pelverel_version_text);
        tv_pelverel_app.setTypeface(MyApplication.getTypeFace());
        tv_test_mode.setTypeface(MyApplication.getTypeFace());
        tv_version.setTypeface(MyApplication.getTypeFace());
        tv_test_mode.setVisibility(View.GONE);
        tv_version.setText("v2.1.5");

        tv_about_pelverel.setTypeface(MyApplication.getTypeFace());
        tv_tandC.setTypeface(MyApplication.getTypeFace());
        tv_privacyPolicy.setTypeface(MyApplication.getTypeFace());

        webView = (WebView)view.findViewById(R.id.webView);
        // The WebView stays hidden until hideButton shows it in place of the link container ll.
        // setWebView runs here so that settings and clients are in place before onClick can call
        // loadUrl.
        webView.setVisibility(View.GONE);
        setWebView(getActivity(),webView);

        tv_tandC.setOnClickListener(this);
        tv_privacyPolicy.setOnClickListener(this);
        tv_about_pelverel.setOnClickListener(this);
        log_container.setOnClickListener(this);

    }


    @Override
    public void onResume() {
        super.onResume();
        // The toolbar title and menu state are reapplied on every resume. Both calls go through
        // the CommunicateFragment listener and do nothing while the fragment is detached.
        handleActionToolbar("About us",false);
        menuIcon(true);
    }



    /**
     * Configures the WebView with JavaScript and DOM storage on, software rendering and a tagged
     * user agent. It adds a WebViewClient that shows a blocking progress dialog while a page
     * loads, and a WebChromeClient that forwards load progress to the activity and console output
     * to LogStore.
     */
    public  void setWebView(final Activity context, final WebView webView){
        Environment.getExternalStorageDirectory().toString();
        // The SDK check admits API 19 and later, where setWebContentsDebuggingEnabled exists.
        // Remote debugging is enabled only when the app's ApplicationInfo carries FLAG_DEBUGGABLE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WebView.setWebContentsDebuggingEnabled(0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(false);

        // Every request from this WebView carries the default user agent with
        // ";ANDROID-PELVEREL-BUSINESS" appended.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + ";" + "ANDROID-PELVEREL-BUSINESS");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            // One dialog is created per client and reused for every page: onPageStarted shows it
            // and onPageFinished dismisses it.
            ProgressDialog progressDialog = Utils.getInstance(context).getProgressDialog(context, "Please wait");

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                    progressDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                    progressDialog.dismiss();

                // the first page loaded after a link click starts a fresh back history
                if(clearHistory){
                    clearHistory = false;

                    // Clearing after the new page has finished makes that page the oldest history
                    // entry, so canGoBack cannot step back into a page opened from an earlier
                    // link.
                    webView.clearHistory();
                }


            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // When a page that was produced by a form POST is reloaded, the form data is sent
                // again without asking the user.
                resend.sendToTarget();
            }
        });

        // Passing true also removes disk-cached files, so each legal page is fetched fresh.
        webView.clearCache(true);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The activity's window progress runs from 0 to 10000 while the WebView reports 0
                // to 100, hence the factor: 45 percent becomes 4500.
                context.setProgress(newProgress*1000);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // JavaScript console output is logged at error level with its source line, for
                // example "x is not defined line: 12".
                LogStore.printLog(TAG,"e",consoleMessage.message() + " line: " + consoleMessage.lineNumber());
                return super.onConsoleMessage(consoleMessage);
            }

        });
    }

    @Override
    public void onClick(View view) {
        // The flag is set before the switch, so the page loaded by either WebView case starts a
        // fresh history in onPageFinished.
        clearHistory = true;
        switch (view.getId()){
            case R.id.tv_about_terms:
                handleActionToolbar("About us",false);
                menuIcon(true);
                String url = "http://www.appvendor.example/terms.php";
                webView.loadUrl(url);
                hideButton();
                break;
            case R.id.tv_about_policy:
                handleActionToolbar("About us",false);
                menuIcon(true);
                webView.loadUrl("http://www.appvendor.example/privacy.php");
                hideButton();
                break;
            // The main site opens outside the app through an ACTION_VIEW intent. The flag set
            // above stays true until some page next finishes loading in the WebView.
            case R.id.tv_about_pelverel:
                String url1 = "http://www.appvendor.example/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url1));
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the link container for the WebView. showButton does the reverse and also resets the
     * toolbar.
     */
    public void hideButton(){
        ll.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    public void showButton(){
        ll.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        handleActionToolbar("About us",false);
        menuIcon(true);
    }

    /**
     * The order is fixed: WebView history first; then, if the links are hidden, back from the
     * WebView to the links; and only when the links are already showing, a "pop_stack" action
     * bundle to the activity.
     */
    public void canGoBack() {
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            if(ll.getVisibility() == View.VISIBLE){
                Bundle bundle = new Bundle();
                bundle.putString("action", "pop_stack");
                CallActivityMethod(bundle);
            }else{
                showButton();
            }
        }
    }
}

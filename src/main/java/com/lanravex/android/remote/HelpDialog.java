/*
 * Shows a full-screen, title-less dialog that loads a bundled HTML help page into a WebView and
 * keeps the content hidden behind a progress bar until loading finishes. The page language comes
 * from the session's page info, or from the device locale when none is set. The close button
 * stores the inverse of the "don't show again" checkbox in the app preferences and then dismisses
 * the dialog.
 */
package com.lanravex.android.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Locale;

public class HelpDialog extends Dialog {
    Context context;
    RemoteSession app;

    ProgressBar progressBar;
    WebView webView;
    CheckBox dontShowAgain;
    Button closeButton;
    LinearLayout contentLayout;

    public HelpDialog(Context context){
        super(context, R.style.RemoteDialog);
        this.context = context;
        // Both casts need the caller to pass an Activity whose Application object is a
        // RemoteSession; any other context fails here with a ClassCastException.
        app=(RemoteSession)context.getApplicationContext();
        setOwnerActivity((Activity)context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window feature requests before content is set, so this must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        contentLayout = (LinearLayout) findViewById(R.id.helpContentLayout);
        progressBar = (ProgressBar) findViewById(R.id.helpProgressBar);
        webView = (WebView) findViewById(R.id.helpWebView);
        dontShowAgain = (CheckBox) findViewById(R.id.helpDontShowAgain);
        closeButton = (Button) findViewById(R.id.helpCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every close overwrites the flag: checked stores false, unchecked stores true.
                // commit() writes synchronously, so the value is saved before the dialog goes
                // away.
                if(dontShowAgain.isChecked())
                    app.getPreferences().edit().putBoolean("preference_vnc_common_user_guide", false).commit();
                else
                    app.getPreferences().edit().putBoolean("preference_vnc_common_user_guide", true).commit();

                dismiss();
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress is reported several times during a load; only the final 100 swaps the
                // spinner for the content.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(
                new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(
                            WebView view, String url) {
                        // Each link is loaded in this same WebView and true is returned, so
                        // navigation stays inside the dialog.
                        view.loadUrl(url);
                        return true;
                    }

                    public void onReceivedError(
                            WebView view, int errorCode,
                            String description, String failingUrl) {
                    }

                }
        );
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String bootUrl;
        String lang=Locale.getDefault().getLanguage().toLowerCase();

        // With no configured help language, a "ko" locale loads remote_help_ko.htm and any other
        // locale, such as "fr", falls back to remote_help_en.htm. Otherwise the configured value
        // is inserted into the file name unchanged.
        if(app.getPageInfo().getHelpLanguage()==null)
            bootUrl = String.format("file:///android_asset/remote_help_%s.htm", ((lang.equals("ko")) ? "ko" : "en"));
        else
            bootUrl = String.format("file:///android_asset/remote_help_%s.htm", app.getPageInfo().getHelpLanguage());

        webView.loadUrl(bootUrl);
    }
}

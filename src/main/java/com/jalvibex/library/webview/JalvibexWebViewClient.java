/*
 * Wraps an app's WebViewClient. Each overridden callback goes to that delegate, or to the base
 * class when there is none, and three jobs are added: recording page loads as network events,
 * injecting JavaScript into loaded pages, and opening URLs in external activities. A requestId
 * made in onPageStarted links the Before event to the Complete or error event that follows, and it
 * is cleared after either. After a page finishes or becomes visible, injectExistCheck asks the
 * page whether the scripts are already there and injects them only if they are not. The built
 * script is cached in a field, so later injections reuse the first successful build.
 */
package com.jalvibex.library.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.network.NetworkRecorder;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

class JalvibexWebViewClient extends WebViewClient {

    private static final String TAG = JalvibexWebViewClient.class.getSimpleName();
    /**
     * Set only on the pre-KitKat path of injectExistCheck and read later by existCallback. The
     * weak reference lets the WebView be collected, and volatile makes the write visible to
     * whichever thread runs the callback.
     */
    private volatile WeakReference<WebView> webViewRef;
    private WebViewClient delegate;
    /**
     * Stays null until buildInjectScript succeeds once. If reading a raw resource fails, it
     * remains null and the next call tries again.
     */
    private String script;
    private ScaleListener scaleListener;
    private PageListener pageListener;
    /**
     * Holds the id of the load in progress. Null means no load is pending, so onPageFinished
     * records nothing.
     */
    private String requestId;
    /**
     * Receives the pre-KitKat answer that arrives through ExistJsBridge. When the scripts are
     * absent, it loads the javascript: URL form of the script into the WebView that is still
     * referenced.
     */
    private final ExistCallback existCallback = new ExistCallback() {
        @Override
        public void onResult(boolean exist) {
            if (!exist) {
                final WebView oldWebView = webViewRef.get();
                if (oldWebView != null) {
                    oldWebView.loadUrl(buildInjectScript(false));
                }
            }
        }
    };

    JalvibexWebViewClient(WebViewClient client) {
        delegate = client;
    }

    void setScaleListener(ScaleListener listener) {
        this.scaleListener = listener;
    }

    void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    ExistCallback getExistCallback() {
        return existCallback;
    }

    // Injects the Jalvibex scripts into the page unless they are already present.
    void injectExistCheck(final WebView view) {
        // From KitKat on, the check and the injection both use evaluateJavascript, and the answer
        // comes back in a ValueCallback. On older versions the check runs only when ajax is
        // enabled, and the answer comes back asynchronously through the JalvibexExistListener
        // bridge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("(function() { return window.jalvibexIsExist; })()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    handleExistValue(value);
                }

                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void handleExistValue(String value) {
                    // evaluateJavascript hands back the string "null" when the marker flag was
                    // never set on this page. Any other value means the scripts are already in
                    // place, so only the hidden-view list is refreshed.
                    if ("null".equalsIgnoreCase(value)) {
                        final String script = buildInjectScript(true);
                        // buildInjectScript returns null when a raw resource could not be read,
                        // and in that case nothing is evaluated.
                        if (script != null) {
                            view.evaluateJavascript(script, null);
                        }
                    } else {
                        view.evaluateJavascript("(function() { window.jalvibex.updateCurrentHiddenViews(); })()", null);
                    }
                }
            });
        } else if (JalvibexCore.getInstance().getOptions().isAjaxEnabled()) {
            // Stored so that existCallback can reach this WebView once the bridge answers.
            webViewRef = new WeakReference<WebView>(view);
            // The page calls the bridge only if the JalvibexExistListener interface exists on it,
            // and passes whether the marker flag is set.
            view.loadUrl("javascript: if (window.JalvibexExistListener) {\n" +
                    "window.JalvibexExistListener.onJalvibexExist(window.jalvibexIsExist != null); }");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Records completion only for a load that onPageStarted opened and that no error closed.
        // The id is then cleared, so a second finish for the same load records nothing.
        if (requestId != null) {
            NetworkRecorder.getInstance().recordEvent(NetworkEventType.Complete, url, requestId);
            requestId = null;
        }
        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }
        if (pageListener != null) {
            pageListener.onPageFinished();
        }

        // The check also runs from onPageCommitVisible. The marker flag that the script sets stops
        // a second injection into the same page.
        injectExistCheck(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL that is launched externally is reported as handled, so the WebView does not load
        // it and the delegate is never asked.
        return handleIntentUrl(view, url) ? true :
                delegate == null
                        ? super.shouldOverrideUrlLoading(view, url)
                        : delegate.shouldOverrideUrlLoading(view, url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleIntentUrl(view, request.getUrl().toString()) ? true :
                delegate == null
                        ? super.shouldOverrideUrlLoading(view, request)
                        : delegate.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Opens the URL in an external activity when the wrapped client is a plain {@link WebViewClient}.
     */
    private boolean handleIntentUrl(WebView view, String url) {
        // URLs are launched here only when the delegate is exactly the base WebViewClient. A null
        // delegate, or any subclass, keeps its own URL handling and sees every URL unchanged.
        if (delegate == null ||
                delegate.getClass() != WebViewClient.class ||
                url == null) {
            return false;
        }

        Intent intent;
        try {
            // With URI_INTENT_SCHEME an intent: URI becomes the intent it describes, and any other
            // URL becomes a view intent for that URL. Ordinary links therefore also open in an
            // external app when one accepts them.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.w(TAG, "Bad URI " + url + ": " + e.getMessage());
            return false;
        }

        // Adding the browsable category and clearing the component limit the launch to browsable
        // activities rather than a component named in the URL. The selector gets the same
        // treatment because it can also pick the target.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
        }
        // Tells the receiving browser which app opened the link.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
        try {
            // Any launch failure returns false, so the WebView goes on to load the URL itself.
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.w(TAG, "No application can handle " + url);
            return false;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to start activity.", e);
            return false;
        }

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A fresh id for every load links this Before event to the Complete or error event
        // recorded later for the same load.
        generateRequestId();
        NetworkRecorder.getInstance().recordEvent(NetworkEventType.Before, url, requestId);
        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }
        if (pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Runs the existence check as soon as the new page's content is visible. onPageFinished
        // repeats the check, and the marker flag stops a double injection.
        injectExistCheck(view);

        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return delegate == null
                ? super.shouldInterceptRequest(view, url)
                : delegate.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return delegate == null
                ? super.shouldInterceptRequest(view, request)
                : delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From M on, the base class sends main-frame errors from the request-based overload to
        // this one. Recording only below M keeps a single failure from being recorded twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An error that arrives with no pending load, such as one after the page finished,
            // still gets a fresh id for its record.
            if (requestId == null) {
                generateRequestId();
            }
            NetworkRecorder.getInstance().recordError(errorCode, description, failingUrl, requestId);
            // Clearing the id means the onPageFinished that follows records no Complete event for
            // the failed load.
            requestId = null;
            if (pageListener != null) {
                pageListener.onPageError();
            }
        }

        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Same pairing rule as the older overload: reuse the pending load's id, or make one when
        // no load is pending.
        if (requestId == null) {
            generateRequestId();
        }
        NetworkRecorder.getInstance().recordError(request, error, requestId);
        requestId = null;

        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }

        if (pageListener != null) {
            pageListener.onPageError();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }

        if (pageListener != null) {
            pageListener.onPageError();
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return delegate == null
                ? super.shouldOverrideKeyEvent(view, event)
                : delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
        // The scale listener runs after the delegate, so the app's own handling sees the change
        // first.
        if (scaleListener != null) {
            scaleListener.onScale(oldScale, newScale);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Builds the injected script once: two variable declarations, then the ajax resource when ajax
     * is enabled, then the hidden-view resource in evaluate mode only, then the marker flag. With
     * evaluate set to true, the result is wrapped in an immediately invoked function for
     * evaluateJavascript. With false, it gets a javascript: prefix for loadUrl.
     */
    private String buildInjectScript(boolean evaluate) {
        if (script == null) {
            try {
                final StringBuilder builder = new StringBuilder();
                builder.append("var MAX_BODY_DATA_LENGTH = ").append(JalvibexCore.getInstance().getMaxBodyDataLength()).append("; ");
                builder.append("var jalvibexIsDebug = ").append(false).append("; ");

                if (JalvibexCore.getInstance().getOptions().isAjaxEnabled()) {
                    appendRawResource(R.raw.jalvibex_inject_ajax, builder);
                }

                if (evaluate) {
                    appendRawResource(R.raw.jalvibex_inject_hidden_view, builder);
                }

                // Set last, so the page reports the scripts as present only after everything
                // before this statement has run.
                builder.append("window.jalvibexIsExist = 1; ");
                if (evaluate) {
                    // MessageFormat treats the quoted braces as literal text, so a body B becomes
                    // "(function() { B})()".
                    script = MessageFormat.format("(function() '{' {0}'}')()", builder.toString());
                } else {
                    script = MessageFormat.format("javascript: {0}", builder.toString());
                }
            } catch (IOException e) {
                Logger.error(TAG, "Failed to load jalvibex_inject_hidden_view", e);
            }
        }
        return script;
    }

    /**
     * Reads a raw resource with the platform default charset, drops every line that starts with
     * //, and joins the rest with spaces. Example: "a;\r\n// note\nb;" appends "a; b; ".
     */
    private void appendRawResource(int resId, StringBuilder builder) throws IOException {
        String text;
        try (InputStream stream = JalvibexCore.getInstance().getContext().getResources().openRawResource(resId)) {
            text = IOUtils.toString(stream, Charset.defaultCharset());
        }
        // Turning CRLF into LF first makes Windows and Unix line endings split the same way.
        for (String line : text.replace("\r\n", "\n").split("\n")) {
            // Only lines whose first two characters are // are dropped. An indented comment line
            // is kept.
            if (!line.startsWith("//")) {
                builder.append(line).append(' ');
            }
        }
    }

    private void generateRequestId() {
        requestId = UUID.randomUUID().toString();
    }
}

/*
 * Finds WebViews as views are added to started activities and wraps their WebViewClient. When an
 * activity starts, its decor view is walked recursively. Each group gets a HierarchyChangeGuard,
 * WebViews go to ViewStateTracker, and views from two package prefixes are watched instead of
 * walked. attach enables JavaScript, adds the bridge interfaces and installs a
 * JalvibexWebViewClient around the current client, which is read with a public getter on O and
 * later and through reflection before that. When a group is removed, the listeners that its guards
 * replaced are put back.
 */
package com.jalvibex.library.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.network.ajax.AjaxNetworkMonitor;
import com.jalvibex.library.tracking.ViewStateTracker;
import com.jalvibex.library.tracking.WebViewTracker;
import com.jalvibex.library.util.ReflectionUtils;
import com.jalvibex.library.util.Logger;

import java.lang.reflect.Method;

public class WebViewInstrumentor {

    private static final String TAG = WebViewInstrumentor.class.getSimpleName();
    /**
     * Static, so once reflection is reported as blocked, readHierarchyListener stops trying for
     * the rest of the process. It is never reset.
     */
    private static boolean reflectionFailed;
    private final ActivityEventListener activityCallback = new ActivityEventListener() {

        @Override
        public void onActivityStarted(Activity activity) {
            final View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof ViewGroup) {
                WebViewInstrumentor.instrumentGroup((ViewGroup) decorView);
            }
        }
    };

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void attach(WebView view, WebViewTracker wvTracker) {
        // The bridges added below need JavaScript, so it is turned on whatever the app had set.
        view.getSettings().setJavaScriptEnabled(true);
        ClientHolder holder = getClientHolder(view);
        // If the current client could not be read or was of an unexpected type, usesWrapper is
        // false and the WebView is left unchanged.
        if (holder.usesWrapper) {
            // Removing the interface first means repeated attach calls replace the bridge object
            // instead of adding another one.
            view.removeJavascriptInterface("JalvibexJsListener"); //in case it was already added
            view.addJavascriptInterface(wvTracker.getJsCallback(), "JalvibexJsListener");

            view.removeJavascriptInterface("JalvibexNetworkJsListener"); //in case it was already added
            view.addJavascriptInterface(new AjaxNetworkMonitor(), "JalvibexNetworkJsListener");

            final JalvibexWebViewClient wvClient;
            // An already wrapped client only has its listeners refreshed. That way the client is
            // never wrapped twice and ExistJsBridge is added only once.
            if (holder.client instanceof JalvibexWebViewClient) {
                wvClient = (JalvibexWebViewClient) holder.client;
            } else {
                wvClient = new JalvibexWebViewClient(holder.client);
                view.addJavascriptInterface(new ExistJsBridge(wvClient.getExistCallback()), "JalvibexExistListener");
                installClient(view, wvClient);

                // A page that finished loading before the wrapper was installed gets no
                // onPageFinished, so the check runs now. A progress of 100 with a non-null URL
                // counts as loaded.
                if (view.getProgress() == 100) {
                    if (view.getUrl() != null) {
                        wvClient.injectExistCheck(view);
                    }
                }
            }
            // Set on every attach, so the latest tracker's callbacks replace earlier ones.
            wvClient.setScaleListener(wvTracker.getScrollCallback());
            wvClient.setPageListener(wvTracker.getPageCallback());
        }
    }

    public ActivityEventListener getActivityCallback() {
        return activityCallback;
    }

    /**
     * Returns false whenever the client could not be read, because the holder's client is then
     * null.
     */
    public static boolean isAttached(WebView view) {
        ClientHolder holder = getClientHolder(view);
        return holder.client instanceof JalvibexWebViewClient;
    }

    private static void installClient(WebView view, WebViewClient client) {
        // A plain WebView goes straight to setWebViewClient. A subclass that matches the reflected
        // subclass type has its provider created and the client set on the provider directly,
        // which bypasses any override of setWebViewClient. Any reflection failure falls back to
        // the public setter.
        if (!WebView.class.equals(view.getClass())) {
            try {
                if (WebViewReflection.getWebViewSubclass().isInstance(view)) {
                    WebViewReflection.getProviderCreateMethod().invoke(view);
                    Object provider = WebViewReflection.getProviderField().get(view);
                    WebViewReflection.getSetClientMethod(provider.getClass()).invoke(provider, client);
                    return;
                }
            } catch (Exception e) {
                // fall back to setWebViewClient below
            }
        }
        view.setWebViewClient(client);
    }

    private static ClientHolder getClientHolder(final WebView view) {
        // WebView.getWebViewClient is public from O on, so reflection is skipped and wrapping is
        // always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new ClientHolder(view.getWebViewClient(), true);
        }
        boolean usesWrapper = false;
        try {
            Object provider = WebViewReflection.getProviderField().get(view);

            String name = provider.getClass().getName();
            // The two known provider families keep the client in different places: the chromium
            // one on an inner object, the legacy one on a callback proxy. An unknown provider is
            // treated as having no client, and wrapping is allowed.
            if (WebViewReflection.isChromiumProvider(name)) {
                Object resultValue = null;
                try {
                    Object chromiumWebView = WebViewReflection.getProviderImplField(provider.getClass()).get(provider);
                    resultValue = WebViewReflection.getClientField(chromiumWebView.getClass()).get(chromiumWebView);
                } catch (NoSuchFieldException e) {
                    Logger.error(TAG, "Failed to get WebClient field from WebView provider.", e);

                    Method method = provider.getClass().getMethod("getWebViewClient");
                    resultValue = method.invoke(provider);
                }

                if (resultValue instanceof WebViewClient) {
                    return new ClientHolder((WebViewClient) resultValue, true);
                } else if (resultValue != null) {
                    Logger.debug(TAG, "resultValue has type: " + resultValue.getClass().getName());
                } else {
                    // A null client still allows wrapping, and the wrapper then forwards to the
                    // base class.
                    usesWrapper = true;
                }

            } else if (WebViewReflection.isLegacyProvider(name)) {
                Object callbackProxyValue = WebViewReflection.getCallbackProxyField(provider.getClass()).get(provider);

                if (callbackProxyValue != null) {
                    Object resultValue = WebViewReflection.getClientField(callbackProxyValue.getClass()).get(callbackProxyValue);

                    if (resultValue instanceof WebViewClient) {
                        return new ClientHolder((WebViewClient) resultValue, true);
                    } else if (resultValue != null) {
                        Logger.debug(TAG, "resultValue has type: " + resultValue.getClass().getName());
                    } else {
                        usesWrapper = true;
                    }
                } else {
                    Logger.debug(TAG, "callbackProxyValue is null.");
                }
            } else {
                Logger.debug(TAG, "Unknown WebView provider type found: " + name);
                usesWrapper = true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getWebViewClient() method failed.", e);
        }
        return new ClientHolder(null, usesWrapper);
    }

    /**
     * ViewGroup has no public getter for this listener, so the field is read through reflection.
     * An unset, unreadable or unexpected value yields null.
     */
    private static OnHierarchyChangeListener readHierarchyListener(ViewGroup grp) {
        if (reflectionFailed) return null;

        try {
            Object result = WebViewReflection.getHierarchyListenerField().get(grp);
            if (result instanceof OnHierarchyChangeListener) {
                return (OnHierarchyChangeListener) result;
            } else if (result != null) {
                Logger.debug(TAG, "resultValue has type: " + result.getClass().getName());
            }
        } catch (Exception e) {
            Logger.error(TAG, "getOnHierarchyChangeListener() method failed.", e);
            // Only errors that report blocked access disable further attempts. Other failures are
            // tried again on the next group.
            if (ReflectionUtils.isAccessBlocked(e)) {
                reflectionFailed = true;
            }
        }

        return null;
    }

    private static void instrumentGroup(ViewGroup grp) {
        OnHierarchyChangeListener existing = readHierarchyListener(grp);
        // A group that already has a guard is not wrapped again, so revisiting it never nests
        // guards. Its children are still walked.
        if (!(existing instanceof HierarchyChangeGuard)) {
            grp.setOnHierarchyChangeListener(new HierarchyChangeGuard(existing) {

                @Override
                public void onChildViewAdded(View parent, View child) {
                    try {
                        // The parent call forwards to the original listener first, with the
                        // reentry guard in place.
                        super.onChildViewAdded(parent, child);
                        ViewStateTracker vst = JalvibexCore.getInstance().getViewStateTracker();
                        // getPackage can return null, and isPaymentViewPackage then returns false.
                        Package packageName = child.getClass().getPackage();
                        if (child instanceof WebView) {
                            vst.registerWebView((WebView) child);
                        } else if (isPaymentViewPackage(packageName)) {
                            vst.watchView(child, true);
                        } else if (child instanceof ViewGroup) {
                            instrumentGroup((ViewGroup) child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.error(TAG, "Failed to handle ChildViewAdded event", e);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    try {
                        super.onChildViewRemoved(parent, child);
                        if (child instanceof ViewGroup) {
                            // A removed subtree gets its original listeners back, so no guards
                            // stay on views that have left the window.
                            WebViewInstrumentor.restoreGroup((ViewGroup) child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.error(TAG, "Failed to handle ChildViewRemoved event", e);
                    }
                }
            });
        }

        ViewStateTracker vst = JalvibexCore.getInstance().getViewStateTracker();
        // Covers children that were present before the guard was set. Children added later arrive
        // through onChildViewAdded.
        for (int i = 0; i < grp.getChildCount(); i++) {
            View child = grp.getChildAt(i);
            if (child != null) {
                Package packageName = child.getClass().getPackage();
                if (child instanceof WebView) {
                    vst.registerWebView((WebView) child);
                } else if (isPaymentViewPackage(packageName)) {
                    vst.watchView(child, true);
                } else if (child instanceof ViewGroup) {
                    instrumentGroup((ViewGroup) child);
                }
            }
        }
    }

    /**
     * A prefix match, so a package named exactly the prefix or any subpackage of it matches. A
     * null package never matches.
     */
    public static boolean isPaymentViewPackage(Package packageName) {
        return packageName != null && (packageName.getName().startsWith("com.stripe.android.view") ||
                packageName.getName().startsWith("com.braintreepayments"));
    }

    /**
     * Puts back the listener each guard wrapped, and recurses into every nested group whether or
     * not it had a guard.
     */
    private static void restoreGroup(ViewGroup grp) {
        OnHierarchyChangeListener existing = readHierarchyListener(grp);
        if (existing instanceof HierarchyChangeGuard) {
            grp.setOnHierarchyChangeListener(((HierarchyChangeGuard) existing).getDelegate());
        }

        for (int i = 0; i < grp.getChildCount(); i++) {
            View child = grp.getChildAt(i);
            if (child instanceof ViewGroup) {
                restoreGroup((ViewGroup) child);
            }
        }
    }

    /**
     * Pairs the client read from the WebView (null when it is unset or unreadable) with whether
     * attach may replace it.
     */
    private static class ClientHolder {

        WebViewClient client;
        boolean usesWrapper;

        public ClientHolder(WebViewClient client, boolean usesWrapper) {
            this.client = client;
            this.usesWrapper = usesWrapper;
        }
    }
}

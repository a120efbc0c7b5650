package com.jalvibex.library.webview;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to the platform's WebView internals: its provider, the client the provider
 * holds (Chromium and the older WebViewClassic), and a ViewGroup's hierarchy listener. Each member
 * may be missing or blocked on a platform version; callers fall back then.
 */
final class WebViewReflection {

    private static Field hierarchyListenerField;

    private WebViewReflection() {
    }

    /**
     * WebViews of this class, other than WebView itself, get their client through the provider,
     * which a subclass that overrides setWebViewClient cannot intercept.
     */
    static Class<?> getWebViewSubclass() {
        return WebView.class;
    }

    static Method getProviderCreateMethod() throws NoSuchMethodException {
        Method method = WebView.class.getDeclaredMethod("ensureProviderCreated");
        method.setAccessible(true);
        return method;
    }

    static Field getProviderField() throws NoSuchFieldException {
        return ReflectionUtils.getField(WebView.class, "mProvider");
    }

    static Method getSetClientMethod(Class<?> providerClass) throws NoSuchMethodException {
        return providerClass.getMethod("setWebViewClient", WebViewClient.class);
    }

    static boolean isChromiumProvider(String providerClassName) {
        return providerClassName.contains("chromium");
    }

    static boolean isLegacyProvider(String providerClassName) {
        return providerClassName.endsWith("WebViewClassic");
    }

    /**
     * The Chromium provider's adapter, which holds the app's client.
     */
    static Field getProviderImplField(Class<?> providerClass) throws NoSuchFieldException {
        return ReflectionUtils.getField(providerClass, "mContentsClientAdapter");
    }

    static Field getClientField(Class<?> holderClass) throws NoSuchFieldException {
        return ReflectionUtils.getField(holderClass, "mWebViewClient");
    }

    /**
     * WebViewClassic's proxy, which holds the app's client.
     */
    static Field getCallbackProxyField(Class<?> providerClass) throws NoSuchFieldException {
        return ReflectionUtils.getField(providerClass, "mCallbackProxy");
    }

    static synchronized Field getHierarchyListenerField() throws NoSuchFieldException {
        if (hierarchyListenerField == null) {
            hierarchyListenerField = ReflectionUtils.getField(ViewGroup.class, "mOnHierarchyChangeListener");
        }

        return hierarchyListenerField;
    }
}

/*
 * Wraps a hierarchy listener and forwards each add or remove event to the wrapped delegate, which
 * may be null. A separate flag for each event kind drops any nested event of the same kind that is
 * raised while forwarding is under way. WebViewInstrumentor subclasses it and uses the class type
 * to spot groups it has already instrumented.
 */
package com.jalvibex.library.webview;

import android.view.View;
import android.view.ViewGroup;

class HierarchyChangeGuard implements ViewGroup.OnHierarchyChangeListener {

    private boolean addingChild;
    private boolean removingChild;
    /**
     * Kept so that getDelegate can hand back the original listener when the group is restored.
     */
    private ViewGroup.OnHierarchyChangeListener delegate;

    HierarchyChangeGuard(ViewGroup.OnHierarchyChangeListener delegate) {
        this.delegate = delegate;
    }

    ViewGroup.OnHierarchyChangeListener getDelegate() {
        return delegate;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // The flag makes an add event fired from inside the delegate's own handling a no-op
        // instead of a recursive call.
        if (!addingChild) {
            addingChild = true;
            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
            addingChild = false;
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (!removingChild) {
            removingChild = true;
            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
            removingChild = false;
        }
    }
}

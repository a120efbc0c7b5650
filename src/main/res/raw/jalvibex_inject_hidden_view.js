// Jalvibex page script: reports the page elements that recordings hide (password inputs and elements
// marked data-jalvibex-hidden) in page CSS pixels, and whether a text input has focus, through the
// JalvibexJsListener interface. The SDK joins the lines with spaces, so every statement ends with ";"
// and comments stand alone at the start of a line.
window.jalvibex = window.jalvibex || {};
window.jalvibex.updateCurrentHiddenViews = function () {
    if (!window.JalvibexJsListener) {
        return;
    }
    var found = document.querySelectorAll('input[type=password], [data-jalvibex-hidden]');
    var views = [];
    for (var i = 0; i < found.length; i++) {
        var r = found[i].getBoundingClientRect();
        if (r.width > 0 && r.height > 0) {
            views.push({
                type: found[i].tagName.toLowerCase(),
                rect: {
                    left: Math.floor(r.left + window.pageXOffset),
                    top: Math.floor(r.top + window.pageYOffset),
                    right: Math.ceil(r.right + window.pageXOffset),
                    bottom: Math.ceil(r.bottom + window.pageYOffset)
                }
            });
        }
    }
    window.JalvibexJsListener.onViewsUpdated(JSON.stringify(views));
};
if (!window.jalvibexHiddenViewsHooked) {
    window.jalvibexHiddenViewsHooked = true;
    var jalvibexPendingUpdate = null;
    var jalvibexScheduleUpdate = function () {
        if (jalvibexPendingUpdate === null) {
            jalvibexPendingUpdate = setTimeout(function () {
                jalvibexPendingUpdate = null;
                window.jalvibex.updateCurrentHiddenViews();
            }, 100);
        }
    };
    var jalvibexReportFocus = function (type) {
        if (window.JalvibexJsListener) {
            window.JalvibexJsListener.onFocusChanged(type);
        }
        jalvibexScheduleUpdate();
    };
    document.addEventListener('focusin', function (event) {
        var target = event.target;
        var text = target.tagName === 'INPUT' || target.tagName === 'TEXTAREA' || target.isContentEditable;
        jalvibexReportFocus(text ? 'focus' : 'blur');
    }, true);
    document.addEventListener('focusout', function () {
        jalvibexReportFocus('blur');
    }, true);
    window.addEventListener('resize', jalvibexScheduleUpdate);
    if (window.MutationObserver) {
        new MutationObserver(jalvibexScheduleUpdate).observe(document.documentElement, {childList: true, subtree: true, attributes: true});
    }
}
window.jalvibex.updateCurrentHiddenViews();

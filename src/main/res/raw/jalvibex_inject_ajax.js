// Jalvibex page script: reports the page's XMLHttpRequest and fetch calls as network events through the
// JalvibexNetworkJsListener interface, one JSON object a call: {id, type: "Before" or "Complete", url, method,
// status, body}, bodies cut to MAX_BODY_DATA_LENGTH characters. The SDK joins the lines with spaces, so every
// statement ends with ";" and comments stand alone at the start of a line.
if (!window.jalvibexAjaxHooked && window.JalvibexNetworkJsListener) {
    window.jalvibexAjaxHooked = true;
    var jalvibexAjaxCount = 0;
    var jalvibexAjaxReport = function (request, type, status, body) {
        var event = {id: request.id, type: type, url: request.url, method: request.method};
        if (status !== undefined) {
            event.status = status;
        }
        if (typeof body === 'string') {
            event.body = body.length > MAX_BODY_DATA_LENGTH ? body.substring(0, MAX_BODY_DATA_LENGTH) : body;
        }
        try {
            window.JalvibexNetworkJsListener.onAjaxNetworkEvent(JSON.stringify(event));
        } catch (e) {
            if (jalvibexIsDebug) {
                console.log('Jalvibex: ' + e);
            }
        }
    };
    var jalvibexAjaxRequest = function (method, url) {
        var link = document.createElement('a');
        link.href = url;
        jalvibexAjaxCount += 1;
        return {id: 'ajax-' + Date.now() + '-' + jalvibexAjaxCount, method: String(method || 'GET').toUpperCase(), url: link.href};
    };
    var jalvibexXhrOpen = XMLHttpRequest.prototype.open;
    var jalvibexXhrSend = XMLHttpRequest.prototype.send;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.jalvibexRequest = jalvibexAjaxRequest(method, url);
        return jalvibexXhrOpen.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function (body) {
        var xhr = this;
        var request = xhr.jalvibexRequest;
        if (request) {
            jalvibexAjaxReport(request, 'Before', undefined, body);
            xhr.addEventListener('loadend', function () {
                var text = xhr.responseType === '' || xhr.responseType === 'text' ? xhr.responseText : undefined;
                jalvibexAjaxReport(request, 'Complete', xhr.status, text);
            });
        }
        return jalvibexXhrSend.apply(this, arguments);
    };
    if (window.fetch) {
        var jalvibexFetch = window.fetch;
        window.fetch = function (input, init) {
            var method = (init && init.method) || (input && input.method);
            var request = jalvibexAjaxRequest(method, input && input.url ? input.url : String(input));
            jalvibexAjaxReport(request, 'Before', undefined, init && init.body);
            return jalvibexFetch.apply(this, arguments).then(function (response) {
                jalvibexAjaxReport(request, 'Complete', response.status);
                return response;
            }, function (error) {
                jalvibexAjaxReport(request, 'Complete', 0, String(error));
                throw error;
            });
        };
    }
}

/*
 * The page's side of the ninetales bridge. window.fxBridge.exec calls a native plugin through
 * _FOX_SYS_BRIDGE; the native side answers async calls and sends events by evaluating
 * resultRegister, callbackFromNative and triggerEventFromNative in the page.
 * Values travel with a type tag: 00 string, 01 number, 02 boolean, 03 JSON, 04 null.
 */
(function (window) {
    var seed = 0;
    var callbacks = {};
    var listeners = {};

    function decode(type, value) {
        switch (type) {
            case '01': return Number(value);
            case '02': return value === true || value === 'true';
            case '03': return typeof value === 'string' ? JSON.parse(value) : value;
            case '04': return null;
            default: return value === undefined ? '' : String(value);
        }
    }

    // the value that resultRegister holds under info.id, if any, taken out
    function take(info) {
        var value = fxBridge.resultRegister[info.id];
        delete fxBridge.resultRegister[info.id];
        return decode(info.type, value);
    }

    var fxBridge = window.fxBridge = {
        resultRegister: {},

        /*
         * Without callbacks the call is sync and its result is returned; with them it is async,
         * and success or error gets the result.
         */
        exec: function (service, action, args, success, error) {
            var callbackId = '';
            if (success || error) {
                callbackId = service + '.' + action + '.' + (++seed);
                callbacks[callbackId] = { success: success, error: error };
            }
            var res = JSON.parse(_FOX_SYS_BRIDGE.exec(service, action, JSON.stringify(args || []), callbackId));
            return decode(res.type, res.data);
        },

        callbackFromNative: function (keepCallback, callbackId, status, info) {
            var value = take(JSON.parse(info));
            var callback = callbacks[callbackId];
            if (!keepCallback) {
                delete callbacks[callbackId];
            }
            var fn = callback && (Number(status) === 0 ? callback.success : callback.error);
            if (fn) {
                fn(value);
            }
        },

        addEventListener: function (eventType, listener) {
            (listeners[eventType] = listeners[eventType] || []).push(listener);
        },

        triggerEventFromNative: function (eventType, info) {
            var data = info ? take(JSON.parse(info)) : undefined;
            var list = (listeners[eventType] || []).slice();
            for (var i = 0; i < list.length; i++) {
                list[i](data, eventType);
            }
        }
    };
})(window);

/*
 * Base for plugins whose callable actions are their own methods marked with a JavascriptInterface
 * annotation. initialize indexes those methods by name. execute turns the argument text into
 * strings, looks up the action, and invokes it on a clone holding the caller's callback context,
 * so the callback, event and info helpers reach that caller. A missing action or a failure inside
 * the invoked method comes back as a JSON object with the ERROR code and a message.
 */
package fox.ninetales;

import android.util.Log;

import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.prototype.MethodInvoker;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供辅助方法的插件
 */
public class FXProxy extends FXPlugin implements Cloneable {

    /**
     * Maps action name to method. Methods sharing a name overwrite one another, and the last one
     * seen by initialize wins.
     */
    private Map<String, Method> methodMap = new HashMap<>();
    private FXCallbackContext callbackContext;
    private FXInterface fxInterface;

    /**
     * Matches on the suffix of the annotation's canonical name rather than on a class, so any
     * annotation type whose name ends in JavascriptInterface counts.
     */
    private boolean isJavascriptInterface(Annotation[] as) {
        if (as == null) {
            return false;
        }
        for (int i = 0; i < as.length; i++) {
            Annotation a = as[i];
            String name = a.annotationType().getCanonicalName();
            if (name.endsWith("JavascriptInterface")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void initialize(FXInterface fxInterface) {
        this.fxInterface = fxInterface;
        // getDeclaredMethods lists only methods declared on the runtime subclass itself, so
        // annotated methods inherited from a parent class are not registered.
        Class clazz = getClass();
        Method[] ms = clazz.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            Annotation[] as = ms[i].getAnnotations();
            if (this.isJavascriptInterface(as)) {
                String methodName = ms[i].getName();
                methodMap.put(methodName, ms[i]);
            }
        }
    }

    /**
     * 获取{@link FXInterface}
     */
    public FXInterface getFxInterface() {
        return this.fxInterface;
    }

    @Override
    public final Object execute(String action, String arguments, FXCallbackContext callbackContext) throws JSONException {
        // Throws JSONException if the argument text is not a JSON array.
        JSONArray args = new JSONArray(arguments);
        return this.execute(action, args, callbackContext);
    }

    @Override
    public final Object execute(String action, JSONArray arguments, FXCallbackContext callbackContext) {
        FXArgs args = new FXArgs(arguments);
        return this.execute(action, args, callbackContext);
    }

    /**
     * 回调js方法
     *
     * @param keep       是否保持引用(回调js方法后,对应的函数将一直存在.不会被销毁)
     * @param status     执行结果
     * @param resultData 结果参数
     */
    public void callback(boolean keep, FXPluginResult.Status status, Object resultData) {
        // callbackContext is set only on the per-call clone made in execute, so these helpers
        // reach a caller only when used on that clone, from inside an invoked action.
        callbackContext.callback(keep, status, resultData);
    }

    /**
     * 回调js方法(默认不保持引用) 回调完成后对应的js方法将被移除
     *
     * @param status     执行结果
     * @param resultData 结果参数
     */
    public void callback(FXPluginResult.Status status, Object resultData) {
        callbackContext.callback(false, status, resultData);
    }

    public void callback(FXPluginResult.Status status, JSONObject jsonObject) {
        // Sends the object's JSON text rather than the object itself.
        callbackContext.callback(false, status, jsonObject.toString());
    }

    public void success(Object resultData) {
        this.callback(FXPluginResult.Status.SUCCESS, resultData);
    }

    public void error(Object resultData) {
        this.callback(FXPluginResult.Status.ERROR, resultData);
    }

    public void process(Object resultData) {
        callbackContext.process(resultData);
    }

    public void fireEvent(String eventName, String eventData) {
        callbackContext.fireEvent(eventName, eventData);
    }

    public void fireEvent(String eventName) {
        callbackContext.fireEvent(eventName);
    }

    public boolean isAsync() {
        return callbackContext.isAsync();
    }

    @Override
    public FXWebView getWebView() {
        return callbackContext.getWebView();
    }

    public String getAppName() {
        return callbackContext.getAppName();
    }

    public FXAppType getAppType() {
        return callbackContext.getAppType();
    }

    @Override
    public final Object execute(String action, FXArgs args, FXCallbackContext callbackContext) {
        Method method = this.methodMap.get(action);
        if (method == null) {
            try {
                JSONObject res = new JSONObject();
                res.put("code", FXPluginResult.Status.ERROR.value());
                res.put("data", "not such method");
                return res;
            } catch (Exception e) {
                Log.e("fox", e.getMessage());
                return new JSONObject();
            }
        }
        // Every argument is flattened to a string with optString, so a number 3 arrives as "3" and
        // a nested object arrives as its JSON text.
        int argCount = args.length();
        String[] jsArgs = new String[argCount];
        for (int i = 0; i < argCount; i++) {
            jsArgs[i] = args.optString(i);
        }

        try {
            // Cloning per call gives each invocation its own callbackContext field, so concurrent
            // calls on the same plugin do not overwrite each other's context.
            FXProxy proxy = (FXProxy) this.clone();
            proxy.callbackContext = callbackContext;
            return MethodInvoker.invoke(proxy, method, jsArgs);
        } catch (Exception e) {
            Throwable targetException = e;
            // Reflection wraps an exception thrown by the action in InvocationTargetException;
            // unwrapping it reports the action's own message instead of the wrapper's.
            if (e instanceof InvocationTargetException) {
                targetException = ((InvocationTargetException) e).getTargetException();
            }
            String errorMsg = targetException.getMessage();
            Log.e("fox", errorMsg, targetException);
            try {
                JSONObject res = new JSONObject();
                res.put("code", FXPluginResult.Status.ERROR.value());
                res.put("data", errorMsg);
                return res;
            } catch (Exception e2) {
                Log.e("fox", e2.getMessage());
                return new JSONObject();
            }
        }
    }
}

/*
 * Loads the bundled fox/fox_bridge.js into a Rhino scope that plays the example app's first page,
 * with _FOX_SYS_BRIDGE forwarding each call to the app's native side. Synchronous results come
 * back from the exec call itself; asynchronous results and events arrive as script the bridge
 * evaluates in the Robolectric web view, which deliver then runs in the same scope. The page
 * function keep records each value with its JavaScript type, so the assertions check both the
 * value and whether it arrived as a string or a number. The last test drives the web view's
 * clients directly and reads what RecordingPlugin recorded.
 */
package fox.ninetales.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fox.ninetales.RecordingPlugin;
import fox.ninetales.TestApp;
import fox.ninetales.app.FXFragmentManager;
import fox.ninetales.app.FXWebViewFragment;
import fox.ninetales.example.ExampleActivity;
import fox.ninetales.example.ExampleLaunch;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The bridge between the first page and the plugins: the page's script runs in a JavaScript
 * engine, with what the bridge evaluates in the web view run there too.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private ExampleActivity activity;
    private WebView page;
    /**
     * Rhino context entered on the test thread in setUp; it is bound to that thread and must be
     * exited in tearDown.
     */
    private Context js;
    private Scriptable scope;

    /** The page's _FOX_SYS_BRIDGE, handing each call to the web view's bridge object. */
    public class PageBridge {
        public String exec(String service, String action, String args, String callbackId) throws Exception {
            return TestApp.exec(activity, service, action, args, callbackId);
        }
    }

    @Before
    public void setUp() throws Exception {
        // RecordingPlugin's held callback and lists are static and so outlive each test.
        RecordingPlugin.reset();
        activity = TestApp.start();
        page = ExampleLaunch.page(activity);
        js = Context.enter();
        // Level -1 makes Rhino interpret the scripts instead of compiling them to classes.
        js.setOptimizationLevel(-1);
        // Without this, strings and numbers returned by PageBridge.exec would reach scripts as
        // wrapped Java objects and keep would record their typeof as object.
        js.getWrapFactory().setJavaPrimitiveWrap(false);
        scope = js.initStandardObjects();
        // The bridge script reaches its globals through window, so the global scope is made its
        // own window.
        ScriptableObject.putProperty(scope, "window", scope);
        ScriptableObject.putProperty(scope, "_FOX_SYS_BRIDGE", Context.javaToJS(new PageBridge(), scope));
        try (InputStream in = activity.getAssets().open("fox/fox_bridge.js")) {
            run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // keep is the callback the tests hand to fxBridge; got collects its "type value" strings
        // for deliver to return.
        run("var got = []; function keep(value) { got.push(typeof value + ' ' + value); }");
    }

    @After
    public void tearDown() {
        Context.exit();
    }

    private String run(String script) {
        return Context.toString(js.evaluateString(scope, script, "page", 1, null));
    }

    /** Runs in the page the script that the bridge last evaluated in its web view. */
    private String deliver() {
        TestApp.idle();
        // Only the most recent evaluated script runs, so each asynchronous result is delivered
        // before the next call that makes the bridge evaluate again.
        run(shadowOf(page).getLastEvaluatedJavascript());
        return run("got.join('|')");
    }

    @Test
    public void syncResultsAreReturnedAndAsyncOnesReachSuccessOrError() {
        // A synchronous call returns the plugin's value directly, and an unknown plugin gives an
        // object with status 2 and its message as data.
        assertEquals("string hi", run("got = []; keep(fxBridge.exec('Example', 'echo', ['hi'])); got[0]"));
        assertEquals("2 plugin[Nope] not exist", run("var r = fxBridge.exec('Nope', 'x', []); r.status + ' ' + r.data"));

        // With callbacks the same calls answer asynchronously: 84 / 2 reaches keep as the number
        // 42, while division by zero or an unknown plugin reaches the error function.
        run("got = []; fxBridge.exec('Example', 'divide', [84, 2], keep, function (e) { got.push('error ' + e); })");
        assertEquals("number 42", deliver());
        run("fxBridge.exec('Example', 'divide', [1, 0], keep, function (e) { got.push('error ' + e); })");
        assertEquals("number 42|error division by zero", deliver());
        run("fxBridge.exec('Nope', 'x', [], keep, function (e) { got.push('error ' + e); })");
        assertEquals("number 42|error division by zero|error plugin[Nope] not exist", deliver());
    }

    @Test
    public void aKeptCallbackHearsEveryResultUntilTheLast() {
        // Recorder answers watch with a first result and keeps the call in RecordingPlugin.held,
        // so the page goes on hearing it.
        run("fxBridge.exec('Recorder', 'watch', ['half way'], keep)");
        assertEquals("string half way", deliver());
        RecordingPlugin.held.success("it's \"done\"");
        assertEquals("string half way|string it's \"done\"", deliver());
        // After the success that ends the call, a further success adds nothing to got.
        RecordingPlugin.held.success("too late");
        assertEquals("string half way|string it's \"done\"", deliver());
    }

    @Test
    public void eventsReachThePagesListeners() throws Exception {
        run("fxBridge.addEventListener('note', function (data, type) { keep(type + ':' + data); })");
        FXBridge bridge = FXBridgeSet.getInstance().getByName("example").get(0);
        // Angle brackets and quotes in the data reach the listener unchanged, with the event type
        // as its second argument; an event without data gives undefined.
        bridge.fireEvent("note", "a <b> \"c\"");
        assertEquals("string note:a <b> \"c\"", deliver());
        bridge.fireEvent("note");
        assertEquals("string note:a <b> \"c\"|string note:undefined", deliver());

        // Reads the activity's fragmentManager field to reach the top fragment, whose sendMessage
        // command takes a message naming eventType and appName.
        FXFragmentManager pages = (FXFragmentManager) TestApp.field(activity, "fragmentManager");
        String message = "{\"eventType\":\"note\",\"appName\":\"example\"}";
        ((FXWebViewFragment) pages.peek()).onCommand("sendMessage", message);
        // The note listener receives the whole message string as its data; endsWith skips the
        // earlier entries in got.
        assertTrue(deliver().endsWith("|string note:" + message));
    }

    private static WebResourceRequest request(String url) {
        // Answers getUrl and returns null from every other method, so a call to one with a
        // primitive return type would throw NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void webViewEventsReachThePlugins() {
        String blocked = "https://blocked.test/";
        String denied = "https://denied.test/";
        RecordingPlugin.blocked.add(blocked);
        RecordingPlugin.denied.add(denied);
        // Drops calls recorded while the activity started, so only the events below are compared.
        RecordingPlugin.calls.clear();
        WebViewClient client = shadowOf(page).getWebViewClient();

        client.onPageStarted(page, "file:///android_asset/www/index.html", null);
        client.onPageFinished(page, "file:///android_asset/www/index.html");
        // A blocked URL gets a 403 response, while open and denied ones return null and are left
        // to the web view.
        assertEquals(403, client.shouldInterceptRequest(page, request(blocked)).getStatusCode());
        assertNull(client.shouldInterceptRequest(page, request("https://open.test/")));
        assertNull(client.shouldInterceptRequest(page, request(denied)));
        // Both navigations are taken over; the denied one leaves index.html as the last loaded
        // URL, while the open one is loaded into the page.
        assertTrue(client.shouldOverrideUrlLoading(page, denied));
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(page, "https://open.test/next"));
        assertEquals("https://open.test/next", shadowOf(page).getLastLoadedUrl());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslCertificate certificate = new SslCertificate("open.test", "someone", new Date(), new Date());
        // SSL_UNTRUSTED, whose value is 3, reaches the plugin, and the handler is cancelled rather
        // than told to proceed.
        client.onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://open.test/"));
        assertTrue(((org.robolectric.shadows.ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());

        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.LOG));

        // Only these four calls are recorded, in this order; the request and navigation checks
        // above add none.
        assertEquals("[Recorder pageStarted file:///android_asset/www/index.html, Recorder pageFinished file:///android_asset/www/index.html, "
                + "Recorder ssl 3, Recorder console hello]", RecordingPlugin.calls.toString());
    }
}

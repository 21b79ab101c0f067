/*
 * Robolectric tests that call plugins the way the first page does. setUp resets RecordingPlugin
 * and starts the example activity. exec then passes the service, action, JSON arguments and an
 * empty callback id to ExampleLaunch.exec on the page's web view. An answer is JSON with a
 * two-digit type and a data string. An error answer's data is itself JSON carrying a status or
 * code plus a message, which error unpacks.
 */
package fox.ninetales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fox.ninetales.example.ExampleActivity;
import fox.ninetales.example.ExampleLaunch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sync calls from the first page through _FOX_SYS_BRIDGE.exec, as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallTest {

    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        RecordingPlugin.reset();
        activity = TestApp.start();
    }

    private String exec(String service, String action, String args) throws Exception {
        // The empty callback id makes each of these a sync call.
        return TestApp.exec(activity, service, action, args, "");
    }

    /** The data of an error answer, after checking its status (or FXProxy's code) is ERROR. */
    private String error(String answer, String statusKey) throws Exception {
        // Parses twice: the outer type "03" marks an error, and its data string is parsed again.
        // Plugin-level refusals carry "status", while proxy-method failures carry "code".
        JSONObject wrapped = new JSONObject(answer);
        assertEquals("03", wrapped.getString("type"));
        JSONObject error = new JSONObject(wrapped.getString("data"));
        assertEquals(FXPluginResult.Status.ERROR.value(), error.getInt(statusKey));
        return error.optString("data");
    }

    @Test
    public void aSyncCallReturnsTheTypedResult() throws Exception {
        // Type "00" wraps a plain value returned from a sync call.
        assertEquals("{\"type\":\"00\",\"data\":\"hi\"}", exec("Example", "echo", "[\"hi\"]"));
    }

    @Test
    public void unknownOutOfScopeInterceptedAndMalformedCallsAreErrors() throws Exception {
        assertEquals("plugin[Nope] not exist", error(exec("Nope", "echo", "[]"), "status"));
        assertEquals("plugin[Pages] not within the scope of access", error(exec("Pages", "setting", "[]"), "status"));

        // a plugin refuses the page's bridge access while its navigation rule allows the page
        RecordingPlugin.bridgeDenied.add(ExampleLaunch.page(activity).getUrl());
        assertEquals("plugin[Example] be intercepted", error(exec("Example", "echo", "[\"hi\"]"), "status"));
        RecordingPlugin.bridgeDenied.clear();

        // "hi" is not a JSON array, so the arguments cannot be read; only a non-empty message is
        // required.
        assertTrue(error(exec("Example", "echo", "hi"), "status").length() > 0);
    }

    @Test
    public void proxyMethodsAreCalledByNameWithConvertedArguments() throws Exception {
        // divide answers "02" with "true" and delivers its result, 84 / 2 = 42, by evaluating
        // JavaScript in the page. The string "84" is converted to a number.
        assertEquals("{\"type\":\"02\",\"data\":\"true\"}", exec("Example", "divide", "[\"84\",2]"));
        assertTrue(shadowOf(ExampleLaunch.page(activity)).getLastEvaluatedJavascript().contains("]=42;"));
        // An unknown method, too few arguments for divide, and an unconvertible value, whose
        // message names it, each give a distinct error.
        assertEquals("not such method", error(exec("Example", "multiply", "[1,2]"), "code"));
        assertEquals("parameters not compatible", error(exec("Example", "divide", "[1]"), "code"));
        assertTrue(error(exec("Example", "divide", "[\"many\",2]"), "code").contains("many"));
    }

    @Test
    public void aPluginsOwnPropertyComesBeforeTheGlobalPreference() throws Exception {
        // Example's "greeting" comes from its own property, while "title" falls back to the global
        // preference. Recorder declares its own "title", which wins over the global one.
        assertEquals("{\"type\":\"00\",\"data\":\"hello from the plugin\"}", exec("Example", "setting", "[\"greeting\"]"));
        assertEquals("{\"type\":\"00\",\"data\":\"ninetales example\"}", exec("Example", "setting", "[\"title\"]"));
        assertEquals("{\"type\":\"00\",\"data\":\"the recorder's own\"}", exec("Recorder", "setting", "[\"title\"]"));
    }

    @Test
    public void messagesGoToOnePluginOrToTheFirstThatAnswers() throws Exception {
        FXPluginManager plugins = (FXPluginManager) TestApp.field(activity, "pluginManager");
        // Recorder answers only an id equal to its name. The two-argument form returns the answer
        // of the first plugin that gives one, and an unknown target gives null.
        assertEquals("Recorder got ping", plugins.sendMessage("Recorder", "Recorder", "ping"));
        assertNull(plugins.sendMessage("Recorder", "Example", "ping"));
        assertEquals("Recorder got all", plugins.sendMessage("Recorder", "all"));
        assertNull(plugins.sendMessage("Nope", "x", "ping"));
    }
}

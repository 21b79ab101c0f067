/*
 * Robolectric tests that check how extension declarations are read from the app's files plus
 * fox_extension_test.xml, which setUp adds through TestApp. Plugin and boot entries are read
 * directly through PluginExtension and BootExtension. Plugin creation and adapter lookup need
 * TestApp.start first. The last test loads a malformed document into a fresh ExtensionRegistry and
 * expects it to be rejected with nothing registered.
 */
package fox.ninetales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import fox.base.ExtensionRegistry;
import fox.base.IllegalFormatException;
import fox.ninetales.adapter.AdapterManager;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXSystemWebView;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.extension.BootExtension;
import fox.ninetales.extension.PluginExtension;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's fox_extension files, the library's, the example's and the tests', read as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // TestApp guards this with a static flag, so the test file is loaded into the shared
        // registry only once, however many tests run setUp.
        TestApp.declareTestExtensions();
    }

    @Test
    public void pluginsFromEveryFileWithTheirScopesAndOnload() throws Exception {
        PluginExtension plugins = new PluginExtension(context);
        // assertArrayEquals also compares order, so getScopes must return these four in exactly
        // this order for Recorder and Lazy.
        FXAppType[] all = {FXAppType.MAIN_APP, FXAppType.H5_APP, FXAppType.WEB_APP, FXAppType.PAGE};
        assertEquals("fox.ninetales.example.ExamplePlugin", plugins.get("Example").getClazz());
        assertArrayEquals(new FXAppType[] {FXAppType.MAIN_APP}, plugins.get("Example").getScopes());
        assertArrayEquals(all, plugins.get("Recorder").getScopes());
        assertArrayEquals(all, plugins.get("Lazy").getScopes());
        assertArrayEquals(new FXAppType[] {FXAppType.PAGE, FXAppType.WEB_APP}, plugins.get("Pages").getScopes());
        assertEquals("hello from the plugin", plugins.get("Example").getProperties().get("greeting"));

        // onload "true" in any case; absent is false. Only those are created at start.
        TestApp.start();
        // Reaches the created plugins by reflection: the started activity's pluginManager holds a
        // pluginMap keyed by service name. TestApp.field searches superclasses for each name.
        Map<?, ?> created = (Map<?, ?>) TestApp.field(TestApp.field(TestApp.controller.get(), "pluginManager"), "pluginMap");
        // Sorting the keys removes any dependence on the map's order. Lazy and Pages are declared
        // but absent, so they were not created at start.
        assertEquals(Arrays.asList("Example", "Recorder"), created.keySet().stream().map(Object::toString).sorted().collect(Collectors.toList()));
    }

    @Test
    public void bootEntriesInPriorityOrderWith50ForAMissingNumber() throws Exception {
        // Each entry becomes "name priority", and the list must come back sorted ascending. The
        // entry named "unset" gets 50, which places it between 10 and 90.
        assertEquals(Arrays.asList("first 1", "example 10", "unset 50", "late 90"), new BootExtension(context).get().stream()
                .map(entry -> entry.getName() + " " + entry.getPriority()).collect(Collectors.toList()));
    }

    @Test
    public void anEngineByNameElseTheDefault() throws Exception {
        // TestWebView is the engine registered as "test". An unknown name and the overload without
        // a name both yield FXSystemWebView.
        assertSame(TestWebView.class, FXWebView.create("test", context).getClass());
        assertSame(FXSystemWebView.class, FXWebView.create("no such engine", context).getClass());
        assertSame(FXSystemWebView.class, FXWebView.create(context).getClass());
    }

    @Test
    public void adaptersByClassAndByName() throws Exception {
        TestApp.start();
        AdapterManager adapters = AdapterManager.getInstance();
        // TestAdapterFactory returns "adapted " plus the object, so 42 gives "adapted 42" whether
        // the type is given as a Class or by its class name.
        assertEquals("adapted 42", adapters.loadAdapter(42, CharSequence.class));
        assertEquals("adapted 42", adapters.<CharSequence>loadAdapter(42, "java.lang.CharSequence"));
        assertNull(adapters.loadAdapter(42, Runnable.class));
        assertNull(adapters.loadAdapter(42, "no.such.Adapter"));
    }

    @Test
    public void aFileOfAnotherFormIsRefusedWhole() throws Exception {
        ExtensionRegistry registry = new ExtensionRegistry();
        // The root is a plugin element rather than the expected form, even though it nests an
        // extension element; the whole document must be refused.
        String xml = "<plugin><extension point='fox.extension.plugin'><plugin name='A'/></extension><plugin name='B'/></plugin>";
        try {
            registry.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            fail();
        } catch (IllegalFormatException expected) {
            assertTrue(expected.getMessage().contains("<plugin>"));
        }
        // The refused document leaves no extension point behind, not even the one it nested.
        assertNull(registry.getExtensionPoint("fox.extension.plugin"));
    }
}

// Replaces fox.base, the maker's separate extension registry library (not served by any registry).
package fox.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extension points read from extension files of the form
 * <pre>
 * &lt;plugin&gt;
 *     &lt;extension point="fox.extension.plugin"&gt;
 *         &lt;plugin name="Echo" class="..."&gt;&lt;property name="k" value="v"/&gt;&lt;/plugin&gt;
 *     &lt;/extension&gt;
 * &lt;/plugin&gt;
 * </pre>
 * Files add up: the extensions of one point accumulate in load order.
 */
public class ExtensionRegistry {

    private final Map<String, List<IExtension>> points = new HashMap<String, List<IExtension>>();

    /**
     * Reads one file and adds its extensions; nothing is added when the file is malformed.
     */
    public void load(InputStream in, String encoding) throws IOException, XmlPullParserException, IllegalFormatException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, encoding);
        Map<String, List<IExtension>> found = new LinkedHashMap<String, List<IExtension>>();
        parser.nextTag();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String point = parser.getAttributeValue(null, "point");
            if (!"extension".equals(parser.getName()) || point == null) {
                throw new IllegalFormatException(String.format("line %d: <%s> is not an <extension point=\"...\">",
                        parser.getLineNumber(), parser.getName()));
            }
            ConfigElement extension = readElement(parser);
            if (!found.containsKey(point)) {
                found.put(point, new ArrayList<IExtension>());
            }
            found.get(point).add(extension);
        }
        synchronized (points) {
            for (Map.Entry<String, List<IExtension>> entry : found.entrySet()) {
                if (!points.containsKey(entry.getKey())) {
                    points.put(entry.getKey(), new ArrayList<IExtension>());
                }
                points.get(entry.getKey()).addAll(entry.getValue());
            }
        }
    }

    /**
     * Null for a point that no file declares.
     */
    public IExtensionPoint getExtensionPoint(String name) {
        synchronized (points) {
            List<IExtension> extensions = points.get(name);
            if (extensions == null) {
                return null;
            }
            final IExtension[] array = extensions.toArray(new IExtension[0]);
            return () -> array;
        }
    }

    /** Reads the element the parser stands on, with its children, up to its end tag. */
    private static ConfigElement readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        ConfigElement element = new ConfigElement(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                element.children.add(readElement(parser));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        return element;
    }

    private static class ConfigElement implements IConfigElement, IExtension {
        private final String name;
        private final Map<String, String> attributes = new HashMap<String, String>();
        private final List<ConfigElement> children = new ArrayList<ConfigElement>();

        ConfigElement(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public IConfigElement[] getChildren(String name) {
            List<IConfigElement> list = new ArrayList<IConfigElement>();
            for (ConfigElement child : children) {
                if (child.name.equals(name)) {
                    list.add(child);
                }
            }
            return list.toArray(new IConfigElement[0]);
        }

        @Override
        public IConfigElement[] getConfigElements() {
            return children.toArray(new IConfigElement[0]);
        }
    }
}

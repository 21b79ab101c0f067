/*
 * Resolves an adapter for an object by finding the factory registered under the requested adapter
 * type's class name and asking that factory for the adapter. The singleton is built when the class
 * loads and reads the platform context at that point. Both lookups return null when no adapter
 * results.
 */
package fox.ninetales.adapter;

import android.content.Context;
import android.util.Log;

import fox.ninetales.FXPlatform;
import fox.ninetales.extension.AdapterExtension;

public class AdapterManager {

    private static AdapterManager instance = new AdapterManager();

    public static AdapterManager getInstance() {
        return instance;
    }

    private AdapterExtension adapterExtension;

    public AdapterManager() {
        Context context = FXPlatform.getInstance().getContext();
        adapterExtension = new AdapterExtension(context);
    }

    public <T> T loadAdapter(Object adaptableObject, Class<T> adapterType) {
        String adapterClassName = adapterType.getName();
        IAdapterFactory factory = null;
        // Lookups are serialized on the extension object.
        synchronized (adapterExtension) {
            factory = adapterExtension.get(adapterClassName);
        }
        T adapter = null;
        if (factory != null) {
            adapter = factory.getAdapter(adaptableObject, adapterType);
        }
        return adapter;
    }

    public <T> T loadAdapter(Object adaptableObject, String adapterType) {
        ClassLoader classLoader = this.getClass().getClassLoader();
        try {
            // The name must be fully qualified, such as java.lang.String, and loadable by this
            // class's loader; otherwise the exception is logged and null is returned.
            Class adapterClass = classLoader.loadClass(adapterType);
            return (T) loadAdapter(adaptableObject, adapterClass);
        } catch (Exception e) {
            Log.e("fox", e.getMessage(), e);
            return null;
        }
    }
}

/*
 * Process-wide singleton that parses the extension registration files shipped in the app's assets
 * into one ExtensionRegistry, which the extension classes query by point name. The asset directory
 * and text encoding come from string resources. Only files whose names start with "fox_extension"
 * are read, in the order AssetManager.list returns them. Loading happens once, in the constructor
 * on the first getInstance call; later calls reuse that result whatever context they pass.
 */
package fox.ninetales.extension.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import fox.base.ExtensionRegistry;
import fox.base.IExtensionPoint;
import fox.base.IllegalFormatException;
import fox.ninetales.R;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ExtensionLoader {
	
	private static String PLUGIN_PREFIX = "fox_extension";
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. If construction throws,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized ExtensionLoader getInstance(Context context) throws Exception {
		if(instance == null) {
			instance = new ExtensionLoader(context);
		}
		return instance;
	}
	
	private static ExtensionLoader instance;
	
	public IExtensionPoint getExtensionPoint(String name) {
		return this.extensionRegistry.getExtensionPoint(name);
	}
	
	private ExtensionRegistry extensionRegistry = new ExtensionRegistry();
	
	private ExtensionLoader(Context context) throws Exception {
		Resources resources = context.getResources();
		String extensionHome = resources.getString(R.string.fox_ninetales_metadata_dir);
		String encoding = resources.getString(R.string.fox_ninetales_encoding);
		load(context, extensionHome, extensionRegistry, encoding);
	}
	
	private void load(Context context, String extensionHome, ExtensionRegistry extensionRegistry, String encoding) throws IOException, XmlPullParserException, IllegalFormatException {
		Resources resources = context.getResources();
		AssetManager assetManager = resources.getAssets();
		String[] srcFileNames = assetManager.list(extensionHome);
		for(int i = 0; i < srcFileNames.length; i++) {
			// Other files in the metadata directory are ignored.
			if(srcFileNames[i].startsWith(PLUGIN_PREFIX) == false) {
				continue;
			}
			String srcFileName = extensionHome + "/" + srcFileNames[i];
			String msg = String.format("加载扩展点注册文件[%s]", srcFileName);
			Log.i("fox", msg);
			InputStream in = assetManager.open(srcFileName);
			// Every matching file feeds the same registry, so extension points from all files are
			// looked up together through getExtensionPoint.
			extensionRegistry.load(in, encoding);
		}
	}
}

/*
 * Starts the boot entries listed by a BootExtension, one prototype-scoped FXBoot per entry in list
 * order, and gives each its own share of a progress context. Later it stops the started boots in
 * reverse order. load reports to a BootHandler: it reports success at once when there are no
 * entries, and calls onBootException when any step throws. load and unload share the boots list
 * and the unloaded flag under the lock of boots.
 */
package fox.ninetales.app;

import android.content.Context;
import android.util.Log;

import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.extension.BootEntry;
import fox.ninetales.extension.BootExtension;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.ArrayList;
import java.util.List;

public class BootManager {
	private BootExtension bootExtension;
	private List<FXBoot> boots;
	// Set by unload under the lock of boots; load starts no boot after it.
	private boolean unloaded;

	public BootManager(Context context) throws Exception {
		bootExtension = new BootExtension(context);

		boots = new ArrayList<FXBoot>();
	}

	public void load(FXInterface fxInterface, BootHandler bootHandler) {
		try {
			ObjectFactory objectFactory = ObjectFactory.getInstance();

			List<BootEntry> list = bootExtension.get();
			int size = list.size();
			// With no entries, SUCCESS at 100.0 is reported without creating a progress context.
			if (size == 0) {
				FXProgressStatus[] statusList = new FXProgressStatus[] { FXProgressStatus.SUCCESS };
				bootHandler.onBootFinished(statusList, 100.0);
				return;
			}

			MainProgressContext mainProgressContext = new MainProgressContext(bootHandler);
			// One sub-context is made per entry, and entry i gets subPgContexts[i].
			FXProgressContext[] subPgContexts = mainProgressContext.distribute(size);

			for (int i = 0; i < size; i++) {
				BootEntry bootEntry = list.get(i);
				FXBoot boot = (FXBoot) objectFactory.get(bootEntry.getClazz(), Scope.prototype);

				// The boot is recorded before start, so one whose start throws is still stopped by
				// unload. Entries after it are never created. Once unloaded, no further boot starts.
				synchronized (boots) {
					if (unloaded) {
						return;
					}
					boots.add(boot);
				}
				boot.start(fxInterface, subPgContexts[i]);
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			Log.e("fox", errorMsg, e);

			bootHandler.onBootException(errorMsg);
		}
	}

	public void unload(FXInterface fxInterface) {
		int size;
		synchronized (boots) {
			unloaded = true;
			size = boots.size();
		}

		// Reverse order stops later boots first. Only the boots recorded by the time unloaded was
		// set are stopped, and a failing stop is logged without skipping the rest.
		for (int i = size - 1; i >= 0; i--) {
			try {
				FXBoot boot = boots.get(i);
				boot.stop(fxInterface);
			} catch (Exception e) {
				String errorMsg = e.getMessage();
				Log.e("fox", errorMsg, e);
			}
		}
	}
}

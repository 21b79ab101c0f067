/*
 * Hosts the app in one activity. onCreate builds a full-screen layout, a fragment manager and the
 * FXInterface, then runs BootManager.load on a worker thread while the plugin manager starts on
 * the UI thread. Boot results come back through the BootHandler callbacks and, on the UI thread,
 * either finish, restart or show the first fragment, whose web view onCreatedWebView wires to the
 * bridge set and plugin manager. Intent and permission results are matched to their listeners by
 * request code, in registers guarded by one lazily created mutex. Lifecycle events go to an
 * ActivityHandler, and onDestroy unloads the boots.
 */
package fox.ninetales.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import fox.ninetales.FXIntentInvoker;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPermissionListener;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPluginManager;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.FXThreadExecutor;
import fox.ninetales.app.handler.ActivityHandler;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.app.handler.WebViewFragmentHandler;
import fox.ninetales.app.layout.FXRelativeLayout;
import fox.ninetales.app.layout.KeyboardLayoutAdjust;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebStateListener;
import fox.ninetales.engine.FXWebView;

public abstract class FXActivity extends FragmentActivity implements FXIntentInvoker, BootHandler, WebViewFragmentHandler {

	/**
	 * Creates the lock on first use with double-checked locking. The volatile field publishes the
	 * object to other threads, and the second check under this keeps two racing callers from each
	 * making a lock.
	 */
	protected Object mutex() {
		Object o = this.mutexDoNotUseDirectly;

		if (o == null) {
			synchronized (this) {
				o = this.mutexDoNotUseDirectly;

				if (o == null) {
					o = new Object();
					this.mutexDoNotUseDirectly = o;
				}
			}
		}
		return o;
	}

	private volatile Object mutexDoNotUseDirectly;
	private int seed = 0;

	protected SparseArray<FXIntentListener> intentListenerRegister = new SparseArray<FXIntentListener>();
	private SparseArray<FXPermissionListener> permissionListenerRegister = new SparseArray<FXPermissionListener>();

	@Override
	public int getRequestCode() {
		synchronized (this.mutex()) {
			// Counts up from 1. On overflow past Integer.MAX_VALUE the value turns negative and is
			// reset, so that call returns 0 and later calls count up again.
			seed++;
			if (this.seed < 0) {
				this.seed = 0;
			}

			return this.seed;
		}
	}

	@Override
	public void invoke(Intent action) {
		this.startActivity(action);
	}

	@Override
	public void invoke(int requestCode, Intent action, FXIntentListener actionListener) {
		// The listener is registered before the activity starts, so the result callback finds it.
		synchronized (this.mutex()) {
			intentListenerRegister.put(requestCode, actionListener);
		}

		this.startActivityForResult(action, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FXIntentListener intentListener;
		// Getting and removing under one lock makes each listener fire at most once per request
		// code. A code with no listener is ignored, and a throwing listener is only logged.
		synchronized (this.mutex()) {
			intentListener = intentListenerRegister.get(requestCode);
			intentListenerRegister.remove(requestCode);
		}

		if (intentListener != null) {
			try {
				intentListener.handleResult(requestCode, resultCode, data);
			} catch (Throwable e) {
				Log.e("fox", e.getMessage(), e);
			}
		}
	}

	@Override
	public void requestPermissions(String[] permissions, int requestCode, FXPermissionListener permissionListener) {
		synchronized (this.mutex()) {
			permissionListenerRegister.put(requestCode, permissionListener);
		}

		try {
			// If the request itself throws, the listener is removed again, so the register keeps
			// no entry that no result would clear.
			ActivityCompat.requestPermissions(this, permissions, requestCode);
		} catch (Throwable e) {
			synchronized (this.mutex()) {
				permissionListenerRegister.remove(requestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		FXPermissionListener permissionListener;
		synchronized (this.mutex()) {
			permissionListener = permissionListenerRegister.get(requestCode);
			permissionListenerRegister.remove(requestCode);
		}

		if (permissionListener != null) {
			permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private FXFragmentManager fragmentManager;
	private int contentViewId;
	private FXInterface fxInterface;
	/**
	 * It is volatile because boot assigns it on the worker thread and onDestroy reads it on the UI
	 * thread.
	 */
	private volatile BootManager bootManager;
	private FXPluginManager pluginManager;
	private FXWebView webView;
	private ActivityHandler activityHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boot();
	}

	@Override
	public void onBackPressed() {
		// The top fragment gets the press first. If it does not consume it, the fragment is popped
		// only when it allows going back. Otherwise the press does nothing, and since super is not
		// called, back does not close the activity here.
		FXFragment fragment = this.fragmentManager.peek();

		if (fragment.onBackPressed()) {
			return;
		}

		if (fragment.isCanBack()) {
			this.fragmentManager.poll(true);
			return;
		}
	}

	private final void boot() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		FXRelativeLayout layout = new FXRelativeLayout(this);
		this.contentViewId = View.generateViewId();
		layout.setId(this.contentViewId);

		this.setContentView(layout, layoutParams);

		KeyboardLayoutAdjust.assistActivity(this, 0);

		// 实例化FragmentManager
		this.fragmentManager = new FXFragmentManager(this, contentViewId);
		// 实例化接口
		this.fxInterface = new FXInterface(this, this, this.fragmentManager);
		// 初始化FXPlatform
		FXPlatform.getInstance().privateInitialize(this.fxInterface);

		// onBootStart runs on the UI thread before the worker task is submitted, so it comes
		// before any progress or result callback.
		onBootStart();
		// 从子线程开始启动
		FXThreadExecutor executor = FXThreadExecutor.getInstance();
		// Because the BootManager is created and loaded off the UI thread, the BootHandler
		// callbacks arrive on the worker thread. A failing constructor is reported through
		// onBootException, as a failing load is.
		executor.runOnThread(() -> {
			try {
				bootManager = new BootManager(this);
				bootManager.load(fxInterface, this);
			} catch (Exception e) {
				String errorMsg = e.getMessage();
				Log.e("fox", errorMsg, e);

				onBootException(errorMsg);
			}
		});

		// Plugin setup runs while the worker boots, and a failure here is only logged. The
		// ActivityHandler is built with whatever pluginManager holds afterwards.
		try {
			pluginManager = new FXPluginManager();
			pluginManager.init(fxInterface);
		} catch (Exception e) {
			Log.e("fox", e.getMessage(), e);
		}

		this.activityHandler = new ActivityHandler(this.pluginManager);
	}

	/* (non-Javadoc)
	 * @see fox.ninetales.app.handler.BootHandler#onBootStart()
	 */
	@Override
	public void onBootStart() {
	}

	/* (non-Javadoc)
	 * @see fox.ninetales.app.handler.BootHandler#onBootProcess(java.lang.String, double)
	 */
	@Override
	public void onBootProcess(String message, double rate) {
	}

	/* (non-Javadoc)
	 * @see fox.ninetales.app.handler.BootHandler#onBootException(java.lang.String)
	 */
	@Override
	public void onBootException(String message) {
	}

	/* (non-Javadoc)
	 * @see fox.ninetales.app.handler.BootHandler#onBootFinished(fox.ninetales.FXProgressStatus[], double)
	 */
	@Override
	public void onBootFinished(FXProgressStatus[] status, double rate) {
		// This is called from the boot thread, so the decision is handed to the UI thread, where
		// fragments may be changed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onBootFinishedOnUIThread(status, rate);
			}
		});
	}

	protected void onBootFinishedOnUIThread(FXProgressStatus[] status, double rate) {
		// Statuses are checked in order, and the first FAIL, SUCCESS_RESTART or FAIL_RESTART
		// decides. For SUCCESS, FAIL_RESTART, FAIL, the restart at index 1 wins. The first
		// fragment is shown only when none of these is found, including for an empty array.
		for (int i = 0; i < status.length; i++) {
			if (FXProgressStatus.FAIL.equals(status[i])) {
				this.cancelBoot();
				return;
			}

			if (FXProgressStatus.SUCCESS_RESTART.equals(status[i])) {
				this.reBoot();
				return;
			}

			if (FXProgressStatus.FAIL_RESTART.equals(status[i])) {
				this.reBoot();
				return;
			}
		}

		FXFragment firstFragment = makeFirstFragment();
		fragmentManager.add(firstFragment, false);
	}

	@Override
	public void onCreatedWebView(FXWebView webView, FXProgressView progressView) {
		try {
			this.webView = webView;

			// The web view becomes the plugin manager's root, and the bridge set is initialised,
			// before the main app is installed into it with its URL and name.
			this.pluginManager.mSetRootWebView(this.webView);

			FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
			bridgeSet.init(this.fxInterface, this.pluginManager);

			String startURL = this.getMainAppURL();
			String name = this.getMainAppName();

			// The listener drives the progress view: 0 at page start, each progress value in
			// between, then 100 and hidden at page finish.
			bridgeSet.install(name, FXAppType.MAIN_APP, this.webView, startURL, new FXWebStateListener() {
				@Override
				public void onProgressChanged(FXWebView fxWebView, int newProgress) {
					progressView.setProgress(newProgress);
				}

				@Override
				public void onPageStarted(FXWebView fxWebView, String url) {
					progressView.setProgress(0);
				}

				@Override
				public void onPageFinished(FXWebView fxWebView, String url) {
					progressView.setProgress(100);
					progressView.setVisibility(View.INVISIBLE);
				}
			});
		} catch (Exception e) {
			Log.e("fox", e.getMessage(), e);
		}
	}

	protected abstract String getMainAppURL();

	protected abstract String getMainAppName();

	protected FXFragment makeFirstFragment() {
		DefaultWebViewFragment fragment = new DefaultWebViewFragment();

		fragment.setTitle("");
		fragment.setTitleBarVisible(false);
		fragment.setWebViewFragmentHandler(this);

		return fragment;
	}

	protected void cancelBoot() {
		finish();
	}

	/**
	 * Finishes this activity and starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP,
	 * so boot runs again in a new instance.
	 */
	protected void reBoot() {
		this.finish();

		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// activityHandler is set at the end of boot. The null checks in the lifecycle methods skip
		// forwarding while it is unset.
		if (this.activityHandler != null) {
			this.activityHandler.handleStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.activityHandler != null) {
			this.activityHandler.handleResume(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (this.activityHandler != null) {
			this.activityHandler.handlePause(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.activityHandler != null) {
			this.activityHandler.handleStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.activityHandler != null) {
			this.activityHandler.handleDestroy();
		}

		// Stops the boots started so far, in reverse order, after the ActivityHandler has handled
		// destroy.
		if (this.bootManager != null) {
			this.bootManager.unload(this.fxInterface);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (this.activityHandler != null) {
			this.activityHandler.handleNewIntent(intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.activityHandler != null) {
			this.activityHandler.handleSaveInstanceState(outState);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.activityHandler != null) {
			this.activityHandler.handleConfigurationChanged(newConfig);
		}
	}

	/**
	 * The default first fragment forwards web-view creation to its handler, which must be set
	 * first, as makeFirstFragment does. When destroyed, it removes its web view from the bridge
	 * set.
	 */
	public static class DefaultWebViewFragment extends FXWebViewFragment {
		private WebViewFragmentHandler handler;

		public void setWebViewFragmentHandler(WebViewFragmentHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onCreatedWebView(FXWebView webView, FXProgressView progressView) {
			handler.onCreatedWebView(webView, progressView);

			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			FXWebView webView = this.getWebView();

			if (webView != null) {
				FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
				bridgeSet.unInstall(webView);
			}
		}
	}
}

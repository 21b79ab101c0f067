/*
 * A base fragment that builds its screen in code. onCreateView returns a fraction relative layout
 * at once and fills it either right away or, in notch mode on Android P and later, after the decor
 * view runs a posted task, once the display cutout safe insets are read. onCreateMainView may add
 * a toolbar sized by the title bar height plus the top inset, asks the subclass for its content
 * view, and places that view if the subclass did not add it itself. It then calls onCreatedView.
 * Title bar look, back handling and extra data are kept in fields read while the view is built.
 */
package fox.ninetales.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import fox.ninetales.R;
import fox.ninetales.app.layout.FXFractionRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class FXFragment extends Fragment {
	// 唯一id
	protected String uniqueId;
	protected boolean titleBarVisible = false;
	protected Integer titleBarHeight;
	protected Integer titleBarBackgroundColor;
	protected String title;
	protected Integer titleColor;
	protected Integer titleFontSize;
	protected boolean canBack = false;
	protected Bitmap backImageBitmap;
	protected String orientation;
	/**
	 * When true, content is built after the cutout insets are read. Otherwise the four inset
	 * fields stay 0, and only safeInsetTop is used for layout.
	 */
	protected boolean notchMode = true;
	protected int safeInsetLeft = 0;
	protected int safeInsetTop = 0;
	protected int safeInsetRight = 0;
	protected int safeInsetBottom = 0;
	protected View view;
	/**
	 * Free-form per-fragment data behind putData, getData, removeData and clearData; it is not
	 * synchronized.
	 */
	protected Map<String, Object> extData = new HashMap<String, Object>();
	/**
	 * Held weakly so the fragment does not keep its manager alive. getFXFragmentManager returns
	 * null when it was never set or has been collected.
	 */
	protected WeakReference<FXFragmentManager> weakFragmentManager;

	public void setFXFragmentManager(FXFragmentManager fragmentManager) {
		this.weakFragmentManager = new WeakReference<FXFragmentManager>(fragmentManager);
	}

	public FXFragmentManager getFXFragmentManager() {
		if (this.weakFragmentManager == null) {
			return null;
		}

		return this.weakFragmentManager.get();
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() {
		return this.uniqueId;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getOrientation() {
		return this.orientation;
	}

	public int getSafeInsetLeft() {
		return this.safeInsetLeft;
	}

	public int getSafeInsetTop() {
		return this.safeInsetTop;
	}

	public int getSafeInsetRight() {
		return this.safeInsetRight;
	}

	public int getSafeInsetBottom() {
		return this.safeInsetBottom;
	}

	public void setNotchMode(boolean notchMode) {
		this.notchMode = notchMode;
	}

	public boolean isNotchMode() {
		return this.notchMode;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * @param titleColor the titleColor to set
	 */
	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * @param fontSize the fontSize to set
	 */
	public void setTitleFontSize(int fontSize) {
		this.titleFontSize = fontSize;
	}

	public void setTitleBarVisible(boolean titleBarVisible) {
		this.titleBarVisible = titleBarVisible;
	}

	public boolean isTitleBarVisible() {
		return this.titleBarVisible;
	}

	public void setTitleBarHeight(int titleBarHeight) {
		this.titleBarHeight = titleBarHeight;
	}

	/**
	 * An explicit height is used as given, in pixels. Otherwise the toolbar height resource is
	 * read as dp and converted, which needs the fragment to be attached to an activity.
	 */
	public int getTitleBarHeight() {
		if (this.titleBarHeight == null) {
			Activity activity = this.getActivity();
			Resources resources = activity.getResources();
			return this.dp2px(activity, resources.getInteger(R.integer.fox_ninetales_toolbar_height));
		} else {
			return this.titleBarHeight;
		}
	}

	public void setTitleBarBackgroundColor(Integer color) {
		this.titleBarBackgroundColor = color;
	}

	public void setBackImageBitmap(Bitmap bitmap) {
		this.backImageBitmap = bitmap;
	}

	public void setCanBack(boolean canBack) {
		this.canBack = canBack;
	}

	public boolean isCanBack() {
		return this.canBack;
	}

	protected boolean onBackPressed() {
		return false;
	}

	public void putData(String key, Object data) {
		this.extData.put(key, data);
	}

	public Object getData(String key) {
		return this.extData.get(key);
	}

	public Object removeData(String key) {
		return this.extData.remove(key);
	}

	public void clearData() {
		this.extData.clear();
	}

	private int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();

		// Looks up the platform dimension by name, so the result depends on the device's system
		// resources.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();

		FXFractionRelativeLayout mainLayout = new FXFractionRelativeLayout(activity);

		// The layout is returned at once. In this branch its content is added later, because the
		// root window insets are read only when the decor view runs the posted task.
		if (this.isNotchMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			View decorView = activity.getWindow().getDecorView();
			decorView.post(() -> {
				WindowInsets windowInsets = decorView.getRootWindowInsets();
				if (windowInsets != null) {
					DisplayCutout displayCutout = windowInsets.getDisplayCutout();
					if (displayCutout != null) {
						this.safeInsetLeft = displayCutout.getSafeInsetLeft();
						this.safeInsetTop = displayCutout.getSafeInsetTop();
						this.safeInsetRight = displayCutout.getSafeInsetRight();
						this.safeInsetBottom = displayCutout.getSafeInsetBottom();
					}

					// A zero top inset, as when there is no cutout, falls back to the status bar
					// height, so the toolbar still clears it.
					if (this.safeInsetTop == 0) {
						this.safeInsetTop = this.getStatusBarHeight(activity);
					}

					this.onCreateMainView(mainLayout, activity);
				} else {
					// Without root insets, only the status bar height is used.
					if (this.safeInsetTop == 0) {
						this.safeInsetTop = this.getStatusBarHeight(activity);
					}

					this.onCreateMainView(mainLayout, activity);
				}
			});
		} else {
			this.onCreateMainView(mainLayout, activity);
		}

		return mainLayout;
	}

	protected void onCreateMainView(FXFractionRelativeLayout mainLayout, Activity activity) {
		try {
			if (this.titleBarVisible == true) {
				// 标题条高度
				int barHeight = this.getTitleBarHeight();
				// 生成标题ID
				int toolbarId = View.generateViewId();
				// 标题条
				Toolbar toolbar = new Toolbar(activity);
				// 设置标题ID
				toolbar.setId(toolbarId);

				// 设置标题条布局
				RelativeLayout.LayoutParams tbLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight + this.safeInsetTop);
				// The toolbar is taller than the bar by safeInsetTop, and onCreateToolbar pushes
				// its content down by the same amount. A 168 px bar with an 80 px inset gives a
				// 248 px toolbar.
				tbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				toolbar.setLayoutParams(tbLayoutParams);

				mainLayout.addView(toolbar);
				this.onCreateToolbar(toolbar, activity);

				// Counting children before and after lets a subclass add its view itself. Only
				// when the count is unchanged is the returned view added here.
				int childCount = mainLayout.getChildCount();

				// 内容
				this.view = this.onCreateView(activity, mainLayout);

				int curChildCount = mainLayout.getChildCount();
				if (curChildCount == childCount) {
					DisplayMetrics dm = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
					// The height is the real screen height less the bar, e.g. 2340 - 168 = 2172
					// px, and the view is placed below the toolbar.
					int viewHeight = dm.heightPixels - barHeight;

					// 设置内容布局
					RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight);
					if (toolbarId != 0) {
						viewLayoutParams.addRule(RelativeLayout.BELOW, toolbarId);
					}

					mainLayout.addView(this.view, viewLayoutParams);
				}

				// 调用Created事件
				this.onCreatedView(this.view);
			} else {
				int childCount = mainLayout.getChildCount();

				// 内容
				this.view = this.onCreateView(activity, mainLayout);

				int curChildCount = mainLayout.getChildCount();
				if (curChildCount == childCount) {
					DisplayMetrics dm = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
					// Without a toolbar, the content is the real screen height plus the top inset,
					// e.g. 2340 + 80 = 2420 px.
					int viewHeight = dm.heightPixels + this.safeInsetTop;

					// 设置内容布局
					RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight);
					this.view.setLayoutParams(viewLayoutParams);

					mainLayout.addView(this.view);
				}

				// 调用Created事件
				this.onCreatedView(this.view);
			}
		} catch (Exception e) {
			// Any exception while building is logged, and onCreatedView is then skipped if the
			// exception came before that step.
			Log.e("fox", e.getMessage(), e);
		}
	}

	protected void onCreateToolbar(Toolbar toolbar, Activity activity) {
		Resources resources = activity.getResources();

		// 标题条背景色
		int barBgColor;
		if (this.titleBarBackgroundColor != null) {
			barBgColor = this.titleBarBackgroundColor;
		} else {
			barBgColor = resources.getColor(R.color.fox_ninetales_bar_bg_color);
		}
		// 设置标题条背景色
		toolbar.setBackgroundColor(barBgColor);
		// 设置标题条的阴影
		toolbar.setElevation(this.dp2px(activity, 6));

		// 标题条高度
		int barHeight = this.getTitleBarHeight();

		// 生成标题内容布局
		FrameLayout barContentLayout = new FrameLayout(activity);
		// 设置标题内容布局
		RelativeLayout.LayoutParams barLayoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
		// Matches the extra height given to the toolbar, so the title and back button sit below
		// the cutout.
		barLayoutParams.topMargin = this.safeInsetTop;

		toolbar.addView(barContentLayout, barLayoutParams);

		if (this.canBack) {
			// 生成返回按钮
			ImageView imageView = new ImageView(activity);
			// 设置返回按钮图片
			if (backImageBitmap != null) {
				imageView.setImageBitmap(backImageBitmap);
			} else {
				imageView.setImageResource(R.drawable.fox_ninetales_back_white);
			}
			// 配置返回按钮布局
			FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(barHeight, FrameLayout.LayoutParams.MATCH_PARENT);
			backLayoutParams.gravity = Gravity.LEFT;
			// The back button is barHeight wide and tall, with margins of 10% and 25%. A 168 px
			// bar gives 16 px left and right and 42 px top and bottom.
			int hMargin = (int) (barHeight * 0.1);
			int vMargin = (int) (barHeight * 0.25);
			backLayoutParams.setMargins(hMargin, vMargin, hMargin, vMargin);

			imageView.setLayoutParams(backLayoutParams);

			barContentLayout.addView(imageView);
			// Pops whatever fragment is on top of the manager if that one allows going back; it
			// does not check this fragment.
			imageView.setOnClickListener((v) -> {
				FXFragmentManager fxFragmentManager = this.getFXFragmentManager();
				FXFragment fragment = fxFragmentManager.peek();
				if (fragment.isCanBack()) {
					fxFragmentManager.poll(true);
				}
			});
		}

		// 生成标题文本
		TextView textView = new TextView(activity);
		// 设置标题文本
		textView.setText(this.title);
		// 设置标题文本颜色
		if (this.titleColor != null) {
			textView.setTextColor(this.titleColor);
		} else {
			int titleColor = resources.getColor(R.color.fox_ninetales_title_txt_color);
			textView.setTextColor(titleColor);
		}

		// 设置标题文本字体大小
		if (this.titleFontSize != null) {
			// setTextSize with a plain number is in sp, so the given or resource value is scaled
			// by the font scale.
			textView.setTextSize(titleFontSize);
		} else {
			int textSize = resources.getInteger(R.integer.fox_ninetales_toolbar_text_size);
			textView.setTextSize(textSize);
		}

		textView.setSingleLine(true);

		// 设置标题文本居中显示
		textView.setGravity(Gravity.CENTER);
		// 配置标题文本布局
		FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		titleLayoutParams.gravity = Gravity.CENTER;

		textView.setLayoutParams(titleLayoutParams);
		barContentLayout.addView(textView);
	}

	abstract protected View onCreateView(Context context, ViewGroup container);

	abstract protected void onCreatedView(View view);

	public void onCommand(String type, Object data) {
	}

	protected int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 6 dp at density 2.625 is
		// 15.75, plus 0.5 gives 16.
		return (int) (dpValue * scale + 0.5f);
	}
}

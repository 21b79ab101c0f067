/*
 * Robolectric tests of the example activity's pages. setUp resets RecordingPlugin, starts the
 * activity and takes its FXFragmentManager by reflection. The tests add, change, remove and poll
 * pages, then run the main looper with runOneTask or TestApp.idle so transactions and animators
 * take effect before asserting. Others cover the first page's load and progress bar, lifecycle
 * calls reaching plugins, back handling, the toolbar, and resizing the content for the keyboard.
 */
package fox.ninetales.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fox.ninetales.RecordingPlugin;
import fox.ninetales.TestApp;
import fox.ninetales.app.handler.ActivityHandler;
import fox.ninetales.app.layout.FXFractionRelativeLayout;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.example.ExampleActivity;
import fox.ninetales.example.ExampleLaunch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * A minimal page with empty content that records which animators it was asked for.
     */
    public static class TestPage extends FXFragment {
        @Override
        protected View onCreateView(Context context, ViewGroup container) {
            return new View(context);
        }

        @Override
        protected void onCreatedView(View view) {
        }

        /** The animators the page manager asked for, as "enter" or "exit" and the name. */
        final List<String> animators = new ArrayList<>();

        @Override
        public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
            // nextAnim 0 means no animation was requested, so nothing is recorded. Returning null
            // means no animator actually runs.
            if (nextAnim != 0) {
                animators.add((enter ? "enter " : "exit ") + getResources().getResourceEntryName(nextAnim));
            }
            return null;
        }
    }

    public static class WebPage extends FXWebViewFragment {
        @Override
        public void onCreatedWebView(FXWebView webView, FXProgressView process) {
        }
    }

    private ExampleActivity activity;
    private FXFragmentManager pages;

    @Before
    public void setUp() throws Exception {
        RecordingPlugin.reset();
        activity = TestApp.start();
        pages = (FXFragmentManager) TestApp.field(activity, "fragmentManager");
    }

    @Test
    public void theFirstPageLoadsTheMainUrlWithTheBridgeAndItsBarFollowsTheLoad() {
        WebView page = ExampleLaunch.page(activity);
        assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface("_FOX_SYS_BRIDGE"));

        FXProgressView bar = ExampleLaunch.find(activity.getWindow().getDecorView(), FXProgressView.class);
        // A width of 200 makes progress 40 draw to 200 × 40 / 100 = 80.
        bar.layout(0, 0, 200, 6);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        float[] drawn = new float[2];
        // This Canvas captures the rectangle's right edge and paint colour instead of drawing.
        bar.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn[0] = right;
                drawn[1] = paint.getColor();
            }
        });
        assertEquals(80f, drawn[0], 0.01f);
        assertEquals((float) activity.getResources().getColor(fox.ninetales.R.color.fox_ninetales_porcess_color), drawn[1], 0f);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Finishing the load makes the bar INVISIBLE rather than GONE.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/index.html");
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void theActivitysLifecycleReachesThePluginsAndTheirStatesAreSaved() {
        // Cleared so that only the calls below count, not those made during start.
        RecordingPlugin.calls.clear();
        TestApp.controller.newIntent(new Intent("again"));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(landscape);
        Bundle state = new Bundle();
        TestApp.controller.pause().stop().saveInstanceState(state).destroy();

        // "configuration 2" is ORIENTATION_LANDSCAPE, whose value is 2. Pause reports multitasking
        // true, and the order follows the controller's calls.
        assertEquals(Arrays.asList("Recorder newIntent again", "Recorder configuration 2", "Recorder pause true",
                "Recorder stop", "Recorder destroy"), RecordingPlugin.calls);
        // Each plugin's saved Bundle sits inside the PLUGIN_STATE bundle under its service name.
        assertEquals("Recorder", state.getBundle(ActivityHandler.PLUGIN_STATE).getBundle("Recorder").getString("saved"));
    }

    @Test
    public void pagesAreAddedChangedRemovedAndPolledWithSlidesAndOrientation() {
        FXFragment first = pages.peek();
        int defaultOrientation = activity.getRequestedOrientation();
        TestPage second = new TestPage();
        // The landscape orientation applies while this page is on top.
        second.setOrientation("landscape");
        String secondId = pages.add(second, true);
        // the slide-in sets xFraction 1 before the page's first layout: from that layout on, the page stands a whole width to the right
        for (int i = 0; i < 10 && second.getView() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        FXFractionRelativeLayout root = (FXFractionRelativeLayout) second.getView();
        root.layout(0, 0, 320, 480);
        // A width of 320 with xFraction 1 gives translationX 320 × 1.
        assertEquals(320f, root.getTranslationX(), 0f);
        TestApp.idle();
        assertEquals(Arrays.asList("enter fox_ninetales_slide_right_enter"), second.animators);
        assertSame(second, pages.get(secondId));
        assertTrue(first.isHidden());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // the enter animator starts the page a whole width to the right and ends it in place
        Animator enter = AnimatorInflater.loadAnimator(activity, fox.ninetales.R.animator.fox_ninetales_slide_right_enter);
        enter.setTarget(root);
        enter.start();
        assertEquals(root.getWidth(), root.getTranslationX(), 0f);
        enter.end();
        assertEquals(0f, root.getTranslationX(), 0f);

        TestPage third = new TestPage();
        // Added without animation. third sets no orientation, so the activity returns to its
        // default.
        String thirdId = pages.add(third, false);
        TestApp.idle();
        assertEquals(3, pages.size());
        assertEquals(defaultOrientation, activity.getRequestedOrientation());

        // change returns the id and brings second back on top, animating third out.
        assertEquals(secondId, pages.change(secondId, true));
        TestApp.idle();
        assertEquals(Arrays.asList("exit fox_ninetales_slide_right_exit"), third.animators);
        assertTrue(third.isHidden());
        assertFalse(second.isHidden());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // An unknown id gives null, while a known id is returned and leaves the stack.
        assertNull(pages.remove("no such page", false));
        assertEquals(thirdId, pages.remove(thirdId, false));
        assertFalse(pages.has(thirdId));
        // Polling removes second with its exit slide, so first shows again with the default
        // orientation.
        assertTrue(pages.poll(true));
        TestApp.idle();
        assertEquals("exit fox_ninetales_slide_right_exit", second.animators.get(second.animators.size() - 1));
        assertEquals(1, pages.size());
        assertFalse(first.isHidden());
        assertEquals(defaultOrientation, activity.getRequestedOrientation());
    }

    @Test
    public void theOnlyPageIsPolledOrRemovedLeavingAnEmptyStack() {
        // Polling the only page empties the stack; a poll on an empty stack returns false.
        assertTrue(pages.poll(false));
        assertEquals(0, pages.size());
        assertFalse(pages.poll(false));

        String id = pages.add(new TestPage(), false);
        TestApp.idle();
        // remove also works on the only page.
        assertEquals(id, pages.remove(id, true));
        assertEquals(0, pages.size());
    }

    @Test
    public void backRunsThePagesBackActionElsePopsAPageThatCanGoBack() {
        WebPage web = new WebPage();
        // With canBack and a back action set, back runs the script and leaves the stack unchanged.
        web.setBackAction("history.back()");
        web.setCanBack(true);
        pages.add(web, false);
        TestApp.idle();

        activity.onBackPressed();
        assertEquals("history.back()", shadowOf(ExampleLaunch.find(web.getWebView(), WebView.class)).getLastEvaluatedJavascript());
        assertEquals(2, pages.size());

        // With an empty back action, back pops the page instead.
        web.setBackAction("");
        activity.onBackPressed();
        TestApp.idle();
        assertEquals(1, pages.size());
        // With only the first page left, back neither pops it nor finishes the activity.
        activity.onBackPressed();
        assertEquals(1, pages.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theToolbarShowsItsTitleInItsColoursWithABackButton() {
        TestPage page = new TestPage();
        page.setTitleBarVisible(true);
        page.setTitle("Settings");
        page.setTitleColor(Color.YELLOW);
        page.setCanBack(true);
        pages.add(page, false);
        TestApp.idle();

        Toolbar bar = ExampleLaunch.find(page.getView(), Toolbar.class);
        float density = activity.getResources().getDisplayMetrics().density;
        // The height is 56 dp rounded to pixels plus the page's top safe inset; for example,
        // density 2 gives 112 plus the inset.
        assertEquals((int) (56 * density + 0.5f) + page.getSafeInsetTop(), bar.getLayoutParams().height);
        assertEquals(activity.getResources().getColor(fox.ninetales.R.color.fox_ninetales_bar_bg_color), ((ColorDrawable) bar.getBackground()).getColor());
        TextView title = ExampleLaunch.find(bar, TextView.class);
        assertEquals("Settings", title.getText().toString());
        assertEquals(Color.YELLOW, title.getCurrentTextColor());
        // 18 sp, converted to pixels by scaledDensity.
        assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);

        // Clicking the bar's back button pops the page.
        ExampleLaunch.find(bar, ImageView.class).performClick();
        TestApp.idle();
        assertEquals(1, pages.size());
    }

    @Test
    public void theContentKeepsToTheVisibleFrameAsTheKeyboardShowsAndHides() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] location = new int[2];
        content.getLocationOnScreen(location);
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();

        // Shrinking the display by 200 stands in for the keyboard. On global layout, the content's
        // height becomes the visible height minus its top on screen.
        shadowOf(display).setHeight(height - 200);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(height - 200 - location[1], content.getLayoutParams().height);

        shadowOf(display).setHeight(height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // Restoring the full height gives the content its full height back.
        assertEquals(height - location[1], content.getLayoutParams().height);
    }
}

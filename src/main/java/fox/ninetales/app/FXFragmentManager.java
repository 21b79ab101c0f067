/*
 * Keeps an ordered stack of FXFragment pages in one container view of a FragmentActivity and
 * switches between them by hiding and showing them through support-library fragment transactions.
 * fragmentList holds the pages in the order they were added, and index marks the page last shown.
 * add, change, poll and remove edit both under the shared mutex and then commit one transaction.
 * The page being shown sets the activity's orientation, or restores the orientation the activity
 * had when the manager was built. Pages are found by string ids, either preset on the fragment or
 * numbered by the manager.
 */
package fox.ninetales.app;

import android.content.pm.ActivityInfo;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fox.ninetales.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FXFragmentManager {

   /**
    * Backing field for mutex(). It is volatile so a lock object created by one thread is seen
    * fully by other threads without them entering synchronized.
    */
   private volatile Object mutexDoNotUseDirectly;

    /**
     * The mutex to use when synchronizing.
     */
    private Object mutex() {
        // Double-checked lazy creation: the unsynchronized read skips locking once the object
        // exists, and the second read under this stops two threads from each making a different
        // lock.
        Object mutex = mutexDoNotUseDirectly;
        if (mutex == null) {
            synchronized (this) {
                mutex = mutexDoNotUseDirectly;
                if (mutex == null) {
                    mutexDoNotUseDirectly = mutex = new Object();
                }
            }
        }
        return mutex;
    }

    /**
     * Pairs a page id with its fragment. Ids stay unique because add turns into change when the id
     * is already present.
     */
    private class Node {

        String id;

        FXFragment fragment;

        Node(String id, FXFragment fragment) {
            this.id = id;
            this.fragment = fragment;
        }
    }

    /**
     * Pages in the order they were added; position 0 is the bottom of the stack.
     */
    private List<Node> fragmentList = new ArrayList<Node>();

    /**
     * Position in fragmentList of the page last shown; -1 while the stack is empty.
     */
    private int index = -1;

    /**
     * Held weakly so the manager does not keep a destroyed activity alive; getActivity returns
     * null once the activity is collected.
     */
    private WeakReference<FragmentActivity> weakActivity;

    /**
     * Captured at construction and restored whenever a shown page gives no orientation.
     */
    private int defaultOrientation;

    /**
     * Id of the container view that every page is added into.
     */
    private int viewId;

    private int seed = 0;

    public FXFragmentManager(FragmentActivity activity, int viewId) {
        defaultOrientation = activity.getRequestedOrientation();
        this.weakActivity = new WeakReference<FragmentActivity>(activity);
        this.viewId = viewId;
    }

    /**
     * Yields "1", "2", ... on successive calls. If the counter overflows past Integer.MAX_VALUE it
     * turns negative and is reset, so the next id is "0".
     */
    private String generateUniqueId() {
        seed++;
        if (seed < 0) {
            seed = 0;
        }
        return String.valueOf(seed);
    }

    public FragmentActivity getActivity() {
        return weakActivity.get();
    }

    /**
     * "landscape" in any letter case gives landscape, any other non-null value gives portrait, and
     * null restores defaultOrientation.
     */
    private void adjustOrientation(FXFragment f) {
        String orientation = f.getOrientation();
        if (orientation != null) {
            if ("landscape".equalsIgnoreCase(orientation)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            getActivity().setRequestedOrientation(defaultOrientation);
        }
    }

    /**
     * Shows fx on top of the stack and returns its id. An existing uniqueId is kept; otherwise one
     * is generated and stored on the fragment. If that id is already in the stack, the call
     * becomes change(tag, animate) and nothing is added.
     */
    public String add(FXFragment fx, boolean animate) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Forward navigation uses the slide-in enter animation and a hold for the outgoing page.
        if (animate) {
            ft.setCustomAnimations(R.animator.fox_ninetales_slide_right_enter,
                R.animator.fox_ninetales_hold, R.animator.fox_ninetales_slide_right_enter,
                R.animator.fox_ninetales_hold);
        }
        String tag = fx.uniqueId;
        if (tag == null) {
            tag = generateUniqueId();
            fx.uniqueId = tag;
        }
        if (has(tag)) {
            return change(tag, animate);
        }
        // The fragment is linked back to the manager only when it is really added.
        fx.setFXFragmentManager(this);

        // Every page already in the stack is hidden in the same transaction that adds fx, and
        // index moves to the new last entry. Example: with pages "1" and "2", adding a fragment
        // without an id gives it "3", hides both others and sets index to 2.
        synchronized (mutex()) {
            int len = fragmentList.size();
            for (int i = 0; i < len; i++) {
                Node node = fragmentList.get(i);
                ft.hide(node.fragment);
            }
            ft.add(viewId, fx, tag);
            fragmentList.add(new Node(tag, fx));
            index = fragmentList.size() - 1;
        }
        // Orientation is requested right away, while commit only schedules the transaction.
        adjustOrientation(fx);
        ft.commit();
        return tag;
    }

    public int size() {
        synchronized (mutex()) {
            return fragmentList.size();
        }
    }

    /**
     * True when get finds a page with this id; a null id always gives false.
     */
    public boolean has(String pageId) {
        FXFragment f = get(pageId);
        return f != null;
    }

    /**
     * 通过页面id获取页面对象
     */
    public FXFragment get(String pageId) {
        if (pageId == null) {
            return null;
        }
        // The search runs under the lock so a concurrent add or remove cannot shift positions
        // mid-scan.
        synchronized (mutex()) {
            int index = indexOf(pageId);
            if (index != -1) {
                Node node = fragmentList.get(index);
                return node.fragment;
            }
        }
        return null;
    }

    /**
     * Linear search returning the first position whose id equals pageId, or -1. It does not lock,
     * so callers hold the mutex; get, change and remove all do.
     */
    private int indexOf(String pageId) {
        if (pageId == null) {
            return -1;
        }
        int len = fragmentList.size();
        for (int i = 0; i < len; i++) {
            Node node = fragmentList.get(i);
            if (pageId.equals(node.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the page with pageId, hides all others and returns pageId, or returns null when the id
     * is unknown. A null or empty id selects position 0, the bottom page, and the id is still
     * returned as passed.
     */
    public String change(String pageId, boolean animate) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        synchronized (mutex()) {
            int curIndex = 0;
            if (pageId != null && pageId.length() > 0) {
                curIndex = indexOf(pageId);
            }

            if (curIndex == -1) {
                return null;
            }
            // The page is already current, so nothing is hidden, shown or committed.
            if (curIndex == index) {
                return pageId;
            }
            // Both branches hide and show the same pages; only the animation differs. Moving to an
            // earlier page uses the hold-and-exit pair, and moving to a later one uses the
            // slide-in pair. Example: with index 2, changing to the page at 0 takes this branch.
            if (curIndex < index) {
                // slide left
                if (animate) {
                    ft.setCustomAnimations(R.animator.fox_ninetales_hold,
                        R.animator.fox_ninetales_slide_right_exit, R.animator.fox_ninetales_hold,
                        R.animator.fox_ninetales_slide_right_exit);
                }
                int len = fragmentList.size();
                for (int i = 0; i < len; i++) {
                    Node node = fragmentList.get(i);
                    if (i != curIndex) {
                        ft.hide(node.fragment);
                    } else {
                        ft.show(node.fragment);
                    }
                }
            } else {
                // slide right
                if (animate) {
                    ft.setCustomAnimations(R.animator.fox_ninetales_slide_right_enter,
                        R.animator.fox_ninetales_hold, R.animator.fox_ninetales_slide_right_enter,
                        R.animator.fox_ninetales_hold);
                }
                int len = fragmentList.size();
                for (int i = 0; i < len; i++) {
                    Node node = fragmentList.get(i);
                    if (i != curIndex) {
                        ft.hide(node.fragment);
                    } else {
                        ft.show(node.fragment);
                    }
                }
            }
            this.index = curIndex;
        }
        // Orientation follows the page now marked current.
        Node node = fragmentList.get(index);
        adjustOrientation(node.fragment);
        ft.commit();
        return pageId;
    }

    /**
     * Returns the last-added page, which can differ from the page on screen after change. On an
     * empty stack the get throws IndexOutOfBoundsException.
     */
    public FXFragment peek() {
        synchronized (mutex()) {
            int len = fragmentList.size();
            Node node = fragmentList.get(len - 1);
            return node.fragment;
        }
    }

    /**
     * Removes the last-added page and shows the one below it, returning false only when the stack
     * was already empty. Example: with three pages, the page at 2 is removed, index becomes 1, and
     * that page is shown with its orientation.
     */
    public boolean poll(boolean animate) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (animate) {
            ft.setCustomAnimations(R.animator.fox_ninetales_hold,
                R.animator.fox_ninetales_slide_right_exit, R.animator.fox_ninetales_hold,
                R.animator.fox_ninetales_slide_right_exit);
        }

        synchronized (mutex()) {
            int len = fragmentList.size();
            if (len == 0) {
                return false;
            }

            // Always the last entry, whether or not it is the current page.
            Node node = fragmentList.remove(len - 1);
            ft.remove(node.fragment);

            index = len - 2;
            // Polling the only page leaves an empty stack, with no page to show.
            if (index >= 0) {
                node = fragmentList.get(index);

                adjustOrientation(node.fragment);
                ft.show(node.fragment);
            }
        }
        ft.commit();
        return true;
    }

    /**
     * Removes the page with pageId and returns the id, or returns null when the id is unknown.
     * index is adjusted so it points at the page that is or becomes current.
     */
    public String remove(String pageId, boolean animate) {
        FragmentActivity activity = getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        synchronized (mutex()) {
            int curIndex = indexOf(pageId);
            if (curIndex == -1) {
                return null;
            }
            // When the current page is removed and pages follow it, the next one moves into the
            // same position and is shown with the slide-in animation. Example: pages A, B, C with
            // B current; removing B leaves A, C, index stays 1 and C is shown.
            if (curIndex == index) {
                if (index < fragmentList.size() - 1) {
                    if (animate) {
                        ft.setCustomAnimations(R.animator.fox_ninetales_slide_right_enter,
                            R.animator.fox_ninetales_hold, R.animator.fox_ninetales_slide_right_enter,
                            R.animator.fox_ninetales_hold);
                    }
                    Node node = fragmentList.get(curIndex);
                    ft.remove(node.fragment);
                    fragmentList.remove(index);
                    node = fragmentList.get(index);
                    ft.show(node.fragment);
                } else {
                    // slide left
                    if (animate) {
                        ft.setCustomAnimations(R.animator.fox_ninetales_hold,
                            R.animator.fox_ninetales_slide_right_exit, R.animator.fox_ninetales_hold,
                            R.animator.fox_ninetales_slide_right_exit);
                    }
                    // The current page is the last one, so the previous page becomes current and
                    // index drops by one.
                    Node node = fragmentList.get(curIndex);
                    ft.remove(node.fragment);
                    fragmentList.remove(index);
                    index--;
                    // Removing the only page leaves none to show.
                    if (index >= 0) {
                        node = fragmentList.get(index);
                        ft.show(node.fragment);
                    }
                }
            } else if (curIndex < index) {
                // A page below the current one is removed, so later pages shift down and index is
                // decremented to keep pointing at the same page.
                Node node = fragmentList.get(curIndex);
                ft.remove(node.fragment);
                fragmentList.remove(curIndex);
                index--;
            } else {
                // A page above the current one is removed without touching index or visibility.
                Node node = fragmentList.get(curIndex);
                ft.remove(node.fragment);
                fragmentList.remove(curIndex);
            }
        }
        // Re-applies the orientation of the page index now marks; skipped when the stack is empty.
        if (index >= 0) {
            Node node = fragmentList.get(index);
            adjustOrientation(node.fragment);
        }
        ft.commit();
        return pageId;
    }
}

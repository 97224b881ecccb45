/*
 * Robolectric tests of MainActivity's screen cover the stored language, the floating button's
 * start position, tap and drag of the button chain, and the toast shown for each connectivity
 * state. Touches are dispatched straight to the button view. The main looper is run forward after
 * each step, so posted work has happened before the asserts.
 */
package com.application.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.application.mps.util.Utility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Down time and event time are the same and there is no meta state; x and y go to
     * dispatchTouchEvent as given.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Moves the paused main-looper clock on one second and runs what was posted meanwhile, such as
     * the resetPosition call from onCreate.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        return activity;
    }

    /**
     * Language "vn" maps to Locale vi_VN. Position is checked against the parent's size within
     * half a pixel: x = parent width − button width, and y is found the same way.
     */
    @Test
    public void startAppliesLanguageAndShowsButtonBottomRightWithSubLayoutHidden() {
        Utility.setLanguage(RuntimeEnvironment.getApplication(), "vn");
        MainActivity activity = start();
        assertEquals(new Locale("vi", "VN"), activity.getResources().getConfiguration().locale);

        View fab = activity.findViewById(R.id.fab);
        View parent = (View) fab.getParent();
        assertTrue(fab.isShown());
        assertFalse(activity.mFabLayout.isShown());
        assertEquals(parent.getWidth() - fab.getWidth(), fab.getX(), 0.5f);
        assertEquals(parent.getHeight() - fab.getHeight(), fab.getY(), 0.5f);
    }

    /**
     * Down at (10,10) and up at (12,12): the test expects a two-pixel move to count as a tap, so
     * each tap flips the sub layout.
     */
    @Test
    public void tapTogglesSubLayout() {
        MainActivity activity = start();
        View fab = activity.findViewById(R.id.fab);
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 12, 12);
        settle();
        assertTrue(activity.mFabLayout.isShown());

        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab, MotionEvent.ACTION_UP, 12, 12);
        settle();
        assertFalse(activity.mFabLayout.isShown());
    }

    /**
     * Starts five pixels inside the button and releases at x = 8; with y = 300, the top becomes
     * 300 − size/2 using integer division. The first sub button right-aligns with the main one at
     * x = size − subSize and sits one subSize plus the margin above it. The second stacks the same
     * way above the first. A drag leaves the sub layout hidden.
     */
    @Test
    public void dragSnapsToNearestEdgeAndSubButtonsFollowInChain() {
        MainActivity activity = start();
        View fab = activity.findViewById(R.id.fab);
        FloatingActionButton sub1 = activity.findViewById(R.id.sub_fab_1);
        View sub2 = activity.findViewById(R.id.sub_fab_2);
        int size = fab.getWidth();
        int subSize = sub1.getCustomSize();
        float margin = activity.getResources().getDimension(R.dimen.fab_margin);
        float startX = fab.getX() + 5;
        float startY = fab.getY() + 5;

        touch(fab, MotionEvent.ACTION_DOWN, startX, startY);
        touch(fab, MotionEvent.ACTION_MOVE, 100, 300);
        touch(fab, MotionEvent.ACTION_UP, 8, 300);
        settle();

        // Left is nearest: the button centres on the release point along the left edge
        assertEquals(0, fab.getX(), 0.5f);
        assertEquals(300 - size / 2, fab.getY(), 0.5f);
        assertEquals(size - subSize, sub1.getX(), 0.5f);
        assertEquals(fab.getY() - subSize - margin, sub1.getY(), 0.5f);
        assertEquals(sub1.getY() - subSize - margin, sub2.getY(), 0.5f);
        assertFalse(activity.mFabLayout.isShown());
    }

    /**
     * Each round sets both mobile and Wi-Fi, and only the type equal to types[i] is CONNECTED, so
     * -1 disconnects both. DetailedState is taken by the same name as State. The broadcast reaches
     * the receiver registered in onCreate, and the latest toast must match expected[i].
     */
    @Test
    public void networkChangesShowToasts() {
        MainActivity activity = start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] expected = {R.string.network_disconnected, R.string.mobile_connected, R.string.wifi_connected};
        int[] types = {-1, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        for (int i = 0; i < types.length; i++) {
            for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
                NetworkInfo.State state = type == types[i] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
            }
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            settle();
            assertEquals(activity.getString(expected[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}

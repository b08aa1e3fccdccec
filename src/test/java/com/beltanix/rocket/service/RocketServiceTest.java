/*
 * Robolectric tests of RocketService's draggable rocket: a drop outside the launch zone saves the
 * position, and a drop inside launches the rocket, shows the smoke activity, kills apps not on the
 * white list, toasts the freed memory, and then refuses another launch until the wait is over.
 * setUp creates the service, takes its window view and moves the clock past the 15 s wait, so each
 * test's first launching drop is allowed.
 */
package com.beltanix.rocket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.beltanix.rocket.R;
import com.beltanix.rocket.TestSupport;
import com.beltanix.rocket.activity.BackgroundActivity;
import com.beltanix.rocket.database.AppLockDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

/**
 * The default Robolectric screen is 320 x 470 px, so the launch zone is a centre x between 106
 * and 213 with y above 282.
 */
@RunWith(RobolectricTestRunner.class)
public class RocketServiceTest extends TestSupport {
    /**
     * The rocket's view as added to the window manager; its layout params hold the window position
     * the service moves.
     */
    private View rocket;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildService(RocketService.class).create();
        rocket = rocketInWindow();
        // uptimeMillis starts near zero here; the first launch needs 15 s since the last one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
    }

    private void drag(int dx, int dy) {
        long time = SystemClock.uptimeMillis();
        // The down at 0,0 and the move and up at dx,dy carry one time stamp, so the gesture takes
        // no time at all.
        rocket.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        rocket.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, dx, dy, 0));
        rocket.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, dx, dy, 0));
    }

    private WindowManager.LayoutParams position() {
        // x and y of these window params are the rocket's position on screen.
        return (WindowManager.LayoutParams) rocket.getLayoutParams();
    }

    @Test
    public void dropOutsideLaunchZoneIsKeptAndRocketReturnsThereAfterLaunch() throws Exception {
        // 40,100 has y below 282, outside the launch zone, so the drop is stored as drag_left and
        // drag_top.
        drag(40, 100);
        SharedPreferences prefs = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals(40, prefs.getInt("drag_left", -1));
        assertEquals(100, prefs.getInt("drag_top", -1));

        // Threads alive before the launch, compared at the end to require that every thread the
        // launch started has ended.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The drop at 120,300 is inside the zone, so it launches instead of being stored;
        // drag_left stays 40 and the rocket must go back to the saved 40,100.
        drag(120, 300);
        waitFor(() -> position().x == 40 && position().y == 100);
        assertEquals(40, prefs.getInt("drag_left", -1));
        // The clean that follows the launch ends with its toast, and the launch's threads end.
        waitFor(() -> latestToastText() != null);
        waitFor(() -> before.containsAll(Thread.getAllStackTraces().keySet()));
    }

    @Test
    public void launchShowsSmokeKillsUnlockedAppsAndTellsFreedMemoryThenWaits() throws Exception {
        startAppProcess("com.example.notes");
        startAppProcess(app.getPackageName());
        startAppProcess("com.example.kept");
        // com.example.kept is running but white-listed, so the launch must spare it as well as
        // this app.
        AppLockDao.getInstance(app).addApp("com.example.kept", "Kept");

        // 160,400 lies in the zone; the launch starts BackgroundActivity through the application,
        // whose shadow records the intent.
        drag(160, 400);

        Intent smoke = shadowOf(app).getNextStartedActivity();
        assertEquals(BackgroundActivity.class.getName(), smoke.getComponent().getClassName());
        BackgroundActivity background = Robolectric.buildActivity(BackgroundActivity.class, smoke).setup().get();
        assertTrue(background.findViewById(R.id.iv_smoke_top).isShown());
        // The smoke screen must finish itself within one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(background.isFinishing());

        waitFor(() -> latestToastText() != null);
        // Any size text between 共清理了 and 的空间 passes, since the freed figure depends on the host's
        // processes.
        assertTrue(latestToastText().matches("共清理了.+的空间"));
        // Processes are listed by pid, so a kill of this app or of the white-listed one would come last.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());

        // Clearing old toasts lets the next check see only the second drop's toast.
        ShadowToast.reset();
        // No drop was saved in this test, so after the launch the rocket is expected back at 0,0.
        waitFor(() -> position().x == 0 && position().y == 0);
        // Only about a second of clock time has passed since the first launch, so this drop must
        // be refused with the wait toast.
        drag(160, 400);
        assertEquals("阁下~请稍后再清理哦~>.<~", latestToastText());
    }
}

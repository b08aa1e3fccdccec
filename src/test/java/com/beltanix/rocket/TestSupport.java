/*
 * Gives each Robolectric test a fresh application with the PrefsHelper and AppLockDao singletons
 * reset, and helpers that start real host processes, pump the main looper while waiting, and reach
 * the home screen, the process manager, toasts and the rocket's window. startAppProcess records
 * every process and data folder it makes, and stopAppProcesses destroys and deletes them after
 * each test, so tests start processes only through it. openTasksManager chains tasksManagerIntent
 * and waitFor and is what most tests call after their processes are running.
 */
package com.beltanix.rocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltanix.rocket.activity.MainActivity;
import com.beltanix.rocket.activity.taskManager.TasksManagerActivity;
import com.beltanix.rocket.database.AppLockDao;
import com.beltanix.rocket.util2.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: clears the app's static caches between Robolectric applications, and makes
 * app processes on the host as android-processes finds them (a package-like command line and a
 * /data/data folder of that name), ended after each test.
 */
public abstract class TestSupport {
    /**
     * JUnit builds a new instance for every test method, so these lists hold only the current
     * test's processes and folders.
     */
    private final List<Process> processes = new ArrayList<>();
    private final List<File> dataDirs = new ArrayList<>();
    protected Application app;

    @Before
    public void resetStatics() throws Exception {
        // Static fields outlive one test's application, so the cached prefs and DAO instance are
        // nulled before the new application is fetched; getDeclaredField throws if either field is
        // renamed.
        for (Field field : new Field[] { PrefsHelper.class.getDeclaredField("prefs"),
                AppLockDao.class.getDeclaredField("instance") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts a host process named packageName and waits until /proc shows that name. */
    public void startAppProcess(String packageName) throws Exception {
        File dataDir = new File("/data/data", packageName);
        dataDir.mkdirs();
        dataDirs.add(dataDir);
        // Assigning $0 makes perl rewrite its own command line to the package name, and the sleep
        // keeps it alive for 120 s unless destroyed first.
        Process process = new ProcessBuilder("perl", "-e", "$0 = '" + packageName + "'; sleep 120").start();
        processes.add(process);
        // The rename happens only after perl starts, so /proc/<pid>/cmdline is polled rather than
        // trusting start(); a read that fails because the file is not there yet counts as not
        // ready.
        File cmdline = new File("/proc/" + process.pid() + "/cmdline");
        waitFor(() -> {
            try {
                return new String(Files.readAllBytes(cmdline.toPath())).startsWith(packageName);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @After
    public void stopAppProcesses() throws Exception {
        // destroy signals the process and waitFor reaps it, so no host process outlives the test
        // that started it.
        for (Process process : processes) {
            process.destroy();
            process.waitFor();
        }
        for (File dataDir : dataDirs) {
            // File.delete removes a folder only while it is empty; the result is not checked.
            dataDir.delete();
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 10 000 ms: a condition still false about 10.02 s in fails the
        // test with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Only the main thread may idle the main looper, so posted callbacks run here when
            // called from it; from any other thread the loop just sleeps 20 ms between checks.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** ToastUtil shows its text in a custom view. */
    public static String latestToastText() {
        // Null when no toast has been shown since the last ShadowToast.reset; otherwise the
        // toast's view is read as the TextView holding the message.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** The intent with which the home screen opens the process manager. */
    public static Intent tasksManagerIntent() {
        // setup runs the home activity through create, start and resume so its buttons exist; the
        // click's intent is taken from the shadow's record instead of being launched.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        findByText(home.getWindow().getDecorView(), "进程管理").performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** Opens the process manager the way the home screen does, and waits until it has loaded. */
    public static TasksManagerActivity openTasksManager() throws InterruptedException {
        // The list loads off the main thread; the loading panel turning GONE marks the end, and
        // the final idle runs whatever the load posted after hiding it.
        TasksManagerActivity tasks = Robolectric.buildActivity(TasksManagerActivity.class, tasksManagerIntent()).setup().get();
        waitFor(() -> tasks.findViewById(R.id.ll_tasks_loading).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return tasks;
    }

    /** The rocket's window among those added to the window manager, or null. */
    protected ImageView rocketInWindow() {
        // Shadow.extract reaches Robolectric's window manager shadow, which keeps every view
        // passed to addView.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.iv_rocket) != null) return (ImageView) view.findViewById(R.id.iv_rocket);
        }
        return null;
    }

    public static View findByText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches displayed text; get(0) throws IndexOutOfBoundsException when nothing matches,
        // and the first view found wins when several do.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}

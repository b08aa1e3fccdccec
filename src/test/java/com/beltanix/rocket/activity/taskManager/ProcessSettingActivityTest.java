/*
 * Robolectric tests of the process settings screen reached from the process manager: the
 * show-system switch and its stored preference, the lock-screen cleaning switch that starts and
 * stops AutoKillService, and the white list kept by AppLockDao. openSettings follows the app's own
 * path, clicking bt_setting and building the settings activity from the intent the manager started
 * for a result, so the manager stays alive to receive the result and reload its list.
 */
package com.beltanix.rocket.activity.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.TestSupport;
import com.beltanix.rocket.database.AppLockDao;
import com.beltanix.rocket.service.AutoKillService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProcessSettingActivityTest extends TestSupport {

    /** Opens the settings from the process manager's button, as the app does. */
    private static ProcessSettingActivity openSettings(TasksManagerActivity tasks) {
        // The intent is read from the for-result record, so the button must use
        // startActivityForResult; a plain start would leave nothing there to read.
        tasks.findViewById(R.id.bt_setting).performClick();
        Intent intent = shadowOf(tasks).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ProcessSettingActivity.class, intent).setup().get();
    }

    @Test
    public void showSystemSettingIsStoredAndTheListFollowsOnReturn() throws Exception {
        // With system processes shown, 3 rows are expected: the two section headers and
        // com.example.unknown.
        startAppProcess("com.example.unknown");
        TasksManagerActivity tasks = openTasksManager();
        ListView list = (ListView) tasks.findViewById(R.id.lv_tasks);
        assertEquals(3, list.getCount());

        CheckBox showSystem = (CheckBox) openSettings(tasks).findViewById(R.id.cb_show_system);
        // Show-system is on by default, as is the default of true read back below.
        assertTrue(showSystem.isChecked());
        showSystem.performClick();
        assertEquals("不显示系统进程", showSystem.getText().toString());
        // The click alone must write show_system=false to config, before the screen is left.
        assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("show_system", true));

        // The manager reloads even on RESULT_CANCELED, and with system processes hidden only a
        // single row remains.
        shadowOf(tasks).receiveResult(new Intent(tasks, ProcessSettingActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(1, list.getCount());
        // A newly opened settings screen must read the stored false back into both the check state
        // and its label.
        CheckBox reopened = (CheckBox) openSettings(tasks).findViewById(R.id.cb_show_system);
        assertFalse(reopened.isChecked());
        assertEquals("不显示系统进程", reopened.getText().toString());
    }

    @Test
    public void lockScreenCleaningStartsAndStopsTheServiceWhichKillsOnScreenOff() throws Exception {
        // One other app and one process named like this app, which the cleaning must spare.
        startAppProcess("com.example.notes");
        startAppProcess(app.getPackageName());
        ProcessSettingActivity settings = openSettings(openTasksManager());
        CheckBox autoKill = (CheckBox) settings.findViewById(R.id.cb_auto_kill);
        // Off at first because AutoKillService is not among the running services the
        // ActivityManager shadow reports.
        assertEquals("锁屏清理已关闭", autoKill.getText().toString());

        autoKill.performClick();
        assertEquals("锁屏清理已开启", autoKill.getText().toString());
        // Checking starts AutoKillService and unchecking stops it; only the recorded intents are
        // checked, so these clicks create no service.
        Intent started = shadowOf(settings).getNextStartedService();
        assertEquals(AutoKillService.class.getName(), started.getComponent().getClassName());
        autoKill.performClick();
        assertEquals(AutoKillService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AutoKillService.class);
        // The checked state follows the running-services list rather than preferences, so listing
        // the service makes a freshly opened screen show it on.
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(((CheckBox) openSettings(openTasksManager()).findViewById(R.id.cb_auto_kill)).isChecked());

        // Built from the recorded start intent, the service must register for ACTION_SCREEN_OFF;
        // the broadcast reaches it only when the main looper runs, hence the idle.
        Robolectric.buildService(AutoKillService.class, started).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // This app's process comes last by pid, so killing it too would show here.
        assertEquals("com.example.notes", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void whiteListShowsItsAppsAndLongPressRemovesOne() throws Exception {
        // Both apps are white-listed before the screen opens, so both rows are there on its first
        // load.
        AppLockDao.getInstance(app).addApp("com.example.notes", "笔记");
        AppLockDao.getInstance(app).addApp("com.example.mail", "邮件");
        ProcessSettingActivity settings = openSettings(openTasksManager());
        ListView whiteList = (ListView) settings.findViewById(R.id.lv_white);
        TextView noData = (TextView) settings.findViewById(R.id.tv_no_data);
        // tv_no_data stays GONE while the list has entries and must turn VISIBLE once it empties.
        assertEquals(View.GONE, noData.getVisibility());
        assertEquals("笔记", ((TextView) whiteList.getChildAt(0)).getText().toString());
        assertEquals("邮件", ((TextView) whiteList.getChildAt(1)).getText().toString());

        // The long press must remove the app from AppLockDao and toast its name in 【】 at once,
        // while the list refresh is posted, so the count is read only after idling.
        whiteList.getChildAt(0).performLongClick();
        assertEquals("已从白名单移除【笔记】", latestToastText());
        assertFalse(AppLockDao.getInstance(app).isLocked("com.example.notes"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, whiteList.getCount());
        assertEquals("邮件", ((TextView) whiteList.getChildAt(0)).getText().toString());

        // The last removal is checked with no idle, so the empty list and the no-data text must
        // follow in the same pass.
        whiteList.getChildAt(0).performLongClick();
        assertEquals(0, whiteList.getCount());
        assertEquals(View.VISIBLE, noData.getVisibility());
    }
}

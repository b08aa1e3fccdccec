/*
 * Robolectric tests of the process manager list: loading processes into user and system sections
 * with counts and memory, tap and button selection, killing checked processes, and the long-press
 * popup's uninstall, launch, share and white-list actions. setUp installs one labelled package and
 * starts three host processes, so every test begins with the same five rows: user header, 笔记, this
 * app as 小火箭, system header, and com.example.unknown. The helpers read rows by adapter position,
 * and the tall-screen qualifier keeps all five rows attached so getChildAt finds each one.
 */
package com.beltanix.rocket.activity.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.TestSupport;
import com.beltanix.rocket.database.AppLockDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tall screen, so that every row of the list is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TasksManagerActivityTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        // Installing notes with a label is what lets its process show as 笔记 in the user section;
        // com.example.unknown has no PackageInfo and is expected under system.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "笔记";
        shadowOf(app.getPackageManager()).installPackage(notes);
        startAppProcess("com.example.notes");
        startAppProcess("com.example.unknown");
        // This app's own process is started too, so the tests can check it is listed yet spared by
        // kills.
        startAppProcess(app.getPackageName());
    }

    private static View row(ListView list, int position) {
        // getChildAt counts only attached rows, so the adapter position is shifted by the first
        // visible one; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static boolean checked(ListView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.cb_process)).isChecked();
    }

    /** A long press on a row reaches the list's item long-click, as a finger's would. */
    private static TextView popupAction(ListView list, int position, int id) {
        // performLongClick on the row must reach the list's item long-click listener, which shows
        // a PopupWindow; the application shadow's latest popup is the one for this row.
        row(list, position).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (TextView) popup.getContentView().findViewById(id);
    }

    @Test
    public void processesLoadIntoUserAndSystemSectionsWithStats() throws Exception {
        TasksManagerActivity tasks = openTasksManager();
        ListView list = (ListView) tasks.findViewById(R.id.lv_tasks);

        // Three host processes give 3 running; notes and this app make the user count 2, and the
        // floating tv_tasks_header repeats the first section's title while the list is at the top.
        assertEquals("运行中的进程:3个", ((TextView) tasks.findViewById(R.id.tv_running_num)).getText().toString());
        assertTrue(((TextView) tasks.findViewById(R.id.tv_memo_info)).getText().toString().startsWith("空闲/内存:"));
        assertEquals("用户进程(2)", ((TextView) tasks.findViewById(R.id.tv_tasks_header)).getText().toString());
        // Five rows: the two headers at positions 0 and 3 and the three processes between and
        // after them.
        assertEquals(5, list.getCount());
        assertEquals("用户进程(2)", text(list, 0, R.id.tv_app_header));
        assertEquals("笔记", text(list, 1, R.id.tv_process_name));
        assertEquals("小火箭", text(list, 2, R.id.tv_process_name));
        assertEquals("系统进程(1)", text(list, 3, R.id.tv_app_header));
        assertEquals("com.example.unknown", text(list, 4, R.id.tv_process_name));
        // The uninstalled package has no icon of its own, so it must get system_default.
        ImageView unknownIcon = (ImageView) row(list, 4).findViewById(R.id.iv_process_icon);
        assertEquals(R.drawable.system_default, shadowOf(unknownIcon.getDrawable()).getCreatedFromResId());
        // Sizes come from the host's /proc through the memory shadow, so live processes must not
        // show the formatted 0.
        assertNotEquals(Formatter.formatFileSize(app, 0), text(list, 1, R.id.tv_process_memory));
        assertNotEquals(Formatter.formatFileSize(app, 0), text(list, 4, R.id.tv_process_memory));
    }

    @Test
    public void buttonsTappedWhileLoadingLeaveTheListWhole() throws Exception {
        // Created only: the main looper does not run, so the loaded list is not handed over yet.
        TasksManagerActivity tasks = Robolectric.buildActivity(TasksManagerActivity.class, tasksManagerIntent()).create().get();
        // Every button is pressed before the load is handed over; none may change selection or
        // fail on the still-empty list, and settings must still open.
        for (int id : new int[] { R.id.bt_select_all, R.id.bt_reverse_select, R.id.bt_kill_all, R.id.bt_setting }) {
            tasks.findViewById(id).performClick();
        }
        // Returning from settings while the first load is pending must still end with one whole
        // list: five rows, none checked.
        Intent settings = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ProcessSettingActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(tasks).receiveResult(settings, Activity.RESULT_OK, null);

        waitFor(() -> tasks.findViewById(R.id.ll_tasks_loading).getVisibility() == View.GONE);
        ProcessAdapter adapter = (ProcessAdapter) ((ListView) tasks.findViewById(R.id.lv_tasks)).getAdapter();
        assertEquals(5, adapter.getCount());
        // Positions 1 and 4 are the selectable rows, notes and unknown; the early select-all must
        // not have marked them.
        assertFalse(adapter.getProcess(1).checked || adapter.getProcess(4).checked);
    }

    @Test
    public void tapTogglesARowAndSelectionsSpareHiddenSystemRows() throws Exception {
        TasksManagerActivity tasks = openTasksManager();
        ListView list = (ListView) tasks.findViewById(R.id.lv_tasks);
        ProcessAdapter adapter = (ProcessAdapter) list.getAdapter();

        // performItemClick goes through the list's item click listener, which toggles the row's
        // flag and redraws its check box.
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(checked(list, 1));
        list.performItemClick(row(list, 1), 1, 1);
        assertFalse(checked(list, 1));

        SharedPreferences prefs = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        // show_system is read each time a selection button is pressed; with it false, select-all
        // skips the system row at 4 yet still marks rows 1 and 2, this app's row included.
        prefs.edit().putBoolean("show_system", false).commit();
        tasks.findViewById(R.id.bt_select_all).performClick();
        assertTrue(adapter.getProcess(1).checked && adapter.getProcess(2).checked);
        assertFalse(adapter.getProcess(4).checked);
        // Reverse select flips only the shown rows: 1 and 2 go from true to false, and the hidden
        // row 4 stays false.
        tasks.findViewById(R.id.bt_reverse_select).performClick();
        assertFalse(adapter.getProcess(1).checked || adapter.getProcess(2).checked || adapter.getProcess(4).checked);

        // With system rows shown again, reverse turns all three to true; the check boxes change
        // only after the posted redraw runs, hence the idle.
        prefs.edit().putBoolean("show_system", true).commit();
        tasks.findViewById(R.id.bt_reverse_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(list, 1) && checked(list, 4));
        tasks.findViewById(R.id.bt_select_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(checked(list, 2) && checked(list, 4));
    }

    @Test
    public void killCheckedRemovesThemButNeverThisAppAndTellsCountAndMemory() throws Exception {
        TasksManagerActivity tasks = openTasksManager();
        ListView list = (ListView) tasks.findViewById(R.id.lv_tasks);
        ProcessAdapter adapter = (ProcessAdapter) list.getAdapter();
        // This app's row shows no check box, so it can't be picked by hand.
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.cb_process).getVisibility());
        // Freed memory is expected to be just notes at 1 plus unknown at 4; this app at row 2 is
        // left out though select-all flags it.
        long freed = adapter.getProcess(1).memorySize + adapter.getProcess(4).memorySize;

        tasks.findViewById(R.id.bt_select_all).performClick();
        tasks.findViewById(R.id.bt_kill_all).performClick();
        // The kill's results are posted to the main looper, so the toast and the list change
        // appear only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        // The toast must name 2 killed processes and the Formatter text of the summed bytes.
        assertEquals("共杀死了2个进程，节省了" + Formatter.formatFileSize(app, freed) + "空间", latestToastText());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The ActivityManager shadow keeps the last package passed to killBackgroundProcesses;
        // unknown is killed after notes, so a later kill of this app would have replaced it.
        assertEquals("com.example.unknown", shadowOf(am).getBackgroundPackage());
        // Only the killed rows go: 5 rows become 3, both headers are recounted, and this app moves
        // up to position 1.
        assertEquals(3, list.getCount());
        assertEquals("用户进程(1)", text(list, 0, R.id.tv_app_header));
        assertEquals("小火箭", text(list, 1, R.id.tv_process_name));
        assertEquals("系统进程(0)", text(list, 2, R.id.tv_app_header));
    }

    @Test
    public void popupUninstallsLaunchesSharesAndWhiteLists() throws Exception {
        // A launcher activity registered for notes gives the launch action something to resolve;
        // unknown has none, which the last checks rely on.
        ComponentName notesMain = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notesMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notesMain, launcher);
        TasksManagerActivity tasks = openTasksManager();
        ListView list = (ListView) tasks.findViewById(R.id.lv_tasks);

        // For a user app, uninstall must start ACTION_DELETE with a package: URI.
        popupAction(list, 1, R.id.tv_popup_uninstall).performClick();
        Intent uninstall = shadowOf(tasks).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
        popupAction(list, 1, R.id.tv_popup_launch).performClick();
        // Launch must start exactly the registered notes main activity.
        assertEquals(notesMain, shadowOf(tasks).getNextStartedActivity().getComponent());
        // Share must send ACTION_SEND whose text names the app in 【】.
        popupAction(list, 1, R.id.tv_popup_share).performClick();
        Intent share = shadowOf(tasks).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("【笔记】"));
        // The first white-list tap stores the package in AppLockDao; a second tap on the same row
        // finds it there and only toasts that it exists.
        popupAction(list, 1, R.id.tv_popup_white).performClick();
        assertEquals("【笔记】被添加至白名单", latestToastText());
        assertTrue(AppLockDao.getInstance(app).isLocked("com.example.notes"));
        popupAction(list, 1, R.id.tv_popup_white).performClick();
        assertEquals("此应用已存在白名单", latestToastText());

        // For a system row, uninstall only toasts the root message and launch only toasts that no
        // launch page was found, so no activity stays recorded.
        popupAction(list, 4, R.id.tv_popup_uninstall).performClick();
        assertEquals("系统应用需要Root权限才可以卸载哦！", latestToastText());
        popupAction(list, 4, R.id.tv_popup_launch).performClick();
        assertEquals("找不到启动页面！", latestToastText());
        assertNull(shadowOf(tasks).getNextStartedActivity());
    }
}

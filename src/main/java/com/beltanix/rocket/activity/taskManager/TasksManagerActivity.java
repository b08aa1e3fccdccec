/*
 * Screen that lists running processes, lets the user tick them and kill the ticked ones, and
 * offers per-process actions from a long-press popup. onCreate binds views and wires listeners,
 * then loadTasks fetches processes on a background thread, splits them into user and system lists
 * and hands them to a ProcessAdapter on the UI thread. Those two lists are shared with the
 * adapter, so the select, reverse, kill and settings actions change them in place and then ask the
 * adapter to redraw. The long-press listener stores selectedProcess, which the popup actions read.
 */
package com.beltanix.rocket.activity.taskManager;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.database.AppLockDao;
import com.beltanix.rocket.util.TaskUtils;
import com.beltanix.rocket.model.AppInfo;
import com.beltanix.rocket.util2.PrefsHelper;
import com.beltanix.rocket.util2.ToastUtil;

import java.util.ArrayList;

public class TasksManagerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The popup, its view and its animation are built on the first long-press and reused
     * afterwards.
     */
    AnimationSet popupAnimation;
    PopupWindow popupWindow;
    View popupView;
    private TextView runningNumText;
    private TextView memoText;
    private TextView headerText;
    private ListView tasksList;
    private LinearLayout loadingLayout;
    private Button selectAllButton;
    private Button reverseSelectButton;
    private Button killAllButton;
    private Button settingButton;
    private int runningCount;
    /**
     * Free and total memory in bytes as returned by TaskUtils, formatted for display by
     * refreshStats.
     */
    private long freeMemory;
    private long totalMemory;
    /**
     * Full process list from the last load. killSelected removes killed entries from it and
     * rebuilds the two section lists from what remains.
     */
    private ArrayList<AppInfo> allTasks;
    private ArrayList<AppInfo> userApps;
    private ArrayList<AppInfo> systemApps;
    private ProcessAdapter adapter;
    private CheckBox itemCheckBox;
    /**
     * Process chosen by the latest long-press. The popup actions read it, and the popup only opens
     * when it is non-null.
     */
    private AppInfo selectedProcess;

    /**
     * Builds the popup once, attaching one listener per action that runs the action against
     * selectedProcess and then dismisses the popup. On every call it then shows the popup and
     * replays the animation.
     */
    private void showPopupMenu(View anchor) {
        if (popupWindow == null) {
            popupView = View.inflate(this, R.layout.item_app_info_popup, null);
            popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(500);
            // Scales from zero to full size, pivoting on the left edge and vertical middle.
            // Combined with a fade-in over the same 500 ms, the popup grows out of the row.
            ScaleAnimation sa = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            sa.setDuration(500);
            popupAnimation = new AnimationSet(true);
            popupAnimation.addAnimation(aa);
            popupAnimation.addAnimation(sa);
            final TextView tv_popup_uninstall = (TextView) popupView.findViewById(R.id.tv_popup_uninstall);
            final TextView tv_popup_launch = (TextView) popupView.findViewById(R.id.tv_popup_launch);
            TextView tv_popup_share = (TextView) popupView.findViewById(R.id.tv_popup_share);
            final TextView tv_popup_white = (TextView) popupView.findViewById(R.id.tv_popup_white);
            tv_popup_uninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uninstallApp();
                    popupWindow.dismiss();
                }
            });
            tv_popup_launch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchApp();
                    popupWindow.dismiss();
                }
            });
            tv_popup_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareApp();
                    popupWindow.dismiss();
                }
            });
            tv_popup_white.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToWhiteList();
                    popupWindow.dismiss();
                }
            });
        }
        // The popup sits 70 px to the right, and its y offset of minus the anchor height lifts it
        // to overlap the pressed row instead of sitting below it.
        popupWindow.showAsDropDown(anchor, 70, -anchor.getHeight());
        popupView.startAnimation(popupAnimation);
    }

    private void bindViews() {
        runningNumText = (TextView) findViewById(R.id.tv_running_num);
        memoText = (TextView) findViewById(R.id.tv_memo_info);
        headerText = (TextView) findViewById(R.id.tv_tasks_header);
        tasksList = (ListView) findViewById(R.id.lv_tasks);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_tasks_loading);
        selectAllButton = (Button) findViewById(R.id.bt_select_all);
        reverseSelectButton = (Button) findViewById(R.id.bt_reverse_select);
        killAllButton = (Button) findViewById(R.id.bt_kill_all);
        settingButton = (Button) findViewById(R.id.bt_setting);
    }

    private void setListeners() {
        tasksList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling can fire before the loading thread has filled the lists.
                if (userApps == null || systemApps == null) return;
                // The pinned header names the section at the top of the list. With 3 user apps,
                // positions 0 to 3 are the user header and rows, so a firstVisibleItem of 4 or
                // more switches to the system title.
                if (firstVisibleItem <= userApps.size()) {
                    headerText.setText("用户进程(" + userApps.size() + ")");
                } else {
                    headerText.setText("系统进程(" + systemApps.size() + ")");
                }
            }
        });
        tasksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows map to null and are ignored. For process rows, the model flag and
                // the visible checkbox are flipped directly, without a full redraw.
                AppInfo appInfo = adapter.getProcess(position);
                if (appInfo != null) {
                    appInfo.checked = !appInfo.checked;
                    itemCheckBox = (CheckBox) view.findViewById(R.id.cb_process);
                    itemCheckBox.setChecked(appInfo.checked);
                }
            }
        });
        tasksList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedProcess = adapter.getProcess(position);
                if (selectedProcess != null)
                    showPopupMenu(view);
                // Returning true consumes the long press, so it does not also fire the item click
                // toggle.
                return true;
            }
        });
        selectAllButton.setOnClickListener(this);
        reverseSelectButton.setOnClickListener(this);
        killAllButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    private void loadTasks() {
        // Stats are refreshed on the UI thread first. The list itself loads in the background,
        // with the pinned header hidden behind the loading indicator.
        refreshStats();
        headerText.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The lists are assigned from this thread. adapter stays null until the UI-thread
                // block below runs, and processClick checks for that before touching the lists.
                allTasks = TaskUtils.getRunningApps(TasksManagerActivity.this);
                userApps = new ArrayList<AppInfo>();
                systemApps = new ArrayList<AppInfo>();
                for (AppInfo appInfo : allTasks) {
                    if (appInfo.userApp) {
                        userApps.add(appInfo);
                    } else {
                        systemApps.add(appInfo);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new ProcessAdapter(TasksManagerActivity.this, userApps, systemApps);
                        tasksList.setAdapter(adapter);
                        loadingLayout.setVisibility(View.GONE);
                        headerText.setVisibility(View.VISIBLE);
                    }
                });

            }
        }.start();
    }

    /**
     * Kills each ticked process in both sections except this app's own package, then sums the
     * killed entries' memorySize to report how much was freed.
     */
    private void killSelected() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ArrayList<AppInfo> killedTasks = new ArrayList<AppInfo>();
        // userApps
        for (AppInfo process : userApps) {
            if (process.checked && !process.packageName.equals(getPackageName())) {
                am.killBackgroundProcesses(process.packageName);
                killedTasks.add(process);
            }
        }
        // systemApps
        for (AppInfo process : systemApps) {
            if (process.checked && !process.packageName.equals(getPackageName())) {
                am.killBackgroundProcesses(process.packageName);
                killedTasks.add(process);
            }
        }
        // Killed entries leave allTasks and their sizes are added up: two processes of 10 MB and 5
        // MB report 15 MB released.
        long releasedMemory = 0;
        for (AppInfo process : killedTasks) {
            allTasks.remove(process);
            releasedMemory += process.memorySize;
        }
        // The section lists are cleared and refilled rather than replaced, because the adapter
        // holds these same instances and must see only the survivors.
        userApps.clear();
        systemApps.clear();
        for (AppInfo process : allTasks) {
            if (process.userApp) {
                userApps.add(process);
            } else {
                systemApps.add(process);
            }
        }
        ToastUtil.showToast(getApplicationContext(), String.format("共杀死了%d个进程，节省了%s空间",
                killedTasks.size(), Formatter.formatFileSize(getApplicationContext(), releasedMemory)));
    }

    private void uninstallApp() {
        // Only user apps get the system uninstall screen. Its result arrives in onActivityResult,
        // which redraws the list.
        if (selectedProcess.userApp) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + selectedProcess.packageName));
            startActivityForResult(intent, 0);
        } else {
            ToastUtil.showToast(this, "系统应用需要Root权限才可以卸载哦！");
        }
    }

    private void launchApp() {
        // getLaunchIntentForPackage returns null for a package without a launcher entry, and that
        // case gets a toast instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(selectedProcess.packageName);
        if (intent != null) {
            startActivity(intent);
        } else {
            ToastUtil.showToast(this, "找不到启动页面！");
        }
    }

    private void shareApp() {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("text/plain");
        share_intent.putExtra(Intent.EXTRA_TEXT, "分享给你一个很好的应用哦，名字叫做【" + selectedProcess.appName + "】");
        startActivity(share_intent);
    }

    private void addToWhiteList() {
        AppLockDao whiteListDao = AppLockDao.getInstance(this);
        // The package is added only when the DAO's isLocked reports it absent, so a repeated tap
        // gives a toast instead of a second entry.
        if (!whiteListDao.isLocked(selectedProcess.packageName)) {
            whiteListDao.addApp(selectedProcess.packageName, selectedProcess.appName);
            ToastUtil.showToast(this, "【" + selectedProcess.appName + "】被添加至白名单");
        } else
            ToastUtil.showToast(this, "此应用已存在白名单");
    }

    /**
     * Counts and memory come straight from TaskUtils, not from allTasks, so the shown
     * count may differ from the list length.
     */
    public void refreshStats() {
        runningCount = TaskUtils.getRunningAppCount(this);
        runningNumText.setText(String.format("运行中的进程:%d个", runningCount));
        freeMemory = TaskUtils.getAvailableMemory(this);
        totalMemory = TaskUtils.getTotalMemory(this);
        memoText.setText(String.format("空闲/内存:%s/%s",
                Formatter.formatFileSize(this, freeMemory), Formatter.formatFileSize(this, totalMemory)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        processClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_manager);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("进程管理");
        bindViews();
        setListeners();
        // Order matters: views must be bound before listeners are attached to them and before
        // loadTasks writes to them.
        loadTasks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void processClick(View v) {
        // Until the loading thread has handed the lists to the adapter, only the settings open.
        if (adapter == null && v.getId() != R.id.bt_setting) {
            return;
        }
        switch (v.getId()) {
            case R.id.bt_select_all:
                // Select all follows show_system. When system rows are hidden, only user processes
                // are ticked, so hidden rows stay unticked and are not killed.
                if (PrefsHelper.getBoolean(this, "show_system", true)) {
                    for (AppInfo process : userApps) {
                        process.checked = true;
                    }
                    for (AppInfo process : systemApps) {
                        process.checked = true;
                    }
                } else {
                    for (AppInfo process : userApps) {
                        process.checked = true;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.bt_reverse_select:
                // Reverse flips each flag in the visible sections only, following the same
                // show_system rule as select all.
                if (PrefsHelper.getBoolean(this, "show_system", true)) {
                    for (AppInfo process : userApps) {
                        process.checked = !process.checked;
                    }
                    for (AppInfo process : systemApps) {
                        process.checked = !process.checked;
                    }
                } else {
                    for (AppInfo process : userApps) {
                        process.checked = !process.checked;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.bt_kill_all:
                // Killing changes the shared lists, then the adapter redraws and the running count
                // and memory figures are reread.
                killSelected();
                adapter.notifyDataSetChanged();
                refreshStats();
                break;
            case R.id.bt_setting:
                Intent intent = new Intent(this, ProcessSettingActivity.class);
                // startActivityForResult returns at once, so the ticks below are cleared while the
                // settings screen opens. When the lists are not loaded yet, there is nothing to
                // clear.
                startActivityForResult(intent, 0);
                if (adapter == null) {
                    break;
                }
                for (AppInfo process : userApps) {
                    process.checked = false;
                }
                for (AppInfo process : systemApps) {
                    process.checked = false;
                }
                break;
        }
    }
}

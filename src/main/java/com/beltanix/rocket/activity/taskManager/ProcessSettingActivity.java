/*
 * Settings screen with three parts: a checkbox that saves whether system processes are shown, a
 * checkbox that starts or stops AutoKillService for clearing on screen lock, and a list of
 * whitelisted apps read from AppLockDao. Long-pressing a row removes that app from the whitelist,
 * reloads the list from the database and refreshes the adapter. The up arrow in the action bar
 * closes the screen.
 */
package com.beltanix.rocket.activity.taskManager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.database.AppLockDao;
import com.beltanix.rocket.model.AppInfo;
import com.beltanix.rocket.service.AutoKillService;
import com.beltanix.rocket.util2.PrefsHelper;
import com.beltanix.rocket.util2.ServiceChecker;
import com.beltanix.rocket.util2.ToastUtil;

import java.util.ArrayList;

/**
 * 进程设置
 */
public class ProcessSettingActivity extends AppCompatActivity {

	private CheckBox showSystemBox;
	private CheckBox autoKillBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_process_setting);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("其他");

		// 显示系统进程
		showSystemBox = (CheckBox) findViewById(R.id.cb_show_system);
		// The preference defaults to true, so a fresh install shows system processes. Label and
		// checked state are set before the listener is attached, so this setup writes nothing
		// back.
		if (PrefsHelper.getBoolean(this, "show_system", true)) {
			showSystemBox.setChecked(true);
			showSystemBox.setText("显示系统进程");
		} else {
			showSystemBox.setChecked(false);
			showSystemBox.setText("不显示系统进程");
		}

		showSystemBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showSystemBox.setText("显示系统进程");
					PrefsHelper.saveBoolean(ProcessSettingActivity.this, "show_system", true);
				} else {
					showSystemBox.setText("不显示系统进程");
					PrefsHelper.saveBoolean(ProcessSettingActivity.this, "show_system", false);
				}
			}
		});

		// 锁屏清理
		autoKillBox = (CheckBox) findViewById(R.id.cb_auto_kill);
		// The checkbox shows whether the service is actually running, matched by its full class
		// name, rather than a stored preference. Because the listener is registered afterwards,
		// setting the box here neither starts nor stops the service.
		if (ServiceChecker.isServiceRunning("com.beltanix.rocket.service.AutoKillService", this)) {
			autoKillBox.setChecked(true);
			autoKillBox.setText("锁屏清理已开启");
		} else {
			autoKillBox.setChecked(false);
			autoKillBox.setText("锁屏清理已关闭");
		}

		final Intent serviceIntent = new Intent(this, AutoKillService.class);
		autoKillBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoKillBox.setText("锁屏清理已开启");
					startService(serviceIntent);
				} else {
					autoKillBox.setText("锁屏清理已关闭");
					stopService(serviceIntent);
				}
			}
		});

		// 白名单
		ListView whiteList = (ListView) findViewById(R.id.lv_white);
		final TextView noDataView = (TextView) findViewById(R.id.tv_no_data);

		final AppLockDao appLockDao = AppLockDao.getInstance(this);

		ArrayList<AppInfo> appLocks = appLockDao.getAppLocks();

		if (appLocks.isEmpty()) noDataView.setVisibility(View.VISIBLE);

		final WhiteListAdapter adapter = new WhiteListAdapter();
		adapter.setItems(appLocks);
		whiteList.setAdapter(adapter);

		// 长按从白名单移除
		whiteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {

				// The name for the toast is read from the adapter's current list before that list
				// is replaced, so the position still points at the removed app.
				appLockDao.removeApp(adapter.items.get(position).packageName);
				ToastUtil.showToast(ProcessSettingActivity.this, "已从白名单移除【" + adapter.items.get(position).appName + "】");
				// The list is queried again rather than edited in place, so the adapter matches
				// what the database holds after the removal.
				ArrayList<AppInfo> appLocks = appLockDao.getAppLocks();
				if (appLocks.isEmpty()) noDataView.setVisibility(View.VISIBLE);
				adapter.setItems(appLocks);
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		// 点击返回按钮
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapter over whitelisted AppInfo entries. Each row is a new padded TextView with the app
	 * name, and getItem returns that name rather than the AppInfo. setItems must be called before
	 * the list is attached, since getCount reads the list directly.
	 */
	class WhiteListAdapter extends BaseAdapter {

		ArrayList<AppInfo> items;

		public String getItemName(final int position) {
			return items.get(position).appName;
		}

		public void setItems(final ArrayList<AppInfo> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(final int position) {
			return getItemName(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			TextView view = new TextView(ProcessSettingActivity.this);
			view.setText(getItemName(position));
			view.setPadding(18, 18, 18, 18);
			return view;
		}
	}
}

/*
 * Main screen that shows the running app count and free versus total memory, opens the rules and
 * task manager screens, saves a color choice from the options menu, and starts or stops
 * RocketService. The stats come from TaskUtils and are read once, through refreshStats in
 * onCreate, so they do not update while the screen stays open. Both service buttons close this
 * screen after acting.
 */
package com.beltanix.rocket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.activity.taskManager.TasksManagerActivity;
import com.beltanix.rocket.service.RocketService;
import com.beltanix.rocket.util.TaskUtils;
import com.beltanix.rocket.util2.PrefsHelper;

public class MainActivity extends AppCompatActivity {

	private TextView runningNumView;
	private TextView memoInfoView;
	private TextView rulesView;

	/**
	 * 刷新运行中的进程的数目和内存状态
	 */
	private void refreshStats() {
		// 运行的进程
		int runningNum = TaskUtils.getRunningAppCount(this);
		runningNumView.setText(String.format("运行中的进程:%d个", runningNum));
		// 可用内存和总内存
		long avaiMemSize = TaskUtils.getAvailableMemory(this);
		long totalMemSize = TaskUtils.getTotalMemory(this);
		// Formatter turns the byte counts into readable sizes, shown as free/total.
		memoInfoView.setText(String.format("空闲/内存:%s/%s", Formatter.formatFileSize(this, avaiMemSize), Formatter.formatFileSize(this, totalMemSize)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		runningNumView = (TextView) findViewById(R.id.tv_running_num);
		memoInfoView = (TextView) findViewById(R.id.tv_memo_info);
		rulesView = (TextView) findViewById(R.id.tv_rules);

		rulesView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, RulesActivity.class));
			}
		});

		// Must run after the views are looked up, since refreshStats writes into them.
		refreshStats();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_colors, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each color item stores its index under the "color" key, from 0 for red through 5 for
		// yellow. Any other item only reaches the superclass call.
		switch (item.getItemId()) {
		case R.id.action_red:
			PrefsHelper.saveInt(this, "color", 0);
			break;
		case R.id.action_blue:
			PrefsHelper.saveInt(this, "color", 1);
			break;
		case R.id.action_black:
			PrefsHelper.saveInt(this, "color", 2);
			break;
		case R.id.action_violet:
			PrefsHelper.saveInt(this, "color", 3);
			break;
		case R.id.action_green:
			PrefsHelper.saveInt(this, "color", 4);
			break;
		case R.id.action_yellow:
			PrefsHelper.saveInt(this, "color", 5);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void processManager(View v) {
		startActivity(new Intent(this, TasksManagerActivity.class));
	}

	public void startRocket(View v) {
		// 先停掉服务再开启
		stopService(new Intent(this, RocketService.class));
		startService(new Intent(this, RocketService.class));
		finish();
	}

	public void stopRocket(View v) {
		stopService(new Intent(this, RocketService.class));
		finish();
	}
}

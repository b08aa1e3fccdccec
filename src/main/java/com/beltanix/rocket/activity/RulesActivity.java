/*
 * Shows the usage-rules screen from the activity_rules layout, titles its action bar and turns on
 * the up arrow, which finishes the activity when tapped.
 */
package com.beltanix.rocket.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.beltanix.rocket.R;

/**
 * 使用规则
 */
public class RulesActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rules);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("使用规则");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 点击返回按钮
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// The superclass still sees every item, home included, and its answer is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Shows the smoke background layout, fades both smoke images in from 10% to full opacity over one
 * second, and closes itself after the same second, so the screen goes away just as the fade ends.
 */
package com.beltanix.rocket.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.beltanix.rocket.R;

/**
 * 用来展示背景的活动
 */
public class BackgroundActivity extends Activity {

	private ImageView smokeTopView, smokeBottomView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backgroud);
		smokeTopView = (ImageView) findViewById(R.id.iv_smoke_top);
		smokeBottomView = (ImageView) findViewById(R.id.iv_smoke_bottom);
		// One animation object drives both images, so they fade in step.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(1000);
		smokeTopView.startAnimation(alphaAnimation);
		smokeBottomView.startAnimation(alphaAnimation);

		// 1秒后关闭
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}
}

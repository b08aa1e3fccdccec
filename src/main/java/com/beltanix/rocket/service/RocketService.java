/*
 * Shows a draggable rocket in a system overlay window. Dropping it near the bottom middle of the
 * screen flies it up, starts BackgroundActivity and frees memory. Touch handling runs on the main
 * thread and changes layoutParams directly. The launch animation and the memory clean run on
 * worker threads and pass every window update and the result toast to handler. The drag position
 * is kept in preferences under drag_left and drag_top and restored after each launch attempt, and
 * at most one launch is accepted per 15 seconds.
 */
package com.beltanix.rocket.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.util2.PrefsHelper;
import com.beltanix.rocket.util2.ToastUtil;
import com.beltanix.rocket.activity.BackgroundActivity;
import com.beltanix.rocket.database.AppLockDao;
import com.beltanix.rocket.model.AppInfo;
import com.beltanix.rocket.util.TaskUtils;

import java.util.ArrayList;

public class RocketService extends Service {
	private WindowManager windowManager;
	private View rocketView;
	private WindowManager.LayoutParams layoutParams;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The "color" preference is used as an index into this array, so it must lie in 0 to 5.
	 */
	private int[] rocketColors = { R.drawable.mmn_red,
			R.drawable.mmn_blue, R.drawable.mmn_black, R.drawable.mmn_violet,
			R.drawable.mmn_green, R.drawable.mmn_yellow };
	private ImageView rocketImage;
	/**
	 * Raw screen position of the last handled touch event, reset after each move so every move
	 * adds only the distance since the previous event.
	 */
	private int touchStartX;
	private int touchStartY;
	/**
	 * Uptime of the last accepted launch; starting at 0 lets the first drop launch once the device
	 * has been up longer than 15 seconds.
	 */
	private long lastLaunchTime = 0;
	private long memoryBefore;
	private long memoryAfter;
	private ArrayList<AppInfo> appInfos;
	private long now;

	/**
	 * Created on the main thread, so window updates and the clean's toast sent from other threads
	 * run there. For messages, arg2 picks the action: 0 moves the rocket to y = arg1, 1 restores
	 * the saved drag position.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.arg2) {
			case 0:
				layoutParams.y = msg.arg1;
				windowManager.updateViewLayout(rocketView, layoutParams);
				break;
			case 1:
				layoutParams.x = PrefsHelper.getInt(getApplicationContext(), "drag_left", 0);
				layoutParams.y = PrefsHelper.getInt(getApplicationContext(), "drag_top", 0);
				windowManager.updateViewLayout(rocketView, layoutParams);
			}
		}
	};

	private void animateLaunch() {
		new Thread() {
			public void run() {
				super.run();
				// Example with screenHeight 1920: the start is 1152, and i = 0..10 gives y = 1152,
				// 1037, 922, … 0 in 11 steps 50 ms apart, about half a second.
				int launchStartY = screenHeight * 3 / 5;
				for (int i = 0; i <= 10; i++) {
					int offsetY = launchStartY
							- (i * launchStartY / 10);
					Message msg = Message.obtain();
					msg.arg1 = offsetY;
					msg.arg2 = 0;
					handler.sendMessage(msg);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Once the rocket reaches the top it goes back to the saved drag spot, and then
				// the clean starts on its own thread.
				Message msg = Message.obtain();
				msg.arg2 = 1;
				handler.sendMessage(msg);
				cleanMemory();
			};
		}.start();
	}

	/**
	 * Sums the memory of every listed process, killing each one that is neither this app nor
	 * locked, then lists again and reports the drop. The before-sum counts every process, killed
	 * or not, and a negative difference is shown as 0.
	 */
	public void cleanMemory() {
		new Thread() {
			public void run() {
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				appInfos = TaskUtils.getProcessList(RocketService.this);
				memoryBefore = 0;
				for (AppInfo appInfo : appInfos) {
					if (!appInfo.packageName.equals(getPackageName())) {
						// One database query per process; locked packages are counted but not
						// killed.
						if (!AppLockDao.getInstance(getApplicationContext()).isLocked(appInfo.packageName)) {
							am.killBackgroundProcesses(appInfo.packageName);
						}
					}
					memoryBefore += appInfo.memorySize;// 回收之前已使用内存
				}
				appInfos = TaskUtils.getProcessList(RocketService.this);
				memoryAfter = 0;
				for (AppInfo appInfo : appInfos) {
					memoryAfter += appInfo.memorySize;// 回收后已使用内存
				}
				long memorySize = memoryBefore - memoryAfter;
				memorySize = memorySize < 0 ? 0 : memorySize;
				final long cleanedSize = memorySize;
				// The toast is shown on the main thread, so this thread ends here.
				handler.post(new Runnable() {
					public void run() {
						ToastUtil.showToast(getApplicationContext(), String.format("共清理了%s的空间", 
								Formatter.formatFileSize(getApplicationContext(), cleanedSize)));
					}
				});
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Screen size is read once here and used for drag clamping and the launch-zone test.
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();

		rocketView = View.inflate(this, R.layout.rocket, null);
		rocketImage = (ImageView) rocketView.findViewById(R.id.iv_rocket);
		rocketImage.setBackgroundResource(rocketColors[
				PrefsHelper.getInt(RocketService.this, "color", 0)]);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;// 显示添加在窗体上面。
		layoutParams.setTitle("Toast");
		// Not focusable, so key input still goes to the app behind; the screen stays on while the
		// overlay is shown.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// With this gravity x and y are offsets from the top-left corner, which the clamping and
		// zone tests rely on.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗显示的停靠位置为左侧置顶

		rocketView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartX = (int) event.getRawX();
					touchStartY = (int) event.getRawY();
					break;
				// Example: x is 100, and the finger moves from raw x 300 to 320, so x becomes 120
				// and the start is reset to 320.
				case MotionEvent.ACTION_MOVE:
					int touchRawX = (int) event.getRawX();
					int touchRawY = (int) event.getRawY();
					int offsetX = touchRawX - touchStartX;
					int offsetY = touchRawY - touchStartY;
					layoutParams.x = layoutParams.x + offsetX;
					layoutParams.y = layoutParams.y + offsetY;

					if (layoutParams.x < 0) {
						layoutParams.x = 0;
					}
					// Clamps the window inside the screen, and at the bottom it also keeps a
					// 35-pixel margin.
					if (layoutParams.x > screenWidth - rocketView.getWidth()) {
						layoutParams.x = screenWidth - rocketView.getWidth();
					}
					if (layoutParams.y < 0) {
						layoutParams.y = 0;
					}
					if (layoutParams.y > screenHeight - rocketView.getHeight() - 35) {
						layoutParams.y = screenHeight - rocketView.getHeight() - 35;
					}
					windowManager.updateViewLayout(rocketView, layoutParams);
					touchStartX = (int) event.getRawX();
					touchStartY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// Example with a 1080×1920 screen: the image centre must lie strictly between
					// 360 and 720, and y must be above 1152.
					int imageCenterX = layoutParams.x + rocketImage.getWidth() / 2;
					if (imageCenterX > screenWidth / 3
							&& imageCenterX < screenWidth * 2 / 3
							&& layoutParams.y > screenHeight * 3 / 5) {
						now = SystemClock.uptimeMillis();
						// Centres x so the flight goes straight up; the activity starts at once
						// while the animation runs.
						if (now - lastLaunchTime > 15 * 1000) {
							layoutParams.x = screenWidth / 2 - rocketImage.getWidth() / 2;
							animateLaunch();
							
							Intent intent = new Intent(getApplicationContext(), BackgroundActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
							
							lastLaunchTime = now;
						}else{
							ToastUtil.showToast(RocketService.this, "阁下~请稍后再清理哦~>.<~");
							Message msg = Message.obtain();
							msg.arg2 = 1;
							handler.sendMessage(msg);
						}
					}else{
						// A drop outside the zone becomes the new home that launches and refusals
						// return to.
						PrefsHelper.saveInt(getApplicationContext(), "drag_left", layoutParams.x);
						PrefsHelper.saveInt(getApplicationContext(), "drag_top", layoutParams.y);
					}
					break;
				}
				// Consuming every event keeps the move and up events coming after the down.
				return true;
			}
		});

		windowManager.addView(rocketView, layoutParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the overlay so the window does not outlive the service.
		if (windowManager != null && rocketView != null) {
			windowManager.removeView(rocketView);
		}
	}
}

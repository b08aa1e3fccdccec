/*
 * Shows a toast whose view is a centered white-text label on a rounded, semi-transparent rectangle
 * with a random background color.
 */
package com.beltanix.rocket.util2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class ToastUtil {
	private static int dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the cast rounds to nearest: 28 dp at density 2.0 gives 56.5, which the
		// cast truncates to 56.
		return (int) (0.5F + dp * displayMetrics.density);
	}
	public static void showToast(Context context, String msg) {
		Toast toast = new Toast(context);
		TextView view = new TextView(context);
		view.setPadding(16, 16, 16, 16);
		view.setText(msg);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setCornerRadius(dpToPx(context, 28));
		Random random = new Random();
		// Each color channel falls between 30 and 230, and alpha is 180 of 255.
		gradientDrawable.setColor(Color.argb(180, random.nextInt(201) + 30, random.nextInt(201) + 30, random.nextInt(201) + 30));
		view.setBackgroundDrawable(gradientDrawable);
		toast.setView(view);
		toast.show();
	}
}

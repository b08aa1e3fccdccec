/*
 * Robolectric tests of the home screen: the running-process count and memory line, the colour menu
 * saved to preferences and read by RocketService, the rules link, and the buttons that start and
 * stop RocketService. Each test builds MainActivity through setup, reads the intents it recorded
 * instead of letting them launch, and then builds the target activity or service itself from that
 * intent.
 */
package com.beltanix.rocket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.TextView;

import com.beltanix.rocket.R;
import com.beltanix.rocket.TestSupport;
import com.beltanix.rocket.service.RocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void homeShowsRunningCountAndMemory() throws Exception {
        // The single host process started here is what the expected count of 1 rests on.
        startAppProcess("com.example.notes");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 500 000 000 bytes free is what the expected text shows as 500 MB.
        memoryInfo.availMem = 500000000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("运行中的进程:1个", ((TextView) activity.findViewById(R.id.tv_running_num)).getText().toString());
        // The total comes from the host's first /proc/meminfo line, MemTotal in kB, times 1024, so
        // the expectation follows whatever machine runs the test; e.g. 16384000 kB becomes
        // 16777216000 bytes.
        String memTotalLine = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        long total = Long.parseLong(memTotalLine.replaceAll("[^0-9]", "")) * 1024;
        assertEquals("空闲/内存:500 MB/" + Formatter.formatFileSize(app, total),
                ((TextView) activity.findViewById(R.id.tv_memo_info)).getText().toString());
    }

    @Test
    public void chosenColourIsStoredAndPaintsTheRocket() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The violet menu item is expected to store colour index 3 under the config key color.
        shadowOf(activity).clickMenuItem(R.id.action_violet);

        assertEquals(3, app.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("color", -1));
        // A service created afterwards reads the stored colour and is expected to paint its rocket
        // with mmn_violet.
        Robolectric.buildService(RocketService.class).create();
        assertEquals(R.drawable.mmn_violet, shadowOf(rocketInWindow().getBackground()).getCreatedFromResId());
    }

    @Test
    public void rulesTextOpensTheRules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tv_rules).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), started.getComponent().getClassName());
        RulesActivity rules = Robolectric.buildActivity(RulesActivity.class, started).setup().get();
        assertEquals("使用规则", rules.getSupportActionBar().getTitle());
        // isShown needs the view and all its parents visible, so a text containing 15秒 must really
        // appear on the rules screen.
        assertTrue(findByText(rules.getWindow().getDecorView(), "15秒").isShown());
        // The home item goes through onOptionsItemSelected, which must finish the rules screen.
        shadowOf(rules).clickMenuItem(android.R.id.home);
        assertTrue(rules.isFinishing());
    }

    @Test
    public void startRocketStartsTheServiceWhoseRocketShowsAndClosesHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        findByText(activity.getWindow().getDecorView(), "启动火箭").performClick();

        // One click must both hand RocketService to startService and finish the home screen.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RocketService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Robolectric.buildService(RocketService.class, started).create();
        assertNotNull(rocketInWindow().getBackground());
    }

    @Test
    public void stopRocketStopsTheServiceAndRemovesTheRocket() {
        // The service is created first so a rocket is in the window; destroy is called by hand
        // because a recorded stop intent runs none of the service's teardown.
        ServiceController<RocketService> service = Robolectric.buildService(RocketService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        findByText(activity.getWindow().getDecorView(), "关闭火箭").performClick();

        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(RocketService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        service.destroy();
        // rocketInWindow finding nothing shows the destroyed service took its view out of the
        // window manager.
        assertNull(rocketInWindow());
    }
}

/*
 * Stand-in for the device: Robolectric's ActivityManager answers getProcessMemoryInfo with null,
 * where a device reports each process's memory. This shadow reads the figure from the host's
 * /proc instead and keeps every other answer of Robolectric's ShadowActivityManager.
 * Registered for all runs in src/test/resources/robolectric.properties.
 */
package com.beltanix.rocket.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {

    /**
     * One MemoryInfo per pid, its private dirty memory in kB from /proc/<pid>/smaps_rollup; a pid
     * that can't be read gives 0.
     */
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only otherPrivateDirty is filled, with the host's whole-process Private_Dirty,
            // whereas Android splits private dirty memory across the Dalvik, native and other
            // fields.
            infos[i].otherPrivateDirty = readPrivateDirtyKb(pids[i]);
        }
        return infos;
    }

    private static int readPrivateDirtyKb(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/smaps_rollup"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Private_Dirty:")) {
                    return Integer.parseInt(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // Gone or unreadable: counts as 0.
        }
        return 0;
    }
}

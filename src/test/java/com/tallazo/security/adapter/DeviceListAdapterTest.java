/*
 * Checks DeviceListAdapter's search over the device list held in AppState. For each Hangul initial
 * consonant, it builds the first and last syllable of that consonant's block and expects a search
 * for the consonant to find exactly those two. It then replaces the devices and checks three
 * things: punctuation matches literally, a device is found by its local address, and an empty
 * query shows all devices.
 */
package com.tallazo.security.adapter;

import static org.junit.Assert.assertEquals;

import com.tallazo.security.device.DeviceInfo;
import com.tallazo.security.storage.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
    /**
     * The 19 Hangul initial consonants in Unicode order, so the consonant at index k leads
     * syllable block k.
     */
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    /**
     * The search: each initial consonant finds every syllable that starts with it (first and last
     * of its block) and none of the next block; other characters match as typed, regex signs
     * included; a device is also found by the address shown under its name.
     */
    @Test
    public void initialConsonantSearch() {
        List<DeviceInfo> devices = new ArrayList<>();
        for (int k = 0; k < INITIALS.length(); k++) {
            for (int offset : new int[] {0, 587}) {
                DeviceInfo d = new DeviceInfo();
                d.serverIndex = k + "-" + offset;
                // Hangul syllables start at U+AC00 and each initial consonant spans 588 syllables,
                // so offsets 0 and 587 are the first and last of block k; for k = 0 that is U+AC00
                // and U+AE4B.
                d.deviceName = "x" + (char) (0xAC00 + k * 588 + offset);
                devices.add(d);
            }
        }
        AppState.setDevices(devices);
        DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication());
        for (int k = 0; k < INITIALS.length(); k++) {
            adapter.filterByKoreanInitials(String.valueOf(INITIALS.charAt(k)));
            // Exactly two hits means both edges of the block match and neither neighbouring block
            // leaks in.
            assertEquals("initial " + INITIALS.charAt(k), 2, adapter.getItemCount());
        }

        DeviceInfo dotted = new DeviceInfo(), plain = new DeviceInfo(), local = new DeviceInfo();
        dotted.serverIndex = "a";
        dotted.deviceName = "Cam (1).main";
        plain.serverIndex = "b";
        plain.deviceName = "Cam 1xmain";
        local.serverIndex = "c";
        local.deviceName = "Gate";
        local.cloudRegistered = false;
        local.localIp = "10.1.2.3";
        AppState.setDevices(new ArrayList<>(Arrays.asList(dotted, plain, local)));
        // The adapter reads again the list just set in AppState before the next searches.
        adapter.reloadDevices();
        // "(1)." holds regex signs; only "Cam (1).main" contains it as typed.
        adapter.filterByKoreanInitials("(1).");
        assertEquals(1, adapter.getItemCount());
        // Read as a regex, "." would match the "x" in "Cam 1xmain"; zero hits shows the query is
        // matched literally.
        adapter.filterByKoreanInitials("1.m");
        assertEquals(0, adapter.getItemCount());
        // "Gate" has no digits in its name; it is found through the localIp of a device marked not
        // cloud-registered.
        adapter.filterByKoreanInitials("10.1.2");
        assertEquals(1, adapter.getItemCount());
        adapter.filterByKoreanInitials("");
        assertEquals(3, adapter.getItemCount());
    }
}

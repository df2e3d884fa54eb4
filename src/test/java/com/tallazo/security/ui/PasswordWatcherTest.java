/*
 * Checks PasswordWatcher, which rates the password field on a 0 to 5 scale and compares it with
 * the confirmation field. The watcher is built on two plain EditTexts. It reacts to their text
 * changes, marking a field selected when that field fails, as the matching test shows without
 * calling it directly.
 */
package com.tallazo.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordWatcherTest {
    private final EditText password = new EditText(RuntimeEnvironment.getApplication());
    private final EditText confirm = new EditText(RuntimeEnvironment.getApplication());
    private final PasswordWatcher watcher = new PasswordWatcher(password, confirm);

    /**
     * Sets the text first, so the watcher rates the current field content against the four
     * required classes.
     */
    private int strength(String text, boolean mixed, boolean upper, boolean digits, boolean symbol) {
        password.setText(text);
        return watcher.getPasswordStrength(mixed, upper, digits, symbol);
    }

    @Test
    public void strengthFollowsLengthThenRequirementsThenClasses() {
        // Empty gives 0, four characters 1 and 33 characters 2, whatever their classes, because
        // length is checked first.
        assertEquals(0, strength("", false, false, false, false));
        assertEquals(1, strength("Ab1!", false, false, false, false));
        assertEquals(2, strength("Abcd1234Abcd1234Abcd1234Abcd12345", false, false, false, false));
        // From eight characters the classes count: lowercase only gives 3, with digits 4, with an
        // uppercase letter 5.
        assertEquals(3, strength("abcdefgh", false, false, false, false));
        assertEquals(4, strength("abcd1234", false, false, false, false));
        assertEquals(5, strength("Abcd1234", false, false, false, false));
        // Any required class that is missing caps the rating at 3: mixed letters, uppercase,
        // digits and a symbol, in turn.
        assertEquals(3, strength("12345678!", true, false, false, false));
        assertEquals(3, strength("abcd1234", false, true, false, false));
        assertEquals(3, strength("abcd!efg", false, false, true, false));
        assertEquals(3, strength("Abcd1234", false, false, false, true));
        // In super-user mode a single letter rates 5 despite length and requirements; empty text
        // still rates 0.
        DebugTools.superUserMode = true;
        assertEquals(5, strength("a", true, true, true, true));
        assertEquals(0, strength("", true, true, true, true));
    }

    @Test
    public void confirmMatchesOnlyWhenEqualAndNotEmpty() {
        // Two empty fields do not match.
        assertFalse(watcher.isMatching());
        password.setText("abcd1234");
        confirm.setText("abcd123");
        assertFalse(watcher.isMatching());
        // A mismatch marks the confirmation field selected, and a match clears it.
        assertTrue(confirm.isSelected());
        confirm.setText("abcd1234");
        assertTrue(watcher.isMatching());
        assertFalse(confirm.isSelected());
        // A three-character password marks the password field itself selected.
        password.setText("abc");
        assertTrue(password.isSelected());
    }
}

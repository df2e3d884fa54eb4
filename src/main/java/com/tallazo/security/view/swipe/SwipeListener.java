/*
 * Receives adapter positions for item moves and swipes from SwipeCallback.
 */
package com.tallazo.security.view.swipe;

public interface SwipeListener {
    boolean onMove(int from, int to);
    void onSwiped(int position);
}

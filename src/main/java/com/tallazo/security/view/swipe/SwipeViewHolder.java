/*
 * View holders implement this to hear when SwipeCallback gestures start and end.
 */
package com.tallazo.security.view.swipe;

public interface SwipeViewHolder {
    void onSelected();
    void onCleared();
}

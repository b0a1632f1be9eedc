/*
 * Defines the integer state codes a Player sends and the callback that receives them, with two
 * extra values whose meaning depends on the state.
 */
package com.galravo.backup.utils.mediaplayer;

public interface OnMediaStateChangedListener {
    int NONE = 0;
    int PLAYING = 1;
    int PAUSED = 2;
    int READY_FOR_PLAY = 3;
    int RELEASED = 4;
    int COMPLETED = 5;
    int SIZE_CHANGED = 6;
    int PREPARED = 7;
    int BUFFER_UPDATED = 8;
    int STARTED = 9;
    int ERROR = 10;

    void OnMediaStateChanged(int state, Object obj1, Object obj2);
}

/*
 * Lists the states a server operation can be in, each tied to a drawable id used as a video
 * marker: COMPLETE shows a play icon, FAILED an x, and every other state a wait icon.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.R;

public enum ServerOperationStatus{
    NOT_STARTED(R.drawable.ico_wait),
    BUSY(R.drawable.ico_wait),
    COMPLETE(R.drawable.ico_play),
    RESERVED_0(R.drawable.ico_wait),
    RESERVED_1(R.drawable.ico_wait),
    FAILED(R.drawable.ico_x),
    CANCELED(R.drawable.ico_wait),
    RETRY(R.drawable.ico_wait);

    public final int videoMarkerResourceId;


    ServerOperationStatus(int videoMarkerResourceId) {
        this.videoMarkerResourceId = videoMarkerResourceId;
    }
}

/*
 * Parses a snapshot-list XML response. The inherited response loop hands each event inside the
 * response element to parse, which tracks whether it is inside a snapshots element. There it
 * either stores an empty-list message keyed per SnapShot.Type or builds a SnapShot from the
 * parser.
 */
package com.galravo.backup.AppData.SnapShot;

import com.galravo.backup.AppData.BackupLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SnapShotList extends SnapShotResponse {
    public static final String TAG_SNAPSHOTS = "snapshots";
    public static final String EMPTY_SNAPSHOT_MESSAGE_ = "empty_snapshot_msg_";

    private Vector<SnapShot> mSnapshots = new Vector<SnapShot>();
    private boolean isInsideSnapshots = false;
    HashMap<String, String> empty_messages = new HashMap<String, String>();

    /**
     * Parsing runs in the constructor body, after the field initializers, so the vector and map
     * already exist when parse is called back.
     */
    public SnapShotList(String data) {
        parseSnapShotResponse(data);
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        if (eventType == XmlPullParser.START_TAG && TAG_SNAPSHOTS.equals(parser.getName()))
            isInsideSnapshots = true;
        else if (eventType == XmlPullParser.END_TAG && TAG_SNAPSHOTS.equals(parser.getName()))
            isInsideSnapshots = false;
        if (isInsideSnapshots && parseEmptyMessageTag(parser, parser.getName()))
            eventType = parser.getEventType();
        else if (isInsideSnapshots && "snapshot".equals(parser.getName())) {
            // A snapshot that fails to build is logged and skipped, and the rest of the list still
            // parses.
            try {
                mSnapshots.add(new SnapShot(parser));
            } catch (Exception op) {
                BackupLog.log(Level.WARNING, "Unable to parse snapshot" + op);
            }
        }
    }

    private boolean parseEmptyMessageTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        if (tag != null && tag.startsWith(EMPTY_SNAPSHOT_MESSAGE_)) {
            for (SnapShot.Type type : SnapShot.Type.values()) {
                // Only a suffix equal to some type's ordinal matches: ordinal 0 needs exactly
                // "empty_snapshot_msg_0", and any other suffix returns false.
                if (tag.equals(EMPTY_SNAPSHOT_MESSAGE_ + type.ordinal())) {
                    empty_messages.put(EMPTY_SNAPSHOT_MESSAGE_ + type.ordinal(), parser.nextText());
                    return true;
                }
            }
        }
        return false;
    }

    public Vector<SnapShot> getSnapshots() {
        return mSnapshots;
    }

    /**
     * Returns null when the response carried no message for that type.
     */
    public String getEmptySnapshotMessage(SnapShot.Type type) {
        return empty_messages.get(EMPTY_SNAPSHOT_MESSAGE_ + type.ordinal());
    }
}

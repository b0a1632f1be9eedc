/*
 * Reads a status-bearing XML response from a string and delegates everything else inside its
 * response element to the subclass. parseSnapShotResponse walks pull-parser events and consumes
 * the status and statusmsg children itself. It passes every other event inside the response
 * element to parse, and a subclass calls it from its own constructor. Any exception, including a
 * malformed document, ends parsing with status FAILED.
 */
package com.galravo.backup.AppData.SnapShot;

import com.galravo.backup.AppData.BackupLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SnapShotResponse {
    public static final String TAG_RESPONSE = "response";
    public static final String TAG_STATUS = "status";
    public static final String TAG_STATUS_MSG = "statusmsg";
    private Status mStatus = null;
    private String mStatusMessage = null;

    protected SnapShotResponse() {
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * The loop stops at the response end tag or the end of the document. The response start tag is
     * not passed to parse because the flag is set only after the parse call.
     */
    protected void parseSnapShotResponse(String data) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(data));

            int eventType = parser.getEventType();
            boolean isInsideResponse = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(TAG_RESPONSE)) {
                    break;
                }

                if (isInsideResponse) {
                    if (eventType == XmlPullParser.START_TAG && TAG_STATUS.equals(parser.getName())) {
                        // The status text is an ordinal: "0" gives SUCCESS and "1" gives FAILED.
                        // Any other number throws, and the catch below sets FAILED.
                        mStatus = Status.values()[Integer.parseInt(parser.nextText())];
                        // nextText leaves the parser on the element's end tag, and continue skips
                        // parser.next, so that end tag is still handled on the next pass.
                        eventType = parser.getEventType();
                        continue;
                    } else if (eventType == XmlPullParser.START_TAG && TAG_STATUS_MSG.equals(parser.getName())) {
                        mStatusMessage = parser.nextText();
                        eventType = parser.getEventType();
                        continue;
                    }
                }

                if (isInsideResponse) {
                    parse(parser);
                }

                if (eventType == XmlPullParser.START_TAG && parser.getName().equals(TAG_RESPONSE))
                    isInsideResponse = true;
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(TAG_RESPONSE))
                    isInsideResponse = false;

                eventType = parser.next();
            }

        } catch (Exception ex) {
            BackupLog.log(Level.WARNING, "Unable to parse SnapShot response", ex);
            // The status becomes FAILED here even if SUCCESS was already read.
            mStatus = Status.FAILED;
        }
    }

    protected abstract void parse(XmlPullParser parser) throws XmlPullParserException, IOException;

    public static enum Status {
        SUCCESS, FAILED;
    }
}

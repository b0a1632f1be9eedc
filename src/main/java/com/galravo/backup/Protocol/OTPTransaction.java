/*
 * Sends the registration command (cmdID 1) with the mobile number and device details to
 * mobile/command.ashx, then parses the XML reply into a status bitmask and a message.
 * parseResponse walks the XML with a pull parser and a small nesting state. A top-level STATUS
 * replaces the mask, while STATUS id attributes inside provision/statuses are OR-ed into it.
 * isFailed and getStatus only reflect the server after postProcessingConnection has run.
 */
package com.galravo.backup.Protocol;

import android.util.Xml;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public class OTPTransaction extends AbstractTransaction {

    private String mMobile;
    /**
     * Starts as UNDEFNED's bit, so isFailed stays true until a response sets REGISTRED or
     * SHOW_AGREEMENT.
     */
    private int mStatus = ResponceState.UNDEFNED.bitWise;
    private String mMessage;

    public OTPTransaction(String mobile, IConnection _iConnection) {
        super("mobile/command.ashx", _iConnection);
        mMobile = mobile;
    }

    public boolean isFailed() {
        // Success needs only one of the two bits; any other bits set alongside them are ignored
        // here.
        return ((mStatus & (ResponceState.REGISTRED.bitWise | ResponceState.SHOW_AGREEMENT.bitWise)) == 0);
    }

    public int getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage == null ? "" : mMessage.trim();
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conWrapper) {
        super.prepareHeadersAndData(conWrapper);
        conWrapper.setQueryProperty("cmdID", "1");
        conWrapper.setQueryProperty("ver", GProp.APPLICATION_VERSION_NAME);
        conWrapper.setQueryProperty("firstTry", GProp.appProperties.isFirstTry ? "1" : "0");
        conWrapper.setQueryProperty("firmware", GProp.DEVICE_FINGERPRINT);
        conWrapper.setQueryProperty("lang", GProp.appProperties.language.getName());
        conWrapper.setQueryProperty("mobile", mMobile);
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper conWrapper) throws Exception {

        // The buffer is decoded as UTF-8 once for the log, and the same bytes are parsed again
        // below.
        BackupLog.log(Level.INFO, "Server respond with:\n" + new String(conWrapper.getInputBuffer(), "UTF-8"));

        try {
            parseResponse(new ByteArrayInputStream(conWrapper.getInputBuffer()));
        } catch (Exception ex) {
            // Any parse error collapses the status to FINAL_ERROR alone, dropping bits gathered
            // before the failure.
            mStatus =  ResponceState.FINAL_ERROR.bitWise;
        }
    }

    public void parseResponse(ByteArrayInputStream theInputStream) throws Exception{

        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(theInputStream, "UTF-8");
        int parseEvent = parser.getEventType();

        // 0 - outside, 1 - inside RESPONSE, 2 - inside provision, 3 - inside provision/statuses
        int state = 0;

        while (parseEvent != XmlPullParser.END_DOCUMENT) {
            switch (parseEvent) {
                case XmlPullParser.START_TAG:
                    // Tag names are compared case-insensitively. A provision tag sets state 2 even
                    // outside RESPONSE, but statuses only moves to state 3 when already inside
                    // provision.
                    if ("RESPONSE".equalsIgnoreCase(parser.getName())) {
                        state = 1;
                    } else if ("provision".equalsIgnoreCase(parser.getName())) {
                        state = 2;
                    }
                    if (state == 2 && "statuses".equalsIgnoreCase(parser.getName())) {
                        state = 3;
                    }

                    if (state == 1) {
                        if (parser.getName().equalsIgnoreCase("STATUS")) {
                            // Non-numeric STATUS text falls back to FINAL_ERROR's value, and this
                            // assignment overwrites any bits collected earlier.
                            mStatus = Utils.toInt(parser.nextText(), ResponceState.FINAL_ERROR.bitWise);
                        } else if (parser.getName().equalsIgnoreCase("MSG")) {
                            mMessage = parser.nextText();
                        }
                    } else if (state == 3) {
                        if (parser.getName().equalsIgnoreCase("STATUS")) {
                            for (int idx = 0; idx < parser.getAttributeCount(); idx++) {
                                if ("id".equalsIgnoreCase(parser.getAttributeName(idx))) {

                                    // Each status id adds its bits, so ids 2 and 4 give a mask of
                                    // 6. An id that cannot be parsed ORs in FINAL_ERROR.
                                    mStatus |= Utils.toInt(parser.getAttributeValue(idx), ResponceState.FINAL_ERROR.bitWise);
                                }
                            }
                        } else if (parser.getName().equalsIgnoreCase("MSG")) {
                            mMessage = parser.nextText();
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if ("RESPONSE".equalsIgnoreCase(parser.getName())) {
                        state = 0;
                    } else if ("provision".equalsIgnoreCase(parser.getName())) {
                        state = 1;
                    } else if ("statuses".equalsIgnoreCase(parser.getName())) {
                        // When statuses closes, an IS_FIRST_TRY bit drops the sync data and is
                        // then cleared, so callers never see it. If the mask is zero at that
                        // point, it becomes REGISTRED.
                        if ((mStatus & ResponceState.IS_FIRST_TRY.bitWise) == ResponceState.IS_FIRST_TRY.bitWise) {
                            GProp.dropSyncData(true);
                            mStatus &= ~ResponceState.IS_FIRST_TRY.bitWise;
                        }
                        if (mStatus == 0) {
                            mStatus = ResponceState.REGISTRED.bitWise;
                        }
                        state = 2;
                    }
                    break;
            }
            parseEvent = parser.next();
        }
    }
}

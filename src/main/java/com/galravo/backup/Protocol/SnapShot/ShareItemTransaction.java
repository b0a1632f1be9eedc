/*
 * Asks mobile/createshare.aspx to create a share for chosen items of a snapshot and reads back the
 * share's link, message and subject. The base class receives the snapshot id and the grouped
 * items. prepareHeadersAndData sends the snapshot id and the inherited id list, and
 * postProcessingConnection parses the raw response text through the inner parser. The three
 * getters and getSnapShotResponse return null until that parse has run.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShareItemTransaction extends AbstractItemTransaction<ShareItemTransaction> {

    private ShareSnapShotParser mShareItemParser = null;

    public ShareItemTransaction(AbstractSnapTransaction.ISnapConnection<ShareItemTransaction> iConnection, String snapShotId, TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> items) {
        super("mobile/createshare.aspx",iConnection, snapShotId, items);
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper connectionWrapper) {
        super.prepareHeadersAndData(connectionWrapper);
        connectionWrapper.setQueryProperty("snapshotid", mSnapShotId);
        connectionWrapper.setQueryProperty("ids", mItemsIdList);
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper connectionWrapper) throws Exception {
        // A new parser replaces any earlier one, so running this again drops the previous link,
        // message and subject.
        mShareItemParser = new ShareSnapShotParser(getRawResponceString());
    }

    public String getLink(){
        if(mShareItemParser ==null)
            return null;
        return mShareItemParser.getLink();
    }

    public String getMessage(){
        if(mShareItemParser ==null)
            return null;
        return mShareItemParser.getMessage();
    }

    public String getSubject(){
        if(mShareItemParser ==null)
            return null;
        return mShareItemParser.getSubject();
    }

    /**
     * Collects the text of link, message and subject elements and ignores any other element. Each
     * call to parse looks only at the parser's current event, so it acts once per start tag. If a
     * tag appears twice, the later text wins.
     */
    private class ShareSnapShotParser extends SnapShotResponse{

        public static final String TAG_LINK = "link";
        public static final String TAG_MESSAGE = "message";
        public static final String TAG_SUBJECT = "subject";

        private String mLink = null;
        private String mMessage = null;
        private String mSubject = null;

        /**
         * Parsing runs inside the constructor through the inherited parseSnapShotResponse, so the
         * fields are filled as soon as the object exists.
         */
        private ShareSnapShotParser(String data) {
            parseSnapShotResponse(data);
        }

        private String getLink() {
            return mLink;
        }

        private String getMessage() {
            return mMessage;
        }

        public String getSubject() {
            return mSubject;
        }

        @Override
        protected void parse(XmlPullParser parser) throws XmlPullParserException,IOException {
            int eventType = parser.getEventType();
            if(eventType == XmlPullParser.START_TAG && TAG_LINK.equals(parser.getName())){
                // nextText reads the element's text and leaves the parser on its end tag.
                mLink = parser.nextText();
            }else if(eventType == XmlPullParser.START_TAG && TAG_MESSAGE.equals(parser.getName())){
                mMessage = parser.nextText();
            }else if(eventType == XmlPullParser.START_TAG && TAG_SUBJECT.equals(parser.getName())){
                mSubject = parser.nextText();
            }
        }

    }

    @Override
    protected SnapShotResponse getSnapShotResponse() {
        return mShareItemParser;
    }

}

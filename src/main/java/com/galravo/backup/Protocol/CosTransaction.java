/*
 * Carries the class-of-service command to mobile/command.ashx. GET_COS_LIST fetches the available
 * CoS entries, and the two sign states subscribe to mSelectedCos. The caller sets the state, and
 * the selected CoS when signing, before connecting. prepareHeadersAndData adds the query
 * parameters for the state, postProcessingConnection parses the raw XML reply by state, and the
 * results are read back through the getters.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.io.StringReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CosTransaction extends AbstractTransaction {
	private static final String COS_LIST = "cos_list";
	private static final String SET_COS = "SETCOS";

	private Vector<CoS> mCosList;
	private String mAgreementText = "";
	private boolean mIsToShowAgreement = false;
	private boolean mServerStatusSuccess = false;
	private CoS mSelectedCos = null;

    public enum CommandState {
        /**
         * Both sign states send command id "6"; they differ only by the extra subscribe parameter.
         */
        GET_COS_LIST("5"), SIGN_FOR_COS("6"), SIGN_FOR_COS_AND_AGREE("6");
        public final String commandID;
        CommandState(String commandID) {
            this.commandID = commandID;
        }
    }

    private CommandState mCurrentState = CommandState.GET_COS_LIST;

    public CosTransaction(AbstractTransaction.IConnection connInterface) {
        super("mobile/command.ashx", connInterface, 2, true);
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper connection) {
        super.prepareHeadersAndData(connection);
        // Reset before each request so the flag reflects only the latest reply.
        mIsToShowAgreement = false;
        connection.setQueryProperty("cmdID", mCurrentState.commandID);
        connection.setQueryProperty("lang", GProp.appProperties.language.getName());
        switch (mCurrentState) {
            // SIGN_FOR_COS_AND_AGREE falls through: it adds subscribe=1 and then also cosid. Both
            // sign states call getId on mSelectedCos, so it must be set beforehand.
            case SIGN_FOR_COS_AND_AGREE:
                connection.setQueryProperty("subscribe", "1");
            case SIGN_FOR_COS:
                connection.setQueryProperty("cosid", mSelectedCos.getId());
        }
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper httpUrlConnectionWrapper) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(getRawResponceString()));
        // GET_COS_LIST fills the CoS list, and both sign states parse the SETCOS reply.
        switch (mCurrentState) {
            case GET_COS_LIST:
                parseCosList(parser);
                break;
            case SIGN_FOR_COS_AND_AGREE:
            case SIGN_FOR_COS:
                parseSetCosResponce(parser);
                break;
        }
    }

	/**
	 * Only "cos" elements inside a cos_list element are deserialized. The list is replaced on
	 * every call and stays empty when the reply has none.
	 */
	private void parseCosList(XmlPullParser a_Parser) throws Exception {
		boolean bIsCosList = false;
		mCosList = new Vector<CoS>();
		int eventType = a_Parser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT) {
		  if(eventType == XmlPullParser.START_TAG) {
		    if(a_Parser.getName().equals(COS_LIST)) bIsCosList = true;
		    else if(bIsCosList) {
		      if(a_Parser.getName().equals("cos"))
		    	mCosList.add(CoS.XDeSerialize(a_Parser));
		    }	
		  }
		  if((eventType == XmlPullParser.END_TAG)&&(a_Parser.getName().equals(COS_LIST))) bIsCosList = false;
		  eventType = a_Parser.next();
		}
	}

    /**
     * "cos" is read only inside SETCOS, while agreement, status and freespace are read wherever
     * they appear. Status is a success only when its text is exactly "1". A non-numeric freespace
     * makes Long.parseLong throw NumberFormatException, which leaves postProcessingConnection.
     */
    private void parseSetCosResponce(XmlPullParser a_Parser) throws Exception {
    	boolean bIsSetCos = false;
    	int eventType = a_Parser.getEventType();
    	while (eventType != XmlPullParser.END_DOCUMENT) {
    	  if (eventType == XmlPullParser.START_TAG) {
    	    if (a_Parser.getName().equals(SET_COS)) bIsSetCos = true;
    	    else if (bIsSetCos && a_Parser.getName().equals("cos")) mSelectedCos = CoS.XDeSerialize(a_Parser);
    	    else if (a_Parser.getName().equals("agreement")) {
    	      mAgreementText = a_Parser.nextText();
    	      // The agreement is shown only when its text is non-empty.
    	      mIsToShowAgreement = (mAgreementText != null) && (!mAgreementText.equals(""));
    	    }
    	    else if (a_Parser.getName().equals("status"))
    	      mServerStatusSuccess = a_Parser.nextText().equals("1");
    	    else if (a_Parser.getName().equals("freespace"))
    	      GProp.appProperties.setServerFreeSpace(Long.parseLong(a_Parser.nextText()));
    	  }
    	  if ((eventType == XmlPullParser.END_TAG) && (a_Parser.getName().equals(SET_COS))) bIsSetCos = false;
    	  eventType = a_Parser.next();
    	}
    }

	public void setCurrentState(CommandState a_State) {
    	mCurrentState = a_State;
    }
    
    public CommandState getCurrentState() {
    	return mCurrentState;
    }
	
	public String getAgreementText() {
		return mAgreementText;
	}
	
	public boolean isToShowAgreement() {
		return mIsToShowAgreement;
	}
	
	public CoS getSelectedCos() {
		return mSelectedCos;
	}
	
	public void setSelectedCos(CoS a_SelectedCos) {
		mSelectedCos = a_SelectedCos;
	}

	public  Vector<CoS> getCosList() {
		return mCosList;
	}

	public boolean isServerStatusSuccess() {
		return mServerStatusSuccess;
	}

}

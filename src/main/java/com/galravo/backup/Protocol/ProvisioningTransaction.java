/*
 * Runs the provisioning command against the server and applies its XML answer to global app state.
 * prepareHeadersAndData builds the request from stored keys, OTP credentials, language and the
 * subscribe and email options. postProcessingConnection rejects an empty body, hands the body to
 * parseXmlProvision, then reacts to the combined status bits and persists properties. Parsing
 * writes straight into GProp and into the provisioning object passed to the constructor, so keys,
 * free space, MSISDN and ignored account types outlive the transaction. Set isToSubscribe and the
 * regulation email before connecting, since they are read only while the request is built.
 */
package com.galravo.backup.Protocol;

import android.text.TextUtils;
import android.util.Xml;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppData.LastSyncData;
import com.galravo.backup.AppData.RegulationObj;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.network.RetransmitException;
import com.galravo.backup.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public class ProvisioningTransaction extends AbstractTransaction {
	/**
	 * Bit set of every status the server reported, OR-ed together. parseXmlProvision resets it to
	 * 0, so it reflects only the last response. Test single states with a mask: for example 2|2048
	 * = 2050 means UNREGISTRED and SHOW_AGREEMENT.
	 */
	public int responseState = ResponceState.UNDEFNED.bitWise;
	/**
	 * Text of the last custom_message element, or null when the response had none.
	 */
	public String mCustomMessage=null;
	public boolean isToSubscribe=false;
	/**
	 * Filled only by the regulation lookup in postProcessingConnection; while it is non-null, that
	 * lookup is skipped.
	 */
	public RegulationObj regulationObj = null;

	public final BaseProviderProvisioning provisioning;
	private String regulationEmail;

	public static String XmlTAG = "provision";

	public ProvisioningTransaction(BaseProviderProvisioning provisioning){
		super("mobile/command.ashx", provisioning);
		this.provisioning = provisioning;
	}

	/**
	 * Runs the exchange through connect and returns this, so callers can read responseState and
	 * the other results in one expression.
	 */
	public ProvisioningTransaction doConnection(){
		connect();
		return this;
	}

	@Override
	public void prepareHeadersAndData(HttpUrlConnectionWrapper httpHelper) {
		super.prepareHeadersAndData(httpHelper);

		// The header gets an empty string when no key is stored, while the smskey query value
		// below is passed as it is.
		String hash = GProp.appProperties.smsKey == null ? "" : GProp.appProperties.smsKey;
		httpHelper.setRequestProperty("X-SMSKEY", hash);
		httpHelper.setQueryProperty("cmdID", "1");
		httpHelper.setQueryProperty("ver", GProp.APPLICATION_VERSION_NAME);
		httpHelper.setQueryProperty("firstTry", (GProp.appProperties.isFirstTry?"1":"0"));
		httpHelper.setQueryProperty("smskey", GProp.appProperties.smsKey);
		httpHelper.setQueryProperty("firmware", GProp.DEVICE_FINGERPRINT);
		httpHelper.setQueryProperty("lang", GProp.appProperties.language.getName());
		httpHelper.setQueryProperty("get_agr_text", "1");
		httpHelper.setQueryProperty("subscribe",(isToSubscribe?"1":"0"));
		// The OTP password is added only when non-empty. A non-empty OTP mobile also sets
		// logintype to 2 and picks loginver 2 under the PELE profile, otherwise 1.
		if(GProp.otpPassword!=null && !"".equals(GProp.otpPassword))	// OTP Mode
			httpHelper.setQueryProperty("password", GProp.otpPassword);
		if(GProp.otpMobile!=null && !"".equals(GProp.otpMobile))	{// OTP Mode
			httpHelper.setQueryProperty("mobile", GProp.otpMobile);
			httpHelper.setQueryProperty("logintype", "2");// OTP Mode
			httpHelper.setQueryProperty("loginver", NetSettings.profile == NetSettings.ProfileName.PELE ? "2" : "1");
		}
		// Sent only after setRegulationEmail stored a non-empty address.
		if (!TextUtils.isEmpty(regulationEmail))
			httpHelper.setQueryProperty("email", regulationEmail);
	}

	@Override
	public void postProcessingConnection(HttpUrlConnectionWrapper httpHelper) throws Exception {
		BackupLog.log(Level.INFO,"Received provisioning: " + (httpHelper.getInputBuffer() == null ? 0 : httpHelper.getInputBuffer().length) + " bytes");

		// A null or zero-length body is raised as RetransmitException before parsing, so nothing
		// is changed or persisted for it.
		if(httpHelper.getInputBuffer()==null || httpHelper.getInputBuffer().length<=0){
			throw new RetransmitException("provisioning response is empty.");
		}

		parseXmlProvision(new ByteArrayInputStream(httpHelper.getInputBuffer()));

		// The branches are exclusive and checked in this order: a final error drops saved
		// credentials, a bad login or lockout clears the password, and otherwise an unregistered
		// user may trigger the regulation lookup. Example: responseState 8|128 = 136 takes only
		// the first branch, so the password is kept.
		if((responseState & ResponceState.FINAL_ERROR.bitWise) != 0){
			GProp.appProperties.isCredentialsSaved = false;
		}
		else if ((responseState & (ResponceState.INVALID_LOGIN.bitWise | ResponceState.INTRUDER_LOCKOUT.bitWise)) != 0) {
			GProp.appProperties.setPassword("");
		}
		else if (GProp.ProviderSetting.useRegulationFlowForRegistration()
				&& Utils.isBitWiseAny(responseState, ResponceState.UNREGISTRED.bitWise)
				&& regulationObj == null) {
			// A failed lookup is only logged; regulationObj stays null and provisioning still
			// completes.
			try {
				GetRegulationInfoTransaction transaction = new GetRegulationInfoTransaction(null);
				transaction.connect(false);
				if (transaction.isFailed())
					throw new Exception("Can't retrieve regulation object");
				regulationObj = transaction.getRegulationObj();
			} catch (Exception e) {
				BackupLog.log(Level.WARNING, "Get Regulation failure.", e);
			}
		}

		// Reached on every path that did not throw, persisting the keys and values stored during
		// parsing.
		GProp.WriteProperties();
	}

	/**
	 * Walks the document once, using flags to remember which container element is open. Child
	 * elements are acted on only while a provision element is open, and then at any depth inside
	 * it. Values read with nextText leave the parser on that element's end tag, so the loop's
	 * next() moves past it. A non-numeric freespace makes Long.parseLong throw, which aborts
	 * parsing and keeps whatever was already stored.
	 */
	public void parseXmlProvision(ByteArrayInputStream input) throws Exception{
		responseState = 0;
		mCustomMessage = null;
		boolean flagProvision = false;
		boolean flagStatuses = false;
		boolean flagStat = false;
		boolean flagAdvertisement=false;
		boolean flagIgnoredAccounts=false;
		XmlPullParser parser ;
		parser=Xml.newPullParser();
		parser.setInput(input,"UTF-8");
		int eventType=parser.getEventType();

		while (eventType!=XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case (XmlPullParser.START_TAG):
				if(parser.getName().equals(XmlTAG)){
					flagProvision = true;
				}else if(parser.getName().equals("statuses")){
					flagStatuses = true;
				}else if(parser.getName().equals("stat")){
					flagStat = true;
				}else if(parser.getName().equals("advertisement")){
					flagAdvertisement = true;
				}else if(parser.getName().equals("ignored_account_types")) {
					// The set is emptied whenever an ignored_account_types element starts, even
					// outside provision, so the latest list replaces any older one.
					if (GProp.mIgnoredAccountsTypes == null)
						GProp.mIgnoredAccountsTypes = new HashSet<>();
					GProp.mIgnoredAccountsTypes.clear();
					flagIgnoredAccounts = true;
				}


				if(flagProvision){

					if(flagStatuses  && parser.getName().equals(ResponceState.XmlTAG)){
						// XDeSerialize consumes the status element through its end tag; each
						// state's bits are merged into responseState.
						ResponceState responceState = ResponceState.XDeSerialize(parser);
						BackupLog.log(Level.INFO, "Received state [" + responceState + "] from server");
						responseState |= responceState.bitWise;
					}else if(flagStat && parser.getName().equals("lastsync")){
						provisioning.setLastSyncData(LastSyncData.XDeSerialize(parser));
					}else if(flagAdvertisement && parser.getName().equals("message")){
						provisioning.setAdvertisement(parser.nextText());
					}else if(flagIgnoredAccounts && parser.getName().equals("account_type")){
						String accountType = parser.getAttributeValue(null,"name");
						// Account types without a non-empty name attribute are skipped.
						if (!TextUtils.isEmpty(accountType)) {
							GProp.mIgnoredAccountsTypes.add(accountType);
						}
					}else if(parser.getName().equals("custom_message")){
						mCustomMessage = parser.nextText();
					}else if(parser.getName().equals("ukey")){
						// An empty key leaves the stored one unchanged; the smskey branch below
						// works the same way.
						String k = parser.nextText();
						if(k != null && !k.equals(""))
							GProp.appProperties.uKey = k;
					}else if(parser.getName().equals("smskey")){
						String k = parser.nextText();
						if(k != null && !k.equals(""))
							GProp.appProperties.smsKey = k;
					}else if(parser.getName().equals("freespace")){
						GProp.appProperties.setServerFreeSpace(Long.parseLong(parser.nextText()));
					}else if(parser.getName().equals("cos")){
						provisioning.setCos(CoS.XDeSerialize(parser));
					}else if(parser.getName().equals("msisdn")){
						String msisdn=parser.nextText();
						// A missing value becomes an empty string, so this branch never stores
						// null in user_msisdn.
						if(msisdn!=null)
							msisdn=msisdn.trim();
						else
							msisdn= "";
						GProp.user_msisdn = msisdn;
					}else if(parser.getName().equals("max_file_size")) {
						GProp.MAX_FILE_SIZE_TO_UPLOAD = Utils.toLong(parser.nextText());
					}else if(parser.getName().equals("enable_fastbackup")) {
						// Fast backup is on only when the text converts to 1.
						GProp.isFastBackupEnabled = (Utils.toInt(parser.nextText(), 0) == 1);
					}

				}

 				break;
			case (XmlPullParser.END_TAG):

				// End tags clear the matching flag, so elements that follow a container are no
				// longer read as its children.
				if(parser.getName().equals(XmlTAG)){
					flagProvision = false;
				}else if(parser.getName().equals("statuses")){
					flagStatuses = false;
				}else if(parser.getName().equals("stat")){
					flagStat = false;
				}else if(parser.getName().equals("advertisement")){
					flagAdvertisement = false;
				}else if(parser.getName().equals("ignored_account_types")){
					flagIgnoredAccounts = false;
				}

				break;
			}

			eventType = parser.next();
		}

	}

	public void setRegulationEmail(String email){
		regulationEmail = email;
	}
}

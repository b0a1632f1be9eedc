/*
 * Holds the app's persistent user settings (credentials, language, first-run and notification
 * flags, backup bitmasks, server keys and custom backup folders) and converts them to and from an
 * XML element named by XmlTAG, with nested CustomFolders and CustomFolder elements. XSerialize
 * writes the scalar fields as attributes of that element and then the folder set as a child.
 * XDeSerialize reads the attributes back onto a new or given instance and hands the nested folder
 * element to CustomFolders.XDeSerialize, which in turn hands each folder to
 * CustomFolder.XDeSerialize. Username and password are kept in encrypted Base64 form in their
 * fields, and the getters and setters pass them through decryptProperty and encryptProperty, so
 * the XML carries the encrypted text. Other helpers answer right-to-left language questions,
 * detect an app version change, deep-copy the object and check media directory paths.
 */
package com.galravo.backup.AppLogic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Xml;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.Base64_Custom;
import com.galravo.backup.utils.Utils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serializable so that clone can deep-copy it through Java object streams; every field type,
 * including the nested folder classes, must stay serializable for that to work.
 */
public class AppProperties implements Serializable {

	/**
	 * Read by the copy constructor, which carries the stored username and password over only when
	 * this is true.
	 */
	public boolean isCredentialsSaved = false;
	public boolean showCustomFolderNotification = true;
	public boolean isFirstTry = true;
	public boolean isFirstRestore = true;
	public boolean isAgreementAccepted = false;
	/**
	 * Stores the encrypted Base64 text produced by encryptProperty, not the plain name; use
	 * getUsername and setUsername. XDeSerialize assigns the attribute text as is, which matches
	 * because XSerialize writes this stored form.
	 */
	private String username = "";
	/**
	 * Holds encrypted text in the same way as username; read it through getPassword.
	 */
	private String password = "";
	public int operator_id = -1;
	public Language language = Language.System;
	/**
	 * -1 means no backup has been recorded; it is parsed with Long.parseLong on read.
	 */
	public long lastBackup = -1;
	/**
	 * -1 has every bit set in two's complement. XSerialize omits this attribute unless the mask is
	 * above zero, so after a round trip a mask of 0 or -1 comes back as whatever the target object
	 * holds, which is -1 for a new instance.
	 */
	public int selectedItemsBitMask_Backup = -1;
	public int selectedItemsBitMask_Restore = -1;
	/**
	 * isVersionChanged compares the installed version code against this value, so the default 0
	 * reports a change on a fresh instance unless the installed code is also 0.
	 */
	public int APPLICATION_LAST_VERSION_ID = 0;
	/**
	 * Kept private so that setServerFreeSpace can clamp negatives to 0; XDeSerialize writes the
	 * parsed value directly, without clamping.
	 */
	private long serverFreeSpace = 0L;
	/**
	 * Cleared by setPassword, and by setUsername unless only the username is being set.
	 */
	public String uKey = "";
	public String smsKey = "";
	public boolean isWiFiUsageAgreementConfirmed = true;
	public boolean showMediaElectricWarning = true;
	public boolean showCalendarInformAlert = true;
    public boolean isToAcceptMediaBackupAndRestoreUpon3GConnection = true;
    public boolean isOTPToStayConnected = true;
    public boolean isStartUpAutoStartSync = false;
    public boolean isFirstRun = false;
    public boolean isToShowKitKatDefaultSMSNotification = false;
    public boolean isToShowSmsNotSupportedNotification = true;
    public boolean isToShowKitKatDefaultResetSMSNotification = false;
    public boolean isToShowKitKatNoSmsRestoreNotification = false;

    public int gcmRegistrationTokenAppVersion = 0;
    public String gcmRegistrationToken = "";

    /**
     * Replaced with a new set when XDeSerialize meets a custom_backup_folders child; otherwise the
     * instance keeps its current set.
     */
    public CustomFolders mCustomFolders = new CustomFolders();

	/**
	 * Checked at the start of XDeSerialize and used for both the start and end tags in XSerialize;
	 * the read loop also stops on the end tag with this name.
	 */
	public static final String XmlTAG = "appProperties";
    /**
     * A 32-byte array used as the AES key by both encryptProperty and decryptProperty. The two
     * must use identical bytes, and changing them makes previously stored usernames and passwords
     * decrypt to an empty string.
     */
    public static final byte[] passwordEKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Leaves every field at its declared default.
	 */
	public AppProperties() {
    }

	/**
	 * Copies only the language and, when the other instance has credentials saved, its stored
	 * username and password. Every other field starts at its default, so flags, keys, bitmasks and
	 * custom folders are not carried over.
	 */
	public AppProperties(AppProperties other) {
		if (other.isCredentialsSaved) {
			username = other.username;
			password = other.password;
			isCredentialsSaved = true;
		}
		language = other.language;
	}
	
	/**
	 * Makes a deep copy by writing this object through an ObjectOutputStream into memory and
	 * reading it back, so the nested custom folder set is duplicated too. Any failure, such as a
	 * field that cannot be serialized, is swallowed and null is returned, so callers must check
	 * for null.
	 */
	@Override
	public AppProperties clone() {
		ByteArrayOutputStream byteOut;
		try {
			byteOut = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
			objOut.writeObject(this);
			objOut.flush();
			objOut.close();
			
			// The output stream was flushed and closed above, so the byte array holds the complete
			// serialized form before it is read back.
			ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
			ObjectInputStream objIn = new ObjectInputStream(byteIn);
			return (AppProperties)objIn.readObject();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * When language is null or System, the answer comes from the device locale's language code;
	 * otherwise only Arabic and Hebrew count as right to left.
	 */
	public boolean isLanguageRTL(Context ctx) {
		if (language == null || language == Language.System) {
			String defLang = ctx.getResources().getConfiguration().locale.getLanguage();
			// Both codes are checked because Java locales have reported Hebrew as iw as well as
			// he.
			if (defLang.equals("iw") || defLang.equals("he")) {
				return true;
			}
			if (defLang.equals("ar")) {
				return true;
			}
			return false;
		}
		switch (language) {
		case Arabic:
		case Hebrew:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Scans at most the first 20 characters and returns true on the first one in the Hebrew letter
	 * range (U+05D0 to U+05EA) or in either Arabic letter range. For example, 25 Latin letters
	 * followed by Hebrew text return false, because the Hebrew starts past index 19. Null returns
	 * false.
	 */
	public boolean isLanguageRTL(CharSequence s) {
		if (s == null) {
			return false;
		}
		char[] chs = s.toString().toCharArray();
		int len = Math.min(chs.length, 20);
		for (int i=0; i < len; i++) {
			if ((chs[i] >= 1488 && chs[i] <= 1514) //Hebrew range
			|| (chs[i] >= 1569 && chs[i] <= 1594) //Arabic range
			|| (chs[i] >= 1601 && chs[i] <= 1610)) { //Arabic range
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the installed package's version code differs from
	 * APPLICATION_LAST_VERSION_ID, or when the package cannot be found, and false for a null
	 * context. For example, a stored id of 12 with an installed code of 13 returns true. The
	 * stored id is not updated here.
	 */
	public boolean isVersionChanged(Context ctx) {
	    if(ctx == null) {
	    	return false;
	    }
	
	    try {
	      PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	      if (pInfo.versionCode != APPLICATION_LAST_VERSION_ID) {
	        return true;
	      }
	      return false;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	    	return true;
	    }
	}
	
	/**
	 * Fills res, or a new instance when res is null, from the attributes of the element the parser
	 * is on, which must be named XmlTAG, then walks the child tags until the matching end tag.
	 * Most attributes with an empty value are skipped, leaving that field as it was in res.
	 * saveCredentials and agreementAccepted are parsed even when empty, and Boolean.parseBoolean
	 * turns an empty string into false. Unknown attribute names are ignored, while malformed
	 * numbers throw out of this method.
	 */
	public static AppProperties XDeSerialize(
		AppProperties res,
		XmlPullParser parser,
		boolean disallowDisabledLanguages
	) throws Exception {
		 if (!parser.getName().equals(XmlTAG)) {
			 throw new Exception("Unable to resolve Xml tag [" + parser.getName() + "] should be" + XmlTAG);
		 }
		 if (res == null) {
			 res = new AppProperties();
		 }
		 
		 //parsing attributes
		 for(int i=0; i<parser.getAttributeCount(); i++) {
			   if(parser.getAttributeName(i).equals("currentLanguage") && !parser.getAttributeValue(i).equals("")) {
				   // Language.valueOf throws for a name that is not a constant of Language. When
				   // disallowDisabledLanguages is set and the named language is not enabled, the
				   // language already in res is kept instead, which is System for a new instance.
				   Language lang = Language.valueOf(Language.class, parser.getAttributeValue(i));
				   if (disallowDisabledLanguages && !lang.isEnabled) {
				       lang = res.language; 
				   }
				   res.language = lang;				   
			   }
			   else if(parser.getAttributeName(i).equals("username") && !parser.getAttributeValue(i).equals("")) {
				    res.username = parser.getAttributeValue(i);
			   }
			   else if(parser.getAttributeName(i).equals("password") && !parser.getAttributeValue(i).equals("")) {
				    res.password = parser.getAttributeValue(i);
			   }
			   else if(parser.getAttributeName(i).equals("operatorId") && !parser.getAttributeValue(i).equals("")) {
				    res.operator_id = Integer.parseInt(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("saveCredentials")) {
				   res.isCredentialsSaved = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("showCustomFolderNotification") && !parser.getAttributeValue(i).equals("")) {
				   res.showCustomFolderNotification = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("firstTry") && !parser.getAttributeValue(i).equals("")) {
				    res.isFirstTry = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isFirstRestore") && !parser.getAttributeValue(i).equals("")) {
				   res.isFirstRestore = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("agreementAccepted")) {
				   res.isAgreementAccepted = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("selectedItemsBitMask_Backup") && !parser.getAttributeValue(i).equals("")) {
				    res.selectedItemsBitMask_Backup = Integer.parseInt(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("selectedItemsBitMask_Restore") && !parser.getAttributeValue(i).equals("")) {
				    res.selectedItemsBitMask_Restore = Integer.parseInt(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("lastBackupDate") && !parser.getAttributeValue(i).equals("")) {
				    res.lastBackup = Long.parseLong(parser.getAttributeValue(i)); 
			   }
			   else if(parser.getAttributeName(i).equals("appLastVersionId") && !parser.getAttributeValue(i).equals("")) {
				    res.APPLICATION_LAST_VERSION_ID = Integer.parseInt(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("serverFreeSpace") && !parser.getAttributeValue(i).equals("")) {
			    	res.serverFreeSpace = Long.parseLong(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("uKey") && !parser.getAttributeValue(i).equals("")) {
      			    res.uKey = parser.getAttributeValue(i);
			   }
			   else if(parser.getAttributeName(i).equals("smsKey") && !parser.getAttributeValue(i).equals("")) {
      			    res.smsKey = parser.getAttributeValue(i);
			   }
			   else if(parser.getAttributeName(i).equals("isWiFiUsageAgreementConfirmed") && !parser.getAttributeValue(i).equals("")) {
				    res.isWiFiUsageAgreementConfirmed = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("showMediaElectricWarning") && !parser.getAttributeValue(i).equals("")) {
				    res.showMediaElectricWarning = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("showCalendarInformAlert") && !parser.getAttributeValue(i).equals("")) {
				    res.showCalendarInformAlert = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isToAcceptMediaBackupAndRestoreUpon3GConnection") && !parser.getAttributeValue(i).equals("")) {
				   res.isToAcceptMediaBackupAndRestoreUpon3GConnection = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isOTPToStayConnected") && !parser.getAttributeValue(i).equals("")) {
			      res.isOTPToStayConnected = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isStartUpAutoStartSync") && !parser.getAttributeValue(i).equals("")) {
  			      res.isStartUpAutoStartSync = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isFirstRun") && !parser.getAttributeValue(i).equals("")) {
	  			   res.isFirstRun = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isToShowKitKatDefaultSMSNotification") && !parser.getAttributeValue(i).equals("")) {
			       res.isToShowKitKatDefaultSMSNotification = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isToShowSmsNotSupportedNotification") && !parser.getAttributeValue(i).equals("")) {
                   res.isToShowSmsNotSupportedNotification = Boolean.parseBoolean(parser.getAttributeValue(i));
               }
			   else if(parser.getAttributeName(i).equals("isToShowKitKatDefaultResetSMSNotification") && !parser.getAttributeValue(i).equals("")) {
			       res.isToShowKitKatDefaultResetSMSNotification = Boolean.parseBoolean(parser.getAttributeValue(i));
			   }
			   else if(parser.getAttributeName(i).equals("isToShowKitKatNoSmsRestoreNotification") && !parser.getAttributeValue(i).equals("")) {
                   res.isToShowKitKatNoSmsRestoreNotification = Boolean.parseBoolean(parser.getAttributeValue(i));
               }
               else if(parser.getAttributeName(i).equals("gcmRegistrationTokenAppVersion") && !parser.getAttributeValue(i).equals("")) {
                   res.gcmRegistrationTokenAppVersion = Integer.parseInt(parser.getAttributeValue(i));
               }
               else if(parser.getAttributeName(i).equals("gcmRegistrationToken") && !parser.getAttributeValue(i).equals("")) {
                   res.gcmRegistrationToken = parser.getAttributeValue(i);
               }
		 }

		// nextTag skips whitespace and stops at each start or end tag, and the loop ends at this
		// element's end tag or at the end of the document. Only a custom_backup_folders child is
		// handled; its parser leaves the position on its own end tag, so the next step continues
		// from there. Other child tags pass by without effect, but non-whitespace text makes
		// nextTag throw.
		for (int eventType = parser.nextTag();
			 (!(eventType == XmlPullParser.END_TAG && XmlTAG.equals(parser.getName())))
				 && (eventType != XmlPullParser.END_DOCUMENT);
			 eventType = parser.nextTag()
		) {
			if (CustomFolders.CustomFoldersXmlTag.equals(parser.getName())) {
				res.mCustomFolders = CustomFolders.XDeSerialize(parser);
			}
		}

		return res;
	 } 
	
	/**
	 * Writes p as one XmlTAG element, with every scalar setting as an attribute and then the
	 * custom folder set as a child element. All attributes must be written before the child start
	 * tag, which is why mCustomFolders comes last. language must be non-null because its name() is
	 * written.
	 */
	public static void XSerialize(AppProperties p, XmlSerializer xmlSerializer) throws IOException 
	{
		xmlSerializer.startTag(null, XmlTAG);
		xmlSerializer.attribute(null, "currentLanguage", p.language.name());
		xmlSerializer.attribute(null, "username", p.username == null ? "" : p.username);
		xmlSerializer.attribute(null, "password", p.password == null ? "" : p.password);

		// Under the PELE network profile, uKey is written only while isOTPToStayConnected is true;
		// otherwise an empty value is written. XDeSerialize skips empty values, so in that case
		// the key is not restored.
		if (NetSettings.profile == NetSettings.ProfileName.PELE) {
			xmlSerializer.attribute(null, "uKey", p.isOTPToStayConnected ? p.uKey : "");
		} else {
			xmlSerializer.attribute(null, "uKey", p.uKey);
		}
		xmlSerializer.attribute(null, "smsKey", p.smsKey);
		xmlSerializer.attribute(null, "operatorId", Integer.toString(p.operator_id));
		xmlSerializer.attribute(null, "saveCredentials", Boolean.toString(p.isCredentialsSaved));
		xmlSerializer.attribute(null, "showCustomFolderNotification", Boolean.toString(p.showCustomFolderNotification));
		xmlSerializer.attribute(null, "firstTry", Boolean.toString(p.isFirstTry));
		xmlSerializer.attribute(null, "isFirstRestore", Boolean.toString(p.isFirstRestore));
		xmlSerializer.attribute(null, "agreementAccepted", Boolean.toString(p.isAgreementAccepted));
		//serialize selectedItemsBitMask_Backup, if selected
		int selItemsBitMask_Backup = p.selectedItemsBitMask_Backup;
		if(selItemsBitMask_Backup > 0) {
			xmlSerializer.attribute(null, "selectedItemsBitMask_Backup", Integer.toString(selItemsBitMask_Backup));
		}
		//serialize selectedItemsBitMask_Restore, if selected
		int selItemsBitMask_Restore = p.selectedItemsBitMask_Restore;
		if(selItemsBitMask_Restore > 0) {
			xmlSerializer.attribute(null, "selectedItemsBitMask_Restore", Integer.toString(selItemsBitMask_Restore));
		}
		xmlSerializer.attribute(null, "lastBackupDate", Long.toString(p.lastBackup));
		xmlSerializer.attribute(null, "appLastVersionId", Integer.toString(p.APPLICATION_LAST_VERSION_ID));
		xmlSerializer.attribute(null, "serverFreeSpace", Long.toString(p.serverFreeSpace));
		xmlSerializer.attribute(null, "isWiFiUsageAgreementConfirmed", Boolean.toString(p.isWiFiUsageAgreementConfirmed));
		xmlSerializer.attribute(null, "showMediaElectricWarning", Boolean.toString(p.showMediaElectricWarning));

		xmlSerializer.attribute(null, "isStartUpAutoStartSync", Boolean.toString(p.isStartUpAutoStartSync));
		xmlSerializer.attribute(null, "isFirstRun", Boolean.toString(p.isFirstRun));
		xmlSerializer.attribute(null, "showCalendarInformAlert", Boolean.toString(p.showCalendarInformAlert));
		xmlSerializer.attribute(
			null,
			"isToAcceptMediaBackupAndRestoreUpon3GConnection", 
			Boolean.toString(p.isToAcceptMediaBackupAndRestoreUpon3GConnection)
		);
		xmlSerializer.attribute(
			null,
			"isOTPToStayConnected",
            Boolean.toString(p.isOTPToStayConnected)
		);
		xmlSerializer.attribute(
			null,
			"isToShowKitKatDefaultSMSNotification",
			Boolean.toString(p.isToShowKitKatDefaultSMSNotification)
		);
        xmlSerializer.attribute(
            null,
			"isToShowSmsNotSupportedNotification",
            Boolean.toString(p.isToShowSmsNotSupportedNotification)
        );
		xmlSerializer.attribute(
			null,
			"isToShowKitKatDefaultResetSMSNotification",
			Boolean.toString(p.isToShowKitKatDefaultResetSMSNotification)
		);
		xmlSerializer.attribute(
			null,
			"isToShowKitKatNoSmsRestoreNotification",
			Boolean.toString(p.isToShowKitKatNoSmsRestoreNotification)
		);
        xmlSerializer.attribute(
            null,
			"gcmRegistrationTokenAppVersion",
            Integer.toString(p.gcmRegistrationTokenAppVersion)
        );
		xmlSerializer.attribute(
			null,
			"gcmRegistrationToken",
			p.gcmRegistrationToken
        );

        p.mCustomFolders.XSerialize(xmlSerializer);
		xmlSerializer.endTag(null, XmlTAG);
	}	

    /**
     * Checks the platform's image, audio and video root and path arrays. Roots are only checked
     * for existence, while missing paths are created. Entries that fail are set to null in the
     * arrays the getters return.
     */
    public void checkDirectoryStructures() {

        checkRootPaths(GProp.platformConfig.getImageFileRoots());
        checkRootPaths(GProp.platformConfig.getAudioFileRoots());
        checkRootPaths(GProp.platformConfig.getVideoFileRoots());

        checkDirPaths(GProp.platformConfig.getImageFilePaths());
        checkDirPaths(GProp.platformConfig.getAudioFilePaths());
        checkDirPaths(GProp.platformConfig.getVideoFilePaths());
    }

    /**
     * For each entry that is not null and does not contain the text null or NULL, creates the
     * directory when it is missing. The entry is set to null when creation is not permitted, when
     * altMkdirs reports failure or when any exception is thrown. Existing directories are left as
     * they are.
     */
    private void checkDirPaths(String[] paths) {
        for(int i=0; i<paths.length; i++) {
            if (paths[i] == null || paths[i].contains("null") || paths[i].contains("NULL")) continue;
            File f = new File(paths[i]);
            try {
                if(!f.exists()) {
                    if(!isPermittedForCreation(f.getAbsolutePath()) || !Utils2.altMkdirs(f)) {
                        paths[i] = null;
                    }
                }
            }
            catch(Exception e) {
                BackupLog.log(Level.SEVERE, String.format("Unable to confirm %s", paths[i]), e);
                paths[i] = null;
            }
        }
    }

    /**
     * Sets to null each root entry that does not exist on disk or whose check throws; roots are
     * never created here. Entries that are null or contain null or NULL are skipped unchanged.
     */
    private void checkRootPaths(String[] roots) {
        for(int i=0; i<roots.length; i++) {
            if (roots[i] == null || roots[i].contains("null") || roots[i].contains("NULL")) continue;

            try {
                File f = new File(roots[i]);
                if (!f.exists()) {
                    roots[i] = null;
                }
            }
            catch(Exception e) {
                BackupLog.log(Level.SEVERE, String.format("Unable to confirm %s", roots[i]), e);
                roots[i] = null;
            }

        }
    }

	/**
	 * Wraps the Reader in a new platform pull parser and passes it to the parser-based
	 * XDeSerialize with no target instance. Any exception is logged and null is returned, so
	 * callers must handle a null result.
	 */
	public static AppProperties XDeSerialize(Reader is, boolean disallowDisabledLanguages) 
	{
		AppProperties p = null;
        XmlPullParser xmlPullParser = Xml.newPullParser();
		
        try {
        	xmlPullParser.setInput(is);
        	p = XDeSerialize(null, xmlPullParser, disallowDisabledLanguages);
        } 
        catch (Exception e) {
        	BackupLog.log(Level.SEVERE, AppProperties.class, "XDeSerialize", "xml deserialization can't open output stream", e);
        }
        
        return p;
	}
	
	private void parseProfile(XmlPullParser parser)
	{
		for(int i=0;i<parser.getAttributeCount();i++)
		{		
		}
	}

	private void parseCredentials(XmlPullParser parser)
	{
		for(int i=0;i<parser.getAttributeCount();i++)
		{			
			try {
			if(parser.getAttributeName(i).equals("username"))
				this.username = parser.getAttributeValue(i);
			else if(parser.getAttributeName(i).equals("password"))
				this.password = parser.getAttributeValue(i);
			else if(parser.getAttributeName(i).equals("profile_items")) {
				selectedItemsBitMask_Backup &= Integer.parseInt(parser.getAttributeValue(i));
			}
			}
			catch (Exception e) {
                BackupLog.log(Level.WARNING, "unable to parse credentials property", e);
			}
		}
	}
	
	private void parseNetworkSettings(XmlPullParser parser)
	{
		for(int i=0;i<parser.getAttributeCount();i++)
		{			
			try {
			if(parser.getAttributeName(i).equals("host"))
				username = parser.getAttributeValue(i);							
			}
			catch (Exception e) {
                BackupLog.log(Level.WARNING, "unable to parse network settings property", e);
			}
		}
	}
	
	/**
	 * Writes a separate properties/params XML document with its own attribute names
	 * (saveUserPasswordData, language via getName, itemTypes for the backup mask), which is not
	 * the appProperties form that XDeSerialize reads. Username and password go out in their stored
	 * encrypted form. Only IOException is caught and logged.
	 */
	public void XSerialize(Writer writer)
	{
		 //serialize external setting which we need to restore on another sessions
        XmlSerializer xmlSerializer = Xml.newSerializer();
        java.io.OutputStream serProp;
        
        try {        	
        	xmlSerializer.setOutput(writer);
        	xmlSerializer.startDocument("UTF-8", true);
        	xmlSerializer.startTag(null, "properties");
        	xmlSerializer.startTag(null, "params");
        	xmlSerializer.attribute(null, "saveUserPasswordData", Boolean.toString(this.isCredentialsSaved));
         	xmlSerializer.attribute(null, "firstTry", Boolean.toString(this.isFirstTry));
         	xmlSerializer.attribute(null, "isFirstRestore", Boolean.toString(this.isFirstRestore));
        	xmlSerializer.attribute(null, "username", this.username);
        	xmlSerializer.attribute(null, "password", this.password);
        	xmlSerializer.attribute(null, "language", this.language.getName());
        	xmlSerializer.attribute(null, "lastBackup", Long.toString(this.lastBackup));
        	xmlSerializer.attribute(null, "itemTypes", Integer.toString(this.selectedItemsBitMask_Backup));
        	xmlSerializer.endTag(null, "params");        	
        	xmlSerializer.endTag(null, "properties");
        	xmlSerializer.endDocument();        	
        	
        	serProp = new ObjectOutputStream(new FileOutputStream("file.ini"));
			((ObjectOutputStream) serProp).writeObject(this);        	
        	serProp.close();
        } 
        catch (IOException e) {
        	BackupLog.log(Level.SEVERE, AppProperties.class, "XSerialize", "xml serialization failed", e);
        }
	}
	
	public long getServerFreeSpace() {
		return serverFreeSpace;
	}
	
	/**
	 * Negative values are clamped to 0; for example, -5 stores 0 and 1024 stores 1024.
	 */
	public void setServerFreeSpace(long value) {
		if(value < 0) {
			serverFreeSpace = 0L;
		}
		else {
			serverFreeSpace = value;
		}
	}
	
	/**
	 * Decrypts the stored value on every call; an empty or undecryptable value yields an empty
	 * string.
	 */
	public String getPassword() {
		return decryptProperty(this.password);
	}
	
	/**
	 * Stores the encrypted form and clears uKey and smsKey, so keys tied to the previous
	 * credentials are dropped.
	 */
	public void setPassword(String password) {
		this.password = encryptProperty(password);
		this.uKey = "";
		this.smsKey = "";
	}
	
	public String getUsername() {
		return decryptProperty(this.username);
	}
	
	/**
	 * When onlyUsername is true the keys are kept; otherwise uKey and smsKey are cleared, as in
	 * setPassword.
	 */
	public void setUsername(String username, boolean onlyUsername) {
		this.username = encryptProperty(username);
		if (onlyUsername) {
			return;
		}
		this.uKey = "";
		this.smsKey = "";
		
	}
	
	/**
	 * Same as setUsername(username, false), so it also clears uKey and smsKey.
	 */
	public void setUsername(String username) {
		this.setUsername(username, false);
	}
	
	/**
	 * Reverses encryptProperty. It decodes the Base64_Custom text to bytes, decrypts them with AES
	 * under passwordEKey using the provider's default mode and padding for the plain AES
	 * transformation, and reads the result as UTF-8. Null or empty input returns an empty string
	 * without touching the cipher. Any failure is logged and also gives an empty string, so a
	 * corrupt value looks the same as an unset one.
	 */
	public static String decryptProperty(String property) {
		if(property == null || "".equals(property)) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance("AES");
			SecretKeySpec key = new SecretKeySpec(passwordEKey, "AES");
			cipher.init(Cipher.DECRYPT_MODE, key);

			char[] bytes = property.toCharArray();
			byte[] decryptedBytes = cipher.doFinal(Base64_Custom.decode(bytes));
			return new String(decryptedBytes, "UTF-8");			
		}
		catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to decrypt password", e);
		}
		return "";
	}	

	/**
	 * Encrypts the string's bytes with AES under passwordEKey, then Base64_Custom-encodes the
	 * ciphertext into text that fits in an XML attribute. Null or empty input returns an empty
	 * string, and failures are logged and also return an empty string, which decryptProperty maps
	 * back to an empty string.
	 */
	public static String encryptProperty(String property) {
			if(property == null || "".equals(property)) {
				return "";
			}
			try {
				Cipher cipher = Cipher.getInstance("AES");
				SecretKeySpec key = new SecretKeySpec(passwordEKey, "AES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] encryptedBytes = cipher.doFinal(property.getBytes());
				ByteArrayOutputStream decodedOut =  new ByteArrayOutputStream();
				Base64_Custom.encode(encryptedBytes, decodedOut);
				return decodedOut.toString();			
			}
			catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Unable to encrypt password", e);
			}
			return "";
	}

	/**
	 * checkDirPaths consults this before creating a missing directory. It returns true for every
	 * path, and a subclass can override it to refuse creation.
	 */
	public boolean isPermittedForCreation(String path) {
		return true;
	}

    /**
     * Being a HashSet, it keeps one entry per CustomFolder equals value (same type, root and
     * path), so adding a duplicate has no effect.
     */
    public static class CustomFolders extends HashSet<CustomFolder> implements Serializable {
        public static final String CustomFoldersXmlTag = "custom_backup_folders";

        /**
         * Writes the wrapper element and each folder inside it in the set's iteration order, which
         * a HashSet does not define, so the element order in the XML can differ between runs.
         */
        public void XSerialize(XmlSerializer xmlSerializer) throws IOException {
            Iterator<CustomFolder> iter = iterator();
            xmlSerializer.startTag(null, CustomFoldersXmlTag);

            while(iter.hasNext()) {
                CustomFolder bp = iter.next();
                bp.XSerialize(xmlSerializer);
            }
            xmlSerializer.endTag(null, CustomFoldersXmlTag);
        }

        /**
         * Requires the parser to be on the custom_backup_folders start tag. Builds a new set from
         * each custom_backup_folder child and returns with the parser on the wrapper's end tag or
         * at the end of the document. Duplicate folders in the XML collapse to one entry.
         */
        public static CustomFolders XDeSerialize(XmlPullParser parser) throws Exception {
            if (!CustomFoldersXmlTag.equals(parser.getName())) {
                throw new Exception("Unable to resolve CustomFoldersXmlTag tag [" + parser.getName() + "] should be" + CustomFoldersXmlTag);
            }
            CustomFolders arr = new CustomFolders();
            for (int eventType = parser.nextTag();
                 (!(eventType == XmlPullParser.END_TAG && CustomFoldersXmlTag.equals(parser.getName())))
                         && (eventType != XmlPullParser.END_DOCUMENT);
                 eventType = parser.nextTag()
                    ) {

                if (CustomFolder.CustomFolderXmlTag.equals(parser.getName())) {
                    arr.add(CustomFolder.XDeSerialize(parser));
                }
            }

            return arr;
        }

        /**
         * Copies either the root or the path of each folder into an array sized to the set at the
         * start; the i < len guard keeps the index inside that array.
         */
        private String[] getStrings(boolean root) {
            int len = size();
            String[] paths = new String[len];

            Iterator<CustomFolder> iter = iterator();
            int i = 0;
            while(i < len && iter.hasNext()) {
                CustomFolder cf = iter.next();
                paths[i] = root ? cf.getRoot() : cf.getPath();
                i++;
            }

            return paths;
        }

        public String[] getRoots() {
            return getStrings(true);
        }

        public String[] getFilePaths() {
            return getStrings(false);
        }
    }

    /**
     * One backup folder made of a root, a path and a content type, all three of which take part in
     * equals.
     */
    public static class CustomFolder implements Serializable {
        public static final String CustomFolderXmlTag = "custom_backup_folder";

        private String root = "";
        private String path = "";
        private DBconstans.ContentType type = DBconstans.ContentType.File;

        /**
         * Used by XDeSerialize, which then fills the fields; the defaults are an empty root and
         * path and the File type.
         */
        private CustomFolder() {}

        public CustomFolder(String root, String path, DBconstans.ContentType type) {
            this.root = root;
            this.path = path;
            this.type = type;
        }

        public String getRoot() {
            return root;
        }

        public String getPath() {
            return path;
        }

        /**
         * Updates both values only when neither is null or empty; otherwise it logs a warning and
         * keeps the previous root and path.
         */
        public void setRootAndPath(String root, String path) {
            if (!TextUtils.isEmpty(root) && !TextUtils.isEmpty(path)) {
                this.root = root;
                this.path = path;
            }
            else {
                BackupLog.log(Level.WARNING, String.format("Root [%s] and path cannot be empty [%s] and won't be saved", root, path));
            }
        }

        public DBconstans.ContentType getType() {
            return type;
        }

        public void setType(DBconstans.ContentType type) {
            this.type = type;
        }

        /**
         * Writes the type as an attribute holding the enum constant name, and root and path as
         * CDATA sections inside child elements; getType must not return null.
         */
        public void XSerialize(XmlSerializer xmlSerializer) throws IOException {
            xmlSerializer.startTag(null, CustomFolderXmlTag);

            xmlSerializer.attribute(null, "type", getType().name());

            xmlSerializer.startTag(null, "root");
            xmlSerializer.cdsect(getRoot());
            xmlSerializer.endTag(null, "root");

            xmlSerializer.startTag(null, "path");
            xmlSerializer.cdsect(getPath());
            xmlSerializer.endTag(null, "path");

            xmlSerializer.endTag(null, CustomFolderXmlTag);
        }

        /**
         * Requires the parser on a custom_backup_folder start tag. The type attribute goes through
         * ContentType.valueOf, which throws for an unknown name. nextText then reads the text of
         * each root and path child and leaves the parser on that child's end tag so the loop moves
         * on. A missing child leaves the empty default.
         */
        public static CustomFolder XDeSerialize(XmlPullParser parser) throws Exception {
            if (!CustomFolderXmlTag.equals(parser.getName())) {
                throw new Exception("Unable to resolve CustomFolderXmlTag tag [" + parser.getName() + "] should be" + CustomFolderXmlTag);
            }

            CustomFolder res = new CustomFolder();

            for(int i=0; i<parser.getAttributeCount(); i++) {
                if("type".equals(parser.getAttributeName(i))) {
                    res.setType(DBconstans.ContentType.valueOf(parser.getAttributeValue(i)));
                }
            }

            for (int eventType = parser.nextTag();
                 (!(eventType == XmlPullParser.END_TAG && CustomFolderXmlTag.equals(parser.getName())))
                         && (eventType != XmlPullParser.END_DOCUMENT);
                 eventType = parser.nextTag()
                    ) {

                if ("root".equals(parser.getName())) {
                    res.root = parser.nextText();
                }
                else if ("path".equals(parser.getName())) {
                    res.path = parser.nextText();
                }
            }

            return res;

        }

        /**
         * Equal when type, root and path all match; TextUtils.equals treats two nulls as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CustomFolder)) return false;
            CustomFolder other = (CustomFolder) o;
            return type == other.type && TextUtils.equals(root, other.root) && TextUtils.equals(path, other.path);
        }

        /**
         * Sums the type ordinal and both string hashes, so equal folders produce equal hashes, as
         * the HashSet in CustomFolders requires.
         */
        @Override
        public int hashCode() {
            return type.ordinal() + path.hashCode() + root.hashCode();
        }

    }
}

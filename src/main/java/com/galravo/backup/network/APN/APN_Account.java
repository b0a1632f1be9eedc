/*
 * Holds one APN entry as a mutable object and converts it between three forms: attributes of an
 * <apn> XML element, a row of the telephony carriers provider read through a Cursor, and
 * ContentValues written back by insert, update and delete. Null and empty strings count as the
 * same value: reads turn "" into null, writes turn null into "", and equals ignores the
 * difference. Every setter marks the object unsynced, while a successful provider call or a cursor
 * read marks it synced and records a Commit_State. insert obtains the row id that update and
 * delete later append to CONTENT_URI.
 */
package com.galravo.backup.network.APN;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galravo.backup.AppData.BackupLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class APN_Account implements BaseColumns, APN.Columns, Serializable {

	/**
	 * Returns null without touching id or state if the provider gives back no Uri; otherwise the
	 * id is parsed from the last path segment of the returned Uri.
	 */
	Uri insert(ContentResolver contentResolver) {
		Uri res = contentResolver.insert(APN.CONTENT_URI, this.getContentValues());
		if (res == null)
			return null;
		this.id = ContentUris.parseId(res);
		commitState = Commit_State.INSERT;
		isSynced = true;
		return res;
	}

	/**
	 * Targets the row CONTENT_URI/id, so id must already come from insert or a cursor; when zero
	 * rows change, state and isSynced stay as they were.
	 */
	int update(ContentResolver contentResolver) {
		int numRowsAffected = contentResolver.update(Uri.withAppendedPath(APN.CONTENT_URI, Long.toString(id)),
				this.getContentValues(), null, null);
		if (numRowsAffected == 0) {
			return numRowsAffected;
		}
		commitState = Commit_State.UPDATE;
		isSynced = true;
		return numRowsAffected;
	}

	/**
	 * Same row addressing as update; on a zero-row result the object keeps its previous state.
	 */
	int delete(ContentResolver contentResolver) {
		int numRowsAffected = contentResolver.delete(Uri.withAppendedPath(APN.CONTENT_URI, Long.toString(id)), null,
				null);
		if (numRowsAffected == 0) {
			return numRowsAffected;
		}
		commitState = Commit_State.DELETE;
		isSynced = true;
		return numRowsAffected;
	}

	/**
	 * Each constant keeps the exact text stored in the TYPE column, and getContentValues writes
	 * that text.
	 */
	public enum APNType {
		Internet_MMS("internet + mms"), Internet("internet"), MMS("mms"), Internet_DUN("internet + dun"), DUN("dun"), DEFAULT(
				"default"), DEFAULT_SUPL("default,supl"), DEFAULT_HIPRI("default,hipri");

		public final String txt;

		APNType(String txt) {
			this.txt = txt;
		}

		/**
		 * Matches ignoring case but otherwise exactly, so "MMS" gives MMS and "default,supl" gives
		 * DEFAULT_SUPL, while "default, supl" with a space, or null, gives null.
		 */
		public static APNType stringOf(String s) {
			if (s == null) {
				return null;
			}
			for (APNType at : APNType.values()) {
				if (at.txt.equalsIgnoreCase(s)) {
					return at;
				}
			}
			return null;
		}
	}

	public enum AuthenticationType {
		NDF, PAP, CHAP, PAP_OR_CHAP;

		/**
		 * Enum.valueOf is case-sensitive and throws on null, so "PAP" gives PAP, but "pap", null
		 * or any unknown text gives NDF.
		 */
		public static AuthenticationType stringOf(String s) {
			try {
				return Enum.valueOf(AuthenticationType.class, s);
			} catch (Exception e) {
				// unknown or missing value falls back to NDF
			}
			return NDF;
		}
	}

	/**
	 * The parser must sit on the start tag of an "apn" element; only its attributes are read, the
	 * parser is not advanced, and unknown attributes are ignored. isCurrent keeps its default of
	 * true, and the result stays INSERT and unsynced. With checkRequiredParams set, a missing or
	 * empty name, apn host, mcc or mnc throws a plain Exception.
	 */
	public static APN_Account constructFromXML(XmlPullParser parser, boolean checkRequiredParams) throws Exception {
		if (!parser.getName().equals("apn")) {
			throw new XmlPullParserException(
					"Tag name is invalid, must be 'apn' and not '" + parser.getName() + "'");
		}

		APN_Account acc = new APN_Account();

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attrName = parser.getAttributeName(i);
			if (parser.getAttributeName(i).equals("filter_logic_AND"))
				acc.isFilterLogicAnd = Boolean.parseBoolean(parser.getAttributeValue(i));
			else if (attrName.equals(APN.Columns.NAME)) {
				acc.name = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.MCC)) {
				acc.mcc = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.MNC)) {
				acc.mnc = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.APN_HOST)) {
				acc.apn_host = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.USER)) {
				acc.userName = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.PASSWORD)) {
				acc.password = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.SERVER)) {
				acc.server_host = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.PROXY)) {
				acc.proxy = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.PORT)) {
				acc.port = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.MMSC)) {
				acc.mmsc = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.MMS_PROXY)) {
				acc.mmsProxy = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.MMS_PORT)) {
				acc.mmsPort = parser.getAttributeValue(i);
			} else if (attrName.equals(APN.Columns.AUTHENTICATION_TYPE)) {
				// The XML carries the constant name, such as "CHAP", whereas the provider column
				// stores the ordinal.
				acc.authType = AuthenticationType.stringOf(parser.getAttributeValue(i));
			} else if (attrName.equals(APN.Columns.TYPE)) {
				acc.type = APNType.stringOf(parser.getAttributeValue(i));
			}
		}

		if (checkRequiredParams) {
			if (acc.name == null || acc.name.equals("")) {
				throw new Exception("APN name must be set");
			}
			if (acc.apn_host == null || acc.apn_host.equals("")) {
				throw new Exception("APN host must be set");
			}
			if (acc.mcc == null || acc.mcc.equals("")) {
				throw new Exception("MCC must be set");
			}
			if (acc.mnc == null || acc.mnc.equals("")) {
				throw new Exception("MNC must be set");
			}
		}
		return acc;
	}

	/**
	 * Reads the row the cursor currently points to, so the caller must position it first. Any
	 * exception while reading the core columns makes the method return null. Failures for auth
	 * type and type only leave those fields null.
	 */
	public static APN_Account constructFromCursor(Cursor cursor) {
		if (cursor == null)
			return null;
		APN_Account acc = null;
		try {
			acc = new APN_Account();
			acc.id = cursor.getLong(cursor.getColumnIndex(_ID));
			String name = cursor.getString(cursor.getColumnIndex(APN.Columns.NAME));
			// Empty strings become null, reversing the null-to-"" mapping done by
			// getContentValues.
			acc.name = (name == null || name.equals("")) ? null : name;
			String mcc = cursor.getString(cursor.getColumnIndex(APN.Columns.MCC));
			acc.mcc = (mcc == null || mcc.equals("")) ? null : mcc;
			String mnc = cursor.getString(cursor.getColumnIndex(APN.Columns.MNC));
			acc.mnc = (mnc == null || mnc.equals("")) ? null : mnc;
			String apn = cursor.getString(cursor.getColumnIndex(APN.Columns.APN_HOST));
			acc.apn_host = (apn == null || apn.equals("")) ? null : apn;
			String user = cursor.getString(cursor.getColumnIndex(APN.Columns.USER));
			acc.userName = (user == null || user.equals("")) ? null : user;
			String password = cursor.getString(cursor.getColumnIndex(APN.Columns.PASSWORD));
			acc.password = (password == null || password.equals("")) ? null : password;
			String server = cursor.getString(cursor.getColumnIndex(APN.Columns.SERVER));
			acc.server_host = (server == null || server.equals("")) ? null : server;
			String proxy = cursor.getString(cursor.getColumnIndex(APN.Columns.PROXY));
			acc.proxy = (proxy == null || proxy.equals("")) ? null : proxy;
			String port = cursor.getString(cursor.getColumnIndex(APN.Columns.PORT));
			acc.port = (port == null || port.equals("")) ? null : port;
			String mmsc = cursor.getString(cursor.getColumnIndex(APN.Columns.MMSC));
			acc.mmsc = (mmsc == null || mmsc.equals("")) ? null : mmsc;
			String mmsProxy = cursor.getString(cursor.getColumnIndex(APN.Columns.MMS_PROXY));
			acc.mmsProxy = (mmsProxy == null || mmsProxy.equals("")) ? null : mmsProxy;
			String mmsPort = cursor.getString(cursor.getColumnIndex(APN.Columns.MMS_PORT));
			acc.mmsPort = (mmsPort == null || mmsPort.equals("")) ? null : mmsPort;
			// Any nonzero value counts as current.
			acc.isCurrent = cursor.getInt(cursor.getColumnIndex(APN.Columns.CURRENT)) == 0 ? false : true;
			try {
				// The stored integer is used as an index into values(): 0 NDF, 1 PAP, 2 CHAP, 3
				// PAP_OR_CHAP. A value such as 5 throws, and authType stays null.
				acc.authType = AuthenticationType.values()[cursor
						.getInt(cursor.getColumnIndex(APN.Columns.AUTHENTICATION_TYPE))];
			} catch (Exception e) {
				BackupLog.log(Level.INFO, APN_Account.class, "constructFromCursor",
						"Unable to parse AUTHENTICATION_TYPE", e);
			}
			try {
				acc.type = APNType.stringOf(cursor.getString(cursor.getColumnIndex(APN.Columns.TYPE)));
			} catch (Exception e) {
				BackupLog.log(Level.INFO, APN_Account.class, "constructFromCursor", "Unable to parse TYPE", e);
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, APN_Account.class, "constructFromCursor", "Unable to parse APN", e);
			return null;
		}

		// Fields are assigned directly rather than through setters, so the object stays marked as
		// matching the row it was read from.
		acc.commitState = Commit_State.UPDATE;
		acc.isSynced = true;

		return acc;
	}

	public ContentValues getContentValues() {
		// The argument is only an initial capacity, and ContentValues grows to hold all the
		// columns put below.
		ContentValues cv = new ContentValues(APN.class.getFields().length);

		// null fields are stored as empty strings
		cv.put(NAME, name == null ? "" : name);
		// For example, mcc "310" and mnc "260" give "310260"; if either is null the column is set
		// to "".
		cv.put(APN.Columns.NUMERIC, ((this.mcc != null && this.mnc != null) ? (this.mcc + this.mnc) : ""));
		cv.put(APN.Columns.MCC, mcc == null ? "" : mcc);
		cv.put(APN.Columns.MNC, mnc == null ? "" : mnc);
		cv.put(APN.Columns.APN_HOST, apn_host == null ? "" : apn_host);
		cv.put(APN.Columns.USER, userName == null ? "" : userName);
		cv.put(APN.Columns.PASSWORD, password == null ? "" : password);
		cv.put(APN.Columns.SERVER, server_host == null ? "" : server_host);
		cv.put(APN.Columns.PROXY, proxy == null ? "" : proxy);
		cv.put(APN.Columns.PORT, port == null ? "" : port);
		// mms
		cv.put(APN.Columns.MMSC, mmsc == null ? "" : mmsc);
		cv.put(APN.Columns.MMS_PROXY, mmsProxy == null ? "" : mmsProxy);
		cv.put(APN.Columns.MMS_PORT, mmsPort == null ? "" : mmsPort);
		// Stored as an ordinal, with a null authType written as NDF, which is 0.
		cv.put(APN.Columns.AUTHENTICATION_TYPE,
				Integer.valueOf((authType == null) ? AuthenticationType.NDF.ordinal() : authType.ordinal()));
		// TYPE is left out of the values entirely when type is null, instead of being written as
		// "".
		if (this.type != null)
			cv.put(APN.Columns.TYPE, this.type.txt);
		cv.put(APN.Columns.CURRENT, isCurrent ? 1 : 0);

		return cv;
	}

	/**
	 * Does not read or change this instance; it returns a new account for the given id, or null
	 * when no row comes back. The cursor is closed in finally after the account has been built.
	 */
	public APN_Account constructFromId(ContentResolver contentResolver, long id) {
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(Uri.withAppendedPath(APN.CONTENT_URI, Long.toString(id)), null, null,
					null, null);
			if (cursor != null && cursor.moveToFirst())
				return APN_Account.constructFromCursor(cursor);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Only the first row counts, and the cursor is closed after constructFromCursor has finished
	 * reading it.
	 */
	public static APN_Account getPreferredAccount(ContentResolver contentResolver) {
		Cursor cursor = contentResolver.query(APN.PREFERAPN_URI, null, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst())
				return null;

			return constructFromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stays 0 until insert succeeds or a cursor row supplies it.
	 */
	private long id;

	public long getId() {
		return id;
	}

	/**
	 * Starts as INSERT for objects built by the constructor or from XML, and is set to UPDATE by
	 * constructFromCursor.
	 */
	private Commit_State commitState = Commit_State.INSERT;

	// true when the account matches the stored row
	boolean isSynced = false;

	public boolean isSynced() {
		return isSynced;
	}

	public Commit_State getCommitState() {
		return commitState;
	}

	public void setCommitState(Commit_State commitState) {
		this.commitState = commitState;
	}

	/**
	 * Set only from the XML attribute filter_logic_AND; it is not stored in the provider and is
	 * ignored by equals.
	 */
	private boolean isFilterLogicAnd = false;

	private String name = null;

	public String getName() {
		return name;
	}

	public boolean isFilterLogicAnd() {
		return isFilterLogicAnd;
	}

	public void setName(String name) {
		this.name = name;
		isSynced = false;
	}

	private String mcc = null;

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
		isSynced = false;
	}

	private String mnc = null;

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
		isSynced = false;
	}

	private String apn_host = null;

	public String getApn_host() {
		return apn_host;
	}

	public void setApn_host(String apn_host) {
		this.apn_host = apn_host;
		isSynced = false;
	}

	private String userName = null;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
		isSynced = false;
	}

	private String password = null;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		isSynced = false;
	}

	private String server_host = null;

	public String getServer_host() {
		return server_host;
	}

	public void setServer_host(String server_host) {
		this.server_host = server_host;
		isSynced = false;
	}

	private String proxy = null;

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
		isSynced = false;
	}

	private String port = null;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
		isSynced = false;
	}

	private String mmsc = null;

	public String getMmsc() {
		return mmsc;
	}

	public void setMmsc(String mmsc) {
		this.mmsc = mmsc;
		isSynced = false;
	}

	private String mmsProxy = null;

	public String getMmsProxy() {
		return mmsProxy;
	}

	public void setMmsProxy(String mmsProxy) {
		this.mmsProxy = mmsProxy;
		isSynced = false;
	}

	private String mmsPort = null;

	public String getMmsPort() {
		return mmsPort;
	}

	public void setMmsPort(String mmsPort) {
		this.mmsPort = mmsPort;
		isSynced = false;
	}

	private AuthenticationType authType = null;

	public AuthenticationType getAuthType() {
		return authType;
	}

	public void setAuthType(AuthenticationType authType) {
		this.authType = authType;
		isSynced = false;
	}

	private APNType type = null;

	public APNType getType() {
		return type;
	}

	public void setType(APNType type) {
		this.type = type;
		isSynced = false;
	}

	/**
	 * Defaults to true, so accounts built from XML are written as current unless changed.
	 */
	boolean isCurrent = true;

	public boolean isCurrent() {
		return isCurrent;
	}

	/**
	 * Unlike the other setters, this one leaves isSynced alone when the value does not change.
	 */
	public void setCurrent(boolean isCurrent) {
		if (this.isCurrent == isCurrent)
			return;

		this.isCurrent = isCurrent;
		isSynced = false;
	}

	public APN_Account() {
	}

	@Override
	public String toString() {
		// Returns null when no name is set.
		return name;
	}

	/**
	 * Compares the twelve string fields plus authType and type. id, isCurrent, isFilterLogicAnd,
	 * commitState and isSynced are ignored, so a parsed XML entry can equal a provider row that
	 * holds the same settings.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof APN_Account)) {
			return false;
		}

		APN_Account other = (APN_Account) o;

		return compareFiled(other.name, this.name) && compareFiled(other.mcc, this.mcc)
				&& compareFiled(other.mnc, this.mnc) && compareFiled(other.apn_host, this.apn_host)
				&& compareFiled(other.userName, this.userName) && compareFiled(other.password, this.password)
				&& compareFiled(other.server_host, this.server_host) && compareFiled(other.proxy, this.proxy)
				&& compareFiled(other.port, this.port) && compareFiled(other.mmsc, this.mmsc)
				&& compareFiled(other.mmsProxy, this.mmsProxy) && compareFiled(other.mmsPort, this.mmsPort)
				&& other.authType == this.authType && other.type == this.type;

	}

	/**
	 * Null and "" count as equal: (null, "") gives true, (null, "x") gives false, and any other
	 * pair uses String.equals.
	 */
	private boolean compareFiled(String s1, String s2) {
		if ((s1 == null || s1.equals("")) && (s2 == null || s2.equals("")))
			return true; // the same, both null/empty
		else if (s1 == null || s2 == null)
			return false; // different
		else
			return s1.equals(s2);
	}

	/**
	 * Deep-copies the account through Java serialization, so the copy also keeps id and isCurrent.
	 * The copy is marked INSERT, and the enum setters mark it unsynced. On an I/O or class-loading
	 * error the stack trace is printed and null is returned.
	 */
	public APN_Account cloneAPN() {
		APN_Account res = null;
		ByteArrayOutputStream out;
		try {
			out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(this);
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()));

			res = (APN_Account) is.readObject();
			res.setCommitState(Commit_State.INSERT);
			res.setAuthType(this.authType);
			res.setType(this.type);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
}

/*
 * Reads and writes one item of a line-based backup text format, in which each item opens with a
 * "--VItmLst_" boundary line, continues with "key=value" header lines and body lines, and ends
 * where the next boundary line begins. VItem holds the header values (content type, action, IDs,
 * date, removal flag) plus a body token; the nested Contact, Meeting, SMS, Task and File classes
 * are those tokens, and each parses and writes its own lines. Parsing moves a start/end cursor
 * over one shared string with setNextLineIndexing, offers each line to parseHeader and then to the
 * token's parse, and stops at the next boundary; writing runs fillHeader and then the token's
 * appendToStringBuilder. Free text is percent-escaped through two parallel tables, dates go
 * through one shared static formatter, and Contact reads thumbnails from the Android contacts
 * provider while serializing.
 */
package com.galravo.backup.AppData.Vitems;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.galravo.backup.AppData.Attribute_3;
import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.ActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DBconstans.MimeType;
import com.galravo.backup.AppData.DbManagment_AL_5_10;
import com.galravo.backup.AppData.Field_3;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.utils.Base64_Custom;
import com.galravo.backup.utils.Utils2;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The Class VItem models a VItem expression.
 */
public class VItem implements ISBuilderFill
{

	/**
	 * The body token. appendToStringBuilder writes it after the header. During parse the "#"
	 * header line creates it, and it is then offered every line that no header key claims.
	 */
	private IToken bToken = null;
	/**
	 * Contain and handles event type associated with this event
	 * */
	private ContentType contentType = null;

	/**
	 * Read and written as its ordinal ("$A=1" selects the constant at index 1), so the order of
	 * the ActionType constants is part of the stored format.
	 */
	private ActionType actionType;
	/**
	 * contain and handle last modified date in long. (GMT)
	 * */
	private long lastDateModified = -1;
	/**
	 * states whether this item was synced
	 * */
	private boolean synced = false;
	/**
	 * contain and handle remote id of contact
	 * */
	private long remoteID = -1;
	/**
	 * contain and handle local id of contact
	 * */
	private long localID = -1;

	/**
	 * Identity of file items: fillHeader writes it as the "UI" value in place of localID when the
	 * token is a File, and IsValid accepts it as the only identity.
	 */
	private String fileID = null;
	
	/**
	 * states whether this record marked for selection
	 * */
	private boolean isSelected = false;
	/**
	 * caches the number of byte the VItem takes
	 * */
	private long mVItemSize = 0;
	// constants

	/**
	 * Denotes V file separation delimiter.
	 */
	public final static String FA_DELIMITER = ":";

	/**
	 * Header keys recognized by parseHeader. Each header line has the form key=value, for example
	 * "$A=1", "ID=214248973" or "IF=0".
	 */
	private static final String ACTION_TYPE_PREFX = "$A";

	private static final String DATE_TYPE_PREFX = "$D";

	private static final String REMOTE_ID_PREFX = "ID";

	private static final String LOCAL_ID_PREFX = "UI";

	private static final String REFERENCE_REMOVAL_FLAG_PREFX = "IF";

	/**
	 * Identifies thumbnail value hash representation
	 */
	public static final String THUMB_VALUE_HASH_PREFIX = "_HASH_";

	private static final String CONTENT_TYPE_PREFX = "#";

	private static final String ASSIGN_SYMBOL = "=";

	/**
	 * Denotes newline separation delimiter.
	 */
	public static final String RECORD_SEPARATOR = "\r\n";

	/**
	 * Changed only by parse, from an "IF" header line; items built by the constructors keep
	 * Normal.
	 */
	private RemovalFlag referanceRemovalFlag = RemovalFlag.Normal;

	/**
	 * Shared formatter for every date in the format, for example "20101208110508". It is created
	 * without a time zone, so it formats and parses in the device's default zone.
	 */
	public static SimpleDateFormat VItemDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Offset-only pattern used by Meeting.parseTimeZone and, as a clone, by serializeTimeZone; "Z"
	 * reads and writes values such as "+0200".
	 */
	public static SimpleDateFormat VItemTimeZoneFormat = new SimpleDateFormat("Z");

	/** The start offset. */
	protected int startOffset = 0;
	/** the end offset. */
	protected int endOffset = -1;

	/**
	 * True for items built by the constructors. parse clears it at the start and sets it again
	 * only when it reaches a closing boundary line, and IsValid requires it.
	 */
	private boolean isParsingValid = true;
	
	private int unrecognizedRowCounter = 0;

	/**
	 * Parallel escape tables: encodedValue[i] is the escape for decodedValue[i]. Each character
	 * appears twice, with upper- and lower-case hex, so decodeValue accepts both, while
	 * encodeValue stops at the first match and always writes the upper-case form. '%' itself maps
	 * to "%25", so escaped text decodes back unchanged.
	 */
	static final private String[] encodedValue = { "%0D", "%0d", "%0A", "%0a", "%3C", "%3c", "%3E", "%3e", "%09", "%25" };
	static final private char[] decodedValue = { '\r', '\r', '\n', '\n', '<', '<', '>', '>', '\t', '%' };
	/**
	 * Sample serialized list: an opening boundary, header lines, contact records written as
	 * field:attribute=value, and a closing boundary ending in "--"; main parses it.
	 */
	static final String testContact = "--VItmLst_1A2B3C\r\n#=Contact\r\n$A=1\r\nID=214248973\r\nUI=\r\n$D=20101208110508\r\nIF=0\r\n37:0=Prefix\r\n41:0=Middle\r\n31:0=??? Abc 123\r\n32:0=?w???\r\n36:0=Suffix\r\n1:32=1\r\n1:1=2\r\n1:2=3\r\n1:8=4\r\n1:66=5\r\n1:65=6\r\n1:128=7\r\n6:1=home@g.com\r\n6:2=work@g.com\r\n6:8=other@g.com\r\n20:65537=Streethome\r\n20:524289=Pobox\r\n20:4097=Countryhome\r\n20:16385=Statehome\r\n20:131073=1-200-12\r\n20:32769=Cityhome Neiborhome\r\n20:65538=Workstreet\r\n20:524290=Workpobox\r\n20:4098=Workcountry\r\n20:16386=Workstate\r\n20:131074=2020\r\n20:32770=Workcity Workneighborhood\r\n4:0=Notesss\r\n5:0=web1.com\r\n5:0=web2.com\r\n5:0=web3.com\r\n33:0=????????\r\n--VItmLst_1A2B3C--\r\n";

	static String meeting = "--VItmLst_1a90e50b\r\n#=Meeting\r\n$A=3\r\nID=1496018\r\nUI=133143986176\r\nIREC:0=0\r\nPR:0=1\r\nIAD:0=0\r\n--VItmLst_1a90e50b--\r\n";

	/**
	 * Parses the sample list from offset 0 and prints its first item, which re-serializes it
	 * through toString. A parse failure only prints the stack trace.
	 */
	public static void main(String[] args)
	{
		VItem vItem=null;
		
		VItemCollection collection;
		
		try
		{
			collection=VItemCollection.parse(testContact, 0);
			vItem=collection.get(0);
			System.out.println(vItem);
		} catch (VItemException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Instantiates a new vItem.
	 */
	private VItem()
	{
	}

	/**
	 * Stored by ordinal in the "IF" header line: 0 is NDF, 1 Normal, 2 only_Reference, so the
	 * order of the constants is part of the format.
	 */
	static public enum RemovalFlag
	{
		NDF, Normal, only_Reference
	}
	

	/**
	 * Instantiates a new v cal item.
	 * 
	 * @param aSampleEventHolder
	 *            contain the element that this VItem representing
	 * @param aActionType
	 *            represent action type associated with this VItem
	 */
	public VItem(IToken aSampleEventHolder, ActionType aActionType, long uniqueID, long anIncrementID)
	{
		// The content type comes from the token's simple class name, so the token class must match
		// a ContentType constant exactly or valueOf throws IllegalArgumentException. A File with a
		// MIME type is narrowed to Image_File, Audio_File or Video_File, and a File of any other
		// MIME kind gets File. With a null token the content type stays null, and IsValid then
		// returns false.
		if (aSampleEventHolder != null)
		{
			contentType = ContentType.valueOf(Utils2.getClassSimpleName(aSampleEventHolder.getClass()));
			if (aSampleEventHolder instanceof File && ((File) aSampleEventHolder).getMimeType() != null)
			{
				switch (((File) aSampleEventHolder).getMimeType().getType())
				{
				case image:
					contentType = ContentType.Image_File;
					break;
				case audio:
					contentType = ContentType.Audio_File;
					break;
				case video:
					contentType = ContentType.Video_File;
					break;
				default:
					contentType = ContentType.File;
				}
			}
		}
		this.bToken = aSampleEventHolder;

		this.actionType = aActionType;

		// The parameters cross over: uniqueID becomes localID and anIncrementID becomes remoteID.
		remoteID = anIncrementID;

		localID = uniqueID;
		countByteCount();
	}

	public VItem(IToken aSampleEventHolder, long uniqueID)
	{
		// Action Selected and remote ID -1; fillHeader writes no "ID" line for -1.
		this(aSampleEventHolder, ActionType.Selected, uniqueID, -1);
	}

	public VItem(IToken aSampleEventHolder, ContentType aContentType, long uniqueID)
	{
		this(aSampleEventHolder, uniqueID);
		this.setContentType(aContentType);
	}

	public VItem(File aSampleEventHolder, long uniqueID, String aFileID)
	{
		// Takes the modification date from the file and narrows the content type by MIME kind.
		// Other kinds keep the type the main constructor chose, and setFileID normalizes the ID.
		this(aSampleEventHolder, uniqueID);
		this.setFileID(aFileID);
		this.lastDateModified = aSampleEventHolder.getLastModifiedDate();
		if (aSampleEventHolder.getMimeType() != null) switch (aSampleEventHolder.getMimeType().getType())
		{
		case image:
			this.setContentType(ContentType.Image_File);
			break;
		case audio:
			this.setContentType(ContentType.Audio_File);
			break;
		case video:
			this.setContentType(ContentType.Video_File);
			break;
		default:
			break;
		}
	}

	public VItem(File aSampleEventHolder, ContentType aContentType, long uniqueID, String aFileID)
	{
		this(aSampleEventHolder, uniqueID, aFileID);
		// The given type replaces whatever the MIME type chose, without the count step that
		// setContentType runs.
		this.contentType = aContentType;
	}

	public VItem(IToken aSampleEventHolder, ContentType aContentType, ActionType aActionType, long uniqueID, long anIncrementID)
	{
		this(aSampleEventHolder, aActionType, uniqueID, anIncrementID);
		this.setContentType(aContentType);

	}

	public VItem(IToken aSampleEventHolder, ContentType aContentType, ActionType aActionType, long uniqueID, long anIncrementID,
			String aFileID)
	{
		this(aSampleEventHolder, aActionType, uniqueID, anIncrementID);
		this.setContentType(aContentType);
		this.setFileID(aFileID);
	}
	
	public VItem(File aSampleEventHolder, ActionType aActionType, String aFileID, long anIncrementID)
	{
		// localID is -1, so the fileID is this item's only local identity.
		this(aSampleEventHolder, aActionType, -1, anIncrementID);
		this.setFileID(aFileID);
	}	
	

	public VItem(File aSampleEventHolder, ContentType aContentType, ActionType aActionType, String aFileID, long anIncrementID)
	{
		this(aSampleEventHolder, aActionType, aFileID, anIncrementID);
		this.setContentType(aContentType);
	}

	/**
	 * foldHash(123) gives "_HASH_123". Contact.add reads such a value back as a thumbnail hash and
	 * stores no thumbnail record for it.
	 */
	public static String foldHash(int value)
	{
		return THUMB_VALUE_HASH_PREFIX + String.valueOf(value);
	}

	/**
	 * "_HASH_123" gives 123, and a string without the prefix gives its String hashCode. A
	 * malformed number such as "_HASH_x", or a null value, ends in the catch and gives 0.
	 */
	public static int unfoldHash(String value)
	{
		int rtn;
		try
		{
			rtn = value.startsWith(THUMB_VALUE_HASH_PREFIX) ? Integer.parseInt(value.replaceFirst(THUMB_VALUE_HASH_PREFIX, "")) : value
					.hashCode();
		}
		catch (Exception e)
		{
			rtn = 0;
		}
		return rtn;
	}

	/**
	 * Writes the header lines in a fixed order: "#", "$D" when a date is known, "$A", "ID" when
	 * remoteID is not -1, then "UI". The "#" line carries the token's simple class name, not
	 * contentType, so an Image_File item is written as "#=File" and regains its type from the
	 * file's "MT" line on parse. bToken must be non-null here.
	 */
	public StringBuilder fillHeader(StringBuilder aStringBuilder)
	{
		aStringBuilder.append(CONTENT_TYPE_PREFX + ASSIGN_SYMBOL + Utils2.getClassSimpleName(bToken.getClass()) + RECORD_SEPARATOR);

		if (lastDateModified != -1)
		{
			// A lastDateModified of -1 means unknown, and no "$D" line is written for it.
			aStringBuilder.append(DATE_TYPE_PREFX + ASSIGN_SYMBOL + VItemDateFormat.format(new Date(lastDateModified)) + RECORD_SEPARATOR);
		}

		aStringBuilder.append(ACTION_TYPE_PREFX + ASSIGN_SYMBOL + actionType.ordinal() + RECORD_SEPARATOR);

		if (remoteID != -1)
		{
			aStringBuilder.append(REMOTE_ID_PREFX + ASSIGN_SYMBOL + remoteID + RECORD_SEPARATOR);
		}
		// For files, "UI" carries the fileID string. parseHeader mirrors this by storing the "UI"
		// value as the fileID once the token is a File, which works because "#" is written first.
		if (bToken instanceof File)
		{
			aStringBuilder.append(LOCAL_ID_PREFX + ASSIGN_SYMBOL + fileID + RECORD_SEPARATOR);
		}
		else
		{
			aStringBuilder.append(LOCAL_ID_PREFX + ASSIGN_SYMBOL + localID + RECORD_SEPARATOR);
		}

		return aStringBuilder;
	}

	@Override
	public StringBuilder appendToStringBuilder(StringBuilder aStringBuilder)
	{
		// An invalid item appends nothing and returns the builder unchanged, so toString gives an
		// empty string for it.
		if (!IsValid())
		{
			return aStringBuilder;
		}

		fillHeader(aStringBuilder);

		bToken.appendToStringBuilder(aStringBuilder);

		return aStringBuilder;
	}

	/**
	 * Gets the byte count of the attached file, or 0 if no file is attached
	 * or the item is a delete.
	 */
	public long getVFileByteCount()
	{
		return (getBodyToken() != null && getBodyToken() instanceof File && actionType != ActionType.Delete) ? ((File) getBodyToken())
				.getSize() : 0;
	}

	/**
	 * Gets the byte count of this VItem .
	 * 
	 * @return the vItem byte count
	 */
	@Override
	public long getVItemByteCount()
	{
		return mVItemSize;
	}

	public String toString()
	{
		return appendToStringBuilder(new StringBuilder()).toString();
	}


	/**
	 * Parses one VItem from str starting at position. The item is returned
	 * once the next boundary line is reached, otherwise null.
	 * 
	 * @param str
	 * @param position
	 * @return the parsed VItem or null
	 * @throws VItemException
	 */
	public static VItem parse(Class<? extends IToken.IField> aField, Class<? extends IToken.IAttribute> aAttribute, Class<? extends IToken.IValue> aValue, String str, int position) throws VItemException
	{
		// Works on one shared string, with startOffset and endOffset as a cursor over the current
		// line. position must be the start of the item's opening boundary line, because the first
		// call to setNextLineIndexing skips that line. On success the cursor is left on the next
		// boundary line, and result.startOffset tells the caller where that line starts.
		VItem result = new VItem();
		boolean lineParseResult = false;
		result.isParsingValid = false;

		result.startOffset=position;

			result.endOffset = -1;

			// The loop ends when no further "\r\n" follows the current line.
			while (result.setNextLineIndexing(str) != null)
			{
				if (str.startsWith("--VItmLst_", result.startOffset))
				{
					result.isParsingValid = true;
					return result;
				}

				// header lines are only looked for until the body token accepted a line
				if (!lineParseResult && parseHeader(aField, aAttribute, aValue, result, str))
				{
					continue;
				}
				// Lines that come before any "#" line and are not headers are dropped, because
				// there is no token yet. lineParseResult is reassigned on every body line, so a
				// line the token rejects reopens header matching for the next line.
				if (result.bToken != null)
				{
					lineParseResult = result.bToken.parse(str, result.startOffset, result.endOffset);
				}
			}

			// Handles a closing boundary that is the last text, with no trailing "\r\n".
			// setNextLineIndexing returned null but had already moved startOffset onto that line,
			// for example "--VItmLst_1A2B3C--" at the very end.
			if (str.endsWith("--") && str.startsWith("--VItmLst_", result.startOffset))
			{
				result.isParsingValid = true;
				return result;
			}

			// Running out of lines without meeting a boundary gives null and discards whatever was
			// read.
			return null;
	}

	/**
	 * Reads one header line at the cursor into vItem. It returns false only when no header key
	 * matches, so the caller can offer the line to the body token. Any exception while reading a
	 * recognized key, such as an empty or non-numeric ID value or an unknown content type name, is
	 * swallowed. The line still counts as consumed, and the field keeps its previous value.
	 */
	private static boolean parseHeader(Class<? extends IToken.IField> aField, Class<? extends IToken.IAttribute> aAttribute, Class<? extends IToken.IValue> aValue,
			VItem vItem, String str) throws VItemException, IndexOutOfBoundsException, NumberFormatException
	{

		try
		{
			// Keys are tested with startsWith in this order, so a new key must not begin with an
			// earlier one; a line "IDX=1" would be read as "ID".
			if (str.startsWith(CONTENT_TYPE_PREFX, vItem.startOffset))
			{
				// The value starts after the first "=" inside the line. Moving startOffset there
				// is harmless to setNextLineIndexing, because endOffset still marks the line end.
				vItem.startOffset = indexOf(str, ASSIGN_SYMBOL, vItem.startOffset, vItem.endOffset) + 1;
				// A type that has no case below leaves bToken as it was (null for a fresh item),
				// so later body lines are dropped.
				vItem.contentType = ContentType.valueOf(str.substring(vItem.startOffset, vItem.endOffset));
				switch (vItem.contentType)
				{
				case Contact:
					// The contact takes the localID read so far and keeps it as final. fillHeader
					// writes "#" before "UI", so a contact parsed from that layout is built again
					// once the UI line is read.
					vItem.bToken = new Contact(vItem.getLocalID(), aField, aAttribute, aValue);
					break;
				case Meeting:
					vItem.bToken = new Meeting();
					break;
				case SMS:
					vItem.bToken = new SMS();
					break;
				case Task:
					vItem.bToken = new Task();
					break;
				case File:
					// Linking the file back to this item lets its "MT" line narrow this item's
					// content type.
					vItem.bToken = new File(vItem);
					break;
				default:
					break;
				}
			}
			else if (str.startsWith(DATE_TYPE_PREFX, vItem.startOffset))
			{
				vItem.startOffset = indexOf(str, ASSIGN_SYMBOL, vItem.startOffset, vItem.endOffset) + 1;
				try
				{
					// A malformed date throws ParseException, not NumberFormatException. It
					// reaches the outer Throwable handler, which still reports the line as
					// consumed.
					vItem.lastDateModified = VItemDateFormat.parse(str.substring(vItem.startOffset, vItem.endOffset)).getTime();
				}
				catch (NumberFormatException e)
				{
				}
			}
			else if (str.startsWith(ACTION_TYPE_PREFX, vItem.startOffset))
			{
				vItem.startOffset = indexOf(str, ASSIGN_SYMBOL, vItem.startOffset, vItem.endOffset) + 1;
				// Ordinal lookup: "$A=3" selects ActionType.values()[3]. An out-of-range number
				// throws, and the outer handler swallows it.
				vItem.actionType = ActionType.values()[Integer.parseInt(str.substring(vItem.startOffset, vItem.endOffset))];
			}
			
			else if (str.startsWith(REMOTE_ID_PREFX, vItem.startOffset))
			{
				vItem.startOffset = indexOf(str, ASSIGN_SYMBOL, vItem.startOffset, vItem.endOffset) + 1;
				vItem.remoteID = Long.parseLong(str.substring(vItem.startOffset, vItem.endOffset));
			}
			else if (str.startsWith(LOCAL_ID_PREFX, vItem.startOffset))
			{
				vItem.startOffset = indexOf(str, ASSIGN_SYMBOL, vItem.startOffset, vItem.endOffset) + 1;
				// The same "UI" key carries a path-like string for files and a number for every
				// other token, depending on the token that an earlier "#" line created.
				if(vItem.bToken instanceof File)
				{
					vItem.setFileID(str.substring(vItem.startOffset, vItem.endOffset));
				}
				else
				{
					vItem.localID = Long.parseLong(str.substring(vItem.startOffset, vItem.endOffset));
					if (vItem.bToken instanceof Contact)
					{
						vItem.bToken = new Contact(vItem.localID, aField, aAttribute, aValue);
					}
				}
				
			}			
			else if (str.startsWith(REFERENCE_REMOVAL_FLAG_PREFX, vItem.startOffset))
			{
				vItem.startOffset = indexOf(str, ASSIGN_SYMBOL, vItem.startOffset, vItem.endOffset) + 1;
				// For example, "IF=0" gives NDF and "IF=2" gives only_Reference.
				vItem.referanceRemovalFlag = VItem.RemovalFlag.values()[Integer.parseInt(str.substring(vItem.startOffset, vItem.endOffset))];

			}
			else
			{
				return false;
			}
		}
		catch (Throwable e)
		{
			// a recognized header line counts as consumed even if its value is malformed
			return true;
		}
		return true;
	}

	/**
	 * Moves the cursor to the next line. On the first call, endOffset is -1, so it is first set to
	 * the end of the line at startOffset, and that line is skipped. Characters below 32 are then
	 * skipped, which also passes over blank lines, and endOffset is set to the next "\r\n" and
	 * moved back over trailing control characters. With the sample at position 0, "\r\n" sits at
	 * 16, the start moves to 18, and the next separator is at 27, so "#=Contact" spans [18, 27).
	 * It returns null when no "\r\n" follows.
	 */
	private VItem setNextLineIndexing(String str)
	{
		if (endOffset < startOffset)
		{
			endOffset = str.indexOf(RECORD_SEPARATOR, startOffset);
		}

		while (endOffset < str.length() && str.charAt(endOffset) < 32)
		{
			endOffset++;
		}
		startOffset = endOffset;

		endOffset = str.indexOf(RECORD_SEPARATOR, startOffset);
		while (endOffset > startOffset && str.charAt(endOffset - 1) < 32)
		{
			endOffset--;
		}
		return endOffset == -1 ? null : this;
	}

	/**
	 * Finds aStringToCheck in aString between fromIndex and toIndex.
	 * 
	 * @throws VItemException
	 *             if it is not found
	 */
	static int indexOf( String aString , String aStringToCheck, int fromIndex, int toIndex) throws VItemException
	{
		int i = fromIndex;
		int aStringLength = aStringToCheck.length();
		for (int endIndex = toIndex - aStringLength; i < endIndex; i++)
		{
			if (aString.startsWith(aStringToCheck, i))
			{
				return i;
			}
		}
		throw new VItemException(VItem.class.getName()+"indexOf method");
	}

	public long getHash()
	{
		// 0 when there is no token; otherwise the token's own hash, which for a File is its size.
		return bToken == null ? 0 : bToken.getHash();
	}

	/**
	 * Validates whether the element contained carry information enough to store
	 * to analysis
	 * 
	 * @return IsValid : true if valid or false if other.
	 */
	public boolean IsValid()
	{
		// Requires an action, a content type, at least one identity (localID, remoteID or fileID),
		// a token that validates itself unless the action is Delete, and successful parsing. For
		// example, a Delete item with only remoteID 5 and an empty Contact is valid, because
		// Delete skips the token check.
		return actionType != null && contentType != null
				&& (localID != -1 || remoteID != -1 || fileID != null) && (bToken.isValid() || actionType == ActionType.Delete)
				&& isParsingValid;
	}

	/**
	 * Gets the contained data holder.
	 * 
	 * @return the element contained by this VItem
	 */
	public IToken getBodyToken()
	{
		return bToken;
	}

	/**
	 * Sets the contained data holder and derives the content type from its
	 * class.
	 * 
	 * @param aBodyToken
	 *            the element to contain
	 */
	public void setBodyToken(IToken aBodyToken)
	{
		// The content type is recomputed from the token's class name, so a narrowed type such as
		// Image_File reverts to File unless setContentType is called afterwards.
		this.bToken = aBodyToken;
		contentType = ContentType.valueOf(Utils2.getClassSimpleName(bToken.getClass()));
		countByteCount();
	}
	
	
	public void setDummyToken(ContentType aContentType)
	{
		// Installs an empty token of the class the type needs, then stores the given type, so the
		// file kinds keep their narrowed value. All four file types share File, linked to this
		// item; contacts get ID -1, and any other type throws UnsupportedOperationException.
		switch(aContentType)
		{
			case Contact:
				bToken=new Contact(-1);
				break;
			case SMS:
				bToken=new SMS();
				break;
			case Audio_File:
			case File:
			case Video_File:
			case Image_File:
				bToken=new File(this);
				break;
			case Task:
				bToken=new Task();
				break;
			case Meeting:
				bToken=new Meeting();
				break;
			default:
				throw new UnsupportedOperationException("This content type Dummy is not supported yet"); 
		}
		contentType=aContentType;
	}

	/**
	 * Gets the ActionType associated with an element conatined by this VItem.
	 * 
	 * @return the action type requested
	 */
	public ActionType getActionType()
	{
		return actionType;
	}

	/**
	 * Sets the ActionType associated with an element conatined by this VItem.
	 * 
	 * @param aActionType
	 *            the Action type
	 */
	public void setActionType(ActionType aActionType)
	{
		this.actionType = aActionType;
	}

	/**
	 * Get date in which this VItem was last modified.
	 * 
	 * @return the last date modified
	 */
	public long getLastDateModified()
	{
		return lastDateModified;
	}

	/**
	 * Set the date in which this VItem was last modified.
	 * 
	 * @param aLastDateModified
	 *            the last date modified
	 */
	public void setLastDateModified(long aLastDateModified)
	{
		this.lastDateModified = aLastDateModified;
	}

	public long getRemoteID()
	{
		return this.remoteID;
	}
	
	public void setRemoteID(long anIncrementID)
	{
		// -1 means no remote ID: fillHeader then writes no "ID" line, and IsValid does not count
		// it as an identity.
		this.remoteID=anIncrementID;
	}

	public long getLocalID()
	{
		return this.localID;
	}

	public void setLocalID(long aUniqueId)
	{
		this.localID=aUniqueId;
	}
	
	public String getFileID()
	{
		return fileID;
	}

	public void setFileID(String aFileID)
	{
		// Runs of slashes collapse to one, so "/sdcard//a///b" becomes "/sdcard/a/b".
		this.fileID = aFileID.replaceAll("/+","/");
		countByteCount();
	}

	public RemovalFlag getReferenceRemovalFlag()
	{
		return referanceRemovalFlag;
	}
	
	public boolean isSynced()
	{
		return synced;
	}


	public void setSynced(boolean synced)
	{
		this.synced = synced;
	}


	public boolean isSelectionMarked()
	{
		return isSelected;
	}


	public void setSelectionMark(boolean isSelected)
	{
		this.isSelected = isSelected;
	}

	public ContentType getContentType()
	{
		return contentType;
	}

	/**
	 * @param typeID
	 *            the content type
	 * */
	public void setContentType(ContentType typeID)
	{
		contentType = typeID;
		countByteCount();
	}

	public static String encodeValue(String value)
	{
		// Replaces each character found in decodedValue with its escape and copies all others. The
		// capacity is three times the length, the worst case where every character expands.
		// Example: "a<b\r\n" becomes "a%3Cb%0D%0A". Escaping CR and LF keeps a free-text value on
		// a single line of the format.
		StringBuilder builder = new StringBuilder(value.length() * 3);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			int j = 0;
			while (j < decodedValue.length && c != decodedValue[j])
			{
				j++;
			}
			if (j < decodedValue.length)
			{
				builder.append(encodedValue[j]);
			}
			else
			{
				builder.append(c);
			}
		}
		return builder.toString();
	}

	public static String decodeValue(String value)
	{
		// At each '%' it tries the escapes in table order. On a match it writes the decoded
		// character and skips the two hex digits; otherwise it keeps the '%' as is. Example:
		// "50%25 off%0A" becomes "50% off\n", and "100%" stays "100%".
		if (value == null)
		{
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '%')
			{
				for (int j = 0; j < encodedValue.length; j++)
				{
					if (value.startsWith(encodedValue[j], i))
					{
						c = decodedValue[j];
						i += 2;
						break;
					}
				}
			}
			builder.append(c);
		}
		return builder.toString();
	}

	public static String decodeValueOLD(String value)
	{
		// Copies the text up to the first '%'. For every '%' it then appends the decoded character
		// when the next three characters match an escape, advances three positions either way, and
		// copies the text up to the next '%'. Example: "a%0Ab" becomes "a\nb".
		int index = value.indexOf('%');
		if (index == -1)
		{
			return value;
		}
		StringBuilder builder = new StringBuilder(value.substring(0, index));
		while (true)
		{
			for (int j = 0; j < encodedValue.length; j++)
			{
				if (value.startsWith(encodedValue[j], index))
				{
					builder.append(decodedValue[j]);
					break;
				}
			}
			// skip the escape sequence
			index += 3;
			int next = value.indexOf('%', index);
			if (next == -1)
			{
				if (index < value.length())
				{
					builder.append(value.substring(index));
				}
				return builder.toString();
			}
			builder.append(value, index, next);
			index = next;
		}
	}

	public static String encodeValueOLD(String value)
	{
		// Escapes only carriage return and line feed. It keeps characters from 0x20 to 0x7E and
		// above 0xA0, which drops 0x7F through 0xA0 too, and copies '%' unescaped.
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\r')
			{
				builder.append("%0D");
			}
			else if (c == '\n')
			{
				builder.append("%0A");
			}
			else if (c > 0x1f && (c < 0x7f || c > 0xa0))
			{
				// other control characters are dropped
				builder.append(c);
			}
		}
		return builder.toString();
	}

	// The byte size of the item is not tracked, mVItemSize stays 0
	private void countByteCount()
	{
	}

	/**
	 * Each constant holds one bit; the SMS flags value is a combination of these bits.
	 */
	static public enum MessageFlag
	{
		None(0x0), Read(0x1), NotifyDelivery(0x2), NotifyRead(0x4);

		public final int bitWise;

		private MessageFlag(int bitWise)
		{
			this.bitWise = bitWise;
		}

		static public int getBitMask()
		{
			// ORs every constant: 0 | 1 | 2 | 4 = 7, the mask of all known bits.
			MessageFlag[] values = MessageFlag.values();
			int bitMask = 0;
			for (MessageFlag singleFlag : values )
			{
				bitMask |= singleFlag.bitWise;
			}
			return bitMask;
		}
	}

	/**
	 * parse rejects every line and isValid returns false. A Task item therefore passes
	 * VItem.IsValid only with the Delete action, and each of its body lines is tried again as a
	 * header.
	 */
	public static class Task extends ExtendedToken
	{

		public final static String PREFIX_SUBJECT = "SUB";
		public final static String PREFIX_LOCATION = "LOC";
		public final static String PREFIX_COMPLETE_DATE = "CD";
		public final static String PREFIX_DESCRIPTION = "DESC";
		public final static String PREFIX_IS_DONE = "IDONE";
		public final static String PREFIX_DUE_DATE = "DD";
		
		private long taskByteCount = 0;
		

		@Override
		public StringBuilder appendToStringBuilder(StringBuilder aStringBuilder)
		{
			return null;
		}

		@Override
		public boolean setTokens(Object[] aTokenArray)
		{
			countByteSize();
			return false;
		}

		@Override
		public long getHash()
		{
			return toString().hashCode();
		}

		@Override
		public boolean parse(String rowLine, int start, int end) throws VItemException
		{
			return false;
		}

		@Override
		public boolean isValid()
		{
			return false;
		}

		@Override
		public Object[] getTokens()
		{
			return new Object[0]; 
		}

		@Override
		public IToken cloneDummy()
		{
			return null;
		}
	}

	/**
	 * Body token for file items, read and written as "FN", "FP", "FD", "MT" and "FS" lines with
	 * raw values. vItemref is set only by the private constructor, which a "#=File" header or
	 * setDummyToken uses, so that a parsed "MT" line can narrow the owning item's content type.
	 */
	public static class File extends ExtendedToken
	{
		private static final String FILE_NAME = "FN";
		private static final String FILE_PATH = "FP";
		private static final String FILE_MIME_TYPE = "MT";
		private static final String FILE_DATE = "FD";
		private static final String FILE_SIZE = "FS";

		// -----------------------------------
		private String name = null;
		private String path = null;
		private String thumbnailPath = null;
		private long modifiedDate = -1L;
		private long size = 0L;
		private MimeType mimeType = null;
		private long vFileSize = 0;
		private VItem vItemref; 
		
		// Constructors
		
		private File(VItem aVItemRef)
		{
			vItemref = aVItemRef;
		}
		
		public File(String aName, String aPath, long aModifiedDate, long aSize)
		{
			set(aName, aPath, aModifiedDate, aSize);
		}

		public File(String aName, String aPath, MimeType aMimeType, long aModifiedDate, long aSize)
		{
			this.mimeType = aMimeType;
			set(aName, aPath, aModifiedDate, aSize);
		}
		
		public File(MimeType aMimeType)
		{
			setMimeType(aMimeType);
		}

		@Override
		public boolean parse(String str, int startOffset, int endOffset) throws IndexOutOfBoundsException, NumberFormatException, VItemException
		{
			// Returning false hands the line back to VItem.parse, which tries it as a header.
			// countByteSize runs on every path through finally.
			try
			{
				if (str.startsWith(FILE_NAME, startOffset))
				{
					this.name = str.substring(indexOf(str, ASSIGN_SYMBOL, startOffset, endOffset) + 1, endOffset);
				}
				else if (str.startsWith(FILE_PATH, startOffset))
				{
					setPath(str.substring(indexOf(str, ASSIGN_SYMBOL, startOffset, endOffset) + 1, endOffset));
				}
				else if (str.startsWith(FILE_DATE, startOffset))
				{
					this.modifiedDate = VItemDateFormat.parse(str.substring(indexOf(str, ASSIGN_SYMBOL, startOffset, endOffset) + 1, endOffset)).getTime();
				}
				else if (str.startsWith(FILE_SIZE, startOffset))
				{
					size = Long.parseLong(str.substring(indexOf(str, ASSIGN_SYMBOL, startOffset, endOffset) + 1, endOffset));
				}
				else if (str.startsWith(FILE_MIME_TYPE, startOffset))
				{
					this.mimeType = MimeType.getValueOf(str.substring(indexOf(str, ASSIGN_SYMBOL, startOffset, endOffset) + 1, endOffset));
					// The MIME kind selects Image_File, Audio_File or Video_File for the owning
					// item; other kinds leave its type unchanged.
					switch (mimeType.getType())
					{
					case image:
						vItemref.setContentType(ContentType.Image_File);
						break;
					case audio:
						vItemref.setContentType(ContentType.Audio_File);
						break;
					case video:
						vItemref.setContentType(ContentType.Video_File);
						break;
					default:
						break;
					}
				}
				else
				{
					return false;
				}
			}
			catch (Throwable th)
			{
				// a recognized line counts as consumed even if its value is malformed
				return true;
			}
			finally
			{
				countByteSize();
			}
			return true;
		}

		public Object[] getTokens()
		{
			// Positional order is name, path, date, size, the order setTokens reads; the MIME type
			// is not part of it.
			return new Object[] { getName(), getPath(), modifiedDate, size };
		}

		
		/**
		 * Expects {String name, String path, Long date, Long or Integer size} by position. A wrong type or
		 * a short array returns false, and the fields set before the failure stay.
		 */
		public boolean setTokens(Object[] aTokenArray)
		{
			try
			{
				setName((String) aTokenArray[0]);
				setPath((String) aTokenArray[1]);
				modifiedDate = (Long) aTokenArray[2];
				this.size = ((Number) aTokenArray[3]).longValue();
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				countByteSize();
			}
			return true;

		}

		@Override
		public StringBuilder appendToStringBuilder(StringBuilder aStringBuilder)
		{
			// Name, path, date and MIME lines are written only when set, and the MIME line is
			// skipped for NOT_SUPPORTED. The size line is always written, as 0 when unknown.
			if (name != null)
			{
				aStringBuilder.append(FILE_NAME + ASSIGN_SYMBOL + getName() + RECORD_SEPARATOR);
			}

			if (getPath() != null)
			{
				aStringBuilder.append(FILE_PATH + ASSIGN_SYMBOL + getPath() + RECORD_SEPARATOR);
			}

			if (getLastModifiedDate() != -1L)
			{
				aStringBuilder.append(FILE_DATE + ASSIGN_SYMBOL + VItemDateFormat.format(new Date(modifiedDate)) + RECORD_SEPARATOR);
			}

			if (getMimeType() != null && getMimeType() != MimeType.NOT_SUPPORTED)
			{
				aStringBuilder.append(FILE_MIME_TYPE + ASSIGN_SYMBOL + getMimeType().toString() + RECORD_SEPARATOR);
			}

			aStringBuilder.append(FILE_SIZE + ASSIGN_SYMBOL + size + RECORD_SEPARATOR);

			return aStringBuilder;
		}

		public boolean isValid()
		{
			// A file item needs both a name and a path.
			return getName() != null && getPath() != null;
		}

		public IToken cloneDummy()
		{
			return new File(MimeType.NOT_SUPPORTED);
		}

		public long getHash()
		{
			// The size alone is the hash, so two files of equal size hash alike.
			return getSize();
		}

		public void set(String aName, String aPath, long aModifiedDate, long aSize)
		{
			// Shared by both public constructors; setPath normalizes the path.
			setName(aName);
			setPath(aPath);
			this.modifiedDate = aModifiedDate;
			this.size = aSize;
			countByteSize();
		}

		public String getName()
		{
			return name;
		}
		
		public void setName(String aValue)
		{
			name = aValue;
			countByteSize();
		}

		public void setPath(String newPath)
		{
			// Ensures a trailing separator and collapses runs of slashes. With "/" as separator,
			// "/sdcard//DCIM" becomes "/sdcard/DCIM/".
			if(!newPath.endsWith(java.io.File.separator))
			{
				newPath += java.io.File.separator; 
			}
			path = newPath;
			path = path.replaceAll("/+", "/");
			this.countByteSize();
		}

		public String getPath()
		{
			return path;
		}

		public long getLastModifiedDate()
		{
			return modifiedDate;
		}

		public long getSize()
		{
			return size;
		}

		public MimeType getMimeType()
		{
			return mimeType;
		}

		protected void setMimeType(MimeType aMimeType)
		{
			this.mimeType = aMimeType;
			countByteSize();
		}

		public void setSize(long size)
		{
			this.size = size;
		}

		public String getThumbnailPath()
		{
			return thumbnailPath;
		}

		public void setThumbnailPath(String thumbnailPath)
		{
			this.thumbnailPath = thumbnailPath;
		}

		/**
		 * @param lastModifiedDate
		 *            the lastModifiedDate to set
		 */
		public void setModifiedDate(long lastModifiedDate)
		{
			this.modifiedDate = lastModifiedDate;
		}
	}

	/**
	 * A Vector of VRecords used as a body token; each accepted body line becomes one record.
	 * vcByteCount tracks the serialized size. The overridden add and remove methods count each
	 * record's byte count plus 2 for the "\r\n" that appendToStringBuilder writes after it, so a
	 * 10-byte record adds 12.
	 */
	private static class BaseVRecordContainer extends Vector<VRecord> implements IToken
	{
		private long vcByteCount = 0;
		/**
		 * Classes instantiated by reflection for every parsed line. Each needs an accessible
		 * no-argument constructor, or parse throws VItemException.
		 */
		Class<? extends IToken.IField> Field;
		Class<? extends IToken.IAttribute> Attribute;
		Class<? extends IToken.IValue> Value;

		public BaseVRecordContainer(Class<? extends IToken.IField> aField, Class<? extends IToken.IAttribute> aAttribute,
				Class<? extends IToken.IValue> aValue)
		{
			super(1);
			Field = aField;
			Attribute = aAttribute;
			Value = aValue;
		}

		public BaseVRecordContainer()
		{
			// Default configuration: BaseField, BaseAttribute and BaseValue.
			this(BaseField.class, BaseAttribute.class, BaseValue.class);
		}

		@Override
		public boolean parse(String aString, int aStart, int aEnd) throws VItemException
		{
			try
			{
				// A fresh triple per line, because the record keeps its instances. A line the
				// record rejects is not added, and false lets VItem.parse try it as a header.
				VRecord vRecord = new VRecord(Field.newInstance(), Attribute.newInstance(), Value.newInstance());
				if (vRecord.parse(aString, aStart, aEnd))
				{
					add(vRecord);
					return true;
				}
				return false;
			}
			catch (InstantiationException e)
			{
				throw new VItemException("Class probably lacks of default constructor", e);
			}
			catch (IllegalAccessException e)
			{
				throw new VItemException(e);
			}
		}

		@Override
		public boolean add(VRecord aVRecord)
		{
			vcByteCount += aVRecord.getVItemByteCount() + 2;
			return super.add(aVRecord);
		}

		@Override
		public void addElement(VRecord aVRecord)
		{
			super.addElement(aVRecord);
			vcByteCount += aVRecord.getVItemByteCount() + 2;
		}

		public boolean remove(VRecord aVRecord)
		{
			if (super.remove(aVRecord))
			{
				vcByteCount -= aVRecord.getVItemByteCount() + 2;
				return true;
			}
			return false;
		}

		@Override
		public VRecord remove(int index)
		{
			VRecord vRecord = super.remove(index);
			if (vRecord != null)
			{
				vcByteCount -= vRecord.getVItemByteCount() + 2;
			}
			return vRecord;
		}

		public boolean removeElement(VRecord aVRecord)
		{
			if (super.removeElement(aVRecord))
			{
				vcByteCount -= aVRecord.getVItemByteCount() + 2;
				return true;
			}
			return false;
		}

		@Override
		public void removeElementAt(int index)
		{
			// get(index) throws for an index out of range before the count or the list changes.
			VRecord vRecord = get(index);
			if (vRecord != null)
			{
				vcByteCount -= vRecord.getVItemByteCount() + 2;
			}
			super.removeElementAt(index);
		}

		@Override
		public Object[] getTokens()
		{
			return toArray();
		}

		@Override
		public boolean setTokens(Object[] someTokens)
		{
			// Adds each VRecord. A non-VRecord entry is skipped and makes the result false, while
			// the other entries are still added.
			boolean rtn = true;
			for (Object token : someTokens)
			{
				try
				{
					add((VRecord) token);
				}
				catch (ClassCastException e)
				{
					rtn = false;
				}
			}
			return rtn;
		}

		@Override
		public StringBuilder appendToStringBuilder(StringBuilder aStringBuilder)
		{
			for (VRecord vRecord : this)
			{
				vRecord.appendToStringBuilder(aStringBuilder);
				aStringBuilder.append(RECORD_SEPARATOR);
			}
			return aStringBuilder;
		}

		@Override
		public boolean isValid()
		{
			// An empty container is invalid.
			return !isEmpty();
		}

		@Override
		public IToken cloneDummy()
		{
			// Always a Contact with ID -1 and the default record classes.
			return new Contact(-1);
		}

		@Override
		public String toString()
		{
			return appendToStringBuilder(new StringBuilder()).toString();
		}

		@Override
		public long getHash()
		{
			// the thumbnail field (99) is left out of the hash
			Field_3 thumbField = new Field_3(99);
			// Summing makes the hash independent of record order: records hashing 5 and 7 give 12
			// in either order.
			long hash = 0;
			for (VRecord vRecord : this)
			{
				if (!vRecord.compareField(thumbField))
				{
					hash += vRecord.getHash();
				}
			}
			return hash;
		}

		@Override
		public long getVItemByteCount()
		{
			return vcByteCount;
		}
	}

	/**
	 * Body token for calendar items. parse reads one "KEY:attr=value" line per call into public
	 * fields. appendToStringBuilder writes every scalar field as "KEY:0=value", with an empty
	 * value when unset, then all reminder cells and one attendee line per flag. Free text goes
	 * through encodeValue and decodeValue, and dates through VItemDateFormat.
	 */
	public static class Meeting extends ExtendedToken
	{
		// Actual Record fields, Attribute, value configuration
		public final static String PREFIX_SUBJECT = "SUB";
		public final static String PREFIX_LOCATION = "LOC";
		public final static String PREFIX_BODY = "BD";
		public final static String PREFIX_DESCRIPTION = "DESC";
		public final static String PREFIX_START_DATE = "SDT";
		public final static String PREFIX_END_DATE = "EDT";
		public final static String PREFIX_CREATION_DATE = "CDATE";
		public final static String PREFIX_TIME_ZONE = "TZ";
		public final static String PREFIX_ATTENDEES = "ATT";
		public final static String PREFIX_IS_RECURRENT = "IREC";
		public final static String PREFIX_CATEGORIES = "CAT";
		public final static String PREFIX_CLASSIFICATION = "CLAS";
		public final static String PREFIX_PRIORITY = "PR";
		public final static String PREFIX_ALL_DAY_EVENT = "IAD";
		public final static String PREFIX_HAS_ATTENDEE_DATA = "HAD";

		public final static String PREFIX_REMINDER_TYPE_DEFAULT = "RDEF";
		public final static String PREFIX_REMINDER_TYPE_EMAIL = "REM";
		public final static String PREFIX_REMINDER_TYPE_AUDIO = "RAU";
		public final static String PREFIX_REMINDER_TYPE_PROCEDURE = "RPR";

		public final static String ATT_REMINDER_RUN_TIME = "RRT";
		public final static String ATT_REMINDER_PARAMS = "RP";
		public final static String ATT_REMINDER_SNOOZE_TIME = "RST";
		public final static String ATT_REMINDER_REPEAT_COUNT = "RRC";
		public final static String ATT_REMINDER_EXTRA_INFO = "REI";
		public final static String ATT_TIME_ZONE_LOCATION = "S";
		public final static String ATT_ATTENDEES_REQUIRED = "AR";
		public final static String ATT_ATTENDEES_OPTIONAL = "AO";

		/**
		 * Dimensions of remainderTimes: 4 reminder types by 5 attributes, indexed through
		 * getReminderPrefixIndex and getReminderAttIndex.
		 */
		public final static int COUNT_REMINDER_TIMERS = 5;
		public final static int COUNT_REMINDER_TYPES = 4;

		/**
		 * DAY_MILLISECONDS is 86,400,000; ALL_DAY_INTERVAL is 86,399,000, the span from 00:00:00
		 * to 23:59:59.
		 */
		public final long DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
		public final long ALL_DAY_INTERVAL = 23 * 60 * 60 * 1000 + 59 * 60 * 1000 + 59 * 1000;
		/**
		 * Global switch read by validateDate; while it is false, all dates are written unchanged.
		 */
		public static boolean correctTimeLimits = false;
		private static final String rowRegExSplitter = "(:)|(=)";

		public String subject = null;
		public String location = null;
		public String description = null; // notes attached to the meeting
		public String body = null;
		public Date startDate = null;
		public Date endDate = null;
		public Date creationDate = null;
		/**
		 * Offset in milliseconds east of UTC, for example 7,200,000 for "+0200"; it starts as the
		 * device's raw offset.
		 */
		public int timeZone = TimeZone.getDefault().getRawOffset();
		public String timeZoneLocation = null;
		public boolean isRecurrent = false;
		public String categories = null;
		public String classification = null;
		public Meeting.Priority priority = Priority.MEDIUM;
		public boolean isAllDayEvent = false; // with correctTimeLimits set, dates are written
																				// as 00:00 to 23:59 of the day
		public boolean hasAttendeeData = false;
		/**
		 * Counts the cells of remainderTimes that hold a value other than -1. setReminderTime
		 * keeps it, clearReminderTimes resets it, and hasReminders reads it.
		 */
		private int remindersCounter = 0;

		private long meetingByteCount = 0;

		/**
		 * -1 marks an unset cell; the private constructor sets every cell to -1 through
		 * clearReminderTimes.
		 */
		private int[][] remainderTimes = new int[COUNT_REMINDER_TYPES][COUNT_REMINDER_TIMERS];

		/**
		 * Keyed by attendee string, so adding the same attendee twice keeps one entry with the
		 * latest flag.
		 */
		private HashMap<String, Meeting.AttendeeFlag> attendees = new HashMap<String, AttendeeFlag>();

		private VRecord tVRecord = new VRecord();

	
		public static enum Priority
		{
			LOW, MEDIUM, HIGH
		}

		public static enum AttendeeFlag
		{
			REQUIRED, OPTIONAL
		}

		private Meeting()
		{
			// Every public constructor chains here, so the reminder grid always starts unset.
			clearReminderTimes();
		}

		public Meeting(String aSubject, Date aStartDate, Date anEndDate)
		{
			this(aSubject, aStartDate, anEndDate, false);
		}

		public Meeting(String aSubject, Date aStartDate, Date anEndDate, boolean isAllDay)
		{
			this();
			this.subject = aSubject;
			this.startDate = aStartDate;
			this.endDate = anEndDate;
			this.isAllDayEvent = isAllDay;
			countByteSize();
		}

		public boolean parse(String rowLine, int start, int end) throws VItemException
		{
			tVRecord.parse(rowLine, start, end);

			try
			{
				// Prefixes are tested with startsWith in this order. An unmatched line returns
				// false so VItem.parse can try it as a header. Any failure on a matched line, such
				// as an unparsable date or an out-of-range priority ordinal, is swallowed, counted
				// as consumed, and leaves the previous value.
				if (rowLine.startsWith(PREFIX_SUBJECT, start))
				{
					subject = decodeValue(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_LOCATION, start))
				{
					location = decodeValue(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_DESCRIPTION, start))
				{
					description = decodeValue(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_BODY, start))
				{
					body = decodeValue(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_START_DATE, start))
				{
					this.startDate = VItemDateFormat.parse(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_END_DATE, start))
				{
					endDate = VItemDateFormat.parse(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_TIME_ZONE, start))
				{
					parseTimeZone(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_IS_RECURRENT, start))
				{
					isRecurrent = !rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end).equals("0");
				}
				else if (rowLine.startsWith(PREFIX_CATEGORIES, start))
				{
					categories = rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end);
				}
				else if (rowLine.startsWith(PREFIX_CLASSIFICATION, start))
				{
					classification = rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end);
				}
				else if (rowLine.startsWith(PREFIX_PRIORITY, start))
				{
					priority = Priority.values()[Integer.parseInt(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end))];
				}
				else if (rowLine.startsWith(PREFIX_ALL_DAY_EVENT, start))
				{
					isAllDayEvent = !rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end).equals("0");
				}
				else if (rowLine.startsWith(PREFIX_CREATION_DATE, start))
				{
					creationDate = VItemDateFormat.parse(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(PREFIX_REMINDER_TYPE_DEFAULT, start) || rowLine.startsWith(PREFIX_REMINDER_TYPE_AUDIO, start)
						|| rowLine.startsWith(PREFIX_REMINDER_TYPE_EMAIL, start)
						|| rowLine.startsWith(PREFIX_REMINDER_TYPE_PROCEDURE, start))
				{
					// Splitting on ':' or '=' gives [type, attribute, value], so "RDEF:RRT=15"
					// sets remainderTimes[0][0] to 15. For "RDEF:RRT=" split drops the trailing
					// empty part, tLine[2] throws, and the catch leaves the cell unset.
					String tLine[] = rowLine.substring(start, end).split(rowRegExSplitter);
					setReminderTime(tLine[0], tLine[1], Integer.parseInt(tLine[2]));
				}
				else if (rowLine.startsWith(PREFIX_ATTENDEES, start))
				{
					// Attendee lines look like "ATT:AR=ann;bob;". The text between ':' and '='
					// selects the flag, and anything other than "AR" means OPTIONAL. The value is
					// split on ';', so both names are stored as REQUIRED; a last entry without a
					// trailing ';' is read up to end.
					int attributeIndex = VItem.indexOf(rowLine, FA_DELIMITER, start, end) + 1;
					int assignIndex = VItem.indexOf(rowLine, ASSIGN_SYMBOL, attributeIndex, end);

					AttendeeFlag tAttendeeFlag = rowLine.substring(attributeIndex, assignIndex).equals(ATT_ATTENDEES_REQUIRED) ?
							Meeting.AttendeeFlag.REQUIRED
							: Meeting.AttendeeFlag.OPTIONAL;

					// attendees are separated by ';'
					int beginIndex = assignIndex + 1;
					int lastIndex = rowLine.indexOf(";", beginIndex);

					// lastIndex < end stops the scan from using a ';' that belongs to a later line
					// of the same string.
					while (lastIndex != -1 && lastIndex < end)
					{
						attendees.put(rowLine.substring(beginIndex, lastIndex), tAttendeeFlag);
						beginIndex = lastIndex + 1;
						lastIndex = rowLine.indexOf(";", beginIndex);
					}
					if (beginIndex < end)
					{
						attendees.put(rowLine.substring(beginIndex, end), tAttendeeFlag);
					}
				}
				else if (rowLine.startsWith(PREFIX_HAS_ATTENDEE_DATA, start))
				{
					hasAttendeeData = !rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end).equals("0");
				}
				else
				{
					countByteSize();
					return false;
				}
			}
			catch (Throwable th)
			{
				countByteSize();
				return true;
			}
			countByteSize();
			return true;
		}

		public Object[] getTokens()
		{
			// Positional array that setTokens reads back in the same order. The reminder array and
			// attendee map are the fields themselves, so changes made through them affect this
			// meeting.
			return new Object[] { subject, location, description, body, startDate, endDate, creationDate, timeZone, isRecurrent, categories,
					classification, priority, isAllDayEvent, remainderTimes, attendees };
		}

		@SuppressWarnings("unchecked")
		public boolean setTokens(Object[] someTokens)
		{
			// Expects exactly the getTokens order and types, with Integer for the time zone and
			// Boolean for the flags; a wrong type throws ClassCastException to the caller.
			subject = (String) someTokens[0];
			location = (String) someTokens[1];
			description = (String) someTokens[2];
			body = (String) someTokens[3];
			startDate = (Date) someTokens[4];
			endDate = (Date) someTokens[5];
			creationDate = (Date) someTokens[6];
			timeZone = ((Integer) someTokens[7]).intValue();
			isRecurrent = ((Boolean) someTokens[8]).booleanValue();
			categories = (String) someTokens[9];
			classification = (String) someTokens[10];
			priority = (Priority) someTokens[11];
			isAllDayEvent = ((Boolean) someTokens[12]).booleanValue();
			remainderTimes = (int[][]) someTokens[13];
			attendees = (HashMap<String, Meeting.AttendeeFlag>) someTokens[14];
			countByteSize();
			return true;
		}

		public StringBuilder appendToStringBuilder(StringBuilder builderName)
		{
			// Each scalar line is written even when empty, and start and end go through
			// validateDate. getHash hashes this text, so meetings with equal written data hash
			// alike.
			builderName.append(PREFIX_START_DATE).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((startDate == null ? "" : VItemDateFormat.format(validateDate(true)))).append(RECORD_SEPARATOR);
			builderName.append(PREFIX_END_DATE).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((endDate == null ? "" : VItemDateFormat.format(validateDate(false)))).append(RECORD_SEPARATOR);
			builderName.append(PREFIX_CREATION_DATE).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((creationDate == null ? "" : VItemDateFormat.format(creationDate))).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_SUBJECT).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((subject == null ? "" : encodeValue(subject))).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_LOCATION).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((location == null ? "" : encodeValue(location))).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_DESCRIPTION).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((description == null ? "" : encodeValue(description))).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_BODY).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((body == null ? "" : encodeValue(body))).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_IS_RECURRENT).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((isRecurrent == false ? "0" : "1")).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_CATEGORIES).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((categories == null ? "" : categories)).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_CLASSIFICATION).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((classification == null ? "" : classification)).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_PRIORITY).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((priority == null ? "" : priority.ordinal())).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_ALL_DAY_EVENT).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL)
					.append((isAllDayEvent == false ? "0" : "1")).append(RECORD_SEPARATOR);

			builderName.append(PREFIX_HAS_ATTENDEE_DATA).append(FA_DELIMITER).append("0").append(ASSIGN_SYMBOL).append(hasAttendeeData ? "1" : "0")
					.append(RECORD_SEPARATOR);

			// write every reminder type / attribute pair, with an empty value when unset
			for (int i = 0; i < remainderTimes.length; i++)
			{
				// Row i maps to getReminderPrefix(i) and column j to getReminderAttStr(j), the
				// inverses of the lookups used on parse. That gives 20 lines, such as "RAU:RST="
				// for an unset audio snooze time.
				for (int j = 0; j < remainderTimes[i].length; j++)
				{
					builderName.append(getReminderPrefix(i)).append(FA_DELIMITER).append(getReminderAttStr(j)).append(ASSIGN_SYMBOL)
							.append((remainderTimes[i][j] == -1 ? "" : remainderTimes[i][j])).append(RECORD_SEPARATOR);
				}
			}

			// Attendees are grouped by flag into two ';'-terminated lists in HashMap iteration
			// order. A line is written only for a non-empty group, and parse reads it back with
			// the same flag.
			StringBuilder requiredBuilder = new StringBuilder(attendees.size());
			StringBuilder optionalBuilder = new StringBuilder(attendees.size());
			for (String tAttendeeKey : attendees.keySet())
			{
				switch (attendees.get(tAttendeeKey))
				{
				case REQUIRED:
					requiredBuilder.append(tAttendeeKey).append(";");
					break;
				case OPTIONAL:
					optionalBuilder.append(tAttendeeKey).append(";");
					break;
				default:
				}
			}

			if (requiredBuilder.length() > 0)
			{
				builderName.append(PREFIX_ATTENDEES).append(FA_DELIMITER).append(ATT_ATTENDEES_REQUIRED).append(ASSIGN_SYMBOL)
						.append(requiredBuilder.toString()).append(RECORD_SEPARATOR);
			}

			if (optionalBuilder.length() > 0)
			{
				builderName.append(PREFIX_ATTENDEES).append(FA_DELIMITER).append(ATT_ATTENDEES_OPTIONAL).append(ASSIGN_SYMBOL)
						.append(optionalBuilder.toString()).append(RECORD_SEPARATOR);
			}

			return builderName;
		}

		/**
		 * When correctTimeLimits is set, moves the start / end of an all-day
		 * event to the limits of its day.
		 * 
		 * @param isStart
		 *            , which type of time check/fix shall perform
		 * @return corrected date
		 */
		private Date validateDate(boolean isStart)
		{
			// Only all-day events with correctTimeLimits set are moved. The day is the UTC day of
			// the stored date, shifted by the device's current default zone.
			if (correctTimeLimits)
			{
				if (isAllDayEvent)
				{
					final int timeZoneMilliShift;
					final int dstMilliShift;
					final long tDate = (isStart ? startDate : endDate).getTime();

					TimeZone tTimeZone = TimeZone.getDefault();
					timeZoneMilliShift = tTimeZone.getRawOffset();
					dstMilliShift = tTimeZone.inDaylightTime(new Date(tDate)) ? tTimeZone.getDSTSavings() : 0;

					// tDate % DAY gives the ms since UTC midnight. For tDate = 90,000,000 with a
					// raw offset of 7,200,000 and no DST, this gives 86,400,000 - 7,200,000 =
					// 79,200,000. The end is then 79,200,000 + 86,399,000 = 165,599,000. The DST
					// savings are subtracted only when the date falls in daylight time.
					long local0 = tDate - tDate % DAY_MILLISECONDS - timeZoneMilliShift - dstMilliShift;

					return isStart ? new Date(local0) : new Date(local0 + ALL_DAY_INTERVAL);
				}
				return isStart ? startDate : endDate;
			}
			else
			{
				return isStart ? startDate : endDate;
			}
		}

		public int getReminderPrefixIndex(String Field)
		{

			// Maps RDEF, RAU, REM and RPR to rows 0 to 3; any other string gives -1, and using
			// that index in setReminderTime or getReminderTime throws
			// ArrayIndexOutOfBoundsException.
			if (Field.equals(Meeting.PREFIX_REMINDER_TYPE_DEFAULT))
			{
				return 0;
			}
			else if (Field.equals(Meeting.PREFIX_REMINDER_TYPE_AUDIO))
			{
				return 1;
			}
			else if (Field.equals(Meeting.PREFIX_REMINDER_TYPE_EMAIL))
			{
				return 2;
			}
			else if (Field.equals(Meeting.PREFIX_REMINDER_TYPE_PROCEDURE))
			{
				return 3;
			}
			return -1;
		}

		public int getReminderAttIndex(String Attribute)
		{
			// Maps RRT, RST, RRC, REI and RP to columns 0 to 4; any other string gives -1, with
			// the same result.
			if (Attribute.equals(Meeting.ATT_REMINDER_RUN_TIME))
			{
				return 0;
			}
			else if (Attribute.equals(Meeting.ATT_REMINDER_SNOOZE_TIME))
			{
				return 1;
			}
			else if (Attribute.equals(Meeting.ATT_REMINDER_REPEAT_COUNT))
			{
				return 2;
			}
			else if (Attribute.equals(Meeting.ATT_REMINDER_EXTRA_INFO))
			{
				return 3;
			}
			else if (Attribute.equals(Meeting.ATT_REMINDER_PARAMS))
			{
				return 4;
			}
			return -1;
		}

		public boolean hasAttendees()
		{
			// Also true when the "HAD" flag reports attendee data even though no attendee was
			// parsed.
			return attendees.size() > 0 || hasAttendeeData;
		}

		public boolean hasReminders()
		{
			return remindersCounter > 0;
		}

		public IToken cloneDummy()
		{
			return new Meeting();
		}

		public long getHash()
		{
			// Hash of the full serialized text, so any change to a written field changes it.
			return toString().hashCode();
		}

		public String toString()
		{
			StringBuilder tBuilder = new StringBuilder();
			appendToStringBuilder(tBuilder);
			return tBuilder.toString();
		}

		public void setReminderTime(String Field, String Attribute, int aNumberOfTicks)
		{
			// Null arguments are logged and ignored, and any negative count is stored as -1,
			// meaning unset. The counter follows transitions: setting RDEF/RRT to 10 makes it 1,
			// setting it to 20 keeps 1, and clearReminderTime brings it back to 0.
			if (Field == null || Attribute == null)
			{
				BackupLog.log(Level.WARNING, "Won't set Reminder time because prefix: " + Field + "or  attribute: " + Attribute + " is NULL");
				return;
			}

			if (aNumberOfTicks < 0)
			{
				aNumberOfTicks = -1;
			}

			int PrefixIndex = getReminderPrefixIndex(Field);
			int AttributeIndex = getReminderAttIndex(Attribute);

			if (remainderTimes[PrefixIndex][AttributeIndex] == -1)
			{
				if (aNumberOfTicks != -1)
				{
					remindersCounter++;
				}
			}
			else
			{
				if (aNumberOfTicks == -1)
				{
					remindersCounter--;
				}
			}

			remainderTimes[PrefixIndex][AttributeIndex] = aNumberOfTicks;
		}

		public int getReminderTime(String Field, String Attribute)
		{
			return remainderTimes[getReminderPrefixIndex(Field)][getReminderAttIndex(Attribute)];
		}

		public int getReminderTime(int Field, int Attribute)
		{
			// No range check: Field must be 0 to 3 and Attribute 0 to 4.
			return remainderTimes[Field][Attribute];
		}

		
		/**
		 * Clears a single reminder value.
		 * @param Field
		 * @param Attribute
		 */
		public void clearReminderTime(String Field, String Attribute)
		{
			setReminderTime(Field, Attribute, -1);
		}
		
		/**
		 * Clears all reminder values and resets the reminder counter.
		 */
		public void clearReminderTimes()
		{
			for (int i = 0; i < remainderTimes.length; i++)
			{
				for (int j = 0; j < remainderTimes[i].length; j++)
				{
					remainderTimes[i][j] = -1;
				}
			}
			remindersCounter = 0;
		}

		public void addAttendee(String aAttendee, Meeting.AttendeeFlag arequirmentFlag)
		{
			attendees.put(aAttendee, arequirmentFlag);
		}

		public Set<Map.Entry<String, Meeting.AttendeeFlag>> getAttendees()
		{
			return attendees.entrySet();
		}

		public boolean removeAttendee(String anAttendee)
		{
			return attendees.remove(anAttendee) != null;
		}

		public boolean isInInterval(long fromDateMilliSecond, long toDateMilliSecond)
		{
			// Inclusive at both ends, and true only when the whole meeting lies inside the range;
			// both startDate and endDate must be set.
			return startDate.getTime() >= fromDateMilliSecond && endDate.getTime() <= toDateMilliSecond;
		}

		public boolean isInInterval(Date fromDate, Date toDate)
		{
			return startDate.getTime() >= fromDate.getTime() && endDate.getTime() <= toDate.getTime();
		}
		
		/**
		 * Parses the time zone offset, falling back to the default raw offset.
		 * @param aTimeZoneString
		 */
		public void parseTimeZone(String aTimeZoneString)
		{
			Date tDate;
			try
			{
				// The "Z" pattern parses only an offset, so the result is 1970-01-01 00:00 in that
				// offset. For "+0200" that is -7,200,000 ms from the epoch, and negating it gives
				// 7,200,000. An unparsable string restores the default raw offset.
				tDate = VItemTimeZoneFormat.parse(aTimeZoneString);
				timeZone = (int) -tDate.getTime();
			}
			catch (ParseException e)
			{
				timeZone = TimeZone.getDefault().getRawOffset();
			}
		}

		public String serializeTimeZone()
		{
			// Cloned so that setting the zone leaves the shared static formatter untouched.
			// Formatting the epoch in a zone with raw offset 7,200,000 gives "+0200".
			SimpleDateFormat tFormat = (SimpleDateFormat) VItemTimeZoneFormat.clone();
			tFormat.setTimeZone(new SimpleTimeZone(timeZone, ""));
			return tFormat.format(new Date(0));
		}

	

		public String getReminderAttStr(int i)
		{
			// Inverse of getReminderAttIndex, with null outside 0 to 4; getReminderPrefix likewise
			// inverts getReminderPrefixIndex for 0 to 3.
			switch (i)
			{
			case 0:
				return Meeting.ATT_REMINDER_RUN_TIME;
			case 1:
				return Meeting.ATT_REMINDER_SNOOZE_TIME;
			case 2:
				return Meeting.ATT_REMINDER_REPEAT_COUNT;
			case 3:
				return Meeting.ATT_REMINDER_EXTRA_INFO;
			case 4:
				return Meeting.ATT_REMINDER_PARAMS;
			default:
				return null;
			}
		}

		public String getReminderPrefix(int i)
		{
			switch (i)
			{
			case 0:
				return Meeting.PREFIX_REMINDER_TYPE_DEFAULT;
			case 1:
				return Meeting.PREFIX_REMINDER_TYPE_AUDIO;
			case 2:
				return Meeting.PREFIX_REMINDER_TYPE_EMAIL;
			case 3:
				return Meeting.PREFIX_REMINDER_TYPE_PROCEDURE;
			default:
				return null;
			}
		}

		public boolean isValid()
		{
			// Always true, so a Meeting item's validity rests on the VItem header fields alone.
			return true;
		}

	}

	/**
	 * Body token for contacts, holding records of field:attribute=value, where field 99 carries a
	 * thumbnail. A "_HASH_n" thumbnail value only records n and marks the thumbnail as cached.
	 * When serializing, the image is then read from the Android contacts provider, unless
	 * mIsFastBackup is set, and removed again afterwards. id is the raw contact ID used for that
	 * query.
	 */
	public static class Contact extends BaseVRecordContainer
	{

		/**
		 * Global switch: when true, appendToStringBuilder skips the provider query and writes no
		 * thumbnail record for cached contacts.
		 */
		public static boolean mIsFastBackup = false;

		private static final String thumbnailDir = "contactsThumbs";
		/**
		 * Added to the record hash by getHash. It comes from a "_HASH_" value or from the String
		 * hash of a stored thumbnail value.
		 */
		private int mThumbnailHash = 0;
		/**
		 * Set when a "_HASH_" record is added; loadThumbNail clears it in its finally, whether or
		 * not a thumbnail was read.
		 */
		private boolean isThumbnailCached = false;
		private boolean cacheThumb = true;
		private final long id;

		public Contact(long id)
		{
			this.id = id;
		}

		public Contact(long id, Class<? extends IToken.IField> aField, Class<? extends IToken.IAttribute> aAttribute,
				Class<? extends IToken.IValue> aValue)
		{
			super(aField, aAttribute, aValue);
			this.id = id;
		}

		/**
		 * indicate whether the contact is valid or not.
		 */

		public boolean isValid()
		{
			// Needs at least one record, and at least one whose field number is neither 201 nor
			// 202, so a contact holding only fields 201 and 202 is invalid. A record whose field
			// is not a Field_3 makes the cast throw, and that counts as valid.
			if (super.isValid())
			{
				int elementCount = size();
				if (elementCount > 0)
				{
					try
					{
						for (int i = 0; i < elementCount; i++)
						{
							VRecord vrecord = elementAt(i);

							if (vrecord != null)
							{
								int field = ((Field_3) vrecord.getField()).getField();
								if (field != 202 && field != 201)
								{
									return true;
								}
							}
						}
					}
					catch (Exception e)
					{
						return true;
					}
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * True on the first record with that field number; a field that is not a Field_3 ends the
		 * scan with false.
		 */
		public boolean hasField(int aFieldID)
		{
			int size = size();

			if (size == 0)
			{
				return false;
			}

			try
			{
				for (VRecord vRecord : this)
				{
					if (((Field_3) vRecord.getField()).getField() == aFieldID)
					{
						return true;
					}
				}
			}
			catch (Exception e)
			{

			}
			return false;
		}

		public static int clearThumbnailCache()
		{
			// Deletes each file in the app's "contactsThumbs" directory and returns how many were
			// deleted. Any exception, including one from a null listing, is logged and reported as
			// 0.
			int rtn = 0;
			try
			{
				java.io.File tFile = new java.io.File(GProp.APPLICATION_CONTEXT.getFilesDir(), thumbnailDir);
				if (tFile.exists())
				{
					for (java.io.File item : tFile.listFiles())
					{
						if (item.delete())
						{
							rtn++;
						}
					}
				}
				BackupLog.log(Level.INFO, "Cleared " + rtn + " contact cached thumbnails");
			}
			catch (Exception e)
			{
				BackupLog.log(Level.WARNING, "Unable to clear thumbnail cache", e);
				rtn = 0;
			}
			return rtn;
		}

		private java.io.File getThumbFile()
		{
			java.io.File dir = new java.io.File(GProp.APPLICATION_CONTEXT.getFilesDir(), thumbnailDir);
			if (!dir.exists())
			{
				if (!Utils2.altMkdirs(dir))
				{
					BackupLog.log(Level.SEVERE, "Unable to create directory " + dir.getAbsolutePath());
				}
			}
			return new java.io.File(dir, Long.toString(id) + ".thmb");
		}

		public int getThumbNailHash()
		{
			return this.mThumbnailHash;
		}

		public void setThumbnailHash(int anThumbnailHash)
		{
			mThumbnailHash = anThumbnailHash;
		}

		public boolean isThumbNailCached()
		{
			return this.isThumbnailCached;
		}

		public long getHash()
		{
			// The record sum leaves out field 99, so adding the thumbnail hash here keeps
			// thumbnail changes visible in the hash.
			return super.getHash() + getThumbNailHash();
		}

		private void cacheThumbNail(String source)
		{

			FileWriter outputStream = null;

			try
			{
				outputStream = new FileWriter(getThumbFile(), false);
				outputStream.write(source);
				isThumbnailCached = true;
			}
			catch (Exception e)
			{
				BackupLog.log(Level.SEVERE, "Thumb output writing problem ", e);

			}
			finally
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException e)
					{
						BackupLog.log(Level.SEVERE, "Unable to close Thumb output stream ", e);
					}
				}
			}
		}

		private int loadThumbNail()
		{
			// Runs only after a "_HASH_" record marked the thumbnail as cached. It queries column
			// data15 of this raw contact's photo row and appends the value as a field 99 record
			// through the base add. That bypasses this class's thumbnail handling, so the record
			// is stored and counted. It returns the record's index, the size before the append, or
			// -1.
			if (!isThumbNailCached())
			{
				return -1;
			}
			Cursor cursor = null;
			int rtn = -1;
			try
			{
				cursor = GProp.APPLICATION_CONTEXT.getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI,
						new String[] { "data15" }, "_id=? AND mimetype =?",
						new String[] { Long.toString(this.id), "vnd.android.cursor.item/photo" }, "_id ASC, is_super_primary DESC");

				if (cursor.moveToFirst())
				{
					final String thumb = DbManagment_AL_5_10.composeThumbNailString(cursor);
					if (thumb == null)
					{
						throw new Exception("can't read thumb.");
					}
					else
					{
						rtn = size();
						// 99 is the thumbnail field
						super.add(new VRecord(new Field_3(99), new Attribute_3(0), new BaseValue(thumb)));
					}
				}

			}
			catch (Exception e)
			{
				BackupLog.log(Level.SEVERE, "Thumb db reading problem ", e);
			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch (Exception e)
					{
						BackupLog.log(Level.SEVERE, "Unable to close Thumb cursor", e);
					}
				}
				isThumbnailCached = false;
			}

			return rtn;
		}

		@Override
		public boolean add(VRecord aVRecord)
		{

			// For field 99, a "_HASH_n" value stores only the hash n and sets the cached flag,
			// adding nothing to the list. Any other value is stored, and its String hash is kept.
			// Both cases return true: "_HASH_42" sets the hash to 42 and leaves the size
			// unchanged.
			if (aVRecord.getField() instanceof Field_3 && ((Field_3) aVRecord.getField()).getField() == 99)
			{
				String thumb = aVRecord.getValue().toString();
				setThumbnailHash(unfoldHash(thumb));

				if (thumb.startsWith(THUMB_VALUE_HASH_PREFIX))
				{
					isThumbnailCached = true;
				}
				else
				{
					super.add(aVRecord);
				}
				return true;
			}
			return super.add(aVRecord);
		}

		@Override
		public void addElement(VRecord aVRecord)
		{
			// Same handling as add for field 99.
			if (aVRecord.getField() instanceof Field_3 && ((Field_3) aVRecord.getField()).getField() == 99)
			{
				String thumb = aVRecord.getValue().toString();
				mThumbnailHash = unfoldHash(thumb);
				setThumbnailHash(mThumbnailHash);

				if (thumb.startsWith(THUMB_VALUE_HASH_PREFIX))
				{
					isThumbnailCached = true;
				}
				else
				{
					super.addElement(aVRecord);
				}
				return;
			}
			super.addElement(aVRecord);
		}

		public boolean moveToLast(int FieldEnum, int Attribute)
		{
			// Moves the first record that matches the field and attribute (a null attribute counts
			// as 0) to the end. The base remove and add leave the byte count unchanged, and a
			// thumbnail record is not reinterpreted. Returns false when nothing matches or an
			// exception occurs.
			Field_3 VItemField = new Field_3(FieldEnum);
			int attributeValue;

			VRecord tVRecord;

			try
			{
				for (int i = 0; i < size(); i++)
				{
					tVRecord = get(i);
					attributeValue = tVRecord.getAttribute() == null ? 0 : ((Attribute_3) tVRecord.getAttribute()).getAttribute();

					if (VItemField.equals(tVRecord.getField()) && Attribute == attributeValue)
					{
						tVRecord = super.remove(i);
						if (tVRecord != null)
						{
							super.add(tVRecord);
						}
						return true;
					}
				}
			}
			catch (Exception e)
			{

			}

			return false;
		}

		public StringBuilder appendToStringBuilder(StringBuilder aStringBuilder)
		{
			// A loaded thumbnail record exists only for this call. finally removes it by the index
			// loadThumbNail returned, which still holds because the base serializer does not
			// change the list. Since the cached flag is cleared by then, a later call writes no
			// thumbnail unless another "_HASH_" record is added.
			int index = -1;
			try
			{
				if (!mIsFastBackup)
				{
					index = loadThumbNail();
				}
				return super.appendToStringBuilder(aStringBuilder);
			}
			finally
			{
				if (index != -1)
				{
					super.remove(index);
				}
			}

		}

		private void storeContactImage()
		{
			FileOutputStream oFS = null;
			try
			{
				Field_3 tField = new Field_3(99);
				for (VRecord record : this)
				{
					if (tField.equals(record.getField()))
					{
						String image = ((BaseValue) record.getValue()).getToken();
						if (!TextUtils.isEmpty(image))
						{
							oFS = new FileOutputStream(BackupLog.rootPath + "/c_" + id + "_" + System.currentTimeMillis() + ".jpg");
							oFS.write(Base64_Custom.decode(image.toCharArray()));
							break;
						}
					}
				}

			}
			catch (Exception e)
			{
				BackupLog.log(Level.SEVERE, "Unable to store image of contact id: " + id);
			}
			finally
			{
				if (oFS != null)
				{
					try
					{
						oFS.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		@Override
		public boolean parse(String aString, int aStart, int aEnd) throws VItemException
		{
			cacheThumb = false;
			boolean rtn = super.parse(aString, aStart, aEnd);
			cacheThumb = true;
			
			return rtn;
		}
		
		
	}

	/**
	 * Body token for text messages, with one KEY=value line per field and no attribute part.
	 * appendToStringBuilder writes only the fields that are set, escapes subtitle and body, and
	 * always ends with "FLG". parse reads the lines back in any order.
	 */
	public static class SMS extends ExtendedToken
	{
		public static final String ADDRESS_FROM_PREFIX = "AF";
		public static final String ADDRESS_TO_PREFIX = "AT";
		public static final String SUBTITLE_PREFIX = "SB";
		public static final String BODY_PREFIX = "BD";
		public static final String FOLDER_PREFIX = "FL";
		public static final String MESSAGE_DATE_PREFIX = "MD";
		public static final String FLAGS_PREFIX = "FLG";
		public static final String THREAD_PREFIX = "TH";

		private String addressFrom = null;
		private String addressTo = null;
		private String subtitle = null;
		private String bodyText = null;
		private ContactFolder conFolder = ContactFolder.NDEF;
		private long date = -1;
		private long threadID = -1; // identifies the thread of the message
		private int flags = 0; // MessageFlag bits

		private long smsByteLength = 0;

		public SMS()
		{
		}

		public SMS(String anAddressFrom, String anAddressTo, String aSubTitle, String aBodyText, ContactFolder aContactFolder, long aDate,
				int flags, long aThreadID)
		{
			addressFrom = anAddressFrom;
			addressTo = anAddressTo;
			subtitle = aSubTitle;
			bodyText = aBodyText;
			conFolder = aContactFolder;
			date = aDate;
			threadID = aThreadID;
			this.flags = flags;
			countByteSize();
		}

		public boolean parse(String rowLine, int start, int end) throws IndexOutOfBoundsException, NumberFormatException, VItemException
		{
			try
			{
				// Subtitle and body are decoded to match the escaping on write, while addresses
				// are stored raw. The folder value is the constant name, for example "FL=Inbox". A
				// failure on a matched line is swallowed and counted as consumed.
				if (rowLine.startsWith(ADDRESS_FROM_PREFIX, start))
				{
					addressFrom = rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end);
				}
				else if (rowLine.startsWith(ADDRESS_TO_PREFIX, start))
				{
					addressTo = rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end);
				}
				else if (rowLine.startsWith(SUBTITLE_PREFIX, start))
				{
					subtitle = decodeValue(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(BODY_PREFIX, start))
				{
					bodyText = decodeValue(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				// FLG must be checked before FL
				else if (rowLine.startsWith(FLAGS_PREFIX, start))
				{
					flags = Integer.parseInt(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(FOLDER_PREFIX, start))
				{
					conFolder = ContactFolder.valueOf(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else if (rowLine.startsWith(MESSAGE_DATE_PREFIX, start))
				{
					date = VItemDateFormat.parse(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end)).getTime();
				}
				else if (rowLine.startsWith(THREAD_PREFIX, start))
				{
					threadID = Long.parseLong(rowLine.substring(indexOf(rowLine, ASSIGN_SYMBOL, start, end) + 1, end));
				}
				else
				{
					countByteSize();
					return false;
				}
			}
			catch (Throwable th)
			{
				countByteSize();
				return true;
			}
			countByteSize();
			return true;
		}

		public Object[] getTokens()
		{
			// Positional order read by setTokens; flags is not included, so setTokens leaves it
			// unchanged. The date and the thread ID must be Long objects there.
			return new Object[] { addressFrom, addressTo, subtitle, bodyText, conFolder, date, threadID };
		}

		public boolean setTokens(Object[] someTokens)
		{
			try
			{
				this.addressFrom = (String) someTokens[0];
				this.addressTo = (String) someTokens[1];
				this.subtitle = (String) someTokens[2];
				this.bodyText = (String) someTokens[3];
				this.conFolder = (ContactFolder) someTokens[4];
				this.date = (Long) someTokens[5];
				this.threadID = (Long) someTokens[6];
			}
			catch (Exception e)
			{
				return false;
			}
			finally
			{
				countByteSize();
			}
			return true;
		}

		public StringBuilder appendToStringBuilder(StringBuilder aStringBuilder)
		{
			if (!TextUtils.isEmpty(addressFrom))
			{
				aStringBuilder.append(ADDRESS_FROM_PREFIX).append(ASSIGN_SYMBOL).append(addressFrom).append(RECORD_SEPARATOR);
			}

			if (!TextUtils.isEmpty(addressTo))
			{
				aStringBuilder.append(ADDRESS_TO_PREFIX).append(ASSIGN_SYMBOL).append(addressTo).append(RECORD_SEPARATOR);
			}

			if (!TextUtils.isEmpty(subtitle))
			{
				aStringBuilder.append(SUBTITLE_PREFIX).append(ASSIGN_SYMBOL).append(encodeValue(subtitle)).append(RECORD_SEPARATOR);
			}

			// A date of 0 or less counts as unset, and no "MD" line is written for it.
			if (date > 0)
			{
				aStringBuilder.append(MESSAGE_DATE_PREFIX).append(ASSIGN_SYMBOL).append(VItemDateFormat.format(new Date(date)))
						.append(RECORD_SEPARATOR);
			}

			if (!TextUtils.isEmpty(bodyText))
			{
				aStringBuilder.append(BODY_PREFIX).append(ASSIGN_SYMBOL).append(encodeValue(bodyText)).append(RECORD_SEPARATOR);
			}

			if (conFolder != ContactFolder.NDEF)
			{
				aStringBuilder.append(FOLDER_PREFIX).append(ASSIGN_SYMBOL).append(conFolder).append(RECORD_SEPARATOR);
			}

			if (threadID > -1)
			{
				aStringBuilder.append(THREAD_PREFIX).append(ASSIGN_SYMBOL).append(threadID).append(RECORD_SEPARATOR);
			}

			aStringBuilder.append(FLAGS_PREFIX).append(ASSIGN_SYMBOL).append(flags).append(RECORD_SEPARATOR);

			return aStringBuilder;
		}

		@Override
		public boolean isValid()
		{
			// An SMS whose folder was never set (NDEF) is invalid.
			if (conFolder == ContactFolder.NDEF)
			{
				return false;
			}
			return true;
		}

		public String toString()
		{
			StringBuilder aStringBuilder = new StringBuilder();
			appendToStringBuilder(aStringBuilder);
			return aStringBuilder.toString();
		}

		// Get uniqe id for vitem list synchronization
		public long getHash()
		{
			return toString().hashCode();
		}

		public String getAddress()
		{
			// The sender when known, otherwise the recipient.
			return addressFrom == null ? addressTo : addressFrom;
		}

		public String getAddressTo()
		{
			return addressTo;
		}

		public String getSubtitle()
		{
			return subtitle;
		}

		public String getBodyText()
		{
			return bodyText;
		}

		public ContactFolder getConFolder()
		{
			return conFolder;
		}

		public long getDate()
		{
			return date;
		}

		public long getThreadID()
		{
			return threadID;
		}

		/**
		 * @return the {@link MessageFlag} bits
		 */
		public int getMessageFlags()
		{
			return flags;
		}

		@Override
		public IToken cloneDummy()
		{
			return new SMS();
		}

	}

	/**
	 * Written and parsed by constant name in the "FL" line, so the names, not the ordinals, are
	 * part of the format. NDEF, Failed and Queued share the same base URI.
	 */
	static public enum ContactFolder
	{
		NDEF(0, "content://sms"), Inbox(1, "content://sms/inbox"), SentItems(2, "content://sms/sent"), Drafts(3, "content://sms/draft"), Outbox(
				4, "content://sms/outbox"), Failed(5, "content://sms"), Queued(6, "content://sms");

		public final int telephonyID;
		public final String uri;

		private ContactFolder(int telephonyID, String aURI)
		{
			this.telephonyID = telephonyID;
			this.uri = aURI;
		}

	}
}

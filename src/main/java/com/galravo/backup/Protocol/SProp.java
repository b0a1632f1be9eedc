/*
 * Holds fixed strings and codes shared by the protocol code: a page extension, a default backup
 * name, marker strings and a CRLF record separator. It also holds the site directory and page,
 * which together match the mobile/command.ashx path the transactions use, a notice text for the
 * user, and three connection progress codes 0, 1 and 2.
 */
package com.galravo.backup.Protocol;

public class SProp {
	public static final String PAGE_EXT="."+ "aspx";
	public static final String DEFAULT_BACKUP=			"MOBILE_BACKUP";
	public static final String	IDS=					"-IDS-",
								NOT_VALID_FILE=			"#WL_INVALID_FILE#",
								VALID_RESPONSE=			"#WL_VALID_RESPONSE#",
								ABORT_RESPONSE=			"#WL_RESTART#",
								NOT_LOGGEDIN=			"#WL_NOT_LOGGEDIN#",
								NOT_REGISTERED=			"#WL_NOT_REGISTERED#",
								WL_BUSY=			"#WL_BUSY#",
								NEXT=					"#Next#",
								PREV=					"#Prev#",
								FREE_SPACE=				"FS";
	
	public static final String RECORD_SEPARATOR=		"\r\n";

	public static final String SITE_DIR =	"mobile";
	public static final String SITE_PAGE =	"command.ashx";

	public static final String SAM_BLKD_OPIMLIST =
			"Dear customer, please note: the process can take a few minutes depending on number of contacts on your phone. Do not stop it until the finish message appears.";

	public static final class ConnectionProgress{
		static public final int Start = 0;
		static public final int Stop = 1;
		static public final int Error = 2;
	}
}

/*
 * Declares the telephony carriers provider Uris and the column names that APN_Account uses as XML
 * attribute names, cursor columns and ContentValues keys. The nested Columns interface is
 * implemented by APN_Account, so its constants can be used there unqualified.
 */
package com.galravo.backup.network.APN;

import android.net.Uri;

public interface APN {
    public final static Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    /**
     * getPreferredAccount queries this Uri and builds an account only from the first row returned.
     */
    public final static Uri PREFERAPN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Columns
     */
    public static interface Columns {
        static final String APN_ID = "apn_id";
        static final String MMSC = "mmsc";
        static final String MCC = "mcc";
        static final String MNC = "mnc";
        /**
         * Never read back; getContentValues fills it with mcc followed by mnc.
         */
        static final String NUMERIC = "numeric";
        public static final String NAME = "name";
        static final String APN_HOST = "apn";
        static final String USER = "user";
        static final String PASSWORD = "password";
        static final String PROXY = "proxy";
        static final String PORT = "port";
        static final String MMS_PROXY = "mmsproxy";
        static final String MMS_PORT = "mmsport";
        static final String SERVER = "server";
        static final String AUTHENTICATION_TYPE = "authtype";
        static final String TYPE = "type";
        /**
         * Written as 1 or 0 from isCurrent and read back by comparing the integer to 0.
         */
        static final String CURRENT = "current";
    }

}

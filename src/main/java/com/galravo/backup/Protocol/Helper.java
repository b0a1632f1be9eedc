/*
 * Requests help content from mobile/help.aspx and reads the plain-text reply in one of two modes
 * chosen by key_value. With no key (a negative value), the reply is split into menu entries and
 * getState reports MENU. With a key, the whole reply becomes responseString and getState reports
 * DATA. setKey_value has to be called before the request is prepared, since prepareHeadersAndData
 * copies it into the query.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.util.Vector;
import java.util.logging.Level;

public class Helper extends AbstractTransaction {

    /**
     * -1 means no topic is selected, so the menu is requested; any value of 0 or above asks for
     * that topic's text.
     */
    private int key_value = -1;
    private Vector<String> menuList = new Vector<String>();
    private String responseString;
    private boolean isParsedData = false;

    public static final int MENU = 10;
    public static final int DATA = 11;

    public Helper(IConnection con) {
        super("mobile/help.aspx", con);
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conWrapper) {
        super.prepareHeadersAndData(conWrapper);
        // A negative key is still sent, as an empty value, rather than left out of the query.
        conWrapper.setQueryProperty("key", key_value < 0 ? "" : Integer.toString(key_value));
        conWrapper.setQueryProperty("lang", GProp.appProperties.language.getName().toUpperCase());
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper conWrapper) throws Exception {
        parseData(getRawResponceString(), 0);
    }

    public int getState() {
        if (isParsedData)
            return DATA;
        return MENU;
    }

    public int getKey_value() {
        return key_value;
    }

    public void setKey_value(int key_value) {
        this.key_value = key_value;
    }

    public Vector<String> getMenuList() {
        return menuList;
    }

    public void setMenuList(Vector<String> menuList) {
        this.menuList = menuList;
    }

    public String getResponseString() {
        return responseString;
    }

    private int parseData(String rawString, int idx) throws Exception {

        String _string;
        int _idx;

        try {
            // The same key_value that shaped the request decides how the reply is read, so
            // changing it between request and parse would misread the reply.
            if (key_value < 0) {
                menuList = new Vector<String>();

                // Each menu entry is the text after '=' up to the end of the line
                while ((idx = rawString.indexOf("=", idx)) != -1) {
                    idx++;
                    // Example: "a=Intro\r\nb=Backup" yields "Intro" and then "Backup"; the last
                    // entry has no trailing CRLF and runs to the end. The next search starts right
                    // after '=', so "x=a=b" yields both "a=b" and "b".
                    _idx = rawString.indexOf("\r\n", idx);
                    if (_idx == -1)
                        _idx = rawString.length();
                    _string = rawString.substring(idx, _idx);
                    menuList.addElement(_string);
                }

                isParsedData = false;
            } else {
                // idx is 0 here when called from postProcessingConnection, so the whole reply is
                // kept; carriage returns become spaces, and line breaks survive only as the
                // remaining newlines.
                responseString = rawString.substring(idx).replace('\r', ' ');
                isParsedData = true;
            }
        } catch (Exception ex) {
            BackupLog.log(Level.SEVERE, "Help error", ex);
            // Parse failures are logged and passed to the connection listener instead of being
            // thrown, so postProcessingConnection completes normally.
            iConnection.onConnectionError(this, ex);
        }

        return idx;
    }

}

/*
 * Checked exception declared by IToken.parse and VItemCollection.parse; it only passes its message
 * and cause to Exception.
 */
package com.galravo.backup.AppData.Vitems;

public class VItemException extends Exception {

    public VItemException() {
        super();
    }

    public VItemException(String message) {
        super(message);
    }

    public VItemException(String message, Throwable cause) {
        super(message, cause);
    }


    public VItemException(Throwable cause) {
        super(cause);
    }

}

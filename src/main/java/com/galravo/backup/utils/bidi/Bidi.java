/*
 * Reorders right-to-left text from logical into display order with BidiReference. setBidi(String)
 * picks the base direction from the first character. Any exception is logged and the input comes
 * back unchanged.
 */
package com.galravo.backup.utils.bidi;

import com.galravo.backup.utils.Utils;

public class Bidi {

    public static boolean isBidiSupported() {
        return true;
    }

    public static boolean isArabic(String text) {
        return ArabicUtils.isArabic(text);
    }

    public static String prepareArabic(String text) {
        return ArabicUtils.prepareArabic(text);
    }

    public static String setBidi(String text, byte base) {
        if (text != null && text.length() > 0) {
            if (text.length() > 0 && Utils.isRight2Left(text)) {
                try {
                    byte[] codes = BidiReferenceTestCharmap.TEST_MIXED.getCodes(text);
                    char[] chars = text.toCharArray();
                    BidiReference bidi = new BidiReference(codes, base, chars);
                    // The only entry passed is the text length, so the whole text is reordered as
                    // one span.
                    int[] levels = new int[1];
                    levels[0] = codes.length;
                    int[] reordering = bidi.getReordering(levels);
                    char[] result = new char[text.length()];
                    for (int i = 0; i < text.length(); i++) {
                        // reordering[i] gives the logical index of the character shown at position
                        // i.
                        result[i] = chars[reordering[i]];
                    }
                    text = new String(result);
                } catch (Exception ex) {
                    Utils.debugInfo("setBidi(1): " + ex);
                }
            }
        }
        return text;
    }

    public static String setBidi(String s) {
        try {
            // Null input gives base 0 and comes back null. An empty string throws on charAt(0),
            // which is caught here, and is returned as is.
            s = setBidi(s, (byte) (s != null && Utils.isRight2LeftChar(s.charAt(0)) ? 1 : 0));
        } catch (Exception ex) {
            Utils.debugInfo("setBidi(2): " + ex);
        }
        return s;
    }
}

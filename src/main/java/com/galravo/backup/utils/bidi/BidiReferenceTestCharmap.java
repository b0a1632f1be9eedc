package com.galravo.backup.utils.bidi;

/**
 * Maps text to its per-character bidi classes (java.lang.Character directionality values).
 * TEST_MIXED takes each character's own class, so mixed Hebrew, Arabic and Latin text keeps its
 * real directions.
 */
public class BidiReferenceTestCharmap {
    public static final BidiReferenceTestCharmap TEST_MIXED = new BidiReferenceTestCharmap();

    public byte[] getCodes(String text) {
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = Character.getDirectionality(text.charAt(i));
        }
        return codes;
    }
}

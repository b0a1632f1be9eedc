package com.galravo.backup.utils.bidi;

/**
 * Bidi reordering of one paragraph, done by java.text.Bidi. The text's own characters decide the
 * levels; codes gives the paragraph length. base is the paragraph direction: 0 left to right,
 * 1 right to left, anything else taken from the first strong character.
 */
public class BidiReference {
    private final java.text.Bidi paragraph;
    private final int length;

    public BidiReference(byte[] codes, byte base, char[] text) {
        int flags = base == 0 ? java.text.Bidi.DIRECTION_LEFT_TO_RIGHT
                : base == 1 ? java.text.Bidi.DIRECTION_RIGHT_TO_LEFT
                : java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT;
        length = codes.length;
        paragraph = new java.text.Bidi(text, 0, null, 0, length, flags);
    }

    /**
     * For each display position, the index of the source character shown there. linebreaks holds
     * the end index of each line, the last one being the text length; each line is reordered on
     * its own.
     */
    public int[] getReordering(int[] linebreaks) {
        int[] result = new int[length];
        int start = 0;
        for (int end : linebreaks) {
            java.text.Bidi line = paragraph.createLineBidi(start, end);
            int n = end - start;
            byte[] levels = new byte[n];
            Integer[] indexes = new Integer[n];
            for (int i = 0; i < n; i++) {
                levels[i] = (byte) line.getLevelAt(i);
                indexes[i] = start + i;
            }
            java.text.Bidi.reorderVisually(levels, 0, indexes, 0, n);
            for (int i = 0; i < n; i++) {
                result[start + i] = indexes[i];
            }
            start = end;
        }
        return result;
    }
}

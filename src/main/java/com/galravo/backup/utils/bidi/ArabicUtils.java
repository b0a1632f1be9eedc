/*
 * Reshapes Arabic text into presentation forms so each letter takes the glyph that matches its
 * neighbours. prepareArabic first merges some two-letter pairs into single characters, then looks
 * past marks to each letter's neighbours, picks one of the four form constants and maps the letter
 * through convertToDisplayForm. Characters that are not Arabic pass through unchanged.
 */
package com.galravo.backup.utils.bidi;

import com.galravo.backup.utils.Utils;

public class ArabicUtils {
    /**
     * A letter's index in strChrs is also its index in strStart, strMid, strEnd and strNorm, so
     * the four form tables must stay aligned with strChrs entry for entry or letters map to the
     * wrong glyph.
     */
    public final static String strChrs = "\u0621\u0622\u0623\u0624\u0625\u0626" + "\u0627\u0628\u0629\u062A\u062B\u062C\u062D\u062E\u062F\u0630" + "\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063A" + "\u0640\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u0649" + "\u064A\uFEF5\uFEF7\uFEF9\uFEFB";
    public final static String strStart = "\uFE80\uFE81\uFE83\uFE85\uFE87\uFE8B\uFE8D\uFE91" + "\uFE93\uFE97\uFE9B\uFE9F\uFEA3\uFEA7\uFEA9\uFEAB\uFEAD\uFEAF" + "\uFEB3\uFEB7\uFEBB\uFEBF\uFEC3\uFEC7\uFECB\uFECF\u0640\uFED3" + "\uFED7\uFEDB\uFEDF\uFEE3\uFEE7\uFEEB\uFEED\uFEEF\uFEF3\uFEF5" + "\uFEF7\uFEF9\uFEFB";
    public final static String strEnd = "\uFE80\uFE82\uFE84\uFE86\uFE88\uFE8A\uFE8E\uFE90\uFE94" + "\uFE96\uFE9A\uFE9E\uFEA2\uFEA6\uFEAA\uFEAC\uFEAE\uFEB0\uFEB2" + "\uFEB6\uFEBA\uFEBE\uFEC2\uFEC6\uFECA\uFECE\u0640\uFED2\uFED6" + "\uFEDA\uFEDE\uFEE2\uFEE6\uFEEA\uFEEE\uFEF0\uFEF2\uFEF6\uFEF8" + "\uFEFA\uFEFC";
    public final static String strMid = "\uFE80\uFE82\uFE84\uFE86\uFE88\uFE8C\uFE8E\uFE92" + "\uFE93\uFE98\uFE9C\uFEA0\uFEA4\uFEA8\uFEAA\uFEAC\uFEAE\uFEB0" + "\uFEB4\uFEB8\uFEBC\uFEC0\uFEC4\uFEC8\uFECC\uFED0\u0640\uFED4" + "\uFED8\uFEDC\uFEE0\uFEE4\uFEE8\uFEEC\uFEEE\uFEF0\uFEF4\uFEF6" + "\uFEF8\uFEFA\uFEFC";
    public final static String strNorm = "\uFE80\uFE81\uFE83\uFE85\uFE87\uFE89\uFE8D\uFE8F" + "\uFE93\uFE95\uFE99\uFE9D\uFEA1\uFEA5\uFEA9\uFEAB\uFEAD\uFEAF" + "\uFEB1\uFEB5\uFEB9\uFEBD\uFEC1\uFEC5\uFEC9\uFECD\u0640\uFED1" + "\uFED5\uFED9\uFEDD\uFEE1\uFEE5\uFEE9\uFEED\uFEEF\uFEF1\uFEF5" + "\uFEF7\uFEF9\uFEFB";

    /**
     * These are the values of the position argument of convertToDisplayForm; any other value
     * leaves the letter unchanged.
     */
    public final static int START_FORM = 0;
    public final static int MIDDLE_FORM = 1;
    public final static int END_FORM = 2;
    public final static int NORMAL_FORM = 3;

    /**
     * Returns true for every character not in the list, including spaces, digits and Latin
     * letters, so flgNext in prepareArabic is false only when the next non-mark character is one
     * of these.
     */
    public static boolean hasNextConnection(char ch) {
        String spaceHieroglyphs = "\u0648\u0632\u0631\u0630\u0621\u062F\u0627\u0625\u0623\u0622"
                + "\uFEF5\uFEF7\uFEF9\uFEFB";
        return spaceHieroglyphs.indexOf(ch) > -1 ? false : true;
    }

    /**
     * Characters in this range are skipped by the neighbour scans in prepareArabic.
     */
    public static boolean isConjectionSymbol(char ch) {
        return ch >= '\u064B' && ch <= '\u0655';
    }

    /**
     * A character missing from strChrs comes back unchanged.
     */
    public static char convertToDisplayForm(char ch, int position) {
        int inx = strChrs.indexOf(ch);
        if (inx > -1) {
            switch (position) {
                case START_FORM:
                    ch = strStart.charAt(inx);
                    break;
                case MIDDLE_FORM:
                    ch = strMid.charAt(inx);
                    break;
                case END_FORM:
                    ch = strEnd.charAt(inx);
                    break;
                case NORMAL_FORM:
                    ch = strNorm.charAt(inx);
                    break;
            }
        }
        return ch;
    }

    /**
     * Each pair becomes one character, the same four that isConnectedSymbol accepts and strChrs
     * ends with, so the pair is later shaped as a single letter.
     */
    public static String convertRelatidChars(String s) {
        String rez = Utils.replace(s, "\u0622\u0644", (char) 0xFEF5);
        rez = Utils.replace(rez, "\u0623\u0644", (char) 0xFEF7);
        rez = Utils.replace(rez, "\u0625\u0644", (char) 0xFEF9);
        rez = Utils.replace(rez, "\u0627\u0644", (char) 0xFEFB);
        return rez;
    }

    public static boolean isConnectedSymbol(char ch) {
        String connectedLetters = "\uFEF5\uFEF7\uFEF9\uFEFB";
        return connectedLetters.indexOf(ch) > -1 ? true : false;
    }

    /**
     * Stops at the first character that passes Utils.isArabicChar; null or empty input gives
     * false.
     */
    public static boolean isArabic(String s) {
        int status = -1;
        if (s != null) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                if (Utils.isArabicChar(s.charAt(i))) {
                    status = i;
                    break;
                }
            }
        }
        return (status >= 0);
    }

    public static String prepareArabic(String s) {
        s = convertRelatidChars(s);
        String ns = "";
        int displayFormFlag;
        for (int i = 0; i < s.length(); i++) {
            if (Utils.isArabicChar(s.charAt(i)) || isConnectedSymbol(s.charAt(i))) {
                boolean flgPrev = false;
                // flgPrev is set when the next character after i, skipping marks, is an Arabic
                // letter; any other character ends the scan.
                for (int k = i; k < s.length() - 1; k++) {
                    if (Utils.isArabicChar(s.charAt(k + 1))) {
                        flgPrev = true;
                        break;
                    }
                    if (!isConjectionSymbol(s.charAt(k + 1))) {
                        break;
                    }
                }
                boolean isStart = true;
                // isStart stays true unless the character before i, skipping marks, is an Arabic
                // letter or a merged pair; at index 0 the loop does not run.
                for (int j = i; j > 0; j--) {
                    if (Utils.isArabicChar(s.charAt(j - 1))
                            || isConnectedSymbol(s.charAt(j - 1))) {
                        isStart = false;
                        break;
                    }
                    if (!isConjectionSymbol(s.charAt(j - 1))) {
                        break;
                    }
                }
                boolean flgNext = false;
                // flgNext is true when the next non-mark character is not in hasNextConnection's
                // list; at the last index it stays false.
                for (int l = i; l < s.length() - 1; l++) {
                    if (hasNextConnection(s.charAt(l + 1))) {
                        flgNext = true;
                        break;
                    }
                    if (!isConjectionSymbol(s.charAt(l + 1))) {
                        break;
                    }
                }
                // choose the presentation form from the letters around the current one
                if (!flgPrev && isStart) {
                    displayFormFlag = NORMAL_FORM;
                } else if (flgPrev && isStart && flgNext) {
                    displayFormFlag = END_FORM;
                } else if (flgPrev && isStart) {
                    displayFormFlag = NORMAL_FORM;
                } else if (flgPrev && flgNext) {
                    displayFormFlag = MIDDLE_FORM;
                } else {
                    displayFormFlag = START_FORM;
                }
                // Take two Arabic letters, neither in hasNextConnection's list: index 0 has
                // flgPrev, isStart and flgNext all true and takes END_FORM, and index 1 has all
                // three false and takes START_FORM.
                ns += convertToDisplayForm(s.charAt(i), displayFormFlag);
            } else {
                ns += s.charAt(i);
            }
        }
        return ns;
    }
}

/*
 * Static helpers for an Android app: bitmap decoding and rotation, parsing of key=value strings
 * and separator-delimited lists, compact yyyyMMddHHmmss date strings, byte-size and playback-time
 * text, hashes, system properties and memory estimates. Date text flows through toDate, which
 * parses digits into a Calendar and hands the instant to calcDate for an optional shift;
 * formatDate writes the same digit layout back, and decodeISO8601 first strips dashes and colons
 * with replace and removeString. Both JPEG thumbnail decoding and makeBitmap run a bounds-only
 * decode and then a real decode whose inSampleSize comes from calculateInSampleSize. The getSub
 * helpers cut a string with getName or getValue before picking an item with getNextParam, and
 * getBestSize sizes allocations from getFreeRAM. Apart from the public jadProps table the class
 * holds no mutable state.
 */
package com.galravo.backup.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public final class Utils {
    public static Hashtable jadProps = new Hashtable();
    /**
     * Binary size units, each 1024 times the one before; toKBMB picks the largest one not above
     * the value.
     */
    public static final long BYTE = 1L;
    public static final long KILO_BYTE = 1024L;
    public static final long MEGA_BYTE = 1048576L;
    public static final long GIGA_BYTE = 1073741824L;
    public static final long TERA_BYTE = 1099511627776L;
    /**
     * Format codes for toDate and formatDate. They are not Calendar field numbers, which calcDate
     * takes as its type instead. formatDate handles DATE_FIXTIME like DATE_ONLY, while toDate
     * gives it a fixed 14:00.
     */
    public static final int DATE_TIME = 2;
    public static final int DATE_ONLY = 3;
    public static final int TIME_ONLY = 4;
    public static final int DATE_TIME_ZERO_SEC = 5;
    public static final int DATE_FIXTIME = 6;

    /**
     * Rotate image according to the angle.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        // A zero angle or a null bitmap is returned untouched, with no allocation.
        if ((degree != 0) && !(bitmap == null)) {
            Matrix m = new Matrix();
            // Rotation pivots on the bitmap centre, and createBitmap sizes its output to the
            // rotated bounds, so 90 or 270 degrees swap width and height.
            m.setRotate(degree, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // When a new bitmap was made the source is recycled, so callers must use only the
                // returned bitmap afterwards and must not keep sharing the one they passed in.
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            } catch (OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
            }
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag of a .jpg or .jpeg path to 0, 90, 180 or 270 degrees for
     * rotate. Any other tag value, a non-JPEG name or any failure reading the file leaves
     * defaultValue as the result.
     */
    public static int getRotationFromJPEGOrientation(String filePath, int defaultValue) {
        int result = defaultValue;
        if (isJpegFile(filePath)) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, defaultValue);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        result = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                        break;
                }
            } catch (Exception ignore) {}
        }
        return result;
    }

    /**
     * Decides by extension alone, ignoring case, so the file contents are never inspected; null
     * gives false.
     */
    private static boolean isJpegFile(String filePath) {
        if(filePath == null)
            return false;
        final String toneLowerCase = filePath.toLowerCase();
        return toneLowerCase.endsWith(".jpg") || toneLowerCase.endsWith(".jpeg");
    }

    /**
     * Decodes the thumbnail embedded in a JPEG's EXIF data rather than the full image. Returns
     * null when the path is not a JPEG, no thumbnail is stored or reading fails.
     */
    public static Bitmap getThumbnailFromJPEG(String filePath, int maxSize) {
        if (isJpegFile(filePath)) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                byte[] thumbData = exif.getThumbnail();
                if (thumbData != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The first pass reads only the dimensions into options, so the sample size
                    // can be chosen before any pixel memory is allocated.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
                    options.inSampleSize = calculateInSampleSize(maxSize, options);
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, options);
                }
            } catch (Exception ignore) {}
        }
        return null;
    }

    /**
     * maxSize is a pixel count, not a side length. The factor is the square root of the area ratio
     * rounded up, because sampling by n divides each side by n and the area by n squared.
     */
    public static int calculateInSampleSize(int maxSize, BitmapFactory.Options options) {
        // Compute the final bitmap size.
        double w = options.outWidth;
        double h = options.outHeight;
        double maxPixels = maxSize;
        // Example: 4000x3000 with maxSize 1,000,000 gives sqrt(12) = 3.46, rounded up to 4. An
        // area below maxSize gives 1.
        int scaleFactor = (w * h < maxPixels) ? 1
                : (int) Math.ceil(Math.sqrt(w * h / maxPixels));

        // Factors up to 8 round up to a power of two, so 3 becomes 4 and 5 becomes 8. Larger
        // factors round up to a multiple of 8, so 11 becomes 16.
        if (scaleFactor <= 8) {
            // Power of 2 sample factor ...
            int roundedSampleSize = 1;
            while (roundedSampleSize < scaleFactor) {
                roundedSampleSize <<= 1;
            }
            scaleFactor = roundedSampleSize;
        } else {
            // Multiple of 8 sample factor
            scaleFactor = ((scaleFactor + 7) / 8) * 8;
        }
        return scaleFactor;
    }

    /**
     * Decodes a content URI to a bitmap of about reqSize pixels at most. Returns null when the
     * descriptor cannot be opened, the header gives no size, or anything throws.
     */
    public static Bitmap makeBitmap(int reqSize, Uri uri, ContentResolver cr) {
        ParcelFileDescriptor input = null;
        try {
            input = cr.openFileDescriptor(uri, "r");
            if (input == null) {
                return null;
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                FileDescriptor fd = input.getFileDescriptor();

                // Decode the bounds first to pick a sample size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                // BitmapFactory leaves outWidth and outHeight at -1 when the bounds pass could not
                // read a header, so a full decode would have nothing to size.
                if (options.mCancel || options.outWidth == -1
                        || options.outHeight == -1) {
                    return null;
                }
                options.inSampleSize = calculateInSampleSize(reqSize, options);
                options.inJustDecodeBounds = false;
                options.inDither = false;
                // Full 32-bit colour without dithering.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFileDescriptor(fd, null, options);
            }
        } catch (Exception ex) {
            return null;
        } finally {
            // The finally block closes the descriptor on every path, the early returns included,
            // and only after the bitmap has been fully decoded.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * True for null or a zero-length string; whitespace counts as content.
     */
    public static boolean isNullOrEmpty(String val) {
        return ((val == null) || (val.length() < 1));
    }

    /**
     * True only when the intent carries both the LAUNCHER category and the MAIN action. A null
     * intent throws inside the try and gives false.
     */
    public static boolean isMainLauncherActivity(Intent intent) {
        try {
            return intent.hasCategory("android.intent.category.LAUNCHER")
                    && ("android.intent.action.MAIN").equals(intent.getAction());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the activity is not the root of its task yet was started by a launcher MAIN
     * intent. Any exception, such as a null activity, gives false.
     */
    public static boolean isNotTaskRoot(Activity activity) {
        try {
            return !activity.isTaskRoot() && isMainLauncherActivity(activity.getIntent());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces every {i} placeholder with the string form of params[i], handling index 0 first.
     * Example: "{0} of {1}" with [3, 7] becomes "3 of 7". Null or empty params return str
     * unchanged.
     */
    public static String formatString(String str, Object[] params)
    {
        String tmp;
        int pos;
        if (params != null && params.length > 0)
        {
            for (int i=0; i<params.length; i++)
            {
                tmp = "{" + i + "}";
                // indexOf restarts from the beginning after each substitution, so repeated
                // placeholders are all replaced.
                while ((pos = str.indexOf(tmp)) != -1)
                {
                    str = str.substring(0, pos) + params[i] + str.substring(pos + tmp.length());
                }
            }
        }
        return str;
    }

    /**
     * Cuts the text from the {type} marker up to, but not including, the {type+1} marker, or to
     * the end when that next marker is absent. Example: "A{1}B{2}C" with type 1 gives "A{2}C".
     */
    public static String removeType(String format, int type)
    {
        try
        {
            int startPos = format.indexOf("{"+type+"}");
            int endPos   = format.indexOf("{"+(type+1)+"}");
            if (endPos == -1)
                endPos = format.length();
            if (startPos != -1)
            {
                format = format.substring(0, startPos) + format.substring(endPos);
            }
        }
        catch (Exception ex) {}
        // A missing {type} marker, or a {type+1} marker placed before it (substring then throws),
        // returns format unchanged.
        return format;
    }

    static boolean equals(String s1, String s2)
    {
        // Case-insensitive comparison in which null first becomes the text "null", so equals(null,
        // "NULL") is true.
        return (s1 + "").toLowerCase().equals((s2 + "").toLowerCase());
    }

    /**
     * Rewrites the array in place, replacing every literal occurrence of old in each non-null
     * element, and returns the same array. A null old or newstr throws inside the loop, leaving
     * the remaining elements unchanged.
     */
    public static String[]replaceAll(String[] str, String old, String newstr)
    {
        if (str != null)
        {
            try
            {
                for (int i=0; i<str.length; i++)
                {
                    if (str[i] != null)
                    {
                        str[i] = str[i].replace(old, newstr);
                    }
                }
            }
            catch (Exception ex)
            {

            }
        }
        return str;
    }

    /**
     * Builds the result one character at a time; for distinct oldCh and newCh every oldCh becomes
     * newCh and other characters are copied. Null input is returned as null.
     */
    public static String replace(String str, char oldCh, char newCh)
    {
        if (str != null)
        {
            String res="";
            char ch;
            for (int i=0; i<str.length(); i++)
            {
                ch = str.charAt(i);
                if (ch != oldCh || ch != newCh)
                {
                    res += ch == oldCh ? "" + newCh : "" + ch;
                }
            }
            return res;
        }
        return str;
    }

    /**
     * Each pass searches again from the start, so text that forms a new match after a replacement
     * is replaced too: "aabb" with "ab" and 'a' becomes "aab" and then "aa".
     */
    public static String replace(String str, String oldCh, char newCh)
    {
        if (str != null && oldCh != null && oldCh.length() > 0)
        {
            int pos = -1;
            while ((pos = str.indexOf(oldCh)) > -1)
            {
                str =str.substring(0, pos) + newCh + str.substring(pos + oldCh.length());
            }
        }
        return str;
    }

    /**
     * Only the first occurrence is replaced; a null or empty oldCh, or a null str, leaves str as
     * it is.
     */
    public static String replaceFirst(String str, String oldCh, String newCh) {
        if(str != null && oldCh != null && oldCh.length() > 0)
        {
            int pos = str.indexOf(oldCh);
            if(pos > -1)
                str = str.substring(0, pos) + newCh + str.substring(pos + oldCh.length());
        }
        return str;
    }

    /**
     * Deletes occurrences by rescanning from the start after each cut, so "aabb" minus "ab" gives
     * "ab" and then an empty string. decodeISO8601 uses it to drop colons.
     */
    public static String removeString(String str, String oldCh)
    {
        if (str != null && oldCh != null && oldCh.length() > 0)
        {
            int pos = -1;
            while ((pos = str.indexOf(oldCh)) > -1)
            {
                str =str.substring(0, pos) + str.substring(pos + oldCh.length());
            }
        }
        return str;
    }

    /**
     * Whitespace is trimmed before parsing. Null, empty or non-numeric text, or a value outside
     * the int range, returns def_val.
     */
    public static int toInt(String str, int def_val)
    {
        try { str = str.trim(); return Integer.parseInt(str); } catch (Exception ex) {}
        return def_val;
    }

    public static int toInt(String str)
    { return toInt(str, 0);   }


    /**
     * Like toInt but for long, with 0 for any text that does not parse, null included.
     */
    public static long toLong(String str)
    {
        try { str = str.trim(); return Long.parseLong(str);} catch (Exception ex) {}
        return 0;
    }

    /**
     * Reads hex digits right to left, OR-ing in each digit's value shifted four bits per position:
     * "1F" gives 15 | (1 << 4) = 31. A null string returns 0.
     */
    public static long hexStr2Long(String newval)
    {
        try
        {
           long val = 0;
           for (int i=newval.length()-1, k=0; i >=0; i--, k++)
           {
             char c = newval.charAt(i);
             long d = getHexValue(c);
             val |= d << (4*k);
           }
           return val;
       }
       catch (Exception ex) {}
       return 0;
    }

    /**
     * Accepts only 0-9 and uppercase A-F; any other character, lowercase letters included, counts
     * as 0.
     */
    public static int getHexValue(char c) {
        int d = 0;
        if (c>='0' && c<='9') {
            d = c-'0';
        }
        else {
            if (c>='A' && c<='F') {
                d = 10+(c-'A');
            }
        }
        return d;
    }

    /**
     * Writes uppercase hex digits into a 16-slot buffer from the right, taking the low nibble each
     * time. The unsigned shift makes negative values end after 16 digits.
     */
    public static String long2Str(long newval) {
        byte[] buf = new byte[16];
        int pos = 15;
        while (newval != 0) {
            int d = (int)(newval & 0x0F);
            if( d > 9 )
                buf[pos] = (byte)(d+65-10);
            else
                buf[pos] = (byte)(d+48);
            newval = newval >>> 4;
            pos--;
        }
        // All 16 slots are joined, so the string is always 16 characters long and slots not
        // written hold character 0; for 31 that is fourteen such characters followed by "1F".
        String ret = "";
        for (int i = 15; i > -1; i--) {
            char ch = (char)buf[i];
            ret = ch + ret;
        }
        return ret;
    }

    /**
     * Text before the first '=', trimmed. Without '=' the whole string comes back untrimmed, and
     * null becomes "".
     */
    public static String getName(String src_str)
    {
        if (src_str == null)
            src_str = "";
        int p = src_str.indexOf('=');
        return (p != -1 ? src_str.substring(0, p).trim() : src_str);
    }

    public static String getName(String src_str, char separator)
    {
        if (src_str == null)
            src_str = "";
        int p = src_str.indexOf(separator);
        return (p != -1 ? src_str.substring(0, p).trim() : src_str);
    }

    /**
     * Text after the first '=', trimmed. Without '=' the whole input is returned, so a bare value
     * looks the same as a missing separator.
     */
    public static String getValue(String src_str)
    {
        if (src_str == null)
            src_str = "";
        int p = src_str.indexOf('=');
        return (p != -1 ? src_str.substring(p+1).trim() : src_str);
    }

    public static String getValue(String src_str, char separator)
    {
        if (src_str == null)
            src_str = "";
        int p = src_str.indexOf(separator);
        return (p != -1 ? src_str.substring(p+1).trim() : src_str);
    }

    /**
     * Same cut as getValue, but gives an empty string when the separator is absent.
     */
    public static String getValue(char separator, String src_str)
    {
        String ret = "";
        if (src_str == null)
            src_str = "";
        int p = src_str.indexOf(separator);
        if (p != -1)
            ret = src_str.substring(p+1).trim();
        return ret;
    }

    /**
     * Returns defaultValue, not the input, when the separator is absent.
     */
    public static String getValue(String src_str, String defaultValue, char separator)
    {
        if (src_str == null)
            src_str = "";
        int p = src_str.indexOf(separator);
        String value = defaultValue;
        if (p != -1)
            value = src_str.substring(p+1).trim();
        return value;
    }

    /**
     * Picks the item at index from a list delimited by character code 3, via getNextParam. An
     * index past the end gives "", while null or empty str is returned as is.
     */
    public static String getSubParam(String str, int index)
    {
        try
        {
            if (str != null && str.length() > 0)
            {
                return getNextParam(str, new char[] {3}, index);
            }
        }
        catch (IOException ex)
        {
            return "";
        }
        return str;
    }

    /**
     * Splits only the part before '=' on character code 3 and returns the item at index.
     */
    public static String getSubName(String str, int index)
    {
        try
        {
            if (str != null && str.length() > 0)
            {
                char[] chars = new char[] {0x03};
                return getNextParam(getName(str), chars, index);
            }
        }
        catch (IOException ex)
        {
            return "";
        }
        return str;
    }

    /**
     * Splits only the part after '=' on character code 3, so with two items in the value, index 1
     * returns the second.
     */
    public static String getSubValue(String str, int index)
    {
        try
        {
            if (str != null && str.length() > 0)
            {
                char[] chars = new char[] {0x03};
                return getNextParam(getValue(str), chars, index);
            }
        }
        catch (IOException ex)
        {
            return "";
        }
        return str;
    }

    /**
     * Strips leading characters at or below the space code, control characters included. Trailing
     * ones stay, and null becomes "".
     */
    public static String leftTrim(String str)
    {
        int pos;
        int len;
        if (str == null)
            str = "";
        len = str.length();
        pos = 0;
        while (pos < len && str.charAt(pos) <= ' ')
            pos++;
        if (pos > 0)
        {
            return str.substring(pos);
        }
        return str;
    }

    /**
     * Two code-point ranges, 1569-1594 and 1601-1610; the values 1595-1600 between them return
     * false.
     */
    public static boolean isArabicChar(char ch)
    {
        if (((ch >= 'ء' /*1569*/) && (ch <= 'غ' /*1594*/)) ||
                ((ch >= 'ف' /*1601*/) && (ch <= 'ي' /*1610*/)))
        {
            return true;
        }
        return false;
    }

    /**
     * True for code points 1488 through 1514.
     */
    public static boolean isHebrewChar(char ch)
    {
        return ((ch >= 'א' /*1488*/) && (ch <= 'ת' /*1514*/));
    }

    public static boolean isRight2LeftChar(char ch)
    {
        return isHebrewChar(ch) || isArabicChar(ch);
    }

    /**
     * True as soon as any character is Hebrew or Arabic by the ranges above; null or empty text
     * gives false.
     */
    public static boolean isRight2Left(String text)
    {
        int len = (text != null ? text.length() : -1);
        char ch;
        if (len > 0)
        {
            for (int i=0; i<len; i++)
            {
                ch = text.charAt(i);
                if (isRight2LeftChar(ch))
                    return true;
            }
        }
        return false;
    }

    /**
     * Splits text into lines at runs of CR and LF. Lines ended by a break are trimmed and dropped
     * when blank, but the last piece is added untrimmed; "a\r\n\r\nb" yields ["a", "b"].
     */
    private static Vector splitText(String text)
    {
        Vector vec = new Vector();
        try
        {
            if ((text != null) && (text.length() > 0))
            {
                int start = 0;
                int len = text.length();
                for (int i=0; i<len; i++)
                {
                    char ch = text.charAt(i);
                    if ((ch == '\r') || (ch == '\n')) // next line
                    {
                        String line = text.substring(start, i).trim();
                        if (line.length() > 0)
                            vec.addElement(line);
                        // Skips the whole run of break characters, so blank lines produce no
                        // entries. i is left on the next line's first character, which the loop's
                        // own i++ then steps past; no harm follows, because that character is not
                        // a break.
                        while (i<len)
                        {
                            ch = text.charAt(i);
                            if (!((ch == '\r') || (ch == '\n'))) // next line
                                break;
                            i++;
                        }
                        start = i;
                    }
                }
                if (start < len)
                {
                    vec.addElement(text.substring(start));
                }
            }
        }
        catch (Exception ex)
        {
        }
        return vec;
    }

    /**
     * Splits at single spaces, and each word keeps its trailing space as a delimiter. "hi  there"
     * yields ["hi ", "there "]; the second space gives an empty piece, which is dropped.
     */
    private static Vector splitWords(String text)
    {
        Vector vec = new Vector();
        try
        {
            if ((text != null) && (text.length() > 0))
            {
                int start = 0;
                int len = text.length();
                for (int i=0; i<len; i++)
                {
                    char ch = text.charAt(i);
                    if (ch == ' ') // next word
                    {
                        String word = leftTrim(text.substring(start, i+1));
                        if (word.length() > 0)
                            vec.addElement(word);
                        start = i+1;
                    }
                }
                if (start < len)
                {
                    vec.addElement(text.substring(start));
                }

                // The last word has no following space, so it is trimmed and given one to match
                // the others. Text made only of spaces leaves the Vector empty, elementAt(-1)
                // throws, and the empty Vector is returned.
                int last = vec.size() - 1;
                String word = vec.elementAt(last).toString().trim();
                word += " "; // add word delimiter
                vec.setElementAt(word, last);
            }
        }
        catch (Exception ex)
        {
        }
        return vec;

    }

    /**
     * Counts every occurrence of every separator character, so it returns a number of separators,
     * not items: "a,b;c" with ',' and ';' gives 2. Null ss or q gives 0.
     */
    public static int getParamCount(String ss, char[] q)
    {
        try
        {
            int q_len=(q != null ? q.length : 0);
            int len = (ss != null ? ss.length() : 0);

            int items=0;
            int i;
            char c;
            for (int k=0; k<q_len; k++)
            {
                for (i=0; i<len; i++)
                {
                    c = ss.charAt(i);
                    if (c == q[k])
                        items++;
                }
            }
            return items;
        }
        catch (Exception ex){}
        return 0;
    }

    /**
     * Returns the item at zero-based index pos from ss split by the separator characters in q.
     * Example: "a,b,c" with ',' gives "a" for 0, "b" for 1 and "c" for 2, and throws IOException
     * for 3.
     */
    public static String getNextParam(String ss, char[] q, int pos) throws IOException
    {
        try
        {
            String ret = "";
            int q_len=q.length;
            int items=-1;
            int count=-1;
            do
            {
                if (ss.length() <= 0)
                    return ret;
                // With several separators, the first one present in q order is used, not the one
                // earliest in the text: for ';' then ',' and "a,b;c", the first item is "a,b".
                if (q_len > 1)
                {
                    for (int k=0; k<q_len; k++)
                    {
                        count = ss.indexOf(q[k]);
                        if (count != -1)
                            break;
                    }
                }
                else
                    count = ss.indexOf(q[0]);

                // When the very first cut finds no separator, items is still -1, and the whole
                // trimmed string is returned for any pos.
                if ((count == -1) && (ss.length() > 0))
                {
                    // Last item: only valid if it is the requested one
                    if ((items != -1) && (items+1 != pos))
                        throw new IOException();

                    return ss.trim();
                }
                items++;
                ret = ss.substring(0,count).trim();
                ss = ss.substring(count+1);
            }
            while (items != pos || items == -1);
            return ret;
        }
        catch (Exception ex)
        {
            // Every failure, including the IOException for an index past the last item and a null
            // ss, is rethrown as IOException with the message "Index out of range".
            throw new IOException("Index out of range");
        }
    }

    public static Vector tokenize(String aStr, String aTok)
    { return tokenize(aStr, aTok, false); }

    /**
     * Splits aStr on the whole string aTok. Without trim every piece is kept, empty ones included,
     * except a trailing empty piece: "a,,b," gives ["a", "", "b"]. With trim, blank pieces are
     * dropped, but the pieces kept are not trimmed.
     */
    public static Vector tokenize(String aStr, String aTok, boolean trim)
    {
        Vector arr = new Vector();
        try
        {
            int pos = 0;
            while (aStr.indexOf(aTok, pos) != -1)
            {
                String s = "";
                int c = aStr.indexOf(aTok, pos);
                s = aStr.substring(pos, c);
                if (!trim || (s.trim().length() > 0))
                {
                    arr.addElement(s);
                }
                // Resumes after the token, so a multi-character token is not matched again inside
                // itself.
                pos = aTok.length() + c;
            }
            if (pos < aStr.length())
            {
                String s = aStr.substring(pos);
                if (!trim || (s.trim().length() > 0))
                {
                    arr.addElement(s);
                }
            }
        }
        catch (Exception ex)
        {
        }
        // A null aStr throws inside the try and gives an empty Vector.
        return arr;
    }

    /**
     * Gets a random hex number of up to 8 digits
     * @return the number
     */
    public static String getRandom()
    {
        // Seeded with the current millisecond, so calls within the same millisecond return the
        // same value.
        Random r = new Random((new java.util.Date().getTime()));
        int key = r.nextInt();
        // Negation keeps the hex text non-negative, except for Integer.MIN_VALUE, which stays
        // negative and prints as 80000000.
        if (key < 0)
            key = -key;
        return Integer.toHexString(key).toUpperCase();
    }

    /**
     * Gets a 32 digit random hex number
     * @return the number
     */
    public static String getGUID()
    {
        // Draws two longs, one from a generator seeded with the clock and one after reseeding with
        // the current free heap size. Each 32-bit half becomes eight zero-padded hex digits: the
        // low half of l, the high half of l, then the same for l2.
        Random r = new Random((new java.util.Date().getTime()));
        long l = r.nextLong();
        r.setSeed(java.lang.Runtime.getRuntime().freeMemory());
        long l2 = r.nextLong();
        String key;
        String front="";
        for (int i=0; i<8-Integer.toHexString((int)l).length(); i++)
            front+="0";
        key=front+Integer.toHexString((int)l);
        for (int i=0; i<8-Integer.toHexString((int)(l >>> 32)).length(); i++)
            key+="0";
        key+=Integer.toHexString((int)(l >>> 32));
        for (int i=0; i<8-Integer.toHexString((int)l2).length(); i++)
            key+="0";
        key+=Integer.toHexString((int)l2);
        for (int i=0; i<8-Integer.toHexString((int)(l2 >>> 32)).length(); i++)
            key+="0";
        key+=Integer.toHexString((int)(l2 >>> 32));
        return key.toUpperCase();
    }

    /**
     * Returns a new array sorted ascending or, when isDescendant, descending; null or empty input
     * gives an empty array.
     */
    public static int[] sort(int[] values, boolean isDescendant)
    {
        int i;
        int[] arr=new int[0];
        if (values != null && values.length > 0)
        {
            Vector sort = Utils.sort(values, null, isDescendant);
            int count = sort.size();
            arr = new int[count];
            for (i=0; i< count; i++)
            {
                arr[i] = ((Integer)sort.elementAt(i)).intValue();
            }
        }
        return arr;
    }

    /**
     * Insertion sort that reorders list alongside the keys. Returns the sorted Integer keys when
     * list is null, or the reordered list objects otherwise; list needs at least values.length
     * elements.
     */
    public static Vector sort(int[] values, Vector list, boolean isDescendant)
    {
        Vector vec = new Vector();
        Vector newList = new Vector();
        Object obj;
        for (int i=0; i<values.length; i++)
        {
            if (list != null)
                obj = list.elementAt(i);
            else
                obj = null;
            int size = vec.size();
            int pos;
            int current;
            boolean isPos;
            for (pos = 0; pos < size; pos++)
            {
                current = ((Integer)vec.elementAt(pos)).intValue();
                // A value goes before the first element it strictly beats, so equal values keep
                // their input order. Example, ascending: [3,1,2] builds [3], then [1,3], then
                // [1,2,3].
                if (isDescendant ? values[i] > current : values[i] < current)
                    isPos = true;
                else
                    isPos = false;
                if (isPos)
                {
                    vec.insertElementAt(new Integer(values[i]), pos);
                    if (obj != null)
                        newList.insertElementAt(obj, pos);
                    break;
                }
            }
            if (pos == size)
            {
                vec.addElement(new Integer(values[i]));
                if (obj != null)
                    newList.addElement(obj);
            }
        }
        return (list == null) ? vec : newList;
    }

    /**
     * Returns midnight of the same calendar day in tz, in epoch milliseconds.
     */
    public static long trimTime(long val, TimeZone tz)
    {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(new Date(val));
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        return cal.getTime().getTime();
    }

    /**
     * Shifts ref_date by val units of a Calendar field. Years and months add whole-day counts
     * taken from the calendar, while hours, minutes, seconds, milliseconds and days use fixed
     * millisecond lengths. A val of 0, or a type not listed such as -1, returns ref_date
     * unchanged.
     */
    public static long calcDate(long ref_date, long val, int type, TimeZone tz)
    {
        if (val != 0)
        {
            Calendar cal = Calendar.getInstance(tz);
            cal.setTime(new Date(ref_date));
            int i;
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH)+1;
            int sign = Long.signum(val);
            switch (type)
            {
                case Calendar.YEAR:
                {
                    for (i=0; i<Math.abs(val); i++)
                    {
                        // cal is never advanced, so the start's day of year picks the side of
                        // February for every step, while year moves by one per step.
                        int y = (cal.get(Calendar.DAY_OF_YEAR) < 60) ? Math.min(year, year + sign) : Math.max(year, year + sign);
                        year += sign;
                        // Each year step adds the length of the year whose February lies between
                        // the two dates, using the Gregorian rule: from 2023 into 2024 that is 2023
                        // before March and 2024 from March on (a start on 29 February counts as March).
                        ref_date += sign*(((y%4 == 0 && (y%100 != 0 || (y%100 == 0 && y%400 == 0))) ? 366 : 365)*24L*60*60*1000);
                    }
                    break;
                }
                case Calendar.MONTH:
                {
                    for (i=0; i<Math.abs(val); i++)
                    {
                        // Month lengths come from daysOfMonth with month counted 1-12. Crossing 12
                        // or 1 moves the year before the next length is read.
                        int days = daysOfMonth(year, month);
                        month += sign;
                        if (month>12)
                        {
                            year++;
                            month=1;
                        }
                        else if (month < 1)
                        {
                            year--;
                            month=12;
                        }
                        // A forward step adds the length of the month stepped out of, a backward
                        // step that of the month stepped into. Example: +1 from March adds 31 days
                        // (March); -1 from March subtracts 28 or 29 (February).
                        ref_date += sign*((sign > 0 ? days : daysOfMonth(year,month))*24L*60*60*1000);
                    }
                    break;
                }
                // falls through to MINUTE
                case Calendar.HOUR_OF_DAY:
                {
                    // Two hours become 120 here, and 7,200,000 milliseconds after the MINUTE case.
                    val*=60;
                }
                case Calendar.MINUTE:
                {
                    val*=60;
                    val*=1000;
                    ref_date += val;
                    break;
                }
                case Calendar.SECOND:
                {
                    val*=1000;
                    ref_date += val;
                    break;
                }
                case Calendar.MILLISECOND:
                {
                    ref_date += val;
                    break;
                }
                case Calendar.DAY_OF_MONTH:
                {
                    // A day is a fixed 86,400,000 ms, so across a daylight-saving change the local
                    // clock time moves by an hour.
                    val*=24;
                    val*=60;
                    val*=60;
                    val*=1000;
                    ref_date += val;
                    break;
                }
            }
        }
        return ref_date;
    }

    /**
     * Parses a compact yyyyMMddHHmmss digit string, reading only as many fields as its length
     * allows. It builds the time in tz according to format, then shifts it with calcDate by val
     * units of Calendar field type. Returns -1 for null, for fewer than four characters or for any
     * parse error.
     */
    public static long toDate(String str_date, int format, int val, int type, TimeZone tz)
    {
        //20100102144643
        long date = -1;
        if (str_date != null && str_date.length() > 3)
        {
            try
            {
                Calendar cal = Calendar.getInstance(tz);
                int year = Integer.parseInt(str_date.substring(0,4));
                // Each field is read only when the string reaches past its start. A length that
                // ends inside a field, such as five characters, throws and yields -1.
                int month = (str_date.length() > 4 ? Integer.parseInt(str_date.substring(4,6))-1 : 0);
                int day = (str_date.length() > 6 ? Integer.parseInt(str_date.substring(6,8)) : 0);
                int hour = (str_date.length() > 8 ? Integer.parseInt(str_date.substring(8,10)) : 0);
                int mini = (str_date.length() > 10 ? Integer.parseInt(str_date.substring(10,12)) : 0);
                int sec  = (str_date.length() > 12 ? Integer.parseInt(str_date.substring(12,14)) : 0);
                // A format not listed leaves the calendar at the current time given by
                // getInstance.
                switch (format)
                {
                    // The date comes from the string, with the clock fixed at 14:00:00.000.
                    case DATE_FIXTIME:
                    {
                        cal.set(cal.YEAR, year);
                        cal.set(cal.MONTH, month);
                        cal.set(cal.DAY_OF_MONTH, day);

                        cal.set(cal.HOUR_OF_DAY, 14);
                        cal.set(cal.MINUTE, 0);
                        cal.set(cal.SECOND, 0);
                        cal.set(cal.MILLISECOND, 0);
                        break;
                    }
                    case DATE_TIME:
                    {
                        cal.set(cal.YEAR, year);
                        cal.set(cal.MONTH, month);
                        cal.set(cal.DAY_OF_MONTH, day);
                        cal.set(cal.HOUR_OF_DAY, hour);
                        cal.set(cal.MINUTE, mini);
                        cal.set(cal.SECOND, sec);
                        cal.set(cal.MILLISECOND, 0);
                        break;
                    }
                    case DATE_ONLY:
                    {
                        cal.set(cal.YEAR, year);
                        cal.set(cal.MONTH, month);
                        cal.set(cal.DAY_OF_MONTH, day);
                        cal.set(cal.HOUR_OF_DAY, 0);
                        cal.set(cal.MINUTE, 0);
                        cal.set(cal.SECOND, 0);
                        cal.set(cal.MILLISECOND, 0);
                        break;
                    }
                    case DATE_TIME_ZERO_SEC:
                    {
                        cal.set(cal.YEAR, year);
                        cal.set(cal.MONTH, month);
                        cal.set(cal.DAY_OF_MONTH, day);
                        cal.set(cal.HOUR_OF_DAY, hour);
                        cal.set(cal.MINUTE, mini);
                        cal.set(cal.SECOND, 0);
                        cal.set(cal.MILLISECOND, 0);
                        break;
                    }
                    case TIME_ONLY:
                    {
                        // Time only, placed on the local day that contains the epoch in tz. Hours
                        // and minutes come from the first four characters, and optional seconds
                        // from the next two.
                        cal.setTime(new Date(0));
                        hour = Integer.parseInt(str_date.substring(0,2));
                        mini = Integer.parseInt(str_date.substring(2,4));
                        sec  = (format == TIME_ONLY && str_date.length() > 4 ? Integer.parseInt(str_date.substring(4,6)) : 0);
                        cal.set(cal.HOUR_OF_DAY, hour);
                        cal.set(cal.MINUTE, mini);
                        cal.set(cal.SECOND, sec);
                        cal.set(cal.MILLISECOND, 0);
                        break;
                    }
                }
                // With val 0, calcDate returns the instant unchanged.
                date = calcDate(cal.getTime().getTime(), val, type, tz);
            }
            catch (Exception ex) { debugInfo("toDate("+str_date+"): "+ex.getMessage()); }
        }
        return date;
    }

    /**
     * Parses without any shift, since type -1 matches no calcDate case.
     */
    public static long toDate(String str_date, int format, TimeZone tz)
    { return toDate(str_date, format, 0, -1, tz);}

    /**
     * The year is written as is; month and day are padded to two digits, so (2010, 1, 2) gives
     * "20100102".
     */
    public static String dateFormater(int year, int month, int day)
    {
        return "" + year + (month > 9 ? String.valueOf(month) : "0" + String.valueOf(month))+
                (day > 9 ? String.valueOf(day) : "0" + String.valueOf(day));
    }

    /**
     * Hour and minute are padded to two digits. Seconds are appended only when not negative, so
     * (9, 5, -1) gives "0905" and (9, 5, 7) gives "090507".
     */
    public static String timeFormater(int hour, int minute, int second)
    {
        String datetime = (hour > 9 ? String.valueOf(hour) : "0" + String.valueOf(hour))+
                (minute > 9 ? String.valueOf(minute) : "0" + String.valueOf(minute));
        return (second > -1 ? datetime +
                (second > 9 ? String.valueOf(second) : "0" + String.valueOf(second)) : datetime);
    }

    /**
     * Writes the instant in tz using the same digit layout that toDate reads, so DATE_TIME output
     * parses back to the same second. Formats without a case here, DATE_FIXTIME included, give the
     * date only.
     */
    public static String formatDate(long date, int format, TimeZone tz)
    {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(new Date(date));

        int year = cal.get(cal.YEAR);
        int month = cal.get(cal.MONTH)+1;
        int day = cal.get(cal.DAY_OF_MONTH);
        int hour = cal.get(cal.HOUR_OF_DAY);
        int mini = cal.get(cal.MINUTE);
        int sec = cal.get(cal.SECOND);

        switch (format)
        {
            case DATE_TIME:
            {
                return dateFormater(year, month, day) + timeFormater(hour, mini, sec);
            }
            case DATE_TIME_ZERO_SEC:
            {
                return dateFormater(year, month, day) + timeFormater(hour, mini, 0);
            }
            case DATE_ONLY:
            {
                return dateFormater(year, month, day);
            }
            case TIME_ONLY:
            {
                return timeFormater(hour, mini, sec);
            }
        }
        return dateFormater(year, month, day);
    }

    /**
     * Returns the first available zone whose raw offset divides to zero whole hours, so any raw
     * offset under one hour either way qualifies; daylight time is not considered. Falls back to
     * the default zone when none matches.
     */
    public static TimeZone getUTCTimeZone() {
        TimeZone utc = TimeZone.getDefault();
        String[] id = TimeZone.getAvailableIDs();
        if (id != null) {
            for (int i = 0; i < id.length; i++) {
                TimeZone zone = TimeZone.getTimeZone(id[i]);
                if (zone.getRawOffset() / (1000 * 60 * 60) == 0) {
                    return zone;
                }
            }
        }
        return utc;
    }

    /**
     * Accepts forms such as 2010-01-10T19:11:16Z. Dashes become colons and all colons are removed,
     * giving 20100110T191116Z before parsing.
     */
    public static long decodeISO8601(String datetime, TimeZone tz) {
        long datemillis;
        //20100110T191116Z
        datetime = Utils.removeString(Utils.replace(datetime, '-', ':'), ":");

        int pos = datetime.indexOf("T");
        // Without a T, only the date is parsed, at midnight in tz.
        if (pos == -1)
            datemillis = toDate(datetime.substring(0), DATE_ONLY, tz);
        else {
            String date = datetime.substring(0, pos);
            String time = datetime.substring(pos + 1);
            if (time.endsWith("Z")) {
                // A trailing Z shifts the parsed local time by tz's whole-hour offset at that
                // date, daylight time included. Example: a +02:00 zone shifts by 3 hours while
                // daylight time applies.
                String utc = date + time.substring(0, time.length() - 1);
                int h = tz.getOffset(toDate(utc, DATE_TIME, tz)) / (1000 * 60 * 60);
                datemillis = toDate(utc, DATE_TIME, h, Calendar.HOUR_OF_DAY, tz);
            } else
                datemillis = toDate(date + time, DATE_TIME, tz);
        }
        return datemillis;
    }

    /**
     * Formats the date as dd.MM.yy/HH:mm
     */
    public static String getSyncBackupPresentDate(long date, TimeZone tz)
    {
        // Example: the fifth day of the third month at 3:07 PM gives "05.03.yy/15:07", with yy the
        // year's last two digits.
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(new Date(date));
        StringBuilder str_date = new StringBuilder();
        str_date.append((cal.get(Calendar.DATE) < 10 ? "0" : "")+String.valueOf(cal.get(Calendar.DATE)));
        str_date.append(".");
        int month = cal.get(Calendar.MONTH)+1;
        str_date.append((month < 10 ? "0" : "")+String.valueOf(month));
        str_date.append(".");
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // Years of four or more digits keep their last two; shorter years are written whole.
        str_date.append(year.length() >= 4 ? year.substring(year.length() - 2) : year);
        str_date.append("/");
        // Calendar.HOUR runs 0-11, so PM hours get 12 added: HOUR 3 with AM_PM 1 gives 15, and
        // HOUR 0 in the PM gives 12.
        int hour = cal.get(Calendar.HOUR);
        /*  0 - AM
            1 - PM*/
        if (cal.get(Calendar.AM_PM) == 1 && hour != 12)
            hour += 12;
        else if (cal.get(Calendar.AM_PM) == 0 && hour == 12)
            hour = 0;
        str_date.append((hour < 10 ? "0" : "")+String.valueOf(hour));
        str_date.append(":");
        str_date.append((cal.get(Calendar.MINUTE) < 10 ? "0" : "")+String.valueOf(cal.get(Calendar.MINUTE)));
        return str_date.toString();
    }

    /**
     * Three-letter English abbreviation for months 1-12; anything else gives an empty string.
     */
    public static String getMonth(int month) {
        String month_name = "";
        switch (month)
        {
            case  1:{month_name = "Jan";break;}
            case  2:{month_name = "Feb";break;}
            case  3:{month_name = "Mar";break;}
            case  4:{month_name = "Apr";break;}
            case  5:{month_name = "May";break;}
            case  6:{month_name = "Jun";break;}
            case  7:{month_name = "Jul";break;}
            case  8:{month_name = "Aug";break;}
            case  9:{month_name = "Sep";break;}
            case 10:{month_name = "Oct";break;}
            case 11:{month_name = "Nov";break;}
            case 12:{month_name = "Dec";break;}
        }
        return month_name;
    }

    /**
     * Month is 1-12, and other values give -1. February follows the Gregorian rule: 1900 has 28
     * days and 2000 has 29.
     */
    public static int daysOfMonth(int year, int month)
    {
        switch(month)
        {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                return (year % 4 == 0 && (year % 100 != 0 || (year % 100 == 0 && year % 400 == 0))) ? 29 : 28;
        }
        return -1;
    }

    /**
     * Maps -128..-1 to 128..255, so -1 becomes 255; the result matches unsignedByteToInt.
     */
    public static int signed2unsignedByte (byte signed) {
        return (signed < 0 ? 256 + signed : signed);
    }

    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * Empty text and the literal string "null" count as unset, like a missing property. A
     * SecurityException or any other failure also gives defaultVal.
     */
    public static String getProperty1(String name, String defaultVal) {
        String val = null;
        try {
            if (((val = System.getProperty(name)) == null || val.length() == 0) || (("null").equals(val))) {
                val = defaultVal;
            }
        } catch (Exception e) {
            val = defaultVal;
        }
        return val;
    }

    /**
     * A set value that does not parse yields 0 from toInt, not defaultVal.
     */
    public static int getProperty(String name, int defaultVal) {
        String val = null;
        int res = 0;
        try {
            if (((val = System.getProperty(name)) == null || val.length() == 0) || (("null").equals(val)))
                res = defaultVal;
            else
                res = toInt(val);
        } catch (Exception e) {
            res = defaultVal;
        }
        return res;
    }

    /**
     * After trimming, and ignoring case, only "false" and "0" give false. Any other set value,
     * "no" included, gives true.
     */
    public static boolean getProperty(String name, boolean defaultVal) {
        String val = null;
        boolean res = false;
        try {
            if (((val = System.getProperty(name)) == null || val.length() == 0) || (("null").equals(val))) {
                res = defaultVal;
            } else {
                String str = val.toLowerCase().trim();
                res = !(("false").equals(str) || ("0").equals(str));
            }
        } catch (Exception e) {
            res = defaultVal;
        }
        return res;
    }

    public static String getAppProperty1(String name, String defaultVal) {
        return "10";
    }

    public static int getAppProperty(String name, int defaultVal) {
        return 10;
    }

    public static boolean getAppProperty(String name, boolean defaultVal) {
        return defaultVal;
    }

    /**
     * ELF-style hash: each char is shifted in four bits at a time, and bits 24-27 are folded back
     * into the low bits and then cleared. A null string gives 0.
     */
    public static int elfHash(String str) {
        int hash = 0;
        try {
            int x    = 0, i;

            for(i=0; i < str.length(); i++) {
                hash = (hash << 4) + (int)(str.charAt(i));

                x = hash & 0x0F000000;

                if(x != 0) {
                    hash ^= (x >> 24);
                }

                hash &= ~x;
            }
        } catch (Exception e) {}
        return hash;
    }

    /**
     * Hashes the UTF-8 bytes of str with Crc32.calculate; null input or any failure returns 0.
     */
    public static int calcCRC32(String str) {
        int ret = 0;
        try {
            byte[] buf = str.getBytes("UTF-8");
            ret = Crc32.calculate(buf, 0, buf.length);
        } catch (Exception e) {}
        return ret;
    }

    public static int calcCRC32(byte[] buf) {
        int ret = 0;
        try {
            ret = Crc32.calculate(buf, 0, buf.length);
        } catch (Exception e){}
        return ret;
    }

    /**
     * Applies the same folding as the String version to the first len bytes, read as unsigned, and
     * returns the hash in decimal. A len past the buffer stops at the buffer's end with the hash
     * built so far.
     */
    public static String elfHash(byte[] buf, int len) {
        int hash = 0;
        try {
            int x    = 0, i = 0;

            while(i < len) {
                hash = (hash << 4) + signed2unsignedByte(buf[i]);

                x = hash & 0x0F000000;

                if(x != 0) {
                    hash ^= (x >> 24);
                }

                hash &= ~x;

                i++;
            }
        } catch (Exception e) {}
        return Integer.toString(hash);
    }

    public static byte[] str2Bytes(String value) {
        return str2Bytes(value, value.length());
    }

    public static int min(int int1, int int2) {
        return (int1 < int2 ? int1 : int2);
    }

    public static int max(int int1, int int2) {
        return (int1 > int2 ? int1 : int2);
    }

    /**
     * Keeps only the low eight bits of each char, so chars up to 255 survive a round trip through
     * bytes2Str and higher ones do not: 0x100 becomes 0. len is capped at the string length.
     */
    public static byte[] str2Bytes(String value, int len) {
        len = min(value.length(), len);
        byte[] bytes = new byte[len];
        for (int i=0; i<len; i++) {
            bytes[i] = (byte)(((int)value.charAt(i)));
        }
        return bytes;
    }

    /**
     * Maps each byte to the char with its unsigned value, 0-255.
     */
    public static String bytes2Str(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<bytes.length; i++) {
            builder.append((char)signed2unsignedByte(bytes[i]));
        }
        return builder.toString();
    }

    /**
     * Remove Duplicate Directories
     * @param dir_list Vector<String>
     * @return Vector<String>
     */
    public static Vector removeDuplicateDirs(Vector dir_list) {
        // Keeps the first copy of each path in the original order, comparing with equals; the
        // input Vector is not modified.
        Vector temp_new_dir_list = new Vector();
        String temp_dir;

        for (int i=0; i<dir_list.size(); i++) {
            temp_dir = (String)dir_list.elementAt(i);
            if (!temp_new_dir_list.contains(temp_dir)){
                temp_new_dir_list.addElement(temp_dir);
            }
        }
        return temp_new_dir_list;
    }

    public static String prepareDir(Vector dirList) {
        return null;
    }

    public static void removeWrongDirs(Vector dirList) {
    }

    /**
     * Scales to the largest unit not above the value and appends one truncated decimal. For
     * 1,572,864 bytes the remainder is 50 percent of a MB, giving "1.5 MB". The tenths digit
     * appears only when that percentage is at least 10, so 1.05 MB prints as "1 MB"; compact drops
     * the space.
     */
    public static String toKBMB(long size, boolean compact) {
        String prefix;
        if (size < 0) {
            size=-size;
            prefix="-";
        }
        else {
            prefix="";
        }
        String space;
        if (compact) {
            space = "";
        }
        else {
            space = " ";
        }
        String fls;
        long fraction;
        if (size >= GIGA_BYTE) {
            fraction = (size%GIGA_BYTE)*100/GIGA_BYTE;
            fls = (fraction>9 ? "."+(""+fraction).substring(0, 1) : "");
            return prefix+(size/GIGA_BYTE)+fls+space+"GB";
        }
        else if (size >= MEGA_BYTE) {
            fraction = (size%MEGA_BYTE)*100/MEGA_BYTE;
            fls = (fraction>9 ? "."+(""+fraction).substring(0, 1) : "");
            return prefix+(size/MEGA_BYTE)+fls+space+"MB";
        }
        else if (size >= KILO_BYTE) {
            fraction = (size%KILO_BYTE)*100/KILO_BYTE;
            fls = (fraction>9 ? "."+(""+fraction).substring(0, 1) : "");
            return prefix+(size/KILO_BYTE)+fls+space+"KB";
        }
        return prefix+(size)+space+"B";
    }

    /**
     * Removes only the first colon, so "C:/data" becomes "C/data"; colonize puts it back.
     */
    public static String deColonize(String path) {
        String uri = path;
        int pos = uri.indexOf(':');
        if (pos != -1) {
            uri = uri.substring(0, pos) + uri.substring(pos + 1);
        }
        return uri;
    }

    /**
     * Inserts a colon before the first '/', or before the first '\' when there is no '/', or
     * appends one when neither occurs: "C/data" becomes "C:/data".
     */
    public static String colonize(String path) {
        String uri = path;
        int pos = uri.indexOf('/');
        if (pos == -1) {
            pos = uri.indexOf('\\');
        }
        if (pos == -1) {
            uri += ":";
        } else {
            uri = uri.substring(0, pos) + ":" + uri.substring(pos);
        }
        return uri;
    }

    /**
     * Runtime heap totals in whole kilobytes, one per line.
     */
    public static String memInfo() {
        return "Total Memory: "+Long.toString(java.lang.Runtime.getRuntime().totalMemory()/1024) + "Kb\n" +
                "Free Memory: "+Long.toString(java.lang.Runtime.getRuntime().freeMemory()/1024)  + "Kb\n";
    }

    /**
     * True only when both objects are non-null and their hashCode values match. Two nulls give
     * false, and equals is never consulted.
     */
    public static boolean compareObjs(Object obj1, Object obj2) {
        boolean equals = (obj1 != null && obj2 != null);
        if (equals) {
            equals = (obj1.hashCode() == obj2.hashCode());
        }
        return equals;
    }

    /**
     * Closes streams and sockets, or disconnects an HttpURLConnection; other types and null are
     * ignored. An IOException is passed to debugInfo instead of being thrown.
     */
    public static void close(Object obj) {
        try {
            if (obj != null) {
                if (obj instanceof OutputStream) {
                    ((OutputStream) obj).close();
                } else if (obj instanceof InputStream) {
                    ((InputStream) obj).close();
                } else if (obj instanceof Socket) {
                    ((Socket) obj).close();
                } else if (obj instanceof HttpURLConnection) {
                    ((HttpURLConnection) obj).disconnect();
                }
            }
        } catch (IOException ex) {
            debugInfo("close(): " + ex.getMessage());
        }
    }

    /**
     * Formats as [h:]m:ss, with hours omitted when zero and minutes unpadded: 3,725,000 ms gives
     * "1:2:05" and 65,000 ms gives "1:05".
     */
    public static String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public static int getProgressPercentage(long currentDuration, long totalDuration){
		Double percentage = (double) 0;

		// Both durations are truncated to whole seconds before dividing, so 45,500 of 180,000 ms
		// gives 45/180 = 25. A total under 1000 ms makes the divisor 0. The double division then
		// gives Infinity or NaN, which intValue turns into Integer.MAX_VALUE or 0.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress -
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public static int progressToTimer(int progress, int totalDuration) {
		// Inverse of getProgressPercentage. The total is truncated to seconds and the result is
		// whole seconds in milliseconds, so 25 percent of 180,500 ms gives 45 s, returned as
		// 45,000.
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

    /**
     * Neither stream is closed or flushed. A read or write error ends the copy and reaches the
     * caller.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1.
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
            int count=is.read(bytes, 0, buffer_size);
            if(count==-1)
                break;
            os.write(bytes, 0, count);
        }
    }

    /**
     * A BitmapDrawable returns the bitmap it holds. Any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size, and null is returned when that size is not positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // setBounds changes the drawable itself, so it keeps the bitmap-sized bounds after
            // this call.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Estimates free memory as the heap limit minus the Java heap in use (availMem) and the native
     * heap allocated (free). A limit reported as Long.MAX_VALUE is treated as 128 MB.
     */
    public static long getFreeRAM() {
        Runtime runtime = Runtime.getRuntime();
        long availMem = runtime.totalMemory() - runtime.freeMemory();
        long free = Debug.getNativeHeapAllocatedSize();
        long maxMemory = runtime.maxMemory();
        if (maxMemory == Long.MAX_VALUE) {
            maxMemory = 128*1024*1024;
        }
        return maxMemory - (free + availMem);
    }

    /**
     * Returns max when a third of getFreeRAM covers it, and min when that third is not above
     * 3*min; otherwise it returns the third itself. Example with min 100 and max 1000: 3300 free
     * gives 1000, 1500 free gives 500 and 600 free gives 100.
     */
    public static int getBestSize(int min, int max) {
        int maxAlloc = (int)(getFreeRAM()/3); // use only 1/3 of the available memory to avoid OOM
        if (maxAlloc >= max) {
            return max;
        }
        else if (maxAlloc > 3*min && 3*min < max) {
            return maxAlloc;
        }
        else
            return min;
    }

    /**
     * Null or empty gives false; otherwise the whole text must match Android's EMAIL_ADDRESS
     * pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Trims the number and turns a leading +972 or 972 into 0, so "+97212" becomes "012". Other
     * numbers come back trimmed, and null or empty gives "".
     */
    public static String remove972PhoneNumber(String number) {
        return (!Utils.isNullOrEmpty(number)) ? number.trim().replaceFirst("^\\+972|^972", "0") : "";
    }

    /**
     * One-line description of the action, data string and extras; null fields print as "null".
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        }
        return "action: " + intent.getAction() +
                " data: " + intent.getDataString() +
                " extras: " + bundleToString(intent.getExtras());
    }

    public static String bundleToString(Bundle bundle) {
        return bundleToString(bundle, null).toString();
    }

    /**
     * Appends key=value followed by a space for each key to out, creating out when it is null, and
     * returns it. A null bundle adds nothing.
     */
    public static StringBuilder bundleToString(Bundle bundle, StringBuilder out) {
        if (out == null) {
            out = new StringBuilder();
        }
        if (bundle == null) {
            return out;
        }
        for(String key : bundle.keySet()) {
            out.append(key).append("=").append(bundle.get(key)).append(" ");
        }
        return out;
    }

    public static void debugInfo(String str) {
    }

    /**
     * True when value shares any bit with mask.
     */
    public static boolean isBitWiseAny(int value, int mask) {
        return (value & mask) != 0;
    }

    /**
     * True when every mask bit is set in value, and a zero mask is always satisfied. Both bytes
     * are sign-extended alike, so the test still matches their low eight bits.
     */
    public static boolean isBitWiseEquals(byte value, byte mask) {
        return (value & mask) == mask;
    }

    public static boolean isBitWiseEquals(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * True when value has no bits outside mask: (5, 7) is true, (8, 7) is false, and 0 always
     * passes.
     */
    public static boolean isBitWiseOnly(int value, int mask) {
        return (value & ~mask) == 0;
    }
}

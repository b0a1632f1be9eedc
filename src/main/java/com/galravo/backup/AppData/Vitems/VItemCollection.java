/*
 * Ordered list of VItems that serializes to and parses from a text block in which each item
 * follows a header "--VItmLst_<id>" plus CRLF, and the block closes with "--VItmLst_<id>--". The
 * add and remove overrides keep byteCount as a running sum of member byte counts, which
 * getVItemByteCount reports. setSelectionMark counts selection marks, and removeUnselected drops
 * unmarked items. Lookup and removal go by content type plus either a numeric local id or, for
 * types with the File bit, a string file id.
 */
package com.galravo.backup.AppData.Vitems;

import com.galravo.backup.AppData.Attribute_3;
import com.galravo.backup.AppData.DBconstans.ActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.Field_3;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class VItemCollection extends Vector<VItem> implements ISBuilderFill {

    /**
     * Ends each item header; parse also uses its first occurrence after the marker to find where
     * the collection id ends.
     */
    public final static String VITEM_SEPARATOR = "\r\n";
    public final static String VCOLLECTION_START_MARKER = "--VItmLst_";
    public final static String VCOLLECTION_END_MARKER = "--";
    public final static String VCOLLECTION_FLH_SEPARATOR= "_";

    /**
     * getVItemByteCount reads this to decide whether the extra 12 is added.
     */
    ContentType collectionPreferredType = null;

    /**
     * Written into every header and the footer; parse replaces it with the id read from the input.
     */
    private String collectionId = null;

    /**
     * Counts markers at which VItem.parse returned null during parse.
     */
    private int invalidCounter = 0;
    /**
     * The footer text at which the parse loop stops.
     */
    private String collectionEndDelimiter = null;

    /**
     * setSelectionMark moves this by one on each real change, but the setter can overwrite it
     * directly.
     */
    private int selectedItemCount = 0;
    /**
     * Sum of getVItemByteCount over items added and not yet removed through the overridden add and
     * remove methods.
     */
    private long byteCount = 0;

    /**
     * The id is a random int in hex, seeded by the current time; the int and ContentType
     * constructors do not chain here and leave collectionId null.
     */
    public VItemCollection() {
        super();
        collectionId = Integer.toHexString(new Random(System.currentTimeMillis()).nextInt());
    }
    public VItemCollection(int capacity) {
        super(capacity);
    }
    public VItemCollection(ContentType preferred_content_type) {

        setCollectionPreferredType(preferred_content_type);
    }
    public VItemCollection(VItem VItem) {
        this();
        add(VItem);
    }

    /**
     * An item is left out only when its content type shares a bit with excludeCTypeMask and its
     * action type shares a bit with excludeATypeMask; invalid items are always left out. Example:
     * masks 0 and 0 exclude nothing, which is what toString uses. Each included item gets its own
     * header before it.
     */
    public String toStringExclude(int excludeCTypeMask, long excludeATypeMask) {

        if (isEmpty()) return "";
        StringBuilder strbldr = new StringBuilder();
        for (VItem item: this)
            if (item.IsValid()
                    && !((item.getContentType().bitWise & excludeCTypeMask) != 0
                    && (item.getActionType().bitWise & excludeATypeMask) != 0))
                item.appendToStringBuilder(
                        strbldr.append(VCOLLECTION_START_MARKER + collectionId + VITEM_SEPARATOR)
                ) ;
        // The footer is added only if at least one item was written, so a collection whose items
        // are all excluded yields an empty string.
        strbldr = strbldr.length() == 0 ? strbldr :
                strbldr.append(VCOLLECTION_START_MARKER + collectionId + VCOLLECTION_END_MARKER); // non-empty list - close it

        return strbldr.toString();
    }
    @Override
    public String toString() {

       return toStringExclude(0, 0);
    }

    public static VItemCollection parse(String str, int start) throws VItemException {
        // Parses with the base token classes and no ignore map.
        return parse(BaseField.class, BaseAttribute.class, BaseValue.class, str, start, null);
    }
    public static VItemCollection parse(
            Class<? extends IToken.IField> fieldClass, Class<? extends IToken.IAttribute> attributeClass, Class<? extends IToken.IValue> valueClass
                                        , String str, int start, HashMap<String, String> ignore_fields_map
    ) throws VItemException {
        // Returns null unless the marker sits exactly at start.
        if (!str.startsWith(VCOLLECTION_START_MARKER, start)) return null;

        VItemCollection vector = new VItemCollection();
        int idStart = start + VCOLLECTION_START_MARKER.length();
        // The id runs to the first CRLF after the marker; if none follows, indexOf gives -1 and
        // substring throws.
        vector.collectionId = str.substring(
                idStart
                , str.indexOf(VITEM_SEPARATOR, idStart)
        );

        vector.collectionEndDelimiter = VCOLLECTION_START_MARKER + vector.collectionId + VCOLLECTION_END_MARKER;

        // Each pass finds the next marker from start; the loop ends when none is left or the
        // marker found is this collection's footer, so any other marker is handed to VItem.parse
        // as an item header.
        while( (start=str.indexOf(VCOLLECTION_START_MARKER, start)) != -1
                && !str.startsWith(vector.collectionEndDelimiter, start)) { // check collection HEADER and "END COLLECTION" marker

            VItem vItem = VItem.parse(fieldClass, attributeClass, valueClass, str, start);
            if (vItem != null) {
                // The ignore list is looked up by the content type's string form, so each map
                // entry applies to one content type.
                removeIgnoredFields(
                        vItem
                        , (ignore_fields_map == null ?
                        null
                        : ignore_fields_map.get(vItem.getContentType()+"")));
                // Items that fail IsValid or whose action type is Selected are parsed but not
                // added.
                if (vItem.IsValid()
                        && vItem.getActionType() != ActionType.Selected)
                    vector.add(vItem);
                // Scanning resumes at the offset the parsed item reports.
                start = vItem.startOffset;
            } else {
                vector.invalidCounter++;
                // Skipping the marker length lets indexOf find the next header instead of the same
                // one again.
                start += VCOLLECTION_START_MARKER.length();
            }
        }
        return vector;
    }

    /**
     * ignoreFields is a string of ";field:attribute;" entries matched against each record of a
     * Contact body, using the Field_3 and Attribute_3 values. Example: with ";5:2;7:1;" records
     * with field 5 and attribute 2, or field 7 and attribute 1, are removed. Other content types
     * are left alone, and a record whose parts fail the casts is skipped.
     */
    private static void removeIgnoredFields(VItem vItem, String ignoreFields) {
        if (vItem == null || ignoreFields == null || ignoreFields.length() <= 0) return;
        try {
            if (vItem.getContentType() != ContentType.Contact) return;

            VItem.Contact c =  (VItem.Contact)vItem.getBodyToken();

            for (int i = 0, s = c.size(); i < s; i++) {
                try {
                    VRecord vRecord = c.elementAt(i);
                    if (ignoreFields.contains(";" + ((Field_3)vRecord.getField()).getField()
                            + ":" + ((Attribute_3)vRecord.getAttribute()).getAttribute() + ";")) {
                        c.remove(i);
                        // Shrinking the bound keeps the loop from reading past the end of the
                        // shortened list.
                        s--;
                        // stay on the same index, the next record has shifted into it
                        i--;
                    }
                }catch (Exception e) {continue; }
            }
        } catch (Exception e) {}
    }

    /**
     * Removes only the first match; remove(int) subtracts its byte count.
     */
    public boolean removeItem(ContentType ctype, long id) {
        VItem item;
        for (int i=0; i<size(); i++) {

            if ((item=get(i)).getContentType() == ctype && item.getLocalID() == id) {
                remove(i);
                return true;
            }

        }
        return false;
    }

    public boolean removeItem(ContentType ctype, String file_id) {
        // For types without the File bit the string is parsed as a long, throwing
        // NumberFormatException if it is not numeric, and the numeric overload decides.
        if ((ContentType.File.getBitWise() & ctype.getBitWise()) == 0)
            return removeItem(ctype, Long.parseLong(file_id));

        VItem item;
        for (int i=0; i<size(); i++) {

            if ((item=get(i)).getContentType() == ctype
                    && item.getFileID().equals(file_id)) {
                remove(i);
                return true;
            }

        }
        return false;
    }

    /**
     * Returns the first item matching both type and local id, or null.
     */
    public VItem findItem(ContentType ctype, long id) {
        for (VItem item: this)
            if (item.getContentType() == ctype
                    && item.getLocalID() == id)
                return item;

         return null;

    }

    public VItem findItem(ContentType ctype, String file_id) {
        // Same dispatch as the string removeItem: a non-file type sends the parsed long to the
        // numeric overload.
        if ((ContentType.File.getBitWise() & ctype.getBitWise()) == 0)
            return findItem(ctype, Long.parseLong(file_id));

        for (VItem item: this)
            if (item.getContentType() == ctype
                    && item.getFileID().compareTo(file_id) == 0)
                return item;

        return null;

    }

    /**
     * The result is indexed by ContentType ordinal. Example: three contacts and one file give 3 at
     * Contact.ordinal() and 1 at File.ordinal(), with zeros elsewhere.
     */
    public int[] getContentTypesCount() {

        int ord = 0, size = ContentType.values().length;
        int[] res = new int[size];
        for (ord=0; ord < size; ord++)
            res[ord] = 0;
        // The increment happens in the for header, so the loop body is empty.
        for (Iterator<VItem> it = this.iterator(); it.hasNext(); res[it.next().getContentType().ordinal()] += 1);

        return res;
    }

    public ContentType getCollectionPreferredType() {
        return collectionPreferredType;
    }

    public void setCollectionPreferredType(ContentType collectionPreferredType) {
        this.collectionPreferredType = collectionPreferredType;
    }

    public int getSelectedItemCount() {
        return selectedItemCount;
    }

    public void setSelectedItemCount(int selectedItemCount) {
        this.selectedItemCount = selectedItemCount;
    }

    /**
     * Returns false without change when index is out of range, the item is synced, or it already
     * has the requested mark; only a real change moves selectedItemCount by one.
     */
    public boolean setSelectionMark(int index, boolean selection_flag) {
        if (index < 0 || index > size()-1)
            return false;
        if (get(index).isSynced())
            return false;
        if (get(index).isSelectionMarked() == selection_flag)
            return false;
        get(index).setSelectionMark(selection_flag);
        if (selection_flag)
            selectedItemCount ++;
        else
            selectedItemCount --;
        return true;
    }

    public void removeUnselected() {
        // Unmarked items are gathered first and removed in a second loop, because removing while
        // the for-each iterates would throw ConcurrentModificationException; removal goes through
        // remove(VItem), so byteCount drops too.
        Vector<VItem> out = new Vector<VItem>(size());
        for(VItem item: this) {
            if (!item.isSelectionMarked())
                out.addElement(item);
        }
        for (VItem item: out)
            remove(item);
    }

    // Appends items from start_index until max_objects_at_once items were scanned or the builder
    // grows beyond strbuilder_high_border; returns the index of the next item to append, or -1
    public int smartAppendToStringBuilder(StringBuilder sbdr, int start_index, int max_objects_at_once, long strbuilder_high_border
            , int exclude_c_type_mask, long exclude_a_type_mask) {
        if (isEmpty()) return -1;
        String collectionFooter = VCOLLECTION_START_MARKER + collectionId + VCOLLECTION_END_MARKER
               , collectionHeaderUpToEOL = VCOLLECTION_START_MARKER + collectionId + VITEM_SEPARATOR;
        int processed_vitems = 0
                ,index = start_index;
        // The cap counts scanned indexes, excluded items included. Example: start_index 0,
        // max_objects_at_once 10 and 25 items: the loop stops at index 10 and returns 10 for the
        // next call.
        for (; index < size() && index - start_index < max_objects_at_once; index++) {
            VItem objVItem = get(index);
            if (!objVItem.IsValid()
                    || ((objVItem.getContentType().bitWise & exclude_c_type_mask) != 0
                    && (objVItem.getActionType().bitWise & exclude_a_type_mask) != 0))
                continue;
            // The border is checked only after this call has written one item, so the first
            // qualifying item is written even when the builder is already past the border.
            if (processed_vitems > 0 && sbdr.length() > strbuilder_high_border)
                break;
            objVItem.appendToStringBuilder(sbdr.append(collectionHeaderUpToEOL));
            processed_vitems++;
        }
        // Compares the builder's whole length, not just what this call added, with the length of
        // one header.
        if (sbdr.length() == collectionHeaderUpToEOL.length()) return -1;
        // The footer closes the block only if this call wrote an item.
        if (processed_vitems > 0)
            sbdr.append(collectionFooter);
        return index;
    }

    @Override
    public StringBuilder appendToStringBuilder(StringBuilder builder) {
        return builder.append(toString());
    }

    @Override
    public long getVItemByteCount() {
        // An empty count gives 0; otherwise 12 is added unless the preferred type has the File
        // bit. Example: byteCount 100 with a null preferred type gives 112.
        if (byteCount == 0) return 0;
        // file collections carry no extra overhead
        return (getCollectionPreferredType() != null
                && (getCollectionPreferredType().bitWise & ContentType.File.bitWise) != 0 ? 0 : 12)
                + byteCount;
    }

    /**
     * Sums each item's file byte count and does not use byteCount.
     */
    public long getVFileByteCount() {
        long size = 0;
        for (VItem item : this)
            size += item.getVFileByteCount();
        return size;
    }

    @Override
    public void add(int index, VItem item) {
        super.add(index, item);
        byteCount += item.getVItemByteCount();
    }

    @Override
    public boolean add(VItem item) {
        if (super.add(item)) {
            byteCount += item.getVItemByteCount();
            return true;
        }
        return false;
    }

    @Override
    public void addElement(VItem item) {
        super.addElement(item);
        byteCount += item.getVItemByteCount();
    }

    @Override
    public VItem remove(int index) {
        VItem item = super.remove(index);
        if (item != null)
            byteCount -= item.getVItemByteCount();
        return item;
    }

    /**
     * Overloads Vector.remove(Object) for VItem arguments: it finds the first equal item with
     * indexOf and removes it through remove(int).
     */
    public boolean remove(VItem item) {
        int index = indexOf(item);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }

    public boolean removeElement(VItem item) {
        int index = indexOf(item);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }

    @Override
    public void removeElementAt(int index) {
        // get throws for a bad index before anything is subtracted; the count is lowered before
        // the element leaves.
        VItem item = get(index);
        if (item == null) return;
        byteCount -= item.getVItemByteCount();
        super.removeElementAt(index);
    }
}

/*
 * Contract for items that serialize into a StringBuilder and report their byte count;
 * SizeComparator orders VItems by that count, smallest first.
 */
package com.galravo.backup.AppData.Vitems;

import java.util.Comparator;

public interface ISBuilderFill {
    StringBuilder appendToStringBuilder(StringBuilder builder);
    long getVItemByteCount();
    Comparator<VItem> SizeComparator = new Comparator<VItem>() {
        @Override
        public int compare(VItem o1, VItem o2) {
            return (int)(o1.getVItemByteCount() - o2.getVItemByteCount());
        }
    };
}

/*
 * Holds a list of APN entries read from the phone's APN provider or from XML, and applies another
 * list to it either as a filter or as a merge source. The constructor captures the SIM operator
 * into static fields that every instance shares, and loadFromPone builds its query from them.
 * processWith picks filter or merge from the other list's isFilterMode flag, which only
 * constructFromXML sets, from the apn_list attributes. Entries carry a commit state that
 * commitItems turns into insert, delete or update calls on the content resolver of the static
 * context.
 */
package com.galravo.backup.network.APN;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.galravo.backup.AppData.BackupLog;

import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Represents a list of APNs</p>
 */
public class APN_Collection extends Vector<APN_Account> implements APN.Columns {

    /**
     * Static, so each new instance replaces the context that every existing list uses for resolver
     * calls.
     */
    private static Context context;
    private static String operator;
    private static String sim_mcc;
    private static String sim_mnc;
    //filtering
    private boolean isFilterMode = false;
    /**
     * When filtering, true keeps only entries that match some filter entry and false removes the
     * matching ones; see filter.
     */
    private boolean isFilterToInclude = true;

    public static final String XmlTAG = "apn_list";

    public APN_Collection(Context context) {
        super();

        APN_Collection.context = context;
        // The SIM lookup runs only while one of the three statics is unset; for operator "12345"
        // it yields mcc "123" and mnc "45". An empty operator leaves mcc and mnc null, so the
        // lookup repeats on the next construction.
        if (operator == null || sim_mcc == null || sim_mnc == null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getSimOperator();
            if ((operator != null) && (!operator.equals(""))) {
                sim_mcc = operator.substring(0, 3);
                sim_mnc = operator.substring(3);
            }
        }
    }


    /**
     * <p>Loads the APNs of the current SIM operator, excluding MMS and DUN ones</p>
     *
     * @param context
     * @return the loaded APNs
     */
    public static APN_Collection loadFromPone(Context context) {
        return loadFromPone(context, true, true);
    }

    public static APN_Collection loadFromPone(Context context, boolean isSimOp, boolean filterByType) {

        Cursor cursor = null;
        APN_Collection list = new APN_Collection(context);
        try {
            // Thrown here so the catch logs it and an empty list is returned instead of querying
            // without an operator.
            if ((operator == null) || (sim_mcc == null) || (sim_mnc == null))
                throw new Exception("No operator defined: operator [" + operator + "] sim_mcc [" + sim_mcc + "] sim_mnc [" + sim_mnc);

            String[] where = new String[2];
            where[0] = "(numeric = " + operator + " OR (mcc = " + sim_mcc + " AND mnc = " + sim_mnc + "))";
            where[1] = "(type IS NULL OR (type <> '" + APN_Account.APNType.MMS.txt + "' AND type <> '"
                    + APN_Account.APNType.DUN.txt + "'))";
            // isSimOp adds the operator clause (numeric code, or the mcc and mnc pair) and
            // filterByType adds the type clause; with both false the selection is null and every
            // row is returned.
            cursor = context.getContentResolver().query(APN.CONTENT_URI, null,
                    isSimOp ? (filterByType ? where[0] + " AND " + where[1] : where[0]) : (filterByType ? where[1] : null), null, null);
            while ((cursor != null) && (cursor.moveToNext())) {
                list.add(APN_Account.constructFromCursor(cursor));
            }

        } catch (Exception e) {
            // Failures are logged, not rethrown; the caller gets whatever rows were read before
            // the failure, possibly none.
            BackupLog.log(Level.SEVERE, APN_Collection.class, "loadFromPone", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns false if the APN is not in the list. Otherwise it marks the first equal entry current,
     * clears the flag on all others, and clears isSynced on the chosen one so a later commit picks
     * it up.
     */
    public boolean setCurrent(APN_Account apn) {
        // indexOf matches by equals, then get(index) swaps in the stored instance so the loop can
        // compare by identity and mark exactly one entry even when several are equal.
        int index = indexOf(apn);
        if (index < 0) {
            return false;
        }
        apn = get(index);
        for (APN_Account p : this) {
            if (apn == p) {
                p.setCurrent(true);
                // Clearing isSynced makes commitItem consider this entry again.
                p.isSynced = false;
            } else {
                p.isCurrent = false;
            }
        }

        return true;
    }

    public void setCurrent(int index) {
        setCurrent(get(index));
    }

    public APN_Account getPreferredAccount() {
        return get(APN_Account.getPreferredAccount(context.getContentResolver()));
    }

    /**
     * Points the provider's preferred-APN row at apn's id; true only if the update touched at
     * least one row.
     */
    public boolean setPreferredAccount(APN_Account apn) {
        ContentValues value = new ContentValues(1);
        value.put("apn_id", Long.valueOf(apn.getId()));
        return context.getContentResolver().update(APN.PREFERAPN_URI, value, null, null) > 0;
    }

    /**
     * Returns the first entry whose host matches ignoring case; a null or empty host returns null
     * without scanning.
     */
    public APN_Account getAPNbyHost(String host) {
        if ((host == null) || (host.equals(""))) {
            return null;
        }

        for (APN_Account p : this) {
            if (host.equalsIgnoreCase(p.getApn_host())) {
                return p;
            }
        }
        return null;
    }

    public static String mCurrentlyConnectedApnHost;

    public static APN_Collection constructFromXML(Context rContext, XmlPullParser parser) throws Exception {

        // The parser must already sit on the apn_list start tag; the list attributes are read from
        // that tag before moving on.
        if (!parser.getName().equals(XmlTAG)) {
            throw new XmlPullParserException("Tag name is invalid, must be '" + XmlTAG + "' and not '" + parser.getName() + "'");
        }

        APN_Collection list = new APN_Collection(rContext);

        //read list attributes
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeName(i).equals("filter_mode")) {
                list.isFilterMode = Boolean.parseBoolean(parser.getAttributeValue(i));
            } else if (parser.getAttributeName(i).equals("filter_type_include")) {
                list.isFilterToInclude = Boolean.parseBoolean(parser.getAttributeValue(i));
            }
        }

        // Steps through tags until the matching apn_list end tag; only apn start tags create
        // entries, and the second argument is true only when this list is not a filter.
        while (true) {
            int event = parser.nextTag();
            if ((event == XmlPullParser.END_TAG) && (parser.getName().equals(XmlTAG))) {
                break;
            }

            if ((event == XmlPullParser.START_TAG) && (parser.getName().equals("apn"))) {
                APN_Account apn = APN_Account.constructFromXML(parser, !list.isFilterMode);
                list.addElement(apn);
            }
        }

        return list;
    }


    /**
     * Scratch counters filled by compareApnField for the filter entry being tested; both are reset
     * before each comparison.
     */
    int compareCount;
    int identityCount;

    /**
     * Returns 0 unless filter is in filter mode. Each entry starts with the outcome for "no filter
     * entry matched" and flips at the first filter entry that matches. With isFilterToInclude true
     * an entry matching nothing is removed and a matching one kept; with false it is the reverse.
     */
    public int filter(APN_Collection filter) {
        if ((filter == null) || (!filter.isFilterMode)) {
            return 0;
        }
        int removedCount = 0;
        boolean removeAPN = false;
        for (int i = 0; i < this.size(); i++) {
            removeAPN = filter.isFilterToInclude;
            for (APN_Account f : filter) {
                identityCount = 0;
                compareCount = 0;
                final APN_Account thisApn = this.get(i);
                compareApnField(f.getName(), thisApn.getName());
                compareApnField(f.getApn_host(), thisApn.getApn_host());
                compareApnField(f.getMcc(), thisApn.getMcc());
                compareApnField(f.getMnc(), thisApn.getMnc());
                compareApnField(f.getUserName(), thisApn.getUserName());
                compareApnField(f.getPassword(), thisApn.getPassword());
                compareApnField(f.getServer_host(), thisApn.getServer_host());
                compareApnField(f.getProxy(), thisApn.getProxy());
                compareApnField(f.getPort(), thisApn.getPort());
                compareApnField(f.getMmsc(), thisApn.getMmsc());
                compareApnField(f.getMmsProxy(), thisApn.getMmsProxy());
                compareApnField(f.getMmsPort(), thisApn.getMmsPort());
                compareApnField(f.getAuthType() == null ? null : f.getAuthType().name(), thisApn.getAuthType() == null ? null : thisApn.getAuthType().name());
                compareApnField(f.getType() == null ? null : f.getType().name(), thisApn.getType() == null ? null : thisApn.getType().name());

                // A filter entry with no set fields (compareCount 0) never matches. With AND logic
                // every set field must be equal; with OR one equal field is enough. Example: name
                // and mcc set, only mcc equal gives compareCount 2, identityCount 1, so AND fails
                // and OR matches.
                if ((compareCount != 0)
                        &&
                        (
                                ((f.isFilterLogicAnd() && compareCount == identityCount) || (!f.isFilterLogicAnd() && identityCount > 0))
                        )
                        ) {
                    removeAPN = !filter.isFilterToInclude;
                    break;
                }
            }

            if (removeAPN) {
                // Step i back because the removal shifts the next entry into slot i.
                this.removeElementAt(i);
                i--;
                removedCount++;
            }
        }

        return removedCount;
    }

    /**
     * Only fields set on the filter are counted; a set filter field against a null entry field
     * counts as compared but not equal, and the test is case-sensitive.
     */
    private void compareApnField(String field, String aField) {
        if (field == null) {
            return;
        }
        compareCount++;
        if (aField == null) {
            return;
        }
        if (field.equals(aField)) {
            identityCount++;
        }
    }

    public APN_Account get(APN_Account filter) {
        for (APN_Account p : this) {
            if (p.equals(filter)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Adds, by reference, each entry of listToAdd with no equal entry here; earlier additions are
     * checked too, so duplicates inside listToAdd are added once. Returns the number added.
     */
    public int merge(APN_Collection listToAdd) {
        if (listToAdd == null) {
            return 0;
        }
        int combinedCount = 0;
        for (APN_Account apn : listToAdd) {
            if (get(apn) == null) {
                addElement(apn);
                combinedCount++;
            }
        }
        return combinedCount;
    }

    public int processWith(APN_Collection aPNList) {
        if (aPNList == null) {
            return 0;
        } else if (aPNList.isFilterMode) {
            return filter(aPNList);
        } else {
            return merge(aPNList);
        }
    }

    /**
     * Compares against the mcc and mnc captured from the SIM in the constructor.
     */
    public boolean isInRegion(APN_Account apn) {
        return sim_mcc.equals(apn.getMcc()) && sim_mnc.equals(apn.getMnc());
    }


    public int commitItems(int committingStates) {
        int commitedCount = 0;
        for (APN_Account apn : this) {
            if (commitItem(apn, committingStates)) {
                commitedCount++;
            }
        }
        return commitedCount;
    }

    /**
     * Skips null or already synced entries, and entries whose state bit is not in
     * committingStates; a mask of 1 | 4 = 5 commits inserts and deletes but leaves updates (bit 2)
     * alone. Returns true when a provider call was made.
     */
    public boolean commitItem(APN_Account apn, int committingStates) {
        if ((apn == null) || apn.isSynced()) {
            return false;
        }
        if ((committingStates & apn.getCommitState().bitwise) == 0) {
            return false;
        }
        switch (apn.getCommitState()) {
            case INSERT:
                apn.insert(context.getContentResolver());
                return true;
            case DELETE:
                apn.delete(context.getContentResolver());
                return true;
            case UPDATE:
                apn.update(context.getContentResolver());
                return true;
            default:
                return false;
        }
    }

}

/*
 * Carries the attributes of a SYNC push command: a hex string from the "prof" key, from which the
 * raw profile bits, the backup action type and a full SyncProfile are each derived on demand. It
 * can also be written to and read from a Parcel, and only the hex string is kept there.
 */
package com.galravo.backup.ReceiversServices.GCM;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.Protocol.SyncProfile.ProfileException;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.ReceiversServices.IAttributes;
import com.galravo.backup.utils.Utils;

/**
 * Sync Attributes class
 */
public class SyncAttributes implements IAttributes, Parcelable {
    /**
     * Sync profile bitwise as hex
     */
    @SerializedName("prof") private String profile;

    /**
     * Composes the sync profile
     *
     * @return SyncProfile
     * @throws ProfileException
     */
    public SyncProfile getProfile() throws ProfileException {
        // Starts from the full profile and applies the parsed bits under the action derived from
        // the same string, so both depend on one hex value; getActionType parses that string again
        // inside this call.
        SyncProfile mTransferProfile = SyncProfile.composeFullProfile();
        mTransferProfile.setProfileStates(Utils.hexStr2Long(profile), getActionType());

        return mTransferProfile;
    }

    /**
     * Gets raw (long) profile representation
     *
     * @return Raw profile
     */
    public long getRawProfile() {
        // The string is parsed again on each call; nothing is cached.
        return Utils.hexStr2Long(profile);
    }

    public DBconstans.BackupActionType getActionType() {
        return SyncProfile.getActionType(Utils.hexStr2Long(profile));
    }

    public static final Parcelable.Creator<SyncAttributes> CREATOR
            = new Parcelable.Creator<SyncAttributes>() {
        public SyncAttributes createFromParcel(Parcel in) {
            return new SyncAttributes(in);
        }

        public SyncAttributes[] newArray(int size) {
            // Math.max turns a negative requested size into an empty array instead of an
            // exception.
            return new SyncAttributes[Math.max(size, 0)];
        }
    };

    private SyncAttributes(Parcel in) {
        if (in != null) {
            profile = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        if (out != null) {
            // A null profile is written as an empty string, so after a round trip through a Parcel
            // it is no longer null.
            out.writeString(profile == null ? "" : profile);
        }
    }
}

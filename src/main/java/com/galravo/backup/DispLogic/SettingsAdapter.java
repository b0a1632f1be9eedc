/*
 * Binds the visible ProfileItem list of a sync profile to checkbox rows, writing each check change
 * straight into that item's selected flag. For Backup the adapter edits a clone of
 * GProp.currentSyncProfile; for any other action type it edits the shared profile itself, and
 * callers read the result through getTmpProfile. An optional BackupDialog gets its positive button
 * enabled only while at least one item is selected. An optional IKitKatSMSHandler takes over
 * restore-time SMS or MMS checks when this app's default-SMS state does not match the requested
 * change. With hideContacts set, the first visible item is skipped by shifting every row position
 * by one.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.SyncProfile.ProfileItem;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.R;

import java.util.Vector;
import java.util.logging.Level;

/**
 * An adapter for backup and restore content settings
 */
public class SettingsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private LayoutInflater lInflater = null;
    /**
     * Profile whose items the rows edit; it is public and is also returned by getTmpProfile.
     */
    public SyncProfile tmpProfile = null;
    public boolean isItemListStateChanged = false;
    private DBconstans.BackupActionType baType;
    private Vector<ProfileItem> availableContent;
    private Context context;
    private BackupDialog mDialog = null;
    /**
     * Selects the dialog row layout instead of the list row layout in getView.
     */
    private boolean isDialog = false;
    /**
     * When true, index 0 of availableContent gets no row and each row position maps to index plus
     * one.
     */
    private boolean hideContacts = false;
	private IKitKatSMSHandler mKitKatSMSHandler = null;

    /**
     * Class which displays a checkbox and the name of the content type
     */
    public class SettingsViewHolder {
        TextView tView;
        CheckBox chBox;
    }

	/**
	 * Receives the checkbox when a restore-time SMS or MMS check needs the default SMS app changed
	 * before it can take effect.
	 */
	public interface IKitKatSMSHandler {
		void onMessageChecked(CompoundButton buttonView);
	}
	
    /**
     * Creates the adapter
     *
     * @param context - the context of the activity
     * @param vayo    - on what configuration to work - backup or restore
     */
	public SettingsAdapter(Context context, DBconstans.BackupActionType vayo, IKitKatSMSHandler pKitKatSMSHandler, boolean IsDialog) {
		// A failure is only logged and can leave availableContent null, which getCount then
		// reports as zero rows.
		mKitKatSMSHandler = pKitKatSMSHandler;
		isDialog = IsDialog;
        try {
            this.context = context;
            lInflater = LayoutInflater.from(context);
            // Backup works on a clone, so its edits reach the app only through a later save; other
            // types change GProp.currentSyncProfile directly.
            tmpProfile = vayo == DBconstans.BackupActionType.Backup ? GProp.currentSyncProfile.clone() : GProp.currentSyncProfile;
            baType = vayo;
            availableContent = tmpProfile.getVisibleItems(vayo);            
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Preparing dialog failed", e);
        }
    }
	
    public SettingsAdapter(Context context, DBconstans.BackupActionType vayo, BackupDialog dialog, boolean IsDialog) {
    	this(context, vayo, IsDialog);
        // The dialog reference makes each check change update the dialog's positive button.
        setDialogRef(dialog);
    }

    public SettingsAdapter(Context context, DBconstans.BackupActionType vayo, boolean IsDialog) {
          // default is that restore contacts option is visible
    	this(context, vayo, (IKitKatSMSHandler) null, IsDialog);
    }
    
    public SettingsAdapter(Context context, DBconstans.BackupActionType vayo, boolean IsDialog, boolean HideContacts) {
    	 // hide restore contacts from option list
     	this(context, vayo, (IKitKatSMSHandler) null, IsDialog);
     	// With 4 visible items and this set to true, getCount gives 3 and row 0 shows
     	// availableContent index 1.
     	hideContacts = HideContacts;
	}
    
	/**
	 * Counts over the whole of availableContent, so an item hidden by hideContacts is still
	 * counted if selected.
	 */
	public int getSelectCount() {
		int iCount = 0;
		for (ProfileItem profItem : availableContent)
			if (profItem.isSelected())
				iCount++;
		return iCount;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		processOnClickItem((SettingsViewHolder)arg1.getTag());
	}
	
	private void processOnClickItem(SettingsViewHolder vHolder) {
        // Disabled checkboxes, which belong to items without user interaction, ignore clicks; a
        // toggle fires the checked-change listener set in getView.
        if (vHolder.chBox.isEnabled())
            vHolder.chBox.setChecked(!vHolder.chBox.isChecked());
	}
	
    @Override
    public int getCount() {
    	// Null content counts as zero rows, and hideContacts removes one row from the count.
    	return availableContent == null ? 0 : hideContacts? availableContent.size() - 1 : availableContent.size();
    }

    @Override
    public Object getItem(int index) {
    	return availableContent.get(hideContacts? index + 1 : index);
    }

    @Override
    public long getItemId(int index) {
    	// Row 2 gets id 3 normally and id 2 when hideContacts is set.
    	return hideContacts  ? index : index + 1;
    }

    /**
     * Like getSelectCount, this and the next two checks scan every visible item, including one
     * hidden by hideContacts.
     */
    public boolean isAtLeastOneEditable() {
    	for (ProfileItem profItem : availableContent)
			if (profItem.isUserInteraction()) 
				return true;
    	return false;
    }
    
    public boolean isAtLeastOneEnabled() {
    	for (ProfileItem profItem : availableContent)
			if (profItem.isEnabled()) 
				return true;
    	return false;
    }
    
    /**
     * Called after each check change to enable or disable the dialog's positive button.
     */
    public boolean isAtLeastOneSelected() {
    	for (ProfileItem profItem : availableContent)
			if (profItem.isSelected()) 
				return true;
    	return false;
    }
    
    /**
     * Creates the view and initializes settings controls
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsViewHolder vHolder;
        // General ListView optimization code.
        if (convertView == null) {
        	if (!isDialog)
        		convertView = lInflater.inflate(R.layout.settings_record, null);
        	else
        		convertView = lInflater.inflate(R.layout.setttings_record_dialog, null);
            vHolder = new SettingsViewHolder();
            vHolder.tView = (TextView) convertView.findViewById(R.id.set_text_view);
            vHolder.chBox = (CheckBox) convertView.findViewById(R.id.set_check_box);
            convertView.setTag(vHolder);
        } else {
            vHolder = (SettingsViewHolder) convertView.getTag();
        }
        // Same position shift as getItem, so the row shows the item that getItem returns.
        final ProfileItem profItem = availableContent.get(hideContacts ? position + 1 : position);

        vHolder.tView.setText(context.getText(profItem.getContentType().strRId));
        vHolder.chBox.setContentDescription(vHolder.tView.getText().toString());
        // Only items that allow user interaction get an enabled checkbox, but every item still
        // shows its selected state.
        vHolder.chBox.setEnabled(profItem.isUserInteraction());
        // Clearing the listener first means that setting the checked state of a recycled row does
        // not fire the previous item's listener and write that state into another item.
        vHolder.chBox.setOnCheckedChangeListener(null);
        vHolder.chBox.setChecked(profItem.isSelected());
        vHolder.chBox.setTag(profItem);
        
        
        vHolder.chBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// When the SMS handler takes over, profItem's selected flag is not updated here.
            	if (checkAndLaunchDefaultSMSChange(buttonView, profItem, isChecked))
            		return;
            	profItem.setSelected(isChecked);
                // Keeps the dialog's positive button disabled while nothing is selected.
                if(mDialog != null) { 
                    mDialog.setButtonEnabled(
                            DialogInterface.BUTTON_POSITIVE
                            , isAtLeastOneSelected()
                            );
                }
            }
        });

        final SettingsViewHolder vHold = vHolder;
        // Row clicks and D-pad center on the checkbox both go through processOnClickItem, so
        // disabled items stay unchanged.
        convertView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                processOnClickItem(vHold);
            }
        });

        vHolder.chBox.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                    processOnClickItem(vHold);

                // Returning false lets the key event continue to the default handling.
                return false;
            }
        });

        return convertView;
    }

    public SyncProfile getTmpProfile() {
        return tmpProfile;
    }
    
    public void setDialogRef(BackupDialog dialog) {
        mDialog = dialog;
    }
    
    /**
     * This handles default SMS application change request present in the KitKat version.
     * @param cb is the checkbox whose state is changed by the handler.
     * @param item is the profile item associated with the checkbox.
     * @param switchVal is bool value of the checkbox's checked flag.
     * @return true if the change was intercepted by handler.
     */
	private boolean checkAndLaunchDefaultSMSChange(CompoundButton cb, ProfileItem item, boolean switchVal)
	{
		// Applies only to restore with a handler present on Android 4.4 or later;
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		if (mKitKatSMSHandler != null && baType == DBconstans.BackupActionType.Restore &&
				Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT) {
			// Matches items whose content-type bits overlap the SMS or MMS bits.
			if ((item.getContentType().bitWise & (DBconstans.ContentType.SMS.bitWise | DBconstans.ContentType.MMS.bitWise))
					!= 0) {
				final boolean isDefaultSMSApp = TextUtils.equals(context.getPackageName(),
						 Telephony.Sms.getDefaultSmsPackage(context)); 
				// Checking while this app is the default SMS app, or unchecking while it is not,
				// passes through. Checking SMS while another app is the default goes to the
				// handler, which returns true.
				if ((switchVal && isDefaultSMSApp) || (!switchVal && !isDefaultSMSApp))
					return false;
				mKitKatSMSHandler.onMessageChecked(cb);
				return true;
			}
		}
		return false;
	}
}

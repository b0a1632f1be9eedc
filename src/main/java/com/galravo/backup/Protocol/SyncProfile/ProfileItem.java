package com.galravo.backup.Protocol.SyncProfile;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.DBconstans.ActionType;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DBconstans.SyncDirection;

import java.io.Serializable;

public class ProfileItem implements Serializable {
	public static final ActionType[] actionTypes = ActionType
			.getProfileContentTypes();

	private boolean[] itemState = new boolean[actionTypes.length];
	private boolean userInteraction = true;
	private boolean pimRestricted = false;
	private boolean isEnabled = true;
	ContentType contentType = null;
	private SyncDirection syncDirection = SyncDirection.NOT_DEFINED;

	private int priority = 0;

	public ProfileItem() {
		for (int iItem = 0; iItem < itemState.length; iItem++) {
			itemState[iItem] = false;
		}
		syncDirection = SyncDirection.NOT_DEFINED;
	}

	public ProfileItem(long rawItemStates, long rawSyncDirection) throws ProfileException {
		syncDirection = null;
		for (SyncDirection direction : SyncDirection.values()) {
			if (direction.bitWise == rawSyncDirection) {
				syncDirection = direction;
			}
		}
		if (syncDirection == null) {
			throw new ProfileException("Unable to resolve Direction: " + rawSyncDirection);
		}
		changeItemStates(rawItemStates, false);
	}

	public ProfileItem(DBconstans.SyncDirection defSyncDirection) {
		this();
		syncDirection = defSyncDirection;
	}

	public ProfileItem(long rawItemStates, DBconstans.SyncDirection defSyncDirection) {
		this(defSyncDirection);
		changeItemStates(rawItemStates, false);
	}

	public ProfileItem(ContentType contentType, long rawItemStates, SyncDirection defSyncDirection) {
		this(rawItemStates, defSyncDirection);
		this.contentType = contentType;
	}

	public ProfileItem(ContentType contentType, SyncDirection defSyncDirection) {
		this(defSyncDirection);
		this.contentType = contentType;
	}

	public ProfileItem(long rawItemStates, long rawSyncDirection, ContentType contentType) throws ProfileException {
		this(rawItemStates, rawSyncDirection);
		this.contentType = contentType;
	}

	public void setDirection(SyncDirection syncDirection) {
		this.syncDirection = syncDirection;
	}

	public SyncDirection getSyncDirection() {
		return syncDirection;
	}

	private void changeItemStates(long rawItemStates, boolean useExisting) {

		boolean state;
		for (int iItem = 0; iItem < actionTypes.length; iItem++) {
			long shift = actionTypes[iItem].bitWise;
			state = (rawItemStates & shift) == shift;
			if (!useExisting) {
				itemState[iItem] = state;
			} else {
				itemState[iItem] = itemState[iItem] || state;
			}
		}
	}
	
	
	public void setItemState (
			ActionType actionType, boolean state) {
				itemState[actionType.ordinal()] = state;
		}
		
		public void setItemState (int index, boolean state) {
			itemState[index] = state;
		}

		public void setItemStates(long rawItemStates) {
		for (int iItem = 0; iItem < actionTypes.length; iItem++) {
			long shift = actionTypes[iItem].bitWise;
			itemState[iItem] = (rawItemStates & shift) == shift;
		}
	}

	/*
	 * Block items only if appropriate data row is received
	 */
		public void andItemStates(long rawItemStates) {
		for (int iItem = 0; iItem < actionTypes.length; iItem++) {
			long shift = actionTypes[iItem].bitWise;
			itemState[iItem] = ((rawItemStates & shift) == shift) && itemState[iItem];
		}
	}

	/**
	 * Retrieve raw itemState content 
	 * Result depends on ContentType marked to current ProfileItem
	 * Must be used only with ProfileItem with set specific ContentType
	 * @throws ProfileException
	 */
	public long getRawItemStates() throws ProfileException {
		if (contentType == null) {
			throw new ProfileException("Only specified content type ProfileItem can get correct raw State");
		}
		long rawState= 0;
		long iResult = 0;
		
		for (int iItem = 0; iItem < actionTypes.length; iItem++) {	
			if (itemState[iItem] ) {							 				
				iResult |= actionTypes[iItem].bitWise;
			}
		}
		if (isValidForSync() && syncDirection.bitWise > 0) {
			rawState = iResult << contentType.shifts;
		}
		return rawState;
	}

	public ContentType getContentType() {
		return contentType;
	}
	
	public boolean isUserInteraction () {
		return userInteraction;
	}
	
	public boolean isPimRestricted () {
		return pimRestricted;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public void setPimRestricted(boolean pimRestricted) {
		this.pimRestricted = pimRestricted;
	}

	public void setUserInteraction(boolean userInteraction) {
		this.userInteraction = userInteraction;
	}
	
	// Retrieve raw SyncDirection content 
	// Result depends ContentType marked to current ProfileItem
	// Must be used only with ProfileItem with set specific ContentType
	public long getRawSyncDirection() throws ProfileException {
		long rawState= 0;
		
		if (contentType == null) {
			throw new ProfileException("Only specified content type ProfileItem can get correct raw State");
		}
		if (isValidForSync()) {
			rawState = syncDirection.bitWise << contentType.shifts;
		}
		return rawState;
	}
		
	public void setSelected(boolean isSelected) {
		setItemState (ActionType.Selected, isSelected);

	}
	
	public boolean isSelected() {
		return itemState[ActionType.Selected.ordinal()];
	}
	
	public boolean isValidForSync() {
		return !pimRestricted && isSelected() && isValid();
	}
	
	public boolean isVisible() {
		return !isPimRestricted() && isEnabled;
	}

	public boolean isItemStateOn(ActionType actionType) {
		return itemState[actionType.ordinal()];
	}

	public boolean isValidState(ActionType actionType) {
		return itemState[ActionType.Selected.ordinal()] && itemState[actionType.ordinal()];
	}
	
	public static ProfileItem composeFullProfile () {
		return new ProfileItem(-1L, SyncDirection.SYNC_TWO_WAY);
	}

	public static ProfileItem composeDefaultProfile (BackupActionType actionType) {
		return new ProfileItem(SyncProfile.defaultItemState[actionType.ordinal()], SyncProfile.defaultSyncDirection);
	}
	
	public boolean isValid () {
		boolean isAnyItemActive = false;
		
		for (ActionType iItem : actionTypes) {
			//If any others items but selected is selected then we have active item
			if ((iItem != ActionType.Selected) && itemState[iItem.ordinal()]) {
				isAnyItemActive = true;
			}
		}
		return isEnabled && isAnyItemActive && syncDirection != null && syncDirection != SyncDirection.NOT_DEFINED;
	};
			   
	@Override
	public String toString() {		
		final StringBuilder builder = new StringBuilder();
		builder.append("ProfileName Item: {");
		
		builder.append("ContentType: ");
		builder.append("[");
		builder.append(contentType);
		builder.append("],");

		try {
			builder.append("RawIStates: ");
			builder.append("[");
			builder.append(String.format("0x%016X", getRawItemStates()));
			builder.append("],");
			
			builder.append("RawISyncDir: ");
			builder.append("[");
			builder.append(String.format("0x%016X",getRawSyncDirection()));
			builder.append("],");
			
			builder.append("pim Restricted: ");
			builder.append("[");
			builder.append(pimRestricted);
			builder.append("],");
			
			
			builder.append("visible: ");
			builder.append("[");
			builder.append(isVisible());
			builder.append("],");
			
			builder.append("enabled: ");
			builder.append("[");
			builder.append(isEnabled);
			builder.append("],");
			
		} catch (ProfileException e) {
			builder.append("Error: ");
			builder.append("[");
			builder.append(e);
			builder.append("],");
		}

		for (ActionType iItem : actionTypes) {
			builder.append(iItem);
			builder.append("[");
			builder.append(isItemStateOn(iItem));
			builder.append("],");					
		}
		builder.append("SyncDir: ");
		builder.append("[");
		builder.append(syncDirection);
		builder.append("],");
		
		builder.append("}\n");
		return builder.toString();
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}	
}

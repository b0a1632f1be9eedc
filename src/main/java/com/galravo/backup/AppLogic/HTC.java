/*
 * HTC base configuration: it names the PC Sync calendar account, replaces the media folder lists
 * with fixed SD card folders, and sets both account id sets.
 */
package com.galravo.backup.AppLogic;

public class HTC extends DefConfig{

	public HTC()
	{
		super();
		this.token = "HTC";
		
		calendarAccountName = "PC Sync";
		calendarAccountType = "com.htc.pcsc";
	}

	@Override
	protected void initFolderInfo() 
	{
		// The lists are replaced outright, and root i pairs with path i.
		audioFileRoots = new String[]{getSdCardPath()};
		audioFilePaths = new String[]{getSdCardPath() + "My Documents/My Recordings/"};
		imageFileRoots = new String[]{getSdCardPath()};
		imageFilePaths = new String[]{getSdCardPath() + "DCIM/100MEDIA/"};
		videoFileRoots = new String[]{getSdCardPath()};
		videoFilePaths = new String[]{getSdCardPath() + "DCIM/100MEDIA/"};
	}
	
	@Override
	protected void initDBConstants() 
	{
		super.initDBConstants();
		accountDescIdSet = new int[]{0, 1, 2, 22, 23, 24};
		accountNotSupportedDescSet = new int[]{23, 24};
	}
}

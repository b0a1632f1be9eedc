/*
 * Configuration for the "Google" token. It adds camera and AudioBackup folders under the SD card
 * path to whatever media lists are already held, replaces the account description id set after the
 * inherited setup, and answers true to three overridden flags.
 */
package com.galravo.backup.AppLogic;

public class Google extends DefConfig{

	public Google()
	{
		super();
		this.token = "Google";
		calendarAccountType = "com.google";
	}
	
	@Override
	protected void initFolderInfo()
	{
		// AudioBackup/ is the same folder that audioFilePaths points to below.
		customCreatedFolders = new String[]{"AudioBackup/"};
				
		imageFileRoots = appendPaths(imageFileRoots, new String[]{getSdCardPath()});
		imageFilePaths = appendPaths(imageFilePaths, new String[]{getSdCardPath() + "DCIM/Camera/"});

		audioFileRoots = appendPaths(audioFileRoots, new String[]{getSdCardPath()});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{getSdCardPath() + "AudioBackup/"});

		videoFileRoots = appendPaths(videoFileRoots, new String[]{getSdCardPath()});
		videoFilePaths = appendPaths(videoFilePaths, new String[]{getSdCardPath() + "DCIM/Camera/"});
	}

	@Override
	protected void initDBConstants() 
	{
		// The inherited constants are computed first, and then the account id set is overwritten.
		super.initDBConstants();
		accountDescIdSet = new int[]{0, 2, 12};
	}
	
	@Override
	public boolean isToHideCalendarUntilThereAccount() 
	{
		return true;
	}

	@Override
	public boolean isToUseLocalNullAccountType() 
	{
		return true;
	}

	@Override
	public boolean isForceUseConfigDefinedCalendar() 
	{
		return true;
	}
}

/*
 * Sets this profile's token and calendar account identity, narrows the account description IDs to
 * three, and adds one sound recorder folder to the inherited audio lists.
 */
package com.galravo.backup.AppLogic;

public class LG extends DefConfig
{
	public LG()
	{
		super();
		token = "LG";
		calendarAccountName = "LG PC Suite";
		calendarAccountType = "com.mobileleader.sync";
	}
	
	@Override
	protected void initDBConstants()
	{
		super.initDBConstants();
		accountDescIdSet = new int[] {0, 2, 20};
	}

	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();
		
		// audio files
		audioFileRoots = appendPaths(audioFileRoots, new String [] {getSdCardPath()});
		audioFilePaths = appendPaths(audioFilePaths, new String [] {getSdCardPath() + "SoundRecorder/"});

	}
	
	
}

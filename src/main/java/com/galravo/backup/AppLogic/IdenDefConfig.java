/*
 * Keeps the base configuration and only widens the media folder lists: after the inherited setup,
 * each media type gets two more folders under the card root. The root is passed once per added
 * path, so each roots array grows by the same count as its paths array.
 */
package com.galravo.backup.AppLogic;

public class IdenDefConfig extends DefConfig
{
	public IdenDefConfig() 
	{
		super();
		token = "IdenDefConfig";
	}	
	
	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();
		imageFileRoots = appendPaths(imageFileRoots, new String [] {getSdCardPath(), getSdCardPath()});
		
		imageFilePaths = appendPaths(imageFilePaths, new String [] {getSdCardPath() + "MirsMarket/Wallpapers/", getSdCardPath() + "MirsMarket/Download/"});

		audioFileRoots = appendPaths(audioFileRoots, new String [] {getSdCardPath(), getSdCardPath()});
		
		audioFilePaths = appendPaths(audioFilePaths, new String [] {getSdCardPath() + "MirsMarket/Truetones/", getSdCardPath() + "MirsMarket/Songs/"});

		videoFileRoots = appendPaths(videoFileRoots, new String [] {getSdCardPath(), getSdCardPath()});
		
		videoFilePaths = appendPaths(videoFilePaths, new String [] {getSdCardPath() + "MirsMarket/Music_videos/", getSdCardPath() + "MirsMarket/Videos/"});
		
	}
}

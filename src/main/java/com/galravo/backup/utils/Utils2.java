/*
 * Static helpers for a backup app: formatting byte sizes in two styles, resolving a host to packed
 * IPv4 ints, building a localized backup or restore report, and finding, creating, measuring and
 * deleting directories on external storage. composeReport reads shared global state in GProp
 * (statistics and server free space) and formats the free space through formatSize. The fallback
 * directory creation in altMkdirs calls parsePath first and then popDirs. parsePath returns the
 * candidate directories shallowest-on-top, and popDirs creates them in that order.
 */
package com.galravo.backup.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.Statistics.DownloadStat;
import com.galravo.backup.AppData.Statistics.StatCollection;
import com.galravo.backup.AppData.Statistics.TransferStat;
import com.galravo.backup.AppData.Statistics.UploadStat;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;

public class Utils2 {

	/**
	 * Units run from largest to smallest, and formatSize's loop index moves through them in step
	 * with a factor shifted right by 10 bits (divided by 1024) each step, so this order must match
	 * that division.
	 */
	private static final String sizeMarkers[] = { "TB", "GB", "MB", "KB", "B" };

	/**
	 * Uses the compact single-unit style of toKBMB, not the multi-unit style of the overloads
	 * below.
	 */
	public static String formatSize(long size) {
		return toKBMB(size, true);
	}

	public static String formatSize(long size, int maxUnitsNum) {
		return formatSize(size, "%d", ",", maxUnitsNum);
	}

	public static String formatSize(long size, String format) {
		return formatSize(size, format, ",", sizeMarkers.length);
	}

	/**
	 * Splits the absolute size into whole counts per unit from TB down, starting at the first
	 * nonzero unit and emitting at most maxUnitsNum units. With a delimiter, the counts are joined
	 * by it and only the largest unit's marker goes at the end: 1610612736 with maxUnitsNum 2
	 * gives "1,512GB". With a null delimiter, each count gets its own marker, giving "1GB512MB".
	 */
	public static String formatSize(long size, String format, String delimeter, int maxUnitsNum) {

		String sign = size < 0 ? "-" : "";
		size = Math.abs(size);

		StringBuilder builder = new StringBuilder(sign);

		int lastAddedMarkerIndex = sizeMarkers.length - 1;

		boolean first = true;
		long factor = Utils.TERA_BYTE;

		// A zero size skips every unit until B and yields "0B". A maxUnitsNum of 0 runs no
		// iteration and leaves only the sign plus "B" when a delimiter is set.
		for (int i = 0, unitsCount = 0; i < sizeMarkers.length && unitsCount < maxUnitsNum; i++) {
			long q = size / factor;
			size %= factor;
			// The remainder and shift happen before the skip check, so skipped leading units still
			// reduce size and factor for the next unit.
			factor = factor >>> 10L;

			// Remembers the largest unit with a nonzero count for the trailing marker; it stays at
			// B when every count is zero.
			if (first && q > 0)
				lastAddedMarkerIndex = i;

			// leading zero units are skipped, except for the last unit
			if (first && q <= 0 && i != sizeMarkers.length - 1)
				continue;

			builder.append(String.format(format, q));

			// The delimiter goes between counts but not after the last unit allowed or after the B
			// unit, so the trailing marker sits directly after the final count.
			builder.append(delimeter == null ? sizeMarkers[i] :
						   (i < sizeMarkers.length - 1 && unitsCount < maxUnitsNum - 1) ? delimeter : "");

			first = false;
			unitsCount++;
		}

		if (delimeter != null)
			builder.append(sizeMarkers[lastAddedMarkerIndex]);

		return builder.toString();
	}

	/**
	 * Keeps only IPv4 results, in the order getAllByName returns them, so the array is empty for a
	 * host with only IPv6 addresses. Resolution failure propagates as UnknownHostException.
	 */
	public static int[] hostToIpsV4(String host) throws UnknownHostException {

		InetAddress[] inetAddresses = InetAddress.getAllByName(host);

		int count = 0;
		for (InetAddress address : inetAddresses)
			if (address instanceof Inet4Address)
				count++;

		int[] ips = new int[count];

		for (int i = 0, j = 0; i < inetAddresses.length; i++) {
			if (!(inetAddresses[i] instanceof Inet4Address))
				continue;
			for (byte x : inetAddresses[i].getAddress()) {
				ips[j] = ips[j] << 8 | (x & 0x000000FF);
			}
			j++;
		}

		return ips;
	}

	
	/**
	 * Chooses the largest of GB, MB or KB that the size reaches, otherwise bytes, and shows the
	 * whole part plus at most one decimal digit. Compact mode leaves out the space before the
	 * unit.
	 */
	public static String toKBMB(long size, boolean compact)
    {
        long tmp = 0;
        String fStr ="";
        String sign="";

        if(size < 0)
        {
            size = -size;
            sign = "-";
        }

        String space = "";

        if(!compact)
                space = " ";

        if( size >= Utils.GIGA_BYTE )
        {
                //gigabyte
                tmp = ((size%Utils.GIGA_BYTE) * 100)/Utils.GIGA_BYTE;
                // tmp holds hundredths of the unit, and the decimal appears only when tmp is at
                // least 10, using its first digit, so the value is truncated rather than rounded.
                // For example, 1.5 MB gives tmp 50 and "1.5MB", while 1.05 MB gives tmp 5 and
                // "1MB". The remainder is below the unit, which keeps the multiplication by 100
                // small.
                fStr = tmp > 9 ? "." + ("" + tmp ).substring(0, 1) : "";
                fStr = sign + size/Utils.GIGA_BYTE + fStr +	space + "GB";
        }
        else if( size >=  Utils.MEGA_BYTE) {

                //megabyte
                tmp = ((size%Utils.MEGA_BYTE) * 100)/Utils.MEGA_BYTE;
                fStr = tmp > 9 ? "." +(""+tmp).substring(0, 1) : "";
                fStr = sign + size/Utils.MEGA_BYTE + fStr +	space + "MB";
        }
        else if(size >= Utils.KILO_BYTE)
        {
                tmp = ( (size%Utils.KILO_BYTE) * 100)/Utils.KILO_BYTE;
                fStr = tmp > 9 ? "." +(""+tmp).substring(0, 1) : "";
                fStr = sign + size/Utils.KILO_BYTE + fStr + space + "KB";

        }
        else
        {
                fStr = sign + size + space + "B";
        }

        return fStr;
    }
	
	public static void main(String[] args) {
		System.out.println(formatSize(Integer.MAX_VALUE));
	}
	
	/**
	 * Returns a two-element array: a Boolean that is false when any participating type reported
	 * failed items, and the report text. The text has participated types, a size-limit note,
	 * non-participated types and the server's remaining free space.
	 */
	public static Object[] composeReport(Context context, BackupActionType backupActionType, Vector<ContentType> contentTypes, int fileMdifiers) {
		
		// With no explicit list, the types come from the modifier bits.
		Vector<ContentType> allTypes = contentTypes == null ?
				ContentType.getItemContents(fileMdifiers) : contentTypes;
		
		StringBuilder participatedBuilder = new StringBuilder(
				backupActionType == BackupActionType.Restore ? 
				context.getText(R.string.Report_ParticipatedInRestore_TITLE) :
					context.getText(R.string.Report_ParticipatedInBackup_TITLE));
		participatedBuilder.append("\n");

		StringBuilder notParticipatedBuilder = new StringBuilder(
				backupActionType == BackupActionType.Restore ? 
				context.getText(R.string.Report_NotParticipatedInRestore_TITLE) :
					context.getText(R.string.Report_NotParticipatedInBackup_TITLE));
		notParticipatedBuilder.append("\n");
		
		String reportText;
		
		boolean successful;
		int exceededLimitHowMuch;
		int participateCount;
		int notParticipateCount;
		
		boolean uploadRestoreDirection;
		
		StatCollection statCollection;
		// Unsupported action types throw here, after both section titles have already been loaded.
		switch (backupActionType) {
		case Backup:
		case MediaBackup:
			statCollection = GProp.statistics.getStatCollection(UploadStat.class);
			uploadRestoreDirection = true;
			break;
		case Restore:
			statCollection = GProp.statistics.getStatCollection(DownloadStat.class);
			uploadRestoreDirection = false;
			break;
		default:
			throw new UnsupportedOperationException("Action type " + backupActionType + " is not supported");
		}
		
		successful = true;		
		participateCount = 0;
		exceededLimitHowMuch = 0;
		notParticipateCount = 0;
		
		// The size is re-read on every pass, so the file categories appended when File is met are
		// reported in this same loop. When the caller passed a vector, that vector itself grows.
		for(int i = 0; i < allTypes.size(); i++) {
			ContentType contentType = allTypes.get(i);
			
			TransferStat stat = (TransferStat)statCollection.getStat(contentType);
			
			// add file categories if content type file..
			if(contentType == ContentType.File) {
				allTypes.add(ContentType.Image_File);
				allTypes.add(ContentType.Audio_File);
				allTypes.add(ContentType.Video_File);
				
				continue;
			}
			
			// A type counts as participating only if it has a statistic and its bit is set in the
			// modifiers; otherwise it is listed under the not-participated title.
			if(stat != null && ((fileMdifiers & contentType.bitWise) != 0)) {
				participateCount++;
				
				reportText = (String)context.getText(contentType.reportStrId);
				participatedBuilder.append("	");
				
				int allItemsCount;
				int failedItemsCount;
				if(uploadRestoreDirection) {
					allItemsCount = stat.getTotalItemsCount();
					// For uploads, failures are derived as total minus successful. Limit-exceeded
					// counts of file-kind types are summed for a separate line after the
					// participated section.
					failedItemsCount = stat.getTotalItemsCount() - stat.successfulItemCount;
					
					if((ContentType.File.bitWise & contentType.bitWise) != 0)
						exceededLimitHowMuch += stat.limitExceededItemCount;
				} else {
					allItemsCount = stat.successfulItemCount + stat.failedItemCount;
					failedItemsCount = stat.failedItemCount;
				}
				
				if(allItemsCount <= 0)
					participatedBuilder.append(String.format((String)context.getText(R.string.Report_NO_NEW_ITEMS_FOR), 
							(String)context.getText(contentType.reportNPStrId)));
				else {
					participatedBuilder.append(String.format(reportText, Integer.toString(stat.successfulItemCount)));
					
					if(failedItemsCount > 0) {
						participatedBuilder.append(
								String.format((String)context.getText(R.string.Report_FAILD), Integer.toString(failedItemsCount)));
						
						// Only failed items clear the success flag; limit-exceeded items alone do
						// not.
						successful = false;
					}
				}
				participatedBuilder.append("\n");
				
			} else {
				notParticipateCount++;
				reportText = (String)context.getText(contentType.reportNPStrId);
				notParticipatedBuilder.append("	");
				notParticipatedBuilder.append(reportText);
				notParticipatedBuilder.append("\n");
			}
		}
		
		StringBuilder toReturn = new StringBuilder();
		if(participateCount > 0) {
			toReturn.append(participatedBuilder);
			toReturn.append("\n");
		}	
		
		if(exceededLimitHowMuch > 0) {
			toReturn.append(String.format(
					(String)context.getText(R.string.Report_failed_due_size_limit), Integer.toString(exceededLimitHowMuch)));
			toReturn.append("\n\n");
		}
		if(notParticipateCount > 0)
			toReturn.append(notParticipatedBuilder.append("\n"));
		
		toReturn.append(
				String.format((String)context.getText(R.string.Report_Remaining_free_space), 
				formatSize(GProp.appProperties.getServerFreeSpace())));
		
		return new Object[]{new Boolean(successful), toReturn.toString()};
	}
	
    /**
     * Deletes depth-first, removing children before their parent. A null or non-directory argument
     * does nothing, so a plain file passed in is not deleted, and ignored delete results mean
     * partial failures pass silently.
     */
    public static void deleteDirectory(File path) {
        if(path != null && path.isDirectory()) {
        	String [] dirs = path.list();
            for(int i=0; dirs != null && i<dirs.length; i++) {
                File cdir = new File(path, dirs[i]);
                
                if(cdir.isDirectory()) {
                	deleteDirectory(cdir);
                	cdir.delete();
                } else {
                	cdir.delete();
                }
                
            }
            path.delete();
        }
    }
    
    public static Uri addMessageToUri(ContentResolver contentResolver, Uri uri, String address, 
            String type, String date, long contactId, boolean seen, boolean read, long protocol) throws Exception {
        return null;
    }
    
    /**
     * Each constant names a subdirectory under the app's external data directory.
     */
    public enum DirType {
    	FILE("files"),
    	CACHE("cache"),
    	DATA_BASE("databases");
    	
    	public final String dirName;
    	
    	DirType(String _dirName) {
    		dirName = _dirName;
    	}
    }
    
    public static File getExternalStorageFilesDirPath(Context context, DirType type) {
    	// Builds the path only, without checking mount state or creating anything, and falls back
    	// to /sdcard when the platform returns no root.
    	return new File((Environment.getExternalStorageDirectory() == null ? 
    			new File("/sdcard"):Environment.getExternalStorageDirectory()), 
    			"Android/data/" + context.getPackageName() + "/" + type.dirName);
    }
    
    /**
     * Returns null unless storage is mounted and the directory either exists or can be created.
     */
    public static File getExternalStorageFilesDir(Context context, DirType type) {
    	
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
    	
    	File pathBuilder = getExternalStorageFilesDirPath(context, type);
    	return pathBuilder.exists() || altMkdirs(pathBuilder) ? pathBuilder : null;
    }
    
    /**
     * Get fileOrDirectory length. directory is examined recursively
     */
	 public static long getFileSize(File fileOrDirectory) {
	
	    if(fileOrDirectory == null) return 0L;
	    if(fileOrDirectory.isFile()) return fileOrDirectory.length();
	
	    long result = 0;
	
	    // A missing path contributes 0, and an unreadable directory whose listFiles returns null
	    // adds nothing.
	    if( fileOrDirectory.exists() ) {
	
	            File[] content = fileOrDirectory.listFiles();
	
	            for( int i = 0; content != null && i <content.length; i++ )
	            {
	                    result += content[i].isDirectory() ? getFileSize(content[i]) : content[i].length();
	            }
	    }
	
	    return result;
	 }
	 
	 /**
	  * mkdirs also returns false when the directory already exists, which still triggers the
	  * step-by-step fallback. Exceptions are logged and yield false.
	  */
	 public static boolean altMkdirs(File path) {
		 
		 boolean result = false;
		 
		 try {
			 
			 result = path.mkdirs();
			 
			 if(result == false) {
				 
				 BackupLog.log(Level.WARNING, "Utils2.altMkdirs(): mkdirs() couldn't create a directory tree");
							
				 Stack<File> parsedPaths = parsePath(path);
				
				 result = popDirs(parsedPaths);
			 }
		 } catch(Exception e) {
			 BackupLog.log(Level.WARNING, "Utils2.altMkdirs(): " + e);
		 }
		 
		 return result;
	 }
	 
	 // collects the path and its ancestors that lie under a known sd card path
	 private static Stack<File> parsePath(File path) {
		 // Ancestors match when these paths appear anywhere in the absolute path (indexOf), not
		 // only as a prefix.
		 String sdcard = GProp.platformConfig.getSdCardPath();
		 String extenalSDCard = GProp.platformConfig.getExternalRemovableSDPath();
			 
		 Stack<File> toCreate = new Stack<File>();	
		 
		 String currentDir = null;
		
		 // Returning null with neither path configured makes popDirs report false.
		 if(sdcard == null && extenalSDCard == null)
				return null;
		 
		 // The continue in this do-while jumps to the loop condition, so the walk still moves to
		 // the parent after a push. Paths are pushed deepest first:
		 // "/sdcard/Android/data/pkg/files" with "/sdcard" pushes files, pkg, data, Android and
		 // "/sdcard", but not "/".
		 do {
			 if(path != null)
				 currentDir = path.getAbsolutePath();
			 
			 if(currentDir == null) {
					if(toCreate.size() > 0)
						toCreate.removeElement(toCreate.lastElement());
					
	            	break;
	         }
			 
			 if(sdcard != null && sdcard.length() > 0) {
				 
					if(currentDir.indexOf(sdcard) != -1) {
						toCreate.add(path);
						continue;
					}
			 }
			 
			 if(extenalSDCard != null && extenalSDCard.length() > 0) {
				 	if(currentDir.indexOf(extenalSDCard) != -1) {
						toCreate.add(path);
						continue;
					}
			 }
				
        } while ((path = path.getParentFile()) != null);

		 return toCreate;
	 }

	 /**
	  * Pops from the shallowest directory downward, skips ones that exist, and stops at the first
	  * mkdir failure. The result is that of the last mkdir, so it is false for a null or empty
	  * stack or when every directory already existed.
	  */
	 private static boolean popDirs(Stack<File> toCreate) {
			boolean result = false;
			File dir = null;
			
			while(toCreate != null && !toCreate.empty()) {
				dir = toCreate.pop();
				
				if(dir.exists() || dir.isDirectory())
					continue;
				 
				result = dir.mkdir();
				 
				if(result == false)
					break;
			}
			 
			return result;
		}

	 /**
	  * A null class gives "null". Otherwise only the text after the last '$' is kept, for example
	  * "A$B" becomes "B", and a name without '$' is returned whole.
	  */
	 public static String getClassSimpleName(Class theClass) {
		 String unmodyfied = theClass == null ? "null" : theClass.getSimpleName();
		 
		 String[] parts = unmodyfied.split("\\$");
		 
		 return parts[parts.length - 1];
	 }
}

/*
 * Marks transfer statistics as upload, so Statistics can find this collection by class.
 */
package com.galravo.backup.AppData.Statistics;

public class UploadStat  extends TransferStat {
}

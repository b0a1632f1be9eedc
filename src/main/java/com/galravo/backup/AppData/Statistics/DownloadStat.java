/*
 * Marks transfer statistics as download, so Statistics can find this collection by class.
 */
package com.galravo.backup.AppData.Statistics;

public class DownloadStat extends TransferStat {
}

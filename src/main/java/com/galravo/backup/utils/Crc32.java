package com.galravo.backup.utils;

import java.util.zip.CRC32;

/**
 * Standard CRC-32 (IEEE 802.3, as in zip), which the server checks against X-CHUNK-CRC.
 */
public class Crc32 {

    public static int calculate(byte[] buf, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(buf, off, len);
        return (int) crc.getValue();
    }
}

package com.galravo.backup.utils;

/**
 * Standard RC4 (ARCFOUR) stream cipher, no bytes dropped; it decrypts the wake-up SMS. Encrypting
 * and decrypting are the same operation. The key stream goes on across calls on one instance.
 */
public class RC4 {
    private final byte[] state = new byte[256];
    private int x = 0, y = 0;

    public RC4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        // key-scheduling
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + (state[i] & 0xFF) + (key[i % key.length] & 0xFF)) & 0xFF;
            swap(i, j);
        }
    }

    public byte[] crypt(byte[] data) {
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            x = (x + 1) & 0xFF;
            y = (y + (state[x] & 0xFF)) & 0xFF;
            swap(x, y);
            out[k] = (byte) (data[k] ^ state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF]);
        }
        return out;
    }

    private void swap(int i, int j) {
        byte t = state[i];
        state[i] = state[j];
        state[j] = t;
    }
}

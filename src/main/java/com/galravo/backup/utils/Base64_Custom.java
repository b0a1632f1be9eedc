package com.galravo.backup.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>Base64 type converter</p>
 */
public class Base64_Custom {
	/**
	 * This alphabet uses '!' and '-' for values 62 and 63, and its last character '_' doubles as
	 * padding. decode also accepts '+', '/' and '='.
	 */
	static final char[] base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!-_".toCharArray();
	static final char base64LastChar = base64[base64.length - 1];
	/**
	 * When true, no CRLF is inserted into the output.
	 */
	static boolean DONT_BREAK_LINES = true;

    public static void encode(byte[] raw, ByteArrayOutputStream out) throws IOException {
		encode(raw, 0, raw.length, out);
	}
	
	/**
	 * A null array writes nothing. Every 3 bytes become 4 symbols, and a trailing 1 or 2 bytes are
	 * padded with '_'. For example, 4 input bytes give 8 symbols ending in "__".
	 */
	public static void encode(byte[] raw, int offset, int length, ByteArrayOutputStream out) throws IOException {
		if (raw == null) return;
		int i = offset;
		int charsOnLine = 0;
		for (; i <= offset + length - 3; i += 3) {
			// The first byte is not masked, but sign extension only touches bits above 24, and
			// those are dropped by the shifts and 0x3F masks.
			int k = (((((raw[i]<<8)|(raw[i+1]&0xFF))<<8) | (raw[i+2]&0xFF)));
			out.write(base64[(k>>18)&0x3F]);
			out.write(base64[(k>>12)&0x3F]);
			out.write(base64[(k>>6)&0x3F]);
			out.write(base64[k&0x3F]);
			if (!DONT_BREAK_LINES && (charsOnLine++ >= 75)) {
				out.write('\r');
				out.write('\n');
				charsOnLine = 0;
			}
		}
		if (i == offset + length - 2) {
			int k = (raw[i]&0xFF)<<16 | (raw[i+1]&0xFF)<<8;
			out.write(base64[(k>>18)&0x3F]);
			out.write(base64[(k>>12)&0x3F]);
			out.write(base64[(k>>6)&0x3F]);
			out.write(base64LastChar);
		} else if (i == offset + length - 1){
			int k = (raw[i]&0xFF)<<16;
			out.write(base64[(k>>18)&0x3F]);
			out.write(base64[(k>>12)&0x3F]);
			out.write(base64LastChar);
			out.write(base64LastChar);
		}
	}

	/**
	 * translates single symbol from base64 to 64-based numeric value
	 * @param symbol base 64 symbol
	 * @return numeric value of the symbol
     */
	static int decode (char symbol) {
		int value;
		if (symbol >= 'A' && symbol <= 'Z') {
			value = symbol - 'A';
		}
		else if (symbol >= 'a' && symbol <= 'z') {
			value = symbol - 'a' + 26;
		}
		else if (symbol >= '0' && symbol <= '9') {
			value = symbol - '0' + 52;
		}
		else if (symbol == '+' || symbol == '!') {
			value = 62;
		}
		else if (symbol == '/' || symbol == '-') {
			value = 63;
		}
		else if (symbol == '=' || symbol == '_') {
			value = 0;
		}
		else
			throw new IllegalArgumentException("Illegal base64 symbol: '" + symbol + "' arrived");

		return value;
	}
	
	/**
	 * Decodes base64-encoded char array to byte array
     * @param chars base64-encoded characters
     * @return decoded bytes, or null if chars is null
     * @throws IOException
     */
	public static byte[] decode (final char [] chars) throws IOException {
		if (chars == null)
			return null;
		
		int len = chars.length;
		int i = 0;
		char ch = ' ';
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			// Whitespace and control characters are skipped only before a group. Each group must
			// then have four symbols in a row.
			for (; i < len; i += 4) {
				// skip whitespace before each group of four symbols
				for (; i < len; i++) {
					ch = chars[i];
					if (ch > ' ') {
						break;
					}
				}
				if (i == len) {
					break;
				}
				int k = (decode(ch) << 18) + (decode(chars[i + 1]) << 12);
				char third = chars[i + 2];
				k += decode(third) << 6;
				char fourth = chars[i + 3];
				k += decode(fourth);

				out.write((k>>16)&0xFF);
				// A '_' or '=' in the third position means the group carries one byte; in the fourth
				// position it means two.
				if (third == base64LastChar || third == '=') {
					break;
				}
				out.write((k>>8)&0xFF);
				if (fourth == base64LastChar || fourth == '=') {
					break;
				}
				out.write(k&0xFF);
			}

			return out.toByteArray();

		} finally {
			out.close();
		}
	}
}

/*
 * Reads and writes big-endian unsigned integers of 2, 4 or 8 bytes in a byte array; each getter
 * goes through getValue, which checks the range first, and each writer goes through writeValue.
 */
package com.mm.media.flv;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Big-endian reads and writes of FLV and AMF fields in a byte array. The getters throw an
 * IOException when the field runs past the end of the array.
 */
public class FlvUtil {

	private static Logger logger = Logger.getLogger(FlvUtil.class);

	public static int getInt(byte[] data, int offset) throws IOException {
		return (int) getValue(data, offset, 4);
	}

	/**
	 * Reads the same two bytes as getUnsignedShort, but the short cast keeps the sign: bytes FF FF
	 * give -1 here and 65535 there.
	 */
	public static short getShort(byte[] data, int offset) throws IOException {
		return (short) getValue(data, offset, 2);
	}

	public static int getUnsignedShort(byte[] data, int offset) throws IOException {
		return (int) getValue(data, offset, 2);
	}

	public static long getLong(byte[] data, int offset) throws IOException {
		return getValue(data, offset, 8);
	}

	public static void writeInt(byte[] data, int offset, int value) {
		writeValue(data, offset, 4, value);
	}

	public static void writeShort(byte[] data, int offset, short value) {
		writeValue(data, offset, 2, value);
	}

	public static void writeLong(byte[] data, int offset, long value) {
		writeValue(data, offset, 8, value);
	}

	/**
	 * Shifts each byte in from the right, most significant first, so bytes 01 02 at offset give
	 * 0x0102 = 258.
	 */
	private static long getValue(byte[] data, int offset, int length) throws IOException {
		if (offset < 0 || offset + length > data.length)
			throw new IOException("Cannot read " + length + " bytes at " + offset
					+ " of " + data.length);
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	/**
	 * Fills from the last byte backwards and drops the low byte each step, so 258 written as a
	 * short gives 01 02.
	 */
	private static void writeValue(byte[] data, int offset, int length, long value) {
		for (int i = length - 1; i >= 0; i--) {
			data[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}

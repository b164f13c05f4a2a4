/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): one field (tag) of a TIFF
 * directory. The data array by type: BYTE, SBYTE and UNDEFINED byte[], ASCII String[], SHORT
 * char[], SSHORT short[], LONG long[], SLONG int[], RATIONAL long[][] and SRATIONAL int[][] of
 * {numerator, denominator}, FLOAT float[], DOUBLE double[].
 */
package com.sun.media.jai.codec;

import java.lang.reflect.Array;

public class TIFFField {

	public static final int TIFF_BYTE = 1;

	public static final int TIFF_ASCII = 2;

	public static final int TIFF_SHORT = 3;

	public static final int TIFF_LONG = 4;

	public static final int TIFF_RATIONAL = 5;

	public static final int TIFF_SBYTE = 6;

	public static final int TIFF_UNDEFINED = 7;

	public static final int TIFF_SSHORT = 8;

	public static final int TIFF_SLONG = 9;

	public static final int TIFF_SRATIONAL = 10;

	public static final int TIFF_FLOAT = 11;

	public static final int TIFF_DOUBLE = 12;

	private final int tag;

	private final int type;

	private final int count;

	private final Object data;

	public TIFFField(int tag, int type, int count, Object data) {
		this.tag = tag;
		this.type = type;
		this.count = count;
		this.data = data;
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	/**
	 * @return the data array, in the form the class comment gives for the type.
	 */
	public Object getData() {
		return data;
	}

	public String getAsString(int index) {
		return ((String[]) data)[index];
	}

	/**
	 * @throws ClassCastException for types that are no integers.
	 */
	public long getAsLong(int index) {
		switch (type) {
			case TIFF_BYTE:
			case TIFF_UNDEFINED:
				return ((byte[]) data)[index] & 0xff;
			case TIFF_SBYTE:
				return ((byte[]) data)[index];
			case TIFF_SHORT:
				return ((char[]) data)[index];
			case TIFF_SSHORT:
				return ((short[]) data)[index];
			case TIFF_LONG:
				return ((long[]) data)[index];
			case TIFF_SLONG:
				return ((int[]) data)[index];
			default:
				throw new ClassCastException("TIFF type " + type + " is no integer");
		}
	}

	public int getAsInt(int index) {
		// Unlike JAI, which throws ClassCastException, this stub also takes TIFF_LONG and
		// truncates it.
		return (int) getAsLong(index);
	}

	public int[] getAsInts() {
		// Unlike JAI, which takes only TIFF_SLONG, this stub converts any integer type.
		int[] values = new int[Array.getLength(data)];
		for (int i = 0; i < values.length; i++) {
			values[i] = getAsInt(i);
		}
		return values;
	}

	public long[] getAsRational(int index) {
		return ((long[][]) data)[index];
	}

	public double getAsDouble(int index) {
		switch (type) {
			case TIFF_RATIONAL:
				long[] rational = ((long[][]) data)[index];
				return (double) rational[0] / rational[1];
			case TIFF_SRATIONAL:
				int[] srational = ((int[][]) data)[index];
				return (double) srational[0] / srational[1];
			case TIFF_FLOAT:
				return ((float[]) data)[index];
			case TIFF_DOUBLE:
				return ((double[]) data)[index];
			default:
				return getAsLong(index);
		}
	}
}

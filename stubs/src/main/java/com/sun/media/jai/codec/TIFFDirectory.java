/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): one image file directory
 * (IFD) of a TIFF stream, read at its offset in either byte order (TIFF 6.0, section 2).
 */
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TIFFDirectory {

	/** Bytes per value of the TIFF types 1 to 12. */
	private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

	private final TIFFField[] fields;

	private final long nextIFDOffset;

	public TIFFDirectory(SeekableStream stream, long ifdOffset) throws IOException {
		ByteOrder order = byteOrder(stream);
		int entries = read(stream, ifdOffset, 2, order).getChar();
		ByteBuffer ifd = read(stream, ifdOffset + 2, entries * 12 + 4, order);
		List<TIFFField> list = new ArrayList<>();
		for (int i = 0; i < entries; i++) {
			int tag = ifd.getChar();
			int type = ifd.getChar();
			int count = ifd.getInt();
			int valuePos = ifd.position();
			ifd.position(valuePos + 4);
			int size = type < TYPE_SIZES.length ? TYPE_SIZES[type] * count : 0;
			if (size == 0) {
				// a field of an unknown type is skipped, as TIFF 6.0 asks of readers
				continue;
			}
			// values of up to 4 bytes stand in the entry itself, longer ones at the offset it holds
			ByteBuffer value = size > 4 ? read(stream, Integer.toUnsignedLong(ifd.getInt(valuePos)), size, order)
					: ByteBuffer.wrap(ifd.array(), valuePos, 4).slice().order(order);
			list.add(new TIFFField(tag, type, count, values(value, type, count)));
		}
		fields = list.toArray(new TIFFField[0]);
		nextIFDOffset = Integer.toUnsignedLong(ifd.getInt());
	}

	public TIFFField[] getFields() {
		return fields;
	}

	/**
	 * @return the offset of the next directory, 0 for the last.
	 */
	public long getNextIFDOffset() {
		return nextIFDOffset;
	}

	public static int getNumDirectories(SeekableStream stream) throws IOException {
		return getIFDOffsets(stream).size();
	}

	/**
	 * @return the offsets of the directories in the chain, from the header's first on; the walk
	 *         stops at an offset of 0 or at one already seen.
	 */
	public static List<Long> getIFDOffsets(SeekableStream stream) throws IOException {
		ByteOrder order = byteOrder(stream);
		List<Long> offsets = new ArrayList<>();
		long offset = Integer.toUnsignedLong(read(stream, 4, 4, order).getInt());
		while (offset != 0 && !offsets.contains(offset)) {
			offsets.add(offset);
			int entries = read(stream, offset, 2, order).getChar();
			offset = Integer.toUnsignedLong(read(stream, offset + 2 + entries * 12L, 4, order).getInt());
		}
		return offsets;
	}

	private static ByteOrder byteOrder(SeekableStream stream) throws IOException {
		ByteBuffer header = read(stream, 0, 4, ByteOrder.BIG_ENDIAN);
		short mark = header.getShort();
		if (mark == 0x4949) {
			header.order(ByteOrder.LITTLE_ENDIAN);
		} else if (mark != 0x4D4D) {
			throw new IOException("No TIFF stream: the byte order mark is missing");
		}
		if (header.getShort() != 42) {
			throw new IOException("No TIFF stream: 42 is missing from the header");
		}
		return header.order();
	}

	private static ByteBuffer read(SeekableStream stream, long pos, int length, ByteOrder order) throws IOException {
		byte[] bytes = new byte[length];
		stream.seek(pos);
		if (stream.readNBytes(bytes, 0, length) < length) {
			throw new EOFException("TIFF stream ends before offset " + (pos + length));
		}
		return ByteBuffer.wrap(bytes).order(order);
	}

	private static Object values(ByteBuffer buffer, int type, int count) {
		switch (type) {
			case TIFFField.TIFF_ASCII:
				byte[] text = new byte[count];
				buffer.get(text);
				// NUL ends each string
				return new String(text, StandardCharsets.ISO_8859_1).split("\0");
			case TIFFField.TIFF_SHORT:
				char[] shorts = new char[count];
				buffer.asCharBuffer().get(shorts);
				return shorts;
			case TIFFField.TIFF_SSHORT:
				short[] sshorts = new short[count];
				buffer.asShortBuffer().get(sshorts);
				return sshorts;
			case TIFFField.TIFF_LONG:
				long[] longs = new long[count];
				for (int i = 0; i < count; i++) {
					longs[i] = Integer.toUnsignedLong(buffer.getInt());
				}
				return longs;
			case TIFFField.TIFF_SLONG:
				int[] slongs = new int[count];
				buffer.asIntBuffer().get(slongs);
				return slongs;
			case TIFFField.TIFF_RATIONAL:
				long[][] rationals = new long[count][];
				for (int i = 0; i < count; i++) {
					rationals[i] = new long[] {Integer.toUnsignedLong(buffer.getInt()), Integer.toUnsignedLong(buffer.getInt())};
				}
				return rationals;
			case TIFFField.TIFF_SRATIONAL:
				int[][] srationals = new int[count][];
				for (int i = 0; i < count; i++) {
					srationals[i] = new int[] {buffer.getInt(), buffer.getInt()};
				}
				return srationals;
			case TIFFField.TIFF_FLOAT:
				float[] floats = new float[count];
				buffer.asFloatBuffer().get(floats);
				return floats;
			case TIFFField.TIFF_DOUBLE:
				double[] doubles = new double[count];
				buffer.asDoubleBuffer().get(doubles);
				return doubles;
			default:
				byte[] bytes = new byte[count];
				buffer.get(bytes);
				return bytes;
		}
	}
}

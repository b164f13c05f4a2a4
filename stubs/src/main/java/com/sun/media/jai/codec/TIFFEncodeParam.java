/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): how the "encode"
 * operation writes a TIFF.
 */
package com.sun.media.jai.codec;

import java.util.Collections;
import java.util.Iterator;

public class TIFFEncodeParam {

	public static final int COMPRESSION_NONE = 1;

	public static final int COMPRESSION_JPEG_TTN2 = 7;

	public static final int COMPRESSION_PACKBITS = 32773;

	public static final int COMPRESSION_DEFLATE = 32946;

	private int compression = COMPRESSION_NONE;

	/** -1: the writer's own level. */
	private int deflateLevel = -1;

	private JPEGEncodeParam jpegEncodeParam = new JPEGEncodeParam();

	private Iterator<?> extraImages = Collections.emptyIterator();

	private TIFFField[] extraFields = new TIFFField[0];

	public int getCompression() {
		return compression;
	}

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public int getDeflateLevel() {
		return deflateLevel;
	}

	public void setDeflateLevel(int deflateLevel) {
		// No range check in this stub; JAI throws IllegalArgumentException for a level outside 1
		// to 9 and not -1.
		this.deflateLevel = deflateLevel;
	}

	public JPEGEncodeParam getJPEGEncodeParam() {
		return jpegEncodeParam;
	}

	public void setJPEGEncodeParam(JPEGEncodeParam jpegEncodeParam) {
		this.jpegEncodeParam = jpegEncodeParam;
	}

	/**
	 * @return the images written as further pages after the first.
	 */
	public Iterator<?> getExtraImages() {
		return extraImages;
	}

	public void setExtraImages(Iterator<?> extraImages) {
		this.extraImages = extraImages;
	}

	/**
	 * @return the fields written into the directory of every page.
	 */
	public TIFFField[] getExtraFields() {
		return extraFields;
	}

	public void setExtraFields(TIFFField[] extraFields) {
		this.extraFields = extraFields;
	}
}

/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): where the TIFF decoder
 * starts. With no IFD offset set, the page given to the decoder is read.
 */
package com.sun.media.jai.codec;

public class TIFFDecodeParam {

	private Long ifdOffset;

	public void setIFDOffset(long offset) {
		ifdOffset = offset;
	}

	public Long getIFDOffset() {
		return ifdOffset;
	}
}

/*
 * Stand-in for JAI 1.1 (com.sun.media.jai.codec, not to be had here): JPEG quality for the
 * encoder.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam {

	private float quality = 0.75f;

	public void setQuality(float quality) {
		this.quality = quality;
	}

	public float getQuality() {
		return quality;
	}
}

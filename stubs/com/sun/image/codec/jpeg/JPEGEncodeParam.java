/*
 * Stand-in for the old JDK JPEG codec's encode parameters (see JPEGCodec.java): only the quality.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	/** 0 to 1, or negative for the writer's default. */
	float quality = -1;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}

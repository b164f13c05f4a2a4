/*
 * Stand-in for JAI 1.1 (javax.media.jai, not to be had here): the image an operation gives,
 * with its properties.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * JAI's RenderedOp extends PlanarImage, not BufferedImage.
 */
public class RenderedOp extends BufferedImage {

	public RenderedOp(BufferedImage image, Hashtable<String, Object> properties) {
		super(image.getColorModel(), image.getRaster(), image.isAlphaPremultiplied(), properties);
	}
}

package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Renders pages of a two-page text PDF through PDF2Image and checks the decoded image's size, one
 * jpeg2000 pixel, and the refusal of out-of-range pages.
 */
class PDF2ImageTest {

	/**
	 * Each call builds a fresh adapter and renders the same two-page PDF.
	 */
	private BufferedImage transform(String... parameters) throws Exception {
		byte[] image = adapter(PDF2Image.class, parameters).doTransform(doc(pdf("one", "two"))).getAsByteArray();
		return ImageIO.read(new ByteArrayInputStream(image));
	}

	@Test
	void convertsThePageScaledToMaxSizeOrWidthAndHeight() throws Exception {
		// With maxSize 100 the height, the longer side, becomes 100 and the width 612 * 100 / 792,
		// about 77.3, expected as 77. Width and height together are applied as given, without
		// keeping the ratio.
		BufferedImage page = transform("page", "2", "maxSize", "100");
		// a letter page, 612 x 792 points
		assertEquals(77, page.getWidth());
		assertEquals(100, page.getHeight());
		page = transform("outputFormat", "jpeg", "width", "50", "height", "40");
		assertEquals(50, page.getWidth());
		assertEquals(40, page.getHeight());
	}

	@Test
	void writesJpeg2000() throws Exception {
		BufferedImage page = transform("outputFormat", "jpeg2000", "maxSize", "100");
		// (76, 99) is the bottom-right pixel of the 77 x 100 image, and ffffffff is opaque white.
		assertEquals(77, page.getWidth());
		// the white corner; the writer takes int samples as signed and halves them
		assertEquals("ffffffff", Integer.toHexString(page.getRGB(76, 99)));
	}

	@Test
	void refusesAPageOutOfRange() {
		// The adapter exception's message is the cause's class name and message. Page 3 exceeds
		// the two pages, and -1 is below 0.
		assertEquals("java.lang.IllegalArgumentException: chosen page 3 > count of pages >2<",
				assertThrows(AdapterExecutionException.class, () -> transform("page", "3")).getMessage());
		assertEquals("java.lang.IllegalArgumentException: chosen page -1 has to be >= 0",
				assertThrows(AdapterExecutionException.class, () -> transform("page", "-1")).getMessage());
	}
}

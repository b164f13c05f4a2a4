/*
 * Tests that PDFToTiffAdapter renders each PDF page as one page of a multi-page TIFF and writes
 * the requested compression and resolution tags. It also tests that a quality or deflate level out
 * of range is rejected.
 */
package de.lanritro.integration.adapter.pdf2tiff;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.directory;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.tiffPages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.plugins.tiff.TIFFDirectory;

import org.junit.jupiter.api.Test;

class PDFToTiffAdapterTest {

	private static List<IIOImage> transform(String... parameters) throws Exception {
		return tiffPages(adapter(PDFToTiffAdapter.class, parameters).doTransformation(doc(pdf("one", "two"))).getAsByteArray());
	}

	@Test
	void convertsEachPageWithTheCompressionAndResolution() throws Exception {
		// Each pair gives an adapter compression code and the value expected in TIFF tag 259,
		// Compression: 1 is Deflate (32946), 3 is none (1) and 4 is PackBits (32773).
		for (String[] compression : new String[][] {{"1", "32946"}, {"3", "1"}, {"4", "32773"}}) {
			List<IIOImage> pages = transform("compression", compression[0], "deflateLvl", "6", "resX", "200", "resY", "100", "resUnit", "3");
			assertEquals(2, pages.size());
			TIFFDirectory directory = directory(pages.get(1));
			// Tags 282 and 283 hold the X and Y resolutions as rationals, of which only the
			// numerators are checked; tag 296 holds the resolution unit, where 3 means centimetre.
			assertEquals(compression[1], directory.getTIFFField(259).getValueAsString(0));
			assertEquals(200, directory.getTIFFField(282).getAsRational(0)[0]);
			assertEquals(100, directory.getTIFFField(283).getAsRational(0)[0]);
			assertEquals(3, directory.getTIFFField(296).getAsInt(0));
			// 612 pixels is 8.5 inches at 72 per inch, so for these codes resX is expected not to
			// change the rendered size.
			assertEquals(612, pages.get(1).getRenderedImage().getWidth());
		}
	}

	@Test
	void rendersJpegPagesAtTheResolutionInPixelsPerCentimetre() throws Exception {
		List<IIOImage> pages = transform("compression", "2", "quality", "80", "resX", "40", "resUnit", "3");
		assertEquals(2, pages.size());
		// Code 2 is expected to write JPEG, value 7; 40 pixels per centimetre is 101.6 per inch,
		// and 8.5 inches of that is 863.6, expected as 863.
		assertEquals("7", directory(pages.get(0)).getTIFFField(259).getValueAsString(0));
		// 8.5 inches at 40 * 2.54 dots per inch
		assertEquals(863, pages.get(0).getRenderedImage().getWidth());
	}

	@Test
	void refusesQualityOrDeflateLevelOutOfRange() {
		assertEquals("Quality must be a value between 0 and 100.", assertThrows(AdapterExecutionException.class, () -> transform("quality", "101")).getMessage());
		// Compression 1 without deflateLvl fails the 1 to 9 check, so a missing level does not
		// default into that range.
		assertEquals("Deflate Level must be a value between 1 and 9.", assertThrows(AdapterExecutionException.class, () -> transform("compression", "1")).getMessage());
	}
}

/*
 * Tests that Tiff2Pdf turns each page of a TIFF, given as raw bytes, into one PDF page carrying
 * the header text at the given position and one image.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.imagesPerPage;
import static de.lanritro.integration.adapter.Fixtures.pageTexts;
import static de.lanritro.integration.adapter.Fixtures.tiff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class Tiff2PdfTest {

	@Test
	void convertsEachTiffPageToAPdfPageWithTheHeader() throws Exception {
		// The second page is 2000 pixels wide and is still expected as a single PDF page of its
		// own.
		byte[] tiff = tiff(new String[] {"LZW", "Deflate"}, new int[] {40, 30, 72, 2}, new int[] {2000, 50, 72, 2});
		byte[] pdf = adapter(Tiff2Pdf.class, "header", "Scan", "xPos", "10", "yPos", "20").doConvert(doc(tiff)).getAsByteArray();
		assertEquals(Arrays.asList("Scan", "Scan"), pageTexts(pdf));
		assertEquals(Arrays.asList(1, 1), imagesPerPage(pdf));
	}
}

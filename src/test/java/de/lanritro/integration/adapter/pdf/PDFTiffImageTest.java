/*
 * Tests that PDFTiffImage draws pages of a two-page TIFF, read from a file URL, onto pages of a
 * PDF at positions given in cm or pt.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.imagesPerPage;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.pdfElement;
import static de.lanritro.integration.adapter.Fixtures.tiff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFTiffImageTest {

	@Test
	void drawsTheTiffPagesOnThePdfPages(@TempDir Path dir) throws Exception {
		Path tiff = Files.write(dir.resolve("in.tif"), tiff(new String[] {"LZW", "PackBits"}, new int[] {40, 30, 72, 2}, new int[] {20, 50, 72, 2}));
		// index 2 goes to page 3; without an index, TIFF page n goes to PDF page n
		String xml = "<Root>" + pdfElement(pdf("1", "2", "3")) + "<TIFF url=\"" + tiff.toUri() + "\">"
				+ "<image page=\"3\" index=\"2\" xPos=\"2cm\" yPos=\"2cm\"/><image page=\"1\" xPos=\"100pt\" yPos=\"500pt\"/></TIFF></Root>";
		// One image is expected per page: page 3 from index 2, and pages 1 and 2 from the TIFF
		// pages of the same number, although only two image elements are given.
		assertEquals(Arrays.asList(1, 1, 1), imagesPerPage(adapter(PDFTiffImage.class).doAddImages(doc(xml)).getAsByteArray()));
	}
}

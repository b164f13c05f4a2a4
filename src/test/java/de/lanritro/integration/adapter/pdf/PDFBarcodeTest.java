package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.imagesPerPage;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.pdfElement;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Adds barcodes to a three-page PDF through PDFBarcode and counts the images on each page, then
 * checks the messages for an unsupported type and a missing height.
 */
class PDFBarcodeTest {

	private byte[] addBarcodes(String barcodes) throws Exception {
		String xml = "<Root>" + pdfElement(pdf("one", "two", "three")) + barcodes + "</Root>";
		// With toXML true, the result comes back inside a root PDF element with encoding base64.
		// The MIME decoder tolerates line breaks in that text.
		String output = adapter(PDFBarcode.class, "toXML", "true").doAddBarcodes(doc(xml)).getAsDocument().selectSingleNode("/PDF[@encoding='base64']").getText();
		return Base64.getMimeDecoder().decode(output);
	}

	@Test
	void addsBarcodesToTheirPages() throws Exception {
		// Sizes are given in cm or pt. One barcode on page 2 and one on page 3, the latter with
		// degree 90, leave page 1 without an image and pages 2 and 3 with one each.
		byte[] pdf = addBarcodes("<Barcode type=\"128\" page=\"2\" xPos=\"2cm\" yPos=\"2cm\" width=\"6cm\" height=\"2cm\">12345</Barcode>"
				+ "<Barcode type=\"Postnet\" page=\"3\" xPos=\"100pt\" yPos=\"100pt\" width=\"200pt\" height=\"30pt\" degree=\"90\">12345</Barcode>");
		assertEquals(Arrays.asList(0, 1, 1), imagesPerPage(pdf));
	}

	@Test
	void refusesAnUnsupportedTypeOrAMissingSize() {
		// QR is not among the supported types. The second barcode lacks a height, and a width
		// alone is not enough.
		assertEquals("java.lang.IllegalArgumentException: Unsupported barcode type.", assertThrows(AdapterExecutionException.class,
				() -> addBarcodes("<Barcode type=\"QR\" page=\"1\" xPos=\"1cm\" yPos=\"1cm\" width=\"2cm\" height=\"2cm\">1</Barcode>")).getMessage());
		assertEquals("java.lang.IllegalArgumentException: Barcodes must have proper values for height and width attributes.", assertThrows(AdapterExecutionException.class,
				() -> addBarcodes("<Barcode type=\"39\" page=\"1\" xPos=\"1cm\" yPos=\"1cm\" width=\"2cm\">1</Barcode>")).getMessage());
	}
}

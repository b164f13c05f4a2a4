/*
 * Tests that TIFFproperties reads a TIFF, given as raw bytes, into an XML document with the page
 * count and one imageN_properties element per page. Each element holds the size, compression,
 * resolution, unit and photometric interpretation. It also tests that input which is not a TIFF
 * gives an ERROR status.
 */
package de.lanritro.integration.adapter.tiff;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.text;
import static de.lanritro.integration.adapter.Fixtures.tiff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class TIFFpropertiesTest {

	@Test
	void readsThePropertiesOfEachPage() throws Exception {
		byte[] tiff = tiff(new String[] {"LZW", "PackBits"}, new int[] {40, 30, 300, 2}, new int[] {20, 50, 300, 3, 2});
		Document properties = adapter(TIFFproperties.class).doReadFromImage(doc(tiff)).getAsDocument();
		assertEquals("2", properties.valueOf("/tiff_properties/number_of_pages"));
		// concat joins several XPath values so that one assertion checks a whole page; page 1 is
		// expected with resolution 300.0 and unit inch.
		assertEquals("40 30 LZW 300.0 inch", properties.valueOf("concat(//image1_properties/width, ' ', //image1_properties/height, ' ', "
				+ "//image1_properties/compression, ' ', //image1_properties/resolutionX, ' ', //image1_properties/resolution_unit)"));
		assertEquals("20 50 PackBits 150.0 centimeter", properties.valueOf("concat(//image2_properties/width, ' ', //image2_properties/height, ' ', "
				+ "//image2_properties/compression, ' ', //image2_properties/resolutionY, ' ', //image2_properties/resolution_unit)"));
		assertEquals("RGB", properties.valueOf("//image2_properties/photometric_interpretation"));
	}

	@Test
	void answersABadInputWithStatusError() throws Exception {
		Status status = new Status();
		// PDF bytes begin with %PDF rather than a TIFF byte order mark, and the answer text is
		// expected to mention No TIFF stream.
		String result = text(adapter(TIFFproperties.class, status).doReadFromImage(doc(pdf("no tiff"))));
		assertEquals(Status.State.ERROR, status.getState());
		assertTrue(result.contains("No TIFF stream"), result);
	}
}

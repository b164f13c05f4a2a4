/*
 * Tests that PDFMetadata writes the children of a Metadata element into a PDF as document
 * properties and reads them back. They come back either as text listing name=value pairs or as an
 * XML document.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.pdfElement;
import static de.lanritro.integration.adapter.Fixtures.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PDFMetadataTest {

	@Test
	void setsMetadata() throws Exception {
		String xml = "<Root>" + pdfElement(pdf("one")) + "<Metadata><Author>Anna</Author><Project>X4</Project></Metadata></Root>";
		byte[] result = adapter(PDFMetadata.class).doSetMetadata(doc(xml)).getAsByteArray();
		// A second adapter reads the written PDF back; Author and Project are expected as one map
		// string, in exactly this order.
		assertEquals("{Author=Anna, Project=X4}", text(adapter(PDFMetadata.class).doGetMetadata(doc("<Root>" + pdfElement(result) + "</Root>"))));
	}

	@Test
	void getsMetadataAsXml() throws Exception {
		String xml = "<Root>" + pdfElement(pdf("one")) + "<Metadata><Title>Report</Title></Metadata></Root>";
		byte[] result = adapter(PDFMetadata.class).doSetMetadata(doc(xml)).getAsByteArray();
		// With toXML and readPartially set to true, each property comes back as a child element of
		// a Metadata root.
		assertEquals("Report", adapter(PDFMetadata.class, "toXML", "true", "readPartially", "true")
				.doGetMetadata(doc("<Root>" + pdfElement(result) + "</Root>")).getAsDocument().selectSingleNode("/Metadata/Title").getText());
	}
}

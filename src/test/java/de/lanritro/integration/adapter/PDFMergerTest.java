/*
 * Checks the order in which PDFMerger joins its inputs. Each input element carries an order key
 * and a one-page PDF whose text names it, and the merged page texts reveal the order.
 */
package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.base64;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pageTexts;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class PDFMergerTest {

	/**
	 * Keys and texts alternate in the arguments. The output element must be marked
	 * application/pdf, and its Base64 text is decoded with the MIME decoder, which accepts line
	 * breaks.
	 */
	private List<String> merge(String... orderAndText) throws Exception {
		StringBuilder xml = new StringBuilder("<Data>");
		for (int i = 0; i < orderAndText.length; i += 2) {
			xml.append("<input order=\"").append(orderAndText[i]).append("\">").append(base64(pdf(orderAndText[i + 1]))).append("</input>");
		}
		Element output = adapter(PDFMerger.class).doMerge(doc(xml + "</Data>")).getAsDocument().getRootElement().element("output");
		assertEquals("application/pdf", output.attributeValue("mimetype"));
		return pageTexts(Base64.getMimeDecoder().decode(output.getText()));
	}

	@Test
	void mergesInNumericOrder() throws Exception {
		// Keys 2, 10, 1 sort numerically as 1, 2, 10; as strings they would give 1, 10, 2.
		assertEquals(Arrays.asList("one", "two", "ten"), merge("2", "two", "10", "ten", "1", "one"));
	}

	@Test
	void looksUpKeysWithLeadingZerosAsWritten() throws Exception {
		assertEquals(Arrays.asList("one", "two", "ten"), merge("10", "ten", "02", "two", "01", "one"));
	}

	@Test
	void mergesInStringOrderWhenAKeyIsNotAllDigits() throws Exception {
		// With x among the keys, string order puts 10 before 2 and both before x.
		assertEquals(Arrays.asList("ten", "two", "x"), merge("2", "two", "x", "x", "10", "ten"));
	}
}

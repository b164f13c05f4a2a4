/*
 * Tests that PDFPageCount answers a three-page PDF, given as raw bytes, with a Pages document
 * whose text is 3.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PDFPageCountTest {

	@Test
	void countsPages() throws Exception {
		assertEquals("3", adapter(PDFPageCount.class).doGetPageCount(doc(pdf("a", "b", "c"))).getAsDocument().selectSingleNode("/Pages").getText());
	}
}

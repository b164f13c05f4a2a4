/*
 * Tests that PDFRecombiner builds a new PDF from named source PDFs, choosing single pages, ranges,
 * whole documents or inserted empty pages. It also tests that bad page selections are rejected.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.base64;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pageTexts;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PDFRecombinerTest {

	/**
	 * Places the given selection elements after two base64 PDFs, a (pages a1 to a5) and b (b1,
	 * b2), and returns the texts of the result pages, so each expected list can be traced page by
	 * page.
	 */
	private static List<String> recombine(String elements) throws Exception {
		String xml = "<Root><PDF name=\"a\" encoding=\"base64\">" + base64(pdf("a1", "a2", "a3", "a4", "a5")) + "</PDF>"
				+ "<PDF name=\"b\" encoding=\"base64\">" + base64(pdf("b1", "b2")) + "</PDF>" + elements + "</Root>";
		return pageTexts(adapter(PDFRecombiner.class).doRecombinePDF(doc(xml)).getAsByteArray());
	}

	@Test
	void recombinesPagesRangesAllAndEmptyPages() throws Exception {
		// The trace runs as follows: b page 2; a pages 1 to 5, even only, giving a2 and a4; two
		// empty pages; a from 2 to the end, odd only, giving a3 and a5; all of b; one empty page
		// from the default count; then a from 4 to the end.
		assertEquals(Arrays.asList("b2", "a2", "a4", "", "", "a3", "a5", "b1", "b2", "", "a4", "a5"),
				recombine("<Page pdf=\"b\" pageNr=\"2\"/><Range pdf=\"a\" from=\"1\" to=\"5\" even=\"true\"/><Empty count=\"2\"/>"
						+ "<Range pdf=\"a\" from=\"2\" odd=\"true\"/><All pdf=\"b\"/><Empty/><Range pdf=\"a\" from=\"4\"/>"));
	}

	@Test
	void refusesPagesOutOfRangeAndEvenWithOdd() {
		// Each IllegalArgumentException arrives wrapped in an AdapterExecutionException, whose
		// message is the cause's class name followed by its text.
		assertEquals("java.lang.IllegalArgumentException: 'pageNr' attribute should be between 1 and total of pages",
				assertThrows(AdapterExecutionException.class, () -> recombine("<Page pdf=\"b\" pageNr=\"3\"/>")).getMessage());
		assertEquals("java.lang.IllegalArgumentException: 'from' and/or 'to' attributes are wrongly defined",
				assertThrows(AdapterExecutionException.class, () -> recombine("<Range pdf=\"b\" from=\"2\" to=\"1\"/>")).getMessage());
		assertEquals("java.lang.IllegalArgumentException: 'even' and 'odd' attributes must not be true",
				assertThrows(AdapterExecutionException.class, () -> recombine("<Range pdf=\"a\" even=\"true\" odd=\"true\"/>")).getMessage());
		assertEquals("java.lang.IllegalArgumentException: There is no element with name attribute value c",
				assertThrows(AdapterExecutionException.class, () -> recombine("<All pdf=\"c\"/>")).getMessage());
	}
}

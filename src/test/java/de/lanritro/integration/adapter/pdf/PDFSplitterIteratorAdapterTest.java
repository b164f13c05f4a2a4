/*
 * Tests that PDFSplitterIteratorAdapter hands out a PDF in portions over repeated calls and keeps
 * its position between calls in ProcessContext. It also tests that it ends with a null result and
 * TIMEOUT_EXCEED status, and that it starts over after the end or after doClear.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pageTexts;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.pdfElement;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PDFSplitterIteratorAdapterTest {

	@Test
	void splitsPortionsUntilTheEndAndStartsOverAfterClear() throws Exception {
		Status status = new Status();
		// Portions start at page 2, move on 3 pages per call and hold at most 2 pages.
		PDFSplitterIteratorAdapter splitter = adapter(PDFSplitterIteratorAdapter.class, status, "start", "2", "step", "3", "count", "2");
		X4Document input = doc(pdfElement(pdf("1", "2", "3", "4", "5")));
		assertEquals(Arrays.asList("2", "3"), pageTexts(splitter.doSplittIterator(input).getAsByteArray()));
		assertEquals(Status.State.OK, status.getState());
		// The second portion starts at 2 + 3 = 5 and holds only page 5, because a five-page PDF
		// has no page 6.
		assertEquals(Arrays.asList("5"), pageTexts(splitter.doSplittIterator(input).getAsByteArray()));
		// The next start, 8, lies past the end, so the call yields null and sets TIMEOUT_EXCEED.
		assertNull(splitter.doSplittIterator(input));
		assertEquals(Status.State.TIMEOUT_EXCEED, status.getState());
		// The call after the end starts over at page 2.
		assertEquals(Arrays.asList("2", "3"), pageTexts(splitter.doSplittIterator(input).getAsByteArray()));
		// doClear returns null and also resets the position, as the next call shows.
		assertNull(splitter.doClear(input));
		assertEquals(Arrays.asList("2", "3"), pageTexts(splitter.doSplittIterator(input).getAsByteArray()));
		// Clears the kept iterator so that it is not left in ProcessContext, which the next test
		// reads by key.
		splitter.doClear(input);
	}

	@Test
	void goesOnWithTheIteratorThatTheProcessContextKeptSerialized() throws Exception {
		// Without start, the first portion begins at page 1.
		PDFSplitterIteratorAdapter splitter = adapter(PDFSplitterIteratorAdapter.class, "count", "2", "step", "2");
		X4Document input = doc(pdfElement(pdf("1", "2", "3")));
		assertEquals(Arrays.asList("1", "2"), pageTexts(splitter.doSplittIterator(input).getAsByteArray()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The adapter keeps its state under this key; writing it out and reading it back
			// replaces it with a deserialized copy, which must still carry the position.
			out.writeObject(ProcessContext.get("PDFSlitterIterator1"));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			ProcessContext.set("PDFSlitterIterator1", in.readObject());
		}
		// Page 3 shows that the copy resumed where the first call stopped.
		assertEquals(Arrays.asList("3"), pageTexts(splitter.doSplittIterator(input).getAsByteArray()));
		splitter.doClear(input);
	}

	@Test
	void refusesAStepOfZero() throws Exception {
		PDFSplitterIteratorAdapter splitter = adapter(PDFSplitterIteratorAdapter.class, "step", "0");
		assertEquals("The value of step must be greater than 0.",
				assertThrows(AdapterExecutionException.class, () -> splitter.doSplittIterator(doc(pdfElement(pdf("1"))))).getMessage());
	}
}

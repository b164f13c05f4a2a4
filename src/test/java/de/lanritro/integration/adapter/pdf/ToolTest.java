/*
 * Tests the static helpers of Tool: reading a PDF from a URL, a base64 element or raw bytes;
 * making empty pages; decoding images; turning a byte stream into a document; and converting
 * lengths to points.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.base64;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.pdfElement;
import static de.lanritro.integration.adapter.Fixtures.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolTest {

	@Test
	void readsPdfsByUrlBase64OrBytes(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("in.pdf"), pdf("1", "2", "3"));
		assertEquals(3, Tool.reader(doc("<PDF url=\"" + file.toUri() + "\"/>"), true).getNumberOfPages());
		assertEquals(2, Tool.reader(doc(pdfElement(pdf("1", "2"))), false).getNumberOfPages());
		assertEquals(1, Tool.reader(doc(pdf("1")), false).getNumberOfPages());
		assertEquals(2, Tool.readerEmptyPdfPages(2).getNumberOfPages());
		// Empty pages are about 595 points wide, the width of an A4 page in portrait.
		assertEquals(595, Tool.readerEmptyPdfPages(1).getPageSize(1).getWidth(), 1);
	}

	@Test
	void retrievesImagesAndOutputsPdfs() throws Exception {
		assertEquals(40, Tool.retrieveImage(DocumentHelper.parseText("<Image encoding=\"base64\">" + base64(png(40, 20)) + "</Image>").getRootElement()).getWidth(), 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(pdf("1"));
		// outputOfPDF wraps the written bytes in a document that reader accepts again as a
		// one-page PDF.
		assertEquals(1, Tool.reader(Tool.outputOfPDF(out, true), false).getNumberOfPages());
	}

	@Test
	void convertsCentimetresAndPointsOnly() {
		// 2 cm is 2 / 2.54 inches times 72 points, about 56.69; the suffix is matched regardless
		// of case, as 10.5PT shows.
		assertEquals(56.69, Tool.valueInPoints("2cm"), 0.01);
		assertEquals(10.5, Tool.valueInPoints("10.5PT"), 0);
		// null gives -1 rather than an error, while any other suffix than cm or pt throws, in Tool
		// and in PDFOperations alike.
		assertEquals(-1, Tool.valueInPoints(null), 0);
		assertEquals("The suffix \"cm\" or \"pt\" must be specified.", assertThrows(IllegalArgumentException.class, () -> Tool.valueInPoints("10in")).getMessage());
		assertEquals("The suffix \"cm\" or \"pt\" must be specified.", assertThrows(IllegalArgumentException.class, () -> PDFOperations.valueInPoints("10mm")).getMessage());
	}
}

package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.save;
import static de.lanritro.integration.adapter.Fixtures.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;

/**
 * Extracts text from generated PDFs with PDF2Text and checks plain and XML output, a page range, a
 * password-protected input and an empty encoding.
 */
class PDF2TextTest {

	private String extract(byte[] pdf, String... parameters) throws Exception {
		return text(adapter(PDF2Text.class, parameters).doExtract(doc(pdf)));
	}

	@Test
	void extractsTextOrXmlOfThePageRange() throws Exception {
		byte[] pdf = pdf("one", "two", "three");
		// Each page's text ends with a newline, so three pages give three lines. The XML form
		// wraps only page two in a Text element.
		assertEquals("one\ntwo\nthree\n", extract(pdf));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Text>two\n</Text>", extract(pdf, "toXML", "true", "startPage", "2", "endPage", "2"));
	}

	@Test
	void opensAnEncryptedPdfWithThePasswordOnly() throws Exception {
		byte[] encrypted;
		try (PDDocument document = PDDocument.load(pdf("secret"))) {
			// Encrypts with separate owner and user passwords. Without a password the cause
			// reports the need for one, and the user password opens the file.
			document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
			encrypted = save(document);
		}
		assertEquals("PDF is encrypted, please provide password!",
				assertThrows(AdapterExecutionException.class, () -> extract(encrypted)).getCause().getMessage());
		assertEquals("secret\n", extract(encrypted, "password", "user"));
	}

	@Test
	void asksForAnEncodingForTextOutput() {
		// The empty encoding is reported as the cause of the adapter exception.
		assertEquals("Encoding must be informed.",
				assertThrows(AdapterExecutionException.class, () -> extract(pdf("one"), "encoding", "")).getCause().getMessage());
	}
}

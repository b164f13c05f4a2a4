/*
 * Extracts the text of a PDF, optionally limited to a page range, and returns it as plain text in
 * a configured encoding or inside a single Text element of an XML document. doExtract first opens
 * the document without a password and reopens it with the configured one only on
 * InvalidPasswordException. It then checks the encoding, strips the text in position order and
 * builds the chosen output. The document is closed when the extraction ends, whether it succeeds
 * or fails.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDF2TextConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;

import org.apache.hbase.thirdparty.com.google.common.base.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * Converts the PDF-file to plain text, page range available
 * or into XML file with tag {@code Text}.
 * <p>Is a password provided, it will be tried to open the file
 * as "non-encrypted", if this fails, it will be tried with the
 * password
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "PDF to Text Converter", category = "PDF Processing",
        description = "Extracts text from a password-protected or unprotected PDF document and outputs text or XML "
                + "from all pages or a specified page range.",
        configurationBeanClass = PDF2TextConfiguration.class, version = "2.0.0")
@ConverterIcon
public class PDF2Text implements Adapter {

    /**
     * The framework receives this same instance through getConfigurationBean, and each extraction
     * reads it, so its settings apply to every later call.
     */
    private final PDF2TextConfiguration configuration = new PDF2TextConfiguration();
    
    @Override
    public PDF2TextConfiguration getConfigurationBean() {
        return configuration;
    }

    public void cleanup() throws AdapterException {
        // Nothing to do
    }
    
    @AdapterOperation(name = "Extract")
    public X4Document doExtract(X4Document input) {
        try (PDDocument pdfDocument = getPDDocumentAndCheckPassword(input)) {
        	// The encoding check runs after the document is open, so a load or password failure is
        	// reported before a missing encoding.
        	validateEncoding();
            String pdfText = getStrippedText(pdfDocument);
            if (configuration.isToXML()) {
                Document doc = DocumentFactory.getInstance().createDocument();
                // The text is filtered down to characters that are valid in XML 1.0 before
                // insertion; this path ignores the configured encoding.
                doc.addElement("Text").addText(XML10Support.filterToValidXmlString(pdfText));
                return X4DocumentFactory.createX4Document(doc);
            }
            // Plain-text output needs an encoding, which validateEncoding has already required to
            // be non-empty.
            return X4DocumentFactory.createX4Document(pdfText, configuration.getEncoding(), "text/plain");
        } catch (Exception t) {
            // Every failure, including the AdapterExecutionExceptions thrown by the checks, is
            // wrapped once more in a new AdapterExecutionException.
            throw new AdapterExecutionException(t);
        }
    }

	private void validateEncoding() {
		if (!configuration.isToXML() && Strings.isNullOrEmpty(configuration.getEncoding())) {
		    throw new AdapterExecutionException("Encoding must be informed.");
		}
	}  
    
    private String getStrippedText(PDDocument pdfDocument) throws IOException {
        PDFTextStripper stripper = createPdfStripper();
        // Position sorting orders text by where it sits on the page instead of by the order it
        // appears in the content stream.
        stripper.setSortByPosition( true );
        return stripper.getText(pdfDocument);
    }

    

	private PDFTextStripper createPdfStripper() throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        // PDFTextStripper page numbers are 1-based and inclusive; a setting of 0 or less leaves
        // the default, so start 2 with end 0 extracts page 2 through the last page.
        if (configuration.getStartPage() > 0) {
            stripper.setStartPage(configuration.getStartPage());
        }
        if (configuration.getEndPage() > 0) {
            stripper.setEndPage(configuration.getEndPage());
        }
        return stripper;
    }
    
    private PDDocument getPDDocumentAndCheckPassword(X4Document input) throws IOException {
        PDDocument pdfDocument;
        try {
            // The first attempt uses no password, so for a document that opens without one any
            // configured password is ignored.
            pdfDocument = PDFOperations.loadPDFDocument(input.getAsInputStream(), false);
        } catch (InvalidPasswordException ipe) {
            validatePassword();
            // A fresh stream is taken from the input for this second load, which uses the
            // configured password.
            pdfDocument = PDDocument.load(input.getAsInputStream(),
            		configuration.getPassword());
        }
        return pdfDocument;
    }

	private void validatePassword() {
		// A missing or empty password is rejected here, before any second load is tried.
		if (Strings.isNullOrEmpty(configuration.getPassword())) {
		    throw new AdapterExecutionException("PDF is encrypted, please provide password!");
		}
	}
}

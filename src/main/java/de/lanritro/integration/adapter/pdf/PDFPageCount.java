/*
 * Counts the pages of a PDF and returns the number as a one-element XML document. The whole input
 * content is read as the PDF bytes, with no PDF wrapper element, and it is always loaded in full
 * rather than partially. Any failure is rethrown as AdapterExecutionException.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * This adapter returns the number of pages of a PDF document.
 *
 */

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(//
	displayName = "PDF Page Counter", //
	category = "PDF Processing", //
	description = "Retrieves the number of pages of an input PDF document and outputs an XML document with the page number.",
	version = "2.0.0"
)
public class PDFPageCount implements Adapter{


	@AdapterOperation(name = "GetPageCount")
	public X4Document doGetPageCount(X4Document input) {
		try
		{
			try (PDDocument pdf = PDFOperations.loadPDFDocument(input.getAsInputStream(), false))
			{
				return countPagesAndOutputXml(pdf);
			}
		} catch (
		Exception t)
		{
			throw new AdapterExecutionException(t);
		}
	}

	private X4Document countPagesAndOutputXml(PDDocument pdf) {
		Document out = DocumentFactory.getInstance().createDocument();
		// A 12-page input yields a document whose Pages root element has the text 12.
		out.addElement("Pages").addText(String.valueOf(pdf.getNumberOfPages()));
		return X4DocumentFactory.createX4Document(out);
	}


	/**
	 * Returns no configuration instance because the page count does not need any configuration
	 */
	@Override
	public Object getConfigurationBean()
	{
		// No settings exist for this adapter, so loading cannot be switched to partial reads and
		// the output has a single format.
		return null;
	}

	/**
	 * Cleanup of the adapter after usage
	 */
	public void cleanup() throws AdapterException
	{
	}
}

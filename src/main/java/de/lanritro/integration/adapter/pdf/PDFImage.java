/*
 * Draws images from an XML request onto PDF pages. Each Image child of the root names a one-based
 * page. When a PDF child is present that document is loaded; otherwise a new one is created with
 * as many pages as the highest page requested. Each image is encoded losslessly and drawn on its
 * page over the existing content, and the saved document is returned, with the configuration's
 * toXML flag deciding the output form.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFImageConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dom4j.Element;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "PDF Image Adder",
		category = "PDF Processing",
		description = "Adds one or several images to a new PDF which is generated on the fly or to an "
				+ "already existing and unprotected PDF document. The adapter supports the following image formats: BMP, GIF, "
				+ "JPEG/JPG, PNG and TIFF. The images can be positioned, scaled and rotated on each PDF page. The image information "
				+ "is deposited in an adapter-specific input XML document. The adapter outputs a PDF document that is complemented by "
				+ "the specified graphics.",
		configurationBeanClass = PDFImageConfiguration.class,
		version = "2.0.0")
public class PDFImage extends AbstractPDFImage implements Adapter
{
	private final PDFImageConfiguration configuration;

	public PDFImage()
	{
		configuration = new PDFImageConfiguration();
	}

	@Override
	public PDFImageConfiguration getConfigurationBean()
	{
		return configuration;
	}

	public void cleanup() throws AdapterException
	{
		//No cleanup needed
	}

	@AdapterOperation(name = "AddImages")
	public X4Document doAddImages(final X4Document input)
	{
		try
		{
			final Element root = input.getAsDocument().getRootElement();
			// This list's order is the drawing order, so where images overlap the later ones cover
			// the earlier ones.
			final List<Element> imageNodes = DOM4jUtils.elements(root, "Image");
			final Element pdf = (Element) root.selectSingleNode("PDF");
			return getPdfWithImages(imageNodes, pdf);
		}
		catch (final Exception t)
		{
			throw new AdapterExecutionException(t);
		}
	}

	private X4Document getPdfWithImages(final List<Element> imageNodes, final Element pdf) throws IOException
	{
		try (PDDocument pdfDocument = getPDDocumentFromInputOrCreateEmpty(imageNodes, pdf);
			 ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			addImagesToPdf(pdfDocument, imageNodes);

			pdfDocument.save(out);
			return PDFOperations.outputOfPDF(out, configuration.isToXML());
		}
	}

	private PDDocument getPDDocumentFromInputOrCreateEmpty(final List<Element> imageNodes, final Element pdf) throws IOException
	{
		final PDDocument pdfDocument;
		// Without a PDF element the page count comes from the images: pages 1, 3 and 2 give a
		// three-page document, and an empty image list gives zero pages.
		if (pdf == null)
		{
			final int highestPageNumber = determineHighestPageNumber(imageNodes);
			pdfDocument = PDFOperations.createEmptyPDFDocumentWithPages(highestPageNumber);
		}
		else
		{
			pdfDocument = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdf), configuration.isReadPartially());
		}
		return pdfDocument;
	}

	/**
	 * Starts from 0, so an empty list returns 0; every element's page attribute is parsed, so a
	 * missing or non-numeric one already fails here.
	 */
	private int determineHighestPageNumber(final List<Element> imageNodes)
	{
		int maxPage = 0;
		for (final Element imageElement : imageNodes)
		{
			maxPage = Math.max(maxPage, getPageNumber(imageElement));
		}
		return maxPage;
	}

	private void addImagesToPdf(final PDDocument pdfDocument, final List<Element> imageNodes) throws IOException
	{
		for (final Element imageElement : imageNodes)
		{
			addImageToPdf(pdfDocument, imageElement);
		}
	}

	private void addImageToPdf(final PDDocument documentToTreat, final Element imageElement) throws IOException
	{
		BufferedImage image = PDFOperations.getImageFromXmlOrUrl(imageElement);

		// LosslessFactory stores the decoded pixels losslessly, so even JPEG input is re-encoded
		// rather than embedded as it was.
		final PDImageXObject img = LosslessFactory.createFromImage(documentToTreat, image);
		// Page numbers count from one, so page="2" selects index 1.
		final PDPage page = documentToTreat.getPage(getPageNumber(imageElement) - 1);
		// APPEND keeps the page's content and draws over it; the flags compress the new stream and
		// reset the graphics state first.
		try (PDPageContentStream contentStreamPage = new PDPageContentStream(documentToTreat, page, PDPageContentStream.AppendMode.APPEND, true, true))
		{
			// Unlike the barcode adapter, this passes true and the target page to drawImage.
			drawImage(contentStreamPage, img, imageElement, true, page);
		}
	}

	/**
	 * There is no default: a missing attribute passes null to parseInt, which throws
	 * NumberFormatException.
	 */
	private int getPageNumber(final Element imageElement)
	{
		return Integer.parseInt(imageElement.attributeValue("page"));
	}
}

/*
 * Stamps barcodes onto an existing PDF that arrives inside an XML request. The PDF child of the
 * root is loaded once. Each Barcode child then gets a barcode4j generator chosen by its type
 * attribute, is rendered to a bitmap from its text, and is drawn onto the page named by its page
 * attribute. The document is saved and wrapped as the result, with the configuration deciding
 * partial reading and the output form.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFBarcodeConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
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
import org.dom4j.Node;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "PDF Barcode Adder",
		category = "PDF Processing",
		description = "Creates barcodes and adds them to an already existing and unprotected PDF document. "
				+ "The barcode graphics can be positioned, scaled and rotated on each PDF page. The following barcode types are supported: "
				+ "Code 39, Code 128, Codabar, EAN 13, Code 25 \\u2013 Interleaved 2 of 5 and POSTNET. The barcode data is deposited in an "
				+ "adapter-specific input XML document. The adapter outputs a PDF document complemented by the specified barcodes.",
		configurationBeanClass = PDFBarcodeConfiguration.class,
		version = "2.0.0")
public class PDFBarcode extends AbstractPDFImage implements Adapter
{
	/**
	 * Created once per adapter instance and handed out by getConfigurationBean, so settings placed
	 * on it apply to every later doAddBarcodes call.
	 */
	private final PDFBarcodeConfiguration configuration;

	public PDFBarcode()
	{
		configuration = new PDFBarcodeConfiguration();
	}

	@Override
	public PDFBarcodeConfiguration getConfigurationBean()
	{
		return configuration;
	}

	public void cleanup() throws AdapterException
	{
		//No cleanup needed
	}

	/**
	 * Any failure, including an unknown barcode type or a bad page number, reaches the caller as
	 * an AdapterExecutionException wrapping the cause.
	 */
	@AdapterOperation(name = "Add Barcodes")
	public X4Document doAddBarcodes(final X4Document input)
	{
		try (ByteArrayOutputStream outputStreamDocument = new ByteArrayOutputStream())
		{
			final Element rootNode = input.getAsDocument().getRootElement();
			final Element pdfNode = (Element) rootNode.selectSingleNode("PDF");

			return addBarCodeToPdfDocument(outputStreamDocument, rootNode, pdfNode);
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	private X4Document addBarCodeToPdfDocument(final ByteArrayOutputStream outputStreamDocument, final Element rootNode, final Element pdfNode) throws IOException
	{
		try (PDDocument documentToTreat = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdfNode), configuration.isReadPartially()))
		{
			// Barcodes are drawn in document order, so where two overlap the later one covers the
			// earlier.
			final List<Node> nodes = rootNode.selectNodes("Barcode");
			for (final Node node : nodes)
			{
				final Element barcodeNode = (Element) node;
				final BarcodeGenerator barCodeInstance = createBarCodeGeneratorInstance(barcodeNode);
				pdfBarCodeGenerator(documentToTreat, barCodeInstance, barcodeNode);
			}

			// The document is closed when the try block ends, so it has to be saved here, after
			// every barcode is drawn.
			documentToTreat.save(outputStreamDocument);
			return PDFOperations.outputOfPDF(outputStreamDocument, configuration.isToXML());
		}
	}

	/**
	 * Matching ignores case, so "codabar" and "CODABAR" both pick the Codabar bean; each Barcode
	 * element gets a new bean with default settings.
	 */
	private BarcodeGenerator createBarCodeGeneratorInstance(final Element barcodeNode)
	{
		final String type = barcodeNode.attributeValue("type");

		BarcodeGenerator generator = null;

		if (type.equalsIgnoreCase("39"))
		{
			generator = new Code39Bean();
		}
		else if (type.equalsIgnoreCase("128"))
		{
			generator = new Code128Bean();
		}
		else if (type.equalsIgnoreCase("Codabar"))
		{
			generator = new CodabarBean();
		}
		else if (type.equalsIgnoreCase("EAN"))
		{
			generator = new EAN13Bean();
		}
		else if (type.equalsIgnoreCase("Inter25"))
		{
			generator = new Interleaved2Of5Bean();
		}
		else if (type.equalsIgnoreCase("Postnet"))
		{
			generator = new POSTNETBean();
		}

		// Reached for any type string not matched above.
		if (generator == null)
		{
			throw new IllegalArgumentException("Unsupported barcode type.");
		}

		return generator;
	}

	private void pdfBarCodeGenerator(final PDDocument documentToTreat, final BarcodeGenerator codeBean, final Element barcodeNode) throws IOException
	{
		final BufferedImage bufferImage = getBufferedBarcodeImage(codeBean, barcodeNode);

		final PDImageXObject imageObject = LosslessFactory.createFromImage(documentToTreat, bufferImage);
		// The page attribute counts from one while PDFBox indexes from zero, so page="1" selects
		// index 0.
		final PDPage page = documentToTreat.getPage(Integer.parseInt(barcodeNode.attributeValue("page")) - 1);

		// APPEND keeps the page's existing content and draws on top of it; the last two flags
		// compress the new stream and reset the graphics state, so earlier transformations on the
		// page do not shift the barcode.
		try (PDPageContentStream contentStreamPage = new PDPageContentStream(documentToTreat, page, PDPageContentStream.AppendMode.APPEND, true, true))
		{
			drawImage(contentStreamPage, imageObject, barcodeNode, false, null);
		}
	}

	private BufferedImage getBufferedBarcodeImage(final BarcodeGenerator codeBean, final Element barcodeNode) throws IOException
	{
		// 2540 dpi is 100 pixels per millimetre; image type 12 is BufferedImage.TYPE_BYTE_BINARY,
		// a one-bit black-and-white bitmap, with anti-aliasing off and no rotation.
		final BitmapCanvasProvider canvas = new BitmapCanvasProvider(2540, 12, false, 0);

		// The element's text content is the data encoded into the barcode.
		codeBean.generateBarcode(canvas, barcodeNode.getText());
		final BufferedImage bufferImage = canvas.getBufferedImage();

		// Ends drawing on the canvas once the bitmap has been taken from it.
		canvas.finish();

		return bufferImage;
	}
}

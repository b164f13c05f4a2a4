package de.lanritro.integration.adapter.pdf;

import com.Ostermiller.util.Base64;
import com.google.common.base.Strings;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Static helpers shared by the PDF adapters; the class cannot be instantiated.
 */
public class PDFOperations {

	public static final String IMAGE_ELEMENT = "Image";

	public static final String PDF_ELEMENT = "PDF";

	public static final String TIFF_ELEMENT = "TIFF";

	public static final String DATA_ELEMENT = "Data";

	public static final String OUTPUT_ELEMENT = "output";

	public static final String NAME_ELEMENT = "name";

	public static final String URL_ATTRIBUTE = "url";

	public static final String PAGE_ATTRIBUTE = "page";

	public static final String ORDER_ATTRIBUTE = "order";

	public static final String ENCODING_ATTRIBUTE = "encoding";

	public static final String ENCODING_BASE64 = "base64";

	public static final String MIMETYPE_ATTRIBUTE = "mimetype";

	public static final String PDF_MIMETYPE = "application/pdf";

	public static final String TEXT_PLAIN_MIMETYPE = "text/plain";

	public static final String TEXT_XML_MIMETYPE = "text/xml";

	private PDFOperations() {
	}

	/**
	 * Convert the float value in string format valid for pdf format to point
	 * (e.g "7.0cm" -> ((7.0 * 72) / 2.54) -> 198.4252) or to point format
	 * (714.0pt). <BR>
	 * To convert cm to pt  72 points = 1 inch = 2.54 cm <BR>
	 *  1 Pt = 0.0353cm == 1cm = 28.35Pt<BR>
	 *
	 * @param  value  the value in string format with the unit "cm" or "pt".
	 * @return    the value in points, or -1 if the value is null.
	 * @throws  IllegalArgumentException  in case of the suffix value is missed or not supported (other than cm or pt).
	 */
	public static float valueInPoints(String value) {
		// "7.0cm" gives 198.4252 and "714.0pt" gives 714.0. The suffix check ignores case, so
		// "7CM" is accepted too.
		float result;
		// no value given
		if (value == null) return -1;
		// return "pt" value;
		if (isInPoints(value)) {
			result = valueWithoutSuffix(value);
		}
		// return "cm" value;
		else if (isInCentimeters(value)) {
			float cm = valueWithoutSuffix(value);
			result = convertCmInPt(cm);
		}
		else {
			throw new IllegalArgumentException("The suffix \"cm\" or \"pt\" must be specified.");
		}
		return result;
	}

	/**
	 * Gets the float value without the suffix ("cm" or "pt").
	 *
	 * @param value the value with a two-character suffix.
	 * @return float value of string.
	 */
	public static float valueWithoutSuffix(String value) {
		// Strips exactly the last two characters, and the rest must parse as a float or
		// NumberFormatException is thrown: "12.5pt" gives 12.5.
		String str = value.substring(0, value.length() - 2);
		return Float.parseFloat(str);
	}

	/**
	 * Is this string in point.
	 * @param value the value with a unit suffix.
	 * @return true if the suffix is "pt".
	 */
	public static boolean isInPoints(String value) {
		// Requires at least two characters, since shorter strings throw
		// StringIndexOutOfBoundsException.
		int length = value.length();
		String pt = value.substring(length - 2, length);
		return pt.equalsIgnoreCase("pt");
	}

	/**
	 * Is this string in centimeters.
	 * @param value the value with a unit suffix.
	 * @return true if the suffix is "cm".
	 */
	public static boolean isInCentimeters(String value) {
		int length = value.length();
		String cm = value.substring(length - 2, length);
		return cm.equalsIgnoreCase("cm");
	}


	public static float convertCmInPt(float cm) {
		// There are 72 points and 2.54 cm per inch, so 7 cm gives 198.425 pt.
		return (cm * 72) / 2.54f;
	}

	/**
	 * Converts points in centimeter ( e.g Pt 198.43 = 7cm)
	 *
	 * @param pt points.
	 * @return centimeters
	 */
	public static float convertPtInCm(float pt) {
		// 198.43 pt gives about 7.0 cm.
		return (pt * 2.54f) / 72;
	}

	/**
	 * Gets an output stream that is PDF document and returns an X4Document that
	 * contains either the unchanged bytes or the PDF as base64 encoded XML.
	 *
	 * @param out the output stream.
	 * @param toXML whether we want as output a XML or PDF.
	 * @return the X4Document of PDF.
	 */
	public static X4Document outputOfPDF(OutputStream out, boolean toXML) {
		// out must be a ByteArrayOutputStream, otherwise this cast throws ClassCastException.
		byte[] content = ((ByteArrayOutputStream) out).toByteArray();
		if (toXML) {
			return X4DocumentFactory.createX4Document(createDom4jDoc(content));
		} else {
			// Raw PDF bytes carry no charset, hence null.
			return X4DocumentFactory.createX4Document(content, null, PDF_MIMETYPE);
		}
	}

	public static BufferedImage getImageFromXmlOrUrl(Element imageElement) throws IOException {
		String urlString = imageElement.attributeValue(URL_ATTRIBUTE);
		String encodingAttribute = imageElement.attributeValue(ENCODING_ATTRIBUTE);
		// A url attribute wins over inline content, and inline data needs encoding "base64" in any
		// case. ImageIO.read returns null for an unrecognized image format rather than throwing.
		if (!Strings.isNullOrEmpty(urlString)) {
			URL imageUrl = new URL(urlString);
			return ImageIO.read(imageUrl);
		} else if (ENCODING_BASE64.equalsIgnoreCase(encodingAttribute)) {
			String content = imageElement.getTextTrim();
			return ImageIO.read(new ByteArrayInputStream(Base64.decodeToBytes(content)));
		} else {
			throw new IllegalArgumentException("Expects attribute url or encoding=base64." + encodingAttribute);
		}
	}

	/**
	 * Pages use the PDFBox default size (US Letter), and a count of zero or less yields a document
	 * without pages. The caller must close the document.
	 */
	public static PDDocument createEmptyPDFDocumentWithPages(int pageCount) {
		PDDocument pdfDocument = new PDDocument();
		for (int i = 0; i < pageCount; i++)
		{
			PDPage pdPage = new PDPage();
			pdfDocument.addPage(pdPage);
		}
		return pdfDocument;
	}

	/**
	 * Creates a dom4j document that contains the PDF as base64 encoded text.
	 * @param content the PDF bytes.
	 * @return the dom4j document.
	 */
	private static Document createDom4jDoc(byte[] content) {
		final Document document = DocumentHelper.createDocument();
		final Element root = document.addElement(PDFOperations.PDF_ELEMENT);
		root.addAttribute(ENCODING_ATTRIBUTE, ENCODING_BASE64);
		// Produces line-broken base64, which getInputStreamDocument reads back as the element's
		// trimmed text.
		final String text = Base64.encodeToString(content, true);
		root.addText(text);
		return document;
	}

	public static InputStream getInputStreamDocument(Element pdfNode) throws IOException {
		String urlString = pdfNode.attributeValue(URL_ATTRIBUTE);
		String base64 = pdfNode.attributeValue(ENCODING_ATTRIBUTE);
		// The url attribute takes precedence; otherwise any non-empty encoding attribute causes
		// the element text to be decoded as base64.
		if (!Strings.isNullOrEmpty(urlString))
		{
			return new URL(urlString).openStream();
		}
		else if (!Strings.isNullOrEmpty(base64))
		{
			return new ByteArrayInputStream(Base64.decodeToBytes(pdfNode.getTextTrim()));
		}
		else
		{
			throw new IllegalArgumentException("Expects attribute url or encoding.");
		}
	}

	/**
	 * Both branches close io, and the returned document stays open and is owned by the caller.
	 * Partial reading goes through a RandomAccessBufferedFileInputStream instead of handing the
	 * stream to PDDocument.load directly.
	 */
	public static PDDocument loadPDFDocument(InputStream io, boolean isReadPartially) throws IOException {
		PDDocument pdDocument;
		if (isReadPartially)
		{
			try (RandomAccessBufferedFileInputStream randomBuffer = new RandomAccessBufferedFileInputStream(io)) {
				pdDocument = PDDocument.load(randomBuffer);
			}
		}
		else
		{
			try (InputStream input = io) {
				pdDocument = PDDocument.load(input);
			}
		}
		return pdDocument;
	}

	/**
	 * Gets a scaled dimension object where the width and the height were changed no bigger than the maximal width and
	 * the maximal height. Attention: The aspect ratio is preserved when calculating the scaled dimension !
	 *
	 * @param imgSize the image dimension object that contains the width and the height of an image
	 * @param boundary the maximal acceptable or required width and height
	 * @param isScale a boolean to determine if the maximal width and the maximal height must be taken into account or not.
	 * @return the scaled dimension object after having the adjusted width and height.
	 */
	public static Dimension getScaledDimension(Dimension imgSize, Dimension boundary, boolean isScale) {

		// With isScale false the size is returned unchanged, and integer division truncates. For
		// example, 800x600 within 400x400 gives 400x300, while 600x800 first becomes 400x533 and
		// then 300x400.
		int originalWidth = imgSize.width;
		int originalHeight = imgSize.height;
		int boundWidth = boundary.width;
		int boundHeight = boundary.height;
		int newWidth = originalWidth;
		int newHeight = originalHeight;
		if (isScale) {
			// first check if we need to scale width
			if (originalWidth > boundWidth) {
				newWidth = boundWidth;
				newHeight = (newWidth * originalHeight) / originalWidth;
			}

			// then check if we need to scale even with
			// the new height
			if (newHeight > boundHeight) {
				newHeight = boundHeight;
				newWidth = (newHeight * originalWidth) / originalHeight;
			}
		}
		return new Dimension(newWidth, newHeight);
	}

}

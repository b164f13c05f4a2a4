/*
 * Turns the PDF bytes of an input document into a TIFF image with one page per PDF page, and
 * returns it as an image/tiff document. doTransformation validates the configuration, then picks
 * one of two pipelines by the configured compression code. Code 2 (JPEG) renders pages with PDFBox
 * and writes them as a sequence through an ImageIO TIFF writer. Every other code renders with the
 * PDFFile/PDFPage renderer and encodes through JAI, adding resolution tags. Both pipelines fill
 * the same in-memory stream, whose bytes become the result, and any exception inside the try is
 * rethrown as AdapterExecutionException.
 */
package de.lanritro.integration.adapter.pdf2tiff;

import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFToTiffConfiguration;
import de.lanritro.integration.adapter.tiff.ConfigurationBean;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.RenderedOp;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(description = "Converts a PDF document into a TIFF graphic (Tagged Image File Format) and outputs the graphic as binary data stream. Multipage PDF documents are converted to a multipage TIFF graphic (Multipage TIFF).", configurationBeanClass = PDFToTiffConfiguration.class, version = "2.0.0", displayName = "PDF to TIFF Converter", category = "PDF Processing")
@ConverterIcon
public class PDFToTiffAdapter implements Adapter {
	/**
	 * Used by getDPIResolution to turn a per-centimetre resolution into dots per inch.
	 */
	private static final float CM_PER_INCH = 2.54F;
	/**
	 * Resolution unit code for centimetres, matching the value 3 in the resUnit choices; compared
	 * against config.getResUnit(), which holds the code as a char.
	 */
	private static final char CENTIMETERS_RES_UNIT = 3;

	private static final String TIFF_IMAGE_FORMAT = "TIFF";
	private static final String PACKBITS_COMPRESSION = "PackBits";
	private static final String NONE_COMPRESSION = "JPEG None";
	private static final String DEFLATE_COMPRESSION = "Deflate";
	private static final String JPEG_COMPRESSION = "JPEG";

	/**
	 * One configuration instance per adapter; every conversion reads its current values, so
	 * changes apply to the next call.
	 */
	private final PDFToTiffConfiguration config = new PDFToTiffConfiguration();

	public void cleanup() throws AdapterException {

	}

	@Override
	public PDFToTiffConfiguration getConfigurationBean() {
		return config;
	}

	@AdapterOperation(name = "Transformation")
	public X4Document doTransformation(X4Document input) {
		// Runs before the try, so an out-of-range quality or deflate level reaches the caller with
		// its own message rather than the prefixed one below.
		validateParameters();
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// Only code "2" leads to the PDFBox/ImageIO path; codes 1, 3, 4 and unknown numbers
			// take the JAI path. A null or non-numeric code makes parseInt throw here, and the
			// catch turns that into an AdapterExecutionException.
			if (JPEG_COMPRESSION.equals(decodeCompressionTypeFromAdapterParameter())) {
				convertPDFToTiffWithJPEGCompression(input, outputStream);
			} else {
				convertPDFToTiffWithoutJPEGCompression(input, outputStream);
			}
			return X4DocumentFactory.createX4Document(outputStream.toByteArray(), null, "image/tiff");
		} catch (Exception e) {
			throw new AdapterExecutionException("Some Problems during transformation:" + e.getMessage(), e);
		}
	}

	/**
	 * Quality is checked whatever the compression, but the deflate level only when the code is
	 * exactly the string "1", so with any other code the level 0 passes.
	 */
	private void validateParameters() {
		if (config.getQuality() > 100 || config.getQuality() < 0) {
			throw new AdapterExecutionException("Quality must be a value between 0 and 100.");
		}
		if (ConfigurationBean.DEFLATE.equals(config.getCompression()) && (config.getDeflateLvl() > 9 || config.getDeflateLvl() < 1)) {
			throw new AdapterExecutionException("Deflate Level must be a value between 1 and 9.");
		}

	}

	/**
	 * Renders each page at its bounding-box size in points with fractions truncated, so a 595.3 x
	 * 841.9 box gives a 595 x 841 image. The first page goes through createTiff, which also stores
	 * the compression in encodeParam and yields the primary image. Later pages are collected as
	 * extra images that the encoder writes after it.
	 */
	private void convertPDFToTiffWithoutJPEGCompression(X4Document input, ByteArrayOutputStream outputStream) throws IOException {
		TIFFEncodeParam encodeParam = new TIFFEncodeParam();
		List<RenderedOp> list = new ArrayList<>();
		Optional<RenderedImage> multiTiff = Optional.empty();
		int compression = TIFFEncodeParam.COMPRESSION_NONE;
		PDFFile pdffile = new PDFFile(ByteBuffer.wrap(input.getAsByteArray()));
		boolean first = true;

		// Without a mapped code the output stays uncompressed; getCompressionAsInt returns null
		// for null, unknown or non-numeric codes.
		if (config.getCompressionAsInt() != null) {
			compression = config.getCompressionAsInt();
		}
		// PDFFile pages are numbered from 1. A document with no pages leaves multiTiff empty, and
		// setTiffMetadataInfo then throws.
		for (int i = 1; i <= pdffile.getNumPages(); i++) {
			PDFPage page = pdffile.getPage(i);
			Rectangle rectangle = new Rectangle(0, 0, (int) page.getBBox().getWidth(), (int) page.getBBox().getHeight());
			// generate the image
			Image image = page.getImage(rectangle.width, rectangle.height,
					// width & height
					rectangle,// clip rect
					null, // null for the ImageObserver
					true,// fill background with white
					true // block until drawing is done
			);
			// Copies the rendered page into a TYPE_INT_RGB image of the same size, which is the
			// form wrapped for JAI below.
			BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics graphicsFromBufferedImage = bufferedImage.createGraphics();
			graphicsFromBufferedImage.drawImage(image, 0, 0, null);
			graphicsFromBufferedImage.dispose();
			RenderedOp renderedOpImage = JAI.create("awtimage", bufferedImage);
			// Only the first page configures encodeParam and becomes the encoded image; all others
			// travel in the list.
			if (first) {
				multiTiff = createTiff(renderedOpImage, encodeParam, compression);
			} else {
				list.add(renderedOpImage);
			}
			first = false;
		}
		setTiffMetadataInfo(encodeParam, list, multiTiff, outputStream);
	}

	/**
	 * Must run after every page is collected: the list's iterator is taken here, and the encoder
	 * reads the extra pages from it while encoding multiTiff into outputStream.
	 */
	private void setTiffMetadataInfo(TIFFEncodeParam encodeParam, List<RenderedOp> list, Optional<RenderedImage> multiTiff, ByteArrayOutputStream outputStream) {
		encodeParam.setExtraImages(list.iterator());

		// TIFF tags 282 (XResolution), 283 (YResolution), 296 (ResolutionUnit)
		TIFFField fieldXRes = new TIFFField(282, TIFFField.TIFF_RATIONAL, 1,
				new long[][]{{config.getResX(), 1}});
		// Each resolution is a rational with denominator 1, so resX 300 is written as 300/1.
		TIFFField fieldYRes = new TIFFField(283, TIFFField.TIFF_RATIONAL, 1,
				new long[][]{{config.getResY(), 1}});
		// The resUnit char goes in directly as the SHORT value, so the setting 3 writes
		// ResolutionUnit 3.
		TIFFField fieldResUnit = new TIFFField(296, TIFFField.TIFF_SHORT, 1,
				new char[]{config.getResUnit()});
		encodeParam.setExtraFields(new TIFFField[]{fieldXRes, fieldYRes, fieldResUnit});

		// Empty only when no page was rendered.
		if (multiTiff.isPresent()) {
			JAI.create("encode", multiTiff.get(), outputStream, TIFF_IMAGE_FORMAT, encodeParam);
		} else {
			throw new AdapterExecutionException("Problems when setting metadata.");
		}
	}

	/**
	 * Sets the compression, and for deflate the level, on the shared encodeParam that the later
	 * encode call applies to every page. It returns the first page passed through a JAI scale
	 * operation that uses the parameter block's default values.
	 */
	private Optional<RenderedImage> createTiff(RenderedOp input, TIFFEncodeParam encodeParam, int compression) {
		ParameterBlockJAI parablock = new ParameterBlockJAI("scale");
		try {
			parablock.addSource(input);

			encodeParam.setCompression(compression);

			if (compression == TIFFEncodeParam.COMPRESSION_DEFLATE && config.getDeflateLvl() >= 0 && config.getDeflateLvl() <= 9) {
				encodeParam.setDeflateLevel(config.getDeflateLvl());
			}
			if (compression == TIFFEncodeParam.COMPRESSION_JPEG_TTN2) {
				JPEGEncodeParam encp = new JPEGEncodeParam();
				encp.setQuality(config.getQuality());
				encodeParam.setJPEGEncodeParam(encp);
			}
			return Optional.of(JAI.create("scale", parablock));
		} catch (Exception e) {
			// Any failure while building the operation is wrapped without an extra message.
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Maps the numeric code string to a compression name; numbers outside 1 to 4 give null. Only
	 * the JPEG result is handed to an ImageIO writer, in convertPDFToTiffWithJPEGCompression.
	 */
	private String decodeCompressionTypeFromAdapterParameter() {
		String result = null;
		Integer compressionType = Integer.parseInt(config.getCompression());
		switch (compressionType) {
			case 1:
				result = DEFLATE_COMPRESSION;
				break;
			case 2:
				result = JPEG_COMPRESSION;
				break;
			case 3:
				result = NONE_COMPRESSION;
				break;
			case 4:
				result = PACKBITS_COMPRESSION;
				break;
			default:
		}
		return result;
	}

	/**
	 * Renders every page with PDFBox at a DPI derived from the resolution settings and appends
	 * each page as one image of a JPEG-compressed TIFF sequence. The writer targets its own
	 * in-memory ImageOutputStream, whose bytes are copied into outputStream after
	 * endWriteSequence.
	 */
	private void convertPDFToTiffWithJPEGCompression(X4Document input, ByteArrayOutputStream outputStream) throws IOException {
		float dpiResolution = getDPIResolution();
		try (PDDocument pdfDocument = PDDocument.load(input.getAsInputStream())) {
			// Takes the first registered TIFF writer; if none is registered, next() throws
			// NoSuchElementException, which doTransformation wraps.
			ImageWriter imageWriter = ImageIO.getImageWritersByFormatName(TIFF_IMAGE_FORMAT).next();
			try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(new ByteArrayOutputStream())) {

				PDFRenderer pdfRenderer = new PDFRenderer(pdfDocument);
				int pageCount = pdfDocument.getNumberOfPages();

				// Output File
				imageWriter.setOutput(imageOutputStream);

				ImageWriteParam imageWriterParam = imageWriter.getDefaultWriteParam();
				imageWriterParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// On this path the decoded name is always JPEG, because doTransformation comes
				// here only for code 2.
				imageWriterParam.setCompressionType(decodeCompressionTypeFromAdapterParameter());
				// Quality is scaled from 0 to 100 down to 0.0 to 1.0, so 75 gives 0.75.
				imageWriterParam.setCompressionQuality(config.getQuality() / 100f);
				// A sequence must be prepared before writeToSequence and closed with
				// endWriteSequence; null means no stream-level metadata.
				imageWriter.prepareWriteSequence(null);
				for (int page = 0; page < pageCount; page++) {

					// PDFBox pages are numbered from 0.
					BufferedImage image = pdfRenderer.renderImageWithDPI(page, dpiResolution, ImageType.RGB);
					IIOMetadata metadata = imageWriter.getDefaultImageMetadata(new ImageTypeSpecifier(image), imageWriterParam);

					if (imageWriter.canWriteSequence()) {
						imageWriter.writeToSequence(new IIOImage(image, null, metadata), imageWriterParam);
					}
				}
				imageWriter.endWriteSequence();
				// Copied inside the try, before try-with-resources closes imageOutputStream,
				// because the bytes are read back from that stream.
				getOutputAsByteArrayStreamFromImageStream(imageOutputStream, outputStream);
			} finally {
				// Releases the writer whether or not writing succeeded.
				imageWriter.dispose();
			}
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}

	}

	/**
	 * Rewinds to the start and reads the stream's whole reported length in one read into a single
	 * array.
	 */
	private void getOutputAsByteArrayStreamFromImageStream(ImageOutputStream imageOutputStream, ByteArrayOutputStream outputStream) throws IOException {
		imageOutputStream.seek(0);
		byte[] byteArray = new byte[(int) imageOutputStream.length()];
		imageOutputStream.readFully(byteArray);
		outputStream.write(byteArray);
	}

	/**
	 * Converts resX to dots per inch for rendering: with resUnit 3 (centimetres), resX 100 gives
	 * 254 DPI. For any other unit, resX is used unchanged. resY plays no part in the rendering.
	 */
	private float getDPIResolution() {
		if (CENTIMETERS_RES_UNIT == config.getResUnit()) {
			return config.getResX() * CM_PER_INCH;
		} else {
			return config.getResX();
		}

	}
}

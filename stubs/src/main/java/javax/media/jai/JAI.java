/*
 * Stand-in for JAI 1.1 (javax.media.jai, not to be had here): the operations the adapters name,
 * done with java.awt.image and the JDK's TIFF plug-in (javax.imageio, Java 9+).
 */
package javax.media.jai;

import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.operator.TIFFDescriptor;

public final class JAI {

	/** The native metadata format of the JDK's TIFF plug-in, which tells it from others. */
	private static final String JDK_TIFF_METADATA = "javax_imageio_tiff_image_1.0";

	private JAI() {
	}

	/**
	 * "awtimage": the AWT image as a RenderedOp.
	 */
	public static RenderedOp create(String operationName, Object image) {
		if (!"awtimage".equals(operationName)) {
			throw new IllegalArgumentException("Operation " + operationName + " is not in this stand-in");
		}
		// Takes only a BufferedImage; JAI's awtimage takes any java.awt.Image.
		return new RenderedOp((BufferedImage) image, null);
	}

	/**
	 * "scale": the callers give only a source, so the scale factors stay 1 and the source comes
	 * back at its size. "tiff": decodes a page, see {@link TIFFDescriptor}.
	 */
	public static RenderedOp create(String operationName, ParameterBlock parameters) {
		switch (operationName) {
			case "scale":
				// Gives back the source itself and needs it to be a RenderedOp; JAI builds a new
				// RenderedOp from any RenderedImage source.
				return (RenderedOp) parameters.getSource(0);
			case "tiff":
				return TIFFDescriptor.create((SeekableStream) parameters.getObjectParameter(0),
						(TIFFDecodeParam) parameters.getObjectParameter(1), 0, null);
			default:
				throw new IllegalArgumentException("Operation " + operationName + " is not in this stand-in");
		}
	}

	/**
	 * "encode": writes the image, then the param's extra images, as one multipage TIFF to the
	 * stream, with the param's compression and its extra fields in every page's directory.
	 *
	 * @return null, the callers read the stream
	 */
	public static RenderedOp create(String operationName, Object image, Object stream, Object format, Object param) {
		if (!"encode".equals(operationName) || !"TIFF".equalsIgnoreCase((String) format)) {
			throw new IllegalArgumentException("Operation " + operationName + " " + format + " is not in this stand-in");
		}
		TIFFEncodeParam encodeParam = (TIFFEncodeParam) param;
		ImageWriter writer = jdkTiffWriter();
		try (ImageOutputStream output = ImageIO.createImageOutputStream((OutputStream) stream)) {
			writer.setOutput(output);
			ImageWriteParam writeParam = writeParam(writer, encodeParam);
			writer.prepareWriteSequence(null);
			writePage(writer, (RenderedImage) image, writeParam, encodeParam.getExtraFields());
			for (Iterator<?> pages = encodeParam.getExtraImages(); pages.hasNext();) {
				writePage(writer, (RenderedImage) pages.next(), writeParam, encodeParam.getExtraFields());
			}
			writer.endWriteSequence();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			writer.dispose();
		}
		// JAI gives back the RenderedOp of the encode operation; this stub gives null.
		return null;
	}

	private static ImageWriter jdkTiffWriter() {
		for (Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("tiff"); writers.hasNext();) {
			ImageWriter writer = writers.next();
			if (JDK_TIFF_METADATA.equals(writer.getOriginatingProvider().getNativeImageMetadataFormatName())) {
				return writer;
			}
		}
		throw new IllegalStateException("The JDK's TIFF writer is missing");
	}

	private static ImageWriteParam writeParam(ImageWriter writer, TIFFEncodeParam encodeParam) {
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		switch (encodeParam.getCompression()) {
			case TIFFEncodeParam.COMPRESSION_NONE:
				writeParam.setCompressionMode(ImageWriteParam.MODE_DISABLED);
				break;
			case TIFFEncodeParam.COMPRESSION_PACKBITS:
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionType("PackBits");
				break;
			case TIFFEncodeParam.COMPRESSION_DEFLATE:
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionType("Deflate");
				if (encodeParam.getDeflateLevel() >= 1) {
					// the JDK's writer takes the level as 1 + 8 * quality
					writeParam.setCompressionQuality((encodeParam.getDeflateLevel() - 1) / 8f);
				}
				break;
			case TIFFEncodeParam.COMPRESSION_JPEG_TTN2:
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				writeParam.setCompressionType("JPEG");
				writeParam.setCompressionQuality(encodeParam.getJPEGEncodeParam().getQuality());
				break;
			default:
				throw new IllegalArgumentException("TIFF compression " + encodeParam.getCompression() + " is not in this stand-in");
		}
		return writeParam;
	}

	private static void writePage(ImageWriter writer, RenderedImage image, ImageWriteParam writeParam, TIFFField[] extraFields) throws IOException {
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writeParam);
		TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
		for (TIFFField field : extraFields) {
			TIFFTag tag = BaselineTIFFTagSet.getInstance().getTag(field.getTag());
			if (tag == null) {
				tag = new TIFFTag(String.valueOf(field.getTag()), field.getTag(), 1 << field.getType());
			}
			directory.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, field.getType(), field.getCount(), field.getData()));
		}
		writer.writeToSequence(new IIOImage(image, null, directory.getAsMetadata()), writeParam);
	}
}

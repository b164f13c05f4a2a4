/*
 * Builds one multipage TIFF from images listed in an XML input document and returns it as an
 * image/tiff document. doCreateMultiTiff reads each image element's url and loads the picture with
 * ImageIO. It writes two pages per image, a scaled copy and then the original, through one ImageIO
 * TIFF writer sequence whose compression comes from getTiffWriteParam and setCompressor. Errors
 * are not thrown: they are logged, flagged on the Status given to init, and returned as a
 * plain-text document, so init must run before a conversion can report failure.
 */
package de.lanritro.integration.adapter.tiff;

import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFImageWriteParam;
import com.github.jaiimageio.plugins.tiff.TIFFTagSet;
import com.github.jaiimageio.impl.plugins.tiff.TIFFDeflateCompressor;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageMetadata;
import com.github.jaiimageio.impl.plugins.tiff.TIFFJPEGCompressor;
import com.github.jaiimageio.impl.plugins.tiff.TIFFNullCompressor;
import com.github.jaiimageio.impl.plugins.tiff.TIFFPackBitsCompressor;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(description = "Creates a multipage TIFF document (Tagged Image File Format) from the following image formats: BMP, GIF, FlashPix, JPEG, PNG, PNM, TIFF and WBPM. The image files are provided in an adapter-specific input XML document. The adapter outputs a multipage TIFF graphic as binary data stream with a maximum size of 4 GB.", configurationBeanClass = ConfigurationBean.class, version = "1.0.0", displayName = "Multipage TIFF Creator", category = "File Processing")
@ConverterIcon
public class Img2Tiff implements Adapter {

	/**
	 * Set only by init and used only on the error path.
	 */
	private Status status;

	private final ConfigurationBean config = new ConfigurationBean();

	private static final Logger LOGGER = LoggerFactory.getLogger(Img2Tiff.class);

	public void cleanup() throws AdapterException {
	}

	@Override
	public Object getConfigurationBean() {
		return config;
	}

	/**
	 * Keeps the status for flagging errors; actionId is not stored.
	 */
	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}

	@AdapterOperation(name = "CreateMultiTiff")
	public X4Document doCreateMultiTiff(X4Document input) {
		try {
			Element root = input.getAsDocument().getRootElement();

			// Only direct children named image are used, in document order, which becomes the page
			// order; an input without them yields no pages.
			List<Element> imgNodes = root.elements("image");

			Iterator<Element> iter = imgNodes.iterator();
			Element img = null;
			URL url = null;

			// Takes the first registered TIFF writer; if none exists, next() throws and the catch
			// below returns the error document.
			ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();

			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			try (ImageOutputStream output = ImageIO.createImageOutputStream(baOut)) {

				writer.setOutput(output);
				// The output must be set before prepareWriteSequence.
				writer.prepareWriteSequence(null);

				// Built once and shared by every page, so all pages get the same compression and
				// metadata.
				TIFFImageWriteParam params = getTiffWriteParam();
				TIFFImageMetadata metaData = getTiffMetaData();

				while (iter.hasNext()) {
					img = iter.next();

					// Each image element needs a url attribute; a missing one makes the URL
					// constructor throw, which ends in the error document.
					url = new URL(img.attributeValue("url"));

					SeekableStream ss;
					// file URLs are opened by path as random-access files. Other protocols go
					// through openStream, wrapped so the data read is cached and can be sought
					// back.
					if ("file".equals(url.getProtocol())) {
						ss = new FileSeekableStream(new RandomAccessFile(url.getPath(), "r"));
					} else {
						ss = SeekableStream.wrapInputStream(url.openStream(), true);
					}

					BufferedImage image;
					// The stream is closed after reading, whether or not the read succeeds.
					try (ss) {
						// ImageIO.read returns null when no reader accepts the data, and the
						// getWidth call below then throws, leading to the error document.
						image = ImageIO.read(ss);
					}
					int originalWidth = image.getWidth(null);
					int originalHeight = image.getHeight(null);
					float scalefactor = 1f;
					// thumbnail_scale is optional and defaults to 1, which makes the first page a
					// same-size copy; scale 0.25 on 800 x 600 gives 200 x 150. Unparsable text
					// throws NumberFormatException, and a size truncated to 0 makes the
					// BufferedImage constructor throw.
					if (img.attributeValue("thumbnail_scale") != null) {
						scalefactor = Float.valueOf(img.attributeValue("thumbnail_scale"));
					}
					int thumbWidth = (int) (originalWidth * scalefactor);
					int thumbHeight = (int) (originalHeight * scalefactor);

					// BufferedImage's constructor rejects TYPE_CUSTOM, so such images get an RGB
					// copy; every other type is kept from the source.
					BufferedImage thumb = new BufferedImage(thumbWidth, thumbHeight, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType());
					Graphics thumbGraphics = thumb.getGraphics();
					// Scales the whole source rectangle into the whole thumbnail rectangle.
					thumbGraphics.drawImage(image, 0, 0, thumbWidth, thumbHeight, 0, 0, originalWidth, originalHeight, null);
					thumbGraphics.dispose();

					// Each source image adds two pages in this order: scaled copy, then original,
					// both with the shared metadata and parameters.
					writer.writeToSequence(new IIOImage(thumb, null, metaData), params);
					writer.writeToSequence(new IIOImage(image, null, metaData), params);
				}
				writer.endWriteSequence();
			} finally {
				writer.dispose();
			}
			// Read only after the try block has closed the image output stream, so its buffered
			// bytes have reached baOut.
			return X4DocumentFactory.createX4Document(baOut.toByteArray(), null, "image/tiff");
		} catch (Exception exception) {
			// Instead of rethrowing, the exception text becomes the result; callers can tell it
			// from a TIFF by the status flag or the text/plain type.
			LOGGER.error(exception.getMessage(), exception);
			status.setError();
			return X4DocumentFactory.createX4Document(exception.toString(), "UTF-8", "text/plain");
		}
	}

	/**
	 * MODE_EXPLICIT makes the writer use the type, compressor and quality set here. A null
	 * compression code makes setCompressor's switch throw a NullPointerException.
	 */
	private TIFFImageWriteParam getTiffWriteParam() {
		TIFFImageWriteParam params = new TIFFImageWriteParam(Locale.getDefault());
		params.setCompressionMode(TIFFImageWriteParam.MODE_EXPLICIT);

		setCompressor(this.config.getCompression(), params);

		if (this.config.getCompression().equals(ConfigurationBean.DEFLATE)) {
			int level = this.config.getDeflateLvl();
			// Maps level 1 to 9 linearly onto 0.0 to 1.0: level 1 gives 0.0, 5 gives 0.5 and 9
			// gives 1.0.
			float compressionQuality = (level - 1) / 8f;
			params.setCompressionQuality(compressionQuality);
			// made again now that the quality is set: the Deflate compressor takes its level, 1 + 8 * quality, when it is made
			setCompressor(this.config.getCompression(), params);
		} else {
			// Fixed at 1.0 for every compression other than Deflate.
			params.setCompressionQuality(1.0F);
		}
		return params;
	}

	/**
	 * Metadata that knows only the baseline tag set, created once per conversion and attached to
	 * every page.
	 */
	private TIFFImageMetadata getTiffMetaData() {
		TIFFTagSet tagSet = BaselineTIFFTagSet.getInstance();
		return new TIFFImageMetadata(Arrays.asList(tagSet));
	}

	/**
	 * Sets both the compression type name and an explicit compressor instance. Code "3" (None) and
	 * any unlisted code fall into the default branch, which sets the type name LZW together with a
	 * TIFFNullCompressor.
	 */
	private void setCompressor(String input, TIFFImageWriteParam parameter) {
		switch (input) {
			case ConfigurationBean.DEFLATE:
				parameter.setCompressionType("Deflate");
				parameter.setTIFFCompressor(new TIFFDeflateCompressor(parameter, 1));
				break;
			case ConfigurationBean.PACKBITS:
				parameter.setCompressionType("PackBits");
				parameter.setTIFFCompressor(new TIFFPackBitsCompressor());
				break;
			case ConfigurationBean.JPEG:
				parameter.setCompressionType("JPEG");
				parameter.setTIFFCompressor(new TIFFJPEGCompressor(parameter));
				break;
			default:
				parameter.setCompressionType("LZW");
				parameter.setTIFFCompressor(new TIFFNullCompressor());
				break;
		}
	}
}

/*
 * Stand-in for JAI 1.1 (javax.media.jai.operator, not to be had here): the "tiff" operation,
 * which decodes one page of a TIFF stream with the JDK's TIFF plug-in.
 */
package javax.media.jai.operator;

import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.RenderingHints;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.RenderedOp;

public final class TIFFDescriptor {

	private TIFFDescriptor() {
	}

	/**
	 * Decodes the page at the param's IFD offset, or the given page when no offset is set. The
	 * property "tiff_directory" holds the page's TIFFDirectory.
	 */
	public static RenderedOp create(SeekableStream stream, TIFFDecodeParam param, Integer page, RenderingHints hints) {
		try {
			List<Long> offsets = TIFFDirectory.getIFDOffsets(stream);
			long offset = param != null && param.getIFDOffset() != null ? param.getIFDOffset() : offsets.get(page);
			int index = offsets.indexOf(offset);
			// Unlike JAI, which decodes a directory at any offset, this stub needs it in the main
			// IFD chain.
			if (index < 0) {
				throw new IOException("No TIFF directory in the chain at offset " + offset);
			}
			Hashtable<String, Object> properties = new Hashtable<>();
			properties.put("tiff_directory", new TIFFDirectory(stream, offset));
			stream.seek(0);
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			try (ImageInputStream input = ImageIO.createImageInputStream(stream)) {
				reader.setInput(input);
				return new RenderedOp(reader.read(index), properties);
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

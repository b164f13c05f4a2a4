/*
 * Stand-in for the integration server SDK (not to be had here): creates X4Documents.
 */
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

public final class X4DocumentFactory {

	private X4DocumentFactory() {
	}

	public static X4Document createX4Document(Document document) {
		return new X4Document(null, document, null, "text/xml");
	}

	public static X4Document createX4Document(Document document, String encoding, String mimetype) {
		return new X4Document(null, document, encoding, mimetype);
	}

	public static X4Document createX4Document(byte[] content, String encoding, String mimetype) {
		return new X4Document(content, null, encoding, mimetype);
	}

	/**
	 * The text is held as bytes in the given encoding (UTF-8 when none is given).
	 */
	public static X4Document createX4Document(String text, String encoding, String mimetype) {
		Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
		return new X4Document(text.getBytes(charset), null, encoding, mimetype);
	}
}

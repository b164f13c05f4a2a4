/*
 * Stand-in for the integration server SDK (not to be had here): the document an adapter
 * operation takes and gives back, held as bytes or as a dom4j document.
 */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class X4Document implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] content;

	private final Document document;

	private final String encoding;

	private final String mimetype;

	X4Document(byte[] content, Document document, String encoding, String mimetype) {
		this.content = content;
		this.document = document;
		this.encoding = encoding;
		this.mimetype = mimetype;
	}

	/**
	 * @return the dom4j document, parsed from the bytes when the document was made from bytes.
	 * @throws DocumentException when the bytes are no XML.
	 */
	public Document getAsDocument() throws DocumentException {
		return document != null ? document : new SAXReader().read(new ByteArrayInputStream(content));
	}

	public InputStream getAsInputStream() {
		return new ByteArrayInputStream(getAsByteArray());
	}

	/**
	 * @return the bytes, or the document written in its encoding (UTF-8 when none is given).
	 */
	public byte[] getAsByteArray() {
		if (document == null) {
			return content;
		}
		OutputFormat format = new OutputFormat();
		format.setEncoding(encoding != null ? encoding : StandardCharsets.UTF_8.name());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new XMLWriter(out, format).write(document);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public String getMimetype() {
		return mimetype;
	}
}

/*
 * Reads and writes the document-information entries of a PDF that arrives inside an XML request.
 * Both operations take the PDF from the request root's PDF child, either through its url attribute
 * or as base64 text. They load it with the partial-read setting from the shared configuration.
 * SetMetadata copies each child of the request's Metadata element into the information dictionary,
 * saves the PDF to memory and returns it as raw bytes or as base64 XML. GetMetadata returns the
 * entries as an XML Metadata element or as a brace-wrapped text list, and both operations rethrow
 * any failure as AdapterExecutionException.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFMetadataConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This adapter puts metadata in a PDF document or reads it from a PDF
 * document.
 * <p>
 * Supports the following operations: SetMetadata and GetMetadata.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(//
		displayName = "PDF Metadata", //
		category = "PDF Processing", //
		description = "Puts metadata in a PDF document or reads it.", //
		configurationBeanClass = PDFMetadataConfiguration.class,
		version = "2.0.0"
)
public class PDFMetadata implements Adapter {

	/**
	 * One settings object per adapter instance, returned as-is by getConfigurationBean; both
	 * operations read its partial-read and toXML flags on every call, so changes made to the
	 * returned object apply to the next request.
	 */
	private final PDFMetadataConfiguration configuration = new PDFMetadataConfiguration();

	@Override
	public PDFMetadataConfiguration getConfigurationBean() {
		return configuration;
	}

	public void cleanup() throws AdapterException {
	}

	@AdapterOperation(name = "SetMetadata")
	public X4Document doSetMetadata(X4Document input) {
		try {
			Element root = input.getAsDocument().getRootElement();
			Element pdfNode = (Element) root.selectSingleNode("PDF");
			// The document stays open only until the result bytes have been built;
			// try-with-resources closes it on both the normal and the exception path.
			try (PDDocument doc = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdfNode),
					configuration.isReadPartially())) {
				return addOrModifyMetadata(input, doc);
			}

		} catch (Exception t) {
			throw new AdapterExecutionException(t);
		}
	}

	@AdapterOperation(name = "GetMetadata")
	public X4Document doGetMetadata(X4Document input) {
		try {
			Element root = input.getAsDocument().getRootElement();
			Element pdfNode = (Element) root.selectSingleNode("PDF");
			try (PDDocument doc = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdfNode),
					configuration.isReadPartially())) {
				// Here toXML chooses the format of the metadata result itself (text/xml or
				// text/plain, both UTF-8), not whether a PDF is wrapped in XML.
				if (this.configuration.isToXML()) {
					final Document resultDoc = getMetadataAsDom4j(doc.getDocumentInformation());
					return X4DocumentFactory.createX4Document(resultDoc, StandardCharsets.UTF_8.name(),
							PDFOperations.TEXT_XML_MIMETYPE);
				} else {
					return X4DocumentFactory.createX4Document(getMetadataAsString(doc.getDocumentInformation()),
							StandardCharsets.UTF_8.name(), PDFOperations.TEXT_PLAIN_MIMETYPE);
				}
			}

		} catch (Exception t) {
			throw new AdapterExecutionException(t);
		}
	}

	private X4Document addOrModifyMetadata(X4Document input, PDDocument doc) throws DocumentException, IOException {
		PDDocumentInformation info = doc.getDocumentInformation();
		setMetadataInfoInDocument(input, info);
		// The entries must be written into the info dictionary before saving, because the saved
		// bytes are what is returned.
		return PDFOperations.outputOfPDF(getPDFDocumentAsOutputStream(doc), configuration.isToXML());
	}

	private String getMetadataAsString(PDDocumentInformation info) {
		// With keys Title and Subject this yields {Title=Report, Subject=Q3}; a document without
		// entries gives {}.
		return info.getMetadataKeys().stream().map(key -> key + "=" + info.getCustomMetadataValue(key))
				.collect(Collectors.joining(", ", "{", "}"));
	}

	private Document getMetadataAsDom4j(PDDocumentInformation info) {
		Document resultDoc = DocumentFactory.getInstance().createDocument();
		Element metadataRoot = resultDoc.addElement("Metadata");
		for (String key : info.getMetadataKeys()) {
			Element metadataElem = metadataRoot.addElement(key);
			metadataElem.setText(info.getCustomMetadataValue(key));
		}
		return resultDoc;
	}

	private ByteArrayOutputStream getPDFDocumentAsOutputStream(PDDocument doc) throws IOException {
		try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			doc.save(byteArrayOutputStream);
			// Closing a ByteArrayOutputStream has no effect, so the returned stream still holds
			// the saved bytes.
			return byteArrayOutputStream;
		}
	}

	private void setMetadataInfoInDocument(X4Document input, PDDocumentInformation info) throws DocumentException {
		Element root = input.getAsDocument().getRootElement();
		// Only element children match, which keeps the cast below valid; with no Metadata element
		// nothing is set, and when a name repeats the last value wins.
		List<Node> nodes = root.selectNodes("Metadata/*");
		Iterator<Node> it = nodes.iterator();
		while (it.hasNext()) {
			Element metaInfoNode = (Element) it.next();
			// getStringValue joins the text of all nested content, so markup inside an entry is
			// flattened to its text.
			info.setCustomMetadataValue(metaInfoNode.getName(), metaInfoNode.getStringValue());
		}
	}

}

/*
 * Loads a PDF from the PDF child of the input root, draws frames of TIFF images onto its pages,
 * and returns the changed PDF as XML or raw bytes depending on toXML. Each TIFF element supplies a
 * url, and each of its image children names a page and optionally a frame index. Every image
 * element is handled in document order on the same loaded PDDocument, which is saved only after
 * all of them are drawn. Placement on the page is left to drawImage of the superclass, and any
 * failure is rethrown as an AdapterExecutionException.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFTiffImageConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * This class is the implementation of the PDF Tiff image adapter
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "PDF Multipage TIFF Adder",
        category = "PDF Processing",
        description = "Adds one or several images from multipage TIFF files (Tagged Image File Format) to an already existing and unprotected PDF document. "
                + "The images can be positioned, scaled and rotated on each PDF page. The image information is deposited in an adapter-specific "
                + "input XML document. The adapter creates a PDF document complemented by the specified images and is output as binary data stream or as XML document.",
        configurationBeanClass = PDFTiffImageConfiguration.class,
        version = "2.0.0")
public class PDFTiffImage extends AbstractPDFImage implements Adapter {

    private final PDFTiffImageConfiguration configuration = new PDFTiffImageConfiguration();

    @Override
    public PDFTiffImageConfiguration getConfigurationBean() {
        return configuration;
    }

    public void cleanup() throws AdapterException {
        // nothing to do here
    }

    /**
     * Method obtains and gets image elements from the payload of input document,
     * then draw images in the body of pdf document and transform this in X4Document or binary stream object.
     *
     * @param input
     *            X4Document payload
     * @return X4Document
     */
    @AdapterOperation(name = "Add Images")
    public X4Document doAddImages(X4Document input) {
        // The buffer receives the saved PDF inside addImagesToPdfDocument and is then converted;
        // catching Exception covers parse, image-read and attribute failures alike.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            addImagesToPdfDocument(input, outputStream);
            return PDFOperations.outputOfPDF(outputStream, configuration.isToXML());
        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    private void addImagesToPdfDocument(X4Document input, ByteArrayOutputStream out) throws ImageReadException, IOException, DocumentException {
        Element root = input.getAsDocument().getRootElement();
        Element pdfElement = (Element) root.selectSingleNode("PDF");
        try (PDDocument documentToTreat = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdfElement), configuration.isReadPartially())) {
            // The outer loop walks TIFF elements and the inner loop their image children; with no
            // TIFF elements, the PDF is saved without added images.
            for (Element tiffElement : DOM4jUtils.elements(root, "TIFF")) {
                for (Element imageElement : DOM4jUtils.elements(tiffElement, "image")) {
                    addImagesToPdfPage(documentToTreat, tiffElement, imageElement);
                }
            }
            documentToTreat.save(out);
        }
    }

    private void addImagesToPdfPage(PDDocument documentToTreat, Element tiff, Element imageElement) throws ImageReadException, IOException {
        // The page attribute is parsed for every image element, so it must be numeric even when
        // all frames are drawn.
        int indexPage = getIndexPage(imageElement);
        Integer indexImage = getIndexImage(imageElement);
        // Page numbers are 1-based: page="3" selects index 2, and page="0" is mapped to 1 by
        // getIndexPage, so it also selects the first page.
        PDPage page = documentToTreat.getPage(indexPage - 1);
        List<BufferedImage> listBufferedImages;
        // The TIFF is opened and decoded again for each image element, even when several elements
        // share one url.
        try (InputStream tiffStream = new URL(getAttributeValue(tiff, "url")).openStream()) {
            listBufferedImages = Imaging.getAllBufferedImages(tiffStream, null);
        }
        // Without an index, frame n is drawn on PDF page n, both counted from zero, and the page
        // named by the page attribute is not used; getPage fails if the TIFF has more frames than
        // the PDF has pages.
        if (indexImage == null) {
            for (int currentIndexImage = 0; currentIndexImage < listBufferedImages.size(); currentIndexImage++) {
                drawImageInPdfPage(documentToTreat, imageElement, documentToTreat.getPage(currentIndexImage),
                        listBufferedImages.get(currentIndexImage));
            }
        } else {
            // For example, index="2" draws the second frame, and index="0" has already been mapped
            // to 1.
            BufferedImage bufferImage = listBufferedImages.get(indexImage - 1);
            drawImageInPdfPage(documentToTreat, imageElement, page, bufferImage);
        }
    }

    /**
     * Returns null when index is absent or not a number, because parseInt rejects both null and
     * non-digits with NumberFormatException; null means all frames.
     */
    private Integer getIndexImage(Element imageElement) {
        try {
            Integer indexImage = Integer.parseInt(getAttributeValue(imageElement, "index"));

            // Set the first image to 1 instead of 0
            if (indexImage == 0) {
                indexImage = 1;
            }
            return indexImage;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Unlike getIndexImage, a parse failure here is not caught and ends the whole operation.
     */
    private int getIndexPage(Element imageElement) {
        int indexPage = Integer.parseInt(getAttributeValue(imageElement, "page"));
        // Set the first page to 1 instead of 0
        if (indexPage == 0) {
            indexPage = 1;
        }
        return indexPage;
    }

    private void drawImageInPdfPage(PDDocument documentToTreat, Element imageElement, PDPage page, BufferedImage bufferImage)
            throws IOException {
        PDImageXObject image = LosslessFactory.createFromImage(documentToTreat, bufferImage);
        // APPEND keeps the existing page content and draws on top of it; the final true resets the
        // graphics context, so state left by earlier content cannot move or scale the new image.
        try (PDPageContentStream contentStreamPage = new PDPageContentStream(documentToTreat, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            drawImage(contentStreamPage, image, imageElement, true, page);
        }
    }

    /**
     * dom4j returns null for a missing attribute instead of throwing, so callers receive null in
     * that case.
     */
    private String getAttributeValue(Element element, String attributeName) {
        try {
            return element.attributeValue(attributeName);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Error getting the %s attribute value", attributeName));
        }
    }
}

/*
 * Builds a new PDF from a multipage TIFF given as the raw input bytes, with one page per TIFF
 * frame in frame order. Each page gets an optional header line and then the frame image, placed at
 * the configured position at a size from PDFOperations.getScaledDimension. The document is saved
 * to a buffer and returned as XML or raw bytes depending on toXML. Any failure is rethrown as an
 * AdapterExecutionException.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.Tiff2PdfConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.hbase.thirdparty.com.google.common.base.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * This class is the implementation of the PDF generation from TIFF X4Document
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "TIFF to PDF Converter",
        category = "PDF Processing",
        description = "Creates a PDF document from a multipage TIFF file (Multipage Tagged Image File Format) where each page in the TIFF file corresponds to a page "
                + "in the PDF document. The graphics can be positioned and scaled (proportionally by their width) in a PDF document that has the format 210 x 297 mm (A4). "
                + "The adapter outputs a PDF document as binary data stream or as XML document containing all pages of the multipage TIFF file.",
        configurationBeanClass = Tiff2PdfConfiguration.class,
        version = "2.0.0")
@ConverterIcon
public class Tiff2Pdf implements Adapter {

    private final Tiff2PdfConfiguration configuration = new Tiff2PdfConfiguration();

    @Override
    public Tiff2PdfConfiguration getConfigurationBean() {
        return configuration;
    }

    public void cleanup() throws AdapterException {
        // nothing to do here
    }

    @AdapterOperation(name = "Convert")
    public X4Document doConvert(X4Document input) {
        // Both resources close only after the return value is built, so the output comes from a
        // completed save.
        try (ByteArrayOutputStream outputStreamDocument = new ByteArrayOutputStream(); PDDocument documentToTreat = new PDDocument()) {
            generatePDFFromTiff(input.getAsByteArray(), documentToTreat);
            documentToTreat.save(outputStreamDocument);
            return PDFOperations.outputOfPDF(outputStreamDocument, configuration.isToXML());

        } catch (Exception t) {
            throw new AdapterExecutionException(t);
        }

    }

    private void generatePDFFromTiff(byte[] tiffImage, PDDocument documentToTreat) throws ImageReadException, IOException {
        // The whole input is decoded at once; a TIFF with no frames leaves the document with no
        // pages.
        List<BufferedImage> bufferImagesList = Imaging.getAllBufferedImages(tiffImage);
        for (BufferedImage bufferImage : bufferImagesList) {
            createPdfPage(documentToTreat, bufferImage);
        }
    }

    private void createPdfPage(PDDocument documentToTreat, BufferedImage bufferImage) throws IOException {
        // A page created without arguments uses the PDFBox default media box, and that box is the
        // bound passed to scaling.
        PDPage page = new PDPage();
        // Header and image go into the same content stream, with the header first, so the image
        // can cover it; the stream is closed by try-with-resources before the document is saved.
        try (PDPageContentStream contentStream = new PDPageContentStream(documentToTreat, page)) {
            addHeaderText(contentStream, page);
            addImage(contentStream, documentToTreat, bufferImage, page);
            documentToTreat.addPage(page);
        }
    }

    private void addImage(PDPageContentStream contentStream, PDDocument document, BufferedImage bufferImage, PDPage page) throws IOException {
        PDImageXObject image = LosslessFactory.createFromImage(document, bufferImage);
        // Media box sizes are truncated to int, so a width of 595.27 becomes 595; the scale
        // setting turns scaling on or off.
        Dimension scaledDim = PDFOperations.getScaledDimension(new Dimension(image.getWidth(), image.getHeight()),
                new Dimension((int) page.getMediaBox().getWidth(), (int) page.getMediaBox().getHeight()), configuration.isScale());
        // Saving and restoring the state around drawImage keeps any graphics changes from reaching
        // later operators on this stream.
        contentStream.saveGraphicsState();
        contentStream.drawImage(image, configuration.getXPos(), configuration.getYPos(), scaledDim.width, scaledDim.height);
        contentStream.restoreGraphicsState();
    }

    private void addHeaderText(PDPageContentStream contentStream, PDPage page) throws IOException {
        // A null or empty header writes no text operators at all; a non-empty header appears on
        // every page.
        if (!Strings.isNullOrEmpty(configuration.getHeader())) {
            contentStream.beginText();
            // The baseline starts 40 units right of the crop box's left edge and 60 below its top;
            // on a crop box from 0,0 to 612,792 that is 40,732.
            contentStream.newLineAtOffset(page.getCropBox().getLowerLeftX() + 40, page.getCropBox().getUpperRightY() - 60);
            // A font must be set inside the text block before showText.
            contentStream.setFont(PDType1Font.HELVETICA, 12);
            contentStream.showText(configuration.getHeader());
            contentStream.endText();
        }
    }
}

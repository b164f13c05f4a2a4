/*
 * Renders one configured page of a PDF to a raster image, resizes it and encodes it in an ImageIO
 * format named by the configuration. doTransform loads the document and turns the 1-based page
 * setting into a zero-based index, which it checks against the page count. It renders that page
 * and computes a target size, either from explicit width and height or from a maximum side length.
 * It returns the encoded bytes, and the configuration bean it holds is read anew on each call.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDF2ImageConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Converts the PDF-file to an image.
 * <p>There are following formats supported
 * <li>BMP</li>
 *  <li>GIF</li>
 *  <li>JPEG</li>
 *  <li>JPEG 2000</li>
 *  <li>PNG</li>
 *  <li>PNM</li>
 *  <li>TIFF</li>
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "PDF to Image Converter",
        category = "PDF Processing",
        description = "Converts and scales one page of an existing unprotected PDF document into an image format. "
                + "The following formats can be created: BMP, GIF, JPEG, JPEG 2000, PNG, PNM, and TIFF. The adapter "
                + "outputs the image in the specified file format as binary data stream.",
        configurationBeanClass = PDF2ImageConfiguration.class, version = "2.0.0")
@ConverterIcon
public class PDF2Image  implements Adapter {

    /**
     * The framework receives this same instance through getConfigurationBean, and each transform
     * reads it, so settings made on it apply to every later call.
     */
    private final PDF2ImageConfiguration configuration = new PDF2ImageConfiguration();

    @Override
    public PDF2ImageConfiguration getConfigurationBean() {
        return configuration;
    }

    public void cleanup() throws AdapterException {
        // Nothing to do
    }

    @AdapterOperation(name = "Transform")
    public X4Document doTransform(X4Document input) {
        // The document is closed by try-with-resources once the image is encoded; any failure,
        // including an invalid page, is wrapped in AdapterExecutionException.
        try(PDDocument pdfDoc = PDFOperations.loadPDFDocument(input.getAsInputStream(), false)) {
            Image image = convertPdfPageToImage(pdfDoc);
            Image scaledImage = getScaledImage(image);
            
            // The result carries only the raw image bytes, with no character encoding and no MIME
            // type.
            return X4DocumentFactory.createX4Document(writeImage(configuration.getOutputFormat(), scaledImage),null,null); 
        }
        catch (Exception t) {
            throw new AdapterExecutionException(t);
        }
    }
    
    private BufferedImage convertPdfPageToImage(PDDocument pdfDoc) throws IOException {
    	// this is needed for backwards compatibility
    	int page = calculateSelectedPageKeepingBackwardCompatibility();
    	checkSelectedPage(pdfDoc, page);

    	PDFRenderer pdfRenderer = new PDFRenderer(pdfDoc);
    	// renderImage(int) draws at scale 1, one pixel per PDF point, so a 612 × 792 point page
    	// becomes a 612 × 792 pixel image before scaling.
    	return pdfRenderer.renderImage(page);
    }

	private int calculateSelectedPageKeepingBackwardCompatibility() {
		// Page settings are 1-based, so page 3 becomes index 2; both 0 and 1 select the first
		// page, while a negative setting such as -1 becomes -2 and is rejected by
		// checkSelectedPage.
		int page = configuration.getPage() - 1;
		if(configuration.getPage() == 1 || configuration.getPage() == 0) {
			page = 0;
		}
		return page;
    }

	private void checkSelectedPage(PDDocument pdfDoc, int page) {
		// The messages add 1 back so they show the page as configured; e.g. page 5 on a 3-page
		// document reports "chosen page 5 > count of pages >3<".
		if( page < 0 ) {
			throw new IllegalArgumentException( "chosen page " + (page + 1) +  " has to be >= 0" );
		} else if( page >= pdfDoc.getNumberOfPages() ) {
			throw new IllegalArgumentException( "chosen page " + (page + 1) + " > count of pages >" + pdfDoc.getNumberOfPages() + "<");
		}

	}
	
    private Image getScaledImage(Image image) {
		Integer originalWidth = image.getWidth(null);
		Integer originalHeight = image.getHeight(null);
		
		Integer newWidth = 0;
		Integer newHeight = 0;
		
		// Without a maximum size, each side independently takes its configured value or the
		// rendered size, so setting only the width changes the aspect ratio.
		if(configuration.getMaxSize() == null) {
			newWidth =  (configuration.getWidth() == null ) ? originalWidth : configuration.getWidth();
			newHeight = (configuration.getHeight() == null) ? originalHeight : configuration.getHeight();
		} else if( originalWidth > originalHeight ) {
			// With a maximum size, the longer side is set to it and the other keeps the aspect
			// ratio. For example, 612 × 792 with max 300 takes the else branch, giving height 300
			// and width round(300 × 0.7727) = 232; square images also take the else branch and
			// become max × max.
			Float ratioOld = Float.valueOf(originalHeight) / Float.valueOf(originalWidth);
			newWidth = configuration.getMaxSize();
			newHeight = Math.round(newWidth * ratioOld);
			//need Round to int
		} else {
			Float ratioOld = Float.valueOf(originalWidth) / Float.valueOf(originalHeight);
			newHeight = configuration.getMaxSize();
			newWidth = Math.round(newHeight * ratioOld);
		}
		
		// Image.getScaledInstance treats a negative width or height as "keep the aspect ratio";
		// the configured scale algorithm is passed through as its hints argument.
		return image.getScaledInstance(newWidth,newHeight,configuration.getScaleAlgorithm()); 
	}

	private byte[] writeImage(String outputFormat, Image scaledImage) throws IOException {
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try(ImageOutputStream ios = new MemoryCacheImageOutputStream(baos)) {
				// TYPE_3BYTE_BGR has no alpha channel, so any transparency is lost. Its samples are bytes,
				// which the JPEG 2000 writer takes as unsigned; it writes int samples as signed.
				BufferedImage bufferImage = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = bufferImage.createGraphics();
				// The scaled image is painted at the origin onto an opaque canvas of the same
				// size, so the writer receives a plain 8-bit-per-channel raster.
				g.drawImage(scaledImage, 0, 0, null);
				g.dispose();
				// outputFormat is looked up as an ImageIO informal format name such as "png" or
				// "jpeg"; ImageIO.write returns false and writes nothing when no writer matches.
				ImageIO.write(bufferImage, outputFormat, ios);
				return baos.toByteArray();
			}
		}
	}}

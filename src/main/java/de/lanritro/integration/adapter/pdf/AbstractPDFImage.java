/*
 * Shared drawing logic for subclasses that place an image, such as a barcode, on a PDF page using
 * an XML element's attributes. drawImage reads size, position and rotation from the element and
 * converts lengths through PDFOperations.valueInPoints. It can optionally fit the image to the
 * page's media box. It draws inside a saved graphics state, so the rotation does not carry over to
 * later drawing on the same content stream.
 */
package de.lanritro.integration.adapter.pdf;

import com.google.common.base.Strings;

import java.awt.Dimension;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.dom4j.Element;

/**
 * to reuse images and barcodes
 */
public abstract class AbstractPDFImage {
	
	/**
	 * Turns an empty attribute into null, so missing and empty attributes take the same path
	 * downstream.
	 */
	private String getValue(String value){
		if(value == null  ) return null;
		if( value.length() == 0) return null;
		return value;
	}
	
	/**
	 * "degree" wins when both attributes are set, and an unparsable value throws
	 * NumberFormatException; for example, degree="90" gives π/2 ≈ 1.5708.
	 */
	protected double getRotationInRadians( Element node ){
		
		double theta = 0;

		String radian = getValue( node.attributeValue( "rad" ));
		String degree = getValue( node.attributeValue( "degree" ));
			
        if (!Strings.isNullOrEmpty(degree)) {
        	theta = Math.toRadians( Double.parseDouble( degree ));
        } else if (!Strings.isNullOrEmpty(radian)) {
        	theta = Double.parseDouble( radian );
        }
        
        return theta;
	}
	
	protected void drawImage(PDPageContentStream contentStreamPage, PDImageXObject image, Element element,
	boolean withAutoScale, PDPage page) throws IOException {
	    contentStreamPage.saveGraphicsState();

	    float pHeight = calculateDimensionInPoints(element, image, withAutoScale, "height");
	    float pWidth = calculateDimensionInPoints(element, image, withAutoScale, "width");

	    float xPositionInPoints = getXPositionInPoints(element);
	    float yPositionInPoints = getYPositionInPoints(element);

	    float xPositionWithRotation = xPositionInPoints;
	    float yPositionWithRotation = yPositionInPoints;

	    double theta = getRotationInRadians(element);

	    // The content stream's axes are rotated by theta, so the position is rotated by -theta to
	    // keep the image's lower-left corner at (xPos, yPos) on the page. For degree 90 at (100,
	    // 0), the rotated position is (0, -100), which the rotated axes map back to (100, 0).
	    if (theta != 0) {
	        transformWithRotation(contentStreamPage, theta);
	        xPositionWithRotation = applyRotationToXCoordinate(-1 * theta, xPositionInPoints, yPositionInPoints);
	        yPositionWithRotation = applyRotationToYCoordinate(-1 * theta, xPositionInPoints, yPositionInPoints);
	    }

	    // Autoscale runs after the size fallback, so an element without width or height starts
	    // from the image's pixel size; both sizes are rounded to whole points, and the media box
	    // size is truncated to int before fitting.
	    if (withAutoScale) {
	        Dimension scaledDim = PDFOperations.getScaledDimension(new Dimension(Math.round(pWidth), Math.round(pHeight)),
	                new Dimension((int) page.getMediaBox().getWidth(), (int) page.getMediaBox().getHeight()), true);
	        pHeight = (float) scaledDim.getHeight();
	        pWidth = (float) scaledDim.getWidth();
	    }

	    contentStreamPage.drawImage(image, xPositionWithRotation, yPositionWithRotation, pWidth, pHeight);
	    contentStreamPage.restoreGraphicsState();
	}

	private void transformWithRotation(PDPageContentStream contentStreamPage, double theta) throws IOException {
	    Matrix matrixToRotate = new Matrix();
	    matrixToRotate.rotate(theta);
	    contentStreamPage.transform(matrixToRotate);
	}

	private float calculateDimensionInPoints(Element element, PDImageXObject image, boolean withAutoScale, String attributeName) {
	    float dimension = getDimensionInPoints(element, attributeName);
	    if (withAutoScale) {
	        // A value of -1 is treated as absent. With autoscale it falls back to the image's own
	        // pixel height or width; without autoscale checkDimensions rejects it, and because
	        // height is computed first, a missing height is what gets reported.
	        dimension = (dimension == -1f) ? (attributeName.equals("height") ? image.getHeight() : image.getWidth()) : dimension;
	    } else {
	        checkDimensions(dimension);
	    }
	    return dimension;
	}

	private void checkDimensions(float pDimension) {
	    if (pDimension == -1) {
	        throw new IllegalArgumentException("Barcodes must have proper values for height and width attributes.");
	    }
	}

	private float getDimensionInPoints(Element element , String attributeName) {
	    String dimension = getValue(element.attributeValue(attributeName));
	    return PDFOperations.valueInPoints(dimension);
	}

	private float getXPositionInPoints(Element element) {
	    String xPos = getValue(element.attributeValue("xPos"));
	    return PDFOperations.valueInPoints(xPos);
	}

	private float getYPositionInPoints(Element element) {
	    String yPos = getValue(element.attributeValue("yPos"));
	    return PDFOperations.valueInPoints(yPos);
	}

	/**
	 * Standard 2D rotation of (x, y) about the origin by theta; drawImage passes -theta to undo
	 * the content stream's rotation.
	 */
	private float applyRotationToXCoordinate(double theta, float x, float y) {
	    Double xPrime = x * Math.cos(theta) - y * Math.sin(theta);
	    return xPrime.floatValue();
	}

	private float applyRotationToYCoordinate(double theta, float x, float y) {
	    Double yPrime = y * Math.cos(theta) + x * Math.sin(theta);
	    return yPrime.floatValue();
	}
	

}

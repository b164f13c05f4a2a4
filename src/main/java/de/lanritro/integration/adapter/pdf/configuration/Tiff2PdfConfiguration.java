/*
 * Describes the TIFF-to-PDF parameters: binary output or Base64 inside XML, whether each image is
 * scaled proportionally to its page, the image position in points, and a header text for each
 * page. It stands alone rather than extending AbstractPDFConfiguration, so it declares toXML
 * itself and has no readPartially.
 */
package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class Tiff2PdfConfiguration {

	@AdapterParameter(displayName = "toXML", description = "Output the PDF document Base64-encoded in an XML document instead of as binary data stream", dataType = AdapterParameterDataType.BOOLEAN, optional = true, defaultValue = "false")
	private boolean toXML;

	@AdapterParameter(displayName = "scale", description = "Scale each image proportionally to fit the page", dataType = AdapterParameterDataType.BOOLEAN, optional = true, defaultValue = "true")
	private boolean scale;

	/**
	 * Both positions are floats in PDF points and default to 0 when not given.
	 */
	@AdapterParameter(displayName = "xPos", description = "Horizontal position of each image on its page in points", dataType = AdapterParameterDataType.FLOAT, optional = true, defaultValue = "0")
	private float xPos;

	@AdapterParameter(displayName = "yPos", description = "Vertical position of each image on its page in points", dataType = AdapterParameterDataType.FLOAT, optional = true, defaultValue = "0")
	private float yPos;

	/**
	 * The header has no default, so it stays null unless set.
	 */
	@AdapterParameter(displayName = "header", description = "Header text on each page", dataType = AdapterParameterDataType.STRING, optional = true)
	private String header;

	public boolean isToXML() {
		return toXML;
	}

	public void setToXML(boolean toXML) {
		this.toXML = toXML;
	}

	public boolean isScale() {
		return scale;
	}

	public void setScale(boolean scale) {
		this.scale = scale;
	}

	public float getXPos() {
		return xPos;
	}

	public void setXPos(float xPos) {
		this.xPos = xPos;
	}

	public float getYPos() {
		return yPos;
	}

	public void setYPos(float yPos) {
		this.yPos = yPos;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}
}

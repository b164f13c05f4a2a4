/*
 * Describes the PDF-to-image parameters: which page to render, the image format, the target size
 * and the AWT scaling hint. It stands alone rather than extending AbstractPDFConfiguration, so it
 * has neither readPartially nor toXML. Each field's AdapterParameter annotation gives its name,
 * type, optionality and default.
 */
package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.awt.Image;

public class PDF2ImageConfiguration {

	/**
	 * Free text with no allowed-values list, unlike scaleAlgorithm.
	 */
	@AdapterParameter(displayName = "outputFormat", description = "Image format (bmp, gif, jpeg, jpeg2000, png, pnm, tiff)", dataType = AdapterParameterDataType.STRING, optional = true, defaultValue = "png")
	private String outputFormat;

	@AdapterParameter(displayName = "page", description = "Page to convert", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "1")
	private int page;

	/**
	 * Width and height are Integer rather than int, so a size that has no default stays null when
	 * unset instead of becoming 0.
	 */
	@AdapterParameter(displayName = "width", description = "Width of the image in pixels", dataType = AdapterParameterDataType.INTEGER, optional = true)
	private Integer width;

	@AdapterParameter(displayName = "height", description = "Height of the image in pixels", dataType = AdapterParameterDataType.INTEGER, optional = true)
	private Integer height;

	/**
	 * Null unless set. For a 612 x 792 point page with maxSize 100, the longer side, the height,
	 * becomes 100 and the width 612 * 100 / 792, about 77.3, which the tests expect as 77.
	 */
	@AdapterParameter(displayName = "maxSize", description = "Size of the longer side in pixels, keeping the aspect ratio (width and height are not used then)", dataType = AdapterParameterDataType.INTEGER, optional = true)
	private Integer maxSize;

	/**
	 * The values are the Image.SCALE_* constants made into strings with "" + constant, which keeps
	 * them compile-time constants as annotation values require. The field holds the chosen
	 * constant as an int.
	 */
	@AdapterParameter(displayName = "scaleAlgorithm", description = "Scaling algorithm", dataType = AdapterParameterDataType.ARRAY, optional = true, defaultValue = "" + Image.SCALE_DEFAULT)
	@AllowedPropertiesValue({@AllowedPropertyValue(value = "" + Image.SCALE_DEFAULT, displayName = "Default"),
			@AllowedPropertyValue(value = "" + Image.SCALE_FAST, displayName = "Fast"),
			@AllowedPropertyValue(value = "" + Image.SCALE_SMOOTH, displayName = "Smooth"),
			@AllowedPropertyValue(value = "" + Image.SCALE_REPLICATE, displayName = "Replicate"),
			@AllowedPropertyValue(value = "" + Image.SCALE_AREA_AVERAGING, displayName = "Area averaging")})
	private int scaleAlgorithm;

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public int getScaleAlgorithm() {
		return scaleAlgorithm;
	}

	public void setScaleAlgorithm(int scaleAlgorithm) {
		this.scaleAlgorithm = scaleAlgorithm;
	}
}

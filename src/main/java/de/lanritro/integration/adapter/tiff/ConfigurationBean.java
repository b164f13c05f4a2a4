/*
 * Holds the TIFF output settings: compression code, deflate level, horizontal and vertical
 * resolution, resolution unit and quality. Compression and resolution unit are codes from the
 * allowed-value lists in their annotations. getCompressionAsInt turns the compression code into
 * the matching TIFFEncodeParam constant for JAI-based encoding, while the adapters read the other
 * values through plain getters at conversion time.
 */
package de.lanritro.integration.adapter.tiff;

import com.sun.media.jai.codec.TIFFEncodeParam;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationBean {
	/**
	 * String codes equal to the compression parameter's allowed values; adapters compare
	 * getCompression() against them with equals, so the two must stay identical.
	 */
	public final static String DEFLATE = "1";
	public final static String JPEG = "2";
	public final static String NONE = "3";
	public final static String PACKBITS = "4";

	/**
	 * Kept as the raw code string and null until setCompression is called.
	 */
	@AdapterParameter(displayName = "compression", description = "Compression type", dataType = AdapterParameterDataType.ARRAY, optional = true, defaultValue = "3")
	@AllowedPropertiesValue({@AllowedPropertyValue(value = "1", displayName = "Deflate"),
			@AllowedPropertyValue(value = "2", displayName = "JPEG"),
			@AllowedPropertyValue(value = "3", displayName = "None"),
			@AllowedPropertyValue(value = "4", displayName = "Packbits")})
	private String compression;

	/**
	 * Used only for code 1: Img2Tiff maps it linearly to a compression quality, 1 to 0.0 and 9 to
	 * 1.0.
	 */
	@AdapterParameter(displayName = "deflateLvl", description = "Deflate level (if compression type Deflate is selected "
			+ "and the Deflate compression is applied to the complete TIFF document; possible values: 1-9)", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "0")
	private int deflateLvl;

	@AdapterParameter(displayName = "resX", description = "Horizontal screen resolution and print resolution", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "0")
	private int resX;

	@AdapterParameter(displayName = "resY", description = "Vertical screen resolution and print resolution", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "0")
	private int resY;

	/**
	 * Holds the numeric code 1, 2 or 3 as a char value, not a digit character, so the setting 3
	 * compares equal to a char constant 3.
	 */
	@AdapterParameter(displayName = "resUnit", description = "Screen resolution and print resolution unit", dataType = AdapterParameterDataType.ARRAY, optional = true, defaultValue = "1")
	@AllowedPropertiesValue({@AllowedPropertyValue(value = "1", displayName = "No absolute unit"),
			@AllowedPropertyValue(value = "2", displayName = "Inch"),
			@AllowedPropertyValue(value = "3", displayName = "Centimeter")})
	private char resUnit;

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	private int quality;

	private static final Logger LOGGER_CONF = LoggerFactory.getLogger(ConfigurationBean.class);

	/**
	 * Protected, so instances are created inside this package, as Img2Tiff does, or by subclasses.
	 */
	protected ConfigurationBean() {
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	/**
	 * Returns null for a null code, for numbers other than 1 to 4, and for text that is not an
	 * integer; only the last case is logged. For example, "4" gives COMPRESSION_PACKBITS, while "
	 * 4" with a leading space fails parseInt and gives null.
	 */
	public Integer getCompressionAsInt() {
		try {
			if (this.compression == null) {
				return null;
			}
			switch (Integer.parseInt(this.compression)) {
				case 1:
					return TIFFEncodeParam.COMPRESSION_DEFLATE;
				case 2:
					return TIFFEncodeParam.COMPRESSION_JPEG_TTN2;
				case 3:
					return TIFFEncodeParam.COMPRESSION_NONE;
				case 4:
					return TIFFEncodeParam.COMPRESSION_PACKBITS;
				default:
					return null;
			}
		} catch (NumberFormatException e) {
			// The guard skips building the concatenated message when debug logging is off.
			if (LOGGER_CONF.isDebugEnabled()) {
				LOGGER_CONF.debug("compression does not form an integer value >" + this.compression + "<", e);
			}
			return null;
		}
	}

	public String getCompression() {
		return compression;
	}

	public void setDeflateLvl(int deflateLvl) {
		this.deflateLvl = deflateLvl;
	}

	public int getDeflateLvl() {
		return deflateLvl;
	}

	public int getResX() {
		return resX;
	}

	public void setResX(int resX) {
		this.resX = resX;
	}

	public int getResY() {
		return resY;
	}

	public void setResY(int resY) {
		this.resY = resY;
	}

	public char getResUnit() {
		return resUnit;
	}

	/**
	 * The narrowing cast keeps the low 16 bits, so 3 is stored as char value 3.
	 */
	public void setResUnit(int resUnit) {
		this.resUnit = (char) resUnit;
	}

}

/*
 * Holds the two optional switches that the PDF configuration beans extending it share: reading the
 * PDF partially instead of loading it whole, and returning the PDF Base64-encoded inside XML
 * instead of as binary. Each field's AdapterParameter annotation declares its display name, data
 * type, optionality and default, and both defaults are false.
 */
package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.io.Serializable;

/**
 * The parameters the adapters share that read a PDF from an input element and give one back.
 */
public abstract class AbstractPDFConfiguration implements Serializable {

	/**
	 * Subclasses inherit this fixed ID together with Serializable, so their serialized form does
	 * not depend on a computed ID.
	 */
	private static final long serialVersionUID = 1L;

	@AdapterParameter(displayName = "readPartially", description = "Read the PDF documents partially instead of loading them completely into memory", dataType = AdapterParameterDataType.BOOLEAN, optional = true, defaultValue = "false")
	private boolean readPartially;

	@AdapterParameter(displayName = "toXML", description = "Output the PDF document Base64-encoded in an XML document instead of as binary data stream", dataType = AdapterParameterDataType.BOOLEAN, optional = true, defaultValue = "false")
	private boolean toXML;

	public boolean isReadPartially() {
		return readPartially;
	}

	public void setReadPartially(boolean readPartially) {
		this.readPartially = readPartially;
	}

	public boolean isToXML() {
		return toXML;
	}

	public void setToXML(boolean toXML) {
		this.toXML = toXML;
	}
}

package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * Holds the single switch of the PDF form adapter.
 */
public class PDFFormularConfiguration {

	/**
	 * The tests show that when this is true, flattening FDF, XFDF or a PDF is refused, while
	 * setting fields with flattening succeeds and resets this flag to false.
	 */
	@AdapterParameter(displayName = "preserveExtendedAttributes", description = "Preserve the extended attributes of the PDF form (fields cannot be flattened then)", dataType = AdapterParameterDataType.BOOLEAN, optional = true, defaultValue = "false")
	private boolean preserveExtendedAttributes;

	public boolean getPreserveExtendedAttributes() {
		return preserveExtendedAttributes;
	}

	public void setPreserveExtendedAttributes(boolean preserveExtendedAttributes) {
		this.preserveExtendedAttributes = preserveExtendedAttributes;
	}
}

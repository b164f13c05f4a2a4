package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.tiff.ConfigurationBean;

/**
 * The parameters of the PDF to TIFF conversion are those of the TIFF adapters.
 */
public class PDFToTiffConfiguration extends ConfigurationBean {
}

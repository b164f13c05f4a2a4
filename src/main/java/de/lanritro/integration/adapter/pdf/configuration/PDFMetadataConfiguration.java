package de.lanritro.integration.adapter.pdf.configuration;

/**
 * Adds nothing to the inherited readPartially and toXML parameters.
 */
public class PDFMetadataConfiguration extends AbstractPDFConfiguration {
}

/*
 * Runs a PDF split one piece per call, keeping a PDFSplitterIterator between calls in the shared
 * ProcessContext under a key made of a fixed prefix and the action id. The first call validates
 * start, step and count, builds the iterator from its input and stores it. Later calls reuse that
 * iterator and ignore their input. Once the iterator is exhausted the entry is removed, so the
 * next call starts a new split; Clear removes it early. init must run first, since both operations
 * read status and actionID.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.pdf.configuration.PDFSplitterIteratorConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of the pdf splitter iterator adapter
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "PDF Splitter Iterator",
        category = "PDF Processing",
        description = "Iterates the pages of a PDF and splits them in portions of a certain number of pages",
        configurationBeanClass = PDFSplitterIteratorConfiguration.class,
        version = "2.0.0")
public class PDFSplitterIteratorAdapter implements Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PDFSplitterIteratorAdapter.class);

    private final PDFSplitterIteratorConfiguration configuration = new PDFSplitterIteratorConfiguration();
    
    private Status status;
    
    private long actionID;

    private static final String ERROR_POINTING_TO_CONTEXT = "Context >%s< points to something that is not a PDFSplitterIterator";

    private static final String PDF_SPLITTER_ITERATOR_KEY = "PDFSlitterIterator";

    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
        this.actionID = actionId;
    }

    @Override
    public PDFSplitterIteratorConfiguration getConfigurationBean() {
        return configuration;
    }

    public void cleanup() throws AdapterException {
        // nothing to do here
    }

    @AdapterOperation(name = "Splitt Iterator")
    public X4Document doSplittIterator(X4Document input) {
        // Appending actionID gives each action its own iterator; for example, id 7 yields the
        // prefix followed by 7.
        String key = PDF_SPLITTER_ITERATOR_KEY + actionID;
        X4Document result = null;

        Object obj = ProcessContext.get(key);

        // Parameters are checked only when a new split starts here, not on later calls that reuse
        // the stored iterator.
        if (obj == null) {
            validateParameters();
            
            try {
                obj = new PDFSplitterIterator(input, configuration);
            } catch (IOException | DocumentException e) {
                throw new AdapterExecutionException(e);
            }

            ProcessContext.set(key, obj);
        }

        if (obj instanceof PDFSplitterIterator) {
            try {
                result = ((PDFSplitterIterator) obj).getNext();
            } catch (IOException | DocumentException e) {
                throw new AdapterExecutionException(e);
            }

            // Null marks the end. Example: start 1, step 2 and count 3 on a 5-page PDF give ranges
            // beginning at 1, 3 and 5, so three calls return documents and the fourth lands here.
            if (result == null) {
                status.setTimeoutExceed();
                ProcessContext.remove(key);
            } else {
                status.setOk();
            }

            return result;
        } else {
            // An object of another type stored under this key is reported, not replaced.
            throw new AdapterExecutionException(String.format(ERROR_POINTING_TO_CONTEXT, key));
        }

    }
    
    @AdapterOperation(name = "Clear")
    public X4Document doClear(X4Document input) {
        String key = PDF_SPLITTER_ITERATOR_KEY + actionID;

        // Signals the same end state as an exhausted split; errors during removal are only logged,
        // and null is always returned.
        status.setTimeoutExceed();
        try {
            ProcessContext.remove(key);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Validates the start, step, and count parameters.
     */
    private void validateParameters() {
        // All three must be positive; with a zero step, the range loop in PDFSplitterIterator
        // would never move past start on a PDF with at least start pages.
        if (configuration.getStart() <= 0) {
            throw new AdapterExecutionException("The value of start must be greater than 0.");
        }
        if (configuration.getStep() <= 0) {
            throw new AdapterExecutionException("The value of step must be greater than 0.");
        }
        if (configuration.getCount() <= 0) {
            throw new AdapterExecutionException("The value of count must be greater than 0.");
        }
    }
}

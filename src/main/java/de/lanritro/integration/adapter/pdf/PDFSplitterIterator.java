package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.pdf.configuration.PDFSplitterIteratorConfiguration;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The Class PDFSplitterIterator.
 *
 */
public class PDFSplitterIterator implements Serializable {

    private static final long serialVersionUID = 3215494943988545162L;

    /**
     * A separate bean that receives copies of the caller's values, so later edits to the adapter's
     * configuration do not change the ranges or the splitting of an iterator that already exists.
     */
    private final PDFSplitterIteratorConfiguration configuration = new PDFSplitterIteratorConfiguration();

    /** The index. */
    private int index;

    /** The page ranges. */
    private List<PageRange> pageRanges;

    /** The input X4 document */
    private final X4Document input;

    /**
     * Instantiates a new PDF splitter iterator and initializes its configuration
     * values. The page ranges list is created bases on those values.
     *
     * @param input
     *         X4Document input PDF which shall be split
     * @param config
     *         PDF SPlitter Iterator configuration
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws DocumentException
     *             the document exception
     */
    public PDFSplitterIterator(X4Document input, PDFSplitterIteratorConfiguration config) throws IOException, DocumentException {
        configuration.setCount(config.getCount());
        configuration.setStep(config.getStep());
        configuration.setStart(config.getStart());
        configuration.setToXML(config.isToXML());
        configuration.setReadPartially(config.isReadPartially());
        index = 0;
        this.input = input;
        // The page ranges are fixed here, once, from the page count at construction time; getNext
        // never recomputes them.
        createPageRangesList();
    }

    /**
     * Gets the next element.
     *
     * @return the next element
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws DocumentException
     *             the document exception
     */
    public X4Document getNext() throws IOException, DocumentException {
        // Null marks the end of the ranges. The adapter relies on it to end the iteration and drop
        // the iterator.
        if (index >= pageRanges.size()) {
            return null;
        }

        // The index advances inside this call, before the PDF is loaded. If loading or saving
        // fails, the next call still moves on to the following range.
        Splitter splitter = buildDocumentSplitter();
        Element pdfRootElement = input.getAsDocument().getRootElement();

        // The whole input PDF is loaded again on every call. The range spans exactly count pages
        // and the split size is also count, so the range fits in a single part and get(0) is that
        // part.
        try (PDDocument inputPdfDocument = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdfRootElement), configuration.isReadPartially());
            PDDocument pdDocumentSplitted = splitter.split(inputPdfDocument).get(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            pdDocumentSplitted.save(out);
            return PDFOperations.outputOfPDF(out, configuration.isToXML());
        }
    }

    /**
     * Generates a document splitter available in PDFBox
     * 
     * @return a document splitter
     */
    private Splitter buildDocumentSplitter() {
        PageRange pageRange = pageRanges.get(index);
        index++;
        Splitter splitter = new Splitter();
        splitter.setStartPage(pageRange.getBegin());
        splitter.setEndPage(pageRange.getEnd());
        // Equal to the range length, so the splitter never cuts a range into more than one part.
        splitter.setSplitAtPage(configuration.getCount());

        return splitter;
    }

    /**
     * Generates a range by considering the values <code>begin</code>,
     * <code>step</code> and <code>count</code>
     * 
     * @param i
     *            index of current range
     * @return the range from begin to begin + count - 1
     */
    private PageRange createPageRange(int i) {
        // Example: start 1, step 2, count 3 gives 1-3 for i=0, 3-5 for i=1 and 5-7 for i=2. Ranges
        // overlap whenever step is smaller than count.
        int begin = configuration.getStart() + (i * configuration.getStep());
        return new PageRange(begin, begin + configuration.getCount() - 1);
    }

    /**
     * Creates an iterable List for the defined step and count.
     * <p>
     * Example: if the start is 1, the step is 2 and the count is 3, write
     * <ul>
     * <li> 1-3, 3-5, 5-7, 7-9, 9-11, 11-13 (if the document has 11 pages)
     * </ul>
     * If the count is set to 1, a split of 10 pages looks like
     * <ul>
     * <li> 1-1
     * <li> 3-3
     * <li> 5-5
     * ...
     * </ul>
     * 
     * Note that the end of the range can be larger than the numbers of page. In
     * our example the last range ends at page 13.
     * 
     * @throws DocumentException
     *             the document exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void createPageRangesList() throws IOException, DocumentException {
        Element pdfRootElement = input.getAsDocument().getRootElement();

        try (PDDocument document = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(pdfRootElement), configuration.isReadPartially())) {
            pageRanges = new ArrayList<>();

            // Only the begin is bounded by the page count, and the end may pass it. With 11 pages,
            // start 1 and step 2, the begins are 1, 3, ..., 11, so there are six ranges and the
            // last is 11-13. A PDF with no pages yields no ranges. Step must be positive,
            // otherwise the loop condition never changes.
            for (int i = 0; (configuration.getStart() + (i * configuration.getStep())) <= document.getNumberOfPages(); i++) {
                pageRanges.add(createPageRange(i));
            }
        }
    }

    /**
     * The Class PageRange.
     */
    class PageRange implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The begin. */
        private int begin;

        /** The end. */
        private int end;

        /**
         * Instantiates a new range.
         *
         * @param begin
         *            the begin
         * @param end
         *            the end
         */
        PageRange(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }

        /**
         * Gets the begin.
         *
         * @return the begin
         */
        public int getBegin() {
            return begin;
        }

        /**
         * Sets the begin.
         *
         * @param begin
         *            the new begin
         */
        public void setBegin(int begin) {
            this.begin = begin;
        }

        /**
         * Gets the end.
         *
         * @return the end
         */
        public int getEnd() {
            return end;
        }

        /**
         * Sets the end.
         *
         * @param end
         *            the new end
         */
        public void setEnd(int end) {
            this.end = end;
        }
    }
}

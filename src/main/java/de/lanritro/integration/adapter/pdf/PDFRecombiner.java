package de.lanritro.integration.adapter.pdf;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFRecombinerConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.multipdf.PageExtractor;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.dom4j.Element;

/**
 * This adapter recombines the pages of different pdf documents at runtime to
 * generate a new pdf document. In order to do this, the input xml request
 * defines a set of xml elements that describe the pages the new pdf document
 * will have.
 *
 * The names of these xml elements are: Page, Range, All and Empty. All means it
 * will add all pages of the pdf document to the new pdf, Empty adds empty pages.
 *
 * The source documents can optionally be read partially instead of loading them
 * completely into memory.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
	displayName = "PDF Recombiner",
	category = "PDF Processing",
	description = "Recombines pages from unprotected PDF documents to a new PDF document. This adapter expects an adapter-specific input XML structure containing all processing information for the PDF documents. The adapter outputs a recombined PDF document as binary data stream or as XML document.",
	configurationBeanClass = PDFRecombinerConfiguration.class,
	version = "2.0.0"
)
public class PDFRecombiner implements Adapter {

	private static final String ALL_PAGES = "All";
	private static final String PAGES_RANGE = "Range";
	private static final String SINGLE_PAGE = "Page";
	private static final String EMPTY = "Empty";

	/**
	 * readPartially controls how each source is loaded, and toXML chooses raw PDF or base64 XML
	 * output.
	 */
	private final PDFRecombinerConfiguration configuration = new PDFRecombinerConfiguration();

	@Override
	public PDFRecombinerConfiguration getConfigurationBean() {
		return configuration;
	}

	public void cleanup() throws AdapterException {
		// nothing to do on cleanup
	}

	@AdapterOperation(
		name = "Recombine PDF"
	)
	public X4Document doRecombinePDF(X4Document input) {

		try
		{
			// mergeDocuments fills out completely before outputOfPDF reads its bytes.
			try (ByteArrayOutputStream out = new ByteArrayOutputStream())
			{
				mergeDocuments(input.getAsDocument().getRootElement(), out);
				return PDFOperations.outputOfPDF(out, configuration.isToXML());
			}
		}
		catch (Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Merge the pages of the documents to the new pdf
	 */
	private void mergeDocuments(Element rootElement, ByteArrayOutputStream out) throws IOException {

		PDFMergerUtility merger = new PDFMergerUtility();
		merger.setDestinationStream(out);

		// Get input xml nodes
		List<Element> inputNodesList = DOM4jUtils.elements(rootElement);
		// PDF elements may appear anywhere among the root's children. All other children, in
		// document order, define the output pages.
		List<Element> pdfNodesList = getPdfNodesList(rootElement);
		List<Element> recombineNodesList = getNonPdfNodesList(inputNodesList, pdfNodesList);

		// Recombine the input documents
		processInputNodesToCreateOutputDocument(merger, pdfNodesList, recombineNodesList);

		// Merge the different documents that will be used for recombine
		merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());

	}


	/**
	 * Verify if the input document list is not null or empty.
	 *
	 * @param pdfs
	 * @param recombineElements
	 * @throws IllegalArgumentException
	 */
	private void checkInputNodes(List<Element> pdfs, List<Element> recombineElements) {
		if (pdfs != null && !pdfs.isEmpty() && recombineElements != null && ! recombineElements.isEmpty())
		{
			return;
		}
		else
		{
			throw new IllegalArgumentException("The output document has no pages. Input document is not well formed");
		}
	}

	/**
	 * Process the recombine nodes of the input document (Page, Range, All and Empty)
	 * using the PDF nodes as sources.
	 */
	private void processInputNodesToCreateOutputDocument(PDFMergerUtility merger, List<Element> inputPdfNodesList, List<Element> recombineNodesList) throws IOException {

		// Requires at least one PDF element and one recombine element, so an output made only of
		// Empty elements still needs a PDF element.
		checkInputNodes(inputPdfNodesList, recombineNodesList);
		// Processing the input document
		for (int i = 0; i < recombineNodesList.size(); i++) {
			Element recombineElement = recombineNodesList.get(i);
			Element pdfNodeElement;

			// An Empty element generates empty pages and needs no source document
			if (EMPTY.equals(recombineElement.getName()))
			{
				pdfNodeElement = null;
			}
			else
			{
				// Get the PDF element that we are refering in the Page/Range/All nodes
				String pdfFileAlias = recombineElement.attributeValue("pdf");
				// Every referencing element loads its source again, so a PDF used by three Page
				// elements is read three times.
				pdfNodeElement = selectElementByAlias(inputPdfNodesList, pdfFileAlias);
			}
			recombinePagesFromDocuments(merger, recombineElement, pdfNodeElement);
		}
	}

	/**
	 * Recombine the pages of different documents in the new one
	 */
	private void recombinePagesFromDocuments(PDFMergerUtility merger, Element nodeToTreat, Element nodeWithPdfSource) throws IOException {

		if (EMPTY.equals(nodeToTreat.getName()))
		{
			addEmptyPage(nodeToTreat, merger);
		}
		else
		{
			// Load the different PDF documents to use as source
			try (PDDocument documentToTreat = PDFOperations.loadPDFDocument(PDFOperations.getInputStreamDocument(nodeWithPdfSource),configuration.isReadPartially()))
			{
				switch (nodeToTreat.getName()) {
					case SINGLE_PAGE:
						addSinglePage(nodeToTreat, merger, documentToTreat);
						break;
					case PAGES_RANGE:
						addPagesRange(nodeToTreat, merger, documentToTreat);
						break;
					case ALL_PAGES:
						addAllPages(merger, documentToTreat);
						break;
					default:
						throw new IllegalArgumentException("Unsupported element name");
				}
			}
		}
	}

	/**
	 * A missing count adds one page, "0" or a negative count adds none, and a non-numeric count
	 * throws NumberFormatException. The same one-page document is saved again for each repetition.
	 */
	private void addEmptyPage(Element pagesToAdd, PDFMergerUtility merger) throws IOException {
		try (PDDocument emptyDoc = PDFOperations.createEmptyPDFDocumentWithPages(1))
		{
			String count = pagesToAdd.attributeValue("count");
			if (!Strings.isNullOrEmpty(count))
			{
				for (int i = 0; i < Integer.parseInt(count); i++)
				{
					mergePDFDocument(merger, emptyDoc);
				}
			} else
			{
				mergePDFDocument(merger, emptyDoc);
			}
		}
	}

	/**
	 * Adds a single page of the pdf document to the merger.
	 * @param pageNode
	 * @param merger
	 * @param pdfDocument
	 * @throws IOException
	 */
	private void addSinglePage(Element pageNode, PDFMergerUtility merger, PDDocument pdfDocument) throws IOException {
		// pageNr is 1-based and required; a missing attribute makes parseInt throw
		// NumberFormatException.
		int pageNr = Integer.parseInt(pageNode.attributeValue("pageNr"));
		// throw an IllegalArgumentException in case the pageNr is not well defined
		checkPageNrAttribute(pageNr, pdfDocument);
		try (PDDocument newDocument = new PDDocument())
		{
			PDPage selectedPage = pdfDocument.getPage(pageNr - 1);
			newDocument.importPage(selectedPage);
			mergePDFDocument(merger, newDocument);
		}

	}

	private void addPagesRange(Element nodeToTreat, PDFMergerUtility merger, PDDocument pdfDocument) throws IOException {
		// throw an IllegalArgumentException in case the from and/or to  attributes are not well defined
		int from = getFromValue(nodeToTreat.attributeValue("from"));
	    // from defaults to 1 and to defaults to the last page; both are inclusive and 1-based.
	    int to = getToValue(nodeToTreat.attributeValue("to"), pdfDocument.getNumberOfPages());
		checkFromAndToAttributes(pdfDocument, from, to);
		// Only "true" in any case counts as true; anything else, including a missing attribute, is
		// false.
		boolean even = Boolean.parseBoolean(nodeToTreat.attributeValue("even"));
		boolean odd  = Boolean.parseBoolean(nodeToTreat.attributeValue("odd"));
		// throw an IllegalArgumentException in case both even and odd are true
		try (PDDocument rangePdfDocument = createPDDocumentWithRangeOfPages(even, odd, pdfDocument, from, to))
		{
			mergePDFDocument(merger, rangePdfDocument);
		}
	}

	private void addAllPages(PDFMergerUtility merger, PDDocument pdfDocument) throws IOException {
		mergePDFDocument(merger, pdfDocument);
	}

	/**
	 * Return a list with all the nodes <code>PDF</code> defined in the input xml request
	 * @param rootElement
	 * @return the PDF elements
	 */
	private List<Element> getPdfNodesList(Element rootElement)
	{
		List<Element> elements = DOM4jUtils.elements(rootElement);
		return elements
				.stream()
				.filter(e -> PDFOperations.PDF_ELEMENT.equals(e.getName()))
				.collect(Collectors.toList());
	}

	/**
	 * Removes the PDF elements and keeps the recombine elements in their original order.
	 */
	private List<Element> getNonPdfNodesList(List<Element> allNodes, List<Element> pdfNodes) {
		List<Element> list = new ArrayList<>(allNodes);
		list.removeAll(pdfNodes);
		return list;
	}

	private Element selectElementByAlias(List<Element> pdfNodes, String alias){

		// Returns the first PDF element whose name attribute equals alias. A missing alias (null)
		// never matches and ends in the exception below.
		for (Element e: pdfNodes)
		{
			String s = e.attributeValue(PDFOperations.NAME_ELEMENT);
			if(s != null && s.equals(alias))
			{
				return e;
			}
		}
		throw new IllegalArgumentException("There is no element with name attribute value " + alias);
	}

	/**
	 * Verify the pageNr value present in <code>Page</code> element is well defined
	 * @param pageNr
	 * @param pdfDocument
	 */
	private void checkPageNrAttribute(int pageNr , PDDocument pdfDocument) {
		if (pageNr > 0 && pageNr <= pdfDocument.getNumberOfPages()){
			return;
		}
		else {
			throw new IllegalArgumentException("'pageNr' attribute should be between 1 and total of pages");
		}
	}

	/**
	 * Verify the from and the to values present in <code>Range</code> element
	 * @param pdfDocument
	 * @param from
	 * @param to
	 */
	private void checkFromAndToAttributes(PDDocument pdfDocument, Integer from, Integer to) {
		// A valid range satisfies 1 <= from <= to <= page count.
		if (from > 0 && from <= to && to <= pdfDocument.getNumberOfPages()){
			return;
		}
		else {
			throw new IllegalArgumentException("'from' and/or 'to' attributes are wrongly defined");
		}
	}

	private int getFromValue (String value) {
		if (Strings.isNullOrEmpty(value))
			return 1;
		else
			return Integer.parseInt(value);
	}

	private int getToValue (String value, int totalOfPages) {
		if (Strings.isNullOrEmpty(value))
			return totalOfPages;
		else
			return Integer.parseInt(value);
	}

	private PDDocument createPDDocumentWithRangeOfPages(boolean even,
														boolean odd,
														PDDocument originalPdfDocument,
														int from,
														int to) throws IOException
	{

		if (even && odd) {
			throw new IllegalArgumentException("'even' and 'odd' attributes must not be true");
		}

		if (!even && !odd) {
			// Without an even or odd filter, the inclusive range is extracted unchanged.
			return new PageExtractor(originalPdfDocument, from, to).extract();
		}

		// Even and odd refer to page numbers in the source, not output positions: from 2 to 5 with
		// odd=true takes pages 3 and 5. The pages are shared with the original, so this document
		// must be saved while the original is still open.
		PDDocument newDocument = new PDDocument();
		for (int i = from; i <= to; i++) {
			if (processEvenPages(even,i) || processOddPages(odd, i))
			{
				newDocument.addPage(originalPdfDocument.getPage(i-1));
			}
		}
		return newDocument;
	}

	/**
	 * Process odd pages.
	 * @param odd whether odd pages are requested.
	 * @param indexPage the page.
	 * @return a boolean if the odd variable is true and the indexPage is odd.
	 */
	private boolean processOddPages(boolean odd, int indexPage){
		return odd && indexPage % 2 != 0;
	}

	/**
	 * Process even pages.
	 * @param even whether even pages are requested.
	 * @param indexPage the page.
	 * @return a boolean if the even variable is true and the indexPage is even.
	 */
	private boolean processEvenPages(boolean even, int indexPage) {
		return even && indexPage % 2 == 0;
	}

	/**
	 * Merge the added part of the new document to the pdf document
	 * @param merger
	 * @param pdfDocument
	 * @throws IOException
	 */
	private void mergePDFDocument (PDFMergerUtility merger, PDDocument pdfDocument) throws IOException {

		// Serializes the document so the merger holds its own byte copy that outlives the closed
		// source. The actual merge runs later, in mergeDocuments.
		try (ByteArrayOutputStream streamSavedDoc = new ByteArrayOutputStream())
		{
			pdfDocument.save(streamSavedDoc);
			merger.addSource(new ByteArrayInputStream(streamSavedDoc.toByteArray()));
		}
	}
}

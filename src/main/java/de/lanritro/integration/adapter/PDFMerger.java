/*
 * Merges several Base64-encoded PDF documents from an XML input into one PDF, which it returns
 * Base64-encoded inside an XML result. doMerge reads the order attribute of every /Data/input
 * element and chooses a numeric or a string ordering of those values. It then looks up each input
 * by its order value and feeds the decoded bytes to one shared PDFMergerUtility. Finally it writes
 * a single output element under the Data root. All sources are added before the merge runs, and
 * the merger joins them in the order they were added, so that order fixes the page order.
 */
package de.lanritro.integration.adapter;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "PDF Merger",
        category = "PDF Processing",
        description = "Merges unprotected PDF documents into one PDF document. This adapter expects an "
                + "adapter-specific input XML structure containing several Base64-encoded strings with the PDF "
                + "documents' data. The adapter outputs an XML document containing a Base64-encoded string with the "
                + "merged PDF document's data.", version = "2.0.0")
public class PDFMerger implements Adapter {

    /**
     * The %s takes an order value exactly as written in the input and sits inside single quotes in
     * the predicate, so the lookup matches the attribute text character for character.
     */
    private static final String XPATH_EXP = "/Data/input[@order='%s']";

    /**
     * No configuration bean is offered; the merger takes all its data from the input XML.
     */
    @Override
    public Object getConfigurationBean() {
        return null;
    }
    
    public void cleanup() throws AdapterException {
        // Nothing to do
    }
    
    @AdapterOperation(name = "Merge")
    public X4Document doMerge(X4Document input) {

        try {

            Document inputXML = input.getAsDocument();
            Document resultXML = DocumentFactory.getInstance().createDocument();

            Element root = resultXML.addElement("Data");

            // The TreeSet drops duplicate order values and keeps the rest in string order; two
            // inputs with the same value become one key, and the later lookup then takes only the
            // first of them.
            TreeSet<String> orderValues = getOrderValuesToProcess(inputXML);

            // With no /Data/input elements no merge runs, and the result is an empty Data root
            // without an output element.
            if(!orderValues.isEmpty()) {
                processDocuments(inputXML, root, orderValues);
            }

            return X4DocumentFactory.createX4Document(resultXML, StandardCharsets.UTF_8.name(), "text/xml");
        }
        catch (DocumentException | IOException t) {
            // Only XML parsing and I/O failures are wrapped here; runtime exceptions, such as a
            // NumberFormatException from the numeric sort, pass through unwrapped.
            throw new AdapterExecutionException(t);
        }
    }

    //Filter attributes by "order"
    private TreeSet<String> getOrderValuesToProcess(Document inputXML) {
        // Collects the raw order attribute text of each /Data/input element; its natural String
        // order is what the alphanumeric path later walks.
        TreeSet<String> orderValues = new TreeSet<>();

        @SuppressWarnings("unchecked")
        Iterator<Node> iterator = inputXML.selectNodes("/Data/input").iterator();
        while (iterator.hasNext()) {
            Element element = (Element)iterator.next();
            String attVal = element.attributeValue("order");
            orderValues.add(attVal);
        }

        return orderValues;
    }
    
    private void processDocuments(Document inputXML, Element root, TreeSet<String> orderValues) throws IOException {
        // One merger collects every source, so whichever ordering is chosen below becomes the page
        // order of the merged PDF.
        PDFMergerUtility merger = new PDFMergerUtility();

        // If all the order keys can be numbers, iterate them to add the PDFs of shorter for larger order number,
        // else, iterate them to add PDFs to the PDFMergerUtility of sorted order keys as Strings.
        if(isNumericOrder(orderValues)) {
            processDocumentsByNumericOrder(inputXML, orderValues, merger);
        } else {
            processDocumentsByAlphanumericOrder(inputXML, orderValues, merger);
        }

        // Generates the Output
        generatePdfOutput(root, merger);
    }
    
    private void processDocumentsByAlphanumericOrder(Document inputXML, TreeSet<String> orderValues, PDFMergerUtility merger) throws IOException {
        // String order compares character by character, so "10" sorts before "2" here; this path
        // is taken as soon as one key is not all digits, e.g. {"1","2","a"} is merged as 1, 2, a.
        for(String attVal : orderValues) {
            addDocumentsToMerge(merger, inputXML, String.format(XPATH_EXP, attVal));
        }
    }
    
    private boolean isNumericOrder(TreeSet<String> orderValues) {
        // StringUtils.isNumeric accepts only digits, so a single key like "-1", "1.5" or "" sends
        // the whole set down the string-order path.
        return orderValues.stream().allMatch(StringUtils::isNumeric);
    }
    
    private void processDocumentsByNumericOrder(Document inputXML, TreeSet<String> orderValues, PDFMergerUtility merger) throws IOException {
        // The TreeSet already holds the keys in string order ("1","10","2"); re-sorting them by
        // int value gives "1","2","10", so the inputs merge in numeric sequence.
        List<String> resortedKeys = sortDocumentsByNumericOrder(orderValues);

        String xpath;
        for(String attVal : resortedKeys) {
            xpath = String.format(XPATH_EXP, attVal);
            addDocumentsToMerge(merger, inputXML, xpath);
        }
    }
    
    private void addDocumentsToMerge(PDFMergerUtility merger, Document inputXML, String xpath) throws IOException {
        // selectSingleNode returns the first input whose order matches, and its text is decoded
        // from Base64 into raw PDF bytes; closing a ByteArrayInputStream has no effect, so the
        // merger can still read those bytes when mergeDocuments runs later.
        try(ByteArrayInputStream input = new ByteArrayInputStream(Base64.decodeToBytes(inputXML.selectSingleNode(xpath).getText()))) {
            merger.addSource(input);
        }
    }
    
    /**
     * The stream sort is stable, so keys that are equal as numbers, such as "007" and "7", keep
     * their string order and "007" is added first.
     */
    private List<String> sortDocumentsByNumericOrder(TreeSet<String> orderValues) {
        // Integer.parseInt throws NumberFormatException for digit strings beyond the int range.
        // The keys stay as they are written, so "007" is looked up as "007".
        return orderValues.stream()
                .sorted(Comparator.comparingInt(Integer::parseInt))
                .collect(Collectors.toList());
    }
    
    private void generatePdfOutput(Element root, PDFMergerUtility merger) throws IOException {
        // The merged PDF is built entirely in memory: the destination is a byte array stream, and
        // setupMainMemoryOnly keeps PDFBox from using temporary files.
        try (OutputStream destinationOutputStream = new ByteArrayOutputStream()) {
            merger.setDestinationStream(destinationOutputStream);
            merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());

            Element subelem = root.addElement("output");
            subelem.addAttribute("mimetype", "application/pdf");
            subelem.addAttribute("encoding", "base64");
            // The cast holds because the destination was set to this ByteArrayOutputStream just
            // above; the whole merged PDF becomes one Base64 text node, and the mimetype and
            // encoding attributes tell the reader how to decode it.
            subelem.setText(Base64.encodeToString(((ByteArrayOutputStream)merger.getDestinationStream()).toByteArray()));
        }
    }    
}

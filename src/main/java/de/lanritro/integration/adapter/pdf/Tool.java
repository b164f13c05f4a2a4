package de.lanritro.integration.adapter.pdf;

import com.Ostermiller.util.Base64;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.IntHashtable;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PRTokeniser;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import de.lanritro.Copyright;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor. All rights reserved.")
public class Tool {

    /**
     * {@link com.lowagie.text.pdf.PdfReader} that reads dictionaries and object streams with a {@link PRTokenizer},
     * which recognizes indirect references of the form "&lt;objectNumber&gt; &lt;generationNumber&gt; R".
     */
    public static class PdfReader extends com.lowagie.text.pdf.PdfReader {

        /**
         * The tokenizer currently in use; it is also assigned to the inherited field "tokens".
         */
        PRTokenizer fixedTokens;

        /**
         * Reflective access to the private parent field "xrefObj".
         */
        Field xrefObjField;

        /**
         * Extends "PRTokeniser" with the adjustments to read out a reference of the form
         * "&lt;objectNumber&gt; &lt;generationNumber&gt; R".
         */
        public static class PRTokenizer extends PRTokeniser {

            public PRTokenizer(byte[] pdfIn) {
                super(pdfIn);
            }

            public PRTokenizer(RandomAccessFileOrArray pdfIn) {
                super(pdfIn);
            }

            /**
             * Adjusted {@link PRTokeniser#nextValidToken()} for references.
             * 
             * @return false if no further token is available.
             * @throws IOException
             *             @see {@link PRTokeniser#nextValidToken()}.
             */
            public boolean nextValidTokenWithReturn() throws IOException {
            	
                // Reads up to three tokens to recognise "<objectNumber> <generationNumber> R" and
                // skips comments at every step. For "12 0 R" it reports TK_REF with reference 12
                // and generation 0. For "12 0 obj" it reports the number 12 and rewinds, so the
                // next call starts again at "0".
                int level = 0;
                String n1 = null;
                String n2 = null;
                int ptr = 0;
                boolean nextToken;
                for(nextToken=nextToken(); nextToken; nextToken=nextToken()) {
                    if(type != PRTokeniser.TK_COMMENT) {
                        switch(level) {
                            case 0:
                                if(type != PRTokeniser.TK_NUMBER) {
                                	return nextToken;
                                }
                                // The position right after the first number; both fallback paths
                                // seek back here, so tokens read ahead are read again by the next
                                // call.
                                ptr = file.getFilePointer();
                                n1 = stringValue;
                                ++level;
                                continue;
                            case 1:
                                if(type != PRTokeniser.TK_NUMBER) {
                                    // A second token that is not a number: restore the first
                                    // number as the current token, and the token just read comes
                                    // back on the next call.
                                    file.seek(ptr);
                                    type = PRTokeniser.TK_NUMBER;
                                    stringValue = n1;
                                    return nextToken;
                                }else{
                                    n2 = stringValue;
                                    ++level;
                                    continue;
                                }
                            default:
                                // Only an operator token spelled exactly "R" turns the two numbers
                                // into a reference.
                                if(type == PRTokeniser.TK_OTHER && stringValue.equals("R")) {
                                    type = PRTokeniser.TK_REF;
                                    reference = Integer.parseInt(n1);
                                    generation = Integer.parseInt(n2);
                                    return nextToken;
                                }else{
	                                // Two numbers not followed by "R", for example "3 4 ]" in an
	                                // array: report only the first number and rewind so that "4"
	                                // is read next.
	                                file.seek(ptr);
	                                type = PRTokeniser.TK_NUMBER;
	                                stringValue = n1;
	                                return nextToken;
                                }
                        }
                    }
                }
                
                // Also reached when the input ends after one or two numbers, so those numbers are
                // not reported.
                return nextToken; // false: end of input reached
            }
        }

        public PdfReader(final byte[] pdfIn) throws IOException {
            this(new RandomAccessFileOrArray(pdfIn), false);
        }

        public PdfReader(final RandomAccessFileOrArray randomAccessFileOrArray) throws IOException {
            // Only this constructor reads partially; all other public constructors read the whole
            // file.
            this(randomAccessFileOrArray, true);
        }

        public PdfReader(final URL url) throws IOException {
            this(new RandomAccessFileOrArray(url), false);
        }

        public PdfReader(final InputStream asInputStream) throws IOException {
            this(new RandomAccessFileOrArray(asInputStream), false);
        }

        public PdfReader(final String filename) throws IOException {
            this(new RandomAccessFileOrArray(filename), false);
        }

        /**
         * Creates the reader with the new {@link PRTokenizer} class.
         * 
         * @param randomAccessFileOrArray
         *            - stream for PDF File or array
         * @param partial
         *            - If true, the partial keyword will be activated and the entire file will not be read into memory.
         * @throws IOException
         *             - The PDF could not be read.
         * @throws AssertionError
         *             - Can't access field "partial" or "xrefObj" of parent {@link PdfReader}.
         */
        private PdfReader(final RandomAccessFileOrArray randomAccessFileOrArray, final boolean partial) throws IOException {
            // Field "partial" is private field on parent. "partial" must be set here
            try {
                // The parent keeps "partial" private, and it must be set before readPdf or
                // readPdfPartial runs because both depend on it.
                final Field partialField = com.lowagie.text.pdf.PdfReader.class.getDeclaredField("partial");
                partialField.setAccessible(true);
                partialField.set(this, partial);
            }catch(final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                throw new AssertionError("Can't find or access field \"partial\" on PdfReader.", e);
            }

            // Get parent field "xrefObj" to access it later
            try {
                // Looked up once here so that readObjStm can store the objects it parses in the
                // parent's object list.
                xrefObjField = com.lowagie.text.pdf.PdfReader.class.getDeclaredField("xrefObj");
                xrefObjField.setAccessible(true);
            }catch(final NoSuchFieldException | SecurityException | IllegalArgumentException e) {
                throw new AssertionError("Can't find or access field \"xrefObj\" on PdfReader.", e);
            }

            // Both fields must point at the same tokenizer: the parent reads through "tokens",
            // while readDictionary calls the reference-aware method through "fixedTokens".
            this.fixedTokens = new PRTokenizer(randomAccessFileOrArray);
            tokens = fixedTokens;

            // Call parentmethods
            if(partial) {
                readPdfPartial();
            }else{
                readPdf();
            }
        }

        /**
         * Adjusted parent {@link PdfReader#readOneObjStm(PRStream, int)} for {@link PRTokeniser} clarification (
         * {@link PRTokenizer}).
         * 
         * @param stream
         * @param idx
         * @return Object
         * @throws IOException
         */
        protected PdfObject readOneObjStm(final PRStream stream, int idx) throws IOException {

            // Offsets in the stream header are relative to /First, the start of the object data.
            final int first = stream.getAsNumber(PdfName.FIRST).intValue();
            final byte[] b = getStreamBytes(stream, tokens.getFile());
            final PRTokenizer saveTokens = fixedTokens;
            fixedTokens = new PRTokenizer(b);
            tokens = fixedTokens;
            try {
                int address = 0;
                boolean ok = true;
                // The header holds "objectNumber offset" pairs. Reading idx + 1 pairs leaves the
                // offset of pair idx in address; for idx 2 with /First 40 and a third offset of
                // 100, reading starts at 140.
                ++idx;
                for(int k = 0; k < idx; ++k) {
                    ok = tokens.nextToken();
                    if(!ok) {
                        break;
                    }
                    if(tokens.getTokenType() != PRTokeniser.TK_NUMBER) {
                        ok = false;
                        break;
                    }
                    ok = tokens.nextToken();
                    if(!ok) {
                        break;
                    }
                    if(tokens.getTokenType() != PRTokeniser.TK_NUMBER) {
                        ok = false;
                        break;
                    }
                    address = tokens.intValue() + first;
                }
                if(!ok) {
                    throw new InvalidPdfException("Error reading ObjStm");
                }
                tokens.seek(address);
                return readPRObject();
                
            } finally {
                // Restored in finally so that the main file tokenizer is current again even when
                // parsing the stream fails.
                tokens = saveTokens; // reset tokens
                fixedTokens = saveTokens;
            }
            
        }

        /**
         * Adjusted parent {@link PdfReader#readObjStm(PRStream, IntHashtable)} for {@link PRTokeniser} clarification (
         * {@link PRTokenizer}).
         * 
         * @param stream
         *            - PR stream
         * @param map
         *            - int hashtable
         * @throws IOException
         *             see {@link PdfReader#readObjStm(PRStream, IntHashtable)})
         * @throws AssertionError
         *             Cannot access field "xrefObj" on parent {@link PdfReader}
         */
        protected void readObjStm(final PRStream stream, final IntHashtable map) throws IOException {

            final int first = stream.getAsNumber(PdfName.FIRST).intValue();
            final int n = stream.getAsNumber(PdfName.N).intValue();
            final byte[] b = getStreamBytes(stream, tokens.getFile());
            final PRTokenizer saveTokens = fixedTokens;
            fixedTokens = new PRTokenizer(b);
            tokens = fixedTokens;
            try {

                // n comes from /N; with n 0 nothing is read and nothing is stored.
                final int[] address = new int[n];
                final int[] objNumber = new int[n];
                boolean ok = true;
                for(int k = 0; k < n; ++k) {
                    ok = tokens.nextToken();
                    if(!ok) {
                        break;
                    }
                    if(tokens.getTokenType() != PRTokeniser.TK_NUMBER) {
                        ok = false;
                        break;
                    }
                    objNumber[k] = tokens.intValue();
                    ok = tokens.nextToken();
                    if(!ok) {
                        break;
                    }
                    if(tokens.getTokenType() != PRTokeniser.TK_NUMBER) {
                        ok = false;
                        break;
                    }
                    address[k] = tokens.intValue() + first;
                }
                if(!ok) {
                    throw new InvalidPdfException("Error reading ObjStm");
                }
                for(int k = 0; k < n; ++k) {
                    // map is keyed by the position of the object inside this stream, not by object
                    // number.
                    if(map.containsKey(k)) {
                        tokens.seek(address[k]);
                        final PdfObject obj = readPRObject();
                        try {
                            @SuppressWarnings("unchecked")
							final ArrayList<PdfObject> xref = (ArrayList<PdfObject>)xrefObjField.get(this);
                            // ArrayList.set replaces the entry for the object number and requires
                            // that index to exist already.
                            xref.set(objNumber[k], obj);
                        }catch(IllegalArgumentException | IllegalAccessException e) {
                            throw new AssertionError("Can't access field \"xrefObj\" on PdfReader.", e);
                        }
                    }
                }
            } finally {
                // Both fields are restored together, because readDictionary reads through
                // fixedTokens.
                tokens = saveTokens; // reset tokens
                fixedTokens = saveTokens;
            }
            
        }

        /**
         * Adjusted parent {@link PdfReader#readDictionary()} for {@link PRTokeniser} clarification ({@link PRTokenizer}).
         * Dictionary values are read with {@link PRTokenizer#nextValidTokenWithReturn()} so that references are
         * recognized.
         * 
         * @return dictionary
         * @throws IOException
         *             @see {@link PdfReader#readDictionary()}
         */
        protected PdfDictionary readDictionary() throws IOException {

            final PdfDictionary dic = new PdfDictionary();
            // The loop stops at ">>" or at end of input; in the second case the entries read so
            // far are returned.
            while(fixedTokens.nextValidTokenWithReturn() && tokens.getTokenType() != PRTokeniser.TK_END_DIC) {
                if(tokens.getTokenType() != PRTokeniser.TK_NAME) {
                    tokens.throwError("Dictionary key is not a name.");
                }
                final PdfName name = new PdfName(tokens.getStringValue(), false);
                final PdfObject obj = readPRObject();
                // readPRObject reports a closing delimiter as an object with the negated token
                // type, so a negative type means a value is missing.
                final int type = obj.type();
                if(-type == PRTokeniser.TK_END_DIC) {
                    tokens.throwError("Unexpected '>>'");
                }
                if(-type == PRTokeniser.TK_END_ARRAY) {
                    tokens.throwError("Unexpected ']'");
                }
                dic.put(name, obj);
            }

            return dic;
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Tool.class);

    private static final String ENCODING_ATTRIBUTE = "encoding";

    private static final String ENCODING_BASE64 = "base64";

    private static final Rectangle DEFAULT_PAGE_SIZE = PageSize.A4;

    private Tool() {
        /* don't use */
    }

    /**
     * Parses width and height of an pdf element. A number with the suffix "cm" or "pt" must be specified. The suffix
     * will we cut out and the number will we converted in points if suffix "cm" was specified. If no suffix is
     * specified an exception happens.
     * 
     * @param value
     *            - The string value in centimeters or points. A number with the suffix "cm" or "pt".
     * @return The value in points (pt), or -1 if the value is null.
     * @throws IllegalArgumentException
     *             No suffix specified.
     */
    public static float valueInPoints(final String value) {
        // A missing value yields -1 instead of an exception.
        if(value == null) {
        	return -1;
        }

        // The suffix check ignores case, so "10PT" and "2.54Cm" are accepted. Values shorter than
        // two characters make substring throw, and a bare suffix such as "pt" fails in
        // Float.parseFloat.
        if(isInPoints(value)) {
            return valueWithoutSuffix(value);
        } else if(isInCentimeters(value)) {
            final float cm = valueWithoutSuffix(value);
            return convertCmInPt(cm);
        } else {
            throw new IllegalArgumentException("The suffix \"cm\" or \"pt\" must be specified.");
        }
    }

    /**
     * Removes two characters on the end of the string with the expect of a suffix.
     * 
     * @param value
     *            - The string value number with maybe suffix (cm or pt).
     * @return A float without a suffix.
     */
    public static float valueWithoutSuffix(final String value) {
        // Always strips exactly two characters, whatever they are.
        final String str = value.substring(0, value.length() - 2);
        return Float.parseFloat(str);
    }
    
    /**
     * The value is in points if it ends with "pt".
     * 
     * @param value
     *            - The string value.
     * @return Returns true if suffix ends with "pt".
     */
    public static boolean isInPoints(final String value) {
        final int length = value.length();
        final String pt = value.substring(length - 2, length);
        return pt.equalsIgnoreCase("pt");
    }

    /**
     * The value is in centimeters if it ends with "cm".
     * 
     * @param value
     *            - The string value.
     * @return Returns true if suffix ends with "cm".
     */
    public static boolean isInCentimeters(final String value) {
        final int length = value.length();
        final String cm = value.substring(length - 2, length);
        return cm.equalsIgnoreCase("cm");
    }

    /**
     * Converts a float value from "cm" in "pt".
     * 
     * @param cm
     *            - The float value in cm.
     * @return The float value in points.
     */
    public static float convertCmInPt(final float cm) {
        // One inch is 72 points and 2.54 cm, so 2.54 cm gives 72 pt and 21 cm gives about 595.3
        // pt.
        return cm * 72 / 2.54f;
    }

    /**
     * Converts a float value from "pt" in "cm".
     * 
     * @param pt
     *            - The float value in points.
     * @return The float value in cm.
     */
    public static float convertPtInCm(final float pt) {
        // The inverse of convertCmInPt: 72 pt gives 2.54 cm.
        return pt * 2.54f / 72;
    }

    /**
     * Iterative steps to receive the output as binary PDF or as dom4j document with a child that contains the base 64
     * string.
     * 
     * @param out
     *            - The output PDF file as byte array output stream.
     * @return Output as x4document.
     */
    public static X4Document outputOfPDF(final OutputStream out, final boolean toXML) {
        // The stream must be a ByteArrayOutputStream; any other type causes a ClassCastException.
        final byte[] content = ((ByteArrayOutputStream)out).toByteArray();
        LOGGER.debug("preparing output");

        if(toXML) {
            LOGGER.debug("Output type is XML");
            // The XML form has the shape that reader(Element) accepts, so it can be read back in.
            return X4DocumentFactory.createX4Document(createDom4jDoc(content));
        }

        LOGGER.debug("Output type is binary");
        return X4DocumentFactory.createX4Document(content, null, "application/pdf");
    }

    /**
     * Creates a {@link PdfReader} from an text xml element "pdf". The attribute "url" or "encoding" must be set and the
     * text in the element must be a base64 string. The "encoding" attribute is ignored at the moment.
     * 
     * @param source
     *            - PDF file
     * @param readPartially
     *            - read partially or whole
     * @return The pdf reader based on an element.
     * @throws IOException
     */
    public static PdfReader reader(final Element source, final boolean readPartially) throws IOException {
        // full url definition
        PdfReader reader;
        final String urlString = source.attributeValue("url");
        // The encoding doesn't mean that it is really base64
        final String base64 = source.attributeValue(Tool.ENCODING_ATTRIBUTE);
        
        // "url" wins when both attributes are present. Any non-empty "encoding" value selects the
        // second branch, and the element text is always decoded as base64.
        if(urlString != null && urlString.length() > 0) {
            final URL url = new URL(urlString);
            if(readPartially) {
                // The RandomAccessFileOrArray constructor is the one that reads partially.
                reader = new PdfReader(new RandomAccessFileOrArray(url));
            }else{
                reader = new PdfReader(url);
            }
        } else if(base64 != null && base64.length() > 0) {
            // OR file given as base64 encoded
            final String content = source.getTextTrim();
            if(readPartially) {
                // Partial mode here still holds the whole decoded PDF in memory.
                reader = new PdfReader(new RandomAccessFileOrArray(Base64.decodeToBytes(content)));
            }else{
                reader = new PdfReader(Base64.decodeToBytes(content));
            }
        }else{
            // ERROR neither url nor encoded content
            throw new IllegalArgumentException("Expects attribute " + "url" + " or " + ENCODING_ATTRIBUTE + ".");
        }

        return reader;
    }

    /**
     * Creates an image from a base64 encoded String containing an image in a known image format (e.g. JPG). The String
     * may be contained in a inner text or a URL link.
     * 
     * @param imageElement
     *            with inner text or URL.
     * @return The image.
     * @throws IOException
     *             If the image could not be converted.
     * @throws DocumentException 
     */
    public static Image retrieveImage(final Element imageElement) throws IOException, DocumentException {
        final Image image;
        final String urlString = imageElement.attributeValue("url");
        final String encodingAttribute = imageElement.attributeValue(Tool.ENCODING_ATTRIBUTE);
        // "url" wins here too, but unlike reader(Element), "encoding" must equal "base64",
        // ignoring case.
        if(urlString != null && urlString.length() > 0) {
            final URL imageUrl = new URL(urlString);
            image = Image.getInstance(imageUrl);
        }else if(encodingAttribute != null && Tool.ENCODING_BASE64.equalsIgnoreCase(encodingAttribute)) {
            final String content = imageElement.getTextTrim();
            image = Image.getInstance(Base64.decodeToBytes(content));
        }else{
            throw new IllegalArgumentException("Expects attribute " + "url" + " or " + ENCODING_ATTRIBUTE
                + "=" + ENCODING_BASE64 + "." + encodingAttribute);
        }
        return image;
    }

    /**
     * Handles different types of input documents: XML with a "url" or "encoding" attribute, or binary PDF.
     * 
     * @param input
     *            the input document.
     * @param readPartially
     *            read partially or whole.
     * @return PDF reader.
     * @throws IOException
     *             Invalid byte array.
     * 
     */
    public static PdfReader reader(final X4Document input, final boolean readPartially) throws IOException {
    	PdfReader reader;
        // load PDF template
        try {
        	// Content that cannot be parsed as XML counts as a binary PDF. XML without "url" or
        	// "encoding" still fails with IllegalArgumentException.
        	final Element rootElement = input.getAsDocument().getRootElement();
            reader = reader(rootElement, readPartially);
        }catch(final org.dom4j.DocumentException docException) {
            /*
             * OR file given as binary
             */
            reader = new PdfReader(input.getAsByteArray());
        }
        return reader;
    }


    /**
     * Creates plain empty pdf pages.
     * 
     * @param pageCount
     *            the number of empty pages.
     * @return empty bytes of pages.
     */
    private static byte[] createEmptyPdfPages(final int pageCount) {
        final Rectangle pageSize = Tool.DEFAULT_PAGE_SIZE;
        byte[] emptyPageData;
        try {
            // write the empty pages into memory
            final ByteArrayOutputStream  outStream = new ByteArrayOutputStream();
            final Document emptyPages = new Document();
            final PdfWriter pdfWriter = PdfWriter.getInstance(emptyPages, outStream);
            emptyPages.open();
            for(int pageNr = 0; pageNr < pageCount; ++pageNr) {
                emptyPages.newPage();
                // Every page is A4.
                emptyPages.setPageSize(pageSize);
                // Nothing is drawn on the page, so it is marked as not empty to make the writer
                // emit it.
                pdfWriter.setPageEmpty(false);
            }
            emptyPages.close();
            emptyPageData = outStream.toByteArray();
        }catch(final DocumentException e) {
            // A DocumentException leads to a null result.
            emptyPageData = null;
        }

        return emptyPageData;
    }

    /**
     *  Creates a PdfReader with empty pages.
     * 
     * @param pageCount
     *            of pages.
     * @return pdf reader with plain empty pages.
     * @throws IOException
     *             not possible (because the plain values are in the correct format).
     */
    public static PdfReader readerEmptyPdfPages(final int pageCount) throws IOException {
        // The page count is passed on unchecked.
        final byte[] emptyPdfData = createEmptyPdfPages(pageCount);
        return new PdfReader(emptyPdfData);
    }

    /**
     * Puts the byte array contained in an XML document in an inner value.
     * 
     * @param content
     * @return XML Document with base64 string
     */
    private static org.dom4j.Document createDom4jDoc(final byte[] content) {
        final org.dom4j.Document document = DocumentHelper.createDocument();
        final Element root = document.addElement("PDF");
        // The root "PDF" with encoding="base64" is the form read by reader(Element).
        root.addAttribute(ENCODING_ATTRIBUTE, ENCODING_BASE64);
        root.addText(Base64.encodeToString(content, true));
        return document;
    }

}

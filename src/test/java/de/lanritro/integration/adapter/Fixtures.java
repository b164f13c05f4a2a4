/*
 * Builds test inputs in memory and reads outputs back: PDFs with text pages, a two-field form,
 * images, PNGs and multi-page TIFFs with explicit resolution fields, plus readers for page texts,
 * images per page and TIFF pages with their directories. Adapters are created through
 * AdapterRunner from name-value pairs and initialised. Documents are wrapped as X4Document and
 * read back as UTF-8. Both tiff() and tiffPages() go through the JDK's own TIFF reader, and tiff()
 * writes with the writer paired to it.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Builds the tests' PDFs, forms, images and TIFFs in code, and adapters as the runner configures
 * them.
 */
public final class Fixtures {

	private Fixtures() {
	}

	/**
	 * @return the adapter with its bean defaults, then the parameters (name, value, ...), then init.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Adapter> T adapter(Class<T> type, Status status, String... parameters) throws Exception {
		// Insertion order of the pairs is kept. A repeated name keeps its last value, and an odd
		// count of arguments fails with an index out of bounds on the last name.
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < parameters.length; i += 2) {
			map.put(parameters[i], parameters[i + 1]);
		}
		// The cast is unchecked because the runner builds the adapter from the class name.
		T adapter = (T) AdapterRunner.createAdapter(type.getName(), map);
		adapter.init(status, 1L);
		return adapter;
	}

	public static <T extends Adapter> T adapter(Class<T> type, String... parameters) throws Exception {
		return adapter(type, new Status(), parameters);
	}

	public static X4Document doc(byte[] content) {
		return X4DocumentFactory.createX4Document(content, null, null);
	}

	public static X4Document doc(String xml) {
		// XML strings are encoded as UTF-8, matching text(), so non-ASCII values in the form tests
		// survive the round trip.
		return doc(xml.getBytes(StandardCharsets.UTF_8));
	}

	public static String text(X4Document document) {
		return new String(document.getAsByteArray(), StandardCharsets.UTF_8);
	}

	public static String base64(byte[] content) {
		return Base64.getEncoder().encodeToString(content);
	}

	public static String pdfElement(byte[] pdf) {
		return "<PDF encoding=\"base64\">" + base64(pdf) + "</PDF>";
	}

	/**
	 * @return a PDF with one page per text, the text written on it.
	 */
	public static byte[] pdf(String... pageTexts) throws IOException {
		// Each page has PDPage's default size, US Letter at 612 x 792 points, which is the size
		// the image tests scale from. With no arguments, a document with no pages is saved.
		try (PDDocument document = new PDDocument()) {
			for (String pageText : pageTexts) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 20);
					content.newLineAtOffset(72, 700);
					content.showText(pageText);
					content.endText();
				}
			}
			return save(document);
		}
	}

	/**
	 * @return a one-page PDF form with the text fields "name" and "city".
	 */
	public static byte[] form() throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			// The form gets default resources with a font, and the default appearance names that
			// font by its resource key Helv, so filled fields can get appearance streams.
			PDAcroForm form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultResources(resources);
			form.setDefaultAppearance("/Helv 12 Tf 0 g");
			int y = 700;
			for (String name : new String[] {"name", "city"}) {
				PDTextField field = new PDTextField(form);
				field.setPartialName(name);
				form.getFields().add(field);
				// y -= 40 runs before the rectangle is built, so name sits at y 660 and city at y
				// 620, each 200 x 20 points. Because name is above city, flattened text lists the
				// name line first.
				field.getWidgets().get(0).setRectangle(new PDRectangle(50, y -= 40, 200, 20));
				field.getWidgets().get(0).setPage(page);
				// A widget shows on the page only once it is in the page's annotation list;
				// setPage alone does not put it there.
				page.getAnnotations().add(field.getWidgets().get(0));
			}
			return save(document);
		}
	}

	public static byte[] save(PDDocument document) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		return out.toByteArray();
	}

	public static List<String> pageTexts(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			List<String> texts = new ArrayList<>();
			PDFTextStripper stripper = new PDFTextStripper();
			// PDFTextStripper counts pages from 1. Setting the start and end to the same page
			// extracts one page at a time, and trim drops the line break each page's text ends
			// with.
			for (int page = 1; page <= document.getNumberOfPages(); page++) {
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				texts.add(stripper.getText(document).trim());
			}
			return texts;
		}
	}

	/**
	 * @return the number of images on each page.
	 */
	public static List<Integer> imagesPerPage(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			List<Integer> counts = new ArrayList<>();
			for (PDPage page : document.getPages()) {
				// Counts the XObject names in each page's own resources, and 0 for a page without
				// resources.
				counts.add(page.getResources() == null ? 0 : (int) StreamSupport.stream(page.getResources().getXObjectNames().spliterator(), false).count());
			}
			return counts;
		}
	}

	/**
	 * @return a white image with a red square in its upper left quarter.
	 */
	public static BufferedImage image(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(Color.RED);
		// The square uses integer halves: a 5 x 3 image gets a red 2 x 1 square at its top left,
		// and the rest stays white.
		graphics.fillRect(0, 0, width / 2, height / 2);
		graphics.dispose();
		return image;
	}

	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image(width, height), "png", out);
		return out.toByteArray();
	}

	/**
	 * @return a TIFF with one page per {width, height, resolution, resolution unit[, resolution
	 *         denominator]}, written with the given compression types.
	 */
	public static byte[] tiff(String[] compressions, int[]... pages) throws IOException {
		// Takes the writer paired with the JDK reader, so the same plugin writes and reads the
		// test files.
		ImageWriter writer = ImageIO.getImageWriter(reader());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream output = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(output);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < pages.length; i++) {
				BufferedImage image = image(pages[i][0], pages[i][1]);
				ImageWriteParam param = writer.getDefaultWriteParam();
				// Explicit mode must be set before a compression type is accepted. compressions
				// needs at least one entry per page.
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compressions[i]);
				TIFFDirectory directory = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
				BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
				// The fifth entry, when present, is the denominator, otherwise 1. For example,
				// {100, 50, 300, 2} gives 300/1 and {100, 50, 3, 2, 10} gives 3/10. The same
				// rational goes into both tags 282 and 283.
				long[][] resolution = {{pages[i][2], pages[i].length > 4 ? pages[i][4] : 1}};
				directory.addTIFFField(new TIFFField(tags.getTag(282), TIFFTag.TIFF_RATIONAL, 1, resolution));
				directory.addTIFFField(new TIFFField(tags.getTag(283), TIFFTag.TIFF_RATIONAL, 1, resolution));
				// TIFF_SHORT values are passed as a char array, hence the cast of the unit.
				directory.addTIFFField(new TIFFField(tags.getTag(296), TIFFTag.TIFF_SHORT, 1, new char[] {(char) pages[i][3]}));
				writer.writeToSequence(new IIOImage(image, null, directory.getAsMetadata()), param);
			}
			writer.endWriteSequence();
		}
		return out.toByteArray();
	}

	/**
	 * @return the JDK's TIFF reader.
	 */
	public static ImageReader reader() {
		// The lambda makes the iterator usable in the loop. Of the registered TIFF readers, only
		// one whose class lies in com.sun.imageio is taken, so other TIFF plugins on the classpath
		// are skipped.
		for (ImageReader reader : (Iterable<ImageReader>) () -> ImageIO.getImageReadersByFormatName("tiff")) {
			if (reader.getClass().getName().startsWith("com.sun.imageio.")) {
				return reader;
			}
		}
		throw new IllegalStateException("The JDK's TIFF reader is missing");
	}

	/**
	 * @return the pages of a TIFF with their directories.
	 */
	public static List<IIOImage> tiffPages(byte[] tiff) throws IOException {
		ImageReader reader = reader();
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
			reader.setInput(input);
			List<IIOImage> pages = new ArrayList<>();
			// getNumImages(true) lets the reader scan the whole stream to count pages. Each page
			// is read with its image metadata, which directory() parses.
			for (int i = 0; i < reader.getNumImages(true); i++) {
				pages.add(new IIOImage(reader.read(i), null, reader.getImageMetadata(i)));
			}
			return pages;
		}
	}

	public static TIFFDirectory directory(IIOImage page) throws IOException {
		return TIFFDirectory.createFromMetadata(page.getMetadata());
	}
}

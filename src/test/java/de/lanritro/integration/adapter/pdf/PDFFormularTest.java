package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.form;
import static de.lanritro.integration.adapter.Fixtures.pageTexts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.fdf.FDFField;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests PDFFormular on a two-field form written to a temporary file before each test: importing
 * and flattening FDF and XFDF, setting fields from XML, flattening a PDF, and exporting FDF. The
 * FDF and XFDF texts name the form by its file path, so the adapter is handed only those texts and
 * reaches the form through the path. fieldValues reads the result's fields back, and pageTexts
 * shows what flattening printed on the page.
 */
class PDFFormularTest {

	/**
	 * JUnit creates a fresh directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	private Path form;

	private String fdf;

	private String xfdf;

	@BeforeEach
	void writeForm() throws Exception {
		// Files.write returns the path that both texts embed. A test that rewrites this file
		// changes what the next import reads.
		form = Files.write(dir.resolve("form.pdf"), form());
		// In this minimal FDF, /F names the form file and /Fields sets name and city by /T and /V.
		fdf = "%FDF-1.2\n1 0 obj\n<< /FDF << /F (" + form + ") /Fields [ << /T (name) /V (Anna) >> << /T (city) /V (Berlin) >> ] >> >>\nendobj\n"
				+ "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
		// In the XFDF counterpart, f href names the form file and each field element carries its
		// value.
		xfdf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><f href=\"" + form + "\"/><fields>"
				+ "<field name=\"name\"><value>Bert</value></field><field name=\"city\"><value>Hamburg</value></field></fields></xfdf>";
	}

	/**
	 * @return the values of the form's fields, or null when the PDF has no fields left.
	 */
	private static List<String> fieldValues(byte[] pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf)) {
			PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
			// A flattened PDF has no fields left, which the tests detect through this null.
			if (acroForm == null || acroForm.getFields().isEmpty()) {
				return null;
			}
			return Arrays.asList(acroForm.getField("name").getValueAsString(), acroForm.getField("city").getValueAsString());
		}
	}

	@Test
	void importsFdfAndXfdf() throws Exception {
		assertEquals(Arrays.asList("Anna", "Berlin"), fieldValues(adapter(PDFFormular.class).doImportFDF(doc(fdf)).getAsByteArray()));
		assertEquals(Arrays.asList("Bert", "Hamburg"), fieldValues(adapter(PDFFormular.class).doImportXFDF(doc(xfdf)).getAsByteArray()));
	}

	@Test
	void importsWithPreservedExtendedAttributesAsAnIncrementalUpdate() throws Exception {
		// a form filled before, so the import writes its fields' appearance streams anew
		byte[] filled = adapter(PDFFormular.class).doImportFDF(doc(fdf)).getAsByteArray();
		// Writing the filled PDF over the form file makes the next XFDF import start from it.
		Files.write(form, filled);
		byte[] result = adapter(PDFFormular.class, "preserveExtendedAttributes", "true").doImportXFDF(doc(xfdf)).getAsByteArray();
		// With preserved attributes, the result begins with the filled PDF's bytes unchanged, as
		// an incremental update appends to the end. The flattened page then shows the new values.
		assertArrayEquals(filled, Arrays.copyOf(result, filled.length));
		assertEquals(Arrays.asList("Bert", "Hamburg"), fieldValues(result));
		assertEquals("Bert\nHamburg", pageTexts(adapter(PDFFormular.class).doFlatten(doc(result)).getAsByteArray()).get(0));
	}

	@Test
	void flattensFdfAndXfdf() throws Exception {
		byte[] flattened = adapter(PDFFormular.class).doFlattenFDF(doc(fdf)).getAsByteArray();
		assertNull(fieldValues(flattened));
		assertEquals("Anna\nBerlin", pageTexts(flattened).get(0));
		flattened = adapter(PDFFormular.class).doFlattenXFDF(doc(xfdf)).getAsByteArray();
		assertNull(fieldValues(flattened));
		assertEquals("Bert\nHamburg", pageTexts(flattened).get(0));
	}

	@Test
	void refusesFlatteningWithPreservedExtendedAttributes() throws Exception {
		PDFFormular formular = adapter(PDFFormular.class, "preserveExtendedAttributes", "true");
		// This message is the adapter exception's own rather than a cause's.
		assertEquals("Field flattening is not supported in append mode.", assertThrows(AdapterExecutionException.class, () -> formular.doFlattenFDF(doc(fdf))).getMessage());
		assertThrows(AdapterExecutionException.class, () -> formular.doFlattenXFDF(doc(xfdf)));
		// Flattening a plain PDF is refused as well. Only the exception type is checked for these
		// two.
		assertThrows(AdapterExecutionException.class, () -> formular.doFlatten(doc(form())));
	}

	@Test
	void setsFields() throws Exception {
		// flatten false keeps the fields. The non-ASCII value checks that the UTF-8 XML reaches
		// the field intact.
		String xml = "<Form><Document flatten=\"false\">" + form + "</Document><Field name=\"name\">Carla</Field><Field name=\"city\">Köln</Field></Form>";
		assertEquals(Arrays.asList("Carla", "Köln"), fieldValues(adapter(PDFFormular.class).doSetFields(doc(xml)).getAsByteArray()));
	}

	@Test
	void setsFieldsFlattenedDroppingThePreservation() throws Exception {
		// Only one field is set, so the page shows that value alone.
		String xml = "<Form><Document flatten=\"true\">" + form + "</Document><Field name=\"name\">Dora</Field></Form>";
		PDFFormular formular = adapter(PDFFormular.class, "preserveExtendedAttributes", "true");
		byte[] flattened = formular.doSetFields(doc(xml)).getAsByteArray();
		assertNull(fieldValues(flattened));
		assertEquals("Dora", pageTexts(flattened).get(0));
		// Flattening wins over preservation, and the adapter's configuration bean keeps the flag
		// false afterwards.
		assertEquals(false, formular.getConfigurationBean().getPreserveExtendedAttributes());
	}

	@Test
	void flattensAFilledForm() throws Exception {
		byte[] filled = adapter(PDFFormular.class).doImportFDF(doc(fdf)).getAsByteArray();
		// doFlatten takes the filled PDF itself, not an FDF that names it.
		byte[] flattened = adapter(PDFFormular.class).doFlatten(doc(filled)).getAsByteArray();
		assertNull(fieldValues(flattened));
		assertEquals("Anna\nBerlin", pageTexts(flattened).get(0));
	}

	@Test
	void exportsTheFieldValuesAsFdf() throws Exception {
		byte[] filled = adapter(PDFFormular.class).doImportXFDF(doc(xfdf)).getAsByteArray();
		try (FDFDocument exported = FDFDocument.load(new ByteArrayInputStream(adapter(PDFFormular.class).doExportFDF(doc(filled)).getAsByteArray()))) {
			List<FDFField> fields = exported.getCatalog().getFDF().getFields();
			// The fields are expected in the form's order, name first, then city.
			assertEquals("name=Bert city=Hamburg", fields.get(0).getPartialFieldName() + "=" + fields.get(0).getValue() + " "
					+ fields.get(1).getPartialFieldName() + "=" + fields.get(1).getValue());
			// The exported FDF names its file PDF.pdf rather than the form's temporary path.
			assertEquals("PDF.pdf", exported.getCatalog().getFDF().getFile().getFile());
		}
	}
}

/*
 * Fills, flattens and exports PDF AcroForm fields for XML-driven operations. The FDF and XFDF
 * operations read form data from the input, open the PDF named by that data's file entry from the
 * local file system, import the values, optionally flatten, and return the saved PDF. When
 * extended attributes are preserved, the catalog, trailer, form, fields and widgets are marked as
 * changed and the PDF is saved incrementally, so each flattening FDF operation and Flatten refuse
 * to run while that setting is on. Set Fields takes values from XML, Flatten flattens an input
 * PDF, and Export FDF writes a PDF's field values as FDF.
 */
package de.lanritro.integration.adapter.pdf;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.pdf.configuration.PDFFormularConfiguration;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.fdf.FDFCatalog;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "PDF Form",
		category = "PDF Processing",
		description = "Creates a PDF document from (X)FDF form data, and extracts an FDF document from a PDF document containing form fields.",
		configurationBeanClass = PDFFormularConfiguration.class,
		version = "2.0.0")
public class PDFFormular implements Adapter
{
	/**
	 * Written into every exported FDF as the PDF it refers to; the import operations open the PDF
	 * named by that entry, and java.io.File resolves a relative name like this one against the
	 * working directory.
	 */
	private static final String PDF_FILE_PATH = "PDF.pdf";
	private static final String FIELD_FLATTENING_IS_NOT_SUPPORTED = "Field flattening is not supported in append mode.";
	private static final Logger LOGGER = LoggerFactory.getLogger(PDFFormular.class);

	/**
	 * Shared by all operations of this instance; checkFlattenFlagWithPreservation can switch its
	 * preserve flag off, and the change holds for later calls too.
	 */
	private final PDFFormularConfiguration configuration;

	public PDFFormular()
	{
		configuration = new PDFFormularConfiguration();
	}

	@Override
	public PDFFormularConfiguration getConfigurationBean()
	{
		return configuration;
	}

	public void cleanup() throws AdapterException
	{
		//No cleanup needed
	}

	/**
	 * Passes preserve=false, flatten=true, xfdf=true; the guard before it throws when the
	 * configuration asks to preserve extended attributes, since flattening is not supported in
	 * append mode.
	 */
	@AdapterOperation(name = "Flatten XFDF")
	public X4Document doFlattenXFDF(final X4Document input)
	{
		checkPreserveExtendedAttributes();

		try (ByteArrayOutputStream outputStream = buildPDFFromFDFDocument(input, false, true, true))
		{
			return PDFOperations.outputOfPDF(outputStream, false);
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Keeps the fields fillable and honours the configured preserve flag, so the result may be an
	 * incremental save appended to the original PDF.
	 */
	@AdapterOperation(name = "Import XFDF")
	public X4Document doImportXFDF(final X4Document input)
	{
		try (ByteArrayOutputStream outputStream = buildPDFFromFDFDocument(input, configuration.getPreserveExtendedAttributes(), false, true))
		{
			return PDFOperations.outputOfPDF(outputStream, false);
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Same as Flatten XFDF, but the input is parsed as binary FDF.
	 */
	@AdapterOperation(name = "Flatten FDF")
	public X4Document doFlattenFDF(final X4Document input)
	{
		checkPreserveExtendedAttributes();

		try (ByteArrayOutputStream outputStream = buildPDFFromFDFDocument(input, false, true, false))
		{
			return PDFOperations.outputOfPDF(outputStream, false);
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Same as Import XFDF, but the input is parsed as binary FDF.
	 */
	@AdapterOperation(name = "Import FDF")
	public X4Document doImportFDF(final X4Document input)
	{
		try (ByteArrayOutputStream outputStream = buildPDFFromFDFDocument(input, configuration.getPreserveExtendedAttributes(), false, false))
		{
			return PDFOperations.outputOfPDF(outputStream, false);
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Expects a Document child of the root whose text is a PDF path and whose flatten attribute
	 * requests flattening, plus Field children that each name a field and carry its new value as
	 * text.
	 */
	@AdapterOperation(name = "Set Fields")
	public X4Document doSetFields(final X4Document input)
	{

		try
		{
			final Document doc = input.getAsDocument();
			final boolean flatten = checkFlattenFlagWithPreservation(doc);
			return setFieldsToPDFDocument(doc, flatten);
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * The input itself is the PDF; the whole form is flattened and the result is tagged
	 * application/pdf with no charset.
	 */
	@AdapterOperation(name = "Flatten")
	public X4Document doFlatten(final X4Document input)
	{
		checkPreserveExtendedAttributes();

		try (PDDocument pdfDocument = PDDocument.load(input.getAsInputStream());
			 ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			final PDAcroForm acroForm = pdfDocument.getDocumentCatalog().getAcroForm();
			acroForm.flatten();

			pdfDocument.save(out);
			return X4DocumentFactory.createX4Document(out.toByteArray(), null, "application/pdf");
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	/**
	 * Returns FDF bytes tagged text/plain with UTF-8.
	 */
	@AdapterOperation(name = "Export FDF")
	public X4Document doExportFDF(final X4Document input)
	{
		try (PDDocument pdfDocument = PDDocument.load(input.getAsInputStream());
			 ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			exportFDFDocument(pdfDocument, out);
			return X4DocumentFactory.createX4Document(out.toByteArray(), "UTF-8", "text/plain");
		}
		catch (final Exception e)
		{
			throw new AdapterExecutionException(e);
		}
	}

	private void exportFDFDocument(final PDDocument pdfDocument, final ByteArrayOutputStream out) throws IOException
	{
		// exportFDF builds the FDF from the current field values; the try block closes it after it
		// is written to out.
		try (FDFDocument fdfDocument = pdfDocument.getDocumentCatalog().getAcroForm().exportFDF())
		{
			// A file specification is built from the document information dictionary, and then its
			// file name is replaced by PDF_FILE_PATH, so the FDF always points at that fixed name.
			final PDFileSpecification fileSpecification = PDFileSpecification.createFS(pdfDocument.getDocumentInformation().getCOSObject());

			fdfDocument.getCatalog().getFDF().setFile(fileSpecification);
			fdfDocument.getCatalog().getFDF().getFile().setFile(PDF_FILE_PATH);
			fdfDocument.save(out);
		}
	}

	/**
	 * The FDF is opened first because the PDF's location is read from it; both documents are
	 * closed once the bytes are saved.
	 */
	private ByteArrayOutputStream buildPDFFromFDFDocument(final X4Document input, final boolean preserveExtendedAttributes, final boolean needToFlatten, final boolean isXFDF) throws IOException
	{
		try (FDFDocument fdfDocument = getFormDataFieldsFileFromInput(input, preserveExtendedAttributes, isXFDF);
			 PDDocument pdfDocument = getPDDocumentFromFormDataFieldsFile(fdfDocument, preserveExtendedAttributes))
		{
			importFDFToPDDocument(fdfDocument, pdfDocument.getDocumentCatalog().getAcroForm(), needToFlatten, preserveExtendedAttributes);
			return savePDDocumentAsByteArray(pdfDocument, preserveExtendedAttributes);
		}
	}

	/**
	 * Returning out after the try has closed it works, because closing a ByteArrayOutputStream has
	 * no effect and its bytes stay readable.
	 */
	private ByteArrayOutputStream savePDDocumentAsByteArray(final PDDocument pdfDocument, final boolean preserveExtendedAttributes) throws IOException
	{
		try (ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			if (preserveExtendedAttributes)
			{
				pdfDocument.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
				// appended to the unchanged bytes, so the signature of the extended usage rights stays valid
				pdfDocument.saveIncremental(out);
			}
			else
			{
				pdfDocument.save(out);
			}
			return out;
		}
	}

	/**
	 * Values are imported before anything is marked, so the marks cover the newly written values
	 * and appearances.
	 */
	private void importFDFToPDDocument(final FDFDocument fdfDocument, final PDAcroForm acroForm, final boolean needToFlatten, final boolean preserveExtendedAttributes) throws IOException
	{
		acroForm.importFDF(fdfDocument);

		if (preserveExtendedAttributes)
		{
			acroForm.getCOSObject().setNeedToBeUpdated(true);
			// the incremental save writes only the objects marked: the filled fields and their appearances
			for (final PDField field : acroForm.getFieldTree())
			{
				field.getCOSObject().setNeedToBeUpdated(true);
				for (final PDAnnotationWidget widget : field.getWidgets())
				{
					widget.getCOSObject().setNeedToBeUpdated(true);
					// Widgets without an appearance dictionary are marked only at field and widget
					// level.
					if (widget.getAppearance() != null)
					{
						widget.getAppearance().getCOSObject().setNeedToBeUpdated(true);
						((COSUpdateInfo) widget.getAppearance().getNormalAppearance().getCOSObject()).setNeedToBeUpdated(true);
					}
				}
			}
		}

		// Only the flatten operations pass true here, and they always pass preserve=false, so
		// flattening is never combined with an incremental save.
		if (needToFlatten)
		{
			acroForm.flatten();
		}
	}

	private PDDocument getPDDocumentFromFormDataFieldsFile(final FDFDocument fdfDocument, final boolean preserveExtendedAttributes) throws IOException
	{
		final FDFCatalog fdfCatalog = fdfDocument.getCatalog();
		// The FDF's file entry gives the path of the PDF to fill; loading throws an IOException if
		// that file cannot be read.
		final PDDocument pdDocument = PDDocument.load(new File(fdfCatalog.getFDF().getFile().getFile()));

		if (preserveExtendedAttributes)
		{
			final PDDocumentCatalog documentCatalog = pdDocument.getDocumentCatalog();
			// The trailer and catalog are marked so that an incremental save includes them along
			// with the changed form objects.
			pdDocument.getDocument().getTrailer().setNeedToBeUpdated(true);
			documentCatalog.getCOSObject().setNeedToBeUpdated(true);
		}

		return pdDocument;
	}

	private FDFDocument getFormDataFieldsFileFromInput(final X4Document input, final boolean preserveExtendedAttributes, final boolean isXFDF) throws IOException
	{
		final FDFDocument formDataFieldsDocument;
		// XFDF is the XML form, FDF the binary one; both are loaded into the same FDFDocument
		// model.
		if (isXFDF)
		{
			formDataFieldsDocument = FDFDocument.loadXFDF(input.getAsInputStream());
		}
		else
		{
			formDataFieldsDocument = FDFDocument.load(input.getAsInputStream());
		}

		if (preserveExtendedAttributes)
		{
			formDataFieldsDocument.getDocument().getTrailer().setNeedToBeUpdated(true);
			formDataFieldsDocument.getCatalog().getCOSObject().setNeedToBeUpdated(true);
		}

		return formDataFieldsDocument;
	}

	private boolean checkFlattenFlagWithPreservation(final Document doc)
	{
		// The XPath finds a Document child of the root. A missing attribute gives an empty string,
		// which parseBoolean treats as false, as it does every value except "true" in any case.
		final boolean flatten = Boolean.parseBoolean(doc.valueOf("*/Document/@flatten"));

		if (flatten && configuration.getPreserveExtendedAttributes())
		{
			LOGGER.warn("Field flattening is not supported with preservation of extended attributes. Parameter \"PreserveExtendedAttributes\" will be set to \"false\".");
			configuration.setPreserveExtendedAttributes(false);
		}

		return flatten;
	}

	private X4Document setFieldsToPDFDocument(final Document doc, final boolean flatten) throws IOException
	{

		// Opens the PDF from the local path held in the Document element's text.
		try (PDDocument pdfDocument = PDDocument.load(new File(doc.selectSingleNode("*/Document").getText()));
			 ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			final PDAcroForm acroForm = pdfDocument.getDocumentCatalog().getAcroForm();

			// Fields are set in document order, so a field named twice keeps the later value.
			for (final Iterator<Element> it = doc.selectNodes("*/Field").stream().map(Element.class::cast).iterator(); it.hasNext(); )
			{
				final Element e = it.next();
				// The name is looked up as the field's fully qualified name in the form.
				final PDField field = acroForm.getField(e.attributeValue("name"));
				field.setValue(e.getText());
			}

			if (flatten)
			{
				acroForm.flatten();
			}

			pdfDocument.save(out);
			return X4DocumentFactory.createX4Document(out.toByteArray(), null, "application/pdf");
		}
	}

	/**
	 * Guard for the operations that always flatten; it throws before any input is read.
	 */
	private void checkPreserveExtendedAttributes()
	{
		if (configuration.getPreserveExtendedAttributes())
		{
			throw new AdapterExecutionException(FIELD_FLATTENING_IS_NOT_SUPPORTED);
		}
	}
}

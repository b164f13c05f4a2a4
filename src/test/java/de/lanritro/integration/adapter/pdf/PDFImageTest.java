/*
 * Tests that PDFImage.doAddImages draws images, read from a file URL or from base64 text, onto
 * chosen pages of a PDF, and makes blank pages when no PDF is given. It also tests how
 * getRotationInRadians chooses between a degree attribute and a radian attribute. Files go into a
 * JUnit temporary directory.
 */
package de.lanritro.integration.adapter.pdf;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.base64;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.imagesPerPage;
import static de.lanritro.integration.adapter.Fixtures.pageTexts;
import static de.lanritro.integration.adapter.Fixtures.pdf;
import static de.lanritro.integration.adapter.Fixtures.png;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFImageTest {

	/**
	 * JUnit injects a new directory for each test and deletes it afterwards, so the written files
	 * need no cleanup.
	 */
	@TempDir
	Path dir;

	@Test
	void addsImagesFromUrlAndBase64ToThePdf() throws Exception {
		Path pdf = Files.write(dir.resolve("in.pdf"), pdf("one", "two"));
		Path png = Files.write(dir.resolve("in.png"), png(40, 20));
		// Both images go to page 2; only the base64 one gives a width and height, 2 cm by 1 cm.
		String xml = "<Root><PDF url=\"" + pdf.toUri() + "\"/><Image page=\"2\" xPos=\"1cm\" yPos=\"1cm\" url=\"" + png.toUri() + "\"/>"
				+ "<Image page=\"2\" xPos=\"5cm\" yPos=\"5cm\" width=\"2cm\" height=\"1cm\" encoding=\"base64\">" + base64(png(10, 10)) + "</Image></Root>";
		byte[] result = adapter(PDFImage.class).doAddImages(doc(xml)).getAsByteArray();
		assertEquals(Arrays.asList("one", "two"), pageTexts(result));
		// Page 1 keeps no image and page 2 gets both, while the texts above show that no page was
		// added or lost.
		assertEquals(Arrays.asList(0, 2), imagesPerPage(result));
	}

	@Test
	void createsAsManyPagesAsTheHighestPageWithoutAPdf() throws Exception {
		String xml = "<Root><Image page=\"3\" xPos=\"1cm\" yPos=\"1cm\" encoding=\"base64\">" + base64(png(10, 10)) + "</Image></Root>";
		// Pages 1 and 2 are expected to be made empty only so that page 3 exists.
		assertEquals(Arrays.asList(0, 0, 1), imagesPerPage(adapter(PDFImage.class).doAddImages(doc(xml)).getAsByteArray()));
	}

	@Test
	void takesTheRotationInDegreesBeforeRadians() throws Exception {
		PDFImage image = new PDFImage();
		// 90 degrees becomes π/2 and wins over rad; an empty degree falls back to rad, and with
		// neither attribute the angle is 0.
		assertEquals(Math.PI / 2, image.getRotationInRadians(DocumentHelper.parseText("<Image degree=\"90\" rad=\"1\"/>").getRootElement()), 1e-9);
		assertEquals(1.0, image.getRotationInRadians(DocumentHelper.parseText("<Image degree=\"\" rad=\"1\"/>").getRootElement()), 1e-9);
		assertEquals(0.0, image.getRotationInRadians(DocumentHelper.parseText("<Image/>").getRootElement()), 1e-9);
	}
}

/*
 * Tests that Img2Tiff builds a multi-page TIFF in which each input image, read from a file URL,
 * follows a thumbnail page of itself. It also covers images that ImageIO reads as TYPE_CUSTOM, the
 * release of the image files, and an ERROR status with the exception text when an input fails.
 */
package de.lanritro.integration.adapter.tiff;

import static de.lanritro.integration.adapter.Fixtures.adapter;
import static de.lanritro.integration.adapter.Fixtures.doc;
import static de.lanritro.integration.adapter.Fixtures.png;
import static de.lanritro.integration.adapter.Fixtures.text;
import static de.lanritro.integration.adapter.Fixtures.tiff;
import static de.lanritro.integration.adapter.Fixtures.tiffPages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Img2TiffTest {

	@TempDir
	Path dir;

	/**
	 * @return each page of the PackBits TIFF made from the images as its size, its upper left
	 *         pixel (of the red quarter) and its lower right pixel (white).
	 */
	private static List<String> pages(String xml) throws Exception {
		List<String> pages = new ArrayList<>();
		for (IIOImage page : tiffPages(adapter(Img2Tiff.class, "compression", "4").doCreateMultiTiff(doc(xml)).getAsByteArray())) {
			BufferedImage image = (BufferedImage) page.getRenderedImage();
			// getRGB returns ARGB, so ffff0000 is opaque red and ffffffff is opaque white.
			pages.add(image.getWidth() + "x" + image.getHeight() + " " + Integer.toHexString(image.getRGB(0, 0)) + " "
					+ Integer.toHexString(image.getRGB(image.getWidth() - 1, image.getHeight() - 1)));
		}
		return pages;
	}

	@Test
	void writesAThumbnailAndTheImageForEachInput() throws Exception {
		Path first = Files.write(dir.resolve("a.png"), png(40, 20));
		Path second = Files.write(dir.resolve("b.png"), png(30, 60));
		String xml = "<images><image url=\"" + first.toUri() + "\" thumbnail_scale=\"0.5\"/><image url=\"" + second.toUri() + "\"/></images>";
		// Scale 0.5 turns 40x20 into a 20x10 thumbnail; the second image has no thumbnail_scale
		// and gets a thumbnail of its full 30x60 size.
		assertEquals(Arrays.asList("20x10 ffff0000 ffffffff", "40x20 ffff0000 ffffffff", "30x60 ffff0000 ffffffff", "30x60 ffff0000 ffffffff"), pages(xml));
	}

	@Test
	void makesTheThumbnailOfAnImageOfCustomTypeInRgb() throws Exception {
		// ImageIO reads an RGB TIFF as BufferedImage.TYPE_CUSTOM
		Path rgb = Files.write(dir.resolve("rgb.tif"), tiff(new String[] {"LZW"}, new int[] {40, 20, 300, 2}));
		// Halving 40x20 gives 20x10, just as for a PNG, so the custom-typed image is expected to
		// scale the same way.
		assertEquals(Arrays.asList("20x10 ffff0000 ffffffff", "40x20 ffff0000 ffffffff"), pages("<images><image url=\"" + rgb.toUri() + "\" thumbnail_scale=\"0.5\"/></images>"));
	}

	@Test
	void closesTheImageFiles() throws Exception {
		// toRealPath resolves links, such as a symlinked temporary directory, so the path can
		// equal the canonical files that the descriptors point to.
		Path image = Files.write(dir.resolve("a.png"), png(4, 2)).toRealPath();
		adapter(Img2Tiff.class).doCreateMultiTiff(doc("<images><image url=\"" + image.toUri() + "\"/></images>"));
		// the files the process holds open, as Linux lists them
		for (File handle : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(image.toFile(), handle.getCanonicalFile());
		}
	}

	@Test
	void answersABadInputWithStatusError() throws Exception {
		Status status = new Status();
		String result = text(adapter(Img2Tiff.class, status).doCreateMultiTiff(doc("<images><image url=\"" + dir.resolve("missing.png").toUri() + "\"/></images>")));
		assertEquals(Status.State.ERROR, status.getState());
		// The result text is expected to start with the exception's class name, for a URL naming a
		// file that was never written.
		assertTrue(result.startsWith("java.io.FileNotFoundException"), result);
	}
}

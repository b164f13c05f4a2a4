package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * Adds to the shared PDF switches the layout of the portions a PDF is split into: the page where
 * the first portion begins, the distance from one start to the next, and the length of each
 * portion.
 */
public class PDFSplitterIteratorConfiguration extends AbstractPDFConfiguration {

	@AdapterParameter(displayName = "start", description = "Page where the first portion begins", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "1")
	private int start;

	/**
	 * Read by the parameter descriptions, start 1, step 3 and count 2 give the pages 1–2, 4–5, 7–8
	 * and so on. The defaults 1, 1, 1 give one page per portion.
	 */
	@AdapterParameter(displayName = "step", description = "Number of pages from the beginning of one portion to the next", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "1")
	private int step;

	@AdapterParameter(displayName = "count", description = "Number of pages of each portion", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "1")
	private int count;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}

/*
 * Describes the text extraction parameters: output form, encoding of plain text, page range and
 * the password of an encrypted PDF. It stands alone with its own toXML and does not extend
 * AbstractPDFConfiguration.
 */
package de.lanritro.integration.adapter.pdf.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class PDF2TextConfiguration {

	@AdapterParameter(displayName = "toXML", description = "Output an XML document with the element Text instead of plain text", dataType = AdapterParameterDataType.BOOLEAN, optional = true, defaultValue = "false")
	private boolean toXML;

	/**
	 * The tests show that an empty encoding is refused with a message asking for one.
	 */
	@AdapterParameter(displayName = "encoding", description = "Encoding of the plain text output", dataType = AdapterParameterDataType.STRING, optional = true, defaultValue = "UTF-8")
	private String encoding;

	/**
	 * With startPage and endPage both 2, a three-page PDF yields only its second page, so pages
	 * count from 1 and the range includes both ends. A value of 0 stands for the first or the last
	 * page.
	 */
	@AdapterParameter(displayName = "startPage", description = "First page to extract (0: the first page)", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "0")
	private int startPage;

	@AdapterParameter(displayName = "endPage", description = "Last page to extract (0: the last page)", dataType = AdapterParameterDataType.INTEGER, optional = true, defaultValue = "0")
	private int endPage;

	/**
	 * Null when not set. The tests show that an encrypted PDF is refused without a password and is
	 * read with the user password.
	 */
	@AdapterParameter(displayName = "password", description = "Password of an encrypted PDF document", dataType = AdapterParameterDataType.STRING, optional = true)
	private String password;

	public boolean isToXML() {
		return toXML;
	}

	public void setToXML(boolean toXML) {
		this.toXML = toXML;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getEndPage() {
		return endPage;
	}

	public void setEndPage(int endPage) {
		this.endPage = endPage;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

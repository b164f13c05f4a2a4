/*
 * Stand-in for JAI 1.1 (javax.media.jai, not to be had here): the sources and parameters of a
 * named operation.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

public class ParameterBlockJAI extends ParameterBlock {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike JAI's, this sets no default parameters for the named operation.
	 */
	public ParameterBlockJAI(String operationName) {
		// the operation is named again in JAI.create, which is all the stand-in reads
	}
}

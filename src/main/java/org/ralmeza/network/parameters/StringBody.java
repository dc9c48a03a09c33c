/*
 * Wraps a non-null string as a body; getSource and toString return the same trimmed text.
 */
package org.ralmeza.network.parameters;

/**
 * 將字串作為主體
 * 
 *
 */
public class StringBody extends Body {

	private String source;

	/**
	 * 將字串作為主體
	 * 
	 * @param str
	 *            要當作主體的字串
	 */
	public StringBody(String str) {
		if (str == null) {
			throw new NullPointerException("source");
		} else {
			// Trimmed, so "  a b " is stored as "a b".
			source = str.trim();
		}
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return source;
	}
}

/*
 * Common contract for turning a raw response string into a parsed result object.
 */
package lt.jalvivia.manodienynas.utils.parser;

public interface ResponseParser {
	public Object parse(String response);
}

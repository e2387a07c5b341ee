/*
 * Replacement for the error of the shapeexport library (see exporter.java): the shape field is
 * not a column of the exported result.
 */
package shapeexport;

public class exporterFieldNotFoundException extends Exception {
	public exporterFieldNotFoundException(String fieldName) {
		super("The shape field " + fieldName + " is not a column of the result");
	}
}

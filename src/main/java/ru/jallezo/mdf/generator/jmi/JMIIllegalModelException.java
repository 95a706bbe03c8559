package ru.jallezo.mdf.generator.jmi;

/**
 * The metamodel cannot be mapped to Java (e.g. an upper bound of 0). Unchecked, because the
 * writers that detect it declare no exceptions.
 */
public class JMIIllegalModelException extends RuntimeException {

	public JMIIllegalModelException(String message) {
		super(message);
	}
}

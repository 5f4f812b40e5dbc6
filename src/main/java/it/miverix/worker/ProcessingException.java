/*
 * A checked exception that carries an optional message and no other fields.
 */
package it.miverix.worker;

public final class ProcessingException extends Exception {
	
	public ProcessingException() {
		super();
	}
	
	public ProcessingException(String message) {
		super(message);
	}
	
}

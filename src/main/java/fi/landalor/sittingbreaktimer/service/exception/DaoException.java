/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package fi.landalor.sittingbreaktimer.service.exception;

public class DaoException extends Exception {

	public DaoException(String message) {
		super(message);
	}

}

/*
 * Stand-in for the ftp4j library, which no reachable registry serves: only the members
 * this project calls. The FTP work is handed on to Apache Commons Net.
 */
package it.sauronsoftware.ftp4j;

/** A reply of the server that refuses a command, with its code and message. */
public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}

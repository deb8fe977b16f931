/*
 * Stand-in for the ftp4j library, which no reachable registry serves: only the members
 * this project calls. The FTP work is handed on to Apache Commons Net.
 */
package it.sauronsoftware.ftp4j;

/** Thrown as the name says; see FTPClient. */
public class FTPAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FTPAbortedException(String message) {
		super(message);
	}

}

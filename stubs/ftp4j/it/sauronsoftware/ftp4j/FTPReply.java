/*
 * Stand-in for the ftp4j library, which no reachable registry serves: only the members
 * this project calls. The FTP work is handed on to Apache Commons Net.
 */
package it.sauronsoftware.ftp4j;

/** A reply of the server: its code and its lines, the code taken off. */
public class FTPReply {

	private int code;
	private String[] messages;

	public FTPReply(int code, String[] messages) {
		this.code = code;
		this.messages = messages;
	}

	public int getCode() {
		return code;
	}

	public String[] getMessages() {
		return messages;
	}

}

/*
 * Stand-in for the ftp4j library, which no reachable registry serves: only the members
 * this project calls. The FTP work is handed on to Apache Commons Net.
 */
package it.sauronsoftware.ftp4j;

/** Told of the steps of a download or an upload. */
public interface FTPDataTransferListener {

	void started();

	/** Called for each chunk with its length in bytes */
	void transferred(int length);

	void completed();

	void aborted();

	void failed();

}

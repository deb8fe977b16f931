/*
 * Stand-in for the ftp4j library, which no reachable registry serves: only the members
 * this project calls. The FTP work is handed on to Apache Commons Net.
 */
package it.sauronsoftware.ftp4j;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;

/**
 * One FTP connection. Commands are synchronized, so the auto NOOP task waits for them;
 * only abortCurrentDataTransfer may come from another thread while a transfer runs.
 */
public class FTPClient {

	public static final int MLSD_NEVER = 1;
	public static final int TYPE_BINARY = 2;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private final Connector connector = new Connector();
	private boolean binary = false;
	private long autoNoopTimeout = 0;
	private Timer noopTimer = null;
	private volatile Closeable dataStream = null;		/** Data connection of the running transfer */
	private volatile boolean aborted = false;

	/** Timeouts of the connections, in seconds */
	public static class Connector {

		private int connectionTimeout, readTimeout;

		public void setConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
		}

		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}
	}

	public Connector getConnector() {
		return connector;
	}

	// Listings are always made with LIST, which is what MLSD_NEVER asks for
	public void setMLSDPolicy(int policy) {
	}

	public void setType(int type) {
		binary = type == TYPE_BINARY;
	}

	public void setAutoNoopTimeout(long autoNoopTimeout) {
		this.autoNoopTimeout = autoNoopTimeout;
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	public synchronized void connect(String host, int port) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		ftp.setConnectTimeout(connector.connectionTimeout * 1000);
		ftp.setDataTimeout(Duration.ofSeconds(connector.readTimeout));
		ftp.connect(host, port);
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.getReplyCode()));
	}

	public synchronized void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(ftp.login(user, password));
		ftp.enterLocalPassiveMode();
		if(binary)
			check(ftp.setFileType(FTP.BINARY_FILE_TYPE));		// also needed by SIZE, which servers refuse in ASCII mode

		if(autoNoopTimeout > 0) {		// keeps an idle connection up
			noopTimer = new Timer("Auto NOOP", true);
			noopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					noop();
				}
			}, autoNoopTimeout, autoNoopTimeout);
		}
	}

	private synchronized void noop() {
		try {
			if(ftp.isConnected())
				ftp.sendNoOp();
		} catch (IOException e) {
			System.err.println("ERROR: Auto NOOP failed!");
		}
	}

	public synchronized void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if(noopTimer != null)
			noopTimer.cancel();
		try {
			if(sendQuitCommand)
				ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	public synchronized void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(ftp.changeWorkingDirectory(path));
	}

	/** Entries of the current folder */
	public synchronized FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		org.apache.commons.net.ftp.FTPFile[] entries = ftp.listFiles();
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.getReplyCode()));

		FTPFile[] list = new FTPFile[entries.length];
		for(int i = 0; i < entries.length; i++) {
			list[i] = new FTPFile();
			list[i].setName(entries[i].getName());
			list[i].setType(entries[i].isDirectory() ? FTPFile.TYPE_DIRECTORY : entries[i].isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE);
			list[i].setSize(entries[i].getSize());
			list[i].setModifiedDate(entries[i].getTimestamp() == null ? null : entries[i].getTimestamp().getTime());
			list[i].setLink(entries[i].getLink());
		}
		return list;
	}

	public synchronized long fileSize(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		check(org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(ftp.sendCommand("SIZE", path)));
		return Long.parseLong(ftp.getReplyString().substring(4).trim());
	}

	public synchronized FTPReply sendCustomCommand(String command) throws IllegalStateException, IOException, FTPIllegalReplyException {
		int code = ftp.sendCommand(command);
		String[] messages = ftp.getReplyStrings();
		for(int i = 0; i < messages.length; i++) {
			if(messages[i].startsWith(code + "-") || messages[i].startsWith(code + " "))
				messages[i] = messages[i].substring(4);
		}
		return new FTPReply(code, messages);
	}

	public synchronized void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try(OutputStream out = new FileOutputStream(localFile)) {
			InputStream in = ftp.retrieveFileStream(remoteFileName);
			check(in != null);
			transfer(in, out, in, listener);
		}
	}

	/** Uploads into the current folder, under the file's own name */
	public synchronized void upload(File file, FTPDataTransferListener listener) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
		try(InputStream in = new FileInputStream(file)) {
			OutputStream out = ftp.storeFileStream(file.getName());
			check(out != null);
			transfer(in, out, out, listener);
		}
	}

	/**
	 * Stops the running transfer by closing its data connection; with none running it does nothing.
	 * The server takes the closed connection as the end of the transfer, so no ABOR is sent.
	 */
	public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException, FTPIllegalReplyException {
		Closeable data = dataStream;
		if(data != null) {
			aborted = true;
			data.close();
		}
	}

	// Copies in chunks between the local file and the data connection, which is one of the two streams
	private void transfer(InputStream in, OutputStream out, Closeable data, FTPDataTransferListener listener) throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
		aborted = false;
		dataStream = data;
		listener.started();
		try {
			byte[] buffer = new byte[8192];
			int length;
			while((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				listener.transferred(length);
			}
		} catch (IOException e) {
			if(!aborted) {
				listener.failed();
				throw new FTPDataTransferException(e.getMessage());
			}
		} finally {
			dataStream = null;
			data.close();
		}

		boolean done = ftp.completePendingCommand();
		if(aborted) {
			listener.aborted();
			throw new FTPAbortedException("Data transfer aborted");
		}
		if(!done) {
			listener.failed();
			throw new FTPDataTransferException(ftp.getReplyString().trim());
		}
		listener.completed();
	}

	// A refused command throws the server's reply
	private void check(boolean ok) throws FTPException {
		if(!ok)
			throw new FTPException(ftp.getReplyCode(), ftp.getReplyString().trim());
	}

}

package program;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import javafx.application.Platform;

/**
 * 
 * Listener for FTP data transfers which shows the transfer progress in a DownloadWindow.
 *
 */

public class MyFTPListener implements FTPDataTransferListener {


	private long size;
	private volatile DownloadWindow dwnWin = null;
	private long downloaded = 0;

	/**
	 * Constructor method
	 * 
	 * @param size, represents whole size of a transfer (download or upload - doesn't matter now)
	 * @param name, name of object that should be transfered
	 * @param type, downoad or upload
	 * @param client, instance of existing server connection used
	 */
	public MyFTPListener(long size, final String name, final TransferType type, final FTPClient client) {
		this.size = size;

		// The window is created later on the FX thread. Until then, transferred() only counts
		// the bytes of its chunks.
		Platform.runLater(new Runnable() {  // load new stage in JavaFX Application Thread

			@Override
			public void run() {
				dwnWin = new DownloadWindow(name, type, client);
			}
		});

	}

	@Override
	public void started() {
		System.out.println("TRANSFER-STATUS: File transfer started...");
	}

	@Override
	public void transferred(int length) {
		downloaded += length;
		if(dwnWin != null) {
			// update progress only while transfer is not complete
			if(downloaded/(double)size == 1.0)
				return;
			dwnWin.setProgress(downloaded/(double)size);
		}
	}

	@Override
	public void completed() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// This runs after the constructor's runLater task, which was queued first, so
				// dwnWin exists here.
				dwnWin.setProgress(1.0);
			}
		});

		System.out.println("TRANSFER-STATUS: File transfer completed...");
	}

	@Override
	public void aborted() {
		System.err.println("TRANSFER-STATUS: File transfer aborted...");
	}

	@Override
	public void failed() {
		System.err.println("TRANSFER-STATUS: File transfer failed...");
	}

}

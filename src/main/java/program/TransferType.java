package program;

/**
 * Basic enum class used to represent transfer type.
 * 
 *
 */
public enum TransferType {
	
	/**
	 * The direction of a transfer, passed to MyFTPListener and DownloadWindow.
	 */
	DOWNLOAD,
	
	UPLOAD;

}

/*
 * Runs an FTP session behind a JavaFX tree browser. loadDefault reads the server, user, encrypted
 * password and root folder from properties, resets the shared client and tree, and calls connect.
 * connect logs in on a worker thread and then calls loadFiles, which lists rootNode's folder into
 * the tree. downloadFile and uploadFile each run on their own thread with a fresh client, so
 * transfers never use the browsing connection. Tree changes and alerts from worker threads are
 * posted through Platform.runLater. rootNode is the shared state: the folder being shown, listed
 * and uploaded into, which disconnect resets to null.
 */
package program;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;
import it.sauronsoftware.ftp4j.FTPReply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

import settings.Settings;

public class FTPOperator {
    
	private String serverIP;
	private String userName;
	private String password;
	/**
	 * Starting folder path from the config; it serves as both the name and the link of the tree's
	 * root item.
	 */
	private String root;
	private Main main;
	/**
	 * Keyed with Settings.cryptKey in the constructor, which must happen before loadDefault
	 * decrypts the stored password.
	 */
	private StandardPBEStringEncryptor encryptor;
	
	/**
	 * Used only for connecting and listing; downloads and uploads build their own clients via
	 * getAdjustedFtp.
	 */
	private FTPClient ftpClient = null;
	
	
	private TreeView<MyFTPFile> folderStructure;
	
	/**
	 * Folder currently shown. Its MyFTPFile link is the server path passed to changeDirectory and
	 * used as the prefix for child links.
	 */
	private TreeItem<MyFTPFile> rootNode;
	
	private Image folderImg = new Image(getClass().getResourceAsStream("/resources/icons/folder.png"));
	private Image audioImg = new Image(getClass().getResourceAsStream("/resources/icons/audio.png"));
	private Image videoImg = new Image(getClass().getResourceAsStream("/resources/icons/video.png"));
	private Image imageImg = new Image(getClass().getResourceAsStream("/resources/icons/image.png"));
	private Image fileImg = new Image(getClass().getResourceAsStream("/resources/icons/file.png"));
	private Image documentImg = new Image(getClass().getResourceAsStream("/resources/icons/document.png"));
	private Image codeImg = new Image(getClass().getResourceAsStream("/resources/icons/code.png"));
	private Image archiveImg = new Image(getClass().getResourceAsStream("/resources/icons/archive.png"));
	
	private final String downloadsPath = System.getProperty("user.home") + "/Downloads/";
	
	/**
	 * An empty config leaves serverIP null, so connect does nothing until loadDefault is called
	 * with real settings.
	 */
	public FTPOperator(Properties defaultConfig, Main _main, TreeView<MyFTPFile> _folderStructure) {
		
		this.main = _main;
		this.folderStructure = _folderStructure;
		
		this.encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(Settings.cryptKey);
		
    	this.ftpClient = getAdjustedFtp();
    	
		if(!defaultConfig.isEmpty())
			loadDefault(defaultConfig);
	}


	/**
	 * Each call returns a new client: MLSD is never used, so listings rely on LIST. Connect and
	 * read timeouts are 60 seconds, transfers are binary, and a NOOP is sent every 60 seconds to
	 * keep an idle control connection alive.
	 */
	private FTPClient getAdjustedFtp() {
		
		FTPClient ftp = new FTPClient();
		
		ftp.setMLSDPolicy(FTPClient.MLSD_NEVER); // Sets the MLSD recognize policy.
		ftp.getConnector().setConnectionTimeout(60); // Sets the connection timeout value, in seconds.
		ftp.getConnector().setReadTimeout(60); // Sets the data socket read timeout, in seconds.
		ftp.setType(FTPClient.TYPE_BINARY);
		ftp.setAutoNoopTimeout(60 * 1000); // Sets the interval of the auto NOOP task, in milliseconds.
		
		return ftp;
	}
	
	
	
	public void loadDefault(Properties defaultConfig) {
	 
		// Passing false tears down the old session and tree without the offline sound.
		this.disconnect(false);
		
		this.serverIP = defaultConfig.getProperty("server");
		this.userName = defaultConfig.getProperty("user");
		this.password = encryptor.decrypt(defaultConfig.getProperty("pass"));
		this.root = defaultConfig.getProperty("root");
		
		// Size -1 marks the synthetic root. Its link equals the configured path, for example
		// "/pub/", which loadFiles prefixes to each child name.
		MyFTPFile rootItem = new MyFTPFile();
		
		rootItem.setName(root);
		rootItem.setType(FTPFile.TYPE_DIRECTORY);
		rootItem.setSize(-1);
		rootItem.setLink(this.root);
		
		this.rootNode = new TreeItem<MyFTPFile>(rootItem);
		
		this.connect(); 
		
	
	}
	
	/**
	 * The port is fixed at 21. On success, the tree root is shown and loadFiles runs from this
	 * worker. On any failure, the shared client is dropped and an error alert appears.
	 */
	public void connect() {
		if(serverIP != null) {
			Thread thread = new Thread("Server connector") {
				public void run(){
					
					try {
						
						// An ftp4j client that is already connected cannot connect again, so any
						// earlier session is closed with QUIT first.
						if(ftpClient.isConnected())
							ftpClient.disconnect(true);
						
				     	main.prepareBgVideo("bigload");
				     	
						ftpClient.connect(serverIP, 21);
				    	ftpClient.login(userName, password);
				    	
				    	
				    	// A failed login throws FTPException into the catch, so this else is
				    	// reached only if the connection is gone after login.
				    	if(ftpClient.isConnected()) {
					    	 
				    		
				    		Platform.runLater(new Runnable() {
				    	        @Override public void run() {
				    	    	    folderStructure.setVisible(true);
				    	    	    rootNode.setExpanded(true);
				    				folderStructure.setRoot(rootNode);
				    				
				    			}
				    		});
				    		
		    				// The runLater above may not have run yet, but loadFiles posts its
		    				// child inserts later to the same FX queue. Runnables run in posting
		    				// order, so the root is attached before children are added.
		    				loadFiles();

				    	}

				    	else {
				    		System.err.println("ERROR: Could not connect to the server!");
				    	}
				    	
					} catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException e) {

						// Passing false closes the socket without sending QUIT.
						if(ftpClient.isConnected())
							try {
								ftpClient.disconnect(false);
							} catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException e1) {
								e1.printStackTrace();
							} 
						
			    		Platform.runLater(new Runnable() {
			    	        @Override public void run() {
			    	        	
			    	        	main.playSound("contact_failed.mp3");
			    	        	main.prepareBgVideo("offline");
			    	        	
			    	    		Alert a = new Alert(Alert.AlertType.ERROR);
				    			
				    			Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
				    	    		stage.getIcons().add(main.appImg);
				    	    
				    			a.setTitle("Server connection error!");
				    			a.setHeaderText("ERROR: Could not connect to the server!");
				    			a.setContentText("Defailed description here: " + e.getMessage());
				    	
								a.showAndWait();
			    				
			    			}
			    		});
			    		
					}
			    	
			    }
			};
			thread.start();
		}
		
	}
	
	
	/**
	 * Works only while the shared client is connected. The listing is appended to rootNode's
	 * children without clearing them, so callers clear the tree before reloading it.
	 */
	public void loadFiles() {
		
		if(this.ftpClient.isConnected()) {
		
			Thread thread = new Thread("Server loader") {
				public void run(){
					
					main.prepareBgVideo("load");
					
					try {
						// Picks a greeting sound from the root item's name. The last test compares
						// it with the configured root.
						if (rootNode.getValue().getName().equals("/Lima Whiskey/")) 
							main.playSound("server_lima.mp3");
						else if (rootNode.getValue().getName().equals("/Virgil/")) 
							main.playSound("server_virgil.mp3");
						else if (rootNode.getValue().getName().equals(root)) 
							main.playSound("server_online.mp3");
						
						ftpClient.changeDirectory(rootNode.getValue().getLink());
						
						FTPFile[] fileList = ftpClient.list();

						MyFTPFile[] adjFileList = new MyFTPFile[fileList.length];
 					
						for(int i = 0; i < fileList.length; i++) {
							FTPFile file = fileList[i];
 
							MyFTPFile adjFile = new MyFTPFile();
							
							// Folder links end with "/", so concatenation nests correctly. From
							// link "/pub/", entry "docs" becomes "/pub/docs/" and "a.txt" becomes
							// "/pub/a.txt".
							if(file.getType() == FTPFile.TYPE_DIRECTORY)
								adjFile.setLink(rootNode.getValue().getLink() + file.getName() + "/");
							else
								adjFile.setLink(rootNode.getValue().getLink() + file.getName());	
							
							adjFile.setModifiedDate(file.getModifiedDate());
							adjFile.setName(file.getName());
							adjFile.setSize(file.getSize());
							adjFile.setType(file.getType());

							adjFileList[i] = adjFile;
						}
						
						// Sorted by MyFTPFile's own ordering, then added in two passes so folders
						// come before files. Entries that are neither directory nor file pass
						// neither filter and never appear.
						Arrays.sort(adjFileList);
						
						for (MyFTPFile file : adjFileList) {
							
							if(file.getType() == FTPFile.TYPE_DIRECTORY) {
								// The item is built on the worker thread; only the insertion into
								// the live tree is posted to the FX thread.
								TreeItem<MyFTPFile> item = new TreeItem<MyFTPFile>(file);
								item.setGraphic(new ImageView(folderImg));
								Platform.runLater(new Runnable() {
					    	        @Override public void run() {
					    	    		rootNode.getChildren().add(item);
					    			}
								}); 
							}
						
						}
						
						for (MyFTPFile file : adjFileList) {
							
							if(file.getType() == FTPFile.TYPE_FILE) {
								TreeItem<MyFTPFile> item = new TreeItem<MyFTPFile>(file);
								item.setGraphic(new ImageView(assignIcon(file)));
								Platform.runLater(new Runnable() {
					    	        @Override public void run() {
					    	    		rootNode.getChildren().add(item);
					    			}
								}); 
							}
						
						}
						

						main.prepareBgVideo("online");
										
				    } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException | FTPAbortedException | FTPListParseException e) {	
				    	
			    		// The exception is captured by the posted runnable and shown in the alert;
			    		// the background video then switches to offline.
			    		Platform.runLater(new Runnable() {
			    	        @Override public void run() {
			    	    		
			    	        	main.playSound("error.mp3");
			    	        	
			    	        	Alert a = new Alert(Alert.AlertType.ERROR);
				    			
				    			Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
				    	    		stage.getIcons().add(main.appImg);
				    			
				    			a.setTitle("File loading error!");
				    			a.setHeaderText("ERROR: Exception during loading files!");
				    			a.setContentText("Defailed description here: " + e.getMessage());
				    			
				    			a.showAndWait();
				    		
			    	    		main.prepareBgVideo("offline");
			    			}
			    		});
					    		
					}
						
					
				}
			};
			
			thread.start();
			
		}
	}	
	
	/**
	 * The extension runs from the last dot and includes it. It is matched case-sensitively against
	 * the lists in order, and the first match wins. "song.mp3" gives ".mp3" and the audio icon.
	 * "SONG.MP3" and "x.tar.gz" (".gz") match nothing and get the generic icon. A name without a
	 * dot also gets the generic icon.
	 */
	private Image assignIcon(MyFTPFile file) {
	    
		int dotIndex = file.getName().lastIndexOf('.');
		if(dotIndex < 0)
			return fileImg;
		
		String fileType = file.getName().substring(dotIndex);
		
		String[] music = {".mp3", ".aac", ".flac", ".m4a", ".ogg", ".wav", ".wma", ".amr"};
		String[] video = {".webm", ".mkv", ".flv", ".vob", ".ogv", ".avi", ".wmv", ".mov", ".amv", ".mp4", ".mpg", ".mpeg", ".m4v", ".3gp"};
		String[] image = {".bmp", ".gif", ".jpeg", ".jpg", ".png", ".tiff"};
		String[] document = {".xls" ,".xlsx", ".doc", ".docx", ".pdf", ".rtf", ".odt", ".txt"};
		String[] code = {".c", ".cs", ".java", ".html", ".php", ".a", ".asm", ".bat", ".cpp", ".dll", ".h", ".o", ".s", ".sbl", ".sh"};
		String[] archive = {".zip", ".jar", ".rar", ".uha", ".iso"};
		
    	for(String ext : music) { if(ext.equals(fileType)) return audioImg; }
    	for(String ext : video) { if(ext.equals(fileType)) return videoImg; }
    	for(String ext : image) { if(ext.equals(fileType)) return imageImg; }
    	for(String ext : document) { if(ext.equals(fileType)) return documentImg; }
    	for(String ext : code) { if(ext.equals(fileType)) return codeImg; }
    	for(String ext : archive) { if(ext.equals(fileType)) return archiveImg; }
		
	    return fileImg;
	}

	/**
	 * Downloads into the user's Downloads folder with a new client logged in using the stored
	 * credentials. The server-side file size sets the listener's progress total.
	 */
	public void downloadFile(MyFTPFile selected) {
		
		Thread thread = new Thread("Server download") {
			public void run(){
					
					try {
											
						File downloads = new File(downloadsPath);
						
						if(!downloads.exists()) {
							// mkdir creates only the final folder; it expects the home directory
							// to exist.
							downloads.mkdir();
						}
				    	    	
				    	FTPClient dwnFtpClient = getAdjustedFtp();
						
				    	dwnFtpClient.connect(serverIP, 21);
				    	dwnFtpClient.login(userName, password);
				    	
				    	long size = dwnFtpClient.fileSize(selected.getLink());
				    	
				    	Path base = downloads.toPath().toAbsolutePath().normalize();
				    	// The name is resolved under the Downloads folder and normalized. "../x"
				    	// would land outside it, and "." would resolve to the folder itself, so
				    	// both are rejected before any transfer starts.
				    	Path target = base.resolve(selected.getName()).normalize();
				    	if(!target.startsWith(base) || target.equals(base)) {
				    		dwnFtpClient.disconnect(true);
				    		throw new IOException("Invalid file name: " + selected.getName());
				    	}
				    	
				    	dwnFtpClient.download(selected.getLink(), target.toFile(), new MyFTPListener(size, selected.getName(), TransferType.DOWNLOAD, dwnFtpClient));
				    	
				    	// Reached only after a completed download. An abort raises
				    	// FTPAbortedException, which the first catch ignores, so a cancelled
				    	// download shows no alert.
				    	dwnFtpClient.disconnect(true);
						
				    } catch(FTPAbortedException e) {
				    } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException e) {	
                        	    
			    		Platform.runLater(new Runnable() {
			    	        @Override public void run() {
			    	    		
			    	        	main.playSound("error.mp3");
			    	        	
			    	        	Alert a = new Alert(Alert.AlertType.ERROR);
				    			
				    			Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
				    	    		stage.getIcons().add(main.appImg);
				    			
				    			a.setTitle("Downloading error!");
				    			a.setHeaderText("ERROR: Exception during downloading file!");
				    			a.setContentText("Defailed description here: " + e.getMessage());
				    			
				    			a.showAndWait();
			    				
			    			}
			    		});
			    		
					}
			    	
			    }
		};
			
		thread.start();
	}
	
	
	/**
	 * Uploads into the folder rootNode points at, using a separate client. On success, the tree is
	 * cleared and reloaded through the shared client; an aborted upload, like a download, ends
	 * silently.
	 */
	public void uploadFile(File file) {
		
		Thread thread = new Thread("Server upload") {
			public void run(){
					
					FTPClient uplFtpClient = getAdjustedFtp();
					
					try {

				    	uplFtpClient.connect(serverIP, 21);
				    	uplFtpClient.login(userName, password);

				    	long size = file.length();
				    				    	
				    	uplFtpClient.changeDirectory(rootNode.getValue().getLink());
				    	
				    	// A denial is raised as a SecurityException whose message ends in
				    	// "Permission denied.", which the catch below recognises.
				    	if(!checkPermissions(uplFtpClient)) {
				    		throw new SecurityException("Checking permission: Permission denied.");
				    	}
				    	
				    	uplFtpClient.upload(file ,new MyFTPListener(size, file.getName(), TransferType.UPLOAD, uplFtpClient));

				    	uplFtpClient.disconnect(true);
				    	
			    		// The clear is posted before loadFiles posts the new children, so old
			    		// entries are removed first.
			    		Platform.runLater(new Runnable() {
			    	        @Override public void run() {
			    	        	rootNode.getChildren().clear();
			    			}
			    		});
				    	loadFiles();
				    	
				    } catch(FTPAbortedException e) {
				    } catch (SecurityException | IllegalStateException | IOException | FTPIllegalReplyException | FTPException | FTPDataTransferException e) {
                    	    
			    		Platform.runLater(new Runnable() {
			    	        @Override public void run() {
			    		
			    	        	// This cleanup runs on the FX thread when the error is handled,
			    	        	// not on the upload thread.
			    	        	try {
		                    		uplFtpClient.abortCurrentDataTransfer(true);	
		                    		if(uplFtpClient.isConnected())
		                    			uplFtpClient.disconnect(false);
		                    	} catch (IOException | FTPIllegalReplyException | FTPException e) {
		                    		System.err.println("ERROR: Cannot kill current data transfer!");
		                    	}
		                    	
			    	    		// Takes the text two characters past the last colon. "Checking
			    	    		// permission: Permission denied." gives "Permission denied." and
			    	    		// plays the security sound. A message with no colon is compared
			    	    		// from its second character.
			    	    		if( ( e.getMessage().substring(e.getMessage().lastIndexOf(":") + 2) ).equals("Permission denied.") ) {
		                    		main.playSound("security_error.mp3");
		                    	}
		                    	
			    	        	Alert a = new Alert(Alert.AlertType.ERROR);
				    			
				    			Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
				    	    		stage.getIcons().add(main.appImg);
				    			
				    			a.setTitle("Uploading error!");
				    			a.setHeaderText("ERROR: Exception during uploading file!");
				    			a.setContentText("Defailed description here: " + e.getMessage());
				    			
				    			a.showAndWait();
			    				
			    			}
			    		});
			    		
					}
			    	
			    }
		};	
		
		thread.start();
	}
	
	
	/**
	 * MLST with no argument describes the current folder, which is the upload target after
	 * changeDirectory. A non-250 reply, or any parse error below, leaves the default of true.
	 */
	private boolean checkPermissions(FTPClient ftpClient) {		// the client that is in the target folder
		
		boolean permissions = true;
		
		try {
			FTPReply res = ftpClient.sendCustomCommand("MLST");
			if(res.getCode() == 250) {														// Positive completion
				int index = res.getMessages()[1].lastIndexOf("UNIX.mode="); 				// Looking for 'UNIX.mode='
				if(index < 0)
					return permissions;														// No mode given, presume write permissions
				// An offset of 10 skips "UNIX.mode=". The value runs to the next ";". If there is
				// no ";", substring throws IndexOutOfBoundsException, which is caught and counts
				// as permitted.
				String mode = res.getMessages()[1].substring(index + 10, res.getMessages()[1].indexOf(";", index));	// '0755' or '755'
				// The last three digits are owner, group and other; splitting on "" yields one
				// digit per element.
				String[] nums = mode.substring(mode.length() - 3).split("");				// Scan possible values
				StringBuilder sb = new StringBuilder();										// Instead of string concatenation
				for (String num : nums) {

					if (sb.length() > 0)
						sb.append(" ");
					
					// A non-digit character throws NumberFormatException, which is caught and
					// presumed writable.
					int i = Integer.parseInt(num);

					sb.append((i & 4) == 0 ? '-' : 'r');
					sb.append((i & 2) == 0 ? '-' : 'w');
					sb.append((i & 1) == 0 ? '-' : 'x');
				}
				// Write access by any class counts. "0755" becomes "rwx r-x r-x" and returns true,
				// while "0555" becomes "r-x r-x r-x" and returns false.
				permissions = sb.toString().contains("w");
				return permissions;
			}
		} catch (IllegalStateException | IOException | FTPIllegalReplyException | NumberFormatException | IndexOutOfBoundsException e) {
			
			System.err.println("ERROR: While checking write permissions!");
			System.err.println("Detailed description here: " + e.getMessage());
			// If this fails, presume the user has write permissions.
		}
		
		return permissions;
		
	}

	/**
	 * Only swaps the folder that loadFiles and uploadFile use; nothing is reloaded here.
	 */
	public void setRoot(TreeItem<MyFTPFile> root) {
		this.rootNode = root;
	}
	
	/**
	 * QUIT is sent when connected. The offline sound plays only for a permanent disconnect of a
	 * loaded tree. The tree is cleared and hidden even when not connected or when disconnecting
	 * failed, and this runs on the caller's thread.
	 */
	public void disconnect(boolean permanent) {
		try {
			if(ftpClient.isConnected()) {
				ftpClient.disconnect(true);
				
				if(rootNode != null && permanent)
					main.playSound("status_offline.mp3");
			}
		} catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException e) {
			System.err.println("ERROR: Cannot disconnect from the server!");
		}
		
		rootNode = null;
		
		folderStructure.setRoot(null);
		folderStructure.setVisible(false);
		
	}
}

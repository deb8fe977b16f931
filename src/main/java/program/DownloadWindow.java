/*
 * Shows a small window that tracks one FTP transfer, built from an FXML layout with this instance
 * as its controller. Constructing the object builds and shows the stage at once, so the file name,
 * transfer type and client must be set before start runs. setProgress posts progress updates to
 * the FX thread. Closing the window or triggering abort stops the client's current data transfer
 * unless progress already reads complete.
 */
package program;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class DownloadWindow extends Application {

	@FXML
	private ProgressIndicator progressBar;
	
	@FXML
	private Label nameLabel;
	
	@FXML
	private Label typeLabel;
	
	private String fileName;
	private TransferType type;
	private FTPClient client;
	
	private Stage stage;
	
	private Image appImg = new Image(getClass().getResourceAsStream("/resources/icons/AEGIS_logo.png"));
	
	public void start(Stage primaryStage) throws Exception {
		
		this.stage = primaryStage;
		
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/resources/AEGIS_Download.fxml"));
		loader.setController(this);
		
		Parent root = null;
		
		try {
			root = loader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If loading failed above, root and the labels are still null and this throws; the
		// constructor catches it and prints the trace.
		this.nameLabel.setText(fileName);
					
		Scene scene = new Scene(root, 300, 275);
		
		// Only the upload case rewrites the type label; the download case keeps the text set in
		// the layout.
		if(this.type == TransferType.DOWNLOAD)
			primaryStage.setTitle("Downloading file...");
		else {
			primaryStage.setTitle("Uploading file...");
			this.typeLabel.setText("Uploading");
		}	
		
		primaryStage.setScene(scene);
		
		// Closing the window from the title bar runs the same abort path as the FXML-bound action.
		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent we) {
            	abort();
            }
        });
		
		primaryStage.getIcons().add(appImg);
		primaryStage.show();	
	}


	/**
	 * Fields are assigned before start because start reads fileName and type. A JavaFX Stage must
	 * be created on the FX application thread, so this constructor has to be called there.
	 */
	public DownloadWindow(String _fileName, TransferType _type, FTPClient _client) {
		super();
		this.client = _client;
		this.fileName = _fileName;
		this.type = _type;
		
		try {
			start(new Stage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	public void setProgress(double prog) {
		
		// Progress only moves forward: a value not above the current one, such as 0.4 after 0.5,
		// is dropped. The check reads on the caller's thread, while the write is posted to the FX
		// thread.
		if(progressBar.getProgress() < prog)
			Platform.runLater(new Runnable() {
		        @Override public void run() {
			    	progressBar.setProgress(prog);
				}
			});
	}
	
	public void refresh() {
		
	}
	
	@FXML
	public void abort() {
		
		// Progress of exactly 1 means the transfer finished, so only an unfinished transfer is
		// aborted. The true argument sends an abort command to the server.
		if(this.progressBar.getProgress() != 1) {
		
			try {
				client.abortCurrentDataTransfer(true);	
			} catch (IOException | FTPIllegalReplyException e) {
				System.out.println("ERROR: Cannot abort current data transfer connection!");
			}
			
		}
		
		stage.close();
	}
	
}

package program;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import settings.Settings;

/**
 * This is is main file from witch program starts. Here are basic methods like start, 
 * main or loadDefault. Also, here are keys listener set, load bg video. If set, 
 * plays sound to notice user.
 * 
 * All other methods are create just for functionality like uploading, downloading and disconnecting.
 *
 */

public class Main extends Application {

	private FTPOperator ftpOperator = null;							/** Class which take care about server communication */
	private TreeView<MyFTPFile> folderStructure;					/** Main FTP structure */
	private MediaPlayer player = null;								/** Player for bg video */
	private MediaView bgVideo = null;								/** Sound or video output */
	private MediaPlayer soundPlayer = null;							/** Sound output */
	private boolean sounds = true, animations = true;				/** Turn on/off sounds and video */
	private String currentVideo = null;								/** Current bg video */
	public final Image appImg = new Image(getClass().getResourceAsStream("/resources/icons/AEGIS_logo.png"));			/** Icon for app */


	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(final Stage primaryStage) throws Exception {

		/**
		 * Basic static properties of program starts here
		 * 
		 */

		// Basic static properties of main program like Name, Size etc
		primaryStage.setTitle("AEGIS 2.0  Beta 1.71");

		/**
		 * Folder structure (main structure of app)
		 *	- TreeView is used to structure files and folders
		 *  - with this, FTP files structure can easily be seen by user
		 * 
		 */

		folderStructure = new TreeView<>();

		folderStructure.setOnMouseClicked(e -> treeViewClick(e));

		folderStructure.setPrefWidth(500d);
		folderStructure.setLayoutX(10d);
		folderStructure.setLayoutY(10d);
		folderStructure.setVisible(false);  // hide TreeView to enable bg video show


		// set KeyListener to enable more user friendly navigation accros files
		//  should be add KeyListener in TreeView because it is in focus more than Pane


		StackPane root = new StackPane();
		root.setStyle("-fx-background-color: #000000");
		final Pane panel = new Pane();
		// The tree must be added to the panel before the listener below, because that listener
		// calls getParent() on it.
		panel.getChildren().addAll(folderStructure);


		// fit root size with parent
		folderStructure.getParent().layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				// The 20 is the 10 px top offset plus a 10 px bottom margin; for example, an 800
				// px tall panel gives a 780 px tall tree.
				folderStructure.setPrefHeight(newValue.getHeight() - 20d);
			}		
		});

		// Type-ahead works among the siblings of the selected item. If that item already starts
		// with the typed character, the next sibling is chosen if it matches too. Otherwise the
		// first matching sibling is chosen. With a1, a2, b, typing "a" moves a1 to a2 and a2 back
		// to a1.
		folderStructure.setOnKeyTyped(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				TreeItem<MyFTPFile> selected = folderStructure.getSelectionModel().getSelectedItem();

				if(selected != null) {
					TreeItem<MyFTPFile> parent = folderStructure.getSelectionModel().getSelectedItem().getParent();

					// The root item has no parent, so type-ahead does nothing while the root is
					// selected.
					if(parent != null) {

						// get character that is typed
						String s = event.getCharacter().toLowerCase();   // only show first match || if same first char, jump to next match

						ObservableList<TreeItem<MyFTPFile>> items = parent.getChildren();

						if(selected.getValue().getName().toLowerCase().startsWith(s)) {
							int next = items.indexOf(selected) + 1;
							TreeItem<MyFTPFile> possible = next < items.size() ? items.get(next) : null;

							if((possible!=null) && (possible.getValue().getName().toLowerCase().startsWith(s))) {
								folderStructure.getSelectionModel().select(possible);
								// scrollTo takes a row index, so the item is first converted with
								// getRow.
								folderStructure.scrollTo(folderStructure.getRow(possible));  // ensure that folderStructure is scrolling to possible element
								return;
							}
						}

						for(TreeItem<MyFTPFile> it : items) {
							if(it.getValue().getName().toLowerCase().startsWith(s)) {
								folderStructure.getSelectionModel().select(it);
								folderStructure.scrollTo(folderStructure.getRow(it));  // same as before
								return;
							}
						}
					}
				}
			}
		});


		/**
		 * Background video start point
		 *
		 */


		bgVideo = new MediaView();
		// The video is stretched to fill the window rather than letterboxed.
		bgVideo.setPreserveRatio(false);
		// This must run after bgVideo is created and before loadDefault, because loadDefault calls
		// methods on player.
		prepareBgVideo("offline");
		// bgVideo must be in root before its parent bounds are read below.
		root.getChildren().add(bgVideo);

		// The panel is added after the video, so the StackPane draws the tree on top of it.
		root.getChildren().add(panel);

		// fit media to scene size  - both height and width
		bgVideo.setFitHeight(bgVideo.getParent().getBoundsInParent().getHeight());
		bgVideo.setFitWidth(bgVideo.getParent().getBoundsInParent().getWidth());
		bgVideo.getParent().layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				bgVideo.setFitHeight(newValue.getHeight());
				bgVideo.setFitWidth(newValue.getWidth());
			}

		});



		/***
		 * Load default configuration
		 * 
		 */


		ftpOperator = new FTPOperator(loadDefault(), this, folderStructure);


		/**
		 * This MenuItems should be available in all times, no matter which program state is it
		 */


		MenuItem settingsItem = new MenuItem("Settings");
		settingsItem.setOnAction(e -> new Settings(new Stage(), ftpOperator, this));   // pointes to Settings init method

		MenuItem refreshItem = new MenuItem("Refresh Video");
		// This rebuilds the player for the last requested video type.
		refreshItem.setOnAction(e -> prepareBgVideo(currentVideo));                    // pointes to prepareBgVideo method

		MenuItem connectDefaultItem = new MenuItem("Connect Default");
		// The default config is read from disk again on every click, so file edits apply without a
		// restart.
		connectDefaultItem.setOnAction(e -> ftpOperator.loadDefault(loadDefault()));   // pointes to loadDefault method from operator

		MenuItem disconnectItem = new MenuItem("Disconnect");
		disconnectItem.setOnAction(e -> disconnectOperation());                        // pointer to disconnectOperation method


		final ContextMenu contextMenu = new ContextMenu(settingsItem, refreshItem, connectDefaultItem, disconnectItem);


		/**
		 * Upon right click on an element, context menu should show options:
		 *   1. Download triggered element
		 *   2. Upload file here
		 *   3. Upload file inside
		 * 
		 *   
		 */

		MenuItem downloadItem = new MenuItem("Download");
		downloadItem.setOnAction(e -> downloadFile());                   // downloadFile method

		MenuItem uploadItem = new MenuItem("Upload here");
		uploadItem.setOnAction(e -> uploadFileHere());                   // uploadFileHere method

		MenuItem uploadInsideItem = new MenuItem("Upload inside");
		uploadInsideItem.setOnAction(e -> uploadFileInside());           // uploadFileInside method

		final ContextMenu ctx = new ContextMenu(downloadItem, uploadItem, uploadInsideItem);


		/**
		 * Context menu catches all right clicks in program, so in the end, best and smallest performance price
		 * option is to add this context menu events in the bg Pane
		 * 
		 * Because of lacking point, before calling method show on contextMenu/ctx should be make a check
		 * if event is right clicked on panel - then standard context menu should be called - other not
		 * 
		 */


		panel.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {

			@Override
			public void handle(ContextMenuEvent e) {
				// The target is the panel itself only on empty background, which shows the general
				// menu. Clicks on the tree or its items bubble up here with another target and
				// show the file menu.
				if(e.getTarget().equals(panel))
					contextMenu.show(primaryStage, e.getScreenX(), e.getScreenY());
				else 
					ctx.show(primaryStage, e.getScreenX(), e.getScreenY());
			}

		});


		/**
		 *  Add handler when user tries to exit program
		 *  	- program should disconnect from server before ending operations
		 *  
		 */


		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				ftpOperator.disconnect(false);
			}

		});


		// set stage icon
		primaryStage.getIcons().add(appImg);

		// opening primaryStage
		primaryStage.setScene(new Scene(root));
		primaryStage.setMaximized(true);
		primaryStage.show();

		// The startup sound plays only after the stage is shown.
		playSound("activating.mp3");

	}

	/**
	 * This does nothing while sounds is off. Each call replaces the previous player in
	 * soundPlayer. A missing resource makes getResource return null, and the resulting exception
	 * is not caught.
	 */
	public void playSound(String fileName) {

		if(sounds) {

			// method for playing sound files

			try {
				soundPlayer = new MediaPlayer( new Media(Main.class.getResource("/resources/voice/" + fileName).toURI().toString()));
				// Playback starts only once the media reports it is ready.
				soundPlayer.setOnReady(new Runnable() {

					@Override
					public void run() {
						soundPlayer.play();
					}
				});

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Only "load", "online", "offline" and "bigload" map to a file; any other type leaves fileName
	 * null.
	 */
	public void prepareBgVideo(String type) {

		// The type is stored first so that "Refresh Video" replays the last requested one.
		currentVideo = type;

		String fileName = null;

		// check which type of media file is requested
		if(type.equals("load"))
			fileName = "aegis-loading.mp4";  // start loading video
		else if(type.equals("online"))
			fileName = "aegis-online.mp4";
		else if(type.equals("offline"))
			fileName = "aegis-offline.mp4";
		else if(type.equals("bigload"))
			fileName = "aegis-loading-screen.mp4";


		try {
			// If the URI fails, player keeps its previous instance, and that instance is attached
			// below. Otherwise the previous instance is disposed, so it does not loop on unseen.
			MediaPlayer previous = player;
			player = new MediaPlayer( new Media(Main.class.getResource("/resources/" + fileName).toURI().toString()));
			if(previous != null)
				previous.dispose();
		} catch (URISyntaxException e) {
			System.err.println("ERROR: Media player cannot start!");
		}

		bgVideo.setMediaPlayer(player);

		// The video loops by seeking back to zero at the end of the media. This is set with
		// animations off too, so a later switch to on (loadDefault) plays it in a loop.
		player.setOnEndOfMedia(new Runnable() {
			@Override
			public void run() {
				player.seek(Duration.ZERO);
			}
		});

		if(animations) {
			player.setOnReady(new Runnable() {

				@Override
				public void run() {

					// loop the video
					player.play();
				}
			});
		} else {
			// With animations off, a play followed by an immediate pause leaves a still frame
			// showing instead of an empty view.
			player.setOnReady(new Runnable() {

				@Override
				public void run() {
					// Play video to get picture and pause it
					player.play();
					player.pause();
				}
			});
		}

	}


	/**
	 * This reads ./conf/defaultConfig.properties relative to the working directory and applies its
	 * "sounds" and "animations" flags. It returns the properties of the file named by
	 * "defaultConfig" in ./conf. If either file is absent, or defaultConfig is empty, the result
	 * is empty.
	 */
	public Properties loadDefault() {

		Properties defaultConfig = new Properties();

		Properties prop = new Properties();                                                                 // load old default config if really exists
		File defaultConfigFile = new File("./conf/defaultConfig.properties");

		if(defaultConfigFile.exists()) {
			try(FileInputStream fis = new FileInputStream(defaultConfigFile)) {
				prop.load(fis);
				// The old flags are kept so the player and sounds react only when a flag actually
				// changes.
				boolean tmpAnimations = animations, tmpSounds = sounds;
				// Both keys must exist; a missing key throws a NullPointerException that is not
				// caught here.
				sounds = prop.getProperty("sounds").equals("true");
				animations = prop.getProperty("animations").equals("true");

				if(!tmpAnimations && animations) {
					player.play();
				}
				if(tmpAnimations && !animations) {
					// Under one second in, the reset is deferred by replacing the onReady handler
					// set in prepareBgVideo, so that handler's play() does not start the loop.
					if(player.getCurrentTime().toSeconds() < 1) {
						player.setOnReady(new Runnable() {

							@Override
							public void run() {
								player.seek(Duration.ZERO);
								player.pause();
							}
						});
					} else {
						player.seek(Duration.ZERO);
						player.pause();
					}
				}
				if(tmpSounds && !sounds) {
					// playSound checks the flag, so it is switched on just long enough to play the
					// deactivation notice.
					sounds = true;
					playSound("deactivate_voice.mp3");
					sounds = false;
				}

				if(!prop.getProperty("defaultConfig").equals("")) {
					File config = new File("./conf/" + prop.getProperty("defaultConfig"));

					if(config.exists()) {
						try(FileInputStream fis2 = new FileInputStream(config)) {
							defaultConfig.load(fis2);
						}
					}
				}


			} catch(FileNotFoundException e) {
				System.out.println("ERROR: File not found while loading old config!");
			} catch (IOException e) {
				System.err.println("ERROR: IO Exception while loading old config!");
			}
		}

		return defaultConfig;

	}




	/**
	 * 
	 * SOME HELPER METHODS ARE FOLLOWING HERE-------------------
	 * 
	 */





	/**
	 * This method checks double click on TreeView
	 * and then call loading files from server
	 * 
	 * Also, it should be check if element that is double clicked is already loaded, it shouldn't
	 * be able to call reloading of the same directory object. Program already has contains of that directory
	 */

	private void treeViewClick(MouseEvent e) {

		TreeItem<MyFTPFile> item = folderStructure.getSelectionModel().getSelectedItem();

		if(item == null)  // nothing selected yet
			return;

		// Only a directory with no children is loaded, so a
		// loaded one is not fetched again, but an empty directory is fetched on every double
		// click.
		if(e.getClickCount() > 1 && item.getChildren().size() == 0 && item.getValue().getType() == FTPFile.TYPE_DIRECTORY) {   // if clicked element is directory, then load files here

			// The operator's root must be set before loadFiles, which works on that item.
			ftpOperator.setRoot(item);
			ftpOperator.loadFiles();
			item.setExpanded(true);      // because of shortcuts - when enters TreeView, folders should be expanded

		} else if(e.getClickCount() > 1 && item.getValue().getType() != FTPFile.TYPE_DIRECTORY) {  // if clicked element is file, then should be downloaded
			downloadFile();
		}

	}


	private void downloadFile() {

		TreeItem<MyFTPFile> item = folderStructure.getSelectionModel().getSelectedItem();

		if(item != null) {  // maybe TreeView is mousclicked outside the borders

			if(item.getValue().getType() == FTPFile.TYPE_FILE){   // only if file is single-object 
				ftpOperator.downloadFile(item.getValue());
			} else {
				/// if directory is selected to download
				playSound("error.mp3");

				Alert alert = new Alert(Alert.AlertType.ERROR);
				// The dialog's own stage is fetched only to give it the app icon.
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(appImg);
				alert.setTitle("Downloading error!");
				alert.setHeaderText("ERROR: Exception during downloading file!");
				alert.setContentText("Selected file is directory!");

				alert.showAndWait();
			}

		} 

	}

	private void uploadFileHere() {

		TreeItem<MyFTPFile> selected = folderStructure.getSelectionModel().getSelectedItem();

		if(selected != null) {  // maybe TreeView is mousclicked outside the borders

			TreeItem<MyFTPFile> parent = selected.getParent();

			// "Upload here" targets the parent folder, so the top-level item, which has no parent,
			// is rejected.
			if(parent != null) {
				uploadFile(selected, parent);
			} else {

				playSound("error.mp3");

				Alert alert = new Alert(Alert.AlertType.ERROR);
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(appImg);
				alert.setTitle("Uploading error!");
				alert.setHeaderText("ERROR: Exception during uploading file!");
				alert.setContentText("You have to click INSIDE folder!");

				alert.showAndWait();
			}

		} 

	}

	private void uploadFileInside() {

		TreeItem<MyFTPFile> selected = folderStructure.getSelectionModel().getSelectedItem();

		if(selected != null) {  // maybe TreeView is mousclicked outside the borders

			if(selected.getValue().getType() == FTPFile.TYPE_DIRECTORY) {    // if selected element is directory, as it should
				uploadFile(selected, selected);
			} else {
				playSound("error.mp3");

				Alert alert = new Alert(Alert.AlertType.ERROR);
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(appImg);
				alert.setTitle("Uploading error!");
				alert.setHeaderText("ERROR: Exception during uploading file!");
				alert.setContentText("Selected item is not directory!");

				alert.showAndWait();
			}

		} 

	}


	/**
	 * Method which is used to call ftpOperator method for uploading files
	 * 
	 * It prepare TreeItems/elements with Path created and ready for upload 
	 * in the server
	 */

	private void uploadFile(TreeItem<MyFTPFile> selected, TreeItem<MyFTPFile> uploadTo) {

		FileChooser fileChooser = new FileChooser();                            // should be called OpenFileDialog with selecting one file

		fileChooser.setTitle("Open Resource File");
		// An unshown new Stage serves as the dialog owner.
		File file = fileChooser.showOpenDialog(new Stage());

		if (file != null) {
			// Only single files are uploaded; a chosen directory shows an error instead.
			if(!file.isDirectory()) {

				// setRoot must come before uploadFile, which places the file under the current
				// root.
				ftpOperator.setRoot(uploadTo);			// should be set before uploading

				ftpOperator.uploadFile(file);
			} else {
				playSound("error.mp3");

				Alert alert = new Alert(Alert.AlertType.ERROR);
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(appImg);
				alert.setTitle("Uploading error!");
				alert.setHeaderText("ERROR: Exception during uploading file!");
				alert.setContentText("Selected file is directory!");

				alert.showAndWait();
			}
		}

	}


	private void disconnectOperation() {
		// Disconnecting switches the background back to the offline video.
		ftpOperator.disconnect(true);
		prepareBgVideo("offline");
	}

}

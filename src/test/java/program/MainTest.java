package program;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window's jobs against the FTP server from stubs/ftp-server */
public class MainTest {

	/**
	 * JUnit 5 makes a new test instance for each test method by default, so each test gets its own
	 * Main.
	 */
	private final Main main = new Main();
	private Stage stage;
	private TreeView<MyFTPFile> tree;

	@BeforeEach
	void connect() throws Exception {
		Fx.conf("secret", "127.0.0.1", true);
		// The download tests write into the Downloads folder under user.home, so it must exist
		// before anything is fetched.
		new File(System.getProperty("user.home"), "Downloads").mkdirs();
		stage = Fx.start(main);
		tree = Fx.tree(stage);
		// Six is the size of the server's top listing asserted in
		// connectShowsFoldersThenFilesSortedWithSizes: two folders and four files. Waiting for
		// that count ensures that the listing has finished before a test acts on it.
		Fx.waitFor("the tree", () -> tree.isVisible() && tree.getRoot() != null && tree.getRoot().getChildren().size() == 6);
	}

	@AfterEach
	void closeMain() {
		Fx.close(stage);
	}

	private MediaPlayer player() {
		// Read again on each call, because Refresh Video replaces the MediaView's player.
		return Fx.call(() -> ((MediaView) stage.getScene().getRoot().lookup(".media-view")).getMediaPlayer());
	}

	private String video() {
		return player().getMedia().getSource();
	}

	private String sound() {
		return Fx.call(() -> ((MediaPlayer) Fx.field(main, "soundPlayer")).getMedia().getSource());
	}

	private TreeItem<MyFTPFile> item(TreeItem<MyFTPFile> parent, String name) {
		// Matches on MyFTPFile.getName and not on toString, which carries the size for files;
		// gives null when no child matches.
		return Fx.call(() -> parent.getChildren().stream().filter(i -> i.getValue().getName().equals(name)).findFirst().orElse(null));
	}

	private void doubleClick(TreeItem<MyFTPFile> item) {
		Fx.run(() -> tree.getSelectionModel().select(item));
		// The item is selected first, because the click handler acts on the selection. The click
		// count of 2 makes this a double-click. It is fired with later because the handler may
		// open a progress window or an alert and wait on it.
		Fx.later(() -> Event.fireEvent(tree, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	private void select(String name) {
		Fx.run(() -> tree.getSelectionModel().select(item(tree.getRoot(), name)));
	}

	// As Main.uploadFile does with the chosen file
	private void upload(TreeItem<MyFTPFile> folder, File file) {
		// Both calls run in one JavaFX task, so no other event can change the root between setRoot
		// and uploadFile.
		FTPOperator operator = (FTPOperator) Fx.field(main, "ftpOperator");
		Fx.run(() -> {
			operator.setRoot(folder);
			operator.uploadFile(file);
		});
	}

	private String typed(String character) {
		return Fx.call(() -> {
			// The event reaches the tree's key handler, and the name of the selection afterwards
			// shows where it moved.
			Event.fireEvent(tree, new KeyEvent(KeyEvent.KEY_TYPED, character, "", KeyCode.UNDEFINED, false, false, false, false));
			return tree.getSelectionModel().getSelectedItem().getValue().getName();
		});
	}

	@Test
	void startShowsOfflineWindowAndNoTreeWithoutDefault() throws Exception {
		// This test needs a configuration with no default, so it closes the window opened by
		// connect() and starts the same Main again on the new files.
		Fx.close(stage);
		Fx.conf("secret", "127.0.0.1", false);
		stage = Fx.start(main);
		Fx.run(() -> {
			assertEquals("AEGIS 2.0  Beta 1.71", stage.getTitle());
			assertTrue(stage.isMaximized());
			assertFalse(Fx.tree(stage).isVisible());
		});
		assertTrue(video().endsWith("aegis-offline.mp4"));
		assertTrue(sound().endsWith("activating.mp3"));
	}

	@Test
	void connectShowsFoldersThenFilesSortedWithSizes() {
		List<String> names = Fx.call(() -> tree.getRoot().getChildren().stream().map(i -> i.getValue().toString()).collect(Collectors.toList()));
		// Folders come first, then files in name order. Files carry a readable size: archive.zip
		// stays in bytes as 300 B, and big.bin shows as 2.86 MB.
		assertEquals(List.of("docs", "locked", "album.mp3 (1.46 kB)", "archive.zip (300 B)", "big.bin (2.86 MB)", "readme.txt (26 B)"), names);
		assertEquals("/", Fx.call(() -> tree.getRoot().getValue().getName()));
		assertTrue(Fx.call(() -> item(tree.getRoot(), "album.mp3").getGraphic() != null));
		Fx.waitFor("the online video", () -> video().endsWith("aegis-online.mp4"));
	}

	@Test
	void connectDefaultRereadsConfAndReportsRefusedLoginAndMissingServer() throws Exception {
		// The files are rewritten while connected, so the reply 530, the FTP code for a refused
		// login, can only appear if Connect Default reads ./conf again.
		Fx.conf("wrong", "127.0.0.1", true);
		Fx.menu(tree.getParent(), "Connect Default");
		assertTrue(Fx.closeAlert().startsWith("Server connection error!: Defailed description here: 530"));
		assertTrue(video().endsWith("aegis-offline.mp4"));

		Fx.conf("secret", "127.0.0.2", true);		// nothing listens there
		Fx.menu(tree.getParent(), "Connect Default");
		assertTrue(Fx.closeAlert().startsWith("Server connection error!"));
		assertFalse(Fx.call(() -> tree.isVisible()));
	}

	@Test
	void doubleClickOnFolderLoadsItOnce() {
		TreeItem<MyFTPFile> docs = item(tree.getRoot(), "docs");
		doubleClick(docs);
		// The test waits for the child and for the expansion together, since both come from the
		// load that the double-click starts.
		Fx.waitFor("the folder", () -> item(docs, "note.txt") != null && docs.isExpanded());
		assertEquals("/docs/note.txt", Fx.call(() -> item(docs, "note.txt").getValue().getLink()));

		// A second double-click on the loaded folder must not add children again. The sleep gives
		// any reload time to happen before the count is compared.
		int loaded = Fx.call(() -> docs.getChildren().size());
		doubleClick(docs);
		Fx.sleep(1000);
		assertEquals(loaded, (int) Fx.call(() -> docs.getChildren().size()));
	}

	@Test
	void typingMovesAmongSiblings() {
		select("album.mp3");
		// From album.mp3, "a" moves to archive.zip. The next "a" returns to album.mp3 because
		// big.bin does not start with it. "x" matches nothing, so the selection stays. The root
		// has no siblings and stays on "/".
		assertEquals("archive.zip", typed("a"));		// next sibling starts with it too
		assertEquals("album.mp3", typed("a"));			// next does not: first match
		assertEquals("readme.txt", typed("r"));
		assertEquals("readme.txt", typed("x"));
		Fx.run(() -> tree.getSelectionModel().select(tree.getRoot()));
		assertEquals("/", typed("d"));
	}

	@Test
	void downloadCopiesFileAndRefusesFolder() throws Exception {
		File target = new File(System.getProperty("user.home"), "Downloads/readme.txt");
		// A file left by an earlier run would make the content comparison meaningless.
		target.delete();
		doubleClick(item(tree.getRoot(), "readme.txt"));
		Stage progress = Fx.window("Downloading file...");
		// A progress of 1 marks the transfer as finished.
		Fx.waitFor("the progress", () -> ((ProgressIndicator) progress.getScene().lookup("#progressBar")).getProgress() == 1);
		assertArrayEquals(Files.readAllBytes(new File(Fx.SERVER_HOME, "readme.txt").toPath()), Files.readAllBytes(target.toPath()));
		Fx.close(progress);

		select("docs");
		Fx.menu(tree, "Download");
		assertEquals("Downloading error!: Selected file is directory!", Fx.closeAlert());
	}

	@Test
	void abortStopsDownloadWithoutError() throws Exception {
		File target = new File(System.getProperty("user.home"), "Downloads/big.bin");
		doubleClick(item(tree.getRoot(), "big.bin"));
		Stage progress = Fx.window("Downloading file...");
		// Fires every button in the progress window; with later, because the handler may block.
		Fx.later(() -> progress.getScene().getRoot().lookupAll(".button").forEach(b -> ((Button) b).fire()));
		Fx.waitFor("the window to close", () -> !progress.isShowing());
		// The partial file must be smaller than the server's copy and must not grow in the next
		// half second. Together these show that the transfer stopped and is not still running in
		// the background.
		Fx.sleep(1500);
		long size = target.length();
		assertTrue(size < new File(Fx.SERVER_HOME, "big.bin").length());
		Fx.sleep(500);
		assertEquals(size, target.length());
		assertFalse(Fx.alertShowing());
	}

	@Test
	void uploadLandsInFolderAndReloadsIt() throws Exception {
		File file = File.createTempFile("upload-", ".txt");
		Files.writeString(file.toPath(), "uploaded by the test");
		TreeItem<MyFTPFile> docs = item(tree.getRoot(), "docs");
		upload(docs, file);
		Fx.window("Uploading file...");
		Fx.waitFor("the reloaded folder", () -> item(docs, file.getName()) != null);
		assertEquals("uploaded by the test", Files.readString(new File(Fx.SERVER_HOME, "docs/" + file.getName()).toPath()));
		new File(Fx.SERVER_HOME, "docs/" + file.getName()).delete();

		Fx.conf("secret", "127.0.0.3", true);		// MLST names no UNIX.mode: write permission presumed
		Fx.menu(tree.getParent(), "Connect Default");
		// The test waits until the root item is replaced. Otherwise the old tree, which still
		// holds docs, would satisfy the check at once.
		Fx.waitFor("the tree", () -> tree.getRoot() != null && tree.getRoot() != docs.getParent() && item(tree.getRoot(), "docs") != null);
		TreeItem<MyFTPFile> docs3 = item(tree.getRoot(), "docs");
		upload(docs3, file);
		Fx.waitFor("the reloaded folder", () -> item(docs3, file.getName()) != null);
		new File(Fx.SERVER_HOME, "docs/" + file.getName()).delete();
	}

	@Test
	void uploadRefusesTopItemFileTargetAndReadOnlyFolder() throws Exception {
		Fx.run(() -> tree.getSelectionModel().select(tree.getRoot()));
		Fx.menu(tree, "Upload here");
		assertEquals("Uploading error!: You have to click INSIDE folder!", Fx.closeAlert());

		select("readme.txt");
		Fx.menu(tree, "Upload inside");
		assertEquals("Uploading error!: Selected item is not directory!", Fx.closeAlert());

		// The locked folder's permissions make the upload fail, and the failure plays a distinct
		// sound.
		upload(item(tree.getRoot(), "locked"), File.createTempFile("denied-", ".txt"));
		assertEquals("Uploading error!: Defailed description here: Checking permission: Permission denied.", Fx.closeAlert());
		// Compares only the file name after the last slash of the media source.
		assertEquals("security_error.mp3", sound().substring(sound().lastIndexOf('/') + 1));
	}

	@Test
	void disconnectHidesTreeFromMenuAndOnClose() {
		// The tree's parent panel carries the context menu with Disconnect, Connect Default and
		// Refresh Video.
		Node panel = Fx.call(() -> tree.getParent());
		Fx.menu(panel, "Disconnect");
		Fx.waitFor("the offline video", () -> !tree.isVisible() && video().endsWith("aegis-offline.mp4"));
		assertTrue(sound().endsWith("status_offline.mp3"));

		Fx.menu(panel, "Connect Default");
		Fx.waitFor("the tree", () -> tree.isVisible());
		Fx.close(stage);
		// Closing the main window must also hide the tree, as Disconnect does.
		assertFalse(Fx.call(() -> tree.isVisible()));
	}

	@Test
	void refreshVideoRestartsLastRequestedVideo() {
		Fx.waitFor("the online video", () -> video().endsWith("aegis-online.mp4"));
		MediaPlayer before = player();
		Fx.menu(tree.getParent(), "Refresh Video");
		// Identity comparison: Refresh Video must build a new MediaPlayer, not rewind the old one.
		Fx.waitFor("a new player", () -> player() != before);
		assertTrue(video().endsWith("aegis-online.mp4"));
		// The replaced player must be disposed and not left holding its media.
		Fx.waitFor("the replaced player to be disposed", () -> before.getStatus() == MediaPlayer.Status.DISPOSED);
	}

}

package settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import program.Fx;
import program.Main;

/** The Settings window's jobs, opened from the main window's menu as a user does */
public class SettingsTest {

	private final Main main = new Main();
	private Stage stage, settings;
	private Node panel;

	@BeforeEach
	void openSettings() throws Exception {
		// With no default configuration, Main starts offline and the list shows only the one
		// written entry.
		Fx.conf("secret", "127.0.0.1", false);
		stage = Fx.start(main);
		// The tree's parent panel holds the menu with Settings and Connect Default.
		panel = Fx.call(() -> Fx.tree(stage).getParent());
		open();
	}

	@AfterEach
	void closeWindows() {
		Fx.close(settings);
		Fx.close(stage);
	}

	private void open() {
		Fx.menu(panel, "Settings");
		// Waits until a window with that title exists, since the menu item is fired without
		// waiting.
		settings = Fx.window("AEGIS - Settings");
	}

	private void reopen() {
		// A fresh window reads ./conf again, so changes written directly to the files become
		// visible.
		Fx.close(settings);
		open();
	}

	@SuppressWarnings("unchecked")
	private <T extends Node> T node(String id) {
		// The result is unchecked and may be null if no node has that id.
		return Fx.call(() -> (T) settings.getScene().lookup("#" + id));
	}

	private void type(String id, String text) {
		Fx.run(() -> ((TextField) node(id)).setText(text));
	}

	private void button(String text) {
		// Fires every button whose text matches, without waiting, because the handler may block on
		// an alert.
		Fx.later(() -> settings.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> text.equals(((Button) b).getText())).forEach(b -> ((Button) b).fire()));
	}

	// Selects the row as the list's mouse press does, then hands the click to its handler
	private void click(int row) {
		ListView<ConfigFile> list = node("configList");
		// The selection is made before the click because the list's click handler reads the
		// selected row. A click on a row that is already selected clears the selection, as
		// secondClickUnselectsAndClearsFields expects.
		Fx.run(() -> {
			list.getSelectionModel().select(row);
			Event.fireEvent(list, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
		});
	}

	@SuppressWarnings("unchecked")
	private int row(String file) {
		return Fx.call(() -> {
			List<ConfigFile> items = ((ListView<ConfigFile>) node("configList")).getItems();
			for(int i = 0; i < items.size(); i++)
				if(items.get(i).getFile().getName().equals(file))
					return i;
			// Returns -1 when no listed configuration has that file name.
			return -1;
		});
	}

	private void listMenu(String text) {
		ListView<ConfigFile> list = node("configList");
		// Fires the matching items straight from the list's context menu, without showing it.
		Fx.run(() -> list.getContextMenu().getItems().stream().filter(i -> i.getText().equals(text)).forEach(MenuItem::fire));
	}

	@SuppressWarnings("unchecked")
	private List<String> listed() {
		// Sorted, so comparisons do not depend on the order in which the window lists files.
		return Fx.call(() -> ((ListView<ConfigFile>) node("configList")).getItems().stream().map(ConfigFile::toString).sorted().collect(Collectors.toList()));
	}

	private static Properties load(String name) throws IOException {
		Properties prop = new Properties();
		try(FileInputStream in = new FileInputStream(new File(Fx.CONF, name))) {
			prop.load(in);
		}
		return prop;
	}

	private static String[] configFiles() {
		// Counts only configuration files and leaves out defaultConfig.properties.
		return Fx.CONF.list((dir, name) -> name.startsWith("config-"));
	}

	@Test
	void opensWithConfigurationsAndStoredBoxes() throws Exception {
		Properties defaults = load("defaultConfig.properties");
		defaults.setProperty("animations", "false");
		Fx.store(defaults, new File(Fx.CONF, "defaultConfig.properties"));
		// The file is changed behind the open window, so it must be reopened to read the new box
		// state.
		reopen();
		// Entries show as the configuration name followed by the server in parentheses.
		assertEquals(List.of("test (127.0.0.1)"), listed());
		assertTrue(Fx.call(() -> ((CheckBox) node("soundsCheckBox")).isSelected()));
		assertFalse(Fx.call(() -> ((CheckBox) node("animationsCheckBox")).isSelected()));
	}

	@Test
	void saveWritesNewFileThenOverwritesSelected() throws Exception {
		type("configNameField", "mine");
		type("ipField", "localhost");
		type("userField", "tester");
		type("passField", "pw");
		button("Save");
		// Save runs later on the JavaFX thread, so the test waits for the second entry to appear.
		Fx.waitFor("the new configuration", () -> listed().size() == 2);
		assertEquals(List.of("mine (localhost)", "test (127.0.0.1)"), listed());
		// The new file's number is not known ahead, so it is taken as whichever configuration file
		// is not config-1.
		String name = List.of(configFiles()).stream().filter(n -> !n.equals("config-1.properties")).findFirst().get();
		assertTrue(name.matches("config-\\d+\\.properties"));
		Properties saved = load(name);
		assertEquals("tester", saved.getProperty("user"));
		assertEquals("/", saved.getProperty("root"));
		// The password is stored encrypted with Settings.cryptKey. Decrypting it with the same key
		// must give back the typed value.
		assertNotEquals("pw", saved.getProperty("pass"));
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(Settings.cryptKey);
		assertEquals("pw", encryptor.decrypt(saved.getProperty("pass")));

		// With the saved row selected, Save must overwrite that file rather than add a third one.
		click(row(name));
		type("userField", "other");
		button("Save");
		Fx.waitFor("the overwritten file", () -> "other".equals(load(name).getProperty("user")));
		assertEquals(2, configFiles().length);
	}

	@Test
	void saveAndConnectWithEmptyFieldsAlertAndWriteNothing() {
		type("userField", "tester");
		button("Save");
		assertEquals("Missing parameters: Please insert necessary informations.", Fx.closeAlert());
		type("userField", "");
		type("ipField", "localhost");
		button("Save");
		assertEquals("Missing parameters: Please insert necessary informations.", Fx.closeAlert());
		// Neither partial attempt may write a file; only config-1 remains.
		assertEquals(1, configFiles().length);

		button("Connect");
		assertEquals("Missing parameters: Please insert necessary informations.", Fx.closeAlert());
		// A Connect with missing fields must leave Settings open.
		assertTrue(Fx.call(() -> settings.isShowing()));
	}

	@Test
	void secondClickUnselectsAndClearsFields() {
		click(0);
		assertEquals("127.0.0.1", Fx.call(() -> ((TextField) node("ipField")).getText()));
		// The first click fills the fields from the file, including the decrypted password.
		assertEquals("secret", Fx.call(() -> ((TextField) node("passField")).getText()));
		assertEquals("test", Fx.call(() -> ((TextField) node("configNameField")).getText()));

		click(0);
		assertEquals(-1, (int) Fx.call(() -> ((ListView<?>) node("configList")).getSelectionModel().getSelectedIndex()));
		assertEquals("", Fx.call(() -> ((TextField) node("ipField")).getText()));
		// The cleared form resets the root field to "/" rather than leaving it empty.
		assertEquals("/", Fx.call(() -> ((TextField) node("choiceField")).getText()));
	}

	@Test
	void deleteRemovesFileAndReloadsList() {
		click(0);
		listMenu("Delete");
		assertEquals(0, configFiles().length);
		assertEquals(List.of(), listed());
	}

	@Test
	void defaultIsKeptWhenBoxesToggleAndUsedByConnectDefault() throws Exception {
		click(0);
		listMenu("Make Default");
		assertEquals("config-1.properties", load("defaultConfig.properties").getProperty("defaultConfig"));

		reopen();
		Fx.run(() -> ((CheckBox) node("soundsCheckBox")).fire());
		// Toggling a box rewrites defaultConfig.properties at once and keeps the chosen default.
		assertEquals("false", load("defaultConfig.properties").getProperty("sounds"));
		assertEquals("config-1.properties", load("defaultConfig.properties").getProperty("defaultConfig"));

		Fx.menu(panel, "Connect Default");
		Fx.waitFor("the tree", () -> Fx.tree(stage).isVisible() && Fx.tree(stage).getRoot().getChildren().size() > 0);

		listMenu("Remove Default");
		Fx.run(() -> ((CheckBox) node("animationsCheckBox")).fire());
		// Remove Default, followed by a toggle, must leave the default empty; the toggle must not
		// bring back the old value.
		assertEquals("", load("defaultConfig.properties").getProperty("defaultConfig"));
	}

	@Test
	void boxesApplyWhenSettingsClose() throws Exception {
		MediaPlayer player = Fx.call(() -> (MediaPlayer) Fx.field(main, "player"));
		// The video must be running before the boxes change, so its pause can be seen.
		Fx.waitFor("the video to run", () -> player.getCurrentTime().greaterThan(Duration.seconds(1)));
		Fx.run(() -> ((CheckBox) node("soundsCheckBox")).fire());
		Fx.run(() -> ((CheckBox) node("animationsCheckBox")).fire());
		Fx.close(settings);

		MediaPlayer sound = Fx.call(() -> (MediaPlayer) Fx.field(main, "soundPlayer"));
		// With sounds turned off, closing the window plays the deactivation voice. The later
		// playSound must leave soundPlayer as the same instance, so no new sound starts.
		assertTrue(sound.getMedia().getSource().endsWith("deactivate_voice.mp3"));
		Fx.run(() -> main.playSound("error.mp3"));
		assertEquals(sound, Fx.call(() -> Fx.field(main, "soundPlayer")));
		Fx.waitFor("the still video", () -> player.getStatus() == MediaPlayer.Status.PAUSED);
	}

	@Test
	void connectUsesSelectedOrTypedConfiguration() {
		click(0);
		button("Connect");
		Fx.waitFor("the tree", () -> Fx.tree(stage).isVisible() && Fx.tree(stage).getRoot().getChildren().size() > 0);
		// A successful Connect from a selected row closes Settings.
		assertFalse(Fx.call(() -> settings.isShowing()));

		open();
		type("ipField", "localhost");
		type("userField", "tester");
		type("passField", "wrong");
		button("Connect");
		// The typed configuration is used as it stands, and the window closes even when the login
		// is refused.
		assertTrue(Fx.closeAlert().startsWith("Server connection error!: Defailed description here: 530"));
		assertFalse(Fx.call(() -> settings.isShowing()));
	}

}

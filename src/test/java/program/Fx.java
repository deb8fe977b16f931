package program;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

import settings.Settings;

/**
 * Test helper: starts the program's windows on the JavaFX thread, works them as a user would
 * and waits on their results. The FTP server is the one from stubs/ftp-server.
 */
public class Fx {

	public static final File SERVER_HOME = new File(System.getenv().getOrDefault("FTP_STUB_DIR", "/tmp/ftp-stub"), "home");
	public static final File CONF = new File("./conf");

	static {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already started by an earlier test class
		}
		Platform.setImplicitExit(false);
	}

	public static <T> T call(Callable<T> task) {
		FutureTask<T> future = new FutureTask<>(task);
		if(Platform.isFxApplicationThread())
			future.run();
		else
			Platform.runLater(future);
		try {
			return future.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void run(Runnable task) {
		call(() -> { task.run(); return null; });
	}

	// Handlers that may open an alert with showAndWait are fired without waiting for them
	public static void later(Runnable task) {
		Platform.runLater(task);
	}

	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		while(System.currentTimeMillis() < end) {
			if(call(condition))
				return;
			sleep(100);
		}
		fail("Timed out waiting for " + what);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Empties ./conf and writes a default naming a configuration for the test server, or none */
	public static void conf(String pass, String server, boolean isDefault) throws IOException {
		File[] files = CONF.listFiles();
		if(files != null)
			for(File file : files)
				file.delete();
		CONF.mkdirs();

		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(Settings.cryptKey);
		Properties config = new Properties();
		config.setProperty("configName", "test");
		config.setProperty("server", server);
		config.setProperty("user", "tester");
		config.setProperty("pass", encryptor.encrypt(pass));
		config.setProperty("root", "/");
		store(config, new File(CONF, "config-1.properties"));

		Properties defaults = new Properties();
		defaults.setProperty("defaultConfig", isDefault ? "config-1.properties" : "");
		defaults.setProperty("sounds", "true");
		defaults.setProperty("animations", "true");
		store(defaults, new File(CONF, "defaultConfig.properties"));
	}

	public static void store(Properties prop, File file) throws IOException {
		try(FileOutputStream out = new FileOutputStream(file)) {
			prop.store(out, null);
		}
	}

	public static Stage start(Main main) {
		return call(() -> {
			Stage stage = new Stage();
			main.start(stage);
			return stage;
		});
	}

	/** Closes the window as its close button does */
	public static void close(Stage stage) {
		run(() -> {
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			stage.close();
		});
	}

	@SuppressWarnings("unchecked")
	public static TreeView<MyFTPFile> tree(Stage stage) {
		return call(() -> (TreeView<MyFTPFile>) stage.getScene().getRoot().lookup(".tree-view"));
	}

	public static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Right-clicks the node and picks the item of the context menu that shows */
	public static void menu(Node target, String text) {
		MenuItem item = call(() -> {
			Event.fireEvent(target, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
			for(Window window : Window.getWindows())
				if(window instanceof ContextMenu && window.isShowing()) {
					window.hide();
					for(MenuItem it : ((ContextMenu) window).getItems())
						if(it.getText().equals(text))
							return it;
				}
			return null;
		});
		if(item == null)
			fail("No menu item " + text);
		later(item::fire);
	}

	// The first showing window that the test looks for, or null
	private static Window find(Predicate<Window> wanted) {
		return call(() -> Window.getWindows().stream().filter(wanted).findFirst().orElse(null));
	}

	public static Stage window(String title) {
		Predicate<Window> wanted = w -> w instanceof Stage && title.equals(((Stage) w).getTitle());
		waitFor("window " + title, () -> find(wanted) != null);
		return (Stage) find(wanted);
	}

	private static boolean isAlert(Window window) {
		return window.getScene().getRoot() instanceof DialogPane;
	}

	public static boolean alertShowing() {
		return find(Fx::isAlert) != null;
	}

	/** Waits for the alert, closes it with OK and returns its title and text */
	public static String closeAlert() {
		waitFor("an alert", Fx::alertShowing);
		Stage stage = (Stage) find(Fx::isAlert);
		return call(() -> {
			DialogPane pane = (DialogPane) stage.getScene().getRoot();
			String text = stage.getTitle() + ": " + pane.getContentText();
			((javafx.scene.control.Button) pane.lookupButton(ButtonType.OK)).fire();
			return text;
		});
	}

}

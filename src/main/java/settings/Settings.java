package settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.EncryptableProperties;

import program.FTPOperator;
import program.Main;

public class Settings extends Application{

	@FXML private TextField ipField, userField, configNameField, choiceField;
	@FXML private PasswordField passField;
	@FXML private CheckBox soundsCheckBox, animationsCheckBox;
	@FXML private ListView<ConfigFile> configList;
	
	private ObservableList<ConfigFile> listConfigurations;
	
	private ConfigFile selection = null;
	private String defaultConfig = "";		/** "" keeps the stored default, "none" removes it */
	
	private boolean sounds=true, animations=true;
	
	private FTPOperator ftpOperator = null;
	private Stage stage;
	private Main main;
	
	private StandardPBEStringEncryptor encryptor;
	public static String cryptKey = "CHANGE_ME_CRYPT_KEY";
	
	private final File configFolder = new File("./conf");
	private final File defaultConfigFile = new File("./conf/defaultConfig.properties");
	
	
	public Settings(Stage primaryStage, FTPOperator ftpOperator, Main main){
		this.ftpOperator = ftpOperator;
		this.main=main;
		init();
		try {
			start(primaryStage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Sets the password used for encryption of data and sets the observable list object
	public void init() {
		encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(cryptKey);
		listConfigurations = FXCollections.observableArrayList();
		loadConfigs();  // Populates the configuration list shown on screen
	}
	
	public void start(Stage primaryStage) throws Exception {
		
		stage = primaryStage;
		primaryStage.setTitle("AEGIS - Settings");
		FXMLLoader loader= new FXMLLoader(getClass().getResource("/resources/AEGIS_Settings.fxml")); // Loads the scene in memory
		loader.setController(this);
		Parent root = loader.load();
        Scene scene = new Scene( root );
        primaryStage.setScene( scene );
        
        choiceField.setText("/");  // Sets root as default
        configList.setItems(listConfigurations);  // Populates the GUI list objects with the observable one
        
        // Creates context menu for interacting with configuration selected with right click
        MenuItem delete = new MenuItem("Delete");
        delete.setOnAction((event) -> deleteConfig());
        MenuItem defaultServer = new MenuItem("Make Default");
        defaultServer.setOnAction((event) -> setDefault());
        MenuItem removeDefault = new MenuItem("Remove Default");
        removeDefault.setOnAction((event) -> removeDefault());
        configList.setContextMenu(new ContextMenu(delete,defaultServer,removeDefault));
        
        // Loads the default configuration options (sounds and animations)
        Properties prop = loadDefaultConfig(defaultConfigFile);
        if(!prop.isEmpty()) {
        	sounds = prop.getProperty("sounds").equals("true");
        	animations = prop.getProperty("animations").equals("true");
        }
        // Sets the default configuration on the GUI checkboxes
        soundsCheckBox.setSelected(sounds);
        animationsCheckBox.setSelected(animations);
        
        // Sets the handler for closing the window without pressing buttons
        // In the case, default settings are loaded
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {	
				main.loadDefault();
			}
		});
        
        primaryStage.getIcons().add(main.appImg);
        primaryStage.setResizable(false);
		primaryStage.show();	
		
	}

	@FXML
	private void animationsChanged() {
		animations=animationsCheckBox.isSelected();
		createDefaultConfig();
	}
	
	@FXML
	private void soundsChanged() {
		sounds=soundsCheckBox.isSelected();
		createDefaultConfig();
	}
	
	@FXML
	private void saveConfiguration() {
		try {
			
			Properties prop = createConfig();
			if(configList.getSelectionModel().getSelectedItem()!=null) { // If a configuration is selected on screen, overwrite with new values
				try(FileOutputStream fos = new FileOutputStream(configList.getSelectionModel().getSelectedItem().getFile())) {
					prop.store(fos, null);
				}
			}else { // Create new config file
				if(!configFolder.exists()) {
					configFolder.mkdir();
				}
				try(FileOutputStream fos = new FileOutputStream(configFolder.getPath()+"/config-"+System.currentTimeMillis()/1000L+".properties")) {
					prop.store(fos, null);
				}
			}
			
			main.playSound("security_protocols.mp3");
		}catch (FileNotFoundException e) {
			System.err.println("ERROR: File Not Found while saving config");
		} catch (NullPointerException e) {
			main.playSound("user_input.mp3");
			Alert alert = new Alert(Alert.AlertType.ERROR);
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.getIcons().add(main.appImg);
			alert.setTitle("Missing parameters");
			alert.setHeaderText(e.getMessage());
			alert.setContentText("Please insert necessary informations.");
			alert.showAndWait();
			return; // Keeps the user's input
		} catch (IOException e) {
			System.err.println("ERROR: IOException while saving config");
		}
		clearFields(); // Clears user interface
		loadConfigs(); // Reloads configuration files
	}
	
	@FXML
	private void connectToServer() {
		
		if(configList.getSelectionModel().getSelectedItem()!=null) { // If a configuration is selected, load that configuration
			Properties prop=new Properties();
			try(FileInputStream fis = new FileInputStream(configList.getSelectionModel().getSelectedItem().getFile())) {
				prop.load(fis);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			main.loadDefault();
			ftpOperator.loadDefault(prop);
			stage.close();
		}else { // Try to connect to the config on screen
			try {
				Properties prop = createConfig();
				ftpOperator.loadDefault(prop);
				stage.close();
			} catch (NullPointerException e) {
				main.playSound("user_input.mp3");
				Alert alert = new Alert(Alert.AlertType.ERROR);
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(main.appImg);
				alert.setTitle("Missing parameters");
				alert.setHeaderText(e.getMessage());
				alert.setContentText("Please insert necessary informations.");
				alert.showAndWait();
			}
		}
			
	}
	
	/**
	 * This method lets the user to unselect a configuration from interface
	 * @param e the mouse event on the configuration list
	 */
	@FXML
	private void serverClick(MouseEvent e) {
		if(e.getButton()==MouseButton.PRIMARY) {
			ConfigFile selected = configList.getSelectionModel().getSelectedItem();
			if(selected==selection) { // If the configuration is already selected, then unselect it
				configList.getSelectionModel().clearSelection();
				selected=null;
			}
			selection=selected;
			if(selected!=null){ // If the user selects a configuration, put it on the interface
				ipField.setText(selected.getProperty("server"));
				userField.setText(selected.getProperty("user"));
				configNameField.setText(selected.getProperty("configName"));
				passField.setText(encryptor.decrypt(selected.getProperty("pass")));
				choiceField.setText(selected.getProperty("root"));
			}else {
				clearFields(); // Reset input areas
			}
		}
	}
	
	private void clearFields() {
		ipField.setText("");
		configNameField.setText("");
		userField.setText("");
		passField.setText("");
		choiceField.setText("/");
	}
	
	// Creates a new configuration package containing user's data
	private Properties createConfig() throws NullPointerException{
		Properties prop = new EncryptableProperties(encryptor);
		
		prop.setProperty("configName", configNameField.getText());
		
		if(!ipField.getText().equals("")){
			prop.setProperty("server", ipField.getText());
		}else {
			throw new NullPointerException("Server field is empty!");
		}
		
		if(!userField.getText().equals("")) {
			prop.setProperty("user", userField.getText());
		}else {
			throw new NullPointerException("User field is empty!");
		}
		
		prop.setProperty("pass", encryptor.encrypt(passField.getText()));
		
		if(choiceField.getText().contains("/") || choiceField.getText().contains("\\")) {
			prop.setProperty("root", choiceField.getText());
		}else {
			prop.setProperty("root", "/");
		}
		
		return prop;
	}
	
	// Retrieves the configurations from the configuration folder
	private void loadConfigs() {
		listConfigurations.clear();
		File[] configs = configFolder.listFiles();
		if(configs!=null) {
			for(File file : configs) {
				if(!file.getName().equals("defaultConfig.properties")) {
					try {
						listConfigurations.add(new ConfigFile(file));
					} catch (IOException e) {
						System.err.println("ERROR: Cant load properties file!");
					}
				}
			}
		}
	}
	
	// Deletes one configuration from configuration listView
	private void deleteConfig() {
		if(configList!=null) {
			
			ConfigFile selected = configList.getSelectionModel().getSelectedItem();
			if(selected!=null) {
				selected.getFile().delete();
				loadConfigs();
				clearFields();
			}
		}
	}
	
	// Sets a configuration as default
	private void setDefault() {
		if(configList!=null && configList.getSelectionModel().getSelectedItem()!=null) {
			defaultConfig = configList.getSelectionModel().getSelectedItem().getFile().getName();
			createDefaultConfig();
		}
	}
	
	// Sets none as default configuration
	private void removeDefault() {
		defaultConfig = "none";
		createDefaultConfig();
	}
	
	// Writes the default configuration file, creating the folder if it does not exist
	private void createDefaultConfig() {
		Properties prop = loadDefaultConfig(defaultConfigFile);
		if(!defaultConfig.equals("")) {
			if(defaultConfig.equals("none"))
				prop.setProperty("defaultConfig","");
			else
				prop.setProperty("defaultConfig",defaultConfig);
		}
		if(prop.getProperty("defaultConfig")==null)
			prop.setProperty("defaultConfig","");
		prop.setProperty("sounds", sounds+"");
		prop.setProperty("animations",animations+"");
		
		try {
			if(!configFolder.exists()) {
				configFolder.mkdir();
			}
			FileOutputStream fos = new FileOutputStream(defaultConfigFile);
			prop.store(fos, null);
			fos.close();
		}catch (FileNotFoundException e) {
			System.err.println("ERROR: File not found while saving default config!");
		} catch (IOException e) {
			System.err.println("ERROR: IO Exception while saving default config!");
		}
	}
	
	// Loads default config information in a non-encryptable property file
	private Properties loadDefaultConfig(File defaultConfigFile) {
		Properties prop = new Properties();
		if(defaultConfigFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(defaultConfigFile);			
				prop.load(fis);	
				fis.close();
			}catch (FileNotFoundException e) {
				System.out.println("ERROR: File not found while loading old config!");
			} catch (IOException e) {
				System.err.println("ERROR: IO Exception while loading old config!");
			}
		}
		return prop;
	}
}

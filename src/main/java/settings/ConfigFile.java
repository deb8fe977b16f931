package settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This class represents a packed configuration file.
 * It is used when a configuration will be shown on the ListView
 * of the Settings' GUI
 */
public class ConfigFile extends Properties{

	private static final long serialVersionUID = 1L;
	private File file;
	
	public ConfigFile(File file) throws FileNotFoundException, IOException{
		
		this.file = file;
		try(FileInputStream fis = new FileInputStream(file)) {
			load(fis);
		}
	}
	
	/** Returns a string containing the configuration's name and server's ip */
	@Override
	public String toString() {
		return String.format("%s (%s)",getProperty("configName"),getProperty("server"));
	}
	
	public File getFile() {
		return file;
	}
	
}

package program;

import it.sauronsoftware.ftp4j.FTPFile;

import java.text.Collator;
import java.util.Locale;

/**
 * This is extension class of existing FTPFile from the ftp4j library.
 * With this, I have got full controller of the objects.
 *
 */


public class MyFTPFile extends FTPFile implements Comparable<MyFTPFile> {

	@Override
	public String toString() {
		// The size is appended only for non-directories larger than zero bytes.
		if(getSize() > 0 && getType() != TYPE_DIRECTORY) {
			return String.format("%s (%s)", getName(), getModifiedSize());
		} else {
			return String.format("%s", getName());
		}
	}

	/**
	 * Method which returns modified file size as String.
	 *  
	 *  There are different scales of file size, so according to those scales, 
	 *  this methods return modified size.
	 * 
	 * @return File size (in B, kB, MB or GB).
	 */

	private String getModifiedSize() {
		// Each unit starts strictly above its threshold, so exactly 1048576 bytes prints as
		// "1024.00 kB".
		if(getSize() < 1024) {
			return getSize() + " B";
		} else if(getSize() > 1024*1024*1024) {
			return String.format("%.2f GB", getSize()/(1024.0 * 1024.0 * 1024.0));
		} else if(getSize() > 1024*1024) {
			return String.format("%.2f MB", getSize()/(1024.0 * 1024.0));
		} else {
			return String.format("%.2f kB", getSize()/1024.0);
		}
	}

	/**
	 * Compares the elements by name using the default locale.
	 */

	@Override
	public int compareTo(MyFTPFile other) {
		// The collator orders names by locale rules rather than by raw char values. A new instance
		// is fetched on every comparison.
		return Collator.getInstance(Locale.getDefault()).compare(getName(), other.getName());
	}



}

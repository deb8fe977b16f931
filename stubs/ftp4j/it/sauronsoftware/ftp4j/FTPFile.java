/*
 * Stand-in for the ftp4j library, which no reachable registry serves: only the members
 * this project calls. The FTP work is handed on to Apache Commons Net.
 */
package it.sauronsoftware.ftp4j;

import java.util.Date;

/** An entry of a folder listing. */
public class FTPFile {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private String name;
	private int type;
	private long size;
	private Date modifiedDate;
	private String link;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}

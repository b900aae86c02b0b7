/*
 * Holds one stored-file record: its id, original name, content type, whether it has been
 * downloaded and the address that downloaded it. mapToDroppedFile builds an instance from the
 * current row of a JDBC ResultSet by column name, the getters and setters expose each field, and
 * toString prints every field for logging or test output.
 */
package xyz.zallarel.securefiles.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DroppedFile {

	private String id;

	private String name;

	private String contentType;

	private boolean downloaded;

	private String remoteAddr;

	/**
	 * Reads only the row the cursor is on, so the caller must already have moved rs to a row with
	 * next(). Any of the five column names missing from the result throws SQLException, and
	 * getBoolean yields false when downloaded is SQL NULL.
	 */
	public static DroppedFile mapToDroppedFile(final ResultSet rs) throws SQLException {
		final DroppedFile droppedFile = new DroppedFile();
		droppedFile.setId(rs.getString("id"));
		droppedFile.setName(rs.getString("name"));
		droppedFile.setContentType(rs.getString("content_type"));
		droppedFile.setDownloaded(rs.getBoolean("downloaded"));
		droppedFile.setRemoteAddr(rs.getString("remote_addr"));
		return droppedFile;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(final boolean downloaded) {
		this.downloaded = downloaded;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(final String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	@Override
	public String toString() {
		return "DroppedFile [id=" + id + ", name=" + name + ", contentType=" + contentType + ", downloaded=" + downloaded + ", remoteAddr=" + remoteAddr + "]";
	}

}

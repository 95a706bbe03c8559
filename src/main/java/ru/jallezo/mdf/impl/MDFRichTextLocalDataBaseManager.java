/*
 * Stores rich-text parts as rows keyed by UUID and part name, with content bytes, a preview flag
 * and a deletion-candidate flag. Every operation reaches the database through getConnection, which
 * opens and caches one connection per absolute folder and reopens it after it is closed. Single
 * inserts and deletes leave committing to the caller. Candidate marking, preview deletion,
 * cleanup, copies and the folder-based insert commit themselves. query copies each row into an
 * Object array, reading BLOBs as byte arrays, so results stay usable after their statement is
 * closed.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.hsqldb.jdbc.JDBCDriver;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The local rich-text database of a repository: an embedded HSQLDB file database named richtextDB
 * in the repository's rich-text folder. One connection is cached per folder, with autocommit off;
 * closing it shuts the database down so its files can be zipped or deleted.
 */
public class MDFRichTextLocalDataBaseManager {
	private static final String DB_NAME = "richtextDB";

	/**
	 * Keyed by absolute File, so a relative path and the absolute path of the same folder share
	 * one entry. Access goes only through the synchronized methods getConnection, closeConnection
	 * and closeAllOpenConnections.
	 */
	private static final Map<File, Connection> connections = new HashMap<File, Connection>();

	public static Connection getConnectionToRichTextDataBase(MDFOutermostPackage outermost) throws SQLException {
		return getConnection(outermost.getRichTextWorkspaceDirectory());
	}

	private static synchronized Connection getConnection(File folder) throws SQLException {
		File key = folder.getAbsoluteFile();
		Connection connection = connections.get(key);
		// A cached connection that was closed elsewhere is replaced, and the new one overwrites
		// the map entry.
		if (connection == null || connection.isClosed()) {
			// The folder must exist before HSQLDB can create its files in it.
			key.mkdirs();
			Properties properties = new Properties();
			properties.setProperty("user", "SA");
			properties.setProperty("password", "");
			connection = JDBCDriver.getConnection("jdbc:hsqldb:file:" + new File(key, DB_NAME).getPath() + ";shutdown=true", properties);
			// With autocommit off, a run of inserts made by a caller becomes visible only at that
			// caller's commit.
			connection.setAutoCommit(false);
			// IF NOT EXISTS lets every reopen run the same statement. The key (UUID, NAME) rejects
			// a second row for the same part. Inserts that omit CANDIDATE start unmarked.
			update(connection, "CREATE TABLE IF NOT EXISTS RICHTEXT_FILE (UUID VARCHAR(256) NOT NULL, NAME VARCHAR(1024) NOT NULL,"
					+ " CONTENT BLOB, PREVIEW BOOLEAN NOT NULL, CANDIDATE BOOLEAN DEFAULT FALSE NOT NULL, PRIMARY KEY (UUID, NAME))");
			// Commit is needed because autocommit is already off.
			connection.commit();
			connections.put(key, connection);
		}
		return connection;
	}

	/**
	 * Binds values to parameters 1, 2, … in order. The statement is closed even when execution
	 * throws.
	 */
	private static void update(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/**
	 * Rows of the query as arrays of column values.
	 */
	private static List<Object[]> query(Connection connection, String sql, Object... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			ResultSet resultSet = statement.executeQuery();
			int columns = resultSet.getMetaData().getColumnCount();
			List<Object[]> rows = new ArrayList<Object[]>();
			while (resultSet.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					Object value = resultSet.getObject(i + 1);
					// Blob values are read as bytes while the result set is still open. Once the
					// statement closes, a Blob may no longer be readable.
					row[i] = (value instanceof Blob) ? resultSet.getBytes(i + 1) : value;
				}
				rows.add(row);
			}
			resultSet.close();
			return rows;
		} finally {
			statement.close();
		}
	}

	/**
	 * Inserts one part without committing.
	 */
	public static void insertFileInRichTextDB(String uuid, String fileName, byte[] data, boolean preview, Connection connection)
			throws SQLException {
		update(connection, "INSERT INTO RICHTEXT_FILE (UUID, NAME, CONTENT, PREVIEW) VALUES (?, ?, ?, ?)", uuid, fileName, data, preview);
	}

	/**
	 * Inserts the current entry of the zip stream without committing; directory entries are skipped.
	 */
	public static void insertFileInRichTextDB(String uuid, String fileName, ZipInputStream zipStream, boolean preview, Connection connection)
			throws SQLException, IOException {
		// Zip directory entries end with "/" and have no content. For file entries, readAllBytes
		// stops at the end of the current entry.
		if (!fileName.endsWith("/")) {
			insertFileInRichTextDB(uuid, fileName, zipStream.readAllBytes(), preview, connection);
		}
	}

	/**
	 * Inserts one part into the database of the given folder and commits.
	 */
	public static void insertFileInRichTextDB(String uuid, String folder, String fileName, byte[] data, boolean preview) throws SQLException {
		// The folder string goes through the same absolute-path cache, so it shares the connection
		// of a package using that folder.
		Connection connection = getConnection(new File(folder));
		insertFileInRichTextDB(uuid, fileName, data, preview, connection);
		connection.commit();
	}

	/**
	 * Deletes all parts of a rich text without committing.
	 */
	public static void removeRichText(MDFOutermostPackage outermost, String uuid) throws SQLException {
		// Removes every part of the UUID. Nothing is visible to other connections until the caller
		// commits this connection.
		update(getConnectionToRichTextDataBase(outermost), "DELETE FROM RICHTEXT_FILE WHERE UUID = ?", uuid);
	}

	/**
	 * Deletes one part without committing.
	 */
	public static void removeSingleFileFromDB(MDFOutermostPackage outermost, String uuid, String fileName) throws SQLException {
		update(getConnectionToRichTextDataBase(outermost), "DELETE FROM RICHTEXT_FILE WHERE UUID = ? AND NAME = ?", uuid, fileName);
	}

	public static Map<String, Pair<byte[], Boolean>> getAllRichTextFiles(MDFOutermostPackage outermost, String uuid) throws SQLException {
		Map<String, Pair<byte[], Boolean>> files = new HashMap<String, Pair<byte[], Boolean>>();
		for (Object[] row : query(getConnectionToRichTextDataBase(outermost), "SELECT NAME, CONTENT, PREVIEW FROM RICHTEXT_FILE WHERE UUID = ?", uuid)) {
			// The primary key allows one row per name within a UUID, so no map entry is
			// overwritten.
			files.put((String) row[0], new Pair<byte[], Boolean>((byte[]) row[1], (Boolean) row[2]));
		}
		return files;
	}

	public static Map<String, byte[]> getRichTextFiles(MDFOutermostPackage outermost, String uuid, boolean preview) throws SQLException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Returns either only the preview parts or only the other parts. A UUID with no matching
		// rows gives an empty map.
		for (Object[] row : query(getConnectionToRichTextDataBase(outermost), "SELECT NAME, CONTENT FROM RICHTEXT_FILE WHERE UUID = ? AND PREVIEW = ?",
				uuid, preview)) {
			files.put((String) row[0], (byte[]) row[1]);
		}
		return files;
	}

	/**
	 * The bytes of one part, or null.
	 */
	public static byte[] getSingleFile(MDFOutermostPackage outermost, String uuid, String fileName) throws SQLException {
		List<Object[]> rows = query(getConnectionToRichTextDataBase(outermost), "SELECT CONTENT FROM RICHTEXT_FILE WHERE UUID = ? AND NAME = ?", uuid,
				fileName);
		// The primary key allows at most one row, so taking the first row is exact.
		return rows.isEmpty() ? null : (byte[]) rows.get(0)[0];
	}

	public static void markRichTextAsDeletionCandidate(MDFOutermostPackage outermost, String uuid, boolean candidate) throws SQLException {
		Connection connection = getConnectionToRichTextDataBase(outermost);
		// Marks every part of the UUID. An unknown UUID changes no rows, but the commit still
		// runs.
		update(connection, "UPDATE RICHTEXT_FILE SET CANDIDATE = ? WHERE UUID = ?", candidate, uuid);
		connection.commit();
	}

	public static void deleteHTMLPreviewFiles(MDFOutermostPackage outermost, String uuid) throws SQLException {
		Connection connection = getConnectionToRichTextDataBase(outermost);
		update(connection, "DELETE FROM RICHTEXT_FILE WHERE UUID = ? AND PREVIEW = TRUE", uuid);
		connection.commit();
	}

	public static long countRichTexts(MDFOutermostPackage outermost) throws SQLException {
		// Counts rich texts, not parts: rows (a, x), (a, y) and (b, x) give 2. An aggregate query
		// always returns one row, so get(0) is safe even on an empty table.
		return ((Number) query(getConnectionToRichTextDataBase(outermost), "SELECT COUNT(DISTINCT UUID) FROM RICHTEXT_FILE").get(0)[0]).longValue();
	}

	/**
	 * Deletes the rich texts marked as deletion candidates that are not among the kept ones.
	 */
	public static void cleanupRichTextDatabase(MDFOutermostPackage outermost, Set<String> keptUuids, IProgressMonitor monitor) throws SQLException {
		Connection connection = getConnectionToRichTextDataBase(outermost);
		// For example, with candidates {a, b} and keptUuids {b}, only a is deleted. Every part of
		// a is deleted, whether or not each part is marked.
		for (Object[] row : query(connection, "SELECT DISTINCT UUID FROM RICHTEXT_FILE WHERE CANDIDATE = TRUE")) {
			if (!keptUuids.contains(row[0])) {
				update(connection, "DELETE FROM RICHTEXT_FILE WHERE UUID = ?", row[0]);
			}
		}
		connection.commit();
	}

	/**
	 * Copies the parts of the database in the source folder (only those of the given rich texts
	 * unless null) into the target, replacing parts of the same name, and commits.
	 */
	private static void copy(File sourceFolder, Connection target, Set<String> uuids) throws SQLException {
		// Reads the whole source table into memory before writing. The source connection stays
		// cached and open afterwards.
		for (Object[] row : query(getConnection(sourceFolder), "SELECT UUID, NAME, CONTENT, PREVIEW, CANDIDATE FROM RICHTEXT_FILE")) {
			if (uuids == null || uuids.contains(row[0])) {
				// Deleting first keeps the (UUID, NAME) key unique, so a part already in the
				// target is replaced instead of failing the insert.
				update(target, "DELETE FROM RICHTEXT_FILE WHERE UUID = ? AND NAME = ?", row[0], row[1]);
				// The row array is passed straight through as the varargs. Its column order
				// matches the SELECT, so the CANDIDATE flag carries over unchanged.
				update(target, "INSERT INTO RICHTEXT_FILE (UUID, NAME, CONTENT, PREVIEW, CANDIDATE) VALUES (?, ?, ?, ?, ?)", row);
			}
		}
		target.commit();
	}

	public static void mergeRichTextDatabases(File sourceFolder, MDFOutermostPackage outermost) throws SQLException {
		// Passing null as the filter copies every rich text of the source.
		copy(sourceFolder, getConnectionToRichTextDataBase(outermost), null);
	}

	public static void copyRichTexts(File sourceFolder, MDFOutermostPackage outermost, Set<String> uuids) throws SQLException {
		copy(sourceFolder, getConnectionToRichTextDataBase(outermost), uuids);
	}

	public static void copyRichTexts(File sourceFolder, File targetFolder, Set<String> uuids) throws SQLException {
		copy(sourceFolder, getConnection(targetFolder), uuids);
	}

	/**
	 * Removing the entry first means the next getConnection opens a fresh connection for the
	 * folder.
	 */
	public static synchronized void closeConnection(File folder) throws SQLException {
		Connection connection = connections.remove(folder.getAbsoluteFile());
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Uses the same folder as getConnectionToRichTextDataBase, so it closes exactly that cached
	 * connection.
	 */
	public static void closeConnection(MDFOutermostPackage outermost) throws SQLException {
		closeConnection(outermost.getRichTextWorkspaceDirectory());
	}

	/**
	 * Closes every cached connection, then empties the map, so later calls reopen as needed.
	 */
	public static synchronized void closeAllOpenConnections() throws SQLException {
		for (Connection connection : connections.values()) {
			connection.close();
		}
		connections.clear();
	}
}

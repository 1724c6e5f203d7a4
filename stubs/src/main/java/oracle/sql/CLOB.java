/*
 * Stand-in for Oracle's oracle.sql.CLOB: a temporary character LOB held in memory, written through
 * oracle.jdbc.driver.OracleClobWriter and bound with PreparedStatement.setClob.
 */
package oracle.sql;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob {

	public static final int DURATION_SESSION = 10;
	public static final int MODE_READWRITE = 1;

	private final StringBuilder text = new StringBuilder();
	private boolean open = false;

	/**
	 * A new, empty temporary CLOB; it lives as long as the object (the connection is not needed here).
	 */
	public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
		// Ignores the connection, cache and duration; Oracle's createTemporary creates the LOB in
		// the database.
		return new CLOB();
	}

	public void open(int mode) throws SQLException {
		if (open)
			throw new SQLException("The CLOB is already open");
		open = true;
	}

	/**
	 * Ends the open/close window; the content stays.
	 */
	public void close() throws SQLException {
		if (!open)
			throw new SQLException("The CLOB is not open");
		open = false;
	}

	/** appends to the content (used by OracleClobWriter) */
	public void append(char[] cbuf, int off, int len) {
		text.append(cbuf, off, len);
	}

	public long length() {
		return text.length();
	}

	public String getSubString(long pos, int length) {
		int start = (int) pos - 1;
		return text.substring(start, Math.min(text.length(), start + length));
	}

	public Reader getCharacterStream() {
		return new CharArrayReader(text.toString().toCharArray());
	}

	public Reader getCharacterStream(long pos, long length) {
		return new CharArrayReader(getSubString(pos, (int) length).toCharArray());
	}

	// Writing goes through OracleClobWriter; the other Clob members are not used.

	public InputStream getAsciiStream() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long position(String searchstr, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public long position(Clob searchstr, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int setString(long pos, String str) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void truncate(long len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public void free() {
		// Only empties the text, so later calls still work, unlike JDBC's Clob, which throws
		// SQLException after free.
		text.setLength(0);
	}
}

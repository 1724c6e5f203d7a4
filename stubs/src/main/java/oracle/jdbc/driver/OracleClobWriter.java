/*
 * Stand-in for Oracle's oracle.jdbc.driver.OracleClobWriter: a Writer appending to an oracle.sql.CLOB.
 */
package oracle.jdbc.driver;

import java.io.IOException;
import java.io.Writer;

import oracle.sql.CLOB;

public class OracleClobWriter extends Writer {

	private CLOB clob;

	public OracleClobWriter(CLOB clob) {
		this.clob = clob;
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		if (clob == null)
			throw new IOException("The writer is closed");
		clob.append(cbuf, off, len);
	}

	public void flush() throws IOException {
		if (clob == null)
			throw new IOException("The writer is closed");
	}

	public void close() {
		clob = null;
	}
}

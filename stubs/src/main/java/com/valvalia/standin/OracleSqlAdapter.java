/*
 * Part of the Oracle stand-in (oracle.jdbc.pool.OracleDataSource): the one SQL adapter between the
 * code's Oracle SQL and H2 2.2 in Oracle mode. Every connection the data source hands out is wrapped
 * here; the SQL given to it is rewritten at run time for exactly the Oracle constructs H2 lacks:
 * - outer joins "a.col(+) = b.col": the table of a leaves the comma list and is LEFT OUTER JOINed ON those conditions;
 * - TRUNC(d, 'HH24' or 'MM'): DATE_TRUNC('HOUR' or 'MONTH', d);
 * - NEXT_DAY(d, 'SUN'...): d plus the days to the next such weekday;
 * - integer literal division such as 59 / 1440 (H2 truncates to 0): the dividend is cast to DECIMAL;
 * - qualified columns in a MERGE's INSERT (dst.col, ...): the qualifier is dropped;
 * - a parameter selected as a column, "SELECT ? AS x" (H2 cannot type it in a derived table): CAST(? AS VARCHAR);
 * - an alias named MONTH (H2 reads it as an interval qualifier): quoted;
 * - TABLESPACE clauses and ON COMMIT PRESERVE ROWS (H2 keeps the rows anyway): dropped;
 * - global temporary tables: H2 loses them when the database closes, Oracle keeps them, so their DDL is
 *   kept in the table STANDIN_TEMPORARY_TABLES and run again for a new connection that misses them;
 * - XMLTYPE(?): the parameter itself; XMLTYPE columns are of the domain XMLTYPE (a CLOB), created on
 *   the first DDL that names it, and getObject returns them as oracle.xdb.XMLType;
 * - the catalogue views user_tables and all_tab_columns: subqueries of INFORMATION_SCHEMA;
 * - H2's errors for a missing table or view: Oracle's error code 942;
 * - getString of a NUMBER (H2 keeps an unsized NUMBER as DECFLOAT, 480 as 4.8E+2): the plain digits, as Oracle gives them.
 * String literals, quoted names and comments are never touched. (KEY and VALUE, keywords in H2 but plain
 * names in Oracle, are made plain names by the data source's URL setting NON_KEYWORDS.)
 */
package com.valvalia.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdb.XMLType;

public final class OracleSqlAdapter {

	/** methods whose first argument is SQL text */
	private static final List<String> SQL_METHODS = Arrays.asList("prepareStatement", "prepareCall", "nativeSQL", "execute",
			"executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

	/** JDBC types handed out wrapped */
	private static final List<Class<?>> WRAPPED = Arrays.<Class<?>> asList(Statement.class, PreparedStatement.class,
			CallableStatement.class, ResultSet.class);

	/** H2's error codes for a missing table or view */
	private static final List<Integer> MISSING_TABLE = Arrays.asList(42102, 42103, 42104, 90037);

	private static final Pattern MASK = Pattern.compile("\uE000(\\d+)\uE001");
	/**
	 * Only the form a.col(+) = b.col is matched; Oracle also accepts the mirrored b.col =
	 * a.col(+), which is left as it is here.
	 */
	private static final Pattern OUTER_JOIN = Pattern.compile("\\b(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*([\\w.]+)");
	private static final Pattern INT_DIVISION = Pattern.compile("(?<![\\w.])(\\d+)\\s*/\\s*(\\d+)(?![\\w.])");
	private static final Pattern MONTH_ALIAS = Pattern.compile("(?i)(\\)|\\b\\w+)(\\s+)MONTH\\b(?!\\s*\\()");
	private static final Pattern NOT_BEFORE_ALIAS = Pattern.compile("(?i)\\d+|TO|SELECT|BY|DISTINCT|ALL|ON|AND|OR|WHEN|THEN|ELSE|SET|WHERE");
	private static final Pattern MERGE_INSERT = Pattern.compile("(?i)^\\s*MERGE\\b.*\\bWHEN\\s+NOT\\s+MATCHED\\s+THEN\\s+INSERT\\s*\\(", Pattern.DOTALL);
	private static final Pattern SELECTED_PARAM = Pattern.compile("(?i)(\\bSELECT|,)(\\s*)\\?(?=\\s+AS\\s+\\w+)");
	private static final Pattern TABLESPACE = Pattern.compile("(?i)\\s+TABLESPACE\\s+\\w+");
	private static final Pattern PRESERVE_ROWS = Pattern.compile("(?i)\\s+ON\\s+COMMIT\\s+PRESERVE\\s+ROWS");
	private static final Pattern XMLTYPE_PARAM = Pattern.compile("(?i)\\bXMLTYPE\\s*\\(\\s*\\?\\s*\\)");
	private static final Pattern XMLTYPE_DDL = Pattern.compile("(?is)^\\s*(CREATE|ALTER)\\b.*\\bXMLTYPE\\b");
	private static final Pattern TEMPORARY_CREATE = Pattern.compile("(?is)^\\s*CREATE\\s+GLOBAL\\s+TEMPORARY\\s+TABLE\\s+(\\w+)");
	private static final Pattern TABLE_DROP = Pattern.compile("(?is)^\\s*DROP\\s+TABLE\\s+(\\w+)");
	private static final String CATALOGUE_ALIAS = "(\\s+(?!(?:WHERE|GROUP|ORDER|JOIN|LEFT|INNER|CROSS|ON|UNION)\\b)(?:AS\\s+)?\\w+)?";
	private static final Pattern USER_TABLES = Pattern.compile("(?i)(?<![\\w.])user_tables(?![\\w.])" + CATALOGUE_ALIAS);
	private static final Pattern ALL_TAB_COLUMNS = Pattern.compile("(?i)(?<![\\w.])all_tab_columns(?![\\w.])" + CATALOGUE_ALIAS);
	/**
	 * Only TABLE_NAME is selected, while Oracle's user_tables also has columns such as
	 * TABLESPACE_NAME, which a query here cannot read.
	 */
	private static final String USER_TABLES_SQL = "(SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
			+ " WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_TYPE <> 'VIEW')";
	/**
	 * DATA_TYPE is H2's type name, such as CHARACTER VARYING, unlike Oracle, which gives names
	 * such as VARCHAR2 or NUMBER.
	 */
	private static final String ALL_TAB_COLUMNS_SQL = "(SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE,"
			+ " ORDINAL_POSITION COLUMN_ID FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA')";
	/**
	 * Only HH24 and MM are rewritten. Other formats Oracle's TRUNC accepts, such as DD or MONTH,
	 * and TRUNC(d) with one argument, pass through unchanged.
	 */
	private static final Map<String, String> TRUNC_UNITS = new HashMap<String, String>();
	/**
	 * Only English day abbreviations are taken, while Oracle reads the day name in the session's
	 * date language.
	 */
	private static final List<String> DAYS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");

	static {
		TRUNC_UNITS.put("HH24", "HOUR");
		TRUNC_UNITS.put("MM", "MONTH");
	}

	private OracleSqlAdapter() {
	}

	/**
	 * Wraps an H2 connection so that everything reached through it goes through the adapter.
	 */
	public static Connection wrap(Connection conn) throws SQLException {
		restoreTemporaryTables(conn);
		return (Connection) proxy(Connection.class, conn, null);
	}

	/**
	 * Creates again the kept global temporary tables that the database lacks.
	 */
	private static void restoreTemporaryTables(Connection conn) throws SQLException {
		Statement s = conn.createStatement();
		try {
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = 'STANDIN_TEMPORARY_TABLES'");
			rs.next();
			if (rs.getInt(1) == 0)
				return;
			rs = s.executeQuery("SELECT ddl FROM standin_temporary_tables WHERE name NOT IN"
					+ " (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA())");
			List<String> missing = new ArrayList<String>();
			while (rs.next())
				missing.add(rs.getString(1));
			for (String ddl : missing)
				s.execute(ddl);
		} finally {
			s.close();
		}
	}

	/**
	 * Keeps the DDL of a global temporary table being created, forgets it for a table being dropped.
	 */
	private static void keepTemporaryTable(Connection conn, String sql, String h2Sql) throws SQLException {
		Matcher create = TEMPORARY_CREATE.matcher(sql), drop = TABLE_DROP.matcher(sql);
		boolean creating = create.find();
		if (!creating && !drop.find())
			return;
		Statement s = conn.createStatement();
		PreparedStatement ps = null;
		try {
			s.execute("CREATE TABLE IF NOT EXISTS standin_temporary_tables (name VARCHAR(128) PRIMARY KEY, ddl VARCHAR(4000))");
			ps = conn.prepareStatement("DELETE FROM standin_temporary_tables WHERE name = UPPER(?)");
			ps.setString(1, creating ? create.group(1) : drop.group(1));
			ps.executeUpdate();
			if (creating) {
				ps.close();
				ps = conn.prepareStatement("INSERT INTO standin_temporary_tables (name, ddl) VALUES (UPPER(?), ?)");
				ps.setString(1, create.group(1));
				ps.setString(2, h2Sql);
				ps.executeUpdate();
			}
		} finally {
			s.close();
			if (ps != null)
				ps.close();
		}
	}

	private static Object proxy(Class<?> type, Object target, Object owner) {
		return Proxy.newProxyInstance(OracleSqlAdapter.class.getClassLoader(), new Class[] { type }, new Handler(target, owner));
	}

	private static class Handler implements InvocationHandler {
		private final Object target;
		/** the proxy this object was reached from: its connection or statement */
		private final Object owner;
		/** result sets: which columns are XMLTYPE columns */
		private Map<Integer, Boolean> xmlColumns = new HashMap<Integer, Boolean>();

		Handler(Object target, Object owner) {
			this.target = target;
			this.owner = owner;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (owner != null && (name.equals("getConnection") || name.equals("getStatement")) && m.getParameterTypes().length == 0)
				return owner;
			if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name)) {
				String sql = (String) args[0];
				args[0] = rewrite(sql);
				if (!name.equals("nativeSQL")) {
					if (XMLTYPE_DDL.matcher(sql).find()) {
						Statement s = ddlConnection().createStatement();
						s.execute("CREATE DOMAIN IF NOT EXISTS XMLTYPE AS CLOB");
						s.close();
					}
					keepTemporaryTable(ddlConnection(), sql, (String) args[0]);
				}
			}
			Object result;
			try {
				result = m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw oracleError(e.getCause());
			}
			if (result != null && name.equals("getString") && args.length == 1 && target instanceof ResultSet) {
				Object value = ((ResultSet) target).getObject(column(args[0]));
				if (value instanceof BigDecimal)
					return ((BigDecimal) value).stripTrailingZeros().toPlainString();
			}
			if (result instanceof Clob && name.equals("getObject") && args.length == 1 && isXmlColumn(args[0]))
				return new XMLType(((Clob) result).getSubString(1, (int) ((Clob) result).length()));
			if (result != null && WRAPPED.contains(m.getReturnType()))
				return proxy(m.getReturnType(), result, proxy);
			return result;
		}

		/** the H2 connection of this connection or statement */
		private Connection ddlConnection() throws SQLException {
			return target instanceof Connection ? (Connection) target : ((Statement) target).getConnection();
		}

		/** the index of a result set column given by index or label */
		private int column(Object column) throws SQLException {
			return column instanceof Integer ? ((Integer) column).intValue() : ((ResultSet) target).findColumn((String) column);
		}

		private boolean isXmlColumn(Object column) throws SQLException {
			ResultSet rs = (ResultSet) target;
			int col = column(column);
			Boolean xml = xmlColumns.get(col);
			if (xml == null) {
				ResultSetMetaData md = rs.getMetaData();
				xml = Boolean.FALSE;
				if (md.getColumnType(col) == Types.CLOB && md.getTableName(col).length() > 0) {
					PreparedStatement ps = rs.getStatement().getConnection().prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS"
							+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ? AND DOMAIN_NAME = 'XMLTYPE'");
					try {
						ps.setString(1, md.getSchemaName(col));
						ps.setString(2, md.getTableName(col));
						ps.setString(3, md.getColumnName(col));
						ResultSet found = ps.executeQuery();
						found.next();
						xml = Boolean.valueOf(found.getInt(1) > 0);
					} finally {
						ps.close();
					}
				}
				xmlColumns.put(col, xml);
			}
			return xml.booleanValue();
		}
	}

	/**
	 * Oracle reports a missing table or view with error code 942.
	 */
	private static Throwable oracleError(Throwable t) {
		if (t instanceof SQLException && !(t instanceof BatchUpdateException)
				&& MISSING_TABLE.contains(((SQLException) t).getErrorCode()))
			return new SQLException("ORA-00942: table or view does not exist: " + t.getMessage(), "42000", 942, t);
		return t;
	}

	/**
	 * Rewrites the Oracle constructs of the given SQL that H2 lacks; SQL without them comes back as it is.
	 */
	public static String rewrite(String sql) {
		List<String> saved = new ArrayList<String>();
		String masked = mask(sql, saved);
		String s = TABLESPACE.matcher(masked).replaceAll("");
		s = PRESERVE_ROWS.matcher(s).replaceAll("");
		s = XMLTYPE_PARAM.matcher(s).replaceAll("?");
		s = catalogue(s, USER_TABLES, USER_TABLES_SQL, "user_tables");
		s = catalogue(s, ALL_TAB_COLUMNS, ALL_TAB_COLUMNS_SQL, "all_tab_columns");
		s = calls(s, "TRUNC", saved);
		s = calls(s, "NEXT_DAY", saved);
		s = INT_DIVISION.matcher(s).replaceAll("CAST($1 AS DECIMAL(38,20)) / $2");
		s = monthAlias(s);
		s = outerJoins(s);
		s = mergeInsertColumns(s);
		s = SELECTED_PARAM.matcher(s).replaceAll("$1$2CAST(? AS VARCHAR)");
		if (s.equals(masked))
			return sql;
		Matcher m = MASK.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find())
			m.appendReplacement(out, Matcher.quoteReplacement(saved.get(Integer.parseInt(m.group(1)))));
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Replaces string literals, quoted names and comments by numbered marks, keeping them in saved.
	 */
	private static String mask(String sql, List<String> saved) {
		StringBuilder b = new StringBuilder();
		int n = sql.length();
		for (int i = 0; i < n;) {
			char c = sql.charAt(i);
			int end = -1;
			// Oracle's alternative quoting q'[...]' is not recognised here: a quote inside such a
			// literal ends it early, unlike Oracle.
			if (c == '\'' || c == '"') {
				end = i + 1;
				while (end < n && (sql.charAt(end) != c || end + 1 < n && sql.charAt(end + 1) == c))
					end += sql.charAt(end) == c ? 2 : 1;
				end = Math.min(end + 1, n);
			} else if (sql.startsWith("/*", i)) {
				end = sql.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
			} else if (sql.startsWith("--", i)) {
				end = sql.indexOf('\n', i);
				end = end < 0 ? n : end;
			}
			if (end < 0) {
				b.append(c);
				i++;
			} else {
				b.append('\uE000').append(saved.size()).append('\uE001');
				saved.add(sql.substring(i, end));
				i = end;
			}
		}
		return b.toString();
	}

	/** the upper-cased text of a masked string literal, or null */
	private static String literal(String arg, List<String> saved) {
		Matcher m = MASK.matcher(arg.trim());
		if (!m.matches())
			return null;
		String text = saved.get(Integer.parseInt(m.group(1)));
		return text.startsWith("'") ? text.substring(1, text.length() - 1).toUpperCase() : null;
	}

	private static String catalogue(String s, Pattern view, String select, String name) {
		Matcher m = view.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find())
			m.appendReplacement(out, Matcher.quoteReplacement(select + (m.group(1) != null ? m.group(1) : " " + name)));
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Rewrites the calls of TRUNC or NEXT_DAY, innermost first.
	 */
	private static String calls(String s, String function, List<String> saved) {
		Pattern call = Pattern.compile("(?i)(?<![\\w.])" + function + "\\s*\\(");
		int before = s.length();
		while (true) {
			Matcher m = call.matcher(s);
			int start = -1, open = -1;
			while (m.find() && m.start() < before) {
				start = m.start();
				open = m.end() - 1;
			}
			if (start < 0)
				return s;
			int close = closing(s, open);
			if (close < 0)
				return s;
			List<String> args = splitTop(s.substring(open + 1, close));
			String format = args.size() == 2 ? literal(args.get(1), saved) : null;
			String replacement = null;
			if (format != null && function.equals("TRUNC") && TRUNC_UNITS.containsKey(format)) {
				replacement = "DATE_TRUNC('" + TRUNC_UNITS.get(format) + "', " + args.get(0).trim() + ")";
			} else if (format != null && function.equals("NEXT_DAY") && format.length() >= 3 && DAYS.contains(format.substring(0, 3))) {
				// days from d to the next such weekday, 1 to 7 (ISO weekdays: Monday 1 ... Sunday 7)
				String d = args.get(0).trim();
				replacement = "(" + d + " + (MOD(" + (DAYS.indexOf(format.substring(0, 3)) + 1) + " - ISO_DAY_OF_WEEK(" + d
						+ ") + 6, 7) + 1))";
			}
			if (replacement != null)
				s = s.substring(0, start) + replacement + s.substring(close + 1);
			before = start;
		}
	}

	private static String monthAlias(String s) {
		Matcher m = MONTH_ALIAS.matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			if (!NOT_BEFORE_ALIAS.matcher(m.group(1)).matches())
				m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + "\"MONTH\""));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Turns the (+) conditions of a query block into LEFT OUTER JOINs: the outer-joined tables leave
	 * the FROM list, the remaining tables are CROSS JOINed (so that ON may name any of them), and the
	 * conditions in the WHERE clause become 1=1.
	 */
	private static String outerJoins(String s) {
		Matcher m = OUTER_JOIN.matcher(s);
		if (s.indexOf("(+)") < 0 || !m.find())
			return s;
		int where = keywordBefore(s, "WHERE", m.start());
		int from = where < 0 ? -1 : keywordBefore(s, "FROM", where);
		if (from < 0)
			return s;
		Map<String, StringBuilder> conditions = new LinkedHashMap<String, StringBuilder>();
		m = OUTER_JOIN.matcher(s.substring(where));
		StringBuffer rest = new StringBuffer();
		while (m.find()) {
			String alias = m.group(1).toUpperCase();
			StringBuilder on = conditions.get(alias);
			if (on == null)
				conditions.put(alias, on = new StringBuilder());
			else
				on.append(" AND ");
			on.append(m.group(1)).append('.').append(m.group(2)).append(" = ").append(m.group(3));
			m.appendReplacement(rest, "1=1");
		}
		m.appendTail(rest);
		StringBuilder tables = new StringBuilder(), joins = new StringBuilder();
		for (String item : splitTop(s.substring(from + 4, where))) {
			String[] words = item.trim().split("\\s+");
			StringBuilder on = conditions.get(words[words.length - 1].toUpperCase());
			if (on != null)
				joins.append("\n LEFT OUTER JOIN ").append(item.trim()).append(" ON (").append(on).append(')');
			else
				tables.append(tables.length() == 0 ? " " : " CROSS JOIN ").append(item.trim());
		}
		return s.substring(0, from + 4) + tables + joins + "\n " + rest;
	}

	private static String mergeInsertColumns(String s) {
		Matcher m = MERGE_INSERT.matcher(s);
		if (!m.find())
			return s;
		int close = closing(s, m.end() - 1);
		if (close < 0)
			return s;
		return s.substring(0, m.end()) + s.substring(m.end(), close).replaceAll("\\b\\w+\\.(\\w+)", "$1") + s.substring(close);
	}

	/** the position of the keyword before pos in the same parenthesis level, or -1 */
	private static int keywordBefore(String s, String keyword, int pos) {
		int depth = 0;
		for (int i = pos - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c == ')')
				depth++;
			else if (c == '(' && --depth < 0)
				return -1;
			else if (depth == 0 && s.regionMatches(true, i, keyword, 0, keyword.length()) && !isWordChar(s, i - 1)
					&& !isWordChar(s, i + keyword.length()))
				return i;
		}
		return -1;
	}

	private static boolean isWordChar(String s, int i) {
		return i >= 0 && i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_');
	}

	/** the position of the parenthesis closing the one at open, or -1 */
	private static int closing(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			if (s.charAt(i) == '(')
				depth++;
			else if (s.charAt(i) == ')' && --depth == 0)
				return i;
		}
		return -1;
	}

	/** the parts of s between commas outside parentheses */
	private static List<String> splitTop(String s) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0) {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts;
	}
}

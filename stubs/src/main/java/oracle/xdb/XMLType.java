/*
 * Stand-in for Oracle's oracle.xdb.XMLType: the value of an XMLTYPE column as the Oracle stand-in's
 * adapter (com.valvalia.standin.OracleSqlAdapter) returns it from ResultSet.getObject.
 */
package oracle.xdb;

public class XMLType {

	private final String xml;

	public XMLType(String xml) {
		this.xml = xml;
	}

	/**
	 * @return the stored XML text
	 */
	public String getStringVal() {
		return xml;
	}
}

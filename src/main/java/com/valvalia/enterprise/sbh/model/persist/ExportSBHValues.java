package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.SBHValuesWriter;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

/**
 * Joins each row's values with commas and a newline, with no quoting or escaping. A value holding
 * a comma or newline shifts the columns, and a null value is written as the text "null".
 */
public class ExportSBHValues {
  SBHValuesWriter writer;
  String entityName;

  public ExportSBHValues(SBHValuesWriter writer, String entityName) {
    this.writer = writer;
    this.entityName = entityName;
  }

  /**
   * Takes the exported data and formats it as a nice comma separated values. Then it sends it to
   * the stream to print to file
   * 
   * @param exportedData
   * @throws java.rmi.RemoteException
   */
  public void exportValues(List exportedData) throws RemoteException {
    StringBuffer buf = new StringBuffer();

    Iterator it = exportedData.iterator();
    while (it.hasNext()) {
      List row = (List) it.next();
      Iterator it2 = row.iterator();
      boolean first = true;
      while (it2.hasNext()) {
        if (!first) {
          buf.append(",");
        }
        first = false;
        // Every element of every row must be a String, or the cast throws ClassCastException.
        String value = (String) it2.next();
        buf.append(value);
      }
      buf.append("\n");
    }
    // The whole batch is built in memory and written in a single call. An empty list writes an
    // empty string.
    writer.write(buf.toString());
  }
}

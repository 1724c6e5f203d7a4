/*
 * Stand-in for the PDE utilities of the platform: a readable dump
 * of one result group.
 */
package com.ibm.tivoli.tnpmw.pde.util;

import com.ibm.tivoli.tnpmw.pde.api.model.key.PDECompositeKey;

import java.util.Collection;
import java.util.Iterator;

public class PrettyPrintResultHelper {

	public static void prettyPrintResult(PDECompositeKey key, Collection results, StringBuffer buffer) {
		buffer.append(key).append('\n');
		for (Iterator it = results.iterator(); it.hasNext();) {
			buffer.append("  ").append(it.next()).append('\n');
		}
	}
}

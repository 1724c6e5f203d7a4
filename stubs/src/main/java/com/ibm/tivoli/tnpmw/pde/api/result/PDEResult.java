/*
 * Stand-in for the PDE API of the platform: one result column,
 * the values of one field (or the busy hours) by rank.
 */
package com.ibm.tivoli.tnpmw.pde.api.result;

import com.ibm.tivoli.tnpmw.pde.api.model.PDEField;

import java.io.Serializable;
import java.util.List;

public class PDEResult {

	private PDEField field;
	private List<Serializable> values;

	public PDEResult(PDEField field, List<Serializable> values) {
		this.field = field;
		this.values = values;
	}

	public PDEField getField() {
		return field;
	}

	public int size() {
		return values.size();
	}

	public Serializable getValueAt(int index) {
		return values.get(index);
	}

	public String toString() {
		return field + "=" + values;
	}
}

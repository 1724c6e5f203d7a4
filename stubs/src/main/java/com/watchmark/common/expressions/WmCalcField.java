/*
 * Stand-in for the platform data dictionary's calculated field (a KPI: PEG, PCALC, UDC or an SBH KPI),
 * read from wmd_dict_name, wmd_field_def, wmd_field_group and vmm_tp_field_mapping by WmProspectDictionary.
 * Its source is parsed into an expression tree over stored fields (see WmExpNode).
 */
package com.watchmark.common.expressions;

public class WmCalcField extends WmField {

	private final int fieldId;
	private final WmEntity entity;
	private final String group;
	private final WmAggregationType aggregationType;
	private final String dataType;
	private final int vendor;
	private final String source;
	private final WmExpNode expression;

	public WmCalcField(int fieldId, String fieldName, WmEntity entity, String group, WmAggregationType aggregationType,
			String dataType, int vendor, String source, WmExpNode expression) {
		super(fieldName);
		this.fieldId = fieldId;
		this.entity = entity;
		this.group = group;
		this.aggregationType = aggregationType;
		this.dataType = dataType;
		this.vendor = vendor;
		this.source = source;
		this.expression = expression;
	}

	public int getFieldId() {
		return fieldId;
	}

	public WmEntity entity() {
		return entity;
	}

	public String entityName() {
		return entity.entityName();
	}

	/** The field group short name: PEG, PCALC, UDC, or an SBH group such as DSBHV. */
	public String getGroup() {
		return group;
	}

	public WmAggregationType aggregationType() {
		return aggregationType;
	}

	public String getDataType() {
		return dataType;
	}

	/** The vendor id, 0 for a vendor-neutral field. */
	public int getVendor() {
		return vendor;
	}

	/** The source text, e.g. {&call_attempts} for a peg. */
	public String getSource() {
		return source;
	}

	public WmExpNode getExpression() {
		return expression;
	}

	/**
	 * The field's value over a group of rows of its table as SQL: the expression with every stored column
	 * aggregated by the field's time aggregation, e.g. AVG(t.TP_CELL_DRP) * 100 / NULLIF(AVG(t.TP_CELL_ATT), 0).
	 *
	 * @param tableAlias the alias (or name) of the table holding the stored columns, null for none
	 */
	public String toSql(String tableAlias) {
		return expression.toSql(tableAlias, aggregationType.time());
	}
}

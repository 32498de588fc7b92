/*
 * Separates numeric indicators from chart indicators, pairing each constant with a lowercase label
 * that fromLabel passes to the shared lookup.
 */
package eu.bratavex.uoamonitorservice.primitives;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum IndicatorType implements Labelled
{
	NUMBER("number"),
	CHART("chart");

	private final String label;

	IndicatorType(String label) { this.label = label; }

	@Override
	public String getLabel() { return label; }

	public static IndicatorType fromLabel(String label) {
		// Empty text is treated the same as null.
		if (label == null || label.isEmpty())
			return null;
		else
			return EnumUtils.fromLabel(IndicatorType.class, label);
	}
}

/*
 * Enumerates indicator path types, each paired with a lowercase label used to convert between text
 * and constants.
 */
package eu.bratavex.uoamonitorservice.primitives;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum IndicatorPathType implements Labelled
{
	TABLE("table"),
	BAR("bar"),
	COLUMN("column"),
	PIE("pie"),
	LINE("line"),
	OTHER("other");

	private final String label;

	IndicatorPathType(String label) { this.label = label; }

	@Override
	public String getLabel() { return label; }

	public static IndicatorPathType fromLabel(String label) {
		// Null and empty both give null here, before the shared label lookup ever sees them.
		if (label == null || label.isEmpty())
			return null;
		else
			return EnumUtils.fromLabel(IndicatorPathType.class, label);
	}
}

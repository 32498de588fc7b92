/*
 * Enumerates three indicator sizes, each with a lowercase label for converting between text and
 * constants.
 */
package eu.bratavex.uoamonitorservice.primitives;

import eu.bratavex.uoamonitorservice.utils.EnumUtils;

public enum IndicatorSize implements Labelled
{
	SMALL("small"),
	MEDIUM("medium"),
	LARGE("large");

	private final String label;

	IndicatorSize(String label) { this.label = label; }

	@Override
	public String getLabel() { return label; }

	public static IndicatorSize fromLabel(String label) {
		// For example "medium" goes to the shared lookup, while "" returns null without reaching
		// it.
		if (label == null || label.isEmpty())
			return null;
		else
			return EnumUtils.fromLabel(IndicatorSize.class, label);
	}
}

/*
 * Holds an indicator path entity on top of the fields EntityGeneric carries: the url and source it
 * reads from, the chart JSON, a parameters map and the results of resolving it. The copy
 * constructor copies all five fields after the base copy, and the map and the list go over by
 * reference, so the copy and its source share them.
 */
package eu.bratavex.uoamonitorservice.generics;

import com.fasterxml.jackson.annotation.JsonInclude;

import eu.bratavex.uoamonitorservice.service.IndicatorResolveResult;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;

/**
 * An entity that points at a chart or a number of the stats source. The url and the chart object
 * may hold placeholders such as ((__index_id__)), filled by IndicatorPathResolverService.
 */
public class IndicatorPathGeneric extends EntityGeneric {
	protected String url;
	protected String source;
	/**
	 * JSON text of the chart.
	 */
	protected String chartObject;
	protected Map<String, Object> parameters;

	/**
	 * Spring Data does not persist this list, and Jackson leaves it out of the JSON while it is
	 * null.
	 */
	@Transient
	@JsonInclude(JsonInclude.Include.NON_NULL)
	protected List<IndicatorResolveResult> resolvedResults;

	public IndicatorPathGeneric() {
	}

	public IndicatorPathGeneric(IndicatorPathGeneric indicatorPath) {
		super(indicatorPath);
		this.url = indicatorPath.getUrl();
		this.source = indicatorPath.getSource();
		this.chartObject = indicatorPath.getChartObject();
		this.parameters = indicatorPath.getParameters();
		this.resolvedResults = indicatorPath.getResolvedResults();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getChartObject() {
		return chartObject;
	}

	public void setChartObject(String chartObject) {
		this.chartObject = chartObject;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public List<IndicatorResolveResult> getResolvedResults() {
		return resolvedResults;
	}

	public void setResolvedResults(List<IndicatorResolveResult> resolvedResults) {
		this.resolvedResults = resolvedResults;
	}
}

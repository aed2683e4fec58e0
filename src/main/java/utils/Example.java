/*
 * Holds one data row: a target value plus a sparse map from feature index to value.
 */
package utils;

import java.util.HashMap;

public class Example {

	private Double targetValue;
	private HashMap<Integer, Double> features;

	public Example() {
		features = new HashMap<Integer, Double>();
	}

	public void setTargetValue(Double targetValue) {
		this.targetValue = targetValue;
	}

	public Double getTargetValue() {
		return targetValue;
	}

	public void setFeatures(HashMap<Integer, Double> features) {
		this.features = features;
	}

	public HashMap<Integer, Double> getFeatures() {
		return features;
	}

	/**
	 * Counts only the entries present in the map, so indices with no entry are not counted.
	 */
	public int getNumberOfVariables() {
		return this.features.size();
	}

}

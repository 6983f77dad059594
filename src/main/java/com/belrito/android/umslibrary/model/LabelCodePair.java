/*
 * Pairs a display label with a nullable Integer code; the no-argument constructor leaves both
 * fields null until the setters fill them.
 */
package com.belrito.android.umslibrary.model;

public class LabelCodePair {
	
	private String label;
	private Integer code;	
		
	public LabelCodePair() {
		
	}

	public LabelCodePair(String label, Integer code) {
		this.label = label;
		this.code = code;

	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}
	
	
	
}

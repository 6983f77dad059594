package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** A request parameter of the web call settings page (config: services/web-call-settings/request-parameters). */
@Root(name = "parameter", strict = false)
public class CallSettingParameter {

	@Element(name = "key", required = false)
	private String key;
	@Element(name = "value", required = false)
	private String value;
	@Element(name = "type", required = false)
	private String type;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}

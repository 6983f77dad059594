/*
 * Maps a "service" XML element through Simple XML; both children are optional, and the visible
 * text is converted by ConfigDetailsBean with true as its second argument.
 */
package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "service")
public class ServiceSettings {

	@Element(name = "name", required=false)
	private String name;
	@Element(name = "visible", required=false)
	private String visible;
	
	public String getName(){
		return name;
	}
	
	public boolean isVisible(){
		return ConfigDetailsBean.getBooleanValue(visible, true);
	}
}

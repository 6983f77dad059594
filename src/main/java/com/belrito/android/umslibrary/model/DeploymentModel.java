package com.belrito.android.umslibrary.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** The deployment model of the config (config: deployment-model): the landing page and the components present. */
@Root(name = "deployment-model", strict = false)
public class DeploymentModel {

    public enum TargetType {
        WEB_VIEW, DIAL_PAD, RECENT_CALLS, MESSAGING
    }

    @Attribute(name = "target", required = false)
    @org.simpleframework.xml.Path("landing-page")
    private String target;

    @Element(name = "link", required = false)
    @org.simpleframework.xml.Path("landing-page")
    private LinkBean.Link landingPageLink;

    @ElementList(name = "components", entry = "component", required = false)
    private List<String> components;

    /** The landing page target ("web-view", "dial-pad", "recent-calls", "messaging"), or null if unknown. */
    public TargetType getTargetType() {
        if (target == null) {
            return null;
        }
        try {
            return TargetType.valueOf(target.trim().toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public LinkBean.Link getLandingPageLink() {
        return landingPageLink;
    }

    public boolean isComponentPresent(String name, boolean defaultValue) {
        if (components == null) {
            return defaultValue;
        }
        for (String component : components) {
            if (name.equalsIgnoreCase(component)) {
                return true;
            }
        }
        return false;
    }
}

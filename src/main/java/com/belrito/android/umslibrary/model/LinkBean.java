package com.belrito.android.umslibrary.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** The web links of the side menu (config: services/side-menu/web-button); type "direct" opens a link at once. */
@Root(name = "web-button", strict = false)
public class LinkBean {

    @Attribute(name = "enabled", required = false)
    private String enabled;

    @Attribute(name = "type", required = false)
    private String type;

    @ElementList(inline = true, entry = "link", required = false)
    private List<Link> links;

    public boolean isEnabled() {
        return ConfigDetailsBean.getBooleanValue(enabled, false);
    }

    public String getType() {
        return type;
    }

    public List<Link> getLinks() {
        return links;
    }

    public int getLinkSize() {
        return links == null ? 0 : links.size();
    }

    @Root(name = "link", strict = false)
    public static class Link implements Cloneable {

        @Attribute(name = "enabled", required = false)
        private String enabled;

        @Attribute(name = "encode", required = false)
        private String encode;

        @Attribute(name = "keep-loaded", required = false)
        private String keepLoaded;

        @Attribute(name = "use-page-title", required = false)
        private String usePageTitle;

        @Attribute(name = "target", required = false)
        private String target;

        @Attribute(name = "ref", required = false)
        private String ref;

        @Attribute(name = "refresh-policy", required = false)
        private String landingPageRefreshPolicy;

        @Element(name = "title", required = false)
        private String title;

        @Element(name = "description", required = false)
        private String description;

        @Element(name = "url", required = false)
        private String url;

        public boolean isEnabled() {
            return ConfigDetailsBean.getBooleanValue(enabled, true);
        }

        public boolean isEncode() {
            return ConfigDetailsBean.getBooleanValue(encode, false);
        }

        public boolean isKeepLoaded() {
            return ConfigDetailsBean.getBooleanValue(keepLoaded, false);
        }

        public boolean isUsePageTitle() {
            return ConfigDetailsBean.getBooleanValue(usePageTitle, false);
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public String getRef() {
            return ref;
        }

        public String getLandingPageRefreshPolicy() {
            return landingPageRefreshPolicy;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}

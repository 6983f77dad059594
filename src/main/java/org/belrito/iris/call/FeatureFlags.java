/*
 * Holds boolean feature switches read from a server version response and shared through a lazily
 * created singleton. applyFeatures goes through the system list and then the domain list, matching
 * each feature by exact name and copying its enabled flag. Null entries and unknown names are
 * skipped, and flags that aren't named keep their earlier value. reset drops the instance, so the
 * next getInstance starts with every flag false.
 */
package org.belrito.iris.call;

import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.ArrayList;

public class FeatureFlags {
    /**
     * Created by the first getInstance call and cleared by reset.
     */
    private static FeatureFlags instance = null;

    public static FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
        return instance;
    }

    private FeatureFlags(){}

    private boolean presenceAggregation = false;
    private boolean enhancedPushRegistration = false;
    private boolean presenceAggregationV3 = false;
    private boolean noSubscription = false;
    private boolean presenceSubscription = false;
    private boolean moderatedMyRoom = false;
    private boolean personalAssistant = false;

    public void applyFeatures(VersionResponse versionResponse){

        // A null response or a null feature set leaves every flag unchanged.
        if(versionResponse==null || versionResponse.getFeatures()==null)
            return;

        if(versionResponse.getFeatures().getSystem()!=null) {
            ArrayList<FeatureBean.Feature> systemFeatures = versionResponse.getFeatures().getSystem();
            for (FeatureBean.Feature feature : systemFeatures) {
                if (feature == null)
                    continue;

                boolean enable = feature.isEnabled();

                // A switch on a String throws NullPointerException if getName returns null.
                switch (feature.getName()) {
                    case "presence aggregation":
                        presenceAggregation = enable;
                        break;
                    case "enhanced push registration":
                        enhancedPushRegistration = enable;
                        break;
                    case "presence aggregation v3":
                        presenceAggregationV3 = enable;
                        break;
                    // presence subscription appears in both lists. The domain list is applied
                    // second, so its value wins when both contain it.
                    case "presence subscription":
                        presenceSubscription = enable;
                        break;
                    case "personal assistant": {
                        // Needs both enabled and available; for example, enabled true with
                        // available false leaves the flag false.
                        personalAssistant = enable && feature.isAvailable();
                        break;
                    }
                }
            }
        }

        if(versionResponse.getFeatures().getDomain()!=null) {
            ArrayList<FeatureBean.Feature> domainFeatures = versionResponse.getFeatures().getDomain();
            for (FeatureBean.Feature feature : domainFeatures) {
                if (feature == null)
                    continue;

                boolean enable = feature.isEnabled();

                switch (feature.getName()) {
                    case "no sub":
                        noSubscription = enable;
                        break;
                    case "presence subscription":
                        presenceSubscription = enable;
                        break;
                    case "moderated myroom":
                        moderatedMyRoom = enable;
                        break;
                }
            }
        }
    }

    public boolean getPresenceAggregation() { return presenceAggregation; }
    public boolean getEnhancedPushRegistration(){ return enhancedPushRegistration; }
    public boolean getPresenceAggregationV3(){ return presenceAggregationV3; }
    public boolean getModeratedMyRoom(){ return moderatedMyRoom; }

    /**
     * Later getInstance calls build a fresh object with all flags false, while references already
     * held keep their old values.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * True only when both "no sub" and "presence subscription" are enabled; neither flag has a
     * getter of its own.
     */
    public boolean isNoSubWithPresenceSubscription() {
        return noSubscription && presenceSubscription;
    }

    public boolean getPersonalAssistant(){ return personalAssistant; }
}

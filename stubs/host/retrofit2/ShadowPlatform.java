/*
 * Stands for: the platform a device's VM gives Retrofit. On Android Retrofit picks its Android platform and calls
 * an enqueued call's callback on the main thread (the app's callbacks open screens and dialogs from there); on the
 * JVM it finds no Dalvik and calls back on OkHttp's threads. Under Robolectric it picks the Android platform.
 */
package retrofit2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowPlatform {

    @Implementation
    protected static Platform findPlatform() {
        return new Platform.Android();
    }
}

package org.belrito.iris.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrito.android.umslibrary.http.DigestAuthenticator;
import com.belrito.android.umslibrary.http.UCAASRestInterface;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.google.gson.Gson;
import java.io.StringReader;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.belrito.iris.datamodel.LoginConfig;
import org.belrito.iris.datamodel.SessionToken;
import org.belrito.iris.host.servers.StandInServers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A UCaaS login against the stand-in servers, step by step as AppInitializer.performLogin does it (discover,
 * branding, XSI profile/token/device, device config, BAM token, UMS registration, Hub session), through the
 * project's own parsers, beans and Retrofit interfaces. (XsiSessionManager, UCaaSManager and HttpManager
 * themselves don't compile yet; see the exclude list.)
 */
@RunWith(RobolectricTestRunner.class)
public class StandInLoginTest {

    private StandInServers servers;
    private OkHttpClient http;

    @Before
    public void start() throws Exception {
        servers = new StandInServers();
        System.setProperty("javax.net.ssl.trustStore", servers.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        http = new OkHttpClient();
    }

    @After
    public void stop() {
        servers.close();
    }

    private String get(String url, String authorization, int status) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            assertEquals(url, status, response.code());
            return response.body().string();
        }
    }

    private static <T> T rest(String base, Class<T> type, OkHttpClient client) {
        return new Retrofit.Builder().baseUrl(base).client(client).addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(type);
    }

    @Test
    public void loginReachesLoggedInState() throws Exception {
        // pre-login: access code at the manual UCaaS server → BAM → branding with the XSI server
        DiscoverBAMResponse discover = new Gson().fromJson(get(servers.ucaas() + "/discover?spcode=" + servers.accessCode, null, 200), DiscoverBAMResponse.class);
        assertEquals(0, discover.getCode());
        UCAASRestInterface bam = rest(discover.getBamRedirectURL(), UCAASRestInterface.class, http);
        DynamicBrandingResponse branding = bam.getResellerDetailsForSpCode(servers.accessCode, "1").blockingFirst();
        String xsiUser = branding.getXsiEndpointUrl() + branding.getXsiActionsPath() + "v2.0/user/alice@test";

        // XSI: a wrong password is refused; the right one gives the profile, a login token and the device
        XsiResponseParser parser = new XsiResponseParser();
        get(xsiUser + "/profile", Credentials.basic("alice@test", "wrong"), 401);
        String basic = Credentials.basic("alice@test", "alice-pass");
        UserProfileData profile = parser.parseUserProfile(new StringReader(get(xsiUser + "/profile", basic, 200)));
        assertEquals("alice@test", profile.getUserId());
        String xspToken = parser.parseToken(new StringReader(get(xsiUser + "/profile/loginToken", basic, 200)));
        ServiceSetting device = parser.parseAccessDevices(new StringReader(get(xsiUser + "/profile/device", basic, 200))).get(0);
        ConfigDetailsBean config = new Persister().read(ConfigDetailsBean.class,
                get(device.getMode(), Credentials.basic(device.getTarget(), device.getOption()), 200), false);

        // BAM token for the XSI token; the client config it gives is the same config
        AuthenticateSubscriberRequest authenticate = new AuthenticateSubscriberRequest(servers.accessCode);
        authenticate.setBwuserid(profile.getUserId());
        authenticate.setBwauthtoken(xspToken);
        AuthenticateSubscriberResponse ucaas = bam.authenticateSubscriber(authenticate).blockingFirst();
        assertEquals(200, bam.getClientConfig("mobile", "Bearer " + ucaas.getUcaas_auth_token()).execute().code());

        // UMS at the gateway the config names (https://domain:port, as DnsResolver builds it)
        ConfigDetailsBean.MessageGatewayDetail gateway = config.getMessageGateway();
        OkHttpClient umsClient = http.newBuilder().authenticator(new DigestAuthenticator(gateway.getUsername(), gateway.getPassword())).build();
        UMSRestInterface ums = rest("https://" + gateway.getDomainName() + ":" + gateway.getDomainPort(), UMSRestInterface.class, umsClient);
        RegistrationResponse registered = ums.register("v2", profile.getUserId(), "udid-1", new DeviceRegistrationRequest(true, true, false)).execute().body();
        assertEquals("200", registered.getStatus().getCode());

        // Hub session from the XSP login token
        LoginConfig hubLogin = new LoginConfig();
        hubLogin.setXsp(branding.getXsiEndpointUrl());
        hubLogin.setUserId(profile.getUserId());
        hubLogin.setXspLoginToken(xspToken);
        SessionToken hub = rest(config.getHubConfigDetail().getLoginUrl(), HubRestInterface.class, http).getToken(hubLogin).execute().body();
        assertNotNull(hub.getHubLoginToken());
    }
}

package plugin.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.sdk.R;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    // The app's listener keeps each event as its sorted fields, and the last one whole.
    private static final String APP = "vk = require 'plugin.vk' events = {}\n"
            + "function listener(e) local t = {} for k, v in pairs(e) do t[#t + 1] = k .. '=' .. tostring(v) end\n"
            + "  table.sort(t) events[#events + 1] = table.concat(t, ' ') last = e end\n";
    private static final String INIT = APP + "vk.init('123456', {'wall', 'photos'})\n";

    private static Host app(String mainLua) throws Exception {
        Path resources = Files.createTempDirectory("app");
        Files.writeString(resources.resolve("main.lua"), mainLua);
        return new Host(resources.toFile());
    }

    private static Host signedIn() throws Exception {
        Host host = app(INIT + "vk.login(listener)");
        host.signIn("12345");
        assertTrue(host.await("events[2]"));
        events(host);
        return host;
    }

    // The events so far, sorted; they are cleared.
    private static String events(Host host) throws Exception {
        Thread.sleep(300);
        return host.lua("table.sort(events) local all = table.concat(events, '; ') events = {} return all");
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("plugin.vk").stream().anyMatch(log -> log.msg.equals(message));
    }

    private static Dialog shareDialog(Host host, String options) {
        host.lua("vk.showShareDialog{" + options + "}");
        DialogFragment fragment = (DialogFragment) host.activity.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        return fragment != null ? fragment.getDialog() : null;
    }

    @Test
    public void requireGivesTheFunctions() throws Exception {
        assertEquals("getAccessToken getUserId init isLoggedIn login logout processOpenURL request showShareDialog",
                app(APP).lua("local t = {} for k, v in pairs(vk) do t[#t + 1] = type(v) == 'function' and k end"
                        + " table.sort(t) return table.concat(t, ' ')"));
    }

    @Test
    public void initInitializesTheSdk() throws Exception {
        Host host = app(INIT);
        assertEquals(123456, Host.field(VKSdk.class, "sCurrentAppId").get(null));
        assertEquals("false", host.lua("return tostring(vk.isLoggedIn())"));
    }

    @Test
    public void initWithoutPermissionsOnlyLogs() throws Exception {
        app(APP + "vk.init('123456')");
        assertTrue(logged("init: appId and permissions are required."));
        assertEquals(0, Host.field(VKSdk.class, "sCurrentAppId").get(null));
    }

    @Test
    public void processOpenURLReturnsNothing() throws Exception {
        assertEquals("0", app(APP).lua("return select('#', vk.processOpenURL())"));
        assertTrue(logged("processOpenURL is not needed on Android."));
    }

    @Test
    public void loginSignsInThroughTheLoginScreen() throws Exception {
        Host host = app(INIT + "vk.login(listener)");
        String token = host.signIn("12345");
        assertTrue(host.await("events[2]"));
        assertEquals("isError=false name=login; isError=false name=token", events(host));
        assertEquals("true 12345", host.lua("return tostring(vk.isLoggedIn()) .. ' ' .. vk.getUserId()"));
        assertEquals("accessToken=" + token + " expiresIn=0 isHttpsRequired=true userId=12345", host.lua("local t = {}"
                + " for k, v in pairs(vk.getAccessToken()) do t[#t + 1] = k .. '=' .. tostring(v) end table.sort(t)"
                + " return table.concat(t, ' '):gsub(' timestamp=%d+', '')"));
    }

    @Test
    public void refusedLoginGivesAnError() throws Exception {
        Host host = app(INIT + "vk.login(listener)");
        host.signIn(null);
        assertEquals("errorCode=-102 errorMessage=VKError (Canceled) isError=true name=login", events(host));
    }

    @Test
    public void loginWhenLoggedInAnswersAtOnce() throws Exception {
        Host host = signedIn();
        host.lua("vk.login(listener)");
        assertEquals("isError=false name=login", events(host));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void revokedTokenGivesATokenErrorAndANewLogin() throws Exception {
        Host host = signedIn();
        host.server.revokeTokens();
        host.lua("vk.login(listener)");
        assertEquals("errorCode=1001 errorMessage=token is expired isError=true name=token", events(host));
        assertTrue(shadowOf(host.activity).getNextStartedActivityForResult().intent.getExtras().toString().contains("[wall, photos"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        Host host = signedIn();
        host.lua("vk.logout() vk.logout()");
        assertEquals("false nil nil", host.lua("return tostring(vk.isLoggedIn()) .. ' ' .. tostring(vk.getUserId())"
                + " .. ' ' .. tostring(vk.getAccessToken())"));
        assertEquals("", events(host));
    }

    @Test
    public void requestGivesTheServersAnswer() throws Exception {
        Host host = signedIn();
        host.lua("vk.request('users.get', {user_ids = '1,2', fields = 'city', 'dropped'}, listener)");
        assertTrue(host.await("events[1]"));
        assertEquals("{\"response\":{\"fields\":\"city\",\"user_ids\":\"1,2\",\"method\":\"users.get\"}}", host.lua("return last.response"));
        host.lua("vk.request('users.get', {}, 'unused', listener)");
        assertTrue(events(host).contains("isError=false name=request response="));
    }

    @Test
    public void unknownMethodGivesAnError() throws Exception {
        Host host = signedIn();
        host.lua("vk.request('nodot', {}, listener)");
        assertEquals("errorCode=-101 errorMessage=VKError (API errorVKError (code: 3; ; Unknown method passed.)) isError=true name=request", events(host));
    }

    @Test
    public void malformedOrLoggedOutRequestSendsNothing() throws Exception {
        Host host = app(INIT + "vk.request('users.get', {}, listener)");
        assertEquals("", events(host));
        host = signedIn();
        host.lua("vk.request('users.get', 'x', listener) vk.request('users.get', {})");
        assertTrue(logged("request: malformed arguments."));
        assertEquals("", events(host));
    }

    @Test
    public void shareDialogPostsToTheWall() throws Exception {
        Host host = signedIn();
        String image = host.lua("return system.pathForFile('image.png', system.DocumentsDirectory)");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        Dialog dialog = shareDialog(host, "text = 'hello', linkTitle = 'Site', link = 'https://example.com/page', imageId = 'photo12345_77',"
                + " image = {filename = 'image.png', baseDir = system.DocumentsDirectory}, listener = listener");
        assertEquals("hello", ((TextView) dialog.findViewById(R.id.shareText)).getText().toString());
        assertEquals("Site example.com", ((TextView) dialog.findViewById(R.id.linkTitle)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.linkHost)).getText());
        assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.imagesContainer)).getChildCount());
        dialog.findViewById(R.id.sendButton).performClick();
        assertTrue(host.await("events[1]"));
        assertEquals("isError=false name=shareDialog", events(host));
        Map<String, String> post = host.server.posts.get(host.server.posts.size() - 1);
        assertEquals("hello", post.get("message"));
        assertTrue(post.get("attachments").matches("photo12345_\\d+,photo12345_77,https://example.com/page"));
    }

    @Test
    public void cancelledShareDialogGivesAnError() throws Exception {
        Host host = signedIn();
        shareDialog(host, "text = 'hello', listener = listener").cancel();
        assertEquals("errorCode=1002 errorMessage=cancelled isError=true name=shareDialog", events(host));
    }

    @Test
    public void refusedPostGivesAnError() throws Exception {
        Host host = signedIn();
        shareDialog(host, "listener = listener").findViewById(R.id.sendButton).performClick();
        assertTrue(host.await("events[1]"));
        assertEquals("errorCode=-101 errorMessage=VKError (API errorVKError (code: 100; ; One of the parameters specified was missing"
                + " or invalid: message is empty)) isError=true name=shareDialog", events(host));
    }

    @Test
    public void shareDialogWithTextOnlyPosts() throws Exception {
        Host host = signedIn();
        int posts = host.server.posts.size();
        shareDialog(host, "text = 'only'").findViewById(R.id.sendButton).performClick();
        for (int i = 0; i < 500 && host.server.posts.size() == posts; i++) {
            Thread.sleep(20);
        }
        assertEquals("only", host.server.posts.get(posts).get("message"));
    }

    @Test
    public void loggedOutShareDialogDoesNotOpen() throws Exception {
        assertNull(shareDialog(app(INIT), "text = 'hello'"));
    }
}

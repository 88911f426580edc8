/*
 * Runs Lua apps against the plugin under Robolectric, with VK's API answered by a VkServer on
 * loopback. Each test writes a main.lua, clears the VK SDK's static session and builds a
 * CoronaActivity, whose creation runs the script. lua() then runs further chunks on the main
 * looper and idles it, so they finish before it returns. signIn acts as VK's login screen, handing
 * back a server token as an activity result. The shared listener turns each event into a string
 * that events() waits for, sorts and empties.
 */
package plugin.vk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.vk.sdk.*;
import com.vk.sdk.dialogs.VKOpenAuthDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.List;
import java.util.function.BooleanSupplier;

import vkserver.VkServer;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * table.concat stops at the first nil, so a success reads "login false" and an error "login
     * true -102 VKError (Canceled)".
     */
    private static final String APP = "vk = require 'plugin.vk' events = {} function listener(e)"
            + " events[#events + 1] = table.concat({e.name, tostring(e.isError), e.errorCode or e.response, e.errorMessage}, ' ') end\n";
    private static final String INIT = APP + "vk.init('123456', {'wall', 'photos'})\n";
    private VkServer server;
    private CoronaActivity activity;

    private void start(File resources) throws Exception {
        // The SDK keeps its session in statics, which outlive a test here.
        field(VKAccessToken.class, "sCurrentToken").set(null, null);
        field(VKUIHelper.class, "sApplicationContext").set(null, RuntimeEnvironment.getApplication());
        ((List<?>) field(VKSdk.class, "sVKTokenListeners").get(null)).clear();
        // One server serves the whole JVM, so posts pile up across tests; tests therefore locate
        // posts by counts taken during the test.
        server = VkServer.get();
        // setup() runs onCreate, which runs main.lua before this returns.
        activity = Robolectric.buildActivity(CoronaActivity.class,
                new Intent().putExtra(CoronaActivity.RESOURCE_DIRECTORY, resources.getPath())).setup().get();
    }

    private void app(String mainLua) throws Exception {
        Path resources = Files.createTempDirectory("app");
        Files.writeString(resources.resolve("main.lua"), mainLua);
        start(resources.toFile());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private String lua(String code) {
        String[] result = new String[1];
        // The task is posted to the main looper and idle() runs it, so result[0] is set on return;
        // a chunk that returns nil or a boolean gives null.
        activity.getRuntimeTaskDispatcher().send(runtime -> {
            LuaState L = runtime.getLuaState();
            L.load(code, "=test");
            L.call(0, 1);
            result[0] = L.toString(-1);
            L.pop(1);
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    // Runs the main looper, where the SDK's answers arrive, for up to 10 s.
    private void await(BooleanSupplier condition) throws Exception {
        // 500 rounds of 20 ms make up the 10 s; each lua("") idles the looper so that pending
        // answers are handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            lua("");
        }
        assertTrue(condition.getAsBoolean());
    }

    // VK's login screen, where the user signs in or, with null, refuses.
    private String signIn(String userId) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        VKServiceActivity screen = Robolectric.buildActivity(VKServiceActivity.class, started.intent).get();
        // A null userId gives no token, and the screen's result is RESULT_CANCELED; expires_in=0
        // gives an expiresIn of 0.
        String token = userId != null ? server.signIn(userId) : null;
        Intent data = new Intent().putExtra(VKOpenAuthDialog.VK_EXTRA_TOKEN_DATA, "access_token=" + token + "&user_id=" + userId + "&expires_in=0");
        // The SDK's screen handles the result first; its own result then goes back to the activity
        // under the original request code, reaching the handler that started the login.
        screen.onActivityResultPublic(started.requestCode, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return token;
    }

    private void signedIn() throws Exception {
        app(INIT + "vk.login(listener)");
        signIn("12345");
        events(2);
    }

    // The events of 300 ms or more, sorted; they are cleared.
    private String events(int count) throws Exception {
        Thread.sleep(300);
        // The chunk returns '' once enough events exist and false before that; toString gives null
        // for false, so the wait ends on the first non-null answer.
        await(() -> lua("return #events >= " + count + " and ''") != null);
        return lua("table.sort(events) local all = table.concat(events, '; ') events = {} return all");
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("plugin.vk").stream().anyMatch(log -> log.msg.equals(message));
    }

    private DialogFragment shareDialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
    }

    private void send() {
        shareDialog().getDialog().findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void example() throws Exception {
        // Runs the app in the example folder with its own main.lua; the test expects it to open
        // the login screen, show the share dialog after sign-in and log out once the post is sent.
        ShadowLog.stream = System.out;
        start(new File("example"));
        signIn("12345");
        await(() -> shareDialog() != null);
        send();
        await(() -> !VKSdk.isLoggedIn());
    }

    @Test
    public void requireInitAndProcessOpenURL() throws Exception {
        app(APP);
        assertEquals("getAccessToken getUserId init isLoggedIn login logout processOpenURL request showShareDialog",
                lua("local t = {} for k, v in pairs(vk) do t[#t + 1] = type(v) == 'function' and k end table.sort(t) return table.concat(t, ' ')"));
        assertEquals("0", lua("return select('#', vk.processOpenURL())"));
        assertTrue(logged("processOpenURL is not needed on Android."));
        lua("vk.init('123456')");
        assertTrue(logged("init: appId and permissions are required."));
        assertEquals("false", lua("vk.init('123456', {'wall'}) return tostring(vk.isLoggedIn())"));
        assertEquals(123456, field(VKSdk.class, "sCurrentAppId").get(null));
    }

    @Test
    public void loginSignsInOrGivesAnError() throws Exception {
        app(INIT + "vk.login(listener)");
        String token = signIn("12345");
        assertEquals("login false; token false", events(2));
        assertEquals(token + " 0 true 12345 nil nil true 12345", lua("local t = vk.getAccessToken() return table.concat({t.accessToken, t.expiresIn,"
                + " tostring(t.isHttpsRequired), t.userId, tostring(t.email), tostring(t.secret), tostring(vk.isLoggedIn()), vk.getUserId()}, ' ')"));
        lua("vk.logout()");
        app(INIT + "vk.login(listener)");
        signIn(null);
        assertEquals("login true -102 VKError (Canceled)", events(1));
    }

    @Test
    public void signedInLoginAnswersAtOnceAndLogoutEndsTheSession() throws Exception {
        signedIn();
        lua("vk.login(listener)");
        assertEquals("login false", events(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Logging out twice raises no error and sends no events, and leaves both the user id and
        // the token nil.
        assertEquals("falsenilnil", lua("vk.logout() vk.logout() return tostring(vk.isLoggedIn()) .. tostring(vk.getUserId()) .. tostring(vk.getAccessToken())"));
        assertEquals("", events(0));
    }

    @Test
    public void revokedTokenGivesATokenErrorAndANewLogin() throws Exception {
        signedIn();
        server.revokeTokens();
        lua("vk.login(listener)");
        // Error 1001 comes together with a new login that asks again for the permissions given to
        // init.
        assertEquals("token true 1001 token is expired", events(1));
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getExtras().toString().contains("[wall, photos"));
    }

    @Test
    public void requestGivesTheServersAnswerOrError() throws Exception {
        signedIn();
        lua("vk.request('users.get', {user_ids = '1,2', fields = 'city', 'dropped'}, listener)");
        // The server echoes what it received: only string keys are sent, so the array item
        // 'dropped' is missing, and method is added by the server.
        assertEquals("request false {\"response\":{\"fields\":\"city\",\"user_ids\":\"1,2\",\"method\":\"users.get\"}}", events(1));
        // An extra string before the listener still gets an answer; a method without a dot makes
        // the server send error 3, which the SDK reports as -101.
        lua("vk.request('users.get', {}, 'unused', listener) vk.request('nodot', {}, listener)");
        assertEquals("request false {\"response\":{\"method\":\"users.get\"}}; request true -101 VKError (API errorVKError (code: 3; ; Unknown method passed.))", events(2));
    }

    @Test
    public void loggedOutOrMalformedCallsSendNothing() throws Exception {
        app(INIT + "vk.request('users.get', {}, listener) vk.showShareDialog{text = 'hello', listener = listener}");
        assertNull(shareDialog());
        assertEquals("", events(0));
        signedIn();
        // Neither a non-table params argument nor a call without a listener dispatches any event.
        lua("vk.request('users.get', 'x', listener) vk.request('users.get', {})");
        assertTrue(logged("request: malformed arguments."));
        assertEquals("", events(0));
    }

    @Test
    public void shareDialogPostsToTheWall() throws Exception {
        signedIn();
        String image = lua("return system.pathForFile('image.png', system.DocumentsDirectory)");
        // The Documents directory maps to the app's files folder, so the example image is copied
        // there.
        Files.copy(Path.of("example/image.png"), Path.of(image));
        lua("vk.showShareDialog{text = 'hello', linkTitle = 'Site', link = 'https://example.com/page', imageId = 'photo12345_77',"
                + " image = {filename = 'image.png', baseDir = system.DocumentsDirectory}, listener = listener}");
        send();
        assertEquals("shareDialog false", events(1));
        // Attachments come in the order uploaded photo, imageId, link; the uploaded photo's id is
        // the upload's size, so any digits are accepted.
        assertTrue((server.posts.get(server.posts.size() - 1) + "").matches(".*attachments=photo12345_\\d+,photo12345_77,https://example.com/page,.*message=hello.*"));
    }

    @Test
    public void cancelledOrRefusedShareGivesAnErrorAndNoListenerNone() throws Exception {
        signedIn();
        lua("vk.showShareDialog{text = 'hello', listener = listener}");
        shareDialog().getDialog().cancel();
        assertEquals("shareDialog true 1002 cancelled", events(1));
        int posts = server.posts.size();
        // A dialog without a listener still posts when sent; the post is found by the count taken
        // just before.
        lua("vk.showShareDialog{text = 'only'}");
        send();
        await(() -> server.posts.size() > posts);
        assertEquals("only", server.posts.get(posts).get("message"));
        lua("vk.showShareDialog{text = 'hello', listener = listener}");
        // Tokens are revoked after the dialog opens, so sending fails with server error 5,
        // reported as -101; sorting puts this event first of the two.
        server.revokeTokens();
        send();
        assertTrue(events(2).startsWith("shareDialog true -101 VKError (API errorVKError (code: 5;"));
    }
}

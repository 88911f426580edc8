package plugin.vk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.dialogs.VKOpenAuthDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import vkserver.VkServer;

// The host's part for a Corona app under Robolectric: the Corona activity on a resource directory, Lua run on
// it, VK's login screen played with the servers' stand-in, and the main looper run.
class Host {
    final VkServer server = VkServer.get();
    final CoronaActivity activity;

    Host(File resources) throws Exception {
        // The SDK keeps its session in statics, which outlive a test here: each app starts anew.
        field(VKSdk.class, "sCurrentAppId").set(null, 0);
        field(VKAccessToken.class, "sCurrentToken").set(null, null);
        ((List<?>) field(VKSdk.class, "sVKTokenListeners").get(null)).clear();
        activity = Robolectric.buildActivity(CoronaActivity.class,
                new Intent().putExtra(CoronaActivity.RESOURCE_DIRECTORY, resources.getPath())).setup().get();
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Runs code on the app's Lua state and returns its first result as a string.
    String lua(String code) {
        String[] result = new String[1];
        shadowOf(Looper.getMainLooper()).idle();
        activity.getRuntimeTaskDispatcher().send(runtime -> {
            LuaState L = runtime.getLuaState();
            L.load(code, "=host");
            L.call(0, 1);
            result[0] = L.toString(-1);
            L.pop(1);
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    // Runs the main looper, where the SDK's answers arrive, until the Lua condition holds or 10 s have passed.
    boolean await(String condition) throws InterruptedException {
        for (int i = 0; i < 500 && lua("return " + condition) == null; i++) {
            Thread.sleep(20);
        }
        return lua("return " + condition) != null;
    }

    // VK's login screen, started for result by the activity: the user signs in, or with null refuses, and the
    // screen's result goes back to the activity. Returns the token issued.
    String signIn(String userId) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        VKServiceActivity screen = Robolectric.buildActivity(VKServiceActivity.class, started.intent).get();
        String token = userId != null ? server.signIn(userId) : null;
        Intent data = new Intent().putExtra(VKOpenAuthDialog.VK_EXTRA_TOKEN_DATA, "access_token=" + token + "&user_id=" + userId + "&expires_in=0");
        screen.onActivityResultPublic(started.requestCode, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return token;
    }
}

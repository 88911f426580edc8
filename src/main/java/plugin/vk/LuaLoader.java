/*
 * Exposes the VK SDK to Corona Lua code as a library of nine named functions, which `invoke`
 * registers when the plugin is loaded. One instance is both the loader and a VK access-token
 * tracker. The Lua calls `init`, `login`, `request` and `showShareDialog` start SDK work, and the
 * callbacks report back as Lua events built with `Utils.newEvent` and sent with
 * `Utils.dispatchEvent`. Login and token events share one listener in a static field. The
 * permissions stored by `init` are reused by `login` and by the token-change handler, so `init` is
 * meant to run first.
 */
package plugin.vk;

import android.content.Intent;
import android.graphics.Bitmap;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.Hashtable;
import java.util.Map;

/**
 * The instance registered with Lua is the same object whose tracking `init` starts. So
 * `onVKAccessTokenChanged` reads the `permissions` set through the wrapper classes, which all call
 * back into this instance.
 */
@SuppressWarnings("unused")
public class LuaLoader extends VKAccessTokenTracker implements JavaFunction {

    /**
     * Lua registry reference for the listener that gets "login" and "token" events, or REFNIL when
     * none is held. It is static so the static `ActivityResultHandler` can dispatch to it as well.
     */
    private static int luaVkListener = CoronaLua.REFNIL;
    /**
     * Stays null until `init` gets both an app id and a permissions array; `login` and the token
     * handler pass it on to `VKSdk.login` as is.
     */
    private String[] permissions;

    /**
     * Runs when Lua requires the plugin: argument 1 is the library name, under which the wrapper
     * functions are registered by their `getName` values. It returns 1, so one value is handed
     * back to the require call.
     */
    @Override
    public int invoke(LuaState L) {

        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new InitWrapper(),
                new LoginWrapper(),
                new LogoutWrapper(),
                new IsLoggedInWrapper(),
                new GetUserIdWrapper(),
                new GetAccessTokenWrapper(),
                new ShowShareDialogWrapper(),
                new RequestWrapper(),
                new ProcessOpenURLWrapper()
        };
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        // A kept listener is from an earlier Lua state.
        luaVkListener = CoronaLua.REFNIL;
        Utils.getDirPointers(L);
        Utils.enableDebug();
        return 1;
    }

    /**
     * Expects `(appId, permissions)`: the app id as a string and a Lua array of permission
     * strings. With no Corona activity it does nothing. If either argument is missing it only
     * logs, and `permissions` is left null.
     */
    public int init(LuaState L) {
        Utils.debugLog("init");
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {
            String app_id = L.toString(1);
            permissions = L.toJavaObject(2, String[].class);
            if (app_id != null && permissions != null) {
                // Tracking is started before the SDK is initialized, so this instance is already
                // listening for token changes when initialization runs.
                this.startTracking();
                // The app id text is parsed as a decimal int, for example "5123456" becomes
                // 5123456; non-numeric text makes `parseInt` throw `NumberFormatException`.
                VKSdk.customInitialize(activity, Integer.parseInt(app_id), "");
            } else {
                Utils.debugLog("init: appId and permissions are required.");
            }
        }
        return 0;
    }

    /**
     * Takes an optional listener as argument 1, then asks the SDK to restore a session. A session
     * that is already valid gives an immediate successful "login" event. A logged-out state opens
     * the VK authorization screen, whose outcome arrives later through `ActivityResultHandler`.
     */
    public int login(LuaState L) {
        Utils.debugLog("login");
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity != null) {
            int vkListenerIndex = 1;
            if (CoronaLua.isListener(L, vkListenerIndex, "init")) {
                // The listener is kept in a static field, so only the most recent one passed to
                // login receives login and token events; the one before is released.
                CoronaLua.deleteRef(L, luaVkListener);
                luaVkListener = CoronaLua.newRef(L, vkListenerIndex);
            }
            VKSdk.wakeUpSession(activity, new VKCallback<VKSdk.LoginState>() {
                @Override
                public void onResult(VKSdk.LoginState state) {
                    switch (state) {
                        // Pending and Unknown states send no event, so Lua hears nothing from this
                        // call in those cases.
                        case Pending: {
                            break;
                        }
                        case Unknown: {
                            break;
                        }
                        case LoggedOut: {
                            // Route the authorization activity result back through Corona
                            Utils.setOuterCode(VKServiceActivity.VKServiceType.Authorization, activity.registerActivityResultHandler(new ActivityResultHandler()));
                            // Uses the permissions from `init`; if `init` never succeeded this
                            // passes null.
                            VKSdk.login(activity, permissions);
                            break;
                        }
                        // A restored session counts as a successful login, with no new
                        // authorization.
                        case LoggedIn: {
                            Hashtable<Object, Object> event = Utils.newEvent("login");
                            event.put("isError", false);
                            Utils.dispatchEvent(luaVkListener, event);
                            break;
                        }
                    }
                }

                // Session wake-up failures are reported the same way as authorization failures: a
                // "login" event with the SDK's error code and text.
                @Override
                public void onError(VKError error) {
                    Hashtable<Object, Object> event = Utils.newEvent("login");
                    event.put("isError", true);
                    event.put("errorCode", error.errorCode);
                    event.put("errorMessage", error.toString());
                    Utils.dispatchEvent(luaVkListener, event);
                }
            });
        }
        return 0;
    }

    /**
     * Logout runs only when the `Utils.checkLoggedIn` check passes; the call returns nothing to
     * Lua either way.
     */
    public int logout(LuaState L) {
        Utils.debugLog("logout");
        if (Utils.checkLoggedIn()) {
            VKSdk.logout();
        }
        return 0;
    }

    public int isLoggedIn(LuaState L) {
        Utils.debugLog("isLoggedIn");
        // Reports the SDK's own state directly, without the `Utils.checkLoggedIn` check used by
        // the other calls.
        L.pushBoolean(VKSdk.isLoggedIn());
        return 1;
    }

    public int getUserId(LuaState L) {
        Utils.debugLog("getUserId");
        if (Utils.checkLoggedIn()) {
            // The token stores the user id as text and it is pushed as a Lua integer, for example
            // "1234" becomes 1234; non-numeric text would throw here.
            L.pushInteger(Integer.parseInt(VKAccessToken.currentToken().userId));
        } else {
            L.pushNil();
        }
        return 1;
    }

    /**
     * Returns a table copied from the current token, or nil when the login check fails. `created`
     * is turned into a string and `expiresIn` and `isHttpsRequired` are put as they are; `email`
     * and `secret` go through `Utils.put`.
     */
    public int getAccessToken(LuaState L) {
        Utils.debugLog("getAccessToken");
        if (Utils.checkLoggedIn()) {
            VKAccessToken t = VKAccessToken.currentToken();
            Hashtable<Object, Object> token = new Hashtable<Object, Object>();
            token.put("accessToken", t.accessToken);
            token.put("timestamp", String.valueOf(t.created));
            Utils.put(token, "email", t.email);
            token.put("expiresIn", t.expiresIn);
            token.put("isHttpsRequired", t.httpsRequired);
            Utils.put(token, "secret", t.secret);
            token.put("userId", t.userId);
            Utils.pushHashtable(L, token);
        } else {
            L.pushNil();
        }
        return 1;
    }

    /**
     * Accepts `(method, params, listener)` or `(method, params, string, listener)`. When a string
     * is third, only its presence moves the listener to index 4; its value is not read. For
     * example, `request("users.get", {user_ids = "1"}, fn)` gives listenerIndex 3. Malformed
     * arguments only log, and nothing runs when the login check fails; in both cases no event is
     * sent.
     */
    public int request(LuaState L) {
        Utils.debugLog("request");
        if (Utils.checkLoggedIn()) {
            if (L.isString(1) && L.isTable(2) && ((L.isString(3) && L.isFunction(4)) || L.isFunction(3))) {
                String method = L.toString(1);
                Hashtable<Object, Object> params = new LuaUtils.Table(L, 2).parse().getTable("");
                int listenerIndex = L.isString(3) ? 4 : 3;
                int luaListener = CoronaLua.REFNIL;
                // If the value at that index is not accepted as a listener, the request still runs
                // and dispatch gets REFNIL.
                if (CoronaLua.isListener(L, listenerIndex, "request")) {
                    luaListener = CoronaLua.newRef(L, listenerIndex);
                }
                final int fLuaListener = luaListener;
                VKParameters vkParams = new VKParameters();
                // Only entries with String keys are passed on as VK parameters; entries with any
                // other key type are skipped.
                for (Map.Entry e : params.entrySet()) {
                    if (e.getKey() instanceof String) {
                        vkParams.put((String) e.getKey(), e.getValue());
                    }
                }
                VKRequest request = new VKRequest(method, vkParams);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        Utils.debugLog("request onComplete");
                        Hashtable<Object, Object> event = Utils.newEvent("request");
                        event.put("isError", false);
                        // The response body is passed as the raw response string, so Lua decodes
                        // it itself.
                        event.put("response", response.responseString);
                        Utils.dispatchEvent(fLuaListener, event, true);
                    }

                    @Override
                    public void onError(VKError error) {
                        Utils.debugLog("request onError");
                        Hashtable<Object, Object> event = Utils.newEvent("request");
                        event.put("isError", true);
                        event.put("errorCode", error.errorCode);
                        event.put("errorMessage", error.toString());
                        Utils.dispatchEvent(fLuaListener, event, true);
                    }
                });
            } else {
                Utils.debugLog("request: malformed arguments.");
            }
        }
        return 0;
    }

    /**
     * Kept so the Lua API has the same set of functions; it has no effect here and returns
     * nothing.
     */
    public int processOpenURL(LuaState L) {
        Utils.debugLog("processOpenURL is not needed on Android.");
        return 0;
    }

    /**
     * Reads one options table. `text`, the link pair, `imageId` and `image.filename` are each
     * applied independently, so a post can carry any mix of them. A link is attached only when
     * both `link` and `linkTitle` are present. `image.baseDir` defaults to the resource directory
     * pointer when absent.
     */
    public int showShareDialog(LuaState L) {
        Utils.debugLog("showShareDialog");
        if (Utils.checkLoggedIn()) {
            LuaUtils.Scheme scheme = new LuaUtils.Scheme()
                    .string("text")
                    .string("linkTitle")
                    .string("link")
                    .string("imageId")
                    .table("image")
                    .string("image.filename")
                    .lightuserdata("image.baseDir")
                    .listener("listener", "shareDialog");
            LuaUtils.Table params = new LuaUtils.Table(L, 1).parse(scheme);
            String text = params.getString("text");
            String linkTitle = params.getString("linkTitle");
            String link = params.getString("link");
            String imageId = params.getString("imageId");
            String imageFilename = params.getString("image.filename");
            LuaUtils.LuaLightuserdata imageBaseDir = params.getLightuserdata("image.baseDir", LuaUtils.Dirs.resourceDirectoryPointer);
            final Integer luaListener = params.getListener("listener");
            final VKShareDialogBuilder builder = new VKShareDialogBuilder();
            if (text != null) {
                builder.setText(text);
            }
            if (linkTitle != null && link != null) {
                builder.setAttachmentLink(linkTitle, link);
            }
            // `imageId` names a photo already uploaded to VK; it is wrapped as a one-item photo
            // array rather than uploaded again.
            if (imageId != null) {
                VKPhotoArray photos = new VKPhotoArray();
                photos.add(new VKApiPhoto(imageId));
                builder.setUploadedPhotos(photos);
            }
            // A local file is loaded as a Bitmap from the given base directory and attached for
            // upload as PNG.
            if (imageFilename != null) {
                Bitmap image = Utils.getBitmap(L, imageFilename, imageBaseDir);
                builder.setAttachmentImages(new VKUploadImage[]{
                        new VKUploadImage(image, VKImageParameters.pngImage())
                });
            }
            // The three outcomes go to the listener taken from the options table, not to the
            // shared login listener.
            builder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                @Override
                public void onVkShareComplete(int postId) {
                    Hashtable<Object, Object> event = Utils.newEvent("shareDialog");
                    event.put("isError", false);
                    Utils.dispatchEvent(luaListener, event);
                }

                @Override
                public void onVkShareCancel() {
                    Hashtable<Object, Object> event = Utils.newEvent("shareDialog");
                    event.put("isError", true);
                    // Cancelling is reported as an error with code 1002 and the text "cancelled",
                    // so Lua tests `isError` for both failure and cancel.
                    event.put("errorCode", 1002);
                    event.put("errorMessage", "cancelled");
                    Utils.dispatchEvent(luaListener, event);
                }

                @Override
                public void onVkShareError(VKError error) {
                    Hashtable<Object, Object> event = Utils.newEvent("shareDialog");
                    event.put("isError", true);
                    event.put("errorCode", error.errorCode);
                    event.put("errorMessage", error.toString());
                    Utils.dispatchEvent(luaListener, event);
                }
            });
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity != null) {
                // Without an activity the dialog is never shown, and the listener receives no
                // event.
                builder.show(activity.getFragmentManager(), "VK_SHARE_DIALOG");
            }
        }
        return 0;
    }


    /**
     * Registered by `login` only when the SDK reports LoggedOut. It unregisters itself on the
     * first result it receives, so each login attempt handles one activity result. It passes the
     * result to `VKSdk.onActivityResult` and turns the token or error into a "login" event for the
     * shared listener.
     */
    private static class ActivityResultHandler implements CoronaActivity.OnActivityResultHandler {
        @Override
        public void onHandleActivityResult(final CoronaActivity activity, int requestCode, int resultCode, Intent data) {
            Utils.debugLog("onHandleActivityResult");
            activity.unregisterActivityResultHandler(this);
            VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    Hashtable<Object, Object> event = Utils.newEvent("login");
                    event.put("isError", false);
                    Utils.dispatchEvent(luaVkListener, event);
                }

                @Override
                public void onError(VKError error) {
                    Hashtable<Object, Object> event = Utils.newEvent("login");
                    event.put("isError", true);
                    event.put("errorCode", error.errorCode);
                    event.put("errorMessage", error.toString());
                    Utils.dispatchEvent(luaVkListener, event);
                }
            });
        }
    }


    /**
     * Called by the SDK through the tracking started in `init`. A null new token is treated as
     * expiry: it is reported with code 1001 and a new login is started with the stored permissions
     * when an activity and permissions exist. Any non-null token gives a successful "token" event.
     * In both cases the event goes to the listener last given to `login`.
     */
    @Override
    public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        Hashtable<Object, Object> event = Utils.newEvent("token");
        boolean isError = newToken == null;
        event.put("isError", isError);
        if (isError) {
            event.put("errorCode", 1001);
            event.put("errorMessage", "token is expired");
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity != null) {
                if (permissions != null) {
                    VKSdk.login(activity, permissions);
                }
            }
        }
        Utils.dispatchEvent(luaVkListener, event);
    }


    /**
     * Each wrapper pairs a Lua function name from `getName` with one method of the enclosing
     * instance; the names here are the keys Lua code calls.
     */
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.init(L);
        }
    }

    private class LoginWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "login";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.login(L);
        }
    }

    private class LogoutWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "logout";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.logout(L);
        }
    }

    private class IsLoggedInWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isLoggedIn";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.isLoggedIn(L);
        }
    }

    private class GetUserIdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getUserId";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.getUserId(L);
        }
    }

    private class GetAccessTokenWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getAccessToken";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.getAccessToken(L);
        }
    }

    private class ShowShareDialogWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showShareDialog";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.showShareDialog(L);
        }
    }

    private class RequestWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "request";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.request(L);
        }
    }

    private class ProcessOpenURLWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "processOpenURL";
        }

        @Override
        public int invoke(LuaState L) {
            return LuaLoader.this.processOpenURL(L);
        }
    }

}

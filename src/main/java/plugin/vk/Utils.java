/*
 * Helpers the plugin shares: debug logging behind a static flag and reading the resource directory
 * pointer. They also set the VK SDK's private request code, build event Hashtables and deliver
 * them to Lua listeners through the runtime's task queue. Finally, they load a bitmap from a path
 * that Lua's system.pathForFile resolves.
 */
package plugin.vk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

public class Utils {

    private static boolean debug;

    public static void enableDebug() {
        debug = true;
    }

    public static void debugLog(String message) {
        if (debug) {
            Log.d("plugin.vk", message);
        }
    }

    public static void getDirPointers(LuaState L) {
        L.getGlobal("system");
        L.getField(-1, "ResourceDirectory");
        LuaUtils.Dirs.resourceDirectoryPointer = new LuaUtils.LuaLightuserdata(L.toPointer(-1));
        // Pops both the system table and the field, leaving the stack as it was.
        L.pop(2);
    }

    // The SDK's login screen keeps its request code in a private field.
    public static void setOuterCode(VKServiceActivity.VKServiceType type, int requestCode) {
        try {
            Field field = VKServiceActivity.VKServiceType.class.getDeclaredField("outerCode");
            field.setAccessible(true);
            // The change is made on the enum constant itself, so it holds for every later use of
            // that constant in the process.
            field.setInt(type, requestCode);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Hashtable<Object, Object> newEvent(String name) {
        Hashtable<Object, Object> event = new Hashtable<>();
        event.put("name", name);
        return event;
    }

    public static void put(Hashtable<Object, Object> table, String key, Object value) {
        // Hashtable rejects null values, so absent ones are simply left out of the event.
        if (value != null) {
            table.put(key, value);
        }
    }

    public static void pushHashtable(LuaState L, Hashtable<Object, Object> table) {
        L.newTable();
        for (Map.Entry<Object, Object> e : table.entrySet()) {
            L.pushJavaObject(e.getKey());
            L.pushJavaObject(e.getValue());
            L.setTable(-3);
        }
    }

    public static void dispatchEvent(Integer listener, Hashtable<Object, Object> event) {
        dispatchEvent(listener, event, false);
    }

    public static void dispatchEvent(final Integer listener, final Hashtable<Object, Object> event, final boolean deleteRef) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // listener is checked for null first because comparing it with REFNIL unboxes it.
        if (listener == null || listener == CoronaLua.REFNIL || activity == null) {
            return;
        }
        // The event is read only when the task runs, so changes the caller makes to it before then
        // reach Lua.
        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                pushHashtable(L, event);
                try {
                    CoronaLua.dispatchEvent(L, listener, 0);
                } catch (Exception e) {
                    debugLog("dispatchEvent: " + e);
                }
                // The reference is released even if the listener threw, so a one-shot listener
                // cannot be called again.
                if (deleteRef) {
                    CoronaLua.deleteRef(L, listener);
                }
            }
        });
    }

    public static boolean checkLoggedIn() {
        return VKSdk.isLoggedIn();
    }

    // system.pathForFile takes the system directory whose pointer is baseDir's.
    public static Bitmap getBitmap(LuaState L, String filename, LuaUtils.LuaLightuserdata baseDir) {
        int top = L.getTop();
        L.getGlobal("system");
        L.getField(-1, "pathForFile");
        L.pushString(filename);
        L.pushNil();
        // system sits at top + 1, followed by the function and filename. On a matching entry the
        // directory value is moved below its key and the key is popped, leaving the value as the
        // second argument. With no match, next pops the last key and only filename is passed.
        while (L.next(top + 1)) {
            if (L.toPointer(-1) == baseDir.pointer) {
                L.insert(-2);
                L.pop(1);
                break;
            }
            L.pop(1);
        }
        // With top = 0 and a match, 4 values are on the stack, so 4 - 0 - 2 = 2 arguments; without
        // a match, 1.
        L.call(L.getTop() - top - 2, 1);
        String path = L.toString(-1);
        L.pop(2);
        return BitmapFactory.decodeFile(path);
    }
}

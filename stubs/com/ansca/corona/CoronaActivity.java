// Stand-in for Corona's CoronaActivity: on create it gives Lua require of plugin.* and the system table, then
// runs main.lua from the directory that the intent extra RESOURCE_DIRECTORY names.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class CoronaActivity extends Activity {
    public static final String RESOURCE_DIRECTORY = "resourceDirectory";
    private final HashMap<Integer, OnActivityResultHandler> handlers = new HashMap<>();
    private CoronaRuntimeTaskDispatcher dispatcher;
    private int lastRequestCode;

    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        LuaState L = new LuaState();
        dispatcher = new CoronaRuntimeTaskDispatcher(new CoronaRuntime(L));
        File resources = new File(String.valueOf(getIntent().getStringExtra(RESOURCE_DIRECTORY)));
        File[] directories = {resources, getFilesDir(), getCacheDir(), new File(getCacheDir(), "tmp")};
        // Directories are light userdata, counted from 1.
        L.load("local pathForFile, loader, r, d, c, t = ...\n"
                + "system = {pathForFile = pathForFile, ResourceDirectory = r, DocumentsDirectory = d, CachesDirectory = c, TemporaryDirectory = t}\n"
                + "table.insert(package.searchers, function(name) if name:find('^plugin%.') then return loader end end)", "=corona");
        L.pushJavaFunction(l -> {
            // Always gives a path, even for a resource file that does not exist, where Corona
            // gives nil.
            l.pushString(new File(directories[(int) Math.max(l.toPointer(2) - 1, 0)], l.toString(1)).getPath());
            return 1;
        });
        L.pushJavaFunction(l -> {
            try {
                return ((JavaFunction) Class.forName(l.toString(1) + ".LuaLoader").getConstructor().newInstance()).invoke(l);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        for (int i = 1; i <= directories.length; i++) {
            L.pushLightUserdata(i);
        }
        L.call(6, 0);
        try {
            L.load(Files.readString(new File(resources, "main.lua").toPath()), "=main.lua");
        } catch (java.io.IOException e) {
            return;
        }
        L.call(0, 0);
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }

    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        handlers.put(++lastRequestCode, handler);
        return lastRequestCode;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        handlers.values().remove(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultHandler handler = handlers.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }
}

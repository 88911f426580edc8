// Stand-in for Corona's CoronaLua, for function listeners.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {
    public static final int REFNIL = -1;

    public static boolean isListener(LuaState L, int index, String eventName) {
        // Ignores eventName; Corona also accepts tables holding such a method.
        return L.isFunction(index);
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    public static void dispatchEvent(LuaState L, int ref, int resultCount) throws Exception {
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        L.insert(-2);
        L.call(1, resultCount);
    }
}

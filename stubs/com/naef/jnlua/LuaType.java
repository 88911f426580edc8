// Stand-in for JNLua's LuaType (com.naef.jnlua), in the order of Lua's (and LuaJ's) type numbers.
package com.naef.jnlua;

public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}

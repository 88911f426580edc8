// Stand-in for JNLua's JavaFunction (com.naef.jnlua), Corona's Lua binding: a Java function callable from Lua.
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState L);
}

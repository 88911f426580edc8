// Stand-in for JNLua's LuaState, Corona's Lua binding, over LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.*;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.*;

import java.util.ArrayList;
import java.util.List;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final ArrayList<LuaValue> stack = new ArrayList<>();
    private int base;

    private LuaValue get(int index) {
        int i = index > 0 ? base + index - 1 : stack.size() + index;
        return index == REGISTRYINDEX ? registry : i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    private List<LuaValue> top(int count) {
        return stack.subList(stack.size() - count, stack.size());
    }

    public int getTop() {
        return stack.size() - base;
    }

    public int absIndex(int index) {
        return index < 0 ? getTop() + index + 1 : index;
    }

    public void pop(int count) {
        top(count).clear();
    }

    public void insert(int index) {
        stack.add(base + absIndex(index) - 1, pop());
    }

    public void pushNil() {
        stack.add(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushInteger(int n) {
        stack.add(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void pushValue(int index) {
        stack.add(get(index));
    }

    public void pushJavaObject(Object object) {
        stack.add(CoerceJavaToLua.coerce(object));
    }

    public void pushLightUserdata(long pointer) {
        stack.add(new LuaUserdata(pointer) {
            @Override
            public int type() {
                return TLIGHTUSERDATA;
            }
        });
    }

    public void pushJavaFunction(JavaFunction function) {
        stack.add(new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int saved = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    return LuaValue.varargsOf(top(function.invoke(LuaState.this)).toArray(new LuaValue[0]));
                } finally {
                    pop(getTop());
                    base = saved;
                }
            }
        });
    }

    public LuaType type(int index) {
        return LuaType.values()[get(index).type()];
    }

    public boolean isString(int index) {
        return get(index).isstring();
    }

    public boolean isTable(int index) {
        return get(index).istable();
    }

    public boolean isFunction(int index) {
        return get(index).isfunction();
    }

    public String toString(int index) {
        return isString(index) ? get(index).tojstring() : null;
    }

    public long toPointer(int index) {
        // Only light userdata give a pointer here; JNLua also gives one for tables, functions and
        // other reference values.
        return get(index).type() == LuaValue.TLIGHTUSERDATA ? (Long) get(index).touserdata() : 0;
    }

    public <T> T toJavaObject(int index, Class<T> type) {
        return type.cast(CoerceLuaToJava.coerce(get(index), type));
    }

    public void newTable() {
        stack.add(new LuaTable());
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    public void getField(int index, String key) {
        stack.add(get(index).get(key));
    }

    public void setTable(int index) {
        LuaValue table = get(index);
        LuaValue value = pop();
        table.set(pop(), value);
    }

    public void rawGet(int index, int key) {
        stack.add(get(index).rawget(key));
    }

    public boolean next(int index) {
        Varargs entry = get(index).next(pop());
        if (entry.arg1().isnil()) {
            return false;
        }
        stack.add(entry.arg1());
        stack.add(entry.arg(2));
        return true;
    }

    public void register(String name, NamedJavaFunction[] functions) {
        newTable();
        for (NamedJavaFunction function : functions) {
            pushString(function.getName());
            pushJavaFunction(function);
            setTable(-3);
        }
        globals.set(name, get(-1));
    }

    public int ref(int index) {
        // A new reference is the registry's length plus one, whereas Lua's luaL_ref reuses
        // released slots.
        int ref = registry.length() + 1;
        registry.set(ref, pop());
        return ref;
    }

    public void unref(int index, int ref) {
        if (ref >= 0) {
            registry.set(ref, LuaValue.FALSE);
        }
    }

    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    public void call(int argCount, int returnCount) {
        LuaValue[] args = top(argCount).toArray(new LuaValue[0]);
        pop(argCount);
        // Lua errors surface as LuaJ's LuaError, not as JNLua's LuaRuntimeException.
        Varargs results = pop().invoke(args);
        for (int i = 1; i <= returnCount; i++) {
            stack.add(results.arg(i));
        }
    }
}

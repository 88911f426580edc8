/*
 * Reads a Lua table on the stack into Java objects by dotted path. Table.parse(Scheme) walks each
 * path that a Scheme lists. It keeps a value only if the value has the class the Scheme gave, and
 * keeps an accepted listener as an integer registry reference. Table.parse() converts the whole
 * table and stores it under the empty path. The getters cast what was kept, so each path must be
 * read as the kind it was listed with.
 */
package plugin.vk;

import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaState;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LuaUtils {

    /**
     * Instances are compared through their pointer fields, because equals is not overridden.
     */
    public static class LuaLightuserdata {
        final long pointer;

        LuaLightuserdata(long pointer) {
            this.pointer = pointer;
        }
    }

    public static class Dirs {
        public static LuaLightuserdata resourceDirectoryPointer;
    }

    // Dotted paths with their values' classes, or listeners' event names.
    public static class Scheme {
        /**
         * Insertion order decides the order in which parse visits paths; listing a path again
         * replaces its kind but keeps its first position.
         */
        private final Map<String, Object> kinds = new LinkedHashMap<>();

        private Scheme add(String path, Object kind) {
            kinds.put(path, kind);
            return this;
        }

        public Scheme string(String path) {
            return add(path, String.class);
        }

        public Scheme table(String path) {
            return add(path, Hashtable.class);
        }

        public Scheme lightuserdata(String path) {
            return add(path, LuaLightuserdata.class);
        }

        /**
         * The kind is a String here rather than a Class, which is how parse recognises the path as
         * a listener.
         */
        public Scheme listener(String path, String eventName) {
            return add(path, eventName);
        }
    }

    // A Lua table read into Java values by path, "" being the whole table.
    public static class Table {
        private final LuaState L;
        private final int index;
        private final Hashtable<String, Object> values = new Hashtable<>();

        public Table(LuaState L, int index) {
            this.L = L;
            // Made absolute because parse pushes values on top; with 3 values on the stack, -1
            // becomes 3 and stays valid.
            this.index = L.absIndex(index);
        }

        public Table parse() {
            values.put("", toObject(index));
            return this;
        }

        public Table parse(Scheme scheme) {
            for (Map.Entry<String, Object> e : scheme.kinds.entrySet()) {
                String[] keys = e.getKey().split("\\.");
                L.pushValue(index);
                for (String key : keys) {
                    // After a non-table step, nil is pushed for each remaining key, so keys.length
                    // + 1 values are always pushed; "image.baseDir" with image = 'x' pushes the
                    // table copy, 'x' and nil.
                    if (L.isTable(-1)) {
                        L.getField(-1, key);
                    } else {
                        L.pushNil();
                    }
                }
                Object kind = e.getValue();
                Object value = kind instanceof String ? null : toObject(-1);
                if (kind instanceof String) {
                    // The reference stays in the registry until CoronaLua.deleteRef releases it.
                    if (CoronaLua.isListener(L, -1, (String) kind)) {
                        values.put(e.getKey(), CoronaLua.newRef(L, -1));
                    }
                } else if (((Class<?>) kind).isInstance(value)) {
                    values.put(e.getKey(), value);
                }
                L.pop(keys.length + 1);
            }
            return this;
        }

        private Object toObject(int i) {
            switch (L.type(i)) {
                case STRING:
                case NUMBER:
                case BOOLEAN:
                    return L.toJavaObject(i, Object.class);
                case LIGHTUSERDATA:
                    return new LuaLightuserdata(L.toPointer(i));
                case TABLE:
                    Hashtable<Object, Object> table = new Hashtable<>();
                    int tableIndex = L.absIndex(i);
                    L.pushNil();
                    // Only the value is popped, since next needs the key on top to find the
                    // following entry; a pair whose key or value converts to null, such as one
                    // holding a function, is skipped.
                    while (L.next(tableIndex)) {
                        Object key = toObject(-2);
                        Object value = toObject(-1);
                        if (key != null && value != null) {
                            table.put(key, value);
                        }
                        L.pop(1);
                    }
                    return table;
                default:
                    return null;
            }
        }

        public Hashtable<Object, Object> getTable(String path) {
            return (Hashtable<Object, Object>) values.get(path);
        }

        public String getString(String path) {
            return (String) values.get(path);
        }

        public LuaLightuserdata getLightuserdata(String path, LuaLightuserdata defaultPointer) {
            Object value = values.get(path);
            return value != null ? (LuaLightuserdata) value : defaultPointer;
        }

        public Integer getListener(String path) {
            return (Integer) values.get(path);
        }
    }
}

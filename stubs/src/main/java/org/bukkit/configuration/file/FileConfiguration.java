// Stand-in for the Paper server API: the top-level keys of a configuration file and their values.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v == null ? def : v.toString();
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    /** The list's entries as text; an empty list when the key holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (values.get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    public void set(String path, Object value) {
        if (value == null) values.remove(path);
        else values.put(path, value);
    }
}

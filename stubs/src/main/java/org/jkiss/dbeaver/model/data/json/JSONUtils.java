/* Stand-in for the host application: a plain replacement of its API, only the members this plug-in calls. */
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.utils.CommonUtils;

import java.io.Reader;
import java.util.*;

public class JSONUtils {
    public static final Gson GSON = new GsonBuilder().create();
    public static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    public static final Gson PRETTY_GSON = PRETTY;

    @NotNull
    public static Map<String, Object> parseMap(@NotNull Gson gson, @NotNull Reader reader) {
        Map<String, Object> map = gson.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
        return map == null ? new LinkedHashMap<>() : map;
    }

    @Nullable
    public static String getString(@NotNull Map<String, ?> map, @NotNull String name) {
        Object value = map.get(name);
        return value == null ? null : value.toString();
    }

    @NotNull
    public static String getString(@NotNull Map<String, ?> map, @NotNull String name, @NotNull String defValue) {
        Object value = map.get(name);
        return value == null ? defValue : value.toString();
    }

    public static boolean getBoolean(@NotNull Map<String, ?> map, @NotNull String name, boolean defValue) {
        Object value = map.get(name);
        return value == null ? defValue : CommonUtils.toBoolean(value);
    }

    @NotNull
    public static Map<String, String> deserializeStringMap(@NotNull Map<String, ?> map, @NotNull String name) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map.get(name) instanceof Map<?, ?> values) {
            values.forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return result;
    }

    @NotNull
    public static List<String> deserializeStringList(@NotNull Map<String, ?> map, @NotNull String name) {
        List<String> result = new ArrayList<>();
        if (map.get(name) instanceof Collection<?> values) {
            values.forEach(v -> result.add(String.valueOf(v)));
        }
        return result;
    }
}

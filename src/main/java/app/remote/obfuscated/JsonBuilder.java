package app.remote.obfuscated;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields of one structured log entry; LogUtil.i logs its toString, the fields as a JSON object
 * in the order they were put.
 */
public final class JsonBuilder {
    public final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}

package unnamed;

import android.os.Bundle;

import java.util.HashMap;

/** A message's data keys and values: the bundle's strings, less the push service's own keys. */
public final class DataMap extends HashMap<String, String> {
    public DataMap(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                put(key, (String) value);
            }
        }
    }
}

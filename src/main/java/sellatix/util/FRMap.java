package sellatix.util;

import java.util.HashMap;

/**
 * A forward/reverse map: each value is also a key that gives back its own key.
 */
public class FRMap extends HashMap {
    public Object put(Object key, Object value) {
        Object old = super.put(key, value);
        if (old != null) {
            super.remove(old);
        }
        super.put(value, key);
        return old;
    }

    public Object remove(Object key) {
        Object value = super.remove(key);
        if (value != null) {
            super.remove(value);
        }
        return value;
    }
}

/*
 * Walks an object recursively through map values, collections and arrays, collecting numbers and
 * short texts as index strings in the order they are met.
 */
package golog.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 从对象中提取可读的短文本作为索引。
 */
public class ReadableIndexer {

    /**
     * @param o 对象，遍历其中的Map值、集合及数组。
     * @return 其中数字及1至50个字符的文本，去重。
     */
    public static List<String> shortens(Object o) {
        // LinkedHashSet removes duplicates but keeps first-seen order, e.g. a list of 5, "a", 5
        // gives ["5", "a"].
        Set<String> ret = new LinkedHashSet<>();
        collect(o, ret);
        return new ArrayList<>(ret);
    }

    private static void collect(Object o, Set<String> ret) {
        if (o instanceof Number) {
            ret.add(o.toString());
        } else if (o instanceof CharSequence) {
            String s = o.toString();
            // Empty texts and texts over 50 characters are skipped. Map keys and objects of other
            // types are never indexed.
            if (!s.isEmpty() && s.length() <= 50) {
                ret.add(s);
            }
        } else if (o instanceof Map) {
            ((Map<?, ?>) o).values().forEach(v -> collect(v, ret));
        } else if (o instanceof Collection) {
            ((Collection<?>) o).forEach(v -> collect(v, ret));
        } else if (o != null && o.getClass().isArray()) {
            // Array.get also handles primitive arrays, boxing each element so that their numbers
            // are kept.
            for (int i = 0; i < Array.getLength(o); i++) {
                collect(Array.get(o, i), ret);
            }
        }
    }
}

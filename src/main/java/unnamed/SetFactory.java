package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetFactory {
    @SafeVarargs
    public static <T> Set<T> of(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}

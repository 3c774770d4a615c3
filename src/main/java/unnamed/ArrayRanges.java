package unnamed;

import java.util.Arrays;

public final class ArrayRanges {
    public static byte[] copyOfRange(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}

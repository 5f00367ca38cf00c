// Stand-in for the maker's tools library: a pair made through a factory method.
package tools.functors.pairs;

import org.jetbrains.annotations.NotNull;

public class PairSimple<A, B> extends Pair<A, B> {
    private PairSimple(A first, B second) {
        super(first, second);
    }

    @NotNull
    public static <A, B> PairSimple<A, B> valueOf(A first, B second) {
        return new PairSimple<>(first, second);
    }
}

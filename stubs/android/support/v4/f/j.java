// Stand-in for the support library's Pair under the shrunk name that Dashboard_000 uses; the
// real android.support.v4.util.Pair does the work.
package android.support.v4.f;

import android.support.v4.util.Pair;

public class j<F, S> extends Pair<F, S> {
    private j(F first, S second) {
        super(first, second);
    }

    public static <A, B> j<A, B> a(A first, B second) {
        return new j<>(first, second);
    }
}

// Stand-in of the host (DataFixerUpper): combines several boxed values into one with a function of them all.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1> {
    /** Combines the boxed arguments, in order, into one box holding the function of their values. */
    <R> App<F, R> applyN(Function<List<Object>, R> function, List<? extends App<F, ?>> args);
}

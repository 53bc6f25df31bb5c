// Stand-in of the host (DataFixerUpper): the marker of a type constructor with one parameter.
package com.mojang.datafixers.kinds;

public interface K1 {
}

// Stand-in of the host (Mojang brigadier): a command text and a read position in it.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}

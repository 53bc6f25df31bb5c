// Stand-in of the host (Mojang brigadier): a text of a command message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

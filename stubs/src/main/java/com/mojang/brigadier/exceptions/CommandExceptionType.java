// Stand-in of the host (Mojang brigadier): a kind of command syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

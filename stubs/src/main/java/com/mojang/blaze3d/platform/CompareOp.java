// Stand-in of the host (Minecraft): depth comparison functions.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    ALWAYS_PASS,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN_OR_EQUAL,
    GREATER_THAN,
    NEVER_PASS;

    /** Whether a fragment at the given depth passes against the stored depth. */
    public boolean test(float fragment, float stored) {
        return switch (this) {
            case ALWAYS_PASS -> true;
            case LESS_THAN -> fragment < stored;
            case LESS_THAN_OR_EQUAL -> fragment <= stored;
            case EQUAL -> fragment == stored;
            case NOT_EQUAL -> fragment != stored;
            case GREATER_THAN_OR_EQUAL -> fragment >= stored;
            case GREATER_THAN -> fragment > stored;
            case NEVER_PASS -> false;
        };
    }
}

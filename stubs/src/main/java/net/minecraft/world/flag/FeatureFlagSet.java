// Stand-in of the host (Minecraft): a set of experimental feature flags. The stand-in has no experiments, so its sets are all empty.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);
    private final long mask;

    private FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return mask == 0L;
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return (mask & ~other.mask) == 0L;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && mask == other.mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }
}

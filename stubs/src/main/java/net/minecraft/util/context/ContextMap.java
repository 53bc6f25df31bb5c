// Stand-in of the host (Minecraft): a map of typed context values (the project only names its builder).
package net.minecraft.util.context;

public class ContextMap {
    public static class Builder {
    }
}

// Stand-in of the host (Minecraft): a character typed, as a Unicode code point, with the modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}

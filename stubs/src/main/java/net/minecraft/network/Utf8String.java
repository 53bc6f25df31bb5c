// Stand-in of the host (Minecraft): a string written as its UTF-8 byte count (a VarInt) and the bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class Utf8String {
    public static String read(ByteBuf input, int maxLength) {
        int maxEncodedLength = maxLength * 3;
        int length = VarInt.read(input);
        // Failures throw IllegalStateException here and IllegalArgumentException in write, where
        // Minecraft's Utf8String throws Netty's DecoderException and EncoderException.
        if (length > maxEncodedLength) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxEncodedLength + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > input.readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + input.readableBytes());
        }
        String result = input.toString(input.readerIndex(), length, StandardCharsets.UTF_8);
        input.readerIndex(input.readerIndex() + length);
        if (result.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + result.length() + " > " + maxLength + ")");
        }
        return result;
    }

    public static void write(ByteBuf output, CharSequence value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        VarInt.write(output, bytes.length);
        output.writeBytes(bytes);
    }
}

// Stand-in of the host (Minecraft): reads and writes tags in the binary NBT format, gzipped in files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file);
             DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Opened with default options, without the SYNC option the host's writer uses.
        try (OutputStream out = Files.newOutputStream(file);
             DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    /**
     * Reads without the host's size quota or nesting-depth limit, so huge or deeply nested input
     * is not rejected here.
     */
    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (CompoundTag) readPayload(type, input);
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        writePayload(tag, output);
    }

    private static Tag readPayload(byte type, DataInput input) throws IOException {
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int length = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) {
                    Tag element = readPayload(elementType, input);
                    // A list of mixed types is written as compounds holding each element under "".
                    if (element instanceof CompoundTag wrapper && wrapper.size() == 1 && wrapper.contains("")) {
                        element = wrapper.get("");
                    }
                    list.add(element);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = input.readByte(); entryType != Tag.TAG_END; entryType = input.readByte()) {
                    String key = input.readUTF();
                    compound.put(key, readPayload(entryType, input));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    private static void writePayload(Tag tag, DataOutput output) throws IOException {
        switch (tag) {
            case EndTag end -> {
            }
            case ByteTag b -> output.writeByte(b.value());
            case ShortTag s -> output.writeShort(s.value());
            case IntTag i -> output.writeInt(i.value());
            case LongTag l -> output.writeLong(l.value());
            case FloatTag f -> output.writeFloat(f.value());
            case DoubleTag d -> output.writeDouble(d.value());
            case StringTag s -> output.writeUTF(s.value());
            case ListTag list -> {
                byte elementType = list.isEmpty() ? Tag.TAG_END : list.get(0).getId();
                boolean mixed = list.stream().anyMatch(element -> element.getId() != elementType);
                output.writeByte(mixed ? Tag.TAG_COMPOUND : elementType);
                output.writeInt(list.size());
                for (Tag element : list) {
                    if (mixed) {
                        CompoundTag wrapper = new CompoundTag();
                        wrapper.put("", element);
                        writePayload(wrapper, output);
                    } else {
                        writePayload(element, output);
                    }
                }
            }
            case CompoundTag compound -> {
                for (String key : compound.keySet()) {
                    Tag value = compound.get(key);
                    output.writeByte(value.getId());
                    output.writeUTF(key);
                    writePayload(value, output);
                }
                output.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }
}

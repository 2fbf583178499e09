// Stand-in for Minecraft's DimensionDataStorage, which is not served here: the SavedData of one level, read
// from and written to <name>.dat files in its data folder.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Files here use this class's own uncompressed layout, with every whole number written as an
 * eight-byte long, not the gzip-compressed NBT that Minecraft writes, so neither can read the
 * other's files.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> {
            Path file = dataFolder.resolve(n + ".dat");
            if (!Files.exists(file)) {
                return factory.constructor().get();
            }
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                return factory.deserializer().apply(((CompoundTag) read(in, in.readByte())).getCompound("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every changed SavedData to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag tag = new CompoundTag();
            tag.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(dataFolder);
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dataFolder.resolve(name + ".dat")))) {
                    write(out, tag);
                }
            } catch (IOException e) {
                // A failed write is thrown here, which stops the loop and leaves this entry dirty,
                // whereas Minecraft logs it and goes on.
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    private static void write(DataOutputStream out, Tag tag) throws IOException {
        out.writeByte(tag.getId());
        if (tag instanceof NumericTag n) {
            switch (n.id()) {
                case Tag.TAG_FLOAT -> out.writeFloat(n.value().floatValue());
                case Tag.TAG_DOUBLE -> out.writeDouble(n.value().doubleValue());
                default -> out.writeLong(n.value().longValue());
            }
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.value());
        } else if (tag instanceof ListTag l) {
            out.writeInt(l.size());
            for (Tag t : l) {
                write(out, t);
            }
        } else if (tag instanceof CompoundTag c) {
            out.writeInt(c.getAllKeys().size());
            for (String key : c.getAllKeys()) {
                out.writeUTF(key);
                write(out, c.get(key));
            }
        }
    }

    private static Tag read(DataInputStream in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(read(in, in.readByte()));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) {
                    String key = in.readUTF();
                    c.put(key, read(in, in.readByte()));
                }
                return c;
            }
            case Tag.TAG_FLOAT:
                return new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE:
                return new NumericTag(id, in.readDouble());
            default:
                long v = in.readLong();
                return new NumericTag(id, id == Tag.TAG_BYTE ? (Number) (byte) v : id == Tag.TAG_SHORT ? (Number) (short) v
                        : id == Tag.TAG_INT ? (Number) (int) v : (Number) v);
        }
    }
}

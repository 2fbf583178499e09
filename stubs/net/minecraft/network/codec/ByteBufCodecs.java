// Stand-in for Minecraft's ByteBufCodecs, which is not served here: the codecs this mod uses.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, v) -> {
        long value = v;
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }, buf -> {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalArgumentException("VarLong too big");
            }
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    });
    /**
     * A VarInt is read through the VarLong decoder, so up to ten bytes are accepted and the result
     * is cut to its low 32 bits; Minecraft's reader rejects a VarInt longer than five bytes.
     */
    StreamCodec<ByteBuf, Integer> VAR_INT = VAR_LONG.map(Long::intValue, Integer::toUnsignedLong);

    static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > max) {
                throw new IllegalArgumentException("Byte array too long: " + bytes.length + " > " + max);
            }
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = VAR_INT.decode(buf);
            if (length < 0 || length > max || length > buf.readableBytes()) {
                throw new IllegalArgumentException("Bad byte array length: " + length);
            }
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return byteArray(max * 3).map(bytes -> {
            String s = new String(bytes, StandardCharsets.UTF_8);
            if (s.length() > max) {
                throw new IllegalArgumentException("String too long: " + s.length() + " > " + max);
            }
            return s;
        }, s -> {
            if (s.length() > max) {
                throw new IllegalArgumentException("String too long: " + s.length() + " > " + max);
            }
            return s.getBytes(StandardCharsets.UTF_8);
        });
    }
}

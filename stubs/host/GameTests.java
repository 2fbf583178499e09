// Stand-in for the game's test runner, which is not served here: the host's part in running the mod's game
// tests (--gametest). It finds the @GameTestHolder classes, runs their tests batch after batch, each in its
// own area of the overworld with its template placed, and ticks the server until every test is done.
package host;

import de.pelderix.groovy.Groovy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

final class GameTests {
    /** Test areas lie on a grid: this many blocks apart, this many to a row. */
    private static final int SPACING = 32;
    private static final int ROW = 8;

    /** One test: its name (Class.method), method, template, batch and timeout. */
    private record Test(String name, Method method, ResourceLocation template, String batch, int timeout) {
    }

    private GameTests() {
    }

    /** Runs every test; prints a line per failed test and the count; returns the failed tests' names. */
    static List<String> run(MinecraftServer server, PrintStream out) throws Exception {
        List<Test> tests = find();
        Map<String, List<Test>> batches = tests.stream()
                .collect(Collectors.groupingBy(Test::batch, LinkedHashMap::new, Collectors.toList()));
        ServerLevel level = server.overworld();
        List<String> failed = new ArrayList<>();
        int area = 0;
        for (List<Test> batch : batches.values()) {
            Map<Test, GameTestHelper> running = new LinkedHashMap<>();
            for (Test test : batch) {
                BlockPos origin = new BlockPos(SPACING * (area % ROW), 0, SPACING * (area++ / ROW));
                GameTestHelper helper = new GameTestHelper(level, origin, test.timeout);
                level.setChunkForced(origin.getX() >> 4, origin.getZ() >> 4, true); // the test's area stays loaded
                running.put(test, helper);
                try {
                    place(server, level, test.template, origin);
                } catch (IOException | RuntimeException e) {
                    helper.fail(e);
                }
            }
            for (boolean started = false; running.values().stream().anyMatch(h -> !h.isDone()); started = true) {
                server.tickServer();
                if (!started) {
                    running.forEach(GameTests::start);
                }
                running.values().stream().filter(h -> !h.isDone()).forEach(GameTestHelper::tick);
            }
            running.forEach((test, helper) -> {
                if (helper.getError() != null) {
                    failed.add(test.name);
                    Throwable e = helper.getError();
                    out.println("failed: " + test.name + ": "
                            + (e instanceof GameTestAssertException ? e.getMessage() : e.toString()));
                }
            });
        }
        out.println((tests.size() - failed.size()) + " passed, " + failed.size() + " failed");
        return failed;
    }

    /** Runs the test's method, which sets up its checks; what it throws fails the test. */
    private static void start(Test test, GameTestHelper helper) {
        try {
            if (!helper.isDone()) {
                test.method.invoke(null, helper);
            }
        } catch (InvocationTargetException e) {
            helper.fail(e.getCause());
        } catch (ReflectiveOperationException e) {
            helper.fail(e);
        }
    }

    /** The @GameTest methods of the mod's @GameTestHolder classes, found in the class files. */
    private static List<Test> find() throws Exception {
        List<Test> tests = new ArrayList<>();
        Path classes = Path.of(Groovy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (Class<?> type : GameHost.annotated(classes, GameTestHolder.class)) {
            String namespace = type.getAnnotation(GameTestHolder.class).value();
            List<Method> methods = new ArrayList<>(List.of(type.getDeclaredMethods()));
            methods.sort(Comparator.comparing(Method::getName));
            for (Method method : methods) {
                GameTest at = method.getAnnotation(GameTest.class);
                if (at == null || !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                        ? method.getAnnotation(PrefixGameTestTemplate.class) : type.getAnnotation(PrefixGameTestTemplate.class);
                String template = at.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : at.template();
                if (prefix == null || prefix.value()) {
                    template = type.getSimpleName().toLowerCase(Locale.ROOT) + "." + template;
                }
                tests.add(new Test(type.getSimpleName() + "." + method.getName(), method,
                        ResourceLocation.fromNamespaceAndPath(namespace, template), at.batch(), at.timeoutTicks()));
            }
        }
        return tests;
    }

    /** Places a structure template (data/NS/structure/PATH.nbt): its box cleared, then its palette's blocks. */
    private static void place(MinecraftServer server, ServerLevel level, ResourceLocation id, BlockPos origin)
            throws IOException {
        List<Resource> stack = server.getResourceManager().getResourceStack(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
        if (stack.isEmpty()) {
            throw new IllegalStateException("Missing test template " + id);
        }
        CompoundTag template;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(stack.getLast().open()))) {
            byte type = in.readByte();
            in.readUTF();
            template = (CompoundTag) read(in, type);
        }
        BlockPos size = pos(template.getList("size", Tag.TAG_INT));
        for (int i = 0; i < size.getX() * size.getY() * size.getZ(); i++) {
            level.setBlock(origin.offset(i % size.getX(), i / size.getX() % size.getY(), i / size.getX() / size.getY()),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        ListTag palette = template.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = template.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            String name = palette.getCompound(block.getInt("state")).getString("Name");
            BlockPos at = pos(block.getList("pos", Tag.TAG_INT));
            // Each block gets its default state, and the palette's Properties, the blocks' nbt and
            // the template's entities are dropped, unlike the game's structure placement, which
            // restores all three.
            level.setBlock(origin.offset(at.getX(), at.getY(), at.getZ()),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name)).defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static BlockPos pos(ListTag xyz) {
        return new BlockPos(((NumericTag) xyz.get(0)).value().intValue(), ((NumericTag) xyz.get(1)).value().intValue(),
                ((NumericTag) xyz.get(2)).value().intValue());
    }

    /** One tag of the game's binary NBT. */
    private static Tag read(DataInputStream in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE:
                return new NumericTag(id, in.readByte());
            case Tag.TAG_SHORT:
                return new NumericTag(id, in.readShort());
            case Tag.TAG_INT:
                return new NumericTag(id, in.readInt());
            case Tag.TAG_LONG:
                return new NumericTag(id, in.readLong());
            case Tag.TAG_FLOAT:
                return new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE:
                return new NumericTag(id, in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST:
                return list(in, in.readByte());
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte type; (type = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    tag.put(key, read(in, type));
                }
                return tag;
            }
            // Arrays come back as a ListTag of numeric tags, unlike the game's NBT reader, which
            // makes ByteArrayTag, IntArrayTag and LongArrayTag.
            default:
                // byte, int and long arrays (7, 11, 12), as lists
                return list(in, id == 7 ? Tag.TAG_BYTE : id == 11 ? Tag.TAG_INT : Tag.TAG_LONG);
        }
    }

    /** A list's length, then its elements, each a tag of the type. */
    private static ListTag list(DataInputStream in, byte type) throws IOException {
        ListTag list = new ListTag();
        for (int i = in.readInt(); i > 0; i--) {
            list.add(read(in, type));
        }
        return list;
    }
}

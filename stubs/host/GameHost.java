// Stand-in for the game's start, which is not served here: the host's part in starting the mod.
// The mod loads once per process, as in the game; each start opens a server on a world.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.client.GroovyClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.DataGenerator;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class GameHost {
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.DATA_COMPONENT_TYPE,
            Registries.SOUND_EVENT, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM,
            Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB,
            Registries.TRIGGER_TYPE, NeoForgeRegistries.Keys.CONDITION_CODECS,
            NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
    private static IEventBus modBus;
    private static ModContainer container;
    private static CommandDispatcher<CommandSourceStack> clientCommands;

    public final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> commands;
    private final CommandSourceStack source;
    private final List<String> printed = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        GameHost host = start(args);
        if (host == null) {
            return;
        }
        if (List.of(args).contains("--gametest")) {
            List<String> failed = GameTests.run(host.server, System.out);
            host.stop();
            System.exit(failed.isEmpty() ? 0 : 1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                host.run(line).forEach(System.out::println);
            }
        }
        host.stop();
    }

    /** Loads the mod (once), then starts a server on --world, or with --data runs the data providers instead. */
    public static GameHost start(String... args) throws Exception {
        List<String> list = List.of(args);
        Path world = Path.of(option(list, "--world", "run/world")).toAbsolutePath();
        boolean client = list.contains("--client");
        if (modBus == null) {
            loadMod(world.getParent());
        }
        if (client && clientCommands == null) {
            loadClient();
        }
        String data = option(list, "--data", null);
        if (data != null) {
            DataGenerator generator = new DataGenerator(Path.of(data).toAbsolutePath());
            modBus.post(new GatherDataEvent(generator, new ExistingFileHelper(),
                    CompletableFuture.completedFuture(registryAccess(new ClasspathResourceManager("data"))), true, true));
            generator.run();
            return null;
        }
        return new GameHost(world, client, list.contains("--gametest"));
    }

    private GameHost(Path world, boolean client, boolean gametest) {
        ResourceManager resources = new ClasspathResourceManager("data", world.resolve("datapacks"));
        server = gametest ? new GameTestServer(world, registryAccess(resources), resources)
                : new MinecraftServer(world, registryAccess(resources), resources);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD));
        // Server configs are read from the shared config folder here, while NeoForge reads them
        // per world, from that world's serverconfig folder.
        container.getConfigs().stream().filter(c -> c.getType() == ModConfig.Type.SERVER).forEach(GameHost::loadConfig);
        server.getRecipeManager().onResourceManagerReload(resources);
        server.reloadableRegistries().reload(resources);
        server.getAdvancements().onResourceManagerReload(resources);
        NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners()
                .forEach(l -> l.onResourceManagerReload(resources));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // Only ServerStartedEvent is posted here, while the game posts ServerAboutToStartEvent and
        // ServerStartingEvent before it.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        commands = client ? clientCommands : server.getCommands().getDispatcher();
        source = new CommandSourceStack(m -> printed.add(m.getString()), Vec3.ZERO, server.overworld(), 4, "Server",
                server, false);
    }

    /** Runs one console line; returns what it printed: the messages sent, then the result. */
    public List<String> run(String line) {
        printed.clear();
        try {
            printed.add("Result: " + commands.execute(line.startsWith("/") ? line.substring(1) : line, source));
        } catch (CommandSyntaxException e) {
            printed.add(e.getMessage());
        }
        return List.copyOf(printed);
    }

    /** Stops the server as the game does: the stopping event, then the levels' saved data is written. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        // No chunks or players are saved and no ServerStoppedEvent follows, unlike the game's own
        // shutdown.
        server.getAllLevels().forEach(level -> level.getDataStorage().save());
    }

    private static void loadMod(Path runDir) throws Exception {
        FMLPaths.loadAbsolutePaths(runDir);
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        Path root = Path.of(GameHost.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI())
                .getParent().getParent();
        container = new ModContainer(Groovy.MOD_ID, modInfo(root));
        ModList.get().add(container);
        subscribe(Path.of(Groovy.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        new Groovy(modBus, container);
        modBus.post(new DataPackRegistryEvent.NewRegistry());
        Class.forName(Items.class.getName()); // the game's own items (and their blocks) are registered first
        REGISTRIES.forEach(key -> modBus.post(new RegisterEvent(key)));
        // Client configs load here even without --client, and loadClient reads them a second time;
        // a dedicated NeoForge server never loads them.
        container.getConfigs().stream().filter(c -> c.getType() != ModConfig.Type.SERVER).forEach(GameHost::loadConfig);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
    }

    private static void loadClient() {
        new GroovyClient(modBus, container);
        container.getConfigs().stream().filter(c -> c.getType() == ModConfig.Type.CLIENT).forEach(GameHost::loadConfig);
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new FMLClientSetupEvent());
        clientCommands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    private static IModInfo modInfo(Path root) {
        Config toml = TomlFormat.instance().createParser().parse(root.resolve("META-INF/neoforge.mods.toml"),
                FileNotFoundAction.THROW_ERROR);
        ArtifactVersion version = new DefaultArtifactVersion(toml.<List<Config>>get("mods").getFirst().get("version"));
        IModFileInfo file = () -> parts -> root.resolve(String.join("/", parts));
        return new IModInfo() {
            @Override
            public ArtifactVersion getVersion() {
                return version;
            }

            @Override
            public IModFileInfo getOwningFile() {
                return file;
            }
        };
    }

    /** Registers the mod's @EventBusSubscriber classes, found as the loader finds them: in the class files. */
    private static void subscribe(Path classes) throws IOException, ClassNotFoundException {
        for (Class<?> type : annotated(classes, EventBusSubscriber.class)) {
            // The annotation's side and modid settings are ignored, so client-only subscribers
            // register on a server too; NeoForge registers a subscriber only on its side and for
            // its mod.
            EventBusSubscriber at = type.getAnnotation(EventBusSubscriber.class);
            (at.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    /** The mod's classes whose class files name the annotation, sorted by name. */
    static List<Class<?>> annotated(Path classes, Class<?> annotation) throws IOException, ClassNotFoundException {
        String marker = "L" + annotation.getName().replace('.', '/') + ";";
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(classes.resolve(Groovy.class.getPackageName().replace('.', '/')))) {
            for (Path file : walk.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                // Any class whose file contains the annotation's type descriptor matches, even one
                // that only refers to it; NeoForge reads the annotations from its scan of the mod
                // file instead.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(marker)) {
                    String name = classes.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    found.add(Class.forName(name.substring(0, name.length() - ".class".length())));
                }
            }
        }
        return found;
    }

    private static void loadConfig(ModConfig config) {
        config.getSpec().acceptConfig(TomlFormat.instance().createParser()
                .parse(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()), FileNotFoundAction.READ_NOTHING));
    }

    /** The game's registries and, read from data/, the data-pack registries the mod asked for. */
    private static RegistryAccess.Frozen registryAccess(ResourceManager resources) {
        Registry<Registry<?>> all = new Registry<>(BuiltInRegistries.REGISTRY.key(), null);
        BuiltInRegistries.REGISTRY.entrySet().forEach(e -> Registry.register(all, e.getKey().location(), e.getValue()));
        DataPackRegistriesHooks.getDataPackRegistries().forEach(r -> Registry.register(all, r.key().location(), load(r, resources)));
        return RegistryAccess.fromRegistryOfRegistries(all);
    }

    private static <T> Registry<T> load(DataPackRegistryEvent.DataPackRegistry<T> type, ResourceManager resources) {
        Registry<T> registry = new Registry<>(type.key(), null);
        String dir = type.key().location().getNamespace() + "/" + type.key().location().getPath();
        SimpleJsonResourceReloadListener.scan(resources, dir, new Gson(), true).forEach((id, json) -> type.codec()
                .parse(JsonOps.INSTANCE, json).resultOrPartial(error -> System.err.println(id + ": " + error))
                .ifPresent(value -> Registry.register(registry, id, value)));
        return registry;
    }

    private static String option(List<String> args, String name, String fallback) {
        int i = args.indexOf(name);
        return i < 0 ? fallback : args.get(i + 1);
    }
}

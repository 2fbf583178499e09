// Stand-in for Minecraft's MinecraftServer, which is not served here: the host builds it on a world folder and
// hands it the levels; it keeps them, the players, the commands and the tick count.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource, Executor {
    private final Path worldPath;
    private final RegistryAccess.Frozen registryAccess;
    private final ResourceManager resourceManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private int tickCount;

    public MinecraftServer(Path worldPath, RegistryAccess.Frozen registryAccess, ResourceManager resourceManager) {
        this.worldPath = worldPath;
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick, in the game's order: the levels, then the tick event. */
    public void tickServer() {
        tickCount++;
        levels.values().forEach(level -> level.tick(() -> true));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** The host runs on one thread, so a task runs at once. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }

    public CommandSourceStack createCommandSourceStack() {
        // The source sits at 0, 0, 0; the game's server places its source at the overworld spawn.
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), 4, "Server", this, false);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Printed to standard output; the game's server writes it to its log instead.
        System.out.println(message.getString());
    }
}

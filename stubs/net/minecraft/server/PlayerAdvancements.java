// Stand-in for Minecraft's PlayerAdvancements, which is not served here: one player's progress per
// advancement; completing one is announced to the server as the game does.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.value().requirements()));
    }

    /** Grants the criterion; when that completes the advancement, its chat line goes to the players and the console. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress progress = getOrStartProgress(advancement);
        boolean wasDone = progress.isDone();
        if (!progress.grantProgress(criterion)) {
            return false;
        }
        // No rewards are granted and the announceAdvancements game rule is not checked here, while
        // the game does both.
        if (!wasDone && progress.isDone()) {
            advancement.value().display().filter(d -> d.shouldAnnounceChat()).ifPresent(d -> player.getServer()
                    .getPlayerList().broadcastSystemMessage(d.type().announce(player.getName(),
                            Component.literal("[").append(d.getTitle()).append("]")), false));
        }
        return true;
    }
}

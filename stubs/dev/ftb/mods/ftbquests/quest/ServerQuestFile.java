// Stand-in for FTB Quests' ServerQuestFile, which is not served here: without FTB Quests no chapters load.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.translation.TranslationManager;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;

public class ServerQuestFile {
    public static ServerQuestFile INSTANCE;

    private final TranslationManager translationManager = new TranslationManager();

    public ServerQuestFile(MinecraftServer server) {
    }

    /**
     * Reads nothing here, while FTB Quests loads the quest data stored under folder.
     */
    public void readDataFull(Path folder, HolderLookup.Provider registries) {
    }

    public List<Chapter> getAllChapters() {
        return List.of();
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public void updateLootCrates() {
    }
}

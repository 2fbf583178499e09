// Stand-in for FTB Quests' Chapter, which is not served here: the members this mod calls.
package dev.ftb.mods.ftbquests.quest;

import java.util.List;

public class Chapter extends QuestObjectBase {
    public List<Quest> getQuests() {
        // Always empty here, while FTB Quests returns the quests in the chapter.
        return List.of();
    }
}

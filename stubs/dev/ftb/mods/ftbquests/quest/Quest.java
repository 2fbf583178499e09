// Stand-in for FTB Quests' Quest, which is not served here: the members this mod calls.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;
import java.util.List;
import java.util.stream.Stream;

public class Quest extends QuestObjectBase {
    /**
     * These three always come back empty here, while FTB Quests gives the quest's own.
     */
    public List<Task> getTasks() {
        return List.of();
    }

    public List<Reward> getRewards() {
        return List.of();
    }

    public Stream<QuestObjectBase> streamDependencies() {
        return Stream.empty();
    }
}

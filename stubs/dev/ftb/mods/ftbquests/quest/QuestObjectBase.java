// Stand-in for FTB Quests' QuestObjectBase, which is not served here: what chapters and quests share.
package dev.ftb.mods.ftbquests.quest;

public abstract class QuestObjectBase {
    public String getCodeString() {
        // Always empty here, while FTB Quests returns the object's id as text.
        return "";
    }
}

// Stand-in for FTB Quests' StatTask, which is not served here: a task type the mod tells apart.
package dev.ftb.mods.ftbquests.quest.task;

public class StatTask extends Task {
}

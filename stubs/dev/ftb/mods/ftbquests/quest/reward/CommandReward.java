// Stand-in for FTB Quests' CommandReward, which is not served here: a reward type the mod tells apart.
package dev.ftb.mods.ftbquests.quest.reward;

public class CommandReward extends Reward {
}

// Stand-in for FTB Quests' CustomReward, which is not served here: a reward type the mod tells apart.
package dev.ftb.mods.ftbquests.quest.reward;

public class CustomReward extends Reward {
}

// Stand-in for FTB Quests' TranslationKey, which is not served here: the constant this mod uses.
package dev.ftb.mods.ftbquests.quest.translation;

public enum TranslationKey {
    TITLE
}

// Stand-in for FTB Quests' TranslationManager, which is not served here: without FTB Quests nothing is translated.
package dev.ftb.mods.ftbquests.quest.translation;

import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import java.util.Optional;

public class TranslationManager {
    public Optional<String> getStringTranslation(QuestObjectBase object, String locale, TranslationKey key) {
        return Optional.empty();
    }
}

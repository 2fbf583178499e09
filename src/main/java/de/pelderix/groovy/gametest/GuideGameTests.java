package de.pelderix.groovy.gametest;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.datagen.guide.Guide;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** In the guidebook: every Groovy block and item has an entry, and the pages follow the rules. */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class GuideGameTests {

  private GuideGameTests() {}

  @GameTest(template = GameTestSupport.EMPTY)
  public static void everyBlockAndItemHasAGuideEntry(GameTestHelper h) {
    Guide book = Guide.get();

    h.assertTrue(book.uncovered().isEmpty(), "no guidebook entry for " + book.uncovered());
    h.assertTrue(book.problems().isEmpty(), "guidebook pages break the rules: " + book.problems());

    // The book and its recipe are generated data; the recipe only loads with Patchouli.
    final String ns = "groovy";
    // The leading slash makes the path absolute on the classpath, which is where generated data
    // lands.
    h.assertTrue(Groovy.class.getResource("/data/" + ns + "/patchouli_books/guide/book.json") != null,
        "the book.json is generated (run ./gradlew runData)");
    h.assertTrue(Groovy.class.getResource("/data/" + ns + "/recipe/guide.json") != null,
        "the book's recipe is generated");
    // The recipe must be absent unless Patchouli is loaded.
    h.assertTrue(h.getLevel().getRecipeManager().byKey(Guide.BOOK).isEmpty()
            || ModList.get().isLoaded("patchouli"),
        "the book's recipe loads only with Patchouli");

    // Every crafting page shows a recipe that loads; every other page has text.
    for (Guide.Entry e : book.entries()) {
      for (Guide.Page p : e.pages()) {
        // Crafting pages are checked by their recipe and all other pages by their text, so each
        // page passes exactly one of the two checks.
        if (p.type().equals("crafting"))
          h.assertTrue(h.getLevel().getRecipeManager().byKey(ResourceLocation.parse(p.ref())).isPresent(),
              e.path() + " shows a recipe that doesn't load: " + p.ref());
        if (!p.type().equals("crafting"))
          h.assertTrue(p.text() != null && !p.text().isBlank(), e.path() + " has an empty page");
      }
    }
    h.succeed();
  }

  /**
   * The page rules catch real mistakes, tested on a page made to break them — and a translation that
   * lacks the book's keys is found too.
   */
  @GameTest(template = GameTestSupport.EMPTY)
  public static void thePageRulesCatchMistakes(GameTestHelper h) {
    // Each part of the page breaks one rule: 300 characters exceed the 280 limit, "50%" has a
    // percent sign, the link targets an entry that does not exist, and the 27-character title
    // exceeds 23.
    Guide.Page bad = new Guide.Page("text",
        "x".repeat(300) + " 50% off, see $(l:basics/nowhere)here$()", "A title far too long to fit", null,
        java.util.List.of());
    // The links are checked against the real book's paths, so basics/nowhere counts as missing.
    java.util.List<String> probe = Guide.pageProblems("probe", bad, Guide.get().paths());
    h.assertTrue(probe.stream().anyMatch(p -> p.contains("characters")), "a page over 280 characters: " + probe);
    h.assertTrue(probe.stream().anyMatch(p -> p.contains("percent")), "a percent sign: " + probe);
    h.assertTrue(probe.stream().anyMatch(p -> p.contains("missing entry")), "a broken link: " + probe);
    h.assertTrue(probe.stream().anyMatch(p -> p.contains("title runs over")),
        "a title over 23 characters: " + probe);

    // A language with only the book's name is reported for the keys it lacks, not for the name.
    java.util.Map<String, java.util.List<String>> missing = Guide.get().missingTranslations(
        java.util.Map.of("de_de", java.util.Set.of(Guide.key("name"))));
    // The name key is present for de_de, so it must not be listed, while the book's other keys
    // must be.
    h.assertTrue(missing.containsKey("de_de") && !missing.get("de_de").contains(Guide.key("name")),
        "a translation without the book's keys: " + missing);
    h.succeed();
  }
}

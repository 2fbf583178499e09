package de.pelderix.groovy.gametest;

import com.google.gson.JsonObject;

import de.pelderix.groovy.compat.GroovyInfo;
import de.pelderix.groovy.config.CommonConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The pages Groovy shows in JEI and Jade. */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class InfoGameTests {

  private InfoGameTests() {}

  /** Every item has exactly one JEI info page, and every key on a page has English text. */
  @GameTest(template = GameTestSupport.EMPTY)
  public static void everyItemHasAnInfoPage(GameTestHelper h) {
    JsonObject lang = LangGameTests.english(h);

    java.util.Set<net.minecraft.world.item.Item> covered = new java.util.HashSet<>();
    java.util.List<String> twice = new java.util.ArrayList<>();
    java.util.List<String> keys = new java.util.ArrayList<>();
    for (GroovyInfo.Page page : GroovyInfo.allPages()) {
      for (var item : page.items()) {
        // Set.add returns false for an item already seen, so an item on two pages is recorded once
        // for each extra page.
        if (!covered.add(item)) {
          twice.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString());
        }
      }
      // Keys without English text are collected from every page, so all of them are reported
      // together.
      page.keys().stream().filter(k -> !lang.has(k)).forEach(keys::add);
    }

    // Every registered item of the mod must appear on some page.
    java.util.List<String> missing = de.pelderix.groovy.registry.ModRegistry.ITEMS.getEntries().stream()
        .filter(i -> !covered.contains(i.get()))
        .map(i -> i.getId().toString())
        .toList();

    h.assertTrue(missing.isEmpty(), "no JEI info page: " + missing);
    h.assertTrue(twice.isEmpty(), "more than one page: " + twice);
    h.assertTrue(keys.isEmpty(), "info keys without English: " + keys);
    h.succeed();
  }

  /**
   * What the config switches off gets no JEI page and is hidden, while what is still on is not. The
   * switch is put back afterwards.
   */
  @GameTest(template = GameTestSupport.EMPTY)
  public static void switchedOffContentHasNoPage(GameTestHelper h) {
    boolean before = CommonConfig.RADIO.get();
    // The radio item is fetched before the switch flips, so the same item is looked up throughout.
    var radio = de.pelderix.groovy.broadcast.BroadcastRegistry.RADIO_ITEM.get();
    try {
      CommonConfig.RADIO.set(false);

      // With RADIO off, no page may list the radio item.
      h.assertTrue(GroovyInfo.pages().stream().noneMatch(p -> p.items().contains(radio)),
          "no page for a switched-off block");
      h.assertTrue(GroovyInfo.hidden().stream().anyMatch(s -> s.is(radio)), "JEI hides it");
      h.assertTrue(GroovyInfo.hidden().stream()
              .noneMatch(s -> s.is(de.pelderix.groovy.broadcast.BroadcastRegistry.STATION_ITEM.get())),
          "and nothing that is still on");

      // With RADIO back on, the hidden list must be empty.
      CommonConfig.RADIO.set(true);
      h.assertTrue(GroovyInfo.hidden().isEmpty(), "nothing hidden when everything is on");
    } finally {
      // The finally block restores the original value even when an assertion throws.
      CommonConfig.RADIO.set(before);
    }
    h.succeed();
  }

  /** Jade asks the server about our blocks only: a chest gets nothing, and no data gives no lines. */
  @GameTest(template = GameTestSupport.EMPTY)
  public static void jadeAsksNothingOfOtherBlocks(GameTestHelper h) {
    var rel = new BlockPos(1, 1, 1);
    var pos = h.absolutePos(rel);
    // A chest is a vanilla block, so neither the ask check nor the server data applies to it.
    h.setBlock(rel, net.minecraft.world.level.block.Blocks.CHEST);
    var state = h.getLevel().getBlockState(pos);

    h.assertFalse(GroovyInfo.asksServer(state), "Jade doesn't ask the server about a chest");
    h.assertTrue(GroovyInfo.serverData(h.getLevel(), pos, state, h.getLevel().getBlockEntity(pos)).isEmpty(),
        "and gets nothing for it");
    h.assertTrue(GroovyInfo.lines(new CompoundTag()).isEmpty(), "no data, no lines");
    h.succeed();
  }
}

package de.pelderix.groovy.song;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.pelderix.groovy.config.ServerConfig;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds a random demo tape to loot tables when the server config allows it.
 */
public final class DemoTapeLootModifier extends LootModifier {

    public DemoTapeLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    /**
     * Only the loot conditions are encoded; the modifier has no fields of its own.
     */
    public static final MapCodec<DemoTapeLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(i -> codecStart(i).apply(i, DemoTapeLootModifier::new));

    /** Whether demo tapes currently enter loot tables; the config value, or its default before the spec loads. */
    public static boolean enabled() {
        return ServerConfig.SPEC.isLoaded()
                ? ServerConfig.DEMO_TAPES_IN_LOOT.get()
                : ServerConfig.DEMO_TAPES_IN_LOOT.getDefault();
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // The config is read on every roll, so switching the option takes effect without reloading
        // the loot modifiers.
        if (!enabled()) return loot;
        // Adds nothing when no demo song is loaded or the library refuses the song; otherwise the
        // loot gains one tape.
        DemoTapes.randomTape(context.getLevel().getServer(), context.getRandom()).ifPresent(loot::add);
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}

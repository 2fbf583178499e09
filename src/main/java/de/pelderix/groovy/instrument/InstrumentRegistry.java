package de.pelderix.groovy.instrument;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.synth.InstrumentTable;
import de.pelderix.groovy.logic.synth.Presets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

/**
 * The {@code groovy:instrument} data-pack registry: pitched instruments and drum kits as data,
 * read with {@link InstrumentCodec}, with the built-in presets in {@link #BUILT_INS}.
 */
public final class InstrumentRegistry {
	private InstrumentRegistry() {
	}

	public static final ResourceKey<Registry<InstrumentDefinition>> KEY =
			ResourceKey.createRegistryKey(Groovy.id("instrument"));

	/** The built-in presets as definitions, by id in the {@code groovy} namespace. */
	public static final Map<String, InstrumentDefinition> BUILT_INS = builtIns();

	private static Map<String, InstrumentDefinition> builtIns() {
		Map<String, InstrumentDefinition> m = new LinkedHashMap<>();
		// LinkedHashMap keeps the presets in this order for bootstrap. The map is then made
		// unmodifiable.
		m.put("groovy:keys", InstrumentDefinition.pitch(Presets.KEYS));
		m.put("groovy:bass", InstrumentDefinition.pitch(Presets.BASS));
		m.put("groovy:lead", InstrumentDefinition.pitch(Presets.LEAD));
		m.put("groovy:pad", InstrumentDefinition.pitch(Presets.PAD));
		m.put("groovy:pluck", InstrumentDefinition.pitch(Presets.PLUCK));
		m.put("groovy:bell", InstrumentDefinition.pitch(Presets.BELL));
		m.put("groovy:kit", InstrumentDefinition.drum(Presets.KIT));
		return Collections.unmodifiableMap(m);
	}

	public static void init(IEventBus modBus) {
		// The third argument is the network codec. Passing the same codec means clients read
		// entries in the data-file form, leniency included.
		modBus.addListener(DataPackRegistryEvent.NewRegistry.class, e -> e.dataPackRegistry(
				KEY,
				InstrumentCodec.CODEC,
				InstrumentCodec.CODEC
		));
		NeoForge.EVENT_BUS.addListener(InstrumentRegistry::onServerStarted);
	}

	/** Registers every built-in preset under its id. */
	public static void bootstrap(BootstrapContext<InstrumentDefinition> context) {
		// ResourceLocation.parse throws on a malformed id, so every id here must be a valid
		// namespaced id.
		BUILT_INS.forEach((id, definition) -> context.register(
				ResourceKey.create(KEY, ResourceLocation.parse(id)), definition));
	}

	/**
	 * Builds an instrument table from the registry's entries in sorted id order. Entries with
	 * neither a sound nor a kit are left out; problems go to {@code warn}.
	 */
	public static InstrumentTable table(RegistryAccess access, Consumer<String> warn) {
		var b = InstrumentTable.builder(warn);
		// The entries are sorted by id, so the table does not depend on registry iteration order.
		// With no registry present, the table is empty.
		access.registry(KEY).ifPresent(registry -> registry.entrySet().stream()
				.sorted(Map.Entry.comparingByKey((x, y) -> x.location().compareTo(y.location())))
				.forEach(e -> {
					String id = e.getKey().location().toString();
					var d = e.getValue();
					// UNUSABLE entries match neither branch and are left out.
					if (d.instrument() != null) {
						b.instrument(id, d.instrument());
					} else if (d.kit() != null) {
						b.kit(id, d.kit());
					}
				}));
		return b.build();
	}

	private static void onServerStarted(ServerStartedEvent event) {
		// The table is built here only to log its counts. Problems the builder finds are logged as
		// warnings.
		InstrumentTable table = table(event.getServer().registryAccess(),
				problem -> Groovy.LOGGER.warn("Instrument data (groovy:instrument): {}", problem));
		Groovy.LOGGER.debug("groovy:instrument: {} instruments, {} kits",
				table.instrumentIds().size(), table.kitIds().size());
	}
}

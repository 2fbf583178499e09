/*
 * A block entity that stores the game tick when the mug was placed and answers whether it steams
 * by handing that tick, the current tick and a window to Steam. The window comes from the server
 * config. placed() records the tick, marks the entity dirty and, on the server, triggers a block
 * update. getUpdateTag and getUpdatePacket then carry placedAt to clients, so clients can evaluate
 * steaming themselves.
 */
package de.pelderix.groovy.comfort;

import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.comfort.Steam;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Remembers <em>when</em> the coffee was poured; {@link Steam} decides from that whether it still steams.
 *
 * <p>A mug that was never placed keeps {@code -1}.</p>
 */
public class CoffeeMugBlockEntity extends BlockEntity {
    public static final String PLACED_AT = "placed_at";

    /**
     * Starts as Steam.UNKNOWN and stays so until placed() or a load supplies a tick.
     */
    private long placedAt = Steam.UNKNOWN;

    public CoffeeMugBlockEntity(BlockPos pos, BlockState state) {
        super(ComfortRegistry.COFFEE_MUG_ENTITY.get(), pos, state);
    }

    /** Start the steam clock and sync it to clients. */
    public void placed(long gameTime) {
        this.placedAt = gameTime;
        setChanged();
        // Only the server sends the update; sendBlockUpdated leads to getUpdatePacket, which ships
        // getUpdateTag's data.
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public long placedAt() {
        return placedAt;
    }

    public boolean steaming(long gameTime) {
        return Steam.steaming(placedAt, gameTime, window());
    }

    public static long window() {
        // Uses the declared default while the server config spec is not loaded, otherwise the
        // configured seconds; Steam converts the seconds to ticks.
        return Steam.windowTicks(ServerConfig.SPEC.isLoaded()
                ? ServerConfig.MUG_STEAM_SECONDS.get()
                : ServerConfig.MUG_STEAM_SECONDS.getDefault());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong(PLACED_AT, placedAt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag, or one stored under another type, falls back to UNKNOWN instead of 0.
        placedAt = tag.contains(PLACED_AT, Tag.TAG_LONG) ? tag.getLong(PLACED_AT) : Steam.UNKNOWN;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Without placedAt in the update tag, clients would keep UNKNOWN for a mug placed while
        // they watched.
        tag.putLong(PLACED_AT, placedAt);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

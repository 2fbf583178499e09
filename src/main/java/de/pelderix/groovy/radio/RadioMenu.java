package de.pelderix.groovy.radio;

import de.pelderix.groovy.broadcast.BroadcastRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The radio's tuning menu, either for a placed radio block or for a held pocket radio.
 * It carries no slots.
 *
 * <p>The client menu is rebuilt from the open packet: one flag, then either the block
 * position or the hand.</p>
 */
public class RadioMenu extends AbstractContainerMenu {

    /** Null for the pocket radio. */
    @Nullable
    private final BlockPos pos;
    @Nullable
    private final RadioBlockEntity radio;
    /** The held pocket radio's hand (null = placed block). */
    @Nullable
    private final InteractionHand hand;

    /** Menu for a placed radio block; {@code radio} is null on the client. */
    public RadioMenu(int id, Inventory inventory, BlockPos pos, @Nullable RadioBlockEntity radio) {
        // A null hand marks this as a block menu.
        this(id, pos, radio, null);
    }

    /** Shared constructor; exactly one of pos and hand is non-null. */
    private RadioMenu(int id, @Nullable BlockPos pos, @Nullable RadioBlockEntity radio,
                      @Nullable InteractionHand hand) {
        super(BroadcastRegistry.RADIO_MENU.get(), id);
        this.pos = pos;
        this.radio = radio;
        this.hand = hand;
    }

    /** Menu for the held pocket radio (no block entity to reference). */
    public static RadioMenu pocket(int id, Inventory inventory, InteractionHand hand) {
        return new RadioMenu(id, null, null, hand);
    }

    /** Client-side factory: rebuild whatever the server announced with {@link #writeBlock}/{@link #writePocket}. */
    public static RadioMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The flag order must match writeBlock/writePocket: true is followed by the hand enum,
        // false by the block position.
        if (buf.readBoolean()) {
            return pocket(id, inventory, buf.readEnum(InteractionHand.class));
        }
        // The client has no block entity reference, so radio stays null and stillValid defers to
        // the server.
        return new RadioMenu(id, inventory, buf.readBlockPos(), null);
    }

    /** Encodes an "opened for this block entity" target onto the open packet. */
    public static void writeBlock(RegistryFriendlyByteBuf buf, BlockPos pos) {
        buf.writeBoolean(false);
        buf.writeBlockPos(pos);
    }

    /** Encodes an "opened for the held pocket radio" target onto the open packet. */
    public static void writePocket(RegistryFriendlyByteBuf buf, InteractionHand hand) {
        buf.writeBoolean(true);
        buf.writeEnum(hand);
    }

    public BlockPos pos() {
        // A pocket menu returns BlockPos.ZERO rather than null; check isPocket before using the
        // position.
        return this.pos == null ? BlockPos.ZERO : this.pos;
    }

    /** True when this menu controls the held pocket radio instead of a block. */
    public boolean isPocket() {
        return this.hand != null;
    }

    /** The pocket radio's hand (null for a placed block). */
    @Nullable
    public InteractionHand hand() {
        return this.hand;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no slots in this menu
    }

    @Override
    public boolean stillValid(Player player) {
        if (this.hand != null) {
            // A pocket menu stays open only while a pocket radio is still in that hand.
            return PocketRadioItem.is(player.getItemInHand(this.hand));
        }
        if (this.radio == null) {
            return true; // client mirror: the server decides when to close
        }
        // Closes when the radio is removed or replaced at its position, or when the player is out
        // of the 4.0-block interaction range.
        return !this.radio.isRemoved()
                && player.level().getBlockEntity(this.pos) == this.radio
                && player.canInteractWithBlock(this.pos, 4.0);
    }
}

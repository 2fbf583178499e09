package de.pelderix.groovy.song;

import net.minecraft.server.level.ServerPlayer;

/**
 * A destination that songs can be saved to.
 */
public interface SongSaveReceiver {
    /** Whether the player may save a song here. */
    boolean canSave(ServerPlayer sender);

    /**
     * Receives the tape contents of a song saved by the player.
     */
    void onSongSaved(ServerPlayer sender, TapeContents contents);
}

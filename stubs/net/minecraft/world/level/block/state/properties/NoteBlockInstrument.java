// Stand-in for Minecraft's NoteBlockInstrument, which is not served here: the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    HARP,
    GUITAR
}

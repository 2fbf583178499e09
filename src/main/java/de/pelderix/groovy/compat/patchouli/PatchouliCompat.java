package de.pelderix.groovy.compat.patchouli;

import de.pelderix.groovy.datagen.guide.Guide;

import vazkii.patchouli.api.PatchouliAPI;

/**
 * Patchouli access.
 */
public final class PatchouliCompat {
    private PatchouliCompat() {
    }

    /** Whether Patchouli has the guide book. */
    public static boolean bookLoaded() {
        // The book counts as loaded exactly when this stack is not empty.
        return !PatchouliAPI.get().getBookStack(Guide.BOOK).isEmpty();
    }
}

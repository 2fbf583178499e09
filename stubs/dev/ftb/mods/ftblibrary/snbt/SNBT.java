// Stand-in for FTB Library's SNBT, which is not served here: without FTB Library no file reads (null).
package dev.ftb.mods.ftblibrary.snbt;

import java.nio.file.Path;

public final class SNBT {
    private SNBT() {
    }

    public static SNBTCompoundTag read(Path path) {
        return null;
    }
}

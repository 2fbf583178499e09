// Stand-in for brigadier's ImmutableStringReader, which is not served here: the members this mod calls.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    boolean canRead();
}

package de.pelderix.groovy.client.synth;

import de.pelderix.groovy.logic.editor.EditorSession;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The last open editors, kept beyond screen closes and keyed by dimension and
 * position, so unsaved changes survive reopening the menu. Only the
 * {@link #KEEP} most recently used sessions are kept.
 */
final class EditorSessions {
  static final int KEEP = 8;

  private EditorSessions() {}

  /**
   * Access order is true, so get counts as a use. Adding a ninth key drops the least recently used
   * one.
   */
  private static final Map<String, EditorSession> SESSIONS = new LinkedHashMap<>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, EditorSession> eldest) {
      return size() > KEEP;
    }
  };

  static EditorSession get(ResourceKey<Level> dimension, BlockPos pos) {
    // The key is a string of the dimension and the position, so the same spot in two dimensions
    // keeps two sessions.
    return SESSIONS.computeIfAbsent(dimension.location() + "@" + pos.toShortString(), __ -> new EditorSession());
  }

  /** On logout: what the other server once stood behind this key must not survive. */
  static void clear() {
    SESSIONS.clear();
  }
}

package dev.teldetor.render;

/**
 * Implemented by text display entities so their rendered lines can be dropped and rebuilt.
 */
public interface TextDisplayLines {
  /** Drops the display's cached text lines so they are built again on the next render. */
  void teldetor$dropLines();
}

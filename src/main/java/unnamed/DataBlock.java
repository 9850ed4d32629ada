package unnamed;

/**
 * Element type of GameState.dataBlocks, a table that is declared but that no code fills or
 * reads; it has no members.
 */
public final class DataBlock {
}

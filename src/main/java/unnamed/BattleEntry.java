package unnamed;

/**
 * One entry of GameState.battleEntries, the list the battle-entry action (QueuedAction type 5)
 * opens by index: an unavailable entry is not opened, and an entered one is reopened without
 * preparing a fresh battle.
 */
public final class BattleEntry {
    public boolean available;
    public boolean entered;
}

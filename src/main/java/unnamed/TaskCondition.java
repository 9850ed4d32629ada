package unnamed;

/**
 * One condition of a task: its kind (2 = collect an item), the item or NPC it targets and how
 * many are required.
 */
public class TaskCondition {
    public byte kind;
    public int targetId;
    public int requiredCount;
}

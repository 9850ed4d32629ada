package unnamed;

/**
 * Keeps the second entry table of a map package (the stage data) in RMS, one record store per
 * stage named "stage" + id. The record is the variant byte followed by the table bytes, so a load
 * finds the data only when the variant the package asks for is the one stored.
 */
public final class StageCache {

    /**
     * Replaces what was stored for the stage.
     */
    public static final void saveStageData(short stageId, byte[] data, byte variant) {
        byte[] record = new byte[data.length + 1];
        record[0] = variant;
        System.arraycopy(data, 0, record, 1, data.length);
        GameState.saveRecord("stage" + stageId, record);
    }

    /**
     * Returns the stored table bytes, or null when nothing or another variant is stored.
     */
    public static final byte[] load(short stageId, byte variant) {
        byte[] record = GameState.loadRecord("stage" + stageId);
        if (record == null || record.length < 1 || record[0] != variant) {
            return null;
        }
        byte[] data = new byte[record.length - 1];
        System.arraycopy(record, 1, data, 0, data.length);
        return data;
    }

    /**
     * Returns the stored variant of the stage, or -1 when nothing is stored.
     */
    public static final int getVariant(short stageId) {
        byte[] record = GameState.loadRecord("stage" + stageId);
        if (record == null || record.length < 1) {
            return -1;
        }
        return record[0];
    }
}

/**
 * Tile sets 0 to 2. An entry is a tile type from scene block 0x8d + set; blocks 0x8b and 0x8c
 * map the type to its tile id and its attribute bits. loadTables(2) appends a level's own types.
 */
final class TileSet {
    static final int BLOCKED = 1;
    static final int TARGET = 2;
    static final int GEM = 4;

    private final GameScreen screen;
    byte[][] tileIds = new byte[3][218];
    byte[][] tileAttrs = new byte[3][218];
    // [set][218] is the number of entries
    short[][] counts = new short[3][219];

    TileSet(GameScreen screen) {
        this.screen = screen;
    }

    void load(int set) {
        int start = screen.sceneOffsets[0x8d + set];
        // A set runs up to the start of the next block, so set 2 reads up to block 0x90. count
        // must not exceed 218.
        int count = screen.sceneOffsets[0x8e + set] - start;
        for (int i = 0; i < count; i++) {
            int type = screen.sceneData[start + i];
            tileIds[set][i] = screen.sceneData[screen.sceneOffsets[0x8b] + type];
            tileAttrs[set][i] = screen.sceneData[screen.sceneOffsets[0x8c] + type];
        }
        // Stored in slot 218, past the last possible entry.
        counts[set][218] = (short) count;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The visible part of the level map: 8 columns of 30 px and rows of 20 px, drawn into frames[0]
 * and copied onto frames[1].
 */
final class MapView {
    private static final int[] TILE_COLORS = {0xc8b48c, 0x606060, 0x3cb44b, 0x2850a0, 0xb43cb4, 0x8b5a2b};

    private final GameScreen screen;
    GameController controller;
    byte viewX;
    byte viewY;
    byte viewRows;
    byte mapRows;
    byte mapColumns;
    // frames[0] holds a render that flushFrame has not copied yet
    private boolean rendered;
    private int renderedX = -1;
    private int renderedY = -1;

    MapView(GameScreen screen) {
        this.screen = screen;
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private int height() {
        int height = screen.scrollEnabled ? 320 : 290;
        // Rounded up: 290 points give 15 rows and 320 give 16.
        viewRows = (byte) ((height + 19) / 20);
        return height;
    }

    /** The screen y of row viewY, with the last-row correction of GameScreen's touch code. */
    int top() {
        int height = height();
        // On the last rows the map moves up to meet the bottom edge. For 290, 290 % 20 is 10, so
        // top goes from 15 to 5. For 320 the shift is 0.
        return (screen.scrollEnabled ? 0 : 15) - (viewY + viewRows == mapRows ? (20 - height % 20) % 20 : 0);
    }

    void update() {
        height();
        // Follows the cursor first, then the map bounds, which win. clamp applies min last, so a
        // map narrower than 8 columns gives viewX 0.
        viewX = (byte) clamp(viewX, controller.cursorX - 7, controller.cursorX);
        viewY = (byte) clamp(viewY, controller.cursorY - viewRows + 1, controller.cursorY);
        viewX = (byte) clamp(viewX, 0, mapColumns - 8);
        viewY = (byte) clamp(viewY, 0, mapRows - viewRows);
    }

    void render(boolean full) {
        if (!full && viewX == renderedX && viewY == renderedY) {
            return;
        }
        Graphics g = screen.frameGraphics[0];
        if (full) {
            g.setColor(0);
            g.fillRect(GameScreen.FRAME_OFFSET_X, GameScreen.FRAME_OFFSET_Y, 270, 340);
        }
        int top = top();
        // One extra row covers a partly shown bottom row.
        for (int row = viewY; row < Math.min(mapRows, viewY + viewRows + 1); row++) {
            for (int col = viewX; col < Math.min(mapColumns, viewX + 8); col++) {
                int x = (col - viewX) * 30;
                int y = (row - viewY) * 20 + top;
                int item = screen.mapBuffer[row][col] - 1;
                // An item cell takes its item colour over the tile colour.
                g.setColor(item >= 0 ? controller.itemColor(item)
                        : TILE_COLORS[controller.tileSet.tileIds[1][screen.tileMap[row][col]]]);
                g.fillRect(x, y, 30, 20);
                g.setColor(0x303030);
                g.drawRect(x, y, 29, 19);
            }
        }
        renderedX = viewX;
        renderedY = viewY;
        rendered = true;
    }

    void flushFrame() {
        if (rendered) {
            screen.frameGraphics[1].drawImage(screen.frames[0], GameScreen.FRAME_OFFSET_X, GameScreen.FRAME_OFFSET_Y, 0);
            rendered = false;
        }
    }
}

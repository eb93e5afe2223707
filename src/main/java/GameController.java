import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's rules and screens: menus (gameMode 0), the battle on the level map (gameMode 1) and
 * the gem event (gameMode 2). GameScreen runs the loop and the commands; this class draws into
 * frames[1] in screen points.
 */
final class GameController {
    private static final int[] ITEM_COLORS = {0xe6194b, 0xf58231, 0xffe119, 0x911eb4, 0x46f0f0};
    private static final int[] GEM_COLORS = {0, 0xe6194b, 0x3cb44b, 0x4363d8, 0xffe119};
    private static final int BACKGROUND = 0x103c;
    private static final int BAR = 0x202020;
    private static final int HIGHLIGHT = 0x3c78b4;
    private static final int TOP = Graphics.TOP | Graphics.HCENTER;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // bottom bar labels, indexed by action
    private static final String ARROWS = "  ^ < > v";

    final GameScreen screen;
    byte[] resourceData = new byte[4096];
    byte[] table;
    short[] tableOffsets;
    MapView mapView;
    TileSet tileSet;
    ScoreTable scoreTable;
    LevelState levelState;
    boolean busy;
    byte displayMode;
    int currentLevel;
    int slot;
    int savedLevel;
    boolean itemFlag;
    boolean specialItem;
    boolean overlayActive;
    int phaseCounter;

    int screenId = -1;
    String[] entries = new String[0];
    int listSize;
    int listY;
    int visibleRows;
    int firstVisible;
    int selection;
    int listOffset;
    // x, y, width and height of buttons 0 to 11, in screen points
    int[][] buttons = new int[4][12];
    private int pausedMode;
    private int animStep;

    int activeItem = -1;
    int savedSelection;
    byte cursorX;
    byte cursorY;
    byte prevCursorX;
    byte prevCursorY;
    int heldItem = -1;
    int heldState;
    byte pressCellX = -1;
    byte pressCellY;
    byte dragCellX = -1;
    byte dragCellY;
    int pressPointX;
    int pressPointY;
    boolean pressed;
    boolean moved;
    boolean outsideMap;
    boolean dragging;
    // a tap beyond these screen points scrolls the view instead
    int scrollLeft = 8;
    int scrollTop = 23;
    int scrollRight = 231;
    int scrollBottom = 297;

    byte[][] gems = new byte[8][8];
    private boolean[][] marked;
    private final Random random = new Random();
    int gridX;
    int gridY;
    int gridWidth;
    int gridHeight;
    int cellSize;
    int gridCol;
    int gridRow;
    int gridScrollX;
    int gridScrollY;

    GameController(GameScreen screen) {
        this.screen = screen;
        table = screen.sceneData;
        tableOffsets = screen.sceneOffsets;
    }

    void initMenu() {
        // From here on frames 0 and 1 are drawn in screen points.
        for (int i = 0; i < 2; i++) {
            // Graphics.translate adds to the current origin, so this may run only once; a second
            // call would shift both frames again.
            screen.frameGraphics[i].translate(-GameScreen.FRAME_OFFSET_X, -GameScreen.FRAME_OFFSET_Y);
        }
        screen.loadTables(0);
        // One score per level label. ScoreTable.add indexes this by currentLevel, so currentLevel
        // must stay below labels.length.
        scoreTable.points = new int[screen.labels.length];
        if (screen.getHeight() < 320) {
            displayMode = 2;
        }
    }

    void initScreen() {
        currentLevel = screen.levelNumber;
        screen.pendingCommand = 0;
    }

    /**
     * colorIndices[item] must be 0 to 4, the length of ITEM_COLORS.
     */
    int itemColor(int item) {
        return ITEM_COLORS[screen.colorIndices[item]];
    }

    /**
     * Item width in map cells; itemData rows 18 and 19 hold the widths and heights.
     */
    private int width(int item) {
        return screen.itemData[18][item];
    }

    private int height(int item) {
        return screen.itemData[19][item];
    }

    private Graphics clear() {
        Graphics g = screen.frameGraphics[1];
        g.setColor(BACKGROUND);
        // Given in screen points, this starts at the frame image's corner because of the translate
        // in initMenu.
        g.fillRect(GameScreen.FRAME_OFFSET_X, GameScreen.FRAME_OFFSET_Y, 270, 340);
        g.setFont(FONT);
        g.setColor(0xffffff);
        return g;
    }

    private void setButton(int id, int x, int y, int width, int height) {
        buttons[0][id] = x;
        buttons[1][id] = y;
        buttons[2][id] = width;
        buttons[3][id] = height;
    }

    /** Clears the buttons but the soft keys 10 and 11. */
    private void softKeys() {
        for (int i = 0; i < 10; i++) {
            setButton(i, 0, 0, 0, 0);
        }
        setButton(10, 0, 305, 40, 15);
        setButton(11, 200, 305, 40, 15);
    }

    private void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(0xffffff);
        if (left != null) {
            g.drawString(left, 20, 306, TOP);
        }
        if (right != null) {
            g.drawString(right, 220, 306, TOP);
        }
    }

    // ---- start-up

    void showLogo() {
        // Back to step 0, so advanceAnimation starts again at the first y of sequence 0.
        animStep = 0;
        clear().drawString(screen.message, 120, screen.animSequences[0][0], TOP);
        screen.pendingCommand = 5;
    }

    boolean advanceAnimation() {
        short[] steps = screen.animSequences[0];
        // Draws one step per call. Returns true only on the call that draws the last step, and
        // that call also opens menu 74.
        clear().drawString(screen.message, 120, steps[animStep++], TOP);
        if (animStep < steps.length) {
            return false;
        }
        showScreen(74, true);
        return true;
    }

    // ---- menus

    void showScreen(int id, boolean reset) {
        screenId = id;
        screen.gameMode = 0;
        screen.playing = false;
        // A battle transition left at 2 would make GameScreen enter battle from 71 unasked.
        screen.transitionState = 0;
        if (reset) {
            // Without reset the selection stays where it was. The sound entry relies on this when
            // menu 74 is shown again.
            selection = firstVisible = 0;
        }
        switch (id) {
            case 74:
                entries = new String[] {"New game", "Continue", screen.soundLevel == 0 ? "Sound: off" : "Sound: on", "Exit"};
                break;
            case 8:
                entries = screen.labels;
                break;
            case 71:
                int count = 0;
                // At most five names, stopping at the first null. build gives textTable rows of
                // five entries.
                while (count < 5 && screen.textTable[0][count] != null) {
                    count++;
                }
                entries = new String[count];
                System.arraycopy(screen.textTable[0], 0, entries, 0, count);
                break;
            case 68:
                entries = new String[] {"OK"};
                break;
            case 73:
                entries = new String[] {"Resume", "Quit"};
                break;
            case 9:
                entries = new String[] {"Play again", "Menu"};
                break;
        }
        listSize = entries.length;
        visibleRows = id == 8 ? 3 : 6;
        listY = id == 71 ? 70 : id == 9 ? 200 : 120;
        softKeys();
        // The three visible level rows also become buttons 1, 3 and 7, placed over the rows.
        if (id == 8) {
            for (int i = 0; i < Math.min(3, listSize); i++) {
                setButton(i == 0 ? 1 : i == 1 ? 3 : 7, 70, listY + i * 12, 100, 12);
            }
        }
    }

    void updateMenu() {
        // Counts down to -1 and stays there.
        if (screen.cooldown >= 0) {
            screen.cooldown--;
        }
        if (screenId == 73 && !levelState.ready) {
            // Quit dropped the level.
            showScreen(74, true);
        }
        if (screenId < 0) {
            return;
        }
        Graphics g = clear();
        String title = screen.message;
        switch (screenId) {
            case 8:
                title = "Levels";
                break;
            case 71:
                title = screen.labels[currentLevel];
                // Text rows 1 to 3 describe the selected entry. They are skipped when the list is
                // empty.
                if (selection < listSize) {
                    g.setColor(itemColor(selection));
                    for (int i = 1; i < 4; i++) {
                        g.drawString(screen.textTable[i][selection], 120, 150 + i * 14, TOP);
                    }
                }
                break;
            case 68:
                title = "Continue";
                g.drawString("No level to continue", 120, 80, TOP);
                break;
            case 73:
                title = "Paused";
                break;
            case 9:
                title = "Score";
                for (int i = 0; i < scoreTable.points.length; i++) {
                    g.drawString(screen.labels[i] + ": " + scoreTable.points[i], 120, 70 + i * 14, TOP);
                }
                g.drawString("Total: " + scoreTable.total(), 120, 80 + scoreTable.points.length * 14, TOP);
                break;
        }
        g.setColor(0xffffff);
        g.drawString(title, 120, 40, TOP);
        // Only visibleRows rows are drawn, starting at firstVisible.
        for (int i = firstVisible; i < Math.min(listSize, firstVisible + visibleRows); i++) {
            int y = listY + (i - firstVisible) * 12;
            if (i == selection) {
                g.setColor(HIGHLIGHT);
                g.fillRect(70, y, 100, 12);
            }
            g.setColor(0xffffff);
            g.drawString(entries[i], 120, y, TOP);
        }
        drawSoftKeys(g, "OK", "Back");
    }

    int nextIndex(int index, int step) {
        // Wraps both ways. Adding listSize keeps the remainder non-negative: index 0, step -1,
        // size 4 gives 3. listSize must not be 0.
        return (index + step + listSize) % listSize;
    }

    void handleInput() {
        byte action = screen.keyAction;
        if (action < 0) {
            return;
        }
        // Direction keys held down stay set so they repeat every tick; the other actions are
        // handled once.
        boolean repeat = (action == 2 || action == 4 || action == 6 || action == 8) && !screen.keyUp;
        if (!screen.keyUp) {
            screen.holdTicks++;
        }
        switch (screen.gameMode) {
            case 0:
                menuInput(action);
                break;
            case 1:
                battleInput(action);
                break;
            case 2:
                eventInput(action);
                break;
        }
        // Cleared only if no handler put a new action in keyAction meanwhile.
        if (!repeat && screen.keyAction == action) {
            screen.keyAction = -1;
        }
    }

    private void menuInput(int action) {
        if (screenId < 0) {
            return;
        }
        switch (action) {
            case 2:
            case 8:
                selection = nextIndex(selection, action == 2 ? -1 : 1);
                // Scrolls just enough to keep the selection visible. With 3 rows and selection 5,
                // firstVisible becomes at least 3.
                firstVisible = MapView.clamp(firstVisible, selection - visibleRows + 1, selection);
                break;
            case 5:
            case 10:
                choose();
                break;
            case 11:
                showScreen(74, true);
                break;
        }
    }

    private void choose() {
        switch (screenId) {
            case 74:
                if (selection == 0) {
                    showScreen(8, true);
                } else if (selection == 1) {
                    screen.pendingCommand = 6;
                } else if (selection == 2) {
                    if (screen.soundLevel == 0) {
                        screen.startMusic();
                    } else {
                        screen.soundLevel = 0;
                        screen.stopMusic();
                    }
                    // Rebuilt without reset, so the label follows soundLevel and the selection
                    // stays on this entry.
                    showScreen(74, false);
                } else {
                    screen.exitGame();
                }
                break;
            case 8:
                currentLevel = selection;
                screen.selectedIndex = (byte) selection;
                screen.pendingCommand = 7;
                break;
            case 71:
                // savedSelection keeps the entry after activeItem is cleared in battle.
                activeItem = savedSelection = selection;
                screen.pendingCommand = 2;
                break;
            case 68:
                showScreen(74, true);
                break;
            case 73:
                if (selection == 0) {
                    // Resume returns to the mode that handleEvent saved.
                    screen.gameMode = (byte) pausedMode;
                    screenId = -1;
                    screen.playing = true;
                } else {
                    screen.pendingCommand = 7;
                }
                break;
            case 9:
                if (selection == 0) {
                    screen.selectedSlot = slot;
                    screen.pendingCommand = 11;
                } else {
                    showScreen(74, true);
                }
                break;
        }
    }

    void handleEvent(byte event) {
        if (event == 1 && screen.gameMode != 0) {
            // Saved before showScreen, which sets gameMode to 0.
            pausedMode = screen.gameMode;
            showScreen(73, true);
        } else if (event == 71) {
            overlayActive = true;
            // Draws the battle with the Loading box on top.
            updateBattle(true);
        }
    }

    // ---- levels

    /** Builds level `level` from the map that LevelState read into resourceData. */
    private void build(int level) {
        screen.selectedIndex = (byte) level;
        // Both layers are cleared in full so nothing of the previous level remains outside the new
        // map.
        for (int row = 0; row < 128; row++) {
            for (int col = 0; col < 128; col++) {
                screen.tileMap[row][col] = 0;
                screen.mapBuffer[row][col] = 0;
            }
        }
        int row = 0;
        int col = 0;
        int columns = 0;
        // The map text ends at the first zero byte or at the end of the buffer. Letters a to e
        // place items 0 to 4, digits set tile types, and a newline starts a row; other bytes are
        // skipped.
        for (int i = 0; i < resourceData.length && resourceData[i] != 0; i++) {
            char c = (char) resourceData[i];
            if (c == '\n') {
                row++;
                col = 0;
            } else if (c >= 'a' && c <= 'e') {
                // An item fills width by height cells from its letter's cell and stores item + 1,
                // so 0 means empty. The column still advances by one: "a" of width 2 at column 3
                // fills columns 3 and 4, and the next character lands on column 4.
                for (int y = 0; y < height(c - 'a'); y++) {
                    for (int x = 0; x < width(c - 'a'); x++) {
                        screen.mapBuffer[row + y][col + x] = (byte) (c - 'a' + 1);
                    }
                }
                col++;
            } else if (c >= '0' && c <= '9') {
                screen.tileMap[row][col++] = (byte) (c - '0');
            }
            columns = Math.max(columns, col);
        }
        // A last row without a newline still counts: "12\n34" gives 2 rows, "12\n" gives 1.
        mapView.mapRows = (byte) (col > 0 ? row + 1 : row);
        mapView.mapColumns = (byte) columns;
        tileSet.load(1);
        screen.loadTables(2);
        // A fresh 4 by 5 table for each level. showScreen(71) stops at its first null name.
        screen.textTable = new String[4][5];
        screen.loadTables(1);
        cursorX = cursorY = 0;
        mapView.viewX = mapView.viewY = 0;
        heldItem = -1;
    }

    void applyLoadResult() {
        build(currentLevel);
        screen.readyForEvent = true;
        overlayActive = false;
        showScreen(71, true);
    }

    void startLevel() {
        // Built from selectedSlot, not from currentLevel.
        build(screen.selectedSlot);
        screen.gameMode = 1;
        screenId = -1;
        screen.playing = true;
        screen.pendingCommand = -1;
    }

    // ---- battle

    private int attributes(int col, int row) {
        return tileSet.tileAttrs[1][screen.tileMap[row][col]];
    }

    /** The column step of direction action 4 or 6. */
    private static int dx(int action) {
        return action == 4 ? -1 : action == 6 ? 1 : 0;
    }

    /** The row step of direction action 2 or 8. */
    private static int dy(int action) {
        return action == 2 ? -1 : action == 8 ? 1 : 0;
    }

    /** Takes the item off the map; the cursor goes to its top-left cell. */
    private void pickUp(int item) {
        // 127 is the largest byte, so the first cell found sets both values.
        byte left = 127;
        byte top = 127;
        for (byte row = 0; row < mapView.mapRows; row++) {
            for (byte col = 0; col < mapView.mapColumns; col++) {
                if (screen.mapBuffer[row][col] == item + 1) {
                    screen.mapBuffer[row][col] = 0;
                    left = (byte) Math.min(left, col);
                    top = (byte) Math.min(top, row);
                }
            }
        }
        heldItem = item;
        cursorX = left;
        cursorY = top;
    }

    /** Puts the held item down at the cursor when it fits; a drop on a target delivers it. */
    private void drop() {
        boolean target = false;
        // The whole footprint must lie inside the map on empty, unblocked cells. Otherwise the
        // item stays held where it is.
        for (int row = cursorY; row < cursorY + height(heldItem); row++) {
            for (int col = cursorX; col < cursorX + width(heldItem); col++) {
                if (row >= mapView.mapRows || col >= mapView.mapColumns || screen.mapBuffer[row][col] != 0
                        || (attributes(col, row) & TileSet.BLOCKED) != 0) {
                    return;
                }
                target |= (attributes(col, row) & TileSet.TARGET) != 0;
            }
        }
        // A target is not filled. heldItem stays set because deliverMission scores it.
        if (target) {
            screen.pendingCommand = 9;
            return;
        }
        for (int row = cursorY; row < cursorY + height(heldItem); row++) {
            for (int col = cursorX; col < cursorX + width(heldItem); col++) {
                screen.mapBuffer[row][col] = (byte) (heldItem + 1);
            }
        }
        heldItem = -1;
    }

    private void battleInput(int action) {
        // While an item's text box is open, only 5 or 10 closes it and every other action is
        // dropped.
        if (activeItem >= 0) {
            if (action == 5 || action == 10) {
                activeItem = -1;
            }
            return;
        }
        switch (action) {
            case 2:
            case 4:
            case 6:
            case 8:
                prevCursorX = cursorX;
                prevCursorY = cursorY;
                // Kept inside the map; prev holds the cell before the move.
                cursorX = (byte) MapView.clamp(cursorX + dx(action), 0, mapView.mapColumns - 1);
                cursorY = (byte) MapView.clamp(cursorY + dy(action), 0, mapView.mapRows - 1);
                break;
            case 5:
                if (heldItem >= 0) {
                    drop();
                } else if (screen.mapBuffer[cursorY][cursorX] != 0) {
                    pickUp(screen.mapBuffer[cursorY][cursorX] - 1);
                } else if ((attributes(cursorX, cursorY) & TileSet.GEM) != 0) {
                    startEvent();
                }
                break;
            case 10:
                // In battle, soft key 10 pauses the game.
                handleEvent((byte) 1);
                break;
        }
    }

    void updateCursor() {
        // Only when nothing is held and a drag cell is pending. The cell is cleared before pickUp
        // so it is used once.
        if (heldItem < 0 && dragCellX >= 0) {
            int item = screen.mapBuffer[dragCellY][dragCellX] - 1;
            dragCellX = -1;
            if (item >= 0) {
                pickUp(item);
            }
        }
    }

    /** Delivers the held item (command 9), then goes on to the next level or the score table. */
    void deliverMission() {
        // Scores the item's area in cells: a 2 by 3 item adds 6 to the current level.
        scoreTable.add(width(heldItem) * height(heldItem));
        heldItem = -1;
        for (int row = 0; row < mapView.mapRows; row++) {
            for (int col = 0; col < mapView.mapColumns; col++) {
                // Any item left on the map keeps the level going, and the command is cleared.
                if (screen.mapBuffer[row][col] != 0) {
                    screen.pendingCommand = -1;
                    return;
                }
            }
        }
        // After the last label, command 2 is set instead of loading a level.
        if (currentLevel + 1 < screen.labels.length) {
            currentLevel++;
            screen.pendingCommand = 7;
        } else {
            screen.pendingCommand = 2;
        }
    }

    void beginTransition() {
        mapView.render(true);
    }

    void finishTransition() {
        mapView.flushFrame();
    }

    void updateBattle(boolean draw) {
        GameScreen.musicTrack = 2;
        softKeys();
        for (int i = 0; i < 4; i++) {
            // Entries at scene offset 66 are both button ids and ARROWS indexes, so each must be 0
            // to 8. Actions 2, 4, 6 and 8 show ^, <, > and v.
            setButton(table[tableOffsets[66] + i], 40 + i * 40, 305, 40, 15);
        }
        if (activeItem >= 0) {
            // The text box is also button 5, so a tap on it closes it.
            setButton(5, 20, 80, 200, 100);
        }
        if (phaseCounter > 0) {
            phaseCounter--;
        }
        // Without drawing, the buttons are still set and phaseCounter still counts down.
        if (!draw) {
            return;
        }
        mapView.render(true);
        mapView.flushFrame();
        Graphics g = screen.frameGraphics[1];
        g.setFont(FONT);
        int width = heldItem >= 0 ? width(heldItem) : 1;
        int height = heldItem >= 0 ? height(heldItem) : 1;
        // A cell is 30 by 20 points: cursorX 5 with viewX 2 gives x 90.
        int x = (cursorX - mapView.viewX) * 30;
        int y = (cursorY - mapView.viewY) * 20 + mapView.top();
        if (heldItem >= 0) {
            g.setColor(itemColor(heldItem));
            g.fillRect(x, y, width * 30, height * 20);
        }
        g.setColor(0xffffff);
        // One less, so the outline stays inside the footprint.
        g.drawRect(x, y, width * 30 - 1, height * 20 - 1);
        g.setColor(BAR);
        g.fillRect(0, 0, 240, 15);
        g.fillRect(0, 305, 240, 15);
        g.setColor(0xffffff);
        g.drawString(screen.labels[currentLevel], 2, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("Score " + scoreTable.total(), 238, 1, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < 4; i++) {
            g.drawString(String.valueOf(ARROWS.charAt(table[tableOffsets[66] + i])), 60 + i * 40, 306, TOP);
        }
        drawSoftKeys(g, "Menu", null);
        if (phaseCounter > 0) {
            g.drawString(screen.labels[currentLevel], 120, 140, TOP);
        }
        if (activeItem >= 0) {
            g.setColor(BACKGROUND);
            g.fillRect(20, 80, 200, 100);
            g.setColor(0xffffff);
            g.drawString(screen.textTable[0][activeItem], 120, 90, TOP);
            g.setColor(itemColor(activeItem));
            for (int i = 1; i < 4; i++) {
                g.drawString(screen.textTable[i][activeItem], 120, 95 + i * 18, TOP);
            }
        }
        if (overlayActive) {
            g.setColor(BACKGROUND);
            g.fillRect(60, 140, 120, 30);
            g.setColor(0xffffff);
            g.drawString("Loading", 120, 148, TOP);
        }
    }

    // ---- gem event

    private int mark(int row, int col, byte color) {
        // Off-grid, already marked or other-coloured cells end the walk. Marking first keeps the
        // recursion finite; it is at most 64 deep.
        if (row < 0 || row > 7 || col < 0 || col > 7 || marked[row][col] || gems[row][col] != color) {
            return 0;
        }
        marked[row][col] = true;
        return 1 + mark(row - 1, col, color) + mark(row + 1, col, color) + mark(row, col - 1, color) + mark(row, col + 1, color);
    }

    /** Marks the group of same-colour gems at the cell and returns its size. */
    private int group(int row, int col) {
        // New marks on each call. explodeGems relies on the marks of its own group call.
        marked = new boolean[8][8];
        return gems[row][col] == 0 ? 0 : mark(row, col, gems[row][col]);
    }

    private void startEvent() {
        // The gem tile is cleared so this cell starts the event only once.
        screen.tileMap[cursorY][cursorX] = 0;
        gridX = 0;
        gridY = 30;
        gridWidth = gridHeight = 240;
        cellSize = 30;
        gridScrollX = gridScrollY = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Colours 1 to 4 index GEM_COLORS; 0 is an empty cell.
                gems[row][col] = (byte) (1 + random.nextInt(4));
            }
        }
        screen.comboCount = 0;
        screen.gameMode = 2;
    }

    private void eventInput(int action) {
        switch (action) {
            case 2:
            case 4:
            case 6:
            case 8:
                gridCol = MapView.clamp(gridCol + dx(action), 0, 7);
                gridRow = MapView.clamp(gridRow + dy(action), 0, 7);
                break;
            case 5:
                // Needs at least two connected gems of one colour.
                if (group(gridRow, gridCol) >= 2) {
                    screen.pendingCommand = 1;
                }
                break;
            case 11:
                screen.gameMode = 1;
                break;
        }
    }

    void updateEvent() {
        softKeys();
        Graphics g = clear();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (gems[row][col] != 0) {
                    g.setColor(GEM_COLORS[gems[row][col]]);
                    g.fillRect(gridX + col * cellSize + 2, gridY + row * cellSize + 2, cellSize - 4, cellSize - 4);
                }
            }
        }
        g.setColor(0xffffff);
        g.drawRect(gridX + gridCol * cellSize, gridY + gridRow * cellSize, cellSize - 1, cellSize - 1);
        g.drawString("Combo " + screen.comboCount, 120, 8, TOP);
        drawSoftKeys(g, null, "Back");
    }

    void explodeGems() {
        int size = group(gridRow, gridCol);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (marked[row][col]) {
                    gems[row][col] = 0;
                }
            }
        }
        screen.comboCount++;
        scoreTable.add(size);
        // The group's marks are used before any other group call.
        screen.shakeX = 3;
        screen.shakeY = 2;
        screen.pendingCommand = 10;
    }

    /** Drops each gem that has an empty cell below by one row; ends the event when no group is left. */
    void shiftRow() {
        boolean fell = false;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 7; row++) {
                if (gems[row][col] != 0 && gems[row + 1][col] == 0) {
                    gems[row + 1][col] = gems[row][col];
                    gems[row][col] = 0;
                    fell = true;
                    // Skips the cell just filled, so a gem falls at most one row per call. A gem
                    // at row 0 above empty rows 1 and 2 ends at row 1.
                    row++;
                }
            }
        }
        // While any gem fell, pendingCommand is left unchanged.
        if (fell) {
            return;
        }
        screen.pendingCommand = -1;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // A group of two or more anywhere keeps the event going; otherwise play returns to
                // the battle.
                if (group(row, col) >= 2) {
                    return;
                }
            }
        }
        screen.gameMode = 1;
    }
}

/**
 * The settings of resource f, one a line: the title, the URL opened when table n can't be read,
 * and the level that loads at start.
 */
final class GameConfig {
    /**
     * The GameMidlet parameter is not kept. The text always comes from screen.dataText.
     */
    private final GameScreen screen;
    String title;
    private String url;
    private int level;

    GameConfig(GameMidlet midlet, GameScreen screen) {
        this.screen = screen;
    }

    void init() {
        String[] lines = new String[3];
        int start = 0;
        for (int i = 0; i < 3; i++) {
            int end = screen.dataText.indexOf('\n', start);
            if (end < 0) {
                end = screen.dataText.length();
            }
            lines[i] = screen.dataText.substring(start, end).trim();
            // Clamping keeps start inside the text, so a text with fewer than three lines gives
            // empty strings and no index error.
            start = Math.min(end + 1, screen.dataText.length());
        }
        title = lines[0];
        url = lines[1];
        // Throws NumberFormatException unless the third line is a whole number.
        level = Integer.parseInt(lines[2]);
    }

    String getUrl() {
        return url;
    }

    int getLevel() {
        return level;
    }
}

/**
 * Points per level. GameController.initMenu sizes the table by the number of level names.
 */
final class ScoreTable {
    GameController controller;
    int[] points = new int[0];

    void add(int value) {
        // currentLevel must index points, which is empty until initMenu sizes it.
        points[controller.currentLevel] += value;
    }

    int total() {
        int sum = 0;
        for (int i = 0; i < points.length; i++) {
            sum += points[i];
        }
        return sum;
    }
}

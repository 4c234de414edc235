package unnamed;

import static unnamed.Handset.*;

/**
 * Test helper: plays one level of each game by key presses, reading the game's state as a player
 * reads the screen to know which key is right.
 */
final class Player {

    /** Waits until the level, or in the random mix (mode 0) the game that plays it, changes. */
    static void waitNextLevel(final LevelCanvas game, final int level) throws Exception {
        if (game.mode == 0) waitUntil("the next game", 30000, () -> current() != game && current() instanceof LevelCanvas);
        else waitUntil("level " + (level + 1), 30000, () -> game.level > level);
    }

    /** Plays the level shown right (clear) or wrong (miss) and waits for what follows. */
    static void play(LevelCanvas game, boolean clear) throws Exception {
        int level = game.level;
        if (game instanceof PotGameScreen) pot(game, clear);
        else if (game instanceof PuzzleCanvas) jigsaw(game, clear);
        else if (game instanceof MixingGameScreen) pour(game, clear);
        else if (game instanceof DogMemoryCanvas) shadow(game, clear);
        else if (game instanceof SlidingPuzzleScreen) slide(game);
        else throw new AssertionError("no level to clear in " + game);
        if (clear) waitNextLevel(game, level);
        else waitResults(game);
    }

    static void waitResults(final LevelCanvas game) throws Exception {
        waitUntil("the results", 30000, () -> game.finished && game.resultShown);
    }

    static void pot(final LevelCanvas game, boolean clear) throws Exception {
        waitUntil("the pot", 20000, () -> game.resultShown && game.ready && !(Boolean) read(game, "throwing"));
        int zone = readInt(game, "targetZone");
        press('0' + (clear ? zone : zone % 9 + 1));
    }

    static void jigsaw(final LevelCanvas game, boolean clear) throws Exception {
        waitUntil("the piece", 20000, () -> readInt(game, "state") == 1 && game.resultShown);
        int step = 128 / readInt(game, "gridSize");
        int dx = (readInt(game, "imgX") - readInt(game, "x")) / step;
        int dy = (readInt(game, "imgY") - readInt(game, "y")) / step;
        if (!clear && dx == 0 && dy == 0) press('6');
        for (int i = 0; clear && i < dx; i++) press('6');
        for (int i = 0; clear && i < dy; i++) press('8');
        press('5');
    }

    /** Presses 5 when the liquid still in the air will end the pour between the two marks. */
    static void pour(final LevelCanvas game, boolean clear) throws Exception {
        waitUntil("the marks", 20000, () -> readInt(game, "state") == 2 && game.resultShown);
        if (!clear) return;                       // the cup fills past the upper mark
        int lower = readInt(game, "lowerMark"), upper = readInt(game, "upperMark");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            int[] range = pourEnd(game);
            if (range[0] > lower && range[1] < upper && readInt(game, "state") == 2) {
                display().keyPressed('5');
                return;
            }
        }
        throw new AssertionError("no moment to stop the pour");
    }

    /** The lowest and highest liquid height the pour ends at when stopped now. */
    static int[] pourEnd(LevelCanvas game) throws Exception {
        int[] range = {Integer.MAX_VALUE, 0};
        int cup = readInt(game, "cupType");
        int[] start = (int[]) read(game, "startLevels"), full = (int[]) read(game, "fullLevels");
        for (int counter = 0; counter < readInt(game, "fillDelay"); counter++) {
            int top = readInt(game, "streamTop"), bottom = readInt(game, "streamBottom");
            int fill = readInt(game, "fillLevel"), delay = readInt(game, "fillDelay"), pot = 3, c = counter;
            for (int frame = 0; frame < 2 || top != bottom; frame++) {
                top = Math.min(top + 6, frame < 2 ? Integer.MAX_VALUE : bottom);
                if (top == bottom) break;
                if ((c += 6) >= delay) {
                    c -= delay;
                    fill++;
                    bottom--;
                    if (cup == 1) delay += fill <= (start[1] + full[1]) / 2 ? 2 : -2;
                    if (cup == 2) delay += 2;
                }
            }
            range[0] = Math.min(range[0], fill);
            range[1] = Math.max(range[1], fill);
        }
        return range;
    }

    /** Repeats the shadow's run, one press a tick; a miss presses nothing. */
    static void shadow(final LevelCanvas game, boolean clear) throws Exception {
        waitUntil("the input", 20000, () -> readInt(game, "state") == 2 && game.resultShown);
        if (!clear) return;
        final int[] seq = (int[]) read(game, "seq");
        for (int i = 0; i < seq.length; i++) {
            final int index = i;
            waitUntil("tick " + i, 10000, () -> readInt(game, "seqInd") == index && readInt(game, "pressCount") == 0);
            display().keyPressed('0' + seq[i]);
            waitUntil("the press", 10000, () -> readInt(game, "seqInd") != index || readInt(game, "state") != 2 || current() != game);
        }
    }

    /** Solves the sliding picture with the keys that move the gap: 4 right, 6 left, 8 up, 2 down. */
    static void slide(final LevelCanvas game) throws Exception {
        waitUntil("the tiles", 20000, () -> readInt(game, "phase") == 1 && game.resultShown);
        int[] tiles = ((int[]) read(game, "tiles")).clone();
        StringBuffer keys = new StringBuffer();
        for (int bound = distance(tiles); !search(tiles, readInt(game, "emptyIndex"), 0, bound, -1, keys); bound++) {
            keys.setLength(0);
        }
        for (int i = 0; i < keys.length(); i++) {
            display().keyPressed(keys.charAt(i));
            Thread.sleep(30);
        }
    }

    static int distance(int[] tiles) {
        int d = 0;
        for (int c = 0; c < 16; c++) {
            if (tiles[c] != 15) d += Math.abs(c % 4 - tiles[c] % 4) + Math.abs(c / 4 - tiles[c] / 4);
        }
        return d;
    }

    /** Iterative deepening A* over the moves of the gap. */
    static boolean search(int[] tiles, int gap, int depth, int bound, int back, StringBuffer keys) {
        int h = distance(tiles);
        if (h == 0) return true;
        if (depth + h > bound) return false;
        int[] steps = {1, -1, -4, 4};
        char[] names = {'4', '6', '8', '2'};
        for (int i = 0; i < 4; i++) {
            int to = gap + steps[i];
            if (to < 0 || to > 15 || steps[i] == 1 && gap % 4 == 3 || steps[i] == -1 && gap % 4 == 0 || to == back) continue;
            tiles[gap] = tiles[to];
            tiles[to] = 15;
            keys.append(names[i]);
            if (search(tiles, to, depth + 1, bound, gap, keys)) return true;
            keys.setLength(keys.length() - 1);
            tiles[to] = tiles[gap];
            tiles[gap] = 15;
        }
        return false;
    }

    /** Steers the bowl back towards the middle until the time is up or the water spills. */
    static void bowl(final LevelCanvas game) throws Exception {
        waitUntil("the bowl", 20000, () -> game.resultShown && game.ready);
        char[][] keys = {{'1', '2', '3'}, {'4', '5', '6'}, {'7', '8', '9'}};
        while (!game.finished) {
            int x = readInt(game, "offsetX"), y = readInt(game, "offsetY");
            display().keyPressed(keys[1 - Integer.signum(y)][1 - Integer.signum(x)]);
            Thread.sleep(40);
        }
        waitResults(game);
    }
}

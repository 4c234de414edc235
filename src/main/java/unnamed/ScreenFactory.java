/*
 * Builds the mini game screens by id and sets their shared mode, level, bonus and score fields; it
 * also holds the menu text and small random and sleep helpers used by the games. The two short
 * entry points start at level 1 and forward to openScreenFull, which picks a canvas, rewrites
 * hints[0] on a random pick, and configures the result.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Displayable;

final public class ScreenFactory {
    /**
     * Seven labels; the length also sets the random pick range and how many per-game values the
     * upload sends.
     */
    public static final String[] menuLabels;
    public static final int[] scoreGameIds;
    public static final String[] instructions;
    /**
     * Indexed by direct screen id; slot 0 is overwritten on each random pick with the hint of the
     * game chosen.
     */
    public static String[] hints;
    public static Random random;

    static {
        // A game listed here is scored by points, not levels: its header shows 成绩, it is left out
        // of random picks, and it has no 高级 mode.
        scoreGameIds = new int[]{4};
        instructions = new String[]{"\u56db\u4e2a\u5c0f\u6e38\u620f(\u674e\u767d\u3001\u82b1\u95f4\u4e00\u58f6\u9152\u3001\u72ec\u914c\u65e0\u76f8\u4eb2\u3001\u5bf9\u5f71\u6210\u4e09\u4eba)\u968f\u673a\u51fa\u73b0\u3002", "\u628a\u62fc\u56fe\u6446\u653e\u5230\u6b63\u786e\u7684\u4f4d\u7f6e\uff0c\u63095\u952e\u786e\u5b9a\u3002", "\u6309\u76f8\u5e94\u7684\u6570\u5b57\u952e\u627e\u51fa\u58f6\u7684\u6240\u5728\u533a\u57df\u3002", "\u63095\u952e\u505c\u6b62\u5012\u9152\uff0c\u8981\u628a\u9152\u6b63\u597d\u5012\u5728\u89c4\u5b9a\u7684\u8303\u56f4\u5185\u3002", "\u6309\u76f8\u5e94\u7684\u6570\u5b57\u952e\uff0c\u63a7\u5236\u6c34\u7684\u65b9\u5411\uff0c\u5c3d\u91cf\u4e0d\u8981\u8ba9\u6c34\u6d12\u51fa\u6765\u3002", "\u5f71\u5b50\u505a\u5b8c\u4e00\u7ec4\u52a8\u4f5c\u540e\uff0c\u6309\u6570\u5b57\u952e\u8ddf\u7740\u5f71\u5b50\u7684\u8282\u594f\u5b66\u505a\u5f71\u5b50\u7684\u52a8\u4f5c\u3002", "\u628a\u6253\u4e71\u7684\u56fe\u7247\u62fc\u597d\u3002"};
        ScreenFactory.hints = new String[]{"", "\u6309\u952e: 2,4,5,6,8", "\u6309\u952e: 1~9", "\u6309\u952e: 5", "\u6309\u952e: 1~4,6~9", "\u6309\u952e: 1~4,6~9", "\u6309\u952e: 2,4,6,8"};
        menuLabels = new String[]{"\u6708\u4e0b\u72ec\u914c", "\u674e\u767d", "\u82b1\u95f4\u4e00\u58f6\u9152", "\u72ec\u914c\u65e0\u76f8\u4eb2", "\u4e3e\u676f\u9080\u660e\u6708", "\u5bf9\u5f71\u6210\u4e09\u4eba", "\u672a\u5b8c\u5f85\u7eed"};
        random = new Random();
    }

    public static Displayable openScreen(final int screenId, final GameSelectCanvas screen) {
        return ScreenFactory.openScreenFull(1, screenId, false, screen);
    }

    public static Displayable openScreenWithFlag(final int screenId, final boolean flag, final GameSelectCanvas screen) {
        return ScreenFactory.openScreenFull(1, screenId, flag, screen);
    }

    public static Displayable openScreenFull(int level, int screenId, boolean bonus, GameSelectCanvas screen) {
        // The id as asked is kept: it becomes mode, selects the random-pick branches, and is
        // matched against scoreGameIds.
        int requestedId = screenId;
        // Id 0 picks one of the first four mini games at random
        if (screenId == 0) {
            // 7 labels - 1 - 1 score id - 1 = 4, so the pick is 0..3. Adding labels or score ids
            // widens the range.
            screenId = ScreenFactory.randomBelow(menuLabels.length - 1 - scoreGameIds.length - 1);
        }
        Displayable displayable;
        // A random pick maps 0..3 to Pot, Mixing, DogMemory and Puzzle. A direct id maps 1..6 to
        // Puzzle, Pot, Mixing, Bowl, DogMemory and SlidingPuzzle, and any other id to Pot. Each
        // random branch copies hints[n], where n is that game's direct id, into hints[0].
        switch (screenId) {
            case 0: {
                displayable = PotGameScreen.getInstance(screen);
                hints[0] = hints[2];
                break;
            }
            case 1: {
                if (requestedId == 0) {
                    displayable = MixingGameScreen.getInstance(screen);
                    hints[0] = hints[3];
                    break;
                }
                displayable = PuzzleCanvas.create(screen);
                break;
            }
            case 2: {
                if (requestedId == 0) {
                    displayable = DogMemoryCanvas.getInstance(screen);
                    hints[0] = hints[5];
                    break;
                }
                displayable = PotGameScreen.getInstance(screen);
                break;
            }
            case 3: {
                if (requestedId == 0) {
                    displayable = PuzzleCanvas.create(screen);
                    hints[0] = hints[1];
                    break;
                }
                displayable = MixingGameScreen.getInstance(screen);
                break;
            }
            case 4: {
                displayable = BowlGameScreen.getInstance(screen);
                break;
            }
            case 5: {
                displayable = DogMemoryCanvas.getInstance(screen);
                break;
            }
            case 6: {
                displayable = SlidingPuzzleScreen.getInstance(screen);
                break;
            }
            default: {
                displayable = PotGameScreen.getInstance(screen);
                break;
            }
        }
        ((LevelCanvas) displayable).mode = requestedId;
        ((LevelCanvas) displayable).bonusMode = bonus;
        // Bonus play starts at level 25 or above, which is where PotGameScreen's bonus scoring
        // counts from 1.
        if (bonus && level < 25) {
            ((LevelCanvas) displayable).level = 25;
        } else {
            ((LevelCanvas) displayable).level = level;
        }
        ((LevelCanvas) displayable).showScore = false;
        // showScore ends up true only when requestedId is in scoreGameIds; a random pick (id 0)
        // does not match the current list.
        for (int i = 0; i < scoreGameIds.length; ++i) {
            if (scoreGameIds[i] == requestedId) {
                ((LevelCanvas) displayable).showScore = true;
                break;
            }
        }
        System.gc();
        return displayable;
    }

    /**
     * Used with bounds such as 3, 95 and 108; an n of zero throws ArithmeticException from the
     * remainder.
     */
    public static int randomBelow(final int n) {
        return Math.abs(ScreenFactory.random.nextInt()) % n;
    }

    /**
     * Sleeps for the given milliseconds; an interruption just ends the sleep early.
     */
    public static void pause(long nextMs) {
        try {
            Thread.sleep(nextMs);
        } catch (Exception exception) {}
    }
}

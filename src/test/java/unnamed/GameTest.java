/*
 * Plays every mini-game from game select by emulated key presses, using the helpers here and in
 * Player, and checks levels reached, per-slot scores, the records saved in ServerClient.gameData,
 * the pause menu, advanced mode, the 300 cap and the stats raised by level-ups. Only the MIDlet is
 * started, with no game server, so the ranking from the pause menu reports that the game is not
 * activated yet. Game rows are 0 random mix, 1 jigsaw, 2 pot, 3 pour, 4 bowl, 5 shadow and 6 the
 * sliding picture, which is listed only once it is unlocked. The tests share one MIDlet and one
 * gameData in name order, and some write records straight into gameData that later tests still
 * see: g_ leaves records at 25, and i_ overwrites those of rows 2 and 4.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;
import static unnamed.Player.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7-15: each game entry played from game select by key presses, with the results screen,
 * the pause menu and advanced mode, then the rules the games rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void startHandset() throws Exception {
        // Only the MIDlet is started here; no test in this class needs the server.
        start();
    }

    /** 快速开始, the game in this row, then 开始 (or the item at this row of the small menu). */
    static GameSelectCanvas select(int game) throws Exception {
        // Going home first makes the key sequence the same whatever screen the previous test left
        // behind.
        home();
        choose("快速开始");
        GameSelectCanvas select = waitFor(GameSelectCanvas.class);
        // One DOWN per row, so the row number is the game index that startGame checks as the
        // level's mode.
        for (int i = 0; i < game; i++) press(DOWN);
        // FIRE opens the game's small menu, whose first item is 开始, so a second FIRE from the
        // caller starts the game.
        press(FIRE);
        return select;
    }

    static LevelCanvas startGame(int game, Class type) throws Exception {
        select(game);
        press(FIRE);
        // The cast is needed because the type parameter is a raw Class.
        LevelCanvas level = (LevelCanvas) waitFor(type);
        assertEquals(game, level.mode);
        // Score games (showScore) keep the score in the level field, so only level games are
        // checked to start at level 1.
        if (!level.showScore) assertEquals(1, level.level);
        return level;
    }

    static int data(int i) {
        // Every gameData entry is a string; an empty entry makes parseInt throw.
        return Integer.parseInt(ServerClient.gameData[i]);
    }

    /** Two levels cleared, one missed, the results saved; then 重玩 and 退出. */
    static LevelCanvas twoLevelsThenAMiss(int game, Class type, int[] scoredSlots) throws Exception {
        LevelCanvas level = startGame(game, type);
        assertFalse(level.showScore);
        play(level, true);
        play(level, true);
        assertEquals(3, level.level);
        play(level, false);
        // The record is the level where the miss happened: two clears take the level from 1 to 3,
        // and the miss at 3 saves 3.
        assertEquals(3, data(37 + game));
        for (int slot : scoredSlots) {
            assertEquals(20, level.slotScores[slot]);
            // The earned points at 28 + slot add up over the class's earlier games, so only a
            // lower bound can be checked.
            assertTrue(data(28 + slot) >= 20);
        }
        // Resetting gameData and then loading the records from storage shows that the record was
        // written to the record store, not only held in memory.
        ServerClient.initDefaults();              // the program started again
        ServerClient.loadRecords();
        assertEquals(3, data(37 + game));
        press(FIRE);                              // 重玩
        // 重玩 restarts the same canvas, so the wait is on that object's level and finished flag,
        // not on a new screen.
        waitUntil("level 1 again", 10000, () -> !level.finished && level.level == 1);
        play(level, false);
        press(SOFT_RIGHT);                        // 退出
        waitFor(GameSelectCanvas.class);
        return level;
    }

    @Test
    public void a_potGame() throws Exception {
        // The pot game scores into slots 0 and 2; hints[2] is the key hint shown for it.
        twoLevelsThenAMiss(2, PotGameScreen.class, new int[] {0, 2});
        assertEquals("按键: 1~9", ScreenFactory.hints[2]);
    }

    @Test
    public void b_jigsaw() throws Exception {
        twoLevelsThenAMiss(1, PuzzleCanvas.class, new int[] {3, 4});
    }

    @Test
    public void b_jigsawLeftWhileThePictureShowsStopsItsCountdown() throws Exception {
        final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        // The default handler sees exceptions thrown on any thread, such as a countdown tick, and
        // the list is synchronized because those threads are not the test's.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        LevelCanvas jigsaw = startGame(1, PuzzleCanvas.class);
        waitUntil("the countdown", 5000, () -> read(jigsaw, "timer") != null);
        // The pause comes during the countdown, before the piece shows; the right soft key then
        // ends the game from the pause menu.
        press(SOFT_LEFT, SOFT_RIGHT);             // pause before the piece shows, then end the game
        waitUntil("the game's end", 5000, () -> jigsaw.thread == null && !jigsaw.ready);
        // The 500 ms leave room for a pending tick to fire after the game has ended.
        Thread.sleep(500);
        assertEquals("[]", uncaught.toString());  // no tick runs into the released game
        // Clearing the handler keeps it from collecting errors in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void c_pour() throws Exception {
        twoLevelsThenAMiss(3, MixingGameScreen.class, new int[] {2, 4});
    }

    @Test
    public void d_shadow() throws Exception {
        twoLevelsThenAMiss(5, DogMemoryCanvas.class, new int[] {0, 1});
    }

    @Test
    public void d_shadowReplayedAtOnceEndsTheOldRound() throws Exception {
        LevelCanvas shadow = startGame(5, DogMemoryCanvas.class);
        play(shadow, false);
        // The round's thread is taken before the replay, because 重玩 starts a new one in the same
        // canvas.
        Thread round = shadow.thread;
        press(FIRE);                              // 重玩 as soon as the results are complete
        round.join(1000);
        assertFalse(round.isAlive());
        Thread.sleep(2000);                       // one round alone takes longer to end unplayed
        assertEquals(1, shadow.level);
        assertFalse(shadow.finished);
        waitResults(shadow);
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);
    }

    @Test
    public void e_bowlIsAScoreGame() throws Exception {
        LevelCanvas bowl = startGame(4, BowlGameScreen.class);
        assertTrue(bowl.showScore);
        // Player.bowl plays the score game to its end.
        bowl(bowl);
        assertTrue(data(37 + 4) > 40);
        assertEquals(data(37 + 4), bowl.level);  // the header shows the score saved
        // The score divided by 3 goes to slot 1; for example a score of 60 gives 20, while 1200
        // gives 400 and is held at 300.
        assertEquals(Math.min(300, data(37 + 4) / 3), bowl.slotScores[1]);   // capped at 300
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);
    }

    @Test
    public void f_randomMixOpensAnotherGameEachLevel() throws Exception {
        // Row 0 is asked for only as a LevelCanvas, because each level of the mix may be a
        // different game screen.
        LevelCanvas level = startGame(0, LevelCanvas.class);
        for (int i = 1; i <= 2; i++) {
            // The current screen is read again each level, since the mix may have opened another
            // game.
            level = (LevelCanvas) current();
            assertEquals(0, level.mode);
            assertEquals(i, level.level);
            // The mix's shared hint must match the hint of the game it opened, which hintOf finds
            // from the screen's class.
            assertEquals(hintOf(level), ScreenFactory.hints[0]);
            play(level, true);
        }
        level = (LevelCanvas) current();
        assertEquals(3, level.level);
        play(level, false);
        // In the mix every one of the five slots scores, so two cleared levels give 20 in each.
        assertArrayEquals(new int[] {20, 20, 20, 20, 20}, level.slotScores);
        assertEquals(3, data(37));
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);
    }

    static String hintOf(LevelCanvas game) {
        // A screen of any class other than pot, pour or shadow maps to row 1, the jigsaw.
        int id = game instanceof PotGameScreen ? 2 : game instanceof MixingGameScreen ? 3 : game instanceof DogMemoryCanvas ? 5 : 1;
        return ScreenFactory.hints[id];
    }

    @Test
    public void g_slidingPictureIsListedOnceEveryOtherGameHas25() throws Exception {
        // Every record is set to 25 except the bowl's (row 4), then the pour's is set to 24, so
        // the sliding picture may unlock regardless of the bowl but not with a record below 25.
        for (int i = 0; i <= 5; i++) ServerClient.gameData[37 + i] = i == 4 ? "0" : "25";
        ServerClient.gameData[37 + 3] = "24";
        GameSelectCanvas select = select(0);
        // gameLogos has one entry per listed game, so 6 means the sliding picture is hidden and 7
        // means it is shown.
        assertEquals(6, ((Object[]) read(select, "gameLogos")).length);
        home();
        ServerClient.gameData[37 + 3] = "25";
        select = select(0);
        assertEquals(7, ((Object[]) read(select, "gameLogos")).length);
        home();
        // Row 6 can be selected only because the records above have unlocked it.
        LevelCanvas slide = startGame(6, SlidingPuzzleScreen.class);
        play(slide, true);
        play(slide, true);
        assertEquals(3, slide.level);
        assertEquals(20, slide.slotScores[3]);    // 10 + 1*1/10, then 10 + 2*2/10
        assertEquals(20, slide.slotScores[4]);
        press(SOFT_LEFT, SOFT_RIGHT);             // pause, then end the game
        // The game has ended once its thread is released and it is no longer ready.
        waitUntil("the game's end", 5000, () -> slide.thread == null && !slide.ready);
    }

    @Test
    public void h_pauseMenuResumesShowsTheRankingAndQuits() throws Exception {
        LevelCanvas pot = startGame(2, PotGameScreen.class);
        // The wait for resultShown makes the pause come during play rather than while the game is
        // loading.
        waitUntil("the pot", 20000, () -> pot.resultShown);
        // The thread is kept so the test can check at the end that quitting stops it.
        Thread thread = pot.thread;
        press(SOFT_LEFT);
        GameSelectCanvas select = waitFor(GameSelectCanvas.class);
        // State 3 of game select is the pause menu; the game is only paused, not ended.
        assertEquals(3, readInt(select, "state"));
        assertTrue(pot.paused);
        press(FIRE);                              // 返回游戏
        // assertSame shows that 返回游戏 resumes the same canvas rather than starting a new one.
        assertSame(pot, waitFor(PotGameScreen.class));
        waitUntil("play again", 5000, () -> !pot.paused);
        play(pot, true);
        assertEquals(2, pot.level);

        press(SOFT_LEFT, DOWN, FIRE);             // 排行榜
        RankingCanvas ranking = waitFor(RankingCanvas.class);
        waitUntil("the ranking", 5000, () -> (Boolean) read(ranking, "done"));
        assertEquals(3, readInt(ranking, "state"));   // 请先激活游戏
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);
        // UP goes back to the first pause item, 返回游戏.
        press(UP, FIRE);
        assertSame(pot, waitFor(PotGameScreen.class));

        // Left soft key pauses, right soft key quits: the game thread stops and game select
        // returns to its state 0.
        press(SOFT_LEFT, SOFT_RIGHT);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals(0, readInt(select, "state"));
    }

    @Test
    public void i_advancedStartsAtLevel25AndScoresFromThere() throws Exception {
        // A pot record of 35 leaves the small menu with two items; 36 adds a third, 高级, while the
        // bowl with 99 still shows two, so the bowl gets no advanced item.
        ServerClient.gameData[37 + 2] = "35";
        select(2);
        assertEquals(2, ((String[]) read(current(), "currentMenu")).length);
        home();
        ServerClient.gameData[37 + 2] = "36";
        ServerClient.gameData[37 + 4] = "99";
        select(4);
        assertEquals(2, ((String[]) read(current(), "currentMenu")).length);
        home();
        select(2);
        // With the record at 36 the pot's small menu has three items, and DOWN, DOWN, FIRE picks
        // the third.
        press(DOWN, DOWN, FIRE);                  // 高级
        LevelCanvas pot = waitFor(PotGameScreen.class);
        assertTrue(pot.bonusMode);
        assertEquals(25, pot.level);
        play(pot, true);
        assertEquals(10, pot.slotScores[0]);      // level 25 counts as 1
        play(pot, false);
        assertEquals(36, data(37 + 2));           // 26 is no record
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);
    }

    @Test
    public void j_randomMixScoresAreCappedAt300() throws Exception {
        LevelCanvas level = startGame(0, LevelCanvas.class);
        // Setting the level field directly reaches level 40 without playing 39 levels first.
        level.level = 40;
        play(level, false);
        // A miss at level 40 would score past the cap, so every slot holds 300.
        assertArrayEquals(new int[] {300, 300, 300, 300, 300}, level.slotScores);
        assertEquals(40, data(37));
        press(SOFT_RIGHT);
    }

    @Test
    public void k_levelUpsRaiseStatsUpToTheirLimits() throws Exception {
        // Defaults are restored so that stats left by earlier tests cannot change the arithmetic
        // below.
        ServerClient.initDefaults();
        ServerClient.gameData[19] = "90";         // running: 90 + 300 = 390 makes 2 levels, 170 left
        ServerClient.gameData[6] = "199";         // strength one below its limit of 200
        LevelCanvas level = startGame(0, LevelCanvas.class);
        level.level = 40;
        play(level, false);
        // The 390 running points pay 100 for the first level-up and 120 for the second, which
        // leaves 170.
        assertEquals(2, data(14));
        assertEquals(170, data(19));
        // slotUpgrades[0] counts the level-ups in the first slot for the results screen.
        assertEquals(2, level.slotUpgrades[0]);
        assertEquals(2, data(15));                // 300 - 100 - 120 = 80 < 180
        assertEquals(80, data(20));
        assertEquals(300, data(28));
        // two levels in each skill: 力量 +10, 敏捷 +8, 智力 +4, 体质 +8
        assertArrayEquals(new int[] {10, 8, 4, 8}, level.bonusCounts);
        assertEquals(200, data(6));               // 199 + 10 capped at 200
        assertEquals(23, data(7));
        assertEquals(14, data(8));
        assertEquals(23, data(9));
        press(SOFT_RIGHT);
    }
}

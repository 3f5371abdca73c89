/*
 * Plays the MobileBowling MIDlet inside MicroEmulator's headless phone and checks its menus,
 * scoring, high scores and sound. It reads and writes the game canvas's private fields and calls
 * its private methods by reflection, either to put the game into a chosen scene or to inspect the
 * result. Key presses go in through DisplayAccess, and press waits for the phone's event thread to
 * catch up before anything is asserted. What a screen draws is captured by swapping a recording
 * Screen into the canvas's bufferedGraphics field, then sleeping while the game thread renders.
 * All tests share one running MIDlet, so each one leans on toMenu to restore a known state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays MobileBowling in MicroEmulator's headless phone: the MIDlet is started once for all
 * tests, in name order, so that the start comes first and the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileBowlingTest {

        /**
         * Key codes sent straight to keyPressed; tests use them as the fire, arrow and two soft
         * keys. They are negative, while the Canvas.KEY_NUM* codes are positive character codes.
         */
        private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
        private static final int SOFT1 = -6, SOFT2 = -7;

        /**
         * Static because the MIDlet is started once and every test works on the same display and
         * canvas.
         */
        private static DisplayAccess display;
        private static Canvas canvas;
        /**
         * The canvas's own off-screen Graphics, saved at start so that toMenu can put it back
         * after screen() has replaced it with a Screen.
         */
        private static Graphics canvasGraphics;

        /** Stands in for the canvas's off-screen Graphics while a test reads what a screen draws. */
        static class Screen extends Graphics {
                /**
                 * Synchronized because the game thread appends to it while the test thread calls
                 * contains.
                 */
                final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());

                public void drawString(String str, int x, int y, int anchor) {
                        drawn.add(str);
                }

                public void drawImage(Image img, int x, int y, int anchor) {
                        // An image is recorded as its identity hash plus x, which lets drewImage
                        // match one particular image field at one position; y and the anchor are
                        // ignored.
                        drawn.add(System.identityHashCode(img) + "@" + x);
                }

                /**
                 * Looks the image up by field name on the canvas, so the key is built from the
                 * very object the game draws.
                 */
                boolean drewImage(String image, int x) throws Exception {
                        return drawn.contains(System.identityHashCode(get(image)) + "@" + x);
                }

                /**
                 * Only text and images are recorded; these overrides discard colour, clip and
                 * shape calls.
                 */
                public void setColor(int rgb) {
                }

                public void setClip(int x, int y, int width, int height) {
                }

                public void fillRect(int x, int y, int width, int height) {
                }

                public void drawRect(int x, int y, int width, int height) {
                }

                public void drawLine(int x1, int y1, int x2, int y2) {
                }

                public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
                }

                public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
                }
        }

        @BeforeClass
        public static void startMidlet() throws Exception {
                // The flag makes MicroEmulator load the MobileBowling class from the test's own
                // classpath.
                Headless.main(new String[] {"--usesystemclassloader", "MobileBowling"});
                display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                // Polls for up to 100 × 50 ms = 5 s until the MIDlet has set a displayable.
                for (int i = 0; i < 100 && display.getCurrent() == null; i++)
                        Thread.sleep(50);
                canvas = (Canvas) display.getCurrent();
                // Must be read before any test calls screen(), because that call overwrites the
                // field.
                canvasGraphics = (Graphics) get("bufferedGraphics");
        }

        /** Each test but the first starts on the menu with a fresh game, as resetState leaves it. */
        @Before
        public void toMenu() throws Exception {
                // Only the first test finds the game still on the title scene; returning early
                // lets it check that scene and the start key.
                if (scene() == scene("SCENE_TITLE"))
                        return;
                synchronized (canvas) {
                        // The writes that follow undo what earlier tests change: screen() leaves a
                        // Screen in bufferedGraphics, cOptions turns sound and vibration off, and
                        // versus tests set two players. All of it is done in one block
                        // synchronized on the canvas.
                        call("resetState");
                        set("bufferedGraphics", canvasGraphics);
                        set("SLEEP_TIME", 100);
                        set("nTheNumberOfPlayers", 1);
                        set("bSound", true);
                        set("bVibrator", true);
                        set("nCurrentScene", scene("SCENE_MENU"));
                }
        }

        private static Field field(String name) throws Exception {
                // getDeclaredField searches only the canvas's own runtime class, not its
                // superclasses; setAccessible opens private members.
                Field f = canvas.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f;
        }

        private static Object get(String name) throws Exception {
                return field(name).get(canvas);
        }

        private static void set(String name, Object value) throws Exception {
                field(name).set(canvas, value);
        }

        private static int[][] gains(int player) throws Exception {
                // Indexed [player][frame][ball]; the tests use -1 for a ball not yet rolled.
                return ((int[][][]) get("nPinGain_player"))[player];
        }

        private static int[] points(int player) throws Exception {
                // Cumulative total per frame; the tests treat -1 as a frame that cannot be scored
                // yet.
                return ((int[][]) get("nPoint_player"))[player];
        }

        private static Object call(String name) throws Exception {
                // Only no-argument methods declared on the canvas class itself can be reached this
                // way.
                Method m = canvas.getClass().getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(canvas);
        }

        private static int scene(String name) throws Exception {
                // Scene ids are static int fields of the canvas, so they are read with a null
                // receiver.
                return field(name).getInt(null);
        }

        private static int scene() throws Exception {
                return field("nCurrentScene").getInt(canvas);
        }

        /** Presses the keys, and waits until the phone's event thread has handed them to the canvas. */
        private static void press(int... keys) throws InterruptedException {
                // Only keyPressed is sent; no release events follow.
                for (int key : keys)
                        display.keyPressed(key);
                CountDownLatch handled = new CountDownLatch(1);
                // The latch is counted down by a runnable queued behind the key events, so it
                // opens once the events queued before it have been handled; the assertion fails if
                // this takes more than 10 s.
                display.getDisplay().callSerially(handled::countDown);
                assertTrue(handled.await(10, TimeUnit.SECONDS));
        }

        private static void setScene(String name) throws Exception {
                synchronized (canvas) {
                        set("nCurrentScene", scene(name));
                }
        }

        /** Waits until the game thread has drawn the current scene at least once more. */
        private static void frames() throws InterruptedException {
                // A fixed 400 ms sleep, which depends on how often the game thread draws rather
                // than on any signal from it.
                Thread.sleep(400);
        }

        private static void waitFor(String name) throws Exception {
                int wanted = scene(name);
                // Polls every 50 ms for up to 600 tries, about 30 s, then asserts with the scene
                // name as the message so that a timeout names the scene it waited for.
                for (int i = 0; i < 600 && scene() != wanted; i++)
                        Thread.sleep(50);
                assertEquals(name, wanted, scene());
        }

        private static Screen screen() throws Exception {
                Screen screen = new Screen();
                // The Screen stays installed for the rest of the test; the next test's toMenu
                // restores the saved Graphics.
                synchronized (canvas) {
                        set("bufferedGraphics", screen);
                }
                frames();
                return screen;
        }

        /** From the position scene: fire, then stop the arc at nArc[direction] and the gauge at its first mark. */
        private static void release(int direction) throws Exception {
                press(FIRE);
                // Each value is set and its FIRE sent while this thread holds the canvas monitor,
                // so no code synchronized on the canvas can move the arc or gauge between the
                // write and the press.
                synchronized (canvas) {
                        set("nPlayerDirection", direction);
                        press(FIRE);
                }
                synchronized (canvas) {
                        set("nPlayerPower", 0);
                        press(FIRE);
                }
        }

        private static void roll(int direction) throws Exception {
                // The game is left on the score scene for the caller, who presses FIRE to go on.
                release(direction);
                waitFor("SCENE_GAME_SCORE_P");
                frames();
        }

        private static void gutterBall() throws Exception {
                // Twelve LEFT presses followed by a roll with direction 0; the tests check that
                // this knocks down no pins.
                for (int i = 0; i < 12; i++)
                        press(LEFT);
                roll(0);
        }

        private static int[][] openGame(int first, int second) {
                // A full game of open frames with the same two balls in each, for example
                // openGame(3, 4), which totals 7 per frame and 70 in all. The tenth frame has a
                // third slot set to -1, meaning not rolled.
                int[][] game = new int[10][];
                for (int i = 0; i < 9; i++)
                        game[i] = new int[] {first, second};
                game[9] = new int[] {first, second, -1};
                return game;
        }

        private static int standing() throws Exception {
                int n = 0;
                // Each entry of nPinStatus is counted as it stands, so a fresh rack sums to 10.
                for (int pin : (int[]) get("nPinStatus"))
                        n += pin;
                return n;
        }

        @Test
        public void aStartShowsTitleAndAKeyLoadsTheMenu() throws Exception {
                assertEquals(scene("SCENE_TITLE"), scene());
                // KEY_NUM5 on the title both sets bRun and leads to the menu once loading
                // finishes, checked through two of the images it loads.
                press(Canvas.KEY_NUM5);
                assertTrue((Boolean) get("bRun"));
                waitFor("SCENE_MENU");
                assertNotNull(get("imgFloorWhole"));
                assertNotNull(get("imgScoreStrike"));
        }

        @Test
        public void bMenuKeys() throws Exception {
                // KEY_NUM3 opens the high score list and FIRE returns to the menu.
                press(Canvas.KEY_NUM3);
                assertEquals(scene("SCENE_LIST_HIGHSCORE"), scene());
                press(FIRE);
                assertEquals(scene("SCENE_MENU"), scene());
                // The selection stops at 1 going up and at 6 after seven DOWNs; two UPs from 6
                // give 4.
                press(UP, UP, UP);
                assertEquals(1, get("nSelectedMenu"));
                for (int i = 0; i < 7; i++)
                        press(DOWN);
                assertEquals(6, get("nSelectedMenu"));
                // Keys 0, 7, 8 and 9 are checked to leave both the scene and the selection
                // unchanged.
                press(UP, UP, Canvas.KEY_NUM0, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9);
                assertEquals(scene("SCENE_MENU"), scene());
                assertEquals(4, get("nSelectedMenu"));
                // FIRE on item 4 opens help, the same scene KEY_NUM4 opens in dHelp.
                press(FIRE);
                assertEquals(scene("SCENE_LIST_HELP"), scene());
        }

        @Test
        public void cOptionsFromTheRightSoftKey() throws Exception {
                press(SOFT2);
                assertEquals(scene("SCENE_LIST_SETTING"), scene());
                // toMenu turned both options on, so the first FIRE switches vibration off and DOWN
                // then FIRE switches sound off.
                press(FIRE);
                assertFalse((Boolean) get("bVibrator"));
                press(DOWN, FIRE);
                assertFalse((Boolean) get("bSound"));
                Screen screen = screen();
                assertTrue(screen.drawn.contains("OPTIONS"));
                assertTrue(screen.drawn.contains("Vibration : OFF"));
                assertTrue(screen.drawn.contains("Sound : OFF"));
                // SOFT1 leaves the settings for the menu.
                press(SOFT1);
                assertEquals(scene("SCENE_MENU"), scene());
        }

        @Test
        public void dHelpPagesAndCredits() throws Exception {
                press(Canvas.KEY_NUM4);
                assertTrue(screen().drawn.contains("HELP (1/2)"));
                press(FIRE);
                assertTrue(screen().drawn.contains("HELP (2/2)"));
                press(FIRE);
                assertEquals(scene("SCENE_MENU"), scene());
                press(Canvas.KEY_NUM5);
                assertTrue(screen().drawn.contains("CREDITS"));
                press(FIRE);
                assertEquals(scene("SCENE_MENU"), scene());
        }

        @Test
        public void eGameAloneIsPlayedThroughAndItsTotalStored() throws Exception {
                // KEY_NUM1 leads to character selection; the choice is set to 0 so that the wrap
                // can be checked: LEFT from 0 gives 2 and RIGHT from 2 gives 0.
                press(Canvas.KEY_NUM1);
                assertEquals(scene("SCENE_SELECT_PLAYER"), scene());
                set("nCurrentPlayer", new int[] {0, 0});
                press(LEFT);
                assertEquals(2, ((int[]) get("nCurrentPlayer"))[0]);
                press(RIGHT);
                assertEquals(0, ((int[]) get("nCurrentPlayer"))[0]);
                press(LEFT, FIRE);
                // Rolls with direction 4 until the game ends, capped at 21 balls, the most a game
                // can take; FIRE after each roll leaves the score screen.
                for (int ball = 0; ball < 21 && scene() != scene("SCENE_GAME_STAGE_END"); ball++) {
                        waitFor("SCENE_GAME_SET_POSITION_P");
                        roll(4);
                        press(FIRE);
                }
                assertEquals(scene("SCENE_GAME_STAGE_END"), scene());
                int total = points(0)[9];
                assertTrue("total " + total, total >= 100);
                int[] scores = (int[]) get("nScoreList");
                boolean stored = false;
                // The first five high scores must be in descending order and contain this game's
                // total.
                for (int i = 0; i < 5; i++) {
                        stored |= scores[i] == total;
                        assertTrue(i == 4 || scores[i] >= scores[i + 1]);
                }
                assertTrue(stored);
                press(FIRE);
                assertEquals(scene("SCENE_MENU"), scene());

                synchronized (canvas) {
                        set("nPinGain_player", new int[][][] {openGame(3, 4), openGame(-1, -1)});
                        gains(0)[9] = new int[] {3, -1, -1};
                        set("nTimeOfRolling_player", new int[] {19, 0});
                        set("isFirstShot", false);
                        set("nCurrentScene", scene("SCENE_GAME_SET_POSITION_P"));
                }
                for (int i = 0; i < 12; i++)
                        press(LEFT);
                release(0);
                // the key comes as the last ball settles, before the score screen is drawn
                for (boolean pressed = false; !pressed; Thread.sleep(5))
                        synchronized (canvas) {
                                pressed = scene() == scene("SCENE_GAME_SCORE_P");
                                if (pressed)
                                        press(FIRE);
                        }
                assertEquals(scene("SCENE_GAME_STAGE_END"), scene());
                assertEquals(66, points(0)[9]);
                // The array read earlier is checked again, so 66 must have been written into that
                // same array object.
                assertTrue(Arrays.toString(scores), Arrays.stream(scores).anyMatch(score -> score == 66));
        }

        @Test
        public void fVersusGameAlternatesAndComparesTotals() throws Exception {
                // KEY_NUM2 then FIRE reaches the second player's character choice.
                press(Canvas.KEY_NUM2, FIRE);
                int first = ((int[]) get("nCurrentPlayer"))[0];
                // Cycling through the choices three times each way, the second player can never
                // take the first player's character.
                for (int key : new int[] {LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT}) {
                        press(key);
                        assertNotEquals(first, ((int[]) get("nCurrentPlayer"))[1]);
                }
                press(FIRE);
                assertEquals(scene("SCENE_VERSUS"), scene());
                press(FIRE);
                // Player 0 rolls two gutter balls; only after both does the turn pass to player 1.
                gutterBall();
                press(FIRE);
                gutterBall();
                press(FIRE);
                assertArrayEquals(new int[] {0, 0}, gains(0)[0]);
                assertEquals(1, get("nTurnOfPlayer"));

                synchronized (canvas) {
                        set("nPinGain_player", new int[][][] {openGame(3, 4), openGame(3, 4)});
                        for (int player = 0; player < 2; player++)
                                gains(player)[9] = new int[] {-1, -1, -1};
                        set("nTimeOfRolling_player", new int[] {18, 18});
                        set("nTurnOfPlayer", 0);
                        set("nCurrentScene", scene("SCENE_GAME_SET_POSITION_P"));
                }
                gutterBall();
                press(FIRE);
                gutterBall();
                press(FIRE);
                assertEquals(1, get("nTurnOfPlayer"));
                for (int ball = 0; ball < 3 && scene() != scene("SCENE_GAME_STAGE_END"); ball++) {
                        waitFor("SCENE_GAME_SET_POSITION_P");
                        roll(4);
                        press(FIRE);
                }
                assertEquals(scene("SCENE_GAME_STAGE_END"), scene());
                // A third ball in player 1's tenth frame means its first two balls made a strike
                // or a spare, which puts its total above 63.
                assertNotEquals(-1, gains(1)[9][2]);
                assertEquals(63, points(0)[9]);
                assertTrue(points(1)[9] > 63);
                Screen screen = screen();
                // The losing and winning images are found at x = 26 and x = 92; player 0's total
                // is the lower one.
                assertTrue(screen.drewImage("imgTextLose", 26));
                assertTrue(screen.drewImage("imgTextWin", 92));

                // the first player's tenth frame ends on a third ball after a spare; the second player's
                // frame then starts on fresh pins, and its second ball faces what its first ball left
                synchronized (canvas) {
                        call("resetState");
                        set("nPinGain_player", new int[][][] {openGame(3, 4), openGame(3, 4)});
                        // Player 0's tenth frame is a 7 and 3 spare waiting for its third ball,
                        // with 20 balls rolled; player 1 has rolled 18.
                        gains(0)[9] = new int[] {7, 3, -1};
                        gains(1)[9] = new int[] {-1, -1, -1};
                        set("nTimeOfRolling_player", new int[] {20, 18});
                        set("nCurrentPlayer", new int[] {0, 2});
                        set("nPlayerPosition", new int[] {60, 60});
                        set("nCurrentScene", scene("SCENE_GAME_SET_POSITION_P"));
                }
                gutterBall();
                press(FIRE);
                assertEquals(1, get("nTurnOfPlayer"));
                // After player 0's bonus ball, player 1 starts with all ten pins standing.
                assertEquals(10, standing());
                // UP before the roll changes the hook setting, as kThrownBall checks.
                press(UP);
                roll(4);
                press(FIRE);
                int knocked = gains(1)[9][0];
                assertTrue("knocked " + knocked, knocked > 0 && knocked < 10);
                assertEquals(10 - knocked, standing());
        }

        private static int[] score(int[][] game) throws Exception {
                // Player 0's game is replaced and every frame total is set to -1; the temporary
                // score scene is then left to fill nPoint_player during the frames that follow.
                synchronized (canvas) {
                        ((int[][][]) get("nPinGain_player"))[0] = game;
                        ((int[][]) get("nPoint_player"))[0] = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        set("nCurrentScene", scene("SCENE_GAME_TEMPORARYSCORE"));
                }
                frames();
                return points(0);
        }

        @Test
        public void gScoreRules() throws Exception {
                // Ten open frames of 3 + 4 add up to 7, 14 … 70.
                assertArrayEquals(new int[] {7, 14, 21, 28, 35, 42, 49, 56, 63, 70}, score(openGame(3, 4)));

                int[][] game = openGame(3, 4);
                // A spare earns the next ball: 5 + 5 + 3 = 13.
                game[0] = new int[] {5, 5};
                assertEquals(13, score(game)[0]);
                // A strike earns the next two balls: 10 + 3 + 4 = 17, and the next frame adds 7 to
                // make 24.
                game[0] = new int[] {10, 0};
                assertEquals(17, score(game)[0]);
                assertEquals(24, score(game)[1]);
                game[1] = new int[] {10, 0};
                game[2] = new int[] {10, 0};
                // Three strikes followed by 3 and 4: 10+10+10 = 30, then 30+10+10+3 = 53, then
                // 53+10+3+4 = 70, then 77.
                assertArrayEquals(new int[] {30, 53, 70, 77}, Arrays.copyOf(score(game), 4));
                game[3] = new int[] {-1, -1};
                // Frame 2's bonus needs frame 4's first ball, which is -1, so that total stays -1.
                assertEquals(-1, score(game)[1]);

                game = openGame(3, 4);
                game[8] = new int[] {10, 0};
                game[9] = new int[] {10, 3, 4};
                // Eight frames make 56; a strike in frame 9 followed by 10 and 3 adds 23. The
                // tenth frame adds 10 + 3 + 4 = 17.
                assertEquals(56 + 23, score(game)[8]);
                assertEquals(56 + 23 + 17, score(game)[9]);
                game[9] = new int[] {7, 3, 5};
                // With a tenth frame of 7, 3, 5, frame 9 scores 10 + 7 + 3 = 20 and the tenth
                // scores 15.
                assertEquals(56 + 20 + 15, score(game)[9]);
                game[9] = new int[] {3, 4, -1};
                // An open tenth frame needs no third ball: 56 + 17 + 7 = 80.
                assertEquals(56 + 17 + 7, score(game)[9]);
                game[9] = new int[] {7, 3, -1};
                // A spare in the tenth with no third ball yet leaves that total at -1.
                assertEquals(-1, score(game)[9]);

                game = openGame(10, 0);
                game[9] = new int[] {10, 10, 10};
                // Twelve strikes in a row make 300.
                assertEquals(300, score(game)[9]);
        }

        private static void finishGame(int first, int second) throws Exception {
                // Installs a complete open game of 20 balls for player 0. FIRE on the score screen
                // leads to the stage end, and a second FIRE leaves it.
                synchronized (canvas) {
                        set("nPinGain_player", new int[][][] {openGame(first, second), openGame(-1, -1)});
                        set("nTimeOfRolling_player", new int[] {20, 0});
                        set("nCurrentScene", scene("SCENE_GAME_SCORE_P"));
                }
                frames();
                press(FIRE);
                assertEquals(scene("SCENE_GAME_STAGE_END"), scene());
                press(FIRE);
        }

        @Test
        public void hHighScoresKeepTheBestFive() throws Exception {
                set("nScoreList", new int[6]);
                // These games total 20, 90, 50, 70, 30 and 60. The best five keep the order 90,
                // 70, 60, 50, 30 and the 20 is dropped.
                int[][] games = {{1, 1}, {4, 5}, {2, 3}, {3, 4}, {1, 2}, {3, 3}};
                for (int[] game : games)
                        finishGame(game[0], game[1]);
                int[] best = {90, 70, 60, 50, 30};
                assertArrayEquals(best, Arrays.copyOf((int[]) get("nScoreList"), 5));

                press(Canvas.KEY_NUM3);
                Screen screen = screen();
                assertTrue(screen.drawn.contains("1. 90"));
                assertTrue(screen.drawn.contains("5. 30"));
                // 300 / 5 = 60, the mean of the five kept scores.
                assertTrue(screen.drawn.toString(), screen.drawn.contains("AVERAGE : 60"));

                set("nScoreList", new int[6]);
                // Zeroing the list and calling readScore brings back the same five, so the scores
                // are kept outside this array.
                call("readScore");
                assertArrayEquals(best, Arrays.copyOf((int[]) get("nScoreList"), 5));
        }

        @Test
        public void iInGameKeys() throws Exception {
                press(Canvas.KEY_NUM1, FIRE);
                assertEquals(scene("SCENE_GAME_SET_POSITION_P"), scene());
                // From the position scene, KEY_NUM1 shows the running score, KEY_NUM9 goes back,
                // KEY_STAR shows mini help, FIRE closes it, and each KEY_POUND flips sound.
                press(Canvas.KEY_NUM1);
                assertEquals(scene("SCENE_GAME_TEMPORARYSCORE"), scene());
                press(Canvas.KEY_NUM9);
                assertEquals(scene("SCENE_GAME_SET_POSITION_P"), scene());
                press(Canvas.KEY_STAR);
                assertTrue(screen().drawn.contains("MINI HELP"));
                press(FIRE);
                assertEquals(scene("SCENE_GAME_SET_POSITION_P"), scene());
                press(Canvas.KEY_POUND);
                assertFalse((Boolean) get("bSound"));
                press(Canvas.KEY_POUND);
                assertTrue((Boolean) get("bSound"));

                // One open frame of 2 balls is installed, so that the test can see the quit clear
                // it.
                gains(0)[0] = new int[] {3, 4};
                set("nTimeOfRolling_player", new int[] {2, 0});
                setScene("SCENE_GAME_SCORE_P");
                press(SOFT1);
                assertEquals(scene("SCENE_GAME_QUITTOMENU"), scene());
                // Choosing with LEFT, RIGHT, FIRE returns to the score screen, while LEFT, FIRE
                // quits to the menu. Quitting resets the first frame to -1 and the ball count to
                // 0.
                press(LEFT, RIGHT, FIRE);
                assertEquals(scene("SCENE_GAME_SCORE_P"), scene());
                press(SOFT1, LEFT, FIRE);
                assertEquals(scene("SCENE_MENU"), scene());
                assertArrayEquals(new int[] {-1, -1}, gains(0)[0]);
                assertEquals(0, ((int[]) get("nTimeOfRolling_player"))[0]);
        }

        @Test
        public void jStrikeSoundPlaysOnlyWhileSoundIsOn() throws Exception {
                // The strike player is stopped first, so that its state shows only what the score
                // scene does.
                Player player = (Player) get("sndStrike");
                player.stop();
                setScene("SCENE_GAME_SET_POSITION_P");
                // KEY_POUND is sent on the position scene; toMenu turned sound on, so this turns
                // it off.
                press(Canvas.KEY_POUND);
                synchronized (canvas) {
                        set("isStrike", true);
                        set("nCurrentScene", scene("SCENE_GAME_SCORE_P"));
                }
                frames();
                // With sound off, a strike on the score scene does not start the player.
                assertNotEquals(Player.STARTED, player.getState());

                setScene("SCENE_GAME_SET_POSITION_P");
                // The second KEY_POUND turns sound back on, and with nSndStrike set to 1 the score
                // scene starts the player.
                press(Canvas.KEY_POUND);
                synchronized (canvas) {
                        set("nSndStrike", 1);
                        set("nCurrentScene", scene("SCENE_GAME_SCORE_P"));
                }
                frames();
                assertEquals(Player.STARTED, player.getState());
                player.stop();
        }

        @Test
        public void kThrownBallKnocksPinsAndAGutterBallNone() throws Exception {
                // UP on the position scene is checked to set the first hook entry to -1 before the
                // roll.
                press(Canvas.KEY_NUM1, FIRE, UP);
                assertEquals(-1, ((int[]) get("nCurrentHookOnGage"))[0]);
                roll(4);
                int knocked = gains(0)[0][0];
                assertTrue("knocked " + knocked, knocked > 0);
                assertEquals(10 - knocked, standing());
                // A gutter ball as the second ball knocks nothing, so the pins left by the first
                // ball are unchanged.
                press(FIRE);
                gutterBall();
                assertEquals(0, gains(0)[0][1]);
                assertEquals(10 - knocked, standing());
        }

        @Test
        public void zExitEndsTheMidlet() throws Exception {
                assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MobileBowling);
                // Sent directly rather than through press, because that helper waits for the event
                // thread, which may no longer run once the MIDlet exits.
                display.keyPressed(Canvas.KEY_NUM6);
                // Polls for up to 5 s until MIDletBridge no longer reports a MobileBowling as the
                // current MIDlet.
                for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof MobileBowling; i++)
                        Thread.sleep(50);
                assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MobileBowling);
        }
}

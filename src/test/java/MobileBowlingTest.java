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

        private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
        private static final int SOFT1 = -6, SOFT2 = -7;

        private static DisplayAccess display;
        private static Canvas canvas;
        private static Graphics canvasGraphics;

        /** Stands in for the canvas's off-screen Graphics while a test reads what a screen draws. */
        static class Screen extends Graphics {
                final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());

                public void drawString(String str, int x, int y, int anchor) {
                        drawn.add(str);
                }

                public void drawImage(Image img, int x, int y, int anchor) {
                        drawn.add(System.identityHashCode(img) + "@" + x);
                }

                boolean drewImage(String image, int x) throws Exception {
                        return drawn.contains(System.identityHashCode(get(image)) + "@" + x);
                }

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
                Headless.main(new String[] {"--usesystemclassloader", "MobileBowling"});
                display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                for (int i = 0; i < 100 && display.getCurrent() == null; i++)
                        Thread.sleep(50);
                canvas = (Canvas) display.getCurrent();
                canvasGraphics = (Graphics) get("bufferedGraphics");
        }

        /** Each test but the first starts on the menu with a fresh game, as resetState leaves it. */
        @Before
        public void toMenu() throws Exception {
                if (scene() == scene("SCENE_TITLE"))
                        return;
                synchronized (canvas) {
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
                return ((int[][][]) get("nPinGain_player"))[player];
        }

        private static Object call(String name) throws Exception {
                Method m = canvas.getClass().getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(canvas);
        }

        private static int scene(String name) throws Exception {
                return field(name).getInt(null);
        }

        private static int scene() throws Exception {
                return field("nCurrentScene").getInt(canvas);
        }

        /** Presses the keys, and waits until the phone's event thread has handed them to the canvas. */
        private static void press(int... keys) throws InterruptedException {
                for (int key : keys)
                        display.keyPressed(key);
                CountDownLatch handled = new CountDownLatch(1);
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
                Thread.sleep(400);
        }

        private static void waitFor(String name) throws Exception {
                int wanted = scene(name);
                for (int i = 0; i < 600 && scene() != wanted; i++)
                        Thread.sleep(50);
                assertEquals(name, wanted, scene());
        }

        private static Screen screen() throws Exception {
                Screen screen = new Screen();
                synchronized (canvas) {
                        set("bufferedGraphics", screen);
                }
                frames();
                return screen;
        }

        /** From the position scene: fire, then stop the arc at nArc[direction] and the gauge at its first mark. */
        private static void roll(int direction) throws Exception {
                press(FIRE);
                synchronized (canvas) {
                        set("nPlayerDirection", direction);
                        press(FIRE);
                }
                synchronized (canvas) {
                        set("nPlayerPower", 0);
                        press(FIRE);
                }
                waitFor("SCENE_GAME_SCORE_P");
                frames();
        }

        private static void gutterBall() throws Exception {
                for (int i = 0; i < 12; i++)
                        press(LEFT);
                roll(0);
        }

        private static int standing() throws Exception {
                int n = 0;
                for (int pin : (int[]) get("nPinStatus"))
                        n += pin;
                return n;
        }

        @Test
        public void aStartShowsTitleAndAKeyLoadsTheMenu() throws Exception {
                assertEquals(scene("SCENE_TITLE"), scene());
                press(Canvas.KEY_NUM5);
                assertTrue((Boolean) get("bRun"));
                waitFor("SCENE_MENU");
                assertNotNull(get("imgFloorWhole"));
                assertNotNull(get("imgScoreStrike"));
        }

        @Test
        public void cOptionsFromTheRightSoftKey() throws Exception {
                press(SOFT2);
                assertEquals(scene("SCENE_LIST_SETTING"), scene());
                press(FIRE);
                assertFalse((Boolean) get("bVibrator"));
                press(DOWN, FIRE);
                assertFalse((Boolean) get("bSound"));
                Screen screen = screen();
                assertTrue(screen.drawn.contains("OPTIONS"));
                assertTrue(screen.drawn.contains("Vibration : OFF"));
                assertTrue(screen.drawn.contains("Sound : OFF"));
                press(SOFT1);
                assertEquals(scene("SCENE_MENU"), scene());
        }

        @Test
        public void jStrikeSoundPlaysOnlyWhileSoundIsOn() throws Exception {
                Player player = (Player) get("sndStrike");
                player.stop();
                setScene("SCENE_GAME_SET_POSITION_P");
                press(Canvas.KEY_POUND);
                synchronized (canvas) {
                        set("isStrike", true);
                        set("nCurrentScene", scene("SCENE_GAME_SCORE_P"));
                }
                frames();
                assertNotEquals(Player.STARTED, player.getState());

                setScene("SCENE_GAME_SET_POSITION_P");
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
                press(Canvas.KEY_NUM1, FIRE, UP);
                assertEquals(-1, ((int[]) get("nCurrentHookOnGage"))[0]);
                roll(4);
                int knocked = gains(0)[0][0];
                assertTrue("knocked " + knocked, knocked > 0);
                assertEquals(10 - knocked, standing());
                press(FIRE);
                gutterBall();
                assertEquals(0, gains(0)[0][1]);
                assertEquals(10 - knocked, standing());
        }

        @Test
        public void zExitEndsTheMidlet() throws Exception {
                assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MobileBowling);
                display.keyPressed(Canvas.KEY_NUM6);
                for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof MobileBowling; i++)
                        Thread.sleep(50);
                assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MobileBowling);
        }
}

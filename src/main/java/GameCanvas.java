/*
 * Runs a bowling game on a fixed 120 by 146 canvas: every scene is drawn into an offscreen image,
 * and paint copies that image to the screen through a clip rectangle held in static fields. After
 * init draws the title, the first key press starts a thread that loads the images. That thread
 * then loops, calling the draw method chosen by nCurrentScene under a lock on this canvas and
 * requesting a repaint. keyPressed moves nCurrentScene through the menu, the options, the
 * character choice and a throw sequence of position, direction, power, lane roll, pin crash and
 * score. Pin falls go into per-frame roll tables that drawBoard turns into running totals, and
 * one-player final scores are kept as a top-five list in a record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also the Runnable for its own game thread; one instance holds all game state in
 * fields shared between that thread and the key callbacks.
 */
class GameCanvas extends Canvas implements Runnable {

        /**
         * Logical screen size. The offscreen buffer is created at this size and the draw methods
         * lay out their literal coordinates for it, so changing it means moving those literals
         * too.
         */
        private static final int GAME_WIDTH = 120;
        private static final int GAME_HEIGHT = 146;

        /**
         * Anchor used by most image draws, placing an image by its top-left corner.
         */
        private static final int TOPLEFT = Graphics.TOP | Graphics.LEFT;

        private static final int BLACK = 0x00000000;
        private static final int WHITE = 0xffffff;
        private static final int LIGHTGRAY = 0xAAAAAA;
        private static final int DARKGRAY = 0x555555;
        
        /**
         * Offscreen buffer and its Graphics. Draw methods paint only here; paint copies this image
         * to the screen in one call and adds the saving notice when needed.
         */
        private Graphics bufferedGraphics;
        private Image bufferedImage;
        private static boolean bMoveWholePosition = true;
        /**
         * Clip rectangle that paint applies, set through changeClip. Narrowing it, to the lane
         * during a roll or to the pin area during a crash, means repaintAll still asks for the
         * full screen but only that part of the buffer reaches the display. Static, so it is
         * shared by every instance.
         */
        private static int clipx = 0, clipy = 0;
        private static int clipw = GAME_WIDTH;
        private static int cliph = GAME_HEIGHT;

        /**
         * Single generator shared by rand(min, max), which the pin-hit methods use to pick random
         * pattern variants.
         */
        private static Random rand = new Random();

        /**
         * Scene ids. run picks a draw method and keyPressed picks a key branch by comparing
         * nCurrentScene against these; the values only need to be distinct.
         */
        private static final int SCENE_TITLE = 1;
        private static final int SCENE_MENU = 2;
        private static final int SCENE_LIST_HELP = 21;
        private static final int SCENE_LIST_HELP2 = 29;
        private static final int SCENE_LIST_CREDIT = 25;
        private static final int SCENE_LIST_SETTING = 22;
        private static final int SCENE_LIST_HIGHSCORE = 24;
        private static final int SCENE_SELECT_PLAYER = 4;
        private static final int SCENE_VERSUS = 41;
        private static final int SCENE_GAME_SET_POSITION_P = 51;
        private static final int SCENE_GAME_SET_DIRECTION_P = 52;
        private static final int SCENE_GAME_SET_POWER_P = 53;
        private static final int SCENE_GAME_ROLLING_P = 54;
        private static final int SCENE_GAME_CRASH_P = 55;
        private static final int SCENE_GAME_SCORE_P = 56;
        private static final int SCENE_GAME_TEMPORARYSCORE = 60;
        private static final int SCENE_GAME_TEMPORARYHELP = 61;
        private static final int SCENE_GAME_QUITTOMENU = 71;
        private static final int SCENE_GAME_STAGE_END = 7;
        private static final int SCENE_GAME_RECORD = 8;

        /**
         * Active scene. It starts at 0, which matches no case in run or keyPressed, until
         * drawTitle sets SCENE_TITLE.
         */
        private int nCurrentScene = 0;
        /**
         * Scene to go back to when the in-game score or help overlay is dismissed; set just before
         * switching to SCENE_GAME_TEMPORARYSCORE or SCENE_GAME_TEMPORARYHELP.
         */
        private int nReturnedScene = 0;
        /**
         * Player whose turn it is, 0 or 1, used as the index into the per-player arrays; during
         * two-player character choice it instead marks which player is choosing.
         */
        private int nTurnOfPlayer = 0;
        private int nTheNumberOfPlayers = 1;
        /**
         * Highlighted options row, kept in 0..2 by the modulo in keyPressed: 0 toggles vibration,
         * 1 sound and 2 backlight.
         */
        private int nPositionOfEnv = 0;
        private boolean bVibrator = true;
        private boolean bSound = true;
        private boolean bBacklight = true;

        private int nStage = 0;
        /**
         * Step counter for drawCrash, 0 to 5. Step 5 sets it to -1 so that the increment at the
         * end of that call restarts it at 0 for the next throw.
         */
        private int nCrashStep = 0;
        /**
         * Set when the roll reaches the pins so the first crash frame is painted with the
         * full-screen clip; drawCrash clears it and narrows the clip from the second frame on.
         */
        private boolean bNewScene = true;
        /**
         * Set by attackPinFinish when the last roll counts as a strike; drawScore reads it to
         * flash the strike picture and play the sound.
         */
        private boolean isStrike = false;
        /**
         * Set by the last crash step when the pin statuses add up to 0; drawScore then shows the
         * character's animation instead of the still picture.
         */
        private boolean isClear = false;

        /**
         * True while the next ball is the first of a frame. drawCrash flips it after each ball and
         * attackPinFinish forces it back to true after ten pins fall, so a strike ends the frame.
         * The score-scene key handler stands the pins up again whenever it is true.
         */
        private boolean isFirstShot = true;
        /**
         * Ball position in lane-view coordinates. X is set from the standing position when the
         * throw starts and drifts with hook and direction; Y starts at 130 and drops each frame
         * until it reaches 20 or less.
         */
        private int nRollingBallXonLane = 65;
        private int nRollingBallYonLane = 130;
        /**
         * Index into the current character's nActorPower row, advanced one step per frame by
         * drawSetPower while the gauge runs.
         */
        private int nPlayerPower = 0;
        /**
         * Index 0..15 into the nArc tables, advanced one step per frame by drawSetDirection; FIRE
         * freezes whichever value is current.
         */
        private int nPlayerDirection = 0;
        private int nPlayerHook = 0;
        /**
         * Standing-position marker x for each player, moved 5 pixels per LEFT or RIGHT and held
         * between 5 and 114.
         */
        private int[] nPlayerPosition = {60, 60};
        /**
         * Delay of the game loop in milliseconds: 100 normally, 300 on the ending screen, and 1500
         * for the one frame after a roll knocks down ten pins.
         */
        private int SLEEP_TIME = 100;
        private int nSelectedMenu = 1;
        /**
         * Animation phase shared by several draw methods. The update -1 * (x - 1) flips it between
         * 0 and 1, so each two-frame sprite pair alternates on every call that updates it.
         */
        private int nAnimationToggle = 0;
        /**
         * Guards the game thread so that keys on the title screen start it once.
         */
        private boolean bRun = false;
        private boolean bMakeBack = true;
        /**
         * maxProgress matches the eleven drawProgress calls in loadResource, so the bar is full
         * after the last one; numProgress counts the calls made so far.
         */
        private int maxProgress = 11, numProgress = 0;
        /**
         * Loading-screen pictures that drawProgress draws, which is why drawTitle loads them
         * before the game thread starts.
         */
        private Image[] imgLoad = new Image[2];
        private Image imgTitle;
        private Image imgSelectMsg;
        private Image imgState;
        private Image[] imgSelectPlayerTitle = new Image[2];
        private Image imgSelectTarget;
        /**
         * imgPower, imgGageHook and imgHookSelection are indexed by character number 0..2, the
         * same values nCurrentPlayer holds.
         */
        private Image[] imgPower = new Image[3];
        private Image[] imgGageHook = new Image[3];
        private Image[] imgHookSelection = new Image[3];
        private Image imgBoy;
        /**
         * Two animation frames indexed by nAnimationToggle; the girl and guy arrays below follow
         * the same pattern.
         */
        private Image[] imgBoyAnimation = new Image[2];
        private Image imgGirl;
        private Image[] imgGirlAnimation = new Image[2];
        private Image imgGuy;
        private Image[] imgGuyAnimation = new Image[2];
        private Image imgCharacterMask;
        private Image imgVersus;

        /**
         * Player label pictures, indexed by player 0 or 1 on the two-player boards.
         */
        private Image[] imgTextPlayer = new Image[2];

        private Image imgFloorWhole;
        private Image imgGageDirection;
        private Image imgGageHookPoint;
        private Image imgPosition;
        private Image imgPinSmall;

        private Image imgBoard;
        private Image imgBoardMask;

        private Image imgSureYes;
        private Image imgSureNo;

        private Image imgStrike;
        private Image imgStrike_s;

        /**
         * Digit pictures 0..9, indexed by the digit value itself when drawBoard and drawEnding
         * draw roll counts and totals.
         */
        private Image[] imgScore = new Image[10];
        private Image imgTotal;
        private Image imgScoreMiss;
        private Image imgScoreSpare;
        private Image imgScoreStrike;

        private Image imgLane;
        private Image imgLaneBall;
        private Image imgLanePin;

        private Image imgCrashBack;
        /**
         * imgPin[0], [1] and [2] draw crash-view pins whose status is 1, 3 and 6; imgBall holds
         * the ball picture for each of the three crash steps.
         */
        private Image[] imgPin = new Image[3];
        private Image[] imgBall = new Image[3];

        private Image imgTextWin;
        private Image imgTextLose;

        private Image imgScoreBox;

        private Image imgCapture;

        /**
         * Five stored high scores, highest first, plus a sixth slot that writeScore uses for the
         * new score while sorting.
         */
        private int[] nScoreList = {0,0,0,0,0,0};

        /**
         * Power-gauge marker y positions for each character, stepped through cyclically by
         * drawSetPower; each row rises and then falls so the marker sweeps back and forth. Every
         * value appears in nPowerEachIndex, where a smaller y means more power: row 2 reaches 52
         * (power 100), row 0 only 57 (85) and row 1 only 62 (70).
         */
        private static int[][] nActorPower = {
            {57,62,68,74,79,84,79,74,68,62},
            {62,68,74,79,84,79,74,68},
            {52,57,62,68,74,79,84,79,74,68,62,57}
        };
        /**
         * Gauge y values in power order; convertPositionToRealPower maps index i to 100 - 15 * i,
         * giving 100, 85, 70, 55, 40, 25 and 10.
         */
        private static int[] nPowerEachIndex = {52,57,62,68,74,79,84};
        /**
         * Power of the current throw, 10..100. The ball climbs nRealPower / 10 pixels per frame,
         * and the power also decides how far up the lane the hook starts acting.
         */
        private static int nRealPower = 100;
        /**
         * Lowest and highest hook value per character; changeHook wraps nCurrentHookOnGage inside
         * this range, so character 1, for example, can hook from -3 to 1.
         */
        private static int[][] nActorHook = {
            {-2,2},
            {-3,1},
            {-1,2},
        };
        /**
         * Lateral drift per lane frame, taken from nArc at the moment FIRE is pressed in the
         * direction scene; it ranges from -4 to 4.
         */
        private static int nRealDirection;
        /**
         * Needle end points on the direction gauge, drawn from the pivot (64, 112). The sixteen
         * entries sweep from x 48 out to 80 and back, so the needle swings left and right.
         */
        private static int[] nArcX = { 48, 52, 56, 60, 64, 68, 72, 76, 80, 76, 72, 68, 64, 60, 56, 52 };
        private static int[] nArcY = { 96, 93, 91, 90, 89, 90, 91, 93, 96, 93, 91, 90, 89, 90, 91, 93 };
        /**
         * Drift value for each needle index, matching the needle: index 0 (x 48) is -4, index 8 (x
         * 80) is +4, and indices 4 and 12 (x 64, straight up) are 0.
         */
        private static int[] nArc = { -4, -3, -2, -1,0,1,2,3,4,3,2,1,0,-1,-2,-3};
        /**
         * Ten pin positions per row. Row 0 is x and row 1 is y on the small overview, row 2 is y
         * on the lane view (x comes from row 0 less 4), and rows 3 and 4 are x and y in the crash
         * view. Index 0 has the largest overview y and indices 6 to 9 share the smallest, so
         * drawing from 9 down to 0 puts the lower pins on top.
         */
        private static int[][] nPinPosition = {
            {62, 59, 65, 56, 62, 68, 53, 59, 65, 71},
            {27, 25, 25, 23, 23, 23, 21, 21, 21, 21},
            {18, 14, 14, 10, 10, 10,  6,  6,  6,  6},
            {59, 51, 67, 44, 59, 74, 38, 52, 66, 80},
            {12,  9,  9,  6,  6,  6,  3,  3,  3,  3}
        };
        /**
         * Character chosen by each player: 0 boy, 1 girl, 2 guy, as the drawing switches map them.
         */
        private int[] nCurrentPlayer = {0, 0};
        /**
         * Hook value each player set with UP and DOWN, kept inside that character's nActorHook
         * range; drawLaneRolling adds it to the ball x each frame once the ball is far enough up
         * the lane.
         */
        private int[] nCurrentHookOnGage = {0,0};
        /**
         * Per-pin state: 1 standing, 0 down and cleared. Values 3 and 6 come from the hit patterns
         * and are drawn as falling pins until attackPinFinish counts them and sets them to 0.
         */
        private int[] nPinStatus = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        /**
         * X of the ball sprite in crash steps 1 to 3, filled at step 0; -50 keeps it out of the
         * drawn area for a gutter ball.
         */
        private int[] nBallXonCrash = {0,0,0};
        /**
         * Base ball x for each crash step (row) and lane slot 0..4 (column). The last row is the
         * step nearest the pins and has the narrowest spread; the earlier rows are shifted further
         * by the throw's curve.
         */
        private int[][] nBallXonCrashArray = {
            {25,43,60,77,95},
            {28,44,60,76,92},
            {32,46,60,74,88}
        };
        /**
         * Pins knocked down per roll for each player and frame, -1 for a roll not yet made; frame
         * 9 has a third slot for its bonus ball. attackPinFinish writes it and drawBoard reads it.
         */
        private int[][][] nPinGain_player = {
            {
                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1, -1 }
            },
            {
                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1, -1 }
            }
        };
        /**
         * Running total after each frame, -1 until drawBoard has the rolls it needs to settle that
         * frame.
         */
        private int[][] nPoint_player = {
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }
        };
        /**
         * Rolls counted per player, reaching 1..21. Roll n lands in frame (n - 1) / 2, slot (n -
         * 1) % 2, except roll 21, which is the tenth frame's third ball; a strike in frames 1 to 9
         * counts as two rolls.
         */
        private int[] nTimeOfRolling_player = {0, 0};
        /**
         * Pins knocked down by the latest roll, counted in attackPinFinish.
         */
        private int nTempGain = 0;
        private int nTempScore;
        private int nPointX;
        private int nPointY;

        private MobileBowling midletBowling;
        /**
         * While 1, drawScore may start the strike sound. drawScore sets it to 0 when it does, and
         * each drawCrash call sets it back to 1, so the sound plays at most once per score scene.
         */
        private int nSndStrike = 1;
        private Player sndStrike;

        private RecordStore db;
        /**
         * True while writeScore runs: paint adds a notice and keyPressed drops keys.
         */
        private boolean saving = false;

        /**
         * Only creates the buffer and sets its font; the images and the sound come later, from
         * init and from the game thread.
         */
        GameCanvas(MobileBowling midletBowling) {
                this.midletBowling = midletBowling;
                this.bufferedImage = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
                this.bufferedGraphics = bufferedImage.getGraphics();
                bufferedGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        }


        /**
         * Must run before the first key press: it loads the sound and draws the title, which also
         * loads the loading-bar images and sets SCENE_TITLE so a key can start the game thread.
         */
        void init() {
                soundLoad();
                drawTitle();
        }

        /**
         * Builds and prefetches the strike sound from the MIDI resource. On failure the exception
         * is printed and sndStrike can stay null; drawScore wraps start() in its own catch, so the
         * sound then simply does not play.
         */
        void soundLoad() {
                try {
                        sndStrike = Manager.createPlayer(getClass().getResourceAsStream("/strike.mid"), "audio/midi");
                        sndStrike.prefetch();
                } catch (Exception e) {
                        System.out.println("Exception at soundLoad() method : " + e.toString());
                }
        }

        /**
         * Prepares a new game after one ends or is quit. The roll, score and pin tables get new
         * arrays, the turn and roll counters go to zero, and the menu highlight, first-shot flag,
         * sound permission and hook values return to their starting values.
         */
        public void resetState() {

                // Fresh literals replace the arrays rather than refilling them, so the -1 markers
                // and the three-slot tenth frame are restored in one step.
                int pinStatus[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                int[][][] pinGain_player = {
                        {
                                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
                                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1, -1 }
                        },
                        {
                                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
                                { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1, -1 }
                        }
                };
                int point_player[][] = {
                        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
                        { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }
                };
                nPinStatus = pinStatus;
                nPinGain_player = pinGain_player;
                nPoint_player = point_player;
                nTurnOfPlayer = 0;
                nTimeOfRolling_player[nTurnOfPlayer] = 0;
                nTimeOfRolling_player[1] = 0;
                nTempGain = 0;
                nTempScore = 0;
                isFirstShot = true;
                nSndStrike = 1;
                nSelectedMenu = 1;

                bRun = false;
                bMakeBack = true;
                nPlayerPosition[0] = 60;
                nCurrentHookOnGage[0] = 0;
                nCurrentHookOnGage[1] = 0;

        }

        /**
         * Copies the buffer under the stored clip. While saving, it then resets the clip to a
         * 22-pixel band across the middle of the real screen and draws a two-line notice there;
         * that band is sized with getWidth and getHeight, not the game size.
         */
        public void paint(Graphics g) {
                g.setClip(clipx, clipy, clipw, cliph);
                g.drawImage(bufferedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (saving) {
                        g.setClip(0, getHeight() >> 1, getWidth(), 22);
                        g.setColor(WHITE);
                        g.fillRect(0, getHeight() >> 1, getWidth(), 22);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(BLACK);
                        g.drawString("Saving data", getWidth() >> 1, (getHeight() >> 1) + 1,Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Please wait", getWidth() >> 1, (getHeight() >> 1) + 11,Graphics.HCENTER | Graphics.TOP);
                }
        }

        /**
         * Asks for a repaint of the whole game area; paint's own clip decides how much of it
         * actually changes on screen.
         */
        private void repaintAll() {
                repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }

        /**
         * Integer in [min, max]. The unsigned shift drops the sign bit so the modulo is never
         * negative. For rand(-2, 7) the range holds 10 values, so the modulo gives 0..9 and adding
         * -2 gives -2..7.
         */
        private static int rand(int min, int max) {
                return (rand.nextInt() >>> 1) % (max - min + 1) + min;
        }

        /**
         * Game thread body. loadResource runs here first, drawing the progress bar, and ends by
         * switching to the menu. After that each pass sleeps SLEEP_TIME, draws the active scene
         * into the buffer and asks for a repaint. Scenes with no case, such as the title, draw
         * nothing, and any exception in a pass is swallowed so the loop carries on.
         */
        public void run() {
                loadResource();
                while (true) {
                        try {
                                Thread.sleep(SLEEP_TIME);
                                // The lock on this keeps a whole frame, the drawing and its
                                // repaint request, together as one step.
                                synchronized (this) {
                                switch (nCurrentScene) {
                                        case SCENE_MENU:
                                                drawMenu();
                                                break;
                                        case SCENE_SELECT_PLAYER:
                                                drawSelectPlayer();
                                                break;
                                        case SCENE_GAME_STAGE_END:
                                                // Set on every ending frame; the key that leaves
                                                // this scene puts it back to 100.
                                                SLEEP_TIME = 300;
                                                drawEnding();
                                                break;
                                        case SCENE_LIST_HELP:
                                                drawHelp();
                                                break;
                                        case SCENE_LIST_SETTING:
                                                drawEnvironment();
                                                break;
                                        case SCENE_LIST_HIGHSCORE:
                                                showHighScore();
                                                break;
                                        case SCENE_LIST_CREDIT:
                                                drawCredit();
                                                break;
                                        case SCENE_LIST_HELP2:
                                                drawHelp2();
                                                break;
                                        case SCENE_VERSUS:
                                                drawVersus();
                                                break;
                                        case SCENE_GAME_SET_POSITION_P:
                                                // The position, direction and score scenes redraw
                                                // the whole screen, so the clip goes back to full
                                                // size.
                                                changeClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                                                drawSetPosition();
                                                break;
                                        case SCENE_GAME_SET_DIRECTION_P:
                                                changeClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                                                drawSetDirection();
                                                break;
                                        case SCENE_GAME_SET_POWER_P:
                                                // This case sets no clip of its own; drawSetPower
                                                // only repaints its gauge strip over the frame
                                                // already in the buffer.
                                                drawSetPower();
                                                break;
                                        case SCENE_GAME_ROLLING_P:
                                                drawLaneRolling();
                                                break;
                                        case SCENE_GAME_CRASH_P:
                                                drawCrash();
                                                break;
                                        case SCENE_GAME_SCORE_P:
                                                changeClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                                                drawScore();
                                                break;
                                        // Draws the boards over whatever the buffer last held, so
                                        // the overlay appears on top of the interrupted scene.
                                        case SCENE_GAME_TEMPORARYSCORE:
                                                drawTemporaryBoard();
                                                break;
                                        // Reuses the first help page and paints over its title bar
                                        // with a different caption.
                                        case SCENE_GAME_TEMPORARYHELP:
                                                drawHelp();
                                                bufferedGraphics.setColor(0xEF7C00);
                                                bufferedGraphics.fillRect(0,6,GAME_WIDTH,13);
                                                bufferedGraphics.setColor(BLACK);
                                                bufferedGraphics.drawString("MINI HELP",60,6,Graphics.HCENTER|Graphics.TOP);
                                                break;
                                        case SCENE_GAME_QUITTOMENU:
                                                drawSure();
                                                break;
                                }
                                repaintAll();
                                }
                        } catch (Exception e) {
                        }
                }

        }

        /**
         * Vibrates for the given number of milliseconds when the vibration option is on.
         */
        private void callVibration(int time) {
                if (bVibrator)
                        Display.getDisplay(midletBowling).vibrate(time);
        }

        /**
         * Integer.MAX_VALUE asks for the backlight to stay on as long as the device allows and 0
         * stops it, so toggling the option takes effect at once.
         */
        private void turnOnLight() {
                Display.getDisplay(midletBowling).flashBacklight(bBacklight ? Integer.MAX_VALUE : 0);
        }

        /**
         * Toggled by the # key during play; drawScore checks the flag before starting the strike
         * sound.
         */
        private void switchSound() {
                bSound = !bSound;
        }

        /**
         * First help page: floor background, title bar and panel, then three gauge pictures, each
         * beside the lines that explain it.
         */
        private void drawHelp() {
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                bufferedGraphics.setColor(0xEF7C00);
                bufferedGraphics.fillRect(0, 6, GAME_WIDTH, 13);
                
                bufferedGraphics.setColor(0xFF9D30);
                bufferedGraphics.fillRect(4, 23, 112, 117);
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.fillRect(0, 19, GAME_WIDTH, 2);
                bufferedGraphics.drawRect(3, 22, 113, 118);

                bufferedGraphics.drawImage(imgPosition, 5, 25, TOPLEFT);

                bufferedGraphics.drawImage(imgGageHook[2], 5, 60, TOPLEFT);

                bufferedGraphics.drawImage(imgGageDirection, 5, 95, TOPLEFT);


                bufferedGraphics.drawString("HELP (1/2)", GAME_WIDTH / 2, 6, Graphics.HCENTER | Graphics.TOP);
                bufferedGraphics.drawString("1.standing", 47, 23, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("position", 47, 34, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString(":left,right", 47, 45, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("2.hook", 47, 64, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString(":up,down", 47, 75, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("3.set angle", 47, 96, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("& power ", 47, 107, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString(":'OK' ", 47, 118, Graphics.TOP | Graphics.LEFT);

        }

        /**
         * Second help page; item i is drawn at y = i * 14 + 10, so item 1 sits at 24, just inside
         * the panel that starts at 23.
         */
        private void drawHelp2() {
                String[] help = { "HELP (2/2)", "4.View Score : ", " '1' Button",
                                "5.Sound On/Off :", " '#' Button", "6.Mini Help : ", " '*' Button" };
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                bufferedGraphics.setColor(0xEF7C00);
                bufferedGraphics.fillRect(0, 6, GAME_WIDTH, 13);
                
                bufferedGraphics.setColor(0xFF9D30);
                bufferedGraphics.fillRect(4, 23, 112, 87);
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.fillRect(0, 19, GAME_WIDTH, 2);
                bufferedGraphics.drawRect(3, 22, 113, 88);

                bufferedGraphics.drawString(help[0], 60, 6, Graphics.HCENTER | Graphics.TOP);
                for (int i = 1; i < help.length; i++) {
                        bufferedGraphics.drawString(help[i], 6, i * 14 + 10, Graphics.TOP | Graphics.LEFT);
                }
        }

        /**
         * Credits page, drawn like the help pages with its rows at y = i * 14 + 15.
         */
        private void drawCredit() {
                String[] cred = {
                                "CREDITS", "Producer & Designer ", " : Alex Moran",
                                "Programmer", " : Sam Okada",
                                "T720 version", " : Acme Mobile" };
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                bufferedGraphics.setColor(0xEF7C00);
                bufferedGraphics.fillRect(0, 6, GAME_WIDTH, 13);
                
                bufferedGraphics.setColor(0xFF9D30);
                bufferedGraphics.fillRect(4, 23, 112, 98);
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.fillRect(0, 19, GAME_WIDTH, 2);
                bufferedGraphics.drawRect(3, 22, 113, 99);

                bufferedGraphics.drawString(cred[0], 60, 6, Graphics.HCENTER | Graphics.TOP);
                for (int i = 1; i < cred.length; i++) {
                        bufferedGraphics.drawString(cred[i], 6, i * 14 + 15, Graphics.TOP | Graphics.LEFT);
                }
        }

        /**
         * Options page. The highlighted row is drawn as white text on a black bar at y =
         * (nPositionOfEnv + 2) * 15: row 0 gives 30, the vibration line, and row 1 gives 45, the
         * sound line.
         */
        private void drawEnvironment() {
                clearScreen(WHITE);
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.drawRect(5, 5, 110, 136);

                bufferedGraphics.fillRect(30, 0, 60, 15);
                bufferedGraphics.fillRect(0, 131, 30, 15);
                bufferedGraphics.fillRect(90, 131, 30, 15);

                if (bVibrator) {
                        if (nPositionOfEnv != 0)
                                bufferedGraphics.drawString("Vibration : ON", 15, 30, Graphics.TOP | Graphics.LEFT);
                        else {
                                bufferedGraphics.setColor(BLACK);
                                bufferedGraphics.fillRect(10, (nPositionOfEnv + 2) * 15, 100, 14);
                                bufferedGraphics.setColor(WHITE);
                                bufferedGraphics.drawString("Vibration : ON", 15, 30, Graphics.TOP | Graphics.LEFT);
                        }
                } else {
                        if (nPositionOfEnv != 0)
                                bufferedGraphics.drawString("Vibration : OFF", 15, 30, Graphics.TOP | Graphics.LEFT);
                        else {
                                bufferedGraphics.setColor(BLACK);
                                bufferedGraphics.fillRect(10, (nPositionOfEnv + 2) * 15, 100, 14);
                                bufferedGraphics.setColor(WHITE);
                                bufferedGraphics.drawString("Vibration : OFF", 15, 30, Graphics.TOP | Graphics.LEFT);
                        }
                }
                // Restores black because a highlighted vibration row leaves the color white.
                bufferedGraphics.setColor(BLACK);
               
                if (bSound) {
                        if (nPositionOfEnv != 1)
                                bufferedGraphics.drawString("Sound : ON", 15, 45, Graphics.TOP | Graphics.LEFT);
                        else {
                                bufferedGraphics.setColor(BLACK);
                                bufferedGraphics.fillRect(10, (nPositionOfEnv + 2) * 15, 100, 14);
                                bufferedGraphics.setColor(WHITE);
                                bufferedGraphics.drawString("Sound : ON", 15, 45, Graphics.TOP | Graphics.LEFT);
                        }
                } else {
                        if (nPositionOfEnv != 1)
                                bufferedGraphics.drawString("Sound : OFF", 15, 45, Graphics.TOP | Graphics.LEFT);
                        else {
                                bufferedGraphics.setColor(BLACK);
                                bufferedGraphics.fillRect(10, (nPositionOfEnv + 2) * 15, 100, 14);
                                bufferedGraphics.setColor(WHITE);
                                bufferedGraphics.drawString("Sound : OFF", 15, 45, Graphics.TOP | Graphics.LEFT);
                        }
                }
                bufferedGraphics.setColor(BLACK);
                // White for the labels that sit on the black bars drawn at the top and in the
                // bottom corners.
                bufferedGraphics.setColor(WHITE);

                bufferedGraphics.drawString("OPTIONS", GAME_WIDTH / 2, 1, Graphics.HCENTER | Graphics.TOP);
                bufferedGraphics.drawString("BACK", 3, GAME_HEIGHT - 15, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("OK", GAME_WIDTH - 27, GAME_HEIGHT - 15, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * High score page: the five stored scores in two columns and the mean of the nonzero ones.
         */
        private void showHighScore() {
                clearScreen(WHITE);
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.drawRect(5, 5, 110, 136);
                bufferedGraphics.drawString("HIGH SCORE", 35, 10, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("1. " + nScoreList[0], 10, 35, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("2. " + nScoreList[1], 10, 50, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("3. " + nScoreList[2], 10, 65, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("4. " + nScoreList[3], 70, 35, Graphics.TOP | Graphics.LEFT);
                bufferedGraphics.drawString("5. " + nScoreList[4], 70, 50, Graphics.TOP | Graphics.LEFT);
                // The list is sorted highest first, so the loop stops at the first 0. Scores 150
                // and 120 followed by zeros give sum 270 and i equal to 2, so the average shown is
                // 135.
                int i = 0, sum = 0;
                for (i = 0; i < 5 && nScoreList[i] != 0; i++)
                        sum += nScoreList[i];
                // With no scores i stays 0, so the division is skipped and 0 is shown.
                if (i != 0)
                        sum /= i;
                bufferedGraphics.drawString("AVERAGE : " + sum, 35, 90, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Loads the five high scores from the record store, creating it with five zero entries
         * when it has no records.
         */
        private void readScore() {
                try {
                        db = RecordStore.openRecordStore("jgebowlscr", true);
                        if (db == null)
                                return;
                        if (db.getNumRecords() == 0) {
                                // baos is never reset inside the loop, so record k holds k encoded
                                // entries; this is the same layout writeScore produces and the
                                // else branch expects.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(baos);
                                for (int i = 0; i < 5; i++) {
                                        try {
                                                dos.writeUTF(Integer.toString(0));
                                        } catch (IOException ex) {
                                                System.out.println("Exception at Writing INIT-SCORE");
                                        }
                                        byte[] data = baos.toByteArray();
                                        db.addRecord(data, 0, data.length);
                                }
                                dos.close();
                                baos.close();
                        } else {
                                // Length of the previous record read as a string, i.e. where the
                                // new entry's bytes begin inside the next record.
                                int pos = 0;

                                for (int i = 0; i < 5; i++) {

                                        // Example with stored scores 150 and then 90: record 1 is
                                        // the length bytes 0, 3 followed by the digits 150, five
                                        // chars, so substring(2) gives 150 and pos becomes 5.
                                        // Record 2 is nine chars and substring(7) gives 90.
                                        String str = new String(db.getRecord(i + 1));
                                        // each record repeats all earlier entries; skip them and the 2-byte UTF length
                                        nScoreList[i] = Integer.parseInt(str.substring(pos+ 2));
                                        pos = str.length();

                                }

                        }
                        // Closed after either branch. If an exception is thrown it is printed
                        // instead, and nScoreList keeps whatever was parsed before it.
                        db.closeRecordStore();
                        return;
                } catch (Exception e) {
                        System.out.println("Exception at readScore() method : " + e.toString());
                }
        }

        /**
         * Adds a finished one-player score to the top five and rewrites the record store, showing
         * a saving notice meanwhile.
         */
        private void writeScore(int newScore) {
                // repaint plus serviceRepaints makes the notice appear before the slow store work
                // begins.
                saving = true;
                repaint();
                serviceRepaints();
                // The new score goes in the spare sixth slot, and the exchange sort below orders
                // all six highest first, so the lowest ends in slot 5 and is not stored. Example:
                // 150, 120, 90, 0, 0 with 130 becomes 150, 130, 120, 90, 0, with 0 left in slot 5.
                nScoreList[5] = newScore;
                for (int i = 0; i < 5; i++) {
                        for (int j = i + 1; j < 6; j++) {
                                if (nScoreList[i] < nScoreList[j]) {
                                        int tmp = nScoreList[i];
                                        nScoreList[i] = nScoreList[j];
                                        nScoreList[j] = tmp;
                                }
                        }
                }
                try {
                        db = RecordStore.openRecordStore("jgebowlscr", true);
                        if (db == null)
                                return;
                        // The store is deleted and created again so the new records get ids 1 to
                        // 5, which readScore relies on when it calls getRecord(i + 1).
                        if (db.getNumRecords() != 0) {
                                db.closeRecordStore();
                                RecordStore.deleteRecordStore("jgebowlscr");
                                db = RecordStore.openRecordStore("jgebowlscr", true);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);

                        // Each record gets the stream's whole content so far, so record i holds
                        // entries 0..i; readScore skips the earlier ones.
                        for (int i = 0; i < 5; i++) {
                                dos.writeUTF(Integer.toString(nScoreList[i]));
                                byte[] data = baos.toByteArray();
                                int nID_ScoreDB = db.addRecord(data, 0, data.length);
                                System.out.print("nID_ScoreDB[" + i + "] : " + nID_ScoreDB);
                        }
                        dos.close();
                        baos.close();
                        db.closeRecordStore();
                } catch (Exception e) {
                        System.out.println("Exception at writeScore() method : " + e.toString());
                }
                // Cleared outside the try, so keys work again even when saving failed.
                saving = false;
                repaint();
                serviceRepaints();

        }

        boolean areYouSure = false;
        /**
         * Two pairs of raw soft-key codes, compared directly with keyCode; some scenes check both
         * pairs and others only one code.
         */
        private static final int EMULATOR_SOFT1 = -6;
        private static final int EMULATOR_SOFT2 = -7;
        private static final int KEY_SOFT1 = -20;
        private static final int KEY_SOFT2 = -21;

        /**
         * Drives the scene state machine from key input. Each scene branch reads the key, updates
         * game fields and sets nCurrentScene, and the game thread draws the new scene on its next
         * pass.
         */
        public void keyPressed(int keyCode) {

                // Keys are dropped while writeScore shows its notice.
                if (saving) {
                        return;
                }

                int gameAction = getGameAction(keyCode);

                switch (nCurrentScene) {
                        // Any key on the title screen starts the game thread once; the thread
                        // itself moves the scene to the menu after loading.
                        case SCENE_TITLE:
                                if (!bRun) {
                                        new Thread(this).start();
                                        bRun = true;
                                }
                                break;
                        case SCENE_MENU:
                                // Digit keys 1 to 6 choose a menu entry directly: keyCode -
                                // KEY_NUM0 is the digit, so pressing 3 gives 3 and opens the high
                                // scores.
                                if (keyCode > KEY_NUM0 && keyCode < KEY_NUM7) {
                                        nSelectedMenu = keyCode - KEY_NUM0;
                                        switch (nSelectedMenu) {
                                                case 1:
                                                        nTheNumberOfPlayers = 1;
                                                        nCurrentScene = SCENE_SELECT_PLAYER;
                                                        break;
                                                case 2:
                                                        nTheNumberOfPlayers = 2;
                                                        nCurrentScene = SCENE_SELECT_PLAYER;
                                                        break;
                                                case 3:
                                                        nCurrentScene = SCENE_LIST_HIGHSCORE;
                                                        break;
                                                case 4:
                                                        nCurrentScene = SCENE_LIST_HELP;
                                                        break;
                                                case 5:
                                                        nCurrentScene = SCENE_LIST_CREDIT;
                                                        break;
                                                case 6:
                                                        midletBowling.midletExit();
                                                        break;
                                        }
                                } else if (keyCode == KEY_SOFT1 || gameAction == FIRE) {
                                        switch (nSelectedMenu) {
                                                case 1:
                                                        nTheNumberOfPlayers = 1;
                                                        nCurrentScene = SCENE_SELECT_PLAYER;
                                                        break;
                                                case 2:
                                                        nTheNumberOfPlayers = 2;
                                                        nCurrentScene = SCENE_SELECT_PLAYER;
                                                        break;
                                                case 3:
                                                        nCurrentScene = SCENE_LIST_HIGHSCORE;
                                                        break;
                                                case 4:
                                                        nCurrentScene = SCENE_LIST_HELP;
                                                        break;
                                                case 5:
                                                        nCurrentScene = SCENE_LIST_CREDIT;
                                                        break;
                                                case 6:
                                                        midletBowling.midletExit();
                                                        break;
                                        }
                                } else if (keyCode == KEY_SOFT2 || keyCode == EMULATOR_SOFT2) {
                                        nCurrentScene = SCENE_LIST_SETTING;
                                } else
                                        switch (gameAction) {
                                                case Canvas.UP:
                                                        // UP and DOWN stop at the ends rather than wrapping:
                                                        // 1 stays 1 and 6 stays 6.
                                                        nSelectedMenu = nSelectedMenu - 1 == 0 ? 1
                                                                        : nSelectedMenu - 1;
                                                        break;
                                                case Canvas.DOWN:
                                                        nSelectedMenu = nSelectedMenu + 1 == 7 ? 6
                                                                        : nSelectedMenu + 1;
                                                        break;
                                        }
                                break;
                        case SCENE_LIST_HELP:
                                nCurrentScene = SCENE_LIST_HELP2;
                                break;
                        case SCENE_LIST_SETTING:
                                // Soft key 1 returns to the menu; soft key 2, FIRE, LEFT or RIGHT
                                // toggle the highlighted option.
                                if (keyCode == KEY_SOFT1 ||
                                                keyCode == EMULATOR_SOFT1) {
                                        nCurrentScene = SCENE_MENU;
                                } else if (keyCode == KEY_SOFT2
                                                || keyCode == EMULATOR_SOFT2
                                                || gameAction == Canvas.FIRE
                                                || gameAction == Canvas.LEFT
                                                || gameAction == Canvas.RIGHT) {
                                        switch (nPositionOfEnv) {
                                                case 0:
                                                        bVibrator = !bVibrator;
                                                        break;
                                                case 1:
                                                        bSound = !bSound;
                                                        break;
                                                case 2:
                                                        bBacklight = !bBacklight;
                                                        // Applies the new backlight setting at once.
                                                        turnOnLight();
                                                        break;

                                        }
                                } else
                                        switch (gameAction) {
                                                case Canvas.UP:
                                                        // Adding 2 modulo 3 steps back with wrap-around, so
                                                        // row 0 goes to row 2.
                                                        nPositionOfEnv = (nPositionOfEnv + 2) % 3;
                                                        break;
                                                case Canvas.DOWN:
                                                        nPositionOfEnv = (nPositionOfEnv + 1) % 3;
                                                        break;
                                        }
                                break;
                        case SCENE_LIST_HIGHSCORE:
                                nCurrentScene = SCENE_MENU;
                                break;
                        case SCENE_LIST_CREDIT:
                                nCurrentScene = SCENE_MENU;
                                break;
                        case SCENE_LIST_HELP2:
                                nCurrentScene = SCENE_MENU;
                                break;
                        // One player: LEFT and RIGHT cycle among the three characters and
                        // confirming starts play. Two players: player 0 chooses first, then player
                        // 1, who cannot take player 0's character.
                        case SCENE_SELECT_PLAYER:
                                if (nTheNumberOfPlayers == 1) {
                                        if (keyCode == KEY_SOFT1 ||
                                                        gameAction == Canvas.FIRE) {
                                                nCurrentScene = SCENE_GAME_SET_POSITION_P;
                                        } else
                                                switch (gameAction) {
                                                        case Canvas.LEFT:
                                                                nCurrentPlayer[0] = (nCurrentPlayer[0] + 2) % 3;
                                                                break;
                                                        case Canvas.RIGHT:
                                                                nCurrentPlayer[0] = (nCurrentPlayer[0] + 1) % 3;
                                                                break;
                                                }
                                } else if (nTurnOfPlayer == 0) {
                                        if (keyCode == KEY_SOFT1 || gameAction == Canvas.FIRE) {
                                                nTurnOfPlayer = 1;
                                                // Player 1 starts on the character after player 0's,
                                                // so the two picks differ from the start.
                                                nCurrentPlayer[1] = (nCurrentPlayer[0] + 1) % 3;
                                        } else
                                                switch (gameAction) {
                                                        case Canvas.LEFT:
                                                                nCurrentPlayer[0] = (nCurrentPlayer[0] + 2) % 3;
                                                                break;
                                                        case Canvas.RIGHT:
                                                                nCurrentPlayer[0] = (nCurrentPlayer[0] + 1) % 3;
                                                                break;
                                                }
                                } else if (keyCode == KEY_SOFT1 || gameAction == Canvas.FIRE) {
                                        nTurnOfPlayer = 0;
                                        nCurrentScene = SCENE_VERSUS;
                                } else
                                        switch (gameAction) {
                                                case Canvas.LEFT:
                                                        // Steps back one, skipping player 0's character.
                                                        // With player 0 on 1 and player 1 on 2, (2 + 2) % 3
                                                        // = 1 equals player 0's pick, so the result is (2 +
                                                        // 1) % 3 = 0.
                                                        nCurrentPlayer[1] = (nCurrentPlayer[1] + 2) % 3 == nCurrentPlayer[0] ? (nCurrentPlayer[1] + 1) % 3
                                                                        : (nCurrentPlayer[1] + 2) % 3;
                                                        break;
                                                case Canvas.RIGHT:
                                                        // Steps forward, skipping player 0's character the
                                                        // same way; with three characters, player 1
                                                        // alternates between the two that are left.
                                                        nCurrentPlayer[1] = (nCurrentPlayer[1] + 1) % 3 == nCurrentPlayer[0] ? (nCurrentPlayer[1] + 2) % 3
                                                                        : (nCurrentPlayer[1] + 1) % 3;
                                                        break;
                                        }
                                break;
                        case SCENE_VERSUS:
                                nCurrentScene = SCENE_GAME_SET_POSITION_P;
                                break;
                        // Any key on the ending screen clears the game, restores normal speed and
                        // returns to the menu.
                        case SCENE_GAME_STAGE_END:
                                resetState();
                                SLEEP_TIME = 100;
                                nCurrentScene = SCENE_MENU;
                                break;
                        case SCENE_GAME_SET_POSITION_P:
                                if (gameAction == Canvas.FIRE) {
                                        // Maps marker x 5..114 onto lane x 51..73 as 25 * x / 120
                                        // + 50; for example 60 gives 12 + 50 = 62. Y restarts at
                                        // the bottom of the lane.
                                        nRollingBallXonLane = (25 * nPlayerPosition[nTurnOfPlayer]) / GAME_WIDTH + 50;
                                        nRollingBallYonLane = 130;
                                        nCurrentScene = SCENE_GAME_SET_DIRECTION_P;
                                } else if (keyCode == KEY_NUM1) {
                                        // Remembers this scene so dismissing the score overlay
                                        // resumes here; the help and pound-key branches below work
                                        // the same way in the direction scene.
                                        nReturnedScene = nCurrentScene;
                                        nCurrentScene = SCENE_GAME_TEMPORARYSCORE;
                                } else if (keyCode == KEY_STAR) {
                                        nReturnedScene = nCurrentScene;
                                        nCurrentScene = SCENE_GAME_TEMPORARYHELP;
                                } else if (keyCode == KEY_POUND) {
                                        switchSound();
                                } else
                                        switch (gameAction) {
                                                case Canvas.UP:
                                                        changeHook(-1);
                                                        break;
                                                case Canvas.LEFT:
                                                        // Moves 5 pixels, clamped to 5..114.
                                                        nPlayerPosition[nTurnOfPlayer] = nPlayerPosition[nTurnOfPlayer] - 5 < 5 ? 5
                                                                        : nPlayerPosition[nTurnOfPlayer] - 5;
                                                        break;
                                                case Canvas.RIGHT:
                                                        nPlayerPosition[nTurnOfPlayer] = nPlayerPosition[nTurnOfPlayer] + 5 > 114 ? 114
                                                                        : nPlayerPosition[nTurnOfPlayer] + 5;
                                                        break;
                                                case Canvas.DOWN:
                                                        changeHook(1);
                                                        break;
                                        }
                                break;
                        case SCENE_GAME_SET_DIRECTION_P:
                                // FIRE freezes the swinging needle: its current index picks the
                                // drift from nArc.
                                if (gameAction == Canvas.FIRE) {
                                        nRealDirection = nArc[nPlayerDirection];
                                        nCurrentScene = SCENE_GAME_SET_POWER_P;
                                } else if (keyCode == KEY_NUM1) {
                                        nReturnedScene = nCurrentScene;
                                        nCurrentScene = SCENE_GAME_TEMPORARYSCORE;
                                } else if (keyCode == KEY_STAR) {
                                        nReturnedScene = nCurrentScene;
                                        nCurrentScene = SCENE_GAME_TEMPORARYHELP;
                                } else if (keyCode == KEY_POUND) {
                                        switchSound();
                                } else
                                        switch (gameAction) {
                                                case Canvas.UP:
                                                        changeHook(-1);
                                                        break;
                                                case Canvas.DOWN:
                                                        changeHook(1);
                                                        break;
                                        }
                                break;
                        case SCENE_GAME_SET_POWER_P:
                                // Soft key 1 or FIRE freezes the gauge, and the marker's current y
                                // is turned into power.
                                if (keyCode == KEY_SOFT1 ||
                                                gameAction == Canvas.FIRE) {
                                        nRealPower = convertPositionToRealPower(nActorPower[nCurrentPlayer[nTurnOfPlayer]][nPlayerPower]);
                                        // The lane picture sits at (42, 4); the clip covers its
                                        // size less one pixel each way, so only the lane is copied
                                        // to the screen during the roll.
                                        changeClip(42, 4, imgLane.getWidth() - 1, imgLane.getHeight() - 1);
                                        nCurrentScene = SCENE_GAME_ROLLING_P;
                                }
                                break;
                        // Keys are ignored while the ball rolls and the pins fall.
                        case SCENE_GAME_ROLLING_P:
                                break;
                        case SCENE_GAME_CRASH_P:
                                break;
                        // Soft key 1 offers to quit, remembering this scene to return to.
                        case SCENE_GAME_SCORE_P:
                                if (keyCode == KEY_SOFT1 || keyCode == EMULATOR_SOFT1) {
                                        returnScene = nCurrentScene;
                                        nCurrentScene = SCENE_GAME_QUITTOMENU;
                                        break;
                                }
                                // isFirstShot being true here means the frame just ended, so the
                                // pins are stood up again. In two-player games the turn passes
                                // too, unless the current player's roll count has reached 19,
                                // meaning they are in the tenth frame.
                                if (isFirstShot) {
                                        for (int i = 0; i < 10; i++) {
                                                nPinStatus[i] = 1;
                                        }
                                        if (nTheNumberOfPlayers == 2 &&
                                                        nTimeOfRolling_player[nTurnOfPlayer] < 19)
                                                changeNextTurn();
                                }
                                // Tenth frame over without a bonus ball: the second roll is made
                                // and the two rolls sum under ten. If player 0 finished, player 1
                                // takes over with a fresh rack; if player 1 or a single player
                                // finished, the game ends. Only the one-player path saves a high
                                // score, using the tenth-frame total.
                                if (nPinGain_player[nTurnOfPlayer][9][1] != -1 && nPinGain_player[nTurnOfPlayer][9][0] + nPinGain_player[nTurnOfPlayer][9][1] < 10) {
                                        if (nTheNumberOfPlayers == 2) {
                                                if (nTurnOfPlayer == 0) {
                                                        for (int i = 0; i < 10; i++)
                                                                nPinStatus[i] = 1;
                                                        changeNextTurn();
                                                        nCurrentScene = SCENE_GAME_SET_POSITION_P;
                                                } else
                                                        nCurrentScene = SCENE_GAME_STAGE_END;
                                        } else {
                                                nCurrentScene = SCENE_GAME_STAGE_END;
                                                writeScore(nPoint_player[nTurnOfPlayer][9]);
                                                changeClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                                        }
                                } else
                                        nCurrentScene = SCENE_GAME_SET_POSITION_P;
                                // A recorded third roll also ends the tenth frame, with the same
                                // hand-over or ending; isFirstShot is forced true so player 1
                                // starts a new frame.
                                if (nPinGain_player[nTurnOfPlayer][9][2] != -1) {
                                        if (nTheNumberOfPlayers == 2) {
                                                if (nTurnOfPlayer == 0) {
                                                        for (int i = 0; i < 10; i++) {
                                                                nPinStatus[i] = 1;
                                                        }
                                                        isFirstShot = true;
                                                        changeNextTurn();
                                                        nCurrentScene = SCENE_GAME_SET_POSITION_P;
                                                } else
                                                        nCurrentScene = SCENE_GAME_STAGE_END;
                                        } else {
                                                nCurrentScene = SCENE_GAME_STAGE_END;
                                                writeScore(nPoint_player[nTurnOfPlayer][9]);
                                                changeClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                                        }
                                }
                                break;
                        // Confirming with soft key 1 or FIRE resets the game and shows the menu on
                        // yes, or returns to the scene in returnScene on no; LEFT or RIGHT flips
                        // the answer.
                        case SCENE_GAME_QUITTOMENU:
                                if (keyCode == KEY_SOFT1 || gameAction == Canvas.FIRE) {
                                        if (yesno) {
                                                resetState();
                                                nCurrentScene = SCENE_MENU;
                                                // Cleared so the next prompt opens on No.
                                                yesno = false;
                                        } else
                                                nCurrentScene = returnScene;
                                } else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)
                                        yesno = !yesno;
                                break;
                        case SCENE_GAME_TEMPORARYSCORE:
                                // Soft key 1 from the overlay opens the quit prompt, and declining
                                // it comes back to this overlay, since returnScene then holds the
                                // overlay's own scene. Other keys resume the interrupted scene.
                                if (keyCode == KEY_SOFT1 || keyCode == EMULATOR_SOFT1) {
                                        returnScene = nCurrentScene;
                                        nCurrentScene = SCENE_GAME_QUITTOMENU;
                                } else
                                        nCurrentScene = nReturnedScene;
                                break;
                        case SCENE_GAME_TEMPORARYHELP:
                                nCurrentScene = nReturnedScene;
                                break;
                        default:
                                return;
                }

        }

        /**
         * Loads a picture from the root of the resources; a missing or unreadable file gives null
         * instead of an exception.
         */
        private Image loadFileToImage(String fileName) {
                try {
                        return Image.createImage("/" + fileName);
                } catch (IOException e) {
                        return null;
                }
        }
        
        private Image load(String file) {
                return loadFileToImage(file + ".png");
        }
        
        /**
         * Loads file0.png, file1.png and so on, one per array slot; load(imgScore, "score/") reads
         * score/0.png to score/9.png.
         */
        private void load(Image[] img, String file) {
                for (int i = 0; i < img.length; i++) {
                        img[i] = loadFileToImage(file + i + ".png");
                }
        }
        
        /**
         * Advances the loading bar one step and shows it at once; serviceRepaints waits until the
         * step is painted before loading continues.
         */
        private void drawProgress() {
                numProgress++;
                int x = 6, y = 66, h = 12, w = 107;
                // Filled width out of 105 pixels: step 1 gives 105 / 11 = 9 and step 11 gives the
                // full 105.
                int aw = (w - 2) * numProgress / maxProgress;
                bufferedGraphics.setColor(WHITE);
                bufferedGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                bufferedGraphics.drawImage(imgLoad[0], x, 22, TOPLEFT);
                // The color is still white, so this rectangle covers the bar from the filled width
                // to its end: 97 pixels wide at step 1 and 1 at step 11.
                bufferedGraphics.fillRect(x + aw, y, w - 1 - aw, h);
                bufferedGraphics.drawImage(imgLoad[1], x + 2, y + 1, TOPLEFT);
                repaintAll();
                serviceRepaints();
        }

        private void clearScreen(int color) {
                bufferedGraphics.setColor(color);
                bufferedGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }

        /**
         * Loads every game image with progress steps in between, reads the high scores and finally
         * sets SCENE_MENU so the loop starts drawing the menu.
         */
        private void loadResource() {
                // The title picture is no longer needed; dropping it and asking for garbage
                // collection lets the VM reclaim it before the large loads.
                imgTitle = null;
                System.gc();

                drawProgress();

                imgFloorWhole = load("floor");
                drawProgress();
                drawProgress();
                imgLane = load("lane");
                imgCrashBack = load("pinback");
                imgStrike = load("strike");
                drawProgress();
                load(imgGirlAnimation, "cgirl");
                imgGirl = load("cgirl");
                drawProgress();
                load(imgBoyAnimation, "cboy");
                imgBoy = load("cboy");
                drawProgress();
                load(imgGuyAnimation, "cguy");
                imgGuy = load("cguy");
                drawProgress();
                imgStrike_s = load("strike_s");
                imgPosition = load("finger");
                imgSelectTarget = load("stg");
                imgBoard = load("board");
                imgGageDirection = load("arc");
                imgBoardMask = load("boardmask");
                imgSureYes = load("sureYes");
                imgSureNo = load("sureNo");
                load(imgGageHook, "hook");
                imgTotal = load("total");
                drawProgress();
                load(imgPin, "pin");
                load(imgBall, "crball");
                imgState = load("state");
                imgSelectMsg = load("smsg");
                imgTextWin = load("rwin");
                imgTextLose = load("rlose");
                load(imgSelectPlayerTitle, "selectp");
                imgCharacterMask = load("charactermask");
                drawProgress();
                imgVersus = load("vs");
                load(imgHookSelection, "hooks");
                load(imgTextPlayer, "textp");
                imgPinSmall = load("pinsmall");
                load(imgPower, "power");
                imgGageHookPoint = load("hookp");
                imgScoreBox = load("rscore");
                imgLaneBall = load("laneball");
                imgLanePin = load("lanepin");
                drawProgress();
                load(imgScore, "score/");
                imgScoreMiss = load("score/m");
                imgScoreSpare = load("score/sp");
                imgScoreStrike = load("score/st");

                // Scores are read at the end of loading, so the high score page has data by the
                // time the menu appears.
                readScore();

                drawProgress();
                nCurrentScene = SCENE_MENU;
        }

        /**
         * Loads the loading-bar pictures first, since drawProgress draws them, then shows the
         * title at once and sets SCENE_TITLE so the next key starts the game thread.
         */
        private void drawTitle() {
                load(imgLoad, "load");
                imgTitle = load("open");
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                bufferedGraphics.drawImage(imgTitle, 0, 6, TOPLEFT);
                repaintAll();
                serviceRepaints();
                nCurrentScene = SCENE_TITLE;
        }

        /**
         * Menu of six entries. Each box is built from a black outline, a white inner outline and a
         * fill. The selected entry gets a differently colored box at y = (nSelectedMenu - 1) * 20
         * + 30, so entry 3 sits at 70, the same y as its label.
         */
        private void drawMenu() {
                String[] menu = {
                                "1 Single", "2 VS Mode", "3 Score",
                                "4 Help", "5 Credits", "6 Exit" };

                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.drawRect(15, 5, 90, 16);
                for (byte i = 0; i < 6; i++) {
                        bufferedGraphics.drawRoundRect(10, i * 20 + 27, 100, 16, 10, 10);
                }
                bufferedGraphics.setColor(WHITE);
                bufferedGraphics.drawRect(16, 6, 88, 14);
                for (byte i = 0; i < 6; i++) {
                        bufferedGraphics.drawRoundRect(11, i * 20 + 28, 98, 14, 10, 10);
                }
                bufferedGraphics.setColor(0xAA59C6);
                bufferedGraphics.fillRect(17, 7, 87, 13);
                bufferedGraphics.setColor(0xF7AE00);
                for (byte i = 0; i < 6; i++) {
                        bufferedGraphics.fillRoundRect(12, i * 20 + 29, 98, 14, 10, 10);
                }
                bufferedGraphics.setColor(0xDE1A00);
                bufferedGraphics.fillRoundRect(13, (nSelectedMenu - 1) * 20 + 30, 97, 13, 8, 8);

                bufferedGraphics.setColor(WHITE);
                bufferedGraphics.drawString("SELECT MODE", 60, 7, Graphics.HCENTER | Graphics.TOP);

                for (byte i = 0; i < 6; i++) {
                        bufferedGraphics.drawString(menu[i], 20, i * 20 + 30, Graphics.LEFT | Graphics.TOP);
                }
        }

        /**
         * Swaps players: 0 becomes 1 and 1 becomes 0.
         */
        private void changeNextTurn() {
                nTurnOfPlayer = nTurnOfPlayer * (-1) + 1;
        }

        private boolean checkNextTurnEnable() {
                return true;
        }

        /**
         * Both chosen characters animate side by side, player 0 at x 9 and player 1 at x 75, with
         * the versus picture between them. drawEnding reuses this and then redraws the loser.
         */
        private void drawVersus() {
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);

                nAnimationToggle = -1 * (nAnimationToggle - 1);

                switch (nCurrentPlayer[0]) {
                        case 0:
                                bufferedGraphics.drawImage(imgBoyAnimation[nAnimationToggle], 9, 47, TOPLEFT);
                                break;
                        case 1:
                                bufferedGraphics.drawImage(imgGirlAnimation[nAnimationToggle], 9, 47, TOPLEFT);
                                break;
                        case 2:
                                bufferedGraphics.drawImage(imgGuyAnimation[nAnimationToggle], 9, 47, TOPLEFT);
                                break;
                }

                switch (nCurrentPlayer[1]) {
                        case 0:
                                bufferedGraphics.drawImage(imgBoyAnimation[nAnimationToggle], 75, 47, TOPLEFT);
                                break;
                        case 1:
                                bufferedGraphics.drawImage(imgGirlAnimation[nAnimationToggle], 75, 47, TOPLEFT);
                                break;
                        case 2:
                                bufferedGraphics.drawImage(imgGuyAnimation[nAnimationToggle], 75, 47, TOPLEFT);
                                break;
                }

                bufferedGraphics.drawImage(imgVersus, 46, 59, TOPLEFT);

        }

        /**
         * Character selection. The three portraits sit 39 pixels apart at x 3, 42 and 81, and the
         * highlighted one animates. The selection frame, power picture and hook picture follow
         * whichever character is being chosen.
         */
        private void drawSelectPlayer() {
                clearScreen(WHITE);
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                bufferedGraphics.setColor(0x623E82);
                bufferedGraphics.fillRect(0, 40, GAME_WIDTH, 55);
                bufferedGraphics.drawImage(imgState, 9, 100, TOPLEFT);

                nAnimationToggle = -1 * (nAnimationToggle - 1);
                switch (nCurrentPlayer[0]) {
                        case 0:
                                bufferedGraphics.drawImage(imgBoyAnimation[nAnimationToggle], 3, 55, TOPLEFT);
                                bufferedGraphics.drawImage(imgGirl, 42, 55, TOPLEFT);
                                bufferedGraphics.drawImage(imgGuy, 81, 55, TOPLEFT);
                                break;
                        case 1:
                                bufferedGraphics.drawImage(imgBoy, 3, 55, TOPLEFT);
                                bufferedGraphics.drawImage(imgGirlAnimation[nAnimationToggle], 42, 55, TOPLEFT);
                                bufferedGraphics.drawImage(imgGuy, 81, 55, TOPLEFT);
                                break;
                        case 2:
                                bufferedGraphics.drawImage(imgBoy, 3, 55, TOPLEFT);
                                bufferedGraphics.drawImage(imgGirl, 42, 55, TOPLEFT);
                                bufferedGraphics.drawImage(imgGuyAnimation[nAnimationToggle], 81, 55, TOPLEFT);
                                break;
                }
                // In the two-player second round, player 1's highlight redraws the portraits, and
                // player 0's pick is covered by the mask at nCurrentPlayer[0] * 39 + 3.
                if (nTheNumberOfPlayers == 2) {
                        bufferedGraphics.drawImage(imgSelectPlayerTitle[nTurnOfPlayer], 2, 23, TOPLEFT);
                        if (nTurnOfPlayer == 1) {
                                switch (nCurrentPlayer[1]) {
                                        case 0:
                                                bufferedGraphics.drawImage(imgBoyAnimation[nAnimationToggle], 3, 55, TOPLEFT);
                                                bufferedGraphics.drawImage(imgGirl, 42, 55, TOPLEFT);
                                                bufferedGraphics.drawImage(imgGuy, 81, 55, TOPLEFT);
                                                break;
                                        case 1:
                                                bufferedGraphics.drawImage(imgBoy, 3, 55, TOPLEFT);
                                                bufferedGraphics.drawImage(imgGirlAnimation[nAnimationToggle], 42, 55, TOPLEFT);
                                                bufferedGraphics.drawImage(imgGuy, 81, 55, TOPLEFT);
                                                break;
                                        case 2:
                                                bufferedGraphics.drawImage(imgBoy, 3, 55, TOPLEFT);
                                                bufferedGraphics.drawImage(imgGirl, 42, 55, TOPLEFT);
                                                bufferedGraphics.drawImage(imgGuyAnimation[nAnimationToggle], 81, 55, TOPLEFT);
                                                break;
                                }
                                bufferedGraphics.drawImage(imgCharacterMask, nCurrentPlayer[0] * 39 + 3, 55, TOPLEFT);
                        }
                } else
                        bufferedGraphics.drawImage(imgSelectMsg, 0, 23, TOPLEFT);

                if (nTheNumberOfPlayers == 2 && nTurnOfPlayer == 1) {
                        bufferedGraphics.drawImage(imgSelectTarget,
                                        nCurrentPlayer[1] * 39, 41, TOPLEFT);
                        bufferedGraphics.drawImage(imgPower[nCurrentPlayer[1]], 54, 103, TOPLEFT);
                        bufferedGraphics.drawImage(imgHookSelection[nCurrentPlayer[1]], 56, 115, TOPLEFT);
                } else {
                        bufferedGraphics.drawImage(imgSelectTarget,
                                        nCurrentPlayer[0] * 39, 41, TOPLEFT);
                        bufferedGraphics.drawImage(imgPower[nCurrentPlayer[0]], 54, 103, TOPLEFT);
                        bufferedGraphics.drawImage(imgHookSelection[nCurrentPlayer[0]], 56, 115, TOPLEFT);
                }
        }

        /**
         * Position scene: character and hook gauge at the top, then the direction gauge, the
         * position marker and the standing pins.
         */
        private void drawSetPosition() {
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                switch (nCurrentPlayer[nTurnOfPlayer]) {
                        case 0:
                                bufferedGraphics.drawImage(imgBoy, 1, 1, TOPLEFT);
                                bufferedGraphics.drawImage(imgGageHook[0],
                                                GAME_WIDTH - 31, 4, TOPLEFT);
                                break;
                        case 1:
                                bufferedGraphics.drawImage(imgGirl, 1, 1, TOPLEFT);
                                bufferedGraphics.drawImage(imgGageHook[1],
                                                GAME_WIDTH - 28, 4, TOPLEFT);
                                break;
                        case 2:
                                bufferedGraphics.drawImage(imgGuy, 1, 1, TOPLEFT);
                                bufferedGraphics.drawImage(imgGageHook[2],
                                                GAME_WIDTH - 31, 10, TOPLEFT);
                                break;
                }
                bufferedGraphics.drawImage(imgGageDirection, 46, 87, TOPLEFT);
                // Hook pointer y is 30 - 6 * (max - current). For character 0 (range -2..2), a
                // hook of 2 gives 30, 0 gives 18 and -2 gives 6.
                bufferedGraphics.drawImage(imgGageHookPoint, 100,
                                30 - 6 * (nActorHook[nCurrentPlayer[nTurnOfPlayer]][1] - nCurrentHookOnGage[nTurnOfPlayer]), TOPLEFT);
                // The marker is drawn 11 pixels left of the position value.
                bufferedGraphics.drawImage(imgPosition,
                                nPlayerPosition[nTurnOfPlayer] - 11, 125,
                                Graphics.LEFT | Graphics.TOP);

                // Back pins are drawn first so the nearer ones overlap them; only pins with status
                // 1 are shown.
                for (int i = 9; i > -1; i--) {
                        if (nPinStatus[i] == 1)
                                bufferedGraphics.drawImage(imgPinSmall,
                                                nPinPosition[0][i] - 3,
                                                nPinPosition[1][i],
                                                Graphics.LEFT | Graphics.TOP);
                }
        }

        /**
         * Same layout as the position scene plus a needle that moves one step per frame; at 100 ms
         * per frame, a full swing of 16 steps takes 1.6 seconds.
         */
        private void drawSetDirection() {
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                switch (nCurrentPlayer[nTurnOfPlayer]) {
                        case 0:
                                bufferedGraphics.drawImage(imgBoy, 1, 1, TOPLEFT);
                                bufferedGraphics.drawImage(imgGageHook[0],
                                                GAME_WIDTH - 31, 4, TOPLEFT);
                                break;
                        case 1:
                                bufferedGraphics.drawImage(imgGirl, 1, 1, TOPLEFT);
                                bufferedGraphics.drawImage(imgGageHook[1],
                                                GAME_WIDTH - 28, 4, TOPLEFT);
                                break;
                        case 2:
                                bufferedGraphics.drawImage(imgGuy, 1, 1, TOPLEFT);
                                bufferedGraphics.drawImage(imgGageHook[2],
                                                GAME_WIDTH - 31, 10, TOPLEFT);
                                break;
                }
                bufferedGraphics.drawImage(imgGageHookPoint, 100,
                                30 - 6 * (nActorHook[nCurrentPlayer[nTurnOfPlayer]][1] - nCurrentHookOnGage[nTurnOfPlayer]), TOPLEFT);
                bufferedGraphics.drawImage(imgPosition,
                                nPlayerPosition[nTurnOfPlayer] - 11, 125,
                                Graphics.LEFT | Graphics.TOP);

                for (int i = 9; i > -1; i--) {
                        if (nPinStatus[i] == 1)
                                bufferedGraphics.drawImage(imgPinSmall,
                                                nPinPosition[0][i] - 3,
                                                nPinPosition[1][i],
                                                Graphics.LEFT | Graphics.TOP);
                }

                // Advanced before drawing, so the needle on screen shows the index FIRE will
                // capture.
                nPlayerDirection = (nPlayerDirection + 1) % 16;
                bufferedGraphics.drawImage(imgGageDirection, 46, 87, TOPLEFT);

                bufferedGraphics.setColor(WHITE);
                bufferedGraphics.drawLine(
                                64, 112,
                                nArcX[nPlayerDirection], nArcY[nPlayerDirection]);
        }

        /**
         * Moves the current player's hook by add and wraps past either end of the character's
         * range: for character 1 (-3..1), 1 plus 1 becomes -3 and -3 minus 1 becomes 1.
         */
        private void changeHook(int add) {
                nCurrentHookOnGage[nTurnOfPlayer] += add;
                if (nCurrentHookOnGage[nTurnOfPlayer] < nActorHook[nCurrentPlayer[nTurnOfPlayer]][0])
                        nCurrentHookOnGage[nTurnOfPlayer] = nActorHook[nCurrentPlayer[nTurnOfPlayer]][1];
                else if (nCurrentHookOnGage[nTurnOfPlayer] > nActorHook[nCurrentPlayer[nTurnOfPlayer]][1])
                        nCurrentHookOnGage[nTurnOfPlayer] = nActorHook[nCurrentPlayer[nTurnOfPlayer]][0];
        }

        /**
         * Power gauge: each frame only a narrow strip on the right is redrawn, first the floor
         * behind the old marker and then a 5 by 2 marker at the next y from the character's row.
         */
        private void drawSetPower() {
                bufferedGraphics.setClip(111, 50, 20, 50);
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                // Wraps at the row length, so the marker repeats the whole rise-and-fall cycle.
                nPlayerPower = (nPlayerPower + 1) % nActorPower[nCurrentPlayer[nTurnOfPlayer]].length;
                bufferedGraphics.fillRect(115, nActorPower[nCurrentPlayer[nTurnOfPlayer]][nPlayerPower], 5, 2);
                // The clip is opened again so the later drawing in other scenes is not confined to
                // the strip.
                bufferedGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        }

        /**
         * One frame of the roll in lane view: the lane and standing pins are redrawn, the ball
         * drifts sideways and climbs, and once it is high enough the crash scene takes over.
         */
        private void drawLaneRolling() {
                bufferedGraphics.drawImage(imgLane, 42, 4, TOPLEFT);
                for (int i = 9; i > -1; i--) {
                        if (nPinStatus[i] == 1)
                                bufferedGraphics.drawImage(imgLanePin,
                                                nPinPosition[0][i] - 4,
                                                nPinPosition[2][i],
                                                Graphics.LEFT | Graphics.TOP);
                }

                // The hook only acts on the far part of the lane, starting at a point set by
                // power: above 80 once y < 40, above 50 once y < 60, otherwise once y < 80. Slower
                // balls therefore hook over a longer stretch.
                if (nRealPower > 80) {
                        if (nRollingBallYonLane < 40)
                                nRollingBallXonLane += nCurrentHookOnGage[nTurnOfPlayer];
                } else if (nRealPower > 50) {
                        if (nRollingBallYonLane < 60)
                                nRollingBallXonLane += nCurrentHookOnGage[nTurnOfPlayer];
                } else {
                        if (nRollingBallYonLane < 80)
                                nRollingBallXonLane += nCurrentHookOnGage[nTurnOfPlayer];
                }
                // Outside 50..73 the ball is in a gutter and is pinned to 47 or 76 with no
                // direction drift; drawCrash treats x below 50 or above 73 as a miss.
                if (nRollingBallXonLane < 50)
                        nRollingBallXonLane = 47;
                else if (nRollingBallXonLane > 73)
                        nRollingBallXonLane = 76;
                else {
                        // Drift alternates each frame between the full direction and half of it.
                        // Integer division truncates, so direction 3 adds 3 and 1 on alternate
                        // frames, and -1 adds -1 and 0.
                        nAnimationToggle = -1 * (nAnimationToggle - 1);
                        if (nAnimationToggle == 0)
                                nRollingBallXonLane += nRealDirection;
                        else
                                nRollingBallXonLane += nRealDirection / 2;
                }
                // Climbs nRealPower / 10 per frame: at power 100 the ball moves 10 pixels, going
                // from 130 to 20 in 11 frames, and the next frame starts the crash; at power 10 it
                // moves 1 pixel per frame.
                if (nRollingBallYonLane > 20) {
                        nRollingBallYonLane -= nRealPower / 10;
                } else {
                        nCurrentScene = SCENE_GAME_CRASH_P;
                        changeClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        bNewScene = true;
                }
                // The ball is drawn after the possible scene change, so the last lane frame still
                // shows it.
                bufferedGraphics.drawImage(imgLaneBall, nRollingBallXonLane - 4, nRollingBallYonLane + 5, TOPLEFT);
        }

        /**
         * Pin crash animation, one step per game-loop pass: step 0 plans the ball path, steps 1 to
         * 3 draw the ball approaching, step 3 also knocks pins, step 4 counts them and step 5
         * hands over to the score scene.
         */
        private void drawCrash() {
                // The first frame keeps the full-screen clip set when the roll ended, so the whole
                // crash background reaches the screen; later frames update only the pin area.
                if (bNewScene) {
                        bNewScene = false;
                } else
                        changeClip(27, 4, 65, 58);

                bufferedGraphics.drawImage(imgCrashBack, 25, 1, TOPLEFT);

                // Pins are drawn by state: 1 standing, 3 and 6 as two falling pictures, and 0 not
                // drawn.
                for (int i = 9; i > -1; i--) {
                        switch (nPinStatus[i]) {
                                case 1:
                                        bufferedGraphics.drawImage(imgPin[0],
                                                        nPinPosition[3][i],
                                                        nPinPosition[4][i], TOPLEFT);
                                        break;
                                case 3:
                                        bufferedGraphics.drawImage(imgPin[1],
                                                        nPinPosition[3][i],
                                                        nPinPosition[4][i], TOPLEFT);
                                        break;
                                case 6:
                                        bufferedGraphics.drawImage(imgPin[2],
                                        nPinPosition[3][i],
                                                        nPinPosition[4][i], TOPLEFT);
                                        break;
                        }
                }
                switch (nCrashStep) {
                        case 0:
                                // A gutter ball gets x -50, outside the drawn area, for all three
                                // steps.
                                if (nRollingBallXonLane < 50 || nRollingBallXonLane > 73) {
                                        nBallXonCrash[2] = -50;
                                        nBallXonCrash[1] = -50;
                                        nBallXonCrash[0] = -50;
                                } else {
                                        // Lane x maps to one of five slots: 50-54, 55-58, 59-62,
                                        // 63-67 and 68-73.
                                        int nSlot = 0;
                                        if(nRollingBallXonLane < 55) nSlot = 0;
                                        else if(nRollingBallXonLane < 59) nSlot = 1;
                                        else if(nRollingBallXonLane < 63) nSlot = 2;
                                        else if(nRollingBallXonLane < 68) nSlot = 3;
                                        else nSlot = 4;
                                        nBallXonCrash[2] = nBallXonCrashArray[2][nSlot];
                                        
                                        // The earlier steps are offset against the curve, twice as
                                        // far for the first step, so the ball sweeps in. Example:
                                        // slot 2 with direction 2 and hook 1 puts step 3 at 60,
                                        // step 2 at 60 - 30 = 30 and step 1 at 60 - 60 = 0.
                                        nBallXonCrash[1] = nBallXonCrashArray[1][nSlot]
                                                - (nRealDirection
                                                                + nCurrentHookOnGage[nTurnOfPlayer]) * 10;
                                        nBallXonCrash[0] = nBallXonCrashArray[0][nSlot]
                                                - (nRealDirection
                                                                + nCurrentHookOnGage[nTurnOfPlayer]) * 20;
                                }
                                break;
                        // Steps 1 to 3 draw the ball higher each time, at y 46, 36 and 28, with a
                        // different picture per step.
                        case 1:
                                bufferedGraphics.drawImage(imgBall[0], nBallXonCrash[0], 46, 17);
                                break;
                        case 2:
                                bufferedGraphics.drawImage(imgBall[1], nBallXonCrash[1], 36, 17);
                                break;
                        case 3:
                                bufferedGraphics.drawImage(imgBall[2], nBallXonCrash[2], 28, 17);

                                // Flipped after every ball; attackPinFinish sets it back to true
                                // after ten pins fall.
                                isFirstShot = !isFirstShot;

                                // Gutter balls knock nothing. Otherwise the pattern family comes
                                // from direction plus hook: hook 0 or a sum of 0 is straight, -1
                                // and 1 are a slight curve, and larger sums are a strong curve
                                // toward the sum's sign.
                                if (nRollingBallXonLane < 50 || nRollingBallXonLane > 73) {
                                } else {
                                        if (nCurrentHookOnGage[nTurnOfPlayer] == 0)
                                                attackPin_0();
                                        else if (nRealDirection + nCurrentHookOnGage[nTurnOfPlayer] == 0)
                                                attackPin_0();
                                        else if (nRealDirection + nCurrentHookOnGage[nTurnOfPlayer] == -1)
                                                attackPin_L1();
                                        else if (nRealDirection + nCurrentHookOnGage[nTurnOfPlayer] == 1)
                                                attackPin_R1();
                                        else
                                                attackPin_2(nRealDirection + nCurrentHookOnGage[nTurnOfPlayer]);
                                }
                                break;
                        case 4:
                                attackPinFinish();
                                break;
                        case 5:
                                // Set to -1 because the increment below turns it back into 0 for
                                // the next throw.
                                nCrashStep = -1;
                                // Ends the long pause that a ten-pin roll sets in step 4.
                                SLEEP_TIME = 100;
                                drawBoard(3, 90, nTurnOfPlayer); // the totals, before the score scene takes keys
                                nCurrentScene = SCENE_GAME_SCORE_P;
                                // isClear is true when the pin statuses add up to 0.
                                int st = 0;
                                for (int i = 0; i < 10; i++) {
                                        st+=nPinStatus[i];
                                }
                                isClear = st == 0;
                                break;
                }

                // Also rearms the strike sound for the coming score scene.
                nCrashStep++;
                nSndStrike = 1;
        }

        /**
         * Score overlay during play: one board for a single player, or both boards with labels and
         * player 0 on top, plus a QUIT label over the soft key.
         */
        private void drawTemporaryBoard() {
                if (nTheNumberOfPlayers == 1) {
                        drawBoard(3, 90, nTurnOfPlayer);
                } else {
                        bufferedGraphics.drawImage(imgTextPlayer[0], 3, 24, TOPLEFT);
                        bufferedGraphics.drawImage(imgTextPlayer[1], 3, 79, TOPLEFT);
                        drawBoard(3, 33, 0);
                        drawBoard(3, 88, 1);
                }
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.fillRect(0, GAME_HEIGHT - 12, 30, 15);
                bufferedGraphics.setColor(WHITE);
                bufferedGraphics.drawString("QUIT", 1, GAME_HEIGHT - 10, Graphics.LEFT | Graphics.TOP);
        }
        /**
         * Current answer in the quit prompt, false for No.
         */
        private boolean yesno = false;
        /**
         * Scene the quit prompt returns to when the answer is No.
         */
        private int returnScene = 0;
        /**
         * Draws the prompt picture over the board, at y 90 or 88 to match where the current board
         * sits.
         */
        private void drawSure() {
                bufferedGraphics.drawImage(yesno ? imgSureYes : imgSureNo, 3, nTheNumberOfPlayers == 1 ? 90 : 88, TOPLEFT);
        }

        /**
         * Score scene after each ball: strike banner and sound, the character, the remaining pins
         * and the boards, with the current player's board on top.
         */
        private void drawScore() {
                bufferedGraphics.drawImage(imgFloorWhole, 0, 0, TOPLEFT);
                nAnimationToggle = -1 * (nAnimationToggle - 1);
                // The banner flashes by being drawn only on frames where the toggle is 0. The
                // sound is started once per crash through nSndStrike, and only when sound is on.
                if (isStrike && nAnimationToggle == 0){
                        if (nTheNumberOfPlayers == 1)
                                bufferedGraphics.drawImage(imgStrike, 10, 52, TOPLEFT);
                        else
                                bufferedGraphics.drawImage(imgStrike_s, 36, 15, TOPLEFT);
                        if (nSndStrike > 0) {
                                nSndStrike = 0;
                                if (bSound) {
                                        try {
                                                sndStrike.start();
                                        } catch (Exception e) {
                                                System.out.println("Exception at drawScore() method : " + e.toString());
                                        }
                                }
                        }
                }

                // A cleared lane shows the animated character; otherwise the still picture is
                // drawn, whatever nTempGain holds.
                switch (nCurrentPlayer[nTurnOfPlayer]) {
                        case 0:
                                if (isClear)
                                        bufferedGraphics.drawImage(
                                                        imgBoyAnimation[nAnimationToggle],
                                                        1, 1, TOPLEFT);
                                else
                                        switch (nTempGain) {
                                                case 0:
                                                        bufferedGraphics.drawImage(imgBoy,
                                                                        1, 1, TOPLEFT);
                                                        break;
                                                default:
                                                        bufferedGraphics.drawImage(imgBoy,
                                                                        1, 1, TOPLEFT);
                                                        break;
                                        }
                                bufferedGraphics.drawImage(imgGageHook[0],
                                                GAME_WIDTH - 31, 4, TOPLEFT);
                                break;
                        case 1:
                                if (isClear)
                                        bufferedGraphics.drawImage(
                                                        imgGirlAnimation[nAnimationToggle],
                                                        1, 1, TOPLEFT);
                                else
                                        switch (nTempGain) {
                                                case 0:
                                                        bufferedGraphics
                                                                        .drawImage(imgGirl, 1,
                                                                                        1, TOPLEFT);
                                                        break;
                                                default:
                                                        bufferedGraphics
                                                                        .drawImage(imgGirl, 1,
                                                                                        1, TOPLEFT);
                                                        break;
                                        }
                                bufferedGraphics.drawImage(imgGageHook[1],
                                                GAME_WIDTH - 28, 4, TOPLEFT);
                                break;
                        case 2:
                                if (isClear)
                                        bufferedGraphics.drawImage(
                                                        imgGuyAnimation[nAnimationToggle], 1,
                                                        1, TOPLEFT);
                                else
                                        switch (nTempGain) {
                                                case 0:
                                                        bufferedGraphics.drawImage(imgGuy, 1,
                                                                        1, TOPLEFT);
                                                        break;
                                                default:
                                                        bufferedGraphics.drawImage(imgGuy, 1,
                                                                        1, TOPLEFT);
                                                        break;
                                        }
                                bufferedGraphics.drawImage(imgGageHook[2],
                                                GAME_WIDTH - 31, 10, TOPLEFT);
                                break;
                }
                for (int i = 9; i > -1; i--) {
                        if (nPinStatus[i] == 1)
                                bufferedGraphics.drawImage(imgPinSmall,
                                                nPinPosition[0][i] - 3,
                                                nPinPosition[1][i],
                                                Graphics.LEFT | Graphics.TOP);

                }


                if (nTheNumberOfPlayers == 1)
                        drawBoard(3, 90, nTurnOfPlayer);
                else {
                        bufferedGraphics.drawImage(imgTextPlayer[nTurnOfPlayer], 3, 24, TOPLEFT);
                        // The lower board belongs to the other player, 1 - turn, and is dimmed by
                        // the mask drawn over it.
                        bufferedGraphics.drawImage(imgTextPlayer[-nTurnOfPlayer + 1], 3, 79, TOPLEFT); 
                        drawBoard(3, 33, nTurnOfPlayer);
                        drawBoard(3, 88, -nTurnOfPlayer + 1);
                        bufferedGraphics.drawImage(imgBoardMask, 3, 88, TOPLEFT);
                }
                bufferedGraphics.setColor(BLACK);
                bufferedGraphics.fillRect(0, GAME_HEIGHT - 12, 30, 15);
                bufferedGraphics.setColor(WHITE);
                bufferedGraphics.drawString("QUIT", 1, GAME_HEIGHT - 10,Graphics.LEFT | Graphics.TOP);
        }

        /**
         * Updates the running totals in nPoint_player for one player from the roll table, then
         * draws roll marks and totals on a board placed at offsetX, offsetY. Totals stay -1 until
         * the bonus rolls they need exist.
         */
        private void drawBoard(int offsetX, int offsetY, int player) {
                int nPrevTotal = 0;

                bufferedGraphics.drawImage(imgBoard, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);

                // Frames 0 to 7 can look two frames ahead without leaving the array; frames 8 and
                // 9 are handled afterwards. The loop stops at a frame whose previous total is
                // still unknown.
                for (int nFrame = 0; nFrame < 8; nFrame++) {
                        if (nFrame != 0) {
                                if (nPoint_player[player][nFrame - 1] == -1) break;
                                nPrevTotal = nPoint_player[player][nFrame - 1];
                        }
                        // Strike: the second slot is set to 0 so it adds nothing. Two strikes in a
                        // row need frame + 2's first ball; otherwise both balls of the next frame.
                        // Example: a strike followed by 7 and 2 scores 0 + 10 + 0 + 7 + 2 = 19,
                        // and the next frame becomes 19 + 9 = 28.
                        if (nPinGain_player[player][nFrame][0] == 10) {
                                nPinGain_player[player][nFrame][1] = 0;
                                if (nPinGain_player[player][nFrame + 1][0] == 10) {
                                        if (nPinGain_player[player][nFrame + 2][0] != -1) {
                                                nPoint_player[player][nFrame] = nPrevTotal
                                                        + nPinGain_player[player][nFrame][0]
                                                        + nPinGain_player[player][nFrame][1]
                                                        + nPinGain_player[player][nFrame + 1][0]
                                                        + nPinGain_player[player][nFrame + 2][0];
                                        }
                                } else if (nPinGain_player[player][nFrame + 1][0] != -1
                                                && nPinGain_player[player][nFrame + 1][1] != -1) {
                                        nPoint_player[player][nFrame] = nPrevTotal
                                                + nPinGain_player[player][nFrame][0]
                                                + nPinGain_player[player][nFrame][1]
                                                + nPinGain_player[player][nFrame + 1][0]
                                                + nPinGain_player[player][nFrame + 1][1];
                                }
                        } else if (nPinGain_player[player][nFrame][0]
                                        + nPinGain_player[player][nFrame][1] == 10) {
                                // Spare: only the next frame's first ball is needed, so 6 and 4
                                // followed by 5 gives the previous total + 15.
                                if (nPinGain_player[player][nFrame + 1][0] != -1) {
                                        nPoint_player[player][nFrame] = nPrevTotal
                                                + nPinGain_player[player][nFrame][0]
                                                + nPinGain_player[player][nFrame][1]
                                                + nPinGain_player[player][nFrame + 1][0];
                                }
                        } else if (nPinGain_player[player][nFrame][0] != -1
                                        && nPinGain_player[player][nFrame][1] != -1) {
                                // Open frame: both balls known is enough.
                                nPoint_player[player][nFrame] = nPrevTotal
                                        + nPinGain_player[player][nFrame][0]
                                        + nPinGain_player[player][nFrame][1];
                        }
                        if (nPoint_player[player][nFrame] == -1)
                                break;
                }
                // Frame 8 can only look into frame 9, which keeps every ball in its own slot, so a
                // strike there adds frame 9's first two balls.
                if (nPoint_player[player][7] != -1) {
                        if (nPinGain_player[player][8][0] == 10) {
                                if (nPinGain_player[player][9][0] != -1
                                                && nPinGain_player[player][9][1] != -1) {

                                        nPoint_player[player][8] = nPoint_player[player][7]
                                                + 10
                                                + nPinGain_player[player][9][0]
                                                + nPinGain_player[player][9][1];
                                }
                        } else if (nPinGain_player[player][8][0] + nPinGain_player[player][8][1] == 10) {
                                if (nPinGain_player[player][9][0] != -1) {
                                        nPoint_player[player][8] = nPoint_player[player][7]
                                                + 10
                                                + nPinGain_player[player][9][0];
                                }
                        } else if (nPinGain_player[player][8][0] != -1
                                        && nPinGain_player[player][8][1] != -1) {
                                nPoint_player[player][8] = nPoint_player[player][7]
                                        + nPinGain_player[player][8][0]
                                        + nPinGain_player[player][8][1];
                        }
                        // Tenth frame: when its first two balls total ten or more, the third ball
                        // is needed; otherwise those two balls complete the total.
                        if (nPoint_player[player][8] != -1) {
                                if (nPinGain_player[player][9][0] != -1
                                                && nPinGain_player[player][9][1] != -1) {
                                        if (nPinGain_player[player][9][0]
                                                        + nPinGain_player[player][9][1] >= 10) {
                                                if (nPinGain_player[player][9][2] != -1) {
                                                        nPoint_player[player][9] = nPoint_player[player][8]
                                                                + nPinGain_player[player][9][0]
                                                                + nPinGain_player[player][9][1]
                                                                + nPinGain_player[player][9][2];
                                                }
                                        } else {
                                                nPoint_player[player][9] = nPoint_player[player][8]
                                                        + nPinGain_player[player][9][0]
                                                        + nPinGain_player[player][9][1];
                                        }
                                }
                        }
                }

                // Marks for frames 0 to 8 go in a grid of five per row, 20 pixels apart, with the
                // fifth column 10 pixels further right. With offsets 3 and 90, frame 6 lands at x
                // 28 and y 114.
                for (int nFrame = 0; nFrame < 9; nFrame++) {
                        nPointX = 8 + 20 * (nFrame % 5) + offsetX
                                        - 3;
                        if (nFrame % 5 == 4)
                                nPointX += 10;
                        nPointY = 104 + 19 * (nFrame / 5) + offsetY - 88 - 11;
                        // Checked in order: strike mark; digit and spare mark; digit and miss mark
                        // when the second ball got 0; stop at an unplayed frame; two digits; or
                        // just the first digit while the second ball is pending.
                        if (nPinGain_player[player][nFrame][0] == 10) {
                                bufferedGraphics.drawImage(imgScoreStrike, nPointX + 8, nPointY - 2, TOPLEFT);
                        } else if (nPinGain_player[player][nFrame][0] + nPinGain_player[player][nFrame][1] == 10) {
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][nFrame][0]], nPointX, nPointY, Graphics.TOP | Graphics.LEFT);
                                bufferedGraphics.drawImage(imgScoreSpare, nPointX + 8, nPointY - 2, TOPLEFT);
                        } else if (nPinGain_player[player][nFrame][1] == 0) {
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][nFrame][0]], nPointX, nPointY, TOPLEFT);
                                bufferedGraphics.drawImage(imgScoreMiss, nPointX + 8, nPointY - 2, TOPLEFT);
                        } else if (nPinGain_player[player][nFrame][0] == -1) {
                                break;
                        } else if (nPinGain_player[player][nFrame][1] != -1) {
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][nFrame][0]],
                                                nPointX, nPointY, TOPLEFT);
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][nFrame][1]],
                                                nPointX + 10, nPointY, TOPLEFT);
                        } else
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][nFrame][0]],
                                                nPointX, nPointY, TOPLEFT);
                }

                // Tenth-frame marks go in three columns at offsetX + 80, 90 and 100; each ball
                // shows a strike, a spare or a digit depending on the balls before it.
                if (nPinGain_player[player][9][0] == 10) {
                        bufferedGraphics.drawImage(imgScoreStrike, offsetX + 80 + 3, offsetY + 23 - 1, TOPLEFT);
                        if (nPinGain_player[player][9][1] == 10) {
                                bufferedGraphics.drawImage(imgScoreStrike, offsetX + 90 + 3, offsetY + 23 - 1, TOPLEFT);
                                if (nPinGain_player[player][9][2] == 10) {
                                        bufferedGraphics.drawImage(imgScoreStrike, offsetX + 100 + 3, offsetY + 23 - 1, TOPLEFT);
                                } else if (nPinGain_player[player][9][1] + nPinGain_player[player][9][2] == 10) {
                                        bufferedGraphics.drawImage(imgScoreSpare, offsetX + 100 + 3, offsetY + 23 - 1, TOPLEFT);
                                } else if (nPinGain_player[player][9][2] != -1)
                                        bufferedGraphics.drawImage(imgScore[nPinGain_player[player][9][2]],
                                                        offsetX + 100 + 7 - 2, offsetY + 23 + 1, TOPLEFT);
                        } else if (nPinGain_player[player][9][1] != -1) {
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][9][1]],
                                                offsetX + 90 + 5, offsetY + 23 + 1, TOPLEFT);
                                if (nPinGain_player[player][9][1] + nPinGain_player[player][9][2] == 10) {
                                        bufferedGraphics.drawImage(imgScoreSpare, offsetX + 100 + 3, offsetY + 23 - 1, TOPLEFT);
                                } else if (nPinGain_player[player][9][2] != -1)
                                        bufferedGraphics.drawImage(imgScore[nPinGain_player[player][9][2]],
                                                        offsetX + 100 + 7 - 2, offsetY + 23 + 1, TOPLEFT);
                        }
                } else if (nPinGain_player[player][9][0] != -1) {
                        bufferedGraphics.drawImage(imgScore[nPinGain_player[player][9][0]],
                                        offsetX + 80 + 5, offsetY + 23 + 1, TOPLEFT);
                        if (nPinGain_player[player][9][0] + nPinGain_player[player][9][1] == 10) {
                                bufferedGraphics.drawImage(imgScoreSpare, offsetX + 90 + 3, offsetY + 23 - 1, TOPLEFT);
                                if (nPinGain_player[player][9][2] == 10) {
                                        bufferedGraphics.drawImage(imgScoreStrike, offsetX + 100 + 3, offsetY + 23 - 1, TOPLEFT);
                                } else if (nPinGain_player[player][9][2] != -1)
                                        bufferedGraphics.drawImage(imgScore[nPinGain_player[player][9][2]],
                                                        offsetX + 100 + 7 - 2, offsetY + 23 + 1, TOPLEFT);
                        } else if (nPinGain_player[player][9][1] != -1) {
                                bufferedGraphics.drawImage(imgScore[nPinGain_player[player][9][1]],
                                                offsetX + 90 + 5, offsetY + 23 + 1, TOPLEFT);
                        }
                }
                // Totals are drawn right to left, one digit per pass, 6 pixels apart: 147 draws 7,
                // then 4 six pixels left, then 1. A total of 0 draws nothing because the loop
                // stops when no digits remain.
                for (int nFrame = 0; nFrame < 10; nFrame++) {
                        if (nPoint_player[player][nFrame] == -1)
                                break;
                        nTempScore = nPoint_player[player][nFrame];
                        nPointX = 19 + 20 * (nFrame % 5) + offsetX - 3;
                        if ((nFrame % 5) == 4)
                                nPointX += 10;
                        nPointY = 113 + 19 * (nFrame / 5) + offsetY - 88 - 11;
                        for (int nDigit = 0; nDigit < 3; nDigit++) {
                                if (nTempScore / 10 != 0 || nTempScore % 10 != 0) {
                                        bufferedGraphics.drawImage(imgScore[nTempScore % 10], nPointX, nPointY, Graphics.TOP | Graphics.LEFT);
                                        nTempScore /= 10;
                                        nPointX -= 6;
                                } else
                                        break;
                        }
                }
        }

        /**
         * Straight-ball hit: picks a pattern row by lane x and writes it over every pin that is
         * not already 0, so fallen pins stay down.
         */
        private void attackPin_0() {
                int[] nPattern;
                // Lane bands: under 52, 52-55, 56-58, 59-62, 63-65, 66-69, and 70 and up, giving
                // rows 0 to 6.
                if (nRollingBallXonLane < 52) {
                        nPattern = CPattern.nStraight[0];
                } else if (nRollingBallXonLane < 56) {
                        nPattern = CPattern.nStraight[1];
                } else if (nRollingBallXonLane < 59) {
                        nPattern = CPattern.nStraight[2];
                } else if (nRollingBallXonLane < 63) {
                        nPattern = CPattern.nStraight[3];
                        // In the centre band, the first ball uses row 14 whenever pin 6 or pin 9
                        // stands, and otherwise with chance 2 in 3, since rand(0, 2) is nonzero
                        // for 1 and 2.
                        if (isFirstShot) {
                                if (nPinStatus[6] == 1 || nPinStatus[9] == 1) {
                                        nPattern = CPattern.nStraight[14];
                                } else if (rand(0, 2) != 0) {
                                        nPattern = CPattern.nStraight[14];
                                }
                        } else {
                                // Second ball: rand(-2, 7) keeps row 3 for -2..0, three of its ten
                                // values, and uses rows 7 to 13 for 1..7.
                                int nRand = rand(-2, 7);
                                if (nRand <= 0) {
                                } else
                                        nPattern = CPattern.nStraight[6 + nRand];
                        }
                } else if (nRollingBallXonLane < 66) {
                        nPattern = CPattern.nStraight[4];
                } else if (nRollingBallXonLane < 70) {
                        nPattern = CPattern.nStraight[5];
                } else {
                        nPattern = CPattern.nStraight[6];
                }

                for (int i = 0; i < 10; i++) {
                        if (nPinStatus[i] != 0) {
                                nPinStatus[i] = nPattern[i];
                        }
                }
        }

        /**
         * Slight left curve: the same lane bands, with the 63-65 band getting the special handling
         * instead of the centre band.
         */
        private void attackPin_L1() {
                int[] nPattern;
                if (nRollingBallXonLane < 52)
                        nPattern = CPattern.nTurnLeft1[0];
                else if (nRollingBallXonLane < 56)
                        nPattern = CPattern.nTurnLeft1[1];
                else if (nRollingBallXonLane < 59)
                        nPattern = CPattern.nTurnLeft1[2];
                else if (nRollingBallXonLane < 63)
                        nPattern = CPattern.nTurnLeft1[3];
                else if (nRollingBallXonLane < 66) {
                        nPattern = CPattern.nTurnLeft1[4];
                        // First ball: row 9 if pin 9 is already down, otherwise with chance 2 in
                        // 3. Second ball: rand(-1, 2) gives rows 7 or 8 for 1 and 2, and keeps row
                        // 4 for -1 and 0.
                        if (isFirstShot) {
                                if (nPinStatus[9] == 0) {
                                        nPattern = CPattern.nTurnLeft1[9];
                                } else if (rand(0, 2) != 0) {
                                        nPattern = CPattern.nTurnLeft1[9];
                                }
                        } else {
                                int nRand = rand(-1, 2);
                                if (nRand <= 0) {
                                } else
                                        nPattern = CPattern.nTurnLeft1[6 + nRand];
                        }
                } else if (nRollingBallXonLane < 70)
                        nPattern = CPattern.nTurnLeft1[5];
                else
                        nPattern = CPattern.nTurnLeft1[6];

                for (int i = 0; i < 10; i++) {
                        if (nPinStatus[i] != 0) {
                                nPinStatus[i] = nPattern[i];
                        }
                }
        }

        /**
         * Slight right curve; the 56-58 band gets the special handling and checks pin 6 the way
         * the left curve checks pin 9.
         */
        private void attackPin_R1() {
                int[] nPattern;
                if (nRollingBallXonLane < 52)
                        nPattern = CPattern.nTurnRight1[0];
                else if (nRollingBallXonLane < 56)
                        nPattern = CPattern.nTurnRight1[1];
                else if (nRollingBallXonLane < 59) {
                        nPattern = CPattern.nTurnRight1[2];
                        if (isFirstShot) {
                                if (nPinStatus[6] == 0) {
                                        nPattern = CPattern.nTurnRight1[9];
                                } else if (rand(0, 2) != 0) {
                                        nPattern = CPattern.nTurnRight1[9];
                                }
                        } else {
                                int nRand = rand(-1, 2);
                                if (nRand <= 0) {
                                } else
                                        nPattern = CPattern.nTurnRight1[6 + nRand];
                        }
                } else if (nRollingBallXonLane < 63)
                        nPattern = CPattern.nTurnRight1[3];
                else if (nRollingBallXonLane < 66)
                        nPattern = CPattern.nTurnRight1[4];
                else if (nRollingBallXonLane < 70)
                        nPattern = CPattern.nTurnRight1[5];
                else
                        nPattern = CPattern.nTurnRight1[6];

                for (int i = 0; i < 10; i++) {
                        if (nPinStatus[i] != 0) {
                                nPinStatus[i] = nPattern[i];
                        }
                }
        }

        /**
         * Strong curve for any direction-plus-hook sum other than -1, 0 and 1: pattern set 1 for a
         * positive sum and 0 otherwise, then the seven lane bands, with no random choice.
         */
        private void attackPin_2(int nDirection) {
                int[] nPattern;
                int nTurn = (nDirection > 0) ? 1 : 0;
                if (nRollingBallXonLane < 52)
                        nPattern = CPattern.nTurnStrongly[nTurn][0];
                else if (nRollingBallXonLane < 56)
                        nPattern = CPattern.nTurnStrongly[nTurn][1];
                else if (nRollingBallXonLane < 59)
                        nPattern = CPattern.nTurnStrongly[nTurn][2];
                else if (nRollingBallXonLane < 63)
                        nPattern = CPattern.nTurnStrongly[nTurn][3];
                else if (nRollingBallXonLane < 66)
                        nPattern = CPattern.nTurnStrongly[nTurn][4];
                else if (nRollingBallXonLane < 70)
                        nPattern = CPattern.nTurnStrongly[nTurn][5];
                else
                        nPattern = CPattern.nTurnStrongly[nTurn][6];

                for (int i = 0; i < 10; i++) {
                        if (nPinStatus[i] != 0) {
                                nPinStatus[i] = nPattern[i];
                        }
                }
        }

        /**
         * Counts the pins a ball knocked down, clears them, stores the count in the roll table and
         * decides whether the ball was a strike.
         */
        private void attackPinFinish() {
                nTempGain = 0;
                // The roll counter goes up first, so roll n is stored using n - 1: roll 7 goes to
                // frame 3 slot 0, roll 20 to frame 9 slot 1, and roll 21 separately to frame 9
                // slot 2.
                nTimeOfRolling_player[nTurnOfPlayer]++;
                for (int i = 0; i < 10; i++) {
                        // States 3 and 6 are the pins this ball knocked over; they become 0 and
                        // are counted.
                        if (nPinStatus[i] == 3 || nPinStatus[i] == 6) {
                                nPinStatus[i] = 0;
                                nTempGain++;
                        }
                }
                
                if (nTimeOfRolling_player[nTurnOfPlayer] == 21)
                        nPinGain_player[nTurnOfPlayer][9][2] = nTempGain;
                else
                        nPinGain_player[nTurnOfPlayer][(nTimeOfRolling_player[nTurnOfPlayer] - 1) / 2][(nTimeOfRolling_player[nTurnOfPlayer] - 1) % 2] = nTempGain;
                isStrike = false;
                // Ten pins down: the next ball starts a frame again.
                if (nTempGain == 10) {
                        isFirstShot = true;
                        // Roll 19, the tenth frame's first ball, is always a strike when ten fall.
                        // Rolls 20 and 21 count as strikes only if the ball before also scored
                        // ten; otherwise ten now is a spare.
                        switch (nTimeOfRolling_player[nTurnOfPlayer]) {
                                case 19:
                                        isStrike = true;
                                        break;
                                case 20:
                                case 21:
                                        // n - 2 indexes the previous roll; for roll 21 that is
                                        // frame 9 slot 1.
                                        if (nPinGain_player[nTurnOfPlayer][(nTimeOfRolling_player[nTurnOfPlayer] - 2) / 2][(nTimeOfRolling_player[nTurnOfPlayer] - 2) % 2] == 10)
                                                isStrike = true;
                                        break;
                                default:
                                        // Earlier frames: ten on a frame's first ball fills the
                                        // second slot with 0 and counts it as a roll, so the next
                                        // ball starts the next frame; ten on a second ball is a
                                        // spare and isStrike stays false. Example: a strike on
                                        // roll 3 writes frame 1 slot 1 = 0 and the counter becomes
                                        // 4.
                                        if (((nTimeOfRolling_player[nTurnOfPlayer] - 1) % 2) == 0) {
                                                nPinGain_player[nTurnOfPlayer][nTimeOfRolling_player[nTurnOfPlayer] / 2][nTimeOfRolling_player[nTurnOfPlayer] % 2] = 0;
                                                nTimeOfRolling_player[nTurnOfPlayer]++;
                                                isStrike = true;
                                        }
                                        break;
                        }
                        // Vibrates for the current delay plus 10 ms, normally 110, then lengthens
                        // the next wait to 1.5 seconds; drawCrash's last step restores 100.
                        callVibration(SLEEP_TIME + 10);
                        SLEEP_TIME = 1500;
                } else if (nTempGain != 0) {
                        callVibration(SLEEP_TIME + 10);
                }
        }

        /**
         * Ending screen. One player: the character, the total picture and the final score. Two
         * players: the versus layout, with the loser redrawn still and win and lose labels; on a
         * tie both stay animated and no labels are drawn.
         */
        private void drawEnding() {
                if (nTheNumberOfPlayers == 1) {
                        switch (nCurrentPlayer[0]) {
                                case 0:
                                        // Above 200 the character animates; otherwise the still
                                        // picture is drawn.
                                        if (nPoint_player[nTurnOfPlayer][9] > 200) {
                                                nAnimationToggle = -1 * (nAnimationToggle - 1);
                                                bufferedGraphics.drawImage(imgBoyAnimation[nAnimationToggle], 1, 1, TOPLEFT);
                                        } else if (nPoint_player[nTurnOfPlayer][9] > 100)
                                                bufferedGraphics.drawImage(imgBoy, 1, 1, TOPLEFT);
                                        else
                                                bufferedGraphics.drawImage(imgBoy, 1, 1, TOPLEFT);
                                        break;
                                case 1:
                                        if (nPoint_player[nTurnOfPlayer][9] > 200) {
                                                nAnimationToggle = -1 * (nAnimationToggle - 1);
                                                bufferedGraphics.drawImage(imgGirlAnimation[nAnimationToggle], 1, 1, TOPLEFT);
                                        } else if (nPoint_player[nTurnOfPlayer][9] > 100)
                                                bufferedGraphics.drawImage(imgGirl, 1, 1, TOPLEFT);
                                        else
                                                bufferedGraphics.drawImage(imgGirl, 1, 1, TOPLEFT);
                                        break;
                                case 2:
                                        if (nPoint_player[nTurnOfPlayer][9] > 200) {
                                                nAnimationToggle = -1 * (nAnimationToggle - 1);
                                                bufferedGraphics.drawImage(imgGuyAnimation[nAnimationToggle], 1, 1, TOPLEFT);
                                        } else if (nPoint_player[nTurnOfPlayer][9] > 100)
                                                bufferedGraphics.drawImage(imgGuy, 1, 1, TOPLEFT);
                                        else 
                                                bufferedGraphics.drawImage(imgGuy, 1, 1, TOPLEFT);
                                        break;
                        }

                        bufferedGraphics.drawImage(imgTotal, 19, 48, TOPLEFT);
                        nTempScore = nPoint_player[nTurnOfPlayer][9];
                        // Final score drawn right to left, 7 pixels per digit from x 79; as in
                        // drawBoard, a score of 0 draws no digits.
                        for (int nDigit = 0; nDigit < 3; nDigit++) {
                                if (nTempScore / 10 != 0 || nTempScore % 10 != 0) {
                                        bufferedGraphics.drawImage(imgScore[nTempScore % 10],
                                                        79 - nDigit * 7, 56, TOPLEFT);
                                        nTempScore /= 10;
                                } else
                                        break;
                        }
                } else {
                        drawVersus();
                        if (nPoint_player[0][9] < nPoint_player[1][9]) {
                                switch (nCurrentPlayer[0]) {
                                        case 0:
                                                bufferedGraphics.drawImage(imgBoy, 9, 47, TOPLEFT);
                                                break;
                                        case 1:
                                                bufferedGraphics.drawImage(imgGirl, 9, 47, TOPLEFT);
                                                break;
                                        case 2:
                                                bufferedGraphics.drawImage(imgGuy, 9, 47, TOPLEFT);
                                                break;
                                }
                                bufferedGraphics.drawImage(imgTextLose, 26, 44, 33);
                                bufferedGraphics.drawImage(imgTextWin, 92, 44, 33);
                        } else if (nPoint_player[0][9] > nPoint_player[1][9]) {
                                switch (nCurrentPlayer[1]) {
                                        case 0:
                                                bufferedGraphics.drawImage(imgBoy, 75, 47, TOPLEFT);
                                                break;
                                        case 1:
                                                bufferedGraphics.drawImage(imgGirl, 75, 47, TOPLEFT);
                                                break;
                                        case 2:
                                                bufferedGraphics.drawImage(imgGuy, 75, 47, TOPLEFT);
                                                break;
                                }
                                bufferedGraphics.drawImage(imgTextWin, 26, 44, 33);
                                bufferedGraphics.drawImage(imgTextLose, 92, 44, 33);
                        }
                        // Score boxes 66 pixels apart, with digits 5 pixels apart starting at x 31
                        // in the first box.
                        for (int i = 0; i < 2; i++) {
                                bufferedGraphics.drawImage(imgScoreBox, 14 + 66 * i, 86, Graphics.LEFT | Graphics.TOP);
                                nTempScore = nPoint_player[i][9];
                                for (int nDigit = 0; nDigit < 3; nDigit++) {
                                        if (nTempScore / 10 != 0 || nTempScore % 10 != 0) {
                                                bufferedGraphics.drawImage(imgScore[nTempScore % 10],
                                                                31 - nDigit * 5 + i * 66, 90, TOPLEFT);
                                                nTempScore /= 10;
                                        } else
                                                break;
                                }
                        }
                }
        }

        /**
         * Stores the clip that paint applies; it takes effect at the next paint.
         */
        private void changeClip(int clipx, int clipy, int clipw, int cliph) {
                GameCanvas.clipx = clipx;
                GameCanvas.clipy = clipy;
                GameCanvas.clipw = clipw;
                GameCanvas.cliph = cliph;
        }

        /**
         * Maps a gauge y to power: its index i in nPowerEachIndex gives 100 - 15 * i, so 52 gives
         * 100 and 84 gives 10. A y not in the table gives 10.
         */
        private int convertPositionToRealPower(int power) {
                for (int i = 0; i < nPowerEachIndex.length; i++) {
                        if (power == nPowerEachIndex[i])
                                return 100 - (i * 15);
                }
                return 10;
        }

}

/*
 * Runs the whole game on one Canvas. A thread loop requests a repaint about every 83 ms, and
 * paint(Graphics) first turns queued key events into held, pressed, released and double-tap masks,
 * then dispatches on screenId to draw and update the current screen: startup loading, menus, level
 * loading, play, pause and score screens. Nearly all state is static and shared, so methods pass
 * control by setting fields such as screenId, gameMode, eventCounters and loadStage rather than by
 * passing values. Level data is read from packed resources one step per frame by loadStep. During
 * play, updateMode moves actors, scenes, alarm and camera, and drawWorld then paints a tile ring
 * buffer, the actors and the overlays. Text is drawn from '~'-split string tables with a bitmap
 * font, images are rebuilt into PNG bytes from a packed form before the platform decodes them, and
 * progress lives in a 58-byte record store buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas for the main game.
 * Handles graphics and user input.
 */
public final class MainGameCanvas extends Canvas implements Runnable, CommandListener {

        /**
         * The frame time, 83 ms ~~ 12 fps.
         */
        public static final int FRAME_TIME = 83;

        /**
         * Chunk offsets of /map.bin, read from its header on screen 0. They behave as end
         * positions measured from mapDataBase: chunk n spans mapOffsets[n - 1] (or 0 for n = 0) to
         * mapOffsets[n]. loadStep uses them to find a level's tile sheets.
         */
        public static int[] mapOffsets;

        /**
         * Offset table of /fragment, one int per fragment, read after the 2-byte count. Reads skip
         * by these values once the stream is past the table; for example loadFont skips
         * fragmentBase and reads fragmentOffsets[0] bytes as fragment 0.
         */
        public static int[] fragmentOffsets;

        /**
         * First byte of chunk data in /map.bin: the 2-byte count plus 4 bytes per offset, e.g. 6
         * entries give 2 + 24 = 26.
         */
        public static int mapDataBase;

        /**
         * First byte after the /fragment offset table, computed as 2 + 4 * count like mapDataBase.
         */
        public static int fragmentBase;

        /**
         * Image on screen 0, decoded in the constructor from 558 bytes of /fragment data; stays
         * null when that read fails.
         */
        public static Image titleImage;

        /**
         * Picture read from /fragment at startup for the second intro page of screen 10; set to
         * null when screen 10 hands over to screen 1.
         */
        public static Image bannerImage;

        /**
         * Cleared only by the quit confirmation on screen 13; run() then leaves its loop and
         * destroys the MIDlet.
         */
        public static boolean running = true;

        /**
         * Set by hideNotify and cleared by showNotify. While it is true, run() only yields, so no
         * repaint, input poll or game update happens.
         */
        public static boolean paused;

        /**
         * Frames requested by run(). It drives blinking through frameCount % 10, % 5 and % 2, and
         * stage 1 of unloadStage resets it to 0.
         */
        public static long frameCount;

        /**
         * Handshake between run() and paint(). run() clears it before each repaint and waits until
         * paint sets it as its last step, so the next frame never starts before the current one
         * has been painted.
         */
        public static boolean frameReady;

        /**
         * Double-tap window counted in polls. A new press sets it to 5, each poll lowers it by
         * one, and once it is below zero the tap records are cleared.
         */
        private static int tapTimer;

        /**
         * Button mask of a key pressed twice inside the tap window, read by isDoubleTapped.
         */
        public static int tapKeys;

        /**
         * Button of the latest press, compared with the next press to detect a repeat.
         */
        private static int prevKeys;

        // keys released in this update, applied on the next one
        private static int releasedPending;

        // keys that must be dropped from the held mask on this update
        private static int heldCarry;

        // the mask of keys that are held (bits: 1 means held, 0 means not held)
        private static int keysHeld = 0;

        // the mask of keys held during the previous update
        private static int keysPrevious = 0;

        // the mask of keys that were just pressed
        private static int keysPressed = 0;

        // the mask of keys that were just released
        private static int keysReleased = 0;

        /**
         * Set by showNotify. The next pollKeys then discards every queued event and mask instead
         * of acting on input that arrived while the canvas was hidden.
         */
        private static boolean pendingReset = false;

        // pending key events, filled by keyPressed() / keyReleased() and read by pollKeys()
        private static int[] keyQueue = new int[40];

        /**
         * Entries waiting in keyQueue. pollKeys sets it back to 0 on every call.
         */
        private static int keyQueueLength;

        /**
         * True while the alarm is raised. fillAlarmMeter and raiseAlarm set it; updateMode clears
         * it once the meter is empty, and resetGame clears it on a retry.
         */
        public static boolean alarmOn;

        /**
         * Amount each fillAlarmMeter call adds, copied from alarmSteps for the chosen difficulty
         * slot when a level starts.
         */
        public static int alarmStep;

        /**
         * Alarm fill per call for difficulty slots 0 to 3. Higher slots fill faster: a step of 24
         * reaches 100 in five calls (24, 48, 72, 96, then capped at 100).
         */
        public static final int[] alarmSteps = {
                8, 14, 24, 24
        };

        /**
         * Alarm level from 0 to ALARM_FULL. Each world update drains ALARM_DRAIN from it, and it
         * is drawn as HUD bar type 9.
         */
        public static int alarmMeter;

        /**
         * Play sub-mode handled by updateMode. 1, 4 and 5 freeze play; 3 waits on a message; 7 and
         * 13 time out; 9 ends the level; 10, 11, 12 and 14 page dialogue; 0, 17 and any other
         * value run the world, with 17 also waiting for a key during a scene.
         */
        public static int gameMode;

        /**
         * Argument of the current mode: a string id for the text modes, a HUD sprite frame for
         * mode 13, and a key mask that mode 17 waits for.
         */
        private static int modeArg;

        /**
         * Updates spent in the current mode; mode 7 ends after 85 of them.
         */
        private static int modeTicks;

        /**
         * 1-based number of the first wrapped line on the current dialogue or message page; each
         * page turn adds cursorStep.
         */
        public static int cursorPos;

        /**
         * Lines shown per dialogue page and advanced per turn; setMode sets it to 2.
         */
        public static int cursorStep;

        public static int drawFlag;

        /**
         * Asks for an Actor.refreshActors call. Camera moves and bounds changes raise it, and
         * updateMode clears it together with dirtyFlag2 after one refresh.
         */
        public static boolean dirtyFlag;

        /**
         * Second refresh request; updateMode also raises it on every scene update.
         */
        public static boolean dirtyFlag2;

        /**
         * Main menu entries as string ids: ids below 128 come from menuStrings, 128 and up from
         * textStrings (see getString). Index 2 is switched between 13 and 14 to show the music
         * setting, so the array contents change at run time even though the reference is final.
         */
        public static final int[] mainMenuItems = {
                129, 130, 13, 131, 134, 132, 15
        };

        /**
         * One entry per difficulty slot; the chosen index becomes selectedSlot.
         */
        public static final int[] difficultyMenuItems = {
                137, 138, 139, 140
        };

        /**
         * One entry per mission. The chosen index becomes the level number that loadStep receives
         * through menuCursor, and the array length marks the last mission in the level-complete
         * code.
         */
        public static final int[] missionMenuItems = {
                141, 142, 143, 144, 145, 146
        };

        /**
         * Two-entry menu; drawTitle gives it the same soft keys as the pause menu.
         */
        public static final int[] twoItemMenu = {
                17, 3
        };

        /**
         * The six most recent newly-pressed masks, newest at index 0, compared with
         * cheatSequences.
         */
        public static int[] keyHistory = new int[6];

        /**
         * Cheat toggles. Value 1 unlocks every menu entry and value 4 ends the current level at
         * the next paint of play or on resume. Each set bit also lists its cheatNames label on the
         * menus.
         */
        public static int cheatBits;

        /**
         * Compared row by row with keyHistory, so each row lists its presses newest first. The
         * rows differ only in that newest press, and a match on row i flips bit i of cheatBits.
         */
        public static final int[][] cheatSequences = {
                {64, 1, 4, 512, 32, 512}, {128, 1, 4, 512, 32, 512}, {256, 1, 4, 512, 32, 512}
        };

        /**
         * Label per cheat bit, listed by drawCheatNames while that bit is set.
         */
        public static final String[] cheatNames = { "", "sam is a legend", "level pass" };

        /**
         * Menu array being shown and navigated. Reference comparisons against the menu arrays
         * choose titles, lengths, soft keys and back-key behaviour.
         */
        public static int[] currentMenu = mainMenuItems;

        /**
         * Selected index into currentMenu. Screen 5 also uses it as the level to load and as the
         * offset of its loading text.
         */
        public static int menuCursor;

        /**
         * Menu entry that started the current flow. It picks the question shown on screen 13 and
         * decides whether a difficulty choice starts a new game (129) or opens the mission list.
         */
        public static int menuTarget;

        /**
         * Where help and quit-cancel return to: 3 means the main menu, any other value means the
         * pause menu.
         */
        public static int subTarget;

        /**
         * Graphics of the current paint call. Every static draw helper draws through it, so they
         * only work while paint is running.
         */
        public static Graphics screen;

        /**
         * Screen dispatched by paint. setScreen also runs entry actions; a few places assign this
         * field directly to skip them.
         */
        public static int screenId = 0;

        public static int transitionCount;

        /**
         * Paints since the last setScreen; timed screens such as 0 and 10 advance on it.
         */
        public static int screenTicks;

        /**
         * Background picture decoded from /splash when the intro ends, drawn behind the press-key
         * screen and the main menu.
         */
        public static Image titleBackground;

        /**
         * Holds the time the game was paused; setScreen(4) turns it into the pause length and adds
         * that to stats[5].
         */
        public static long timerStart;

        /**
         * Set when screen 2 has started the menu music, so entering the main menu does not start
         * it again.
         */
        public static boolean resumeMusic;

        /**
         * Number of credit lines, counted from '|' breaks when screen 11 starts; it decides when
         * the scroll ends.
         */
        public static int lineTotal;

        /**
         * Off-screen image holding pre-rendered intro text for screen 10; rebuilt when its height
         * shows it holds the other page.
         */
        public static Image textImage;

        /**
         * Counters and flags shared by updateMode and drawOverlays. For example, index 1 is the
         * letterbox band height, 5 counts down the banner of string 59, 6 shows the meter, 9 holds
         * the dialogue mode, 12 and 13 hold the string ids of open messages, and 17 shows the mode
         * 13 popup.
         */
        public static int[] eventCounters = new int[24];

        /**
         * Capacity of eventQueue; queueDraw drops requests while the queue is full.
         */
        public static int eventMax = 20;

        /**
         * Pending overlay draws, each {type, color or actor type, two source values, destX,
         * destY}. Type 1 plays an animation frame per frame until it ends; type 2 draws a line
         * once.
         */
        public static int[][] eventQueue = new int[eventMax][6];

        /**
         * Number of live entries at the front of eventQueue.
         */
        public static int eventCount;

        /**
         * Screen position (relative to the camera), value and color of the meter that drawOverlays
         * draws while eventCounters[6] is set.
         */
        public static int[] meterState = new int[4];

        /**
         * Portrait drawn in the dialogue frame. enterScene sets it to 11 or 14 from a scene's type
         * 20 actor, and updateMode clears it while no scene runs.
         */
        public static int scenePortrait;

        /**
         * Asks drawOverlays to draw the escort health bar on its next pass; cleared once drawn.
         */
        public static boolean escortBarDue = false;

        /**
         * Escort health drawn by the bar; the bar is not drawn while this is 0 or less.
         */
        public static int escortHealth = -1;

        // The player walks while it has energy and is not tired, and runs otherwise.
        public static int energy = 1;

        public static boolean tired;

        /**
         * Graphics of textImage, used to pre-render intro pages.
         */
        public static Graphics textGraphics;

        /**
         * Position of the moving bright spot on lines drawn by drawRays. Each drawRays call moves
         * it 3 pixels and wraps it from above 167 back to -40.
         */
        public static int scrollOffset;

        /**
         * Shared animation position: the highlight y in drawTitle and the scroll distance of the
         * credits on screen 11.
         */
        public static int animStep;

        /**
         * Pause menu string ids; index 3 shows the music setting as 13 or 14, like
         * mainMenuItems[2].
         */
        public static int[] pauseMenuItems = {
                17, 18, 3, 13, 19, 15
        };

        /**
         * Label of the installed left command; setSoftKeys compares it to skip requests that
         * change nothing.
         */
        private static String leftLabel = "";

        /**
         * Label of the installed right command, compared the same way.
         */
        private static String rightLabel = "";

        /**
         * Left soft key command; commandAction turns it into key code 21.
         */
        private static Command leftCommand;

        /**
         * Right soft key command; commandAction turns it into key code 22.
         */
        private static Command rightCommand;

        /**
         * Step in setSoftKeys' replacement cycle: 0 and 1 wait, 2 removes the old commands, 3
         * installs the new ones and goes back to 0.
         */
        private static int commandState;

        /**
         * Dialogue string id saved when the game is hidden during a scene; the Resume entry
         * rewraps it.
         */
        public static int savedTextId;

        /**
         * First dialogue line saved together with savedTextId.
         */
        public static int savedTextLine;

        /**
         * When false, playSound does nothing, so both music and sound effects are silent.
         */
        private static boolean musicEnabled = true;

        /**
         * The one active MIDI player; playSound closes the previous player before creating
         * another.
         */
        private static Player player;

        /**
         * MIDI bytes per sound id, filled on demand by loadSounds and kept once loaded.
         */
        private static byte[][] soundData = new byte[16][];

        /**
         * Font holder: its images array has one glyph sheet per style at even slots, and its
         * metrics array has four bytes per glyph (sheet x, y, width, height).
         */
        private static Actor fontData;

        /**
         * String table for ids below 128 (table 0).
         */
        public static String[] menuStrings;

        /**
         * String table for ids 128 and up; selectStringTable switches it per screen and per level.
         */
        public static String[] textStrings;

        /**
         * All eight string tables, each split on '~' from one UTF string in /fragment.
         */
        public static String[][] stringTables = new String[8][];

        /**
         * Result of the latest wrapText: [0] is the string id, followed by one pair per line of
         * start (inclusive) and end (exclusive) character index, with -2, -2 marking a blank line.
         * The 200 slots hold up to 99 lines.
         */
        public static int[] lineMap = new int[200];

        /**
         * Next free lineMap slot, equal to 1 + 2 * lines, so (lineCount - 1) >> 1 gives the number
         * of lines.
         */
        public static int lineCount;

        /**
         * Line height per font index; text screens add 2 pixels of spacing, giving 12-pixel rows
         * for font 0.
         */
        public static final int[] lineHeights = { 10, 20, 7 };

        /**
         * Retries since the level was loaded; stage 3 of unloadStage resets it.
         */
        public static int restartCount;

        /**
         * Two tile index layers of viewCols * viewRows bytes each. Bit 7 selects the mirrored
         * sheet and the low 7 bits index layerTiles; layer 1 is drawn first and layer 0 over it.
         */
        public static byte[][] tileLayers;

        /**
         * One byte per cell. tileAt returns it without bits 0x20 and 0x40, which are flags: 0x40
         * hides layer 0 of the cell and makes tileFlagsAt report 0.
         */
        public static byte[] tileFlags;

        /**
         * Tiles per row in each layer's sheet, i.e. its width / 8.
         */
        public static byte[] tileCols = new byte[2];

        /**
         * Tile sheets: slot 2 * layer holds the normal sheet and 2 * layer + 1 the mirrored one.
         */
        public static Image[] tileImages = new Image[4];

        public static Actor[] layerActors = new Actor[2];

        public static byte[] tileTypes = new byte[2];

        /**
         * Per scene, one short[] per taking-part actor: [0] actor index, [2] and [3] start
         * position, and from index 5 groups of four whose second and third values are coordinates
         * that an aligned start shifts.
         */
        public static short[][][] sceneScripts;

        /**
         * Byte records of the current level, read from /actors on stage 91.
         */
        public static byte[][] sceneData;

        public static int[][] layerTypes = new int[2][];

        /**
         * Resource path per tile layer entry, built as "/" + name + ".bin".
         */
        public static String[][] layerNames = new String[2][];

        /**
         * Per layer, maps a tile number to its index in the sheet; only the low byte of each entry
         * is used.
         */
        public static short[][] layerTiles = new short[2][];

        /**
         * Bitmap of sprite banks the level needs, read from /maps and ORed with 8454 so bits 1, 2,
         * 8 and 13 are always set.
         */
        public static long spriteBanks;

        /**
         * Bitmap of animation sets to load, built the same way as spriteBanks.
         */
        public static long animBanks;

        /**
         * Level loading progress from 0 to 100. It doubles as the state of loadStep, screen 5
         * starts play at 100, and run() does not wait out frame time while it is non-zero.
         */
        public static int loadStage;

        /**
         * Stream kept open between loadStep calls; several stages depend on it staying positioned
         * from one frame to the next.
         */
        public static InputStream resourceStream;

        /**
         * Data view of resourceStream, shared by the loaders and cleared once each file has been
         * read.
         */
        public static DataInputStream dataStream;

        /**
         * Level being played, 0 to 5. Levels 2 and 5 use the wrapping map, and level 5 also the
         * full map.
         */
        public static int levelIndex;

        /**
         * Wrapping map mode. The world buffer becomes a 136x120 ring that redraws only newly
         * visible tile strips, and actors are not painted into it.
         */
        public static boolean mapWrap;

        /**
         * The stored tile data may be narrower than the level (viewCols below mapCols) and repeats
         * across it; when false, view and map sizes are forced equal.
         */
        public static boolean fullMap;

        /**
         * String table chosen for textStrings once the level has loaded, read from /actors.
         */
        public static int levelTextTable;

        /**
         * Index of the running scene script, or -1 when no scene runs.
         */
        public static int activeScene = -1;

        /**
         * Updates since the scene started, counted from -1.
         */
        public static int sceneTick;

        /**
         * Ends the running scene at the next world update when true; enterScene clears it.
         */
        public static boolean sceneReady;

        /**
         * True from enterScene until the scene ends or is skipped. It blocks the pause key and
         * picks the soft key labels.
         */
        public static boolean sceneLoaded;

        /**
         * Set while a scene is being skipped, so dialogue pages advance without key presses and
         * the pause key is ignored.
         */
        public static boolean inCutscene;

        /**
         * Allows the escort bar to be drawn; enterScene sets it for scene 1 of level 5 and clears
         * it for later scenes there.
         */
        public static boolean escortJoined = false;

        /**
         * Level width in 8-pixel tiles.
         */
        public static int mapCols;

        /**
         * Level height in 8-pixel tiles.
         */
        public static int mapRows;

        /**
         * Width of the stored tile data in tiles; equals mapCols unless fullMap.
         */
        public static int viewCols;

        /**
         * Height of the stored tile data; equals mapRows unless fullMap.
         */
        public static int viewRows;

        /**
         * Undo log written by fillTiles: the cell index of each write.
         */
        public static short[] undoIndex = new short[128];

        /**
         * Undo log: the byte each logged cell held before the write.
         */
        public static byte[] undoValue = new byte[128];

        /**
         * Entries in the undo log (at most 128). flushUndo replays it and saveCheckpoint empties
         * it.
         */
        public static int undoCount = 0;

        /**
         * Off-screen tile buffer, 128x112 or 136x120 on wrapping maps, copied to the screen by
         * updateCamera.
         */
        public static Image worldImage;

        public static Graphics worldGraphics;

        /**
         * Buffer width; on wrapping maps one tile wider than the 128-pixel view.
         */
        public static int viewWidth;

        /**
         * Buffer height; on wrapping maps one tile taller than the 112-pixel play area.
         */
        public static int viewHeight;

        /**
         * 128x16 image of the bottom HUD, updated in parts by drawHud and copied to y 112 by
         * drawBottomBar.
         */
        public static Image hudImage;

        /**
         * Graphics of hudImage.
         */
        public static Graphics hudGraphics;

        /**
         * Makes updateCamera redraw the whole visible tile range on the next frame.
         */
        public static boolean needRedraw;

        /**
         * Left tile column last drawn into worldImage; updateCamera compares it each frame to find
         * new strips.
         */
        private static int cacheTileX0;

        /**
         * Top tile row last drawn into worldImage.
         */
        private static int cacheTileY0;

        /**
         * Right tile column last drawn.
         */
        private static int cacheTileX1;

        /**
         * Bottom tile row last drawn.
         */
        private static int cacheTileY1;

        /**
         * Screen x of the world view, fixed at 0.
         */
        private static int bufOffsetX;

        /**
         * Screen y of the world view, fixed at 0.
         */
        private static int bufOffsetY;

        /**
         * Width of the world view on screen, fixed at 128.
         */
        private static int bufWidth;

        /**
         * Height of the world view on screen, fixed at 112, above the HUD.
         */
        private static int bufHeight;

        /**
         * World x of the top-left pixel shown.
         */
        public static int cameraX;

        /**
         * World y of the top-left pixel shown.
         */
        public static int cameraY;

        /**
         * Vertical camera offset for one frame, added after clamping and then cleared.
         */
        public static int cameraPush;

        /**
         * Horizontal camera speed per update; ramps by 4 up to 16 pixels.
         */
        public static int cameraVelX;

        /**
         * Vertical camera speed per update, handled like cameraVelX.
         */
        public static int cameraVelY;

        /**
         * Smallest camera x; setBounds keeps the four bounds as the allowed camera origins.
         */
        public static int boundsMinX;

        /**
         * Largest camera x: the right edge of the bounds rectangle minus the 128-pixel view.
         */
        public static int boundsMaxX;

        /**
         * Smallest camera y.
         */
        public static int boundsMinY;

        /**
         * Largest camera y: the bottom edge of the bounds rectangle minus the 112-pixel view.
         */
        public static int boundsMaxY;

        /**
         * 0 lets followTarget move the camera toward focusActor; any other value holds the camera
         * still.
         */
        public static int focusMode;

        /**
         * Forces a full tile redraw and makes the camera jump to its target instead of easing;
         * redrawRegion clears it.
         */
        public static boolean redrawAll;

        /**
         * Actor the camera follows.
         */
        public static Actor focusActor;

        /**
         * When its flag 0x20 is set, the camera is confined to the 128x112 room holding the
         * player; with flag 0x04 its jumpOffset shifts the view.
         */
        public static Actor trackedActor;

        /**
         * Camera x target from computeCamera, already clamped to the bounds.
         */
        public static int targetX;

        /**
         * Camera y target from computeCamera, already clamped.
         */
        public static int targetY;

        private static Random random = new Random();

        /**
         * Sine values for 0 to 90 degrees as read from /fragment; the scale is whatever the data
         * holds.
         */
        public static int[] sinTable;

        /**
         * Tangent thresholds for 0 to 89 degrees, compared in atan2Deg with ratios scaled by
         * 65536.
         */
        public static int[] tanTable;

        /**
         * Difficulty slot 0 to 3. It selects the alarm step, the score multiplier 2^slot and the
         * slot's bytes in saveBuffer.
         */
        public static int selectedSlot;

        /**
         * Score weight for stats 0 to 4; the negative weights make stats 1, 3 and 4 penalties.
         */
        public static final int[] statMultipliers = {
                2, -1, 10, -2, -1
        };

        /**
         * Level stats 0 to 5, index 5 being the level time in seconds; recordStat maintains them.
         * Null from load stage 8 until stage 96.
         */
        public static int[] stats;

        /**
         * Score per stat, computed by recordStat(6) when the level ends. Screens show each one
         * times 100, and the save keeps their plain sum.
         */
        public static int[] scores;

        /**
         * Copy of stats 0 to 2 taken at each checkpoint and put back on a retry.
         */
        public static int[] savedStats;

        /**
         * Whether hudImage already has its static background; drawHud draws it on first use.
         */
        public static boolean hudReady;

        /**
         * Set by updateHealthBar; while true and the value is positive, the type 13 bar replaces
         * the health bar.
         */
        public static boolean healthWarn;

        /**
         * Frame counter for small animations: menu arrows, score screen arrows and the mode 13
         * popup.
         */
        public static int animTick;

        /**
         * Actor index whose message is open, 0 for none. closeMessage ends the level when that
         * actor is of type 8 with parameter 4.
         */
        public static int pendingActor;

        /**
         * Width of the packed image being converted, from readHeader.
         */
        public static int imgWidth;

        /**
         * Height of the packed image being converted.
         */
        public static int imgHeight;

        /**
         * Bits per pixel of the packed image.
         */
        public static int imgBits;

        /**
         * Palette size in bytes, three per color.
         */
        public static int imgPaletteLen;

        /**
         * Transparency flag of the packed image; 1 adds a tRNS chunk.
         */
        public static int imgFlag;

        /**
         * Length of the pixel rows including one filter byte per row.
         */
        public static int imgDataLen;

        /**
         * Bytes of the tRNS chunk: 13 or 0.
         */
        public static int imgPad;

        /**
         * Total length of the PNG being built.
         */
        public static int imgTotalLen;

        public static int imgHeaderLen;

        /**
         * Next write index into buffer.
         */
        public static int writePos;

        /**
         * CRC-32 lookup table, built on first use.
         */
        public static int[] crcTable;

        /**
         * PNG bytes under construction; set back to null once each image is created.
         */
        public static byte[] buffer;

        public static int lastImageWidth;

        public static int paintCount = -1;

        /**
         * Save record. [1 + slot] holds missions unlocked per slot and [57] difficulties unlocked;
         * from index 6, twelve bytes per slot hold six big-endian 16-bit best scores, one per
         * level.
         */
        public static byte[] saveBuffer = new byte[58];

        /**
         * Alarm meter drained per world update.
         */
        public static final int ALARM_DRAIN = 2;

        /**
         * Meter value at which the alarm triggers, and the meter's cap.
         */
        public static final int ALARM_FULL = 100;

        /**
         * Construct a new MainGameCanvas.
         */
        public MainGameCanvas() {
                // Soft key commands added by setSoftKeys come back through commandAction as key
                // presses.
                this.setCommandListener(this);

                // Any read error is swallowed, leaving titleImage null.
                try {
                        // Resources are looked up through a String's class, so paths start at the
                        // JAR root.
                        dataStream = new DataInputStream("".getClass().getResourceAsStream("/fragment"));

                        // The table starts with a 16-bit count, followed by one int per fragment.
                        short numFragments = dataStream.readShort();

                        MainGameCanvas.fragmentBase = 2 + numFragments * 4;

                        MainGameCanvas.fragmentOffsets = new int[numFragments];

                        for (int i = 0; i < numFragments; i++) {

                                MainGameCanvas.fragmentOffsets[i] = dataStream.readInt();

                        }

                        // The stream now sits just past the table, so skipping fragmentOffsets[3]
                        // bytes reaches the title image data.
                        dataStream.skip(MainGameCanvas.fragmentOffsets[3]);

                        // frameList 1 asks for frame 0 only, and slot 0 of the result holds the
                        // normal image.
                        titleImage = readImages(MainGameCanvas.dataStream, 558, 1, false)[0];

                        dataStream.close();

                } catch (Exception e) {
                }
        }

        /**
         * Overriding the inherited method from Runnable interface.
         */
        public final void run() {

                // Each frame's deadline is 83 ms after the previous wait ended.
                long deadline = System.currentTimeMillis() + FRAME_TIME;

                while (running) {
                        // The deadline is not refreshed while paused, so the first frame after
                        // resuming does not wait.
                        if (paused) {
                                Thread.yield();
                                continue;
                        }

                        // Cleared before repaint so the wait below can tell when paint has
                        // finished.
                        frameReady = false;

                        this.repaint(); // This then triggers paint(Graphics).

                        frameCount++;

                        // && binds tighter than ||. The loop keeps waiting while paint has not
                        // finished, or while still inside this frame's 83 ms window with no level
                        // load running. A load (loadStage non-zero) skips the wait so load steps
                        // run back to back, and the lower bound ends the wait if the clock goes
                        // backwards.
                        while (System.currentTimeMillis() < deadline && loadStage == 0
                                        && System.currentTimeMillis() >= deadline - FRAME_TIME || !frameReady) {
                                Thread.yield();
                        }

                        deadline = System.currentTimeMillis() + FRAME_TIME;
                }

                // Reached only after running is cleared; the MIDlet is destroyed from this thread.
                GloftSCDA.midlet.destroyApp(true);
                GloftSCDA.midlet = null;
        }

        /**
         * Turns queued key events into the masks read by isHeld, isJustPressed, isReleased and
         * isDoubleTapped. It is called once at the start of each paint.
         */
        private static void pollKeys() {
                // After showNotify, everything queued while hidden is dropped and the masks start
                // empty.
                if (pendingReset) {
                        clearKeys();
                        keyQueueLength = 0;
                        pendingReset = false;
                        return;
                }

                // only the most recent queued event is applied
                int fresh = 0;
                if (keyQueueLength > 0) {
                        // Reads only the newest event; releases come through releasedPending.
                        if (keyQueue[--keyQueueLength] != 0) {
                                // The newest press replaces the held mask instead of adding to it,
                                // so holding one key and pressing another leaves only the second
                                // one held; a code keyToButton does not know clears the mask.
                                keysHeld = fresh = keyToButton(keyQueue[keyQueueLength]);

                                // Pressing the previous button again while tapTimer is still
                                // positive counts as a double tap, and the timer is zeroed so the
                                // tap clears one poll later. A press sets 5 and the same poll
                                // drops it to 4, so a repeat up to four polls later still counts.
                                if (keysHeld == prevKeys && tapTimer > 0) {
                                        tapKeys = keysHeld;
                                        tapTimer = 0;
                                } else {
                                        tapTimer = 5;
                                }

                                prevKeys = keysHeld;
                        } else {
                                // A zero entry clears the held mask; keyPressed(0) is the only way
                                // to queue one.
                                keysHeld = 0;
                        }
                }

                // Older queued events are discarded even when they were other keys.
                keyQueueLength = 0; // drained queue

                // A release takes effect one update late, so a key pressed and released between
                // two polls still shows as pressed once; a key pressed again is not dropped.
                keysHeld &= ~(heldCarry & ~fresh);
                heldCarry = releasedPending;
                releasedPending = 0;

                // A key counts as just pressed when it is newly held, or when it was pressed again
                // this poll while already held, so each re-press registers.
                keysPressed = (~keysPrevious | fresh) & keysHeld;
                keysReleased = keysPrevious & ~keysHeld;
                keysPrevious = keysHeld;

                // tapKeys lasts until the tap timer goes below zero, then both tap records are
                // cleared.
                if (tapTimer >= 0) {
                        tapTimer--;
                        return;
                }
                prevKeys = 0;
                tapKeys = 0;
        }

        /**
         * Overriding the inherited method from Canvas class.
         */
        public final void keyPressed(int keyCode) {
                // Presses beyond 40 unread entries are dropped; pollKeys empties the queue every
                // frame.
                if (keyQueueLength < keyQueue.length) {
                        keyQueue[keyQueueLength++] = keyCode;
                }
                // A press cancels this button's release that has not been applied yet, so a quick
                // release and re-press does not register as a release.
                releasedPending &= ~keyToButton(keyCode);
        }

        /**
         * Overriding the inherited method from Canvas class.
         */
        public final void keyReleased(int keyCode) {
                // Only recorded here; pollKeys removes the key from the held mask one poll later
                // through heldCarry.
                releasedPending |= keyToButton(keyCode);
        }

        public static boolean isHeld(int mask) {
                return (keysHeld & mask) != 0;
        }

        public static boolean isJustPressed(int mask) {
                return (keysPressed & mask) != 0;
        }

        /**
         * True for a key held now or newly pressed this poll.
         */
        public static boolean isDown(int mask) {
                return ((keysHeld | keysPressed) & mask) != 0;
        }

        public static boolean isReleased(int mask) {
                return (keysReleased & mask) != 0;
        }

        public static boolean isDoubleTapped(int mask) {
                return (tapKeys & mask) != 0;
        }

        public static boolean anyJustPressed() {
                return keysPressed != 0;
        }

        /**
         * resets all variables that hold information about currently held keys, if any.
         */
        private static void clearKeys() {
                // Also drops releases not yet applied. The key queue is left alone; only the reset
                // path in pollKeys empties it.
                keysHeld = keysPrevious = keysPressed = keysReleased = heldCarry
                                = releasedPending = 0;
        }

        /**
         * Removes the given buttons from every mask, including pending releases, so they read as
         * idle until pressed again.
         */
        public static void clearKeyBits(int mask) {
                mask = ~mask;

                keysHeld &= mask;
                keysPrevious &= mask;
                keysPressed &= mask;
                keysReleased &= mask;
                heldCarry &= mask;
                releasedPending &= mask;
        }

        private static int keyToButton(int keyCode) {
                // One button bit per key code. Digits '1' to '9' (codes 49 to 57) give bits 1 to
                // 256, '0' gives 512, '#' 1024 and '*' 2048. Each negative code shares a bit with
                // a small positive code, so codes 21 and 22 from commandAction read the same as -6
                // and -7. Unknown codes give 0.
                switch (keyCode) {
                        case -7:
                        case 22:
                                return 262144;
                        case -6:
                        case 21:
                                return 131072;
                        case -5:
                        case 20:
                                return 65536;
                        case -4:
                        case 5:
                                return 8192;
                        case -3:
                        case 2:
                                return 4096;
                        case -2:
                        case 6:
                                return 32768;
                        case -1:
                        case 1:
                                return 16384;
                        case 35:
                                return 1024;
                        case 42:
                                return 2048;
                        case 48:
                                return 512;
                        case 49:
                                return 1;
                        case 50:
                                return 2;
                        case 51:
                                return 4;
                        case 52:
                                return 8;
                        case 53:
                                return 16;
                        case 54:
                                return 32;
                        case 55:
                                return 64;
                        case 56:
                                return 128;
                        case 57:
                                return 256;
                        default:
                                return 0;
                }
        }

        /**
         * Starts play after loading. The player's start position goes into lastX/lastY for
         * resetGame, the first checkpoint is taken after every actor is reset and the player set
         * up, and updateMode runs twice before screen 4 is first painted.
         */
        private static void startLevel() {
                Actor.playerActor.lastX = Actor.playerActor.posX;
                Actor.playerActor.lastY = Actor.playerActor.posY;
                escortJoined = false;
                // Alarm fill speed follows the chosen difficulty slot.
                alarmStep = alarmSteps[selectedSlot];
                playSound(12);
                Actor.active = new Vector(30);
                // Camera limits cover the whole map in pixels: 64x40 tiles give 512x320 and camera
                // origins up to 384, 208.
                setBounds(0, 0, mapCols << 3, mapRows << 3);
                setMode((byte) 0, 0);
                for (int i = 0; i < Actor.actorCount; i++) {
                        Actor.actors[i].reset();
                }
                Actor.playerActor.setup();
                saveCheckpoint();
                Actor.refreshActors();
                updateMode();
                updateMode();
        }

        public static void fillAlarmMeter() {
                if (alarmMeter < ALARM_FULL) {
                        // alarmStep comes from alarmSteps per slot, for example slot 0 adds 8
                        // per call, so 100 is reached in 13 calls.
                        alarmMeter += alarmStep;
                        if (alarmMeter > ALARM_FULL) {
                                alarmMeter = ALARM_FULL;
                        }
                }

                // The alarm triggers once, when the meter first reaches full; stat 3 counts alarms
                // for the score penalty.
                if (!alarmOn && alarmMeter >= ALARM_FULL) {
                        alarmOn = true;
                        recordStat(3);
                        playSound(6);
                }
        }

        /**
         * Raises the alarm at once whatever the meter holds, filling it, and stores the player's
         * position in Actor.cacheX/cacheY.
         */
        public static void raiseAlarm() {
                Actor.cacheX = Actor.playerActor.posX;
                Actor.cacheY = Actor.playerActor.posY;

                if (!alarmOn) {
                        alarmOn = true;
                        recordStat(3);
                        playSound(6);
                }
                alarmMeter = ALARM_FULL;
        }

        public static void setMode(byte mode, int arg) {
                if (mode == 0) {
                        eventCounters[4] = 0;
                        // Returning to mode 0 after string 133 was the last one wrapped on level 5
                        // moves the game to screen 6.
                        if (lineMap[0] == 133 && levelIndex == 5) {
                                setScreen(6);
                        }
                }

                if (mode == 12 || mode == 10 || mode == 11 || mode == 14 || mode == 3) {
                        wrapText(arg, 92, 0);
                        cursorPos = 1;
                        cursorStep = 2;
                        if (mode != 3) {
                                setEventCounter(9, mode);
                        }
                } else if (mode == 9) {
                        activeScene = -1;
                        playSound(9);
                }
                gameMode = mode;
                modeArg = arg;
                modeTicks = 0;
        }

        /**
         * One step of play, run once per paint on screen 4 and additionally by startLevel,
         * resetGame, scene endings and scene skipping.
         */
        private static void updateMode() {
                // The pause key opens the pause menu unless a scene runs or a mode 10 or 11
                // dialogue is open. Mask 786432 contains bit 262144, which keyToButton gives for
                // codes -7 and 22.
                if (isJustPressed(786432) && !inCutscene && !sceneLoaded
                                && gameMode != 11 && gameMode != 10) {
                        menuCursor = 0;
                        setScreen(7);
                        return;
                }
                modeTicks++;
                Actor actor = null;
                switch (gameMode) {
                case 1:
                        return;
                // Mode 3 shows a message from eventCounters[12] or [13] under the letterbox band
                // (eventCounters[1] = 30). With neither set it goes straight back to mode 0.
                case 3:
                        setEventCounter(1, 30);
                        if (eventCounters[12] > 0) {
                                // Bit 262144 (codes -7, 22) closes the message at once.
                                if (isJustPressed(262144)) {
                                        eventCounters[12] = 0;
                                        eventCounters[16] = 0;
                                        closeMessage();
                                        return;
                                }
                                // 196624 combines bits 131072, 65536 and 16 (codes -6/21, -5/20
                                // and '5'). Each press moves two lines, and the message closes
                                // once cursorPos passes the last line: 5 lines give lineCount 11,
                                // so pages start at 1, 3 and 5, and the next press closes.
                                if (isJustPressed(196624)) {
                                        cursorPos += 2;
                                        if (cursorPos > lineCount - 1 >> 1) {
                                                eventCounters[12] = 0;
                                                eventCounters[16] = 0;
                                                closeMessage();
                                                return;
                                        }
                                }
                        } else if (eventCounters[13] > 0) {
                                // A message in eventCounters[13] closes on any new press.
                                if (anyJustPressed()) {
                                        eventCounters[13] = 0;
                                        eventCounters[1] = 0;
                                        setMode((byte) 0, 0);
                                        return;
                                }
                        } else {
                                eventCounters[1] = 0;
                                setMode((byte) 0, 0);
                                return;
                        }
                        break;
                case 4:
                        return;
                case 5:
                        return;
                case 7:
                        // 65552 is bits 65536 and 16 (codes -5/20 and '5'); otherwise the mode
                        // ends after 85 updates, about 7 seconds at 83 ms each.
                        if (isJustPressed(65552) || modeTicks > 85) {
                                setMode((byte) 0, 0);
                        }
                        break;
                // Level complete. The level score is the sum of the six scores and is saved only
                // when it beats the stored best. The best is stored in 16 bits and read back as 0
                // to 65535, so a negative total never replaces it.
                case 9: {
                        setSoftKeys(26, 26);
                        recordStat(6);
                        setScreen(8);
                        int levelScore = 0;
                        for (int i = 0; i < 6; i++) {
                                levelScore += scores[i];
                        }
                        loadSave();
                        int previousScore = saveScore(levelIndex);
                        if (levelScore > previousScore) {
                                previousScore = levelScore;
                        }
                        // Best score for this level and slot, stored big-endian at 6 + 12 * slot +
                        // 2 * level; for example slot 1, level 2 uses bytes 22 and 23.
                        saveBuffer[levelIndex * 2 + 6 + selectedSlot * 12] = (byte) ((previousScore & 0xFF00) >> 8);
                        saveBuffer[levelIndex * 2 + 6 + selectedSlot * 12 + 1] = (byte) (previousScore & 0xFF);
                        // Unlocks the next mission by raising the slot's count to levelIndex + 2,
                        // capped at 7.
                        if (levelIndex + 2 > saveBuffer[1 + selectedSlot]) {
                                saveBuffer[1 + selectedSlot] = (byte) (levelIndex + 2);
                        }
                        if (saveBuffer[1 + selectedSlot] > 7) {
                                saveBuffer[1 + selectedSlot] = 7;
                        }
                        // Finishing the last mission unlocks the next difficulty and sets the
                        // following slot's mission count to 0; drawTitle still lists the first
                        // mission when a count is 0.
                        if (levelIndex == missionMenuItems.length - 1 && selectedSlot + 2 > saveBuffer[57]) {
                                saveBuffer[57] = (byte) (selectedSlot + 2);
                                saveBuffer[1 + selectedSlot + 1] = 0;
                        }
                        writeSave();
                        return;
                }
                case 10:
                case 11:
                case 12:
                case 14:
                        // eventCounters[9] is set again on every update because drawOverlays
                        // clears it after each frame.
                        setEventCounter(9, gameMode);
                        if (inCutscene || isJustPressed(196624)) {
                                if (cursorPos + cursorStep > lineCount - 1 >> 1) {
                                        setMode((byte) 0, 0);
                                        return;
                                }
                                cursorPos += cursorStep;
                        }
                        break;
                // Mode 13 shows a popup for 25 updates or until any new press.
                case 13:
                        animTick++;
                        setEventCounter(17, modeArg);
                        if (anyJustPressed() || animTick >= 25) {
                                setMode((byte) 0, 0);
                                setEventCounter(17, 0);
                                animTick = 0;
                        }
                        break;
                // World update: beginTick runs on every active actor before the first update call.
                // Type 38 actors are not updated in the loop, and the player is updated on its own
                // after it.
                default:
                        for (int i = 0; i < Actor.active.size(); i++) {
                                actor = (Actor) Actor.active.elementAt(i);
                                actor.beginTick();
                        }

                        for (int i = 0; i < Actor.active.size(); i++) {
                                actor = (Actor) Actor.active.elementAt(i);
                                if (actor.type != 38) {
                                        actor.update();
                                        // When update leaves an actor dead, i steps back so slot i
                                        // is read again on the next pass.
                                        if (!actor.alive) {
                                                i--;
                                        }
                                }
                        }

                        Actor.playerActor.update();

                        drawFlag = 0;
                        // During a scene, mode 17 waits for a press of the key mask in modeArg
                        // before counting on. Otherwise each update counts a scene tick, and the
                        // scene ends once sceneReady is set.
                        if (activeScene >= 0) {
                                if (gameMode == 17) {
                                        if (isJustPressed(modeArg)) {
                                                setMode((byte) 0, 0);
                                                sceneTick++;
                                        }
                                } else {
                                        dirtyFlag2 = true;
                                        sceneTick++;
                                        if (sceneReady) {
                                                // Ends the scene: focus returns to the player, every
                                                // script actor loses its script index and the bit 30
                                                // mark from enterScene and receives action 33, and
                                                // the leader is activated. inCutscene is saved
                                                // around activate and put back, then one more update
                                                // runs.
                                                sceneLoaded = false;
                                                needRedraw = true;
                                                setFocus(Actor.playerActor, 0, false);
                                                short[][] sceneScript = sceneScripts[activeScene];
                                                activeScene = -1;
                                                for (int i = 0; i < sceneScript.length; i++) {
                                                        actor = Actor.actors[sceneScript[i][0]];
                                                        actor.scriptId = -1;
                                                        actor.flags &= ~(1 << 30);
                                                        actor.handleAction(33, 0, 0);
                                                }
                                                boolean savedCutsceneFlag = inCutscene;
                                                Actor.actors[sceneScript[0][0]].activate(true);
                                                inCutscene = savedCutsceneFlag;
                                                Actor.refreshActors();
                                                updateMode();
                                        }
                                }
                                // The camera follows during a scene only while focus has stayed on
                                // the player.
                                if (focusActor == Actor.playerActor) {
                                        followTarget();
                                }
                        } else {
                                scenePortrait = 0;
                                followTarget();
                        }
                        // One refresh serves both flags, which are then cleared.
                        if (dirtyFlag || dirtyFlag2) {
                                dirtyFlag = false;
                                dirtyFlag2 = false;
                                Actor.refreshActors();
                        }
                        // While the alarm is on, the HUD alarm icon alternates frames 0 and 1, and
                        // the alarm ends one update after the meter reaches 0. Draining 2 per
                        // update, a full meter empties in 50 updates, about 4 seconds.
                        if (alarmOn) {
                                drawHud(8, (int) frameCount % 2);
                                if (alarmMeter <= 0) {
                                        alarmOn = false;
                                        drawHud(7, 0);
                                }
                        }
                        if (alarmMeter > 0) {
                                alarmMeter -= ALARM_DRAIN;
                                drawHud(9, alarmMeter);
                        }
                        break;
                }
        }

        /**
         * Compares a.length entries, so b must be at least as long; here both arrays have six
         * entries.
         */
        private static boolean arraysEqual(int[] a, int[] b) {
                for (int i = 0; i < a.length; i++) {
                        if (a[i] != b[i]) {
                                return false;
                        }
                }
                return true;
        }

        /**
         * Lists the label of each set cheat bit, one 8-pixel row per label, downward from y.
         */
        private static void drawCheatNames(int x, int y) {
                int currentY = y;
                for (int i = 0; i < cheatNames.length; i++) {
                        if ((cheatBits & (1 << i)) != 0) {
                                drawLabel(screen, cheatNames[i], x, currentY, 20, 0, 0);
                                currentY += 8;
                        }
                }
        }

        /**
         * Number of selectable entries in currentMenu. Mission lists use the slot's unlock count,
         * difficulty lists use saveBuffer[57] but never fewer than 2, and the result never exceeds
         * the menu's length.
         */
        private static int menuLength() {
                int limit = currentMenu.length;
                if (currentMenu == missionMenuItems) {
                        // Mission and difficulty menus only show entries that are unlocked; cheat bit 1
                        // shows them all.
                        limit = saveBuffer[1 + selectedSlot];
                } else if (currentMenu == difficultyMenuItems) {
                        limit = saveBuffer[57];
                        if (limit < 2) {
                                limit = 2;
                        }
                }
                if ((cheatBits & 1) != 0) {
                        limit = currentMenu.length;
                }
                if (limit > currentMenu.length) {
                        limit = currentMenu.length;
                }
                return limit;
        }

        /**
         * Menu input for screens 3 and 7. Every new press is pushed into keyHistory before
         * navigation, so cheats can be entered from any menu.
         */
        private static void updateMenu() {
                if (anyJustPressed()) {
                        for (int i = keyHistory.length - 1; i > 0; i--) {
                                keyHistory[i] = keyHistory[i - 1];
                        }
                        keyHistory[0] = keysPressed;
                        for (int i = 0; i < cheatSequences.length; i++) {
                                if (arraysEqual(keyHistory, cheatSequences[i])) {
                                        // A match toggles the bit, so entering the same sequence
                                        // again turns the cheat off; only the first matching row
                                        // counts.
                                        cheatBits ^= (1 << i);
                                        break;
                                }
                        }
                }

                // 20490 combines bits 16384, 4096, 8 and 2 (codes -1/1, -3/2, '4' and '2'). Moves
                // the cursor up, wrapping to the last allowed entry.
                if (isJustPressed(20490) && transitionCount == 0) {
                        int menuLength = menuLength();

                        // Slot 0's mission list uses slot 1's count when that is larger, capped at
                        // 6, matching what drawTitle lists.
                        if (currentMenu == missionMenuItems && selectedSlot == 0
                                        && saveBuffer[1] < saveBuffer[2]) {
                                menuLength = saveBuffer[2] > 6 ? 6 : saveBuffer[2];
                        }

                        // With nothing saved and no cheat, moving up from the music entry jumps
                        // two places, and moving down from entry 129 does the same. Index 1 (entry
                        // 130) is then never selected.
                        if ((currentMenu[menuCursor] == 13 || currentMenu[menuCursor] == 14)
                                        && saveBuffer[1] == 0
                                        && saveBuffer[2] == 0
                                        && saveBuffer[57] == 0 && (cheatBits & 1) == 0) {
                                menuCursor -= 2;
                        } else {
                                menuCursor--;
                        }

                        if (menuCursor < 0) {
                                if (menuLength == 0) {
                                        menuCursor = 0;
                                } else {
                                        menuCursor = menuLength - 1;
                                }
                        }
                } else if (isJustPressed(41120) && transitionCount == 0) {
                        int menuLength = menuLength();

                        if (currentMenu == missionMenuItems && selectedSlot == 0
                                        && saveBuffer[1] < saveBuffer[2]) {
                                menuLength = saveBuffer[2] > 6 ? 6 : saveBuffer[2];
                        }

                        if (currentMenu[menuCursor] == 129
                                        && saveBuffer[1] == 0
                                        && saveBuffer[2] == 0
                                        && saveBuffer[57] == 0 && (cheatBits & 1) == 0) {
                                menuCursor += 2;
                        } else {
                                menuCursor++;
                        }

                        if (menuLength != 0) {
                                menuCursor %= menuLength;
                        } else {
                                menuCursor = 0;
                        }
                } else if (transitionCount == 131 && screenId == 7 && isJustPressed(851984)) {
                        transitionCount = 0;
                } else if (transitionCount == 0 && isJustPressed(851984)) {
                        switch (currentMenu[menuCursor]) {
                        case 3:
                                menuTarget = 3;
                                setScreen(13);
                                break;
                        case 13:
                                // Music off: both menus switch to entry 14 so the label shows the
                                // new setting, and any playing sound stops.
                                mainMenuItems[2] = 14;
                                pauseMenuItems[3] = 14;
                                musicEnabled = false;
                                stopMusic();
                                break;
                        case 14:
                                mainMenuItems[2] = 13;
                                pauseMenuItems[3] = 13;
                                musicEnabled = true;
                                break;
                        case 15:
                                menuTarget = 15;
                                if (screenId == 7) {
                                        subTarget = 16;
                                } else {
                                        subTarget = 3;
                                }
                                setScreen(13);
                                break;
                        // Resume: setScreen(4) adds the pause length to the level timer. Dialogue
                        // cut off by hiding is rewrapped at its saved line, and cheat value 4 ends
                        // the level at once.
                        case 17:
                                setScreen(4);
                                if (activeScene >= 0) {
                                        lineMap[0] = savedTextId;
                                        cursorPos = savedTextLine;
                                        wrapText(savedTextId, 92, 0);
                                }
                                // Keys are cleared before this update so the select press is not
                                // seen by the game.
                                if (screenId == 4) {
                                        clearKeys();
                                        updateMode();
                                }
                                if ((cheatBits & 4) != 0) {
                                        setMode((byte) 9, 0);
                                        cheatBits &= ~4;
                                }
                                break;
                        case 18:
                                menuTarget = 18;
                                setScreen(13);
                                stopMusic();
                                break;
                        case 19:
                                // Help is entered by assigning screenId directly, skipping entry
                                // actions; subTarget 16 makes its back key return to the pause
                                // menu.
                                subTarget = 16;
                                screenId = 12;
                                break;
                        // With no progress for this slot and no difficulty unlocked, the
                        // difficulty list opens directly; otherwise screen 13 asks before the save
                        // is erased.
                        case 129:
                                if (saveBuffer[1 + selectedSlot] == 0 && saveBuffer[57] == 0) {
                                        currentMenu = difficultyMenuItems;
                                } else {
                                        setScreen(13);
                                }
                                menuTarget = 129;
                                menuCursor = 0;
                                break;
                        case 130:
                                currentMenu = difficultyMenuItems;
                                menuCursor = 0;
                                menuTarget = 130;
                                break;
                        case 131:
                                animStep = 0;
                                subTarget = 3;
                                screenId = 12;
                                break;
                        case 132:
                                animStep = 0;
                                screenId = 11;
                                break;
                        case 134:
                                setScreen(17);
                                loadSave();
                                break;
                        // The index becomes the slot. For a new game the slot is saved with one
                        // mission unlocked, the difficulty count becomes slot + 1, and level 0
                        // starts loading because menuCursor was reset to 0. Otherwise the mission
                        // list opens.
                        case 137:
                        case 138:
                        case 139:
                        case 140:
                                selectedSlot = menuCursor;
                                menuCursor = 0;
                                if (menuTarget == 129) {
                                        setScreen(5);
                                        saveBuffer[57] = (byte) (selectedSlot + 1);
                                        saveBuffer[1 + selectedSlot] = 1;
                                        if (selectedSlot == 0) {
                                                saveBuffer[2] = 1;
                                        }
                                        writeSave();
                                } else {
                                        currentMenu = missionMenuItems;
                                }
                                setSoftKeys(26, 26);
                                break;
                        // Loading starts with menuCursor as the level index.
                        case 141:
                        case 142:
                        case 143:
                        case 144:
                        case 145:
                        case 146:
                                setSoftKeys(26, 26);
                                setScreen(5);
                                break;
                        default:
                                break;
                        }
                        // Every select plays sound 5, even when the entry does nothing.
                        playSound(5);
                } else if (isJustPressed(131072) && (currentMenu == missionMenuItems || currentMenu == difficultyMenuItems)
                                && currentMenu != mainMenuItems) {
                        if (currentMenu == missionMenuItems) {
                                currentMenu = difficultyMenuItems;
                                menuCursor = 0;
                        } else if (currentMenu == difficultyMenuItems) {
                                menuCursor = menuTarget == 129 ? 0 : 1;
                                currentMenu = mainMenuItems;
                                playSound(11);
                        } else {
                                setScreen(3);
                        }
                }
        }

        /**
         * Switches screens and runs the new screen's entry action; screenTicks restarts at 0.
         */
        public static void setScreen(int id) {
                if (screenId != id && id == 3) {
                        selectStringTable(1);
                }

                // Back from pause to play: timerStart held the pause start, so the difference is
                // the pause length. stats[5] holds the level start in seconds, and moving it later
                // by that length keeps the pause out of the level time; a 30-second pause adds 30.
                if (id == 4 && screenId == 7) {
                        timerStart = System.currentTimeMillis() - timerStart;
                        stats[5] += (int) (timerStart / 1000L);
                }

                screenId = id;
                screenTicks = 0;
                switch (screenId) {
                case 2:
                        playSound(11);
                        resumeMusic = true;
                        break;
                case 3:
                        // Arriving from another menu, the cursor goes to index 0 when nothing is
                        // saved and to index 1 otherwise.
                        if (currentMenu != mainMenuItems) {
                                if (saveBuffer[2] == 0 && saveBuffer[57] == 0) {
                                        menuCursor = 0;
                                } else {
                                        menuCursor = 1;
                                }
                        }
                        currentMenu = mainMenuItems;
                        // Music started by screen 2 keeps playing instead of restarting.
                        if (!resumeMusic) {
                                playSound(11);
                        } else {
                                resumeMusic = false;
                        }
                        break;
                case 5:
                        // Screen 5 loads a level and starts with an empty alarm meter.
                        alarmMeter = 0;
                        break;
                case 6:
                        playSound(10);
                        timerStart = System.currentTimeMillis();
                        break;
                // Pausing stops sound, shows the music setting in the pause menu and records when
                // the pause began.
                case 7:
                        stopMusic();
                        if (musicEnabled) {
                                pauseMenuItems[3] = 13;
                        } else {
                                pauseMenuItems[3] = 14;
                        }
                        currentMenu = pauseMenuItems;
                        timerStart = System.currentTimeMillis();
                        break;
                default:
                        break;
                }
        }

        /**
         * This is where all the stuff on screen happens.
         */
        public final void paint(Graphics graphics) {
                // Cheat value 4 ends the level at the next paint of play.
                if ((cheatBits & 4) != 0 && screenId == 4) {
                        setMode((byte) 9, 0);
                        cheatBits &= ~4;
                }
                // All draw helpers draw through this static reference.
                screen = graphics;

                try {
                        // Input is sampled once per frame, before any screen code reads it.
                        pollKeys();

                        switch (screenId) {
                        case 0:
                                paintCount++;

                                // Screen 0 shows the title image for 10 paints, then loads all
                                // shared data in a single frame and moves to screen 10.
                                screen.setClip(0, 0, 128, 127);
                                screen.setColor(0);
                                screen.fillRect(0, 0, 128, 127);

                                screen.drawImage(titleImage, 64, 63, 3);
                                if (screenTicks > 10) {
                                        try {
                                                sinTable = new int[91];
                                                tanTable = new int[90];

                                                dataStream = new DataInputStream(
                                                                "".getClass().getResourceAsStream("/fragment"));
                                                short numFragments = dataStream.readShort();
                                                fragmentBase = 2 + numFragments * 4;
                                                fragmentOffsets = new int[numFragments];

                                                for (int i = 0; i < numFragments; i++) {
                                                        fragmentOffsets[i] = dataStream.readInt();
                                                }

                                                // The stream sits past the table, so skipping
                                                // fragmentOffsets[1] bytes reaches 91 sine ints (0
                                                // to 90 degrees) and 90 tangent ints, followed by
                                                // the string records.
                                                dataStream.skip(fragmentOffsets[1]);

                                                for (int i = 0; i < 91; i++) {
                                                        sinTable[i] = dataStream.readInt();
                                                }

                                                for (int i = 0; i < 90; i++) {
                                                        tanTable[i] = dataStream.readInt();
                                                }

                                                // loadStrings searches forward, so the eight tables
                                                // are read in id order from one continuous stream.
                                                for (int i = 0; i < 8; i++) {
                                                        loadStrings(i);
                                                }

                                                // Skips fragmentOffsets[4] - fragmentOffsets[3]
                                                // bytes, the size of the block holding the title
                                                // image, to reach the banner.
                                                dataStream.skip(fragmentOffsets[4] - fragmentOffsets[3]);
                                                bannerImage = readImages(dataStream, 1343, 1, false)[0];

                                                dataStream.close();

                                                menuStrings = stringTables[0];
                                                selectStringTable(1);

                                                DataInputStream mapStream = new DataInputStream(
                                                                "".getClass().getResourceAsStream("/map.bin"));
                                                // Same header layout as /fragment: a 16-bit count
                                                // followed by one int per chunk.
                                                short numLevels = mapStream.readShort();
                                                mapDataBase = 2 + numLevels * 4;
                                                mapOffsets = new int[numLevels];

                                                for (int i = 0; i < numLevels; i++) {
                                                        mapOffsets[i] = mapStream.readInt();
                                                }

                                                mapStream.close();

                                                // 2080 sets bits 5 and 11, loading sounds 5 and 11,
                                                // which the menus play.
                                                loadSounds(2080L);
                                                byte[] buf = new byte[400];
                                                // Reads up to 400 bytes of the JAR manifest to find
                                                // the MIDlet-Version value.
                                                InputStream is = "a".getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
                                                is.read(buf);
                                                is.close();
                                                String s = new String(buf);
                                                int pos = s.indexOf("MIDlet-Version:");
                                                // pos + 16 skips the 15-character key and one space;
                                                // the end stops one character before the newline,
                                                // dropping a carriage return.
                                                String version = s.substring(pos + 16, s.indexOf("\n", pos) - 1);
                                                String aboutText = stringTables[1][19];
                                                char[] str = aboutText.toCharArray();
                                                int versionPos = aboutText.indexOf("x.x.x");
                                                // Copies characters 0, 2 and 4 of the version over
                                                // the x's of the "x.x.x" marker in the about text,
                                                // so only versions with single-digit parts come out
                                                // whole.
                                                for (int i = 0; i < 5; i += 2) {
                                                        str[versionPos + i] = version.charAt(i);
                                                }
                                                stringTables[1][19] = new String(str);

                                                loadSave();
                                                loadFont();

                                        } catch (Exception e) {
                                        }
                                        // Failures above are ignored and startup goes on to the
                                        // intro.
                                        setScreen(10);
                                }
                                break;
                        // Screen 1 asks about sound. Bit 262144 (codes -7, 22) turns music on and
                        // bit 131072 (codes -6, 21) turns it off; 917504 includes both bits.
                        case 1: {
                                clearArea(-16777216, false);
                                drawWrapped(screen, 4, 64, 38, 127, 1, 1000, 1000, 0, 0, 17, 2);
                                setSoftKeys(11, 10);
                                if (isJustPressed(917504)) {
                                        if (isJustPressed(786432)) {
                                                musicEnabled = true;
                                                mainMenuItems[2] = 13;
                                                pauseMenuItems[3] = 13;
                                        } else {
                                                musicEnabled = false;
                                                mainMenuItems[2] = 14;
                                                pauseMenuItems[3] = 14;
                                        }
                                        setScreen(2);
                                        clearKeys();
                                }
                                break;
                        }
                        // Screen 2: a prompt blinks on 5 of every 10 frames. Any held key opens
                        // the main menu, with currentMenu set to null so setScreen(3) resets the
                        // cursor.
                        case 2: {
                                setSoftKeys(26, 26);
                                clearArea(-16777216, false);
                                Actor.setClip(screen, 0, 0, 128, 127);
                                screen.drawImage(titleBackground, 64, 0, 17);

                                if (frameCount % 10L < 5L) {
                                        drawTextId(screen, 0, 64, 107, 17, 0, 0);
                                }

                                if (keysHeld != 0) {
                                        currentMenu = null;
                                        setScreen(3);
                                }
                                drawTextId(screen, 128, 64, 115, 17, 0, 0);
                                break;
                        }
                        case 3:
                                drawTitle();
                                updateMenu();
                                break;
                        case 4:
                                drawWorld();
                                updateMode();
                                // Skipping a scene: the pause key runs updates in a loop with
                                // inCutscene set until the scene ends or a mode 17 key wait stops
                                // the loop.
                                if (activeScene >= 0 && (sceneLoaded || levelIndex == 5)
                                                && isJustPressed(786432)) {
                                        inCutscene = true;
                                        while (activeScene >= 0) {
                                                updateMode();
                                                if (gameMode == 17) {
                                                        break;
                                                }
                                        }
                                        inCutscene = false;
                                        sceneLoaded = false;
                                        eventCounters[9] = 0;
                                }
                                // Outside scenes, dialogue and messages, the in-game soft keys are
                                // restored.
                                if (!sceneLoaded && eventCounters[12] <= 0
                                                && eventCounters[9] <= 0 && screenId == 4
                                                && gameMode == 0) {
                                        setSoftKeys(26, 75);
                                }
                                break;
                        // Screen 5 draws the loading screen and runs one load step per frame, with
                        // menuCursor as the level index.
                        case 5: {
                                resourceStream = null;
                                clearArea(-16777216, false);
                                screen.setColor(64, 64, 64);
                                screen.drawLine(0, 5, 128, 5);
                                screen.drawLine(0, 20, 128, 20);
                                screen.drawRect(5, 115, 118, 6);
                                screen.drawRoundRect(5, 25, 118, 85, 6, 6);
                                drawRays(7, 64, true, screen);
                                drawRays(18, 64, true, screen);
                                drawTextId(screen, 41, 64, 10, 1, 0, 0);

                                Actor.setClip(screen, 0, 0, 128, 127);

                                // loading bar
                                screen.setClip(0, 0, 128, 127);
                                screen.setColor(9013641);
                                // The bar reaches 118 pixels at loadStage 100; 50 gives 59.
                                screen.drawLine(5, 116, loadStage * 118 / 100 + 5, 116);
                                screen.drawLine(5, 120, loadStage * 118 / 100 + 5, 120);
                                screen.setColor(10921381);
                                screen.drawLine(5, 117, loadStage * 118 / 100 + 5, 117);
                                screen.drawLine(5, 119, loadStage * 118 / 100 + 5, 119);
                                screen.setColor(12698049);
                                screen.drawLine(5, 118, loadStage * 118 / 100 + 5, 118);
                                // Loading text id 53 + level, read from menuStrings.
                                drawWrapped(screen, 53 + menuCursor, 64, 57, 118, 1, 1000, 32, 0, 0, 3, 2);
                                // Play starts in the same frame that loading reaches 100, after
                                // startLevel has taken the first checkpoint.
                                loadStep(menuCursor);
                                if (loadStage >= 100) {
                                        loadStage = 0;
                                        startLevel();
                                        setScreen(4);
                                        clearArea(-16777216, false);
                                        recordStat(5);
                                }
                                break;
                        }
                        // Screen 6 shows string 42. Bit 262144 retries from the last checkpoint;
                        // bit 131072 reloads the menu sounds and returns to the main menu.
                        case 6: {
                                Actor.setClip(screen, 0, 0, 128, 127);
                                screen.setColor(0);
                                screen.fillRect(0, 0, 128, 127);

                                drawWrapped(screen, 42, 64, 40, 127, 1, 1000, 1000, 0, 1, 3, 2);

                                setSoftKeys(11, 10);

                                if (isJustPressed(786432)) {
                                        resetGame();
                                }

                                if (isJustPressed(131072)) {
                                        stopMusic();
                                        System.gc();
                                        loadSounds(2080L);
                                        setScreen(3);
                                }
                                break;
                        }
                        case 7:
                                drawTitle();
                                updateMenu();
                                break;
                        // Screen 8 shows the level stats until any new press. After level 5 the
                        // credits follow; after any other level the next level loads.
                        case 8:
                                setSoftKeys(26, 26);
                                drawStats(screen);
                                if (anyJustPressed()) {
                                        if (levelIndex == 5) {
                                                System.gc();
                                                loadSounds(2336L);
                                                playSound(8);
                                                selectStringTable(1);
                                                animStep = 0;
                                                setScreen(11);
                                        } else {
                                                levelIndex++;
                                                menuCursor = levelIndex;
                                                setScreen(5);
                                        }

                                        for (int i = 0; i < stats.length; i++) {
                                                stats[i] = 0;
                                        }
                                }
                                break;
                        case 9:
                                resetGame();
                                break;
                        // Screen 10: ticks 0 to 39 show string 148 pre-rendered into an image,
                        // ticks 40 to 50 show a second page with strings 149 and 150 around the
                        // banner, and then the splash picture is loaded and screen 1 begins.
                        case 10:
                                clearArea(-16777216, false);
                                if (screenTicks < 40) {
                                        if (textImage == null) {
                                                wrapText(148, 128, 0);
                                                // lineCount >> 1 is the wrapped line count; each row
                                                // takes 12 pixels.
                                                int lines = lineCount >> 1;
                                                textImage = Image.createImage(128, lines * (lineHeights[0] + 2));
                                                textGraphics = textImage.getGraphics();
                                                textGraphics.setClip(0, 0, 128, lines * (lineHeights[0] + 2));
                                                textGraphics.setColor(0);
                                                textGraphics.fillRect(0, 0, 128, lines * (lineHeights[0] + 2));
                                                drawWrapped(textGraphics, 148, 64, 0, 127, 1, 1000, 1000, 0, 0, 17, 2);
                                        }
                                        int height = textImage.getHeight();

                                        // Text taller than the 127-pixel screen is shown in two
                                        // halves for 20 ticks each: 14 lines make 168 pixels, so
                                        // the first 7 lines (84 pixels) come first and the
                                        // remaining 84 after.
                                        if (height > 127) {
                                                int visibleLines = height / (lineHeights[0] + 2) >> 1;
                                                int lineHeight = visibleLines * (lineHeights[0] + 2);
                                                if (screenTicks < 20) {
                                                        int y = 63 - (lineHeight >> 1);
                                                        screen.setClip(0, y, 128, lineHeight - 2);
                                                        screen.drawImage(textImage, 64, y, 17);
                                                } else {
                                                        int y = 63 - (height - lineHeight >> 1);
                                                        screen.setClip(0, y, 128, height - lineHeight);
                                                        screen.drawImage(textImage, 64, y - lineHeight, 17);
                                                }
                                        } else {
                                                screen.drawImage(textImage, 64, 63, 3);
                                        }
                                } else if (textImage != null && textImage.getHeight() == 127) {
                                        screen.drawImage(textImage, 64, 63, 3);
                                } else {
                                        textImage = null;
                                        textImage = Image.createImage(128, 127);
                                        textGraphics = textImage.getGraphics();
                                        textGraphics.setClip(0, 0, 128, 127);
                                        textGraphics.setColor(0);
                                        textGraphics.fillRect(0, 0, 128, 127);
                                        drawWrapped(textGraphics, 149, 64, 14, 127, 1, 1000, 1000, 0, 0, 17, 2);

                                        textGraphics.setClip(0, 0, 128, 127);
                                        textGraphics.drawImage(bannerImage, 64, 98, 3);
                                        textGraphics.setClip(0, 0, 128, 127);
                                        drawWrapped(textGraphics, 150, 64, 60, 127, 1, 1000, 1000, 0, 0, 17, 2);
                                }

                                if (screenTicks > 50) {
                                        setScreen(1);
                                        bannerImage = null;
                                        textImage = null;
                                        // The splash data is read into a 20000-byte array with one
                                        // read call and decoded with its base palette.
                                        resourceStream = "/splash".getClass().getResourceAsStream("/splash");
                                        dataStream = new DataInputStream(resourceStream);
                                        byte[] rawImg = new byte[20000];
                                        try {
                                                dataStream.read(rawImg);
                                                titleBackground = decodeFrame(rawImg, 0, 0);
                                                dataStream.close();
                                        } catch (Exception ex) {
                                                ex.printStackTrace();
                                        }
                                }
                                break;
                        // Screen 11: the credits scroll up 6 pixels per frame from the bottom
                        // edge.
                        case 11: {
                                setSoftKeys(76, 26);

                                clearArea(-16777216, false);

                                if (animStep == 0) {
                                        lineTotal = 1;
                                        int at = 0;
                                        // Counts '|' breaks after index 0. With textStrings set to
                                        // table 1, as the menus leave it, stringTables[1][19] is
                                        // the string drawn as id 147 (147 % 128 = 19).
                                        while ((at = stringTables[1][19].indexOf('|', at + 1)) != -1) {
                                                lineTotal++;
                                        }
                                }

                                drawWrapped(screen, 147, 64, 127 - animStep, 127, 1, 10000, 1000, 0, 0, 17, 2);

                                animStep += 6;

                                // Ends once the last line has left the screen after lineTotal * 12
                                // + 127 pixels of scroll; 20 lines need 367 pixels, about 62
                                // frames.
                                if (isJustPressed(131072) || animStep >= lineTotal * (lineHeights[0] + 2) + 127) {
                                        stopMusic();
                                        setScreen(3);
                                }
                                break;
                        }
                        // Screen 12 shows help text 77 under a title chosen by subTarget; back
                        // returns to where it came from.
                        case 12: {
                                setSoftKeys(76, 26);

                                clearArea(-16777216, false);

                                drawTextId(screen, subTarget == 3 ? 131 : 19, 64, 10, 17, 2, 0);

                                drawWrapped(screen, 77, 64, 25, 127, 1, 1000, 1000, 0, 0, 17, 0);

                                if (isJustPressed(131072)) {
                                        if (subTarget == 3) {
                                                setScreen(3);
                                        } else {
                                                setScreen(7);
                                        }
                                }
                                break;
                        }
                        // Screen 13 asks to confirm the action in menuTarget: bit 262144 (codes
                        // -7, 22) confirms and bit 131072 (codes -6, 21) cancels.
                        case 13: {
                                clearArea(-16777216, false);
                                switch (menuTarget) {
                                case 3:
                                        drawWrapped(screen, 6, 64, 38, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                        if (isJustPressed(786432)) {
                                                setScreen(3);
                                        }
                                        if (isJustPressed(131072)) {
                                                setScreen(7);
                                        }
                                        break;
                                case 15:
                                        drawWrapped(screen, 7, 64, 38, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                        if (isJustPressed(786432)) {
                                                // run() sees running false after this frame and
                                                // destroys the MIDlet.
                                                running = false;
                                        }
                                        if (isJustPressed(131072)) {
                                                if (subTarget == 3) {
                                                        setScreen(3);
                                                } else {
                                                        setScreen(7);
                                                }
                                        }
                                        break;
                                case 18:
                                        drawWrapped(screen, 5, 64, 38, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                        if (isJustPressed(786432)) {
                                                resetGame();
                                        }
                                        if (isJustPressed(131072)) {
                                                setScreen(7);
                                        }
                                        break;
                                case 129:
                                        drawWrapped(screen, 8, 64, 38, 127, 1, 1000, 1000, 0, 0, 17, 1);
                                        // Erases all progress and opens the difficulty list,
                                        // assigning screenId directly so the main menu's entry
                                        // action does not reset currentMenu.
                                        if (isJustPressed(786432)) {
                                                saveBuffer[57] = 0;
                                                saveBuffer[2] = 0;
                                                saveBuffer[1] = 0;
                                                writeSave();
                                                currentMenu = difficultyMenuItems;
                                                screenId = 3;
                                        }
                                        if (isJustPressed(131072)) {
                                                setScreen(3);
                                        }
                                        break;
                                default:
                                        break;
                                }
                                setSoftKeys(11, 10);
                                break;
                        }
                        // Screen 17 shows best scores per mission for one slot; the left and right
                        // keys change the slot.
                        case 17: {
                                setSoftKeys(76, 26);

                                clearArea(-16777216, false);

                                drawTextId(screen, 78, 64, 4, 17, 2, 0);

                                int yOffset = 33;
                                int total = 0;
                                screen.setColor(16777215);
                                screen.setClip(0, 0, 128, 127);
                                screen.drawRoundRect(9, 26, 109, 83, 6, 6);

                                for (int i = 0; i < 6; i++) {
                                        drawLabel(screen, getString(141 + i), 15, yOffset, 20, 0, 0);

                                        // Saved bests are big-endian 16-bit values holding the
                                        // plain score sum, multiplied by 100 for display like the
                                        // stats screen.
                                        int score = ((saveBuffer[i * 2 + 6 + selectedSlot * 12] << 8
                                                        | saveBuffer[i * 2 + 6 + 1 + selectedSlot * 12] & 0xFF) & 0xFFFF) * 100;

                                        drawLabel(screen, "" + score, 113, yOffset, 24, 0, 0);

                                        total += score;

                                        yOffset += 12;
                                }

                                drawTextId(screen, 137 + selectedSlot, 64, 14, 17, 0, selectedSlot);

                                yOffset += 13;
                                drawTextId(screen, 38, 15, yOffset, 20, 0, 0);
                                drawLabel(screen, "" + total, 113, yOffset, 24, 0, 0);

                                // blinking side arrows
                                screen.setClip(0, 0, 128, 127);
                                screen.setColor(16777215);
                                int xOffset = animTick % 5 > 3 ? 3 : 0;

                                screen.drawLine(0 + xOffset, 63, 0 + xOffset, 63);
                                screen.drawLine(1 + xOffset, 62, 1 + xOffset, 64);
                                screen.drawLine(2 + xOffset, 61, 2 + xOffset, 65);
                                screen.drawLine(127 - xOffset, 63, 127 - xOffset, 63);
                                screen.drawLine(126 - xOffset, 62, 126 - xOffset, 64);
                                screen.drawLine(125 - xOffset, 61, 125 - xOffset, 65);

                                if (isJustPressed(131072)) {
                                        setScreen(3);
                                }

                                // 4104 is bits 4096 and 8 (codes -3/2 and '4'); 8224 is bits 8192
                                // and 32 (codes -4/5 and '6').
                                if (isJustPressed(4104)) {
                                        selectedSlot--;
                                }
                                if (isJustPressed(8224)) {
                                        selectedSlot++;
                                }

                                // Keeps the slot in 0..3; adding 4 first turns -1 into 3.
                                selectedSlot = (selectedSlot + 4) % 4;

                                animTick++;
                                break;
                        }
                        default:
                                break;
                        }

                } catch (Exception e) {
                }

                // Reached even when the screen code threw, so run() is never left waiting on a
                // failed frame.
                screenTicks++;
                frameReady = true;
        }

        /**
         * Draws the tile buffer, then the actors, then the overlays; an exception ends that
         * frame's drawing silently.
         */
        private static void drawWorld() {
                try {
                        updateCamera(cameraX, cameraY);
                        Actor.drawActors(screen, cameraX, cameraY);
                        drawOverlays();
                } catch (Exception e) {
                }
        }

        public static void setEventCounter(int idx, int value) {
                eventCounters[idx] = value;
        }

        /**
         * Queues an overlay draw for the following frames, dropping it when eventMax entries
         * already wait. Coordinates are world pixels and are converted to screen positions when
         * drawn.
         */
        public static void queueDraw(int type, int colorOrFrame, int srcX, int srcY, int destX, int destY) {
                if (eventCount < eventMax) {
                        eventQueue[eventCount][0] = type;
                        eventQueue[eventCount][1] = colorOrFrame;
                        eventQueue[eventCount][2] = srcX;
                        eventQueue[eventCount][3] = srcY;
                        eventQueue[eventCount][4] = destX;
                        eventQueue[eventCount][5] = destY;
                        eventCount++;
                }
        }

        /**
         * Removes an entry by moving the last one into its place, so order is not kept. It returns
         * index - 1 when an entry was moved, so the caller's i++ visits the slot again; with 3
         * entries, removing index 0 copies entry 2 into slot 0 and returns -1. When the removed
         * entry was last, index comes back unchanged and the loop ends.
         */
        private static int removeEvent(int index) {
                eventCount--;
                if (index < eventCount) {
                        System.arraycopy(eventQueue[eventCount], 0, eventQueue[index], 0, eventQueue[eventCount].length);
                        index--;
                }
                return index;
        }

        /**
         * The position is converted to screen space now, so a camera move before the next draw
         * leaves the meter offset by that move.
         */
        public static void showMeter(int x, int y, int value, int color) {
                eventCounters[6] = 1;
                meterState[0] = x - cameraX;
                meterState[1] = y - cameraY;
                meterState[2] = value;
                meterState[3] = color;
        }

        /**
         * Vertical bar filled from the bottom, shading from red when empty to green when full: 16
         * of 32 gives (128, 127, 0). The outline uses -16777216, whose low 24 bits are black.
         */
        private static void drawBar(Graphics g, int x, int y, int height, int value) {
                Actor.setClip(g, 0, 0, 128, 127);
                int color = 255 * value / height;
                g.setColor(255 - color, 0 + color, 0);
                g.fillRect(x, y + height - value, 5, value);
                g.setColor(-16777216);
                g.drawRect(x, y, 5, height);
        }

        /**
         * Draws everything above the world in a fixed order and clears one-shot requests.
         * redrawFlag stays 1 unless the letterbox or dialogue covers the bottom bar, and clearFlag
         * records whether dialogue already chose soft keys.
         */
        private static void drawOverlays() {
                int redrawFlag = 1;
                int clearFlag = 1;

                if (eventCount > 0) {
                        for (int i = 0; i < eventCount; i++) {
                                switch (eventQueue[i][0]) {
                                case 1: {
                                        int actorIndex = eventQueue[i][1];
                                        Actor actor = Actor.actorTypes[actorIndex];
                                        int mirror = 0;
                                        // On wrapping maps the effect of actor type 1 is drawn
                                        // mirrored.
                                        if (mapWrap && actorIndex == 1) {
                                                mirror = 1;
                                        }
                                        actor.drawSprite(screen,
                                                        eventQueue[i][4] - cameraX,
                                                        eventQueue[i][5] - cameraY,
                                                        false,
                                                        actor.getFrameIndex(eventQueue[i][2], eventQueue[i][3]),
                                                        mirror, true);
                                        // Advances the effect's frame; the entry is removed after
                                        // its last frame.
                                        eventQueue[i][3]++;
                                        if (eventQueue[i][3] >= actor.frameTotal(eventQueue[i][2])) {
                                                // Clears the frame counter of the entry being
                                                // removed.
                                                eventQueue[i][3] = 0;
                                                i = removeEvent(i);
                                        }
                                        break;
                                }
                                // Lines last one frame and are clipped to the play area above the
                                // HUD.
                                case 2:
                                        screen.setColor(eventQueue[i][1]);
                                        screen.setClip(0, 0, 128, 112);
                                        screen.drawLine(eventQueue[i][2] - cameraX,
                                                        eventQueue[i][3] - cameraY,
                                                        eventQueue[i][4] - cameraX,
                                                        eventQueue[i][5] - cameraY);
                                        i = removeEvent(i);
                                        break;
                                default:
                                        break;
                                }
                        }
                }

                // The red fill is 80 pixels wide at full escort health, so half health gives 40.
                if (escortBarDue && activeScene < 0 && escortHealth > 0 && escortJoined && gameMode == 0) {
                        drawLabel(screen, "JAMIE", 22, 10, 20, 0, 1);

                        screen.setClip(0, 0, 128, 127);
                        screen.setColor(16711680);
                        screen.fillRect(21, 18, escortHealth * 40 * 2 / Actor.escortHealthMax, 6);
                        screen.setColor(-4210753);
                        screen.drawRect(6, 6, 14, 18);
                        screen.drawRect(20, 17, 81, 7);
                        screen.setColor(0);
                        screen.fillRect(7, 7, 13, 17);
                        Actor.actorTypes[13].drawFrame(screen, 8, 8, 18, 0, false);
                        escortBarDue = false;
                }

                // On the pause screen the meter request is kept so the meter shows again after
                // resuming.
                if (eventCounters[6] > 0) {
                        drawBar(screen, meterState[0], meterState[1], 32, 32 * meterState[2] / 100);
                        if (screenId != 7) {
                                eventCounters[6] = 0;
                        }
                }

                // blinking alarm frame
                if (alarmOn && screenId != 7 && activeScene < 0
                                && eventCounters[1] <= 0 && frameCount % 5L == 0L) {
                        // Drawn only on every fifth frame, giving the blink.
                        screen.setColor(16711680);
                        screen.setClip(0, 0, 128, 112);
                        screen.drawRect(0, 0, 127, 111);
                        screen.drawRect(1, 1, 125, 109);
                }

                // The pause key closes an open message instead of pausing; keys are cleared so the
                // same press is not used again this frame.
                if (isJustPressed(786432) && (eventCounters[12] > 0 || eventCounters[13] > 0)) {
                        eventCounters[12] = 0;
                        eventCounters[13] = 0;
                        clearKeys();
                        closeMessage();
                } else if (eventCounters[1] > 0) {
                        // Letterbox: black bands eventCounters[1] pixels high at top and bottom
                        // with a line on each inner edge. The counter is cleared, so mode 3 must
                        // set it again on each update.
                        int rayWidth = eventCounters[1];
                        Actor.setClip(screen, 0, 0, 128, 127);
                        screen.setColor(-16777216);
                        screen.fillRect(0, 0, 128, rayWidth);
                        screen.fillRect(0, 128 - rayWidth + 4, 128, rayWidth);
                        screen.setColor(-9993830);
                        screen.drawLine(0, 0 + rayWidth - 1, 128, 0 + rayWidth - 1);
                        int bottomY = 128 - (rayWidth - 3);
                        screen.drawLine(0, bottomY, 128, bottomY);
                        eventCounters[1] = 0;
                        redrawFlag = 0;
                        if (gameMode == 0 && activeScene == -1) {
                                setSoftKeys(26, 75);
                        }
                }

                // Dialogue frame for the mode stored in eventCounters[9]. Mode 10 puts the text
                // box at the bottom with a portrait on the left; other modes use the top, and
                // portrait 14 or 11 appears top right.
                if (eventCounters[9] > 0) {
                        Actor.setClip(screen, 0, 0, 128, 127);
                        Actor uiActor = Actor.actorTypes[13];
                        screen.setColor(0);
                        int bgColor = -12566464;
                        screen.fillRect(0, 94, 128, 39);
                        screen.setColor(bgColor);
                        drawRays(94, 64, true, screen);
                        drawRays(126, 64, true, screen);
                        screen.setColor(bgColor);
                        screen.drawRect(2, 100, 18, 18);
                        uiActor.drawFrame(screen, 5, 102, eventCounters[9] == 10 ? 16 : 17, 0, false);
                        int menuMode = eventCounters[9];
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 29);
                        drawRays(0, 64, true, screen);
                        drawRays(29, 64, true, screen);
                        screen.setColor(bgColor);
                        if (menuMode != 14 && scenePortrait != 14) {
                                if (eventCounters[9] == 11 || scenePortrait == 11) {
                                        screen.drawRect(106, 5, 18, 18);
                                        uiActor.drawFrame(screen, 110, 7, 18, 0, true);
                                }
                        } else {
                                scenePortrait = 14;
                                screen.drawRect(106, 5, 18, 18);
                                uiActor.drawFrame(screen, 108, 6, 20, 0, false);
                        }
                        int textX;
                        int textY;
                        if (eventCounters[9] == 10) {
                                textX = 34;
                                textY = 102;
                        } else {
                                textX = 11;
                                textY = 7;
                        }
                        // Draws cursorStep lines starting at line cursorPos of the string that
                        // setMode wrapped.
                        drawWrapped(screen, lineMap[0], textX, textY, 92, cursorPos, 1000, cursorStep, 0, 0, 4, 2);
                        eventCounters[9] = 0;
                        redrawFlag = 0;
                        setSoftKeys(22, 20);
                        clearFlag = 0;
                }

                if (redrawFlag != 0) {
                        drawBottomBar(screen);
                }

                // A message in eventCounters[12] shows header 28 unless eventCounters[16] is set
                // and pages with cursorPos; one in eventCounters[13] shows header 29 and its first
                // two lines.
                if (eventCounters[12] > 0) {
                        if (eventCounters[16] == 0) {
                                drawTextId(screen, 28, 64, 9, 3, 0, 0);
                        }
                        drawWrapped(screen, eventCounters[12], 3, 104, 128, cursorPos, 1000, 2, 0, 0, 4, 2);
                        setSoftKeys(22, 20);
                } else if (eventCounters[13] > 0) {
                        drawTextId(screen, 29, 64, 9, 3, 0, 0);
                        drawWrapped(screen, eventCounters[13], 3, 101, 128, 1, 1000, 2, 0, 0, 4, 3);
                        setSoftKeys(22, 20);
                }

                if (eventCounters[17] > 0) {
                        Actor uiActor = Actor.actorTypes[13];
                        // The popup cycles frames 0 to 2 for 20 ticks, then holds frame 1.
                        if (animTick < 20) {
                                uiActor.drawFrame(screen, 64, 56, modeArg, animTick % 3, true);
                        } else {
                                uiActor.drawFrame(screen, 64, 56, modeArg, 1, true);
                        }
                        int labelId = 26;
                        if (modeArg == 15) {
                                labelId = 73;
                        }
                        screen.setClip(0, 0, 128, 127);
                        screen.setColor(184, 236, 166);
                        screen.drawLine(18, 44, 109, 44);
                        screen.drawLine(18, 56, 109, 56);
                        screen.setColor(38, 67, 29);
                        screen.fillRect(18, 45, 92, 11);

                        drawWrapped(screen, labelId, 64, 48, 128, 1, 1000, 1000, 0, 0, 3, 2);
                }

                // Banner of string 59, 12 pixels per line. It moves to the bottom of the play area
                // when the player is within 30 pixels of the top of the view, and always on level
                // 5; 2 lines put it at y 88.
                if (eventCounters[5] > 0) {
                        int layoutOffset = 0;

                        // Rewrapping replaces lineMap, so the next drawWrapped of another string
                        // wraps that string again (it compares ids).
                        wrapText(59, 128, 0);

                        if (Actor.playerActor.posY < cameraY + 30 || levelIndex == 5) {
                                layoutOffset += 112 - 12 * (lineCount >> 1);
                        }

                        screen.setClip(0, 0, 128, 112);
                        screen.setColor(0);
                        screen.fillRect(0, layoutOffset, 128, 12 * (lineCount >> 1));
                        drawWrapped(screen, 59, 64, layoutOffset + 3, 128, 1, 1000, 1000, 0, 2, 1, 0);
                        eventCounters[5]--;
                }
                if (clearFlag != 0 && sceneLoaded) {
                        setSoftKeys(26, 20);
                }
        }

        /**
         * Draws the menu for screens 3 and 7. The main menu shows one entry at a time over the
         * background; other menus list their unlocked entries under a title with a sliding
         * highlight.
         */
        private static void drawTitle() {
                Actor.setClip(screen, 0, 0, 128, 127);

                screen.setColor(0);
                screen.fillRect(0, 0, 128, 127);

                clearArea(-16777216, false);

                if (currentMenu == mainMenuItems) {
                        screen.drawImage(titleBackground, 64, 0, 17);
                        drawTextId(screen, currentMenu[menuCursor], 64, 107, 17, 0, 0);
                        drawTextId(screen, 128, 64, 115, 17, 0, 0);
                        setSoftKeys(26, 74);
                } else {
                        int target;
                        int distance;
                        // slide the highlight towards the selected entry
                        if ((distance = Math.abs((target = 38 + 10 * menuCursor + lineHeights[0] + 3) - animStep)) > 0) {
                                int step = distance >> 1;
                                if (target < animStep) {
                                        if ((step = -step) == 0) {
                                                step--;
                                        }
                                        step--;
                                }
                                animStep += step;
                        }

                        drawRays(animStep - 4, scrollOffset, true, screen);
                        drawRays(64, scrollOffset, false, screen);

                        drawTextId(screen, currentMenu == difficultyMenuItems ? 135 : currentMenu == missionMenuItems ? 136 : 16,
                                        64, 10, 1, 0, 0);
                        int y = 38;
                        // Entries are listed while unlocked. Missions are shown up to the slot's
                        // count (slot 0 uses slot 1's count when larger), with the first always
                        // shown; difficulties up to saveBuffer[57], with the first two always
                        // shown. Cheat value 1 lists all.
                        for (int i = 0; i < currentMenu.length
                                        && ((i < saveBuffer[1 + (selectedSlot == 0 && saveBuffer[1] < saveBuffer[2] ? 1 : selectedSlot)]
                                                        || currentMenu != missionMenuItems || i <= 0)
                                                        && (i < saveBuffer[57] || i <= 1 || currentMenu != difficultyMenuItems)
                                                        || (cheatBits & 1) != 0); i++) {
                                int textMode = 0;
                                if (i == menuCursor) {
                                        textMode++;
                                }

                                drawTextId(screen, currentMenu[i], 64, y, 17, 0, textMode);
                                y += 10;
                        }

                        if (currentMenu != twoItemMenu && currentMenu != pauseMenuItems) {
                                setSoftKeys(76, 74);
                        } else {
                                setSoftKeys(26, 74);
                        }
                }

                // Arrow brackets around the selected label: the label width is estimated at 5
                // pixels per character plus 12, and on every third frame the brackets move 2
                // pixels outward.
                if (currentMenu == mainMenuItems) {
                        int offset = animTick % 3 == 0 ? -2 : 0;
                        int halfWidth = (getString(currentMenu[menuCursor]).length() * 5 + 12) / 2 - offset;
                        screen.setClip(0, 0, 128, 127);
                        screen.setColor(12566206);
                        screen.drawLine(64 - halfWidth, 108, 64 - halfWidth, 112);
                        screen.drawLine(64 - halfWidth - 1, 109, 64 - halfWidth - 1, 111);
                        screen.drawLine(64 - halfWidth - 2, 110, 64 - halfWidth - 2, 110);
                        screen.drawLine(61 + halfWidth, 108, 61 + halfWidth, 112);
                        screen.drawLine(62 + halfWidth, 109, 64 + halfWidth - 2, 111);
                        screen.drawLine(63 + halfWidth, 110, 64 + halfWidth - 1, 110);

                        animTick++;
                }

                drawCheatNames(5, 5);
        }

        /**
         * Draws a grey line with a bright spot at center that fades from 208 by 4 per pixel over
         * 36 pixels each way. Each call also moves scrollOffset, so lines centred on it appear to
         * slide.
         */
        private static void drawRays(int position, int center, boolean horizontal, Graphics graphics) {
                scrollOffset += 3;
                if (scrollOffset > 167) {
                        scrollOffset = -40;
                }
                graphics.setColor(64, 64, 64);

                if (horizontal) {
                        graphics.drawLine(0, position, 128, position);
                        int offset = 0;
                        for (int shade = 208; shade > 64; shade -= 4) {
                                graphics.setColor(shade, shade, shade);
                                graphics.drawLine(center - offset, position, center - offset, position);
                                graphics.drawLine(center + offset, position, center + offset, position);
                                offset++;
                        }
                } else {
                        graphics.drawLine(position, 0, position, 127);
                        int offset = 0;
                        for (int shade = 208; shade > 64; shade -= 4) {
                                graphics.setColor(shade, shade, shade);
                                graphics.drawLine(position, center - offset, position, center - offset);
                                graphics.drawLine(position, center + offset, position, center + offset);
                                offset++;
                        }
                }
        }

        /** Clears either the full screen or only the gameplay area. */
        private static void clearArea(int rgb, boolean gameplayOnly) {
                screen.setColor(rgb);
                if (gameplayOnly) {
                        Actor.setClip(screen, 0, 0, 128, 112);
                        screen.fillRect(0, 0, 128, 112);
                        return;
                }
                Actor.setClip(screen, 0, 0, 128, 127);
                screen.fillRect(0, 0, 128, 129);
        }

        /**
         * Sets the two soft key commands to labels from string ids. A request that changes nothing
         * returns early except on screen 8. The pair 26, 26 removes both commands at once outside
         * screens 2 and 8, and records them as current. Other changes advance one step per call
         * through commandState, so from step 0 the new pair appears on the fourth call.
         */
        private static void setSoftKeys(int leftSoftKey, int rightSoftKey) {
                MainGameCanvas canvas = GloftSCDA.canvas;

                String leftStr = getString(leftSoftKey);
                String rightStr = getString(rightSoftKey);

                if (leftLabel.compareTo(leftStr) == 0
                                && rightLabel.compareTo(rightStr) == 0
                                && screenId != 8) {
                        return;
                }

                if (screenId != 2 && screenId != 8 && leftSoftKey == 26 && rightSoftKey == 26) {
                        if (leftCommand != null) {
                                canvas.removeCommand(leftCommand);
                                leftCommand = null;
                        }

                        if (rightCommand != null) {
                                canvas.removeCommand(rightCommand);
                                rightCommand = null;
                        }

                        leftLabel = leftStr;
                        rightLabel = rightStr;
                }

                // commands are replaced over several frames
                if (commandState == 2) {
                        if (leftCommand != null) {
                                canvas.removeCommand(leftCommand);
                                leftCommand = null;
                        }

                        if (rightCommand != null) {
                                canvas.removeCommand(rightCommand);
                                rightCommand = null;
                        }

                        commandState++;
                } else if (commandState == 3) {
                        try {
                                // Both commands are OK type; the left gets priority 2 and the
                                // right priority 1.
                                leftCommand = new Command(leftStr, Command.OK, 2);
                                rightCommand = new Command(rightStr, Command.OK, 1);
                                leftLabel = leftStr;
                                rightLabel = rightStr;
                                canvas.addCommand(rightCommand);
                                canvas.addCommand(leftCommand);
                                commandState = 0;
                        } catch (Exception e) {
                        }
                } else {
                        commandState++;
                }
        }

        /**
         * Overriding the inherited method from CommandListener interface.
         */
        public final void commandAction(Command cmd, Displayable displayable) {
                // Commands arrive as key presses. clearKeys drops held keys, then the left command
                // queues code 21 (bit 131072) and the right queues code 22 (bit 262144) for the
                // next poll.
                clearKeys();

                if (cmd == leftCommand) {
                        this.keyPressed(21);
                } else if (cmd == rightCommand) {
                        this.keyPressed(22);
                } else if (cmd.getCommandType() == Command.EXIT) {
                        // Any command of type EXIT quits at once.
                        GloftSCDA.midlet.destroyApp(true);
                }
        }

        /**
         * Called by the system when the canvas is hidden.
         */
        public final void hideNotify() {
                // Sound stops and input is dropped; run() idles while paused.
                paused = true;
                stopMusic();
                clearKeys();
        }

        /**
         * Called by the system when the canvas is shown again.
         */
        public final void showNotify() {
                paused = false;
                clearKeys();

                for (int i = 0; i < 2; i++) {
                        System.gc();
                        for (int j = 0; j < 10; j++) {
                                Thread.yield();
                        }
                }

                // Events queued while hidden are discarded at the next poll.
                pendingReset = true;

                if (screenId == 7) {
                        menuCursor = 0;
                }

                // Play resumes into the pause menu rather than straight into the game.
                if (screenId == 4) {
                        menuCursor = 0;
                        // Saves the text position so resuming can restore the dialogue.
                        if (activeScene >= 0) {
                                savedTextId = lineMap[0];
                                savedTextLine = cursorPos;
                        }
                        setScreen(7);
                } else if (screenId == 7) {
                        menuCursor = 0;
                }
        }

        /**
         * /sound holds a count byte, then per sound a 16-bit length and its MIDI bytes. Bit i of
         * the bitmap loads sound i. Sounds already loaded are skipped and kept, so each call only
         * adds.
         */
        private static void loadSounds(long targetSoundBitmap) {
                try {
                        DataInputStream dataInStream = new DataInputStream(
                                        "/sound".getClass().getResourceAsStream("/sound"));

                        int soundLength = dataInStream.readUnsignedByte();

                        for (int i = 0; i < soundLength; i++) {

                                int soundSize = dataInStream.readUnsignedShort();

                                if ((1L << i & targetSoundBitmap) != 0L && soundData[i] == null) {
                                        soundData[i] = new byte[soundSize];
                                        dataInStream.readFully(soundData[i], 0, soundSize);
                                } else {
                                        dataInStream.skip(soundSize);
                                }
                        }

                        dataInStream.close();

                } catch (Exception e) {
                }
        }

        /**
         * id must be below 16, the size of soundData.
         */
        public static void playSound(int id) {
                if (musicEnabled && id >= 0 && soundData[id] != null) {
                        try {
                                if (player != null) {
                                        stopMusic();
                                }
                                InputStream playerStream = new ByteArrayInputStream(soundData[id]);
                                // Each play creates a new Player after closing the previous one,
                                // so only one sound plays at a time.
                                player = Manager.createPlayer(playerStream, "audio/midi");
                                player.realize();
                                player.start();
                                playerStream.close();
                        } catch (Exception e) {
                        }
                }
        }

        /**
         * Stops, deallocates and closes the player, ignoring errors; if close throws, player keeps
         * its value.
         */
        private static void stopMusic() {
                try {
                        if (player == null) {
                                return;
                        }
                        if (player.getState() == Player.STARTED) {
                                player.stop();
                        }
                        if (player.getState() == Player.PREFETCHED) {
                                player.deallocate();
                        }
                        player.close();
                        player = null;
                } catch (Exception e) {
                }
        }

        /**
         * The font is fragment 0. frameList 15 reads four frames without mirrored copies, one
         * sheet per style at even slots. Two bytes are then skipped before a glyph count and four
         * metric bytes per glyph.
         */
        private static void loadFont() {
                try {
                        dataStream = new DataInputStream("".getClass().getResourceAsStream("/fragment"));

                        fontData = new Actor();

                        dataStream.skip(fragmentBase);

                        fontData.images = readImages(dataStream, fragmentOffsets[0], 15, false);

                        dataStream.skipBytes(2);

                        int fontLength = dataStream.readUnsignedByte();

                        fontData.metrics = readBytes(dataStream, fontLength * 4);

                        System.gc();

                        dataStream.close();

                        dataStream = null;
                } catch (Exception e) {
                }
        }

        /**
         * Advance in pixels: glyph width plus 1 for '!' to '~' and the listed extra characters, or
         * 4 for a space and any unknown character. Extra characters follow the 94 ASCII glyphs, so
         * position p in the list uses glyph 94 + p.
         */
        private static int charWidth(int c) {
                if (c != ' ') {
                        if (c >= '!' && c < 127) {
                                return (fontData.metrics[(c - 33 << 2) + 2] & 0xFF) + 1;
                        }
                        int pos;
                        if ((pos = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\uffff\u00c3\u00e3\u00d4"
                                        .indexOf(c)) >= 0) {
                                return (fontData.metrics[(pos + 126 - 33 + 1 << 2) + 2] & 0xFF) + 1;
                        }
                }

                return 4;
        }

        /**
         * Sums advances from index up to, but not including, length (used as an end index and
         * clipped to the string).
         */
        private static int stringWidth(String str, int index, int length, int font) {
                int totalLength = 0;
                for (int i = index; i < length && i < str.length(); i++) {
                        totalLength += charWidth(str.charAt(i));
                }
                return totalLength;
        }

        /**
         * Table 0 becomes menuStrings; any other table becomes textStrings.
         */
        private static void selectStringTable(int id) {
                if (id == 0) {
                        menuStrings = stringTables[id];
                        return;
                }
                textStrings = stringTables[id];
        }

        /**
         * Reads records of an id byte followed by a UTF string; records with other ids are skipped
         * by their 16-bit length. The match is split on '~' (126), and a failure leaves the table
         * null.
         */
        private static void loadStrings(int stringId) {
                try {
                        while (dataStream.readUnsignedByte() != stringId) {
                                dataStream.skip(dataStream.readUnsignedShort());
                        }

                        String str = dataStream.readUTF();

                        stringTables[stringId] = splitString(str, 126);

                } catch (Exception e) {
                }
        }

        /**
         * Splits on a character and keeps empty pieces between separators. A trailing separator
         * adds no empty piece, and an empty source gives an empty array: "a~~b" gives "a", "",
         * "b", while "a~b~" gives "a", "b".
         */
        public static String[] splitString(String source, int ch) {
                int count = 0;
                int length = source.length();
                int found;
                for (int i = 0; i < length; i = found + 1) {
                        found = source.indexOf(ch, i);
                        count++;
                        if (found == -1) {
                                break;
                        }
                }

                String[] array = new String[count];
                int start = 0;
                int next = 0;
                int part = 0;
                while (next < length) {
                        int end;
                        // indexOf returns -1, which is below start, when no separator remains, so
                        // the rest of the string is taken.
                        if ((end = source.indexOf(ch, next)) < start) {
                                end = length;
                        }
                        array[part] = source.substring(start, end);
                        start = next = end + 1;
                        part++;
                }
                return array;
        }

        /**
         * Splits a string into lines of at most the given pixel width; lineMap holds
         * the string id followed by start/end character pairs.
         */
        public static void wrapText(int stringId, int width, int font) {
                lineMap[0] = stringId;
                // Hard breaks are '|' (124); an empty piece between two breaks becomes a blank
                // line stored as -2, -2.
                String[] array = splitString(getString(stringId), 124);
                lineCount = 1;
                int linePos = 0;
                int position = 1;
                for (int i = 0; i < array.length; i++) {
                        if (array[i].length() == 0) {
                                lineMap[position] = -2;
                                lineMap[position + 1] = -2;
                                position += 2;
                        } else {
                                int start = 0;
                                // Words are split on spaces. Each word adds a space plus its
                                // width, and a line closes when the next word would make it wider
                                // than width.
                                String[] words = splitString(array[i], 32);

                                int lineLength = 0;
                                int wordLength = 0;
                                for (int j = 0; j < words.length; j++) {

                                        wordLength += words[j].length();
                                        lineLength += charWidth(32) + stringWidth(words[j], 0, words[j].length(), font);

                                        if (j <= words.length - 2) {
                                                if (lineLength + charWidth(32)
                                                                + stringWidth(words[j + 1], 0, words[j + 1].length(), font) > width) {
                                                        lineLength = 0;

                                                        // Indexes are into the whole string: linePos counts
                                                        // earlier pieces and i their '|' separators. The
                                                        // start is inclusive and the end exclusive, so "ab
                                                        // cd" with room for one word gives (0, 2) and (3,
                                                        // 5).
                                                        lineMap[position] = linePos + i + start;
                                                        lineMap[position + 1] = linePos + i + wordLength + j;
                                                        start = wordLength + j + 1;
                                                        position += 2;
                                                }
                                        } else {
                                                lineMap[position] = linePos + i + start;
                                                lineMap[position + 1] = linePos + i + wordLength + j;
                                                position += 2;
                                        }
                                }
                                linePos += array[i].length();
                        }
                }
                // lineCount ends as 1 + 2 * lines.
                lineCount = position;
        }

        /**
         * Draws lines of a string. It rewraps only when stringId differs from lineMap[0], so a new
         * width for the same id is ignored until another string has been wrapped. Returns false
         * when charBudget ran out in the middle of a line, true otherwise.
         */
        public static boolean drawWrapped(Graphics graphics, int stringId, int x, int y, int wrapWidth, int firstLine,
                        int charBudget, int lineLimit, int font, int style, int anchor, int lineSpacing) {
                if (stringId < 0) {
                        return true;
                }

                if (stringId != lineMap[0]) {
                        wrapText(stringId, wrapWidth, font);
                }

                // Turns a 1-based line number into its lineMap index 2n - 1: 3 becomes 5, and with
                // lineLimit 2 the loop draws indexes 5 and 7.
                if (firstLine > 1) {
                        firstLine = (firstLine << 1) - 1;
                }
                int end = Math.min(firstLine - 1 + (lineLimit << 1), lineCount);
                for (int line = firstLine; line < end; line += 2) {
                        // When the line's length plus one reaches the remaining budget, only
                        // budget characters of it are drawn and drawing stops, which lets callers
                        // reveal text gradually.
                        if (lineMap[line + 1] - lineMap[line] + 1 >= charBudget) {
                                drawTextRaw(graphics, stringId, lineMap[line], lineMap[line] + charBudget, x, y,
                                                anchor, font, style);
                                return false;
                        }
                        int result = drawTextRaw(graphics, stringId, lineMap[line], lineMap[line + 1], x, y,
                                        anchor, font, style);
                        charBudget -= lineMap[line + 1] - lineMap[line] + 1;
                        if (result != -1) {
                                y += lineHeights[font] + lineSpacing;
                        }
                }
                return true;
        }

        /**
         * Draws a whole string id, up to 1000 characters or its first '#'.
         */
        private static int drawTextId(Graphics graphics, int stringId, int x, int y, int anchor, int font, int style) {
                return drawTextRaw(graphics, stringId, 0, 1000, x, y, anchor, font, style);
        }

        /**
         * Free text is drawn by storing it in menuStrings[27] and drawing id 27, so that table
         * slot is overwritten on each call.
         */
        private static int drawLabel(Graphics graphics, String str, int x, int y, int anchor, int font, int style) {
                menuStrings[27] = str;
                return drawTextRaw(graphics, 27, 0, 1000, x, y, anchor, font, style);
        }

        /**
         * Draws characters from index from up to to and returns the x after the last glyph. Anchor
         * bits follow Graphics: HCENTER (1) centres on x and RIGHT (8) ends at x; vertical bits
         * are ignored and y is the glyph top. '#' stops drawing early.
         */
        private static int drawTextRaw(Graphics graphics, int stringId, int from, int to, int x, int y, int anchor,
                        int font, int style) {
                String str;
                if ((str = getString(stringId)) == null) {
                        return x;
                }
                if ((anchor & 9) != 0) {
                        int width = stringWidth(str, from, to, font);
                        if ((anchor & 1) != 0) {
                                // Centering rounds half the width up: 41 pixels move x left by 21.
                                x -= width + 1 >> 1;
                        } else {
                                x -= width;
                        }
                }
                for (int i = from; i < to && i < str.length(); i++) {
                        char c;
                        if ((c = str.charAt(i)) == '#') {
                                return x;
                        }
                        if (c != ' ') {
                                if (c >= '!' && c < '\u007f') {
                                        int charPos = c - 33;
                                        // The sheet for a style is images[style * 2].
                                        Actor.drawImageRegion(graphics,
                                                        fontData.images[style << 1],
                                                        fontData.metrics[charPos << 2] & 0xFF,
                                                        fontData.metrics[(charPos << 2) + 1] & 0xFF,
                                                        fontData.metrics[(charPos << 2) + 2] & 0xFF,
                                                        fontData.metrics[(charPos << 2) + 3] & 0xFF,
                                                        x, y);
                                } else {
                                        int index;
                                        if ((index = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\uffff\u00c3\u00e3\u00d4"
                                                        .indexOf(c)) >= 0) {
                                                int charPos = index + 126 - 33 + 1;
                                                // Extra characters are drawn 2 pixels higher than
                                                // ASCII glyphs.
                                                Actor.drawImageRegion(graphics,
                                                                fontData.images[style << 1],
                                                                fontData.metrics[charPos << 2] & 0xFF,
                                                                fontData.metrics[(charPos << 2) + 1] & 0xFF,
                                                                fontData.metrics[(charPos << 2) + 2] & 0xFF,
                                                                fontData.metrics[(charPos << 2) + 3] & 0xFF,
                                                                x, y - 2);
                                        }
                                }
                        }
                        x += charWidth(c);
                }
                return x;
        }

        /**
         * Ids 128 and up read textStrings at id % 128 (141 reads textStrings[13]); lower ids read
         * menuStrings. -1 gives null, which drawTextRaw treats as nothing to draw.
         */
        public static String getString(int stringId) {
                if (stringId == -1) {
                        return null;
                }
                String[] table;
                if (stringId >= 128) {
                        stringId %= 128;
                        table = textStrings;
                } else {
                        table = menuStrings;
                }
                return table[stringId];
        }

        /**
         * takes the checkpoint that a retry returns to
         */
        public static void saveCheckpoint() {
                // Only stats 0 to 2 are copied for retries; stats 3 to 5 keep counting across
                // retries.
                Actor.spawnCount = 0;
                for (int i = 0; i < Actor.actors.length; i++) {
                        Actor.actors[i].saveState();
                }
                System.arraycopy(stats, 0, savedStats, 0, 3);
                // Emptying the log makes tile changes made before this checkpoint survive a retry.
                undoCount = 0;
        }

        /**
         * Retries from the last checkpoint. Scene, overlay, input and alarm state are cleared,
         * stats 0 to 2 and tile changes since the checkpoint are put back, every actor restores
         * its saved state, and several updates run before play resumes on screen 4.
         */
        private static void resetGame() {
                Actor.cacheY = -1;
                Actor.cacheX = -1;
                stopMusic();
                restartCount++;
                setBounds(0, 0, mapCols << 3, mapRows << 3);
                clearKeys();
                setMode((byte) 0, 0);
                activeScene = -1;
                sceneLoaded = false;
                hudReady = false;
                Actor.active.removeAllElements();
                Actor.spawnCount = 0;
                // Stat 4 counts retries for the score penalty.
                recordStat(4);
                flushUndo();
                System.arraycopy(savedStats, 0, stats, 0, 3);
                if (alarmOn) {
                        alarmOn = false;
                }
                alarmMeter = 0;
                for (int i = 0; i < Actor.actors.length; i++) {
                        Actor.actors[i].restoreState();
                }
                // When the restored player stands on the same 8-pixel tile as the position
                // recorded in startLevel, the level music (sound 12) restarts.
                if (Actor.playerActor.lastX >> 3 == Actor.playerActor.posX >> 3
                                && Actor.playerActor.lastY >> 3 == Actor.playerActor.posY >> 3) {
                        stopMusic();
                        playSound(12);
                }
                setScreen(4);
                Actor.lockInput = false;
                Actor.pendingTarget = null;
                Actor.playerActor.dirty = false;
                trackedActor = null;
                updateMode();
                Actor.refreshActors();
                updateMode();
                updateMode();
                needRedraw = true;
                eventCounters[12] = 0;
                setEventCounter(5, 0);
                setEventCounter(17, 0);
                setEventCounter(23, 0);
                eventCount = 0;
                redrawAll = true;
        }

        /**
         * Frees the previous level in steps, one per loadStep call for stages 1 to 7, with
         * loadStep running garbage collection around each step. Stage 1 clears map and overlay
         * state, 2 the screen buffers and sprite sheets, 3 the player and actor lists, 4 the actor
         * array, 5 and 6 each half of the actor types, and 7 animations, scenes and level text.
         */
        private static void unloadStage() {
                if (loadStage == 1) {
                        Actor.stageReset = true;
                        alarmMeter = 0;
                        redrawAll = true;
                        mapWrap = false;
                        fullMap = false;
                        focusMode = 0;
                        for (int i = 0; i < eventCounters.length; i++) {
                                eventCounters[i] = 0;
                        }
                        focusActor = null;
                        trackedActor = null;
                        tileLayers = null;
                        frameCount = 0L;
                        tileFlags = null;
                        for (int i = 1; i >= 0; i--) {
                                layerTypes[i] = null;
                                layerNames[i] = null;
                                layerTiles[i] = null;
                                layerActors[i] = null;
                                tileImages[i] = null;
                                tileTypes[i] = 0;
                        }
                } else if (loadStage == 2) {
                        worldGraphics = null;
                        worldImage = null;
                        hudReady = false;
                        hudImage = null;
                        hudGraphics = null;
                        healthWarn = false;
                        animTick = 0;
                        // lineMap[0] = -1 makes the next drawWrapped wrap its string again.
                        lineMap[0] = -1;
                        lineCount = 1;
                        for (int i = 0; i < 8; i++) {
                                Actor.spriteSheets[i] = null;
                        }
                } else if (loadStage == 3) {
                        alarmOn = false;
                        restartCount = 0;
                        focusActor = null;
                        Actor.playerActor = null;
                        Actor.active = null;
                        Actor.layerA = null;
                        Actor.layerB = null;
                        Actor.layerC = null;
                        Actor.layerD = null;
                        Actor.lockInput = false;
                        Actor.pendingTarget = null;
                } else if (loadStage == 4) {
                        if (Actor.actors != null) {
                                for (int i = 0; i < Actor.actors.length; i++) {
                                        if (Actor.actors[i] != null) {
                                                Actor.actors[i] = null;
                                        }
                                }
                                Actor.actors = null;
                        }
                } else if (loadStage == 5 || loadStage == 6) {
                        if (Actor.actorTypes != null) {
                                int startIndex = 0;
                                int endIndex;
                                if (loadStage == 5) {
                                        // Clear the lower half.
                                        endIndex = Actor.actorTypes.length / 2;
                                } else {
                                        // Clear the upper half.
                                        startIndex = Actor.actorTypes.length / 2;
                                        endIndex = Actor.actorTypes.length;
                                }

                                for (int index = startIndex; index < endIndex; index++) {
                                        if (Actor.actorTypes[index] != null) {
                                                Image[] images;
                                                if ((images = Actor.actorTypes[index].images) != null) {
                                                        for (int i = 0; i < images.length; i++) {
                                                                images[i] = null;
                                                        }
                                                }
                                                Actor.actorTypes[index].images = null;
                                                Actor.actorTypes[index] = null;
                                        }
                                }

                                if (loadStage == 6) {
                                        // Free the array.
                                        Actor.actorTypes = null;
                                }
                        }
                } else if (loadStage == 7) {
                        for (int i = 11; i >= 0; i--) {
                                Actor.animSets[i] = null;
                        }
                        for (int i = 3; i >= 0; i--) {
                                Actor.stageSets[i] = null;
                        }
                        sceneData = null;
                        sceneScripts = null;
                        textStrings = null;
                        Actor.actorStates = null;
                        Actor.spawnCount = 0;
                        activeScene = -1;
                        sceneLoaded = false;
                }
        }

        /**
         * Advances the level load by one step per call; loadStage is both progress and state.
         * Stages 1 to 8 unload, 8 to 16 read /maps, 17 to 29 the tile sheets, 33 to 78 the actor
         * images, 80 to 88 animations, 90 to 94 the level's actor and scene records, and later
         * stages build buffers and load sounds. A step that throws is ignored.
         */
        private static void loadStep(int level) {
                Actor.busy = false;
                try {
                        System.gc();
                        if (loadStage < 8) {
                                unloadStage();
                                loadStage++;
                                if (loadStage == 8) {
                                        stats = null;
                                        savedStats = null;
                                        levelIndex = level;
                                        // Levels 2 and 5 use the wrapping map and level 5 also the
                                        // full map; stage 1 cleared both flags.
                                        if (levelIndex == 2 || levelIndex == 5) {
                                                mapWrap = true;
                                        }
                                        if (levelIndex == 5) {
                                                fullMap = true;
                                        }
                                }
                        } else if (loadStage < 10) {
                                // Finds the level's record: each record is an id byte and a 16-bit
                                // size, and other records are skipped whole.
                                resourceStream = "/maps".getClass().getResourceAsStream("/maps");
                                dataStream = new DataInputStream(resourceStream);
                                while (true) {
                                        int id = dataStream.readUnsignedByte();
                                        int size = dataStream.readUnsignedShort();
                                        if (id == level) {
                                                loadStage = 10;
                                                break;
                                        }
                                        dataStream.skip(size);
                                }
                        } else if (loadStage < 14) {
                                // 8454 sets bits 1, 2, 8 and 13, which every level loads.
                                long bitmap = 8454L;
                                // Bitmaps of the sprite banks and of the animation sets to load.
                                spriteBanks = dataStream.readLong() | bitmap;
                                animBanks = dataStream.readLong() | bitmap;
                                mapCols = dataStream.readUnsignedShort();
                                mapRows = dataStream.readUnsignedShort();
                                viewCols = dataStream.readUnsignedShort();
                                viewRows = dataStream.readUnsignedShort();
                                // Without fullMap the stored data covers the whole level.
                                if (!fullMap) {
                                        viewCols = mapCols;
                                        viewRows = mapRows;
                                }
                                tileLayers = new byte[2][];
                                int mapTiles = viewCols * viewRows;
                                // The three arrays are read in this order: layer 1, layer 0, then
                                // flags.
                                tileLayers[1] = readBytes(dataStream, mapTiles);
                                tileLayers[0] = readBytes(dataStream, mapTiles);
                                tileFlags = readBytes(dataStream, mapTiles);
                                loadStage = 14;
                        } else if (loadStage < 15) {
                                for (int layerIdx = 1; layerIdx >= 0; layerIdx--) {
                                        int count = dataStream.readUnsignedByte();
                                        layerTypes[layerIdx] = new int[count];
                                        layerNames[layerIdx] = new String[count];
                                        for (int j = 0; j < count; j++) {
                                                layerTypes[layerIdx][j] = dataStream.readUnsignedByte();
                                                layerNames[layerIdx][j] = "/" + dataStream.readUTF() + ".bin";
                                        }

                                        // The table size is given in bytes and halved to count
                                        // shorts.
                                        int tiles = dataStream.readUnsignedShort() >> 1;
                                        layerTiles[layerIdx] = new short[tiles];
                                        for (int j = 0; j < tiles; j++) {
                                                layerTiles[layerIdx][j] = dataStream.readShort();
                                        }
                                }
                                loadStage = 15;
                        } else if (loadStage < 16) {
                                dataStream.close();
                                dataStream = null;
                                resourceStream = null;
                                loadStage = 16;
                        } else if (loadStage < 17) {
                                loadStage = 17;
                        } else if (loadStage < 25) {
                                for (int index = 0; index < layerNames.length; index++) {
                                        // Sheet chunks in /map.bin: levels 0 and 1 use chunks 0
                                        // and 1, levels 2 and 5 chunks 2 and 3, the rest chunks 4
                                        // and 5, with the layer index added to that base.
                                        int layerNumber = levelIndex < 2 ? index
                                                        : ((levelIndex == 2 ? 1 : 0) | (levelIndex == 5 ? 1 : 0)) != 0 ? index + 2
                                                                        : index + 4;

                                        dataStream = new DataInputStream("".getClass().getResourceAsStream("/map.bin"));
                                        // mapOffsets act as end positions, so chunk n starts
                                        // mapOffsets[n - 1] bytes past mapDataBase, and for index
                                        // 1 spans mapOffsets[n] - mapOffsets[n - 1] bytes.
                                        dataStream.skip(mapDataBase + (layerNumber > 0 ? mapOffsets[layerNumber - 1] : 0));
                                        // Sheets are decoded with mirrored copies, which flipped
                                        // tiles draw from.
                                        Image[] tempImages = readImages(dataStream, index > 0
                                                        ? mapOffsets[layerNumber] - mapOffsets[layerNumber - 1]
                                                        : mapOffsets[layerNumber], 1, true);

                                        tileImages[index * 2] = tempImages[0];
                                        tileImages[index * 2 + 1] = tempImages[1];

                                        dataStream.close();
                                        dataStream = null;
                                        resourceStream = null;

                                        System.gc();
                                }

                                // Sheet widths in 8-pixel tiles; a 128-pixel sheet has 16 columns.
                                tileCols[0] = (byte) (tileImages[0].getWidth() / 8);
                                tileCols[1] = (byte) (tileImages[2].getWidth() / 8);

                                loadStage = 30;
                        } else if (loadStage < 30) {
                                loadStage = 30;
                        } else if (loadStage < 31) {
                                loadStage = 31;
                        } else if (loadStage < 32) {
                                loadStage = 32;
                        } else if (loadStage < 33) {
                                resourceStream = "/image".getClass().getResourceAsStream("/image");
                                dataStream = new DataInputStream(resourceStream);
                                loadStage = 33;
                        } else if (loadStage < 34) {
                                // Actor type count. Each type object starts empty and is filled by
                                // loadActor over the following frames.
                                int count = dataStream.readUnsignedShort();
                                Actor.actorTypes = new Actor[count];
                                for (int i = 0; i < count; i++) {
                                        Actor.actorTypes[i] = new Actor();
                                }
                                loadStage = 34;
                                Actor.loadingActors = false;
                        } else if (loadStage < 78) {
                                // One actor type per frame. Stage 78 is forced when loadActor
                                // returns false, and the stage range also caps this at 44 calls.
                                loadStage++;
                                if (!Actor.loadActor(dataStream, spriteBanks)) {
                                        loadStage = 78;
                                }
                        } else if (loadStage < 79) {
                                dataStream.close();
                                dataStream = null;
                                resourceStream = null;
                                loadStage = 79;
                        } else if (loadStage < 80) {
                                resourceStream = "/anim".getClass().getResourceAsStream("/anim");
                                dataStream = new DataInputStream(resourceStream);
                                loadStage = 80;
                        } else if (loadStage < 88) {
                                Actor.loadAnimations(dataStream, animBanks);
                                loadStage = 88;
                        } else if (loadStage < 89) {
                                dataStream.close();
                                dataStream = null;
                                resourceStream = null;
                                loadStage = 89;
                        } else if (loadStage < 90) {
                                resourceStream = "/actors".getClass().getResourceAsStream("/actors");
                                dataStream = new DataInputStream(resourceStream);
                                loadStage = 90;
                        } else if (loadStage < 91) {
                                while (true) {
                                        int id = dataStream.readUnsignedByte();
                                        int size = dataStream.readUnsignedShort();
                                        if (id == level) {
                                                Actor.loadActorTypes(dataStream);
                                                // Fifteen state ints per actor.
                                                Actor.actorStates = new int[Actor.actors.length * 15];
                                                loadStage = 91;
                                                break;
                                        }
                                        dataStream.skip(size);
                                }
                        } else if (loadStage < 92) {
                                int count = dataStream.readUnsignedShort();
                                // A record count, then for each record a 16-bit length and its
                                // bytes.
                                sceneData = new byte[count][];
                                for (int i = 0; i < count; i++) {
                                        sceneData[i] = readBytes(dataStream, dataStream.readUnsignedShort());
                                }
                                loadStage = 92;
                        } else if (loadStage < 93) {
                                // Scene scripts: a group count, then per group an entry count, and
                                // per entry a byte length and its shorts. The level's text table
                                // id follows.
                                int groups = dataStream.readUnsignedByte();
                                sceneScripts = new short[groups][][];
                                for (int k = 0; k < groups; k++) {
                                        int entries = dataStream.readUnsignedByte();
                                        sceneScripts[k] = new short[entries][];
                                        for (int m = 0; m < entries; m++) {
                                                int count = dataStream.readUnsignedShort() >> 1;
                                                sceneScripts[k][m] = new short[count];
                                                for (int j = 0; j < count; j++) {
                                                        sceneScripts[k][m][j] = dataStream.readShort();
                                                }
                                        }
                                }
                                levelTextTable = dataStream.readUnsignedByte();
                                loadStage = 93;
                        } else if (loadStage < 94) {
                                dataStream.close();
                                dataStream = null;
                                resourceStream = null;
                                loadStage = 94;
                        } else if (loadStage < 95) {
                                selectStringTable(levelTextTable);
                                loadStage = 95;
                        } else if (loadStage < 96) {
                                // stats and savedStats are null from stage 8 until they are
                                // created here.
                                initBuffers();
                                stats = new int[6];
                                savedStats = new int[6];
                                loadStage = 96;
                        } else if (loadStage < 97) {
                                loadStage = 97;
                        } else if (loadStage < 98) {
                                // 5861 and 14075 choose each map type's sound set; 5861, for
                                // example, sets bits 0, 2, 5, 6, 7, 9, 10 and 12.
                                if (mapWrap) {
                                        loadSounds(5861L);
                                } else {
                                        loadSounds(14075L);
                                }
                                loadStage = 98;
                        } else if (loadStage < 99) {
                                loadStage = 99;
                        } else {
                                // Stages 99 and up count on to 100, where screen 5 starts the
                                // level.
                                loadStage++;
                        }
                } catch (Exception e) {
                }
                System.gc();
        }

        /**
         * Starts scene sceneId. Each scripted actor gets its entry index as scriptId and bit 30 in
         * flags, and all but the leader (entry 0) are set up. keepLeader leaves the leader where
         * it stands instead of moving it to its scripted start.
         */
        public static void enterScene(int sceneId, boolean keepLeader, boolean align) {
                activeScene = sceneId;
                if (activeScene > 0 && levelIndex == 5) {
                        escortJoined = true;
                }
                if (activeScene > 1 && levelIndex == 5) {
                        escortJoined = false;
                }
                sceneTick = -1;
                sceneReady = false;
                sceneLoaded = true;
                inCutscene = false;
                short[][] script = sceneScripts[sceneId];
                int hasPlayer = 0;
                int paramX = 0;
                int paramY = 0;
                for (int i = 0; i < script.length; i++) {
                        short[] item = script[i];
                        Actor actor = Actor.actors[item[0]];
                        actor.scriptId = i;
                        actor.flags |= 1 << 30;
                        if (i != 0) {
                                actor.setup();
                        }
                        if (actor == Actor.playerActor) {
                                hasPlayer = 1;
                                sceneLoaded = true;
                        } else if (actor.type == 20) {
                                if (actor.params[0] == 5) {
                                        scenePortrait = 14;
                                } else if (actor.params[0] == 4) {
                                        scenePortrait = 11;
                                }
                        }

                        // With align, the offset between entry 1's current and scripted positions
                        // later shifts every scripted waypoint. The shift is written into
                        // sceneScripts itself, so it adds up if the same scene is aligned again.
                        if (i == 1 && align) {
                                paramX = actor.posX - item[2];
                                paramY = actor.posY - item[3];
                        }
                        if (!keepLeader && i == 0) {
                                actor.posX = item[2];
                                actor.posY = item[3];
                        } else if (mapWrap && (actor.type == 5 || actor.type == 38)) {
                                item[2] = (short) actor.posX;
                                item[3] = (short) actor.posY;
                        }
                }
                // When the player takes part, focus moves to the leader, with a forced full redraw
                // on levels 0 and 3.
                if (hasPlayer != 0) {
                        if (levelIndex != 0 && levelIndex != 3) {
                                setFocus(Actor.actors[script[0][0]], 1, false);
                        } else {
                                setFocus(Actor.actors[script[0][0]], 1, true);
                        }
                }

                if (align) {
                        for (int i = 0; i < script.length; i++) {
                                short[] array = script[i];
                                // Waypoints are groups of four from index 5, and the values at j +
                                // 1 and j + 2 are shifted: indexes 6 and 7, 10 and 11, and so on.
                                for (int j = 5; j < array.length; j += 4) {
                                        array[j + 1] += paramX;
                                        array[j + 2] += paramY;
                                }
                        }
                }
        }

        /**
         * Returns 0x20 when that flag is set and 0x40 is clear, otherwise 0, including outside the
         * map. The x >= 0 test is needed because x / 8 truncates toward zero, so -5 / 8 would give
         * column 0.
         */
        public static int tileFlagsAt(int x, int y) {
                int col = x / 8;
                int row = y / 8;
                if (col < mapCols && x >= 0) {
                        if (row < mapRows && y >= 0) {
                                int wrappedCol = col % viewCols;
                                int flags;
                                if ((flags = tileFlags[row * viewCols + wrappedCol] & 0x60) != 0 && (flags & 0x40) == 0) {
                                        return flags;
                                }
                                return 0;
                        }
                        return 0;
                }
                return 0;
        }

        /**
         * width and height are pixels, rounded down to whole tiles. true clears 0x40 so layer 0
         * shows again; false sets it.
         */
        public static void setTileFlags(int x, int y, int width, int height, boolean flag) {
                // The stored map is viewCols wide and repeats across, as in tileAt.
                int start = (y / 8) * viewCols + x / 8 % viewCols;
                int rows = height / 8;
                int cols = width / 8;
                for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                                if (flag) {
                                        tileFlags[start + j] &= ~0x40;
                                } else {
                                        tileFlags[start + j] |= 0x40;
                                }
                        }
                        start += viewCols;
                }
        }

        /**
         * Tile type at a world pixel without flag bits 0x20 and 0x40, or -1 outside the map.
         * Columns repeat every viewCols: with viewCols 32, x 300 reads column 37 % 32 = 5.
         */
        public static byte tileAt(int x, int y) {
                int col = x / 8;
                int row = y / 8;
                if (col < mapCols && x >= 0) {
                        if (row < mapRows && y >= 0) {
                                int wrappedCol = col % viewCols;
                                return (byte) (tileFlags[row * viewCols + wrappedCol] & ~0x60);
                        }
                        return -1;
                }
                return -1;
        }

        /**
         * Sets the tile type of a block rows by cols tiles (tile counts, unlike setTileFlags),
         * keeping flag bits 0x60. Each write is logged for flushUndo unless the old or new value
         * is 16; the log holds 128 writes.
         */
        public static void fillTiles(int x, int y, int rows, int cols, byte tile) {
                int cursor = (y / 8) * viewCols + x / 8 % viewCols;
                for (int i = 0; i < rows; i++) {
                        int beginCursor = cursor;
                        for (int j = 0; j < cols; j++) {
                                byte prevFlag = tileFlags[beginCursor];
                                if (tile != 16 && prevFlag != 16) {
                                        undoIndex[undoCount] = (short) beginCursor;
                                        undoValue[undoCount] = prevFlag;
                                        undoCount++;
                                }
                                tileFlags[beginCursor] = (byte) (tile | tileFlags[beginCursor] & 0x60);
                                beginCursor++;
                        }
                        cursor += viewCols;
                }
        }

        /**
         * Replays the log backwards so a cell written twice ends at its oldest value: writes 3 to
         * 7 to 9 log 3 and then 7, and the replay sets 7 and then 3. Afterwards every cell holding
         * exactly 16 is reset to 0.
         */
        private static void flushUndo() {
                while (undoCount-- > 0) {
                        try {
                                tileFlags[undoIndex[undoCount]] = undoValue[undoCount];
                        } catch (Exception e) {
                        }
                }
                undoCount = 0;
                for (int i = tileFlags.length - 1; i >= 0; i--) {
                        if (tileFlags[i] == 16) {
                                tileFlags[i] = 0;
                        }
                }
        }

        /**
         * Wrapping maps need one extra tile column and row (136x120), because a view not aligned
         * to tiles spans 17 columns and 15 rows; x 4 covers tiles 0 to 16.
         */
        private static void initBuffers() {
                if (!mapWrap) {
                        viewWidth = 128;
                        viewHeight = 112;
                } else {
                        viewWidth = 136;
                        viewHeight = 120;
                }

                bufOffsetX = 0;
                bufOffsetY = 0;
                bufWidth = 128;
                bufHeight = 112;
                if (mapWrap) {
                        viewWidth = 136;
                }
                if (mapWrap) {
                        viewHeight = 120;
                }

                worldImage = Image.createImage(viewWidth, viewHeight);
                worldGraphics = worldImage.getGraphics();

                hudImage = Image.createImage(128, 16);
                hudGraphics = hudImage.getGraphics();
                hudGraphics.setColor(0);
                hudGraphics.fillRect(0, 0, 128, 16);

                needRedraw = true;
        }

        /**
         * Brings worldImage up to date for a camera at x, y and copies it to the screen. The tile
         * range runs from x >> 3 to (x + 128) >> 3, and only strips that entered the view since
         * the last frame are drawn, unless needRedraw asks for everything.
         */
        private static void updateCamera(int x, int y) {
                int tx0 = x >> 3;
                int ty0 = y >> 3;
                int tx1 = x + bufWidth >> 3;
                int ty1 = y + bufHeight >> 3;

                if (needRedraw) {
                        needRedraw = false;
                        redrawRegion(tx0, ty0, tx1, ty1);
                        cacheTileX0 = tx0;
                        cacheTileY0 = ty0;
                        cacheTileX1 = tx1;
                        cacheTileY1 = ty1;
                } else {
                        // Redraw left/right side.
                        if (cacheTileX0 != tx0 || cacheTileX1 != tx1) {
                                int fromCol = tx0;
                                int toCol = tx1;
                                // On wrapping maps only the new columns are drawn: the left strip
                                // when the view moved left, otherwise the right strip. Other maps
                                // pass the whole range, which redrawRegion only draws when
                                // redrawAll is set.
                                if (mapWrap) {
                                        if (cacheTileX0 >= tx0 && cacheTileX1 >= tx1) {
                                                // Drawing the left side.
                                                fromCol = tx0;
                                                toCol = cacheTileX0 - 1;
                                        } else {
                                                // Drawing the right side.
                                                fromCol = cacheTileX1 + 1;
                                                toCol = tx1;
                                        }
                                }

                                redrawRegion(fromCol, ty0, toCol, ty1);

                                cacheTileX0 = tx0;
                                cacheTileX1 = tx1;
                        }

                        // Redraw top/bottom side.
                        if (cacheTileY0 != ty0 || cacheTileY1 != ty1) {
                                int fromRow;
                                int toRow;
                                if (cacheTileY0 >= ty0 && cacheTileY1 >= ty1) {
                                        // Drawing the top side.
                                        fromRow = ty0;
                                        toRow = cacheTileY0 - 1;
                                } else {
                                        // Drawing the bottom side.
                                        fromRow = cacheTileY1 + 1;
                                        toRow = ty1;
                                }

                                redrawRegion(tx0, fromRow, tx1, toRow);

                                cacheTileY0 = ty0;
                                cacheTileY1 = ty1;
                        }
                }

                // Draw the buffer image to the screen.
                int srcX = (x + viewWidth) % viewWidth;
                int srcY = (y + viewHeight) % viewHeight;
                int endX = (x + bufWidth) % viewWidth;
                int endY = (y + bufHeight) % viewHeight;
                // On levels 0 and 1, while a dialogue or message box is up and the player is near
                // the top of the view, the world is drawn lower by translating the graphics; the
                // translation is undone after the copy.
                if (Actor.playerActor.posY < y + 38 + 20 && (eventCounters[9] > 0 || eventCounters[12] > 0)
                                && (levelIndex == 1 || levelIndex == 0)) {
                        screen.translate(0, Actor.playerActor.posY - y - 38 + 24);
                }
                if (!mapWrap) {
                        // Draw the image as it is.
                        Actor.drawImageRegion(screen, worldImage, 0, 0, bufWidth, bufHeight, bufOffsetX, bufOffsetY);
                } else if (endX > srcX) {
                        if (endY > srcY) {
                                Actor.drawImageRegion(screen, worldImage, srcX, srcY, bufWidth, bufHeight, bufOffsetX, bufOffsetY);
                        } else {
                                // Split into top & bottom parts.
                                Actor.drawImageRegion(screen, worldImage, srcX, srcY, bufWidth, bufHeight - endY,
                                                bufOffsetX, bufOffsetY);
                                Actor.drawImageRegion(screen, worldImage, srcX, 0, bufWidth, endY,
                                                bufOffsetX, bufOffsetY + bufHeight - endY);
                        }
                } else if (endY > srcY) {
                        // Split into left & right parts.
                        Actor.drawImageRegion(screen, worldImage, srcX, srcY, bufWidth - endX, bufHeight,
                                        bufOffsetX, bufOffsetY);
                        Actor.drawImageRegion(screen, worldImage, 0, srcY, endX, bufHeight,
                                        bufOffsetX + bufWidth - endX, bufOffsetY);
                } else {
                        // Four-parts combination.
                        Actor.drawImageRegion(screen, worldImage, srcX, srcY, bufWidth - endX, bufHeight - endY,
                                        bufOffsetX, bufOffsetY);
                        Actor.drawImageRegion(screen, worldImage, srcX, 0, bufWidth - endX, endY,
                                        bufOffsetX, bufOffsetY + bufHeight - endY);
                        Actor.drawImageRegion(screen, worldImage, 0, srcY, endX, bufHeight - endY,
                                        bufOffsetX + bufWidth - endX, bufOffsetY);
                        Actor.drawImageRegion(screen, worldImage, 0, 0, endX, endY,
                                        bufOffsetX + bufWidth - endX, bufOffsetY + bufHeight - endY);
                }
                if (Actor.playerActor.posY < y + 38 + 20 && (eventCounters[9] > 0 || eventCounters[12] > 0)
                                && (levelIndex == 1 || levelIndex == 0)) {
                        screen.translate(0, -Actor.playerActor.posY + y + 38 - 24);
                }
        }

        /**
         * Draws tiles col0..col1 by row0..row1, inclusive, into worldImage at positions modulo its
         * size. On maps that do not wrap it runs only when redrawAll is set, and then also paints
         * visible actors into the buffer.
         */
        public static void redrawRegion(int col0, int row0, int col1, int row1) {
                if (!redrawAll && !mapWrap) {
                        return;
                }

                int scrSX = (col0 * 8 + viewWidth) % viewWidth;
                int scrSY = (row0 * 8 + viewHeight) % viewHeight;

                // Map data width: the whole map unless fullMap, where the viewCols stored columns
                // repeat.
                int numCols = !fullMap ? mapCols : viewCols;
                int numRows = mapRows;

                for (int y = row0; y <= row1; y++) {
                        int x = scrSX;
                        for (int cx = col0; cx <= col1; cx++) {
                                int srcCol;
                                int srcIndex;
                                if ((srcCol = cx % numCols) >= 0 && srcCol < numCols && y >= 0 && y < numRows) {
                                        srcIndex = y * numCols + srcCol;
                                } else {
                                        srcIndex = -1;
                                }

                                // Each tile is clipped to its own 8x8 cell.
                                Actor.setClip(worldGraphics, x, scrSY, 8, 8);
                                if (srcIndex >= 0) {
                                        int flags = tileFlags[srcIndex] & 0x60;
                                        // Layer 1 is drawn first and layer 0 over it; Thread.yield
                                        // between layers lets other threads run during large
                                        // redraws.
                                        for (int layerIdx = 1; layerIdx >= 0; layerIdx--) {
                                                Thread.yield();
                                                int rawTile;
                                                // Bit 7 of the layer byte selects the mirrored
                                                // sheet, whose columns run the other way. With 16
                                                // columns, entry 21 is row 1, column 5: x 40
                                                // normally, or (15 - 5) * 8 = 80 when flipped.
                                                int flipped = ((rawTile = tileLayers[layerIdx][srcIndex] & 0xFF) & 0x80) != 0 ? 1 : 0;
                                                int tileNum;
                                                if ((tileNum = rawTile & 0x7F) < layerTiles[layerIdx].length) {
                                                        int flipMode = 0;
                                                        if (flipped != 0) {
                                                                flipMode = 2;
                                                        }
                                                        int value = layerTiles[layerIdx][tileNum] & 0xFF;
                                                        byte cols = tileCols[layerIdx];
                                                        int srcY = value / cols * 8;
                                                        int srcX;
                                                        if (flipMode != 0) {
                                                                srcX = (cols - 1 - value % cols) * 8;
                                                        } else {
                                                                srcX = value % cols * 8;
                                                        }

                                                        // Flag 0x40 hides this cell's layer 0.
                                                        if (layerIdx != 0 || (flags & 0x40) == 0) {
                                                                Actor.drawImageRegion(worldGraphics,
                                                                                tileImages[layerIdx * 2 + (flipMode == 0 ? 0 : 1)],
                                                                                srcX, srcY, 8, 8, x, scrSY);
                                                        }
                                                } else if (layerIdx > 0) {
                                                        worldGraphics.setColor(0);
                                                        worldGraphics.fillRect(x, scrSY, 8, 8);
                                                }
                                        }
                                } else {
                                        // Cells outside the map are drawn black.
                                        worldGraphics.setColor(0);
                                        worldGraphics.fillRect(x, scrSY, 8, 8);
                                }
                                x += 8;
                                if (mapWrap && x >= viewWidth) {
                                        x -= viewWidth;
                                }
                        }

                        scrSY += 8;
                        if (mapWrap && scrSY >= viewHeight) {
                                scrSY -= viewHeight;
                        }
                }

                if (!mapWrap) {
                        for (int i = 0; i < Actor.actorCount; i++) {
                                Actor actor;
                                if ((actor = Actor.actors[i]).isOnScreen(cameraX, cameraY) && actor.visible
                                                && !mapWrap && (redrawAll || !actor.drawn)) {
                                        worldGraphics.setClip(0, 0, 1000, 1000);
                                        actor.paint(worldGraphics, cameraX, cameraY);
                                        actor.drawn = true;
                                }
                        }
                }

                redrawAll = false;
        }

        /**
         * forceRedraw makes the next follow jump the camera to its target and redraw all tiles.
         */
        public static void setFocus(Actor actor, int mode, boolean forceRedraw) {
                focusMode = mode;
                focusActor = actor;
                redrawAll = forceRedraw;
        }

        /**
         * Centres the view on a point (64 and 56 are half of the 128x112 view) and clamps it to
         * the bounds. A negative coordinate leaves that axis unchanged.
         */
        public static void setCameraPos(int x, int y) {
                if (x >= 0) {
                        cameraX = x - 64;
                        cameraX = clamp(cameraX, boundsMinX, boundsMaxX);
                }
                if (y >= 0) {
                        cameraY = y - 56;
                        cameraY = clamp(cameraY, boundsMinY, boundsMaxY);
                }
        }

        /**
         * Tile types that end computeCamera's floor search. -1 is one of them, and tileAt returns
         * it outside the map, so the search always stops at the map's bottom edge.
         */
        private static boolean isSolid(int tileFlag) {
                if (tileFlag != -127 && tileFlag != -1 && tileFlag != -125 && tileFlag != -124 && tileFlag != 2) {
                        return false;
                }
                return true;
        }

        /**
         * Picks the camera target from the actor's state and facing, then clamps it to the bounds.
         * On wrapping maps it centres vertically and looks ahead horizontally; elsewhere most
         * states place the floor below the actor 96 pixels from the top.
         */
        private static void computeCamera(Actor actor) {
                int group = actor.state;
                if (mapWrap) {
                        targetY = actor.posY - 56;
                        if (Actor.playerActor.running) {
                                if (activeScene < 0) {
                                        targetX = actor.posX - 16;
                                } else {
                                        targetX = cameraX;
                                }
                        } else if (actor.facingLeft) {
                                targetX = actor.posX - 96;
                        } else {
                                targetX = actor.posX - 32;
                        }
                } else if (group != 17 && group != 19 && group != -8 && group != 49 && group != 54 && group != 55
                                && group != 52 && group != 53 && group != -20) {
                        // State 48 places the actor 89 pixels below the top and centres it
                        // horizontally.
                        if (group != 48 && group != 49 && group != 55) {
                                // States 16, -29 and 15 keep the previous target.
                                if (group != 16 && group != -29 && group != 15) {
                                        // look down for the floor below the actor
                                        targetY = (actor.posY / 8 + 1) * 8;
                                        targetX = actor.posX;
                                        while (!isSolid(tileAt(targetX, targetY))) {
                                                targetY += 8;
                                        }
                                        targetY -= 96;
                                        // Facing left puts the actor 102 pixels from the left
                                        // edge, facing right 25, leaving more room ahead of it.
                                        if (actor.facingLeft) {
                                                targetX = actor.posX - 102;
                                        } else {
                                                targetX = actor.posX - 25;
                                        }
                                }
                        } else {
                                targetY = actor.posY - 89;
                                if (actor.facingLeft) {
                                        targetX = actor.posX - 64;
                                } else {
                                        targetX = actor.posX - 64;
                                }
                        }
                } else {
                        targetY = actor.posY - 89;
                        if (actor.facingLeft) {
                                targetX = actor.posX - 102;
                        } else {
                                targetX = actor.posX - 25;
                        }
                }

                targetX = clamp(targetX, boundsMinX, boundsMaxX);
                targetY = clamp(targetY, boundsMinY, boundsMaxY);
        }

        /**
         * In focus mode 0, eases the camera toward computeCamera's target and clamps it to the
         * bounds. Other modes leave the camera where it is and only request an actor refresh.
         */
        private static void followTarget() {
                if (0 == focusMode) {
                        if (trackedActor != null) {
                                Actor tracked = Actor.playerActor;

                                if ((trackedActor.flags & 0x20) != 0 && tracked.isAlive()) {
                                        int x;
                                        int centerX;
                                        if ((x = tracked.posX % 128) > 4 && x < 124 || tracked.posX == 0) {
                                                centerX = tracked.posX + tracked
                                                                .mirror((tracked.box[0] + tracked.box[2]) / 2);
                                        } else {
                                                centerX = tracked.posX + tracked.mirror(1);
                                        }
                                        int minX = centerX - centerX % 128;
                                        int y;
                                        int minY = (y = tracked.posY + (tracked.box[1] + tracked.box[3]) / 2)
                                                        - y % 112;
                                        int maxX = minX + 128;
                                        int maxY = minY + 112;
                                        if (maxX - 128 != boundsMaxX || maxY - 112 != boundsMaxY) {
                                                setBounds(minX, minY, maxX, maxY);
                                        }
                                }
                        }
                        if (boundsMaxY - boundsMinY > 0 || boundsMaxX - boundsMinX > 0) {
                                computeCamera(focusActor);

                                if (redrawAll) {
                                        cameraX = targetX;
                                        cameraY = targetY;
                                        needRedraw = true;
                                } else {
                                        // Camera X.
                                        int distX = targetX - cameraX;
                                        if (Math.abs(distX) > 16) {
                                                int step = 16 * distX / Math.abs(distX);
                                                if (Math.abs(cameraVelX) < Math.abs(step)) {
                                                        cameraVelX += 4 * step / Math.abs(step);
                                                } else {
                                                        cameraVelX = step;
                                                }
                                        } else {
                                                cameraVelX = distX / 2;
                                        }

                                        // Camera Y.
                                        int distY = targetY - cameraY;
                                        if (Math.abs(distY) > 16) {
                                                int step = 16 * distY / Math.abs(distY);
                                                if (Math.abs(cameraVelY) < Math.abs(step)) {
                                                        cameraVelY += 4 * step / Math.abs(step);
                                                } else {
                                                        cameraVelY = step;
                                                }
                                        } else {
                                                cameraVelY = distY / 2;
                                        }

                                        cameraX += cameraVelX;
                                        cameraY += cameraVelY;
                                }

                                dirtyFlag = true;
                                dirtyFlag2 = true;
                        }

                        cameraX = clamp(cameraX, boundsMinX, boundsMaxX);
                        cameraY = clamp(cameraY, boundsMinY, boundsMaxY);

                        cameraY += cameraPush;
                        cameraPush = 0;

                        if (trackedActor != null && (trackedActor.flags & 0x04) != 0) {
                                cameraY += trackedActor.jumpOffset;
                                if (cameraY < 0) {
                                        cameraY = 0;
                                }
                        }
                } else {
                        dirtyFlag = true;
                        dirtyFlag2 = true;
                }
        }

        public static void setBounds(int minX, int minY, int maxX, int maxY) {
                maxX -= 128;
                maxY -= 112;
                if (boundsMinX != minX || boundsMaxX != maxX || boundsMinY != minY || boundsMaxY != maxY) {
                        boundsMinX = minX;
                        boundsMaxX = maxX;
                        boundsMinY = minY;
                        boundsMaxY = maxY;
                        redrawAll = true;
                        needRedraw = true;
                        Actor.cacheY = -1;
                        Actor.cacheX = -1;
                        Actor.layoutTimer = 0;
                        if (focusActor != null) {
                                followTarget();
                        }
                        dirtyFlag = true;
                        dirtyFlag2 = true;
                }
        }

        public static byte[] readBytes(DataInputStream in, int size) throws Exception {
                byte[] values = new byte[size];
                in.readFully(values);
                return values;
        }

        public static int clamp(int num, int lower, int upper) {
                return Math.min(Math.max(num, lower), upper);
        }

        public static int randomRange(int value, int limit) {
                if (limit == value) {
                        return value;
                }

                int min = value;
                int max = limit;
                if (max < min) {
                        min = limit;
                        max = value;
                }

                int retValue;
                if ((retValue = random.nextInt()) < 0) {
                        retValue = -retValue;
                }
                return retValue % (max - min + 1) + min;
        }

        public static int approxDistance(int deltaX, int deltaY) {
                int min;
                int max;

                if (deltaX < 0) {
                        deltaX = -deltaX;
                }
                if (deltaY < 0) {
                        deltaY = -deltaY;
                }
                if (deltaX < deltaY) {
                        min = deltaX;
                        max = deltaY;
                } else {
                        min = deltaY;
                        max = deltaX;
                }
                return (max << 8) - (max << 3) - (max << 1) + (min << 6) + (min << 5) + (min << 2) + (min << 1) >> 8;
        }

        public static int approxMagnitude(int deltaX, int deltaY) {
                if (deltaX < 0) {
                        deltaX = -deltaX;
                }
                if (deltaY < 0) {
                        deltaY = -deltaY;
                }
                int min = deltaX > deltaY ? deltaY : deltaX;
                return deltaX + deltaY - (min >> 1) - (min >> 2) + (min >> 3);
        }

        /**
         * Table lookup of a sine (sine == true) or cosine (sine == false) for an angle in degrees.
         */
        public static int sinCosDeg(int value, boolean sine) {
                int sign = 1;
                if (value > 360 || value < -360) {
                        value %= 360;
                }
                if (value < 0) {
                        value += 360;
                }

                if (sine) {
                        if (value > 180) {
                                value -= 180;
                                sign = -1;
                        }
                        if (value > 90) {
                                value = 180 - value;
                        }
                        return sinTable[value] * sign;
                }
                if (value > 180) {
                        value = 360 - value;
                }
                if (value > 90) {
                        value = 180 - value;
                        sign = -1;
                }
                return sinTable[90 - value] * sign;
        }

        public static int atan2Deg(int x, int y) {
                int negX = 0;
                int negY = 0;
                if (x < 0) {
                        x = 0 - x;
                        negX = 1;
                }

                if (y < 0) {
                        y = 0 - y;
                        negY = 1;
                }

                if (x == 0 && y == 0) {
                        return 0;
                }

                if (x == 0) {
                        if (negY == 1) {
                                return 270;
                        }
                        return 90;
                }

                if (y == 0) {
                        if (negX == 1) {
                                return 180;
                        }
                        return 0;
                }

                int ratio = (y << 16) / x;
                int index;
                for (index = 1; index < 90 && ratio >= tanTable[index]; index++) {
                }

                if (negX == 0) {
                        if (negY == 0) {
                                return index;
                        }
                        return 360 - index;
                }
                if (negY == 0) {
                        return 180 - index;
                }
                return 180 + index;
        }

        public static void recordStat(int stat) {
                switch (stat) {
                case 5:
                        stats[5] = (int) (System.currentTimeMillis() / 1000L);
                        return;
                case 6: {
                        // stats[5] becomes the seconds spent in the level
                        stats[5] = (int) (System.currentTimeMillis() / 1000L - stats[5]);
                        scores = new int[6];
                        int multiplier = 1;
                        for (int i = 0; i < selectedSlot; i++) {
                                multiplier *= 2;
                        }
                        scores[0] = stats[0] * statMultipliers[0] * multiplier;
                        scores[1] = stats[1] * statMultipliers[1] * multiplier;
                        scores[2] = stats[2] * statMultipliers[2] * multiplier;

                        int score = stats[3] * statMultipliers[3];
                        if (score < -10) {
                                score = -10;
                        }
                        scores[3] = score * multiplier;

                        score = stats[4] * statMultipliers[4];
                        if (score < -10) {
                                score = -10;
                        }
                        scores[4] = score * multiplier;

                        score = 20;
                        if (stats[5] < 180) {
                                score = 40;
                        }
                        scores[5] = score * multiplier;
                        return;
                }
                default:
                        stats[stat]++;
                        return;
                }
        }

        private static void drawStats(Graphics g) {
                Actor.setClip(g, 0, 0, 128, 127);
                g.setColor(-16777216);
                g.fillRect(0, 0, 128, 127);
                drawTextId(g, 43, 64, 8, 1, 0, 0);

                Actor.setClip(g, 0, 0, 128, 127);

                g.setColor(-12303292);
                g.drawRoundRect(4, 21, 117, 80, 6, 6);

                drawTextId(g, 31, 64, 25, 17, 0, 0);

                int levelScore = 0;
                for (int i = 0; i < 6; i++) {
                        int row = 16 + (i + 2) * 9;

                        drawTextId(g, 32 + i, 12, row, 20, 0, 0);

                        drawLabel(g, "" + stats[i], 92, row, 24, 0, 0);
                        String scoreText = "" + scores[i] * 100;
                        levelScore += scores[i] * 100;
                        drawLabel(g, scoreText, 119, row, 24, 0, 0);
                }

                Actor.setClip(g, 0, 0, 128, 127);

                g.drawLine(4, 88, 121, 88);

                drawTextId(g, 38, 12, 92, 20, 0, 0);
                drawLabel(g, "" + levelScore, 119, 92, 24, 0, 0);

                if ((frameCount / 2L & 1L) == 0L) {
                        drawWrapped(g, 39, 64, 106, 128, 1, 1000, 1000, 0, 0, 1, 1);
                }
        }

        private static void drawBottomBar(Graphics g) {
                Actor.setClip(g, 0, 112, 128, 15);

                g.drawImage(hudImage, 0, 112, 0);
        }

        public static void drawHud(int type, int amount) {
                if (!hudReady) {
                        hudReady = !hudReady;
                        drawHud(0, 0);
                        drawRays(0, 64, true, hudGraphics);
                        drawRays(15, 64, true, hudGraphics);
                        hudGraphics.setColor(4737096);
                        hudGraphics.fillRoundRect(25, 2, 43, 12, 3, 3);
                }
                Actor hudSprite = Actor.actorTypes[13];

                switch (type) {
                case 2:
                        hudGraphics.setColor(0);
                        hudGraphics.fillRect(71, 8, 55, 3);
                        hudSprite.drawFrame(hudGraphics, 48, 0, type, 0, false);
                        hudGraphics.setColor(81945);
                        hudGraphics.fillRect(81, 9, 45, 2);
                        hudGraphics.setColor(amount > Actor.playerActor.maxHp / 2 ? 13171127
                                        : amount > Actor.playerActor.maxHp / 4 ? 12222305 : 10359828);
                        hudGraphics.fillRect(81, 9, amount * 45 / Actor.playerActor.maxHp, 1);
                        break;
                case 9:
                        hudGraphics.setColor(-16777216);
                        hudGraphics.fillRect(102, 4, 21, 2);
                        hudSprite.drawFrame(hudGraphics, 48, 0, type, 0, false);
                        hudGraphics.setColor(16711680);
                        hudGraphics.fillRect(102, 4, amount * 21 / ALARM_FULL, 2);
                        break;
                case 11:
                        hudGraphics.setColor(0);
                        hudGraphics.fillRect(73, 11, 32, 4);
                        hudSprite.drawFrame(hudGraphics, 50, 1, type, 0, false);
                        hudGraphics.setColor(16777215);
                        if (amount > 0) {
                                hudGraphics.drawLine(74, 13, 74 + amount * 27 / 10, 13);
                        }
                        break;
                case 13:
                        hudGraphics.setColor(0);
                        hudGraphics.fillRect(71, 8, 55, 3);
                        hudSprite.drawFrame(hudGraphics, 48, 0, type, 0, false);
                        hudGraphics.setColor(227984);
                        hudGraphics.fillRect(81, 9, 45, 2);
                        hudGraphics.setColor(570579);
                        hudGraphics.fillRect(81, 9, amount * 45 / 12, 1);
                        break;
                case 21:
                        hudGraphics.setColor(0);
                        hudSprite.drawFrame(hudGraphics, 48, 0, type, 10, false);
                        if (amount < 10) {
                                // Over the full bar, covers the pips above the amount in black, 5
                                // pixels each out of 10.
                                hudGraphics.setClip(70 + amount * 5, 12, (10 - amount) * 5, 3);
                                hudGraphics.fillRect(70 + amount * 5, 12, (10 - amount) * 5, 3);
                        }
                        break;
                default:
                        hudSprite.drawFrame(hudGraphics, 48, 0, type, amount >= 0 ? amount : 0, false);
                        break;
                }
        }

        public static void updateHealthBar(int value, boolean overFlag) {
                healthWarn = overFlag;
                if (healthWarn && Actor.playerActor.hp > 0) {
                        int amount = value / 8;
                        if (value > 0 && amount == 0) {
                                amount = 1;
                        } else if (value < 0) {
                                amount = 0;
                        }
                        if (amount > 0) {
                                drawHud(13, amount);
                                return;
                        }
                        drawHud(2, Actor.playerActor.hp);
                        return;
                }
                drawHud(2, Actor.playerActor.hp);
        }

        private static void closeMessage() {
                if (pendingActor != 0) {
                        Actor actor = Actor.actors[pendingActor];
                        if (actor.type == 8 && actor.params[0] == 4) {
                                setMode((byte) 9, 0);
                                pendingActor = 0;
                        } else {
                                setMode((byte) 0, 0);
                        }
                }
        }

        private static int readInt(byte[] data, int offset) {
                return (data[offset] & 0xFF) << 24
                                | (data[offset + 1] & 0xFF) << 16
                                | (data[offset + 2] & 0xFF) << 8
                                | data[offset + 3] & 0xFF;
        }

        private static Image loadImage(byte[] img, int pos) {
                try {
                        buffer = null;
                        buildPng(img, pos);
                        Image image = Image.createImage(buffer, 0, buffer.length);
                        buffer = null;
                        lastImageWidth = image.getWidth();
                        return image;
                } catch (Exception e) {
                        return null;
                }
        }

        public static Image[] readImages(DataInputStream is, int byteLength, int frameList, boolean createSecondImage) {
                if (frameList == 0) {
                        return null;
                }

                int lastFrame = 0;
                for (int i = 7; i >= 0; i--) {
                        if ((frameList & (1 << i)) != 0) {
                                lastFrame = i + 1;
                                break;
                        }
                }

                Image[] images = new Image[lastFrame * 2];
                try {
                        byte[] data = new byte[byteLength];
                        is.read(data);

                        for (int i = 0; i < lastFrame; i++) {
                                if ((frameList & (1 << i)) != 0) {
                                        images[i * 2] = decodeFrame(data, 0, i);
                                        if (createSecondImage) {
                                                images[i * 2 + 1] = decodeMirroredFrame(data, 0, i);
                                        }
                                }
                        }
                        return images;
                } catch (Exception e) {
                        return null;
                }
        }

        private static Image decodeMirrored(byte[] img, int pos) throws Exception {
                buffer = null;
                buildMirroredPng(img, pos, -1);
                Image image = Image.createImage(buffer, 0, buffer.length);
                buffer = null;
                return image;
        }

        /**
         * Decodes an image using the palette with the given index.
         */
        public static Image decodeFrame(byte[] img, int pos, int idx) throws Exception {
                if (idx <= 0) {
                        return loadImage(img, pos);
                }
                readHeader(img, pos);
                int rowBytes = (imgWidth * imgBits + 7) / 8;
                int dataLength = (rowBytes + 1) * imgHeight;
                byte[] palette = new byte[imgPaletteLen];
                System.arraycopy(img, pos + 4, palette, 0, imgPaletteLen);
                System.arraycopy(img, pos + 4 + dataLength + 16 + imgPaletteLen * idx, img, pos + 4, imgPaletteLen);
                Image image = loadImage(img, pos);
                System.arraycopy(palette, 0, img, pos + 4, imgPaletteLen);
                return image;
        }

        /**
         * Decodes a horizontally mirrored image using the palette with the given index.
         */
        public static Image decodeMirroredFrame(byte[] img, int pos, int idx) throws Exception {
                if (idx <= 0) {
                        return decodeMirrored(img, pos);
                }
                readHeader(img, pos);
                int rowBytes = (imgWidth * imgBits + 7) / 8;
                int dataLength = (rowBytes + 1) * imgHeight;
                byte[] palette = new byte[imgPaletteLen];
                System.arraycopy(img, pos + 4, palette, 0, imgPaletteLen);
                System.arraycopy(img, pos + 4 + dataLength + 16 + imgPaletteLen * idx, img, pos + 4, imgPaletteLen);
                Image image = decodeMirrored(img, pos);
                System.arraycopy(palette, 0, img, pos + 4, imgPaletteLen);
                return image;
        }

        private static void writeBytes(int value, int count) {
                for (; count > 0; count--) {
                        buffer[writePos++] = (byte) (value >> (count - 1) * 8);
                }
        }

        private static void buildCrcTable() {
                if (crcTable != null) {
                        return;
                }
                crcTable = new int[256];
                for (int n = 0; n < 256; n++) {
                        int c = n;
                        for (int k = 0; k < 8; k++) {
                                if ((c & 1) != 0) {
                                        c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                                } else {
                                        c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
                                }
                        }
                        crcTable[n] = c;
                }
        }

        private static int crc(int crc, byte[] buf, int pos, int len) {
                int c = crc;
                buildCrcTable();
                for (int n = 0; n < len; n++) {
                        int shifted;
                        if (c >= 0) {
                                shifted = c >> 8;
                        } else {
                                shifted = (c ^ 0x80000000) >> 8 | 0x800000;
                        }
                        int index = (c ^ buf[pos + n]) & 0xFF;
                        c = crcTable[index] ^ shifted;
                }
                return ~c;
        }

        /** Writes a tRNS chunk making palette entry chunkLength - 1 transparent. */
        private static void writeTrnsChunk(int chunkLength) {
                writeBytes(chunkLength, 4);
                int crcStart = writePos;
                writeBytes(1951551059, 4); // tRNS
                for (int i = 0; i < chunkLength - 1; i++) {
                        writeBytes(255, 1);
                }
                writeBytes(0, 1);
                writeBytes(crc(-1, buffer, crcStart, chunkLength + 4), 4);
        }

        private static void readHeader(byte[] srcImage, int offset) {
                int header = readInt(srcImage, offset);
                imgFlag = header >> 30 & 1;
                imgBits = header >> 26 & 0xF;
                imgPaletteLen = ((header & 0xFF) + 1) * 3;
                imgHeight = header >> 8 & 0x1FF;
                imgWidth = header >> 17 & 0x1FF;
        }

        private static int computeLayout(int width, int height, int bits, int paletteSize, int transparencyFlag) {
                int bytesPerLine = (width * bits + 7) / 8;
                // A transparent image needs a tRNS chunk of 4 length + 4 type + 1 data + 4 CRC =
                // 13 bytes; writeHeader always asks writeTrnsChunk for exactly one entry.
                imgPad = transparencyFlag == 0 ? 0 : 13;
                imgDataLen = (bytesPerLine + 1) * height;
                imgTotalLen = 33 + (paletteSize + 12) + imgPad + (imgDataLen + 11 + 12) + 12;
                imgHeaderLen = 33 + paletteSize + 12 + imgPad + 4;
                return bytesPerLine;
        }

        private static void writeHeader(byte[] paletteData, int width, int height, int bits, int paletteSize,
                        int paletteOffset, int flag, int dataLength) {
                buffer = new byte[imgTotalLen];
                writePos = 0;
                writeBytes(-1991225785, 4); // PNG signature
                writeBytes(218765834, 4);
                writeBytes(13, 4);
                writeBytes(1229472850, 4); // IHDR
                writeBytes(width, 4);
                writeBytes(height, 4);
                writeBytes(bits, 1);
                writeBytes(50331648, 4);
                writeBytes(crc(-1, buffer, 12, 17), 4);
                writeBytes(paletteSize, 4);
                writeBytes(1347179589, 4); // PLTE
                System.arraycopy(paletteData, paletteOffset, buffer, writePos, paletteSize);
                writePos += paletteSize;
                writeBytes(crc(-1, buffer, 37, paletteSize + 4), 4);
                if (flag != 0) {
                        writeTrnsChunk(1);
                }
                writeBytes(11 + dataLength, 4);
                writeBytes(1229209940, 4); // IDAT
                writeBytes(7904257, 3); // zlib header and stored block start
                int storedLength = (dataLength << 8 | dataLength >> 8 & 0xFF) & 0xFFFF;
                writeBytes(storedLength, 2);
                writeBytes(~storedLength, 2);
        }

        private static void writeTrailer(int dataLength, byte[] data, int offset) {
                int adler = readInt(data, offset);
                writePos += dataLength;
                writeBytes(adler, 4);
                int idatCrc = readInt(data, offset + 4);
                writeBytes(idatCrc, 4);
                writeBytes(0, 4);
                writeBytes(1229278788, 4); // IEND
                writeBytes(0xAE426082, 4);
        }

        /** Builds a PNG of the image mirrored horizontally. */
        private static void buildMirroredPng(byte[] srcImage, int offset, int forcedHeight) {
                int pos = offset;
                readHeader(srcImage, pos);
                int imageWidth = imgWidth;
                if (forcedHeight < 0) {
                        forcedHeight = imgHeight;
                }
                int imageHeight = forcedHeight;
                computeLayout(imageWidth, imageHeight, imgBits, imgPaletteLen, imgFlag);
                pos += 4;
                writeHeader(srcImage, imageWidth, imageHeight, imgBits, imgPaletteLen, pos, imgFlag, imgDataLen);
                int dataStart = pos + imgPaletteLen;
                int bytesPerLine = (imageWidth * imgBits + 7) / 8;
                int bitShift;
                for (bitShift = 0; 1 << bitShift < imgBits; bitShift++) {
                }
                byte rightShift = (byte) (8 - imgBits);
                byte leftMask = (byte) (255 << rightShift);
                byte valueMask = (byte) ~(255 << imgBits);
                int idx = 0;
                for (int y = 0; y < imageHeight; y++) {
                        // copy the row filter byte
                        buffer[writePos + idx] = srcImage[dataStart + idx];
                        idx++;
                        for (int x = 0; x < imageWidth; x++) {
                                int srcBit = x << bitShift;
                                byte srcByte = srcImage[dataStart + (idx + (srcBit >> 3))];
                                int srcOffset = srcBit & 7;
                                byte pixel = (byte) ((srcByte & leftMask >> srcOffset) >> rightShift - srcOffset);
                                int dstBit = imageWidth - x - 1 << bitShift;
                                int dstIndex = idx + (dstBit >> 3);
                                byte dstByte = buffer[writePos + dstIndex];
                                int dstOffset = dstBit & 7;
                                buffer[writePos + dstIndex] = (byte) (dstByte & (255 << 8 - dstOffset | 255 >> dstOffset + imgBits)
                                                | (pixel & valueMask) << rightShift - dstOffset);
                        }
                        idx += bytesPerLine;
                }
                // The checksums sit 8 bytes past the data here, 8 further on than in buildPng.
                // They are the source's own Adler and CRC, which describe the unmirrored data.
                writeTrailer(imgDataLen, srcImage, dataStart + imgDataLen + 8);
        }

        private static void buildPng(byte[] srcImage, int offset) {
                int pos = offset;
                readHeader(srcImage, pos);
                int imageWidth = imgWidth;
                int imageHeight = imgHeight;
                computeLayout(imageWidth, imageHeight, imgBits, imgPaletteLen, imgFlag);
                pos += 4;
                writeHeader(srcImage, imageWidth, imageHeight, imgBits, imgPaletteLen, pos, imgFlag, imgDataLen);
                int dataStart = pos + imgPaletteLen;
                System.arraycopy(srcImage, dataStart, buffer, writePos, imgDataLen);
                writeTrailer(imgDataLen, srcImage, dataStart + imgDataLen);
        }

        private static void loadSave() {
                try {
                        RecordStore store = RecordStore.openRecordStore("SC4", true);
                        if (store.getNumRecords() == 0) {
                                store.closeRecordStore();
                                return;
                        }
                        store.getRecord(1, saveBuffer, 0);
                        store.closeRecordStore();
                } catch (Exception e) {
                }
        }

        private static void writeSave() {
                try {
                        RecordStore store = RecordStore.openRecordStore("SC4", true);

                        if (store.getNumRecords() == 0) {
                                store.addRecord(saveBuffer, 0, saveBuffer.length);
                        } else {
                                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
                        }

                        store.closeRecordStore();

                } catch (Exception e) {
                }
        }

        private static int saveScore(int level) {
                return saveBuffer[level * 2 + 6 + selectedSlot * 12] << 8 & 0xFF00
                                | saveBuffer[level * 2 + 6 + selectedSlot * 12 + 1] & 0xFF;
        }
}

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Shared steps of the play tests: boot to the menus, get into a mission, drive the player. */
final class Play {
    /**
     * AIM is the '0' key. MIDP number keys have the character codes of '0' to '9'.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, AIM = 48;

    private Play() {
    }

    /** Boots (with this save record in the device's store, or none) and says No to sound: main menu. */
    static GameHarness mainMenu(byte[] save) throws Exception {
        GameHarness game = new GameHarness();
        // The record has to be stored before the boot because screen 0 reads the save during its
        // loading ticks.
        if (save != null) {
            RecordStore store = RecordStore.openRecordStore("SC4", true);
            store.addRecord(save, 0, save.length);
            store.closeRecordStore();
        }
        game.stepUntilScreen(1, 100);
        // The sound prompt's left soft key means No, so every test starts with music off.
        game.step(5).softKey(true).step(1);
        game.stepUntilScreen(2, 5);
        // On the title screen any key opens the main menu. Key 53 is '5'.
        game.tap(53);
        game.stepUntilScreen(3, 5);
        return game.step(2);
    }

    /** Taps number keys one after another, as a cheat is typed. */
    static void type(GameHarness game, int... digits) {
        for (int d : digits) {
            // Digit d is the key code 48 + d, for example 7 gives 55.
            game.tap(48 + d);
        }
    }

    /** Moves the current menu's cursor up until it stands on the item with that text id. */
    static void cursorTo(GameHarness game, int item) {
        // UP wraps, so any item of a menu of up to ten entries is reached. An absent item throws
        // instead of looping forever.
        for (int i = 0; MainGameCanvas.currentMenu[MainGameCanvas.menuCursor] != item; i++) {
            if (i == 10) {
                throw new AssertionError("menu item " + item + " not reached");
            }
            game.tap(UP);
        }
    }

    /**
     * Boot, the unlock cheat (0 6 0 3 1 7) typed on the main menu, then 0 6 0 3 1 d for each
     * extra cheat digit d (8 invincible, 9 level pass), Continue, Easy, mission m (0-5) and the
     * loading screen: returns on the first frame of play (screen 4).
     */
    static GameHarness mission(int m, int... cheats) throws Exception {
        GameHarness game = mainMenu(null);
        type(game, 0, 6, 0, 3, 1, 7);
        for (int d : cheats) {
            type(game, 0, 6, 0, 3, 1, d);
        }
        // Continue is item 130. The missions are listed as items 141 to 146.
        cursorTo(game, 130);
        game.tap(FIRE).tap(FIRE);
        cursorTo(game, 141 + m);
        game.tap(FIRE);
        assertEquals(5, game.screenId());
        // Loading may take up to 130 frames.
        game.stepUntilScreen(4, 130);
        assertEquals(m, MainGameCanvas.levelIndex);
        return game;
    }

    /** The right soft key in play: the pause menu. */
    static void pause(GameHarness game) {
        // Five frames first so that the soft-key commands exist.
        game.step(5).softKey(false).step(1);
        assertEquals("pause menu", 7, game.screenId());
    }

    /** Selects a pause or main menu item; one that asks for confirmation is answered Yes or No. */
    static void choose(GameHarness game, int item, Boolean yes) {
        cursorTo(game, item);
        game.tap(FIRE);
        if (yes != null) {
            assertEquals("confirmation", 13, game.screenId());
            // The right soft key (false) answers Yes and the left answers No.
            game.step(4).softKey(!yes).step(2);
        }
    }

    /** The save record as written to the device. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SC4", true);
        // The game writes only record 1 of this store.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static Player2 hero() {
        return Actor.playerActor;
    }

    /** Puts the player standing (feet) at (x, y), facing left or right. */
    static void place(int x, int y, boolean left) {
        hero().facingLeft = left;
        hero().setState(0);
        hero().moveTo(x, y);
    }

    /** Steps n frames; returns the player's states, each change once ("11 12 13 50 30 0"). */
    static String states(GameHarness game, int n) {
        StringBuilder b = new StringBuilder();
        // last starts at the current state, so a state that never changes yields an empty string.
        for (int i = 0, last = hero().state; i < n; i++) {
            game.step(1);
            if (hero().state != last) {
                last = hero().state;
                b.append(b.length() == 0 ? "" : " ").append(last);
            }
        }
        return b.toString();
    }

    /** Holds a key for n frames, lets it go and runs after more frames: the states seen. */
    static String key(GameHarness game, int key, int n, int after) {
        game.press(key);
        String held = states(game, n);
        game.release(key);
        String rest = states(game, after);
        // trim drops the separating space when either part is empty.
        return (held + " " + rest).trim();
    }

    /** A short press (seen for two frames) and after more frames: the states seen. */
    static String tap(GameHarness game, int key, int after) {
        // One held frame followed by after + 1 more frames, so the key shows for two frames in
        // all.
        return key(game, key, 1, after + 1);
    }

    /** The tile code at column c, row r. */
    static int tile(int c, int r) {
        // Tiles are 8 px square, so column c starts at x c * 8.
        return MainGameCanvas.tileAt(c * 8, r * 8);
    }

    /** RGB of a pixel of an image (the HUD strip or the screen). */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so that only RGB is compared.
        return rgb[0] & 0xFFFFFF;
    }

    static Actor actor(int i) {
        return Actor.actors[i];
    }

    /**
     * Holds left or right until the player passes x or a message opens; '*' (no action) closes
     * the pickup popups on the way.
     */
    static void walk(GameHarness g, int x) {
        Player2 p = Actor.playerActor;
        int key = x > p.posX ? GameHarness.RIGHT : GameHarness.LEFT;
        g.press(key);
        // The walk stops at x, after 300 frames, or when any mode other than play (0) or a pickup
        // popup (13) opens.
        for (int t = 0; (key == GameHarness.RIGHT ? p.posX < x : p.posX > x) && t < 300; t++) {
            g.step(1);
            if (MainGameCanvas.gameMode == 13) {
                // '*' (42) closes the popup. The direction is then pressed again to keep walking.
                g.press(42).step(1).press(key);
            } else if (MainGameCanvas.gameMode != 0) {
                break;
            }
        }
        // Two frames after the release let the last movement settle.
        g.release(key).step(2);
    }
}

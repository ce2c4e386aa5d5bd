/*
 * Drives MainGameCanvas's key polling through GameHarness: presses and releases are queued, each
 * step runs the polls, and the isHeld, isJustPressed, isReleased, isDown and isDoubleTapped
 * queries are read afterwards. The tests pin down that only the newest event of a frame counts,
 * that one key is held at a time, that a release lands one poll late, and how long the double-tap
 * window lasts.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Key polling (MainGameCanvas.pollKeys): one poll per frame, as the game's screens see the keys. */
@RunWith(GameHarness.Fresh.class)
public class InputTest {
    /**
     * These are single-bit values taken by the query methods; presses go through GameHarness's own
     * key constants instead.
     */
    private static final int LEFT = 4096, RIGHT = 8192, FIRE = 65536, DOWN = 32768;

    @Test
    public void newestKeyOnlyAndOneKeyHeldAtATime() {
        GameHarness game = new GameHarness();
        game.press(GameHarness.LEFT).press(GameHarness.RIGHT).step(1);
        assertTrue(MainGameCanvas.isJustPressed(RIGHT));
        assertFalse("older event of the frame ignored", MainGameCanvas.isHeld(LEFT));

        game.press(GameHarness.FIRE).step(1);
        assertTrue(MainGameCanvas.isHeld(FIRE));
        assertFalse("a new key replaces the held one", MainGameCanvas.isHeld(RIGHT));
        // When FIRE replaces RIGHT, that counts as RIGHT's release in the same poll.
        assertTrue(MainGameCanvas.isReleased(RIGHT));

        // A release of a key that is not held leaves the held key alone, even after the extra
        // poll.
        game.release(GameHarness.RIGHT).step(2);
        assertTrue("releasing another key keeps FIRE", MainGameCanvas.isHeld(FIRE));
    }

    @Test
    public void releaseTakesEffectOneFrameLate() {
        GameHarness game = new GameHarness();
        game.press(GameHarness.DOWN).step(1);
        assertTrue(MainGameCanvas.isJustPressed(DOWN));
        game.release(GameHarness.DOWN).step(1);
        assertTrue(MainGameCanvas.isHeld(DOWN));
        assertFalse(MainGameCanvas.isJustPressed(DOWN));
        // In the poll right after the release, DOWN still looks held, but as neither a new press
        // nor a release.
        assertFalse(MainGameCanvas.isReleased(DOWN));
        game.step(1);
        assertFalse(MainGameCanvas.isHeld(DOWN));
        assertTrue(MainGameCanvas.isReleased(DOWN));
        game.step(1);
        assertFalse(MainGameCanvas.isReleased(DOWN));
    }

    @Test
    public void keyPressedAndReleasedWithinOneFrameShowsOnce() {
        GameHarness game = new GameHarness();
        game.press(GameHarness.FIRE).release(GameHarness.FIRE).step(1);
        assertTrue(MainGameCanvas.isJustPressed(FIRE));
        assertTrue(MainGameCanvas.isDown(FIRE));
        game.step(1);
        assertFalse(MainGameCanvas.isHeld(FIRE));
        assertTrue(MainGameCanvas.isReleased(FIRE));
    }

    @Test
    public void doubleTapOnlyWithinFivePolls() {
        GameHarness game = new GameHarness();
        game.tap(GameHarness.DOWN).step(1).press(GameHarness.DOWN).step(1); // second press at poll 5
        assertTrue(MainGameCanvas.isDoubleTapped(DOWN));
        game.step(1);
        assertFalse("lasts one poll", MainGameCanvas.isDoubleTapped(DOWN));

        game.release(GameHarness.DOWN).step(10);
        // The one extra step moves the second press to poll 6, one past the window, so it counts
        // only as a new press.
        game.tap(GameHarness.DOWN).step(2).press(GameHarness.DOWN).step(1); // poll 6: too late
        assertTrue(MainGameCanvas.isJustPressed(DOWN));
        assertFalse(MainGameCanvas.isDoubleTapped(DOWN));
    }

    @Test
    public void keyPressedAgainWhileItsReleaseIsCarriedIsSeen() {
        GameHarness game = new GameHarness();
        game.press(GameHarness.DOWN).step(1).release(GameHarness.DOWN).step(1);
        game.press(GameHarness.DOWN).step(1);
        assertTrue(MainGameCanvas.isHeld(DOWN));
        assertTrue(MainGameCanvas.isJustPressed(DOWN));
        game.release(GameHarness.DOWN).press(GameHarness.DOWN).step(2);
        assertTrue("a release followed by a press in one frame stays held", MainGameCanvas.isHeld(DOWN));
    }
}

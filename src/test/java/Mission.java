/** Walking as a user does in the actor tests (the rest of the way in is Play's). */
final class Mission {
    private Mission() {
    }

    /**
     * Holds left or right until the player passes x or a message opens; '*' (no action) closes
     * the pickup popups on the way.
     */
    static void walk(GameHarness g, int x) {
        Player2 p = Actor.playerActor;
        int key = x > p.posX ? GameHarness.RIGHT : GameHarness.LEFT;
        g.press(key);
        for (int t = 0; (key == GameHarness.RIGHT ? p.posX < x : p.posX > x) && t < 300; t++) {
            g.step(1);
            if (MainGameCanvas.gameMode == 13) {
                g.press(42).step(1).press(key);
            } else if (MainGameCanvas.gameMode != 0) {
                break;
            }
        }
        g.release(key).step(2);
    }
}

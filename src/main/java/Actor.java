/*
 * Loads a level's actors and their sprite banks from a data stream, then runs, draws and saves
 * them tick by tick. The banks in actorTypes are filled by loadActor (images and 14-byte frame
 * records) and loadAnimations (frame/tick sequences and per-animation motion). loadActorTypes then
 * builds actors that point at a bank, and its forced changeState sets the opening frame, box and
 * velocity from that bank, so the banks should be loaded first. refreshActors gathers the live
 * actors into active, which drawing, shot tracing and ramming iterate and which remove shrinks.
 * Each tick, beginTick and update run the per-type behaviour, updatePhysics integrates 8.8
 * velocities and animate steps the frame, whose record supplies the box and muzzle; saveState and
 * restoreState copy an actor to and from its slot in actorStates.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything in a level that moves or can be touched, and the sprite banks they are drawn from.
 * A bank (actorTypes[i]) holds the images, the frames and the animations of one kind of actor.
 */
public class Actor {

        /**
         * Set by loadActorTypes to the last type-38 actor read. drawActors paints it without a
         * null check, so a level needs one before drawing.
         */
        public static Player2 playerActor;

        /**
         * Indexed by each actor's index, which is also its saveState slot and the actor number in
         * the first cell of a scene script row.
         */
        public static Actor[] actors;

        public static int actorCount;

        public static int spawnCount;

        /**
         * The actors refreshActors found alive, in index order. remove takes actors out of it
         * between refreshes.
         */
        public static Vector active;

        /**
         * Must already hold an Actor object at every bank number the stream names, because the
         * loaders write into these objects rather than creating them.
         */
        public static Actor[] actorTypes;

        public static boolean loadingActors;

        /**
         * Holds 15 ints per actor index; saveState writes the first nine of each slot and
         * restoreState reads them back.
         */
        public static int[] actorStates;

        public static boolean busy;

        public static boolean stageReset;

        public static Image[] spriteSheets = new Image[8];

        /**
         * loadAnimations records each loaded bank whose number is below 12 here as well.
         */
        public static Actor[] animSets = new Actor[12];

        public static Actor[] stageSets = new Actor[4];

        public static Object layerA;

        public static Object layerB;

        public static Object layerC;

        public static Object layerD;

        public static int cacheX = -1;

        public static int cacheY = -1;

        public static int layoutTimer;

        /**
         * Taken from params[1] of the type-20 actor when the actors are read, together with that
         * actor's starting health.
         */
        public static int escortHealthMax = 100;

        public static boolean lockInput;

        public static Actor pendingTarget;

        public static int lastVariant;

        /**
         * The last point sampled by scanTiles (in pixels) or by traceShot (in 8.8 fixed point), so
         * its unit depends on which one ran last.
         */
        public static int hitX;

        public static int hitY;

        /**
         * traceShot's result: the index of the actor hit, or -1 when the trace ends without
         * hitting one.
         */
        public static int hitIndex;

        // Each frame is 14 bytes: source x, y, w, h, draw offset x, y, box[4] and muzzle[4].
        private static final int FRAME_SIZE = 14;

        // Gravity per tick and the fastest fall, in 8.8.
        private static final int GRAVITY = 256;

        /**
         * With GRAVITY at 256 (one pixel per tick per tick), the fall speed stops growing at 4096,
         * which is 16 pixels per tick.
         */
        private static final int MAX_FALL = 4096;

        /**
         * images[0] is drawn normally; images[1], when present, is used for mirrored drawing and
         * is read with its x coordinates reversed.
         */
        public Image[] images;

        /**
         * FRAME_SIZE bytes per frame; frame n starts at n * 14.
         */
        public byte[] metrics;

        // Per animation: pairs of frame index and ticks.
        public byte[][] sequences;

        // Per animation: flags (1 loops, 2 gravity, 4 collides), velX and velY.
        public short[] motion;

        /**
         * The bank this actor draws from. When it is null the actor is never painted, animate does
         * nothing, and changeState only marks the animation done.
         */
        public Actor animation;

        public int index;

        /**
         * Row of the active scene's script that moves this actor; -1 means no script, so update
         * runs the per-type behaviour instead.
         */
        public int scriptId = -1;

        /**
         * Offset into the script row; groups of four cells start at 5.
         */
        public int scriptStep;

        public int type;

        public int flags;

        /**
         * 0 means untouched. Panels and zones set 3 once spent. Type 20 follows the player while
         * it is 1, and a current zone uses 1 for "player inside".
         */
        public int status;

        public int health = 100;

        /**
         * Read from the stream per actor. Guards use [0] as sight range and [1] as patrol
         * distance; zones use [0] as kind and [1] as argument; panels use [0..3] as the door's
         * tile rectangle.
         */
        public int[] params = new int[0];

        /**
         * The animation number in the bank. A negative value freezes the current frame and box and
         * stops physics in update.
         */
        public int state;

        public int nextState = -1;

        public int prevState;

        /**
         * Position within the current sequence, whereas frameIndex is the record number in the
         * bank's metrics that frame shows.
         */
        public int frame;

        public int frameIndex;

        public int frameTicks;

        /**
         * When true, animate runs the sequence from its last frame back to the first.
         */
        public boolean reversed;

        public boolean animDone;

        public int variant;

        /**
         * Pixel position that box, muzzle and draw offsets are measured from; the default box runs
         * from 24 above it down to it.
         */
        public int posX;

        public int posY;

        /**
         * 8.8 copy of posX. moveTo keeps both in step, while the physics code changes the fixed
         * value first and derives the pixel value from it.
         */
        public int fixedX;

        public int fixedY;

        /**
         * 8.8 pixels per tick; set from the animation's motion on a state change and then changed
         * by gravity and accX.
         */
        public int velX;

        public int velY;

        public int accX;

        public int accY;

        /**
         * Mirrors every x offset through mirror(), left() and right().
         */
        public boolean facingLeft;

        public boolean useGravity = true;

        /**
         * Left, top, right and bottom edges relative to the position when facing right. left() and
         * right() negate and swap the x edges when facing left, and updateBounds reloads the box
         * for each frame.
         */
        public byte[] box = { -8, -24, 8, 0 };

        /**
         * Holds the box while loadBox has swapped in another frame's box, until restoreBox puts it
         * back.
         */
        public byte[] savedBox = new byte[4];

        /**
         * Copied from bytes 10 to 13 of the frame record; the guard's shot starts at x offset [2]
         * and y offset [1].
         */
        public byte[] muzzle = new byte[4];

        /**
         * Refreshed at the end of every updatePhysics with the tile one pixel past the front edge
         * at the top of the box.
         */
        public byte[] probe = new byte[1];

        /**
         * Cooldown in ticks: between a guard's shots, and while a chasing actor backs off.
         */
        public int timer;

        public int accelTicks;

        public int bounceTicks;

        /**
         * A guard sees the player only when both share this value.
         */
        public int layer;

        public boolean locked;

        public boolean dying;

        public boolean detectable = true;

        public boolean outOfWater = true;

        public Actor water;

        public int shotCount;

        public int shotX;

        public int shotY;

        public int jumpOffset;

        /**
         * Set to the starting position when loaded; a guard's patrol distance is measured from
         * lastX.
         */
        public int lastX;

        public int lastY;

        public boolean dirty;

        public boolean alive = true;

        public boolean visible;

        public boolean drawn;

        /**
         * Reads one bank record: a bank byte (255 ends the list and returns false), a size, then
         * the images and the frame records. Banks whose bit is clear in bits are skipped as a
         * whole by size; for loaded banks, size is not used, so the stream advances by what the
         * reads take. For example bank 3 loads only when bit 3 of bits is set.
         */
        public static boolean loadActor(DataInputStream in, long bits) throws Exception {
                int bank = in.readUnsignedByte();
                if (bank == 255) {
                        return false;
                }
                int size = in.readUnsignedShort();
                if ((bits >> bank & 1) == 0) {
                        in.skipBytes(size);
                        return true;
                }
                Actor bankActor = actorTypes[bank];
                bankActor.images = MainGameCanvas.readImages(in, in.readUnsignedShort(), 1, true);
                // One count byte gives the number of frames, each of 14 bytes, so 10 frames read
                // 140 bytes.
                bankActor.metrics = MainGameCanvas.readBytes(in, in.readUnsignedByte() * FRAME_SIZE);
                return true;
        }

        /**
         * Reads a count of animation sets; each set gives its bank and size, and banks not
         * selected in bits are skipped by size. A loaded set gives, per animation, a flag byte,
         * signed 8.8 x and y velocities, and a sequence of frame/tick byte pairs.
         */
        public static void loadAnimations(DataInputStream in, long bits) throws Exception {
                int sets = in.readUnsignedByte();
                for (int i = 0; i < sets; i++) {
                        int bank = in.readUnsignedByte();
                        int size = in.readUnsignedShort();
                        if ((bits >> bank & 1) == 0) {
                                in.skipBytes(size);
                                continue;
                        }
                        Actor bankActor = actorTypes[bank];
                        int count = in.readUnsignedByte();
                        bankActor.sequences = new byte[count][];
                        // Three shorts per animation: flags, velX, velY; animate and updatePhysics
                        // read the flags at state * 3.
                        bankActor.motion = new short[count * 3];
                        for (int j = 0; j < count; j++) {
                                bankActor.motion[j * 3] = (short) in.readUnsignedByte();
                                bankActor.motion[j * 3 + 1] = in.readShort();
                                bankActor.motion[j * 3 + 2] = in.readShort();
                                // The length byte counts pairs, so 4 frames read 8 bytes.
                                bankActor.sequences[j] = MainGameCanvas.readBytes(in, in.readUnsignedByte() * 2);
                        }
                        if (bank < animSets.length) {
                                animSets[bank] = bankActor;
                        }
                }
        }

        /**
         * Reads one record per actor: type, bank, x, y, facing, layer, flags, state and a counted
         * list of signed params. Type 38 becomes the Player2 instance, and a bank number past the
         * table leaves the actor without an animation.
         */
        public static void loadActorTypes(DataInputStream in) throws Exception {
                actorCount = in.readUnsignedByte();
                actors = new Actor[actorCount];
                for (int i = 0; i < actorCount; i++) {
                        int type = in.readUnsignedByte();
                        Actor actor = type == 38 ? new Player2() : new Actor();
                        int set = in.readUnsignedByte();
                        actor.index = i;
                        actor.type = type;
                        actor.animation = set < actorTypes.length ? actorTypes[set] : null;
                        // Placed before lastX and lastY are copied, so these hold the spawn point.
                        actor.moveTo(in.readShort(), in.readShort());
                        actor.lastX = actor.posX;
                        actor.lastY = actor.posY;
                        actor.facingLeft = in.readUnsignedByte() != 0;
                        actor.layer = in.readUnsignedByte();
                        actor.flags = in.readUnsignedShort();
                        int state = in.readUnsignedByte();
                        actor.params = new int[in.readUnsignedByte()];
                        for (int j = 0; j < actor.params.length; j++) {
                                actor.params[j] = in.readShort();
                        }
                        // The player's start speed and acceleration delay come from params[4] and
                        // params[5], and only when at least six params are present.
                        if (type == 38) {
                                playerActor = (Player2) actor;
                                if (actor.params.length > 5) {
                                        playerActor.startSpeed = actor.params[4];
                                        playerActor.accelDelay = actor.params[5];
                                }
                        } else if (type == 20 && actor.params.length > 1) {
                                actor.health = actor.params[1];
                                escortHealthMax = actor.params[1];
                        }
                        // Forced because a new actor's state is already 0, and a state-0 record
                        // would otherwise leave the frame, box and velocity unset.
                        actor.changeState(state, true);
                        actors[i] = actor;
                }
        }

        /**
         * Rebuilds active from scratch in index order. The tracked actor becomes the last actor in
         * index order, other than the player, with flag 0x20, whether or not it is alive; when
         * none has it, the earlier value stays.
         */
        public static void refreshActors() {
                active.removeAllElements();
                for (int i = 0; i < actorCount; i++) {
                        Actor actor = actors[i];
                        if (actor.alive) {
                                active.addElement(actor);
                        }
                        if ((actor.flags & 0x20) != 0 && actor != playerActor) {
                                MainGameCanvas.trackedActor = actor;
                        }
                }
        }

        public static void setClip(Graphics g, int x, int y, int w, int h) {
                g.setClip(x, y, w, h);
        }

        /**
         * Draws the region by narrowing the clip to the destination rectangle and drawing the
         * whole image shifted so that the source corner lands on the destination. For example,
         * source (16, 8) drawn at (40, 30) puts the image at (24, 22). The caller's clip is then
         * restored.
         */
        public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int dstX, int dstY) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.clipRect(dstX, dstY, w, h);
                g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
        }

        /**
         * Actors off the view are skipped, but the player is painted whether or not it is on the
         * view.
         */
        public static void drawActors(Graphics g, int camX, int camY) {
                // The player is drawn last so that it stays in front of everything else.
                for (int i = 0; i < active.size(); i++) {
                        Actor actor = (Actor) active.elementAt(i);
                        if (actor != playerActor && actor.isOnScreen(camX, camY)) {
                                actor.paint(g, camX, camY);
                        }
                }
                playerActor.paint(g, camX, camY);
        }

        /**
         * The shot starts at the shooter's front edge, halfway up its box. With no target a
         * 64-pixel line is drawn straight ahead; otherwise the line ends at the target's box
         * centre and the target takes 50 damage as action 5, which takeDamage ignores for types it
         * does not handle.
         */
        public static void fireAt(Actor from, Actor target) {
                int x = from.posX + from.mirror(from.box[2]);
                int y = from.posY + (from.box[1] + from.box[3]) / 2;
                if (target == null) {
                        MainGameCanvas.queueDraw(2, 0xffff00, x, y, x + from.mirror(64), y);
                        return;
                }
                MainGameCanvas.queueDraw(2, 0xffff00, x, y, target.posX, target.posY + (target.box[1] + target.box[3]) / 2);
                target.takeDamage(from, 5, 50);
        }

        /**
         * Draws record frameIdx of this bank at (x, y). Bytes 0 to 3 are the unsigned source x, y,
         * width and height, and bytes 4 and 5 are the signed draw offsets. Nothing is drawn when
         * the bank has no images or frames, or when the record lies past the metrics.
         */
        public void drawSprite(Graphics g, int x, int y, boolean unused, int frameIdx, int mirror, boolean aroundOrigin) {
                if (images == null || metrics == null || frameIdx * FRAME_SIZE >= metrics.length) {
                        return;
                }
                int at = frameIdx * FRAME_SIZE;
                // A sprite may be drawn anywhere on the game's screen, whatever clip was left
                // before it.
                setClip(g, 0, 0, 128, 127);
                int srcX = metrics[at] & 0xFF;
                int w = metrics[at + 2] & 0xFF;
                int h = metrics[at + 3] & 0xFF;
                int drawX = x + metrics[at + 4];
                Image image = images[0];
                if (mirror != 0 && images[1] != null) {
                        image = images[1];
                        // The mirrored image is reversed left to right, so the source x is
                        // measured from the other side: x 10, width 16 in a 64-wide image becomes
                        // 38.
                        srcX = image.getWidth() - srcX - w;
                        // An actor turns around its origin; an interface frame flips in place.
                        if (aroundOrigin) {
                                // Reflects the frame about x: offset -8 and width 16 at x 50 spans
                                // 42 to 57 unmirrored and 43 to 58 mirrored, the same pixels
                                // turned around the origin.
                                drawX = x - metrics[at + 4] - w + 1;
                        }
                }
                drawImageRegion(g, image, srcX, metrics[at + 1] & 0xFF, w, h, drawX, y + metrics[at + 5]);
        }

        /**
         * Used for frames drawn by sequence position instead of record number; mirroring here
         * flips the frame in place.
         */
        public void drawFrame(Graphics g, int x, int y, int anim, int frameNumber, boolean mirror) {
                drawSprite(g, x, y, false, getFrameIndex(anim, frameNumber), mirror ? 1 : 0, false);
        }

        /**
         * Clamps the position into the sequence, so -1 gives the first frame and any position past
         * the end gives the last. Returns record 0 for a missing or empty animation.
         */
        public int getFrameIndex(int anim, int frameNumber) {
                int total = frameTotal(anim);
                if (total == 0) {
                        return 0;
                }
                frameNumber = frameNumber < 0 ? 0 : frameNumber >= total ? total - 1 : frameNumber;
                return sequences[anim][frameNumber * 2] & 0xFF;
        }

        /**
         * Zero for a bank with no sequences or an animation number out of range, which
         * getFrameIndex and animate treat as "nothing to show".
         */
        public int frameTotal(int anim) {
                if (sequences == null || anim < 0 || anim >= sequences.length) {
                        return 0;
                }
                return sequences[anim].length / 2;
        }

        /**
         * The view is 128 by 112 pixels from (camX, camY); the box only needs to overlap it.
         */
        public boolean isOnScreen(int camX, int camY) {
                return right() >= camX && left() < camX + 128 && posY + box[3] >= camY && posY + box[1] < camY + 112;
        }

        /**
         * Reads params[0] for type 8, so every zone needs at least one param.
         */
        public void paint(Graphics g, int camX, int camY) {
                // Zones are invisible, except the exit.
                if (animation != null && (type != 8 || params[0] == 4)) {
                        animation.drawSprite(g, posX - camX, posY - camY, false, frameIndex, facingLeft ? 1 : 0, true);
                }
        }

        /**
         * Does nothing when the actor is already in newState.
         */
        public void setState(int newState) {
                changeState(newState, false);
        }

        /**
         * Starts animation newState at its first frame and loads that frame's box and muzzle. The
         * velocity is taken from the motion table, with x mirrored to the facing; when the table
         * has no entry the old velocity stays. Acceleration is cleared each time.
         */
        public void changeState(int newState, boolean force) {
                nextState = -1;
                if (newState == state && !force) {
                        return;
                }
                prevState = state;
                state = newState;
                reversed = false;
                // A negative state holds the current frame and box.
                if (newState < 0 || animation == null) {
                        animDone = true;
                        return;
                }
                frame = 0;
                frameTicks = 0;
                animDone = false;
                frameIndex = animation.getFrameIndex(newState, 0);
                updateBounds();
                if (animation.motion != null && newState * 3 < animation.motion.length) {
                        velX = mirror(animation.motion[newState * 3 + 1]);
                        velY = animation.motion[newState * 3 + 2];
                }
                accX = 0;
                accY = 0;
        }

        /**
         * With reverse set, the animation starts at its last frame and animate runs it backwards.
         */
        public void forceState(int newState, boolean reverse, boolean force) {
                changeState(newState, force);
                if (reverse && animation != null) {
                        reversed = true;
                        frame = animation.frameTotal(newState) - 1;
                        frameIndex = animation.getFrameIndex(newState, frame);
                        updateBounds();
                }
        }

        /**
         * Advances the frame once its tick count is reached. For a pair (5, 3), record 5 is shown
         * for three calls. At the end, a looping animation (flag bit 1) wraps around, and any
         * other stops on its last frame with animDone set. Reads the motion flags without a null
         * check, so a bank with sequences needs its motion table too, which loadAnimations fills
         * together.
         */
        public void animate() {
                if (state < 0 || animation == null) {
                        return;
                }
                int total = animation.frameTotal(state);
                if (total == 0) {
                        animDone = true;
                        return;
                }
                // Clamps because frame may belong to a longer sequence when state was changed
                // directly.
                frame = frame < 0 ? 0 : frame >= total ? total - 1 : frame;
                boolean loops = (animation.motion[state * 3] & 1) != 0;
                if (++frameTicks >= animation.sequences[state][frame * 2 + 1]) {
                        frameTicks = 0;
                        if (reversed ? frame > 0 : frame < total - 1) {
                                frame += reversed ? -1 : 1;
                        } else if (loops) {
                                frame = reversed ? total - 1 : 0;
                        } else {
                                animDone = true;
                        }
                }
                frameIndex = animation.getFrameIndex(state, frame);
                updateBounds();
        }

        /**
         * Copies the box and muzzle from bytes 6 to 13 of the current frame record; when the
         * record is missing, the previous values stay.
         */
        public void updateBounds() {
                if (animation == null || animation.metrics == null || frameIndex * FRAME_SIZE >= animation.metrics.length) {
                        return;
                }
                System.arraycopy(animation.metrics, frameIndex * FRAME_SIZE + 6, box, 0, 4);
                System.arraycopy(animation.metrics, frameIndex * FRAME_SIZE + 10, muzzle, 0, 4);
        }

        /**
         * Swaps in the box of another frame without changing the shown frame; restoreBox undoes
         * it. A second loadBox before restoreBox overwrites the saved box.
         */
        public void loadBox(int anim, int frameNumber) {
                System.arraycopy(box, 0, savedBox, 0, 4);
                int at = animation.getFrameIndex(anim, frameNumber) * FRAME_SIZE + 6;
                System.arraycopy(animation.metrics, at, box, 0, 4);
        }

        public void restoreBox() {
                System.arraycopy(savedBox, 0, box, 0, 4);
        }

        public int mirror(int value) {
                return facingLeft ? -value : value;
        }

        public void turnAround() {
                facingLeft = !facingLeft;
        }

        /**
         * Drops any fraction: both 8.8 values are rebuilt from whole pixels.
         */
        public void moveTo(int x, int y) {
                posX = x;
                posY = y;
                fixedX = x << 8;
                fixedY = y << 8;
        }

        /**
         * Facing right at posX 20 with box[2] 8, the front edge goes from 28 to 31 and posX to 23.
         * Facing left it gives (12 & ~7) + 8 = 16, putting the front edge at 8, the first pixel of
         * its tile.
         */
        public void step() {
                // Puts the front edge on the last pixel of the tile it is in.
                if (facingLeft) {
                        posX = (posX - box[2] & ~7) + box[2];
                } else {
                        posX = (posX + box[2] | 7) - box[2];
                }
                fixedX = posX << 8;
        }

        /**
         * Lifts the actor out of a floor by up to 16 pixels, then lets it drop up to 48 pixels
         * onto one. When no floor is found it goes back to the height held in fixedY. Vertical
         * speed is cleared and the fixed values are synced.
         */
        public void settle() {
                for (int i = 0; i < 16 && isFloor(posX, posY); i++) {
                        posY--;
                }
                // Far enough for the feet 40 px below the hands on a rope.
                for (int i = 0; i < 48 && !isFloor(posX, posY + 1); i++) {
                        posY++;
                }
                if (!isFloor(posX, posY + 1)) {
                        posY = fixedY >> 8;
                }
                velY = 0;
                moveTo(posX, posY);
        }

        /**
         * Pushes the left edge to the start of the next tile: left 13 moves 3 pixels to 16. An
         * aligned edge such as 16 moves a full 8.
         */
        public void slideLeft() {
                posX += 8 - (left() & 7);
                velX = 0;
                fixedX = posX << 8;
        }

        /**
         * Pulls the right edge onto the last pixel of the tile before: right 21 moves 6 pixels to
         * 15. Right 23 moves a full 8.
         */
        public void slideRight() {
                posX -= (right() & 7) + 1;
                velX = 0;
                fixedX = posX << 8;
        }

        /**
         * dx counts forward from the facing, so a positive value looks ahead in either direction.
         */
        public byte tileAtOffset(int dx, int dy) {
                return MainGameCanvas.tileAt(posX + mirror(dx), posY + dy);
        }

        /**
         * Walks the pixel line from (x0, y0) to (x1, y1) in 8-pixel steps, with the last sample
         * clamped to the end. It returns the first tile that equals tile or has bits above 0x7f
         * set, and leaves the point in hitX and hitY; otherwise it returns 0. For example, (0, 0)
         * to (20, 0) samples x 0, 8, 16 and 20.
         */
        public int scanTiles(int x0, int y0, int x1, int y1, int tile) {
                int length = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
                for (int d = 0;; d += 8) {
                        if (d > length) {
                                d = length;
                        }
                        int x = length == 0 ? x0 : x0 + (x1 - x0) * d / length;
                        int y = length == 0 ? y0 : y0 + (y1 - y0) * d / length;
                        int found = MainGameCanvas.tileAt(x, y);
                        if (found == tile || (found & ~0x7f) != 0) {
                                hitX = x;
                                hitY = y;
                                return found;
                        }
                        if (d == length) {
                                return 0;
                        }
                }
        }

        /**
         * Traces an 8.8 line in 2-pixel steps, looking for the first live actor of type 37, 19 or
         * 33 whose box holds the point. It stops at a tile with bits above 0x7f set. The long
         * product keeps 8.8 distances times the step from overflowing int; the length is in pixels
         * and at least 1. For example, a 10-pixel trace samples 0, 2, 4, 6, 8 and 10.
         */
        public void traceShot(int x0, int y0, int x1, int y1) {
                int length = Math.max(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 8, 1);
                for (int d = 0; d <= length; d += 2) {
                        hitX = x0 + (int) ((long) (x1 - x0) * d / length);
                        hitY = y0 + (int) ((long) (y1 - y0) * d / length);
                        int x = hitX >> 8;
                        int y = hitY >> 8;
                        for (int i = 0; i < active.size(); i++) {
                                Actor other = (Actor) active.elementAt(i);
                                if (other != this && other.isAlive() && (other.type == 37 || other.type == 19 || other.type == 33)
                                                && x >= other.left() && x <= other.right() && y >= other.posY + other.box[1]
                                                && y <= other.posY + other.box[3]) {
                                        hitIndex = other.index;
                                        return;
                                }
                        }
                        if ((MainGameCanvas.tileAt(x, y) & ~0x7f) != 0) {
                                break;
                        }
                }
                hitIndex = -1;
        }

        /**
         * The motion flags are used only when the animation has frames: bit 2 enables gravity and
         * bit 4 moves pixel by pixel against tiles, while without bit 4 the actor moves freely
         * through them.
         */
        public void updatePhysics() {
                int motionFlags = animation == null || animation.frameTotal(state) == 0 ? 0 : animation.motion[state * 3];
                if (useGravity && (motionFlags & 2) != 0 && velY < MAX_FALL) {
                        velY = Math.min(velY + GRAVITY, MAX_FALL);
                }
                // An acceleration against the motion only brakes it down to a stop.
                int braked = velX + accX;
                // Braking example: velX 300 with accX -512 would give -212, which reverses the
                // motion, so velX becomes 0; with accX -100 it becomes 200.
                velX = accX != 0 && (velX ^ accX) < 0 && (braked ^ velX) < 0 ? 0 : braked;
                velY += accY;
                if ((motionFlags & 4) == 0) {
                        fixedX += velX;
                        fixedY += velY;
                        posX = fixedX >> 8;
                        posY = fixedY >> 8;
                } else {
                        moveX(fixedX + velX);
                        moveY(fixedY + velY);
                }
                probe[0] = tileAtOffset(box[2] + 1, box[1]);
        }

        /**
         * Moves one pixel at a time toward the target. Before each step it samples the column just
         * past the leading edge every 8 pixels from the top of the box, with the last sample
         * clamped to the bottom; a 24-tall box samples 4 points. A blocked step zeroes velX and
         * drops the fraction, while reaching the target keeps it.
         */
        private void moveX(int target) {
                int dir = target >> 8 > posX ? 1 : -1;
                while (target >> 8 != posX) {
                        int edge = dir > 0 ? right() + 1 : left() - 1;
                        for (int y = posY + box[1]; y < posY + box[3] + 8; y += 8) {
                                if ((MainGameCanvas.tileAt(edge, Math.min(y, posY + box[3])) & ~0x7f) != 0) {
                                        velX = 0;
                                        fixedX = posX << 8;
                                        return;
                                }
                        }
                        posX += dir;
                }
                fixedX = target;
        }

        /**
         * Downward steps stop on isFloor, so ladder tops carry the actor; upward steps stop only
         * on tiles with bits above 0x7f set, so the actor can rise through a ladder top.
         */
        private void moveY(int target) {
                int dir = target >> 8 > posY ? 1 : -1;
                while (target >> 8 != posY) {
                        int edge = dir > 0 ? posY + box[3] + 1 : posY + box[1] - 1;
                        for (int x = left(); x < right() + 8; x += 8) {
                                int cx = Math.min(x, right());
                                if (dir > 0 ? isFloor(cx, edge) : (MainGameCanvas.tileAt(cx, edge) & ~0x7f) != 0) {
                                        velY = 0;
                                        fixedY = posY << 8;
                                        return;
                                }
                        }
                        posY += dir;
                }
                fixedY = target;
        }

        /**
         * Tile 2 counts only on its top row of pixels (y a multiple of 8) and only when the tile
         * above it is 0.
         */
        private static boolean isFloor(int x, int y) {
                // A ladder top (a ladder tile with nothing above it) carries like solid ground.
                int tile = MainGameCanvas.tileAt(x, y);
                return (tile & ~0x7f) != 0 || tile == 2 && y % 8 == 0 && MainGameCanvas.tileAt(x, y - 8) == 0;
        }

        /**
         * Facing left, the right edge offset is negated to become the left one; for the default
         * box at posX 50 that is 42 facing right and 42 facing left too, since the box is
         * symmetric.
         */
        private int left() {
                return posX + (facingLeft ? -box[2] : box[0]);
        }

        private int right() {
                return posX + (facingLeft ? -box[0] : box[2]);
        }

        /**
         * Strict test: boxes that only share an edge, such as one ending at x 10 and one starting
         * at 10, do not overlap, though touches counts them.
         */
        public boolean overlaps(Actor other) {
                return left() < other.right() && other.left() < right() && posY + box[1] < other.posY + other.box[3]
                                && other.posY + other.box[1] < posY + box[3];
        }

        public boolean touches(Actor other) {
                return left() <= other.right() && other.left() <= right() && posY + box[1] <= other.posY + other.box[3]
                                && other.posY + other.box[1] <= posY + box[3];
        }

        /**
         * Looks up tile flag 0x20 halfway up the box, since box[1] is negative for a box above the
         * position.
         */
        public boolean isBehind() {
                return (MainGameCanvas.tileFlagsAt(posX, posY + box[1] / 2) & 0x20) != 0;
        }

        public boolean isAlive() {
                return alive && health > 0;
        }

        /**
         * Only types 37, 0, 16, 17 and 20 take damage. A guard at 100 survives one 50-point shot
         * and the next kills it, counted by action 5. A killed guard enters state 4 and stays in
         * active with health 0. A killed type 20 switches the mode, and other types show an effect
         * and are removed.
         */
        public void takeDamage(Actor source, int action, int amount) {
                if (!isAlive() || type != 37 && type != 0 && type != 16 && type != 17 && type != 20) {
                        return;
                }
                health -= amount;
                if (health > 0) {
                        // A guard that survives a hit raises the alarm at once.
                        if (type == 37) {
                                MainGameCanvas.raiseAlarm();
                                setState(3);
                        }
                        return;
                }
                health = 0;
                if (type == 37) {
                        // A shot kills; every other attack knocks the guard out.
                        MainGameCanvas.recordStat(action == 5 ? 1 : 0);
                        setState(4);
                } else if (type == 20) {
                        MainGameCanvas.setMode((byte) 12, 133);
                } else {
                        MainGameCanvas.queueDraw(1, 2, 2, 0, posX, posY + box[1] / 2);
                        remove();
                }
        }

        /**
         * Status 3 makes this one-shot, so the stat is counted and the door opened only once.
         */
        public void handleAction(int action, int a, int b) {
                // A panel that has been operated opens its door and stays used.
                if (action == 12 && (type == 11 || type == 21) && status != 3) {
                        status = 3;
                        setState(2);
                        MainGameCanvas.recordStat(2);
                        openDoor(true);
                }
        }

        /**
         * Does nothing when fewer than four params are present or params[0] is negative. Tile
         * coordinates in params[0] and params[1] are turned into pixels by 8; opening clears the
         * tiles to 0, and the flags are set to the opposite of open.
         */
        private void openDoor(boolean open) {
                if (params.length > 3 && params[0] >= 0) {
                        if (open) {
                                MainGameCanvas.fillTiles(params[0] * 8, params[1] * 8, params[2], params[3], (byte) 0);
                        }
                        MainGameCanvas.setTileFlags(params[0] * 8, params[1] * 8, params[3] * 8, params[2] * 8, !open);
                        MainGameCanvas.redrawAll = true;
                }
        }

        /**
         * Clearing alive also keeps refreshActors from adding the actor back.
         */
        private void remove() {
                alive = false;
                active.removeElement(this);
        }

        public void activate(boolean on) {
                // The leader of a finished scene starts its follow-up: an escort starts following.
                status = on ? 1 : 0;
        }

        /**
         * A scripted actor is put at cells 2 and 3 of its row.
         */
        public void setup() {
                // A scene puts its actors at their script's start; a level start readies the
                // player.
                if (scriptId >= 0) {
                        short[] row = MainGameCanvas.sceneScripts[MainGameCanvas.activeScene][scriptId];
                        moveTo(row[2], row[3]);
                } else if (this == playerActor) {
                        playerActor.respawn();
                        Player2.refreshHud();
                }
        }

        /**
         * Stops all motion and syncs the fixed values, dropping any sub-pixel fraction.
         */
        public void reset() {
                velX = 0;
                velY = 0;
                accX = 0;
                accY = 0;
                nextState = -1;
                timer = 0;
                drawn = false;
                moveTo(posX, posY);
        }

        /**
         * A type-8 zone with kind 1 starts scene params[1] once: status 3 keeps it from firing
         * again, and it waits while another scene runs.
         */
        public void beginTick() {
                // The vehicle's own tick moves it but leaves its animation to run here. A scene
                // starts here too, so that all of its actors begin it in the same tick.
                if (this == playerActor && (flags & 0x20) != 0) {
                        animate();
                } else if (type == 8 && params[0] == 1 && status == 0 && MainGameCanvas.activeScene < 0
                                && playerActor.isAlive() && overlaps(playerActor)) {
                        status = 3;
                        MainGameCanvas.enterScene(params[1], true, false);
                }
        }

        /**
         * While a scene runs, scripted actors only follow their script; they skip the type
         * behaviour and physics.
         */
        public void update() {
                if (scriptId >= 0 && MainGameCanvas.activeScene >= 0) {
                        followScript();
                        return;
                }
                Player2 player = playerActor;
                switch (type) {
                case 37:
                        updateGuard(player);
                        break;
                case 10:
                        // A pickup hands params[0] to the player as action 34 and leaves play at
                        // once.
                        if (player.isAlive() && overlaps(player)) {
                                player.handleAction(34, 0, params[0]);
                                remove();
                                return;
                        }
                        break;
                case 8:
                        updateZone(player);
                        break;
                case 17:
                        if (isAlive()) {
                                chase(player);
                        }
                        break;
                case 20:
                        if (status == 1 && isAlive()) {
                                // Closes a twelfth of the gap when it is more than 24 pixels on
                                // either axis: 60 pixels away moves 5.
                                if (Math.abs(player.posX - posX) > 24 || Math.abs(player.posY - posY) > 24) {
                                        moveTo(posX + (player.posX - posX) / 12, posY + (player.posY - posY) / 12);
                                }
                                MainGameCanvas.escortBarDue = true;
                                MainGameCanvas.escortHealth = health;
                        }
                        break;
                default:
                        break;
                }
                // Physics is skipped for a frozen state or a missing bank; animate returns early
                // in those cases on its own.
                if (state >= 0 && animation != null) {
                        updatePhysics();
                }
                animate();
                // Once the shot (2) or hit (3) animation has ended, a living guard goes back to
                // state 0.
                if (type == 37 && animDone && (state == 2 || state == 3) && isAlive()) {
                        setState(0);
                }
        }

        private void updateGuard(Player2 player) {
                if (!isAlive()) {
                        return;
                }
                if (timer > 0) {
                        timer--;
                }
                // Positive when the player is in front of the guard's facing, whichever way it
                // faces.
                int ahead = mirror(player.posX - posX);
                boolean sees = player.detectable && player.isAlive() && player.layer == layer
                                && Math.abs(player.posY - posY) < 24 && ahead > 0 && ahead <= params[0]
                                && scanTiles(posX, posY - 16, player.posX, player.posY - 16, -128) == 0;
                if (sees) {
                        MainGameCanvas.fillAlarmMeter();
                        if (MainGameCanvas.alarmOn && timer == 0) {
                                // Once the alarm is up, a guard that sees the player shoots once a second.
                                timer = 12;
                                setState(2);
                                MainGameCanvas.queueDraw(2, 0xffff00, posX + mirror(muzzle[2]), posY + muzzle[1],
                                                player.posX, player.posY - 12);
                                MainGameCanvas.playSound(0);
                                player.takeDamage(this, 5, 20);
                        }
                } else if (state == 0 || state == 1) {
                        if (params.length > 1 && params[1] > 0) {
                                // Patrols params[1] pixels either side of its start, turning at walls.
                                if (mirror(posX - lastX) >= params[1] || (tileAtOffset(box[2] + 1, -8) & ~0x7f) != 0) {
                                        turnAround();
                                }
                                setState(1);
                                // Keeps the walking speed from the animation but points it the way
                                // the guard now faces.
                                velX = mirror(Math.abs(velX));
                        }
                }
        }

        /**
         * params[0] picks the zone kind and params[1] its argument; any other kind does nothing
         * here.
         */
        private void updateZone(Player2 player) {
                boolean inside = player.isAlive() && overlaps(player);
                switch (params[0]) {
                case 2:
                case 4:
                        if (inside && status == 0 && MainGameCanvas.gameMode == 0) {
                                // The objective and the exit page through panel 12; closing the
                                // exit's ends the mission.
                                status = 3;
                                // Counter 12 and pendingActor let the panel know which page and
                                // zone opened it.
                                MainGameCanvas.eventCounters[12] = params[1];
                                MainGameCanvas.pendingActor = index;
                                MainGameCanvas.setMode((byte) 3, params[1]);
                        }
                        break;
                case 3:
                        // A current pushes on every tick inside it and lets go on leaving.
                        if (inside || status == 1) {
                                status = inside ? 1 : 0;
                                player.handleAction(37, inside ? params[1] : 0, 0);
                        }
                        break;
                case 5:
                        // Fires action 45 on the player once, on first entry.
                        if (inside && status == 0) {
                                status = 3;
                                player.handleAction(45, 0, 0);
                        }
                        break;
                default:
                        break;
                }
        }

        /**
         * Moves 2 pixels a tick toward the target horizontally and 1 pixel vertically. The first
         * hit on the target, or on a type-20 actor that is following, does 20 damage as action 22
         * and starts the 12-tick retreat at 2 pixels a tick, during which the facing is not
         * updated.
         */
        private void chase(Actor target) {
                // Rams the player or an escort in its way, then backs off for a second.
                if (timer > 0) {
                        timer--;
                        moveTo(posX - mirror(2), posY);
                        return;
                }
                facingLeft = target.posX < posX;
                moveTo(posX + mirror(2), posY + (target.posY > posY ? 1 : target.posY < posY ? -1 : 0));
                for (int i = 0; i < active.size(); i++) {
                        Actor other = (Actor) active.elementAt(i);
                        if ((other == target || other.type == 20 && other.status == 1) && other.isAlive() && touches(other)) {
                                timer = 12;
                                other.takeDamage(this, 22, 20);
                                return;
                        }
                }
        }

        /**
         * Each row starts with its actor's index and start position, and its groups start at cell
         * 5. A negative sceneTick restarts the row. While the game mode is 17 no group runs, and a
         * text group advances the step in the same tick it is shown.
         */
        public void followScript() {
                short[][] script = MainGameCanvas.sceneScripts[MainGameCanvas.activeScene];
                short[] row = script[scriptId];
                // A scene starts its rows at the first group of four.
                if (MainGameCanvas.sceneTick < 0) {
                        scriptStep = 5;
                }
                if (MainGameCanvas.gameMode != 17 && scriptStep < row.length) {
                        // A group is (op, x, y, arg): op 0 walks to (x, y), any other op shows the
                        // text arg in that mode.
                        int op = row[scriptStep];
                        if (op == 0) {
                                int dx = row[scriptStep + 1] - posX;
                                int dy = row[scriptStep + 2] - posY;
                                if (dx != 0) {
                                        facingLeft = dx < 0;
                                }
                                // Each axis moves at most 2 pixels a tick: from x 10 to 15 it goes
                                // 12, 14, 15, and the group ends on the tick that finds dx and dy
                                // both 0.
                                moveTo(posX + Math.max(-2, Math.min(2, dx)), posY + Math.max(-2, Math.min(2, dy)));
                                // Walking uses state 5 for the player and 1 for everyone else;
                                // arriving uses 0.
                                setState(dx == 0 && dy == 0 ? 0 : type == 38 ? 5 : 1);
                                if (dx != 0 || dy != 0) {
                                        animate();
                                        return;
                                }
                        } else {
                                MainGameCanvas.setMode((byte) op, row[scriptStep + 3]);
                        }
                        scriptStep += 4;
                }
                // The scene ends once every row is done and its last text has been closed.
                if (MainGameCanvas.gameMode != 0) {
                        return;
                }
                // Waits until the actor named in every row has run past the end of that row.
                for (int i = 0; i < script.length; i++) {
                        if (actors[script[i][0]].scriptStep < script[i].length) {
                                return;
                        }
                }
                MainGameCanvas.sceneReady = true;
        }

        /**
         * Writes position, state, facing, health, status, layer, alive and flags into cells 0 to 8
         * of the actor's slot.
         */
        public void saveState() {
                int at = index * 15;
                actorStates[at] = posX;
                actorStates[at + 1] = posY;
                actorStates[at + 2] = state;
                actorStates[at + 3] = facingLeft ? 1 : 0;
                actorStates[at + 4] = health;
                actorStates[at + 5] = status;
                actorStates[at + 6] = layer;
                actorStates[at + 7] = alive ? 1 : 0;
                actorStates[at + 8] = flags;
        }

        /**
         * Puts the actor back as saved and hands it back from any scene by clearing scriptId.
         */
        public void restoreState() {
                int at = index * 15;
                moveTo(actorStates[at], actorStates[at + 1]);
                facingLeft = actorStates[at + 3] == 1;
                health = actorStates[at + 4];
                // A panel used after the save has its door tile flags set back before its status
                // is rolled back.
                if (status == 3 && actorStates[at + 5] != 3 && (type == 11 || type == 21)) {
                        openDoor(false);
                }
                status = actorStates[at + 5];
                layer = actorStates[at + 6];
                alive = actorStates[at + 7] == 1;
                flags = actorStates[at + 8];
                scriptId = -1;
                // Forced so that the frame and box are rebuilt even when the state is unchanged;
                // reset then clears the velocity changeState took from the motion table.
                changeState(actorStates[at + 2], true);
                reset();
        }
}

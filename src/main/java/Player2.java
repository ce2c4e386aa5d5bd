/*
 * Runs one player-controlled actor as a per-tick state machine: `state` holds the current pose and
 * `nextState` queues the one that follows, with -1 meaning nothing is queued. `update` picks one
 * of three paths each tick. A script can drive the actor. When bit 0x20 of `flags` is set, a
 * free-moving mode runs, where `updateMovement` integrates velocities and then `applyInput` turns
 * held keys into velocities and states. Otherwise the tile-based platforming runs: physics,
 * animation, transitions at animation ends, per-state tile probes, then key handling for type 38.
 * Shot and ammo data live in the static `slots`/`activeSlot`, which the HUD helpers read.
 * `saveState` and `restoreState` pass values through `saveData`, and `restoreState` calls
 * `respawn` before it writes the saved values back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fields such as state, nextState, box, posX, fixedX, velX, frame and flags are not declared here,
 * so they come from Actor; every method below reads and writes them directly.
 */
public final class Player2 extends Actor {
    /**
     * Brings the actor back to a fresh start: hp to maxHp, air to 100, cooldown to 0. It re-enters
     * the current state, centres the camera on the screen cell that holds the actor and, outside
     * wrap mode, reloads weapon slots 1..4 from params. With flag 0x20 set it first forces
     * animation set 6 and state 1, so the free-moving mode always restarts in state 1.
     */
    public final void respawn() {
        if ((flags & 0x20) != 0) {
            animation = Actor.animSets[6];
            state = 1;
        }

        // hp is reset even when restoreState is the caller; restoreState then overwrites it with
        // the saved value.
        hp = maxHp;
        air = 100;
        cooldown = 0;
        // Passing the unchanged state with true re-applies it so the pose data matches the values
        // just reset.
        changeState(state, true);
        if (MainGameCanvas.mapWrap)
            resetMovement();
        else {
            // State 17 is switched to -8 on respawn, so a respawn never leaves the actor mid-way
            // in that transition.
            if (state == 17)
                setState(-8);

            // Only the type 38 actor is settled, and only from the listed standing, moving or
            // crouched states, the same set of states that handleAction's code 33 settles.
            if (type == 38 && (state == 5 || state == 0 || state == 4 || state == 9 || state == 35 || state == 37))
                settle();
        }

        reset();
        // The camera snaps to the centre of a 128 by 112 cell; for posX 300 and posY 250 this
        // gives 256 + 64 = 320 and 224 + 56 = 280.
        MainGameCanvas.setCameraPos(posX / 128 * 128 + 64, posY / 112 * 112 + 56);
        MainGameCanvas.setFocus(this, 0, true);

        if (!MainGameCanvas.mapWrap) {
            // activeSlot starts at 0 so that, if every reloaded slot holds -1, the empty slot 0 is
            // the one selected.
            activeSlot = 0;

            // slots[0] is never reloaded; slots 1..4 take params[0..3], and activeSlot ends
            // on the highest slot whose ammo is not -1, or 0 if all are -1.
            for (int slot = 0; slot < slots.length - 1; slot++) {
                // Index 1 is the range that fireWeapon and paint multiply the scaled trig value
                // by, so 255 gives a trace of about 255 pixels; index 2 is set to 10 and is not
                // read in this class.
                slots[slot + 1][1] = 255;
                slots[slot + 1][2] = 10;
                if (slots[slot + 1][0] != params[slot])
                    slots[slot + 1][0] = params[slot];

                // With params {5, -1, 3, -1} slots 1 and 3 hold ammo and activeSlot ends at 3.
                if (slots[slot + 1][0] != -1)
                    activeSlot = slot + 1;
            }
        }

        // Every path below leaves offset at 0; the returns only decide whether the level index
        // test is reached.
        if (MainGameCanvas.mapWrap) {
            offset = 0;
            return;
        }

        if (MainGameCanvas.levelIndex < 3) {
            offset = 0;
            return;
        }

        offset = 0;
    }

    /**
     * Redraws every HUD field from current values: channel 1 from lastVariant and channel 2 from
     * the player actor's hp (not from an instance, since this is static). It then draws the ammo
     * display, and in wrap mode channels 10 and 11, where 11 at 10 is the same full value
     * applyInput draws when a shot is ready again. It ends with channel 9.
     */
    public static void refreshHud() {
        MainGameCanvas.drawHud(1, lastVariant);
        MainGameCanvas.drawHud(2, Actor.playerActor.hp);
        MainGameCanvas.drawHud(8, 0);
        // updateAmmoHud does nothing in wrap mode, so in that mode this call draws nothing and the
        // wrap branch below supplies the values instead.
        updateAmmoHud();
        if (MainGameCanvas.mapWrap) {
            MainGameCanvas.drawHud(10, 0);
            MainGameCanvas.drawHud(11, 10);
        } else
            updateAmmoHud();
        MainGameCanvas.drawHud(9, 0);
    }

    /**
     * Returns 1 for states -16 and 22, which update enters from tile 3 with layer 1, 6 for a
     * crouching pose while onLadder is set, and 0 otherwise. updatePhysics and the scripted path
     * in update treat a result of 1 as hidden when they compute variant.
     */
    public final int getMoveMode() {
        if (state == -16 || state == 22)
            return 1;
        if (onLadder && isCrouching())
            return 6;
        return 0;
    }

    /**
     * The five crouching states; getMoveMode uses this for result 6, and tryAttack lets the grab
     * of types 11 and 21 start from any of them.
     */
    public final boolean isCrouching() {
        return state == 31 || state == -3 || state == 35 || state == 36 || state == 37;
    }

    /**
     * Receives an action code from outside with a push value and an amount; a dead actor ignores
     * every code. Codes not listed fall through and do nothing.
     */
    public final void handleAction(int action, int push, int amount) {
        if (hp <= 0) {
            return;
        }

        switch (action) {
            // Code 33 settles the actor only in the standing or moving states; in any other state
            // it is ignored.
            case 33:
                if (state == 5 || state == 4 || state == 37 || state == 35 || state == 0) {
                    settle();
                    return;
                }
                break;
            case 34:
                // A pickup: slot 1 becomes active and its ammo grows by amount, so 3 ammo plus
                // amount 5 leaves 8. The HUD and a sound follow.
                MainGameCanvas.setMode((byte) 13, 15);
                MainGameCanvas.animTick = 0;
                activeSlot = 1;
                slots[activeSlot][0] += amount;
                updateAmmoHud();
                MainGameCanvas.playSound(13);
                return;
            case 37:
                // A push against the current vertical motion slows it through vertical friction
                // instead of adding to it. For velY -300 and push 50 the product is negative, so
                // friction moves velY by 200 to -100. A push along the motion adds to velY.
                // keepSpeedY stops applyFriction and applyInput from zeroing the small residual
                // speed while the push lasts.
                if (push != 0) {
                    pushDir = push;
                    if (velY * push < 0) {
                        applyFriction(false);
                    } else {
                        velY += push;
                    }
                    keepSpeedY = true;
                    return;
                }
                // A zero push ends the pushed period, so vertical friction may again bring velY to
                // rest.
                keepSpeedY = false;
                return;
            case 45:
                // running switches updateMovement and applyInput to the running speeds and to
                // state 11.
                running = true;
                return;
            case 51:
                // Releases whatever is held and returns to standing facing the other way.
                heldEntity = null;
                turnAround();
                setState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Fires one shot from the active slot when cooldown has run out and ammo remains. It plays a
     * firing pose at the aim frame, traces the shot from the muzzle centre and spends one ammo. It
     * then sets the recoil pose, stores the trace result for update to apply when the recoil frame
     * comes up, and queues the state to return to. fromState is 0 or 37 from the standing and
     * crouched input handlers, and 2 or 33 from the aiming handler.
     */
    private void fireWeapon(int fromState) {
        if (cooldown <= 0 && slots[activeSlot][0] > 0) {
            MainGameCanvas.playSound(1);
            // cooldown counts down once per update tick, so 5 spaces shots by about five ticks;
            // the two listed slot indices fire again at once.
            cooldown = 5;
            if (activeSlot == 4 || activeSlot == 6)
                cooldown = 0;
            // recoilFrame becomes 1 only when the previous state was already the matching recoil
            // state, so back-to-back shots continue the recoil frames instead of restarting them.
            int recoilFrame = 0;
            if (fromState == 0) {
                if (prevState == 1)
                    recoilFrame = 1;
                setState(2);
            } else if (fromState == 37) {
                if (prevState == 32)
                    recoilFrame = 1;
                setState(33);
            }
            // The aim frame is (aimAngle - 20) / 20 in integer division: 30 degrees gives 0, 90
            // gives 3 and 150 gives 6, the clamp range used by the aiming states.
            frame = (aimAngle - 30 + 10) / 20;
            frameIndex = animation.getFrameIndex(state, frame);
            // Bounds are updated after the new frame is set and before muzzle is read, so the shot
            // origin comes from the frame just chosen.
            updateBounds();
            // The origin is the centre of the muzzle rectangle in pixels, offset from the actor
            // position through mirror on the horizontal axis only.
            int originX = posX + mirror((muzzle[0] + muzzle[2]) / 2);
            int originY = posY + (muzzle[1] + muzzle[3]) / 2;
            // The trig value times the slot range is shifted right by 8 before the <<8 to 8.8, so
            // sinCosDeg is used as a value scaled by 256; screen Y grows downward, hence the negated
            // sine side.
            traceShot(originX << 8, originY << 8, originX + (mirror(MainGameCanvas.sinCosDeg(aimAngle, true)) * slots[activeSlot][1] >> 8) << 8,
                    originY + (-MainGameCanvas.sinCosDeg(aimAngle, false) * slots[activeSlot][1] >> 8) << 8);
            // Ammo is spent only after the trace, and the count can reach 0 here but never goes
            // below it, since firing needs a count above 0.
            slots[activeSlot][0]--;
            updateAmmoHud();
            // Shots from 0 or 2 use recoil state 3 and shots from 33 or 37 use state 34.
            if (fromState != 2 && fromState != 0) {
                if (fromState == 33 || fromState == 37) {
                    setState(34);
                }
            } else {
                setState(3);
            }
            // hitIndex, hitX and hitY are read right after traceShot, and update's recoil case
            // later reads the copies, because paint calls traceShot again every frame.
            lastHitIndex = hitIndex;
            lastHitX = hitX;
            lastHitY = hitY;
            // Recoil states use two frames per aim step, so aim 90 gives frame 6 here against 3 in
            // the firing pose.
            frame = (aimAngle - 30 + 10) / 20 * 2;
            frameIndex = animation.getFrameIndex(state, frame);
            // A shot from standing or crouching replaces the recoil pose with state 1 or 32.
            // fromState is rewritten to -5 or -3 so the ammo check below sends it back to the
            // matching rest state.
            if (fromState == 0) {
                setState(1);
                frame = recoilFrame;
                frameIndex = animation.getFrameIndex(state, frame);
                fromState = -5;
            } else if (fromState == 37) {
                setState(32);
                frame = recoilFrame;
                frameIndex = animation.getFrameIndex(state, frame);
                fromState = -3;
            }
            // An empty slot returns the actor to standing (0) or crouching (37) instead of
            // repeating the firing state; otherwise nextState repeats whatever fromState now
            // holds.
            if (slots[activeSlot][0] == 0) {
                if (fromState == 2 || fromState == 0 || fromState == -5) {
                    nextState = 0;
                    return;
                } else if (fromState == 33 || fromState == 37 || fromState == -3) {
                    nextState = 37;
                    return;
                }
            } else {
                nextState = fromState;
            }
        }
    }

    /**
     * Draws the ammo of the active slot on channel 21 and, only while ammo is above 0, also on
     * channel 4; in wrap mode nothing is drawn.
     */
    private static void updateAmmoHud() {
        if (!MainGameCanvas.mapWrap) {
            if (slots[activeSlot][0] > 0)
                MainGameCanvas.drawHud(4, 0);

            MainGameCanvas.drawHud(21, slots[activeSlot][0]);
        }
    }

    /**
     * Applies a hit of amount from source with an action code. States 24 and 25 ignore hits, as do
     * a dead actor, cheat bit 2 and a script in progress. A fatal hit picks a death pose from the
     * mode and the tile under the feet; a non-fatal hit with code 5 in a standing or moving state
     * plays flinch state 24.
     */
    public final void takeDamage(Actor source, int action, int amount) {
        if (state != 24 && state != 25 && hp > 0 && (MainGameCanvas.cheatBits & 2) == 0) {
            if (scriptId >= 0 && MainGameCanvas.activeScene >= 0)
                return;

            // hp is clamped at 0, so hp 30 hit for 35 ends at 0, not -5; every later test relies
            // on hp never being negative.
            hp -= amount;
            hp = Math.max(0, hp);
            MainGameCanvas.drawHud(2, hp);
            // The hit effect is queued at the horizontal centre of box and at (box[1] + box[3]) /
            // 3 below posY.
            MainGameCanvas.queueDraw(1, 2, 0, 0, posX + (box[0] + box[2]) / 2, posY + (box[1] + box[3]) / 3);
            // Code 22 knocks the actor back through reactTo; if it survives, nothing else runs,
            // and if it dies the death handling below still runs.
            if (action == 22) {
                reactTo(source);
                if (hp > 0)
                    return;
            }
            if (hp <= 0) {
                MainGameCanvas.playSound(7);
                // In the free-moving mode death is state 10 with another knockback for code 22, or
                // state 5 otherwise; applyInput later turns these into states 13 or 3 and then -2.
                if ((flags & 0x20) != 0) {
                    if (action == 22) {
                        setState(10);
                        reactTo(source);
                    } else
                        setState(5);
                    return;
                }
                // The same tile values that update's landing test treats as floor decide the pose
                // here. When the tile under the feet is in 0..127, apart from tile 2 under an
                // empty tile 0, or when the code is 29, the actor falls in state 26; otherwise it
                // drops in place in state 25.
                if ((tileAtOffset(0, 1) & ~0x7f) == 0 && (tileAtOffset(0, 1) != 2 || tileAtOffset(0, 0) != 0) || action == 29) {
                    // The falling body faces the source: a source to the right sets facingLeft.
                    if (source.posX - posX > 0)
                        facingLeft = true;
                    else
                        facingLeft = false;
                    setState(26);
                    // 2048 in 8.8 fixed point is a downward speed of 8 pixels per tick.
                    velY = 2048;
                } else {
                    setState(25);
                    nextState = -2;
                }
                dying = true;
                return;
            }
            // Only a hit with code 5 in one of these five states plays the flinch, which then
            // returns to standing.
            if ((state == 0 || state == 5 || state == -5 || state == 4 || state == -6) && action == 5) {
                setState(24);
                nextState = 0;
            }
        }
    }

    /**
     * Runs one tick of the actor; the comments below follow its fixed order of steps.
     */
    public final void update() {
        // The layer is captured before any state logic so that a change anywhere in this tick can
        // set MainGameCanvas.redrawAll at the end.
        int prevLayer = layer;

        // While a script controls the actor, only followScript and the variant run, and the early
        // return skips physics, air and counters. Variant is offset plus 1 when the actor is
        // behind something or getMoveMode returns 1.
        if (scriptId >= 0 && MainGameCanvas.activeScene >= 0) {
            followScript();
            if (!MainGameCanvas.mapWrap)
                variant = offset + (!isBehind() && getMoveMode() != 1 ? 0 : 1);

            return;
        }

        // Flag 0x20 selects the free-moving mode. updateMovement moves first with the velocities
        // set last tick, then applyInput sets new ones, and none of the tile logic below runs.
        if ((flags & 0x20) != 0) {
            if (skipFrame)
                return;

            updateMovement();
            applyInput();

            return;
        }

        // onLadder is true when the tile at the feet is 6 or the actor is below a water surface,
        // and it is computed before updatePhysics so this tick's tests see it.
        onLadder = tileAtOffset(0, 0) == 6 || water != null && posY > water.posY;
        updatePhysics();
        // A dead actor in state -2 stops here, so no animation, input or air handling runs for it.
        if (!isAlive() && state == -2)
            return;

        animate();

        // A queued state is applied when the animation finishes or one of these state and frame
        // pairs comes up. States 2, 33 and 10 qualify on every tick, and recoil states 3 and 34 on
        // even frames. nextState -1 blocks all of them.
        if ((animDone || state == 5 && frame == 3 || state == 39 && frame == 5 || state == 35 && frame == 2
                || state == 19 && frame == 2 || state == 2 || state == 33 || state == 3 && frame % 2 == 0
                || state == 34 && frame % 2 == 0 || state == 10) && nextState != -1) {
            // Turn states 8 and 36 flip the facing; a negative queued state is replaced by
            // standing (0) or crouching (37), so a turn always ends in a rest pose.
            if (state == 8) {
                turnAround();
                if (nextState < 0) {
                    nextState = 0;
                }
            } else if (state == 36) {
                turnAround();
                if (nextState < 0) {
                    nextState = 37;
                }
            }

            switch (state) {
                // The recoil states resolve the stored trace result: unless activeSlot is 2 or 6,
                // the hit actor takes 100 damage with code 5. Effect type 0 is used against type
                // 37, type 2 against types 19 and 33, and type 1 otherwise, including a miss.
                case 1:
                case 3:
                case 32:
                case 34:
                    if (activeSlot != 2 && activeSlot != 6) {
                        int effectType = 1;
                        // lastHitIndex -1 means the trace hit no actor, and the effect still draws
                        // at the trace end point.
                        if (lastHitIndex != -1) {
                            actors[lastHitIndex].takeDamage(this, 5, 100);
                            if (actors[lastHitIndex].type == 37) {
                                effectType = 0;
                            } else if (actors[lastHitIndex].type == 19 || actors[lastHitIndex].type == 33) {
                                effectType = 2;
                            }
                        }
                        // shotCount and the shot position are recorded for each resolved shot,
                        // including misses.
                        shotCount++;
                        shotX = posX;
                        shotY = posY;
                        // lastHitX/Y are 8.8 values, so they are shifted down to pixels for the
                        // effect.
                        MainGameCanvas.queueDraw(1, 2, effectType, 0, lastHitX >> 8, lastHitY >> 8);
                    }
                    break;

                case 10:
                    moveTo(targetX, targetY);
                    break;

                // State 14 either steps 8 pixels forward and settles when standing was queued, or
                // moves straight to the hang state 15 with -29 queued.
                case 14:
                    if (nextState == 0) {
                        posX += mirror(8);
                        settle();
                        break;
                    }
                    if (nextState == 15) {
                        setState(15);
                        nextState = -29;
                    }
                    break;

                // Every path of state 16 returns, so the fixed-point sync and the queued-state
                // step after this switch are skipped for it. It otherwise lifts the actor 27
                // pixels and shifts it forward by mirror(8) plus 4 facing right or minus 3 facing
                // left.
                case 16:
                    if (nextState != -29) {
                        posX += mirror(8) + (facingLeft ? -3 : 4);
                        posY -= 27;
                        standUp();
                        // A value outside 0..127 eight pixels below the new position counts as
                        // floor, and the actor settles on it at once.
                        if ((tileAtOffset(0, 8) & ~0x7f) != 0) {
                            settle();
                            return;
                        }
                    } else {
                        setState(15);
                        nextState = -29;
                    }
                    return;

                // From 17 a queued -8 or 58 starts climbing (19) or the rail state (18). The
                // position moves up by the box top offset box[1], so the new pose starts where the
                // old box top was; any other queued state stands up.
                case 17:
                    if (nextState == -8) {
                        setState(19);
                        nextState = -8;
                        posY -= box[1];
                    } else if (nextState == 58) {
                        setState(18);
                        nextState = 58;
                        posY -= box[1];
                    } else {
                        standUp();
                    }
                    break;

                case 20:
                    if (nextState == -8) {
                        nextState = -8;
                        break;
                    }
                    setState(18);
                    nextState = 58;
                    break;

                case 21:
                    setState(15);
                    nextState = -29;
                    break;

                // Both death falls end by showing screen 6.
                case 25:
                case 26:
                    MainGameCanvas.setScreen(6);
                    break;

                // State 27 moves the actor 9 pixels forward and 16 down. Tile 1 at the new feet
                // kills it outright, and a value outside 0..127 below the feet queues standing.
                case 27:
                    posX += mirror(9);
                    posY += 16;

                    if (tileAtOffset(0, 0) == 1) {
                        hp = 0;
                        nextState = -2;
                        MainGameCanvas.setScreen(6);
                    } else if ((tileAtOffset(0, 1) & ~0x7f) != 0)
                        nextState = 0;

                    break;

                // State 29 ends a climb: 9 forward, 16 up, then stand and settle. The return skips
                // the sync and queued-state step, since standUp has already set state 0.
                case 29:
                    posX += mirror(9);
                    posY -= 16;

                    standUp();
                    settle();

                    return;

                // From state 38 a queued 43 shifts 6 forward and 24 up. A queued 50 drops 4 pixels
                // and sets groundY 24 above, which starts the fall margins in the jump case below.
                case 38:
                    if (nextState == 43) {
                        posX += mirror(6);
                        posY -= 24;
                        break;
                    }
                    if (nextState == 50) {
                        posY += 4;

                        groundY = posY - 24;
                    }
                    break;

                // posX snaps to the centre of its 8-pixel column: 37 becomes 32 + 4 = 36.
                case 46:
                    posX = posX / 8 * 8 + 4;

                    posY -= 40;
                    break;

                case 47:
                    setState(0);
                    settle();
                    break;

                // The snap is taken 16 pixels ahead: facing right at posX 100 with mirror(16) of
                // 16 it gives 116 / 8 * 8 + 4 = 116.
                case 48:
                    posX = (posX + mirror(16)) / 8 * 8 + 4;

                    posY += 16;

                    nextState = 49;
                    break;

                case 51:
                    posY += 24;

                    nextState = 49;
                    break;

                case 52:
                    posY -= 8;

                    break;

                case 53:
                    posX += mirror(16);
                    posY -= 19;

                    standUp();
                    settle();
                    break;

                // Unless standing is queued, state 59 leads into the rail state 18 with 58 queued,
                // moving up by box[1] - 4.
                case 59:
                    if (nextState != 0) {
                        setState(18);
                        nextState = 58;
                        posY -= box[1] - 4;
                    }
                    break;

                default:
                    break;
            }

            // The cases above move posX and posY in whole pixels, so the 8.8 values are rebuilt
            // from them; without this the next fixed-point step would undo those moves.
            fixedX = posX << 8;
            fixedY = posY << 8;

            // The queued state becomes the current one, and any follow-up it chains is queued in
            // turn.
            if (nextState != -1) {
                setState(nextState);
                // Some states chain automatically: 12 queues 13, 15 queues -29, the rope slide 49
                // queues 55, and entering 58 moves the player to layer 3.
                if (state == 12) {
                    nextState = 13;
                } else if (state == 15) {
                    nextState = -29;
                } else if (state == 49) {
                    nextState = 55;
                } else if (state == 58) {
                    layer = 3;
                }
            }
        }

        // Continuous per-state work that runs every tick, whether or not a transition happened
        // above.
        switch (state) {
            // When state 10 has nothing queued, a target is chosen from the first open row beside
            // the head that has floor under it: level with the head top, 8 pixels higher, or
            // otherwise 16 higher. The actor then moves there and hangs in state 15.
            case 10:
                if (nextState == -1) {
                    if ((tileAtOffset(box[2] + 1, box[1]) & ~0x7f) == 0 && (tileAtOffset(box[2] + 1, box[1] + 8) & ~0x7f) != 0) {
                        // The row is floored to 8 pixels, and 8 - 1 + 27 is then added: with posY
                        // + box[1] at 100 this gives 96 + 34 = 130.
                        targetY = (posY + box[1]) / 8 * 8 + 8 - 1 + 27;
                        targetX = posX;
                    } else if ((tileAtOffset(box[2] + 1, box[1] - 8) & ~0x7f) == 0 && (tileAtOffset(box[2] + 1, box[1]) & ~0x7f) != 0) {
                        targetY = (posY + box[1] - 8) / 8 * 8 + 8 - 1 + 27;
                        targetX = posX;
                    } else {
                        targetY = (posY + box[1] - 16) / 8 * 8 + 8 - 1 + 27;
                        targetX = posX;
                    }
                    moveTo(targetX, targetY);
                    setState(15);
                    nextState = -29;
                }
                break;

            case 11:
            case 12:
            case 13:
            case 50: {
                // The fall state 50 only runs the checks below while it still moves forward
                // through mirror.
                if (state == 50 && mirror(velX) <= 0) {
                    break;
                }
                // States 11 and 12 queue the next jump step; 13 and 50 queue nothing here.
                if (state != 13 && state != 50) {
                    nextState = state + 1;
                }
                // groundY records the take-off height for the fall margins below.
                if (state == 12) {
                    groundY = posY;
                    // Tile 5 at the feet with a value outside 0..127 eight pixels ahead starts a
                    // grab at the column centre (state 46, then 55).
                    if (tileAtOffset(0, 0) == 5 && (tileAtOffset(8, 0) & ~0x7f) != 0) {
                        moveTo((posX + mirror(box[2]) - mirror(8)) / 8 * 8 + mirror(4), posY);
                        settle();
                        setState(46);
                        nextState = 55;
                        break;
                    }
                }
                // When state 13 finishes, the fall starts at 12 pixels per tick downward with
                // mirror(1229), about 4.8 pixels per tick, forward and -256 per tick of forward
                // slowing.
                if (state == 13 && animDone) {
                    setState(50);
                    velY = 3072;
                    velX = mirror(1229);
                    accX = mirror(-256);
                }
                // Example: with groundY 100 the first margin is 25600 + 5632 = 31232, so below
                // posY 122 the fall speed is set to 5376, 21 pixels per tick, and below posY 138
                // the actor enters the fall state.
                if (state != 50) {
                    // groundY is in pixels and the margins are in 8.8 fixed point.
                    if (fixedY > (groundY << 8) + 4096 + 1536) {
                        velY = 5376;
                    }
                    // Past the second margin the fall restarts from here with groundY reset and a
                    // fixed horizontal speed of 8 pixels per tick away from the facing side.
                    if (fixedY > (groundY << 8) + 4096 + 1536 + 4096) {
                        setState(50);
                        groundY = posY;
                        velY = 3072;
                        velX = facingLeft ? -2048 : 2048;
                    }
                }
                // A grab needs both the centre and the box[0] edge open at head height; the probes
                // below then look 8 pixels past box[2] for two ledge shapes.
                boolean ledge = (tileAtOffset(0, box[1]) & ~0x7f) == 0 && (tileAtOffset(box[0], box[1]) & ~0x7f) == 0;
                int dropY = 0;
                if (ledge) {
                    // First shape: an open cell above a non-open cell at head height, with the
                    // cell behind it open and not tile 4 higher up.
                    if ((tileAtOffset(box[2] + 8, box[1] - 8) & ~0x7f) == 0 && (tileAtOffset(box[2] + 8, box[1]) & ~0x7f) != 0
                            && (tileAtOffset(box[2] + 8 - 8, box[1]) & ~0x7f) == 0 && tileAtOffset(box[2] + 8, box[1] - 16) != 4) {
                        ledge = true;
                    } else if ((tileAtOffset(box[2] + 8, box[1]) & ~0x7f) == 0 && (tileAtOffset(box[2] + 8, box[1] + 8) & ~0x7f) != 0
                            && (tileAtOffset(box[2] + 8 - 8, box[1] + 8) & ~0x7f) == 0 && tileAtOffset(box[2] + 8, box[1] - 8) != 4
                            && tileAtOffset(box[2] + 8, box[1] - 8) == 0) {
                        ledge = true;
                        dropY = 8;
                    } else {
                        ledge = false;
                    }
                }
                // The second shape grabs one row lower, so dropY is 8 for it and 0 for the first.
                if (ledge) {
                    posY += dropY;
                    posX += mirror(8);
                    step();
                    posX -= mirror(8);
                    // The head is snapped to one pixel above its 8-pixel row: with posY + box[1]
                    // at 101 this gives 96 - 1 = 95.
                    posY = (posY + box[1]) / 8 * 8 - 1;
                    moveTo(posX, posY);
                    // Floor at the box[2] edge on the mirrored side of the head means a wall to
                    // climb. The actor hangs in state 15, or climbs straight up (state 29) when a
                    // value outside 0..127 lies 20 below; otherwise state 14 runs before hanging.
                    if ((tileAtOffset(box[2] + 1, -box[1]) & ~0x7f) != 0) {
                        setState(10);
                        if ((tileAtOffset(0, 20) & ~0x7f) != 0) {
                            settle();
                            setState(29);
                            nextState = 0;
                            break;
                        }
                        posY += 27;
                        fixedY = posY << 8;
                        setState(15);
                        nextState = -29;
                        break;
                    }
                    setState(14);
                    nextState = 15;
                    posY += 27;
                    fixedY = posY << 8;
                    break;
                }
                // The scan across the body width at posY returns 2 when it meets a ladder tile.
                // State 11 is excluded, so the grab only happens after the first jump step.
                if (scanTiles(posX + box[0], posY, posX + box[2], posY, 2) == 2 && state != 11) {
                    setState(19);
                    nextState = -8;
                    // The x snaps into the tile found: a hitX of 50 gives 48 + 2 + 1 = 51 facing
                    // right, or 52 facing left.
                    posX = hitX / 8 * 8 + 2 + (facingLeft ? 2 : 1);
                    if ((tileAtOffset(0, 1) & ~0x7f) != 0) {
                        posY -= 8;
                    }
                    moveTo(posX, posY);
                }
                break;
            }

            // The hanging and hang-attack states check for contact with other actors every tick.
            case 14:
            case 21:
                tryInteract();
                break;

            // While every one of the three foot points is open, the fall pose stays on frame 0;
            // after landing, the first later frame queues state -2.
            case 26:
                if (nextState == -1) {
                    if ((tileAtOffset(0, 1) & ~0x7f) == 0 && (tileAtOffset(box[0], 1) & ~0x7f) == 0 && (tileAtOffset(box[2], 1) & ~0x7f) == 0) {
                        frame = 0;
                        break;
                    }
                    if (frame > 0) {
                        nextState = -2;
                    }
                }
                break;

            case 40:
                tryInteract();
                break;

            // The hold action fills meter by 10 a tick, so it passes 100 on the eleventh tick at
            // 110 and then releases. Held types 11 and 21 get action 12 with posY.
            case 44:
                meter += 10;
                if (meter > 100) {
                    meter = 0;
                    nextState = 0;
                    // heldEntity is set by tryAttack before state 44 starts, so it is not null
                    // here.
                    if (heldEntity.type == 11 || heldEntity.type == 21) {
                        heldEntity.handleAction(12, posY, 0);
                    }
                    heldEntity = null;
                    return;
                }
                // Both paths return, so while holding, the checks below and the air and counter
                // updates are skipped.
                MainGameCanvas.showMeter(posX + 8, posY - 30, meter, -15598063);
                return;

            // The rope slide stops when a value outside 0..127 lies 44 pixels below: groundY is
            // recorded and the actor moves up 40 into state 54.
            case 49:
                if ((tileAtOffset(0, 44) & ~0x7f) != 0) {
                    groundY = posY;
                    setState(54);
                    settle();
                    moveTo(posX, posY - 40);
                }
                break;

            // The actor moves to layer 4 on frame 4 of state 59, and the layer check at the end of
            // the tick asks for a full redraw.
            case 59:
                if (frame == 4) {
                    layer = 4;
                }
                break;

            default:
                break;
        }

        // Airborne and dropping states hit actors they touch and can catch ropes or ledges; they
        // then run the landing test.
        if (state == 41 || state == 50 || state == 13 || state == 47) {
            tryInteract();

            // A horizontal speed under 256, one pixel per tick, is cut to 0 with its acceleration,
            // so the fall does not creep sideways.
            if (state == 50 && Math.abs(velX) < 256) {
                velX = 0;
                accX = 0;
            }

            // A rope (tile 5) found within 8 pixels either side, with open tiles below it and on
            // both sides, is grabbed at its column centre.
            if (state == 50 || state == 13) {
                if (scanTiles(posX + box[0] - 8, posY, posX + box[2] + 8, posY, 5) == 5 && (MainGameCanvas.tileAt(hitX, posY + 8) & ~0x7f) == 0
                        && (MainGameCanvas.tileAt(hitX + 8, posY + 8) & ~0x7f) == 0 && (MainGameCanvas.tileAt(hitX - 8, posY + 8) & ~0x7f) == 0) {
                    posX = hitX / 8 * 8 + 4;

                    moveTo(posX, posY - 8);

                    setState(51);
                    nextState = 55;
                } else if (tileAtOffset(box[2], box[1]) == 4 && tileAtOffset(box[0], box[1]) == 4) {
                    // Tile 4 under both top corners snaps the head into that row: with posY +
                    // box[1] at 50 the row point is 48 + 4 = 52. The actor then hangs in state 60.
                    posY = (posY + box[1]) / 8 * 8 + 4;

                    setState(0);
                    posY -= box[1];
                    fixedY = posY << 8;
                    setState(60);
                }
            }

            // Landing needs a value outside 0..127 under the centre or either box edge, or tile 2
            // over an empty tile 0. States 57, 47 and 51 are excluded since they handle their own
            // ground.
            if (state != 57 && state != 47 && state != 51 && ((tileAtOffset(0, box[3] + 1) & ~0x7f) != 0
                    || (tileAtOffset(box[0], box[3] + 1) & ~0x7f) != 0 || (tileAtOffset(box[2], box[3] + 1) & ~0x7f) != 0
                    || tileAtOffset(0, 1) == 2 && tileAtOffset(0, 0) == 0)) {
                // A live actor whose body column crosses tile 1 dies at once; a dead one falls
                // into state 25. Only when neither applies does the rest choose a landing pose.
                if (hp > 0 && scanTiles(posX, posY + box[1], posX, posY + box[3], 1) == 1) {
                    hp = 0;
                    MainGameCanvas.drawHud(2, hp);
                } else if (hp <= 0) {
                    hp = 0;
                    setState(25);
                    MainGameCanvas.drawHud(2, hp);
                    nextState = -2;
                } else if (tileAtOffset(0, box[3] + 1) == 2 && (tileAtOffset(0, box[3] + 1 - 8) & ~0x7f) == 0) {
                    setState(30);
                    nextState = 0;
                } else if ((tileAtOffset(box[0], box[3] + 1) & ~0x7f) != 0 && (tileAtOffset(0, box[3] + 1) & ~0x7f) == 0) {
                    // Support only at the box[0] edge: step and nudge one pixel onto it.
                    step();
                    moveTo(posX + mirror(1), posY);
                } else if ((tileAtOffset(box[2], box[3] + 1) & ~0x7f) != 0 && (tileAtOffset(0, box[3] + 1) & ~0x7f) == 0) {
                    // Support only at the box[2] edge: with floor a further 8 below, the actor
                    // steps back 8; otherwise it drops 16 and climbs up in state 29.
                    if ((tileAtOffset(0, box[3] + 1 + 8) & ~0x7f) != 0) {
                        posX -= mirror(8);
                        step();
                    } else {
                        step();
                        posX -= mirror(8);
                        posY += 16;

                        moveTo(posX, posY);
                        setState(29);
                        nextState = 0;
                    }
                } else if (state != 27) {
                    // Any other landing plays state 30, first stepping back when the box[2] edge
                    // has nothing under it; state 27 is left to run on.
                    if ((tileAtOffset(box[2], box[3] + 1) & ~0x7f) == 0) {
                        tryStepBack(0);
                    }
                    setState(30);
                    nextState = 0;
                }
            }
        }

        // Key handling below runs only for type 38; other types rely on the steps above. The masks
        // are passed to MainGameCanvas as they stand.
        if (type == 38) {
            switch (state) {
                // Hanging (-29): mask 16386, or the facing-dependent masks, climbs up (16). Mask
                // 32896 and its counterparts drop into the fall with groundY set here; mask 65552
                // attacks.
                case -29:
                    if (!MainGameCanvas.isJustPressed(16386) && (!MainGameCanvas.isJustPressed(4105) || !facingLeft) && (!MainGameCanvas.isJustPressed(8228) || facingLeft)) {
                        if (!MainGameCanvas.isJustPressed(32896) && (!MainGameCanvas.isJustPressed(4104) || facingLeft) && (!MainGameCanvas.isJustPressed(8224) || !facingLeft)) {
                            if (MainGameCanvas.isJustPressed(65552)) {
                                tryAttack();
                            }
                            break;
                        }
                        setState(50);

                        groundY = posY;
                        break;
                    }
                    setState(16);
                    nextState = 0;
                    break;
                // State -22 turns through -19 when either of the two side masks is held, or queues
                // -21 with mask 32896.
                case -22: {
                    boolean turned = false;
                    if (MainGameCanvas.isHeld(4104)) {
                        facingLeft = true;
                        turned = true;
                    } else if (MainGameCanvas.isHeld(8224)) {
                        facingLeft = false;

                        turned = true;
                    } else if (MainGameCanvas.isHeld(32896)) {
                        nextState = -21;
                    }

                    if (turned) {
                        setState(-19);
                    }
                    break;
                }
                case -21:
                    settle();
                    setState(0);
                    break;
                // From -16 the side masks leave with a new facing, and mask 32896 leaves only over
                // tile 3. Each exit restores layer 3, undoing the layer 1 set on entry.
                case -16:
                    if (MainGameCanvas.isJustPressed(4104)) {
                        facingLeft = true;
                        setState(0);
                        layer = 3;
                    } else if (MainGameCanvas.isJustPressed(8224)) {
                        facingLeft = false;
                        setState(0);
                        layer = 3;
                    } else if (MainGameCanvas.isJustPressed(32896)) {
                        if (tileAtOffset(0, 0) == 3) {
                            setState(0);
                            layer = 3;
                        }
                    } else if (MainGameCanvas.isJustPressed(65552)) {
                        tryAttack();
                    }
                    break;
                case -9:
                case 43: {
                    // canMove is set by the first tile in the scanned span that is odd or
                    // negative, except -125, since & ~0x7e keeps bit 0 and the bits above 0x7f.
                    boolean canMove = false;

                    // Scan the tiles under the hands for something to hold on to
                    for (int x = posX + (facingLeft ? -box[2] : box[0]) & ~7, to = (posX + (facingLeft ? -box[0] : box[2]) & ~7) + 1; x < to; x += 8) {
                        // The span runs from the box edge on one side to the other edge, rounded
                        // down to multiples of 8 and including the last column: posX 20 with box 4
                        // either side facing right scans x 16 and 24.
                        byte tile;
                        if (((tile = MainGameCanvas.tileAt(x, posY)) & ~0x7e) != 0 && tile != -125) {
                            canMove = true;
                            break;
                        }
                    }

                    // With a hold found, the actor shifts 2 pixels: +2 facing left, -2 facing
                    // right. Otherwise handleHangMove may start moving along tile 4.
                    if (canMove) {
                        moveTo(posX + (facingLeft ? 2 : -2), posY);
                    } else {
                        handleHangMove(39, -9, 4);
                    }

                    if (MainGameCanvas.isJustPressed(32896)) {
                        // loadBox swaps in a box for the drop test, and restoreBox runs on both
                        // paths so later code sees the usual box.
                        loadBox(50, 0);

                        // The drop needs open tiles 24 pixels below both edges, each inset by 4.
                        if ((tileAtOffset(box[2] - 4, 24) & ~0x7f) == 0 && (tileAtOffset(box[0] - 4, 24) & ~0x7f) == 0) {
                            forceState(38, true, true);
                            nextState = 50;
                            posX -= mirror(6);
                            posY += 24;
                            fixedX = posX << 8;
                            fixedY = posY << 8;
                        }

                        restoreBox();
                        break;
                    }

                    if (MainGameCanvas.isJustPressed(65552)) {
                        tryAttack();
                    }
                    break;
                }
                // Ladder climbing. With mask 16386 the actor climbs on while tile 2 is at the
                // head. When the ladder ends with open space above, it steps off the top, unless a
                // type 37 actor stands within 4 pixels across and 16 up and down of the head.
                case -8:
                case 19:
                    if (MainGameCanvas.isHeld(16386)) {
                        if (tileAtOffset(0, box[1]) == 2) {
                            setState(19);

                            // velY is forced upward and nextState -8 is kept so the climb
                            // continues.
                            velY = -Math.abs(velY);
                            nextState = -8;
                            break;
                        } else if ((tileAtOffset(0, box[1] - 1) & ~0x7f) == 0) {
                            boolean canClimb = true;

                            for (int idx = 0; idx < active.size(); idx++) {
                                Actor other;
                                if ((other = (Actor) active.elementAt(idx)).type == 37 && Math.abs(other.posX - posX) < 4
                                        && Math.abs(other.posY - (posY + box[1])) < 16) {
                                    canClimb = false;
                                    break;
                                }
                            }

                            if (canClimb) {
                                posY += box[1];

                                settle();

                                setState(17);
                                nextState = 0;
                            }
                        }
                    } else if (MainGameCanvas.isDoubleTapped(32896)) {
                        // A double tap of mask 32896 lets go of the ladder into state 41.
                        setState(41);
                    } else if (MainGameCanvas.isHeld(32896) || (tileAtOffset(0, 1) & ~0x7f) != 0) {
                        // A step down that runs on after the key is let go stands on the floor it
                        // reaches, as holding down does. Holding down for more than 5 frames on a
                        // ladder lets go and falls.
                        if (airFrames > 5) {
                            setState(41);
                            break;
                        }
                        // Tile 2 under the feet continues the climb downward; a value outside
                        // 0..127 there stands the actor on it.
                        if (tileAtOffset(0, 1) == 2) {
                            forceState(19, true, true);

                            velY = Math.abs(velY);
                            nextState = -8;
                        }

                        if ((tileAtOffset(0, 1) & ~0x7f) != 0)
                            setState(0);
                    } else if (MainGameCanvas.isJustPressed(65552))
                        tryAttack();
                    break;
                // From -7 and 60, mask 32896 drops the actor; the hang sequence to state 38 is
                // then set up on the same tick.
                case -7:
                case 60:
                    if (MainGameCanvas.isJustPressed(32896)) {
                        moveTo(posX, posY + 2);
                        setState(50);

                        groundY = posY;
                    }

                    loadBox(43, 0);
                    setState(38);
                    nextState = 43;
                    break;
                // Ground states: standing, its -5 variant, walking (5) and state 7.
                case -5:
                case 0:
                case 5:
                case 7: {
                    // wall is true unless onLadder holds and neither the cell ahead nor the one
                    // after that is tile 5 over a non-open cell; the jump tests below need it.
                    boolean wall = !(onLadder && (tileAtOffset(0, 0) != 5 || (tileAtOffset(8, 0) & ~0x7f) == 0)
                            && (tileAtOffset(8, 0) != 5 || (tileAtOffset(16, 0) & ~0x7f) == 0));
                    // The turn and walk states are only chosen once a standing animation ends or
                    // the actor is already moving. Off the ladder, with airFrames above 7, no
                    // energy or the tired flag, the alternative pair 8 and 4 is used.
                    if (state != 0 || animDone) {
                        if (!onLadder && (airFrames > 7 || MainGameCanvas.energy <= 0 || MainGameCanvas.tired)) {
                            handleTurn(8, 4, 0);
                        } else if (!tryStepBack(0)) {
                            handleTurn(8, 5, -5);
                        }
                    }

                    // Mask 32896: tryClimb may start a descent, else the actor crouches (31, then
                    // -3). A ladder under the feet, or rail tile -124 under both edges, overrides
                    // that choice.
                    if (MainGameCanvas.isJustPressed(32896)) {
                        if (!tryClimb(false)) {
                            setState(31);
                            nextState = -3;
                        }

                        int tileX = findTileX(0, box[2], 1, 2);
                        if (tileX != -1) {
                            forceState(17, true, true);

                            nextState = -8;
                            // The x snaps into the ladder column: tileX 50 gives 48 + 3 = 51.
                            posX = tileX / 8 * 8 + 2 + 1;
                            fixedX = posX << 8;
                            break;
                        }
                        if (tileAtOffset(box[2], 1) == -124 && tileAtOffset(box[0], 1) == -124) {
                            setState(59);
                            nextState = 58;
                        }
                        break;
                    }
                    // Mask 16386 tries in order: entering tile 3 on layer 1, a ladder at head
                    // height, stepping up a one-tile ledge, tile 4 overhead, bars above (tile 4,
                    // or rails -125 or -124), a ledge from findLedge, and finally a plain jump.
                    if (MainGameCanvas.isJustPressed(16386)) {
                        // On tile 3 the x snaps to the boundary shared with the tile 3 next to it:
                        // posX 37 with tile 3 to the right becomes 40.
                        if (tileAtOffset(0, 0) == 3) {
                            if (MainGameCanvas.tileAt(posX + 8, posY) == 3)
                                posX = (posX / 8 + 1) * 8;
                            else if (MainGameCanvas.tileAt(posX - 8, posY) == 3)
                                posX = posX / 8 * 8;
                            fixedX = posX << 8;
                            setState(22);
                            nextState = -16;
                            layer = 1;
                            break;
                        }

                        int tileX = findTileX(0, box[2], box[1], 2);
                        if (tileX != -1) {
                            setState(19);
                            nextState = -8;
                            posX = tileX / 8 * 8 + 2 + 1;
                            fixedX = posX << 8;
                            break;
                        }

                        if ((tileAtOffset(box[2] + 8, -16) & ~0x7f) == 0 && (tileAtOffset(box[2] + 8, -8) & ~0x7f) != 0
                                && (tileAtOffset(box[2] + 8, 0) & ~0x7f) != 0 && (tileAtOffset(box[2] + 8 - 8, 0) & ~0x7f) == 0
                                && tileAtOffset(box[2] + 8, -24) != 4 && (tileAtOffset(box[2] + 8, -24) & ~0x7f) == 0) {
                            moveTo(posX, posY);

                            step();

                            setState(29);
                            nextState = 0;
                            break;
                        }

                        if (tileAtOffset(box[2], box[1]) == 4) {
                            setState(38);
                            nextState = 43;
                            // The y snaps into the next 8-pixel row: posY 50 becomes 56 + 4 = 60.
                            posY = (posY / 8 + 1) * 8 + 4;
                            fixedY = posY << 8;
                            break;
                        }

                        // Both box edges must meet tile 4 within 21 pixels above the head. The
                        // target then puts the head at the middle of the row hitY lies in.
                        if (scanTiles(posX + box[2], posY + box[1], posX + box[2], posY + box[1] - 24 + 3, 4) == 4
                                && scanTiles(posX + box[0] + 1, posY + box[1], posX + box[0] + 1, posY + box[1] - 24 + 3, 4) == 4) {
                            targetX = posX;
                            targetY = hitY / 8 * 8 + 4 - box[1];

                            setState(10);
                            nextState = 60;
                            break;
                        }

                        // A rail counts when all three columns meet it. The scan for -125 is taken
                        // as found when it returns -124, as the scan for -124 does.
                        if (scanTiles(posX, posY + box[1], posX, posY + box[1] - 24 + 3, -125) == -124
                                && scanTiles(posX + box[0], posY + box[1], posX + box[0], posY + box[1] - 24 + 3, -125) == -124
                                && scanTiles(posX + box[2], posY + box[1], posX + box[2], posY + box[1] - 24 + 3, -125) == -124
                                || scanTiles(posX, posY + box[1], posX, posY + box[1] - 24 + 3, -124) == -124
                                && scanTiles(posX + box[0], posY + box[1], posX + box[0], posY + box[1] - 24 + 3, -124) == -124
                                && scanTiles(posX + box[2], posY + box[1], posX + box[2], posY + box[1] - 24 + 3, -124) == -124) {
                            targetX = posX;
                            targetY = hitY / 8 * 8 + 4 - box[1];

                            setState(10);
                            nextState = 58;
                            break;
                        }

                        if (findLedge()) {
                            setState(10);
                            nextState = 15;
                            break;
                        }

                        for (int index = 0; index < active.size(); index++) {
                            active.elementAt(index);
                        }
                        // The jump (11, then 12) needs wall and either a state other than 7 with
                        // no -127 four pixels ahead at head height, or tile 5 at the feet.
                        if ((state != 7 && tileAtOffset(box[2] + 4, box[1]) != -127 || tileAtOffset(0, 0) == 5) && wall) {
                            setState(11);
                            nextState = 12;
                        }
                        break;
                    }
                    // Masks 1 and 4 turn to that side and try a ledge, a jump or a step-up; masks
                    // 64 and 256 start a crouched walk, except onLadder. Mask 65552 attacks, or
                    // fires straight up when no attack connects and locked is clear.
                    if (!MainGameCanvas.isJustPressed(1) && !MainGameCanvas.isJustPressed(4)) {
                        if (!MainGameCanvas.isJustPressed(64) && !MainGameCanvas.isJustPressed(256) || onLadder) {
                            if (MainGameCanvas.isJustPressed(65552)) {
                                if (!tryAttack() && !locked) {
                                    aimAngle = 90;
                                    fireWeapon(0);
                                }
                                break;
                            }
                            // Mask 512, with mask 65552 not down and ammo left, raises the aim at
                            // 90 degrees through state 7 into aiming (2).
                            if (MainGameCanvas.isDown(65552) || !MainGameCanvas.isJustPressed(512) || slots[activeSlot][0] <= 0) {
                                break;
                            }
                            aimAngle = 90;
                            setState(7);
                            nextState = 2;
                            break;
                        }
                        facingLeft = MainGameCanvas.isJustPressed(64);
                        setState(31);
                        nextState = 37;
                        break;
                    }
                    facingLeft = MainGameCanvas.isJustPressed(1);
                    if (findLedge()) {
                        setState(10);
                        nextState = 15;
                        break;
                    }
                    // A -127 ahead at head height blocks the move. With no -127 ahead at the feet
                    // either the actor jumps; otherwise it steps up through state 29.
                    if (wall && tileAtOffset(box[2] + 4, box[1]) != -127) {
                        if (tileAtOffset(box[2] + 4, box[3]) != -127) {
                            setState(11);
                            nextState = 12;
                            break;
                        }
                        moveTo(posX, posY);

                        step();

                        setState(29);
                        nextState = 0;
                    }
                    break;
                }
                // Crouched states: crawl or turn, stand with mask 16386, go down with mask 32896,
                // fire low with mask 65552, aim crouched with mask 512.
                case -3:
                case 35:
                case 37:
                    // tryStepBack runs first, so a crouched actor at an open edge steps off before
                    // any turn is chosen.
                    if (!tryStepBack(37)) {
                        handleTurn(36, 35, -3);
                    }

                    if (!MainGameCanvas.isJustPressed(1) && !MainGameCanvas.isJustPressed(4)) {
                        if (!MainGameCanvas.isJustPressed(64) && !MainGameCanvas.isJustPressed(256) || onLadder) {
                            if (MainGameCanvas.isJustPressed(16386)) {
                                if (tileAtOffset(0, 0) == 3) {
                                    if (MainGameCanvas.tileAt(posX + 8, posY) == 3)
                                        posX = (posX / 8 + 1) * 8;
                                    else if (MainGameCanvas.tileAt(posX - 8, posY) == 3)
                                        posX = posX / 8 * 8;
                                    fixedX = posX << 8;
                                    setState(22);
                                    nextState = -16;
                                    layer = 1;
                                    break;
                                }
                                if ((tileAtOffset(box[2] + 8, -16) & ~0x7f) == 0 && (tileAtOffset(box[2] + 8, -8) & ~0x7f) != 0
                                        && (tileAtOffset(box[2] + 8, 0) & ~0x7f) != 0 && (tileAtOffset(box[2] + 8 - 8, 0) & ~0x7f) == 0
                                        && tileAtOffset(box[2] + 8, -24) != 4 && (tileAtOffset(box[2] + 8, -24) & ~0x7f) == 0) {
                                    moveTo(posX - mirror(1), posY);

                                    step();

                                    setState(29);
                                    nextState = 0;
                                    break;
                                }

                                // With nothing to climb, mask 16386 checks contacts and stands up;
                                // standUp falls back to crouch 37 when the head is blocked.
                                tryInteract();
                                standUp();
                                break;
                            }
                            if (MainGameCanvas.isJustPressed(32896)) {
                                int tileX = findTileX(0, box[2], 1, 2);
                                if (tileX != -1) {
                                    forceState(17, true, true);

                                    nextState = -8;
                                    posX = tileX / 8 * 8 + 2 + 1;
                                    fixedX = posX << 8;
                                    break;
                                }
                                if (tileAtOffset(box[2], 1) == -124 && tileAtOffset(box[0], 1) == -124) {
                                    setState(59);
                                    nextState = 58;
                                    break;
                                }
                                tryClimb(false);
                                break;
                            }
                            if (MainGameCanvas.isJustPressed(65552)) {
                                if (!tryAttack() && !locked) {
                                    aimAngle = 90;
                                    fireWeapon(37);
                                }
                                break;
                            }
                            if (MainGameCanvas.isJustPressed(512) && slots[activeSlot][0] > 0) {
                                aimAngle = 90;
                                setState(37);
                                nextState = 33;
                            }
                            break;
                        }
                        facingLeft = MainGameCanvas.isJustPressed(64);
                        setState(35);
                        nextState = 37;
                        break;
                    }
                    facingLeft = MainGameCanvas.isJustPressed(1);
                    // Standing up to the side keys only moves on when standUp found head room. A
                    // ledge is tried first, and off the ladder a jump is queued.
                    if (standUp()) {
                        if (findLedge()) {
                            setState(10);
                            nextState = 15;
                            break;
                        }

                        setState(0);
                        if (!onLadder)
                            nextState = 11;
                    }
                    break;
                // Aiming states: masks 1 and 4 set 45 degrees and masks 64 and 256 set 135.
                // Pressing toward the back turns, pressing the facing key or mask 512 lowers the
                // weapon, and masks 16386 and 32896 sweep the angle.
                case 2:
                case 33:
                    if (!MainGameCanvas.isJustPressed(1) && !MainGameCanvas.isJustPressed(4)) {
                        if (!MainGameCanvas.isJustPressed(64) && !MainGameCanvas.isJustPressed(256)) {
                            // States 2 and 33 turn through 8 and 36, which flip the facing when
                            // they end and resume the same aiming state.
                            if ((MainGameCanvas.isJustPressed(4104) || MainGameCanvas.isJustPressed(1) || MainGameCanvas.isJustPressed(64)) && !facingLeft
                                    || (MainGameCanvas.isJustPressed(8224) || MainGameCanvas.isJustPressed(4) || MainGameCanvas.isJustPressed(256)) && facingLeft) {
                                if (state == 2) {
                                    setState(8);
                                    nextState = 2;
                                    break;
                                }
                                setState(36);
                                nextState = 33;
                                break;
                            }
                            if (MainGameCanvas.isJustPressed(4104) && facingLeft || MainGameCanvas.isJustPressed(8224) && !facingLeft || MainGameCanvas.isJustPressed(512)) {
                                if (state == 2) {
                                    setState(0);
                                    break;
                                }
                                setState(37);
                                break;
                            }
                            // A fresh press moves 2 degrees. Holding then grows the step by one
                            // each tick up to 6, so angles from a press change by -2, -2, -3, -4,
                            // -5, -6, -6 and so on.
                            if (MainGameCanvas.isJustPressed(16386)) {
                                aimAngle -= 2;
                                aimStep = -2;
                            } else if (MainGameCanvas.isJustPressed(32896)) {
                                aimAngle += 2;
                                aimStep = 2;
                            } else if (MainGameCanvas.isDown(16386)) {
                                aimAngle += aimStep;

                                aimStep--;
                                aimStep = Math.max(aimStep, -6);
                            } else if (MainGameCanvas.isDown(32896)) {
                                aimAngle += aimStep;

                                aimStep++;
                                aimStep = Math.min(aimStep, 6);
                            } else if (MainGameCanvas.isReleased(49282)) {
                                // Releasing the sweep masks resets aimStep, so the next hold
                                // starts slow again.
                                aimStep = 0;
                            }
                        } else {
                            aimAngle = 135;
                        }
                    } else {
                        aimAngle = 45;
                    }

                    // The aim is clamped to 30..150 degrees, which keeps the frame formula within
                    // frames 0..6.
                    if (aimAngle < 30) {
                        aimAngle = 30;
                    }

                    if (aimAngle > 150) {
                        aimAngle = 150;
                    }

                    frame = (aimAngle - 30 + 10) / 20;
                    frameIndex = animation.getFrameIndex(state, frame);

                    // Firing uses the current aiming state, so fireWeapon returns to 2 or 33
                    // afterwards while ammo lasts.
                    if (MainGameCanvas.isJustPressed(65552)) {
                        fireWeapon(state);
                    }
                    break;
                // Walking (4): at an open edge tryStepBack enters state 9. Otherwise holding
                // toward the facing keeps walking, holding away turns (8), and no key stops (9);
                // both of the latter end standing.
                case 4:
                    if (!tryStepBack(9)) {
                        if (MainGameCanvas.isDown(4104) && facingLeft || MainGameCanvas.isDown(8224) && !facingLeft) {
                            setState(4);
                        } else if (MainGameCanvas.isDown(4104) && !facingLeft || MainGameCanvas.isDown(8224) && facingLeft) {
                            setState(8);
                            nextState = 0;
                        } else {
                            setState(9);
                            nextState = 0;
                        }
                        break;
                    }
                    setState(9);
                    nextState = 0;
                    break;
                // On the rope (54), mask 32896 releases through 47 and holding mask 16386 climbs
                // (52).
                case 54:
                    if (MainGameCanvas.isJustPressed(32896)) {
                        setState(47);
                        nextState = 0;
                    } else if (MainGameCanvas.isHeld(16386)) {
                        setState(52);
                        nextState = 55;
                    }
                    break;
                // Hanging on the rope (55): holding mask 32896 slides down (49), or drops off
                // through 47 when a value outside 0..127 lies 44 below. Holding mask 16386 climbs
                // off onto tile 5 at either edge of the head, turning for the box[0] edge, or
                // climbs up when the head is open.
                case 55:
                    if (MainGameCanvas.isHeld(32896)) {
                        if ((tileAtOffset(0, 44) & ~0x7f) != 0) {
                            setState(54);

                            groundY = posY;

                            settle();
                            moveTo(posX, posY - 40);

                            setState(47);
                            nextState = 0;
                        } else {
                            setState(49);
                            nextState = 55;
                        }
                    } else if (MainGameCanvas.isHeld(16386)) {
                        if (tileAtOffset(box[2], box[1] + 8) == 5) {
                            // The y lands in the rope row below: with posY + box[1] + 8 at 60 this
                            // gives 56 + 16 = 72.
                            posY = (posY + box[1] + 8) / 8 * 8 + 16;

                            fixedY = posY << 8;
                            setState(53);
                            nextState = 0;
                        } else if (tileAtOffset(box[0], box[1] + 8) == 5) {
                            turnAround();
                            posY = (posY + box[1] + 8) / 8 * 8 + 16;
                            fixedY = posY << 8;

                            setState(53);
                            nextState = 0;
                        } else if ((tileAtOffset(0, box[1]) & ~0x7f) == 0) {
                            setState(52);
                            nextState = 55;
                        }
                    }
                    break;
                // On the rail (58), each rail tile value can start a move along it; the second
                // call only runs when the first left the state unchanged.
                case 58:
                    handleEdgeTurn(18, 58, -125);

                    if (state == 58) {
                        handleEdgeTurn(18, 58, -124);
                    }

                    if (MainGameCanvas.isJustPressed(32896)) {
                        moveTo(posX, posY + 2);
                        setState(50);

                        layer = 3;
                        groundY = posY;
                    } else if (MainGameCanvas.isJustPressed(16386)) {
                        // Climbing up from the rail needs rail -124 just over the head and no -127
                        // at either edge 8 pixels higher.
                        if (tileAtOffset(0, box[1] + 1) == -124 && tileAtOffset(box[0] + 1, box[1] - 8) != -127
                                && tileAtOffset(box[2] - 1, box[1] - 8) != -127) {
                            // The actor is lifted 16 pixels only for the overlap test against type
                            // 37 actors, and posY is restored before anything else uses it.
                            posY -= 16;

                            boolean canClimb = true;

                            for (int idx = 0; idx < active.size(); idx++) {
                                Actor other;
                                if ((other = (Actor) active.elementAt(idx)).type == 37 && overlaps(other)) {
                                    canClimb = false;
                                    break;
                                }
                            }

                            posY += 16;

                            if (canClimb) {
                                posY += box[1] - 8;

                                settle();

                                setState(17);
                                nextState = 0;
                            }
                        }
                    } else if (MainGameCanvas.isJustPressed(65552)) {
                        tryAttack();
                    }
                    break;
                default:
                    break;
            }
        }

        // In the walking and moving states, tryClimb(true) lets the actor walk off an edge into a
        // climb down, a rope grab or a drop.
        boolean moving = state == 5 || state == 4 || state == 9 || state == 35;

        if (moving) {
            tryClimb(true);
        }

        // A value outside 0..127 just past box[2] at the head, the middle or the feet stops
        // forward motion: upright states go to 7 and crawling to 37.
        if ((tileAtOffset(box[2] + 1, box[1]) & ~0x7f) != 0 || (tileAtOffset(box[2] + 1, box[1] + box[3] / 2) & ~0x7f) != 0
                || (tileAtOffset(box[2] + 1, box[3]) & ~0x7f) != 0) {
            if (state == 5 || state == 0) {
                setState(7);
            } else if (state == 4) {
                setState(7);
            } else if (state == 35) {
                setState(37);
            }
        }

        // airFrames counts ticks in state 5 and in state 17 while velY is downward, and resets in
        // every other case.
        if (state != 5 && (state != 17 || velY <= 0))
            airFrames = 0;
        else
            airFrames++;

        // idleFrames counts ticks in state 0, and in state -5 on frames other than 3.
        if (state != 0 && (state != -5 || frame == 3))
            idleFrames = 0;
        else
            idleFrames++;

        // cooldown stops at -1, below the 0 that fireWeapon needs.
        if (cooldown >= 0)
            cooldown--;

        // Out of water air regains 20 per tick up to 100; under water it loses 2 per tick, so a
        // full 100 lasts 50 ticks. At 0 the actor takes 35 damage each time timer is a multiple of
        // 10.
        if (tileAtOffset(0, box[1]) != 6 && (water == null || posY + box[1] <= water.posY)) {
            if (air < 100) {
                air += 20;

                // On reaching 100 the bar is drawn once with false.
                if (air >= 100) {
                    if (air != 120) {
                        air = 100;
                        MainGameCanvas.updateHealthBar(air, false);
                    } else
                        air = 100;
                }
            }
        } else {
            air -= 2;

            if (air <= 0) {
                air = 0;
                // timer is shared with reactTo and applyInput, so a knockback resets the drowning
                // count.
                if (timer % 10 == 0) {
                    takeDamage(this, 26, 35);
                }
                timer++;
            }
        }
        if (air < 100)
            MainGameCanvas.updateHealthBar(air, true);

        // prevLayer was read at the start of the tick, so any layer change during it requests a
        // full redraw.
        if (prevLayer != layer)
            MainGameCanvas.redrawAll = true;

        // Mask 1024 toggles the shared pause flag once per press.
        if (MainGameCanvas.isJustPressed(1024)) {
            paused = !paused;
        }
    }

    /**
     * When the tile under the box[2] edge is open and not a ladder, steps and moves 8 back. It
     * keeps the move and enters newState only when fixedX ends somewhere other than the old value
     * minus velX; otherwise the old x is restored and false tells the caller to try something
     * else.
     */
    private boolean tryStepBack(int newState) {
        if ((tileAtOffset(box[2], 1) & ~0x7f) == 0 && tileAtOffset(box[2], 1) != 2) {
            int oldX = fixedX;
            step();
            moveTo(posX - mirror(8), posY);
            if (oldX - velX != fixedX) {
                setState(newState);
                return true;
            } else {
                fixedX = oldX;
                posX = oldX >> 8;
            }
        }
        return false;
    }

    /**
     * Sets state 0 and checks head room at both edges, each inset by 1. With room, it pushes 1
     * pixel away from a blocked edge and returns true; without room the actor stays crouched in 37
     * and false is returned.
     */
    public final boolean standUp() {
        setState(0);
        if ((tileAtOffset(box[2] - 1, box[1]) & ~0x7f) == 0 && (tileAtOffset(box[0] + 1, box[1]) & ~0x7f) == 0) {
            if ((tileAtOffset(box[2], box[1]) & ~0x7f) != 0)
                moveTo(posX - 1, posY);
            if ((tileAtOffset(box[0], box[1]) & ~0x7f) != 0 && (tileAtOffset(box[2] + 1, box[1]) & ~0x7f) == 0)
                moveTo(posX + 1, posY);

            return true;
        } else {
            setState(37);
            return false;
        }
    }

    /**
     * Tries to start climbing down past an edge. attached is true for moving states and skips the
     * side probes; false comes from key handlers and may also look behind, turning around if that
     * side fits. It ends in a rope grab (48), a drop (27, then 50) or a hang (16, then -29),
     * returning true, or returns false with nothing changed.
     */
    private boolean tryClimb(boolean attached) {
        // A climb is possible when the tile under the box[2] edge is open and is not a ladder.
        boolean canClimb = (tileAtOffset(box[2], 1) & ~0x7f) == 0 && tileAtOffset(box[2], 1) != 2;
        boolean canReach = false;
        if (!attached) {
            // The probe column lies halfway to 8 past box[2]: box[2] 6 gives (6 + 8) >> 1 = 7. It
            // must be clear of -128 from 4 above to 24 below, and the tile under it must not be 2,
            // -125, -124 or -1.
            boolean atOrigin = scanTiles(posX + mirror(box[2] + 8 >> 1), posY - 4,
                    posX + mirror(box[2] + 8 >> 1), posY + 24, -128) == 0;
            int tile = tileAtOffset(box[2] + 8 >> 1, 1);
            canReach = atOrigin && tile != 2 && tile != -125 && tile != -124 && tile != -1;
            if (canReach) {
                posX += mirror(4);
                canClimb = true;
            } else if (state == -3 || state == 37 || state == 35) {
                // Only crouched actors look behind: on success they move 4 back and turn around,
                // and otherwise the method returns false.
                atOrigin = scanTiles(posX + mirror(box[0] - 8 >> 1), posY,
                        posX + mirror(box[0] - 8 >> 1), posY + 24, -128) == 0;
                tile = tileAtOffset(box[0] - 8 >> 1, 1);
                canReach = atOrigin && tile != 2 && tile != -125 && tile != -124 && tile != -1;
                if (canReach) {
                    posX -= mirror(4);
                    canClimb = true;
                    turnAround();
                } else
                    return false;
            }
        }
        if (canClimb) {
            if (!canReach) {
                // Without a reach found by the probes, canReach comes from a 48-pixel scan clear
                // of -127 at box[2], plus checks of the tiles under box[2] and 8 beyond it.
                boolean atOrigin = scanTiles(posX + mirror(box[2]), posY,
                        posX + mirror(box[2]), posY + 48, -127) == 0;
                int tile = tileAtOffset(box[2] + 8, 1);
                atOrigin = atOrigin && tile != 2 && tile != -125 && tile != -124 && tile != -1;
                tile = tileAtOffset(box[2], 1);

                canReach = atOrigin && tile != 2 && tile != -125 && tile != -124 && tile != -1;
            }
            step();
            moveTo(posX - mirror(8), posY);

            // Tile 5 beside the edge means a rope, which takes priority over both the drop and the
            // hang.
            if (tileAtOffset(box[2] + 1, 1) == 5) {
                setState(48);
                nextState = 55;
            } else if (!canReach) {
                setState(27);
                nextState = 50;
                groundY = posY;
            } else {
                // The hang turns the actor to face the wall it came from and places it 27 pixels
                // lower at the edge.
                moveTo(posX + mirror(8), posY + 27);

                turnAround();

                forceState(16, true, true);
                nextState = -29;
            }
            return true;
        }
        return false;
    }

    /**
     * Probes the row offsetY from the actor every 8 pixels from minX and returns the world x of
     * the first tile equal to tileType, or -1. The probe count is (maxX - minX) / 8 + 1, so maxX 6
     * probes only 0 and maxX 17 probes 0, 8 and 16.
     */
    private int findTileX(int minX, int maxX, int offsetY, int tileType) {
        int count = (maxX - minX) / 8 + 1;
        for (int step = 0; step < count; step++) {
            int tileX = minX + step * 8;
            if (tileX > maxX) {
                tileX = maxX;
            }
            if (tileAtOffset(tileX, offsetY) == tileType) {
                return posX + mirror(tileX);
            }
        }
        return -1;
    }

    /**
     * Searches up to three tile rows upward from two tiles above posY, and three columns around
     * the actor, for a ledge. The cell must be open and not a ladder, the cell beyond it must be
     * non-open with an open non-ladder cell above, and the cell two rows below must be open. On
     * success targetX and targetY get the grab point and true is returned.
     */
    private boolean findLedge() {
        for (int rowUp = 0; rowUp < 3; rowUp++) {
            // For posY 100 the rows tried are 10, 9 and 8, top to bottom in that order of search.
            int row = (posY - 16) / 8 - rowUp;
            for (int col = 0; col < 3; col++) {
                // Columns run from one behind to one ahead through mirror, so the nearest ones
                // behind are tried first.
                int tileX = posX / 8 + mirror(col - 1);
                if ((MainGameCanvas.tileAt(tileX << 3, row << 3) & ~0x7f) == 0
                        && MainGameCanvas.tileAt(tileX << 3, row << 3) != 2
                        && (MainGameCanvas.tileAt(tileX + mirror(1) << 3, row << 3) & ~0x7f) != 0
                        && (MainGameCanvas.tileAt(tileX + mirror(1) << 3, row - 1 << 3) & ~0x7f) == 0
                        && MainGameCanvas.tileAt(tileX + mirror(1) << 3, row - 1 << 3) != 2
                        && (MainGameCanvas.tileAt(tileX << 3, row + 2 << 3) & ~0x7f) == 0) {
                    // targetX is the cell centre and targetY puts the box top at the top of the
                    // row.
                    targetX = (tileX << 3) + 4;
                    targetY = (row << 3) - box[1];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hits the first live type 37 actor on the same layer that this actor touches, with an action
     * code chosen by the state; states without a code do nothing. Returns true after a hit.
     */
    private boolean tryInteract() {
        for (int index = 0; index < active.size(); index++) {
            Actor other = (Actor) active.elementAt(index);
            if (other != this) {
                switch (other.type) {
                    case 37:
                        if (other.isAlive() && layer == other.layer) {
                            int action = -1;

                            if (state == 41 || state == 50 || state == 13 || state == 47) {
                                action = 1;
                            } else if (state == 14) {
                                action = 16;
                            } else if (state == 21) {
                                action = 9;
                            } else if (state == 40) {
                                action = 2;
                            }

                            if (action != -1) {
                                // updateBounds runs before touches so the test uses this frame's
                                // box.
                                updateBounds();
                                if (other.touches(this)) {
                                    if (state == 47 || state == 50) {
                                        // A fall that began below the other actor's top cannot
                                        // stomp it, and the method returns false without scanning
                                        // further.
                                        if (groundY > other.posY + other.box[1]) {
                                            return false;
                                        }

                                        // A near-vertical landing with velY under 5200 bounces up
                                        // 16 pixels into state 57.
                                        if (velX == 0 && velY < 5200) {
                                            setState(57);

                                            moveTo(posX, posY - 16);

                                            nextState = 0;
                                            settle();
                                        }
                                    } else if (state == 40) {
                                        // The hang attack (40) pulls the target to this actor's x
                                        // before the damage.
                                        other.moveTo(posX, other.posY);
                                    }

                                    other.takeDamage(this, action, 100);

                                    return true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Tries the attack that fits the current state against each actor in turn, returning true at
     * the first that connects. Types 11 and 21 can be grabbed from rest; type 37 is hit in ways
     * that depend on state, with the position shifted only for the overlap test.
     */
    private boolean tryAttack() {
        for (int index = 0; index < active.size(); index++) {
            Actor other = (Actor) active.elementAt(index);
            if (other != this) {
                switch (other.type) {
                    case 11:
                    case 21:
                        if ((isCrouching() || state == 0 || state == -5 || state == 7 || state == 6) && overlaps(other)) {
                            // A grab target with status 3 is skipped and the scan moves on to the
                            // next actor.
                            if (other.status == 3) {
                                break;
                            }

                            // The grab lines up on the target's x and starts the hold (44), which
                            // update counts up through meter.
                            moveTo(other.posX, posY);

                            setState(44);
                            meter = 0;

                            heldEntity = other;

                            return true;
                        }
                        break;
                    case 37:
                        if (other.isAlive() && layer == other.layer) {
                            if (state == 43 || state == -9) {
                                // Hanging attacks test the space 24 pixels below with box set 0,
                                // and the position and box are restored on both outcomes.
                                posY += 24;

                                loadBox(0, 0);

                                if (overlaps(other)) {
                                    setState(40);
                                    nextState = 43;
                                    posY -= 24;

                                    restoreBox();
                                    return true;
                                } else
                                    posY -= 24;

                                restoreBox();
                            } else if (state == 17 || state == -8) {
                                // On the ladder the test box is raised 8 pixels and the target
                                // must be more than 8 above; the position is restored after both
                                // outcomes.
                                posY -= 8;

                                if (overlaps(other) && posY - other.posY > 8) {
                                    setState(20);
                                    nextState = -8;

                                    other.takeDamage(this, 9, 100);

                                    posY += 8;

                                    return true;
                                }

                                posY += 8;
                            } else if (state == -29) {
                                // From the hang (-29) the test reaches down by box[1] and 4
                                // forward, and the offsets are undone on both paths.
                                posY += box[1];
                                posX += mirror(4);
                                if (overlaps(other)) {
                                    posY -= box[1];
                                    setState(21);
                                    nextState = -29;
                                    return true;
                                } else {
                                    posY -= box[1];
                                    posX -= mirror(4);
                                }
                            } else {
                                // The standing strike also tries 6 pixels ahead and needs the
                                // target within 5 pixels vertically. It turns the target to face
                                // the same way and moves it onto this actor's x.
                                boolean hit = overlaps(other);
                                if (!hit) {
                                    posX += mirror(6);
                                    if (overlaps(other)) {
                                        hit = true;
                                    }
                                    posX -= mirror(6);
                                }

                                if (hit && Math.abs(other.posY - posY) <= 5) {
                                    setState(56);
                                    nextState = 0;
                                    other.facingLeft = facingLeft;

                                    other.moveTo(posX, other.posY);

                                    other.takeDamage(this, 18, 100);

                                    return true;
                                }
                            }
                        }

                        // The rail and -16 attacks are tried whether or not the state checks above
                        // connected, and use their own offsets.
                        if (other.isAlive() && state == 58) {
                            posY -= 16;
                            if (overlaps(other)) {
                                setState(20);
                                nextState = 58;
                                other.takeDamage(this, 9, 100);

                                posY += 16;
                                return true;
                            } else {
                                posY += 16;
                            }
                        } else if (other.isAlive() && state == -16) {
                            if (overlaps(other)) {
                                other.moveTo(posX, other.posY);

                                setState(23);
                                nextState = -16;
                                other.takeDamage(this, 8, 35);

                                return true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Starts a move of moveState along tile with velX signed toward the held side, probing the
     * edge one pixel past the box on that side.
     */
    private void handleHangMove(int moveState, int followState, int tile) {
        if (MainGameCanvas.isHeld(4104)) {
            // With mask 4104 the probe is on the box[0] side, or box[2] when facing left; mask
            // 8224 mirrors this.
            int probeX = box[0] - 1;
            if (facingLeft)
                probeX = box[2] + 1;
            // A move is allowed when the probe tile is the given tile, or when both are non-solid,
            // and probe[0] is not solid.
            if (((tile & ~0x7f) == 0 && (tileAtOffset(probeX, box[1]) & ~0x7f) == 0 || tileAtOffset(probeX, box[1]) == tile) && (probe[0] & ~0x7f) == 0) {
                setState(moveState);
                // Only the sign of velX is set; its size is kept from before.
                velX = -Math.abs(velX);

                nextState = followState;
            }
        } else if (MainGameCanvas.isHeld(8224)) {
            int probeX = box[2] + 1;
            if (facingLeft)
                probeX = box[0] - 1;

            if (((tile & ~0x7f) == 0 && (tileAtOffset(probeX, box[1]) & ~0x7f) == 0 || tileAtOffset(probeX, box[1]) == tile) && (probe[0] & ~0x7f) == 0) {
                setState(moveState);

                velX = Math.abs(velX);
                nextState = followState;
            }
        }
    }

    /**
     * On a rail of the given tile at head height, holding mask 12328 sets the facing from mask
     * 4104. The move starts only when the same tile continues just past box[2].
     */
    private void handleEdgeTurn(int moveState, int followState, int tile) {
        if (tileAtOffset(0, box[1]) != tile)
            return;

        if (MainGameCanvas.isHeld(12328)) {
            facingLeft = MainGameCanvas.isHeld(4104);
            if (tileAtOffset(box[2] + 1, box[1]) == tile) {
                setState(moveState);
                nextState = followState;
            }
        }
    }

    /**
     * Holding mask 12328 picks turnState or moveState and queues followState; without it the state
     * is left as is.
     */
    private void handleTurn(int turnState, int moveState, int followState) {
        if (MainGameCanvas.isHeld(12328)) {
            // Pressing against the current facing plays turnState, otherwise moveState.
            if (facingLeft != MainGameCanvas.isHeld(4104))
                setState(turnState);
            else
                setState(moveState);
            nextState = followState;
        }
    }

    /**
     * Sets gravity and tile kills, calls the Actor physics for type 38 in non-negative states,
     * handles rail and hang movement, and updates the hidden flag and variant.
     */
    public final void updatePhysics() {
        useGravity = true;

        // The rail states 18 and 59 turn gravity off.
        if (state == 18 || state == 59) {
            useGravity = false;
        }

        // The body centre column crossing tile 1 kills the actor outside the hang states 15, -29
        // and 16, and gravity is turned off for it.
        if (scanTiles(posX + (box[0] + box[2]) / 2, posY + box[1], posX + (box[0] + box[2]) / 2,
                posY + box[3], 1) == 1 && state != 15 && state != -29 && state != 16) {
            hp = 0;
            useGravity = false;
        }

        if (type == 38 && state >= 0)
            super.updatePhysics();

        int tile;
        // A rail move (18) with speed slides along and enters state 58 when tile 4, -125 or -124
        // is not at the head.
        if (state == 18 && velX != 0 && (tile = tileAtOffset(box[2], box[1])) != 4 && tile != -125 && tile != -124) {
            if (velX > 0)
                slideRight();
            else
                slideLeft();

            if (state == 18)
                setState(58);
        }

        // Bar moving (39) stops once the leading edge leaves tile 4, snapping x back to the
        // 8-pixel boundary and hanging in 43.
        if (state == 39) {
            if (velX > 0) {
                byte edge = box[2];
                if (facingLeft)
                    edge = box[0];
                if (tileAtOffset(edge, box[1]) != 4) {
                    // Example: with mirror(edge) 5 and posX 30, (35 % 8) + 1 = 4, so posX becomes
                    // 26.
                    posX -= (mirror(edge) + posX) % 8 + 1;
                    fixedX = posX << 8;
                    setState(43);
                }
            } else if (velX < 0) {
                byte edge = box[0];
                if (facingLeft)
                    edge = box[2];

                if (tileAtOffset(edge, box[1]) != 4) {
                    // Moving left, the snap is computed one way for a positive edge position and
                    // another way otherwise, since % keeps the sign in Java.
                    if (edge + posX > 0)
                        posX += 8 - (mirror(edge) + posX) % 8;
                    else
                        posX += Math.abs(edge + posX) % 8;
                    fixedX = posX << 8;

                    setState(43);
                }
            }
        }

        // The actor is in water when the head tile is 6 or the head is below a water surface.
        boolean inWater = tileAtOffset(0, box[1]) == 6 || water != null && posY + box[1] > water.posY;
        outOfWater = !inWater;

        // hidden is 1 behind cover, in move mode 1 or in water; detectable is its inverse.
        int hidden = !isBehind() && getMoveMode() != 1 && !inWater ? 0 : 1;
        detectable = hidden != 1;
        if (offset + hidden != variant) {
            variant = offset + hidden;
            // The HUD variant is redrawn only for type 38, and only when it differs from the last
            // one drawn.
            if (type == 38 && lastVariant != variant) {
                lastVariant = variant;
                MainGameCanvas.drawHud(1, variant);
            }
        }
    }

    /**
     * Alive means hp above 0; hp is clamped at 0, so 0 is the only dead value.
     */
    public final boolean isAlive() {
        if (hp > 0)
            return true;

        return false;
    }

    /**
     * Knocks the actor away from source at 512, 2 pixels per tick, on each axis where the
     * positions differ; an equal axis keeps its speed. The state is 15 when running and 10
     * otherwise. timer is reset for applyInput's six-tick count.
     */
    private void reactTo(Actor source) {
        if (running)
            setState(15);
        else {
            setState(10);
        }
        if (posX > source.posX)
            velX = 512;
        else if (posX < source.posX)
            velX = -512;
        if (posY > source.posY)
            velY = 512;
        else if (posY < source.posY)
            velY = -512;

        timer = 0;
    }

    /**
     * Runs after updateMovement in the free-moving mode. When the pose allows, it applies the
     * queued state with its start speeds, then sets velocities and states from held masks. It also
     * recharges the shot, drawing the charge on HUD channel 11.
     */
    private void applyInput() {
        // Input is taken when the animation ends, or every tick in states 1, 8, 9, 10, 11 and 15.
        if (animDone || state == 1 || state == 8 || state == 9 || state == 10 || state == 11
                || state == 15) {
            // The speeds are saved first, since setState or the input branches may change them and
            // some branches put the old ones back.
            int savedVelX = velX;
            int savedVelY = velY;
            if (nextState != -1) {
                // Leaving state 0 flips the facing. Leaving 3 or 13 resets the movement flags and
                // shows screen 6.
                switch (state) {
                    case 0:
                        facingLeft = !facingLeft;
                        break;
                    case 3:
                    case 13:
                        resetMovement();
                        MainGameCanvas.setScreen(6);
                        break;
                    default:
                        break;
                }
                setState(nextState);

                // Entry speeds: 1 starts at mirror(1199) horizontally, 8 at -1201 and 9 at 1201
                // vertically, about 4.7 pixels per tick; 11 keeps its old velX.
                if (state == 11)
                    velX = savedVelX;
                else if (nextState == 1) {
                    velX = mirror(1199);
                } else if (nextState == 8)
                    velY = -1201;
                else if (nextState == 9)
                    velY = 1201;
                else if (nextState == 11) {
                    velX = savedVelX;
                }
            }
            switch (state) {
                case 1:
                case 8:
                case 9: {
                    nextState = -1;

                    // When running, these states switch to state 11 at startSpeed.
                    if (running) {
                        setState(11);
                        velY = 0;
                        velX = startSpeed << 8;
                        return;
                    }
                    if (!MainGameCanvas.isHeld(4104) && !MainGameCanvas.isHeld(8224)) {
                        if (MainGameCanvas.isHeld(16386)) {
                            decelerating = true;
                            accelerating = false;
                            if (state != 8)
                                setState(8);
                            // Upward motion starts at least at 1201. accY then follows accelFor:
                            // at velY -1201 accelFor gives 16, so accY -16 keeps it speeding up.
                            if (velY > -1201)
                                velY = -1201;

                            accY = -accelFor(velY);
                            velX = savedVelX;
                            // While pushed, upward speed is at least 100, and with pushDir above 0
                            // it grows to at most 400.
                            if (keepSpeedY && velY > -100)
                                velY = -100;
                            else if (keepSpeedY && pushDir > 0) {
                                velY += accY;
                                if (velY < -400)
                                    velY = -400;
                            }
                            applyFriction(true);
                            break;
                        }
                        if (MainGameCanvas.isHeld(32896)) {
                            decelerating = true;
                            accelerating = false;
                            if (state != 9)
                                setState(9);
                            if (velY < 1201)
                                velY = 1201;
                            velX = savedVelX;

                            accY = accelFor(velY);
                            if (keepSpeedY && velY < 100)
                                velY = 100;
                            else if (keepSpeedY && pushDir < 0) {
                                velY += accY;
                                if (velY > 400)
                                    velY = 400;
                            }
                            applyFriction(true);
                            break;
                        }
                        // With no diagonal mask held, mask 65552 fires at the best target once
                        // ready and clears ready, starting the recharge below. With no key at all,
                        // friction slows every axis not marked keep.
                        if (!MainGameCanvas.isHeld(1) && !MainGameCanvas.isHeld(4) && !MainGameCanvas.isHeld(64) && !MainGameCanvas.isHeld(256)) {
                            if (MainGameCanvas.isHeld(65552)) {
                                if (ready) {
                                    ready = false;

                                    setState(2);

                                    fireAt(this, findTarget());

                                    MainGameCanvas.playSound(2);
                                }
                                break;
                            }
                            if (!keepSpeedX)
                                applyFriction(true);
                            if (!keepSpeedY)
                                applyFriction(false);
                            break;
                        }
                        // Diagonal masks set angle 315 for masks 1 and 256 and 45 otherwise, with
                        // 512 on each axis. Facing the wrong way first turns through state 0.
                        angle = !MainGameCanvas.isHeld(1) && !MainGameCanvas.isHeld(256) ? 45 : 315;

                        if (facingLeft != (MainGameCanvas.isHeld(1) || MainGameCanvas.isHeld(64))) {
                            setState(0);
                            nextState = 1;
                        }

                        velX = !MainGameCanvas.isHeld(4) && !MainGameCanvas.isHeld(256) ? -512 : 512;
                        velY = !MainGameCanvas.isHeld(1) && !MainGameCanvas.isHeld(4) ? 512 : -512;
                        break;
                    }
                    // Horizontal travel: mask 4104 gives direction -1. Speed starts at 1201 at
                    // least, and the same-facing case adds accelFor along the motion.
                    int dir = MainGameCanvas.isHeld(4104) ? -1 : 1;
                    accelerating = true;
                    decelerating = false;

                    if (state != 1) {
                        setState(1);
                    }

                    if (Math.abs(velX) < 1201)
                        velX = dir * 1201;

                    // Moving against the facing turns through state 0 before accelerating.
                    if (MainGameCanvas.isHeld(4104) ? facingLeft : !facingLeft) {
                        velY = savedVelY;
                        accX = dir * accelFor(velX);
                        accY = 0;
                    } else {
                        setState(0);
                        nextState = 1;
                    }

                    applyFriction(false);
                    break;
                }
                case 2:
                    setState(1);
                    break;
                case 5:
                    setState(3);
                    nextState = -2;
                    break;
                // Knockback lasts six ticks of friction on both axes, then ends in death (13 when
                // running, else 3) or back in state 1.
                case 10:
                case 15:
                    if (++timer < 6) {
                        applyFriction(true);
                        applyFriction(false);
                        break;
                    }
                    timer = 0;

                    if (hp <= 0) {
                        if (running)
                            setState(13);
                        else
                            setState(3);

                        nextState = -2;

                        break;
                    }

                    setState(1);
                    break;
                case 11:
                    // Running only faces right: a left facing is flipped and nothing else happens
                    // this tick.
                    if (facingLeft) {
                        facingLeft = false;
                        return;
                    }

                    decelerating = false;
                    accelerating = false;

                    if (MainGameCanvas.isHeld(16386)) {
                        decelerating = true;
                        if (velY > 0 && !keepSpeedY)
                            velY = 0;
                        // Running up or down uses an acceleration of 256 and stops motion the
                        // other way unless pushed; a push limits speed to 800.
                        accY = -256;
                        if (keepSpeedY) {
                            if (velY > -100)
                                velY = -100;
                            if (pushDir > 0) {
                                velY += accY;
                                if (velY < -800)
                                    velY = -800;
                            }
                        }
                    } else if (MainGameCanvas.isHeld(32896)) {
                        decelerating = true;
                        if (velY < 0 && !keepSpeedY)
                            velY = 0;
                        accY = 256;
                        if (keepSpeedY) {
                            if (velY < 100)
                                velY = 100;
                            if (pushDir < 0) {
                                velY += accY;
                                if (velY > 800)
                                    velY = 800;
                            }
                        }
                    } else if (MainGameCanvas.isHeld(4104)) {
                        // Mask 4104 slows to startSpeed, and mask 8224 speeds up with accX 256.
                        if (velX > startSpeed << 8) {
                            accX = -256;
                        } else {
                            velX = startSpeed << 8;
                            accX = 0;
                        }
                        accY = 0;
                        applyFriction(false);
                        accelerating = true;
                    } else if (MainGameCanvas.isHeld(8224)) {
                        accX = 256;
                        accY = 0;
                        applyFriction(false);
                        accelerating = true;
                    } else if (MainGameCanvas.isHeld(65552)) {
                        // The running attack damages type 17 actors that overlap in front and face
                        // the other way, for 35 with code 19. Without such a hit it fires at the
                        // best target instead.
                        if (ready) {
                            ready = false;
                            setState(12);
                            nextState = 11;
                            velX = savedVelX;
                            MainGameCanvas.playSound(2);
                            boolean missed = true;
                            for (int idx = 0; idx < active.size(); idx++) {
                                Actor other = (Actor) active
                                        .elementAt(idx);
                                if (other.type == 17 && overlaps(other)) {
                                    if ((facingLeft ? posX - other.posX : other.posX - posX) >= 0
                                            && facingLeft ^ other.facingLeft) {
                                        other.takeDamage(this, 19, 35);
                                        missed = false;
                                    }
                                }
                            }
                            if (missed)
                                fireAt(this, findTarget());
                        }
                    } else
                        applyFriction(false);

                    // Without a speed key, velX is capped at walkSpeed or pushed up toward it by
                    // 256.
                    if (!accelerating) {
                        if (velX > walkSpeed << 8) {
                            velX = walkSpeed << 8;
                        } else
                            accX = 256;
                    }

                    accelerating = true;
                    break;
                default:
                    break;
            }
        }

        // timer climbs by 2 per tick, so the charge is empty for 4 ticks and then draws (timer -
        // 8) >> 1. At timer 20 this is 6; at 30 the shot is ready, 15 ticks after firing.
        if (!ready) {
            timer++;
            timer++;
            if (timer < 10) {
                MainGameCanvas.drawHud(11, 0);
                return;
            }
            if (timer < 30) {
                MainGameCanvas.drawHud(11, timer - 10 + 2 >> 1);
                return;
            }
            timer = 0;
            ready = true;
            MainGameCanvas.drawHud(11, 10);
        }
    }

    /**
     * Slows one axis toward 0 and clears its acceleration while it moves: 100 per call
     * horizontally, 200 vertically. A speed that ends under 100 stops unless that axis is marked
     * keep; velY 150 becomes -50 and then 0.
     */
    private void applyFriction(boolean horizontal) {
        if (horizontal) {
            if (velX > 0) {
                accX = 0;
                velX -= 100;
            } else if (velX < 0) {
                accX = 0;
                velX += 100;
            }
            if (Math.abs(velX) < 100 && !keepSpeedX) {
                velX = 0;
                return;
            }
        } else {
            if (velY > 0) {
                accY = 0;
                velY -= 200;
            } else if (velY < 0) {
                accY = 0;
                velY += 200;
            }
            if (Math.abs(velY) < 100 && !keepSpeedY) {
                velY = 0;
            }
        }
    }

    /**
     * Clears the free-mode flags: shot ready, angle 0, no kept speeds, no push.
     */
    private void resetMovement() {
        ready = true;
        angle = 0;
        keepSpeedX = false;
        keepSpeedY = false;
        pushDir = 0;
        prevDir = 0;
    }

    /**
     * Picks a target for the free-mode shot: types 37, 0, 16 or 17 whose centre lies on the facing
     * side within 30 degrees of horizontal. The first type 16 found is returned at once; otherwise
     * the nearest by approxMagnitude wins, or null when none qualifies.
     */
    private Actor findTarget() {
        int px = posX;
        int py = posY;
        Actor best = null;
        // The start value is larger than any distance expected here, so the first candidate always
        // replaces it.
        int minDist = 16777215;
        for (int idx = 0; idx < active.size(); idx++) {
            Actor other;
            if ((other = (Actor) active.elementAt(idx)).type == 37 || other.type == 0 || other.type == 16 || other.type == 17) {
                int ex = other.posX
                        + (other.box[0] + other.box[2]) / 2;
                int ey = other.posY
                        + (other.box[1] + other.box[3]) / 2;
                int angle;

                // Only targets within 30 degrees of the facing direction count
                if (((angle = MainGameCanvas.atan2Deg(ex - px, ey - py)) <= 30 || Math.abs(angle - 360) <= 30
                        || facingLeft && Math.abs(angle - 180) <= 30) && (facingLeft && other.posX < posX || !facingLeft && other.posX > posX)) {
                    if (other.type == 16)
                        return other;

                    int dist;
                    if ((dist = MainGameCanvas.approxMagnitude(ex - px, ey - py)) < minDist) {
                        best = other;
                        minDist = dist;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Integrates velocities for the free-moving mode with speed limits, then adjusts around tiles
     * probed at feetOffset. It steps over or under small bumps, reverses or bounces off walls and
     * stops at ceilings and floors. It clears accelerating and decelerating, so applyInput must
     * set them again for the next tick.
     */
    private void updateMovement() {
        if (!bouncing) {
            int boost = 0;
            int maxSpeed;
            // The limit is walkSpeed << 8 when running, or slowSpeed << 8 while mask 8224 is held,
            // speed is kept or crouched is set; otherwise it is 800.
            if (running) {
                if (!MainGameCanvas.isHeld(8224) && !keepSpeedX
                        && !crouched) {
                    maxSpeed = walkSpeed << 8;
                } else {
                    maxSpeed = slowSpeed << 8;
                }
            } else {
                maxSpeed = 800;
            }

            if (running) {
                accelTicks++;
                // Running applies accX only every accelDelay ticks; with accelDelay 0 it is never
                // applied.
                if (accelDelay > 0 && accelTicks % accelDelay == 0) {
                    velX += accX;
                    accelTicks = 0;
                }
            } else {
                velX += accX;
            }

            if (velX > maxSpeed) {
                velX = maxSpeed;
            } else if (velX < -maxSpeed) {
                velX = -maxSpeed;
            }

            velY += accY;

            if (velY > maxSpeed) {
                velY = maxSpeed;
            } else if (velY < -maxSpeed) {
                velY = -maxSpeed;
            }

        } else {
            // A bounce lasts 2 ticks of horizontal friction and blocks the other speed changes.
            bounceTicks++;
            applyFriction(true);
            if (bounceTicks >= 2) {
                bouncing = false;
                bounceTicks = 0;
            }
        }

        // Probes reach 16 pixels when running and probeOffset otherwise; wallOffset sets the snap
        // speed, 2 or 3 pixels per tick.
        int feetOffset = running ? 16 : probeOffset;
        boolean snapped = false;

        int wallOffset = running ? 2 : 3;

        // While accelerating into a non-open probe that is not -126, offsets 4, 8, 12 and 16 are
        // probed at feetOffset + 8 until one is open. A gap at 4 or 8 sets velY to +wallOffset <<
        // 8 and stops velX.
        if (accelerating && ((tileAtOffset(feetOffset, -9) & ~0x7f) != 0 && tileAtOffset(feetOffset, -9) != -126
                || (tileAtOffset(feetOffset, 0) & ~0x7f) != 0 && tileAtOffset(feetOffset, 0) != -126)) {
            int stepUp = 0;
            if ((tileAtOffset(feetOffset + 6, 0) & ~0x7f) != 0 || (tileAtOffset(feetOffset + 6, -9) & ~0x7f) != 0) {
                while (stepUp < 16) {
                    stepUp += 4;
                    if ((tileAtOffset(feetOffset + 8, stepUp) & ~0x7f) == 0)
                        break;
                }
                if (stepUp > 0 && stepUp <= 8
                        && ((tileAtOffset(feetOffset + 8, -4 + stepUp) & ~0x7f) == 0 || (tileAtOffset(feetOffset, 0) & ~0x7f) == 0)) {
                    velY = wallOffset << 8;
                    velX = 0;

                    snapped = true;
                }
            }

            // Otherwise offsets -4 to -16 are tried from -9 and a gap within 8 pixels sets velY
            // the other way.
            int stepDown = 0;
            if (!snapped && ((tileAtOffset(feetOffset + 6, -9) & ~0x7f) != 0 || (tileAtOffset(feetOffset + 6, 0) & ~0x7f) != 0)) {
                while (stepDown > -16) {
                    stepDown -= 4;
                    if ((tileAtOffset(feetOffset + 8, -9 + stepDown) & ~0x7f) == 0) {
                        break;
                    }
                }

                if (stepDown < 0 && stepDown >= -8) {
                    velY = -(wallOffset << 8);
                    velX = 0;
                    snapped = true;
                }
            }
        } else if (decelerating) {
            // While slowing, a non-open tile at either probe pushes velX forward at the snap speed
            // when the far probe is open.
            if ((tileAtOffset(feetOffset, 4) & ~0x7f) != 0 && tileAtOffset(feetOffset, 4) != -126
                    || (tileAtOffset(-feetOffset, 4) & ~0x7f) != 0 && tileAtOffset(-feetOffset, 4) != -126) {
                if ((tileAtOffset(feetOffset << 2, -9) & ~0x7f) == 0)
                    velX = mirror(wallOffset << 8);
            } else if (((tileAtOffset(feetOffset, -11) & ~0x7f) != 0 && tileAtOffset(feetOffset, -11) != -126
                    || (tileAtOffset(-feetOffset, -11) & ~0x7f) != 0 && !blocked && tileAtOffset(-feetOffset, -11) != -126)
                    && (tileAtOffset(feetOffset << 2, 0) & ~0x7f) == 0) {
                velX = mirror(wallOffset << 8);
            }

            // A running live actor at angle 0 never stays under walkSpeed while moving forward,
            // and restarts at startSpeed from 0.
            if (running && hp > 0 && angle == 0) {
                if (velX == 0)
                    velX = startSpeed << 8;
                else if (velX > 0 && velX < walkSpeed << 8)
                    velX = walkSpeed << 8;
            }
        }

        // With the leading probe open the move is applied; a blocked trailing probe first reverses
        // a velocity that points toward the facing's back.
        if ((tileAtOffset(feetOffset, -5) & ~0x7f) == 0 && velX >= 0
                || (tileAtOffset(feetOffset, -4) & ~0x7f) == 0 && velX <= 0) {
            if ((tileAtOffset(-feetOffset, -5) & ~0x7f) != 0) {
                if (facingLeft) {
                    if (velX > 0) {
                        velX = -velX;
                        velY = 0;
                    }
                } else if (velX < 0) {
                    velX = -velX;
                    velY = 0;
                }
            }

            fixedX += velX;
            posX = fixedX >> 8;
        } else if ((tileAtOffset(feetOffset, -5) & ~0x7f) != 0 && velX > 0
                && (state == 1 || state == 12 || state == 11)
                && !bouncing) {
            // Against a wall in states 1, 12 or 11, a bounce starts. Facing right and not stuck or
            // blocked, the actor backs off 4 pixels, or 1 when moving vertically, and velX
            // reverses at half size.
            bouncing = true;

            if (!stuck && !blocked && angle == 0 && !facingLeft && (tileAtOffset(-feetOffset, -5) & ~0x7f) == 0) {
                if (velY == 0)
                    moveTo(posX - 4, posY);
                else
                    moveTo(posX - 1, posY);

                if (!facingLeft)
                    velX = -(velX >> 1);
            }

            if ((tileAtOffset(0, -5) & ~0x7f) != 0)
                moveTo(posX, posY + 2);
        } else if ((tileAtOffset(feetOffset, -4) & ~0x7f) != 0 && velX < 0
                && (state == 1 || state == 12 || state == 11)
                && !bouncing) {
            bouncing = true;

            if (!stuck && !blocked && angle == 0 && facingLeft
                    && (tileAtOffset(-feetOffset, -4) & ~0x7f) == 0) {
                if (velY == 0)
                    moveTo(posX + 4, posY);
                else
                    moveTo(posX + 1, posY);

                velX = -(velX >> 1);
            }

            if ((tileAtOffset(0, -4) & ~0x7f) != 0)
                moveTo(posX, posY - 2);
        }

        // Vertical motion is applied only when both probes in its direction are open.
        boolean hitCeiling = false;
        if ((tileAtOffset(feetOffset - 4, -9) & ~0x7f) == 0 && (tileAtOffset(-feetOffset + 2, -9) & ~0x7f) == 0 && velY <= 0
                || (tileAtOffset(feetOffset - 4, 0) & ~0x7f) == 0 && (tileAtOffset(-feetOffset + 2, 0) & ~0x7f) == 0
                && velY >= 0) {
            fixedY += velY;

            posY = fixedY >> 8;
        }

        // A ceiling on a rising, unsnapped actor pushes it down 4 and stops it.
        if (((tileAtOffset(feetOffset - 4, -9) & ~0x7f) != 0 || (tileAtOffset(-feetOffset + 2, -9) & ~0x7f) != 0)
                && velY < 0 && !snapped && (tileAtOffset(0, 0) & ~0x7f) == 0) {
            moveTo(posX, posY + 4);

            if (!snapped)
                velY = 0;

            hitCeiling = true;
        }

        // A floor pushes up 4 and stops vertical motion unless snapped; a rise that did not hit
        // the ceiling also counts.
        if (((tileAtOffset(feetOffset - 4, 0) & ~0x7f) != 0 || (tileAtOffset(-feetOffset + 2, 0) & ~0x7f) != 0)
                && (velY > 0 && !snapped || velY < 0 && !hitCeiling) && (tileAtOffset(0, -9) & ~0x7f) == 0) {
            moveTo(posX, posY - 4);

            if (!snapped)
                velY = 0;
        }

        accelerating = false;
        decelerating = false;
    }

    // Acceleration derived from the current 8.8 fixed-point speed
    private static int accelFor(int vel) {
        // For |vel| of 1201, 1201 >> 8 is 4, giving 16; 512 gives -16 and 0 gives -48. Speeds of
        // 768 to 1023 give 0.
        return -16 * (3 - (Math.abs(vel) >> 8));
    }

    /**
     * Draws the actor, then in aiming states a line from the muzzle to where the shot would land.
     * It sets frame and frameIndex and re-runs traceShot, so hitX and hitY change on every paint.
     */
    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
        // Only the last setColor before queueDraw matters, since getColor passes it on.
        graphics.setColor(0xff0000);
        graphics.setColor(0xff00);

        if (MainGameCanvas.mapWrap)
            return;

        boolean aiming = false;
        if (state == 2 || state == 33)
            aiming = true;
        if (aiming) {
            // The same aim frame and origin as fireWeapon, so the drawn line matches the shot.
            frame = (aimAngle - 30 + 10) / 20;
            frameIndex = animation.getFrameIndex(state, frame);

            updateBounds();
            int sx = posX + mirror((muzzle[0] + muzzle[2]) / 2);
            int sy = posY
                    + (muzzle[1] + muzzle[3]) / 2;

            traceShot(sx << 8, sy << 8, sx + (mirror(MainGameCanvas.sinCosDeg(aimAngle, true))
                    * slots[activeSlot][1] >> 8) << 8, sy + (-MainGameCanvas.sinCosDeg(aimAngle, false)
                    * slots[activeSlot][1] >> 8) << 8);
            graphics.setColor(0xff00);
            MainGameCanvas.queueDraw(2, graphics.getColor(), sx, sy,
                    hitX >> 8, hitY >> 8);

        }
    }

    /**
     * Adds six values after the Actor state: maxHp, lastVariant, activeSlot, ammo of the active
     * slot, running as 1 or 0, and the held actor's index.
     */
    public final void saveState() {
        super.saveState();

        saveData[0] = maxHp;
        saveData[1] = lastVariant;
        saveData[2] = activeSlot;
        saveData[3] = slots[activeSlot][0];
        saveData[4] = running ? 1 : 0;
        // -1 is stored when nothing is held or the held actor is type 37.
        saveData[5] = heldEntity == null || heldEntity.type == 37 ? -1
                : heldEntity.index;
    }

    /**
     * Restores the Actor state, stands up type 38 outside wrap mode, respawns, and then writes
     * back the saved values. The order matters because respawn resets hp, slots and the camera,
     * which the saved values override.
     */
    public final void restoreState() {
        super.restoreState();

        if (!MainGameCanvas.mapWrap && type == 38) {
            Actor.playerActor.standUp();
        }

        respawn();
        hp = saveData[0];
        lastVariant = saveData[1];
        activeSlot = saveData[2];
        slots[activeSlot][0] = saveData[3];
        heldEntity = null;

        running = saveData[4] == 1;
        // Only an index above 0 restores the held actor, so -1 and 0 leave nothing held.
        if (saveData[5] > 0)
            heldEntity = actors[saveData[5]];
        // refreshHud redraws every HUD field from the restored values.
        refreshHud();

        skipFrame = false;
    }

    /**
     * 140 when selectedSlot is not 0, else 200.
     */
    public int maxHp = MainGameCanvas.selectedSlot != 0 ? 100 * 7 / 5 : 100 * 2;
    /**
     * Field initialisers run in order, so hp starts from the maxHp set on the line above.
     */
    public int hp = maxHp;
    /**
     * Runs from 0 to 100; update drains it under water and refills it outside.
     */
    public int air = 100;

    public Actor heldEntity;

    /**
     * Hold progress for state 44, 0 to 110; shared by all instances since it is static.
     */
    public static int meter;

    /**
     * Grab or move target for states 10 and 15, set by findLedge and the jump tests; static, so
     * shared.
     */
    public static int targetX;

    public static int targetY;

    /**
     * Height recorded at take-off or grab; the jump case measures the fall margins from it.
     */
    public int groundY;

    /**
     * Five slots of four values: [0] ammo (-1 for none), [1] shot range, [2] set to 10; [3] is not
     * used here.
     */
    public static int[][] slots = new int[5][4];

    /**
     * Index into slots used by firing and the HUD.
     */
    public static int activeSlot;

    public int cooldown = 0;

    /**
     * Added to the hidden flag to form variant; respawn sets it to 0.
     */
    public int offset;

    /**
     * Toggled by mask 1024 at the end of update.
     */
    public static boolean paused = false;

    /**
     * Trace results copied in fireWeapon and used in update when the recoil resolves; the
     * coordinates are 8.8 values.
     */
    private int lastHitIndex;

    private int lastHitX;

    private int lastHitY;

    /**
     * Counts ticks in state 5, or in state 17 while moving down; the ground handlers read it for
     * the turn choice and the ladder release.
     */
    public int airFrames;

    public int idleFrames;

    /**
     * True on tile 6 or under a water surface; set at the start of each platforming tick.
     */
    public boolean onLadder = false;

    /**
     * False from a free-mode shot until the recharge in applyInput reaches 30.
     */
    public boolean ready = true;

    /**
     * Free-mode direction: 0, 45 or 315.
     */
    public int angle;

    /**
     * Keep flags stop applyFriction from zeroing a small speed; keepSpeedY is set by action 37.
     */
    public boolean keepSpeedX;

    public boolean keepSpeedY;

    /**
     * Sign of the last vertical push.
     */
    public int pushDir;

    public int prevDir;

    /**
     * True for the 2 ticks of a wall bounce.
     */
    public boolean bouncing;

    /**
     * Skips the free-mode step when set; restoreState clears it.
     */
    public boolean skipFrame;

    /**
     * Selects running speeds and state 11 in the free-moving mode.
     */
    public boolean running;

    /**
     * Ticks between running speed-ups; 0 turns them off.
     */
    public int accelDelay;

    public int walkSpeed = 6;

    /**
     * Running start speed in whole pixels, shifted by 8 into 8.8 where used.
     */
    public int startSpeed;

    public int slowSpeed = 6;

    public boolean accelerating;

    public boolean decelerating;

    public boolean crouched;

    /**
     * Probe reach for the free-moving mode when not running.
     */
    public static int probeOffset = 8;

    public boolean blocked;

    public boolean stuck;

    /**
     * Weapon aim in degrees, clamped to 30..150 while aiming; 90 points straight up.
     */
    public int aimAngle = 90;

    /**
     * Per-tick change of aimAngle while a sweep mask is held, between -6 and 6.
     */
    public int aimStep = 2;

    /**
     * Holds the values saveState writes at indices 0..5.
     */
    public int[] saveData = new int[14];
}

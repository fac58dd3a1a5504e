/**
 * Runs the per-slot timed scripts. All script state lives in GameState's parallel arrays, indexed
 * by slot.
 */
public final class CameraController {

    // Advances script slot i by one tick; returns true once the slot has no script left to run.
    static boolean stepScript(int i) {
        // A position of -1 marks a slot with no script, which is reported as finished.
        if (GameState.scriptPos[i] == -1) {
            return true;
        }
        // The counter is incremented before the comparison, so a block fires on the call in which
        // the counter reaches its tick.
        GameState.scriptTicks[i]++;
        short nextTick;

        // The block header is a little-endian signed 16-bit tick. Bytes are masked with 0xff so
        // the low byte is not sign-extended into the high one.
        nextTick = (short) (((GameState.scriptData[GameState.scriptPos[i] + 1] & 0xff) << 8) | (GameState.scriptData[GameState.scriptPos[i]] & 0xff));

        // A block fires only when the counter equals its tick exactly. The counter rises by one
        // per call, so a block whose tick is at or below the counter when it becomes current never
        // fires, and the slot stalls there.
        if (GameState.scriptTicks[i] == nextTick) {
            int pc;

            // This skips the two tick bytes to reach the count byte.
            pc = GameState.scriptPos[i] + 2;
            // The command count is an unsigned byte, from 0 to 255. A count of 0 runs nothing but
            // still moves the slot on to the next block.
            for (int workingCommandCount = GameState.scriptData[pc++] & 0xff; workingCommandCount > 0; workingCommandCount--) {
                int a, b, c, d, e;


                // Every case must advance pc by exactly the operand size it reads, or every later
                // command in the block is misread. Opcodes that reach default consume no operand
                // bytes.
                switch (a = GameState.scriptData[pc++] & 0xff) {
                    case 0x0b:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Operands are always consumed, but the camera moves only in mode 2, so
                        // the byte stream stays aligned in every mode.
                        if (GameState.mode[0] == 2) {
                            // Camera targets are stored negated and scaled by 16. For example, b =
                            // 100 gives camTargetX = -1600.
                            GameState.camTargetX = -(b << 4);
                            GameState.camTargetY = -(c << 4);
                            // Clearing the follow target lets the script drive the camera, and it
                            // also re-enables the look-ahead interpolation below.
                            GameState.followTarget = null;
                        }
                        break;

                    case 0x0c:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        if (GameState.mode[0] == 2) {
                            // 0x0c takes a point to centre on. For example, b = 200 on a 240-wide
                            // screen becomes 80, so camTargetX = -1280.
                            b -= (GameState.screenWidth / 2);
                            c -= (GameState.screenHeight / 2);
                            GameState.camTargetX = -(b << 4);
                            GameState.camTargetY = -(c << 4);
                            GameState.followTarget = null;
                        }
                        break;

                    case 0x0d:
                        // One byte ahead of the bounds values is skipped and ignored.
                        pc++;
                        GameState.boundsMinX = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        GameState.boundsMinY = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        break;

                    case 0x15:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Script slot i drives actors[i], so slot and actor indices must match.
                        // Coordinates are scaled by 16, so b = -5 gives x = -80.
                        GameState.actors[i].x = b << 4;
                        GameState.actors[i].y = c << 4;
                        break;

                    case 0x16:
                        b = GameState.scriptData[pc++] & 0xff;
                        // For kind-4 actors, attribute 28 is set before the frame changes, so
                        // setFrame sees the new value.
                        if (GameState.actors[i].kind == 4) {
                            GameState.actors[i].attributes[28] = 3;
                        }
                        GameState.actors[i].setFrame(b);
                        break;

                    case 0x17:
                        // This operand is a 32-bit little-endian value read as four masked bytes.
                        b = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;

                        // The 0x00800000 bit hides the actor instead of being ORed in, so that bit
                        // never reaches attributeBits through this opcode.
                        if ((b & 0x00800000) != 0) {
                            GameState.actors[i].hidden = true;
                        } else {
                            GameState.actors[i].attributeBits |= b;
                        }
                        break;

                    case 0x18:
                        b = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;
                        if ((b & 0x00800000) != 0) {
                            GameState.actors[i].hidden = true;
                        } else {
                            GameState.actors[i].attributeBits &= ~b;
                        }
                        break;

                    // Four operand bytes are skipped unread, to keep pc aligned for the commands
                    // that follow.
                    case 0x1f:
                        pc += 2;
                        pc += 2;
                        break;

                    case 0x20:
                        // Two operand bytes are skipped unread.
                        pc += 2;
                        break;

                    case 0x22:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        // Unused trailing arguments are passed as -1.
                        notifyObjectById(b, c, -1, -1);

                        break;

                    case 0x23:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        notifyObjectById(b, c, d, -1);
                        break;

                    case 0x24:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        d = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        e = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        notifyObjectById(b, c, d, e);
                        break;

                    case 0x25:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(b, -1, -1, -1, -1);

                        break;

                    case 0x26:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(b, c, -1, -1, -1);

                        break;

                    case 0x27:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        d = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(b, c, d, -1, -1);

                        break;

                    case 0x29:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Script slot i drives effects[i], with the same scaling by 16 as actors.
                        GameState.effects[i].x = b << 4;
                        GameState.effects[i].y = c << 4;
                        break;

                    case 0x2a:
                        b = GameState.scriptData[pc++] & 0xff;
                        GameState.effects[i].setFrame(b);
                        break;

                    case 0x2b:
                        b = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;
                        if ((b & 0x00800000) != 0) {
                            GameState.effects[i].hidden = true;
                        } else {
                            GameState.effects[i].attributeBits |= b;
                        }
                        break;

                    case 0x2c:
                        b = (((GameState.scriptData[pc + 3] & 0xff) << 24)
                                | ((GameState.scriptData[pc + 2] & 0xff) << 16)
                                | ((GameState.scriptData[pc + 1] & 0xff) << 8)
                                | (GameState.scriptData[pc] & 0xff));
                        pc += 4;
                        // For effects, the 0x00800000 bit in a clear command makes the effect
                        // visible again.
                        if ((b & 0x00800000) != 0) {
                            GameState.effects[i].hidden = false;
                        } else {
                            GameState.effects[i].attributeBits &= ~b;
                        }
                        break;

                    case 0x32:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        e = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(b, c, d, e, -1);
                        break;

                    case 0x33:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Script operands are forwarded to a fixed command number, 0x8b, which is
                        // placed ahead of them.
                        runCommand(0x8b, b, c, d, -1);
                        break;

                    case 0x34:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x82, b, -1, -1, -1);

                        break;

                    case 0x35:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        e = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Command 0xb4 runs with the fourth operand before 0x85 runs with the
                        // first three. The order is kept as written.
                        runCommand(0xb4, e, -1, -1, -1);
                        runCommand(0x85, b, c, d, -1);

                        break;

                    case 0x36:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xb4, d, -1, -1, -1);
                        // Same pattern as 0x35, but with -1 in the first 0x85 argument and the
                        // operands shifted right.
                        runCommand(0x85, -1, b, c, -1);
                        break;

                    case 0x37:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x84, b, c, d, -1);
                        break;

                    case 0x38:
                        runCommand(0x86, -1, -1, -1, -1);
                        break;

                    case 0x39:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x98, b, -1, -1, -1);
                        break;

                    case 0x3c:
                        runCommand(0x6c, -1, -1, -1, -1);
                        break;

                    case 0x41:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc7, b, -1, -1, -1);

                        break;

                    case 0x42:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xb5, b, c, d, -1);

                        break;

                    case 0x43:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xba, b, c, -1, -1);

                        break;

                    case 0x44:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        GameState.stage = b;
                        break;

                    case 0x45:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xbd, b, c, d, -1);

                        break;

                    case 0x46:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xbe, b, c, -1, -1);

                        break;

                    case 0x47:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xbf, b, -1, -1, -1);
                        break;

                    case 0x48:
                        runCommand(0xc0, -1, -1, -1, -1);
                        break;

                    case 0x49:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x8a, b, -1, -1, -1);

                        break;

                    case 0x4a:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc2, b, c, d, -1);

                        break;

                    case 0x4b:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc3, b, -1, -1, -1);

                        break;

                    case 0x4c:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xc4, b, -1, -1, -1);

                        break;

                    case 0x4d:
                        runCommand(0xc5, -1, -1, -1, -1);

                        break;

                    case 0x4e:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x8f, b, c, -1, -1);
                        break;

                    case 0x4f:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x97, b, c, -1, -1);

                        break;

                    case 0x50:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xa8, b, c, -1, -1);

                        break;

                    case 0x51:
                        int spriteAdr;

                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        spriteAdr = b;
                        Sprite2 customSprite = GameState.findSprite(spriteAdr);
                        // A zero operand sets attribute 28 to 3, and any other value sets it to 0.
                        if (c == 0) {
                            customSprite.attributes[28] = 3;
                        } else {
                            customSprite.attributes[28] = 0;
                        }
                        break;

                    case 0x53:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The old pool is dropped before the collection and the new allocation, so
                        // both arrays need not be live at once. The size is a signed short, and a
                        // negative value makes the allocation throw NegativeArraySizeException.
                        GameState.pool = null;
                        System.gc();
                        GameState.pool = new int[b];
                        GameState.poolCount = 0;
                        break;

                    case 0x54:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // Once the pool is full, further 0x54 entries are silently dropped rather
                        // than overwriting earlier ones.
                        if (GameState.poolCount < GameState.pool.length) {
                            GameState.pool[GameState.poolCount] = b;
                            GameState.poolCount++;
                        }
                        break;

                    case 0x55:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;

                        int index;
                        // Masking the sign bit keeps the index non-negative before the modulo. At
                        // least one 0x54 entry is needed since the last 0x53: with poolCount 0 the
                        // modulo throws ArithmeticException.
                        index = (GameState.random.nextInt() & 0x7fffffff) % GameState.poolCount;
                        e = GameState.pool[index];

                        // Command 0xb4 runs first. Then 0x85 gets the randomly picked pool value
                        // in its second argument.
                        runCommand(0xb4, d, -1, -1, -1);
                        runCommand(0x85, b, e, c, -1);
                        break;

                    case 0x56:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The operand is clamped to at least 1, so the value passed on, b - 1, is
                        // never negative.
                        if (b < 1) {
                            b = 1;
                        }

                        // GameState advances by one before command 0x85 runs.
                        GameState.advance(1);
                        runCommand(0x85, -3, b - 1, -1, -1);
                        break;

                    case 0x57:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0xd8, b, -1, -1, -1);
                        break;

                    case 0x58:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        GameState.music = b;
                        break;

                    case 0x64:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        // 0x64 and 0x65 issue the same command with the same arguments.
                        runCommand(0x85, -2, b, c, -1);

                        break;

                    case 0x65:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x85, -2, b, c, -1);

                        break;

                    case 0x66:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x67, b, c, d, -1);

                        break;

                    case 0x67:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x6a, b, -1, -1, -1);
                        break;

                    case 0x68:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        e = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The fifth operand goes into the timer before command 0x6b runs with the
                        // other four.
                        final short f = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        GameState.timer = f;
                        runCommand(0x6b, b, c, d, e);
                        break;

                    case 0x69:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x6e, b, c, -1, -1);

                        break;

                    case 0x6a:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x6f, b, c, -1, -1);

                        break;

                    case 0x6b:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x70, b, -1, -1, -1);
                        break;

                    case 0x6c:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x71, b, -1, -1, -1);
                        break;

                    case 0x6d:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        e = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        final short f2 = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The three commands run in this fixed order. Note that the fourth operand
                        // (e) pairs with the fifth (f2), and the third (d) is used last.
                        runCommand(0x6e, b, c, -1, -1);
                        runCommand(0x6f, e, f2, -1, -1);
                        runCommand(0x71, d, -1, -1, -1);

                        break;

                    case 0x6e:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x72, b, c, -1, -1);

                        break;

                    case 0x6f:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        e = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // The first operand is itself the command number. It runs only when
                        // flags[0] is set, but the operands are consumed either way.
                        if (GameState.flags[0]) {
                            runCommand(b, c, d, e, -1);
                        }
                        break;

                    case 0x70:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7f, b, c, -1, -1);

                        break;

                    case 0x71:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        e = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        // This is the inverse of 0x6f: command 0x80 runs only when flags[0] is
                        // clear.
                        if (!GameState.flags[0]) {
                            runCommand(0x80, b, c, d, e);
                        }
                        break;

                    case 0x72:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x6d, b, -1, -1, -1);
                        break;

                    case 0x73:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        d = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x75, b, c, d, -1);

                        break;

                    case 0x74:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7b, b, -1, -1, -1);
                        break;

                    case 0x75:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x87, b, c, d, -1);

                        break;

                    case 0x76:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7d, b, c, d, -1);

                        break;

                    case 0x77:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xa2, b, c, d, -1);

                        break;

                    case 0x78:
                        runCommand(0xa3, -1, -1, -1, -1);

                        break;

                    case 0x79:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x64, b, c, -1, -1);
                        break;

                    case 0x7a:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x76, b, c, -1, -1);
                        break;

                    case 0x7b:
                        b = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        c = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        d = ((short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff)));
                        pc += 2;
                        runCommand(0x77, b, c, d, -1);

                        break;

                    case 0x7c:
                        {
                            // Only stage 1 is promoted, and it becomes 2 before the command runs.
                            // Other stages are left as they are.
                            if (GameState.stage == 1) {
                                GameState.stage = 2;
                            }
                        }
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        d = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x78, b, c, d, -1);
                        break;

                    case 0x7d:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x7a, b, c, -1, -1);

                        break;

                    case 0x7e:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0xa5, b, c, -1, -1);

                        break;

                    case 0x7f:
                        b = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        c = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));
                        pc += 2;
                        runCommand(0x83, b, c, -1, -1);
                        break;

                    default:
                        break;
                }
            }

            // Steps are cleared every time a block fires. If the next block does not start with
            // the slot's move opcode, they stay zero and nothing moves until it fires.
            GameState.stepX[i] = 0;
            GameState.stepY[i] = 0;
            // scriptStart records where the block that just fired began, before scriptPos moves
            // on.
            GameState.scriptStart[i] = GameState.scriptPos[i];

            // The script ends once pc reaches scriptEnd. This call still returns false, and only
            // the next call, seeing -1, reports the slot as finished.
            if (pc >= GameState.scriptEnd[i]) {
                GameState.scriptPos[i] = -1;
            } else {
                int curTick;
                curTick = GameState.scriptTicks[i];
                GameState.scriptPos[i] = pc;
                // This reads the next block's tick, which the step division uses as the remaining
                // time.
                nextTick = (short) (((GameState.scriptData[pc + 1] & 0xff) << 8) | (GameState.scriptData[pc] & 0xff));

                int xdiff, ydiff;

                // Look ahead at the next block's first command to interpolate movement until it fires
                switch (GameState.scriptType[i]) {
                    case 1:
                        // While a follow target is set, camera scripts skip interpolation and
                        // leave their steps at zero. Returning false here keeps the slot alive.
                        if (GameState.followTarget != null) {
                            return false;
                        }

                        // pc+3 is the first opcode of the next block, after its two tick bytes and
                        // one count byte, and its operands start at pc+4 and pc+6. Only that first
                        // command is looked at. Interpolation happens only when it is the matching
                        // move opcode for this slot's type.
                        if (GameState.scriptData[pc + 3] == 0x0b) {
                            xdiff = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            ydiff = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            xdiff = xdiff << 4;
                            ydiff = ydiff << 4;
                            // Step per tick is the remaining distance divided by the remaining
                            // ticks. The camera position is stored negated, so the goal is -xdiff.
                            // For example, camX 0, map x 100 (xdiff 1600) and 16 ticks to go gives
                            // a step of -100 per tick. The next block's tick must be greater than
                            // the current one: if they are equal the division throws
                            // ArithmeticException.
                            GameState.stepX[i] = (-xdiff - GameState.camX) / (nextTick - curTick);
                            GameState.stepY[i] = (-ydiff - GameState.camY) / (nextTick - curTick);
                        } else if (GameState.scriptData[pc + 3] == 0x0c) {
                            xdiff = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            ydiff = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            xdiff = (xdiff - (GameState.screenWidth / 2)) << 4;
                            ydiff = (ydiff - (GameState.screenHeight / 2)) << 4;
                            GameState.stepX[i] = (-xdiff - GameState.camX) / (nextTick - curTick);
                            GameState.stepY[i] = (-ydiff - GameState.camY) / (nextTick - curTick);
                        }
                        break;

                    case 2:
                        if (GameState.scriptData[pc + 3] == 0x15) {
                            xdiff = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            ydiff = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            xdiff = xdiff << 4;
                            ydiff = ydiff << 4;
                            // Integer division truncates toward zero, so the stepped position can
                            // stop short of the goal by up to one tick's remainder. When the 0x15
                            // block fires, it then writes the exact position.
                            GameState.stepX[i] = (xdiff - GameState.actors[i].x) / (nextTick - curTick);
                            GameState.stepY[i] = (ydiff - GameState.actors[i].y) / (nextTick - curTick);
                        }
                        break;

                    case 3:
                        if (GameState.scriptData[pc + 3] == 0x29) {
                            xdiff = (short) (((GameState.scriptData[pc + 4 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 4] & 0xff));
                            ydiff = (short) (((GameState.scriptData[pc + 6 + 1] & 0xff) << 8) | (GameState.scriptData[pc + 6] & 0xff));
                            xdiff = xdiff << 4;
                            ydiff = ydiff << 4;
                            GameState.stepX[i] = (xdiff - GameState.effects[i].x) / (nextTick - curTick);
                            GameState.stepY[i] = (ydiff - GameState.effects[i].y) / (nextTick - curTick);
                        }
                        break;

                    default:
                        break;
                }

            }
        }
        else if ((GameState.scriptFlags[i] & 0x01) != 0) {
            // Type 1 moves the camera, type 2 moves actors[i], and type 3 moves effects[i]. Other
            // types never interpolate.
            switch (GameState.scriptType[i]) {
                case 1:
                    GameState.camX += GameState.stepX[i];
                    GameState.camY += GameState.stepY[i];
                    // The target is kept equal to the interpolated position, so the camera target
                    // always holds the stepped value during a scripted move.
                    GameState.camTargetX = GameState.camX;
                    GameState.camTargetY = GameState.camY;
                    break;

                case 2:
                    GameState.actors[i].x += GameState.stepX[i];
                    GameState.actors[i].y += GameState.stepY[i];
                    break;

                case 3:
                    GameState.effects[i].x += GameState.stepX[i];
                    GameState.effects[i].y += GameState.stepY[i];
                    break;

                default:
                    break;
            }

        }
        return false;
    }

}

/*
 * Drives scripted actions for an animated actor each time its current action ends. onFinished pops
 * string commands from the actor's queue and applies them. wait and the x/y move commands set
 * stepsLeft and return, so each call starts at most one timed action. All other commands apply at
 * once, and the loop goes on to the next. "over" marks the script finished, and canPass lets every
 * move through regardless of tiles.
 */
package unnamed;

public final class ScriptCommandRunner extends GridWalker {

    public ScriptCommandRunner(GameEngine listener) {
        super(listener);
    }

    public final void onFinished(AnimState ctx) {
        // The loop also stops when serial is null. A command name that matches no branch is
        // skipped.
        while (ctx.serial != null && !ctx.finished) {
            String[] cmd = (String[]) ctx.serial.pop();

            if (cmd[0].equals("wait")) {
                int value = Integer.parseInt(cmd[1]);
                // Direction 4 is used here only by wait, apart from the move directions 0 to 3.
                ctx.direction = 4;

                if (ctx.autoMode) {
                    ctx.setState((byte) 0);
                }

                ctx.stepsLeft = (byte) value;
                return;
            }

            if (cmd[0].equals("xmove") || cmd[0].equals("xmoveto")) {
                int value = Integer.parseInt(cmd[1]);

                if (cmd[0].equals("xmoveto")) {
                    // The "to" form turns a target into a distance: tileX 10 and target 4 give -6,
                    // so direction 3 and stepsLeft 6.
                    value -= ctx.tileX;
                }

                // Zero counts as not positive, so a move of 0 picks direction 3 with no steps.
                ctx.direction = value > 0 ? (byte) 1 : (byte) 3;
                ctx.setState((byte) 1);

                if (ctx.autoMode) {
                    ctx.setFacing(ctx.direction);
                }

                ctx.stepsLeft = (byte) Math.abs(value);
                return;
            }

            if (cmd[0].equals("ymove") || cmd[0].equals("ymoveto")) {
                int value = Integer.parseInt(cmd[1]);

                if (cmd[0].equals("ymoveto")) {
                    // Example: tileY 2 with target 7 gives 5, so direction 2 and stepsLeft 5.
                    value -= ctx.tileY;
                }

                ctx.direction = value > 0 ? (byte) 2 : (byte) 0;
                ctx.setState((byte) 1);

                if (ctx.autoMode) {
                    ctx.setFacing(ctx.direction);
                }

                ctx.stepsLeft = (byte) Math.abs(value);
                return;
            }

            if (cmd[0].equals("trigger")) {
                int value = Integer.parseInt(cmd[1]);
                // Queues the event's command list on the engine, then carries on with the next
                // command here without waiting.
                listener.pushScript(Assets.getEvent(value), false);
            } else if (cmd[0].equals("cspeed")) {
                int value = Integer.parseInt(cmd[1]);
                // cspeed and aspeed index their tables directly, so the argument must be a valid
                // index into that table.
                ctx.speed = SpeedTables.speedTable[value];
            } else if (cmd[0].equals("aspeed")) {
                int value = Integer.parseInt(cmd[1]);
                ctx.frameDelay = SpeedTables.turnTable[value];
            } else if (cmd[0].equals("turn")) {
                ctx.setFacing((byte) Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("state")) {
                ctx.setState((byte) Integer.parseInt(cmd[1]));
            } else if (cmd[0].equals("auto")) {
                ctx.autoMode = (byte) Integer.parseInt(cmd[1]) == 1;
            } else if (cmd[0].equals("free")) {
                // Any argument other than "0" turns ignoreTiles on.
                ctx.ignoreTiles = !cmd[1].equals("0");
            } else if (cmd[0].equals("pause")) {
                // "pause" and "continue" must come in pairs so blackCount returns to its starting
                // value.
                listener.blackCount++;
            } else if (cmd[0].equals("continue")) {
                listener.blackCount--;
            } else if (cmd[0].equals("action")) {
                ctx.startAction(ctx.direction);
            } else if (cmd[0].equals("over")) {
                // Restores the direction kept in overAction. The finished flag set below ends the
                // loop at its next check.
                ctx.direction = ctx.overAction;

                if (ctx.autoMode) {
                    ctx.setState((byte) 0);
                }

                ctx.finished = true;
            }
        }
    }

    /**
     * Returns true for every actor and trigger, so nothing blocks movement run by this class.
     */
    public final boolean canPass(AnimState ctx, int trigger) {
        return true;
    }
}

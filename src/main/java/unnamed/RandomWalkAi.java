package unnamed;

/**
 * 随机游走：每次移动结束后随机选择新的方向与距离，并限制在活动范围内。
 */
public final class RandomWalkAi extends GridWalker {

    public RandomWalkAi(GameEngine engine) {
        super(engine);
    }

    public void onFinished(AnimState state) {
        // Walking and resting alternate: after a rest (4) a random direction is drawn, and after
        // any walk the next leg is a rest.
        int dir = (state.direction == 4) ? GameUtils.nextRandom(4) : 4;
        state.direction     = (byte) dir;
        state.moving        = true;
        state.stepsLeft      = (byte)(GameUtils.nextRandom(4) + 1);

        if (dir == 4) {
            // 停止移动
            state.stepsLeft = (byte)(state.stepsLeft << 1);
            state.setState((byte) 0);
        } else {
            state.setFacing(state.direction);
            // 限制在活动范围内
            int room;
            if (dir == 1 || dir == 3) {
                int sign = (dir == 1) ? 1 : -1;
                // A negative result is the overshoot past range: with range 5, startTileX 10, tileX 13
                // and stepsLeft 4, the result is -2, so stepsLeft becomes 2 and the walk stops at
                // 15.
                room = state.range - Math.abs(state.tileX + sign * state.stepsLeft - state.startTileX);
            } else {
                int sign = (dir == 0) ? -1 : 1;
                room = state.range - Math.abs(state.tileY + sign * state.stepsLeft - state.startTileY);
            }
            if (room < 0) state.stepsLeft += room;
            state.setState((byte) 1);
        }
    }
}

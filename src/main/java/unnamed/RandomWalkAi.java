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
        int dir = (state.direction == 4) ? UiDraw.nextRandom(4) : 4;
        state.direction     = (byte) dir;
        state.moving        = true;
        state.distance      = (byte)(UiDraw.nextRandom(4) + 1);

        if (dir == 4) {
            // 停止移动
            state.distance = (byte)(state.distance << 1);
            state.setState((byte) 0);
        } else {
            state.face(state.direction);
            // 限制在活动范围内
            int collision;
            if (dir == 1 || dir == 3) {
                int sign = (dir == 1) ? 1 : -1;
                // A negative result is the overshoot past range: with range 5, homeX 10, posX 13
                // and distance 4, the result is -2, so distance becomes 2 and the walk stops at
                // 15.
                collision = state.range - Math.abs(state.posX + sign * state.distance - state.homeX);
            } else {
                int sign = (dir == 0) ? -1 : 1;
                collision = state.range - Math.abs(state.posY + sign * state.distance - state.homeY);
            }
            if (collision < 0) state.distance += collision;
            state.setState((byte) 1);
        }
    }
}

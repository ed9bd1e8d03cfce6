/*
 * Moves an actor in turns: a pause lasting twice the drawn step count, then a walk in a random
 * direction, shortened to stay near home.
 */
package unnamed;

public final class WanderMover extends Walker {
    public WanderMover(ScriptEngine engine) {
        super(engine);
    }

    public final void onStart(Actor target) {
        int direction;
        // alternate between standing still (4) and walking in a random direction
        target.direction = (byte) (direction = target.direction == 4 ? GameUtils.randomInt(4) : 4);
        target.stepping = true;
        target.steps = (byte) (GameUtils.randomInt(4) + 1);
        if (direction == 4) {
            // Standing never calls setState, so the actor keeps facing its last walking direction.
            target.steps = (byte) (target.steps * 2);
            target.setVariant((byte) 0);
        } else {
            target.setState((byte) direction);
            // shorten the walk so it stays within wanderRange of home
            if (direction != 1 && direction != 3) {
                direction = target.wanderRange - Math.abs(target.tileY + (direction == 0 ? -1 : 1) * target.steps - target.homeY);
            } else {
                direction = target.wanderRange - Math.abs(target.tileX + (direction == 1 ? 1 : -1) * target.steps - target.homeX);
            }

            // With wanderRange 3, homeY 10, tileY 12 and 4 steps down, the walk would end 6 from
            // home, so steps drop to 1.
            if (direction < 0) {
                target.steps = (byte) (target.steps + direction);
            }

            target.setVariant((byte) 1);
        }
    }
}

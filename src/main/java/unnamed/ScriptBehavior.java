/*
 * Drives an actor from a command list taken from its region. Each onStart reads commands until a
 * timed one sets steps and returns. Those are wait and the x or y moves. The loop also ends when
 * the region is null or needsRefresh is set. The other commands act at once: they set speed,
 * animation, variant, free and auto flags, or the board's pause count, or enqueue events.
 */
package unnamed;

public final class ScriptBehavior extends Walker {
	public ScriptBehavior(ScriptEngine engine) {
		super(engine);
	}

	public final void onStart(Actor actor) {
		while (actor.region != null && !actor.needsRefresh) {
			String[] command = (String[]) actor.region.next();
			int value;
			if (command[0].equals("wait")) {
				value = Integer.parseInt(command[1]);
				// Direction 4 lies outside the move directions 0 to 3, and steps counts the frames
				// to wait.
				actor.direction = 4;
				if (actor.moving) {
					actor.setVariant((byte) 0);
				}

				actor.steps = (byte) value;
				return;
			}

			if (!command[0].equals("xmove") && !command[0].equals("xmoveto")) {
				if (!command[0].equals("ymove") && !command[0].equals("ymoveto")) {
					if (command[0].equals("trigger")) {
						board.enqueue(DataCache.useEvent(Integer.parseInt(command[1])), false);
					} else if (command[0].equals("cspeed")) {
						value = Integer.parseInt(command[1]);
						actor.stepSize = MoveConstants.stepSizes[value];
					} else if (command[0].equals("aspeed")) {
						value = Integer.parseInt(command[1]);
						actor.frameCount = MoveConstants.frameCounts[value];
					} else if (command[0].equals("turn")) {
						actor.startTurn((byte) Integer.parseInt(command[1]));
					} else if (command[0].equals("state")) {
						actor.setVariant((byte) Integer.parseInt(command[1]));
					} else if (command[0].equals("auto")) {
						actor.moving = (byte) Integer.parseInt(command[1]) == 1;
					} else if (command[0].equals("free")) {
						actor.active = !command[1].equals("0");
					} else if (command[0].equals("pause")) {
						board.overlayCount++;
					} else if (command[0].equals("continue")) {
						board.overlayCount--;
					} else if (command[0].equals("action")) {
						actor.startTurn((int) actor.direction);
					} else if (command[0].equals("over")) {
						actor.direction = actor.state;
						if (actor.moving) {
							actor.setVariant((byte) 0);
						}

						actor.needsRefresh = true;
					}
				} else {
					value = Integer.parseInt(command[1]);
					// ymoveto turns an absolute row into an offset. For example, tileY 5 and
					// target 2 give -3, so the actor faces direction 0 and moves 3 steps. A
					// positive offset gives direction 2.
					if (command[0].equals("ymoveto")) {
						value -= actor.tileY;
					}

					actor.direction = value > 0 ? (byte) 2 : (byte) 0;
					actor.setVariant((byte) 1);
					if (actor.moving) {
						actor.startTurn(actor.direction);
					}

					actor.steps = (byte) Math.abs(value);
					return;
				}
			} else {
				value = Integer.parseInt(command[1]);
				if (command[0].equals("xmoveto")) {
					value -= actor.tileX;
				}

				// A positive offset gives direction 1. Zero or negative gives 3, so a zero move
				// faces 3 and takes no steps.
				actor.direction = value > 0 ? (byte) 1 : (byte) 3;
				actor.setVariant((byte) 1);
				if (actor.moving) {
					actor.startTurn(actor.direction);
				}

				actor.steps = (byte) Math.abs(value);
				return;
			}
		}

	}

	/**
	 * Always reports success, so a scripted actor takes no alternate route.
	 */
	public final boolean tryAlternate(Actor actor, int targetIndex) {
		return true;
	}
}

/*
 * Moves an actor one tile per onStart, taking its heading from the first set flag: flag 2 gives 0,
 * 5 gives 1, 3 gives 2 and 4 gives 3. For sprite 0, flags 7 and 1 switch the screen, and flag 0
 * may enqueue trigger 6. When the way is blocked, tryAlternate turns into an open side passage and
 * saves the heading, and the next onStart resumes it for one step. onStop runs the region at the
 * arrival tile or ticks the encounter count.
 */
package unnamed;

public final class WalkBehavior extends Walker {
	public WalkBehavior(ScriptEngine engine) {
		super(engine);
	}

	public final boolean initState(Actor actor) {
		actor.finished = false;
		actor.paused = true;
		board.resetEncounter();
		actor.autoWalk = false;
		actor.savedDirection = -1;
		return super.initState(actor);
	}

	public final void onStart(Actor actor) {
		byte flag;
		byte previousDirection;
		if (actor.finished) {
			// A finished actor steps one tile back the opposite way: (direction+2)%4, for example
			// 1 becomes 3.
			actor.steps = 1;
			actor.direction = (byte) ((actor.direction + 2) % 4);
			actor.startTurn(actor.direction);
			actor.setVariant((byte) 1);
			actor.finished = false;
			return;
		} else {
			flag = Flags.firstSetFlag();
			previousDirection = actor.direction;
			actor.steps = 1;
			if ((flag == 7 || flag == 1) && actor.spriteId == 0) {
				board.switchScreen(1, 0);
				actor.steps = 0;
			} else if (actor.spriteId == 0 && flag == 0) {
				if (GameConfig.softKeyTrigger) {
					board.enqueue(new String[]{"trigger", "6"}, false);
				}

				Flags.clearFlags();
				actor.steps = 0;
			} else if (flag == 2) {
				actor.direction = 0;
			} else if (flag == 5) {
				actor.direction = 1;
			} else if (flag == 3) {
				actor.direction = 2;
			} else if (flag == 4) {
				actor.direction = 3;
			} else if (!actor.autoWalk) {
				actor.steps = 0;
			}
			// During auto walk, a reversal input cancels auto walk and the actor stays facing its
			// old direction.
			if (actor.autoWalk && actor.direction == (previousDirection + 2) % 4) {
				actor.autoWalk = false;
				actor.direction = previousDirection;
				actor.steps = 0;
				Flags.clearFlags();
			}

			// Restores the heading saved by tryAlternate, so after a sidestep the actor takes one
			// step in its original direction.
			if (actor.savedDirection >= 0) {
				actor.direction = actor.savedDirection;
				actor.steps = 1;
				actor.savedDirection = -1;
			}

			if (actor.steps == 0) {
				actor.setVariant((byte) 0);
			} else {
				actor.setVariant((byte) 1);
				actor.startTurn(actor.direction);
				actor.paused = false;
			}
		}
	}

	public final boolean tryAlternate(Actor actor, int targetIndex) {
		byte turn = -1;
		// The actor sidesteps only when no target tile is involved and findTurn finds an open
		// side.
		if (targetIndex < 0 && (turn = findTurn(actor)) >= 0) {
			actor.savedDirection = actor.direction;
			actor.direction = turn;
			actor.stepping = false;
			actor.startTurn(turn);
			return true;
		} else {
			// Every path reaching here stops the walk.
			if (targetIndex >= 0 || turn < 0) {
				actor.autoWalk = false;
				actor.paused = true;
				actor.setVariant((byte) 0);
			}

			if (targetIndex >= 0 && board.mapView.getSprite(targetIndex).data != null) {
				// Passes the direction opposite the actor's heading, so the target faces the
				// actor.
				board.talkTo(targetIndex, (actor.direction + 2) % 4);
			}

			return false;
		}
	}

	public final void onStop(Actor actor) {
		// paused makes each completed move handled once. If runRegion returns true, auto walk, the
		// saved heading and the flags are all reset.
		if (!actor.paused) {
			actor.paused = true;
			if (board.runRegion(actor.tileX, actor.tileY)) {
				actor.autoWalk = false;
				actor.savedDirection = -1;
				Flags.clearFlags();
			} else {
				board.tickEncounter();
			}
		}
	}

	/**
	 * Direction 0 moves to y-1, 1 to x+1, 2 to y+1 and 3 to x-1. A side counts as open only if
	 * both the side tile and the diagonal ahead of it are walkable.
	 */
	private static byte findTurn(Actor actor) {
		short x = actor.tileX;
		short y = actor.tileY;
		int leftTurn = -1;
		int rightTurn = -1;
		switch(actor.direction) {
			case 0:
				if (GameUtils.isWalkable(actor, x - 1, y) && GameUtils.isWalkable(actor, x - 1, y - 1)) {
					leftTurn = 3;
				}

				if (GameUtils.isWalkable(actor, x + 1, y) && GameUtils.isWalkable(actor, x + 1, y - 1)) {
					rightTurn = 1;
				}
				break;
			case 1:
				if (GameUtils.isWalkable(actor, x, y - 1) && GameUtils.isWalkable(actor, x + 1, y - 1)) {
					leftTurn = 0;
				}

				if (GameUtils.isWalkable(actor, x, y + 1) && GameUtils.isWalkable(actor, x + 1, y + 1)) {
					rightTurn = 2;
				}
				break;
			case 2:
				if (GameUtils.isWalkable(actor, x + 1, y) && GameUtils.isWalkable(actor, x + 1, y + 1)) {
					leftTurn = 1;
				}

				if (GameUtils.isWalkable(actor, x - 1, y) && GameUtils.isWalkable(actor, x - 1, y + 1)) {
					rightTurn = 3;
				}
				break;
			case 3:
				if (GameUtils.isWalkable(actor, x, y + 1) && GameUtils.isWalkable(actor, x - 1, y + 1)) {
					leftTurn = 2;
				}

				if (GameUtils.isWalkable(actor, x, y - 1) && GameUtils.isWalkable(actor, x - 1, y - 1)) {
					rightTurn = 0;
				}
		}

		// When both sides are open the larger direction wins: facing 0 with both open gives 3.
		return leftTurn < 0 && rightTurn < 0 ? -1 : (byte) Math.max(leftTurn, rightTurn);
	}
}

/*
 * Moves an actor across a tile grid one tile at a time, spreading each move over several updates
 * of stepSize pixels. The actor marks its current tile with spriteId + 10 and keeps the tile's
 * previous value in tileValue, restoring it when it leaves. onStart, tryAlternate and onStop are
 * empty hooks that subclasses can override to plan steps or react to a blocked move.
 */
package unnamed;

public class Walker {
  public ScriptEngine  board;
  // occupant id of the tile that blocked the last move, -1 if none
  private int  blockedCode;
  /**
   * Becomes true once all flags are clear after an onStart. Only then can a matching flag turn on
   * autoWalk, so a flag already set when a walk starts does not count.
   */
  private boolean  keyLatched;
  
  public Walker(ScriptEngine board)  { this.board = board; }
  
  /**
   * Uses 16 pixels per tile and marks the starting tile as occupied.
   */
  public boolean  initState(Actor sprite)  {
    sprite.homeX = (short) (sprite.pixelX / 16);
    sprite.homeY = (short) (sprite.pixelY / 16);
    sprite.tileX = sprite.homeX;
    sprite.tileY = sprite.homeY;
    sprite.markX = sprite.homeX;
    sprite.markY = sprite.homeY;
    sprite.stepping = false;
    sprite.lastDirection = -1;
    sprite.tileValue = (short) sprite.tiles [sprite.tileY * sprite.mapWidth + sprite.tileX];
    sprite.tiles [sprite.tileY * sprite.mapWidth + sprite.tileX] = (byte) (sprite.spriteId + 10);
    
    return false;
  }
  
  /**
   * Returns true when the actor moved pixels in this update. A tile move lasts 16 / stepSize
   * updates: with stepSize 4, stepTicks starts at 3 and the actor moves 4 pixels on each of four
   * updates before stepping ends. A pending turn runs finish and skips movement for that update.
   */
  public final boolean  update(Actor sprite)  {
    if (sprite.stepping)
      if ((-- sprite.stepTicks) < 0) {
        sprite.stepping = false;
        onStop(sprite);
      }
    
    if (!sprite.stepping) {
      if (sprite.turning) {
        finish(sprite);
        sprite.turning = false;
        return false;
      }
      
      if (sprite.lastDirection != -1) {
        // Restores the facing that finish saved before showing the turn.
        sprite.setState(sprite.lastDirection);
        sprite.lastDirection = -1;
      }
      
      sprite.stepY = 0;
      sprite.stepX = 0;
      
      this.blockedCode = -1;
      
      if (sprite.steps <= 0) {
        onStart(sprite);
        this.keyLatched = false;
      }
      if (sprite.steps > 0) {
        sprite.stepping = true;
        sprite.stepTicks = (short) (16 / sprite.stepSize - 1);
        
        switch (sprite.direction) {
          case 0:  // N E S W
            if (canEnter(sprite, sprite.tileX, sprite.tileY - 1)) {
              sprite.tileY --;
              sprite.stepY = (short) -sprite.stepSize;
            };
            break;
            
          case 1:
            
            if (canEnter(sprite, sprite.tileX + 1,  sprite.tileY)) {
              sprite.tileX ++;
              sprite.stepX = (short) sprite.stepSize;
            };
            break;
            
          case 2:
            
            if (canEnter(sprite, sprite.tileX, sprite.tileY + 1)) {
              sprite.tileY ++;
              sprite.stepY = (short) sprite.stepSize;
            };
            break;
            
          case 3:
            
            if (canEnter(sprite, sprite.tileX - 1, sprite.tileY)) {
              sprite.tileX --;
              sprite.stepX = (short) -sprite.stepSize;
            };
            break;
        }
        // A blocked move still uses up the step, unless the direction is below 4 and tryAlternate,
        // given the blocking occupant's id, returns true.
        if ((sprite.stepX != 0) || (sprite.stepY != 0)) {
          // Gives back the tile being left, saves the new tile's value and marks the new tile as
          // occupied.
          sprite.tiles [sprite.markY * sprite.mapWidth + sprite.markX] = (byte) sprite.tileValue;
          sprite.tileValue = (short) sprite.tiles [sprite.tileY * sprite.mapWidth + sprite.tileX];
          sprite.tiles [sprite.tileY * sprite.mapWidth + sprite.tileX] = (byte) (sprite.spriteId + 10);
          sprite.markX = sprite.tileX;
          sprite.markY = sprite.tileY;
          -- sprite.steps;
        }
        else
          if ((sprite.direction >= 4) || !tryAlternate(sprite, this.blockedCode))
            -- sprite.steps;
      }
    }
    
    if (this.keyLatched) {
      if (!sprite.autoWalk) {
        byte  key = Flags.firstSetFlag();
        switch (sprite.direction) {
          case 0:
            if (key == 2)  sprite.autoWalk = true;
            break;
          case 1:
            if (key == 5)  sprite.autoWalk = true;
            break;
          case 2:
            if (key == 3)  sprite.autoWalk = true;
            break;
          case 3:
            if (key == 4)  sprite.autoWalk = true;
            break;
        }
      }
    }
    else  this.keyLatched = (Flags.firstSetFlag() < 0) ? true : false;
    
    if ((sprite.stepX != 0) || (sprite.stepY != 0)) {
      sprite.pixelX += sprite.stepX;
      sprite.pixelY += sprite.stepY;
      return true;
    }
    else  return false;
  }
  
  
  /**
   * Tiles off the grid are refused, and an active actor may enter any tile on the grid. For other
   * actors, values of 7 or more block, and blockedCode records the value minus 10, which for a
   * tile marked by update is the occupant's spriteId.
   */
  public final boolean  canEnter(Actor sprite, int tileX, int tileY)  {
    if ((0 <= tileX) && (tileX < sprite.mapWidth) && (0 <= tileY) && (tileY < sprite.mapHeight))
      if (sprite.active)  return true;
      else if (sprite.tiles [tileY * sprite.mapWidth + tileX] >= 7) {
        this.blockedCode = sprite.tiles [tileY * sprite.mapWidth + tileX] - 10;
        return false;
      }
      else  return true;
      else  return false;
  }
  
  public void onStart(Actor sprite)  {}
  
  public boolean tryAlternate(Actor sprite, int enemyCode)  { return false; }
  
  public void onStop(Actor sprite)  {}
  
  /**
   * Saves the current direction for update to restore, shows the turn state and queues the actor's
   * data on the board.
   */
  public final void  finish(Actor sprite)  {
    sprite.lastDirection = sprite.direction;
    sprite.setState(sprite.turnDirection);
    this.board.enqueue(sprite.data, false);
  }
}

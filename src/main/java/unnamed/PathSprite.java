/*
 * Moves and draws a map character that either walks under direction keys or follows a list of
 * packed waypoints. update runs per call: it records the previous position, advances the frame
 * row, then dispatches on state, 1 to walk and 5 to followPath, which calls stepPath. addWaypoint
 * builds the path and switches idle or walking sprites to state 5, while handleInput turns key
 * presses into turning, walking or idling and drops any path. Collision goes through
 * screen.freeDistance on a box one tile tall whose bottom is the base y; when blocked, walk uses
 * findDetour and two side probes to slide around. The static moveState, shared by all instances,
 * tells draw whether to show the path arrow, and setInfo keeps several PlayerInfo fields pointing
 * at one record.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Direction codes throughout: 0 up (y decreases), 1 down, 2 left (x decreases), 3 right; speed is
 * the pixel length of one walk step.
 */
public final class PathSprite extends Actor {
   /**
    * Compared with GameState.player.teamId to turn on player-only path behavior: holding while an
    * action is pending, action waypoints, and the drop to state 0 at path end.
    */
   public int teamId;
   /**
    * When the path ends, or followPath finds no path, this forces state 0 even from state 5 and is
    * then cleared.
    */
   public boolean pendingReset;
   /**
    * Static, so shared by every instance: 0 when a new path starts, 1 reset by update and walk, 2
    * while stepPath runs; the last sprite updated decides what every draw sees, and draw shows the
    * arrow only at 2.
    */
   public static byte moveState = 0;
   /**
    * Calls to stepPath that are skipped before moving again; set to 1 after each intermediate
    * waypoint.
    */
   public int waitTicks = 0;
   /**
    * Record whose title or alias is drawn above the sprite; setInfo keeps it equal to the alias
    * fields.
    */
   public PlayerInfo labelInfo;
   /**
    * Position saved in update before walking or path stepping; getBounds(1) reads it.
    */
   public int prevX;
   public int prevY;
   public int arrowFrame;
   /**
    * Frame index handed to the sprite in draw.
    */
   public int animFrame;
   public int waypointX;
   public int waypointY;
   public int lastWaypoint;

   /**
    * Starts active with a fresh PlayerInfo, so labelInfo and its aliases are non-null after
    * construction.
    */
   public PathSprite(byte type) {
      super(type);
      this.active = true;
      this.setInfo(new PlayerInfo());
   }

   /**
    * Same as the four-argument draw with selected false; neither overload reads left, top or
    * selected.
    */
   public final void draw(Graphics graphics, short left, short top) {
      this.draw(graphics, left, top, false);
   }

   public final void draw(Graphics graphics, short left, short top, boolean selected) {
      graphics.setFont(Display2.font);
      // Label anchor in screen coordinates: one frame height above the base y, after subtracting
      // the view origin.
      this.labelY = this.y - GameState.viewY - this.sprite.frameHeight(0);
      int nameWidth = Display2.font.stringWidth(this.name);
      // Centers the name over the first frame: x 100, viewX 40, name 30 px, frame 20 px gives 60 -
      // (30 - 20) / 2 = 55.
      this.labelX = this.x - GameState.viewX - (nameWidth - this.sprite.frameWidth(0)) / 2;
      String label = "";
      // labelMode 0 shows the title as <title> only when it is non-null and non-empty; mode 1
      // shows the alias, which may be null; any other mode shows nothing.
      if (GameState.labelMode == 0) {
         if (this.labelInfo.title != null && !this.labelInfo.title.equals("")) {
            label = "<" + this.labelInfo.title + ">";
         }
      } else if (GameState.labelMode == 1) {
         label = this.labelInfo.alias;
      }

      // The text box sits one font height plus 2 px above the name line, centered the same way as
      // the name, and is skipped for null or blank text.
      if (label != null && label.trim() != null && label.trim().length() > 0) {
         int labelTop = this.labelY - Display2.fontHeight - 2;
         GameState.drawTextBox(graphics, label, this.x - GameState.viewX - (Display2.font.stringWidth(label) - this.sprite.frameWidth(0)) / 2, labelTop, 36, 65262);
      }

      // The arrow image cycles through frames 8, 7, 6, changing every 3 units of frameTime;
      // frameTime 10 gives 10 / 3 = 3, 3 % 3 = 0, so frame 8.
      if (moveState == 2) {
         int arrowY = this.labelY - Display2.fontHeight - 2;
         int arrowX = this.x - GameState.viewX;
         int[] arrowFrames = new int[]{8, 7, 6};
         GameState.iconAtlas.drawFrame(graphics, arrowFrames[(int)(GameState.frameTime / 3L % 3L)], arrowX + 10, arrowY - 20, 33);
         // arrowFrame counts 0 to 2 on its own, advancing when frameTime is a multiple of 3; the
         // drawn arrow is chosen from frameTime, not from this counter.
         if (GameState.frameTime % 3L == 0L) {
            ++this.arrowFrame;
         }

         if (this.arrowFrame >= 3) {
            this.arrowFrame = 0;
         }
      }

      this.sprite.setFrame((byte)this.animFrame);
      // frameRow is bounds-checked before indexing; when it is out of range the previous transform
      // stays.
      if (this.frameRow < frames.length) {
         this.transform = frames[this.frameRow][2] > 0 ? 2 : 0;
      }

      super.drawBody(graphics);
      // The marker rises one font height plus 6 px above the name and bobs by 0 or 2 px, switching
      // every 3 units of frameTime; labelY keeps this raised value until the next draw recomputes
      // it.
      if (GameState.showMarker) {
         this.labelY -= Display2.font.getHeight() + 6;
         this.labelY = (int)((long)this.labelY + GameState.frameTime / 3L % 2L * 2L);
         int currentWidth = Display2.font.stringWidth(this.name);
         // The marker goes at labelX plus half of the wider name width minus 4.
         int markerWidth = nameWidth > currentWidth ? nameWidth : currentWidth;
         Display2.drawIcon(graphics, (byte)3, this.labelX + (markerWidth - 4) / 2, this.labelY);
      }

   }

   public final void update(long time, GameState screen) {
      super.tick();
      // Saved after super.tick() but before walk or followPath, so getBounds(1) gives the box at
      // the start of this call's movement.
      this.prevX = this.x;
      this.prevY = this.y;
      // frameCounter wraps at frames.length; with 3 rows it runs 1, 2, 0, 1 and so on.
      ++this.frameCounter;
      if (this.frameCounter >= frames.length) {
         this.frameCounter = 0;
      }

      this.selectFrame(this.frameCounter);
      // Reset on every update; only stepPath raises it to 2 again, so the arrow shows only while a
      // path is being stepped.
      moveState = 1;
      switch(this.state) {
      case 1:
         this.walk(screen);
         break;
      case 5:
         this.followPath();
      }

      if (this.companion != null) {
         this.updateFollower(this.companion);
      }

      // A chat bubble expires once GameClock.now() is more than 10000 past bubbleTime, and
      // bubbleTime is reset with it.
      if (this.bubble != null && GameClock.now() - this.bubbleTime > 10000L) {
         this.bubble = null;
         this.bubbleTime = 0L;
      }

   }

   /**
    * Column 0 of the chosen row is the image; draw reads column 2 of frameRow for the transform.
    */
   public final void selectFrame(byte frame) {
      this.frameImage = frames[frame][0];
   }

   /**
    * Moves one step in the facing direction, or slides around an obstacle. It does nothing when
    * controlMode is 1 unless showMarker is set. Every probe uses a box width() wide and tileHeight
    * tall with its bottom at the tested y.
    */
   private void walk(GameState screen) {
      moveState = 1;
      if (GameState.controlMode != 1 || GameState.showMarker) {
         int dx = 0;
         int dy = 0;
         switch(this.direction) {
         case 0:
            dx = 0;
            dy = -this.speed;
            break;
         case 1:
            dx = 0;
            dy = this.speed;
            break;
         case 2:
            dx = -this.speed;
            dy = 0;
            break;
         case 3:
            dx = this.speed;
            dy = 0;
         }

         // A nonzero result is used as the step length in place of speed, so the sprite may
         // advance less than speed; zero means blocked and starts the detour logic.
         short step;
         if ((step = (short)screen.freeDistance(dx + this.x, dy + this.y - GameState.tileHeight, this.width(), GameState.tileHeight, this.direction, this.speed, this.x, this.y - GameState.tileHeight)) == 0) {
            // blocked straight ahead: try to slide around the obstacle
            dx = 0;
            dy = 0;
            int sideAX = 0;
            int sideAY = 0;
            int sideBX = 0;
            int sideBY = 0;
            byte sideA = this.direction;
            byte sideB = this.direction;
            // The side probe reaches three steps, e.g. speed 4 probes 12 px to each side.
            int probe = this.speed * 3;
            int detour;
            // Detour codes are direction + 1 (1 up, 2 down, 3 left, 4 right); the move is taken
            // only if a one-speed step that way is clear, otherwise dx and dy stay 0.
            if ((detour = this.findDetour(this.direction, probe, screen)) > 0) {
               switch(detour) {
               case 1:
                  dx = 0;
                  if (screen.freeDistance(this.x, this.y - this.speed - GameState.tileHeight, this.width(), GameState.tileHeight, 0, this.speed, this.x, this.y - GameState.tileHeight) != 0) {
                     dy = -this.speed;
                  }
                  break;
               case 2:
                  dx = 0;
                  if (screen.freeDistance(this.x, this.y + this.speed - GameState.tileHeight, this.width(), GameState.tileHeight, 1, this.speed, this.x, this.y - GameState.tileHeight) > 0) {
                     dy = this.speed;
                  }
                  break;
               case 3:
                  if (screen.freeDistance(this.x - this.speed, this.y - GameState.tileHeight, this.width(), GameState.tileHeight, 2, this.speed, this.x, this.y - GameState.tileHeight) > 0) {
                     dx = -this.speed;
                  }

                  dy = 0;
                  break;
               case 4:
                  if (screen.freeDistance(this.x + this.speed, this.y - GameState.tileHeight, this.width(), GameState.tileHeight, 3, this.speed, this.x, this.y - GameState.tileHeight) > 0) {
                     dx = this.speed;
                  }

                  dy = 0;
               }
            }

            // Side A is left when facing up or down and up when facing left or right; side B, set
            // below, is the opposite side.
            switch(this.direction) {
            case 0:
               sideA = 2;
               break;
            case 1:
               sideA = 2;
               break;
            case 2:
               sideA = 0;
               break;
            case 3:
               sideA = 0;
            }

            switch(sideA) {
            case 0:
               sideAX = 0;
               sideAY = -probe;
               break;
            case 1:
               sideAX = 0;
               sideAY = probe;
               break;
            case 2:
               sideAX = -probe;
               sideAY = 0;
               break;
            case 3:
               sideAX = probe;
               sideAY = 0;
            }

            short freeA = (short)screen.freeDistance(sideAX + this.x, sideAY + this.y - GameState.tileHeight, this.width(), GameState.tileHeight, sideA, probe, this.x, this.y - GameState.tileHeight);
            switch(this.direction) {
            case 0:
               sideB = 3;
               break;
            case 1:
               sideB = 3;
               break;
            case 2:
               sideB = 1;
               break;
            case 3:
               sideB = 1;
            }

            switch(sideB) {
            case 0:
               sideBX = 0;
               sideBY = -probe;
               break;
            case 1:
               sideBX = 0;
               sideBY = probe;
               break;
            case 2:
               sideBX = -probe;
               sideBY = 0;
               break;
            case 3:
               sideBX = probe;
               sideBY = 0;
            }

            short freeB = (short)screen.freeDistance(sideBX + this.x, sideBY + this.y - GameState.tileHeight, this.width(), GameState.tileHeight, sideB, probe, this.x, this.y - GameState.tileHeight);
            // When the sides differ, the freer side overrides any detour step with a slide of at
            // most speed / 2: speed 4, freeA 12, freeB 0 slides 2 px toward side A. Equal sides
            // keep the detour step, which may be zero.
            if (freeA != freeB) {
               if (freeA > freeB) {
                  short slide = (short)Math.min(freeA, this.speed / 2);
                  switch(sideA) {
                  case 0:
                     dx = 0;
                     dy = -slide;
                     break;
                  case 1:
                     dx = 0;
                     dy = slide;
                     break;
                  case 2:
                     dx = -slide;
                     dy = 0;
                     break;
                  case 3:
                     dx = slide;
                     dy = 0;
                  }
               } else {
                  short slide = (short)Math.min(freeB, this.speed / 2);
                  switch(sideB) {
                  case 0:
                     dx = 0;
                     dy = -slide;
                     break;
                  case 1:
                     dx = 0;
                     dy = slide;
                     break;
                  case 2:
                     dx = -slide;
                     dy = 0;
                     break;
                  case 3:
                     dx = slide;
                     dy = 0;
                  }
               }
            }
         } else {
            // Clear ahead: move by the returned step along the facing axis.
            switch(this.direction) {
            case 0:
               dx = 0;
               dy = -step;
               break;
            case 1:
               dx = 0;
               dy = step;
               break;
            case 2:
               dx = -step;
               dy = 0;
               break;
            case 3:
               dx = step;
               dy = 0;
            }
         }

         this.x += dx;
         this.y += dy;
      }
   }

   /**
    * Path tick for state 5. If no walk, run or dash animation is playing, it restarts the
    * animation for the current state, turns the companion to the current direction, then takes one
    * stepPath step while pathIndex is in range. With no path, a pending reset drops the sprite to
    * state 0; an out-of-range index does nothing.
    */
   public final void followPath() {
      if (this.path != null) {
         if (this.animId != walkAnim && this.animId != runAnim && this.animId != dashAnim) {
            this.resetAnimation();
            this.setAnimation(this.state, this.direction, true);
         }

         if (this.companion != null && this.companion.frames != directionFrames[this.direction]) {
            this.companion.setMode((byte)1, this.direction);
         }

         if (this.pathIndex >= 0 && this.pathIndex < this.path.size()) {
            this.stepPath();
            return;
         }
      } else if (this.pendingReset) {
         this.setState((byte)0, true);
         this.pendingReset = false;
      }

   }

   /**
    * Advances along path for one call and returns moveState, or the state after an action
    * waypoint. Waypoints hold the left x in the high 16 bits and the base y in the low 16; both
    * sides of the x comparison add width() / 2, so the test is on exact position. A reached
    * waypoint moves pathIndex by pathStep; reaching size() ends the path, and otherwise the next
    * element may be an action marker or costs a one-call pause.
    */
   private byte stepPath() {
      moveState = 2;
      // For sprites on GameState.player's team, movement holds while an action is pending, i.e.
      // pendingAction is not -1.
      if (this.teamId == GameState.player.teamId && GameState.pendingAction != -1) {
         return moveState;
      }

      if (this.waitTicks > 0) {
         --this.waitTicks;
         return moveState;
      }

      int centerX = this.x + this.width() / 2;
      int currentY = this.y;
      // Unpacking a waypoint at x 100, y 200: 6553800 >> 16 = 100 and 6553800 & 0xffff = 200.
      int waypoint = (Integer)this.path.elementAt(this.pathIndex);
      int targetX = (waypoint >> 16) + this.width() / 2;
      int targetY = waypoint & 0xffff;
      if (targetX - centerX == 0 && targetY - currentY == 0) {
         this.pathIndex += this.pathStep;
         // Only equality is tested, so pathStep must land exactly on size(); pathStep 1 from
         // addWaypoint does.
         if (this.pathIndex == this.path.size()) {
            // Path end: clears the path and the shared target state, and returns to the idle
            // animation in the current direction.
            this.path = null;
            moveState = 1;
            GameState.clearTarget();
            GameState.targetIndex = -1;
            GameState.moveRequested = false;
            this.setAnimation((byte)0, this.direction, true);
            if (this.pendingReset) {
               this.setState((byte)0, true);
               this.pendingReset = false;
               if (this.companion != null) {
                  this.companion.setMode((byte)0, this.direction);
               }
            }

            // Sprites on the player's team go to state 0 at path end whether or not pendingReset
            // is set; state is written directly, so the state 5 guard in setState does not apply.
            if (this.teamId == GameState.player.teamId) {
               this.state = 0;
               if (this.companion != null) {
                  this.companion.setMode((byte)0, this.direction);
               }
            }
         } else {
            int next = (Integer)this.path.elementAt(this.pathIndex);
            // the high bit marks a waypoint that triggers an action
            if (this.teamId == GameState.player.teamId && (next & 0x80000000) != 0) {
               // One specific flagged value sends a message of type 258 with the current x and y
               // and keeps the path; a failed send is only printed. Any other flagged value is
               // handled below and ends the path.
               if (next == -1073741824) {
                  try {
                     GameState.beginRequest();
                     MessageWriter message;
                     (message = new MessageWriter((short)258)).writeInt(1073741824);
                     message.writeShort((short)this.x);
                     message.writeShort((short)this.y);
                     message.end();
                     Display2.send(message);
                  } catch (IOException ex) {
                     ex.printStackTrace();
                  }
               } else {
                  // The low 31 bits become the action: a flagged value 0x80000005 sets actionId 5.
                  GameState.actionId = next & 0x7fffffff;
                  this.path = null;
                  this.setAnimation((byte)0, this.direction, true);
                  if (this.companion != null) {
                     this.companion.setMode(this.state, this.direction);
                  }
               }

               // Returns state rather than moveState and sets no waitTicks.
               return this.state;
            }

            // One-call pause at each intermediate waypoint before heading for the next.
            this.waitTicks = 1;
         }
      } else if (GameState.moveRequested) {
         // In auto-walk, each true from moveTowards removes the head element, so the list shrinks
         // from the front while pathIndex stays the same.
         // The last waypoint stays, so the next tick ends the path above.
         if (this.moveTowards(targetX, targetY) && this.pathIndex + 1 < this.path.size()) {
            this.path.removeElementAt(0);
         }
      } else {
         // Outside auto-walk the result of moveTowards is ignored; the index moves only once the
         // position matches the waypoint exactly.
         this.moveTowards(targetX, targetY);
      }

      return moveState;
   }

   /**
    * Non-forced change: a sprite following a path (state 5) keeps that state.
    */
   public final void requestState(byte newState) {
      this.setState(newState, false);
   }

   /**
    * State 5 can only be left with force true. Entering state 0 also starts the idle animation for
    * the current direction; other states keep the current animation.
    */
   public final void setState(byte newState, boolean force) {
      if (this.state != 5 || force) {
         this.state = newState;
         if (newState == 0) {
            this.setAnimation(newState, this.direction, false);
         }

      }
   }

   /**
    * Reads direction keys; a key found by checkKey overrides pressDirection, tested in the order
    * up, down, left, right, so up wins over a simultaneous down. -1 means no direction.
    */
   public final void handleInput() {
      byte pressed = GameState.pressDirection;
      if (GameState.checkKey(0, false)) {
         pressed = 0;
      } else if (GameState.checkKey(1, false)) {
         pressed = 1;
      } else if (GameState.checkKey(2, false)) {
         pressed = 2;
      } else if (GameState.checkKey(3, false)) {
         pressed = 3;
      }

      if (pressed != -1) {
         if (this.direction != pressed) {
            GameState.idleCounter = 999999;
         }

         GameState.actionId = 0;
         // A key press abandons path following: GameState.player is forced to state 1 and this
         // sprite's path is dropped.
         if (this.state == 5) {
            GameState.player.setState((byte)1, true);
            if (this.companion != null) {
               this.companion.setMode(this.state, pressed);
            }

            this.path = null;
         }

         // From idle, only a press in the facing direction starts walking; a press in another
         // direction just turns, so the first press turns and a later call with the same key
         // walks.
         if (this.state == 1) {
            if (this.direction != pressed) {
            }
         } else if (this.state == 0 && this.direction == pressed) {
            this.state = 1;
            this.setAnimation(this.state, this.direction, true);
            if (this.companion != null) {
               this.companion.setMode(this.state, pressed);
            }
         }

         if (this.direction != pressed) {
            this.setAnimation(this.state, pressed, false);
         }

         this.direction = pressed;
         // Manual movement also clears any auto-walk target and GameState.player's path.
         GameState.targetIndex = -1;
         GameState.moveRequested = false;
         GameState.player.path = null;
         if (this.companion != null) {
            this.companion.direction = pressed;
            return;
         }
      } else if (this.state != 5) {
         this.state = 0;
         this.setAnimation(this.state, this.direction, false);
         this.selectFrame((byte)0);
      }

   }

   /**
    * Appends a target. The first call starts a new path whose element 0 is the current position
    * and sets pathIndex 1, so the new point is the first target. Idle or walking sprites switch to
    * state 5; other states keep theirs, but the path is still stored.
    */
   public final void addWaypoint(short targetX, short targetY) {
      Vector points;
      if ((points = this.path) == null) {
         points = new Vector();
         // waypoints are packed as x << 16 | y
         points.addElement(new Integer(this.x << 16 | this.y));
         this.pathIndex = 1;
         this.pathStep = 1;
         if (this.state == 0 || this.state == 1) {
            this.state = 5;
         }

         moveState = 0;
      }

      // x must stay below 32768 and y within 0 to 65535, because y is ORed in unmasked and bit 31
      // marks action waypoints in stepPath; (100, 200) packs to 6553800.
      points.addElement(new Integer(targetX << 16 | targetY));
      this.path = points;
   }

   /**
    * Tile column of the center x: + binds before >>, so x 37, width 16, shift 4 gives (37 + 8) >>
    * 4 = 2.
    */
   public final short tileX() {
      return (short)(this.x + this.width() / 2 >> GameState.tileShiftX);
   }

   /**
    * Tile row of the base y, the same y stepPath matches against waypoints.
    */
   public final short tileY() {
      return (short)(this.y >> GameState.tileShiftY);
   }

   /**
    * Collision box as {x, y, width, height}: which 0 uses the current position, any other value
    * the position saved in update; the box is tileHeight tall with its bottom at the base y.
    */
   public final int[] getBounds(int which) {
      int boxX;
      int boxY;
      if (which == 0) {
         boxX = this.x;
         boxY = this.y - GameState.tileHeight;
      } else {
         boxX = this.prevX;
         boxY = this.prevY - GameState.tileHeight;
      }

      short boxWidth = this.width();
      short boxHeight = GameState.tileHeight;
      return new int[]{boxX, boxY, boxWidth, boxHeight};
   }

   /**
    * Same center x that stepPath and tileX use.
    */
   public final int centerX() {
      return this.x + this.width() / 2;
   }

   public final int baseY() {
      return this.y;
   }

   /**
    * Searches sideways for a clear lane when the way ahead is blocked. Starting one speed step
    * ahead in the facing direction, it probes four offsets on each side, 2, 4, 6 and 8 speeds away
    * (8 to 32 px at speed 4), and returns the detour code of the nearest clear one, testing the
    * minus side first at each distance. The ahead step uses this.direction while the probe axis
    * comes from dir; walk passes the facing direction, so they agree.
    */
   public final int findDetour(int dir, int distance, GameState screen) {
      int dx = 0;
      int dy = 0;
      switch(this.direction) {
      case 0:
         dx = 0;
         dy = -this.speed;
         break;
      case 1:
         dx = 0;
         dy = this.speed;
         break;
      case 2:
         dx = -this.speed;
         dy = 0;
         break;
      case 3:
         dx = this.speed;
         dy = 0;
      }

      int aheadX = dx + this.x;
      int aheadY = dy + this.y;
      // Vertical move: probes shift x; a clear minus (left) probe returns 3, a clear plus (right)
      // probe returns 4.
      if (dir == 0) {
         int minus1 = this.offset(aheadX, 2);
         int minus2 = this.offset(minus1, 2);
         int minus3 = this.offset(minus2, 2);
         int minus4 = this.offset(minus3, 2);
         int plus1 = this.offset(aheadX, 3);
         int plus2 = this.offset(plus1, 3);
         int plus3 = this.offset(plus2, 3);
         int plus4 = this.offset(plus3, 3);
         int freeMinus1 = screen.freeDistance(minus1, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus2 = screen.freeDistance(minus2, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus3 = screen.freeDistance(minus3, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus4 = screen.freeDistance(minus4, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus1 = screen.freeDistance(plus1, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus2 = screen.freeDistance(plus2, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus3 = screen.freeDistance(plus3, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus4 = screen.freeDistance(plus4, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeAhead;
         // Equal results at all nine probes give no reason to prefer a side, whether everything is
         // blocked or everything is open.
         if ((freeAhead = screen.freeDistance(aheadX, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight)) == freeMinus1 && freeMinus1 == freeMinus2 && freeMinus2 == freeMinus3 && freeMinus3 == freePlus1 && freePlus1 == freePlus2 && freePlus2 == freePlus3 && freePlus3 == freePlus4 && freeMinus3 == freeMinus4) {
            return 0;
         }

         if (freeMinus1 > 0) {
            return 3;
         }

         if (freePlus1 > 0) {
            return 4;
         }

         if (freeMinus2 > 0) {
            return 3;
         }

         if (freePlus2 > 0) {
            return 4;
         }

         if (freeMinus3 > 0) {
            return 3;
         }

         if (freePlus3 > 0) {
            return 4;
         }

         if (freeMinus4 > 0) {
            return 3;
         }

         if (freePlus4 > 0) {
            return 4;
         }
      }

      // Same search as dir 0, for moving down.
      if (dir == 1) {
         int minus1 = this.offset(aheadX, 2);
         int minus2 = this.offset(minus1, 2);
         int minus3 = this.offset(minus2, 2);
         int minus4 = this.offset(minus3, 2);
         int plus1 = this.offset(aheadX, 3);
         int plus2 = this.offset(plus1, 3);
         int plus3 = this.offset(plus2, 3);
         int plus4 = this.offset(plus3, 3);
         int freeMinus1 = screen.freeDistance(minus1, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus2 = screen.freeDistance(minus2, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus3 = screen.freeDistance(minus3, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus4 = screen.freeDistance(minus4, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus1 = screen.freeDistance(plus1, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus2 = screen.freeDistance(plus2, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus3 = screen.freeDistance(plus3, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus4 = screen.freeDistance(plus4, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeAhead;
         if ((freeAhead = screen.freeDistance(aheadX, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight)) == freeMinus1 && freeMinus1 == freeMinus2 && freeMinus2 == freeMinus3 && freeMinus3 == freePlus1 && freePlus1 == freePlus2 && freePlus2 == freePlus3 && freePlus3 == freePlus4 && freeMinus3 == freeMinus4) {
            return 0;
         }

         if (freeMinus1 > 0) {
            return 3;
         }

         if (freePlus1 > 0) {
            return 4;
         }

         if (freeMinus2 > 0) {
            return 3;
         }

         if (freePlus2 > 0) {
            return 4;
         }

         if (freeMinus3 > 0) {
            return 3;
         }

         if (freePlus3 > 0) {
            return 4;
         }

         if (freeMinus4 > 0) {
            return 3;
         }

         if (freePlus4 > 0) {
            return 4;
         }
      }

      // Horizontal move: probes shift y; a clear minus (up) probe returns 1, a clear plus (down)
      // probe returns 2.
      if (dir == 2) {
         int minus1 = this.offset(aheadY, 0);
         int minus2 = this.offset(minus1, 0);
         int minus3 = this.offset(minus2, 0);
         int minus4 = this.offset(minus3, 0);
         int plus1 = this.offset(aheadY, 1);
         int plus2 = this.offset(plus1, 1);
         int plus3 = this.offset(plus2, 1);
         int plus4 = this.offset(plus3, 1);
         int freeMinus1 = screen.freeDistance(aheadX, minus1 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus2 = screen.freeDistance(aheadX, minus2 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus3 = screen.freeDistance(aheadX, minus3 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus4 = screen.freeDistance(aheadX, minus4 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus1 = screen.freeDistance(aheadX, plus1 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus2 = screen.freeDistance(aheadX, plus2 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus3 = screen.freeDistance(aheadX, plus3 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus4 = screen.freeDistance(aheadX, plus4 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeAhead;
         if ((freeAhead = screen.freeDistance(aheadX, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight)) == freeMinus1 && freeMinus1 == freeMinus2 && freeMinus2 == freeMinus3 && freeMinus3 == freePlus1 && freePlus1 == freePlus2 && freePlus2 == freePlus3 && freePlus3 == freePlus4 && freeMinus3 == freeMinus4) {
            return 0;
         }

         if (freeMinus1 > 0) {
            return 1;
         }

         if (freePlus1 > 0) {
            return 2;
         }

         if (freeMinus2 > 0) {
            return 1;
         }

         if (freePlus2 > 0) {
            return 2;
         }

         if (freeMinus3 > 0) {
            return 1;
         }

         if (freePlus3 > 0) {
            return 2;
         }

         if (freeMinus4 > 0) {
            return 1;
         }

         if (freePlus4 > 0) {
            return 2;
         }
      }

      // Same search as dir 2, for moving right.
      if (dir == 3) {
         int minus1 = this.offset(aheadY, 0);
         int minus2 = this.offset(minus1, 0);
         int minus3 = this.offset(minus2, 0);
         int minus4 = this.offset(minus3, 0);
         int plus1 = this.offset(aheadY, 1);
         int plus2 = this.offset(plus1, 1);
         int plus3 = this.offset(plus2, 1);
         int plus4 = this.offset(plus3, 1);
         int freeMinus1 = screen.freeDistance(aheadX, minus1 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus2 = screen.freeDistance(aheadX, minus2 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus3 = screen.freeDistance(aheadX, minus3 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeMinus4 = screen.freeDistance(aheadX, minus4 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus1 = screen.freeDistance(aheadX, plus1 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus2 = screen.freeDistance(aheadX, plus2 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus3 = screen.freeDistance(aheadX, plus3 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freePlus4 = screen.freeDistance(aheadX, plus4 - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight);
         int freeAhead;
         if ((freeAhead = screen.freeDistance(aheadX, aheadY - GameState.tileHeight, this.width(), GameState.tileHeight, dir, distance, this.x, this.y - GameState.tileHeight)) == freeMinus1 && freeMinus1 == freeMinus2 && freeMinus2 == freeMinus3 && freeMinus3 == freePlus1 && freePlus1 == freePlus2 && freePlus2 == freePlus3 && freePlus3 == freePlus4 && freeMinus3 == freeMinus4) {
            return 0;
         }

         if (freeMinus1 > 0) {
            return 1;
         }

         if (freePlus1 > 0) {
            return 2;
         }

         if (freeMinus2 > 0) {
            return 1;
         }

         if (freePlus2 > 0) {
            return 2;
         }

         if (freeMinus3 > 0) {
            return 1;
         }

         if (freePlus3 > 0) {
            return 2;
         }

         if (freeMinus4 > 0) {
            return 1;
         }

         if (freePlus4 > 0) {
            return 2;
         }
      }

      // Any other dir, or no clear probe on either side: no detour.
      return 0;
   }

   /**
    * Shifts value by two speed steps: minus for dir 0 or 2, plus for 1 or 3, unchanged for
    * anything else; speed 4 moves it by 8.
    */
   public final int offset(int value, int dir) {
      return dir == 2 ? value - this.speed * 2 : (dir == 3 ? value + this.speed * 2 : (dir == 0 ? value - this.speed * 2 : (dir == 1 ? value + this.speed * 2 : value)));
   }

   // ---- names other callers use for the player (entity area)

   /**
    * The hero record under the names the stat, item and HUD code use; all point at labelInfo's
    * object, so set it only through setInfo.
    */
   public PlayerInfo equipment;
   public PlayerInfo hero;
   public PlayerInfo profile;
   public PlayerInfo inventory;
   public PlayerInfo stats;
   /** The hero as others see it; created with the player. */
   public HeroData heroData;
   /** Own portrait for dialogs, or null. */
   public Frame portrait;
   /** The item that allows the stuck-recovery move, or null. */
   public GameItem cardItem;
   /** 0 walking, 1 sprinting after a double tap. */
   public byte walkMode;
   /** NPC the player walks to for a talk; cleared when a battle opens. */
   public Mission targetNpc;
   public boolean requestPending;
   /** Position and layer last reported to the server (sendPosition). */
   public int syncedX;
   public int syncedY;
   public short syncedMap;
   public short layer;

   /**
    * Points labelInfo and all five aliases at one record, so a change through any name shows in
    * the label and in the others.
    */
   public final void setInfo(PlayerInfo info) {
      this.labelInfo = info;
      this.equipment = info;
      this.hero = info;
      this.profile = info;
      this.inventory = info;
      this.stats = info;
   }

   /**
    * Same as tileX.
    */
   public final short getTileX() {
      return this.tileX();
   }

   /**
    * Same as tileY.
    */
   public final short getTileY() {
      return this.tileY();
   }

   /**
    * Same as draw without selection.
    */
   public final void drawAt(Graphics graphics, short left, short top) {
      this.draw(graphics, left, top);
   }

   /**
    * Goes through requestState, so a path-following sprite stays in state 5.
    */
   public final void setAction(byte newState) {
      this.requestState(newState);
   }

   /**
    * Non-forced like setAction; use the two-argument setState or forceAction to leave state 5.
    */
   public final void setState(byte newState) {
      this.requestState(newState);
   }

   /**
    * With force true this can leave state 5.
    */
   public final void forceAction(byte newState, boolean force) {
      this.setState(newState, force);
   }

   /**
    * Stores walkMode only; it changes neither state nor animation.
    */
   public final void setMode(byte mode) {
      this.walkMode = mode;
   }

   /** Where the pet is put when the player is placed: the spot behind the player. */
   public final int[] getAttachedPosition() {
      // nextStep comes from Actor; when it yields null, the pet is placed on the player's own
      // position.
      int[] spot = this.nextStep();
      return spot != null ? spot : new int[]{this.x, this.y};
   }
}

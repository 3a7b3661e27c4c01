import javax.microedition.lcdui.Graphics;

/**
 * Every field is public, and other instances read and write them directly: the spawnQueue slots,
 * GameScreen.player and the entries of the engine's actors array are all of this class.
 */
public class SoundBank {
   /**
    * Shared by all instances and filled by loadFrameSet, with the slot taken from the low 7 bits
    * of a chunk's first byte; isAnimDone and hasCeilingAbove index into it, so the needed slots
    * must be loaded before those run.
    */
   public static ChannelData[] frameSets = new ChannelData[28];
   /**
    * The instance this one is attached to: tryAttach stores the actor a slot has hit, tryGrab and
    * updateCatch store the platform under the player, and updateSeek clears it at the end of each
    * call.
    */
   public SoundBank riding;
   /**
    * index is the requested next state and lastIndex the current one; every update method below
    * switches on lastIndex and only writes index.
    */
   public SoundChannel stateMachine = new SoundChannel();
   /**
    * Read from byte 1 of the record; it picks the constructor setup, the routine run by
    * updateByTypeDispatch and whether reset restores the spawn snapshot.
    */
   public byte type;
   /**
    * Pixel offsets from the actor's pixel position: [0] left, [1] top, [2] right, [3] bottom.
    * applyVelocity and loadState rebuild them from the state machine's sprite box, mirrored when
    * flag 1 or flag 4 is set.
    */
   public byte[] bounds = new byte[4];
   /**
    * Per-type scratch values whose meaning depends on type; it stays null for any type that has no
    * case in the constructor that allocates it, so methods that index it are only reached for
    * types that have one.
    */
   public int[] counters;
   /**
    * Copy of counters taken at the end of the constructor; reset copies it back, and updateCycle
    * reloads counters[2] and counters[3] from it when a pattern is used up.
    */
   public int[] initialCounters;
   // positions are fixed point with 8 fractional bits
   public long posX;
   /**
    * A pixel is posY >> 8 and a tile row is that pixel >> 4, so one tile is 4096 units; for
    * example posY 25600 is pixel 100 in tile row 6.
    */
   public long posY;
   /**
    * Displacement added to posX and posY by the next applyVelocity, in the same fixed point as the
    * position.
    */
   public short velX;
   public short velY;
   /**
    * Set by applyMove; stepAccel changes speed only for 8 (both axes), 9 (x) and 10 (y).
    */
   public short moveType;
   /**
    * Speeds are copied into velX and velY by applyVelocity, negated on a mirrored axis when flag
    * 16 is set, so with flag 16 they are relative to the facing.
    */
   public short speedX;
   public short speedY;
   public short accelX;
   public short accelY;
   public short limitX;
   public short limitY;
   /**
    * Bits used here: 1 and 4 mirror the box horizontally and vertically, 2 counts the actor in
    * GameScreen.frameCounter, 8 marks it inactive (tryAttach refuses, spawnQueue slots with it set
    * are free), 16 means the current move came from the state machine, and 32 and 64 are read and
    * set by updateCycle.
    */
   public short flags;
   public long spawnX;
   public long spawnY;
   public int spawnState;
   public short spawnFlags;
   /**
    * Tile window indexed [row][col], centred on cacheX and cacheY with cacheMarginX columns left
    * of and cacheMarginY rows above the centre; tileAt reads it and refreshTileCache fills it.
    */
   public byte[][] mapCache;
   public short cacheX;
   public short cacheY;
   public short cacheMarginX;
   public short cacheMarginY;
   /**
    * facingRight follows turnCounter with hysteresis: updateFacing moves the counter by one per
    * tick of motion and flips facing only once it passes -1 or 1.
    */
   public boolean facingRight;
   public int turnCounter;
   /**
    * driftState is 0, 1 or -1 and driftCounter the signed count of ticks moving down or up that
    * updateFacing uses to switch it.
    */
   public int driftState;
   public int driftCounter;
   /**
    * Ticks spent charging per spawnQueue slot, counted by updateFrame in states 14, 15, 24 and 33;
    * handleInput turns it into a launch speed of itemTimers * 106 + 3008.
    */
   public int[] itemTimers = new int[2];
   /**
    * Index of the spawnQueue slot picked by findActiveIndex, which may be -1; it also selects the
    * slotDelays entry that updateCycle subtracts.
    */
   public int activeSlot = 0;
   /**
    * Shared per slot: launch stores a value derived from the launch speed, and updateCycle
    * subtracts it from its counters[1] when hit.
    */
   public static int[] slotDelays = new int[2];

   /**
    * Builds an actor from its record: header through loadState, then the type-specific bytes from
    * offset 6, then the spawn snapshot that reset restores. Bytes are read only for types 6, 10,
    * 11, 12 and 22, so the record must be long enough for its type.
    */
   public SoundBank(byte[] data) {
      this.loadState(data);
      // type-specific parameters follow the 6-byte header
      int offset = 6;
      switch(this.type) {
      case 0:
         // Type 0 keeps 17 counters; setting bit 2 of counters[0] is what allows jump from the
         // start.
         this.counters = new int[17];
         this.counters[1] = 0;
         this.counters[12] = 0;
         this.counters[0] |= 2;
         this.riding = null;
         // Six rows by five columns with margins 2 and 4 give a window of tileX-2..tileX+2 and
         // tileY-4..tileY+1. Starting cacheX and cacheY at -20 places the window at negative
         // tiles, so until refreshTileCache runs, tileAt asks the map for any tile at 0 or above.
         this.mapCache = new byte[6][5];
         this.cacheX = -20;
         this.cacheY = -20;
         this.cacheMarginX = 2;
         this.cacheMarginY = 4;
         this.facingRight = true;
         break;
      case 1:
         // Type 1 starts inactive; launch clears flag 8 when it sends the actor out.
         this.flags |= 8;
         this.stateMachine.index = 0;
         this.riding = null;
         break;
      case 6:
         this.counters = new int[1];
         // Read unsigned; updateCatch compares it with GameScreen.checkpointIndex, and updateFrame
         // passes it to GameScreen.setPendingCommand when the player leaves through this actor.
         this.counters[0] = data[offset++] & 255;
         break;
      case 7:
         this.flags |= 2;
         break;
      case 10:
      case 11:
         this.counters = new int[2];
         // Signed byte used by updateStateFromTile as the state to enter when the player grabs the
         // platform. The 1 by 1 cache with zero margins holds only the tile at the platform's own
         // position.
         this.counters[0] = data[offset++];
         this.mapCache = new byte[1][1];
         this.cacheX = -10;
         this.cacheY = -10;
         this.cacheMarginX = 0;
         this.cacheMarginY = 0;
         break;
      case 12:
         this.counters = new int[1];
         // updateCountdown counts this down once per completed hit animation; a nonzero data byte
         // starts the actor in the second chain of states, 5 to 9.
         this.counters[0] = 2;
         if(data[offset++] != 0) {
            this.stateMachine.index = 5;
         }
         break;
      case 19:
         this.counters = new int[2];
         // updateAlert waits until counters[1] exceeds this before it reacts to the player.
         this.counters[0] = 30;
         break;
      case 22:
         this.counters = new int[6];
         // counters[0] picks the entry of GameMidlet.engine.actors used as the shot, and
         // counters[1] is the amount that hits wear down in updateCycle.
         this.counters[0] = data[offset++] & 255;
         this.counters[1] = data[offset++] & 255;
         this.counters[2] = data[offset++] & 255;
         // counters[2] becomes (a << 16) | b from the next two bytes, and the OR below adds a copy
         // shifted 8 left, so byte a sits at bits 16-23 and 24-31 and byte b at bits 0-7 and 8-15.
         // Shifting right once per step, bit 16 then reads a's bits twice and bit 0 reads b's bits
         // twice over 16 steps; for a = 0x01 and b = 0x03 the value is 0x01010303.
         this.counters[2] <<= 16;
         this.counters[2] |= data[offset++] & 255;
         this.counters[2] |= this.counters[2] << 8;
         this.counters[5] = data[offset++] & 255;
         // 240 ticks is 16 slots of 15 ticks, matching the 16 pattern steps that updateCycle reads
         // before reloading.
         this.counters[3] = 240;
         this.counters[4] = 0;
         break;
      case 25:
         this.flags |= 8;
         break;
      default:
         break;
      }

      // frameCounter counts live actors carrying flag 2; deactivate lowers it, and updateFrame
      // sends the player to state 36 when it reaches 0 on a level above 0.
      if((this.flags & 2) != 0) {
         ++GameScreen.frameCounter;
      }

      // The snapshot is taken after the type setup so reset returns to the configured state, flags
      // and counters, not just the header values.
      this.spawnX = this.posX;
      this.spawnY = this.posY;
      this.spawnState = this.stateMachine.index;
      this.spawnFlags = this.flags;
      if(this.counters != null) {
         this.initialCounters = new int[this.counters.length];
         System.arraycopy(this.counters, 0, this.initialCounters, 0, this.counters.length);
      }

   }

   /**
    * Turns the other actor's relative box into an absolute pixel rectangle; width and height are
    * right minus left and bottom minus top.
    */
   public boolean overlapsActor(SoundBank other) {
      return other == null?false:this.overlapsRect((int)((other.posX >> 8) + other.bounds[0]), (int)((other.posY >> 8) + other.bounds[1]), other.bounds[2] - other.bounds[0], other.bounds[3] - other.bounds[1]);
   }

   public boolean overlapsRect(int x, int y, int width, int height) {
      // Edges are inclusive, so boxes that only touch count as overlapping: a box spanning pixels
      // 92..108 overlaps a rectangle at x 108 with width 4.
      return (int)(this.posX >> 8) + this.bounds[2] < x?false:(x + width < (int)(this.posX >> 8) + this.bounds[0]?false:(y + height < (int)(this.posY >> 8) + this.bounds[1]?false:(int)(this.posY >> 8) + this.bounds[3] >= y));
   }

   /**
    * Kind 2 returns at once and leaves moveType and all speeds unchanged. Kinds 11, 12 and 13 load
    * speed, limit and acceleration together and then store moveType as 8, 9 or 10 so stepAccel
    * handles them; kinds 6 and 7 change one axis only, and params must hold as many entries as the
    * kind reads.
    */
   public void applyMove(byte moveKind, short[] params) {
      if(moveKind != 2) {
         this.moveType = (short)moveKind;
         switch(this.moveType) {
         case 0:
            this.speedY = 0;
            this.speedX = 0;
            this.accelY = 0;
            this.accelX = 0;
            break;
         case 3:
            this.speedX = params[0];
            this.speedY = params[1];
            break;
         case 4:
            this.speedX = params[0];
            this.speedY = 0;
            break;
         case 5:
            this.speedY = params[0];
            this.speedX = 0;
            break;
         case 6:
            this.speedX = params[0];
            break;
         case 7:
            this.speedY = params[0];
            break;
         case 8:
            this.limitX = params[0];
            this.accelX = params[1];
            this.limitY = params[2];
            this.accelY = params[3];
            break;
         case 9:
            this.limitX = params[0];
            this.accelX = params[1];
            break;
         case 10:
            this.limitY = params[0];
            this.accelY = params[1];
            break;
         case 11:
            this.speedX = params[0];
            this.speedY = params[1];
            this.limitX = params[2];
            this.accelX = params[3];
            this.limitY = params[4];
            this.accelY = params[5];
            this.moveType = 8;
            break;
         case 12:
            this.speedX = params[0];
            this.limitX = params[1];
            this.accelX = params[2];
            this.moveType = 9;
            break;
         case 13:
            this.speedY = params[0];
            this.limitY = params[1];
            this.accelY = params[2];
            this.moveType = 10;
         case 1:
         case 2:
         }

      }
   }

   /**
    * Adds acceleration to speed each call and, once speed passes the limit on the limit's own
    * side, clamps to it and zeroes the acceleration. For example speedY 0, accelY 256, limitY
    * 1792: after 7 calls speedY is 1792, which is not above the limit, and the 8th gives 2048,
    * clamped to 1792. With a limit of 0 neither test can pass.
    */
   public void stepAccel() {
      if((this.moveType == 8 || this.moveType == 9) && this.accelX != 0) {
         this.speedX += this.accelX;
         if(this.limitX > 0 && this.speedX > this.limitX || this.limitX < 0 && this.speedX < this.limitX) {
            this.speedX = this.limitX;
            this.accelX = 0;
         }
      }

      if((this.moveType == 8 || this.moveType == 10) && this.accelY != 0) {
         this.speedY += this.accelY;
         if(this.limitY > 0 && this.speedY > this.limitY || this.limitY < 0 && this.speedY < this.limitY) {
            this.speedY = this.limitY;
            this.accelY = 0;
         }
      }

   }

   /**
    * Parses chunk chunkIndex into a ChannelData once: byte 0 holds the slot in its low 7 bits and
    * flag 1 in its top bit, bytes 1-3 are the frame, sprite and move counts read unsigned, and the
    * records follow in that order. A null chunk is ignored, and a slot already filled only gets
    * flag 2 set again without being parsed.
    */
   public static void loadFrameSet(int chunkIndex, int group) {
      byte[] data = GameScreen.chunks[chunkIndex];
      if(data != null) {
         int slot = data[0] & 127;
         if(frameSets[slot] != null) {
            frameSets[slot].flags = (byte)(frameSets[slot].flags | 2);
         } else {
            ChannelData set = frameSets[slot] = new ChannelData();
            set.group = (byte)group;
            set.flags = (byte)((data[0] & 128) != 0?1:0);
            set.frameCount = data[1];
            set.spriteCount = data[2];
            set.moveCount = data[3];
            set.flags = (byte)(set.flags | 2);
            int offset = 4;
            int count = set.frameCount & 255;
            set.frames = new byte[count][];

            int n;
            // Each frame record is exactly 4 bytes.
            for(n = 0; n < count; ++n) {
               set.frames[n] = new byte[4];
               System.arraycopy(data, offset, set.frames[n], 0, 4);
               offset += 4;
            }

            count = set.spriteCount & 255;
            set.sprites = new byte[count][];

            for(n = 0; n < count; ++n) {
               // A sprite record is 6 bytes plus 3 per entry counted by its first byte; a first
               // byte of 2 gives 12 bytes.
               int len = 6 + 3 * (data[offset + 0] & 255);
               set.sprites[n] = new byte[len];
               System.arraycopy(data, offset, set.sprites[n], 0, len);
               offset += len;
            }

            count = set.moveCount & 255;
            set.moves = new byte[count][];
            set.moveExtras = new byte[count][];

            for(n = 0; n < count; ++n) {
               // Each move is its first byte plus that many bytes, directly followed by an extra
               // record of 1 plus the low 4 bits of its own first byte; isAnimDone reads the
               // move's first byte as the step count.
               int moveLen = 1 + (data[offset + 0] & 255);
               set.moves[n] = new byte[moveLen];
               System.arraycopy(data, offset, set.moves[n], 0, moveLen);
               offset += moveLen;
               int extraLen = 1 + (data[offset + 0] & 15);
               set.moveExtras[n] = new byte[extraLen];
               System.arraycopy(data, offset, set.moveExtras[n], 0, extraLen);
               offset += extraLen;
            }

         }
      }
   }

   /**
    * True on the last tick of the last step of the current move, and false while a state change is
    * pending. moves[index][0] is the step count, and frameSets[frameSetIndex] must be loaded.
    */
   public boolean isAnimDone() {
      return this.stateMachine.index != this.stateMachine.lastIndex?false:this.stateMachine.tick + 1 >= this.stateMachine.period && this.stateMachine.stepIndex + 1 >= frameSets[this.stateMachine.frameSetIndex].moves[this.stateMachine.index][0];
   }

   public static void drawFrame(ChannelData set, int frame, int x, int y, int anchor, Graphics graphics) {
      byte[] frameData = set.frames[frame];
      // The four frame bytes are widened to 0..255 before being passed, together with the set's
      // group, to the engine's drawSprite.
      GameMidlet.engine.drawSprite(x, y, frameData[2] & 255, frameData[3] & 255, set.group, frameData[0] & 255, frameData[1] & 255, anchor);
   }

   /**
    * Runs one movement tick in a fixed order: move by the velocity computed on the previous call,
    * advance the state machine, apply what it reports, then compute the velocity for the next
    * call.
    */
   public void applyVelocity() {
      this.posX += this.velX;
      this.posY += this.velY;
      // Cleared first because the static flags are shared by all instances; without this, bits
      // left by another actor's call would be applied here.
      SoundChannel.dirtyFlags = 0;
      this.stateMachine.advance(true);
      if((SoundChannel.dirtyFlags & 1) != 0) {
         // Bit 1 means the state machine supplied a new move; flag 16 then marks speeds as
         // relative to the facing.
         this.applyMove(SoundChannel.moveKind, SoundChannel.moveParams);
         this.flags |= 16;
      }

      if((SoundChannel.dirtyFlags & 2) != 0) {
         if((this.flags & 1) != 0) {
            // Mirroring swaps and negates the edges: a box from -4 to 10 becomes -10 to 4.
            this.bounds[0] = (byte)(-SoundChannel.spriteBox[2]);
            this.bounds[2] = (byte)(-SoundChannel.spriteBox[0]);
         } else {
            this.bounds[0] = SoundChannel.spriteBox[0];
            this.bounds[2] = SoundChannel.spriteBox[2];
         }

         if((this.flags & 4) != 0) {
            this.bounds[1] = (byte)(-SoundChannel.spriteBox[3]);
            this.bounds[3] = (byte)(-SoundChannel.spriteBox[1]);
         } else {
            this.bounds[1] = SoundChannel.spriteBox[1];
            this.bounds[3] = SoundChannel.spriteBox[3];
         }
      }

      // Only moves from the state machine are mirrored; speeds set directly without flag 16 are
      // used as they are.
      if((this.flags & 16) != 0 && (this.flags & 1) != 0) {
         this.velX = (short)(-this.speedX);
      } else {
         this.velX = this.speedX;
      }

      if((this.flags & 16) != 0 && (this.flags & 4) != 0) {
         this.velY = (short)(-this.speedY);
      } else {
         this.velY = this.speedY;
      }

      if((this.flags & 16) != 0) {
         this.stepAccel();
      }

   }

   /**
    * Type 0 is not drawn while counters[1] is odd and type 22 while counters[4] is odd; both
    * counters change by one per tick after damage, which makes the sprite blink. Only the two
    * mirror bits, flags & 5, reach draw.
    */
   public void render() {
      if((this.type != 0 || (this.counters[1] & 1) != 1) && (this.type != 22 || (this.counters[4] & 1) != 1)) {
         this.stateMachine.draw((int)(this.posX >> 8), (int)(this.posY >> 8), this.flags & 5);
      }
   }

   public void loadState(byte[] data) {
      // Record header: byte 0 holds the start state in its low 4 bits and the initial flags in its
      // high 4, so only flags 1, 2, 4 and 8 can come from data; byte 1 is type; bytes 2-5 are x
      // and y.
      this.type = data[1];
      this.posX = GameScreen.readShort(data, 2);
      // Coordinates are stored in 2-pixel units: a stored 40 becomes pixel 80 and then 20480 in
      // fixed point.
      this.posX *= 2L;
      this.posX <<= 8;
      this.posY = GameScreen.readShort(data, 4);
      this.posY *= 2L;
      this.posY <<= 8;
      short startState = (short)(data[0] & 15);
      this.flags = (short)((data[0] & 240) >> 4);
      this.speedY = 0;
      this.speedX = 0;
      this.accelY = 0;
      this.accelX = 0;
      this.limitY = 0;
      this.limitX = 0;
      SoundChannel.dirtyFlags = 0;
      // start plays the same role as advance in applyVelocity and reports through the same static
      // flags, handled the same way below.
      this.stateMachine.start(this.type, startState);
      if((SoundChannel.dirtyFlags & 1) != 0) {
         this.applyMove(SoundChannel.moveKind, SoundChannel.moveParams);
         this.flags |= 16;
      }

      if((SoundChannel.dirtyFlags & 2) != 0) {
         if((this.flags & 1) != 0) {
            this.bounds[0] = (byte)(-SoundChannel.spriteBox[2]);
            this.bounds[2] = (byte)(-SoundChannel.spriteBox[0]);
         } else {
            this.bounds[0] = SoundChannel.spriteBox[0];
            this.bounds[2] = SoundChannel.spriteBox[2];
         }

         if((this.flags & 4) != 0) {
            this.bounds[1] = (byte)(-SoundChannel.spriteBox[3]);
            this.bounds[3] = (byte)(-SoundChannel.spriteBox[1]);
         } else {
            this.bounds[1] = SoundChannel.spriteBox[1];
            this.bounds[3] = SoundChannel.spriteBox[3];
         }
      }

      // Velocity is zeroed last so the first applyVelocity does not move the actor away from its
      // loaded position.
      this.velX = 0;
      this.velY = 0;
   }

   /**
    * Ground test for the predicted position. Returns false while moving up. Tiles 1 and 31 are
    * solid and tiles 2 and 4..9 have a height profile; on landing velY is rewritten so the next
    * applyVelocity puts posY on the surface.
    */
   public boolean snapToFloor() {
      if(this.velY < 0) {
         return false;
      } else {
         int tileX = (int)(this.posX + this.velX >> 8 >> 4);
         int tileY = (int)(this.posY + this.velY >> 8 >> 4);
         byte tile = this.tileAt(tileX, tileY);
         if(tile == 0) {
            // When the tile under the predicted point is empty, the probe goes |velX| lower, so
            // faster horizontal motion still finds ground just below.
            tileY = (int)(this.posY + this.velY + Math.abs(this.velX) >> 8 >> 4);
            tile = this.tileAt(tileX, tileY);
            if(tile == 0) {
               return false;
            }
         }

         boolean landed = false;
         // Climbs out of a run of solid tiles: each pass aims velY at the top of the current row
         // and then tests the row above. With the predicted pixel at 98 in solid row 6 and row 5
         // empty, velY brings posY to pixel 96.
         while(tile == 1 || tile == 31) {
            landed = true;
            this.velY = (short)((tileY << 8 << 4) - this.posY);
            --tileY;
            tile = this.tileAt(tileX, tileY);
         }

         if(tile != 2 && (tile < 4 || tile > 9)) {
            return landed;
         } else {
            // The surface height comes from engine.tileFrameData for this tile, indexed by the
            // pixel column inside the tile halved (0..7) and doubled back into pixels.
            this.velY = (short)((tileY << 8 << 4) + GameMidlet.engine.tileFrameData(tile, (int)((this.posX + this.velX >> 8 & 15L) / 2L)) * 2 - this.posY);
            return true;
         }
      }
   }

   /**
    * Checks the leading edge of the predicted box against solid tiles 1 and 31 in each row from
    * one pixel below the top to one pixel above the bottom. A slope tile (2 or 4..9) between the
    * hit column and the far edge makes it return false so the floor logic handles it; otherwise
    * velX is rewritten and true returned, and updateFrame then sets velX to 0.
    */
   public boolean stopAtWall() {
      byte edge;
      // A velX of 0 uses the left edge.
      if(this.velX <= 0) {
         edge = this.bounds[0];
      } else {
         edge = this.bounds[2];
      }

      int tileX = (int)(this.posX + this.velX >> 8) + edge >> 4;
      int bottomRow = (int)(this.posY + this.velY >> 8) + this.bounds[3] - 1 >> 4;

      for(int row = (int)(this.posY + this.velY >> 8) + this.bounds[1] + 1 >> 4; row <= bottomRow; ++row) {
         byte tile = this.tileAt(tileX, row);
         if(tile == 1 || tile == 31) {
            if(this.velX < 0) {
               this.tileAt(tileX + 1, row);
            } else {
               this.tileAt(tileX - 1, row);
            }

            byte next;
            if(this.velX < 0) {
               int farX = (int)(this.posX + this.velX >> 8) + this.bounds[2] >> 4;

               for(int x = tileX; x < farX; ++x) {
                  next = this.tileAt(x + 1, row);
                  if(next == 2 || next >= 4 && next <= 9) {
                     return false;
                  }
               }
            } else {
               for(int x = tileX; x > (int)(this.posX + this.velX >> 8) + this.bounds[0] >> 4; --x) {
                  next = this.tileAt(x - 1, row);
                  if(next == 2 || next >= 4 && next <= 9) {
                     return false;
                  }
               }
            }

            this.velX = (short)(16 - (char)((this.posX >> 8) + edge - (tileX << 4)) << 8);
            return true;
         }
      }

      return false;
   }

   /**
    * Type 16: in state 0 a hit from either spawnQueue slot starts state 1, and in state 1 it
    * returns to 0 only when its animation is done and both slots are inactive again. In both
    * states contact calls loseLife on the player.
    */
   public void updateToggle() {
      switch(this.stateMachine.lastIndex) {
      case 0:
         for(int slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               this.stateMachine.index = 1;
               break;
            }
         }

         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }
         break;
      case 1:
         if(this.isAnimDone() && (GameScreen.spawnQueue[0].flags & 8) != 0 && (GameScreen.spawnQueue[1].flags & 8) != 0) {
            this.stateMachine.index = 0;
         }

         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }
      }

   }

   /**
    * Type 17: contact in state 0 calls loseLife and starts state 1, a slot hit starts state 1 with
    * sound 27, and at the end of the state 1 animation flag 8 is set.
    */
   public void updateGuard() {
      switch(this.stateMachine.lastIndex) {
      case 0:
         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
            this.stateMachine.index = 1;
         }

         for(int slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               this.stateMachine.index = 1;
               GameMidlet.engine.playSound(27, true);
               return;
            }
         }

         return;
      case 1:
         if(this.isAnimDone()) {
            this.flags |= 8;
            return;
         }
      default:
      }
   }

   /**
    * Type 15 follows the same pattern as updateToggle, but state 1 returns to 0 as soon as its
    * animation is done, without waiting for the slots.
    */
   public void updateFollow() {
      switch(this.stateMachine.lastIndex) {
      case 0:
         int slot;
         for(slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               this.stateMachine.index = 1;
               break;
            }
         }

         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }
         break;
      case 1:
         if(this.isAnimDone()) {
            this.stateMachine.index = 0;
         }

         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }
      }

   }

   /**
    * Type 19 runs two parallel chains, 0-2-3-4 and 1-5-6-7, and state tells which chain it is on.
    * Waiting states count counters[1] up; once it exceeds counters[0] (30) and the player is
    * within 22528 (88 pixels) horizontally and 28672 (112 pixels) vertically, it moves to 2 or 5.
    */
   public void updateAlert() {
      int state = this.stateMachine.lastIndex;
      int slot;
      switch(this.stateMachine.lastIndex) {
      case 0:
      case 1:
         ++this.counters[1];
         if(this.counters[1] > this.counters[0] && Math.abs(GameScreen.player.posX - this.posX) < 22528L && Math.abs(GameScreen.player.posY - this.posY) < 28672L) {
            if(state == 1) {
               this.stateMachine.index = 5;
            } else {
               this.stateMachine.index = 2;
            }
         }
         break;
      case 2:
      case 5:
         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }

         // A slot hit goes to 4 or 7 and zeroes counters[1], so the wait starts over after the
         // actor returns to 0 or 1.
         for(slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               if(state == 5) {
                  this.stateMachine.index = 7;
               } else {
                  this.stateMachine.index = 4;
               }

               this.counters[1] = 0;
               break;
            }
         }

         if(this.isAnimDone()) {
            if(state == 5) {
               this.stateMachine.index = 6;
            } else {
               this.stateMachine.index = 3;
            }
         }
         break;
      case 3:
      case 6:
         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }

         for(slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               this.counters[1] = 0;
               if(state == 6) {
                  this.stateMachine.index = 7;
               } else {
                  this.stateMachine.index = 4;
               }

               GameMidlet.engine.playSound(27, true);
               return;
            }
         }

         return;
      // At the end of 4 or 7 the actor goes back to the waiting state of its chain.
      case 4:
      case 7:
         if(this.isAnimDone()) {
            if(state == 7) {
               this.stateMachine.index = 1;
            } else {
               this.stateMachine.index = 0;
            }
         }
         break;
      case 8:
      case 9:
      }

   }

   /**
    * Type 18: a slot hit in state 0 or 1 moves to 2 with sound 27, and state 2 sets flag 8 at the
    * end of its animation.
    */
   public void updateAttack() {
      switch(this.stateMachine.lastIndex) {
      case 0:
         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }

         for(int slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               this.stateMachine.index = 2;
               GameMidlet.engine.playSound(27, true);
               break;
            }
         }

         // Uses the same 88 by 112 pixel box as updateAlert. Speed is set to one 32nd of the
         // offset to the player at that moment, so a gap of 88 pixels (22528) gives speedX 704.
         if(Math.abs(GameScreen.player.posX - this.posX) < 22528L && Math.abs(GameScreen.player.posY - this.posY) < 28672L) {
            this.stateMachine.index = 1;
            this.speedX = (short)((GameScreen.player.posX - this.posX) / 32L);
            this.speedY = (short)((GameScreen.player.posY - this.posY) / 32L);
         }
         break;
      case 1:
         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.loseLife();
         }

         for(int slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               this.stateMachine.index = 2;
               GameMidlet.engine.playSound(27, true);
               return;
            }
         }
         break;
      case 2:
         if(this.isAnimDone()) {
            this.flags |= 8;
         }
      }

   }

   /**
    * Type 9 reacts to the spawnQueue slots rather than to the player; every other pickup type
    * reacts to the player and sets its own flag 8 on contact.
    */
   public void applyPickup() {
      if(this.type == 9) {
         for(int slot = 0; slot < 2; ++slot) {
            SoundBank fist = GameScreen.spawnQueue[slot];
            if((fist.flags & 8) == 0 && this.overlapsActor(fist)) {
               // Touching an active slot turns both slots off and puts the player in state 25 at
               // this actor's position; counters[13] and [14] keep that position in pixels for
               // handleInput's state 25.
               GameScreen.spawnQueue[0].flags |= 8;
               GameScreen.spawnQueue[1].flags |= 8;
               this.activeSlot = 0;
               GameScreen.spawnQueue[0].stateMachine.lastIndex = 0;
               GameScreen.spawnQueue[1].stateMachine.lastIndex = 0;
               GameScreen.player.riding = null;
               GameScreen.player.stateMachine.index = 25;
               // Called before the position is overwritten so the state machine moves into state
               // 25 at once; the move it makes by the old velocity is discarded by the two
               // assignments below.
               GameScreen.player.applyVelocity();
               GameScreen.player.posX = this.posX;
               GameScreen.player.posY = this.posY;
               GameScreen.player.counters[13] = (int)this.posX >> 8;
               GameScreen.player.counters[14] = (int)this.posY >> 8;
            }
         }
      } else if(this.overlapsActor(GameScreen.player)) {
         this.flags |= 8;
         switch(this.type) {
         case 2:
            ++GameScreen.collected;
            GameScreen.showHudBar(2);
            GameMidlet.engine.playSound(29, true);
            break;
         case 3:
            // livesLeft stops at 99 and spawnDelay at 5, since each adds 1 only below its limit.
            // loseLife lowers spawnDelay again.
            GameScreen.livesLeft += GameScreen.livesLeft < 99?1:0;
            GameScreen.showHudBar(0);
            GameMidlet.engine.playSound(31, true);
            break;
         case 4:
            // counters[7] = -1 is read by handleInput state 9 and by updateFacing.
            GameScreen.player.counters[7] = -1;
            GameScreen.player.stateMachine.index = 9;
            GameMidlet.engine.playSound(29, true);
            break;
         case 5:
            GameScreen.spawnDelay += GameScreen.spawnDelay < 5?1:0;
            GameScreen.showHudBar(0);
            GameMidlet.engine.playSound(30, true);
            break;
         case 24:
            // reset moves the player to this actor's position when it is set.
            GameScreen.pendingActor = this;
            GameMidlet.engine.playSound(29, true);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Type 12 runs two chains, 0-2-4 and 5-7-9. A slot hit in 0 or 5 starts 2 or 7 with sound 25;
    * at the end of that animation counters[0] drops by one, and at 0 the score rises and the actor
    * enters 4 or 9. With the default counters[0] of 2 the second completed hit scores.
    */
   public void updateCountdown() {
      switch(this.stateMachine.lastIndex) {
      case 0:
         for(int slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               GameMidlet.engine.playSound(25, true);
               this.stateMachine.index = 2;
               return;
            }
         }

         return;
      case 2:
         if(this.isAnimDone()) {
            --this.counters[0];
            if(this.counters[0] != 0) {
               this.stateMachine.index = 0;
               break;
            }

            GameMidlet.engine.playSound(24, true);
            ++GameScreen.score;
            this.stateMachine.index = 4;
            GameScreen.showHudBar(1);
            break;
         }
      case 1:
      case 3:
      default:
         break;
      case 4:
         // The final state sets flag 8 at the end of its animation or as soon as the actor is off
         // screen.
         if(this.isAnimDone() || !GameMidlet.engine.isVisible(this)) {
            this.flags |= 8;
         }
         break;
      case 5:
         for(int slot = 0; slot < 2; ++slot) {
            if(GameScreen.spawnQueue[slot].tryAttach(this)) {
               GameMidlet.engine.playSound(25, true);
               this.stateMachine.index = 7;
               return;
            }
         }

         return;
      case 6:
         return;
      case 7:
         if(this.isAnimDone()) {
            --this.counters[0];
            if(this.counters[0] != 0) {
               this.stateMachine.index = 5;
               break;
            }

            GameMidlet.engine.playSound(24, true);
            ++GameScreen.score;
            this.stateMachine.index = 9;
            GameScreen.showHudBar(1);
            break;
         }
      case 8:
         return;
      case 9:
         if(this.isAnimDone() || !GameMidlet.engine.isVisible(this)) {
            this.flags |= 8;
         }
      case 10:
      }

   }

   /**
    * Types 10 and 11 are platforms steered by marker tiles. The player gets a chance to grab it
    * each tick unless the player is in state 25.
    */
   public void updateStateFromTile() {
      boolean grabbed = false;
      int state = this.stateMachine.lastIndex;
      if(GameScreen.player.stateMachine.lastIndex != 25) {
         grabbed = GameScreen.player.tryGrab(this);
      }

      switch(state) {
      case 0:
         if(grabbed) {
            // A waiting platform starts moving in the state given by its record once grabbed.
            this.stateMachine.index = this.counters[0];
         }
         break;
      case 5:
         // State 5 returns to the spawn snapshot once it leaves the screen.
         if(!GameMidlet.engine.isVisible(this)) {
            this.reset();
         }
         break;
      case 10:
         // State 10 pauses for counters[1] ticks and then falls through to read the marker tile
         // again.
         --this.counters[1];
         if(this.counters[1] > 0) {
            break;
         }
      default:
         // Refreshes the 1 by 1 cache at the platform's own tile and maps marker tiles 20..28 to
         // states. Tile 20 reached in state 4 (or 21 in state 6) pauses for 20 ticks in state 10;
         // if the platform is still on tile 20 afterwards, state 10 reads it as any other state
         // and goes to 6.
         int tileX = (int)(this.posX >> 8 >> 4);
         int tileY = (int)(this.posY >> 8 >> 4);
         this.refreshTileCache(tileX, tileY);
         byte tile = this.tileAt(tileX, tileY);
         switch(tile) {
         case 20:
            if(state == 4) {
               this.counters[1] = 20;
               this.stateMachine.index = 10;
            } else {
               this.stateMachine.index = 6;
            }
            break;
         case 21:
            if(state == 6) {
               this.counters[1] = 20;
               this.stateMachine.index = 10;
            } else {
               this.stateMachine.index = 4;
            }
            break;
         case 22:
            this.stateMachine.index = 8;
            break;
         case 23:
            this.stateMachine.index = 2;
            break;
         case 24:
            this.stateMachine.index = 9;
            break;
         case 25:
            this.stateMachine.index = 7;
            break;
         case 26:
            this.stateMachine.index = 3;
            break;
         case 27:
            this.stateMachine.index = 1;
            break;
         case 28:
            this.stateMachine.index = 5;
         }
      }

   }

   /**
    * Used by updateSeek. While attached to something it stops horizontally and enters state 5.
    * Otherwise it keeps going only while the player is between 3072 and 90112 units (12 and 352
    * pixels) away horizontally and on the side it faces; if not, it sets flag 8 and lastIndex 0.
    */
   public void steerTowardTarget() {
      SoundBank target = GameScreen.player;
      if(this.riding != null) {
         this.velX = 0;
         this.stateMachine.index = 5;
      } else {
         int distance = (int)(this.posX - target.posX);
         if(distance < 0) {
            distance *= -1;
         }

         // With flag 1 clear the player must not be at a smaller x than this actor; with flag 1
         // set, not at a larger one.
         if(distance >= 3072 && ((this.flags & 1) != 0 || this.posX <= target.posX) && ((this.flags & 1) == 0 || this.posX >= target.posX) && distance <= 90112) {
            // Adds a vertical correction proportional to the slope toward the player: 10 pixels up
            // or down over 80 pixels across (2560 and 20480) adds 128 to velY each call.
            int climb = (int)(target.posY - this.posY) * 1024 / distance;
            this.velY += climb;
         } else {
            this.flags |= 8;
            this.stateMachine.lastIndex = 0;
         }
      }

   }

   /**
    * Seek states: 1 runs until it is attached, its speedX is no longer negative, or the tile at
    * its top edge is 1; 3 and 4 steer toward the player; 2, 3 and 5 hand over to 4 when their
    * animation is done.
    */
   public void updateSeek() {
      switch(this.stateMachine.lastIndex) {
      case 1:
         if(this.riding != null) {
            this.velX = 0;
            this.stateMachine.index = 3;
         } else if(this.speedX >= 0) {
            this.stateMachine.index = 4;
         } else {
            byte tile = this.tileAt((int)(this.posX >> 8 >> 4), (int)(((this.posY >> 8) + this.bounds[1] >> 4)));
            if(tile == 1) {
               this.stateMachine.index = 3;
            }
         }
         break;
      case 2:
         if(this.isAnimDone()) {
            this.stateMachine.index = 4;
         }
         break;
      case 3:
         this.steerTowardTarget();
         if(this.isAnimDone()) {
            this.stateMachine.index = 4;
         }
         break;
      case 4:
         this.steerTowardTarget();
         break;
      case 5:
         if(this.isAnimDone()) {
            this.stateMachine.index = 4;
         }
      }

      // Attachments last only until the next call, so tryAttach must set riding again on the
      // following tick for it to count.
      this.riding = null;
   }

   /**
    * Sends this actor out from the player: facing replaces bits 1 and 4 of flags, the player is
    * turned to its own flag 1, and the actor starts 1024 (4 pixels) ahead of the player's next
    * position on that side.
    */
   public void launch(int facing, int speed) {
      SoundBank owner = GameScreen.player;
      // & -6 clears bits 1 and 4, the two mirror bits, and keeps the rest.
      this.flags = (byte)(facing | this.flags & -6);
      int offsetX;
      if((owner.flags & 1) == 0) {
         owner.facingRight = false;
         owner.turnCounter = -2;
         offsetX = -1024;
      } else {
         owner.facingRight = true;
         owner.turnCounter = 2;
         offsetX = 1024;
      }

      // The clamp comes first, so both the stored speedX and the delay below use at most 5120.
      if(speed > 5120) {
         speed = 5120;
      }

      // A negative speed is forward: with flag 16 set, applyVelocity negates it when flag 1 is
      // set.
      this.speedX = (short)(-speed);
      // The integer step is 422, so speed 3008 gives 5, the fixed launch speed 3840 gives 6 and
      // the cap 5120 gives 10.
      int step = 2112 / 5;
      slotDelays[this.activeSlot] = 5 + (speed - 3008) / step;
      this.velY = 0;
      this.velX = 0;
      this.posX = owner.posX + owner.velX + offsetX;
      this.posY = owner.posY - owner.velY;
      // Clearing flag 8 makes the slot busy, so findActiveIndex will not pick it until it is
      // turned off again.
      this.flags &= ~8;
      this.stateMachine.index = 1;
      GameMidlet.engine.playSound(39, false);
   }

   /**
    * An inactive instance never attaches. On overlap the target is kept in riding and true is
    * returned; nothing else changes, and callers treat true as a hit.
    */
   public boolean tryAttach(SoundBank target) {
      if((this.flags & 8) != 0) {
         return false;
      } else if(this.overlapsActor(target)) {
         this.riding = target;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the first slot with flag 8 set, which is a slot free to launch, preferring 0, or -1
    * when both are in use.
    */
   public int findActiveIndex() {
      if((GameScreen.spawnQueue[0].flags & 8) != 0) {
         return 0;
      } else {
         return (GameScreen.spawnQueue[1].flags & 8) != 0?1:-1;
      }
   }

   /**
    * Type 6. States 0 and 2 carry the player whenever the boxes overlap; state 3 does so only for
    * the player states listed and sets GameScreen.tick to 21 when it first takes the player on;
    * state 4 leads to 2 at the end of its animation.
    */
   public void updateCatch() {
      switch(this.stateMachine.lastIndex) {
      case 0:
      case 2:
         if(this.overlapsActor(GameScreen.player)) {
            GameScreen.player.riding = this;
         } else if(GameScreen.player.riding == this) {
            GameScreen.player.riding = null;
         }
         break;
      case 1:
         // State 1 opens, to state 4, when counters[0] is at most 8 and at most the checkpoint
         // index, or when the low byte of collected is at least 140 and the score at least 12.
         // counters[0] of 3 with checkpointIndex 3 opens it.
         if(this.counters[0] <= 8 && this.counters[0] <= GameScreen.checkpointIndex || (GameScreen.collected & 255) >= 140 && GameScreen.score >= 12) {
            this.stateMachine.index = 4;
         }
         break;
      case 3:
         int playerState = GameScreen.player.stateMachine.lastIndex;
         if(this.overlapsActor(GameScreen.player) && (playerState == 0 || playerState == 1 || playerState == 4 || playerState == 3 || playerState == 5 || playerState == 6 || playerState == 14 || playerState == 15 || playerState == 13 || playerState == 37 || playerState == 38)) {
            if(GameScreen.player.riding != this) {
               GameScreen.player.riding = this;
               GameScreen.tick = 21;
            }
         } else if(GameScreen.player.riding == this) {
            GameScreen.player.riding = null;
         }
         break;
      case 4:
         if(this.isAnimDone()) {
            this.stateMachine.index = 2;
         }
      }

   }

   /**
    * Type 7 on contact with the player in state 0 or 1 calls deactivate, which for type 7 succeeds
    * only when frameCounter is 1; it then drops to 0, which lets updateFrame move the player to
    * state 36 on a level above 0.
    */
   public void updateCollect() {
      switch(this.stateMachine.lastIndex) {
      case 0:
         if(this.overlapsActor(GameScreen.player)) {
            int playerState = GameScreen.player.stateMachine.lastIndex;
            if((playerState == 0 || playerState == 1) && this.deactivate()) {
               return;
            }
         }
      default:
      }
   }

   /**
    * Type 25 sets flag 8 once off screen, and on contact calls loseLife on the player and sets it
    * as well.
    */
   public void updateTouch() {
      if(!GameMidlet.engine.isVisible(this)) {
         this.flags |= 8;
      }

      if(this.overlapsActor(GameScreen.player)) {
         GameScreen.player.loseLife();
         this.flags |= 8;
      }

   }

   /**
    * Type 22. It rests on the floor or falls with accelY 256 up to 1792. It fires shots from a bit
    * pattern while the player is active, and takes hits from the spawnQueue slots at the end of
    * the call.
    */
   public void updateCycle() {
      if(this.snapToFloor()) {
         this.moveType = 0;
      } else {
         this.limitY = 1792;
         this.accelY = 256;
         this.moveType = 10;
      }

      switch(this.stateMachine.lastIndex) {
      case 0:
         if((GameScreen.player.flags & 8) == 0) {
            // the shot pattern is consumed one bit every 15 ticks
            if(this.counters[3] % 15 == 0) {
               // Bit 16 carries the first pattern byte and leads to state 1; bit 0 carries the
               // second and leads to state 3. Bit 16 wins when both are set.
               if((this.counters[2] & 65536) != 0) {
                  this.stateMachine.index = 1;
                  this.counters[3] -= 15;
               } else if((this.counters[2] & 1) != 0) {
                  this.stateMachine.index = 3;
                  this.counters[3] -= 15;
               } else {
                  --this.counters[3];
               }

               this.counters[2] >>= 1;
            } else {
               --this.counters[3];
            }

            if(this.counters[3] <= 0) {
               this.counters[2] = this.initialCounters[2];
               this.counters[3] = this.initialCounters[3];
            }
         }
         break;
      case 1:
         if(this.isAnimDone()) {
            // counters[0], the first type byte, indexes GameMidlet.engine.actors to pick the shot.
            // Its speedX is made negative when flag 1 is clear and positive when it is set. It
            // is placed 24 pixels (6144) to the left when flag 1 is clear and to the right when it
            // is set.
            SoundBank shot = GameMidlet.engine.actors[this.counters[0]];
            if((this.flags & 1) == 0 && shot.speedX > 0 || (this.flags & 1) != 0 && shot.speedX < 0) {
               shot.speedX = (short)(-shot.speedX);
            }

            // The same actor is reused for each shot, so at most one is out at a time; state 1
            // places it 30 pixels (7680) up and state 3, below, 12 pixels (3072) up.
            shot.posX = this.posX - (6144 * ((this.flags & 1) == 0?1:-1)) + this.velX;
            shot.posY = this.posY - 7680L + this.velY;
            shot.flags &= ~8;
            // counters[4] counts down the ticks during which slot hits are ignored; firing sets it
            // to 0.
            this.counters[4] = 0;
            this.stateMachine.index = 2;
         }
         break;
      case 2:
         if(this.isAnimDone()) {
            this.stateMachine.index = 0;
         }
         break;
      case 3:
         if(this.isAnimDone()) {
            SoundBank shot = GameMidlet.engine.actors[this.counters[0]];
            if((this.flags & 1) == 0 && shot.speedX > 0 || (this.flags & 1) != 0 && shot.speedX < 0) {
               shot.speedX = (short)(-shot.speedX);
            }

            shot.posX = this.posX - (6144 * ((this.flags & 1) == 0?1:-1)) + this.velX;
            shot.posY = this.posY - 3072L + this.velY;
            shot.flags &= ~8;
            this.counters[4] = 0;
            this.stateMachine.index = 4;
         }
         break;
      case 4:
         if(this.isAnimDone()) {
            this.stateMachine.index = 0;
         }
         break;
      case 5:
         if(this.isAnimDone()) {
            // After a hit, counters[3] is moved down to a multiple of 15 and up to 16 empty
            // pattern steps are skipped, reloading when the counter reaches exactly 0, so the next
            // state 0 tick reads a step with a shot.
            while(this.counters[3] % 15 != 0) {
               --this.counters[3];
            }

            for(int step = 0; step < 16 && (this.counters[2] & 65536) == 0 && (this.counters[2] & 1) == 0; ++step) {
               this.counters[2] >>= 1;
               this.counters[3] -= 15;
               if(this.counters[3] == 0) {
                  this.counters[2] = this.initialCounters[2];
                  this.counters[3] = this.initialCounters[3];
               }
            }

            this.stateMachine.index = 0;
         }
         break;
      case 6:
         if(this.isAnimDone()) {
            // State 6 returns before the hit check, so an actor at 0 left cannot be hit again.
            if((this.flags & 32) != 0) {
               this.flags |= 64;
            } else {
               this.deactivate();
            }
         }
         return;
      }

      boolean hit = false;
      if(this.counters[4] == 0) {
         for(int slot = 0; slot < 2; ++slot) {
            hit = GameScreen.spawnQueue[slot].tryAttach(this);
            if(hit) {
               break;
            }
         }
      } else {
         --this.counters[4];
      }

      if(hit) {
         // A hit takes the slot's launch-derived slotDelays value off counters[1]. Above 0 it
         // starts 50 ticks of immunity in state 5, which also makes render blink it; otherwise it
         // enters state 6.
         this.counters[1] -= slotDelays[this.activeSlot];
         if(this.counters[1] > 0) {
            this.stateMachine.index = 5;
            this.counters[4] = 50;
            GameMidlet.engine.playSound(27, true);
         } else {
            this.stateMachine.index = 6;
            GameMidlet.engine.playSound(26, true);
         }
      } else if(this.overlapsActor(GameScreen.player)) {
         GameScreen.player.loseLife();
         // The player's horizontal speed is stopped only when the two flag 1 bits differ.
         if((this.flags & 1) == 0 && (GameScreen.player.flags & 1) != 0 || (this.flags & 1) != 0 && (GameScreen.player.flags & 1) == 0) {
            GameScreen.player.speedX = 0;
            GameScreen.player.velX = 0;
         }
      }

   }

   /**
    * Height comes from byte 3 of the sprite used by step 1 of move 0 in frameSets[0], rounded up
    * to whole tiles: -40 gives 2 tiles plus 1 for the remainder, so three rows above the actor's
    * tile are checked for tiles 1 or 31.
    */
   public boolean hasCeilingAbove() {
      int tileX = (int)(this.posX >> 8 >> 4);
      int tileY = (int)(this.posY >> 8 >> 4);
      byte height = frameSets[0].sprites[frameSets[0].moves[0][1]][3];
      int rows = Math.abs(height / 16);
      if(height % 16 != 0) {
         ++rows;
      }

      for(int row = 1; row <= rows; ++row) {
         byte tile = this.tileAt(tileX, tileY - row);
         if(tile == 1 || tile == 31) {
            return true;
         }
      }

      return false;
   }

   /**
    * Starts state 7 with a horizontal push. Leaving a type 10 or 11 platform detaches first and
    * takes 512 off velY.
    */
   public void steer(int direction, int slowdown) {
      if(this.riding != null && (this.riding.type == 11 || this.riding.type == 10)) {
         this.riding = null;
         this.velY -= 512;
      }

      if(direction > 0) {
         // On tile 16 the push replaces speedX; elsewhere it adds to it. Either way speedX ends
         // negative, which is forward in the facing set after it; steer(1024, 0) from speedX -256
         // off tile 16 gives -1280.
         if(this.snapToSlope()) {
            this.speedX = (short)(-(direction - slowdown));
         } else {
            this.speedX -= direction - slowdown;
         }

         this.flags = (byte)(1 | this.flags & -6);
      } else if(direction < 0) {
         if(this.snapToSlope()) {
            this.speedX = (short)(direction + slowdown);
         } else {
            this.speedX += direction + slowdown;
         }

         this.flags = (byte)(0 | this.flags & -6);
      } else {
         // direction 0 uses slowdown alone, negated when either mirror bit is set.
         this.speedX = (short)((this.flags & 5) != 0?-slowdown:slowdown);
      }

      this.stateMachine.index = 7;
      if(this.speedX > 1792) {
         this.speedX = 1792;
      } else if(this.speedX < -1792) {
         this.speedX = -1792;
      }

      // counters[16] keeps the pixel row at takeoff; updateFacing and the case 11 sound branch in
      // updateFrame read or set it.
      this.counters[16] = (int)(this.posY >> 8);
      this.counters[15] = 0;
      this.accelX = 0;
   }

   /**
    * Allowed only while bit 2 of counters[0] is set. It is cleared here and set again by
    * updateFrame in the states listed there. A zero speed leaves speedX and flags as they are.
    */
   public void jump(int speed) {
      if((this.counters[0] & 2) == 2) {
         this.stateMachine.index = 9;
         this.accelX = 0;
         if(speed > 0) {
            // A positive speed faces flag 1 set and stores speedX negative, which is forward
            // there.
            this.speedX = (short)(-speed);
            this.flags = (byte)(1 | this.flags & -6);
         } else if(speed < 0) {
            this.speedX = (short)speed;
            this.flags = (byte)(0 | this.flags & -6);
         }

         this.counters[6] = 0;
         this.counters[0] &= -3;
      }
   }

   /**
    * Input handler for the actor run by updateFrame. counters[3] holds buttons held, counters[4]
    * buttons just pressed and counters[5] buttons just released, all copied from the engine. Each
    * case reads the current state and requests the next one; bits 2, 16 and 128 go with clearing
    * flag 1 and bits 8, 64 and 512 with setting it.
    */
   public void handleInput() {
      int mask;
      switch(this.stateMachine.lastIndex) {
      case 0:
      case 12:
      case 37:
      case 38:
         // No buttons held or just pressed resets the up/down drift tracking.
         if(this.counters[3] == 0 && this.counters[4] == 0) {
            this.driftState = this.driftCounter = 0;
         }

         mask = 14;
         // mask 14 covers bits 2, 4 and 8: one held together with a fresh press of 4, 2 or 8
         // steers with direction 0, -1024 or 1024.
         if((this.counters[3] & mask) != 0 && (this.counters[4] & mask) != 0) {
            if((this.counters[4] & 4) != 0) {
               this.steer(0, 0);
            } else if((this.counters[4] & 2) != 0) {
               this.steer(-1024, 0);
            } else if((this.counters[4] & 8) != 0) {
               this.steer(1024, 0);
            }
         }

         if((this.counters[3] & 256) != 0) {
            this.stateMachine.index = 3;
         }

         if((this.counters[3] & 16) != 0) {
            // The first ticks of holding 16 only turn and move turnCounter down; walking (state 1)
            // starts only once flag 1 is already clear and turnCounter is below -1. From
            // turnCounter 2 that takes four decrements if nothing else changes it. On a platform
            // moving only vertically the turn completes at once.
            if((this.flags & 1) != 0 || this.turnCounter >= -1) {
               this.flags = (byte)(0 | this.flags & -6);
               if(this.riding == null || this.riding.type != 11 && this.riding.type != 10 || this.riding.velY == 0 || this.riding.velX != 0) {
                  --this.turnCounter;
               } else {
                  this.facingRight = false;
                  this.turnCounter = -2;
               }
            } else {
               this.stateMachine.index = 1;
            }
         }

         if((this.counters[3] & 64) != 0) {
            if((this.flags & 1) == 0 || this.turnCounter <= 1) {
               this.flags = (byte)(1 | this.flags & -6);
               if(this.riding == null || this.riding.type != 11 && this.riding.type != 10 || this.riding.velY == 0 || this.riding.velX != 0) {
                  ++this.turnCounter;
               } else {
                  this.facingRight = true;
                  this.turnCounter = 2;
               }
            } else {
               this.stateMachine.index = 1;
            }
         }

         if((this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            this.stateMachine.index = 3;
         }

         if((this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            this.stateMachine.index = 3;
         }

         if((this.counters[4] & 32) != 0) {
            // Bit 32 normally starts charging, state 14, in a free slot and resets that slot's
            // timer; when riding a type 6 actor in its state 0 or 2 it enters state 35 instead,
            // which updateFrame turns into a level exit.
            if(this.riding == null || this.riding.type != 6 || this.riding.stateMachine.lastIndex != 2 && this.riding.stateMachine.lastIndex != 0) {
               this.activeSlot = this.findActiveIndex();
               if(this.activeSlot != -1) {
                  this.stateMachine.index = 14;
                  this.itemTimers[this.activeSlot] = 0;
               }
            } else {
               if(this.riding.stateMachine.lastIndex == 2 || this.riding.stateMachine.lastIndex == 0) {
                  GameMidlet.engine.playSound(30, true);
               }

               this.stateMachine.index = 35;
            }
         }

         // counters[10] counts ticks with no fresh press; updateFrame starts an idle animation
         // once it passes 75.
         if(this.counters[4] == 0) {
            ++this.counters[10];
         } else {
            this.counters[10] = 0;
         }
         break;
      case 1:
         if((this.counters[3] & 16) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
         } else if((this.counters[3] & 64) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
         }

         if((this.counters[4] & 4) != 0) {
            this.steer(0, 0);
         } else if((this.counters[4] & 256) != 0) {
            this.stateMachine.index = 3;
         } else if((this.counters[4] & 8) != 0) {
            // slowdown -speedX makes steer cancel the current speed: off tile 16 steer(1024,
            // -speedX) leaves speedX exactly -1024 whatever it was before.
            this.steer(1024, -this.speedX);
         } else if((this.counters[4] & 2) != 0) {
            this.steer(-1024, -this.speedX);
         } else if((this.counters[4] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            this.stateMachine.index = 3;
         } else if((this.counters[4] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            this.stateMachine.index = 3;
         } else if((this.counters[3] & 64) == 0 && (this.counters[3] & 16) == 0) {
            this.stateMachine.index = 0;
         }

         if((this.counters[4] & 32) != 0) {
            this.activeSlot = this.findActiveIndex();
            if(this.activeSlot != -1) {
               this.stateMachine.index = 14;
               this.itemTimers[this.activeSlot] = 0;
            }
         }
         break;
      case 4:
         // State 4: a held side button picks the facing and moves to state 5; with 256, 128 and
         // 512 released and no ceiling overhead it moves to state 6.
         if((this.counters[3] & 16) == 0 && (this.counters[3] & 128) == 0) {
            if((this.counters[3] & 64) != 0 || (this.counters[3] & 512) != 0) {
               this.flags = (byte)(1 | this.flags & -6);
               this.stateMachine.index = 5;
            }
         } else {
            this.flags = (byte)(0 | this.flags & -6);
            this.stateMachine.index = 5;
         }

         if((this.counters[3] & 256) == 0 && (this.counters[3] & 128) == 0 && (this.counters[3] & 512) == 0 && !this.hasCeilingAbove()) {
            this.stateMachine.index = 6;
         }
         break;
      case 5:
         if((this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
         } else if((this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
         } else if((this.counters[3] & 256) != 0) {
            this.stateMachine.index = 4;
         }

         // Letting go in state 5 goes to 6 only without a ceiling, and back to 4 under one.
         if((this.counters[3] & 256) == 0 && (this.counters[3] & 128) == 0 && (this.counters[3] & 512) == 0) {
            if(!this.hasCeilingAbove()) {
               this.stateMachine.index = 6;
            } else {
               this.stateMachine.index = 4;
            }
         }
         break;
      case 6:
         // Charging from state 6 is refused under a ceiling.
         if((this.counters[4] & 32) != 0 && !this.hasCeilingAbove()) {
            this.activeSlot = this.findActiveIndex();
            if(this.activeSlot != -1) {
               this.stateMachine.index = 14;
               this.itemTimers[this.activeSlot] = 0;
            }
         }
         break;
      case 7:
         // previousIndex is the previous state. Arriving from 26 or 27 takes 256 off speedY and
         // sets counters[9] so high that state 8's extra push (counters[9] below 8) never applies.
         if(this.stateMachine.previousIndex == 26 || this.stateMachine.previousIndex == 27) {
            this.speedY -= 256;
            this.counters[9] = 134217727;
         } else {
            this.counters[9] = 0;
         }
         break;
      case 8:
         if((this.counters[4] & 4) != 0) {
            if(this.speedX < 0) {
               this.speedX = 0;
            }

            this.speedY = 0;
            this.accelY = 0;
            // Each press zeroes vertical speed and calls jump, which does nothing unless bit 2 of
            // counters[0] is set.
            this.jump(0);
         } else if((this.counters[4] & 8) != 0) {
            this.speedY = 0;
            this.accelY = 0;
            this.jump(1024);
         } else if((this.counters[4] & 2) != 0) {
            this.speedY = 0;
            this.accelY = 0;
            this.jump(-1024);
         }

         // Holding 4, 2 or 8 in state 8 takes 153 off speedY each tick, for at most 8 ticks
         // counted in counters[9].
         if((this.counters[3] & 4) != 0 || (this.counters[3] & 2) != 0 || (this.counters[3] & 8) != 0) {
            if(this.counters[9]++ < 8) {
               this.speedY -= 153;
            }
         }

         // With flag 16 set, speedX is facing-relative, and applyVelocity negates it for flag
         // 1. Both directions therefore drive it toward -1024, 256 per tick.
         if((this.counters[3] & 16) != 0 || (this.counters[3] & 2) != 0 || (this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            if(this.speedX > -1024) {
               this.speedX -= 256;
               if(this.speedX < -1024) {
                  this.speedX = -1024;
               }
            }
         } else if((this.counters[3] & 64) != 0 || (this.counters[3] & 8) != 0 || (this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            if(this.speedX > -1024) {
               this.speedX -= 256;
               if(this.speedX < -1024) {
                  this.speedX = -1024;
               }
            }
         }

         if((this.counters[3] & 16) == 0 && (this.counters[3] & 2) == 0 && (this.counters[3] & 128) == 0 && (this.counters[3] & 64) == 0 && (this.counters[3] & 8) == 0 && (this.counters[3] & 512) == 0) {
            ;
         }

         if((this.counters[4] & 32) != 0) {
            this.activeSlot = this.findActiveIndex();
            if(this.activeSlot != -1) {
               // Bit 32 in the air launches at once at the fixed speed 3840 and enters state 10;
               // the slot's slotDelays value becomes 6.
               this.stateMachine.index = 10;
               GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, 3840);
            }
         }
         break;
      case 9:
         // counters[7] is set to -1 by a type 4 pickup. While it is nonzero and none of 4, 2 or 8
         // is held, speedY rises by 256 up to 512. Holding one of them sets it to -512.
         if(this.counters[7] != 0) {
            if((this.counters[3] & 4) == 0 && (this.counters[3] & 2) == 0 && (this.counters[3] & 8) == 0) {
               if(this.speedY < 0) {
                  this.speedY = 0;
               }

               this.speedY += 256;
               if(this.speedY > 512) {
                  this.speedY = 512;
               }
            } else {
               this.speedY = -512;
            }
         }

         if((this.counters[3] & 16) != 0 || (this.counters[3] & 2) != 0 || (this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            if(this.speedX > -1024) {
               this.speedX -= 256;
               if(this.speedX < -1024) {
                  this.speedX = -1024;
               }
            }
         } else if((this.counters[3] & 64) != 0 || (this.counters[3] & 8) != 0 || (this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            if(this.speedX > -1024) {
               this.speedX -= 256;
               if(this.speedX < -1024) {
                  this.speedX = -1024;
               }
            }
         }

         if((this.counters[3] & 16) == 0 && (this.counters[3] & 2) == 0 && (this.counters[3] & 128) == 0 && (this.counters[3] & 64) == 0 && (this.counters[3] & 8) == 0 && (this.counters[3] & 512) == 0) {
            this.speedX = 0;
         }

         if((this.counters[3] & 4) == 0 && (this.counters[3] & 2) == 0 && (this.counters[3] & 8) == 0) {
            // counters[8] counts ticks with no 4, 2 or 8 held; for the first 5 of them, while
            // counters[7] is set, vertical motion is held at 0. Holding one of them resets the
            // count.
            if(this.counters[7] != 0 && this.counters[8]++ < 5) {
               this.speedY = 0;
               this.velY = 0;
            }
         } else {
            this.counters[8] = 0;
         }

         if((this.counters[4] & 32) != 0) {
            this.activeSlot = this.findActiveIndex();
            if(this.activeSlot != -1) {
               // With counters[7] set, bit 32 enters state 32 instead of launching, and release in
               // 32 or 33 launches later.
               if(this.counters[7] != 0) {
                  this.stateMachine.index = 32;
               } else {
                  this.stateMachine.index = 10;
                  GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, 3840);
               }
            }
         }
         break;
      case 11:
         // Fresh presses of 4, 8 and 2 try to jump; jump itself refuses unless bit 2 of
         // counters[0] is set.
         if((this.counters[4] & 4) == 0) {
            if((this.counters[4] & 8) != 0) {
               this.jump(1024);
            } else if((this.counters[4] & 2) != 0) {
               this.jump(-1024);
            }
         } else {
            this.jump(0);
         }

         if((this.counters[3] & 16) != 0 || (this.counters[3] & 2) != 0 || (this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            if(this.speedX > -1024) {
               this.speedX -= 256;
               if(this.speedX < -1024) {
                  this.speedX = -1024;
               }
            }
         } else if((this.counters[3] & 64) != 0 || (this.counters[3] & 8) != 0 || (this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            if(this.speedX > -1024) {
               this.speedX -= 256;
               if(this.speedX < -1024) {
                  this.speedX = -1024;
               }
            }
         }

         if((this.counters[3] & 16) == 0 && (this.counters[3] & 2) == 0 && (this.counters[3] & 128) == 0 && (this.counters[3] & 64) == 0 && (this.counters[3] & 8) == 0 && (this.counters[3] & 512) == 0) {
            ;
         }

         if((this.counters[4] & 32) != 0) {
            this.activeSlot = this.findActiveIndex();
            if(this.activeSlot != -1) {
               this.stateMachine.index = 10;
               GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, 3840);
            }
         }
         break;
      case 13:
         if((this.counters[4] & 4) != 0) {
            this.steer(0, 0);
         } else if((this.counters[3] & 256) != 0) {
            this.stateMachine.index = 3;
         } else if((this.counters[4] & 16) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            this.stateMachine.index = 1;
         } else if((this.counters[4] & 64) != 0) {
            this.stateMachine.index = 1;
            this.flags = (byte)(1 | this.flags & -6);
         } else if((this.counters[4] & 8) != 0) {
            this.steer(1024, 0);
         } else if((this.counters[4] & 2) != 0) {
            this.steer(-1024, 0);
         } else if((this.counters[4] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            this.stateMachine.index = 3;
         } else if((this.counters[4] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            this.stateMachine.index = 3;
         }
         break;
      case 14:
         // Releasing 32 ends charging: the charged speed is itemTimers * 106 + 3008, so 10 ticks
         // give 4068 and a slotDelays value of 7.
         if((this.counters[5] & 32) != 0) {
            this.stateMachine.index = 13;
            this.activeSlot = this.findActiveIndex();
            GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, this.itemTimers[this.activeSlot] * 106 + 3008);
         }
         break;
      case 15:
         if((this.counters[5] & 32) != 0) {
            this.stateMachine.index = 13;
            this.activeSlot = this.findActiveIndex();
            GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, this.itemTimers[this.activeSlot] * 106 + 3008);
         }
         break;
      case 16:
         // States 16 to 21 move over tiles of type 16, which snapToSlope enters; arriving from an
         // air state clears the drift tracking.
         if(this.stateMachine.previousIndex == 11 || this.stateMachine.previousIndex == 9 || this.stateMachine.previousIndex == 7 || this.stateMachine.previousIndex == 8 || this.stateMachine.previousIndex == 10) {
            this.driftState = 0;
            this.driftCounter = 0;
         }

         if((this.counters[4] & 32) != 0) {
            this.activeSlot = this.findActiveIndex();
            // Charging from state 16 needs slot 0 to be free, not just any slot.
            if(this.activeSlot != -1 && (GameScreen.spawnQueue[0].flags & 8) != 0) {
               this.stateMachine.index = 24;
               this.itemTimers[this.activeSlot] = 0;
               return;
            }
         }

         boolean clear;
         if((this.counters[3] & 4) != 0) {
            // Each held direction is tested with isClear; a fresh press moves when clear, while a
            // held direction that is blocked switches to one of the waiting states 17 to 21.
            clear = this.isClear(4);
            if((this.counters[4] & 4) != 0) {
               if(clear) {
                  // A fresh press of 4 when clear lifts the actor 16 pixels (4096) and leaves with
                  // steer(0, 0).
                  this.posY -= 4096L;
                  this.steer(0, 0);
               }
            } else if(!clear) {
               this.stateMachine.index = 17;
            }
         }

         if((this.counters[3] & 256) != 0) {
            clear = this.isClear(8);
            if((this.counters[4] & 256) != 0) {
               if(clear) {
                  this.stateMachine.index = 11;
                  this.counters[15] = 0;
                  // Pressing 256 when clear drops 24 pixels (6144) into state 11.
                  this.posY += 6144L;
               }
            } else if(!clear) {
               this.stateMachine.index = 19;
            }
         }

         if((this.counters[3] & 16) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            clear = this.isClear(1);
            if((this.counters[4] & 16) != 0) {
               if(clear) {
                  this.turnCounter -= 2;
               }
            } else if(!clear) {
               this.stateMachine.index = 21;
            }
         }

         if((this.counters[3] & 64) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            clear = this.isClear(2);
            if((this.counters[4] & 64) != 0) {
               if(clear) {
                  this.turnCounter += 2;
               }
            } else if(!clear) {
               this.stateMachine.index = 21;
            }
         }

         if((this.counters[3] & 8) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            clear = this.isClear(6);
            if((this.counters[4] & 8) != 0) {
               if(clear) {
                  this.posY -= 4096L;
                  this.posX += 4096L;
                  // The jump off to the right is clamped at the map's right edge, mapWidth tiles
                  // of 16 pixels: with mapWidth 20 and bounds[2] 8 the pixel x becomes 320 - 10 =
                  // 310, and the actor leaves with steer(0, 0) instead of a push.
                  if(this.posX + (this.bounds[2] << 8) > (GameMidlet.engine.mapWidth << 4 << 8)) {
                     this.posX = (GameMidlet.engine.mapWidth << 4) - (this.bounds[2] + 2) << 8;
                     this.steer(0, 0);
                  } else {
                     this.steer(1024, 0);
                  }
               }
            } else if(!clear) {
               this.stateMachine.index = 18;
            }
         }

         if((this.counters[3] & 2) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            clear = this.isClear(5);
            if((this.counters[4] & 2) != 0) {
               if(clear) {
                  this.posX -= 4096L;
                  this.posY -= 4096L;
                  // The left side clamps the box's left edge to pixel 0.
                  if(this.posX + (this.bounds[0] << 8) < 0L) {
                     this.posX = -this.bounds[0] << 8;
                     this.steer(0, 0);
                  } else {
                     this.steer(-1024, 0);
                  }
               }
            } else if(!clear) {
               this.stateMachine.index = 18;
            }
         }

         if((this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            boolean vertClear = this.isClear(8);
            boolean sideClear = this.isClear(2);
            if((this.counters[4] & 512) != 0) {
               if(vertClear) {
                  this.stateMachine.index = 11;
                  this.counters[15] = 0;
                  this.posY += 6144L;
               }
            } else if(!(vertClear | sideClear)) {
               this.stateMachine.index = 20;
            }
         }

         if((this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            boolean vertClear = this.isClear(8);
            boolean sideClear = this.isClear(1);
            if((this.counters[4] & 128) != 0) {
               if(vertClear) {
                  this.stateMachine.index = 11;
                  this.counters[15] = 0;
                  this.posY += 6144L;
               }
            } else if(!(vertClear | sideClear)) {
               this.stateMachine.index = 20;
            }
         }
         break;
      case 17:
         // State 17 waits for room above while 4 is held and leaves through steer once clear and
         // pressed; releasing 4 returns to 16.
         if((this.counters[3] & 14) != 0 && this.isClear(4)) {
            if((this.counters[4] & 4) != 0) {
               this.steer(0, 0);
            } else if((this.counters[4] & 2) != 0) {
               this.steer(-1024, 0);
            } else if((this.counters[4] & 8) != 0) {
               this.steer(1024, 0);
            } else {
               this.stateMachine.index = 16;
            }
         }

         if((this.counters[3] & 4) == 0) {
            this.stateMachine.index = 16;
         }
         break;
      case 18:
         if((this.counters[3] & 2) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            boolean vertClear = this.isClear(4);
            boolean sideClear = this.isClear(1);
            // When only one of the two directions is clear, the blocked axis's speed is stopped;
            // both clear returns to 16.
            if(vertClear && !sideClear) {
               this.speedY = 0;
            } else if(!vertClear && sideClear) {
               this.speedX = 0;
            } else if(vertClear && sideClear) {
               this.stateMachine.index = 16;
            }
         }

         if((this.counters[3] & 8) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            boolean vertClear = this.isClear(4);
            boolean sideClear = this.isClear(2);
            if(vertClear && !sideClear) {
               this.speedY = 0;
            } else if(!vertClear && sideClear) {
               this.speedX = 0;
            } else if(vertClear && sideClear) {
               this.stateMachine.index = 16;
            }
         }

         if((this.flags & 1) != 0) {
            mask = 8;
         } else {
            mask = 2;
         }

         if((this.counters[3] & mask) == 0) {
            this.stateMachine.index = 16;
         }
         break;
      case 19:
         mask = 896;
         // mask 896 covers bits 128, 256 and 512: once clear below, a fresh press drops 16 pixels
         // into state 11, otherwise the actor goes back to 16.
         if((this.counters[3] & mask) != 0 && this.isClear(8)) {
            if((this.counters[4] & mask) != 0) {
               this.stateMachine.index = 11;
               this.counters[15] = 0;
               this.posY += 4096L;
            } else {
               this.stateMachine.index = 16;
            }
         }

         if((this.counters[3] & 256) == 0) {
            this.stateMachine.index = 16;
         }
         break;
      case 20:
         if((this.counters[3] & 128) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            boolean vertClear = this.isClear(8);
            boolean sideClear = this.isClear(1);
            if(vertClear && !sideClear) {
               this.speedY = 0;
            } else if(!vertClear && sideClear) {
               this.speedX = 0;
            } else if(vertClear && sideClear) {
               this.stateMachine.index = 16;
            }
         }

         if((this.counters[3] & 512) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            boolean vertClear = this.isClear(8);
            boolean sideClear = this.isClear(2);
            if(vertClear && !sideClear) {
               this.speedY = 0;
            } else if(!vertClear && sideClear) {
               this.speedX = 0;
            } else if(vertClear && sideClear) {
               this.stateMachine.index = 16;
            }
         }

         if((this.flags & 1) != 0) {
            mask = 512;
         } else {
            mask = 128;
         }

         if((this.counters[3] & mask) == 0) {
            this.stateMachine.index = 16;
         }
         break;
      case 21:
         if((this.counters[3] & 16) != 0) {
            boolean sideClear = this.isClear(1);
            this.flags = (byte)(0 | this.flags & -6);
            if(sideClear) {
               this.stateMachine.index = 16;
            }
         }

         if((this.counters[3] & 64) != 0) {
            boolean sideClear = this.isClear(2);
            this.flags = (byte)(1 | this.flags & -6);
            if(sideClear) {
               this.stateMachine.index = 16;
            }
         }

         if((this.flags & 1) == 0) {
            mask = 16;
         } else {
            mask = 64;
         }

         if((this.counters[3] & mask) == 0) {
            this.stateMachine.index = 16;
         }
         break;
      case 24:
         if((this.counters[5] & 32) != 0) {
            this.stateMachine.index = 22;
            this.activeSlot = this.findActiveIndex();
            GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, this.itemTimers[this.activeSlot] * 106 + 3008);
         }
         break;
      case 25:
         // State 25, entered from a type 9 actor: without a fresh press of 4, 8 or 2 it returns at
         // once, also skipping the turnCounter updates at the end of this method.
         if((this.counters[4] & 4) != 0) {
            this.steer(0, 0);
         } else if((this.counters[4] & 8) != 0) {
            this.steer(1024, 0);
         } else {
            if((this.counters[4] & 2) == 0) {
               return;
            }

            this.steer(-1024, 0);
         }

         // Puts the pixel position at counters[13] and [14] plus the midpoint of the box edges,
         // then shifts into fixed point: bounds -6 and 10 add 2 pixels to x.
         this.posX = this.counters[13] + (this.bounds[0] + this.bounds[2] >> 1);
         this.posY = this.counters[14] + (this.bounds[1] + this.bounds[3] >> 1);
         this.posX <<= 8;
         this.posY <<= 8;
         this.applyVelocity();
         this.riding = null;
         break;
      case 26:
         this.driftState = 0;
         this.driftCounter = 0;
         // States 26 and 27, entered from turnAtEdge, leave with a small push of 256; pressing 256
         // instead drops 16 pixels and 2 pixels away from the facing side into state 11.
         if((this.counters[4] & 4) != 0) {
            if((this.flags & 1) == 0) {
               this.steer(-256, 0);
            } else {
               this.steer(256, 0);
            }
         } else if((this.counters[4] & 256) != 0) {
            this.posY += 4096L;
            if((this.flags & 1) == 0) {
               this.posX += 512L;
            } else {
               this.posX -= 512L;
            }

            this.stateMachine.index = 11;
         } else if((this.counters[4] & 8) != 0) {
            this.steer(256, 0);
         } else if((this.counters[4] & 2) != 0) {
            this.steer(-256, 0);
         }
         break;
      case 27:
         if((this.counters[4] & 4) != 0) {
            if((this.flags & 1) == 0) {
               this.steer(-256, 0);
            } else {
               this.steer(256, 0);
            }
         } else if((this.counters[4] & 256) != 0) {
            this.posY += 4096L;
            if((this.flags & 1) == 0) {
               this.posX += 512L;
            } else {
               this.posX -= 512L;
            }

            this.stateMachine.index = 11;
         } else if((this.counters[4] & 8) != 0) {
            this.steer(256, 0);
         } else if((this.counters[4] & 2) != 0) {
            this.steer(-256, 0);
         }
         break;
      case 28:
         // State 28 comes from stepDown; a held side goes to 29 facing that way, and a held 256,
         // 128 or 512 drops 16 pixels into state 11 with driftState 1.
         if((this.counters[3] & 16) != 0 || (this.counters[3] & 2) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
            this.stateMachine.index = 29;
         } else if((this.counters[3] & 64) != 0 || (this.counters[3] & 8) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
            this.stateMachine.index = 29;
         }

         if((this.counters[3] & 256) != 0 || (this.counters[3] & 128) != 0 || (this.counters[3] & 512) != 0) {
            this.driftState = 1;
            this.driftCounter = 5;
            this.stateMachine.index = 11;
            this.posY += 4096L;
         }
         break;
      case 29:
         if((this.counters[3] & 16) != 0 || (this.counters[3] & 2) != 0) {
            this.flags = (byte)(0 | this.flags & -6);
         } else if((this.counters[3] & 64) != 0 || (this.counters[3] & 8) != 0) {
            this.flags = (byte)(1 | this.flags & -6);
         }

         // State 29 reads the release of the down bits in counters[5]; with no side held it
         // returns to 28.
         if((this.counters[5] & 256) != 0 || (this.counters[5] & 128) != 0 || (this.counters[5] & 512) != 0) {
            this.driftState = 1;
            this.driftCounter = 5;
            this.stateMachine.index = 11;
            this.posY += 4096L;
         } else if((this.counters[3] & 16) == 0 && (this.counters[3] & 2) == 0 && (this.counters[3] & 64) == 0 && (this.counters[3] & 8) == 0) {
            this.stateMachine.index = 28;
         }
         break;
      case 32:
      case 33:
         if((this.counters[5] & 32) != 0) {
            this.stateMachine.index = 34;
            this.activeSlot = this.findActiveIndex();
            GameScreen.spawnQueue[this.activeSlot].launch(this.flags & 1, 3840);
         }
         break;
      default:
         break;
      }

      // 146 is bits 2, 16 and 128 and 584 is bits 8, 64 and 512: a fresh press nudges turnCounter
      // toward that side.
      if((this.counters[4] & 146) != 0) {
         --this.turnCounter;
      }

      if((this.counters[4] & 584) != 0) {
         ++this.turnCounter;
      }

   }

   /**
    * Head check: if the top edge of the predicted box is in a tile 1, it walks down to the first
    * row that is not 1 and puts the top edge 2 pixels below that row's top, stopping vertical
    * motion. Tile 1 in row 5 and not in row 6 puts the top edge at pixel 98.
    */
   public boolean climbStep() {
      int tileX = (int)(this.posX >> 8 >> 4);
      int tileY = (int)(((this.posY + this.velY >> 8) + this.bounds[1] >> 4));
      byte tile = this.tileAt(tileX, tileY);
      if(tile == 1) {
         while(tile == 1) {
            ++tileY;
            tile = this.tileAt(tileX, tileY);
         }

         this.posY = (tileY << 4) - this.bounds[1] + 2 << 8;
         this.velY = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Looks 48 pixels above the predicted pixel row; on tile 30 it snaps pixel y to that row's top
    * plus 56 and stops vertical motion. Pixel 203 gives row 9 and a new pixel y of 144 + 56 = 200.
    */
   public boolean stepDown() {
      int tileX = (int)(this.posX + this.velX >> 8 >> 4);
      int tileY = (int)(((this.posY + this.velY >> 8) - 48L >> 4));
      if(this.tileAt(tileX, tileY) == 30) {
         this.posY = (tileY << 4) + 48 + 8 << 8;
         this.velY = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Enters tile-16 movement when the predicted top edge and the row below it are both tile 16. It
    * aligns the box to the column's edge on the side without tile 16, aligns the top edge with the
    * row when the tile beyond the direction of vertical motion is not 16, stops all velocity and
    * latches counters[15] at 1; steer clears it again.
    */
   public boolean snapToSlope() {
      int tileX = (int)(this.posX + this.velX >> 8 >> 4);
      int topRow = (int)(((this.posY + this.velY >> 8) + this.bounds[1] >> 4));
      int bottomRow = (int)(((this.posY + this.velY >> 8) + this.bounds[3] >> 4));
      if(this.tileAt(tileX, topRow) == 16 && this.tileAt(tileX, topRow + 1) == 16) {
         if(this.tileAt(tileX + 1, topRow) != 16) {
            this.posX = (tileX << 4) + 16 - this.bounds[2] << 8;
         } else if(this.tileAt(tileX - 1, topRow) != 16) {
            this.posX = (tileX << 4) - this.bounds[0] << 8;
         }

         if(this.velY > 0 && this.tileAt(tileX, topRow - 1) != 16) {
            this.posY = (topRow << 4) - this.bounds[1] << 8;
         } else if(this.velY < 0 && this.tileAt(tileX, topRow + 2) != 16) {
            this.posY = (topRow << 4) - this.bounds[1] << 8;
         }

         this.velY = 0;
         this.velX = 0;
         this.counters[15] = 1;
      } else {
         this.counters[15] = 0;
      }

      return this.counters[15] == 1;
   }

   /**
    * sides is a bit set: 1 tests the column at the right edge less one, 2 the column at the left
    * edge, 4 the row 8 pixels below the top less one, 8 the row at the top plus two. -100 marks an
    * axis no bit chose, which then uses the centre column or the top row; true means tile 0.
    */
   public boolean isClear(int sides) {
      int tileX = -100;
      int tileY = -100;
      if((sides & 1) != 0) {
         tileX = (int)((this.posX + this.velX >> 8) + this.bounds[2] >> 4);
      }

      if((sides & 2) != 0) {
         tileX = (int)((this.posX + this.velX >> 8) + this.bounds[0] - 1L >> 4);
      }

      if((sides & 4) != 0) {
         tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] + 8L >> 4);
      }

      if((sides & 8) != 0) {
         tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] >> 4);
      }

      if(tileX == -100) {
         tileX = (int)(this.posX + this.velX >> 8 >> 4);
      }

      if(tileY == -100) {
         tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] >> 4);
      }

      if((sides & 1) != 0) {
         --tileX;
      }

      if((sides & 2) != 0) {
         ++tileX;
      }

      if((sides & 4) != 0) {
         --tileY;
      }

      if((sides & 8) != 0) {
         tileY += 2;
      }

      return this.tileAt(tileX, tileY) == 0;
   }

   /**
    * Looks 8 pixels beyond the leading edge, one tile below the top edge, and at the next column
    * back toward the actor; if either tile is 31 it snaps the actor next to that column in pixel
    * space, stops it, enters state 26 and returns true.
    */
   public boolean turnAtEdge() {
      int facingLeft = (this.flags & 1) == 0?1:0;
      int pixelX = (int)(this.posX + this.velX) >> 8;
      int pixelY = (int)(this.posY + this.velY) >> 8;
      int edgeX;
      if(facingLeft != 0) {
         edgeX = pixelX + (this.bounds[0] - 8);
      } else {
         edgeX = pixelX + (this.bounds[2] + 8);
      }

      int tileX = edgeX >> 4;
      int tileY = (int)((this.posY + this.velY >> 8) + this.bounds[1] + 16L) >> 4;
      byte tile = this.tileAt(tileX, tileY);
      int nextX = tileX;
      if(facingLeft != 0) {
         ++nextX;
      } else {
         --nextX;
      }

      byte nextTile = this.tileAt(nextX, tileY);
      if(tile != 31 && nextTile != 31) {
         return false;
      } else {
         this.stateMachine.index = 26;
         if(nextTile == 31) {
            this.posX = nextX << 4;
         } else {
            this.posX = tileX << 4;
         }

         this.posY = (tileY << 4) - this.bounds[1] - 8;
         if(facingLeft != 0) {
            this.posX -= this.bounds[0] - 16 + 4;
         } else {
            this.posX -= this.bounds[2] - 4;
         }

         this.velY = 0;
         this.velX = 0;
         // The position is worked out in pixels above, so it is shifted into fixed point only at
         // the end.
         this.posX <<= 8;
         this.posY <<= 8;
         return true;
      }
   }

   /**
    * Ignored while counters[12] is above 0 or flag 8 is set. Each accepted call lowers spawnDelay
    * by one down to 0; at 0 it enters state 31, otherwise it starts the blink in counters[1] and
    * the immunity in counters[12], which updateFrame counts from 1 to 25 and then clears, giving
    * 24 ticks.
    */
   public void loseLife() {
      if(this.counters[12] <= 0 && (this.flags & 8) == 0) {
         GameScreen.spawnDelay -= GameScreen.spawnDelay > 0?1:0;
         if(GameScreen.spawnDelay == 0) {
            this.stateMachine.index = 31;
            GameMidlet.engine.playSound(41, true);
         } else {
            this.counters[1] = 1;
            this.counters[12] = 1;
            GameMidlet.engine.playSound(43, true);
         }

         GameScreen.showHudBar(0);
      }
   }

   /**
    * Samples the tile column under the actor's centre every 16 pixels from the top edge to the
    * bottom edge; the first of tiles 18, 29 or 17 decides. A box from -24 to 0 is sampled at -24
    * and -8. spawnDelay at 0 or below forces state 31 on every call.
    */
   public boolean checkHazards() {
      for(int y = (int)(this.posY + (this.bounds[1] << 8)); y <= this.posY + (this.bounds[3] << 8); y += 4096) {
         byte tile = this.tileAt((int)(this.posX >> 8 >> 4), y >> 8 >> 4);
         if(tile == 18) {
            this.stateMachine.index = 31;
            GameMidlet.engine.playSound(41, true);
            return true;
         }

         if(tile == 29) {
            this.stateMachine.index = 30;
            GameMidlet.engine.playSound(45, true);
            return true;
         }

         if(tile == 17) {
            this.loseLife();
            return true;
         }
      }

      if(GameScreen.spawnDelay <= 0) {
         this.stateMachine.index = 31;
         GameMidlet.engine.playSound(41, true);
         return true;
      } else {
         return false;
      }
   }

   public boolean tryGrab(SoundBank platform) {
      if(this.riding == null && this.velY >= 0) {
         int pixelX = (int)(this.posX >> 8);
         int pixelY = (int)(this.posY >> 8);
         // The pixel x must lie in the platform's half-open span and pixel y + 5 within the 10
         // pixels from its top: for a top at pixel 100 that is pixel y 95 to 104.
         if(pixelX < (int)(platform.bounds[0] + (platform.posX >> 8)) || pixelX >= (int)(platform.bounds[2] + (platform.posX >> 8)) || pixelY + 5 < (int)(platform.bounds[1] + (platform.posY >> 8)) || pixelY + 5 >= (int)(platform.bounds[1] + (platform.posY >> 8)) + 10) {
            return false;
         } else {
            this.riding = platform;
            this.velY = 0;
            this.velX = 0;
            this.speedY = 0;
            this.speedX = 0;
            this.accelY = 0;
            this.accelX = 0;
            // Adding the platform's velY places the actor where the platform's top will be after
            // its next move.
            this.posY = platform.posY + (platform.bounds[1] << 8) + platform.velY;
            this.stateMachine.index = 12;
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Carries the actor while its pixel x stays inside the platform's span: feet on its top, the
    * same vertical velocity and the platform's horizontal velocity added. Off the edge it falls in
    * state 11; from a platform moving only horizontally it is first moved below the platform's box
    * plus 2 pixels and 8 pixels (2048) outward.
    */
   public void updateCarried() {
      int pixelX = (int)(this.posX >> 8);
      if(pixelX >= (int)(this.riding.bounds[0] + (this.riding.posX >> 8)) && pixelX < (int)(this.riding.bounds[2] + (this.riding.posX >> 8))) {
         this.posY = this.riding.posY + (this.riding.bounds[1] << 8);
         this.velY = this.riding.velY;
         this.velX += this.riding.velX;
      } else {
         this.stateMachine.index = 11;
         if(this.riding.velY == 0 && this.riding.velX != 0) {
            this.posY += this.riding.bounds[3] - this.riding.bounds[1] + 2 << 8;
            if((this.flags & 1) == 0) {
               this.posX -= 2048L;
            } else {
               this.posX += 2048L;
            }
         }

         this.riding = null;
      }

   }

   /**
    * Per-tick update for the actor driven by input. Order: refresh tiles and read buttons, timers,
    * end-of-animation transitions, handleInput and updateFacing, then carrying, head, wall,
    * tile-16 and floor tests on the predicted position, hazards, and sounds for a change of state.
    */
   public void updateFrame() {
      int state = this.stateMachine.lastIndex;
      // Refreshed first so every tileAt below is served from a window centred on the current tile.
      this.refreshTileCache((int)(this.posX >> 8 >> 4), (int)(this.posY >> 8 >> 4));
      this.counters[4] = GameMidlet.engine.buttonsJustDown;
      this.counters[5] = GameMidlet.engine.buttonsJustUp;
      this.counters[3] = GameMidlet.engine.buttonsPressed;
      // On a level above 0, once frameCounter has reached 0 the player in state 0 or 1 is sent to
      // state 36 with all input cleared.
      if(GameScreen.currentLevel > 0 && GameScreen.frameCounter == 0 && (state == 0 || state == 1)) {
         this.counters[3] = this.counters[4] = this.counters[5] = 0;
         this.stateMachine.index = 36;
      }

      // Both timers run only while counters[12] is set: immunity ends at 25 and the blink in
      // counters[1] at 15.
      if(this.counters[12] > 0) {
         ++this.counters[12];
         if(this.counters[12] == 25) {
            this.counters[12] = 0;
         }

         if(this.counters[1] > 0) {
            ++this.counters[1];
            if(this.counters[1] == 15) {
               this.counters[1] = 0;
            }
         }
      }

      if(state == 14 || state == 15 || state == 24 || state == 33) {
         ++this.itemTimers[this.activeSlot];
      }

      if(this.isAnimDone()) {
         switch(state) {
         case 3:
            this.stateMachine.index = 4;
            break;
         case 6:
         case 12:
            this.stateMachine.index = 0;
            break;
         case 7:
            this.stateMachine.index = 8;
            break;
         case 10:
            this.stateMachine.index = 8;
            break;
         case 13:
            this.stateMachine.index = 0;
            break;
         case 14:
            this.stateMachine.index = 15;
            break;
         case 22:
            this.stateMachine.index = 16;
            break;
         case 25:
            // State 25 flips facing at the end of each animation cycle and applies it at once
            // through applyVelocity.
            if((this.flags & 1) == 0) {
               this.flags = (byte)(1 | this.flags & -6);
            } else {
               this.flags = (byte)(0 | this.flags & -6);
            }

            this.applyVelocity();
            this.stateMachine.index = 25;
            break;
         case 26:
            this.stateMachine.index = 27;
            break;
         case 30:
         case 31:
            // Setting frameCounter to 1 when it is 0 stops the check at the top of this method
            // from sending the player to state 36 afterward.
            this.flags |= 8;
            GameScreen.setPendingCommand(1, 0);
            if(GameScreen.frameCounter == 0) {
               GameScreen.frameCounter = 1;
            }
            return;
         case 32:
            this.stateMachine.index = 33;
            break;
         case 34:
            if(this.counters[7] != 0) {
               this.stateMachine.index = 9;
            } else {
               this.stateMachine.index = 8;
            }
            break;
         case 35:
            // The exit records the type 6 actor's position as the new spawn point and passes its
            // counters[0] to the pending command.
            this.spawnX = this.riding.posX;
            this.spawnY = this.riding.posY;
            this.stateMachine.index = 0;
            this.flags |= 8;
            GameScreen.stepCounter = 0;
            GameScreen.setPendingCommand(2, this.riding.counters[0]);
            break;
         case 36:
            // checkpointIndex only ever rises, to one above the current level.
            if(GameScreen.checkpointIndex <= GameScreen.currentLevel) {
               GameScreen.checkpointIndex = (byte)(GameScreen.currentLevel + 1);
            }

            this.stateMachine.index = 0;
            GameScreen.stepCounter = 0;
            GameScreen.setPendingCommand(2, 0);
            break;
         case 37:
         case 38:
            this.stateMachine.index = 0;
            this.counters[10] = 0;
            break;
         default:
            break;
         }
      }

      // Once vertical speed turns positive in 7 or 8 the actor switches to state 11.
      if((state == 8 || state == 7) && this.speedY > 0) {
         this.stateMachine.index = 11;
      }

      this.handleInput();
      this.updateFacing();
      // idle animation after a while without input
      if(this.counters[10] > 75) {
         GameScreen.holdHudBars();
         // counters[11] alternates between the two idle animations, 37 and 38.
         if((this.counters[11]++ & 1) == 0) {
            this.stateMachine.index = 37;
         } else {
            this.stateMachine.index = 38;
            this.counters[11] = 0;
         }

         this.counters[10] = 0;
      }

      if(this.riding != null && (this.riding.type == 11 || this.riding.type == 10)) {
         this.updateCarried();
      }

      if(state == 9 || state == 8 || state == 7 || state == 10) {
         this.climbStep();
      }

      // State 25 skips wall, tile-16 and step tests because its position is fixed.
      if(state != 25 && this.stopAtWall()) {
         this.velX = 0;
      }

      if(state == 25) {
         this.velY = 0;
         this.velX = 0;
      } else if(this.counters[15] != 1 && !this.snapToSlope()) {
         if(this.stepDown()) {
            switch(state) {
            case 7:
            case 8:
            case 9:
            case 11:
               // Landing on a tile 30 step from a jump or fall enters state 28.
               this.stateMachine.index = 28;
            }
         } else {
            switch(state) {
            case 7:
            case 8:
               if(this.climbStep()) {
                  this.stateMachine.index = 11;
               }
               break;
            case 29:
               this.stateMachine.index = 11;
               this.posY += 2048L;
            }
         }
      } else {
         switch(state) {
         case 8:
         case 9:
         case 10:
         case 11:
            this.stateMachine.index = 16;
         }
      }

      // Floor checks are skipped while state 7 or 8 is requested, so a jump that is just starting
      // is not pulled back to the ground.
      if(this.stateMachine.index != 8 && this.stateMachine.index != 7) {
         if(this.snapToFloor()) {
            switch(state) {
            case 9:
            case 10:
            case 11:
               this.stateMachine.index = 12;
            }
         } else if(this.riding != null && (this.riding.type == 11 || this.riding.type == 10)) {
            switch(state) {
            case 9:
            case 26:
            case 27:
               this.stateMachine.index = 12;
            }
         } else {
            switch(state) {
            case 0:
            case 1:
            case 4:
            case 5:
               this.stateMachine.index = 11;
               break;
            case 9:
               // In state 9 without counters[7], counters[6] counts ticks with no floor; after 25
               // the actor falls and loses the right to jump, which only jump resets.
               if(!this.turnAtEdge() && this.counters[7] == 0) {
                  ++this.counters[6];
                  if(this.counters[6] > 25) {
                     this.stateMachine.index = 11;
                     this.counters[0] &= -3;
                  }
               }
               break;
            case 10:
            case 11:
               if(this.turnAtEdge()) {
                  ;
               }
            }
         }
      }

      // Bit 2 of counters[0], which allows jump, is set again in the states listed here.
      if(this.stateMachine.index == 26 || this.stateMachine.index == 12 || this.stateMachine.index == 28 || this.stateMachine.index == 25 || this.stateMachine.index == 7 || this.stateMachine.index >= 16 && this.stateMachine.index <= 21) {
         this.counters[0] |= 2;
      }

      if(state != 31 && state != 30) {
         // Skipped in 30 and 31, the states that hazards lead to.
         this.checkHazards();
      }

      // previousIndex holds the previous state. State 11 reached from 0, 1, 4 or 5 caps horizontal
      // speed at 2 pixels per tick (512) and keeps its sign.
      if(state == 11 && (this.stateMachine.previousIndex == 1 || this.stateMachine.previousIndex == 0 || this.stateMachine.previousIndex == 5 || this.stateMachine.previousIndex == 5 || this.stateMachine.previousIndex == 4)) {
         if(this.speedX < 0) {
            this.speedX = -512;
         } else if(this.speedX > 0) {
            this.speedX = 512;
         }
      }

      // On a state change previousIndex keeps the old state, and handleInput and the check above
      // read it as the previous state. The sounds below depend on the new one.
      if(this.stateMachine.lastIndex != this.stateMachine.index) {
         this.stateMachine.previousIndex = this.stateMachine.lastIndex;
         if(this.stateMachine.lastIndex == 9) {
            ;
         }

         switch(this.stateMachine.index) {
         case 3:
            GameMidlet.engine.playSound(40, false);
            break;
         case 7:
            GameMidlet.engine.playSound(44, true);
            break;
         case 9:
            GameMidlet.engine.playSoundLooped(42, true, 255);
            break;
         case 10:
         case 13:
         case 22:
            GameMidlet.engine.playSound(39, true);
            break;
         case 11:
            GameMidlet.engine.stopIfCurrent(42);
            // Entering 11 other than from 7 or 8 records the pixel row in counters[16] and sets
            // any horizontal speed to 768 with its sign.
            if(this.stateMachine.lastIndex != 7 && this.stateMachine.lastIndex != 8) {
               this.counters[16] = (int)(this.posY >> 8);
               if(this.speedX < 0) {
                  this.speedX = -768;
               } else if(this.speedX > 0) {
                  this.speedX = 768;
               }
            }
            break;
         case 15:
         case 24:
         case 33:
            GameMidlet.engine.playSoundLooped(38, true, 255);
            break;
         default:
            GameMidlet.engine.stopIfCurrent(42);
            GameMidlet.engine.stopIfCurrent(38);
         }
      }

   }

   /**
    * Types with no case here, 8 among them, do nothing on their turn.
    */
   public void updateByTypeDispatch() {
      switch(this.type) {
      case 0:
         this.updateFrame();
         break;
      case 1:
         this.updateSeek();
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 24:
         this.applyPickup();
         break;
      case 6:
         this.updateCatch();
         break;
      case 7:
         this.updateCollect();
         break;
      case 8:
      default:
         break;
      case 10:
      case 11:
         this.updateStateFromTile();
         break;
      case 12:
         this.updateCountdown();
         break;
      case 15:
         this.updateFollow();
         break;
      case 16:
         this.updateToggle();
         break;
      case 17:
         this.updateGuard();
         break;
      case 18:
         this.updateAttack();
         break;
      case 19:
         this.updateAlert();
         break;
      case 22:
         this.updateCycle();
         break;
      case 25:
         this.updateTouch();
      }

   }

   /**
    * Listed types return to the spawn snapshot, with velocity zeroed and the cache emptied; any
    * other type keeps its current values.
    */
   public void reset() {
      switch(this.type) {
      case 0:
      case 1:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 22:
      case 24:
         this.posX = this.spawnX;
         this.posY = this.spawnY;
         this.stateMachine.index = this.spawnState;
         this.flags = this.spawnFlags;
         if(this.initialCounters != null) {
            System.arraycopy(this.initialCounters, 0, this.counters, 0, this.counters.length);
         }

         this.velX = 0;
         this.velY = 0;
         // -10 places the window at negative tiles, so tileAt asks the map until the next
         // refreshTileCache.
         this.cacheX = -10;
         this.cacheY = -10;
         if(this.mapCache != null) {
            for(int row = 0; row < this.mapCache.length; ++row) {
               for(int col = 0; col < this.mapCache[row].length; ++col) {
                  this.mapCache[row][col] = 0;
               }
            }
         }
      case 2:
      case 3:
      case 8:
      case 9:
      case 12:
      case 13:
      case 14:
      case 20:
      case 21:
      case 23:
      }

      if(this.type == 0) {
         // For type 0 a picked-up type 24 actor overrides the spawn position, setting flag 1 so
         // the actor faces right.
         if(GameScreen.pendingActor != null) {
            this.posX = GameScreen.pendingActor.posX;
            this.posY = GameScreen.pendingActor.posY;
            this.flags = (byte)(1 | this.flags & -6);
            this.facingRight = true;
         }

         this.facingRight = (this.flags & 1) != 0;
         // Both slots are put back to state 0, and turnCounter starts at 2 or -2 so facing does
         // not flip at the first move.
         GameScreen.spawnQueue[0].stateMachine.lastIndex = 0;
         GameScreen.spawnQueue[1].stateMachine.lastIndex = 0;
         if(this.facingRight) {
            this.turnCounter = 2;
         } else {
            this.turnCounter = -2;
         }
      }

   }

   /**
    * Refills the whole window around the new centre and then moves cacheX and cacheY there;
    * mapCache must not be null. tileAt still reads the old window while it fills.
    */
   public void refreshTileCache(int tileX, int tileY) {
      short dx = (short)(tileX - this.cacheX);
      short dy = (short)(tileY - this.cacheY);
      int minX = -this.cacheMarginX;
      int maxX = this.mapCache[0].length - 1 - this.cacheMarginX;
      int minY = -this.cacheMarginY;
      int maxY = this.mapCache.length - 1 - this.cacheMarginY;
      // fill in the direction of movement so still-cached tiles are read before being overwritten
      if(dx < 0) {
         if(dy < 0) {
            int row = this.mapCache.length - 1;

            for(int y = tileY + maxY; y >= tileY + minY; --y) {
               int col = this.mapCache[row].length - 1;

               for(int x = tileX + maxX; x >= tileX + minX; --x) {
                  this.mapCache[row][col] = this.tileAt(x, y);
                  --col;
               }

               --row;
            }
         } else {
            int row = 0;

            for(int y = tileY + minY; y <= tileY + maxY; ++y) {
               int col = this.mapCache[row].length - 1;

               for(int x = tileX + maxX; x >= tileX + minX; --x) {
                  this.mapCache[row][col] = this.tileAt(x, y);
                  --col;
               }

               ++row;
            }
         }
      } else if(dy < 0) {
         int row = this.mapCache.length - 1;

         for(int y = tileY + maxY; y >= tileY + minY; --y) {
            int col = 0;

            for(int x = tileX + minX; x <= tileX + maxX; ++x) {
               this.mapCache[row][col] = this.tileAt(x, y);
               ++col;
            }

            --row;
         }
      } else {
         int row = 0;

         for(int y = tileY + minY; y <= tileY + maxY; ++y) {
            int col = 0;

            for(int x = tileX + minX; x <= tileX + maxX; ++x) {
               this.mapCache[row][col] = this.tileAt(x, y);
               ++col;
            }

            ++row;
         }
      }

      this.cacheX = (short)tileX;
      this.cacheY = (short)tileY;
   }

   /**
    * Inside the window a cell is at row tileY - cacheY + cacheMarginY and column tileX - cacheX +
    * cacheMarginX: a type 0 window at (10, 20) serves x 8..12 and y 16..21, and tile (11, 17) is
    * mapCache[1][3].
    */
   public byte tileAt(int tileX, int tileY) {
      // served from the local cache when inside it, else from the map
      return (this.mapCache == null || tileX < this.cacheX + -this.cacheMarginX || tileX > this.cacheX + (this.mapCache[0].length - 1 - this.cacheMarginX) || tileY < this.cacheY + -this.cacheMarginY || tileY > this.cacheY + (this.mapCache.length - 1 - this.cacheMarginY))?GameMidlet.engine.tileType(tileX, tileY):this.mapCache[tileY - this.cacheY + this.cacheMarginY][tileX - this.cacheX + this.cacheMarginX];
   }

   /**
    * Non-type-7 actors always get flag 8 and return true. Type 7 succeeds only when frameCounter
    * is 1, without setting flag 8. Either way a success with flag 2 lowers frameCounter.
    */
   public boolean deactivate() {
      if(this.type != 7) {
         this.flags |= 8;
      } else if(GameScreen.frameCounter != 1) {
         return false;
      }

      if((this.flags & 2) != 0) {
         --GameScreen.frameCounter;
      }

      return true;
   }

   public void updateFacing() {
      // Drift tracking pauses while rising in 7 or 8, in 10 or 11 at or above the takeoff row in
      // counters[16], and in 9 at or above it unless counters[7] is -1.
      if(this.stateMachine.lastIndex == 8 || this.stateMachine.lastIndex == 7 || (this.stateMachine.lastIndex == 11 || this.stateMachine.lastIndex == 10) && this.posY >> 8 <= this.counters[16] || this.stateMachine.lastIndex == 9 && this.counters[7] != -1 && this.posY >> 8 <= this.counters[16]) {
         ;
      } else if(this.driftState == 0) {
         // From driftState 0 it needs more than 4 net ticks one way to commit; afterwards the
         // counter moves only toward the opposite direction and flips it once past 1 or -1.
         if(this.velY < 0) {
            --this.driftCounter;
         } else if(this.velY > 0) {
            ++this.driftCounter;
         }

         if(this.driftCounter > 4) {
            this.driftState = 1;
         } else if(this.driftCounter < -4) {
            this.driftState = -1;
         }
      } else {
         if(this.driftState == 1) {
            if(this.velY < 0) {
               --this.driftCounter;
            }

            if(this.driftCounter < -1) {
               this.driftState = -1;
            }
         } else if(this.driftState == -1) {
            if(this.velY > 0) {
               ++this.driftCounter;
            }

            if(this.driftCounter > 1) {
               this.driftState = 1;
            }
         }
      }

      // Facing turns only after turnCounter passes -1 or 1: from turnCounter 2 moving left it
      // reaches -2 on the fourth tick, and facingRight then becomes false.
      if(this.facingRight) {
         if(this.velX < 0 || this.riding != null && (this.riding.type == 11 || this.riding.type == 10) && this.riding.velX < 0) {
            --this.turnCounter;
         }

         if(this.turnCounter < -1) {
            this.facingRight = false;
         }
      } else {
         if(this.velX > 0 || this.riding != null && (this.riding.type == 11 || this.riding.type == 10) && this.riding.velX > 0) {
            ++this.turnCounter;
         }

         if(this.turnCounter > 1) {
            this.facingRight = true;
         }
      }

      // These states force facing from flag 1 and set turnCounter to 4 or -4, away from the flip
      // point.
      if(this.stateMachine.lastIndex == 15 || this.stateMachine.lastIndex == 33 || this.stateMachine.lastIndex == 32 || this.stateMachine.lastIndex == 10 || this.stateMachine.lastIndex == 24 || this.stateMachine.lastIndex == 23 || this.stateMachine.lastIndex == 22) {
         this.facingRight = (this.flags & 1) != 0;
         if(this.facingRight) {
            this.turnCounter = 4;
         } else {
            this.turnCounter = -4;
         }
      }

      // A busy slot turns the actor toward the slot's x; when both are busy, slot 1 decides.
      for(int slot = 0; slot < 2; ++slot) {
         if(GameScreen.spawnQueue[slot].stateMachine.lastIndex != 0) {
            if(GameScreen.spawnQueue[slot].posX < this.posX) {
               this.facingRight = false;
               this.turnCounter = -4;
            } else if(GameScreen.spawnQueue[slot].posX > this.posX) {
               this.facingRight = true;
               this.turnCounter = 4;
            }
         }
      }

   }
}

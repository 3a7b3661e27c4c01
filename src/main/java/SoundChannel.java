public class SoundChannel {
    public int frameSetIndex;
    public int index;
    public int lastIndex;
    public int tick;
    public int spriteIndex;
    public int stepIndex;

    public int period;
    public int previousIndex;
    public static int dirtyFlags;
    public static short[] moveParams = new short[6];
    public static byte moveKind;
    public static byte[] spriteBox = new byte[4];

    public SoundChannel() {
    }

    /**
     * Sprite layout: byte 0 is the entry count, byte 1 the period in ticks, bytes 2 to 5 the raw
     * params, and entries start at byte 6.
     */
    public void loadSprite(int sprite) {
        byte[] spriteData = SoundBank.frameSets[frameSetIndex].sprites[sprite];
        this.period = (spriteData[1] & 0xFF);
        // Restarting the tick here lets advance count a full period before the next step.
        this.tick = 0;
        dirtyFlags |= 2;
        for (int i = 0; i < 4; i++)
            spriteBox[i] = spriteData[2 + i];
        spriteIndex = sprite;
    }

    public void start(int frameSet, int move) {
        frameSetIndex = frameSet;
        index = move;
        loadMove(true);
    }

    public void loadMove(boolean withParams) {
        ChannelData set = SoundBank.frameSets[frameSetIndex];
        byte[] extras = set.moveExtras[index];
        int stepCount = set.moves[index][0] & 0xFF;
        // Every move load clears all dirty bits. Bit 1 means new move parameters and bit 2
        // means a new sprite.
        dirtyFlags = 0;
        if (withParams && (set.flags & 1) != 0) {
            int i;
            int paramCount;
            dirtyFlags |= 1;
            moveKind = (byte) ((extras[0] & 240) >> 4);
            for (i = 0; i < 6; ++i) {
                paramCount = extras.length - 1;
                // Parameters past the end of the extras keep their previous values.
                if (i >= paramCount)
                    continue;
                byte b = extras[1 + i];
                if (b < 0) {
                    // Each byte is scaled by 32, keeping its sign. For example, 5 becomes 160 and
                    // -3 becomes -96.
                    moveParams[i] = (short) -(-b << 5);
                    continue;
                }
                moveParams[i] = (short) (b << 5);
            }
        }
        stepIndex = 0;
        lastIndex = index;
        if (stepCount > 0) {
            this.loadSprite(set.moves[index][1] & 0xFF);
        } else {
            // A value of -1 marks "no sprite", and draw then draws nothing.
            this.spriteIndex = -1;
        }
    }

    public void advance(boolean withParams) {
        ++this.tick;
        if (index != lastIndex) {
            this.loadMove(withParams);
        } else if (tick == period) {
            byte[] steps = SoundBank.frameSets[frameSetIndex].moves[index];
            ++stepIndex;
            // The step index wraps to 0 after the last sprite in the list.
            if (stepIndex == (steps[0] & 0xFF))
                stepIndex = 0;
            if ((steps[0] & 0xFF) > 0)
                this.loadSprite(steps[1 + stepIndex] & 0xFF);
        }
    }

    public void draw(int baseX, int baseY, int spriteFlags) {
        if (spriteIndex < 0) {
            return;
        }
        int offset = 0;
        int xPos = 0;
        int yPos = 0;
        ChannelData set = SoundBank.frameSets[frameSetIndex];
        byte[] spriteData = set.sprites[this.spriteIndex];
        byte[] sprite = null;
        int i = 0;
        int numStreamEntries = spriteData[0] & 0xFF;
        while (i < numStreamEntries) {
            int tileIndex;
            int flipFlags;
            // Frame set 0 omits its last entry while the first queued entry is active
           if (i == numStreamEntries-1 && frameSetIndex == 0 && GameScreen.spawnQueue[0].stateMachine.lastIndex!=0) {
                break;
            }
            
            // Frame set 0 skips its first entry while the second queued entry is active
            if (i==0 && frameSetIndex == 0 && GameScreen.spawnQueue[1].stateMachine.lastIndex!=0) {
                i++;
                offset += 3;
            } else {
            	tileIndex = spriteData[offset + 6] & 127;
            sprite = set.frames[tileIndex];
            // With bit 1 set, the sprite is mirrored. X is reflected about baseX and shifted left
            // by the sprite width, and the entry's flip bit is inverted.
            if ((spriteFlags & 1) != 0) {
                xPos = baseX - spriteData[offset + 6 + 1] - (sprite[2] & 255);
                flipFlags = spriteData[offset + 6 + 0] >= 0 ? 16384 : 0;
            } else {
                xPos = baseX + spriteData[offset + 6 + 1];
                flipFlags = spriteData[offset + 6 + 0] < 0 ? 16384 : 0;
            }
            yPos = baseY + spriteData[offset + 6 + 2];
            GameMidlet.engine.drawSprite(xPos, yPos, sprite[2] & 255, sprite[3] & 255, set.group,
                    sprite[0] & 255, sprite[1] & 255, flipFlags | spriteFlags & -65536);
            offset += 3;
            i++;
            }
        }
    }
}

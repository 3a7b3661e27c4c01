public class SoundChannel {
    public int bankIndex;
    public int index;
    public int lastIndex;
    public int tick;
    public int trackIndex;
    public int stepIndex;

    public int period;
    public int volume;
    public static int dirtyFlags;
    public static short[] envelopeLevels = new short[6];
    public static byte envelopeShape;
    public static byte[] rawParams = new byte[4];

    public SoundChannel() {
    }

    /**
     * Track layout: byte 0 is the entry count, byte 1 the period in ticks, bytes 2 to 5 the raw
     * params, and entries start at byte 6.
     */
    public void loadTrack(int trackByteOffset) {
        byte[] trackData = SoundBank.sequences[bankIndex].sprites[trackByteOffset];
        this.period = (trackData[1] & 0xFF);
        // Restarting the tick here lets advance count a full period before the next step.
        this.tick = 0;
        dirtyFlags |= 2;
        for (int i = 0; i < 4; i++)
            rawParams[i] = trackData[2 + i];
        trackIndex = trackByteOffset;
    }

    public void start(int bankIdx, int instrumentIdx) {
        bankIndex = bankIdx;
        index = instrumentIdx;
        loadInstrument(true);
    }

    public void loadInstrument(boolean envelopeDirty) {
        ChannelData bank = SoundBank.sequences[bankIndex];
        byte[] waveform = bank.moveExtras[index];
        int trackCount = bank.moves[index][0] & 0xFF;
        // Every instrument load clears all dirty bits. Bit 1 means new envelope data and bit 2
        // means a new track.
        dirtyFlags = 0;
        if (envelopeDirty && (bank.flags & 1) != 0) {
            int i;
            int trackLength;
            dirtyFlags |= 1;
            envelopeShape = (byte) ((waveform[0] & 240) >> 4);
            for (i = 0; i < 6; ++i) {
                trackLength = waveform.length - 1;
                // Levels past the end of the waveform data keep their previous values.
                if (i >= trackLength)
                    continue;
                byte b = waveform[1 + i];
                if (b < 0) {
                    // Each byte is scaled by 32, keeping its sign. For example, 5 becomes 160 and
                    // -3 becomes -96.
                    envelopeLevels[i] = (short) -(-b << 5);
                    continue;
                }
                envelopeLevels[i] = (short) (b << 5);
            }
        }
        stepIndex = 0;
        lastIndex = index;
        if (trackCount > 0) {
            this.loadTrack(bank.moves[index][1] & 0xFF);
        } else {
            // A value of -1 marks "no track", and playNotes then draws nothing.
            this.trackIndex = -1;
        }
    }

    public void advance(boolean resetEnv) {
        ++this.tick;
        if (index != lastIndex) {
            this.loadInstrument(resetEnv);
        } else if (tick == period) {
            byte[] trackNums = SoundBank.sequences[bankIndex].moves[index];
            ++stepIndex;
            // The step index wraps to 0 after the last track in the list.
            if (stepIndex == (trackNums[0] & 0xFF))
                stepIndex = 0;
            if ((trackNums[0] & 0xFF) > 0)
                this.loadTrack(trackNums[1 + stepIndex] & 0xFF);
        }
    }

    public void playNotes(int baseX, int baseY, int spriteFlags) {
        if (trackIndex < 0) {
            return;
        }
        int offset = 0;
        int xPos = 0;
        int yPos = 0;
        ChannelData bank = SoundBank.sequences[bankIndex];
        byte[] trackData = bank.sprites[this.trackIndex];
        byte[] sprite = null;
        int i = 0;
        int numStreamEntries = trackData[0] & 0xFF;
        while (i < numStreamEntries) {
            int tileIndex;
            int flipFlags;
            // Bank 0 omits its last entry while the first queued entry is active
           if (i == numStreamEntries-1 && bankIndex == 0 && GameScreen.spawnQueue[0].stateMachine.lastIndex!=0) {
                break;
            }
            
            // Bank 0 skips its first entry while the second queued entry is active
            if (i==0 && bankIndex == 0 && GameScreen.spawnQueue[1].stateMachine.lastIndex!=0) {
                i++;
                offset += 3;
            } else {
            	tileIndex = trackData[offset + 6] & 127;
            sprite = bank.frames[tileIndex];
            // With bit 1 set, the sprite is mirrored. X is reflected about baseX and shifted left
            // by the sprite width, and the entry's flip bit is inverted.
            if ((spriteFlags & 1) != 0) {
                xPos = baseX - trackData[offset + 6 + 1] - (sprite[2] & 255);
                flipFlags = trackData[offset + 6 + 0] >= 0 ? 16384 : 0;
            } else {
                xPos = baseX + trackData[offset + 6 + 1];
                flipFlags = trackData[offset + 6 + 0] < 0 ? 16384 : 0;
            }
            yPos = baseY + trackData[offset + 6 + 2];
            GameMidlet.engine.drawSprite(xPos, yPos, sprite[2] & 255, sprite[3] & 255, bank.group,
                    sprite[0] & 255, sprite[1] & 255, flipFlags | spriteFlags & -65536);
            offset += 3;
            i++;
            }
        }
    }
}

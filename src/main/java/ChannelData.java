/**
 * One decoded frame set (SoundBank.loadFrameSet): the frames of its image, the sprites built from
 * them and the moves, one per actor state, with their move parameters.
 */
public class ChannelData {
    /** Image index the frames are cut from. */
    public byte group;
    /** Bit 1: moves carry parameters; bit 2: the set is in use. */
    public byte flags;
    /**
     * Counts of frames, sprites and moves. They are Java bytes, so a count above 127 reads
     * negative unless it is masked with 0xFF.
     */
    public byte frameCount;
    public byte spriteCount;
    public byte moveCount;
    /** x, y, width, height of each frame in the image. */
    public byte[][] frames;
    /** [entries][period][left][top][right][bottom] then 3 bytes an entry. */
    public byte[][] sprites;
    /** [step count][sprite indexes]. */
    public byte[][] moves;
    /** [(kind << 4) | count][count parameters], one block per move. */
    public byte[][] moveExtras;
}

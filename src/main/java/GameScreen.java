/*
 * Drives the game on a full-screen canvas: a background thread requests a repaint about every 50
 * ms, and each paint advances a gameState switch whose play state hands off to a screenState
 * switch for level loading, level changes and in-level frames. Resources sit in three packed
 * files. markLoaded and markUnloaded only flip request flags, and loadPendingResources later frees
 * and reads the flagged entries into the shared images and chunks arrays, so every mark must be
 * followed by a load before the data is used. Level chunks become SoundBank actors, with static
 * ones bucketed by screen cell for drawing. Held keys become button edges, and progress, flags and
 * volume persist in three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Progress of the resource loader: 1 idle, 2 a request changed since the last load, 3 freeing,
     * 4 reading. markLoaded and markUnloaded raise 1 to 2 but leave 3 and 4 alone, so marks made
     * during a load do not change its reported stage.
     */
    public static int loadStage = 0;
    /**
     * Decoded images, one slot per image entry across the packs in pack order. With the counts set
     * in initTables only pack 1 holds images, so its entries 0 to 18 fill slots 0 to 18. A slot is
     * null until its entry is loaded and again after it is freed.
     */
    public static Image[] images;
    /**
     * Raw data entries, one slot per non-image entry: pack 0 entries fill slots 0 to 48 and pack 2
     * entries fill slots 49 to 69. The same slots serve level maps, actor lists, text read by
     * readString (chunk in the id's high 16 bits) and MIDI data played by sound id.
     */
    public static byte[][] chunks;
    /**
     * Scratch output for the PNG stream being rebuilt; sized per image and set back to null right
     * after Image.createImage.
     */
    private static byte[] outBuffer;
    /**
     * Write position in outBuffer, advanced by putInt and by direct byte writes.
     */
    private static int outPos;
    /**
     * Per pack, one byte per entry: value 1 means requested, value 2 means resident. An entry with
     * only value 2 is freed by the next load, one with only value 1 is read by it.
     */
    private static byte[][] chunkFlags;
    /**
     * Per pack: [0] image entries (these come first in the pack), [1] data entries, [2] resident
     * entries no longer requested, [3] requested entries not yet resident. Counts 2 and 3 let
     * loadPendingResources skip a pack that has nothing to do.
     */
    private static byte[][] chunkCounts;
    /**
     * Resource names of the three packs, indexed by the pack number taken from bits 10 to 13 of a
     * resource id.
     */
    private static final String[] resourceFiles = {"sbl", "z8s", "gh8"};
    /**
     * Music level on the VolumeControl scale of 0 to 100; the menus step it through 0, 20, 65 and
     * 100, and saveVolume stores it as a 4-byte int.
     */
    public static int volume = 20;
    /**
     * True only until the first sound prompt frame, which uses it to call unlockLevels once and to
     * switch sound off when the stored volume is 0.
     */
    public static boolean menuDirty = true;
    public static boolean soundEnabled = true;
    /**
     * Choice on menu 6: true puts the arrows around the row at y 112, false around the row at y
     * 132. confirmNewGame, confirmMainMenu and confirmRestart play the same part for menus 7, 8
     * and 9.
     */
    public static boolean confirmLeave = false;
    /**
     * True when menu 6 or 10 was opened from the pause menu, so declining returns to menu 1
     * instead of menu 0 and menu 6 draws over the current frame instead of clearing it to black.
     */
    public static boolean fromPauseMenu = false;
    public static boolean confirmNewGame = false;
    public static boolean confirmMainMenu = false;
    public static boolean confirmRestart = false;
    /**
     * Frame count for the prompt screens; menuTick % 3 shifts the arrow frames by 0 to 2 pixels
     * each frame.
     */
    public static int menuTick = 0;
    public Image backBuffer = null;
    public Graphics screenGraphics = null;
    /**
     * Current MIDI player, or null when nothing plays; stopSound closes and clears it before any
     * new player is created.
     */
    public Player musicPlayer = null;
    public Player lastPlayer;
    public boolean soundPlaying;
    /**
     * Chunk index of the last started sound, or -1 after resetSoundState; while sound 36 or 37 is
     * current and soundPlaying is true, other sounds are refused.
     */
    public int currentSoundId;
    /**
     * Start time of the last sound; playSoundLooped ignores any request within 60 ms of it.
     */
    public long soundStartTime;
    public short[][] tileData = new short[19][];
    public int[] tileIndexCount = new int[19];
    /**
     * Set while paint runs; the run thread skips its repaint request while it is true, and paint
     * returns at once if it is already set.
     */
    public volatile boolean rendering;
    /**
     * Actor of type 0 from the last parsed level, used as camera focus and for HUD, panel and
     * state checks.
     */
    public static SoundBank player;
    /**
     * Two-slot ring of the most recent type 1 actors; a third one overwrites slot 0.
     */
    public static SoundBank[] spawnQueue = new SoundBank[2];
    public static int spawnQueueIndex = 0;
    /**
     * Counters copied to and from saveSlots. While a level is parsed, lives and coins are
     * recounted as one per type 12 or type 2 actor; collected and score come from saveSlots in
     * loadLevelRecord.
     */
    public static int lives;
    public static int score;
    public static int coins;
    public static int collected;
    public static SoundBank pendingActor = null;
    /**
     * Progress table of 10 rows by 4 bytes in the order collected, coins, score, lives: row 0
     * holds totals, rows 1 to 9 one level each. A -1 in coins or lives marks a level with no
     * stored result. Null until loadSaveSlots runs, and cleared again by loadLevelRecord after
     * entering a level above 0.
     */
    public static byte[][] saveSlots = null;
    public static int frameCounter;
    /**
     * Size in pixels of one bucket cell, set by buildTileBuckets to the 176 by 224 view, so a view
     * overlaps at most four cells.
     */
    public short tileWidth;
    public short tileHeight;
    /**
     * Bucket grid size; one more than the map size divides into, so partial cells at the right and
     * bottom edges get a bucket.
     */
    public byte tilesAcross;
    public byte tilesDown;
    /**
     * Indices of the four bucket cells under the current view, filled by computeVisibleTiles.
     */
    public byte[] visibleTiles;
    /**
     * For each bucket cell, the indices of the static actors whose position falls in it; stored as
     * bytes, so only indices up to 127 fit.
     */
    public byte[][] tileBuckets;
    /**
     * All actors of the level: static ones in [0, staticActorCount), dynamic ones after. No entry
     * is null once parseLevel finishes.
     */
    public SoundBank[] actors;
    public int staticActorCount;
    public static int transition;
    /**
     * Sub-state for gameState 3, run by runStateMachine: 0 loads currentLevel, 1 plays or shows
     * menus, 6 starts over, 7 changes level, 8 and 9 reload from the save. States 2, 3 and 4 are
     * picked up by runMenuState, leading to gameState 4, to gameState 5 or the final sequence, and
     * to exit.
     */
    public static int screenState;
    /**
     * True while a menu is shown over a level; stops actor updates in drawActors and sends key
     * presses to handleMenuInput.
     */
    public static boolean paused;
    /**
     * Command queued by setPendingCommand and consumed at the end of updateFrame, which clears it
     * every frame whether or not a case matched.
     */
    public static int pendingCommand;
    public static int commandArg;
    /**
     * Level being played, or -1 when none; level 0 has its own music, saving and the selection
     * panel.
     */
    public static byte currentLevel;
    public static byte checkpointIndex;
    /**
     * Number of level records in chunk 68 minus one, set by switchLevel; saveLevelRecord and
     * loadLevelRecord accept levels 1 to levelCount.
     */
    public static byte levelCount;
    /**
     * Remaining tries; command 1 takes one and restarts the level while any are left.
     */
    public static byte livesLeft;
    public static byte spawnDelay;
    public byte menuPhase;
    /**
     * Level whose data is loaded: -2 after construction so the first switchLevel always loads, -1
     * for the menu, otherwise the level number.
     */
    private int loadedLevel;
    /**
     * Frame count inside the current multi-frame screen state; each state does its work on fixed
     * counts and resets it to 0 when it hands off.
     */
    public static int stepCounter = 0;
    /**
     * Label and value of each row built by addMenuItem; eight rows fit.
     */
    public String[] menuLabels = new String[8];
    public short[] menuValues = new short[8];
    /**
     * Frame set for HUD digits, arrows and icons; set to frameSets[26] when the menu loads.
     */
    public ChannelData fontSheet;
    /**
     * Seven animated icons for the paged text, created by prepareOptions and dropped by
     * prepareLevelMenu.
     */
    public SoundChannel[] menuItems;
    public int menuId;
    /**
     * Highlighted row; in menus 4 and 10 it is the page number instead, which drawCredits clamps.
     */
    public int menuSelection;
    public int menuItemCount;
    /**
     * Number of lines in the paged text, counted by prepareOptions and used to find the last page.
     */
    public byte menuItemTotal;
    /**
     * Set by the pause menu's prompt entries; drawIntro reads it once to redraw the level
     * background.
     */
    public boolean redrawRequested = false;
    /**
     * Top-level state run by runMenuState: 0 starts loading, 1 shows images[17], 8 the sound
     * prompt, 2 loads the menu and waits for a key, 3 plays, 4 and 5 show messages after screen
     * states 2 and 3, 6 and 7 run the final sequence and scrolling text.
     */
    public int gameState;
    /**
     * Start of the current timed screen; gameState 1 waits 1000 ms and gameState 5 2000 ms from
     * it.
     */
    public long stateStartTime;
    public long levelStartTime;
    /**
     * Frame counter raised by each paint; also reset to 0 as a phase timer when menus 4 and 10
     * open and when the selection panel's text cycle ends.
     */
    public static int tick;
    /**
     * Direction of pulseA, pulseB and pulseC: 1 while counting up, -1 while counting down.
     */
    public byte wobbleDirA = 1;
    public byte wobbleDirB = 1;
    public byte wobbleDirC = 1;
    /**
     * Pixel scroll of the scrolling text, advanced 2 per frame; reset when the text menus open.
     */
    public static int scrollOffset;
    public static byte[] recordFlags = new byte[11];
    /**
     * Time of the last repaint request, used for the 50 ms pacing in run.
     */
    public long lastFrameTime = 0L;
    public long currentTime = 1L;
    /**
     * Set to 1 when runMenuState returns non-zero; the run loop then saves and ends the app.
     */
    private char exitRequested;
    /**
     * Map size in 16-pixel tiles, computed by enterLevel.
     */
    public short mapHeight;
    public short mapWidth;
    /**
     * Camera top-left in map pixels, kept between 0 and the map size minus the view by
     * clampCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Tiles per row of the tileset image, used to turn a tile number into a source position.
     */
    public int tilesetCols;
    /**
     * Offset added where the back buffer is copied to the screen; enterLevel sets both to 0.
     */
    public int bufferOffsetX;
    public int bufferOffsetY;
    public boolean bufferActive;
    /**
     * Pixel bounds, aligned to 16, of the tiles currently held in the wrapping back buffer;
     * cachedLeft below 0 forces a full redraw.
     */
    public int cachedLeft;
    public int cachedTop;
    public int cachedRight;
    public int cachedBottom;
    /**
     * Wrapping back buffer of tiles around the camera, created once by setBackBuffer and reused
     * across levels.
     */
    public Image bufferImage = null;
    public Graphics bufferGraphics = null;
    public Font font;
    /**
     * Image slot of the tileset and chunk index of the tile map for the current level.
     */
    public int tilesetIndex;
    public int levelIndex;
    /**
     * When true, drawSprite shifts positions by the camera; screen-space drawing clears it around
     * the call and restores it afterwards.
     */
    public boolean cameraFollow;
    /**
     * Per HUD bar: 0 hidden, 1 sliding in, 2 held on screen, 3 sliding out; advanced by
     * drawHudBars.
     */
    public static byte[] hudBarState = new byte[3];
    /**
     * Frames spent by each bar in its current state.
     */
    public static byte[] hudBarTimer = new byte[3];
    /**
     * Keeps every showing bar held; set by holdHudBars and cleared by any key press.
     */
    public boolean hudBarsHeld;
    /**
     * Game button currently held; updateButtonEdges sets at most one bit.
     */
    public short buttonsPressed;
    /**
     * Buttons that became held, or stopped being held, in the last updateButtonEdges call.
     */
    public short buttonsJustDown;
    public short buttonsJustUp;
    /**
     * Set to 2 by every key event; paint calls updateButtonEdges while it is above 0, so the first
     * call produces the edges and the second clears them again.
     */
    public int idleTicks;
    public boolean toggleFrame = false;
    public int lastKey;
    public String emptyString = new String();
    public String[] menuBuffer = new String[5];
    /**
     * Actor the camera follows; switchLevel sets it to the player.
     */
    public SoundBank focusActor;
    public static int maxPlayers = 2;
    public static int gridStep = 4;
    public static int bufferPad = 32;
    public static int maxCoins = 64;
    /**
     * Rows of a string id and a line count for the scrolling text in drawSelectionPanel, chosen by
     * the ridden actor's counter 0.
     */
    public static final int[][] levelTable = new int[][]{{3146265, 4}, {3145793, 3}, {3145840, 6}, {3146198, 4}, {3146079, 4}, {3146312, 4}};
    /**
     * Raw held-key bits from keyPressed and keyReleased, one bit per key.
     */
    public int keyBits;

    /**
     * Reads a length-prefixed string: the id's high 16 bits pick the chunk and the low 16 bits the
     * offset of a length byte (0 to 255), after which that many ISO-8859-1 bytes follow. If the
     * encoding is unsupported it returns the exception's text instead.
     */
    public static String readString(int id) {
        String result = "";

        try {
            int length = chunks[id >> 16][id & 0xffff] & 255;
            result = new String(chunks[id >> 16], (id & 0xffff) + 1, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            result = e.toString();
        }

        return result;
    }

    /**
     * Returns the id of the next string by skipping this one's length byte and text, or -1 when
     * that reaches the chunk's end. Example: offset 10 with length 5 gives offset 16. Loops over
     * string lists stop on the -1.
     */
    public static int nextStringIndex(int id) {
        int chunk = id >> 16;
        int offset = id & 0xffff;
        int step = (chunks[chunk][offset] & 255) + 1;
        return offset + step >= chunks[chunk].length ? -1 : id + step;
    }

    // Reads a tile value through the map's block and tile index tables.
    public static int tileAt(int chunk, int x, int y, int layer) {
        // Header bytes: [0] and [1] block width and height in cells, [2] number of blocks, [3]
        // cells per block, [4] blocks per map row, [6] lookup entries per layer. From byte 7 come
        // the two-layer lookup table, then the contents of every block, then the block map. The
        // block id comes from the block map, the cell byte from that block's contents, and the
        // result from the lookup table at that byte plus layer times [6].
        return chunks[chunk][7 + (chunks[chunk][7 + ((chunks[chunk][6] & 255) << 1) + (chunks[chunk][7 + ((chunks[chunk][6] & 255) << 1)
                + (chunks[chunk][2] & 255) * (chunks[chunk][3] & 255) + x / (chunks[chunk][0] & 255)
                + y / (chunks[chunk][1] & 255) * (chunks[chunk][4] & 255)] & 255) * (chunks[chunk][3] & 255) + x % (chunks[chunk][0] & 255)
                + y % (chunks[chunk][1] & 255) * (chunks[chunk][0] & 255)] & 255) + layer * (chunks[chunk][6] & 255)] & 255;
    }

    /**
     * Builds empty loader tables: pack 0 has 49 data entries, pack 1 19 images, pack 2 21 data
     * entries, matching the 19 image and 70 chunk slots. Must run before any markLoaded call.
     */
    public static void initTables() {
        loadStage = 1;
        images = new Image[19];
        chunks = new byte[70][];
        chunkFlags = new byte[3][];
        chunkCounts = new byte[3][4];
        chunkCounts[0][0] = 0;
        chunkCounts[0][1] = 49;
        chunkFlags[0] = new byte[49];
        chunkCounts[1][0] = 19;
        chunkCounts[1][1] = 0;
        chunkFlags[1] = new byte[19];
        chunkCounts[2][0] = 0;
        chunkCounts[2][1] = 21;
        chunkFlags[2] = new byte[21];
    }

    /**
     * Requests one entry. A resource id keeps the entry in its low 8 bits and the pack in bits 10
     * to 13: 1041 is pack 1 entry 17, which is images[17]; 2323 is pack 2 entry 19, which is
     * chunks[68]. Requesting an entry that is already requested changes nothing.
     */
    public static void markLoaded(int resource) {
        int entry = resource & 255;
        int pack = (resource & 15360) >> 10;
        if ((chunkFlags[pack][entry] & 1) == 0) {
            chunkFlags[pack][entry] |= 1;
            // A resident entry can only be unrequested after markUnloaded counted it for freeing,
            // so that count is taken back instead of queueing a read.
            if ((chunkFlags[pack][entry] & 2) == 0) {
                ++chunkCounts[pack][3];
            } else {
                --chunkCounts[pack][2];
            }

            if (loadStage == 1) {
                loadStage = 2;
            }
        }

    }

    /**
     * Drops the request for one entry: a resident entry is counted for freeing, one still waiting
     * is taken off the load count. Nothing is freed before loadPendingResources runs, so the data
     * stays usable until then.
     */
    public static void markUnloaded(int resource) {
        int entry = resource & 255;
        int pack = (resource & 15360) >> 10;
        if ((chunkFlags[pack][entry] & 1) > 0) {
            // -2 clears value 1 and keeps value 2.
            chunkFlags[pack][entry] = (byte) (chunkFlags[pack][entry] & -2);
            if ((chunkFlags[pack][entry] & 2) > 0) {
                ++chunkCounts[pack][2];
            } else {
                --chunkCounts[pack][3];
            }

            if (loadStage == 1) {
                loadStage = 2;
            }
        }

    }

    /**
     * Appends value in big-endian order, as PNG lengths, chunk types and CRCs require.
     */
    private static void putInt(int value) {
        outBuffer[outPos++] = (byte) (value >> 24);
        outBuffer[outPos++] = (byte) (value >> 16);
        outBuffer[outPos++] = (byte) (value >> 8);
        outBuffer[outPos++] = (byte) value;
    }

    // Frees released resources, then loads newly requested ones from the resource packs.
    public void loadPendingResources() {
        // Two passes over all packs, each keeping running image and chunk slot indices so a pack's
        // entries map to the same global slots both times. Freeing runs first and calls System.gc
        // before anything new is read.
        loadStage = 3;
        int imageIndex = 0;
        int chunkIndex = 0;

        for (int pack = 0; pack < 3; ++pack) {
            if (chunkCounts[pack][2] > 0) {
                for (int entry = 0; entry < chunkFlags[pack].length; ++entry) {
                    // Resident but no longer requested.
                    if ((chunkFlags[pack][entry] & 3) == 2) {
                        if (entry < chunkCounts[pack][0]) {
                            images[imageIndex] = null;
                        } else {
                            chunks[chunkIndex] = null;
                        }

                        // Clearing value 2 marks the entry as not resident, so a later request
                        // queues a fresh read.
                        chunkFlags[pack][entry] = (byte) (chunkFlags[pack][entry] & -3);
                    }

                    if (entry < chunkCounts[pack][0]) {
                        ++imageIndex;
                    } else {
                        ++chunkIndex;
                    }
                }

                chunkCounts[pack][2] = 0;
            } else {
                // A pack with nothing to free still advances the slot indices by its entry counts.
                imageIndex += chunkCounts[pack][0];
                chunkIndex += chunkCounts[pack][1];
            }
        }

        System.gc();
        loadStage = 4;
        imageIndex = 0;
        chunkIndex = 0;

        for (int pack = 0; pack < 3; ++pack) {
            if (chunkCounts[pack][3] > 0) {
                try {
                    // A pack file starts with 4 header bytes per entry (2-byte size, 2-byte
                    // extra), followed by the entries' data in the same order.
                    DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourceFiles[pack]));
                    int streamPos = chunkFlags[pack].length * 4;
                    int entryOffset = streamPos;
                    int headerPos = 0;
                    byte[] header = new byte[streamPos];
                    in.readFully(header);

                    for (int entry = 0; entry < chunkFlags[pack].length; ++entry) {
                        int size = ((header[headerPos++] & 255) << 8) + (header[headerPos++] & 255);
                        short extra = (short) (((header[headerPos++] & 255) << 8) + (header[headerPos++] & 255));
                        // Requested and not yet resident.
                        if ((chunkFlags[pack][entry] & 3) == 1) {
                            // The stream only moves forward: skipBytes jumps over the data of
                            // entries that are not loaded, measured from streamPos to this entry's
                            // start.
                            if (entryOffset > streamPos) {
                                in.skipBytes(entryOffset - streamPos);
                                streamPos = entryOffset;
                            }

                            if (entry < chunkCounts[pack][0]) {
                                // Rebuilds a PNG stream (signature, IHDR, PLTE, tRNS, IDAT, IEND) from the packed image data.
                                byte[] packed = new byte[size];
                                // extra is the room the added chunk headers, CRCs and the wider
                                // palette need beyond the packed size.
                                outBuffer = new byte[size + extra];
                                in.readFully(packed, 0, size);
                                outPos = 0;
                                int pos = 0;
                                putInt(-1991225785);
                                putInt(218765834);
                                // IHDR data is always 13 bytes.
                                putInt(13);
                                putInt(1229472850);
                                // Packed image info: bits 0 to 9 width, 10 to 19 height, 20 and 21
                                // the log2 of the bit depth, 22 and 23 a colour kind, bit 24 a
                                // transparency chunk, bit 25 splitting of the image data.
                                int info = (packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16 | (packed[pos++] & 255) << 8 | packed[pos++] & 255;
                                putInt(info & 1023);
                                putInt(info >> 10 & 1023);
                                // Example: 2 in bits 20 and 21 gives a bit depth of 4.
                                outBuffer[outPos++] = (byte) (1 << (info >> 20 & 3));
                                int colorType = info >> 22 & 3;
                                // Colour kind 0 becomes PNG colour type 0; any other becomes type
                                // 3, indexed.
                                outBuffer[outPos++] = (byte) (colorType == 0 ? 0 : 3);
                                // Compression, filter and interlace bytes stay 0 because outBuffer
                                // was just allocated.
                                outPos += 3;
                                // The IHDR CRC is copied from the packed data, not computed.
                                putInt((packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16 | (packed[pos++] & 255) << 8 | packed[pos++] & 255);
                                if (colorType == 2) {
                                    // A count byte of 0 means 256 colours, hence 768 bytes.
                                    int paletteSize = (packed[pos++] & 255) * 3;
                                    if (paletteSize == 0) {
                                        paletteSize = 768;
                                    }

                                    putInt(paletteSize);
                                    putInt(1347179589);

                                    for (; paletteSize > 0; paletteSize -= 3) {
                                        // Each colour is packed as 4 bits per channel in two bytes
                                        // and scaled up to 8 bits: 15 becomes 255, 8 becomes 136.
                                        int color = ((packed[pos++] & 255) << 8) + (packed[pos++] & 255);
                                        outBuffer[outPos++] = (byte) ((color >> 8) * 255 / 15);
                                        outBuffer[outPos++] = (byte) ((color >> 4 & 15) * 255 / 15);
                                        outBuffer[outPos++] = (byte) ((color & 15) * 255 / 15);
                                    }

                                    putInt((packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16 | (packed[pos++] & 255) << 8 | packed[pos++] & 255);
                                }

                                if ((info & 16777216) > 0) {
                                    // One-byte transparency chunk whose value stays 0, so palette
                                    // index 0 is fully transparent.
                                    putInt(1);
                                    putInt(1951551059);
                                    ++outPos;
                                    putInt(1088870502);
                                }

                                int dataLength;
                                do {
                                    // Everything left except the trailing 4-byte CRC; with bit 25
                                    // set it is cut into 8192-byte chunks, each followed by its
                                    // own CRC in the packed data. Example: 8192 + 4 + 3000 + 4
                                    // bytes left give one 8192-byte chunk and then a 3000-byte
                                    // one.
                                    dataLength = size - pos - 4;
                                    if (dataLength > 8192 && (info & 33554432) > 0) {
                                        dataLength = 8192;
                                    }

                                    putInt(dataLength);
                                    putInt(1229209940);
                                    System.arraycopy(packed, pos, outBuffer, outPos, dataLength);
                                    outPos += dataLength;
                                    pos += dataLength;
                                    putInt((packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16 | (packed[pos++] & 255) << 8 | packed[pos++] & 255);
                                } while (dataLength == 8192);

                                // A chunk shorter than 8192 bytes ends the loop; the fixed IEND
                                // chunk then closes the stream.
                                putInt(0);
                                putInt(1229278788);
                                putInt(-1371381630);
                                // Only the outPos bytes actually written are decoded.
                                images[imageIndex] = Image.createImage(outBuffer, 0, outPos);
                                outBuffer = null;
                            } else if (extra == 0) {
                                chunks[chunkIndex] = new byte[size];
                                in.readFully(chunks[chunkIndex], 0, size);
                            }

                            // Marks the entry resident.
                            chunkFlags[pack][entry] = (byte) (chunkFlags[pack][entry] | 6);
                            streamPos += size;
                            System.gc();
                        }

                        entryOffset += size;
                        if (entry < chunkCounts[pack][0]) {
                            ++imageIndex;
                        } else {
                            ++chunkIndex;
                        }
                    }

                    // Any failure ends this pack's pass; its load count is cleared all the same.
                    in.close();
                } catch (Exception e) {
                }

                chunkCounts[pack][3] = 0;
                System.gc();
            } else {
                imageIndex += chunkCounts[pack][0];
                chunkIndex += chunkCounts[pack][1];
            }
        }

        loadStage = 1;
    }

    /**
     * Draws a width by height region of an image at (x, y), given in map pixels while cameraFollow
     * is set. Without flag 16384 it clips to the target and draws the whole image shifted so only
     * the source region shows; with it, drawRegion draws the region mirrored (transform 2).
     */
    public void drawSprite(int x, int y, int width, int height, int image, int srcX, int srcY, int flags) {
        if (cameraFollow) {
            x -= cameraX;
            y -= cameraY;
        }

        screenGraphics.setClip(x, y, width, height);
        if ((flags & 16384) == 0) {
            screenGraphics.drawImage(images[image], x - srcX, y - srcY, 20);
        } else {
            screenGraphics.drawRegion(images[image], srcX, srcY, width, height, 2, x, y, 20);
        }

    }

    /**
     * Loader tables are built before anything can mark resources, and the frame thread starts only
     * after this canvas is made current.
     */
    public GameScreen() {
        super(false);
        initTables();
        initTimer();
        font = Font.getFont(32, 1, 16);
        loadedLevel = -2;
        cameraFollow = false;
        resetSoundState();
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        (new Thread(this)).start();
        setFullScreenMode(true);
        setFullScreenMode(true);
    }

    /**
     * One frame: steps the button edges, then runs runMenuState, whose non-zero result ends the
     * run loop. Nothing happens while the app is paused or a paint is already in progress.
     */
    public void paint(Graphics graphics) {
        if (!rendering && !GameMidlet.paused) {
            rendering = true;
            ++tick;
            if (idleTicks > 0) {
                updateButtonEdges();
            }

            if (screenGraphics != graphics) {
                screenGraphics = graphics;
            }

            if (runMenuState() != 0) {
                exitRequested = 1;
            }

            if ((buttonsJustDown & 1024) != 0) {
                if (!toggleFrame) {
                    toggleFrame = true;
                } else {
                    toggleFrame = false;
                }
            }

            if (toggleFrame) {
            }

            rendering = false;
        }
    }

    /**
     * Clears the app's pause flag and requests a frame.
     */
    public void refresh() {
        setFullScreenMode(true);
        if (GameMidlet.paused) {
            GameMidlet.paused = false;
        }

        repaint();
    }

    /**
     * Frame loop: waits until at least 50 ms have passed since the last request, then asks for
     * another, skipping while a paint is still running. Example: 30 ms after the last request it
     * sleeps 20 ms. When the loop ends it stores volume and record flags and destroys the app.
     */
    public void run() {
        setFullScreenMode(true);

        while (exitRequested != 1) {
            long frameStart = System.currentTimeMillis();
            if (!rendering) {
                currentTime = System.currentTimeMillis();
                int frameDelay = 50;
                if (currentTime - lastFrameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - (currentTime - lastFrameTime));
                    } catch (Exception e) {
                    }
                }

                lastFrameTime = currentTime;
                repaint();
            }

            Thread.yield();
            // An iteration over 2 seconds is handled as if the canvas had been hidden and shown,
            // which clears input and can open the pause menu.
            if (System.currentTimeMillis() - frameStart > 2000L) {
                hideNotify();
                showNotify();
            }
        }

        saveVolume();
        writeRecordFlags();
        GameMidlet.instance.destroyApp(true);
    }

    /**
     * Called when the canvas is hidden: marks the app paused, stops music and drops all held keys
     * so none stays pressed on return.
     */
    public void hideNotify() {
        GameMidlet.paused = true;
        stopSound();
        buttonsPressed = 0;
        buttonsJustDown = 0;
        buttonsJustUp = 0;
        keyBits = 0;
    }

    /**
     * On return during play (gameState 3 with a level) the pause menu opens; the level-0 music, or
     * on menu 0 the menu music, starts again.
     */
    public void showNotify() {
        GameMidlet.paused = false;
        buttonsPressed = 0;
        buttonsJustDown = 0;
        buttonsJustUp = 0;
        keyBits = 0;
        if (currentLevel >= 0) {
            if (gameState == 3) {
                paused = true;
                openMenu(1);
                buttonsJustDown = 0;
            }

            if (currentLevel == 0) {
                playSoundLooped(36, true, 255);
            }
        }

        if (menuId == 0) {
            playSoundLooped(37, true, 255);
        }

    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234.
     */
    public static short readShort(byte[] data, int offset) {
        // Little-endian, unlike readInt, which is big-endian.
        return (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
    }

    /**
     * Builds an actor from its record and registers it by type: 0 becomes player, 1 enters the
     * spawnQueue ring, 2 and 12 add to coins and lives. A type 22 actor whose counter 5 is neither
     * 0 nor 22 gets a second actor of that type riding it.
     */
    public SoundBank loadActor(byte[] actorData) {
        SoundBank actor = new SoundBank(actorData);
        switch (actor.type) {
            case 0:
                player = actor;
                break;
            case 1:
                spawnQueue[spawnQueueIndex] = actor;
                ++spawnQueueIndex;
                if (spawnQueueIndex == 2) {
                    spawnQueueIndex = 0;
                }
                break;
            case 2:
                ++coins;
                break;
            case 12:
                ++lives;
                break;
            case 22:
                if (actor.counters[5] != 0 && actor.counters[5] != 22) {
                    // Loads the rider type's resources and frame set with the same three steps
                    // parseLevel uses, each followed by a load.
                    for (int step = 1; step < 4; ++step) {
                        applyLevelEvent(actor.counters[5], step);
                        loadPendingResources();
                    }
                    // A record for the rider: byte 1 is its type, bytes 2 to 5 come from this
                    // actor's record, and the five remaining bytes stay 0.
                    byte[] linkData = new byte[11];
                    linkData[0] = 0;
                    linkData[1] = (byte) actor.counters[5];
                    linkData[2] = actorData[2];
                    linkData[3] = actorData[3];
                    linkData[4] = actorData[4];
                    linkData[5] = actorData[5];
                    actor.riding = new SoundBank(linkData);
                    actor.flags |= 32;
                    actor.spawnFlags |= 32;
                }
                break;
            default:
                break;
        }
        return actor;
    }

    /**
     * Parses the actor chunk, rebuilds the buckets, then applies the saved removed flags and
     * counters. Counters are zeroed first because loadActor counts type 2 and type 12 actors into
     * coins and lives while parsing.
     */
    public void loadLevel(int chunk) {
        lives = 0;
        coins = 0;
        frameCounter = 0;
        spawnDelay = 5;
        parseLevel(chunks[chunk], 0);
        buildTileBuckets();
        loadLevelRecord(currentLevel);
    }

    /**
     * Counting sort of static actors into screen-sized cells: count per cell, allocate each cell
     * exactly, then fill. Example: a map 40 tiles wide is 640 pixels and 640 / 176 = 3, so 4 cells
     * across.
     */
    public void buildTileBuckets() {
        tileWidth = 176;
        tileHeight = 224;
        tilesAcross = (byte) ((mapWidth << 4) / tileWidth + 1);
        tilesDown = (byte) ((mapHeight << 4) / tileHeight + 1);
        visibleTiles = new byte[4];
        byte[] counts = new byte[tilesAcross * tilesDown];

        for (int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
        }

        for (byte actor = 0; actor < staticActorCount; ++actor) {
            // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
            ++counts[tileIndex((int) (actors[actor].posX >> 8), (int) (actors[actor].posY >> 8))];
        }

        tileBuckets = new byte[tilesAcross * tilesDown][];

        for (int i = 0; i < tileBuckets.length; ++i) {
            tileBuckets[i] = new byte[counts[i]];
            // Reused as each cell's fill position for the second pass.
            counts[i] = 0;
        }

        for (byte actor = 0; actor < staticActorCount; ++actor) {
            int bucket = tileIndex((int) (actors[actor].posX >> 8), (int) (actors[actor].posY >> 8));
            tileBuckets[bucket][counts[bucket]++] = actor;
        }

        counts = null;
    }

    /**
     * Row-major cell index of a pixel position; the position must lie inside the map, as the index
     * is not range-checked.
     */
    public int tileIndex(int x, int y) {
        int column = x / tileWidth;
        int row = y / tileHeight;
        int mapPixelWidth = mapWidth << 4;
        return row * tilesAcross + column;
    }

    /**
     * The view is exactly one cell in size, so it can overlap only the cell at its top-left corner
     * and the ones right, below and below-right of it. Example: with 4 cells across, cell 5 gives
     * 5, 6, 9 and 10.
     */
    public void computeVisibleTiles(int x, int y) {
        visibleTiles[0] = (byte) tileIndex(x, y);
        visibleTiles[1] = (byte) (visibleTiles[0] + 1);
        visibleTiles[2] = (byte) (visibleTiles[0] + tilesAcross);
        visibleTiles[3] = (byte) (visibleTiles[2] + 1);
    }

    /**
     * Updates and draws the static actors of the four visible cells, then every dynamic actor
     * wherever it is. Each static actor sits in one cell, so it is handled at most once per frame,
     * and static actors outside those cells are neither updated nor drawn.
     */
    public void drawActors(int viewX, int viewY, int viewWidth, int viewHeight) {
        this.computeVisibleTiles(viewX, viewY);

        for (int i = 0; i < visibleTiles.length; ++i) {
            byte bucket = visibleTiles[i];
            if (tileBuckets[bucket] != null) {
                for (int j = tileBuckets[bucket].length - 1; j >= 0; --j) {
                    SoundBank actor = actors[tileBuckets[bucket][j]];
                    // Flag 64 hands the slot over to the actor held in riding.
                    if ((actor.flags & 64) != 0) {
                        actor = actor.riding;
                    }

                    // Flag 8 marks a removed actor; it keeps its slot but is skipped.
                    if (actor != null && (actor.flags & 8) == 0) {
                        if (!paused) {
                            actor.applyVelocity();
                            actor.updateByTypeDispatch();
                        }

                        if (isVisible(actor)) {
                            actor.render();
                        }
                    }
                }
            }
        }

        // Dynamic actors start at staticActorCount and are never bucketed.
        for (int i = staticActorCount; i < actors.length; ++i) {
            SoundBank actor = actors[i];
            if ((actor.flags & 64) != 0) {
                actor = actor.riding;
            }

            if (actor != null && (actor.flags & 8) == 0) {
                if (!paused) {
                    actor.applyVelocity();
                    actor.updateByTypeDispatch();
                }

                if (isVisible(actor)) {
                    actor.render();
                }
            }
        }

    }

    /**
     * Turns an actor chunk into actors after loading the resources their types need. Chunk 0, the
     * event table, stays requested for the whole parse and is released at the end, so only a later
     * load frees it.
     */
    public void parseLevel(byte[] levelData, int offset) {
        markLoaded(256);
        loadPendingResources();
        pendingActor = null;
        player = null;
        spawnQueue[0] = null;
        spawnQueue[1] = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = null;
            }
        }

        actors = null;
        // After the count byte n come n extra-length bytes, then six columns of n bytes (byte 0 to
        // 5 of each actor), then all extra bytes back to back. Example: n = 2 puts the lengths at
        // 1 and 2, the columns at 3 to 14 and the extras from 15.
        int actorCount = levelData[offset++] & 255;
        actors = new SoundBank[actorCount];
        byte[][] actorData = new byte[actorCount][];
        int extraPos = offset + actorCount * 7;

        for (int i = 0; i < actorCount; ++i) {
            int extraLength = levelData[offset] & 255;
            actorData[i] = new byte[6 + extraLength];
            actorData[i][0] = levelData[offset + actorCount * 1];
            actorData[i][1] = levelData[offset + actorCount * 2];
            actorData[i][2] = levelData[offset + actorCount * 3];
            actorData[i][3] = levelData[offset + actorCount * 4];
            actorData[i][4] = levelData[offset + actorCount * 5];
            actorData[i][5] = levelData[offset + actorCount * 6];

            for (int j = 0; j < extraLength; ++j) {
                actorData[i][6 + j] = levelData[extraPos++];
            }

            ++offset;
        }

        // Step 0 for every event id releases all per-type resources, so only the types this level
        // uses are requested again below.
        for (int i = 0; i < 28; ++i) {
            applyLevelEvent(i, 0);
        }

        // Step 1 requests the first resource and step 2 the second. Step 3 releases the second and
        // builds the frame set. A load between steps makes each step's data resident before the
        // next one needs it.
        for (int step = 1; step < 4; ++step) {
            for (int i = 0; i < actorCount; ++i) {
                applyLevelEvent(actorData[i][1], step);
            }

            // Event 26 is applied on every parse, whether or not an actor uses that id.
            applyLevelEvent(26, step);
            loadPendingResources();
        }

        for (int i = 0; i < 28; ++i) {
            // After the steps, any frame set without flag value 2 is dropped. Step 0 clears that
            // flag, so only frame sets rebuilt for this level survive.
            if (SoundBank.frameSets[i] != null && (SoundBank.frameSets[i].flags & 2) == 0) {
                SoundBank.frameSets[i] = null;
            }
        }

        System.gc();
        // Actors of types 0, 1, 10, 11 and 25 fill the array from the back as dynamic actors, the
        // rest from the front as static ones, so staticActorCount equals the number of static
        // actors. Example: 5 actors with 2 dynamic leave back at 2 and a count of 3.
        int front = 0;
        int back = actorCount - 1;

        for (int i = 0; i < actorCount; ++i) {
            SoundBank actor = loadActor(actorData[i]);
            switch (actorData[i][1]) {
                case 0:
                case 1:
                case 10:
                case 11:
                case 25:
                    this.actors[back--] = actor;
                    break;
                default:
                    this.actors[front++] = actor;
                    break;
            }

            actorData[i] = null;
        }

        actorData = null;
        this.staticActorCount = back + 1;

        // A type 22 actor's counter 0 is a 0-based rank among type 25 actors; it is replaced by
        // that actor's array index in both counters and initialCounters. Example: rank 1 passes
        // the first type 25 actor (target 0) and takes the second (target -1). With no match the
        // rank is kept.
        for (int i = 0; i < this.actors.length; ++i) {
            switch (this.actors[i].type) {
                case 22:
                    int target = this.actors[i].counters[0];

                    for (int j = 0; j < this.actors.length; ++j) {
                        if (this.actors[j].type == 25 && --target < 0) {
                            int[] indices = this.actors[i].initialCounters;
                            this.actors[i].counters[0] = j;
                            indices[0] = j;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        markUnloaded(256);
    }

    /**
     * Runs one loading step for event id, the same number used as an actor type; parseLevel and
     * loadActor call the steps in order 0 to 3.
     */
    public void applyLevelEvent(int id, int step) {
        byte[] table = chunks[0];
        // Event records are 11 bytes each: a 4-byte resource, an image group byte, a 4-byte
        // resource, a frame-set chunk byte, and a flag byte. A -1 in any field disables the event.
        int offset = id * 11;
        int firstResource = this.readInt(table, offset + 0);
        byte imageGroup = table[offset + 4];
        int secondResource = this.readInt(table, offset + 5);
        byte frameSetChunk = table[offset + 9];
        boolean flagged = table[offset + 10] == 1;
        if (firstResource != -1 && secondResource != -1 && imageGroup != -1 && frameSetChunk != -1) {
            switch (step) {
                case 0:
                    markUnloaded(firstResource);
                    markUnloaded(secondResource);
                    if (SoundBank.frameSets[id] != null) {
                        // Clearing flag value 2 marks the frame set as stale until step 3 reloads
                        // it.
                        SoundBank.frameSets[id].flags &= -3;
                    }
                    break;
                case 1:
                    markLoaded(firstResource);
                    break;
                case 2:
                    markLoaded(secondResource);
                    break;
                case 3:
                    // Releasing the second resource only clears its request, so it is still
                    // resident while loadFrameSet reads it and is freed by the next load.
                    markUnloaded(secondResource);
                    SoundBank.loadFrameSet(frameSetChunk, imageGroup);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Starts a fresh run at screen state 0 with no level selected.
     */
    public boolean resetState() {
        stepCounter = 0;
        levelStartTime = System.currentTimeMillis();
        screenState = 0;
        resetPlayerState();
        return true;
    }

    /**
     * No level, checkpoint 1, three tries.
     */
    public void resetPlayerState() {
        currentLevel = -1;
        checkpointIndex = 1;
        livesLeft = 3;
        spawnDelay = 5;
    }

    /**
     * Big-endian 4-byte read; resource ids in the event and level tables use this form.
     */
    public int readInt(byte[] data, int offset) {
        return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
    }

    /**
     * Loads level data when level differs from loadedLevel, then resets every actor whenever level
     * is 0 or more. Chunk 68 holds 15-byte records: a resource at 0, the tile map chunk at 4, a
     * resource at 5, the actor chunk at 9, a resource at 10 and the tileset image at 14;
     * levelCount is the record count minus one. Exceptions are printed and the result is always
     * true.
     */
    public boolean switchLevel(int level) {
        System.gc();

        try {
            if (level != this.loadedLevel) {
                // Keeps chunk 68 requested throughout the switch.
                markLoaded(2323);
                loadPendingResources();
                cameraFollow = false;
                byte[] levels = chunks[68];
                levelCount = (byte) (levels.length / 15 - 1);

                int offset = 0;
                // Releases the resources of every level before requesting the new level's, so
                // after the next load only one level's set is resident.
                for (int i = 0; i < levels.length / 15; ++i) {
                    markUnloaded(this.readInt(levels, offset + 0));
                    markUnloaded(this.readInt(levels, offset + 5));
                    markUnloaded(this.readInt(levels, offset + 10));
                    offset += 15;
                }

                if (level != -1 && this.loadedLevel == -1) {
                }

                loadPendingResources();
                int entry = 15 * level;
                if (level != -1) {
                    stopSound();
                    // Releases the text-page resources and the menu set.
                    prepareLevelMenu(true);
                    markLoaded(this.readInt(levels, entry + 0));
                    markLoaded(this.readInt(levels, entry + 5));
                    markLoaded(this.readInt(levels, entry + 10));
                    showHudBars();
                    loadPendingResources();
                    this.applyInputGroup(1);
                    this.enterLevel(levels[entry + 14], levels[entry + 4]);
                    setBackBuffer(true, 176, 224);
                    this.loadLevel(levels[entry + 9]);
                    // The resource at offset 5 is needed only while the level is parsed, so it is
                    // released straight after.
                    markUnloaded(this.readInt(levels, entry + 5));
                    // Levels 0 and 1 keep chunk 48 (resource 304) requested; other levels release
                    // it.
                    if (level != 0 && level != 1) {
                        markUnloaded(304);
                    } else {
                        markLoaded(304);
                    }
                } else {
                    // Menu path: menu resources, the HUD frame set and menu 0.
                    applyInputGroup(0);
                    SoundBank.loadFrameSet(8, 5);
                    fontSheet = SoundBank.frameSets[26];
                    // images[18] comes from resource 1042, which unlockLevels requests; the call
                    // is made only while that image is missing.
                    if (images[18] == null) {
                        unlockLevels();
                    }

                    openMenu(0);
                }

                // Chunk 68 is released again and freed by the following load.
                markUnloaded(2323);
                loadPendingResources();
                this.loadedLevel = level;
            }

            // Runs on every call with a level, so entering the same level again resets actors
            // without reloading.
            if (level >= 0 && actors != null) {
                for (int i = 0; i < actors.length; ++i) {
                    actors[i].reset();
                    if (actors[i].riding != null) {
                        actors[i].riding.reset();
                    }
                }

                focusActor = player;
                // Starts the camera 40 pixels left of and 80 above the player, then clamps it; the
                // tile cache is reset so the background is fully redrawn.
                clampCamera((int) ((player.posX >> 8) - 40L), (int) ((player.posY >> 8) - 80L), focusActor);
                resetTileCache();
            }
        } catch (Exception e) {
            System.out.println("GameFrame_loadLevel Exception : " + e.toString());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Draws a playing frame: tile background, actors in view, HUD bars and the selection panel
     * when not paused, and frame 23 at the bottom left in screen space.
     */
    public void drawHud() {
        if (currentLevel >= 0) {
            drawBackground(screenGraphics, 176, 224);
        }

        if (cameraFollow) {
            drawActors(cameraX, cameraY, 176, 224);
        }

        if (!paused) {
            drawHudBars();
            drawSelectionPanel();
        }

        // drawSprite subtracts the camera only while cameraFollow is set; clearing it for this
        // call keeps the frame at a screen position.
        boolean wasFollowing = cameraFollow;
        cameraFollow = false;
        SoundBank.drawFrame(SoundBank.frameSets[26], 23, 2, 220 - SoundBank.frameSets[26].frames[23][3], 0, screenGraphics);
        cameraFollow = wasFollowing;
    }

    /**
     * Frame for screen state 1: plays and draws while unpaused in a level, otherwise draws the
     * menu; then acts on any pending command.
     */
    public void updateFrame() {
        if (!paused && currentLevel >= 0) {
            followCamera();
            drawHud();
        } else {
            if (currentLevel >= 0) {
                drawBackground(screenGraphics, 176, 224);
            }

            drawMenuBackground();
            // Menu music starts only for menus that do not overlay a level; it is not forced, so a
            // started player is left alone.
            if (menuId != 1 && menuId != 10 && menuId != 9 && menuId != 8 && menuId != 6) {
                playSoundLooped(37, false, 255);
            }

            // Frame 23 moves to the bottom right on text menus 3 and 4 once their pages show, and
            // bobs by pulseC elsewhere.
            if (menuId == 4 && tick > 3 || menuId == 3 && stepCounter > 1) {
                SoundBank.drawFrame(SoundBank.frameSets[26], 23, 176 - SoundBank.frameSets[26].frames[23][2], 220 - SoundBank.frameSets[26].frames[23][3], 0, screenGraphics);
            } else {
                SoundBank.drawFrame(SoundBank.frameSets[26], 23, 2, 220 - SoundBank.frameSets[26].frames[23][3] - pulseC(), 0, screenGraphics);
            }
        }

        // Command 1 uses a try and restarts the level through state 0, or with none left goes to
        // state 2. 2 changes to level commandArg unless it is current. 4 leads to exit. 5 returns
        // to the menu with no level. 6 starts over from state 6. 9 reloads from the save through
        // state 9.
        switch (pendingCommand) {
            case 1:
                if (livesLeft > 0) {
                    --livesLeft;
                    spawnDelay = 5;
                    stepCounter = 0;
                    transition = 1;
                    screenState = 0;
                    break;
                }

                transition = 1;
                screenState = 2;
                break;
            case 2:
                if (commandArg == currentLevel) {
                    break;
                }

                transition = 1;
                screenState = 7;
                break;
            case 4:
                screenState = 4;
                break;
            case 5:
                currentLevel = -1;
                stepCounter = 0;
                transition = 1;
                screenState = 0;
                break;
            case 6:
                stepCounter = 0;
                transition = 1;
                screenState = 6;
                resetPlayerState();
                break;
            case 9:
                stepCounter = 0;
                transition = 1;
                screenState = 9;
                break;
            default:
                break;
        }

        pendingCommand = 0;
    }

    /**
     * Screen state 0 over two frames: frame 0 stops music and draws a message screen, frame 1 runs
     * switchLevel(currentLevel), starts the level's music, shows the HUD, clears input and the
     * player's counters 3 to 5, and moves to state 1.
     */
    public void drawIntro() {
        paused = false;
        if (stepCounter == 0) {
            this.stopSound();
            // On the menu with images[18] loaded it is the backdrop; after a pause-menu prompt the
            // level background is drawn once instead.
            if (loadedLevel == -1 && images[18] != null) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.drawImage(images[18], 88, 110, 3);
            } else if (redrawRequested) {
                drawBackground(screenGraphics, 176, 224);
                redrawRequested = false;
            }

            if (loadedLevel == -1) {
                if (menuId == 1) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 110, 0);
                } else {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 110, 0);
                }
            } else {
                screenGraphics.setClip(0, 0, 176, 220);
                drawBackground(screenGraphics, 176, 224);
                this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 110, 0);
            }
        } else if (this.switchLevel(currentLevel)) {
            if (currentLevel == 0) {
                this.playSoundLooped(36, false, 255);
            } else if (loadedLevel != -1) {
                this.playSound(28, true);
            }

            showHudBars();
            buttonsPressed = 0;
            buttonsJustDown = 0;
            buttonsJustUp = 0;
            keyBits = 0;
            player.counters[5] = 0;
            player.counters[4] = 0;
            player.counters[3] = 0;
            levelStartTime = System.currentTimeMillis();
            transition = 0;
            screenState = 1;
        }

        ++stepCounter;
    }

    /**
     * Screen state 6 over three frames: draw a message screen, clear the record flags (creating
     * the save store when missing), then store blank progress with level 0 as position and load it
     * through state 0.
     */
    public void drawIntroPhase() {
        if (stepCounter == 0) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            screenGraphics.drawImage(images[18], 88, 110, 3);
            screenGraphics.drawImage(images[16], 0, 144, 0);
            this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 145, 0);
        } else if (stepCounter == 1) {
            if (this.hasSaveStore()) {
                // Null slots make saveProgress reload them from the store, where the cleared flag
                // 9 now yields a blank table.
                saveSlots = null;

                for (int i = 0; i < 11; ++i) {
                    recordFlags[i] = 0;
                }

                writeRecordFlags();
            } else {
                createSaveStore();
                loadRecordFlags();

                for (int i = 0; i < 11; ++i) {
                    recordFlags[i] = 0;
                }

                writeRecordFlags();
            }
        } else if (stepCounter == 2) {
            showHudBars();
            int previousLevel = -1;
            currentLevel = 0;
            // With level -1 nothing moves between counters and slots; only the slot record with
            // position level 0 is written.
            saveProgress(previousLevel);
            writeRecordFlags();
            stepCounter = 0;
            transition = 1;
            screenState = 0;
        }

        ++stepCounter;
    }

    /**
     * Runs the current screen state and returns it, so runMenuState can react to states 2, 3 and 4
     * in the frame they are set.
     */
    public int runStateMachine() {
        switch (screenState) {
            case 0:
                drawIntro();
                break;
            case 6:
                drawIntroPhase();
                break;
            case 7:
                // Level change over three frames: frame 0 draws a message when the player is in
                // state 35 or a last game frame otherwise, frame 1 only waits, frame 2 saves the
                // old level, switches currentLevel and sets state 3.
                if (stepCounter == 0) {
                    if (player.stateMachine.lastIndex == 35) {
                        this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 110, 0);
                    } else {
                        drawHud();
                        paused = false;
                    }
                } else if (stepCounter == 2) {
                    showHudBars();
                    byte previousLevel = currentLevel;
                    currentLevel = (byte) commandArg;
                    // saveProgress runs after currentLevel changes because its level-0 branch
                    // reads the new level's row.
                    saveProgress(previousLevel);
                    writeRecordFlags();
                    transition = 7;
                    screenState = 3;
                }

                ++stepCounter;
                break;
            // Frame 0 draws a message screen; frame 1 reloads the record flags and progress with
            // the saved position, then state 0 loads that level.
            case 8:
                if (stepCounter == 0) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.drawImage(images[18], 88, 110, 3);
                    screenGraphics.drawImage(images[16], 0, 144, 0);
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 145, 0);
                } else if (stepCounter == 1) {
                    this.loadRecordFlags();
                    // -1 makes the next switchLevel reload even when that level was already
                    // loaded.
                    loadedLevel = -1;
                    loadSaveSlots(true);
                    stepCounter = 0;
                    transition = 8;
                    screenState = 0;
                }

                ++stepCounter;
                break;
            // Same reload of the saved position as state 8, without reading the record flags
            // again.
            case 9:
                if (stepCounter == 0) {
                    drawBackground(screenGraphics, 176, 224);
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 110, 0);
                } else if (stepCounter == 1) {
                    pendingActor = null;
                    loadedLevel = -1;
                    loadSaveSlots(true);
                    stepCounter = 0;
                    transition = 9;
                    screenState = 0;
                }

                ++stepCounter;
                break;
            default:
                updateFrame();
                break;
        }

        return screenState;
    }

    /**
     * Queues a command for the end of the next updateFrame; a later call in the same frame
     * replaces it.
     */
    public static void setPendingCommand(int command, int argument) {
        pendingCommand = command;
        commandArg = argument;
    }

    /**
     * Looks for the save store by name among the app's record stores; any failure counts as not
     * found.
     */
    public boolean hasSaveStore() {
        boolean found = false;

        try {
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; ++i) {
                    if (stores[i].compareTo("RaymanSave") == 0) {
                        found = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return found;
    }

    /**
     * Opens or creates the save store and adds empty records until it holds 11, so record ids 1 to
     * 11 exist, zeroing one record flag per record added.
     */
    public void createSaveStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("RaymanSave", true);

            for (int i = 0; store.getNumRecords() < 11; ++i) {
                store.addRecord(null, 0, 0);
                recordFlags[i] = 0;
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Reads 11 flag bytes from record 1 of the RECORDFLAG store. When the store is missing it is
     * created with an empty record 1 and the flags are left as they are. A record shorter than 11
     * bytes stops the read at the first missing byte through the catch.
     */
    public void loadRecordFlags() {
        try {
            boolean exists = false;
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; ++i) {
                    if (stores[i].compareTo("RECORDFLAG") == 0) {
                        exists = true;
                    }
                }
            }

            RecordStore store;
            byte[] record = null;
            if (exists) {
                store = RecordStore.openRecordStore("RECORDFLAG", false);
                record = store.getRecord(1);
            } else {
                store = RecordStore.openRecordStore("RECORDFLAG", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, 0);
                }
            }

            if (record != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);

                for (int i = 0; i < 11; ++i) {
                    recordFlags[i] = dataIn.readByte();
                }

                dataIn = null;
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Writes the 11 flags to record 1. The store is opened without creating it and failures are
     * ignored, so loadRecordFlags must have created it first.
     */
    public void writeRecordFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("RECORDFLAG", false);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            for (int i = 0; i < 11; ++i) {
                dataOut.writeByte(recordFlags[i]);
            }

            byte[] record = byteOut.toByteArray();
            store.setRecord(1, record, 0, record.length);
            byteOut = null;
            dataOut = null;
            record = null;
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Stores volume as a 4-byte big-endian int in record 1 of the SOUND store, which loadVolume
     * creates.
     */
    public void saveVolume() {
        try {
            RecordStore store = RecordStore.openRecordStore("SOUND", false);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(volume);
            byte[] record = byteOut.toByteArray();
            store.setRecord(1, record, 0, record.length);
            byteOut = null;
            dataOut = null;
            record = null;
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Reads volume from the SOUND store, creating it with an empty record the first time, when
     * volume keeps its value.
     */
    public void loadVolume() {
        try {
            boolean exists = false;
            String[] stores = RecordStore.listRecordStores();
            if (stores != null) {
                for (int i = 0; i < stores.length; ++i) {
                    if (stores[i].compareTo("SOUND") == 0) {
                        exists = true;
                    }
                }
            }

            RecordStore store;
            byte[] record = null;
            if (exists) {
                store = RecordStore.openRecordStore("SOUND", false);
                record = store.getRecord(1);
            } else {
                store = RecordStore.openRecordStore("SOUND", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, 0);
                }
            }

            if (record != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream dataIn = new DataInputStream(byteIn);
                volume = dataIn.readInt();
                byteIn = null;
                dataIn = null;
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Moves counters between play and saveSlots when leaving level, after storing that level's
     * removed-actor record. Leaving a level from 1 to 9 writes its counters into its row, adds
     * them to the row 0 totals and sets the counters to the new totals. Leaving level 0 for
     * currentLevel does the reverse, so playing a level again does not count it twice.
     */
    public void saveProgress(int level) {
        try {
            saveLevelRecord(level);
            if (saveSlots == null) {
                loadSaveSlots(false);
            }

            if (0 < level && level <= 9) {
                // Example: a total of 10 and collected 3 store 3 in the level row, make the total
                // 13 and set collected to 13. Values are stored as signed bytes.
                collected = saveSlots[0][0] += saveSlots[level][0] = (byte) collected;
                coins = saveSlots[0][1] += saveSlots[level][1] = (byte) coins;
                score = saveSlots[0][2] += saveSlots[level][2] = (byte) score;
                lives = saveSlots[0][3] += saveSlots[level][3] = (byte) lives;
            } else if (level == 0) {
                // A level with no stored result (-1) starts from 0.
                if (saveSlots[currentLevel][1] == -1 || saveSlots[currentLevel][3] == -1) {
                    saveSlots[currentLevel][1] = 0;
                    saveSlots[currentLevel][3] = 0;
                }

                // Example: a total of 13 and a stored 3 make the total 10 and collected 3.
                saveSlots[0][0] -= collected = saveSlots[currentLevel][0];
                saveSlots[0][1] -= coins = saveSlots[currentLevel][1];
                saveSlots[0][2] -= score = saveSlots[currentLevel][2];
                saveSlots[0][3] -= lives = saveSlots[currentLevel][3];
            }

            writeSaveSlots();
        } catch (Exception e) {
        }

    }

    /**
     * Record 10 of the save store: 4 bytes per row, then currentLevel, checkpointIndex and
     * livesLeft, 43 bytes for 10 rows. Only flag 9 in memory is set; callers write the flags
     * afterwards.
     */
    public void writeSaveSlots() {
        try {
            RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
            byte[] record = new byte[saveSlots.length * 4 + 3];
            int pos = 0;

            for (int i = 0; i < saveSlots.length; ++i) {
                record[pos++] = saveSlots[i][0];
                record[pos++] = saveSlots[i][1];
                record[pos++] = saveSlots[i][2];
                record[pos++] = saveSlots[i][3];
            }

            record[pos++] = currentLevel;
            record[pos++] = checkpointIndex;
            record[pos++] = livesLeft;
            store.setRecord(10, record, 0, record.length);
            recordFlags[9] = 1;
            record = null;
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Fills saveSlots from record 10 when it exists and flag 9 marks it valid, otherwise with a
     * blank table of zeros and -1 for each level's coins and lives. restorePosition also reads the
     * trailing level, checkpoint and tries and takes the counters from that level's row.
     */
    public void loadSaveSlots(boolean restorePosition) {
        try {
            RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
            int pos = 0;
            saveSlots = new byte[10][4];
            byte[] record = store.getRecord(10);
            if (record != null && recordFlags[9] == 1) {
                for (int i = 0; i < saveSlots.length; ++i) {
                    saveSlots[i][0] = record[pos++];
                    saveSlots[i][1] = record[pos++];
                    saveSlots[i][2] = record[pos++];
                    saveSlots[i][3] = record[pos++];
                }

                if (restorePosition) {
                    currentLevel = record[pos++];
                    checkpointIndex = record[pos++];
                    livesLeft = record[pos++];
                    collected = saveSlots[currentLevel][0];
                    coins = saveSlots[currentLevel][1];
                    score = saveSlots[currentLevel][2];
                    lives = saveSlots[currentLevel][3];
                }

                record = null;
            } else {
                saveSlots[0][3] = 0;
                saveSlots[0][2] = 0;
                saveSlots[0][1] = 0;
                saveSlots[0][0] = 0;

                for (int i = 1; i < saveSlots.length; ++i) {
                    saveSlots[i][2] = 0;
                    saveSlots[i][0] = 0;
                    saveSlots[i][3] = -1;
                    saveSlots[i][1] = -1;
                }
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Saves which actors are removed. Levels 1 to levelCount use the record numbered by the level
     * with one bit per actor; level 0 uses record 11 with the spawn position first; any other
     * level writes nothing.
     */
    public void saveLevelRecord(int level) {
        try {
            RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
            int pos = 0;
            if (0 < level && level <= levelCount) {
                byte[] record = new byte[actors.length];
                int index = 0;

                // Packs the removed flag of eight actors into each byte.
                while (index < actors.length) {
                    byte bits = 0;
                    int mask = 1;

                    while (true) {
                        if ((actors[index].flags & 8) != 0) {
                            bits |= mask;
                        }

                        ++index;
                        // Bits fill from the lowest, and a byte is stored after eight actors or at
                        // the last one. Example: 10 actors use two bytes, the second holding
                        // actors 8 and 9 as values 1 and 2.
                        if (index >= actors.length || (mask <<= 1) >= 256) {
                            record[pos++] = bits;
                            break;
                        }
                    }
                }

                store.setRecord(level, record, 0, record.length);
                // Flag level - 1 marks this record valid for loadLevelRecord.
                recordFlags[level - 1] = 1;
                record = null;
            } else if (level == 0) {
                byte[] record = new byte[16 + actors.length];
                // spawnX and spawnY go out as 8-byte big-endian longs, followed by one byte per
                // actor whose value 1 means removed.
                long key = player.spawnX;
                record[pos] = (byte) (255L & key >> 56);
                record[pos + 1] = (byte) (255L & key >> 48);
                record[pos + 2] = (byte) (255L & key >> 40);
                record[pos + 3] = (byte) (255L & key >> 32);
                record[pos + 4] = (byte) (255L & key >> 24);
                record[pos + 5] = (byte) (255L & key >> 16);
                record[pos + 6] = (byte) (255L & key >> 8);
                record[pos + 7] = (byte) (255L & key);
                pos += 8;
                key = player.spawnY;
                record[pos] = (byte) (255L & key >> 56);
                record[pos + 1] = (byte) (255L & key >> 48);
                record[pos + 2] = (byte) (255L & key >> 40);
                record[pos + 3] = (byte) (255L & key >> 32);
                record[pos + 4] = (byte) (255L & key >> 24);
                record[pos + 5] = (byte) (255L & key >> 16);
                record[pos + 6] = (byte) (255L & key >> 8);
                record[pos + 7] = (byte) (255L & key);
                pos += 8;
                int mask = 1;

                for (int i = 0; i < actors.length; ++i) {
                    byte bits = 0;
                    if ((actors[i].flags & 8) != 0) {
                        bits |= mask;
                    }

                    record[pos++] = bits;
                }

                store.setRecord(11, record, 0, record.length);
                recordFlags[10] = 1;
                record = null;
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }

    /**
     * Applies a record written by saveLevelRecord, setting flag 8 on each actor stored as removed,
     * then loads collected and score from the level's row (and coins and lives from row 0 for
     * level 0). saveSlots must be non-null on entry; for levels above 0 it is dropped afterwards
     * so saveProgress reloads it.
     */
    public void loadLevelRecord(int level) {
        try {
            RecordStore store = RecordStore.openRecordStore("RaymanSave", false);
            int pos = 0;
            if (0 < level && level <= levelCount) {
                byte[] unused = new byte[actors.length];
                byte[] record = store.getRecord(level);
                // A record is applied only when its flag is set; otherwise every actor stays as
                // parsed.
                if (record != null && recordFlags[level - 1] == 1) {
                    int index = 0;

                    while (index < actors.length) {
                        byte bits = record[pos++];
                        int mask = 1;

                        do {
                            if ((bits & mask) != 0) {
                                actors[index].flags |= 8;
                            }

                            ++index;
                        } while (index < actors.length && (mask <<= 1) < 256);
                    }

                    record = null;
                }
            } else if (level == 0) {
                byte[] unused = new byte[16];
                byte[] record = store.getRecord(11);
                if (record != null && recordFlags[10] == 1) {
                    player.spawnX = (long) (record[pos] & 255) << 56 | (long) (record[pos + 1] & 255) << 48 | (long) (record[pos + 2] & 255) << 40
                            | (long) (record[pos + 3] & 255) << 32 | (long) (record[pos + 4] & 255) << 24 | (long) (record[pos + 5] & 255) << 16
                            | (long) (record[pos + 6] & 255) << 8 | record[pos + 7] & 255;
                    pos += 8;
                    player.spawnY = (long) (record[pos] & 255) << 56 | (long) (record[pos + 1] & 255) << 48 | (long) (record[pos + 2] & 255) << 40
                            | (long) (record[pos + 3] & 255) << 32 | (long) (record[pos + 4] & 255) << 24 | (long) (record[pos + 5] & 255) << 16
                            | (long) (record[pos + 6] & 255) << 8 | record[pos + 7] & 255;
                    pos += 8;
                    int mask = 1;

                    for (int i = 0; i < actors.length; ++i) {
                        if ((record[pos++] & mask) != 0) {
                            actors[i].flags |= 8;
                        }
                    }
                }

                record = null;
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

        collected = saveSlots[level][0];
        score = saveSlots[level][2];
        if (level == 0) {
            coins = saveSlots[0][1];
            lives = saveSlots[0][3];
        } else {
            saveSlots = null;
        }

    }

    /**
     * Moves the camera toward a target chosen by the player's state index, by a limited step per
     * frame, then clamps it. Without a focus or player, a following camera is clamped at the
     * origin.
     */
    public void followCamera() {
        SoundBank focus = focusActor;
        if (focus != null && player != null) {
            // By default the camera aims so that the player sits 1/3 of the screen width from the
            // left when facing right and 2/3 when facing left, looking ahead. The vertical target is
            // 149 px below the top edge.
            int targetX = (int) ((focus.posX >> 8) - 176 * (player.facingRight ? 1 : 2) / 3);
            int targetY = (int) ((focus.posY >> 8) - 149);
            // States 3 to 5 aim using the focus's bounds[1] offset, 7 and 8 use counter 16 instead
            // of its y, and 25 centres the bounds around counters 13 and 14.
            switch (player.stateMachine.lastIndex) {
                case 3:
                case 4:
                case 5:
                    targetY = (int) (focus.posY >> 8) + focus.bounds[1] - 56;
                    break;
                case 7:
                case 8:
                    targetY = focus.counters[16] - 149;
                    break;
                case 9:
                case 32:
                case 33:
                case 34:
                    if (player.counters[7] == -1) {
                        if (focus.velY <= 0) {
                            targetY = (int) ((focus.posY >> 8) - 149 - 16L);
                        } else if (focus.velY > 0) {
                            targetY = (int) ((focus.posY >> 8) - 149 + 16L);
                        }

                        targetX = (int) ((focus.posX >> 8) - 88L);
                        if (focus.facingRight) {
                            targetX += 16;
                        } else {
                            targetX -= 16;
                        }
                    } else if (player.posY > player.counters[16] << 8) {
                        targetY = (int) (focus.posY >> 8) + focus.bounds[1];
                    } else if (focus.driftState == 0) {
                        targetY = focus.counters[16] - 149;
                    } else if (focus.driftState == 1) {
                        targetY = focus.counters[16] + focus.bounds[1] - 16;
                    } else if (focus.driftState == -1) {
                        targetY = focus.counters[16] - 224;
                    }
                    break;
                case 10:
                case 11:
                    if (player.posY > player.counters[16] << 8) {
                        targetY = (int) (focus.posY >> 8) + focus.bounds[1];
                    } else {
                        targetY = focus.counters[16] - 149;
                    }
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    targetY = (int) ((focus.posY >> 8) - 149);
                    break;
                case 25:
                    targetX = focus.counters[13] + (focus.bounds[0] + focus.bounds[2] >> 1) + -(176 * (player.facingRight ? 1 : 2)) / 3;
                    targetY = focus.counters[14] + (focus.bounds[1] + focus.bounds[3] >> 1) - 149;
                    break;
                default:
                    break;
            }

            // The horizontal step is half the distance; the vertical one is the whole distance in
            // state 11, half normally and a quarter in state 9. Both are capped at 8 pixels a
            // frame. Example: a target 100 pixels to the right gives 50, capped to 8.
            int stepX = targetX - cameraX >> 1;
            int stepY = targetY - cameraY;
            if (player.stateMachine.lastIndex != 11) {
                stepY >>= 1;
            }

            if (player.stateMachine.lastIndex == 9) {
                stepY >>= 1;
            }

            if (stepX < -8) {
                stepX = -8;
            } else if (stepX > 8) {
                stepX = 8;
            }

            if (stepY < -8) {
                stepY = -8;
            } else if (stepY > 8) {
                stepY = 8;
            }

            clampCamera(cameraX + stepX, cameraY + stepY, player);
        } else if (cameraFollow) {
            clampCamera(0, 0, null);
        }

    }

    /**
     * Limits the camera to the map (tiles times 16, minus the view, minus 1) and, unless the
     * target is in state 25, shifts it so the target's bounds stay inside the view horizontally
     * and its bounds[3] edge above y 220. Negative results become 0 last. Example: a 40-tile map
     * allows x up to 463.
     */
    public void clampCamera(int x, int y, SoundBank target) {
        int newX = Math.min(x, (mapWidth << 4) - 176 - 1);
        int newY = Math.min(y, (mapHeight << 4) - 224 - 1);
        if (target != null && target.stateMachine.lastIndex != 25) {
            int targetX = (int) (target.posX >> 8);
            int targetY = (int) (target.posY >> 8);
            if (newX > targetX + target.bounds[0]) {
                newX = targetX + target.bounds[0];
            } else if (newX + 176 < targetX + target.bounds[2]) {
                newX = targetX + target.bounds[2] - 176;
            }

            if (newY + 220 < targetY + target.bounds[3]) {
                newY = targetY + target.bounds[3] - 220;
            }

            newX = Math.min(newX, (mapWidth << 4) - 176 - 1);
            newY = Math.min(newY, (mapHeight << 4) - 224 - 1);
        }

        if (newX < 0) {
            newX = 0;
        }

        if (newY < 0) {
            newY = 0;
        }

        this.cameraX = newX;
        this.cameraY = newY;
    }

    /**
     * Tests against the full 176 by 224 view.
     */
    public boolean isVisible(SoundBank actor) {
        return actor.overlapsRect(cameraX, cameraY, 176, 224);
    }

    // Maps the highest held key to a game button and derives press and release edges.
    public void updateButtonEdges() {
        // Scans the held bits from 524288 down and keeps only the highest, so one key wins when
        // several are held.
        int key = keyBits;
        int button = 0;

        for (int bit = 524288; bit != 0; bit >>= 1) {
            if ((bit & key) != 0) {
                key = bit;
                break;
            }
        }

        // Some keys held with a lower one give a combined button. Example: bits 16 (keypad 4) and
        // 4 (keypad 2) held: 16 is highest, and with bit 4 set it becomes button 2, the same as
        // keypad 1 alone. Bit 33554432 lies above the scan's start, so it maps to 32768 only when
        // no scanned bit is held too.
        switch (key) {
            case 1:
                button = 1;
                break;
            case 2:
                button = 2;
                break;
            case 4:
                button = (keyBits & 18) != 0 ? 2 : ((keyBits & 40) != 0 ? 8 : 4);
                break;
            case 8:
                button = 8;
                break;
            case 16:
                button = (keyBits & 6) != 0 ? 2 : ((keyBits & 192) != 0 ? 128 : 16);
                break;
            case 32:
                button = (keyBits & 12) != 0 ? 8 : ((keyBits & 384) != 0 ? 512 : 64);
                break;
            case 64:
                button = 128;
                break;
            case 128:
                button = (keyBits & 80) != 0 ? 128 : ((keyBits & 288) != 0 ? 512 : 256);
                break;
            case 256:
                button = 512;
                break;
            case 512:
                button = 32;
                break;
            case 1024:
                button = 1024;
                break;
            case 2048:
                button = 2048;
                break;
            case 131072:
                button = 4096;
                break;
            case 262144:
                button = 8192;
                break;
            case 33554432:
                button = 32768;
                break;
            default:
                button = 0;
                break;
        }

        // Edges compare with the previous button: a change from 4 to 64 gives 64 just down and 4
        // just up.
        this.buttonsJustDown = (short) (~this.buttonsPressed & button);
        this.buttonsJustUp = (short) (this.buttonsPressed & ~button);
        this.buttonsPressed = (short) button;
        --this.idleTicks;
        // Buttons 4096 or 8192 (key codes -6 and -7) open the pause menu during play.
        if (currentLevel >= 0 && (this.buttonsJustDown & 12288) != 0 && !paused && gameState == 3) {
            paused = true;
            this.openMenu(1);
            this.buttonsJustDown = 0;
        }

    }

    /**
     * Clears input, starts gameState 0 and resets the screen and player state.
     */
    public boolean initTimer() {
        stateStartTime = System.currentTimeMillis();
        gameState = 0;
        buttonsJustUp = 0;
        buttonsJustDown = 0;
        buttonsPressed = 0;
        resetState();
        return true;
    }

    /**
     * One frame of the top-level state machine; returns 1 only when screen state 4 asks to exit, 0
     * otherwise.
     */
    public int runMenuState() {
        screenGraphics.setFont(font);
        switch (gameState) {
            case 0:
                // Restores volume and requests images[17] and chunk 46 before the image is shown.
                loadVolume();
                markLoaded(1041);
                markLoaded(302);
                loadPendingResources();
                gameState = 1;
                break;
            case 1: {
                screenGraphics.setClip(0, 0, 176, 224);
                screenGraphics.setColor(255, 255, 255);
                screenGraphics.fillRect(0, 0, 176, 224);
                screenGraphics.drawImage(images[17], 88, 110, 3);
                long now = System.currentTimeMillis();
                // Any key or one second moves on to the sound prompt.
                if (buttonsJustDown != 0 || now - stateStartTime > 1000L) {
                    gameState = 8;
                }
                break;
            }
            case 2:
                // Phase 0 draws images[18], phase 1 loads the menu through switchLevel(-1), later
                // phases wait for a key. Reaching phase 3 also lets handleMenuInput act.
                if (menuPhase == 0) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.drawImage(images[18], 88, 110, 3);
                    ++menuPhase;
                } else if (menuPhase == 1) {
                    markLoaded(2323);
                    loadPendingResources();
                    this.switchLevel(-1);
                    this.playSoundLooped(37, false, 255);
                    ++menuPhase;
                } else {
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    screenGraphics.drawImage(images[18], 88, 110, 3);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 23, 2, 220 - SoundBank.frameSets[26].frames[23][3] - pulseC(), 0, screenGraphics);
                    if (buttonsJustDown != 0) {
                        screenState = 1;
                        gameState = 3;
                        ++menuPhase;
                        keyBits = 0;
                    }
                }

                // Requests chunk 69 on every frame of this state; after the first time this
                // changes nothing.
                markLoaded(2324);
                loadPendingResources();
                break;
            case 3: {
                int state = runStateMachine();
                if (state == 2) {
                    gameState = 4;
                    playSoundLooped(34, true, 255);
                } else if (state == 3) {
                    // After level 8 the final sequence starts: the player is placed at pixel (88,
                    // 120) in state 36 and flag 8 is cleared.
                    if (loadedLevel != 8) {
                        stateStartTime = System.currentTimeMillis();
                        gameState = 5;
                    } else {
                        gameState = 6;
                        player.stateMachine.index = 36;
                        cameraFollow = false;
                        player.posX = 22528L;
                        player.posY = 30720L;
                        player.flags &= ~8;
                    }

                    // The level-end music plays once.
                    if (loadedLevel > 0 && player.stateMachine.lastIndex != 35) {
                        playSoundLooped(35, true, 1);
                    }
                } else if (state == 4) {
                    return 1;
                }
                break;
            }
            case 4:
                this.runStateMachine();
                // Any key after the message starts over with a fresh run at state 0.
                if (buttonsJustDown != 0) {
                    stepCounter = 0;
                    screenState = 0;
                    gameState = 3;
                    stopSound();
                    resetPlayerState();
                } else {
                    this.drawText(readString(3014814), 176 - this.measureText(readString(3014814)) >> 1, 110, 0);
                }
                break;
            case 5:
                // After leaving a level above 0 the message shows for up to two seconds or until a
                // key; then, or at once otherwise, state 0 loads the next level.
                if (loadedLevel > 0 && player.stateMachine.lastIndex != 35) {
                    long now = System.currentTimeMillis();
                    if (buttonsJustDown != 0 || now - stateStartTime > 2000L) {
                        paused = true;
                        drawHud();
                        stopSound();
                        stepCounter = 0;
                        screenState = 0;
                        gameState = 3;
                    } else {
                        this.drawText(readString(3014799), 176 - this.measureText(readString(3014799)) >> 1, 110, 0);
                    }
                } else {
                    stepCounter = 0;
                    screenState = 0;
                    gameState = 3;
                }
                break;
            case 6:
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                SoundBank.drawFrame(SoundBank.frameSets[26], 23, 2, 220 - SoundBank.frameSets[26].frames[23][3], 0, screenGraphics);
                if (buttonsJustDown != 0) {
                    cameraFollow = true;
                    scrollOffset = 0;
                    this.prepareMenuPage();
                    gameState = 7;
                } else {
                    // Each time the player's animation ends, flag value 1 is toggled and value 4
                    // cleared.
                    if (player.isAnimDone()) {
                        if ((player.flags & 1) == 0) {
                            player.flags = (byte) (1 | player.flags & -6);
                        } else {
                            player.flags = (byte) (0 | player.flags & -6);
                        }
                    }

                    player.applyVelocity();
                    player.render();
                    this.drawText(readString(3014824), 176 - this.measureText(readString(3014824)) >> 1, 120, 0);
                }
                break;
            case 7:
                drawCreditsScroll();
                if (buttonsJustDown != 0) {
                    stopSound();
                    cameraFollow = true;
                    stepCounter = 0;
                    screenState = 0;
                    gameState = 3;
                    resetPlayerState();
                }
                break;
            case 8:
                screenGraphics.setClip(0, 0, 176, 224);
                screenGraphics.setColor(0);
                ++menuTick;
                // First frame only: a stored volume of 0 starts with sound off, and the menu
                // resources are requested.
                if (menuDirty) {
                    if (volume == 0) {
                        soundEnabled = false;
                    }

                    unlockLevels();
                }

                screenGraphics.fillRect(0, 0, 176, 224);
                screenGraphics.setColor(255, 255, 255);
                this.drawText(readString(3014842), 88 - this.measureText(readString(3014842)) / 2, 78, 0);
                this.drawText(readString(3014854), 88 - this.measureText(readString(3014854)) / 2, 94, 0);
                this.drawText(readString(3014869), 88 - this.measureText(readString(3014869)) / 2, 110, 0);
                this.drawText(readString(3014873), 88 - this.measureText(readString(3014873)) / 2, 130, 0);
                menuDirty = false;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(156, 204, 20, 20);
                screenGraphics.fillRect(55, 110, 20, 20);
                screenGraphics.fillRect(116, 110, 20, 20);
                screenGraphics.fillRect(55, 130, 20, 20);
                screenGraphics.fillRect(116, 130, 20, 20);
                SoundBank.drawFrame(SoundBank.frameSets[26], 23, 2, 220 - SoundBank.frameSets[26].frames[23][3] - pulseC() - 1 + menuTick % 3, 0, screenGraphics);
                if (soundEnabled) {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 57 + menuTick % 3, 112, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 111 - menuTick % 3, 112, 0, screenGraphics);
                } else {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 57 + menuTick % 3, 132, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 111 - menuTick % 3, 132, 0, screenGraphics);
                }

                System.currentTimeMillis();
                // keyBits must equal the bit exactly: 128 or 4 toggle sound, 131072 or 512
                // confirm, setting volume to 0 or 65 and moving to gameState 2.
                if (buttonsJustDown != 0 & keyBits == 128) {
                    soundEnabled = !soundEnabled;
                }

                if (buttonsJustDown != 0 & keyBits == 4) {
                    soundEnabled = !soundEnabled;
                }

                if (buttonsJustDown != 0 & keyBits == 131072) {
                    if (!soundEnabled) {
                        volume = 0;
                    } else {
                        volume = 65;
                    }

                    gameState = 2;
                }

                if (buttonsJustDown != 0 & keyBits == 512) {
                    if (!soundEnabled) {
                        volume = 0;
                    } else {
                        volume = 65;
                    }

                    gameState = 2;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    public int measureText(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws text with its top-left at (x, y), clipped to the 176 by 220 screen. Colour 0 selects
     * the default colour, so black cannot be requested.
     */
    public void drawText(String text, int x, int y, int color) {
        screenGraphics.setClip(0, 0, 176, 220);
        if (color != 0) {
            screenGraphics.setColor(color);
        } else {
            screenGraphics.setColor(16310537);
        }

        screenGraphics.drawString(text, x, y, 20);
    }

    /**
     * Returns 0 to 3 from the low bits of tick, counting up and then down, so calls on ticks 0 to
     * 7 give 0, 1, 2, 3, 3, 2, 1, 0. The direction flips when 3 or 0 is returned; pulseB and
     * pulseC keep their own direction, so each caller moves on its own.
     */
    public byte pulseA() {
        byte offset;
        if (wobbleDirA > 0) {
            offset = (byte) (tick & 3);
            if (offset == 3) {
                wobbleDirA = (byte) (wobbleDirA * -1);
            }
        } else {
            offset = (byte) (3 - (tick & 3));
            if (offset == 0) {
                wobbleDirA = (byte) (wobbleDirA * -1);
            }
        }

        return offset;
    }

    /**
     * Same as pulseA, using wobbleDirB.
     */
    public byte pulseB() {
        byte offset;
        if (wobbleDirB > 0) {
            offset = (byte) (tick & 3);
            if (offset == 3) {
                wobbleDirB = (byte) (wobbleDirB * -1);
            }
        } else {
            offset = (byte) (3 - (tick & 3));
            if (offset == 0) {
                wobbleDirB = (byte) (wobbleDirB * -1);
            }
        }

        return offset;
    }

    /**
     * Same as pulseA, using wobbleDirC.
     */
    public byte pulseC() {
        byte offset;
        if (wobbleDirC > 0) {
            offset = (byte) (tick & 3);
            if (offset == 3) {
                wobbleDirC = (byte) (wobbleDirC * -1);
            }
        } else {
            offset = (byte) (3 - (tick & 3));
            if (offset == 0) {
                wobbleDirC = (byte) (wobbleDirC * -1);
            }
        }

        return offset;
    }

    /**
     * Centres text on the 176-pixel screen 5 pixels above y; the selected row also gets arrow
     * frames 13 and 14 on either side, pushed outward by pulseA and pulseB.
     */
    public void drawCenteredText(String text, int y, int item) {
        if (item == menuSelection) {
            int width = this.measureText(text);
            int x = (176 - width) / 2;
            this.drawText(text, x, y - 5, 0);
            boolean wasFollowing = cameraFollow;
            boolean follow = false;
            SoundBank.drawFrame(fontSheet, 13, x - SoundBank.frameSets[26].frames[13][2] - 4 - pulseA(), y - 3, 0, screenGraphics);
            SoundBank.drawFrame(fontSheet, 14, x + width + 4 + pulseB(), y - 3, 0, screenGraphics);
            cameraFollow = follow;
        } else {
            this.measureText(text);
            this.drawText(text, (176 - this.measureText(text)) / 2, y - 5, 0);
        }

    }

    /**
     * Draws the menu given by menuId: 0 shows only the selected row over images[16], 3, 4 and 10
     * are text pages prepared over several frames, 6 to 9 are two-choice prompts, and any other id
     * lists all rows.
     */
    public void drawMenu() {
        String prefix = "";
        int textColor = 0;
        switch (menuId) {
            case 0:
                screenGraphics.drawImage(images[16], 0, 144, 0);
                this.drawCenteredText(menuLabels[menuSelection], 150, menuSelection);
                break;
            case 3:
                // stepCounter phases: 0 draws a message, 1 loads the page resources, later frames
                // draw the scrolling text.
                if (stepCounter == 0) {
                    screenGraphics.drawImage(images[16], 0, 144, 0);
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 145, 0);
                } else if (stepCounter == 1) {
                    this.prepareMenuPage();
                } else {
                    String title = readString(3014674);
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(5376483);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    this.drawText(title, 176 - this.measureText(title) >> 1, 0, textColor);
                    this.drawCredits();
                }

                ++stepCounter;
                break;
            case 4:
                // The same three phases driven by tick, which handleMenuInput sets to 0 before
                // opening this menu.
                if (tick >= 0 && tick < 3) {
                    screenGraphics.drawImage(images[16], 0, 144, 0);
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 145, 0);
                } else if (tick == 3) {
                    this.prepareOptions();
                } else if (tick > 3) {
                    int titleColor = 16777215;
                    String title = readString(3014685);
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(5376483);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    this.drawText(title, 176 - this.measureText(title) >> 1, 0, titleColor);
                    this.drawCredits();
                }
                break;
            case 6:
                screenGraphics.setClip(0, 0, 176, 224);
                ++menuTick;
                // Opened from menu 0 the prompt clears the screen; from pause it draws over the
                // current frame.
                if (!fromPauseMenu) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 224);
                }

                screenGraphics.setColor(255, 255, 255);
                this.drawText(readString(3014835), 88 - this.measureText(readString(3014835)) / 2, 78, 0);
                this.drawText(readString(3014869), 88 - this.measureText(readString(3014869)) / 2, 110, 0);
                this.drawText(readString(3014873), 88 - this.measureText(readString(3014873)) / 2, 130, 0);
                menuDirty = false;
                screenGraphics.setColor(0);
                if (confirmLeave) {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 112, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 112, 0, screenGraphics);
                } else {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 132, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 132, 0, screenGraphics);
                }
                break;
            case 7: {
                screenGraphics.setClip(0, 0, 176, 224);
                ++menuTick;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 224);
                screenGraphics.setColor(255, 255, 255);
                String question = prefix + readString(3014656) + "?";
                this.drawText(question, 88 - this.measureText(question) / 2, 78, 0);
                this.drawText(readString(3014869), 88 - this.measureText(readString(3014869)) / 2, 110, 0);
                this.drawText(readString(3014873), 88 - this.measureText(readString(3014873)) / 2, 130, 0);
                menuDirty = false;
                screenGraphics.setColor(0);
                if (confirmNewGame) {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 112, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 112, 0, screenGraphics);
                } else {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 132, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 132, 0, screenGraphics);
                }
                break;
            }
            case 8: {
                screenGraphics.setClip(0, 0, 176, 224);
                ++menuTick;
                drawBackground(screenGraphics, 176, 224);
                screenGraphics.setColor(255, 255, 255);
                String question = prefix + readString(3014753) + "?";
                this.drawText(question, 88 - this.measureText(question) / 2, 78, 0);
                this.drawText(readString(3014869), 88 - this.measureText(readString(3014869)) / 2, 110, 0);
                this.drawText(readString(3014873), 88 - this.measureText(readString(3014873)) / 2, 130, 0);
                menuDirty = false;
                screenGraphics.setColor(0);
                if (confirmMainMenu) {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 112, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 112, 0, screenGraphics);
                } else {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 132, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 132, 0, screenGraphics);
                }
                break;
            }
            case 9: {
                screenGraphics.setClip(0, 0, 176, 224);
                ++menuTick;
                drawBackground(screenGraphics, 176, 224);
                screenGraphics.setColor(255, 255, 255);
                String question = prefix + readString(3014697) + "?";
                this.drawText(question, 88 - this.measureText(question) / 2, 78, 0);
                this.drawText(readString(3014869), 88 - this.measureText(readString(3014869)) / 2, 110, 0);
                this.drawText(readString(3014873), 88 - this.measureText(readString(3014873)) / 2, 130, 0);
                menuDirty = false;
                screenGraphics.setColor(0);
                if (confirmRestart) {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 112, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 112, 0, screenGraphics);
                } else {
                    SoundBank.drawFrame(SoundBank.frameSets[26], 13, 88 - this.measureText(readString(3014869)) / 2 - 15, 132, 0, screenGraphics);
                    SoundBank.drawFrame(SoundBank.frameSets[26], 14, 88 + this.measureText(readString(3014869)) / 2 + 15 - SoundBank.frameSets[26].frames[14][2], 132, 0, screenGraphics);
                }
                break;
            }
            case 10:
                if (tick >= 0 && tick < 3) {
                    this.drawText(readString(3014791), 176 - this.measureText(readString(3014791)) >> 1, 110, 0);
                } else if (tick == 3) {
                    this.prepareOptions();
                } else if (tick > 3) {
                    int titleColor = 16777215;
                    String title = readString(3014685);
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(5376483);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    this.drawText(title, 176 - this.measureText(title) >> 1, 0, titleColor);
                    this.drawCredits();
                }
                break;
            default: {
                // Rows are 21 pixels apart and centred in 224. Example: 6 rows give a top of (224
                // - 126) / 2 = 49.
                int top = 224 - this.menuItemCount * 21 >> 1;
                if (top < 0) {
                    top = 0;
                }

                for (int i = 0; i < this.menuItemCount; ++i) {
                    this.drawCenteredText(this.menuLabels[i], top + i * 21, i);
                }
                break;
            }
        }

    }

    /**
     * Appends a row; callers must stay within the 8 slots.
     */
    public void addMenuItem(String label, int value) {
        menuValues[menuItemCount] = (short) value;
        menuLabels[menuItemCount] = label;
        ++menuItemCount;
    }

    /**
     * Fills the rows of menu 0 or 1; each row's value is what handleMenuInput switches on. The
     * sound row's label follows volume and is left out for any value other than 0, 20, 65 or 100.
     */
    public void buildMenu() {
        menuItemCount = 0;
        switch (menuId) {
            case 0:
                // The row with value 1 appears only when the save store exists.
                if (hasSaveStore()) {
                    addMenuItem(readString(3014665), 1);
                }

                addMenuItem(readString(3014656), 0);
                if (volume == 100) {
                    addMenuItem(readString(3014705), 2);
                } else if (volume == 65) {
                    addMenuItem(readString(3014717), 2);
                } else if (volume == 20) {
                    addMenuItem(readString(3014731), 2);
                } else if (volume == 0) {
                    addMenuItem(readString(3014742), 2);
                }

                addMenuItem(readString(3014680), 4);
                addMenuItem(readString(3014674), 3);
                addMenuItem(readString(3014763), 5);
                break;
            case 1:
                addMenuItem(readString(3014690), 0);
                addMenuItem(readString(3014697), 1);
                if (volume == 100) {
                    addMenuItem(readString(3014705), 2);
                } else if (volume == 65) {
                    addMenuItem(readString(3014717), 2);
                } else if (volume == 20) {
                    addMenuItem(readString(3014731), 2);
                } else if (volume == 0) {
                    addMenuItem(readString(3014742), 2);
                }

                addMenuItem(readString(3014680), 5);
                addMenuItem(readString(3014753), 3);
                addMenuItem(readString(3014763), 4);
                break;
            default:
                break;
        }

    }

    /**
     * Swaps resource 1041 (images[17]) for the menu set, loads it and calls loadFrameSet(8, 5).
     */
    public void unlockLevels() {
        markUnloaded(1041);
        markLoaded(293);
        markLoaded(1042);
        markLoaded(1040);
        markLoaded(1029);
        markLoaded(264);
        loadPendingResources();
        SoundBank.loadFrameSet(8, 5);
    }

    /**
     * Drops the icons and releases the text-page resources; with releaseMenuResources the set
     * requested by unlockLevels goes too. It ends with a load, so the memory is given back at
     * once.
     */
    public void prepareLevelMenu(boolean releaseMenuResources) {
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; ++i) {
                menuItems[i] = null;
            }

            menuItems = null;
        }

        markUnloaded(1035);
        markUnloaded(1033);
        markUnloaded(1027);
        markUnloaded(279);
        markUnloaded(278);
        markUnloaded(274);
        markUnloaded(258);
        markUnloaded(269);
        markUnloaded(261);
        markUnloaded(303);
        markUnloaded(304);
        if (releaseMenuResources) {
            markUnloaded(293);
            markUnloaded(1042);
            markUnloaded(1029);
            markUnloaded(264);
        }

        loadPendingResources();
    }

    /**
     * Scrolling text page: keeps the menu set and loads chunk 47 (resource 303).
     */
    public void prepareMenuPage() {
        this.prepareLevelMenu(false);
        markLoaded(303);
        loadPendingResources();
    }

    /**
     * Paged text: requests its images and data, builds the frame sets the icons use, starts seven
     * icon animations and counts the lines of the text list.
     */
    public void prepareOptions() {
        this.prepareLevelMenu(false);
        markLoaded(304);
        markLoaded(1035);
        markLoaded(1027);
        markLoaded(279);
        markLoaded(278);
        markLoaded(274);
        markLoaded(265);
        markLoaded(258);
        markLoaded(261);
        markLoaded(276);
        loadPendingResources();
        SoundBank.loadFrameSet(18, 11);
        SoundBank.loadFrameSet(23, 11);
        SoundBank.loadFrameSet(22, 11);
        SoundBank.loadFrameSet(9, 11);
        SoundBank.loadFrameSet(2, 11);
        SoundBank.loadFrameSet(20, 11);
        SoundBank.loadFrameSet(5, 3);
        SoundBank.loadFrameSet(2, 11);
        menuItems = new SoundChannel[7];

        for (int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = new SoundChannel();
        }

        // Slot 6 is set twice, and frame set 2 is loaded twice above.
        menuItems[0].start(2, 0);
        menuItems[1].start(5, 0);
        menuItems[2].start(24, 0);
        menuItems[3].start(3, 0);
        menuItems[6].start(4, 0);
        menuItems[4].start(12, 0);
        menuItems[5].start(9, 0);
        menuItems[6].start(4, 0);
        menuItemTotal = 0;

        // Walks the list from id 3145728 until nextStringIndex returns -1; the count is kept in a
        // byte.
        for (int id = 3145728; id != -1; id = nextStringIndex(id)) {
            ++menuItemTotal;
        }
    }

    /**
     * Switches menu, selects the first row and rebuilds the rows; opening menu 1 in a level above
     * 0 stops music.
     */
    public void openMenu(int menu) {
        if (menu == 1 && currentLevel > 0) {
            stopSound();
        }

        System.out.println("MP_PAUSE");
        menuId = menu;
        menuSelection = 0;
        buildMenu();
    }

    /**
     * Acts on a key press in a menu, only once menuPhase has reached 3. Three key groups are
     * checked in order: bits 2, 4, 8 and 16 move back, bits 1, 32, 64, 128 and 256 move forward,
     * bits 512, 131072 and 262144 select.
     */
    public void handleMenuInput() {
        if (menuPhase < 3) {
            return;
        }

        if ((keyBits & 0x1e) != 0) {
            playSound(32, true);
            // Menus 4 and 10 move by page without wrapping and drawCredits clamps the page;
            // two-choice prompts flip their flag; other menus wrap around.
            if (menuId == 4) {
                --menuSelection;
            } else if (menuId == 6) {
                confirmLeave = !confirmLeave;
            } else if (menuId == 10) {
                System.out.println("m_gameMenu_idCurSel--");
                --menuSelection;
            } else if (menuId == 7) {
                confirmNewGame = !confirmNewGame;
            } else if (menuId == 8) {
                confirmMainMenu = !confirmMainMenu;
            } else if (menuId == 9) {
                confirmRestart = !confirmRestart;
            } else if (--menuSelection < 0) {
                menuSelection = menuItemCount - 1;
            }
        } else if ((keyBits & 0x1e1) != 0) {
            playSound(32, true);
            if (menuId == 4) {
                ++menuSelection;
            } else if (menuId == 6) {
                confirmLeave = !confirmLeave;
            } else if (menuId == 10) {
                System.out.println("m_gameMenu_idCurSel++");
                ++menuSelection;
            } else if (menuId == 7) {
                confirmNewGame = !confirmNewGame;
            } else if (menuId == 8) {
                confirmMainMenu = !confirmMainMenu;
            } else if (menuId == 9) {
                confirmRestart = !confirmRestart;
            } else if (++menuSelection >= menuItemCount) {
                menuSelection = 0;
            }
        } else if ((keyBits & 0x60200) != 0) {
            if (menuId == 0) {
                // Menu 0 values: 0 starts over (after prompt 7 when a save exists), 1 reloads the
                // save through state 8, 2 steps volume, 3 opens menu 3, 4 menu 4, 5 the leave
                // prompt.
                switch (menuValues[menuSelection]) {
                    case 0:
                        fromPauseMenu = false;
                        confirmNewGame = false;
                        if (hasSaveStore()) {
                            openMenu(7);
                            break;
                        }

                        stopSound();
                        setPendingCommand(6, 0);
                        break;
                    case 1:
                        stepCounter = 0;
                        transition = 1;
                        screenState = 8;
                        break;
                    case 2:
                        // Volume steps 0, 20, 65, 100 and back to 0, with sound off only at 0; the
                        // rows are rebuilt so the label matches.
                        if (volume == 100) {
                            volume = 0;
                            soundEnabled = false;
                        } else if (volume == 65) {
                            volume = 100;
                            soundEnabled = true;
                        } else if (volume == 20) {
                            volume = 65;
                            soundEnabled = true;
                        } else if (volume == 0) {
                            volume = 20;
                            soundEnabled = true;
                        }

                        buildMenu();
                        if (volume == 0) {
                            stopSound();
                        } else {
                            playSoundLooped(37, true, 255);
                        }

                        setVolume(volume);
                        break;
                    case 3:
                        scrollOffset = 0;
                        stepCounter = 0;
                        openMenu(3);
                        break;
                    case 4:
                        tick = 0;
                        openMenu(4);
                        break;
                    case 5:
                        scrollOffset = 0;
                        fromPauseMenu = false;
                        confirmLeave = false;
                        openMenu(6);
                        break;
                    default:
                        break;
                }
            } else if (menuId == 1) {
                // Menu 1 values: 0 closes the menu, 1 opens prompt 9, 2 steps volume, 3 opens
                // prompt 8, 4 the leave prompt, 5 menu 10.
                switch (menuValues[menuSelection]) {
                    case 0:
                        cameraFollow = true;
                        paused = false;
                        break;
                    case 1:
                        scrollOffset = 0;
                        confirmRestart = false;
                        openMenu(9);
                        break;
                    case 2:
                        if (volume == 100) {
                            volume = 0;
                            soundEnabled = false;
                        } else if (volume == 65) {
                            volume = 100;
                            soundEnabled = true;
                        } else if (volume == 20) {
                            volume = 65;
                            soundEnabled = true;
                        } else if (volume == 0) {
                            volume = 20;
                            soundEnabled = true;
                        }

                        buildMenu();
                        if (currentLevel == 0) {
                            if (volume == 0) {
                                stopSound();
                            } else {
                                playSoundLooped(36, true, 255);
                            }
                        }

                        setVolume(volume);
                        break;
                    case 3:
                        scrollOffset = 0;
                        confirmMainMenu = false;
                        openMenu(8);
                        break;
                    case 4:
                        scrollOffset = 0;
                        fromPauseMenu = true;
                        confirmLeave = false;
                        openMenu(6);
                        break;
                    case 5:
                        tick = 0;
                        fromPauseMenu = true;
                        openMenu(10);
                        break;
                    default:
                        break;
                }

                // Clears held keys after values 0, 1 and 3 so the select key does not carry over;
                // 1 and 3 also ask drawIntro to redraw the background.
                switch (menuValues[menuSelection]) {
                    case 0:
                        keyBits = 0;
                        break;
                    case 1:
                    case 3:
                        keyBits = 0;
                        redrawRequested = true;
                        break;
                    default:
                        break;
                }
            } else if (menuId == 4) {
                openMenu(0);
            } else if (menuId == 3) {
                openMenu(0);
            } else if (menuId == 6) {
                // Declining returns to the menu that opened the prompt; confirming queues command
                // 4, exit.
                if (!confirmLeave) {
                    if (fromPauseMenu) {
                        openMenu(1);
                    } else {
                        openMenu(0);
                    }
                } else {
                    stopSound();
                    setPendingCommand(4, 0);
                }
            } else if (menuId == 10) {
                openMenu(1);
            } else if (menuId == 7) {
                if (!confirmNewGame) {
                    openMenu(0);
                } else {
                    stopSound();
                    setPendingCommand(6, 0);
                }
            } else if (menuId == 8) {
                if (!confirmMainMenu) {
                    openMenu(1);
                } else {
                    stopSound();
                    setPendingCommand(5, 0);
                }
            } else if (menuId == 9) {
                if (!confirmRestart) {
                    openMenu(1);
                } else {
                    stopSound();
                    setPendingCommand(9, 0);
                }
            }

            // The select sound plays for every select key, even when no menu action matched.
            playSound(33, true);
        }
    }

    /**
     * Menus that do not overlay play (any id except 1 and 6 to 10) draw images[18] and advance the
     * icons before the menu itself.
     */
    public void drawMenuBackground() {
        screenGraphics.setClip(0, 0, 176, 220);
        if (menuId != 1 && menuId != 6 && menuId != 7 && menuId != 8 && menuId != 9 && menuId != 10) {
            screenGraphics.drawImage(images[18], 88, 110, 3);
            if (menuItems != null) {
                for (int i = 0; i < menuItems.length; ++i) {
                    if (menuItems[i] != null) {
                        menuItems[i].advance(false);
                    }
                }
            }
        }

        drawMenu();
    }

    /**
     * Draws a text page inside a panel: for menu 3 a list scrolling up 2 pixels a frame, for menus
     * 4 and 10 a page of 7 lines chosen by menuSelection.
     */
    public void drawCredits() {
        String[] lines = new String[8];
        int top = 36;
        if (top - 2 < 21) {
            top = 23;
        }

        this.drawPanel(0, top - 2 - 5, 176, 151, false);
        screenGraphics.setClip(0, top - 5, 176, 147);
        screenGraphics.setColor(3342489);
        if (this.menuId == 3) {
            int lineCount = 60;
            scrollOffset += 2;
            int firstLine = scrollOffset / 21 % lineCount;
            int id = 3080192;

            for (int i = 0; i < firstLine; ++i) {
                id = nextStringIndex(id);
                if (id == -1) {
                    break;
                }
            }

            if (id == -1) {
                return;
            }

            for (int i = 0; i < 8 && id != -1; id = nextStringIndex(id), ++i) {
                lines[i] = readString(id);
                // Two entries are shown as a fixed text and as the app version.
                if (id == 3080216) {
                    lines[i] = "support@publisher.example";
                }

                if (id == 3080273) {
                    lines[i] = "Version " + this.getVersion();
                }
            }

            for (int i = 0; i < 8; ++i) {
                int scroll = -(scrollOffset % 21);
                if (lines[i] != null) {
                    screenGraphics.drawString(lines[i], 176 - font.stringWidth(lines[i]) >> 1, top + scroll + i * 21, 20);
                    lines[i] = null;
                }
            }
        } else if (this.menuId == 4 || this.menuId == 10) {
            boolean lastPage = false;
            // Clamps the page to 0 to (menuItemTotal - 1) / 7. Example: 20 lines give pages 0 to
            // 2.
            if (menuSelection < 0) {
                menuSelection = 0;
            } else if (menuSelection >= (menuItemTotal - 1) / 7) {
                menuSelection = (menuItemTotal - 1) / 7;
                lastPage = true;
            }

            int firstLine = menuSelection * 7;
            int id = 3145728;

            for (int i = 0; i < firstLine; ++i) {
                id = nextStringIndex(id);
                if (id == -1) {
                    break;
                }
            }

            if (id == -1) {
                return;
            }

            for (int i = 0; i < 7; ++i) {
                if (id == -1) {
                    lastPage = true;
                    break;
                }

                lines[i] = readString(id);
                id = nextStringIndex(id);
            }

            for (int i = 0; i < 7; ++i) {
                if (lines[i] != null) {
                    // Lines "_0".."_6" stand for an animated icon instead of text.
                    if (lines[i].length() == 2 && lines[i].charAt(0) == '_') {
                        int icon = 0;
                        int offsetY = -4;
                        switch (lines[i].charAt(1)) {
                            case '0':
                                icon = 0;
                                break;
                            case '1':
                                icon = 1;
                                break;
                            case '2':
                                icon = 2;
                                break;
                            case '3':
                                icon = 3;
                                break;
                            case '4':
                                icon = 4;
                                break;
                            case '5':
                                offsetY = 1;
                                icon = 5;
                                break;
                            case '6':
                                icon = 6;
                                break;
                            default:
                                break;
                        }

                        // Icons sit one row lower than text would; the clip is set back to the
                        // text area after each.
                        menuItems[icon].draw(88, top + (i + 1) * 21 + offsetY, 0);
                        screenGraphics.setClip(0, top, 176, 147);
                    } else {
                        screenGraphics.drawString(lines[i], 176 - font.stringWidth(lines[i]) >> 1, top + i * 21 - 6, 20);
                    }

                    lines[i] = null;
                }
            }

            // Frame 14 at the left edge shows unless on page 0, frame 13 at the right edge unless
            // on the last page.
            if (menuSelection != 0) {
                SoundBank.drawFrame(fontSheet, 14, 0 + pulseB(), 0, 0, screenGraphics);
            }

            if (!lastPage) {
                SoundBank.drawFrame(fontSheet, 13, 176 - SoundBank.frameSets[26].frames[13][2] - pulseA(), 0, 0, screenGraphics);
            }
        }

    }

    /**
     * The menu 3 scrolling text for gameState 7, sharing scrollOffset, with frame 23 drawn in
     * screen space afterwards.
     */
    public void drawCreditsScroll() {
        String[] lines = new String[8];
        int top = 36;
        if (top - 2 < 21) {
            top = 23;
        }

        this.drawPanel(0, top - 2 - 5, 176, 151, false);
        screenGraphics.setClip(0, top - 5, 176, 147);
        screenGraphics.setColor(3342489);
        int lineCount = 60;
        scrollOffset += 2;
        int firstLine = scrollOffset / 21 % lineCount;
        int id = 3080192;

        for (int i = 0; i < firstLine; ++i) {
            id = nextStringIndex(id);
            if (id == -1) {
                break;
            }
        }

        if (id == -1) {
            return;
        }

        for (int i = 0; i < 8 && id != -1; id = nextStringIndex(id), ++i) {
            lines[i] = readString(id);
            if (id == 3080216) {
                lines[i] = "support@publisher.example";
            }

            if (id == 3080273) {
                lines[i] = "Version " + this.getVersion();
            }
        }

        for (int i = 0; i < 8; ++i) {
            int scroll = -(scrollOffset % 21);
            if (lines[i] != null) {
                screenGraphics.drawString(lines[i], 176 - font.stringWidth(lines[i]) >> 1, top + scroll + i * 21, 20);
                lines[i] = null;
            }
        }

        boolean wasFollowing = cameraFollow;
        cameraFollow = false;
        SoundBank.drawFrame(SoundBank.frameSets[26], 23, 2, 220 - SoundBank.frameSets[26].frames[23][3], 0, screenGraphics);
        cameraFollow = wasFollowing;
    }

    /**
     * Reads the MIDlet-Version attribute of the application descriptor.
     */
    public String getVersion() {
        return GameMidlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * Rounded box: the outer colour (highlight or black) fills the full size, then the inner fill
     * covers all but a 1-pixel border.
     */
    public void drawPanel(int x, int y, int width, int height, boolean highlighted) {
        if (highlighted) {
            screenGraphics.setColor(5376483);
        } else {
            screenGraphics.setColor(0);
        }

        screenGraphics.fillRoundRect(x, y, width, height, 8, 8);
        screenGraphics.setColor(16184304);
        screenGraphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
    }

    /**
     * Shows all bars and keeps them up until the next key press; being static, it sets the flag
     * through GameMidlet.engine.
     */
    public static void holdHudBars() {
        showHudBars();
        GameMidlet.engine.hudBarsHeld = true;
    }

    public static void showHudBars() {
        // Any bar that is not showing starts sliding in; a bar already sliding out turns
        // back to state 1.
        showHudBar(0);
        showHudBar(2);
        showHudBar(1);
    }

    /**
     * State 1 continues; state 2 restarts its 30-frame hold; state 3 switches to 1 with its timer
     * unchanged; state 0 starts sliding in with a fresh timer.
     */
    public static void showHudBar(int bar) {
        switch (hudBarState[bar]) {
            case 1:
                break;
            case 2:
                hudBarTimer[bar] = 0;
                break;
            case 3:
                hudBarState[bar] = 1;
                break;
            default:
                hudBarTimer[bar] = 0;
                hudBarState[bar] = 1;
                break;
        }

    }

    /**
     * Draws value with digit frames 0 to 9. Left-aligned, it starts at x, skips leading zeros of a
     * four-digit field but always draws the units, and returns the x after the last digit.
     * Right-aligned, it draws leftward from x and returns the left edge. Example: 305
     * right-aligned at x 100 with 6-pixel digits draws 5 at 94, 0 at 88, 3 at 82 and returns 82.
     */
    public int drawNumber(int value, int x, int y, boolean rightAligned) {
        int cursor = x;
        if (!rightAligned) {
            boolean started = false;
            int divisor = 1000;

            while (true) {
                int digit = value / divisor;
                if (digit != 0 || started || divisor == 1) {
                    started = true;
                    SoundBank.drawFrame(fontSheet, 0 + digit, cursor, y, 0, screenGraphics);
                    cursor += SoundBank.frameSets[26].frames[0 + digit][2];
                    value -= digit * divisor;
                }

                if (divisor == 1) {
                    return cursor;
                }

                divisor /= 10;
            }
        }

        do {
            int digit = value % 10;
            cursor -= SoundBank.frameSets[26].frames[0 + digit][2];
            SoundBank.drawFrame(fontSheet, 0 + digit, cursor, y, 0, screenGraphics);
            value /= 10;
        } while (value != 0);

        return cursor;
    }

    /**
     * Advances and draws each of the three bars: 10 frames sliding in, 30 held, 10 sliding out,
     * then hidden.
     */
    public void drawHudBars() {
        boolean wasFollowing = cameraFollow;

        for (byte bar = 0; bar < 3; ++bar) {
            // hudBarsHeld forces every bar that is not sliding in into the hold state, which
            // restarts its 30-frame display.
            if (hudBarsHeld && hudBarState[bar] != 1) {
                hudBarState[bar] = 2;
            }

            if (hudBarState[bar] != 0) {
                int slide = 0;
                ++hudBarTimer[bar];
                switch (hudBarState[bar]) {
                    case 1:
                        // Slides down from above by frame 15's height. Example: a height of 20 at
                        // timer 5 gives -10.
                        slide = -((10 - hudBarTimer[bar]) * SoundBank.frameSets[26].frames[15][3]) / 10;
                        if (hudBarTimer[bar] > 10) {
                            hudBarTimer[bar] = 0;
                            ++hudBarState[bar];
                        }
                        break;
                    case 2:
                        if (hudBarTimer[bar] > 30) {
                            hudBarTimer[bar] = 0;
                            ++hudBarState[bar];
                        }
                        break;
                    case 3:
                        slide = -(hudBarTimer[bar] * SoundBank.frameSets[26].frames[15][3]) / 10;
                        if (hudBarTimer[bar] > 10) {
                            hudBarTimer[bar] = 0;
                            ++hudBarState[bar];
                        }
                        break;
                    default:
                        break;
                }

                // After sliding out the state reaches 4, which % 4 turns into 0, hidden.
                hudBarState[bar] = (byte) (hudBarState[bar] % 4);
                cameraFollow = false;
                switch (bar) {
                    case 0: {
                        // Bar 0: frame 15, frame 17 + spawnDelay, and below it frame 11 followed
                        // by livesLeft.
                        int x = 3;
                        int y = 3 + slide;
                        SoundBank.drawFrame(fontSheet, 15, x, y, 0, screenGraphics);
                        x += SoundBank.frameSets[26].frames[15][2] + 3;
                        SoundBank.drawFrame(fontSheet, 17 + spawnDelay, x, y, 0, screenGraphics);
                        y += SoundBank.frameSets[26].frames[17][3] + 3 + SoundBank.frameSets[26].frames[0][3] - SoundBank.frameSets[26].frames[11][3];
                        SoundBank.drawFrame(fontSheet, 11, x, y, 0, screenGraphics);
                        x += SoundBank.frameSets[26].frames[11][2] + 3;
                        y += SoundBank.frameSets[26].frames[11][3] - SoundBank.frameSets[26].frames[0][3];
                        this.drawNumber(livesLeft, x, y, false);
                        break;
                    }
                    case 1: {
                        int y = 3 + slide;
                        // Bar 1 moves down as bar 2 slides in, by up to frame 16's height, so the
                        // two stack.
                        switch (hudBarState[2]) {
                            case 1:
                                y += hudBarTimer[2] * SoundBank.frameSets[26].frames[16][3] / 10;
                                break;
                            case 2:
                                y += SoundBank.frameSets[26].frames[16][3];
                                break;
                            case 3:
                                y += (10 - hudBarTimer[2]) * SoundBank.frameSets[26].frames[16][3] / 10;
                                break;
                            default:
                                break;
                        }

                        int x = 173 - SoundBank.frameSets[26].frames[12][2];
                        SoundBank.drawFrame(fontSheet, 12, x, y, 0, screenGraphics);
                        x -= 3;
                        // Drawn right to left: lives, the separator frame 10, then score.
                        int separatorX = this.drawNumber(lives, x, y, true) - SoundBank.frameSets[26].frames[10][2];
                        SoundBank.drawFrame(fontSheet, 10, separatorX, y, 0, screenGraphics);
                        this.drawNumber(score, separatorX, y, true);
                        break;
                    }
                    case 2: {
                        int x = 173 - SoundBank.frameSets[26].frames[16][2];
                        int y = 3 + slide;
                        SoundBank.drawFrame(fontSheet, 16, x, y, 0, screenGraphics);
                        x -= 3;
                        // Masked to 0 to 255 because the counters come from signed bytes.
                        int separatorX = this.drawNumber(coins & 255, x, y, true) - SoundBank.frameSets[26].frames[10][2];
                        SoundBank.drawFrame(fontSheet, 10, separatorX, y, 0, screenGraphics);
                        this.drawNumber(collected & 255, separatorX, 3 + slide, true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        cameraFollow = wasFollowing;
    }

    /**
     * Shows a panel while the player rides a type 6 actor: in its state 2 the results of the level
     * in its counter 0, in its state 3 scrolling text from levelTable. saveSlots must be loaded.
     */
    public void drawSelectionPanel() {
        boolean wasFollowing = cameraFollow;
        cameraFollow = false;
        if (player.riding != null && player.riding.type == 6) {
            if (player.riding.stateMachine.lastIndex == 2 && player.stateMachine.lastIndex != 35 && player.stateMachine.lastIndex != 9) {
                int level = player.riding.counters[0];
                String title = readString(3014779) + level;
                String coinText;
                // -1 means no stored result and shows a placeholder string.
                if (saveSlots[level][1] != -1) {
                    coinText = " " + saveSlots[level][0] + "/" + saveSlots[level][1];
                } else {
                    coinText = readString(3014786);
                }

                String lifeText;
                if (saveSlots[level][3] != -1) {
                    lifeText = " " + saveSlots[level][2] + "/" + saveSlots[level][3];
                } else {
                    lifeText = readString(3014786);
                }

                int width = 166;
                int height = 23 + SoundBank.frameSets[26].frames[12][3] + 2 - 5;
                int left = 5;
                int top = 220 - height - 120;
                screenGraphics.setClip(left, top, width + 1, height + 1);
                this.drawPanel(left, top, width, height, true);
                left += 2;
                top += 2;
                width -= 4;
                height -= 4;
                screenGraphics.setColor(3342489);
                int titleX = 88;
                int titleY = top - 2;
                screenGraphics.setClip(left, top, width, height);
                String checkpointText = readString(3014768);
                // For the checkpoint level the title alternates with another string every 10
                // ticks.
                if ((byte) level == checkpointIndex) {
                    if (tick % 20 < 10) {
                        screenGraphics.drawString(title, titleX, titleY, 17);
                    } else {
                        screenGraphics.drawString(checkpointText, titleX, titleY, 17);
                    }
                } else {
                    screenGraphics.drawString(title, titleX, titleY, 17);
                }

                int iconX = left + 5;
                int iconY = top + height - SoundBank.frameSets[26].frames[16][3];
                SoundBank.drawFrame(fontSheet, 16, iconX, iconY, 0, screenGraphics);
                int textX = iconX + SoundBank.frameSets[26].frames[16][2];
                int textY = top + height;
                screenGraphics.setClip(left, top, width, height);
                screenGraphics.drawString(coinText, textX, textY, 36);
                iconX = 98;
                iconY = top + height - SoundBank.frameSets[26].frames[12][3];
                SoundBank.drawFrame(fontSheet, 12, iconX, iconY, 0, screenGraphics);
                textX = iconX + SoundBank.frameSets[26].frames[12][2];
                textY = top + height;
                screenGraphics.setClip(left, top, width, height);
                screenGraphics.drawString(lifeText, textX, textY, 36);
            } else if (player.riding.stateMachine.lastIndex == 3) {
                int entry = player.riding.counters[0];
                int id = levelTable[entry][0];
                int lineCount = levelTable[entry][1];
                // tick restarts after (lineCount + 2) * 21 frames, one full pass of the text.
                if (tick >= (lineCount + 3 - 1) * 21) {
                    tick = 0;
                }

                int firstLine = lineCount <= 2 ? 0 : tick / 21 - 2;

                for (int i = 0; i < firstLine; ++i) {
                    id = nextStringIndex(id);
                }

                String[] lines = new String[3];

                for (int i = 0; i < 3; ++i) {
                    if (0 <= firstLine + i && firstLine + i < lineCount && id != -1) {
                        lines[i] = readString(id);
                        id = nextStringIndex(id);
                    } else {
                        lines[i] = "";
                    }
                }

                int width = 166;
                int height = 41;
                int left = 5;
                int top = 220 - height - 120;
                screenGraphics.setClip(left, top, width, height);
                this.drawPanel(left, top, width, height, true);
                // Rows move up one pixel per tick within each 21-pixel line.
                int textY = top + (lineCount <= 2 ? 2 : -(tick % 21));
                screenGraphics.setColor(3342489);

                for (int i = 0; i < 3; ++i) {
                    screenGraphics.drawString(lines[i], 88, textY, 17);
                    textY += 21;
                }
            }
        }

        cameraFollow = wasFollowing;
    }

    /**
     * Sets a bit for the key: digit keys arrive as character codes 48 to 57, with * and # as 42
     * and 35, and the negative codes -1 to -5 share the bits of keypad 2, 8, 4, 6 and 5. In menus
     * the press is handled here at once.
     */
    public void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        switch (keyCode) {
            case -11:
                this.keyBits |= 33554432;
                break;
            case -7:
                this.keyBits |= 262144;
                break;
            case -6:
                this.keyBits |= 131072;
                break;
            case -5:
            case 53:
                this.keyBits |= 512;
                break;
            case -4:
            case 54:
                this.keyBits |= 32;
                break;
            case -3:
            case 52:
                this.keyBits |= 16;
                break;
            case -2:
            case 56:
                this.keyBits |= 128;
                break;
            case -1:
            case 50:
                this.keyBits |= 4;
                break;
            case 35:
                this.keyBits |= 2048;
                break;
            case 42:
                this.keyBits |= 1024;
                break;
            case 48:
                this.keyBits |= 1;
                break;
            case 49:
                this.keyBits |= 2;
                break;
            case 51:
                this.keyBits |= 8;
                break;
            case 55:
                this.keyBits |= 64;
                break;
            case 57:
                this.keyBits |= 256;
                break;
            default:
                break;
        }

        if (paused || currentLevel < 0) {
            this.handleMenuInput();
        }

        // Lets the next two paints compute button edges.
        this.idleTicks = 2;
        this.hudBarsHeld = false;
    }

    /**
     * Clears the bit keyPressed set for the same code.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -11:
                this.keyBits &= -33554433;
                break;
            case -7:
                this.keyBits &= -262145;
                break;
            case -6:
                this.keyBits &= -131073;
                break;
            case -5:
            case 53:
                this.keyBits &= -513;
                break;
            case -4:
            case 54:
                this.keyBits &= -33;
                break;
            case -3:
            case 52:
                this.keyBits &= -17;
                break;
            case -2:
            case 56:
                this.keyBits &= -129;
                break;
            case -1:
            case 50:
                this.keyBits &= -5;
                break;
            case 35:
                this.keyBits &= -2049;
                break;
            case 42:
                this.keyBits &= -1025;
                break;
            case 48:
                this.keyBits &= -2;
                break;
            case 49:
                this.keyBits &= -3;
                break;
            case 51:
                this.keyBits &= -9;
                break;
            case 55:
                this.keyBits &= -65;
                break;
            case 57:
                this.keyBits &= -257;
                break;
            default:
                break;
        }

        this.idleTicks = 2;
    }

    private void resetSoundState() {
        this.currentSoundId = -1;
        this.soundPlaying = false;
    }

    /**
     * Player listener: when a clip ends while the player is in state 9 in a level above 0 and not
     * paused, sound 42 starts looping unless it is already current.
     */
    public synchronized void playerUpdate(Player source, String event, Object eventData) {
        if ("endOfMedia".equals(event) && currentSoundId != 42 && player != null && player.stateMachine.lastIndex == 9 && currentLevel > 0 && !paused) {
            GameMidlet.engine.playSoundLooped(42, true, 255);
        }

    }

    /**
     * Requests a fixed resource set, 0 for the menu and 1 for a level, then loads it.
     */
    public void applyInputGroup(int group) {
        switch (group) {
            case 0:
                markLoaded(288);
                markLoaded(289);
                markLoaded(293);
                break;
            case 1:
                markLoaded(280);
                markLoaded(281);
                markLoaded(282);
                markLoaded(283);
                markLoaded(284);
                markLoaded(285);
                markLoaded(286);
                markLoaded(287);
                markLoaded(290);
                markLoaded(291);
                markLoaded(292);
                markLoaded(294);
                markLoaded(295);
                markLoaded(296);
                markLoaded(297);
                markLoaded(298);
                markLoaded(299);
                markLoaded(300);
                markLoaded(301);
                break;
            default:
                break;
        }

        loadPendingResources();
    }

    /**
     * Plays once; force lets it replace a started player.
     */
    public void playSound(int soundId, boolean force) {
        this.playSoundLooped(soundId, force, 1);
    }

    /**
     * Starts chunk soundId as MIDI with the given loop count. Nothing happens when sound is off,
     * volume is 0, the last sound began under 60 ms ago, or the chunk is not loaded.
     */
    public void playSoundLooped(int soundId, boolean force, int loopCount) {
        if (!soundEnabled) {
            return;
        }

        if (volume != 0 && soundId != -1) {
            if (System.currentTimeMillis() - soundStartTime < 60L) {
                System.out.println("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
                return;
            }

            // While sound 36 or 37 is current and playing, every request is refused; otherwise,
            // without force, a started player is kept.
            if (this.currentSoundId != 36 && this.currentSoundId != 37 || !this.soundPlaying) {
                // 400 is Player.STARTED.
                if (!force && musicPlayer != null && musicPlayer.getState() == 400) {
                    return;
                }

                this.stopSound();
                if (chunks[soundId] != null) {
                    int soundIndex = soundId - 24;

                    try {
                        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(chunks[soundId]), "audio/midi");
                        musicPlayer.addPlayerListener(this);
                        musicPlayer.setLoopCount(loopCount);
                        musicPlayer.realize();
                        musicPlayer.start();
                        this.setVolume(volume);
                        // The volume is applied after start and the clip rewound to its beginning.
                        musicPlayer.setMediaTime(0L);
                        this.currentSoundId = soundId;
                        this.lastPlayer = musicPlayer;
                        this.soundPlaying = true;
                        soundStartTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        System.out.println("playsound() Exception: " + e.toString());
                    }
                }
            }
        }
    }

    public void stopIfCurrent(int soundId) {
        if (soundId == this.currentSoundId) {
            this.stopSound();
        }

    }

    /**
     * Stops, releases and closes the player; lastPlayer still refers to it.
     */
    public void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                this.soundPlaying = false;
            }
        } catch (Exception e) {
            System.out.println("stopsound exception: " + e.toString());
        }

    }

    /**
     * Sets the player's VolumeControl level (0 to 100); with no player the error is only printed.
     */
    public void setVolume(int level) {
        try {
            VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Sets up the tile map: size in tiles from header bytes 4 and 5 times the block size in bytes
     * 0 and 1, and the tileset column count from the image width. Example: a tileset 128 pixels
     * wide has 8 columns.
     */
    public void enterLevel(int tileset, int level) {
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        levelIndex = level;
        tilesetIndex = tileset;
        mapWidth = (short) ((chunks[levelIndex][4] & 255) * (chunks[levelIndex][0] & 255));
        mapHeight = (short) ((chunks[levelIndex][5] & 255) * (chunks[levelIndex][1] & 255));
        tilesetCols = images[tilesetIndex].getWidth() / 16;
        bufferActive = false;
        cameraFollow = true;
        resetTileCache();
    }

    /**
     * Collision value from layer 1 at a tile position. Up to 6 rows above the map give 0;
     * positions past either side or below the map give 1.
     */
    public byte tileType(int x, int y) {
        if (y >= -6 && x >= 0 && x < mapWidth) {
            if (y < 0) {
                return 0;
            } else {
                return y >= mapHeight ? 1 : (byte) tileAt(levelIndex, x, y, 1);
            }
        } else {
            return 1;
        }
    }

    /**
     * Reads from 8-entry tables in chunk 69 and multiplies by 16: type 2 uses entries 48 to 55,
     * other types table (type - 4) % 6. Example: type 9 uses entries 40 to 47.
     */
    public int tileFrameData(byte type, int index) {
        if (type == 2) {
            return chunks[69][48 + index] << 4;
        } else {
            int group = (type - 4) % 6;
            return chunks[69][8 * group + index] << 4;
        }
    }

    /**
     * A negative cachedLeft makes drawBackground redraw the whole buffer.
     */
    public void resetTileCache() {
        this.cachedLeft = -1;
        this.cachedTop = -1;
    }

    /**
     * The buffer is the view rounded up to whole tiles, plus a tile when already whole, so the
     * tiles under a view that starts mid-tile fit. Example: 176 by 224 gives 192 by 240. Disabling
     * drops the image.
     */
    public void setBackBuffer(boolean enabled, int width, int height) {
        if (enabled) {
            bufferActive = true;
            if (bufferImage == null) {
                bufferImage = Image.createImage((width & 15) != 0 ? (width & -16) + 16 : width + 16, (height & 15) != 0 ? (height & -16) + 16 : height + 16);
                bufferGraphics = bufferImage.getGraphics();
            }
        } else {
            bufferActive = false;
            bufferGraphics = null;
            bufferImage = null;
        }

    }

    /**
     * Draws the tiles covering map pixels left to right and top to bottom into the back buffer,
     * each at its map position modulo the buffer size. Example: y 1000 in a 240-pixel buffer lands
     * at 40.
     */
    public void drawTiledBackground(int left, int top, int right, int bottom, int bufferWidth, int bufferHeight) {
        int destY = top % bufferHeight;

        for (int y = top; y <= bottom; y += 16) {
            int destX = left % bufferWidth;

            for (int x = left; x <= right; x += 16) {
                int tile = tileAt(levelIndex, x >> 4, y >> 4, 0) & 255;
                bufferGraphics.setClip(destX, destY, 16, 16);
                // Clips to one tile and shifts the tileset so the tile's cell lands at the
                // destination.
                bufferGraphics.drawImage(images[tilesetIndex], destX - (tile % tilesetCols << 4), destY - (tile / tilesetCols << 4), 20);
                destX += 16;
                if (destX >= bufferWidth) {
                    destX = 0;
                }
            }

            destY += 16;
            if (destY >= bufferHeight) {
                destY = 0;
            }
        }

    }

    /**
     * Copies a width by height area from (srcX, srcY) of the back buffer to (destX, destY) on
     * screen.
     */
    public void drawBackgroundPiece(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX + bufferOffsetX, destY + bufferOffsetY, width, height);
        graphics.drawImage(bufferImage, destX + bufferOffsetX - srcX, destY + bufferOffsetY - srcY, 4 | 16);
    }

    // The back buffer wraps around; only newly exposed tile rows and columns are redrawn.
    public void drawBackground(Graphics graphics, int viewWidth, int viewHeight) {
        // The cached area runs from the tile under the camera to one tile short of the buffer
        // size. Example: camera x 100 with a 192-pixel buffer gives left 96 and right 272, 12
        // tiles.
        int viewX = cameraX;
        int viewY = cameraY;
        int width = this.bufferImage.getWidth();
        int height = this.bufferImage.getHeight();
        int left = viewX & -16;
        int top = viewY & -16;
        int right = viewX + width - 16 & -16;
        int bottom = viewY + height - 16 & -16;
        if (cachedLeft < 0) {
            this.drawTiledBackground(left, top, right, bottom, width, height);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        } else {
            // On a horizontal move only the new columns are drawn, past cachedRight when moving
            // right or before cachedLeft when moving left; a vertical move then draws the new rows
            // across the new width.
            if (cachedLeft != left) {
                int from;
                int to;
                if (cachedLeft < left) {
                    from = cachedRight + 16;
                    to = right;
                } else {
                    from = left;
                    to = cachedLeft - 16;
                }

                this.drawTiledBackground(from, top, to, bottom, width, height);
                cachedLeft = left;
                cachedRight = right;
            }

            if (cachedTop != top) {
                int from;
                int to;
                if (cachedTop < top) {
                    from = cachedBottom + 16;
                    to = bottom;
                } else {
                    from = top;
                    to = cachedTop - 16;
                }

                this.drawTiledBackground(left, from, right, to, width, height);
                cachedTop = top;
                cachedBottom = bottom;
            }
        }

        // The view can cross the buffer's wrap point on either axis, so it is copied in one, two
        // or four pieces. Example: x 100 in a 192-pixel buffer ends at 84, so 92 pixels come from
        // 100 and 84 from 0.
        int startX = viewX % width;
        int startY = viewY % height;
        int endX = (viewX + viewWidth) % width;
        int endY = (viewY + viewHeight) % height;
        if (endX > startX) {
            if (endY > startY) {
                this.drawBackgroundPiece(graphics, startX, startY, viewWidth, viewHeight, 0, 0);
            } else {
                this.drawBackgroundPiece(graphics, startX, startY, viewWidth, viewHeight - endY, 0, 0);
                this.drawBackgroundPiece(graphics, startX, 0, viewWidth, endY, 0, viewHeight - endY);
            }
        } else if (endY > startY) {
            this.drawBackgroundPiece(graphics, startX, startY, viewWidth - endX, viewHeight, 0, 0);
            this.drawBackgroundPiece(graphics, 0, startY, endX, viewHeight, viewWidth - endX, 0);
        } else {
            this.drawBackgroundPiece(graphics, startX, startY, viewWidth - endX, viewHeight - endY, 0, 0);
            this.drawBackgroundPiece(graphics, startX, 0, viewWidth - endX, endY, 0, viewHeight - endY);
            this.drawBackgroundPiece(graphics, 0, startY, endX, viewHeight - endY, viewWidth - endX, 0);
            this.drawBackgroundPiece(graphics, 0, 0, endX, endY, viewWidth - endX, viewHeight - endY);
        }

    }
}

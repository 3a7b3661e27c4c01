#!/usr/bin/env python3
"""Writes the game's three resource packs (sbl, z8s, gh8) into src/main/resources.

The layout is the one GameScreen.loadPendingResources reads: a header of 4 bytes per entry
(2-byte big-endian size, 2-byte big-endian extra), then the entries' bytes in order. Pack 0 holds
data chunks 0..48, pack 1 images 0..18, pack 2 data chunks 49..69.
The art is blank placeholders: every image is one flat colour (a tileset one colour per tile).
Run from the project root: python3 tools/packs.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---- images ---------------------------------------------------------------------------------

def crc(tag, body):
    return struct.pack(">I", zlib.crc32(tag + body) & 0xffffffff)


def packed_image(width, height, colours, pixel=lambda x, y: 1, transparent=True):
    """A palette image (8 bits a pixel) in the packed form; colours are 0xRGB values."""
    info = width | height << 10 | 3 << 20 | 2 << 22 | (1 << 24 if transparent else 0)
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
    plte = b"".join(bytes(((c >> 8 & 15) * 255 // 15, (c >> 4 & 15) * 255 // 15, (c & 15) * 255 // 15))
                    for c in colours)
    rows = b"".join(b"\0" + bytes(pixel(x, y) for x in range(width)) for y in range(height))
    idat = zlib.compress(rows, 9)
    assert len(idat) <= 8192, "large image data would need the split bit"
    packed = (struct.pack(">I", info) + crc(b"IHDR", ihdr) + bytes((len(colours) & 255,))
              + b"".join(struct.pack(">H", c) for c in colours) + crc(b"PLTE", plte)
              + idat + crc(b"IDAT", idat))
    png = 8 + 25 + 12 + len(plte) + (13 if transparent else 0) + 12 + len(idat) + 12
    return packed, png - len(packed)


def flat(width, height, colour):
    return packed_image(width, height, [0x000, colour])


def tileset(colours, columns=8):
    """16 px tiles, one flat colour per tile index; index 0 stays transparent."""
    rows = (len(colours) + columns - 1) // columns
    return packed_image(columns * 16, rows * 16, [0x000] + colours,
                        lambda x, y: 1 + min(y // 16 * columns + x // 16, len(colours) - 1),
                        transparent=False)


# ---- strings --------------------------------------------------------------------------------

def strings(runs):
    """runs: (offset or None, text); an offset pads the text before it so the run starts there."""
    out = bytearray()
    pending = None
    for offset, text in runs:
        if offset is not None:
            if pending is not None:
                room = offset - len(out) - 1
                assert room >= len(pending), (offset, pending)
                pending = pending.center(room)
                out += bytes((len(pending),)) + pending.encode("latin-1")
                pending = None
            assert len(out) == offset, (offset, len(out), text)
        if pending is not None:
            out += bytes((len(pending),)) + pending.encode("latin-1")
        pending = text
    out += bytes((len(pending),)) + pending.encode("latin-1")
    return bytes(out)


MENU_TEXTS = [(0, "New game"), (9, "Continue"), (18, "About"), (24, "Help"), (29, "HELP"),
              (34, "Resume"), (41, "Restart"), (49, "Sound: High"), (61, "Sound: Medium"),
              (75, "Sound: Low"), (86, "Sound: Off"), (97, "Main menu"), (107, "Exit"),
              (112, "Checkpoint"), (123, "Level "), (130, " -/-"), (135, "Loading"),
              (143, "Level complete"), (158, "Game over"), (168, "Well done!"), (179, "Leave?"),
              (186, "Do you want"), (198, "to hear sound?"), (213, "Yes"), (217, "No")]


def credits():
    lines = [(0, "Credits"), (None, "Support:")]
    lines += [(24, "(address)"), (None, ""), (None, "Made for MIDP 2.0"), (None, "Version:")]
    lines += [(81, "(version)"), (None, "")]
    roles = ["Design", "Code", "Levels", "Art", "Music", "Tests"]
    for role in roles:
        lines += [(None, role), (None, "The developers"), (None, "")]
    lines += [(None, "Thanks for playing!")]
    while len(lines) < 60:
        lines.append((None, ""))
    return strings(lines)


# Help pages are 7 lines; "_0".."_6" draw the animated icons. The six sign texts of
# GameScreen.levelTable are runs inside this chunk, at offsets 65, 112, 351, 470, 537, 584.
HELP = [(0, "4/6 walk"), (None, "2 jump, 2 again"), (None, "hovers"), (None, "8 crouch, crawl"),
        (None, "5: throw"),
        (65, "Welcome! Walk"), (None, "to a post and"), (None, "press 5 to play."),
        (112, "Gems: take them"), (None, "all in a level."), (None, "Free the cages:"),
        (None, "hit each twice."), (None, "Touch the exit"), (None, "to end a level."),
        (None, "_1"), (None, "Health"), (None, "_3"), (None, "Extra life"), (None, "_6"),
        (None, "Flight: hover"), (None, "as long as you"), (None, "like."), (None, "_2"),
        (None, "Checkpoint"), (None, "_4"), (None, "Cage: two hits"), (None, "_5"),
        (None, "Ring: hit it"), (None, "and swing."), (None, "_0"), (None, "Gem"),
        (351, "Climb vines and"), (None, "hang from bars."), (None, "Grab a ledge and"),
        (None, "press 2 to climb."), (None, "Platforms carry"), (None, "you along."),
        (470, "Posts open as"), (None, "you finish the"), (None, "levels before"),
        (None, "them."), (537, "Water, spikes"), (None, "and pits hurt"),
        (None, "Mind your"), (None, "health."), (584, "The last level"),
        (None, "opens when all"), (None, "gems and cages"), (None, "are found.")]


# ---- frame sets -----------------------------------------------------------------------------

def frame_set(slot, frames, sprites, moves, with_params=False):
    """frames: (x, y, w, h); sprites: (period, (l, t, r, b), [(frame, dx, dy, mirror)]);
    moves: ([sprite indexes], (kind, [params]) or None)."""
    out = bytearray((slot | (128 if with_params else 0), len(frames), len(sprites), len(moves)))
    for f in frames:
        out += bytes(f)
    for period, box, entries in sprites:
        out += struct.pack(">BB4b", len(entries), period, *box)
        for frame, dx, dy, mirror in entries:
            out += struct.pack(">Bbb", frame | (128 if mirror else 0), dx, dy)
    for steps, params in moves:
        out += bytes((len(steps),) + tuple(steps))
        kind, values = params if params else (2, [])
        out += struct.pack(">B%db" % len(values), kind << 4 | len(values), *values)
    return bytes(out)


def hud_set():
    frames = [(i * 6, 0, 6, 8) for i in range(10)]                  # 0..9 digits
    frames += [(60, 0, 4, 8), (64, 0, 10, 10), (74, 0, 12, 12)]      # separator, lives, cage
    frames += [(86, 0, 8, 10), (94, 0, 8, 10)]                       # left, right arrows
    frames += [(102, 0, 10, 10), (112, 0, 10, 10)]                   # health, collectible
    frames += [(122, 0, 8 + 6 * i, 8) for i in range(6)]             # health 0..5
    frames += [(0, 12, 14, 10)]                                      # soft-key icon
    return frame_set(26, frames, [], [])


# ---- sounds ---------------------------------------------------------------------------------

def midi(notes, program=0, tempo=500000):
    """A format 0 standard MIDI file; notes are (pitch, ticks) at 96 ticks a beat."""
    track = b"\0\xff\x51\x03" + tempo.to_bytes(3, "big") + bytes((0, 0xc0, program))
    for pitch, ticks in notes:
        track += bytes((0, 0x90, pitch, 100)) + varlen(ticks) + bytes((0x80, pitch, 0))
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def varlen(value):
    out = bytes((value & 127,))
    value >>= 7
    while value:
        out = bytes((value & 127 | 128,)) + out
        value >>= 7
    return out


def tune(start, steps, length, program):
    return midi([(start + s, length) for s in steps], program)


SOUNDS = {
    24: tune(72, [0, 4, 7, 12], 24, 9),        # cage freed
    25: tune(60, [0, 3], 24, 115),             # cage hit
    26: tune(48, [0, -5, -12], 32, 118),       # shooter beaten
    27: tune(55, [0, -2], 16, 118),            # enemy hit
    28: tune(64, [0, 5, 9], 24, 0),            # entering a level
    29: tune(84, [0, 7], 16, 10),              # pick-up
    30: tune(67, [0, 4, 7], 16, 11),           # health, post chosen
    31: tune(72, [0, 4, 7, 12, 16], 16, 10),   # extra life
    32: tune(76, [0], 12, 12),                 # menu move
    33: tune(79, [0, 5], 12, 12),              # menu select
    34: tune(57, [0, -1, -2, -3, -7], 48, 19),                      # game over
    35: tune(60, [0, 4, 7, 12, 7, 12, 16, 19], 32, 56),            # level done
    36: tune(62, [0, 2, 4, 7, 9, 7, 4, 2, 0, -3, 0, 2], 48, 73),   # map screen
    37: tune(60, [0, 4, 7, 4, 5, 9, 12, 9, 7, 11, 14, 11], 48, 0), # menu
    38: tune(45, [0, 0, 1, 0], 24, 33),        # charging
    39: tune(70, [0, -3], 12, 116),            # throw
    40: tune(52, [0, 2], 24, 47),              # landing
    41: tune(40, [0, -4], 24, 117),            # hurt
    42: tune(74, [0, 2, 0, -2], 16, 78),       # hovering
    43: tune(36, [0, -6, -12], 48, 117),       # death
    44: tune(65, [0, 7, 12], 12, 13),          # jump
    45: tune(38, [0, 3, 0], 32, 122),          # water
}


# ---- levels ---------------------------------------------------------------------------------

def actor_set(slot, frames, moves):
    """moves: one per state, (steps, (kind, params)); a step is a sprite (period, box, entries)."""
    sprites = []
    indexed = []
    for steps, params in moves:
        for sprite in steps:
            if sprite not in sprites:
                sprites.append(sprite)
        indexed.append(([sprites.index(sprite) for sprite in steps], params))
    return frame_set(slot, frames, sprites, indexed, True)


STOP, KEEP = (0, []), (2, [])


def still(period, box, frame, steps=1):
    """A sprite of one frame standing on the origin (or centred on it when the box is)."""
    return [(period, box, [(frame, box[0], box[1], False)])] * steps


def player_set():
    frames = [(0, 0, 12, 30), (12, 0, 14, 14), (26, 0, 6, 6), (32, 0, 30, 8)]

    def stand(period):
        return (period, (-6, -30, 6, 0), [(2, -12, -20, False), (0, -6, -30, False), (2, 6, -20, False)])

    def crouch(period):
        return (period, (-7, -14, 7, 0), [(2, -13, -10, False), (1, -7, -14, False), (2, 7, -10, False)])

    dead = (10, (-15, -8, 15, 0), [(2, -15, -14, False), (3, -15, -8, False), (2, 9, -14, False)])
    moves = {0: ([stand(8)], STOP), 1: ([stand(4)], (4, [-16])), 2: ([stand(8)], KEEP),
             3: ([crouch(3)], STOP), 4: ([crouch(8)], STOP), 5: ([crouch(4)], (4, [-8])),
             6: ([stand(3)], STOP), 7: ([stand(2)], (13, [-32, 56, 4])), 8: ([stand(8)], KEEP),
             9: ([stand(8)], (13, [0, 4, 1])), 10: ([stand(3)], KEEP), 11: ([stand(8)], (10, [56, 4])),
             12: ([stand(2)], STOP), 13: ([stand(3)], STOP), 14: ([stand(3)], STOP),
             15: ([stand(8)], STOP), 22: ([stand(3)], STOP), 25: ([stand(6)] * 2, STOP),
             26: ([stand(4)], STOP), 29: ([stand(4)], (4, [-8])), 30: ([dead] * 2, STOP),
             31: ([dead] * 2, STOP), 32: ([stand(3)], KEEP), 33: ([stand(8)], KEEP),
             34: ([stand(3)], KEEP), 35: ([stand(6)] * 2, STOP), 36: ([stand(10)] * 2, STOP),
             37: ([stand(10)] * 2, STOP), 38: ([stand(10)] * 2, STOP)}
    return actor_set(0, frames, [moves.get(state, ([stand(8)], STOP)) for state in range(39)])


def fist_set():
    box = (-3, -17, 3, -11)
    fist = still(8, box, 0)
    quick = still(2, box, 0)
    return actor_set(1, [(0, 0, 6, 6)], [(fist, STOP), (fist, (9, [48, 8])), (quick, KEEP),
                                         (still(3, box, 0), (12, [0, 48, 8])),
                                         (fist, KEEP), (quick, KEEP)])


def post_set():
    post, sign = (-8, -32, 8, 0), (-10, -24, 10, 0)
    return actor_set(6, [(0, 0, 16, 32), (16, 0, 16, 32), (32, 0, 20, 24)],
                     [(still(8, post, 0), STOP), (still(8, post, 1), STOP), (still(8, post, 0), STOP),
                      (still(8, sign, 2), STOP), (still(5, post, 1) + still(5, post, 0), STOP)])


def platform_set(slot):
    box = (-16, -4, 16, 4)
    speeds = {1: (-8, 8), 2: (0, 8), 3: (8, 8), 4: (-8, 0), 5: (0, 16), 6: (8, 0), 7: (-8, -8),
              8: (0, -8), 9: (8, -8)}
    return actor_set(slot, [(0, 0, 32, 8)], [(still(8, box, 0), (3, list(speeds[state])) if state in speeds
                                              else STOP) for state in range(11)])


def enemy_set(slot, frame, box, states, timed):
    """Enemies stand still; the states in timed play a short two-step animation."""
    return actor_set(slot, [frame], [(still(5, box, 0, 2) if state in timed else still(8, box, 0), STOP)
                                     for state in range(states)])


def item_set(slot, frame, box, states=1, timed=()):
    w = frame[2]
    frames = [frame, (frame[0] + w, frame[1], w, frame[3])]
    blink = [(4, box, [(0, box[0], box[1], False)]), (4, box, [(1, box[0], box[1], False)])]
    return actor_set(slot, frames, [([blink[0]] * 2 if state in timed else blink, STOP)
                                    for state in range(states)])


# Tile symbols: (tileset index, collision type).
TILES = {".": (0, 0), "#": (1, 1), "=": (2, 31), "|": (3, 16), "-": (4, 30), "^": (5, 17),
         "X": (6, 18), "~": (7, 29), "/": (8, 4), "\\": (9, 5), "<": (10, 20), ">": (10, 21)}
TILE_COLOURS = [0x9cf, 0x852, 0xa74, 0x3a3, 0x888, 0xccc, 0xd22, 0x26e, 0x963, 0x963, 0xbdf]


def tile_map(rows, block_w=8, block_h=5):
    """The map chunk: header, the value table (tiles, then collision types), blocks, block map."""
    height, width = len(rows), len(rows[0])
    values = sorted(set(TILES[c] for row in rows for c in row))
    blocks = []
    block_map = []
    for by in range(height // block_h):
        for bx in range(width // block_w):
            cells = tuple(values.index(TILES[rows[by * block_h + y][bx * block_w + x]])
                          for y in range(block_h) for x in range(block_w))
            if cells not in blocks:
                blocks.append(cells)
            block_map.append(blocks.index(cells))
    header = bytes((block_w, block_h, len(blocks), block_w * block_h, width // block_w,
                    height // block_h, len(values)))
    return (header + bytes(v[0] for v in values) + bytes(v[1] for v in values)
            + b"".join(bytes(b) for b in blocks) + bytes(block_map))


def blank_map(width):
    # 15 rows: the background buffer drawn below a 224 px view reaches a 15th row.
    rows = [["."] * width for _ in range(15)]
    for x in range(width):
        rows[12][x] = rows[13][x] = rows[14][x] = "#"
    for y in range(15):
        rows[y][0] = rows[y][width - 1] = "#"
    return rows


def put(rows, symbol, row, first, last=None):
    for x in range(first, (last if last is not None else first) + 1):
        rows[row][x] = symbol


def actor_list(actors):
    """actors: (type, column, pixel y, state, flags, extra bytes); x is the column's centre."""
    n = len(actors)
    cols = [[] for _ in range(7)]
    extras = b""
    for kind, col, y, state, flags, extra in actors:
        x = (col * 16 + 8) // 2
        for column, value in zip(cols, (len(extra), state | flags << 4, kind, x & 255, x >> 8,
                                        y // 2 & 255, y // 2 >> 8)):
            column.append(value)
        extras += bytes(extra)
    return bytes((n,)) + b"".join(bytes(c) for c in cols) + extras


FLOOR = 192
RIGHT, REQUIRED = 1, 2


def map_screen():
    rows = blank_map(48)
    actors = [(0, 2, FLOOR, 0, RIGHT, []), (1, 2, FLOOR, 0, 0, []), (1, 2, FLOOR, 0, 0, [])]
    actors += [(6, 5 + 4 * (level - 1), FLOOR, 1, 0, [level]) for level in range(1, 10)]
    # Sign texts in the order a player meets them (GameScreen.levelTable entries).
    actors += [(6, col, FLOOR, 3, 0, [sign]) for sign, col in zip([1, 2, 4, 3, 0, 5], [7, 15, 23, 31, 39, 42])]
    return tile_map(["".join(r) for r in rows]), actor_list(actors)


def play_level():
    rows = blank_map(144)
    put(rows, "#", 10, 10, 13)                   # low ceiling: crouch and crawl
    put(rows, "=", 8, 24, 27)                    # a block with ledges to grab
    for y in range(9, 12):
        put(rows, "#", y, 24, 27)
    put(rows, "^", 12, 33, 35)                   # hurting, water and deadly pits
    put(rows, "~", 12, 41, 43)
    put(rows, "X", 12, 49, 60)
    put(rows, "<", 11, 49)                       # the platform's path over the deadly pit
    put(rows, ">", 11, 60)
    put(rows, "|", 8, 67, 69)                    # vines to climb up onto a shelf
    put(rows, "|", 9, 67, 69)
    put(rows, "#", 8, 70, 74)
    put(rows, "-", 8, 76, 82)                    # a bar to hang from
    put(rows, "/", 11, 91)                       # a hill with slopes
    put(rows, "#", 11, 92, 94)
    put(rows, "\\", 11, 95)
    gems = [5, 6, 7, 11, 15, 19, 22, 29, 37, 45, 53, 57, 62, 65, 79, 85, 97, 106]
    actors = [(0, 3, FLOOR, 0, RIGHT, []), (1, 3, FLOOR, 0, 0, []), (1, 3, FLOOR, 0, 0, [])]
    actors += [(2, col, FLOOR - 10, 0, 0, []) for col in gems]
    actors += [(2, 25, 128, 0, 0, []), (2, 72, 128, 0, 0, [])]
    actors += [(15, 17, FLOOR, 0, 0, []), (5, 20, FLOOR, 0, 0, []), (3, 21, FLOOR, 0, 0, []),
               (12, 30, FLOOR, 0, 0, [0]), (24, 38, FLOOR, 0, 0, []), (4, 46, FLOOR, 0, 0, []),
               (10, 50, 184, 0, 0, [6]), (9, 87, 172, 0, 0, []),
               (16, 98, FLOOR, 0, 0, []), (17, 102, FLOOR, 0, 0, []), (18, 107, 178, 0, 0, []),
               (19, 111, FLOOR, 0, 0, []), (12, 121, FLOOR, 0, 0, [1]),
               (18, 134, 178, 0, 0, []), (17, 138, FLOOR, 0, 0, [])]   # past the exit
    # Shooters: bullet ordinal, hit points, two shot patterns, linked type.
    actors += [(22, 118, FLOOR, 0, 0, [0, 15, 0x11, 0x44, 3]), (25, 118, 100, 0, 0, []),
               (7, 125, FLOOR, 0, 0, []),
               # Past the exit: one shooter that must be beaten before the exit lets the player out.
               (22, 131, FLOOR, 0, REQUIRED, [1, 5, 0x01, 0x10, 0]), (25, 131, 100, 0, 0, [])]
    return tile_map(["".join(r) for r in rows]), actor_list(actors)


# Actor types: (image, frame-set chunk). 26 is the HUD sheet, applied for every level.
TYPES = {0: (2, 1), 1: (4, 3), 2: (11, 2), 3: (11, 20), 4: (11, 22), 5: (3, 5), 6: (6, 4),
         7: (7, 6), 9: (11, 9), 10: (8, 7), 11: (8, 10), 12: (11, 18), 15: (9, 11), 16: (9, 12),
         17: (9, 13), 18: (9, 14), 19: (9, 15), 22: (10, 16), 24: (11, 23), 25: (10, 17), 26: (5, 8)}


def add_levels(chunks, images):
    table = b""
    for kind in range(28):
        if kind in TYPES:
            image, chunk = TYPES[kind]
            table += struct.pack(">IBIBB", 1024 + image, image, 256 + chunk, chunk, 0)
        else:
            table += b"\xff" * 11
    chunks[0] = table
    chunks[1] = player_set()
    chunks[3] = fist_set()
    chunks[4] = post_set()
    chunks[6] = actor_set(7, [(0, 0, 16, 32)], [(still(8, (-8, -32, 8, 0), 0), STOP)])
    chunks[7] = platform_set(10)
    chunks[10] = platform_set(11)
    chunks[11] = enemy_set(15, (0, 0, 16, 16), (-8, -16, 8, 0), 2, (1,))
    chunks[12] = enemy_set(16, (16, 0, 16, 20), (-8, -20, 8, 0), 2, (1,))
    chunks[13] = enemy_set(17, (32, 0, 16, 24), (-8, -24, 8, 0), 2, (1,))
    flyer = (-6, -6, 6, 6)
    chunks[14] = actor_set(18, [(48, 0, 12, 12)], [(still(8, flyer, 0), STOP), (still(8, flyer, 0), KEEP),
                                                   (still(5, flyer, 0, 2), STOP)])
    chunks[15] = enemy_set(19, (0, 16, 16, 16), (-8, -16, 8, 0), 10, (2, 4, 5, 7))
    chunks[16] = enemy_set(22, (0, 0, 20, 30), (-10, -30, 10, 0), 7, (1, 3, 5, 6))
    chunks[17] = actor_set(25, [(20, 0, 6, 6)], [(still(8, (-3, -3, 3, 3), 0), (4, [-24]))])
    chunks[2] = item_set(2, (0, 0, 12, 12), (-6, -12, 6, 0))
    chunks[5] = item_set(5, (0, 0, 12, 12), (-6, -12, 6, 0))
    chunks[9] = item_set(9, (0, 0, 16, 16), (-8, -8, 8, 8))
    chunks[18] = item_set(12, (0, 0, 20, 24), (-10, -24, 10, 0), 10, (2, 4, 7, 9))
    chunks[20] = item_set(3, (0, 0, 14, 14), (-7, -14, 7, 0))
    chunks[22] = item_set(4, (0, 0, 14, 14), (-7, -14, 7, 0))
    chunks[23] = item_set(24, (0, 0, 10, 24), (-5, -24, 5, 0))
    for image, size, colour in [(2, (64, 32), 0xf80), (4, (8, 8), 0xfff), (6, (64, 32), 0x640),
                                (7, (16, 32), 0x0f0), (8, (32, 8), 0x555), (9, (64, 32), 0xa0a),
                                (10, (32, 32), 0x800)]:
        images[image] = flat(size[0], size[1], colour)
    images[0] = images[1] = tileset(TILE_COLOURS)
    map0, actors0 = map_screen()
    map1, actors1 = play_level()
    for entry, data in enumerate([map0, actors0, map1, actors1]):
        chunks[49 + entry] = data
    table = b""
    for level in range(10):
        entry, image = (0, 0) if level == 0 else (2, 1)
        table += struct.pack(">IBIBIB", 2304 + entry, 49 + entry, 2305 + entry, 50 + entry,
                             1024 + image, image)
    chunks[68] = table
    # Slope floors (v/8 px below the tile's top) by pixel pair: types 4..9, then type 2.
    up = [120 - 16 * i for i in range(8)]
    chunks[69] = bytes(up + up[::-1] + [124 - 8 * i for i in range(8)]
                       + [60 - 8 * i for i in range(8)] + [68 + 8 * i for i in range(8)]
                       + [4 + 8 * i for i in range(8)] + [64] * 8)


# ---- packs ----------------------------------------------------------------------------------

def write_pack(name, entries):
    header = bytearray()
    body = bytearray()
    for data, extra in entries:
        assert len(data) < 65536 and 0 <= extra < 65536, name
        header += struct.pack(">HH", len(data), extra)
        body += data
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(bytes(header + body))


def main():
    chunks = [b""] * 70
    images = [flat(16, 16, 0x888)] * 19
    chunks[8] = hud_set()
    for sound, data in SOUNDS.items():
        chunks[sound] = data
    chunks[46] = strings(MENU_TEXTS)
    chunks[47] = credits()
    chunks[48] = strings(HELP)
    images[3] = flat(24, 12, 0xe44)
    images[5] = flat(140, 22, 0xfd4)
    images[11] = flat(40, 24, 0x4ce)
    images[16] = flat(176, 30, 0x236)
    images[17] = flat(120, 60, 0x48c)
    images[18] = flat(176, 220, 0x5a7)
    add_levels(chunks, images)
    os.makedirs(OUT, exist_ok=True)
    write_pack("sbl", [(c, 0) for c in chunks[:49]])
    write_pack("z8s", images)
    write_pack("gh8", [(c, 0) for c in chunks[49:]])


if __name__ == "__main__":
    main()

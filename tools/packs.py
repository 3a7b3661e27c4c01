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


def icon_set(slot, w, h):
    """Two frames of one image strip, shown in turn: the help icons' animation."""
    frames = [(0, 0, w, h), (w, 0, w, h)]
    box = (-w // 2, -h, w // 2, 0)
    sprites = [(4, box, [(0, -w // 2, -h, False)]), (4, box, [(1, -w // 2, -h, False)])]
    return frame_set(slot, frames, sprites, [([0, 1], None)])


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

def add_levels(chunks, images):
    table = b""
    for level in range(10):
        table += struct.pack(">IBIBIB", 2304, 49, 2305, 50, 1024, 0)
    chunks[68] = table
    chunks[69] = bytes([i for i in range(8)] * 6 + [7 - i for i in range(8)])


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
    for chunk, slot, w, h in [(2, 2, 12, 12), (5, 5, 12, 12), (9, 9, 16, 16), (18, 12, 20, 24),
                              (20, 3, 14, 14), (22, 4, 14, 14), (23, 24, 10, 24)]:
        chunks[chunk] = icon_set(slot, w, h)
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

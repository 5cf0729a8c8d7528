#!/usr/bin/env python3
"""Writes src/main/resources/176: blank one-colour PNG placeholders, a silent MIDI and the levels."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "176")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def pack(name, sizes, count):
    with open(os.path.join(OUT, name), "wb") as f:
        for i in range(count):
            data = b""
            for first, last, w, h, rgb in sizes:
                if first <= i <= last:
                    data = png(w, h, rgb)
            f.write(struct.pack(">i", len(data)) + data)


# (first index, last index, width, height, colour); indexes not listed are empty
PICS = [(0, 10, 176, 19, (70, 110, 170)), (12, 12, 30, 44, (90, 90, 90)), (13, 13, 90, 20, (120, 80, 40)),
        (14, 17, 20, 20, (230, 200, 40)), (19, 19, 20, 20, (40, 200, 230)), (22, 22, 32, 6, (250, 250, 120)),
        (25, 27, 90, 83, (50, 70, 110)), (28, 28, 90, 10, (100, 70, 30)), (29, 29, 10, 30, (150, 120, 60)),
        (31, 34, 16, 16, (230, 200, 40)), (35, 35, 20, 20, (100, 70, 30)), (36, 36, 90, 83, (100, 70, 30)),
        (37, 37, 10, 83, (80, 60, 30)), (38, 38, 90, 20, (120, 80, 40)), (39, 41, 10, 10, (250, 220, 0)),
        (42, 67, 32, 60, (220, 120, 60)), (68, 72, 8, 8, (255, 160, 0)), (73, 74, 60, 20, (200, 60, 60)),
        (75, 75, 30, 30, (230, 60, 0)), (76, 80, 10, 14, (255, 120, 0)), (82, 89, 16, 16, (180, 180, 180)),
        (90, 91, 30, 10, (120, 220, 255)), (92, 95, 30, 16, (160, 160, 170)), (96, 105, 12, 12, (200, 200, 200)),
        (106, 106, 14, 14, (220, 30, 30)), (107, 107, 5, 8, (220, 30, 30)), (108, 111, 12, 12, (230, 230, 230)),
        (112, 117, 40, 30, (150, 150, 150)), (118, 131, 16, 16, (180, 180, 180)), (132, 134, 8, 8, (255, 255, 255)),
        (135, 135, 176, 208, (30, 30, 60)), (136, 136, 40, 10, (255, 255, 255)), (137, 152, 24, 24, (90, 90, 140)),
        (153, 153, 80, 30, (200, 200, 60)), (154, 154, 5, 8, (40, 200, 40)), (155, 156, 32, 60, (220, 120, 60)),
        (157, 157, 30, 6, (20, 20, 20)), (158, 160, 10, 10, (250, 220, 0)), (161, 161, 86, 6, (90, 60, 30)),
        (162, 162, 70, 10, (90, 60, 30)), (163, 163, 16, 16, (230, 200, 40)), (165, 165, 6, 8, (255, 255, 255))]


def level(number, rows, blocks=(), effects=(), hazards=(), flyers=(), debris=(), pickups=(), spawns=(), coins=()):
    """rows: one string a map row, '=' a cover cell, 'a'..'c' a layer image, anything else empty."""
    h, w = len(rows), len(rows[0])
    cells = "".join(rows)
    data = struct.pack(">bb", h, w) + bytes(w * h)
    data += bytes(50 if c == "=" else 0 for c in cells)
    data += bytes(100 + " abc".index(c) if c in "abc" else 0 for c in cells)
    data += b"".join(struct.pack(">i", 512 if i in coins else 0) for i in range(w * h))
    for records in (blocks, effects, hazards, flyers, debris, pickups, spawns):
        data += struct.pack(">i", len(records)) + b"".join(struct.pack(">" + "i" * len(r), *r) for r in records)
    with open(os.path.join(OUT, str(number)), "wb") as f:
        f.write(data)


os.makedirs(OUT, exist_ok=True)
with open(os.path.join(OUT, "l"), "wb") as f:
    f.write(png(176, 208, (40, 20, 20)))
with open(os.path.join(OUT, "s"), "wb") as f:
    f.write(png(120, 60, (20, 20, 40)))
pack("pics", PICS, 170)
pack("picsV", [(0, 69, 12, 10, (60, 40, 20))], 70)
# one track, silent for 1920 ticks, then its end
with open(os.path.join(OUT, "m.mid"), "wb") as f:
    f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", 5) + b"\x8f\x00\xff\x2f\x00")

SCENE = ["......", "======"]
level(100, SCENE, spawns=[(4, 1), (1, 1)])
level(101, SCENE, spawns=[(4, 1), (2, 1)])
level(102, ["....==", "......", "======"], spawns=[(5, 0), (2, 2), (3, 2)])

TOWN = ["..........", "a==....==b", "....==....", ".==....==.", "=========="]
SPAWNS = [(1, 3), (8, 3), (4, 2), (1, 1), (8, 1), (5, 4), (2, 4), (9, 4), (0, 4), (8, 4)]
PICKUP_CELLS = [(2, 3), (4, 2), (7, 1), (5, 4), (1, 1)]
for n in range(1, 12):
    level(n, TOWN,
          blocks=[(6, 5 if n == 3 else 4)] if n in (1, 3, 5, 9) else [],
          effects=[(3, 4)] if n in (2, 6, 10) else [],
          hazards=[(7, 4)] if n in (2, 7, 11) else [],
          flyers=[(1, 4)] if n in (3, 8) else [],
          debris=[(4, 4, 9)] if n in (3, 4, 11) else [],
          pickups=[PICKUP_CELLS[(n + i) % 5] + ((n + i) % 5 + 1,) for i in range(2)],
          spawns=SPAWNS[:min(n + 1, 10)],
          coins=(21, 28) if n in (1, 2, 3, 6) else ())

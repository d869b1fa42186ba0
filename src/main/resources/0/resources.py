#!/usr/bin/env python3
"""Writes the game's data resource d0 and its text tables s0 and t0 (run from this folder).

d0: a u16 section count n, n + 1 u16 section starts, then the sections' bytes.
s0/t0: entries ended by '|'; char 31 stands for the engine's insertText; byte 128 + n is
placeholder n. The text key is all zeros, so the files are stored as they are.
"""
import struct

COLUMNS = [17, 15, 19, 17, 20, 18, 24, 22, 11]  # glyphs in each strip row (TextLayout.glyphColumns)
sections = {}
sections[0] = bytes([1, 9, 9]) + bytes(49) + bytes([1])  # dataVersion, versionCode, gameId; byte 52: parts a message counts for
sections[2] = b"".join(bytes(11) + bytes([120]) for day in range(4))  # byte 11: the day's length in 5-minute steps
sections[9] = bytes(4)  # history -> string entry
for i, name in enumerate(["Server", "Phone"]):  # names, from section 10
    sections[10 + i] = name.encode()
for i, item in enumerate(["Ball", "Boots", "Shirt", "Gloves"]):  # item names, from section 20
    sections[20 + i] = item.encode()
URL = ["http://localhost:18090/", "&item=", "&chars=", "&slot=", "?type=", "&session=", "&platform=",
       "&data=", "&game=", "&version=", "&flags="]
for i, piece in enumerate(URL):
    sections[191 + i] = piece.encode()

rows, glyphs = bytearray(256), bytearray(256)
rows[ord(" ")], glyphs[ord(" ")] = 5, 12  # the line break point
rows[ord("&")] = 0xFF  # row -1: a forced line break
rows[ord("-")], glyphs[ord("-")] = 6, 12  # may break after
rows[ord("/")], glyphs[ord("/")] = 6, 13
for n in range(32):  # placeholders
    rows[128 + n], glyphs[128 + n] = 32, n
slots = [(r, g) for r in range(9) for g in range(COLUMNS[r] - 1) if (r, g) not in ((5, 12), (6, 12), (6, 13))]
for code, slot in zip([c for c in range(33, 127) if chr(c) not in "&-/"], slots):
    rows[code], glyphs[code] = slot
sections[203], sections[204] = bytes(rows), bytes(glyphs)
sections[205] = bytes([16, 0, 0])  # style row deltas: style 0 draws rows 0-3 from the second strip

starts, data = [], b""
for s in range(206):
    starts.append(len(data))
    data += sections.get(s, b"")
starts.append(len(data))
with open("d0", "wb") as f:
    f.write(struct.pack(">%dH" % (len(starts) + 1), 206, *starts) + data)


def table(name, count, entries):
    with open(name, "wb") as f:
        f.write(b"".join(entries.get(n, b"") + b"|" for n in range(count)))


table("s0", 463, {0: b"man09", 6: b"Offline", 7: b"SMS sent", 8: b"SMS failed", 157: b"Reward",
                  248: b"Log", 460: b"Player"})
table("t0", 249, {
    0: b"Welcome to \x1f. Earn money online and by SMS for the item you select, and read it all "
       b"in the log.&&Money: \x8e&Level: \x8f&Host: \x9c&&Keys:&UP/DOWN scroll this text&"
       b"LEFT/RIGHT select an item&1 online reward&2 send an SMS&3 message log&5 back here&0 quit",
    6: b"No connection to the game server.&&5 goes back.",
    7: b"The SMS was sent, result \x98.&&5 goes back.",
    8: b"The SMS was not sent, error \x98.&&5 goes back.",
    10: b"reward for \x81, money \x82",
    11: b"SMS result",
    157: b"You earned \x8e for the item.&&5 goes back."})

#!/usr/bin/env python3
"""Writes the data files r0, l0 and m beside this script, in the formats that ResourceLoader and
ScriptScreen read (shared/DESIGN.md). Run it again after changing a string or a menu."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(width, height, color_at):
    """A plain RGBA PNG; color_at(x, y) gives (r, g, b, a)."""
    rows = b''.join(b'\0' + b''.join(bytes(color_at(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    header = struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')


CLEAR = (0, 0, 0, 0)
GOLD = (240, 192, 64, 255)


def prompt_image(x, y):
    """Image 0: a solid orange disc, the sound prompt's picture."""
    return (224, 120, 48, 255) if (x - 24) ** 2 + (y - 24) ** 2 <= 22 ** 2 else CLEAR


def arrow_sheet(x, y):
    """Image 1: three 24-high cells: an up triangle, a down triangle, and a square end mark."""
    cell, row = divmod(y, 24)
    if cell == 0:
        inside = 4 <= row <= 19 and abs(x - 12) <= (row - 4) * 10 // 15
    elif cell == 1:
        inside = 4 <= row <= 19 and abs(x - 12) <= (19 - row) * 10 // 15
    else:
        inside = 2 <= x <= 10 and 8 <= row <= 16
    return GOLD if inside else CLEAR


def write_r0():
    images = [png(48, 48, prompt_image), png(24, 72, arrow_sheet)]
    offsets = [-1] * 103
    position = 103 * 4
    for i, data in enumerate(images):
        offsets[i] = position
        position += len(data)
    offsets[102] = position
    with open(os.path.join(HERE, 'r0'), 'wb') as out:
        out.write(struct.pack('>103i', *offsets) + b''.join(images))


HELP = ('Stack as many blocks as you can before the time runs out.\\n'
        'Tap anywhere on the play area and one more block lands on top of the house. '
        'The count of blocks is your score, shown at the top left; the seconds left '
        'are shown at the top right.\\n'
        'Choose the round in the main menu: a short round lasts ten seconds and a long '
        'round twenty. Each round has a table of its own.\\n'
        'When the time is up the table of the round shows where your score landed. '
        'The best three scores of each round are kept, also after the app is closed. '
        'A score equal to a kept one ranks below it.\\n'
        'In the menus, tap an item to choose it, and tap the arrows to scroll a list '
        'or to turn a page. A tap outside this box, or past its last page, goes back '
        'to the main menu. The Back key of the device takes the right soft key.\\n'
        'Hold the device upright: the game waits while the screen is wider than tall.')

STRINGS = {
    1: 'Block House',
    6: 'OK',
    8: 'Back',
    10: 'OK',
    11: 'Cancel',
    12: 'Play with sound?',
    31: 'Please turn the device upright to play %U.',
    40: 'Main menu',
    41: 'Play',
    42: 'Round',
    43: 'Short',
    44: 'Long',
    45: 'High scores',
    46: 'Help',
    47: 'About',
    48: 'Exit',
    50: HELP,
    52: 'About',
    53: 'Block House\\nA small stacking game.\\nVersion 1.0',
    60: 'Short round',
    61: 'Long round',
    62: 'Blocks',
    63: 'Time',
    64: 'Tap to stack a block',
    167: 'New high score: place %U!',
    168: 'Not in the top %U this time.',
    171: 'Again',
    172: 'High scores',
    174: 'Enter your name',
    178: 'Delete',
}


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def write_l0():
    head = utf('en_GB') + utf('English')
    bodies = [utf(STRINGS.get(i, '')) for i in range(180)]
    offsets = []
    position = len(head) + 180 * 4
    for body in bodies:
        offsets.append(position)
        position += len(body)
    with open(os.path.join(HERE, 'l0'), 'wb') as out:
        out.write(head + struct.pack('>180i', *offsets) + b''.join(bodies))


BACK, OK, EXIT = 2, 4, 7
LOAD, QUIT, NEXT_OPTION, SET_PAIRS = 1, 2, 4, 32
LEVEL_SLOT, HIGH_SCORE_FLAG = 5, 12


def commands(*pairs):
    return struct.pack('>B', len(pairs)) + b''.join(struct.pack('>hB', label, kind) for label, kind in pairs)


def item(index, label, target, mask, options=(), option_slot=0, pairs=()):
    data = struct.pack('>BBhiBB', index, 0, label, -1, target, mask)
    data += struct.pack('>B', len(options))
    if options:
        data += struct.pack('>B', option_slot) + b''.join(struct.pack('>h', o) for o in options)
    return data + struct.pack('>B', len(pairs)) + bytes(pairs)


def menu(first, second, style, title, items, option_labels, pair_bytes):
    data = struct.pack('>BBBBhib', 0, first, second, style, title, -1, 0) + commands()
    return data + struct.pack('>BBB', len(items), option_labels, pair_bytes) + b''.join(items)


def write_m():
    screens = {
        1: struct.pack('>BBB', 4, 4, 4),                       # the round (level 1)
        2: struct.pack('>BBB', 5, 4, 4),                       # the high scores (level 2)
        3: struct.pack('>BBBBh', 2, 4, 4, 0, 50),              # Help: a paged box
        4: menu(4, 4, 0, 40, [
            item(0, 41, 1, LOAD),
            item(1, 42, 0, NEXT_OPTION, options=(43, 44), option_slot=LEVEL_SLOT),
            item(2, 45, 2, SET_PAIRS | LOAD, pairs=(HIGH_SCORE_FLAG, 1)),
            item(3, 46, 3, LOAD),
            item(4, 47, 5, LOAD),
            item(5, 48, 0, QUIT),
        ], 2, 2),
        5: struct.pack('>BBBBhib', 1, 4, 4, 0, 52, -1, 0) + commands((8, BACK)) + struct.pack('>hBB', 53, 0, 0),
    }
    count = len(screens)
    palette = [0xFFFFFF, 0xC05A1E, 0xFFFFFF, 0, 0x0F2440, 0xF0C040, 0, 0, 0xF0C040]
    head_rest = struct.pack('>9i', *palette) + struct.pack('>h', 0) + bytes(10)
    position = 1 + 2 * count + len(head_rest)
    table = b''
    records = b''
    for k in range(1, count + 1):
        # Each screen's short is the distance from the end of that short to its record.
        table += struct.pack('>h', position + len(records) - (1 + 2 * k))
        records += screens[k]
    with open(os.path.join(HERE, 'm'), 'wb') as out:
        out.write(struct.pack('>B', count) + table + head_rest + records)


if __name__ == '__main__':
    write_r0()
    write_l0()
    write_m()

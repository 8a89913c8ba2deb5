#!/usr/bin/env python3
"""Writes assets/indices.bin from the data files in assets/: 16 rows of 26 little-endian int32,
rows in the order of Database.INDEX_ENUM, one column a letter; each value is the byte offset of the
first line whose code starts with that letter (where it would be, if none). Run it after changing
a data file."""
import os
import struct

assets = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'assets')
ROWS = ['datau', 'rdatau', 'hdatau', 'hrdatau', 'sdatau', 'fdatau', 'wdatau.imy', 'xdatau.imy',
        'ydatau.imy', 'zdatau', 'ssdatau', 'sfdatau', 'swdatau.imy', 'sxdatau.imy', 'sydatau.imy',
        'szdatau']
SINGLE_BYTE = ['datau', 'rdatau', 'hdatau', 'hrdatau', 'fdatau', 'sfdatau']

out = b''
for name in ROWS:
    encoding = 'latin-1' if name in SINGLE_BYTE else 'utf-16-le'
    starts, pos = [], 0
    with open(os.path.join(assets, name), 'rb') as f:
        for line in f.read().decode(encoding).splitlines(True):
            starts.append((line[0], pos))
            pos += len(line.encode(encoding))
    for letter in 'ABCDEFGHIJKLMNOPQRSTUVWXYZ':
        out += struct.pack('<i', next((p for first, p in starts if first >= letter), pos))
with open(os.path.join(assets, 'indices.bin'), 'wb') as f:
    f.write(out)

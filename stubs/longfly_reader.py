#!/usr/bin/env python3
# Stand-in for the Longfly RF card reader, which no machine here has: it serves the reader's frames
# on a pseudo-terminal whose path it prints, until it is killed.
# Usage: python3 stubs/longfly_reader.py [CARD [KEY]]
# CARD is a file with the card's memory, 16 bytes a block, block b of sector s at (s*4+b)*16;
# without it no card is in the field. KEY, in hex, is the card's key for every sector.
import os
import sys
import tty

card = open(sys.argv[1], 'rb').read() if len(sys.argv) > 1 else None
key = bytes.fromhex(sys.argv[2] if len(sys.argv) > 2 else 'ffffffffffff')
loaded = None


def reply(tag, cmd, data=b''):
	# tag CMD len data sum_high sum_low, len = 4 + the data's length, the sum of every byte before it
	head = tag + bytes([cmd, 4 + len(data)]) + data
	total = sum(head) & 0xFFFF
	return head + bytes([total >> 8, total & 0xFF])


def answer(cmd, data):
	global loaded
	if cmd == 0x80:
		return reply(b'OK', cmd) if card is not None else reply(b'ER', cmd, b'\x01')
	if cmd == 0x84:
		loaded = data[:6]
		return reply(b'OK', cmd)
	if cmd == 0x91:
		offset = (data[0] * 4 + data[1]) * 16
		if card is None or offset + 16 > len(card):
			return reply(b'ER', cmd, b'\x01')
		if loaded != key:
			return reply(b'ER', cmd, b'\x0c')
		return reply(b'OK', cmd, card[offset:offset + 16])
	if cmd == 0x87:
		return reply(b'OK', cmd)
	return b''


master, slave = os.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
pending = b''
while True:
	pending += os.read(master, 256)
	while True:
		# a frame: 0x1b 0x10 CMD num len, data up to len, a 2-byte sum; bytes before it are skipped
		start = pending.find(b'\x1b\x10')
		if start < 0:
			pending = pending[-1:]
			break
		pending = pending[start:]
		if len(pending) < 5 or len(pending) < pending[4] + 2:
			break
		os.write(master, answer(pending[2], pending[5:pending[4]]))
		pending = pending[pending[4] + 2:]

#!/usr/bin/env python3
"""Gives every resource of the APK that aapt built the id that R.java holds for its name.

Debian's aapt (v1) numbers the types itself, always with attr first, and cannot pin an entry past
the count of its type, so R.java's ids (anim at 0x7f01..., drawables past 0x7f070140) cannot come
from public.xml. This rewrites the APK's resource table and its compiled XML files, and the R
classes that aapt generated for the libraries: a type named in R.java takes R.java's type id and
each entry named there its entry id; every other resource fills, in aapt's order, the ids that
R.java leaves free. Attributes keep their order, so styleable arrays stay sorted.

usage: pin_resource_ids.py APK R.java GENERATED_R_DIR
"""
import itertools
import os
import re
import struct
import sys
import zipfile

NO_ENTRY = 0xFFFFFFFF
REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference and attribute


def u16(buf, off):
    return struct.unpack_from('<H', buf, off)[0]


def u32(buf, off):
    return struct.unpack_from('<I', buf, off)[0]


def read_pool(buf, off):
    """The strings of the string pool chunk at off."""
    count, flags, start = u32(buf, off + 8), u32(buf, off + 16), u32(buf, off + 20)
    strings = []
    for i in range(count):
        pos = off + start + u32(buf, off + u16(buf, off + 2) + 4 * i)
        if flags & 0x100:
            pos += 2 if buf[pos] & 0x80 else 1
            length = buf[pos] & 0x7F
            if buf[pos] & 0x80:
                length = (length << 8) | buf[pos + 1]
                pos += 1
            strings.append(bytes(buf[pos + 1:pos + 1 + length]).decode('utf-8'))
        else:
            length = u16(buf, pos)
            strings.append(bytes(buf[pos + 2:pos + 2 + 2 * length]).decode('utf-16-le'))
    return strings


def build_pool(strings):
    """A UTF-8 string pool chunk holding strings, each shorter than 128 bytes."""
    data, offsets = b'', []
    for s in strings:
        encoded = s.encode('utf-8')
        offsets.append(len(data))
        data += bytes([len(s), len(encoded)]) + encoded + b'\0'
    data += b'\0' * (-len(data) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack('<HHIIIIII', 0x0001, 28, start + len(data), len(strings), 0, 0x100, start, 0) \
        + b''.join(struct.pack('<I', o) for o in offsets) + data


def read_r_java(path):
    """(type, name) -> id for every int that R.java declares outside styleable."""
    wanted = {}
    for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', open(path, encoding='utf-8').read(), re.S):
        if block.group(1) != 'styleable':
            for field in re.finditer(r'int (\w+) = (\d+);', block.group(2)):
                wanted[(block.group(1), field.group(1))] = int(field.group(2))
    return wanted


def chunks(buf, start, end):
    while start < end:
        yield start, u16(buf, start), u32(buf, start + 4)
        start += u32(buf, start + 4)


def new_ids(table, wanted):
    """Old id -> new id for every entry of the package chunk (type name, entry name, old id)."""
    wanted_types = {t: (i >> 16) & 0xFF for (t, _), i in wanted.items()}
    free_types = (i for i in itertools.count(1) if i not in wanted_types.values())
    type_ids, mapping = {}, {}
    for type_name, _, old in table:
        if type_name not in type_ids:
            type_ids[type_name] = wanted_types.get(type_name) or next(free_types)
    for type_name, type_id in type_ids.items():
        pinned = {n: i & 0xFFFF for (t, n), i in wanted.items() if t == type_name and t != 'attr'}
        free = (i for i in itertools.count() if i not in pinned.values())
        for _, name, old in (e for e in table if e[0] == type_name):
            name = name.replace('.', '_')  # R.java's form of a style's name
            entry = pinned[name] if name in pinned else next(free)
            mapping[old] = (old & 0xFF000000) | (type_id << 16) | entry
    return type_ids, mapping


def remap_value(buf, off, mapping):
    if buf[off + 3] in REFERENCE_TYPES:
        struct.pack_into('<I', buf, off + 4, mapping.get(u32(buf, off + 4), u32(buf, off + 4)))


def rewrite_package(pkg, wanted):
    header_size = u16(pkg, 2)
    type_names = read_pool(pkg, u32(pkg, 268))
    key_pool = u32(pkg, 276)
    key_names = read_pool(pkg, key_pool)
    body = key_pool + u32(pkg, key_pool + 4)
    package_id = u32(pkg, 8) << 24

    table = []
    for off, kind, size in chunks(pkg, body, len(pkg)):
        if kind == 0x0201:
            type_id, count, start = pkg[off + 8], u32(pkg, off + 12), u32(pkg, off + 16)
            for i in range(count):
                entry = u32(pkg, off + u16(pkg, off + 2) + 4 * i)
                if entry != NO_ENTRY:
                    table.append((type_names[type_id - 1], key_names[u32(pkg, off + start + entry + 4)],
                                  package_id | (type_id << 16) | i))
    table = sorted(set(table), key=lambda e: e[2])
    type_ids, mapping = new_ids(table, wanted)

    rewritten = {}
    for off, kind, size in chunks(pkg, body, len(pkg)):
        chunk = bytearray(pkg[off:off + size])
        if kind not in (0x0201, 0x0202):
            rewritten.setdefault(0, []).append(bytes(chunk))
            continue
        old_type = chunk[8]
        new_type = type_ids[type_names[old_type - 1]]
        moved = {i & 0xFFFF: mapping[i] & 0xFFFF for i in mapping if (i >> 16) & 0xFF == old_type}
        new_count = max(moved.values()) + 1 if moved else 0
        chunk_header = u16(chunk, 2)
        if kind == 0x0202:
            flags = [0] * new_count
            for i in range(u32(chunk, 12)):
                if i in moved:
                    flags[moved[i]] = u32(chunk, chunk_header + 4 * i)
            out = bytearray(chunk[:chunk_header]) + b''.join(struct.pack('<I', f) for f in flags)
        else:
            start = u32(chunk, 16)
            entries = bytearray(chunk[start:])
            offsets = [NO_ENTRY] * new_count
            for i in range(u32(chunk, 12)):
                entry = u32(chunk, chunk_header + 4 * i)
                if entry == NO_ENTRY:
                    continue
                offsets[moved[i]] = entry
                entry_size, entry_flags = u16(entries, entry), u16(entries, entry + 2)
                if entry_flags & 0x0001:
                    parent = u32(entries, entry + 8)
                    struct.pack_into('<I', entries, entry + 8, mapping.get(parent, parent))
                    maps = []
                    for m in range(u32(entries, entry + 12)):
                        at = entry + entry_size + 12 * m
                        name = u32(entries, at)
                        struct.pack_into('<I', entries, at, mapping.get(name, name))
                        remap_value(entries, at + 4, mapping)
                        maps.append(bytes(entries[at:at + 12]))
                    maps.sort(key=lambda m: u32(m, 0))
                    entries[entry + entry_size:entry + entry_size + 12 * len(maps)] = b''.join(maps)
                else:
                    remap_value(entries, entry + entry_size, mapping)
            out = bytearray(chunk[:chunk_header]) + b''.join(struct.pack('<I', o) for o in offsets)
            struct.pack_into('<I', out, 16, len(out))
            out += entries
        out[8] = new_type
        struct.pack_into('<I', out, 12, new_count)
        struct.pack_into('<I', out, 4, len(out))
        rewritten.setdefault(new_type, []).append(bytes(out))

    names = ['<empty>'] * max(type_ids.values())
    for name, type_id in type_ids.items():
        names[type_id - 1] = name
    type_pool = build_pool(names)
    head = bytearray(pkg[:header_size])
    struct.pack_into('<I', head, 268, header_size)
    struct.pack_into('<I', head, 272, len(names))
    struct.pack_into('<I', head, 276, header_size + len(type_pool))
    out = head + type_pool + pkg[key_pool:body] + b''.join(b''.join(rewritten[t]) for t in sorted(rewritten))
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out), mapping


def rewrite_table(arsc, wanted):
    header_size, mapping, parts = u16(arsc, 2), {}, []
    for off, kind, size in chunks(arsc, header_size, len(arsc)):
        chunk = arsc[off:off + size]
        if kind == 0x0200:
            chunk, package_mapping = rewrite_package(bytearray(chunk), wanted)
            mapping.update(package_mapping)
        parts.append(chunk)
    out = bytearray(arsc[:header_size]) + b''.join(parts)
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out), mapping


def rewrite_xml(xml, mapping):
    """Rewrites the ids in a compiled XML file in place: its resource map and typed values."""
    buf = bytearray(xml)
    for off, kind, size in chunks(buf, u16(buf, 2), len(buf)):
        if kind == 0x0180:
            for at in range(off + 8, off + size, 4):
                struct.pack_into('<I', buf, at, mapping.get(u32(buf, at), u32(buf, at)))
        elif kind == 0x0102:
            ext = off + u16(buf, off + 2)
            first, step, count = u16(buf, ext + 8), u16(buf, ext + 10), u16(buf, ext + 12)
            for a in range(count):
                remap_value(buf, ext + first + step * a + 12, mapping)
        elif kind == 0x0104:
            remap_value(buf, off + u16(buf, off + 2) + 4, mapping)
    return bytes(buf)


def main(apk, r_java, generated):
    with zipfile.ZipFile(apk) as source:
        items = [(info, source.read(info)) for info in source.infolist()]
    arsc = next(data for info, data in items if info.filename == 'resources.arsc')
    table, mapping = rewrite_table(arsc, read_r_java(r_java))
    with zipfile.ZipFile(apk, 'w') as target:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = table
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = rewrite_xml(data, mapping)
            target.writestr(info, data)
    for folder, _, files in os.walk(generated):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'0x7f[0-9a-f]{6}', lambda m: '0x%08x' % mapping.get(int(m.group(0), 16),
                                                                              int(m.group(0), 16)), text)
            open(path, 'w', encoding='utf-8').write(text)


if __name__ == '__main__':
    main(*sys.argv[1:])

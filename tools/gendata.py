#!/usr/bin/env python3
"""Writes the shipped game data into src/main/resources: the smallest game that reaches
every job in the README, in the formats the engine's readers expect. Art and music are
blank placeholders of the right sizes. Run from the project root: python3 tools/gendata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + b'\0' * (w * 4) for _ in range(h))
    put(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(path):
    track = b'\x00\xff\x2f\x00'
    put(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def i32(v): return struct.pack('>i', v)
def i16(v): return struct.pack('>h', v)
def i8(v): return struct.pack('>b', v)
def boolean(v): return b'\1' if v else b'\0'


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def text(s):
    """GameUtils.readString: a length byte, or 255 and a little-endian 16-bit length."""
    if s is None:
        return b'\0'
    b = s.encode('utf-8')
    if len(b) < 255:
        return bytes([len(b)]) + b
    return b'\xff' + struct.pack('<H', len(b)) + b


def script(*cmds):
    """A script: commands split by ';' (each one closed by it), arguments by spaces."""
    return ''.join(c + ';' for c in cmds)


def nums(values):
    return None if values is None else ' '.join(str(v) for v in values) + ';'


# ---- cfg.bin ----
MENU = [('开始游戏', -1, 1), ('继续游戏', 1, 2), ('声音设置', 3, 3), ('游戏帮助', 2, 5),
        ('网络连接', 4, 7), ('更多游戏', -1, 10), ('退出游戏', -1, 11)]
HELP = '(操作说明)|方向键或2468移动，5键或左软键确认，右软键或3键取消并打开菜单。|' \
       '走到人物面前按方向键与之交谈，踩到机关会触发事件。|战斗中可以攻击、使用魔法和物品，随机战斗可以逃跑。|' \
       '菜单中可以查看任务、属性、装备、魔法和道具，也可以存档和读档。|(游戏背景)|' \
       '战国时代，群雄并起。少年李逍在村中醒来，发现村子被妖兽包围。|他必须拿起武器，走出村庄，寻找失踪的伙伴，' \
       '揭开妖兽出现的秘密。|(提示)|等级达到上限后可以突破，存档位二和三需要开启。'
LINK = 'http://127.0.0.1/'
ACTIONS = ['队伍全灭，可以花费2元复活全体成员。', '等级已达上限，可以花费2元突破到5级。', '等级上限已突破到5级。',
           '等级已达上限，可以花费2元突破到7级。', '等级上限已突破到7级。', '等级已达上限，可以花费2元突破到9级。',
           '等级上限已突破到9级。', '支付未完成', '支付成功', '该存档位未开启，可以花费2元开启。', '存档位已开启']
# level table per hero (tableIndex - 1): first level, then per level:
# exp to next, max hp+, max mp+, attack+, hit+, defence+, dodge+, speed+
LEVELS = [[1] + [30, 0, 0, 0, 0, 0, 0, 0] + [60, 20, 10, 3, 1, 2, 1, 1] + [90, 20, 10, 3, 1, 2, 1, 1]
          + [120, 20, 10, 3, 1, 2, 1, 1] + [150, 20, 10, 3, 1, 2, 1, 1] + [180, 20, 10, 3, 1, 2, 1, 1]
          + [210, 20, 10, 3, 1, 2, 1, 1] + [240, 20, 10, 3, 1, 2, 1, 1] + [270, 20, 10, 3, 1, 2, 1, 1]]
LEVELS.append(LEVELS[0])
UNLOCKS = {1: [2, 22], 2: [2, 21]}   # per hero: level, magic item id pairs
CAPS = [3, 5, 7]


def cfg():
    b = utf('幻想战国') + utf('1.0') + i32(1) + boolean(False) + utf('1') + utf('') + utf('')
    b += boolean(True) + boolean(True) + boolean(True) + boolean(False) + utf('')
    b += i32(0)
    b += i32(len(MENU)) + b''.join(utf(n) + i32(o) + i32(c) for n, o, c in MENU)
    b += utf(HELP) + utf(LINK)
    b += i32(len(ACTIONS)) + b''.join(utf(a) for a in ACTIONS)
    b += i32(len(UNLOCKS)) + b''.join(i32(len(UNLOCKS[k])) + b''.join(i16(v) for v in UNLOCKS[k])
                                      for k in sorted(UNLOCKS))
    b += i32(0)
    b += i32(len(LEVELS)) + b''.join(i32(len(t)) + b''.join(i32(v) for v in t) for t in LEVELS)
    b += i32(len(CAPS)) + b''.join(i32(v) for v in CAPS)
    key = b'ChanKuo'
    put('cfg.bin', i32(len(b)) + bytes(c ^ key[i % len(key)] for i, c in enumerate(b)))


# ---- event.bin ----
EVENTS = {
    0: (False, script('aplayer 1', 'money 100', 'item 1 3', 'splayer 0', 'stage 4 0', 'scene 0 5 6 2')),
}


def events():
    b = i32(len(EVENTS))
    for k in sorted(EVENTS):
        rep, s = EVENTS[k]
        b += i32(k) + boolean(False) + boolean(rep) + text(s)
    put('event.bin', b)


# ---- property.bin ----
# stats after sprite id and class: level, exp, max hp, hp, max mp, mp, attack, hit, defence,
# 9, speed, critical, dodge, flee, 14-17 elements, money
FIGHTERS = {
    1: ('李逍', [1, 1, 1, 0, 80, 80, 30, 30, 12, 90, 5, 0, 10, 10, 5, 60, 0, 0, 0, 0, 0], None, None),
}


def properties():
    b = i32(len(FIGHTERS))
    for k in sorted(FIGHTERS):
        name, stats, moves, extras = FIGHTERS[k]
        b += i32(k) + text(name) + text(nums(stats)) + text(None) + text(nums(moves)) + text(nums(extras))
    put('property.bin', b)


# ---- item.bin ----
# id: kind, name, description, price, buffs (stat, mode, amount, turns), effects ([0] icon, then per kind)
ITEMS = {
    1: (0, '金创药', '恢复50点生命', 20, None, [1, 0, 1, 50, 1, 0]),
}


def items():
    b = i32(len(ITEMS))
    for k in sorted(ITEMS):
        kind, name, desc, price, buffs, eff = ITEMS[k]
        b += i32(k) + i8(kind) + text(name) + text(desc) + i16(price) + text(nums(buffs)) + text(nums(eff))
    put('item.bin', b)


# ---- maps and scenes ----
def mapdata(n, w, h, base, overlay, collision, anims):
    b = i32(w) + i32(h) + i8(3 if overlay else 2) + bytes(base)
    if overlay:
        b += bytes(overlay)
    b += bytes(collision) + i8(len(anims))
    for interval, frames in anims:
        b += i8(len(frames)) + i8(interval) + bytes(frames)
    put('mapdata/%d.map' % n, b)


def scene(n, tiles, mapid, enemies, can_save, regions, startup, sprites):
    b = bytes([tiles, mapid]) + text(nums(enemies)) + boolean(can_save)
    b += text(''.join('%s#%s$' % (''.join('%d,%d/' % c for c in cells), s) for cells, s in regions) or None)
    b += text(startup or None) + i32(len(sprites))
    for (sid, name, x, y, d, variant, speed, phase, anim, sheet, walker, serial, wander, touch) in sprites:
        b += i8(sid) + text(name) + i16(x) + i16(y) + i8(d) + i8(variant) + i8(speed) + i8(phase)
        b += text(anim) + text(str(sheet)) + text(walker) + text(serial) + i8(wander) + text(touch)
    put('scene/%d.sce' % n, b)


def scene0():
    w, h = 20, 24
    base = [1] * (w * h)
    overlay = [0] * (w * h)
    coll = [0] * (w * h)
    for x in range(w):
        for y in (0, h - 1):
            coll[y * w + x] = 7
    for y in range(h):
        for x in (0, w - 1):
            coll[y * w + x] = 7
    for y in range(1, 11):       # a fence east of the start
        coll[y * w + 8] = 7
        base[y * w + 8] = 2
    overlay[4 * w + 5] = 3       # a tree top that hides the hero
    base[9 * w + 3] = 4          # water, animated below
    mapdata(0, w, h, base, overlay, coll, [(2, [4, 5, 6])])
    sprites = [
        (1, '村长', 5, 9, 0, 0, 0, 2, '4*2*3', 1, 'still', None, 0, script('say 1 1 "你终于醒了。"')),
        (2, '村民', 12, 12, 2, 0, 2, 2, '4*2*3', 1, 'auto', None, 2, script('say 2 0 "今天天气不错。"')),
        (3, '卫兵', 14, 4, 1, 0, 2, 2, '4*2*3', 1, 'serial', script('xmove 2', 'wait 4', 'xmove -2', 'turn 2', 'wait 4'), 0, None),
    ]
    scene(0, 0, 0, None, True, [], script('fadein'), sprites)


def art():
    for n in range(3):
        png('other/%d.png' % n, 176, 208)
    sizes = {3: (240, 320), 4: (80, 20), 5: (80, 20), 6: (312, 60), 19: (10, 6), 20: (256, 128), 21: (112, 16),
             22: (266, 16), 23: (20, 10), 24: (40, 10), 25: (120, 19), 26: (4, 19), 27: (152, 10), 28: (64, 28),
             29: (60, 14), 30: (14, 7), 31: (64, 16), 33: (10, 10), 34: (70, 9), 35: (56, 62), 36: (60, 8),
             37: (60, 8), 38: (272, 18), 39: (270, 16), 40: (144, 108), 41: (77, 9), 42: (80, 11), 43: (80, 10),
             44: (80, 10), 45: (80, 10), 46: (80, 10), 47: (16, 16), 50: (80, 18), 51: (256, 32), 52: (24, 12),
             60: (64, 16)}
    for n, (w, h) in sizes.items():
        png('other/%d.png' % n, w, h)
    png('sprite/0.png', 216, 32)
    png('sprite/1.png', 216, 32)
    png('mappic/0.png', 128, 32)
    png('face/1.png', 48, 48)
    png('face/21.png', 48, 32)
    midi('audio/0.mid')


if __name__ == '__main__':
    cfg(); events(); properties(); items(); scene0(); art()

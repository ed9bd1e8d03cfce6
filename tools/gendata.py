#!/usr/bin/env python3
"""Writes the shipped game data into src/main/resources: the smallest game that reaches
every feature in the README, in the formats the engine's readers expect. Art and music are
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
LEVELS += [LEVELS[0], LEVELS[0]]
UNLOCKS = {1: [2, 22], 2: [4, 23], 3: []}   # per hero: level, magic item id pairs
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
# id: (repeatable, script). 4, 5 and 6 only hold the level cap breaks.
EVENTS = {
    0: (False, script('aplayer 1', 'money 100', 'item 1 3', 'splayer 0', 'stage 4 0', 'scene 0 5 6 2')),
    1: (False, script(
        'say 1 1 "少年，你终于醒了。昨夜妖兽袭击了村子，许多人都受了伤，你的伙伴也不见了踪影。村外的妖狼越来越多，我们需要有人站出来。"',
        'choose 1 1 "你愿意帮助村子吗？" "愿意|不愿意"',
        'if choice=0', 'say 1 1 "太好了！这些东西你拿着。"', 'item 2 99', 'item 16 1', 'item 17 1', 'money 100',
        'amission 1 "消灭村外的妖狼"', 'smission 1 1', 'amission 2 "寻找失踪的伙伴"', 'end',
        'if choice=1', 'info "村长叹了口气"', 'end')),
    2: (False, script('say 4 2 "李逍，我也要一起去！"', 'aplayer 2', 'fplayer 2', 'jplayer 2', 'aplayer 3', 'dplayer 3',
                      'magic 1 1 24', 'magic 0 2 25', 'item 10 1', 'equip 1 10', 'item 12 1', 'equip 1 12', 'equip 1 12 0',
                      'state 10 -2', 'levelup 1')),
    3: (True, script('random 1', 'if event[0]', 'money 1', 'end', 'if !event[6]', 'money 1', 'end',
                     'if item[1,3]', 'money 1', 'end', 'if item[1,4]', 'money 1000', 'end',
                     'if money>50&money<1000', 'money 1', 'end', 'if (choice=0)|(choice=1)', 'money 1', 'end',
                     'if result=0', 'money 1', 'end', 'if random=0', 'money 1', 'end',
                     'if (x[0]=5)&(y[0]=5)', 'money 1', 'end', 'if (ml>0)&!(al=1)', 'money 1', 'end',
                     'if part=1', 'money 1', 'end', 'if (verify=0)&(last=0)', 'money 1', 'end',
                     'if pay', 'money 1000', 'end', 'if ml<0', 'money 1000', 'end', 'if !(ml>0)', 'money 1000', 'end',
                     'if event[0]', 'if money>0', 'money 1', 'end', 'end', 'say 5 0 "命里有时终须有。"')),
    4: (False, ''), 5: (False, ''), 6: (False, ''),
    7: (False, script('fadeout', 'in', 'black 10 "第一章" "妖兽来袭"', 'flash 2 255 0 0', 'film 1', 'delay 5', 'film 0',
                      'movie 1', 'delay 5', 'movie 0', 'mask 3', 'delay 5', 'mask 0', 'image /other/7.png 0 0', 'black 5',
                      'image', 'imagemap 1', 'delay 5', 'imagemap', 'text "告示" "村口有妖兽出没"', 'delay 5', 'text',
                      'poem 1 "春眠不觉晓" "处处闻啼鸟"', 'mark 61 31 4 6', 'mark 10 32 4 8', 'delay 5', 'mark 61', 'mark 10',
                      'fadeout', 'fadein')),
    8: (False, script('csprite 20 10 7 2 0 0', 'csprite 22 6 8 2 0 0', 'cserial 1 auto,0/xmove,1/wait,2/ymoveto,9/xmoveto,10/ymove,-1/'
                      'cspeed,2/aspeed,2/turn,1/state,0/auto,1/free,1/free,0/pause/continue/trigger,15/action/over/',
                      'caction 2 info,仙鹤鸣叫/', 'csprite 21 仙鹤 10 8 2 0 2 2 4*2*3 1 still 0 0 0 18 32',
                      'saction 21 2', 'sserial 21 1', 'control 21 serial', 'msprite 20 11 7 2', 'show 20 0', 'delay 3', 'show 20 1',
                      'aspeed 21 1', 'cspeed 0 3', 'sanimation 4*2*2', 'sanimation 4*2*3', 'splayer 1', 'splayer 0',
                      'push 22', 'map 0 2 2 3', 'map 2 2 2 7', 'scenter 21', 'pcenter 10 10 4', 'scenter 0',
                      'dsprite 20', 'dserial', 'cspeed 0 2', 'backward')),
    9: (False, script('psound 6.mid 1', 'ssound', 'csound 66', 'psound 5.mid -1')),
    10: (True, script('asave', 'payment 1 2 5', 'if pay', 'info "付款成功"', 'end', 'if !pay', 'info "没有付款"', 'end',
                      'psave', 'money 500', 'pload')),
    11: (False, script('say -1 0 "妖王：你来送死吗？"', 'fight 0 1 1 1 13 "妖王：哈哈哈……&妖王：可恶……&"',
                       'if result=1', 'stage 0 2', 'end')),
    12: (False, script('say 7 0 "嗷呜！"', 'psound 1.mid -1', 'fight 0 0 1 1 11 "头目：嗷呜！@头目：上！&头目：呜……&"',
                       'if result=1', 'smission 1 2', 'dsprite 7', 'end')),
    13: (True, script('choose 8 8 "旅途结束了吗？" "结束旅程|再想想"', 'if choice=1', 'halt', 'end', 'stage 0 2')),
    14: (True, script('choose -1 0 "回到标题画面？" "回去|取消"', 'if choice=0', 'reset', 'end')),
    15: (True, script('info "仙鹤飞走了"')),
    16: (True, script('choose 9 9 "来切磋一下？" "树妖|妖王"', 'if choice=0', 'fight 0 0 1 1 12', 'end',
                      'if choice=1', 'fight 0 0 1 1 13', 'end', 'if result=0', 'say 9 9 "再练练吧。"', 'end')),
}


def events():
    b = i32(len(EVENTS))
    for k in sorted(EVENTS):
        rep, s = EVENTS[k]
        b += i32(k) + boolean(False) + boolean(rep) + text(s or None)
    put('event.bin', b)


# ---- property.bin ----
# id: name, [sprite id, class, then the stats: level, exp, max hp, hp, max mp, mp, attack, hit,
# defence, 9, speed, critical, dodge, flee, 14-17 elements, money], magic or moves, drops
FIGHTERS = {
    1: ('李逍', [1, 1, 1, 0, 80, 80, 30, 30, 12, 90, 5, 0, 10, 10, 5, 60, 0, 0, 0, 0, 0], [21], None),
    2: ('林月', [2, 2, 3, 0, 70, 70, 60, 60, 9, 90, 4, 0, 12, 5, 10, 60, 0, 0, 0, 0, 0], [24, 25], None),
    3: ('老兵', [3, 1, 1, 0, 60, 60, 0, 0, 10, 90, 6, 0, 6, 5, 5, 60, 0, 0, 0, 0, 0], None, None),
    11: ('妖狼', [11, 0, 1, 40, 30, 30, 0, 0, 10, 80, 2, 0, 8, 5, 5, 0, 0, 0, 0, 0, 25], None, [1, 100]),
    12: ('树妖', [12, 0, 2, 20, 40, 40, 20, 20, 8, 80, 3, 0, 6, 0, 0, 0, 0, 0, 0, 0, 15],
         [26, 0, -2, 0, 26, -1], [2, 50]),
    13: ('妖王', [13, 0, 5, 100, 900, 900, 0, 0, 999, 100, 50, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0], None, None),
}


def properties():
    b = i32(len(FIGHTERS))
    for k in sorted(FIGHTERS):
        name, stats, moves, drops = FIGHTERS[k]
        b += i32(k) + text(name) + text(nums(stats)) + text(None) + text(nums(moves)) + text(nums(drops))
    put('property.bin', b)


# ---- item.bin ----
# id: kind, name, description, price, buffs (stat, mode, amount, turns), effects: [0] icon, then
# usable 0-5: animation, hp mode, hp, mp mode, mp, stat/amount pairs;
# equipment 10-14: class (0 any), 0, then stat/slot/amount triples;
# magic 20-25: animation, mp cost, scaling stat, hp mode, hp, mp mode, mp
ITEMS = {
    1: (0, '金创药', '恢复50点生命', 20, None, [1, 8, 1, 50, 1, 0]),
    2: (0, '止血草', '恢复20点生命', 10, None, [2, 8, 1, 20, 1, 0]),
    3: (1, '回灵散', '全体恢复三成生命', 50, None, [3, 8, 2, 30, 1, 10]),
    4: (2, '还魂丹', '复活一人', 80, None, [4, 8, 2, 50, 1, 0]),
    5: (4, '雷火符', '对一个敌人造成40点伤害', 30, None, [5, 8, 1, -40, 1, 0]),
    6: (5, '天雷符', '对全体敌人造成25点伤害', 60, None, [6, 8, 1, -25, 1, 0]),
    7: (0, '力量果', '永久提升攻击', 100, None, [7, 8, 1, 0, 1, 0, 6, 2]),
    8: (1, '战鼓', '三回合内全体攻击提升两成', 40, [6, 2, 20, 3], [8, 8, 1, 0, 1, 0]),
    10: (10, '木剑', '攻击+5', 60, None, [10, 0, 0, 6, 0, 5]),
    11: (10, '铁剑', '李逍专用 攻击+10 暴击+5', 150, None, [11, 1, 0, 6, 0, 10, 11, 0, 5]),
    12: (11, '布衣', '防御+4', 50, None, [12, 0, 0, 8, 0, 4]),
    13: (12, '发簪', '林月专用 魔法上限+20', 80, None, [13, 2, 0, 4, 0, 20]),
    14: (13, '皮带', '闪避+3', 40, None, [14, 0, 0, 12, 0, 3]),
    15: (14, '草鞋', '速度+2', 30, None, [15, 0, 0, 10, 0, 2]),
    16: (15, '村庄地图', '画着村子周围的地形', 0, None, [16]),
    17: (30, '令牌', '村长的信物', 0, None, [17]),
    21: (20, '回春术', '恢复一人40点生命', 0, None, [21, 6, 5, 0, 1, 40, 1, 0]),
    22: (24, '火球术', '火焰攻击一个敌人', 0, None, [22, 7, 6, 14, 2, 150, 1, 0]),
    23: (25, '烈焰', '火焰攻击全体敌人', 0, None, [23, 7, 10, 0, 2, 100, 1, 0]),
    24: (21, '治愈阵', '全体恢复三成生命', 0, None, [24, 6, 8, 0, 2, 30, 1, 0]),
    25: (22, '复活术', '复活一人', 0, None, [25, 6, 12, 0, 2, 50, 1, 0]),
    26: (24, '妖火', '妖怪的火焰', 0, None, [26, 7, 0, 0, 1, 15, 1, 0]),
    92: (0, '仙丹', '恢复全部生命', 200, None, [92, 8, 2, 100, 2, 100]),
    100: (3, '复活药', '复活全体', 300, None, [100, 8, 2, 100, 2, 100]),
    101: (1, '驱魔香', '本场景内不再遇敌', 30, None, [101, 8, 1, 0, 1, 0]),
}


def items():
    b = i32(len(ITEMS))
    for k in sorted(ITEMS):
        kind, name, desc, price, buffs, eff = ITEMS[k]
        b += i32(k) + i8(kind) + text(name) + text(desc) + i16(price) + text(nums(buffs)) + text(nums(eff))
    put('item.bin', b)


# ---- effect.bin ----
# animations: header (mode, type, one cue per frame: >0 screen effect, <0 target reaction),
# then per frame groups of 5 bytes (sheet, frame, x, y, layer), or one byte naming an earlier frame
def effects():
    sheets = {1: 3}
    b = i16(max(sheets)) + i16(len(sheets)) + b''.join(i8(k) + i8(v) for k, v in sheets.items())
    frames = [[0, 0, 0, 2, -5], [1, 0, -16, -16, 0], [1, 1, -16, -16, 0], [0]]
    b += i16(11)
    for _ in range(11):
        b += i16(len(frames)) + b''.join(i16(len(f)) + b''.join(i8(v) for v in f) for f in frames)
    put('effect.bin', b)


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


def walled(w, h):
    coll = [0] * (w * h)
    for i in range(w * h):
        if i % w in (0, w - 1) or i // w in (0, h - 1):
            coll[i] = 7
    return [1] * (w * h), coll


def still(sid, name, x, y, d, touch):
    return (sid, name, x, y, d, 0, 0, 2, '4*2*3', 1, 'still', None, 0, touch)


def scenes():
    # the village: the hero starts at 5,6 facing down, with people on each side
    w, h = 20, 24
    base, coll = walled(w, h)
    overlay = [0] * (w * h)
    for y in range(1, 11):       # a fence
        coll[y * w + 8] = 7
        base[y * w + 8] = 2
    overlay[12 * w + 3] = 3      # a tree top that hides the hero
    base[20 * w + 3] = 4         # water, animated below
    mapdata(0, w, h, base, overlay, coll, [(2, [4, 5, 6])])
    sprites = [
        still(1, '村长', 5, 10, 0, script('if event[1]', 'say 1 1 "村外的妖狼越来越多了，千万小心。"', 'end', 'trigger 1')),
        (2, '村民', 12, 12, 2, 0, 2, 2, '4*2*3', 1, 'auto', None, 2, script('say 2 0 "今天天气不错。"')),
        (3, '卫兵', 14, 4, 1, 0, 2, 2, '4*2*3', 1, 'serial', script('xmove 2', 'wait 4', 'xmoveto 14', 'turn 2', 'wait 4'),
         0, None),
        still(4, '林月', 3, 6, 1, script('trigger 2')),
        still(5, '算命先生', 5, 4, 2, script('trigger 3')),
        still(6, '商人', 7, 6, 3, script('choose 6 11 "要买还是要卖？" "买|卖"', 'if choice=0', 'shop 0 1 1 2 100 3 4 5 8 10 11 12 13 14 15 101',
                                          'end', 'if choice=1', 'shop 1', 'end')),
    ]
    regions = [([(4, 7)], script('trigger 7')), ([(6, 7)], script('trigger 8')), ([(4, 5)], script('trigger 9')),
               ([(6, 5)], script('trigger 10')), ([(4, 9)], script('scene 1 2 2 2'))]
    scene(0, 0, 0, None, True, regions, script('fadein', 'psound 5.mid -1'), sprites)

    # the field: random fights, the wolf leader, the demon king and the hermit
    w, h = 20, 20
    base, coll = walled(w, h)
    mapdata(1, w, h, base, None, coll, [])
    sprites = [still(7, '妖狼头目', 6, 2, 3, script('trigger 12')), still(8, '仙人', 1, 3, 1, script('trigger 13')),
               still(9, '教头', 2, 6, 0, script('trigger 16'))]
    regions = [([(1, 2)], script('scene 0 4 8 2')), ([(2, 1)], script('nofight', 'info "这里很安全"')),
               ([(4, 1)], script('trigger 11')), ([(3, 1)], script('trigger 14'))]
    scene(1, 0, 1, [1, 11, 60, 50, 40, 12, 40, 50, 60], False, regions, script('fadein'), sprites)


def art():
    for n in range(3):
        png('other/%d.png' % n, 176, 208)
    sizes = {3: (240, 320), 4: (80, 20), 5: (80, 20), 6: (312, 60), 7: (100, 60), 19: (10, 6), 20: (256, 128),
             21: (112, 16), 22: (266, 16), 23: (20, 10), 24: (40, 10), 25: (120, 19), 26: (4, 19), 27: (152, 10),
             28: (64, 28), 29: (60, 14), 30: (14, 7), 31: (64, 16), 33: (10, 10), 34: (70, 9), 35: (56, 62),
             36: (60, 8), 37: (60, 8), 38: (272, 18), 39: (270, 16), 40: (144, 108), 41: (77, 9), 42: (80, 11),
             43: (80, 10), 44: (80, 10), 45: (80, 10), 46: (80, 10), 47: (16, 16), 50: (80, 18), 51: (256, 32),
             52: (24, 12), 60: (64, 16)}
    for n, (w, h) in sizes.items():
        png('other/%d.png' % n, w, h)
    png('sprite/0.png', 216, 32)
    png('sprite/1.png', 216, 32)
    png('sprite/2.png', 16, 16)
    png('mappic/0.png', 128, 32)
    png('mappic/1.png', 240, 320)
    for n in (1, 2, 3, 4, 5, 6, 7, 8, 9, 11):
        png('face/%d.png' % n, 48, 48)
    for n in (21, 22, 23):
        png('face/%d.png' % n, 48, 32)
    for n in (31, 32):
        png('face/%d.png' % n, 48, 16)
    for n in (1, 2, 3):
        png('fighter/%d.png' % n, 120, 48)
    for n in (11, 12, 13):
        png('fighter/%d.png' % n, 96, 48)
    png('effect/1.png', 96, 32)
    for n in range(7):
        midi('audio/%d.mid' % n)


if __name__ == '__main__':
    cfg(); events(); properties(); items(); effects(); scenes(); art()

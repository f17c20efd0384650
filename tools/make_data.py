#!/usr/bin/env python3
"""Writes the 190 scenario ("18路诸侯反董卓") that unnamed.BattleThread reads:

  src/main/resources/lib200.jg          generals, cities and forces (BattleThread.loadResources)
  src/main/resources/M<nn>1.dat, M<nn>2.dat   battle map of city nn = 01..46 (BattleThread.loadMap)

Usage: python3 tools/make_data.py   (standard library only; the outputs are committed)
"""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Force f = 1..19: (ruler, {city: serving generals}). The ruler's city is his capital and he
# governs it; other cities are governed by their lowest id, which is also their slot 0.
FORCES = [
    (24,  {12: [24, 26, 27, 28, 29, 30, 31, 32, 37]}),               # 1 曹操 陈留
    (1,   {7: [1, 2, 3, 4]}),                                        # 2 刘备 平原
    (13,  {37: [13, 15, 16, 17, 18, 19, 21, 241], 36: [20, 22]}),     # 3 孙坚 长沙
    (5,   {15: [5, 8, 9, 10], 16: [7, 11, 12, 247, 250]}),            # 4 马腾 武威
    (71,  {24: [71, 72, 73, 74, 75, 76, 77], 25: [80, 225], 23: [78, 79]}),  # 5 刘焉 成都
    (81,  {18: [81, 82, 84, 85, 97, 103, 104, 106, 199], 20: [86, 90, 91, 92, 93, 94, 99, 100],
           19: [107, 108, 109, 110], 17: [96, 105]}),                # 6 董卓 长安
    (60,  {31: [60, 61, 62, 63, 65, 66, 68], 32: [69, 70, 222, 253, 283]}),  # 7 刘表 襄阳
    (38,  {5: [38, 39, 40, 41, 42, 43, 48, 50, 51, 53]}),            # 8 袁绍 南皮
    (144, {29: [144, 145, 146, 147, 148, 151, 152, 153], 14: [149, 150, 154, 155]}),  # 9 袁术 宛
    (124, {22: [124, 125, 126, 127, 128, 259]}),                     # 10 张鲁 汉中
    (139, {2: [139, 140, 141, 142], 3: [131, 143]}),                 # 11 公孙瓒 北平
    (112, {1: [112, 113, 114]}),                                     # 12 公孙度 襄平
    (119, {8: [119, 120, 121]}),                                     # 13 孔融 北海
    (177, {9: [177, 179, 180, 181, 182, 186], 10: [183, 185]}),      # 14 陶谦 下邳
    (132, {6: [132, 133, 134, 135, 136, 137, 138]}),                 # 15 韩馥 邺
    (115, {11: [115, 117, 118]}),                                    # 16 刘岱 濮阳
    (95,  {13: [95]}),                                               # 17 张邈 许昌
    (216, {41: [216, 217]}),                                         # 18 严白虎 吴
    (168, {4: [168, 171, 173, 174]}),                                # 19 张杨 晋阳
]
# Free generals on the map from the start (serving flag 0): found by 搜索, then 登用.
HIDDEN = {12: [205, 221], 8: [122], 2: [234], 6: [59, 214], 5: [47, 52, 56], 13: [116, 220],
          11: [33], 19: [228], 30: [162, 164], 38: [271], 39: [188], 26: [274], 31: [211]}
# Later debuts: general -> (year, city); they join that city's free list in January.
LATER = {314: (194, 30), 264: (196, 39), 349: (198, 37), 309: (201, 20), 356: (207, 30),
         362: (205, 31), 333: (203, 41), 445: (220, 16), 468: (225, 14)}
# Heirs of debutGeneralIds[0..25] in BattleThread: they arrive beside their parent, so their
# own debut year (0) never comes.
HEIRS = [6, 34, 35, 36, 44, 45, 64, 200, 239, 240, 248, 249, 257, 262, 269, 272, 273, 282,
         285, 287, 289, 290, 291, 292, 293, 294]

RULERS = [r for r, _ in FORCES]


def general(g, serving, year, city):
    """17-byte record. Stats are a plain rule of the id."""
    ruler = g in RULERS
    war, intel = 30 + g * 37 % 66, 30 + g * 59 % 66      # 30..95
    charisma, health = 25 + g * 23 % 71, 60 + g * 7 % 40  # 25..95, 60..99
    soldiers = 1000 if ruler else 100 * (3 + g % 6)       # 300..800
    loyalty = 100 if ruler else 70 + g * 11 % 30
    troop, level, exp, weapon, armor = 1 + g % 3, 1, 0, 0, 24
    return bytes([serving, level, troop, war]) + soldiers.to_bytes(2, 'little') + bytes(
        [charisma, health, intel]) + year.to_bytes(2, 'little') + bytes(
        [loyalty, exp & 255, city, exp >> 8, weapon, armor])


def city(c, owner, governor):
    """21-byte record: owner, governor, 民忠, gold, food, farming, commerce, population, 防灾,
    facilities (1 shop, 2 academy, 4 clinic, 8 market), two unused bytes."""
    le = lambda v, n=2: v.to_bytes(n, 'little')
    return (le(owner) + le(governor) + bytes([55 + c * 7 % 40]) + le(800 + c * 137 % 2000)
            + le(1500 + c * 251 % 5000) + le(200 + c * 53 % 600) + le(200 + c * 71 % 600)
            + le(60000 + c * 7919 % 300000, 4) + bytes([c * 13 % 50, c % 16, 0, 0]))


def java_random_bytes(seed, n):
    """Low bytes of n successive java.util.Random(seed).nextInt() values."""
    mask = (1 << 48) - 1
    s = (seed ^ 0x5DEECE66D) & mask
    for _ in range(n):
        s = (s * 0x5DEECE66D + 0xB) & mask
        yield (s >> 16) & 255


def scenario():
    place, owner, gov = {}, {}, {}  # general -> (serving, year, city); city -> owner / governor
    for ruler, cities in FORCES:
        assert ruler == min(cities[next(iter(cities))]), ruler  # ruler heads his capital's list
        for c, gs in cities.items():
            assert len(gs) <= 10 and c not in owner
            owner[c], gov[c] = ruler, min(gs)
            place.update((g, (1, 190, c)) for g in gs)
    for c, gs in HIDDEN.items():
        place.update((g, (0, 190, c)) for g in gs)
    place.update((g, (0, y, c)) for g, (y, c) in LATER.items())
    listed = sum(len(v) for _, cs in FORCES for v in cs.values()) + sum(map(len, HIDDEN.values()))
    assert len(place) == listed + len(LATER) and not set(place) & set(HEIRS)
    recs = {g: general(g, *place.get(g, (0, 0, 0))) for g in range(1, 480)}
    order = [240] + [g for k in range(1, 240) for g in (480 - k, k)]
    plain = b''.join(recs[g] for g in order)
    plain += b''.join(city(c, owner.get(c, 0), gov.get(c, 0)) for c in range(1, 47))
    plain += b''.join(r.to_bytes(2, 'little') for r in RULERS)
    assert len(plain) == 9147 and len(set(RULERS)) == 19
    return bytes(p ^ k for p, k in zip(plain, java_random_bytes(88, len(plain))))


PLAIN, CITY, FOREST, WATER, MOUNTAIN = 7, 15, 20, 10, 26  # raw codes; classes 0, 2, 5, 6, 7


def battle_map(n):
    """19 x 32 raw codes: blocks of 3 x 4 cells are plain, forest, mountain or water by a fixed rule,
    with open plain around the city tile and where the attackers stand (8-9 columns away)."""
    cr, cc = 2 + n * 7 % 15, 3 + n * 11 % 26  # city tile: rows 2..16, columns 3..28
    side = -1 if cc > 15 else 1
    tiles = []
    for r in range(19):
        for c in range(32):
            br, bc = r // 3, c // 4
            t = [PLAIN, PLAIN, PLAIN, FOREST, FOREST, MOUNTAIN, WATER][(n * 5 + br * 3 + bc * (br + 2)) % 7]
            near = abs(r - cr) <= 4 and -3 <= (c - cc) * side <= 12
            tiles.append(CITY if (r, c) == (cr, cc) else PLAIN if near else t)
    assert {PLAIN, CITY, FOREST, WATER, MOUNTAIN} <= set(tiles) and tiles.count(CITY) == 1
    return tiles


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'lib200.jg'), 'wb') as f:
        f.write(scenario())
    for n in range(1, 47):
        for part, tiles in (('1', battle_map(n)), ('2', [0] * 608)):
            with open(os.path.join(OUT, 'M%02d%s.dat' % (n, part)), 'w', newline='') as f:
                f.write(','.join(map(str, tiles)))


if __name__ == '__main__':
    main()

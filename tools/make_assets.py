#!/usr/bin/python3
"""Writes the game's placeholder art, sounds and data tables (run once from the repo root with
Debian's python3 and python3-pil; the outputs are committed):
  assets/images/NAME.png  one solid shape per image, sized to the largest region the code clips
  res/drawable/*.png      the story scenes and the skip mark
  res/raw/*.wav           short plain tones for the music and effects
  res/raw/TABLE           animation tables in GameView2.loadTable's format
  res/raw/goods, prop     item/skill and unit stats for loadGoodsInfo and loadItemInfo
"""
import math
import os
import struct
import wave

from PIL import Image, ImageDraw, ImageFont

FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'

NAMES = ["b0", "b1", "b2", "b3", "b4", "b5", "bg1", "bg2", "bg3", "bg4", "bg5", "box", "button1",
         "button2", "e0", "e1", "e10", "e11", "e12", "e13", "e14", "e15", "e2", "e3", "e4", "e5",
         "e6", "e7", "e8", "e9", "eff1", "eff2", "eff3", "eff4", "eff5", "eff6", "eff7", "eff8",
         "eff81", "eff9", "fire2", "fire3", "fire4", "font1", "font10", "font11", "font2", "font3",
         "font4", "font5", "font6", "font7", "font8", "font9", "h1", "h2", "h3", "h4", "h5", "h6",
         "laojia", "load1", "lose", "menu1", "menu10", "menu11", "menu12", "menu13", "menu14",
         "menu15", "menu16", "menu17", "menu19", "menu2", "menu20", "menu21", "menu22", "menu23",
         "menu24", "menu25", "menu26", "menu27", "menu28", "menu29", "menu3", "menu4", "menu5",
         "menu6", "menu7", "menu8", "menu9", "music", "number1", "number2", "number3", "number4",
         "number5", "number6", "number7", "number8", "number9", "open1", "open2", "open3",
         "prompt1", "prompt2", "prompt3", "prompt4", "prompt5", "r0", "r1", "r2", "r3", "r4", "r5",
         "r6", "r7", "r8", "r9", "skill1", "skill2", "skill3", "skill4", "skill5", "skill6", "up",
         "up2", "vipshop", "vipshop1", "win", "zhenfa1", "zhenfa2", "zhenfa3", "zhenfa4",
         "zhenfa5", "story1", "story2", "story3", "story4", "headframe", "littermapframe",
         "soildeframe", "soildezhonglei", "mapinfo", "skillkuang", "loseframe", "losebg",
         "aboutbg", "tubiao", "button_buy", "vip_cover"]

UNIT = (60, 80)
EFFECT = (60, 60)
FULL = (800, 480)
ALLY, PLAYER, ENEMY, BOSS, BASE = (60, 110, 220), (230, 190, 40), (200, 50, 50), (150, 60, 180), (120, 30, 30)
FX, PANEL, BG, BUTTON, PRESSED, BAR = (250, 140, 30), (70, 80, 110), (40, 90, 60), (40, 140, 70), (230, 200, 40), (190, 40, 40)

# name: (size, colour or None for clear, labels as (x, y, w, h, word[, fill colour]))
SPEC = {}
for n in ["b0", "b1", "b2", "b3", "b4", "b5"]:
    SPEC[n] = (UNIT, BOSS, [])
for i in range(16):
    SPEC["e%d" % i] = (UNIT, ENEMY, [])
for i in range(10):
    SPEC["r%d" % i] = (UNIT, PLAYER if i == 0 else ALLY, [])
SPEC["laojia"] = ((120, 160), BASE, [])
for n in ["eff4", "eff7", "eff81", "fire2", "fire3", "fire4", "skill1", "skill2", "skill3", "skill4",
          "skill5", "skill6", "up", "zhenfa1", "zhenfa2", "zhenfa3", "zhenfa4", "zhenfa5"]:
    SPEC[n] = (EFFECT, FX, [])
for n in ["bg1", "bg2", "bg3", "bg4", "bg5"]:
    SPEC[n] = (FULL, BG, [])
for n in ["h1", "h2", "h3", "h4", "h5", "h6"]:
    SPEC[n] = (FULL, PANEL, [(0, 200, 800, 80, "TAP")])
SPEC["open1"] = (FULL, (30, 50, 90), [])
SPEC["losebg"] = ((800, 440), (20, 20, 20), [])   # leaves the soft keys' bottom strip uncovered
SPEC["menu24"] = (FULL, PANEL, [])
SPEC["menu29"] = (FULL, (50, 70, 50), [])
SPEC["menu19"] = (FULL, PANEL, [])
SPEC["vipshop1"] = (FULL, PANEL, [(90 + (0, 225, 445)[i % 3], (70, 160, 250, 345)[i // 3], 185, 75, "PACK %d" % (i + 1))
                                  for i in range(12)] + [(725, 0, 75, 65, "BACK")])
SPEC["menu1"] = ((600, 400), PANEL, [])
SPEC["menu4"] = ((700, 400), PANEL, [(0, 0, 700, 60, "HELP")])
SPEC["aboutbg"] = ((700, 400), PANEL, [(0, 0, 700, 60, "ABOUT")])
for n in ["menu8", "menu14", "menu15"]:
    SPEC[n] = ((600, 300), PANEL, [])
SPEC["menu12"] = ((400, 300), PANEL, [(0, 0, 400, 60, "WIN")])
SPEC["menu2"] = ((600, 60), PANEL, [])
SPEC["menu22"] = ((300, 320), PANEL, [])
SPEC["loseframe"] = ((400, 200), PANEL, [(0, 0, 400, 200, "LOSE")])
SPEC["story1"] = SPEC["story2"] = SPEC["story3"] = SPEC["story4"] = ((800, 400), PANEL, [])
SPEC["button1"] = ((70, 75), BUTTON, [(0, 0, 70, 75, "GO")])
SPEC["button2"] = ((109, 56), BUTTON, [(0, 0, 54, 56, "<>"), (55, 0, 54, 56, "<>")])
SPEC["eff1"] = ((35, 140), FX, [])
SPEC["eff2"] = ((263, 90), FX, [])
SPEC["eff3"] = ((252, 242), FX, [])
SPEC["eff5"] = ((104, 67), FX, [])
SPEC["eff6"] = ((174, 46), FX, [])
SPEC["eff8"] = ((276, 100), FX, [])
SPEC["eff9"] = ((102, 300), FX, [])
SPEC["font1"] = ((163, 258), BUTTON, [(0, 2, 139, 31, "START"), (0, 56, 139, 34, "MORE"), (0, 112, 139, 34, "HELP"),
                                     (33, 167, 64, 33, "ABOUT"), (0, 219, 139, 33, "EXIT")])
SPEC["font2"] = ((163, 258), PRESSED, [(0, 0, 163, 39, "START"), (0, 55, 163, 39, "MORE"), (0, 109, 163, 41, "HELP"),
                                      (0, 164, 163, 39, "ABOUT"), (0, 218, 163, 40, "EXIT")])
SPEC["font10"] = ((200, 70), BUTTON, [(0, 0, 100, 70, "PAUSE"), (100, 0, 100, 70, "MENU")])
SPEC["font3"] = ((144, 127), BUTTON, [(0, 1, 144, 42, "START"), (0, 88, 73, 39, "BACK")])
SPEC["font4"] = ((144, 127), PRESSED, [(0, 1, 144, 42, "START"), (0, 88, 73, 39, "BACK")])
SPEC["font5"] = ((192, 102), PANEL, [(0, 51, 192, 51, "HELP")])
SPEC["font6"] = ((106, 171), PRESSED, [(0, 0, 106, 58, "UNITS"), (0, 59, 106, 56, "ITEMS"), (0, 116, 106, 55, "FORMS")])
SPEC["font7"] = ((97, 148), BUTTON, [(0, 0, 97, 50, "UNITS"), (0, 50, 97, 49, "ITEMS"), (0, 99, 97, 49, "FORMS")])
SPEC["font8"] = ((90, 90), BUTTON, [(0, 0, 90, 42, "OK")])
PAUSE_WORDS = [(0, 54, 208, 50, "RESUME"), (0, 105, 208, 51, "ABOUT"), (0, 157, 208, 52, "HELP"), (0, 210, 208, 50, "MENU")]
SPEC["font9"] = ((407, 262), BUTTON, PAUSE_WORDS + [(210, 50, 197, 43, "RESUME"), (210, 97, 197, 43, "ABOUT"),
                                                    (210, 144, 197, 45, "HELP"), (210, 192, 197, 45, "MENU")])
SPEC["load1"] = ((362, 190), BAR, [])
SPEC["menu10"] = ((168, 203), PANEL, [])
SPEC["menu11"] = ((686, 106), (110, 110, 110), [])
SPEC["menu13"] = ((686, 106), FX, [])
# each chapter's number where its tap region falls; chapter 1's box stops short of chapter 2's sheet
SPEC["menu17"] = ((821, 1076), (90, 150, 90), [(227, 476, 98, 131, "1"), (325, 254, 122, 130, "2"), (76, 223, 122, 115, "3"),
                                               (348, 14, 130, 129, "4"), (37, 26, 156, 138, "5")])
SPEC["menu20"] = ((235, 714), PANEL, [])
SPEC["menu21"] = ((220, 201), BAR, [])
SPEC["menu23"] = ((55, 61), (30, 30, 30), [])
SPEC["menu25"] = ((250, 487), PANEL, [])
SPEC["menu26"] = ((39, 21), BAR, [])
SPEC["menu27"] = ((180, 110), PANEL, [(0, 0, 180, 39, "STAGE")])
SPEC["menu28"] = ((264, 44), FX, [])
SPEC["menu3"] = ((558, 117), ALLY, [])
SPEC["menu5"] = ((73, 166), PRESSED, [])
# stage grid: open box, alternate open box, locked box (the selection frame and the star are drawn in image)
SPEC["menu6"] = ((85, 264), None, [(0, 0, 84, 59, "", BUTTON), (0, 63, 84, 59, "", (40, 110, 150)),
                                   (0, 127, 84, 59, "LOCK", (90, 90, 90))])
SPEC["menu7"] = ((346, 104), BAR, [])
SPEC["menu9"] = ((276, 288), PANEL, [])
SPEC["music"] = ((227, 77), BUTTON, [(0, 0, 75, 77, "ON"), (77, 0, 150, 77, "OFF")])
SPEC["headframe"] = ((300, 80), PANEL, [])
SPEC["littermapframe"] = ((230, 60), PANEL, [])
SPEC["soildeframe"] = ((800, 68), PANEL, [])
SPEC["soildezhonglei"] = ((495, 122), ALLY, [(i * 55, r * 61, 55, 61, str(i + 1)) for r in range(2) for i in range(9)])
SPEC["skillkuang"] = ((222, 130), PANEL, [])
SPEC["tubiao"] = ((80, 70), PRESSED, [(0, 0, 80, 70, "VIP")])
SPEC["button_buy"] = ((120, 82), BUTTON, [(0, 0, 120, 41, "BUY"), (0, 41, 120, 41, "BUY")])
SPEC["vip_cover"] = ((150, 80), (60, 60, 60), [])
# digit strips: cell width, height; ten digits then a slash
DIGITS = {"number1": (12, 16), "number2": (14, 18), "number3": (14, 18), "number4": (14, 18),
          "number5": (18, 24), "number6": (9, 12), "number7": (17, 24), "number8": (17, 24),
          "number9": (14, 18)}


def font(size):
    return ImageFont.truetype(FONT, max(6, size))


def image(name):
    if name in DIGITS:
        w, h = DIGITS[name]
        img = Image.new('RGBA', (w * 11, h), (0, 0, 0, 0))
        d = ImageDraw.Draw(img)
        for i, ch in enumerate("0123456789/"):
            d.text((i * w + w // 2, h // 2), ch, fill=(255, 255, 255, 255), font=font(h - 2), anchor='mm')
        return img
    (w, h), colour, words = SPEC.get(name, ((64, 64), (128, 128, 128), []))
    img = Image.new('RGBA', (w, h), colour + (255,) if colour else (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    for x, y, rw, rh, word, *fill in words:
        ink = (0, 0, 0, 255) if sum(fill[0] if fill else colour) > 450 else (255, 255, 255, 255)
        d.rectangle((x, y, x + rw - 1, y + rh - 1), fill=fill[0] + (255,) if fill else None, outline=ink)
        size = min(rh * 2 // 3, rw * 4 // (3 * max(1, len(word))))
        d.text((x + rw // 2, y + rh // 2), word, fill=ink, font=font(size), anchor='mm')
    if name == "menu6":
        d.rectangle((0, 186, 84, 245), outline=PRESSED + (255,), width=4)
        d.polygon([(8 + (8 if i % 2 == 0 else 3) * math.sin(i * math.pi / 5), 256 - (8 if i % 2 == 0 else 3) * math.cos(i * math.pi / 5))
                   for i in range(10)], fill=(255, 220, 0, 255))
    return img


# ---- animation tables -------------------------------------------------------------------------
TABLES = ["b0", "b1", "b2", "b3", "b4", "b5", "e0", "e1", "e10", "e11", "e12", "e13", "e14", "e15",
          "e2", "e3", "e4", "e5", "e6", "e7", "e8", "e9", "eff4", "eff7", "fire2", "fire3", "fire4",
          "goods", "help", "laojia", "prop", "r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8",
          "r9", "skill1", "skill2", "skill3", "skill4", "skill5", "skill6", "up", "zhenfa", "eff",
          "prompt"]
BODY = (-20, -110, 20, 127)          # x1, top, x2, bottom (bytes)
STRIKE = (0, -110, 60, 127)          # reaches an opponent within stepSize 40
SHOT = (-60, -127, 60, 0)            # projectiles and skills
NONE = (0, 0, 0, 0)
EFFECT_FRAMES = {"eff4": 9, "eff7": 19, "fire2": 6, "fire3": 18, "fire4": 12, "skill1": 5, "skill2": 5,
                 "skill3": 4, "skill4": 11, "skill5": 11, "skill6": 17, "up": 7, "zhenfa": 6, "eff": 12,
                 "help": 1, "prompt": 1}
HITTING = {"fire2", "fire3", "fire4", "skill1", "skill2", "skill3", "skill4"}


def table(name):
    if name in EFFECT_FRAMES:
        w, h = EFFECT
        part = (0, 0, -w // 2, -h // 2)
        frames = [(part, NONE, SHOT if name in HITTING else NONE)] * EFFECT_FRAMES[name]
    else:
        w, h = SPEC[name][0]
        part = (0, 0, -w // 2, -h + 20)
        body = (-50, -110, 50, 127) if name == "laojia" else BODY
        frames = []
        for i in range(33):
            strikes = name != "laojia" and (4 <= i <= 7 or i >= 12)
            frames.append((part, body, STRIKE if strikes else NONE))
    out = struct.pack('>h', 1) + struct.pack('>4h', 0, 0, w, h) + struct.pack('>B', len(frames))
    for part, body, strike in frames:
        out += struct.pack('>b', 1) + struct.pack('>4h', *part) + struct.pack('>8b', *(body + strike))
    return out + struct.pack('>b', 0)


def goods():
    # loadGoodsInfo's column for each of the 26 shorts of a row (column 26 is read twice)
    order = [0, 1, 26, 3, 4, 5, 7, 25, 26, 8, 6, 13, 14, 15, 16, 17, 18, 19, 20, 9, 10, 21, 23, 2, 22, 24]
    out = struct.pack('>h', 14)
    for i in range(14):
        col = {0: i, 1: 0 if i < 8 else 1, 2: 10, 22: 5,  # maxMp
               3: 10, 4: 2, 5: 120, 6: 30,                # skill damage
               7: 5, 8: 200,                              # unlock price x100, price per level
               9: 5, 10: 2, 13: 5, 14: 1, 15: 1, 16: 1, 17: 5, 18: 2, 19: 1, 20: 1,
               21: 20, 23: 5, 24: 10, 25: 50, 26: 10}
        out += b''.join(struct.pack('>h', col.get(c, 0)) for c in order)
    return out


def prop():
    out = struct.pack('>h', 9)
    for i in range(9):
        row = [i, 0, 0, 300 + 60 * i, 3 + i, 50 + 10 * i, 30 + 5 * i, 300 + 50 * i, 30 + 5 * i, 50 + 10 * i]
        out += b''.join(struct.pack('>h', v) for v in row)
    return out


def tone(path, freq, seconds):
    with wave.open(path, 'wb') as f:
        f.setnchannels(1)
        f.setsampwidth(2)
        f.setframerate(8000)
        n = int(8000 * seconds)
        f.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * freq * t / 8000))) for t in range(n)))


def main():
    os.makedirs('assets/images', exist_ok=True)
    os.makedirs('res/raw', exist_ok=True)
    os.makedirs('res/drawable', exist_ok=True)
    for n in NAMES:
        image(n).save('assets/images/%s.png' % n, optimize=True)
    for i, colour in enumerate([(60, 60, 120), (60, 120, 60), (120, 60, 60), (120, 120, 60)]):
        img = Image.new('RGB', (800, 400), colour)
        ImageDraw.Draw(img).text((400, 200), "STORY %d" % (i + 1), fill=(255, 255, 255), font=font(60), anchor='mm')
        img.save('res/drawable/story%d.png' % (i + 1), optimize=True)
        Image.new('RGB', (800, 110), (20, 20, 20)).save('res/drawable/story%d_info.png' % (i + 1), optimize=True)
    skip = Image.new('RGB', (100, 60), BUTTON)
    ImageDraw.Draw(skip).text((50, 30), "SKIP", fill=(255, 255, 255), font=font(28), anchor='mm')
    skip.save('res/drawable/pass_cg.png', optimize=True)
    for n in TABLES:
        data = goods() if n == 'goods' else prop() if n == 'prop' else table(n)
        open('res/raw/' + n, 'wb').write(data)
    sounds = ["music1", "menubg", "battle", "vipshop", "house_running", "weapon_beat", "button_shenji",
              "button_choose", "button_click", "button_chubing", "fire_skill", "ice_skill",
              "electricity_skill", "power_skill", "angel_skill", "recovery"]
    for i, n in enumerate(sounds):
        tone('res/raw/%s.wav' % n, 220 + 40 * i, 1.0 if i < 5 else 0.15)


if __name__ == '__main__':
    main()

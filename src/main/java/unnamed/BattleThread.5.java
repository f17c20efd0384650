package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread {
  public boolean running = false;
  public byte[] kinds = new byte[21];
  public short[] slotIds = new short[21];
  public byte[] groupSizes = new byte[21];
  public byte[][] groupMembers = new byte[21][];
  public short[][] groupItemIds;
  public byte[] flagBytes;
  public String[] unitNames;
  public short[] cityOwners;
  public short[] targetIds;
  public byte[] levels;
  public short[] gold;
  public short[] baseSpeed;
  public byte[] unitFlags;
  public byte[] unitCounts;
  public byte[] auxCount;
  public short[] cityPower;
  public byte[] generalStamina;
  public byte[] extraStats;
  public short[][] assignedGenerals;
  public short[][] cellRows;
  public short[][] altIds;
  public byte[][] neighbors;
  public byte[] neighborCounts;
  public byte[] cityDefense;
  public short[] generalStrength;
  public byte[] unitHealth;
  public byte[] cardAttack;
  public byte[] ability;
  public short[] fameLevels;
  public byte aiMode;
  public GameCanvas screen;
  public Random random;
  public byte phase;
  public byte activeUnit;
  public byte currentGroup;
  public short currentUnit;
  public byte[] candidates;
  public byte candidateCount;
  public short activeLeader;
  public byte activeSlot;
  public short baseAttack;
  public short baseDefense;
  public short attackBonus;
  public short baseMaxFood;
  public short[] activeUnits;
  public short[] allyIds;
  public byte activeCount;
  public byte enemyCount;
  // low 5 bits: terrain, 0x40 / 0x80: which side occupies the cell
  public byte[][] grid;
  public byte boardWidth;
  public byte boardHeight;
  public boolean autoPlace;
  public byte[] allyX;
  public byte[] allyY;
  public byte[] allyX2;
  public byte[] allyY2;
  public byte[] enemyStates;
  public byte[] unitStates;
  public byte actionCounter;
  public String statusMessage;
  public boolean autoMode;
  public byte battleOutcome;

  /**
   * The result is clamped to maxStat of the picked unit, so the bonus cannot push it past the
   * maximum.
   */
  public final byte statWithBonus(short[] units, byte count, byte[] states, byte bonus) {
    short unit = pickUnit(units, count, states);
    byte value = (byte) (baseStat(unit) + bonus);
    byte max = maxStat(unit);
    if (value > max) {
      value = max;
    }
    return value;
  }

  /**
   * The checks run from highest to lowest, so the first match wins. Values of 85 and above reach
   * the top four ranks only with enough level as well.
   */
  public final byte getRankLevel(short unitId) {
    byte value = ability[unitId];
    byte level = cityDefense[unitId];
    if (value >= 99 && level >= 8)
      return 16;
    if (value >= 98 && level >= 7)
      return 15;
    if (value >= 97 && level >= 5)
      return 14;
    if (value >= 93 && level >= 4)
      return 12;
    if (value >= 85)
      return 10;
    if (value >= 80)
      return 8;
    if (value >= 60)
      return 6;
    if (value >= 40)
      return 4;
    return 2;
  }

  /**
   * The default of 100 is far above every listed cost.
   */
  public final byte getTerrainCost(byte type) {
    byte cost;
    switch (type) {
      case 9:
      case 15:
      case 13:
      case 11:
      case 10: {
        cost = 10;
        break;
      }
      case 0: {
        cost = 6;
        break;
      }
      case 1: {
        cost = 5;
        break;
      }
      case 2: {
        cost = 4;
        break;
      }
      case 3: {
        cost = 6;
        break;
      }
      case 4: {
        cost = 7;
        break;
      }
      case 8: {
        cost = 10;
        break;
      }
      case 5:
      case 6:
      case 7: {
        cost = 8;
        break;
      }
      case 12:
      case 14: {
        cost = 12;
        break;
      }
      default: {
        cost = 100;
        break;
      }
    }
    return cost;
  }

  /**
   * The area is a square, not a diamond: with range 5 any cell up to 5 steps away on each axis
   * counts, so an 11 by 11 block centred on the first cell.
   */
  public final boolean isWithinRange(byte x1, byte y1, byte x2, byte y2, int range) {
    return Math.abs(x1 - x2) > range || Math.abs(y1 - y2) > range ?
        false : true;
  }

  /**
   * Distance is counted as steps along the axes, so a diagonal cell is not adjacent. The same cell
   * counts, since its distance is 0.
   */
  public final boolean isAdjacent(byte x1, byte y1, byte x2, byte y2) {
    return Math.abs(x1 - x2) + Math.abs(y1 - y2) > 1 ? false : true;
  }

  /**
   * Bit 16 is set when this cell and a neighbour together hold both side bits (0x40 and 0x80),
   * meaning opposing sides touch. Bit 1 is set when the two cells share a side bit. Both bits can
   * end up set across different neighbours.
   */
  public final byte getNeighborFlags(byte x, byte y) {
    byte flags = 0;
    if (x > 0)
      if (((grid[y][x] | grid[y][x - 1]) & 0xC0) == 192)
        flags = 16;
      else if ((grid[y][x] & grid[y][x - 1] & 0xC0) != 0)
        flags = 1;
    if (x <= boardWidth)
      if (((grid[y][x] | grid[y][x + 1]) & 0xC0) == 192)
        flags |= 16;
      else if ((grid[y][x] & grid[y][x + 1] & 0xC0) != 0)
        flags |= 1;
    if (y > 0)
      if (((grid[y][x] | grid[y - 1][x]) & 0xC0) == 192)
        flags |= 16;
      else if ((grid[y][x] & grid[y - 1][x] & 0xC0) != 0)
        flags |= 1;
    if (y <= boardHeight)
      if (((grid[y][x] | grid[y + 1][x]) & 0xC0) == 192)
        flags |= 16;
      else if ((grid[y][x] & grid[y + 1][x] & 0xC0) != 0)
        flags |= 1;
    return flags;
  }

  /**
   * The enemy flag swaps the coordinate arrays, so i always indexes the acting side and j the
   * target side. The target's terrain, read from the low 5 bits of its cell, decides which action
   * types are allowed.
   */
  public final boolean canPerformAction(int i, int j, byte TileState, boolean enemy) {
    byte[] fromX, fromY, toX, toY;
    if (enemy) {
      fromX = allyX;
      fromY = allyY;
      toX = allyX2;
      toY = allyY2;
    } else {
      fromX = allyX2;
      fromY = allyY2;
      toX = allyX;
      toY = allyY;
    }
    byte Ux = fromX[i];
    byte Uy = fromY[i];
    byte Ex = toX[j];
    byte Ey = toY[j];
    byte UtileCost = (byte)(grid[Uy][Ux] & 0x1F);
    byte EtileCost = (byte)(grid[Ey][Ex] & 0x1F);
    // The range check runs first, so no action reaches a target more than 5 cells away on either
    // axis.
    if (!isWithinRange(Ux, Uy, Ex, Ey, 5))
      return false;
    switch (EtileCost) {
      case 0:
      case 1:
      case 3:
      case 4:
        if (TileState == 0 || TileState == 8 || TileState == 15)
          return true;
        break;

      case 2:
        if (TileState == 7 && isAdjacent(Ux, Uy, Ex, Ey))
          return true;
        break;

      case 5:
        if ((TileState >= 0 && TileState <= 3) || TileState == 5 || TileState == 8 || TileState == 15)
          return true;
        break;

      case 6:
        if (TileState == 4 || TileState == 8)
          return true;
        if ((TileState == 10 || TileState == 12) && (getNeighborFlags(Ex, Ey) & 1) != 0)
          return true;
        break;

      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        if ((TileState >= 1 && TileState <= 3) || TileState == 8 || TileState == 15)
          return true;
        if (TileState == 6 && (getNeighborFlags(Ex, Ey) & 1) != 0 && isAdjacent(Ux, Uy, Ex, Ey))
          return true;
        break;
    }

    // This case looks at the actor's own terrain, not the target's, and still needs the two cells
    // to be adjacent.
    if (TileState == 13 && UtileCost == 2 ||
        TileState == 9 && UtileCost >= 7 && UtileCost <= 12 && EtileCost != 2)
      if (isAdjacent(Ux, Uy, Ex, Ey))
        return true;

    if (TileState == 14 && EtileCost >= 5 && EtileCost <= 12 && (getNeighborFlags(Ex, Ey) & 1) != 0)
      return false;

    return false;
  }

  // Result packs the effect kind in bits 24-31, the stamina loss in bits 16-23 and the amount below;
  // -1 means the action failed.
  public final int computeStrikeValue(short attacker, short defender, byte type, short cap) {
    int low = 0;
    int base = 0;
    if (type == 8) {
      if (defender != activeUnits[0] && defender != allyIds[0] && tryPersuade(attacker, defender)) {
        return 83886080;
      }
      return -1;
    }
    if (type == 11) {
      return 167772160;
    }
    switch (type) {
      case 0:
      case 1: {
        // A lower aiMode lowers the threshold to 40% or 60% of the normal value. Every row of this
        // switch keeps that same ratio.
        low = (aiMode == 1) ? 40 :
              (aiMode == 2) ? 60 : 100;
        break;
      }
      case 2:
      case 7:
      case 9: {
        low = (aiMode == 1) ? 56 :
              (aiMode == 2) ? 84 : 140;
        break;
      }
      case 3:
      case 4:
      case 5: {
        low = (aiMode == 1) ? 48 :
              (aiMode == 2) ? 72 : 120;
        break;
      }
      case 6:
      case 10:
      case 12:
      case 13: {
        low = (aiMode == 1) ? 64 :
              (aiMode == 2) ? 96 : 160;
        break;
      }
      case 14:
      case 15: {
        low = (aiMode == 1) ? 72 :
              (aiMode == 2) ? 108 : 180;
        break;
      }
      default:
        break;
    }
    int value;
    // The action can fail only when the estimate is below the threshold. In that case it fails
    // when the random draw modulo the threshold is at least the estimate.
    if ((value = damageEstimate(attacker, defender)) < low && nextRandom() % low >= value) {
      return -1;
    }
    int staminaLoss;
    // nextInt() % 4 can be negative, so the loss falls between 17 and 23. It is capped at one
    // below the defender's health, so this loss alone never brings health to zero.
    if ((staminaLoss = 20 + random.nextInt() % 4) >= unitHealth[defender]) {
      staminaLoss = unitHealth[defender] - 1;
    }
    int staminaBits = staminaLoss << 16;
    if (type == 1) {
      return staminaBits | 0x2000000;
    }
    switch (type) {
      case 0:
      case 3:
      case 4:
      case 7: {
        value = 100;
        base = 16777216;
        break;
      }
      case 2: {
        return 117440512;
      }
      case 5: {
        value = 160;
        base = 50331648;
        break;
      }
      case 6: {
        value = 150;
        base = 100663296;
        break;
      }
      case 9: {
        value = 150;
        base = 67108864;
        break;
      }
      case 10: {
        return 134217728;
      }
      case 12: {
        value = 180;
        base = 100663296;
        break;
      }
      case 13:
      case 14: {
        value = 200;
        base = 100663296;
        break;
      }
      case 15: {
        return 150994944;
      }
      default:
        break;
    }
    // Integer division makes the factor 1 for any level gap under 10, so a higher-level attacker
    // simply doubles the value. For example, levels 5 against 2 give 100 + 100 * (1 + 3/10) = 200.
    if (cityDefense[attacker] > cityDefense[defender]) {
      value += value * (1 + (cityDefense[attacker] - cityDefense[defender]) / 10);
    }
    // The random spread is -29 to +29, because % keeps the sign of nextInt().
    int amount = value + (random.nextInt() % 30);
    // Type 5 hits food, so it is capped by the caller's cap. All other types are capped by the
    // defender's remaining strength.
    if (type == 5) {
      if (amount > cap) {
        amount = cap;
      }
    } else if (amount > generalStrength[defender]) {
      amount = generalStrength[defender];
    }
    // Only type 9 carries both the stamina loss and the amount, which matches kind 4 in
    // applyEffect.
    if (type == 9) {
      amount |= staminaBits;
    }
    return amount | base;
  }

  /**
   * The message is chosen by the action type, not by the kind in the top byte of packed. The two
   * must stay in step with computeStrikeValue.
   */
  public final void setStatusMessage(int packed, byte type) {
    short amount = (short) (packed & 0xffff);
    byte staminaLoss = (byte) (packed >> 16 & 0xff);
    switch (type) {
      case 0:
      case 3:
      case 4:
      case 6:
      case 7:
      case 12:
      case 13:
      case 14:
        statusMessage = new StringBuffer("\u58EB\u5175\u6570\u51CF\u5C11 ").append(amount).toString();
        break;
      case 1:
        statusMessage = new StringBuffer("\u6B66\u5C06\u4F53\u529B\u51CF\u5C11 ").append(staminaLoss).toString();
        break;
      case 2:
        statusMessage = "\u519B\u961F\u4E2D\u8BA1\u88AB\u56F0";
        break;
      case 5:
        statusMessage = new StringBuffer("\u7CAE\u98DF\u51CF\u5C11 ").append(amount).toString();
        break;
      case 8:
        statusMessage = "\u6210\u529F\u7B3C\u7EDC\u6B66\u5C06!";
        break;
      case 9:
        statusMessage = new StringBuffer("\u5C06\u4F53\u529B\u51CF\u5C11 ").append(staminaLoss).append(",\u5175\u6570\u51CF\u5C11 ").append(amount).toString();
        break;
      case 10:
        statusMessage = "\u519B\u961F\u4E2D\u8BA1, \u88AB\u56F0\u4E09\u5929";
        break;
      case 11:
        statusMessage = "\u519B\u961F\u57CB\u4F0F\u5B8C\u6BD5!";
        break;
      case 15:
        statusMessage = "\u5947\u95E8\u9041\u7532\u65BD\u5C55\u6210\u529F!";
        break;
      default:
        break;
    }
  }

  /**
   * The effect kind comes from bits 24-31 of packed. Amount and stamina loss are decoded the same
   * way as in setStatusMessage.
   */
  public final void applyEffect(short unitId, byte[] effectTargets, byte selectIdx, byte sourceIdx, int packed, boolean isPlayerAction) {
    short amount = (short) (packed & 0xffff);
    byte staminaLoss = (byte) (packed >> 16 & 0xff);
    byte effect = (byte) (packed >> 24 & 0xff);
    switch (effect) {
      case 1: // Strength change
        generalStrength[unitId] -= amount;
        break;

      case 2: // Health pts change
        unitHealth[unitId] -= staminaLoss;
        break;

      case 3: // Food loss
        if (isPlayerAction)
          baseMaxFood -= amount;
        else
          baseDefense -= amount;
        break;

      case 4: // Strength and Health pts Change
        generalStrength[unitId] -= amount;
        unitHealth[unitId] -= staminaLoss;
        break;

      case 5: // General won over to the other side
        // When the receiving side already holds 10 units, the unit goes to the active slot's
        // cellRows instead. Its cell only loses its side bits.
        effectTargets[selectIdx] = 3;
        if (isPlayerAction) {
          if (activeCount == 10) {
            cellRows[activeSlot] = appendShort(cellRows[activeSlot], auxCount[activeSlot], unitId);
            auxCount[activeSlot]++;
            grid[allyY2[selectIdx]][allyX2[selectIdx]] = (byte) (grid[allyY2[selectIdx]][allyX2[selectIdx]] & 0x3f);
          } else {
            activeUnits[activeCount] = allyIds[selectIdx];
            allyX[activeCount] = allyX2[selectIdx];
            allyY[activeCount] = allyY2[selectIdx];
            enemyStates[activeCount] = 0;
            // Clear both side bits first, then set the new side's bit: 0x40 for activeUnits, 0x80
            // for allyIds.
            grid[allyY2[selectIdx]][allyX2[selectIdx]] = (byte) (grid[allyY2[selectIdx]][allyX2[selectIdx]] & 0x3f);
            grid[allyY2[selectIdx]][allyX2[selectIdx]] = (byte) (grid[allyY2[selectIdx]][allyX2[selectIdx]] | 0x40);
            activeCount++;
          }
        } else if (enemyCount == 10) {
          cellRows[activeSlot] = appendShort(cellRows[activeSlot], auxCount[activeSlot], unitId);
          auxCount[activeSlot]++;
          grid[allyY[selectIdx]][allyX[selectIdx]] = (byte) (grid[allyY[selectIdx]][allyX[selectIdx]] & 0x3f);
        } else {
          allyIds[enemyCount] = activeUnits[selectIdx];
          allyX2[enemyCount] = allyX[selectIdx];
          allyY2[enemyCount] = allyY[selectIdx];
          grid[allyY[selectIdx]][allyX[selectIdx]] = (byte) (grid[allyY[selectIdx]][allyX[selectIdx]] & 0x3f);
          grid[allyY[selectIdx]][allyX[selectIdx]] = (byte) (grid[allyY[selectIdx]][allyX[selectIdx]] | 0x80);
          unitStates[enemyCount] = 0;
          enemyCount = (byte) (enemyCount + 1);
        }
        break;

      case 6: // Troop loss, also for the units next to the target
        generalStrength[unitId] -= amount;
        if (isPlayerAction) {
          for (byte idx = 0; idx < enemyCount; idx = (byte) (idx + 1)) {
            // Only units whose state is 0 or at least 4 take splash damage, so states 1 to 3 are
            // skipped. Strength is floored at 0 rather than going negative.
            if (unitStates[idx] <= 0 || unitStates[idx] >= 4) {
              if (Math.abs(allyX2[idx] - allyX2[selectIdx]) + Math.abs(allyY2[idx] - allyY2[selectIdx]) != 1)
                continue;
              if (generalStrength[allyIds[idx]] >= amount)
                generalStrength[allyIds[idx]] -= amount;
              else
                generalStrength[allyIds[idx]] = 0;
            }
          }
        } else {
          for (byte idx = 0; idx < activeCount; idx = (byte) (idx + 1)) {
            if (enemyStates[idx] <= 0 || enemyStates[idx] >= 4) {
              if (Math.abs(allyX[idx] - allyX[selectIdx]) + Math.abs(allyY[idx] - allyY[selectIdx]) != 1)
                continue;
              if (generalStrength[activeUnits[idx]] >= amount)
                generalStrength[activeUnits[idx]] -= amount;
              else
                generalStrength[activeUnits[idx]] = 0;
            }
          }
        }
        break;

      case 7: // Trapped
        effectTargets[selectIdx] = 4;
        break;

      case 8:
        effectTargets[selectIdx] = 7;
        if (isPlayerAction) {
          // trap the units next to the target too
          for (byte idx = 0; idx < enemyCount; idx = (byte) (idx + 1)) {
            if (unitStates[idx] <= 0 || unitStates[idx] >= 4)
              if (Math.abs(allyX2[idx] - allyX2[selectIdx]) + Math.abs(allyY2[idx] - allyY2[selectIdx]) == 1)
                unitStates[idx] = 7;
          }
        } else {
          for (byte idx = 0; idx < activeCount; idx = (byte) (idx + 1)) {
            if (enemyStates[idx] <= 0 || enemyStates[idx] >= 4) {
              if (Math.abs(allyX[idx] - allyX[selectIdx]) + Math.abs(allyY[idx] - allyY[selectIdx]) != 1)
                continue;
              enemyStates[idx] = 7;
            }
          }
        }
        break;

      case 9:
        effectTargets[selectIdx] = 17;
        break;

      case 11: // Troop loss for the units next to the acting unit
        if (isPlayerAction) {
          for (byte idx = 0; idx < enemyCount; idx = (byte) (idx + 1)) {
            if (unitStates[idx] <= 0 || unitStates[idx] >= 4) {
              // The distance here is measured from the acting unit at sourceIdx, not from the
              // selected target.
              if (Math.abs(allyX[sourceIdx] - allyX2[idx]) + Math.abs(allyY[sourceIdx] - allyY2[idx]) != 1)
                continue;
              if (generalStrength[allyIds[idx]] >= amount)
                generalStrength[allyIds[idx]] -= amount;
              else
                generalStrength[allyIds[idx]] = 0;
            }
          }
        } else {
          for (byte idx = 0; idx < activeCount; idx = (byte) (idx + 1)) {
            if (enemyStates[idx] <= 0 || enemyStates[idx] >= 4) {
              if (Math.abs(allyX2[sourceIdx] - allyX[idx]) + Math.abs(allyY2[sourceIdx] - allyY[idx]) != 1)
                continue;
              if (generalStrength[activeUnits[idx]] >= amount)
                generalStrength[activeUnits[idx]] -= amount;
              else
                generalStrength[activeUnits[idx]] = 0;
            }
          }
        }
        break;

      default:
        break;
    }
  }

  public final void raiseCardAttack(short unitId) {
    // Gains shrink as the value grows: +6 below 50, then one less for each band of ten. Values
    // from 90 to 99 stop rising.
    switch (cardAttack[unitId] / 10) {
      default:
        cardAttack[unitId] += 6;
        break;
      case 5:
        cardAttack[unitId] += 5;
        break;
      case 6:
        cardAttack[unitId] += 4;
        break;
      case 7:
        cardAttack[unitId] += 3;
        break;
      case 8:
        cardAttack[unitId] += 2;
        break;
      case 9:
        break;
    }
  }

  public final void updateLevel(short unitId) { // level from experience points, capped at 30000
    byte level = 0;
    // A negative value can only come from short overflow, so it is treated as the 30000 cap.
    if (fameLevels[unitId] < 0)
      fameLevels[unitId] = 30000;
    // For example, 12000 points gives level 5. The thresholds are 2000, 4000, 7000, 10000, 15000,
    // 20000 and 30000.
    if (fameLevels[unitId] < 2000)
      level = 1;
    else if (fameLevels[unitId] < 4000)
      level = 2;
    else if (fameLevels[unitId] < 7000)
      level = 3;
    else if (fameLevels[unitId] < 10000)
      level = 4;
    else if (fameLevels[unitId] < 15000)
      level = 5;
    else if (fameLevels[unitId] < 20000)
      level = 6;
    else if (fameLevels[unitId] < 30000)
      level = 7;
    else {
      fameLevels[unitId] = 30000;
      level = 8;
    }
    // The level only ever rises. cardAttack is raised once per update, even when the level jumps
    // by several steps.
    if (cityDefense[unitId] < level) {
      cityDefense[unitId] = level;
      raiseCardAttack(unitId);
    }
  }

  /**
   * A missing target also returns 0, which cannot be told apart from a match at the first entry.
   */
  public final byte findIndex(short[] array, byte arrayCount, short target) {
    for (byte i = 0; i < arrayCount; i++) {
      if (array[i] == target) {
        return i;
      }
    }
    return 0;
  }

  public final boolean selectFirstUnit() {
    currentUnit = activeUnits[0];
    collectTargets(activeSlot);
    if ((candidateCount != 0) || (currentUnit != activeLeader)) {
      actionCounter = 0;
      screen.selectionActive = true;
    } else {
      if (!finishUnitMove(currentUnit, true)) {
        return false;
      }
      currentUnit = activeUnits[actionCounter];
      phase = 0;
    }
    return true;
  }

  public final void selectUnit(short unitId) {
    currentUnit = unitId;
    byte index = findIndex(activeUnits, activeCount, unitId);
    collectTargets(activeSlot);
    if (index == 0) {
      if ((candidateCount != 0) || (currentUnit != activeLeader)) {
        actionCounter = 0;
      } else {
        screen.screenState = 18;
      }
    } else {
      // A negative counter marks a single chosen unit by its index. advanceTurn then ends
      // selection instead of stepping through units.
      actionCounter = (byte)(-index);
    }
    screen.selectionActive = true;
  }

  public final byte findGroupIndex(short slotId) {
    // Slot 0 is never searched, so 0 doubles as the "not found" result.
    for (byte i = 1; i <= 20; i = (byte) (i + 1)) {
      if (slotIds[i] == slotId) {
        return i;
      }
    }
    return 0;
  }

  public final void moveToFront(byte slot) {
    // If the leader is not in the list, leaderPos stays 0 and only entry 0 is overwritten.
    byte leaderPos = 0; // position of the slot's leader in its list
    for (byte idx = 0; idx < unitCounts[slot]; idx = (byte) (idx + 1)) {
      if (assignedGenerals[slot][idx] == targetIds[slot]) {
        leaderPos = idx;
        break;
      }
    }
    short leader = targetIds[slot]; // the leader becomes the first entry of the slot
    // Shifting right from leaderPos overwrites the leader's old position and keeps the others in
    // order.
    for (byte idx = leaderPos; idx > 0; idx = (byte) (idx - 1)) {
      assignedGenerals[slot][idx] = assignedGenerals[slot][idx - 1];
    }
    assignedGenerals[slot][0] = leader;
  }

  public final void addUnit(short unitId, byte slotIndex, short leaderId) {
    assignedGenerals[slotIndex][unitCounts[slotIndex]] = unitId;
    unitCounts[slotIndex] = (byte) (unitCounts[slotIndex] + 1);
    cityPower[slotIndex] += generalStrength[unitId];
    // The first unit added to an unowned slot makes the slot the leader's. It registers the slot
    // in the leader's group and becomes the target.
    if (cityOwners[slotIndex] == 0) {
      byte groupIndex = findGroupIndex(leaderId); //Search selected Leader
      groupMembers[groupIndex][groupSizes[groupIndex]] = slotIndex;
      groupSizes[groupIndex] = (byte) (groupSizes[groupIndex] + 1);
      cityOwners[slotIndex] = leaderId;
      targetIds[slotIndex] = unitId;
    } else if (unitId == leaderId) {
      targetIds[slotIndex] = unitId;
      moveToFront(slotIndex);
    }
  }

  public final void markUnitDone() {
    byte unitIndex;
    // The absolute counter indexes one combined list: values below activeCount are own units, and
    // the rest are enemy units offset by activeCount. Masking with 0x3f removes the unit from the
    // board while keeping the terrain.
    if ((unitIndex = (byte) Math.abs(actionCounter)) < activeCount) {
      enemyStates[unitIndex] = 1;
      grid[allyY[unitIndex]][allyX[unitIndex]] = (byte) (grid[allyY[unitIndex]][allyX[unitIndex]] & 0x3f);
    } else {
      byte enemyIndex = (byte) (unitIndex - activeCount);
      unitStates[enemyIndex] = 1;
      grid[allyY2[enemyIndex]][allyX2[enemyIndex]] = (byte) (grid[allyY2[enemyIndex]][allyX2[enemyIndex]] & 0x3f);
    }
  }

  public final void transferUnit() {
    // The size is decremented first, so removeAt defaults to the new last position. If activeSlot
    // is not found, the shift loop does nothing and the last entry is dropped.
    groupSizes[activeUnit] = (byte) (groupSizes[activeUnit] - 1);
    byte removeAt = groupSizes[activeUnit];
    for (byte idx = 0; idx < groupSizes[activeUnit]; idx = (byte) (idx + 1))
      if (groupMembers[activeUnit][idx] == activeSlot) {
        removeAt = idx;
        break;
      }

    for (byte idx = removeAt; idx < groupSizes[activeUnit]; idx = (byte) (idx + 1))
      groupMembers[activeUnit][idx] = groupMembers[activeUnit][idx + 1];

    groupMembers[currentGroup][groupSizes[currentGroup]] = activeSlot;
    groupSizes[currentGroup] = (byte) (groupSizes[currentGroup] + 1);
    cityOwners[activeSlot] = slotIds[currentGroup];
    targetIds[activeSlot] = allyIds[0];
  }

  public final void endTurn() {
    byte unitCount = 0; // units that stay in the list
    // This compacts allyIds in place, keeping only states 0 or above 3. The state arrays are not
    // compacted along with it.
    for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
      if (unitStates[i] == 0 || unitStates[i] > 3) {
        allyIds[unitCount++] = allyIds[i];
      }
    }
    enemyCount = unitCount;
    for (byte i = 0; i < activeCount; i = (byte) (i + 1)) {
      // Units in state 2 move to allyIds while there is room for 10. The rest go to the active
      // slot's cellRows.
      if (enemyStates[i] == 2) {
        if (enemyCount < 10) {
          randomizeLoyalty(activeUnits[i]);
          allyIds[enemyCount++] = activeUnits[i];
        } else {
          cellRows[activeSlot] = appendShort(cellRows[activeSlot], auxCount[activeSlot], activeUnits[i]);
          auxCount[activeSlot] = (byte) (auxCount[activeSlot] + 1);
        }
      }
    }
    gold[activeSlot] = attackBonus;
    baseSpeed[activeSlot] = baseMaxFood;
    if (autoMode) {
      gold[activeSlot] += baseAttack;
      baseSpeed[activeSlot] += baseDefense;
      // Gold and speed are capped at 9999, as they are in advanceTurn.
      if (gold[activeSlot] > 9999) {
        gold[activeSlot] = 9999;
      }
      if (baseSpeed[activeSlot] > 9999) {
        baseSpeed[activeSlot] = 9999;
      }
    }
    setNeighbors(allyIds, enemyCount);
    if (battleOutcome > 1) {
      screen.screenState = 8;
      runAnimationLoop();
      phase = 0;
      if (groupSizes[activeUnit] <= 0) {
        battleOutcome = 3;
      }
    }
  }

  public final void advanceTurn(byte slot) {
    if (slot > 0) {
      addUnit(currentUnit, slot, activeLeader);
    } else {
      cellRows[activeSlot] = appendShort(cellRows[activeSlot], auxCount[activeSlot], currentUnit);
      auxCount[activeSlot] = (byte) (auxCount[activeSlot] + 1);
    }
    // Only the first unit (counter 0) carries the base attack and defence into the slot.
    if (actionCounter == 0 && slot > 0) {
      gold[slot] += baseAttack;
      baseSpeed[slot] += baseDefense;
      if (gold[slot] > 9999) {
        gold[slot] = 9999;
      }
      if (baseSpeed[slot] > 9999) {
        baseSpeed[slot] = 9999;
      }
    }
    if (actionCounter >= 0) {
      screen.needsRedraw = true;
      actionCounter++;
      byte i;
      // skip units that are out of action
      for (i = actionCounter; i < activeCount &&
          (enemyStates[i] != 0 && enemyStates[i] <= 3); i = (byte) (i + 1)) {
      }
      if (i >= activeCount) {
        if (actionCounter < activeCount) {
          actionCounter = activeCount;
        }
        // After own units run out, the counter continues past activeCount into the enemy list,
        // looking only for state 2.
        for (i = (byte) (actionCounter - activeCount);
            i < enemyCount && unitStates[i] != 2;
            i = (byte) (i + 1)) {
        }
        // No unit is left, so the turn ends. phase 4 stops the outer loop.
        if (i >= enemyCount) {
          screen.selectionActive = false;
          if (autoPlace) {
            transferUnit();
          }
          endTurn();
          phase = 4;
          return;
        }
        collectTargets(activeSlot);
        if (candidateCount > 0) {
          randomizeLoyalty(allyIds[i]);
        }
        actionCounter = (byte) (activeCount + i);
        currentUnit = allyIds[i];
      } else {
        collectTargets(activeSlot);
        actionCounter = i;
        currentUnit = activeUnits[actionCounter];
      }
    } else {
      screen.selectionActive = false;
    }
    markUnitDone();
  }

  public final void collectTargets(byte slot) {
    byte unitCount = 0;
    for (byte idx = 0; idx < neighborCounts[slot]; idx = (byte) (idx + 1)) {
      byte neighbor = neighbors[slot][idx];
      // A neighbour qualifies when it is unowned, or when it belongs to the active leader and
      // holds fewer than 10 units.
      if (activeLeader == cityOwners[neighbor] && unitCounts[neighbor] < 10 || cityOwners[neighbor] == 0) {
        candidates[unitCount++] = neighbor;
      }
    }
    // The -1 end marker means candidates needs room for one entry more than the neighbour count.
    candidates[unitCount] = -1; // end marker
    candidateCount = unitCount;
  }

  public final void runAnimationLoop() {
    long previousTime = System.currentTimeMillis();
    // Each frame takes about 100 ms. The loop only ends when input processing sets phase above 0.
    while (true) {
      if (screen.pendingInput != 0) {
        screen.processInput();
        // A held input stays pending, so it is processed again on every frame.
        if (!screen.inputHeld) {
          screen.pendingInput = 0;
        }
      }
      if (phase > 0) {
        return;
      }
      long elapsedTime;
      if ((elapsedTime = System.currentTimeMillis() - previousTime) < 100L) {
        try {
          synchronized(this) { Thread.sleep(100L - elapsedTime); }
        } catch (Exception e) {
        }
      }
      ((Canvas) screen).repaint();
      previousTime = System.currentTimeMillis();
    }
  }

  public final void updateStatusEffects(short[] unitIds, byte counts, byte[] unitStates) {
    for (byte i = 0; i < counts; i = (byte) (i + 1)) {
      // States below 4 are not timed effects and are left as they are.
      if (unitStates[i] < 4) {
        continue;
      }
      // States above 7 cost 100 strength each turn, floored at 0.
      if (unitStates[i] > 7) {
        generalStrength[unitIds[i]] -= 100;
        if (generalStrength[unitIds[i]] < 0) {
          generalStrength[unitIds[i]] = 0;
        }
      }
      // States 4, 5 and 8 clear to 0, and other states count down by one. For example, 7 becomes
      // 6, then 5, then 0. State 9 becomes 8, then 0, losing 100 on both turns.
      if (unitStates[i] != 4 &&
          unitStates[i] != 5 &&
          unitStates[i] != 8) {
        unitStates[i] = (byte) (unitStates[i] - 1);
      } else {
        unitStates[i] = 0;
      }
    }
  }
}

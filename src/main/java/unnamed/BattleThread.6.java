package unnamed;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread {
  public boolean running = false;
  public byte[] kingdomAlive = new byte[21];
  public short[] kingdomRulers = new short[21];
  public byte[] kingdomCityCounts = new byte[21];
  public byte[][] kingdomCities = new byte[21][];
  public short[][] cityTable;
  public byte[] cityFlags;
  public String[] cityNames;
  public short[] cityOwners;
  public short[] cityGovernors;
  public byte[] cityLevels;
  public short[] cityGold;
  public short[] cityFood;
  public byte[] cityMarks;
  public byte[] cityGeneralCounts;
  public byte[] cityCaptiveCounts;
  public short[] cityStrength;
  public short[][] cityGenerals;
  public short[][] cityCaptives;
  public short[][] cityRecords;
  public byte[][] cityNeighbors;
  public byte[] cityNeighborCounts;
  public short[] generalStats;
  public String[] generalNames;
  public byte[] generalTraits;
  public byte[] generalUnitTypes;
  public short[] generalTroops;
  public byte[] generalSkills;
  public byte[] generalMorale;
  public byte[] generalStrength;
  public byte[] generalLoyalty;
  public short[] generalMerit;
  public byte[] generalRanks;
  public byte aiType;
  public GameCanvas canvas;
  public byte battleState;
  public byte defeatedKingdom;
  public short duelAttacker;
  public short duelDefender;
  public short attackerRuler;
  public short defenderRuler;
  public byte battleCity;
  public short attackerGold;
  public short attackerFood;
  public short defenderGold;
  public short defenderFood;
  public short[] attackerUnits;
  public short[] defenderUnits;
  public byte attackerCount;
  public byte defenderCount;
  public byte actionPoints;
  public byte[][] battleMap;
  public byte mapWidth;
  public byte mapHeight;
  public byte[] attackerX;
  public byte[] attackerY;
  public byte[] defenderX;
  public byte[] defenderY;
  public byte[] attackerStates;
  public byte[] defenderStates;
  public String message;
  public byte nextUnit;
  public byte battleResult;
  public byte duelTerrain;
  public byte[][] mapLayout;
  public byte mapIndex;

  // True when the neighbouring cities that are free or held by the ruler can take the given number of generals.
  public final boolean hasRetreatRoom(byte city, short ruler, int needed) {
    int remaining = needed;
    for (int idx = 0; idx < cityNeighborCounts[city]; idx++) {
      byte neighbor = cityNeighbors[city][idx];
      if ((cityOwners[neighbor] == 0 || cityOwners[neighbor] == ruler)
          && (remaining -= 10 - this.cityGeneralCounts[neighbor]) <= 0) {
        return true;
      }
    }
    // Also returns false when the city has no neighbours, even if needed is zero or less.
    return false;
  }

  /**
   * Counts defenders whose state is 1 to 3 plus attackers in state 2. These are the generals a
   * retreat would have to place in neighbouring cities.
   */
  public final int countDisplacedGenerals() {
    int count = 0;
    for (byte unit = 0; unit < defenderCount; unit++) {
      if (defenderStates[unit] > 0 && defenderStates[unit] < 4) {
        count++;
      }
    }
    for (byte unit = 0; unit < attackerCount; unit++) {
      if (attackerStates[unit] == 2) {
        count++;
      }
    }
    return count;
  }

  public final boolean shouldRetreatSimple() {
    int displaced = countDisplacedGenerals();
    if (!hasRetreatRoom(battleCity, defenderRuler, displaced)) {
      return false;
    }
    if (generalTroops[defenderUnits[0]] < 100 && generalMorale[defenderUnits[0]] < 40) {
      return true;
    }
    return false;
  }

  public final short attackerStrength() {
    short total = 0;
    for (byte unit = 0; unit < attackerCount; unit++) {
      if (attackerStates[unit] <= 0 || attackerStates[unit] >= 4) {
        total = (short) (total + 500 + generalTroops[attackerUnits[unit]]);
      }
    }
    return total;
  }

  public final short defenderStrength() {
    short total = 0;
    for (byte unit = 0; unit < defenderCount; unit++) {
      if (defenderStates[unit] <= 0 || defenderStates[unit] >= 4) {
        total = (short) (total + 500 + generalTroops[defenderUnits[unit]]);
      }
    }
    return total;
  }

  public final boolean shouldRetreat() {
    if (aiType == 1) {
      return shouldRetreatSimple();
    }
    if (aiType == 2) {
      return shouldRetreatNormal();
    }
    return shouldRetreatAdvanced();
  }

  public final int chooseStratagemSimple(byte unit, byte target) {
    byte count = stratagemCount(defenderUnits[unit]);
    byte[] options = new byte[16];
    byte optionCount = 0;
    for (byte stratagem = 0; stratagem < count; stratagem++) {
      // Stratagems 8 and 11 are never chosen by the simple AI. 0, 3 and 4 are skipped against a
      // target with no troops, and 1 against morale below 2. Each option must also be usable and
      // affordable with the current action points.
      if (stratagem != 8 && stratagem != 11
          && (generalTroops[attackerUnits[target]] != 0 || stratagem != 0 && stratagem != 3 && stratagem != 4)
          && (generalMorale[attackerUnits[target]] >= 2 || stratagem != 1)
          && canUseStratagem(unit, target, stratagem, false) && stratagemCost(stratagem) <= actionPoints) {
        options[optionCount] = stratagem;
        optionCount++;
      }
    }
    if (optionCount == 0) {
      return -1;
    }
    return options[random() % optionCount];
  }

  public final int chooseStratagem(byte unit, byte target) {
    if (aiType == 1) {
      return chooseStratagemSimple(unit, target);
    }
    if (aiType == 2) {
      return chooseStratagemNormal((int) unit, (int) target);
    }
    return chooseStratagemAdvanced((int) unit, (int) target);
  }

  public final void findStratagemTargets(byte unit, byte[] actions, byte[][] targets, byte[] targetCounts) {
    targets[unit] = new byte[attackerCount];
    for (byte target = 0; target < attackerCount; target++) {
      if (attackerStates[target] <= 0 || attackerStates[target] >= 4) {
        int dx = Math.abs(defenderX[unit] - attackerX[target]);
        int dy = Math.abs(defenderY[unit] - this.attackerY[target]);
        if (dx <= 5 && dy <= 5 && chooseStratagem(unit, target) >= 0) {
          targets[unit][targetCounts[unit]] = target;
          targetCounts[unit]++;
        }
      }
    }
  }

  // Plans the commander's action: 3 = retreat, 2 = stratagem.
  public final void planCommander(byte[] actions, byte[][] targets, byte[] targetCounts) {
    if (shouldRetreat()) {
      actions[0] = 3;
      return;
    }
    findStratagemTargets((byte) 0, actions, targets, targetCounts);
    if (targetCounts[0] > 0) {
      actions[0] = 2;
    }
  }

  public final byte chooseRetreatCitySimple(short ruler, byte[] candidates, byte count, byte city) {
    return candidates[random() % count];
  }

  public final byte chooseRetreatCity(short ruler, byte[] candidates, byte count, byte city) {
    if (aiType == 1) {
      return chooseRetreatCitySimple(ruler, candidates, count, city);
    }
    if (aiType == 2) {
      return chooseRetreatCityNormal(ruler, candidates, count, city);
    }
    return chooseRetreatCityAdvanced(ruler, candidates, count, city);
  }

  public final byte findRetreatCity() {
    byte[] candidates = new byte[cityNeighborCounts[battleCity]];
    byte count = 0;
    for (int idx = 0; idx < cityNeighborCounts[battleCity]; idx++) {
      byte neighbor = cityNeighbors[battleCity][idx];
      // Friendly cities qualify only below 10 generals, while unowned cities qualify regardless of
      // count.
      if (cityOwners[neighbor] == defenderRuler && cityGeneralCounts[neighbor] < 10 || cityOwners[neighbor] == 0) {
        candidates[count] = neighbor;
        count++;
      }
    }
    if (count > 0) {
      return chooseRetreatCity(defenderRuler, candidates, count, battleCity);
    }
    return -1;
  }

  public final void markRetreated(short general) {
    for (byte unit = 0; unit < defenderCount; unit++) {
      if (defenderUnits[unit] == general) {
        defenderStates[unit] = 1;
        // Masking with 0x3f clears the two occupancy bits so the tile counts as free again.
        battleMap[defenderY[unit]][defenderX[unit]] &= 0x3f;
        return;
      }
    }
  }

  public final void relocateGeneral(short general, byte city) {
    if (city > 0) {
      moveGeneral(general, city, defenderRuler);
    } else {
      cityCaptives[battleCity] = appendGeneral(cityCaptives[battleCity], cityCaptiveCounts[battleCity], general);
      cityCaptiveCounts[battleCity]++;
    }
    markRetreated(general);
  }

  public final void setGarrison(short[] generals, byte count) {
    cityStrength[battleCity] = garrisonStrength(generals, count);
    cityGeneralCounts[battleCity] = count;
    for (int idx = 0; idx < count; idx++) {
      cityGenerals[battleCity][idx] = generals[idx];
    }
  }

  public final void settleBattle() {
    short[] capturedAttackers = new short[10];
    short[] capturedDefenders = new short[10];
    short[] survivingAttackers = new short[10];
    byte survivorCount = 0;
    byte capturedAttackerCount = 0;
    byte capturedDefenderCount = 0;
    int defenderRouted = 0;
    for (byte unit = 0; unit < attackerCount; unit++) {
      if (attackerStates[unit] != 0 && attackerStates[unit] <= 3) {
        if (attackerStates[unit] == 2) {
          capturedAttackers[capturedAttackerCount++] = attackerUnits[unit];
        }
      } else {
        survivingAttackers[survivorCount++] = attackerUnits[unit];
      }
    }
    for (int idx = 0; idx < survivorCount; idx++) {
      attackerUnits[idx] = survivingAttackers[idx];
    }
    attackerCount = survivorCount;
    short[] survivingDefenders = new short[10];
    byte defenderSurvivorCount = 0;
    // The defence is routed when the commander has state 2 or 3, or when no neighbour can take
    // anyone. A routed commander with loyalty 100 marks his kingdom as defeated and is forced to
    // state 3, so the next loop does not keep him as a survivor.
    if (defenderStates[0] == 2 || defenderStates[0] == 3 || findRetreatCity() < 0) {
      defenderRouted = 1;
      if (generalLoyalty[defenderUnits[0]] == 100) {
        defeatedKingdom = kingdomOf(defenderRuler);
        battleResult = 1;
        defenderStates[0] = 3;
      }
    }
    for (byte unit = 0; unit < defenderCount; unit++) {
      if (defenderStates[unit] != 0 && defenderStates[unit] <= 3) {
        if (defenderStates[unit] == 2) {
          capturedDefenders[capturedDefenderCount++] = defenderUnits[unit];
        }
      } else {
        survivingDefenders[defenderSurvivorCount++] = defenderUnits[unit];
      }
    }
    defenderCount = defenderSurvivorCount;
    for (byte unit = 0; unit < defenderCount; unit++) {
      defenderUnits[unit] = survivingDefenders[unit];
    }
    // Surviving defenders fall back to neighbouring cities; those with nowhere to go are captured.
    for (byte unit = 0; unit < defenderCount; unit++) {
      byte city;
      if ((city = findRetreatCity()) < 0) {
        for (byte rest = unit; rest < defenderCount; rest++) {
          capturedDefenders[capturedDefenderCount++] = defenderUnits[rest];
        }
        break;
      }
      // Only the first survivor carries the defenders' gold and food, and only when the defence
      // was not routed. In the routed case the goods stay in the battle city further down. Both
      // are capped at 9999.
      if (defenderRouted == 0 && unit == 0) {
        cityGold[city] += defenderGold;
        cityFood[city] += defenderFood;
        if (cityGold[city] > 9999) {
          cityGold[city] = 9999;
        }
        if (cityFood[city] > 9999) {
          cityFood[city] = 9999;
        }
      }
      relocateGeneral(defenderUnits[unit], city);
    }
    // Captured attackers also go through findRetreatCity. When it fails, the remaining captives go
    // back to the attacker list, which can add to attackerCount past the survivor count.
    for (byte unit = 0; unit < capturedAttackerCount; unit++) {
      byte city;
      if ((city = findRetreatCity()) < 0) {
        byte rest = unit;
        while (rest < capturedAttackerCount) {
          attackerUnits[attackerCount++] = capturedAttackers[rest];
          rest++;
        }
        break;
      }
      switchAllegiance(capturedAttackers[unit]);
      relocateGeneral(capturedAttackers[unit], city);
    }
    for (byte unit = 0; unit < capturedDefenderCount; unit++) {
      // Once the attackers reach 10 generals, further captured defenders go to the city's captive
      // list instead of switching sides. This keeps the garrison at 10 or fewer.
      if (attackerCount >= 10) {
        cityCaptives[battleCity] = appendGeneral(cityCaptives[battleCity], cityCaptiveCounts[battleCity],
                                                 capturedDefenders[unit]);
        cityCaptiveCounts[battleCity]++;
      } else {
        switchAllegiance(capturedDefenders[unit]);
        attackerUnits[attackerCount++] = capturedDefenders[unit];
      }
    }
    setGarrison(attackerUnits, attackerCount);
    // The city's food and gold are overwritten with what the attackers brought, not added to the
    // city's earlier stock.
    cityFood[battleCity] = attackerFood;
    cityGold[battleCity] = attackerGold;
    if (defenderRouted != 0) {
      cityGold[battleCity] += defenderGold;
      cityFood[battleCity] += defenderFood;
      if (cityGold[battleCity] > 9999) {
        cityGold[battleCity] = 9999;
      }
      if (cityFood[battleCity] > 9999) {
        cityFood[battleCity] = 9999;
      }
    }
    battleState = 4;
  }

  public final void captureCity() {
    settleBattle();
    byte winner = kingdomOf(attackerRuler);
    byte loser = kingdomOf(cityOwners[battleCity]);
    // The loser's count is decremented before the search, so if battleCity is not in the list,
    // position is the old last index and the shift loop does nothing. The list is then simply
    // shortened by one.
    kingdomCityCounts[loser]--;
    byte position = kingdomCityCounts[loser];
    for (byte idx = 0; idx < kingdomCityCounts[loser]; idx++) {
      if (kingdomCities[loser][idx] == battleCity) {
        position = idx;
        break;
      }
    }
    for (byte idx = position; idx < kingdomCityCounts[loser]; idx++) {
      // Shifts the following entries down by one to fill the gap left by the captured city. The
      // entry at idx + 1 always exists because the count was already reduced.
      kingdomCities[loser][idx] = kingdomCities[loser][idx + 1];
    }
    // The winner's city array must have room at index kingdomCityCounts[winner]. Nothing here
    // grows it.
    kingdomCities[winner][kingdomCityCounts[winner]] = battleCity;
    kingdomCityCounts[winner]++;
    cityOwners[battleCity] = kingdomRulers[winner];
    cityGovernors[battleCity] = attackerUnits[0];
    // Only takes effect when a kingdom loses its last city. defeatedKingdom is set in settleBattle
    // only in the routed commander case, so it may hold an earlier value here.
    if (kingdomCityCounts[loser] == 0) {
      battleResult = 4;
      this.kingdomAlive[defeatedKingdom] = 0;
    }
  }

  public final boolean shouldUnitRetreat(int unit) {
    if (!hasRetreatRoom(battleCity, defenderRuler, 1)) {
      return false;
    }
    if (generalTroops[defenderUnits[unit]] < 100 && generalMorale[defenderUnits[unit]] < 50) {
      return true;
    }
    return false;
  }

  public final short attackerTotal() {
    short total = 0;
    for (byte unit = 0; unit < attackerCount; unit++) {
      if (attackerStates[unit] <= 0 || attackerStates[unit] >= 4) {
        total = (short) (total + 500 + generalTroops[attackerUnits[unit]]);
      }
    }
    return total;
  }

  // Builds a path of moves (1 up, 2 down, 3 left, 4 right) toward a free tile beside the destination.
  public final void buildPath(byte x, byte y, byte destX, byte destY, byte[] actions, byte[][] paths,
                              byte[] pathLengths, byte unit) {
    int dx = destX - x;
    int dy = destY - y;
    paths[unit] = new byte[16];
    pathLengths[unit] = 0;
    // First the destination is moved to a free tile next to the target. The sides are tried in
    // order of which lies toward the mover, depending on which axis dominates. If no side is free,
    // the target tile itself stays as the goal.
    if (dx >= 0 && dy >= 0) {
      if (dx - dy >= 0) {
        if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
          destX--;
        } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
          destY--;
        } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
          destY++;
        } else if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
          destX++;
        }
      } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
        destY--;
      } else if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
        destX--;
      } else if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
        destX++;
      } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
        destY++;
      }
    } else if (dx < 0 && dy >= 0) {
      if (dx + dy < 0) {
        if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
          destX++;
        } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
          destY--;
        } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
          destY++;
        } else if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
          destX--;
        }
      } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
        destY--;
      } else if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
        destX++;
      } else if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
        destX--;
      } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
        destY++;
      }
    } else if (dx >= 0 && dy < 0) {
      if (dx + dy >= 0) {
        if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
          destX--;
        } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
          destY++;
        } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
          destY--;
        } else if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
          destX++;
        }
      } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
        destY++;
      } else if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
        destX--;
      } else if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
        destX++;
      } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
        destY--;
      }
    } else if (dx < 0 && dy < 0) {
      if (dx - dy < 0) {
        if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
          destX++;
        } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
          destY++;
        } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
          destY--;
        } else if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
          destX--;
        }
      } else if (destY < mapHeight - 1 && tileOccupancy(battleMap[destY + 1][destX]) == 0) {
        destY++;
      } else if (destX < mapWidth - 1 && tileOccupancy(battleMap[destY][destX + 1]) == 0) {
        destX++;
      } else if (destX > 0 && tileOccupancy(battleMap[destY][destX - 1]) == 0) {
        destX--;
      } else if (destY > 0 && tileOccupancy(battleMap[destY - 1][destX]) == 0) {
        destY--;
      }
    }
    // Greedy walk: it steps along the axis with the larger remaining distance. If that tile is
    // occupied (top two bits set), it falls back to the other axis without checking that axis. The
    // path is cut off at 16 moves, so it may not reach the goal.
    while (x != destX || y != destY) {
      int stepX = destX - x;
      int stepY = destY - y;
      if (Math.abs(stepX) - Math.abs(stepY) >= 0) {
        if (stepX >= 0 && (battleMap[y][x + 1] & 0xc0) == 0) {
          paths[unit][pathLengths[unit]] = 4;
          x++;
        } else if (stepX < 0 && (battleMap[y][x - 1] & 0xc0) == 0) {
          paths[unit][pathLengths[unit]] = 3;
          x--;
        } else if (stepY >= 0) {
          paths[unit][pathLengths[unit]] = 2;
          y++;
        } else {
          paths[unit][pathLengths[unit]] = 1;
          y--;
        }
      } else if (stepY >= 0 && (battleMap[y + 1][x] & 0xc0) == 0) {
        paths[unit][pathLengths[unit]] = 2;
        y++;
      } else if (stepY < 0 && (battleMap[y - 1][x] & 0xc0) == 0) {
        paths[unit][pathLengths[unit]] = 1;
        y--;
      } else if (stepX >= 0) {
        paths[unit][pathLengths[unit]] = 4;
        x++;
      } else {
        paths[unit][pathLengths[unit]] = 3;
        x--;
      }
      pathLengths[unit]++;
      if (pathLengths[unit] == 16) {
        break;
      }
    }
    // Reverse so the next move sits at the end of the list.
    for (byte idx = 0; idx < pathLengths[unit] / 2; idx++) {
      byte move = paths[unit][idx];
      paths[unit][idx] = paths[unit][pathLengths[unit] - idx - 1];
      paths[unit][pathLengths[unit] - idx - 1] = move;
    }
  }

  public final void planPathSimple(byte unit, byte target, byte[] actions, byte[][] paths, byte[] pathLengths) {
    buildPath(defenderX[unit], defenderY[unit], attackerX[target], this.attackerY[target], actions, paths,
              pathLengths, unit);
  }

  public final void planPath(byte unit, byte target, byte[] actions, byte[][] paths, byte[] pathLengths) {
    if (aiType == 1) {
      planPathSimple(unit, target, actions, paths, pathLengths);
      return;
    }
    planPathSmart(unit, target, actions, paths, pathLengths);
  }

  public final void planApproach(byte unit, byte[] actions, byte[][] paths, byte[] pathLengths) {
    if ((defenderStates[unit] & 0x7f) != 0) {
      actions[unit] = 0;
      return;
    }
    actions[unit] = 1;
    planPath(unit, (byte) 0, actions, paths, pathLengths);
  }

  // Picks the attacker closest to this unit among those within reach of the commander.
  public final void findThreatToCommander(int unit, byte[] actions, byte[][] paths, byte[] pathLengths) {
    // Only targets within 3 tiles of the commander on both axes count. Among them, the one with
    // the smallest Manhattan distance to this unit wins. The start value 100 exceeds any distance
    // on the map.
    int best = 100;
    paths[unit] = new byte[1];
    for (byte target = 0; target < attackerCount; target++) {
      if (attackerStates[target] <= 0 || attackerStates[target] >= 4) {
        int dx = Math.abs(defenderX[0] - attackerX[target]);
        int dy = Math.abs(defenderY[0] - this.attackerY[target]);
        if (dx <= 3 && dy <= 3) {
          // A length of 1 is set as soon as any threat qualifies. This lets planUnit read
          // paths[unit][0] as a target index.
          pathLengths[unit] = 1;
          int unitDx = Math.abs(defenderX[unit] - attackerX[target]);
          int unitDy = Math.abs(defenderY[unit] - this.attackerY[target]);
          if (best > unitDx + unitDy) {
            best = unitDx + unitDy;
            paths[unit][0] = target;
            actions[unit] = 1;
          }
        }
      }
    }
  }

  public final void planUnit(byte unit, byte[] actions, byte[][] paths, byte[] pathLengths) {
    if (defenderStates[unit] == 0) {
      findThreatToCommander((int) unit, actions, paths, pathLengths);
      if (actions[unit] == 1) {
        planPath(unit, paths[unit][0], actions, paths, pathLengths);
        return;
      }
    }
    findStratagemTargets(unit, actions, paths, pathLengths);
    if (pathLengths[unit] > 0) {
      actions[unit] = 2;
    }
  }

  public final void applyAmbushLosses(short general) {
    int loss;
    // The loss is half the troops plus 0 to 99, with a floor of 200 to 299. It is then capped at
    // the troops present, so the count never goes negative. For example, 300 troops gives 150 plus
    // the random part, which is raised to 200 or more.
    if ((loss = generalTroops[general] / 2 + random() % 100) < 200) {
      loss = 200 + random() % 100;
    }
    if (loss > generalTroops[general]) {
      loss = generalTroops[general];
    }
    generalTroops[general] -= loss;
  }

  public final void startMelee(int attacker, int defender) {
    try {
      duelAttacker = attackerUnits[attacker];
      duelDefender = defenderUnits[defender];
      canvas.attackerId = duelAttacker;
      canvas.defenderId = duelDefender;
      duelTerrain = (byte) (battleMap[attackerY[attacker]][attackerX[attacker]] & 0xf);
      canvas.screen = 2;
      refreshScreen();
      battleState = 3;
      return;
    } catch (Exception e) {
      return;
    }
  }

  public final void moveOrAttack(byte unit, byte action, byte[] path, byte[] pathLengths) {
    byte nextX = 0;
    byte nextY = 0;
    // Both melee and movement need at least 2 points. Below that the unit does nothing, which ends
    // runAiTurn's loop.
    if (actionPoints < 2) {
      return;
    }
    for (byte target = 0; target < attackerCount; target++) {
      // An enemy whose state is 0 or negative, or 4 and above, on an orthogonally adjacent tile
      // (Manhattan distance 1) is attacked first instead of taking the planned step.
      if ((attackerStates[target] <= 0 || attackerStates[target] >= 4)
          && (byte) Math.abs(attackerX[target] - defenderX[unit])
              + (byte) Math.abs(this.attackerY[target] - defenderY[unit]) == 1) {
        actionPoints -= 2;
        startMelee((int) target, (int) unit);
        return;
      }
    }
    // Takes the last path entry because buildPath stored the moves reversed. An empty path would
    // read index -1.
    switch (path[pathLengths[unit] - 1]) {
      case 1:
        nextX = defenderX[unit];
        nextY = (byte) (defenderY[unit] - 1);
        break;
      case 2:
        nextX = defenderX[unit];
        nextY = (byte) (defenderY[unit] + 1);
        break;
      case 3:
        nextX = (byte) (defenderX[unit] - 1);
        nextY = defenderY[unit];
        break;
      case 4:
        nextX = (byte) (defenderX[unit] + 1);
        nextY = defenderY[unit];
        break;
      default:
        break;
    }
    byte cost = (byte) moveCost(battleMap[nextY][nextX], generalUnitTypes[defenderUnits[unit]]);
    if (actionPoints >= cost) {
      actionPoints -= cost;
      // Clears the occupancy bits of the old tile and sets bit 0x80 on the new one. This keeps
      // battleMap consistent with defenderX and defenderY.
      battleMap[defenderY[unit]][defenderX[unit]] &= 0x3f;
      battleMap[nextY][nextX] |= 0x80;
      defenderX[unit] = nextX;
      defenderY[unit] = nextY;
      pathLengths[unit]--;
      // Stepped onto an ambush tile.
      if ((battleMap[nextY][nextX] & 0x20) != 0) {
        message = "\u4e2d\u8ba1\u8c0b\u5341\u9762\u57cb\u4f0f";
        canvas.screen = 100;
        refreshScreen();
        battleState = 0;
        applyAmbushLosses(defenderUnits[unit]);
      }
    }
  }

  public final void castStratagem(byte unit, byte action, byte[] targets, byte[] targetCounts) {
    // Picks a random recorded target; targetCounts[unit] must be above zero. chooseStratagem is
    // evaluated again, and it may pick at random, so the stratagem can differ from the one found
    // while planning.
    byte target = targets[random() % targetCounts[unit]];
    byte stratagem;
    if ((stratagem = (byte) chooseStratagem(unit, target)) < 0) {
      return;
    }
    actionPoints -= stratagemCost(stratagem);
    int effect;
    if ((effect = stratagemEffect(defenderUnits[unit], attackerUnits[target], stratagem, attackerFood)) > 0) {
      announceStratagem(effect, stratagem);
      short troopsBefore = generalTroops[attackerUnits[target]];
      applyStratagemDamage(attackerUnits[target], attackerStates, target, unit, effect, false);
      // Merit grows by the number of troops the target actually lost.
      generalMerit[defenderUnits[unit]] += troopsBefore - generalTroops[attackerUnits[target]];
      gainExperience(defenderUnits[unit]);
    } else {
      message = "\u8ba1\u7b56\u5931\u8d25\uff01";
    }
    canvas.screen = 100;
    refreshScreen();
    battleState = 0;
  }

  public final void executeAction(byte unit, byte action, byte[] path, byte[] pathLengths) {
    switch (action) {
      case 1:
        moveOrAttack(unit, action, path, pathLengths);
        break;
      case 2:
        castStratagem(unit, action, path, pathLengths);
        break;
      case 3:
        canvas.screen = 3;
        refreshScreen();
        battleState = 0;
        relocateGeneral(defenderUnits[unit], findRetreatCity());
        break;
      default:
        break;
    }
    // Short pause with repaints so each AI action is visible on screen.
    try {
      for (int step = 0; step < 5; step++) {
        Thread.sleep(100L);
        ((Canvas) canvas).repaint();
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  // Runs the AI side's turn until action points are spent or no action is taken.
  public final void runAiTurn() {
    // The loop ends when a pass spends no action points, so stalled plans cannot spin forever. It
    // also ends when fewer than 2 points remain.
    byte lastPoints = -1;
    byte[] actions = new byte[defenderCount];
    byte[][] paths = new byte[defenderCount][];
    byte[] pathLengths = new byte[defenderCount];
    while (lastPoints != actionPoints && actionPoints >= 2) {
      System.gc();
      lastPoints = actionPoints;
      for (byte unit = 0; unit < defenderCount; unit++) {
        actions[unit] = 0;
        pathLengths[unit] = 0;
      }
      planCommander(actions, paths, pathLengths);
      // A commander retreat ends the whole turn at once and leaves the rest to the screen-5
      // handler.
      if (actions[0] == 3) {
        canvas.screen = 5;
        refreshScreen();
        return;
      }
      for (byte unit = 1; unit < defenderCount; unit++) {
        // Only units whose low 5 state bits are clear get an action. Units retreated, captured or
        // otherwise marked are skipped.
        if ((defenderStates[unit] & 0x1f) == 0) {
          if (shouldUnitRetreat((int) unit)) {
            actions[unit] = 3;
          } else {
            planApproach(unit, actions, paths, pathLengths);
          }
        }
      }
      // Execution resumes from nextUnit after a unit's action sets battleState above 0, such as a
      // melee or a message screen. The method returns so the caller can handle that state, then
      // continues from the next unit on re-entry.
      for (byte unit = this.nextUnit; unit < defenderCount; unit++) {
        System.gc();
        if ((defenderStates[unit] & 0x1f) == 0) {
          executeAction(unit, actions[unit], paths[unit], pathLengths);
          if (battleState > 0) {
            this.nextUnit = (byte) (unit + 1);
            return;
          }
        }
      }
    }
    System.gc();
  }

  /**
   * Scans all 64 entries regardless of count and ignores flags. Entries with bit 0x100 set are
   * excluded. Index 0 is the starting best even if it has that bit set.
   */
  public final byte findLowestIndex(short[] values, byte[] flags, byte count) {
    int best = 0;
    for (int idx = 1; idx < 64; idx++) {
      if ((values[idx] & 0x100) == 0 && values[idx] < values[best]) {
        best = idx;
      }
    }
    return (byte) best;
  }
}

package unnamed;
import java.util.Random;

public final class BattleThread extends Thread {
    public boolean running = false;
    public byte[] kinds = new byte[21];
    public short[] slotIds = new short[21];
    public byte[] groupSizes = new byte[21];
    public byte[][] groupMembers = new byte[21][];
    public short[] cityOwners;
    public short[] gold;
    public short[] baseSpeed;
    public byte[] unitFlags;
    public byte[] unitCounts;
    public short[] cityPower;
    public short[] bonuses;
    public byte[] unitFlags2;
    public byte[] traits;
    public byte[] generalStamina;
    public short[][] assignedGenerals;
    public byte[][] neighbors;
    public byte[] neighborCounts;
    public short[] generalStrength;
    public byte[] maxHealth;
    public byte[] unitHealth;
    public byte[] cardAttack;
    public byte[] ability;
    public byte[] cardPriority;
    public byte[][] aiRows;
    public Random random;
    public byte currentGroup;
    public byte actorId;
    public byte targetCity;
    public byte auxCity;
    public short currentUnit;
    public short enemyIndex;
    public short[] generalList;
    public byte activeCount;
    public byte[] ownCities;
    public byte[] reserveUnits;
    public byte ownCityCount;
    public byte reserveCount;
    public byte[] allyFlags;
    public byte actionType;
    public byte aiStage;
    public boolean ceasefire;
    public boolean boardReady;
    public byte choice;
    public byte aiCounter;
    public byte aiMode;
    public byte captureTimer;

    public final byte collectUnits(short[] targetArr, int cardOffset) {
        byte[] infantry = new byte[unitCounts[actorId]];
        byte[] cavalry = new byte[unitCounts[actorId]];
        byte[] shipExcl = new byte[unitCounts[actorId]];
        byte totalUnits = 0;
        int capturedPower = 0;
        // Sorts the actor's generals into three index lists; counts[0], [1] and [2] give how many
        // entries of cavalry, infantry and shipExcl are filled. Each list is sized to the actor's
        // general count, so together they can hold every slot.
        byte[] counts = shuffleShips(actorId, cavalry, infantry, shipExcl);
        byte cavCount = counts[0];
        byte infCount = counts[1];
        byte shipCount = counts[2];
        new StringBuffer("\u6b66\u4eba: ").append(cavCount).toString();
        new StringBuffer("\u667a\u4eba: ").append(infCount).toString();
        new StringBuffer("\u5eb8\u4eba: ").append(shipCount).toString();
        if (cityOwners[targetCity] == 0) {
            byte tmp;
            // Stops at the first neighbour not owned by the actor; tmp reaches
            // neighborCounts[targetCity] only when every neighbour belongs to the actor, including
            // when the city has no neighbours.
            for (tmp = 0; tmp < neighborCounts[targetCity] && cityOwners[neighbors[targetCity][tmp]] == actorId; tmp++) {
            }
            // the empty city is surrounded by our own cities: one general is enough
            if (tmp == neighborCounts[targetCity]) {
                // Picks the last entry of the first non-empty list, preferring shipExcl, then
                // infantry, then cavalry. If all three are empty the cavalry branch reads index -1
                // and throws, so the actor must hold at least one general here.
                if (shipCount > 0) {
                    targetArr[0] = assignedGenerals[actorId][shipExcl[shipCount - 1]];
                    assignedGenerals[actorId][shipExcl[shipCount - 1]] = 0;
                } else if (infCount > 0) {
                    targetArr[0] = assignedGenerals[actorId][infantry[infCount - 1]];
                    assignedGenerals[actorId][infantry[infCount - 1]] = 0;
                } else {
                    targetArr[0] = assignedGenerals[actorId][cavalry[cavCount - 1]];
                    assignedGenerals[actorId][cavalry[cavCount - 1]] = 0;
                }
                // Only one general leaves, so the count drops by exactly one to match the single
                // slot cleared above.
                unitCounts[actorId]--;
                updateSlot(actorId);
                return 1;
            }
        }
        int neighborCount = 0;
        // Counts the actor's neighbours held by someone else. With zero the code falls through to
        // the power-matching path below.
        for (byte i = 0; i < neighborCounts[actorId]; i++) {
            if (cityOwners[neighbors[actorId][i]] != actorId) {
                neighborCount++;
            }
        }
        // only one hostile border: send everyone except the general left at home
        if (neighborCount == 1) {
            byte leaveHome;
            // Uses the same preference order as the empty-city case to choose the one slot index
            // that stays behind.
            if (shipCount > 0) {
                leaveHome = shipExcl[shipCount - 1];
            } else if (infCount > 0) {
                leaveHome = infantry[infCount - 1];
            } else {
                leaveHome = cavalry[cavCount - 1];
            }
            // Walks slots by position and moves every non-zero slot except leaveHome, so
            // unitCounts[actorId] - 1 generals leave. The count is read once per pass, and the
            // decrement after the loop keeps it unchanged until then.
            for (byte li = 0; li < unitCounts[actorId]; li++) {
                if (li != leaveHome) {
                    targetArr[totalUnits++] = assignedGenerals[actorId][li];
                    assignedGenerals[actorId][li] = 0;
                }
            }
            // totalUnits now equals the number of slots emptied, keeping unitCounts in step with
            // the cleared entries.
            unitCounts[actorId] -= totalUnits;
            updateSlot(actorId);
            arrangeGenerals(targetArr, totalUnits);
            return totalUnits;
        }
        if (cityOwners[targetCity] > 0) {
            // Estimates the defence to beat: the summed power of the defender's generals plus a
            // bonus for its first general. The bonus is cardAttack times generalStrength times
            // 3/2; for example 80 * 10 * 3 / 2 = 1200, which is then fed to combatPower.
            int defense = sumPower(assignedGenerals[targetCity], (int) unitCounts[targetCity]);
            int strength = cardAttack[assignedGenerals[targetCity][0]] * generalStrength[assignedGenerals[targetCity][0]] * 3 / 2;
            capturedPower = defense + combatPower(cardAttack[assignedGenerals[targetCity][0]], strength);
        }
        // cardOffset raises or lowers the power that must be matched before sending stops.
        capturedPower += cardOffset;
        byte cavIdx = 0;
        int infIdx = 0;
        // Always leaves at least one general at home, because the loop runs while fewer than
        // unitCounts - 1 have been sent.
        while (totalUnits < unitCounts[actorId] - 1) {
            if (cavIdx < cavCount) {
                targetArr[totalUnits] = assignedGenerals[actorId][cavalry[cavIdx]];
                assignedGenerals[actorId][cavalry[cavIdx]] = 0;
                int power = computeGeneralPower(targetArr[totalUnits]);
                totalUnits++;
                // The first pick jumps from index 0 to 2, so index 1 is skipped on the first step.
                // For example the cavalry order taken is 0, 2, 3, 4 and so on.
                if (cavIdx == 0) {
                    cavIdx += 2;
                } else {
                    cavIdx++;
                }
                // Returns as soon as the sent power covers the target, or when only one general
                // would be left. Each exit lowers the count, refreshes the slot and arranges the
                // sent list before returning.
                if ((capturedPower -= power) <= 0 || totalUnits >= unitCounts[actorId] - 1) {
                    unitCounts[actorId] -= totalUnits;
                    updateSlot(actorId);
                    arrangeGenerals(targetArr, totalUnits);
                    return totalUnits;
                }
            }
            // Infantry follows the same 0, 2, 3 order as cavalry. Its exit checks only power; the
            // leave-one rule is enforced by the while condition.
            if (infIdx < infCount) {
                targetArr[totalUnits] = assignedGenerals[actorId][infantry[infIdx]];
                assignedGenerals[actorId][infantry[infIdx]] = 0;
                int power = computeGeneralPower(targetArr[totalUnits]);
                totalUnits++;
                if (infIdx == 0) {
                    infIdx += 2;
                } else {
                    infIdx++;
                }
                if ((capturedPower -= power) <= 0) {
                    unitCounts[actorId] -= totalUnits;
                    updateSlot(actorId);
                    arrangeGenerals(targetArr, totalUnits);
                    return totalUnits;
                }
            }
            // Ends the mixed phase once both lists are used up, even if the target power is not
            // yet met.
            if (cavIdx >= cavCount && infIdx >= infCount) {
                break;
            }
        }
        byte shipIdx = 0;
        int power;
        // Ships are added last, one per pass, until the power is covered, one general would
        // remain, or no ships are left.
        do {
            if (totalUnits >= unitCounts[actorId] - 1 || shipIdx >= shipCount) {
                unitCounts[actorId] -= totalUnits;
                updateSlot(actorId);
                arrangeGenerals(targetArr, totalUnits);
                return totalUnits;
            }
            targetArr[totalUnits] = assignedGenerals[actorId][shipExcl[shipIdx]];
            assignedGenerals[actorId][shipExcl[shipIdx]] = 0;
            power = computeGeneralPower(targetArr[totalUnits]);
            totalUnits++;
            shipIdx++;
        } while ((capturedPower -= power) > 0);
        unitCounts[actorId] -= totalUnits;
        updateSlot(actorId);
        arrangeGenerals(targetArr, totalUnits);
        return totalUnits;
    }

    // ── 攻击选择 ──
    public final void pickAttackTarget() {
        // actorId 0 doubles as "no attacker found", so it is reset before the search. This assumes
        // city 0 is never a real source.
        actorId = 0;
        int bestScore = -10000000;
        for (byte i = 0; i < ownCityCount; i++) {
            byte city = ownCities[i];
            // Only cities with enough generals for their cityPower are considered (unitCounts *
            // 1000 must exceed cityPower), and only if they have gold of at least 50 or any bonus.
            if (unitCounts[city] * 1000 - cityPower[city] > 0 && (gold[city] >= 50 || bonuses[city] > 0)) {
                for (byte j = 0; j < neighborCounts[city]; j++) {
                    byte neighbor = neighbors[city][j];
                    int attack;
                    if (cityOwners[city] != cityOwners[neighbor]
                            && (attack = evaluateStrategy(neighbor, city)) > bestScore) {
                        bestScore = attack;
                        actorId = city;
                    }
                }
            }
        }
        // actionType is left unchanged when no attacker is found.
        if (actorId != 0) {
            actionType = 2;
        }
    }

    /**
     * Returns the highest evaluateStrategy score over hostile neighbours, or -10000000 when there
     * are none.
     */
    public final int maxThreat(byte city) {
        int bestStrategy = -10000000;
        for (byte b = 0; b < neighborCounts[city]; b++) {
            byte neighbor = neighbors[city][b];
            if (cityOwners[neighbor] != cityOwners[city]) {
                int attack = evaluateStrategy(neighbor, city);
                if (bestStrategy < attack) {
                    bestStrategy = attack;
                }
            }
        }
        return bestStrategy;
    }

    /**
     * Chooses targetCity as a same-owner neighbour to pull generals from, and returns an amount:
     * the general count to move, a troop value, or 0 when there is no source.
     */
    public final int splitTroops(byte city, int attack) {
        byte transferCount = 1;
        // Threshold for frontline sources: a neighbour qualifies only if its own threat is below
        // attack - 199999.
        int strategyValue = attack - 199999;
        targetCity = 0;
        for (byte i = 0; i < neighborCounts[city]; i++) {
            byte neighbor = neighbors[city][i];
            if (cityOwners[neighbor] == cityOwners[city] && unitCounts[neighbor] > 1) {
                if (!hasEnemyNeighbor(neighbor)) {
                    // prefer the safe neighbour holding the most generals
                    if (unitCounts[neighbor] > transferCount) {
                        targetCity = neighbor;
                        transferCount = unitCounts[neighbor];
                    }
                } else {
                    int threat;
                    // A frontline neighbour is used only when no safe neighbour has been found yet
                    // (transferCount is still 1) and the attack score is positive.
                    if (transferCount == 1 && attack > 0 && (threat = maxThreat(neighbor)) < strategyValue) {
                        targetCity = neighbor;
                        strategyValue = threat;
                    }
                }
            }
        }
        // A safe source keeps one general, so for example 5 generals there give 4.
        if (transferCount > 1) {
            return transferCount - 1;
        }
        if (targetCity != 0) {
            int troops;
            // Half the gap between the two threats, capped at attack. For example attack 300000
            // and threat 50000 give 125000.
            if ((troops = (attack - strategyValue) / 2) > attack) {
                return attack;
            }
            return troops;
        }
        return 0;
    }

    public final int chooseSplitSource() {
        int bestScore = -20000;
        actorId = 0;
        targetCity = 0;
        int troops = 0;
        for (byte i = 0; i < ownCityCount; i++) {
            byte city = ownCities[i];
            int threat;
            // Cities with exactly 10 generals are skipped, since 10 is the cap used when moving
            // generals in. The returned troops come from the last call evaluated, which is not
            // always the winning city.
            if (unitCounts[city] != 10 && (threat = maxThreat(city)) > bestScore && (troops = splitTroops(city, threat)) != 0) {
                actorId = city;
                actionType = 1;
                bestScore = threat;
            }
        }
        return troops;
    }

    public final void rebalanceUnits(int strategyValue) {
        byte[] infantry = new byte[unitCounts[targetCity]];
        byte[] cavalry = new byte[unitCounts[targetCity]];
        byte[] fleet = new byte[unitCounts[targetCity]];
        byte[] shuffleResult = shuffleShips(targetCity, cavalry, infantry, fleet);
        byte cavCount = shuffleResult[0];
        byte infCount = shuffleResult[1];
        byte fleetCount = shuffleResult[2];

        // A value under 50 moves all but one kept general. Otherwise generals are moved until
        // their summed power covers strategyValue.
        if (strategyValue < 50) {
            // keep one general with high priority at home, move everyone else
            int keepSlot = -1;
            int k;
            for (k = fleetCount - 1; k >= 0; k--) {
                // The keeper is the last general with cardPriority of at least 70, searched in
                // fleet, then infantry, then cavalry order.
                if (cardPriority[assignedGenerals[targetCity][fleet[k]]] >= 70) {
                    keepSlot = fleet[k];
                    break;
                }
            }
            if (k < 0) {
                for (k = infCount - 1; k >= 0; k--) {
                    if (cardPriority[assignedGenerals[targetCity][infantry[k]]] >= 70) {
                        keepSlot = infantry[k];
                        break;
                    }
                }
            }
            if (k < 0) {
                for (k = cavCount - 1; k >= 0; k--) {
                    if (cardPriority[assignedGenerals[targetCity][cavalry[k]]] >= 70) {
                        keepSlot = cavalry[k];
                        break;
                    }
                }
            }
            // k is below 0 only when all three searches fail. In that case the highest-priority
            // slot is kept instead, and ties go to the lowest index.
            if (k < 0) {
                byte best = cardPriority[assignedGenerals[targetCity][0]];
                keepSlot = 0;
                for (int i = 1; i < unitCounts[targetCity]; i++) {
                    if (best < cardPriority[assignedGenerals[targetCity][i]]) {
                        keepSlot = i;
                        best = cardPriority[assignedGenerals[targetCity][i]];
                    }
                }
            }
            // Every move decrements the source and appends to the actor's next free slot. The
            // actor never goes above 10 generals.
            for (int i = 0; i < cavCount && unitCounts[actorId] < 10; i++) {
                if (cavalry[i] != keepSlot) {
                    unitCounts[targetCity]--;
                    assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][cavalry[i]];
                    assignedGenerals[targetCity][cavalry[i]] = 0;
                    unitCounts[actorId]++;
                }
            }
            for (int i = 0; i < infCount && unitCounts[actorId] < 10; i++) {
                if (infantry[i] != keepSlot) {
                    unitCounts[targetCity]--;
                    assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][infantry[i]];
                    assignedGenerals[targetCity][infantry[i]] = 0;
                    unitCounts[actorId]++;
                }
            }
            for (int i = 0; i < fleetCount && unitCounts[actorId] < 10; i++) {
                if (fleet[i] != keepSlot) {
                    unitCounts[targetCity]--;
                    assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][fleet[i]];
                    assignedGenerals[targetCity][fleet[i]] = 0;
                    unitCounts[actorId]++;
                }
            }
        } else {
            // Cavalry and infantry start at index 1 and step by 2, so they take odd positions.
            // Ships start at index 0 and also step by 2.
            for (int i = 1; i < cavCount && (unitCounts[actorId] < 10 && strategyValue > 0); i += 2) {
                unitCounts[targetCity]--;
                assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][cavalry[i]];
                strategyValue -= computeGeneralPower(assignedGenerals[targetCity][cavalry[i]]);
                assignedGenerals[targetCity][cavalry[i]] = 0;
                unitCounts[actorId]++;
            }
            for (int i = 1; i < infCount && (unitCounts[actorId] < 10 && strategyValue > 0); i += 2) {
                unitCounts[targetCity]--;
                assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][infantry[i]];
                strategyValue -= computeGeneralPower(assignedGenerals[targetCity][infantry[i]]);
                assignedGenerals[targetCity][infantry[i]] = 0;
                unitCounts[actorId]++;
            }
            for (int i = 0; i < fleetCount && (unitCounts[actorId] < 10 && strategyValue > 0); i += 2) {
                unitCounts[targetCity]--;
                assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][fleet[i]];
                strategyValue -= computeGeneralPower(assignedGenerals[targetCity][fleet[i]]);
                assignedGenerals[targetCity][fleet[i]] = 0;
                unitCounts[actorId]++;
            }
            // Any further ships are taken from the back, skipping slots already emptied (value 0),
            // while the source keeps more than one general.
            for (int i = fleetCount - 1; i >= 0 && (unitCounts[actorId] < 10 && strategyValue > 0 && unitCounts[targetCity] > 1); i--) {
                if (assignedGenerals[targetCity][fleet[i]] != 0) {
                    unitCounts[targetCity]--;
                    assignedGenerals[actorId][unitCounts[actorId]] = assignedGenerals[targetCity][fleet[i]];
                    strategyValue -= computeGeneralPower(assignedGenerals[targetCity][fleet[i]]);
                    assignedGenerals[targetCity][fleet[i]] = 0;
                    unitCounts[actorId]++;
                }
            }
        }
        // Both group records and the source slot are refreshed after the moves, so the counts and
        // arrays match again.
        recountGroup(actorId, assignedGenerals[actorId], (int) unitCounts[actorId]);
        updateGroup(actorId, assignedGenerals[actorId], unitCounts[actorId]);
        updateSlot(targetCity);
    }

    public final void findLootTarget() {
        byte mostCrazy = -1;
        for (byte i = 0; i < ownCityCount; i++) {
            byte city = ownCities[i];
            // Trait bit 4 and gold of at least 100 are required. A candidate must be missing more
            // than 30 health, and it is ranked by the higher of ability and cardAttack.
            if ((traits[city] & 4) == 4 && gold[city] >= 100) {
                for (byte j = 0; j < unitCounts[city]; j++) {
                    if (maxHealth[assignedGenerals[city][j]] - 30 > unitHealth[assignedGenerals[city][j]]) {
                        if (ability[assignedGenerals[city][j]] > cardAttack[assignedGenerals[city][j]]) {
                            if (ability[assignedGenerals[city][j]] > mostCrazy) {
                                mostCrazy = ability[assignedGenerals[city][j]];
                                actorId = city;
                                currentUnit = assignedGenerals[city][j];
                            }
                        } else if (cardAttack[assignedGenerals[city][j]] > mostCrazy) {
                            mostCrazy = cardAttack[assignedGenerals[city][j]];
                            actorId = city;
                            currentUnit = assignedGenerals[city][j];
                        }
                    }
                }
            }
        }
        // mostCrazy stays -1 when nothing matches, which leaves actionType unchanged.
        if (mostCrazy >= 0) {
            actionType = 19;
        }
    }

    /**
     * Returns a tier from 8 down to 1 using the candidate's best stat and its cardPriority. Each
     * lower tier applies only while leve is still below it, so the best tier found is never
     * lowered; otherwise leve is returned unchanged.
     */
    public final byte rateTarget(short cardId, byte bestValue, byte leve) {
        byte bPrime = ability[cardId] > cardAttack[cardId] ? ability[cardId] : cardAttack[cardId];
        if (bPrime >= 80 && bPrime > bestValue && cardPriority[cardId] <= 35) {
            return 8;
        }
        if (leve < 8 && bPrime >= 80 && bPrime > bestValue && cardPriority[cardId] <= 50) {
            return 7;
        }
        if (leve < 7 && bPrime > bestValue && cardPriority[cardId] <= 35) {
            return 6;
        }
        if (leve < 6 && bPrime >= 80 && bPrime > bestValue && cardPriority[cardId] <= 70) {
            return 5;
        }
        if (leve < 5 && bPrime > bestValue && cardPriority[cardId] < 50) {
            return 4;
        }
        if (leve < 4 && bPrime >= 90 && bPrime > bestValue && cardPriority[cardId] < 90) {
            return 3;
        }
        if (leve < 3 && bPrime >= 80 && bPrime > bestValue && cardPriority[cardId] < 90) {
            return 2;
        }
        // Tier 1 is the only tier that accepts a stat equal to bestValue.
        if (leve < 2 && bPrime >= bestValue && cardPriority[cardId] < 70) {
            return 1;
        }
        return leve;
    }

    public final void considerAttack() {
        byte bestStat = -1;
        byte bestLevel = 0;
        // Half the calls do nothing.
        if (nextRandom() % 2 > 0) {
            return;
        }
        for (byte i = 0; i < groupSizes[currentGroup]; i++) {
            byte b = groupMembers[currentGroup][i];
            // A city is scanned only if it has at least 200 gold or a non-zero unitFlags2.
            if (gold[b] >= 200 || unitFlags2[b] != 0) {
                for (byte j = 0; j < unitCounts[b]; j++) {
                    byte leve;
                    if ((leve = rateTarget(assignedGenerals[b][j], bestStat, bestLevel)) > 0) {
                        actorId = b;
                        currentUnit = assignedGenerals[b][j];
                        bestStat = ability[currentUnit] > cardAttack[currentUnit] ? ability[currentUnit] : cardAttack[currentUnit];
                        bestLevel = leve;
                    }
                }
            }
        }
        // weaker candidates are acted on less often
        byte r = (byte) (nextRandom() % 10);
        // Tiers 1-2 proceed 1 time in 10, tiers 3-4 3 in 10, tier 5 half the time, and tiers 6-8
        // always.
        switch (bestLevel) {
            case 0:
                return;
            case 1:
            case 2:
                if (r < 9) {
                    return;
                }
                break;
            case 3:
            case 4:
                if (r < 7) {
                    return;
                }
                break;
            case 5:
                if (r < 5) {
                    return;
                }
                break;
            default:
                break;
        }
        actionType = 8;
    }

    /**
     * Returns 0 when targetCity is a safe neighbour, 1 when it is a frontline neighbour, and -1
     * when none fits. pickByAttack, pickByTotal and pickByReserve follow the same pattern with
     * other thresholds.
     */
    public final int pickByDefense(byte bPrime) {
        byte minCity = 0;
        byte second = 0;
        short defence = -1;
        short defense = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte c = neighbors[bPrime][i];
            if (cityOwners[c] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(c)) {
                    if (baseSpeed[c] > defence) {
                        defence = baseSpeed[c];
                        minCity = c;
                    }
                } else if (defence < 1000 && baseSpeed[c] > defense) {
                    defense = baseSpeed[c];
                    second = c;
                }
            }
        }
        if (defence >= 1000) {
            targetCity = minCity;
            return 0;
        }
        // A frontline neighbour wins only if it has at least 600 and leads the best safe neighbour
        // by 500.
        if (defense - defence >= 500 && defense >= 600) {
            targetCity = second;
            return 1;
        }
        if (defence >= 400) {
            targetCity = minCity;
            return 0;
        }
        return -1;
    }

    public final int pickByAttack(byte bPrime) {
        byte safeCity = 0;
        byte frontCity = 0;
        short safeGold = -1;
        short frontGold = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte c = neighbors[bPrime][i];
            if (cityOwners[c] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(c)) {
                    if (gold[c] > safeGold) {
                        safeGold = gold[c];
                        safeCity = c;
                    }
                } else if (safeGold < 1000 && gold[c] > frontGold) {
                    frontGold = gold[c];
                    frontCity = c;
                }
            }
        }
        if (safeGold >= 1000) {
            targetCity = safeCity;
            return 0;
        }
        if (frontGold - safeGold >= 500 && frontGold >= 600) {
            targetCity = frontCity;
            return 1;
        }
        if (safeGold >= 400) {
            targetCity = safeCity;
            return 0;
        }
        return -1;
    }

    public final int pickByTotal(byte bPrime) {
        byte mincity = 0;
        byte frontCity = 0;
        int mindex = -1;
        int mindex2 = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte c = neighbors[bPrime][i];
            if (cityOwners[c] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(c)) {
                    if (gold[c] + baseSpeed[c] > mindex) {
                        mindex = gold[c] + baseSpeed[c];
                        mincity = c;
                    }
                } else if (mindex < 1500 && gold[c] + baseSpeed[c] > mindex2) {
                    mindex2 = gold[c] + baseSpeed[c];
                    frontCity = c;
                }
            }
        }
        if (mindex >= 1500) {
            targetCity = mincity;
            return 0;
        }
        if (mindex2 - mindex >= 800 && mindex2 >= 1500) {
            targetCity = frontCity;
            return 1;
        }
        if (mindex >= 800) {
            targetCity = mincity;
            return 0;
        }
        return -1;
    }

    public final int pickByReserve(byte bPrime) {
        byte mincity = 0;
        byte frontCity = 0;
        int mindex = -1;
        int mindex2 = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte c = neighbors[bPrime][i];
            if (cityOwners[c] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(c)) {
                    if (gold[c] + baseSpeed[c] > mindex) {
                        mindex = gold[c] + baseSpeed[c];
                        mincity = c;
                    }
                } else if (mindex < 2000 && gold[c] + baseSpeed[c] > mindex2) {
                    mindex2 = gold[c] + baseSpeed[c];
                    frontCity = c;
                }
            }
        }
        if (mindex >= 2000) {
            targetCity = mincity;
            return 0;
        }
        // Here the frontline lead is measured against the source city's own gold plus baseSpeed,
        // not against the safe neighbour.
        if (mindex2 - gold[bPrime] - baseSpeed[bPrime] >= 1000 && mindex2 >= 3000) {
            targetCity = frontCity;
            return 1;
        }
        if (mindex >= 1000) {
            targetCity = mincity;
            return 0;
        }
        return -1;
    }

    public final int pickMoveGroup() {
        int result = 0;
        short gcnt = 10000;
        int groupent = 0;
        actorId = 0;
        targetCity = 0;
        for (byte i = 0; i < ownCityCount; i++) {
            byte b = ownCities[i];
            int h;
            // Lower groupent tiers run only if no higher tier has matched yet, and gcnt keeps the
            // smallest value seen. The earlier tiers compare single fields against gcnt, while the
            // later ones compare the sum.
            if (baseSpeed[b] < 200 && baseSpeed[b] < gcnt && (h = pickByDefense(b)) >= 0) {
                actorId = b;
                gcnt = baseSpeed[b];
                groupent = 4;
                result = h;
            } else if (groupent < 4 && gold[b] < 200 && gold[b] < gcnt && (h = pickByAttack(b)) >= 0) {
                actorId = b;
                gcnt = gold[b];
                groupent = 3;
                result = h;
            } else {
                int total;
                if ((total = gold[b] + baseSpeed[b]) < gcnt) {
                    if (groupent < 3 && total < 1000 && (h = pickByTotal(b)) >= 0) {
                        actorId = b;
                        gcnt = (short) (gold[b] + baseSpeed[b]);
                        groupent = 2;
                        result = h;
                    } else if (groupent < 2 && gold[b] + baseSpeed[b] < 4000 && (h = pickByReserve(b)) >= 0) {
                        actorId = b;
                        gcnt = (short) (gold[b] + baseSpeed[b]);
                        groupent = 1;
                        result = h;
                    }
                }
            }
        }
        // Tiers 3-4 always act, tier 2 half the time, and tier 1 with 1 chance in 5.
        if (groupent > 2 || groupent == 2 && nextRandom() % 2 > 0 || groupent == 1 && nextRandom() % 5 > 3) {
            actionType = 12;
        }
        return result;
    }

    public final boolean reinforceFront() {
        int go = 20000;
        int gobst = 20000;
        int leve = 0;
        for (byte i = 0; i < reserveCount; i++) {
            // A reserve city with more than one general sends all but one to a neighbour that
            // borders an enemy, and the method returns at once.
            if (unitCounts[reserveUnits[i]] > 1) {
                for (byte j = 0; j < neighborCounts[reserveUnits[i]]; j++) {
                    byte b = neighbors[reserveUnits[i]][j];
                    if (hasEnemyNeighbor(b)) {
                        targetCity = reserveUnits[i];
                        actorId = b;
                        dispatchMove(unitCounts[reserveUnits[i]] - 1);
                        return true;
                    }
                }
                for (byte j = 0; j < neighborCounts[reserveUnits[i]]; j++) {
                    byte b = neighbors[reserveUnits[i]][j];
                    for (byte k = 0; k < neighborCounts[b]; k++) {
                        if (hasEnemyNeighbor(neighbors[b][k])) {
                            targetCity = reserveUnits[i];
                            actorId = b;
                            // This two-step search does not return, so each later match dispatches
                            // again.
                            dispatchMove(unitCounts[reserveUnits[i]] - 1);
                        }
                    }
                }
            }
        }
        for (byte i = 0; i < reserveCount; i++) {
            if (gold[reserveUnits[i]] > 4000 || baseSpeed[reserveUnits[i]] > 4000) {
                for (byte j = 0; j < neighborCounts[reserveUnits[i]]; j++) {
                    byte b = neighbors[reserveUnits[i]][j];
                    // Neighbours with more than 3000 of both gold and baseSpeed are already well
                    // supplied and are skipped.
                    if (gold[b] > 3000 && baseSpeed[b] > 3000) {
                        continue;
                    }
                    if (hasEnemyNeighbor(b) && gobst > gold[b] + baseSpeed[b]) {
                        leve = 1;
                        gobst = gold[b] + baseSpeed[b];
                        actorId = b;
                        targetCity = reserveUnits[i];
                    }
                    if (leve < 1 && go > gold[b] + baseSpeed[b]) {
                        go = gold[b] + baseSpeed[b];
                        actorId = b;
                        targetCity = reserveUnits[i];
                    }
                }
            }
            // Because go and gobst are not reset, a transfer repeats for each later reserve once
            // any match has been found.
            if (gobst < 20000 || go < 20000) {
                transferSupplies(1);
            }
        }
        return false;
    }

    public final boolean transferStrength() {
        byte c = 0;
        short mindex = 10000;
        short mindex2 = 10000;
        for (byte i = 0; i < ownCityCount; i++) {
            if ((traits[ownCities[i]] & 8) == 8 && baseSpeed[ownCities[i]] < 200 && gold[ownCities[i]] >= 500 && baseSpeed[ownCities[i]] < mindex) {
                mindex = baseSpeed[ownCities[i]];
                c = ownCities[i];
            }
        }
        if (mindex < 200) {
            // Converts gold into baseSpeed. For example 900 gold adds 400 baseSpeed and then loses
            // 300 gold.
            baseSpeed[c] += gold[c] * 4 / 9;
            gold[c] -= gold[c] / 3;
            return true;
        }
        for (byte i = 0; i < ownCityCount; i++) {
            if ((traits[ownCities[i]] & 8) == 8 && gold[ownCities[i]] < 200 && baseSpeed[ownCities[i]] >= 500 && gold[ownCities[i]] < mindex2) {
                mindex2 = gold[ownCities[i]];
                c = ownCities[i];
            }
        }
        if (mindex2 < 200) {
            // The reverse conversion: 800 baseSpeed adds 200 gold and then loses 266 baseSpeed.
            gold[c] += baseSpeed[c] / 4;
            baseSpeed[c] -= baseSpeed[c] / 3;
            return true;
        }
        short general = 0;
        byte bPrime = 0;
        for (byte i = 0; i < ownCityCount; i++) {
            for (byte j = 0; j < unitCounts[ownCities[i]]; j++) {
                // Picks the general with the highest cardAttack in a trait-2 city with at least
                // 100 gold, requiring ability below 80 and priority of at least 70.
                if ((traits[ownCities[i]] & 2) == 2 && gold[ownCities[i]] >= 100 && cardAttack[assignedGenerals[ownCities[i]][j]] > bPrime && ability[assignedGenerals[ownCities[i]][j]] < 80
                        && cardPriority[assignedGenerals[ownCities[i]][j]] >= 70) {
                    c = ownCities[i];
                    general = assignedGenerals[c][j];
                    bPrime = cardAttack[general];
                }
            }
        }
        if (bPrime > 0) {
            studyFrom(c, general);
            return true;
        }
        return false;
    }
}

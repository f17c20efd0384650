package unnamed;
import java.util.Random;

public final class BattleThread extends Thread {

    public boolean running = false;
    public byte[]  kinds = new byte[21];
    public short[] slotIds = new short[21];
    public byte[] groupSizes = new byte[21];
    public byte[][] groupMembers = new byte[21][];
    public String[] unitNames;
    public short[] cityOwners;
    public short[] targetIds;
    public short[] gold;
    public short[] baseSpeed;
    public short[] unitRange;
    public short[] armorBonus;
    public int[] cityGold;
    public byte[] unitFlags;
    public byte[] unitCounts;
    public byte[] auxCount;
    public byte[] actionTimers;
    public short[] cityPower;
    public short[] cityTroops;
    public byte[] treasureCounts;
    public byte[] traits;
    public short[][] assignedGenerals;
    public short[][] cellRows;
    public short[][] altIds;
    public byte[][] neighbors;
    public byte[] neighborCounts;
    public short[] availability;
    public String[] generalNames;
    public byte[] cityDefense;
    public byte[] ageOf;
    public short[] generalStrength;
    public byte[] maxHealth;
    public byte[] unitHealth;
    public byte[] cardAttack;
    public byte[] ability;
    public byte[] fameLevels;
    public byte[] cardPriority;
    public short[] generalRecord;
    public byte[] generalTrait;
    public byte[] altKindIndex;
    public boolean[] unitReady;
    public byte aiMode;
    public byte[][] cityLinks;
    public byte[][] routeTable;
    public byte[][] itemTable;
    public byte[][] eventTable;
    public short[] eventValues;
    public byte[] eventFlags;
    public short[] eventIds;
    public String[] messages;
    public Random random;
    public byte activeUnit;
    public byte currentGroup;
    public byte actorId;
    public byte targetCity;
    public short currentUnit;
    public short enemyIndex;
    public short[] selectedIds;
    public byte selectedCount;
    public byte currentMonth;
    public boolean dirty;
    public boolean commanderChosen;
    public short[] candidateIds;
    public byte candidateCount;
    public int lastAmount;
    public int lastKind;
    public byte selectionIndex;
    public byte selectionOffset;
    public byte selectionLimit;
    public byte[][] selectionRows;
    public byte cursorColumn;
    public byte cursorRow;
    public byte cursorPage;
    public byte pageLimit;
    public byte actionType;
    public byte actionStage;
    public byte[][] layerTiles;
    public byte[][] layerUnits;
    public byte[][] layerMarks;
    public byte[][] layerPaths;
    public short[][] layerPoints;
    public byte battleMode;
    public short[] firstSideScores;
    public short[] secondSideScores;
    public byte turnStage;
    public boolean autoPlay;
    public byte battleRound;
    public byte battlePhase;
    public byte battleResult;
    public boolean canSpecialAct;
    public byte advantageLevel;
    public short[] candidateExtras;

    /** One time in three, looks for a wounded general worth healing. */
    public final void planHealing() {
        // nextRandom() % 3 > 0 returns early two times in three; this relies on nextRandom() never
        // going negative.
        if (nextRandom() % 3 > 0) {
            return;
        }
        for (byte i = 0; i < groupSizes[currentGroup]; i++) {
            byte unit = groupMembers[currentGroup][i];
            // The city needs trait bit 4, at least 100 gold and an enemy neighbour.
            if ((traits[unit] & 4) == 4
                && gold[unit] >= 100
                && hasEnemyNeighbor(unit)) {
                for (byte j = 0; j < unitCounts[unit]; j++) {
                    // Only generals more than 40 below their maximum health count as wounded.
                    if (maxHealth[assignedGenerals[unit][j]] - 40
                        > unitHealth[assignedGenerals[unit][j]]) {
                        actionType = 19;
                        actorId = unit;
                        currentUnit = assignedGenerals[unit][j];
                        return;
                    }
                }
            }
        }
    }

    public final void decideHealing() {
        if (aiMode == 1) {
            planHealing();
        } else if (aiMode == 2) {
            chooseLowBlockTarget();
        } else {
            findLootTarget();
        }
    }

    public final int randomHealAmount() {
        return 35 + nextRandom() % 17;
    }

    public final void applyHealing() {
        lastAmount = randomHealAmount();
        unitHealth[currentUnit] += lastAmount;
        // A wrapped byte sum of 128 or more turns negative, so a non-positive result is also
        // clamped to the maximum.
        if (unitHealth[currentUnit] > maxHealth[currentUnit]
            || unitHealth[currentUnit] <= 0) {
            unitHealth[currentUnit] = maxHealth[currentUnit];
        }
        gold[actorId] -= 50;
        new StringBuffer(String.valueOf(generalNames[currentUnit]))
            .append("被治疗")
            .toString();
    }

    /** One time in five, looks for a general with low loyalty to reward. */
    public final void planReward() {
        if (nextRandom() % 5 > 0) {
            return;
        }
        for (byte i = 0; i < groupSizes[currentGroup]; i++) {
            byte unit = groupMembers[currentGroup][i];
            if (gold[unit] < 200 && treasureCounts[unit] == 0) {
                continue;
            }
            for (byte j = 0; j < unitCounts[unit]; j++) {
                if (cardPriority[assignedGenerals[unit][j]] < 50) {
                    actionType = 8;
                    actorId = unit;
                    currentUnit = assignedGenerals[unit][j];
                    return;
                }
            }
        }
    }

    public final void decideReward() {
        if (aiMode == 1) {
            planReward();
        } else if (aiMode == 2) {
            pickWeakest();
        } else {
            considerAttack();
        }
    }

    public final int rollSupplyAmount(int amount) {
        if (amount == 200) {
            // A treasure reward gives 11..18 loyalty.
            return 11 + nextRandom() % 8;
        }
        // amount / 8 rounded up randomly by the remainder; 100 gives 12, or 13 with chance 4/8,
        // then -1 or 0 above 7.
        int result = amount / 8;
        int roll = nextRandom() % 8;
        if (roll < amount % 8) {
            result++;
        }
        if (result > 7) {
            result += nextRandom() % 2 - 1;
        }
        return result;
    }

    public final void applyReward() {
        if (treasureCounts[actorId] > 0) {
            cardPriority[currentUnit] += rollSupplyAmount(200);
            treasureCounts[actorId]--;
        } else {
            cardPriority[currentUnit] += rollSupplyAmount(100);
            gold[actorId] -= 100;
        }
        // A byte sum past 127 wraps negative, which is why non-positive results are also clamped
        // to 99.
        if (cardPriority[currentUnit] > 99 || cardPriority[currentUnit] <= 0) {
            cardPriority[currentUnit] = 99;
        }
        new StringBuffer(String.valueOf(generalNames[currentUnit]))
            .append("被赏赐")
            .toString();
    }

    /** Looks for a poor frontier city and a rich neighbour of the same owner to supply it. */
    public final int planTransfer() {
        if (nextRandom() % 3 > 0) {
            return 0;
        }
        for (byte i = 0; i < groupSizes[currentGroup]; i++) {
            byte unit = groupMembers[currentGroup][i];
            // Only frontier cities holding gold plus food under 400 ask for help.
            if (!hasEnemyNeighbor(unit)
                || gold[unit] + baseSpeed[unit] >= 400) {
                continue;
            }
            for (byte j = 0; j < neighborCounts[unit]; j++) {
                byte city = neighbors[unit][j];
                if (slotIds[currentGroup] != cityOwners[city]) {
                    continue;
                }
                boolean twoWay = false;
                // A rich frontier neighbour, at 1500 or more, splits evenly; an inland one needs
                // 800 and keeps 100 of each.
                if (hasEnemyNeighbor(city)
                    && gold[city] + baseSpeed[city] >= 1500) {
                    twoWay = true;
                } else if (hasEnemyNeighbor(city)
                    || gold[city] + baseSpeed[city] < 800) {
                    continue;
                }
                actionType = 12;
                actorId = unit;
                targetCity = city;
                return twoWay ? 1 : 0;
            }
        }
        return 0;
    }

    public final int decideTransfer() {
        if (aiMode == 1) {
            return planTransfer();
        } else if (aiMode == 2) {
            return pickCheapestAttacker();
        } else {
            return pickMoveGroup();
        }
    }

    /** Moves supplies from the source city to the actor city; mode 0 keeps 100 of each behind. */
    public final void transferSupplies(int mode) {
        int goldShare;
        int speedShare;
        if (mode == 0) {
            goldShare = gold[targetCity] - 100;
            speedShare = baseSpeed[targetCity] - 100;
        } else {
            // Mode 1 moves half the gap; for example 1000 and 200 gives a share of 400.
            goldShare = gold[targetCity] - (gold[actorId] + gold[targetCity]) / 2;
            speedShare = baseSpeed[targetCity]
                - (baseSpeed[actorId] + baseSpeed[targetCity]) / 2;
        }
        if (goldShare > 0) {
            gold[actorId] += goldShare;
            gold[targetCity] -= goldShare;
        }
        // Unlike gold, a zero food share is still applied, with no effect.
        if (speedShare >= 0) {
            baseSpeed[actorId] += speedShare;
            baseSpeed[targetCity] -= speedShare;
        }
        new StringBuffer(String.valueOf(unitNames[targetCity]))
            .append("运送物资往")
            .append(unitNames[actorId])
            .toString();
    }

    /** Pays for a general's study and raises the general's ability. */
    public final void studyFrom(byte unit, short target) {
        // Study costs 30, 20 or 10 gold by the city's own ability tier.
        if (ability[unit] < 30) {
            gold[unit] -= 30;
        } else if (ability[unit] < 60) {
            gold[unit] -= 20;
        } else {
            gold[unit] -= 10;
        }
        ability[target] += rollGrowth(target);
    }

    /** Trades grain or sends a general to study; returns whether an action was done. */
    public final boolean tradeGrain(byte unit) {
        short best = 0;
        byte bestAct = 0;
        if ((traits[unit] & 8) == 8) {
            // Sells 200 food for 150 gold, or buys 266 food for 200 gold, only for cities with
            // trait bit 8.
            if (gold[unit] < 100 && baseSpeed[unit] > 500) {
                baseSpeed[unit] -= 200;
                gold[unit] += 150;
                new StringBuffer(String.valueOf(unitNames[unit]))
                    .append("执行卖粮")
                    .toString();
                return true;
            }
            if (baseSpeed[unit] < 200 && gold[unit] > 500) {
                gold[unit] -= 200;
                baseSpeed[unit] += 266;
                new StringBuffer(String.valueOf(unitNames[unit]))
                    .append("执行买粮")
                    .toString();
                return true;
            }
        }
        if (gold[unit] >= 50 && (traits[unit] & 2) == 2) {
            for (byte j = 0; j < unitCounts[unit]; j++) {
                // Picks the general with the highest attack among those with ability under 80;
                // bestAct stays 0 if none qualify.
                if (bestAct < cardAttack[assignedGenerals[unit][j]]
                    && ability[assignedGenerals[unit][j]] < 80) {
                    best = assignedGenerals[unit][j];
                    bestAct = cardAttack[best];
                }
            }
            if (bestAct > 0) {
                studyFrom(unit, best);
                new StringBuffer(String.valueOf(unitNames[unit]))
                    .append("的武将")
                    .append(generalNames[best])
                    .append("学习")
                    .toString();
                return true;
            }
            return false;
        }
        return false;
    }

    public final void commandAttack(byte unit, short target, short enemy) {
        // The screen update runs only for cities of the active player; the loyalty attempt runs in
        // every case.
        if (cityOwners[unit] == slotIds[activeUnit]) {
            lastAmount = 16;
            enemyIndex = enemy;
            refreshScreen((byte) 19);
            finishActionStep();
        }
        tryLowerLoyalty(target, enemy);
    }

    public final void commandAttackIfAble(byte attacker, byte unit,
            short target, short enemy) {
        // Nothing is shown when the move fails.
        if (!moveUnitToGroup(attacker, unit, target, enemy)) {
            return;
        }
        if (cityOwners[unit] == slotIds[activeUnit]) {
            lastAmount = 17;
            actorId = attacker;
            enemyIndex = enemy;
            refreshScreen((byte) 19);
            finishActionStep();
        }
    }

    /** Finds the least loyal enemy general and sends a general to recruit him or sow discord. */
    public final boolean launchCampaign(byte unit) {
        // 100 is the sentinel for no enemy general found; only values below 100 replace it.
        byte bestBravery = 100;
        // Cities 1..46 are scanned, and only cities with a different owner are considered.
        for (byte c = 1; c < 47; c++) {
            if (cityOwners[c] == cityOwners[unit]) {
                continue;
            }
            for (byte j = 0; j < unitCounts[c]; j++) {
                if (bestBravery > cardPriority[assignedGenerals[c][j]]) {
                    targetCity = c;
                    enemyIndex = assignedGenerals[c][j];
                    bestBravery = cardPriority[enemyIndex];
                }
            }
        }
        if (bestBravery == 100) {
            return false;
        }
        currentUnit = assignedGenerals[unit][0];
        byte bestAbility = ability[currentUnit];
        for (byte j = 1; j < unitCounts[unit]; j++) {
            if (bestAbility < ability[assignedGenerals[unit][j]]) {
                currentUnit = assignedGenerals[unit][j];
                bestAbility = ability[currentUnit];
            }
        }
        // Recruiting needs fewer than 10 generals and a target value under 15, or under 35 on a
        // coin flip; otherwise the general sows discord instead.
        if (unitCounts[unit] < 10 && (bestBravery < 15
            || (bestBravery < 35 && (nextRandom() % 2 > 0)))) {
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("前往招揽")
                .append(unitNames[targetCity])
                .append("的武将")
                .append(generalNames[enemyIndex])
                .toString();
            commandAttackIfAble(unit, targetCity, currentUnit, enemyIndex);
            return true;
        } else {
            new StringBuffer(String.valueOf(generalNames[currentUnit]))
                .append("前往离间")
                .append(unitNames[targetCity])
                .append("的武将")
                .append(generalNames[enemyIndex])
                .toString();
            commandAttack(targetCity, currentUnit, enemyIndex);
            return true;
        }
    }

    /** Random success weighing the attacker's fame against the target's best stat. */
    public final boolean rollSuccess(short attacker, short target) {
        byte standard = fameLevels[attacker];
        byte test = ability[target] > cardAttack[target]
            ? ability[target] : cardAttack[target];
        test = test > fameLevels[target] ? test : fameLevels[target];
        // Succeeds when the target's best of ability, attack and fame exceeds the attacker's fame
        // by less than a roll of 0..39; a gap of 40 or more never succeeds.
        return test - standard < nextRandom() % 40;
    }

    /** Removes a value from a short array, returns the new array. */
    public final short[] removeId(short[] values, byte count, short id) {
        // Returns null rather than an empty array when the last element is removed; callers then
        // hold null with a count of zero.
        if (count <= 1) {
            return null;
        }
        // Assumes id occurs exactly once; if it is absent, the copy overruns the shorter array.
        short[] newArr = new short[count - 1];
        byte idx = 0;
        for (byte i = 0; i < count; i++) {
            if (values[i] != id) {
                newArr[idx++] = values[i];
            }
        }
        return newArr;
    }

    /** Adds a subordinate to the city, returns success. */
    public final boolean addSubordinate(byte unit, short attacker, short target) {
        if (rollSuccess(attacker, target)) {
            // Assumes fewer than 10 generals in the city, which callers check before calling.
            assignedGenerals[unit][unitCounts[unit]] = target;
            cityPower[unit] += generalStrength[target];
            unitCounts[unit]++;
            // Removes the recruited talent from the free list before its count drops, since
            // removeId needs the old count.
            altIds[unit] = removeId(altIds[unit], actionTimers[unit], target);
            actionTimers[unit]--;
            return true;
        }
        return false;
    }

    /** Rolls a search outcome: kind in the low byte, amount or index above it. */
    public final int chooseAction(short target, byte auxLimit) {
        byte ability = this.ability[target];
        byte loyalty = fameLevels[target];
        int roll = nextRandom() % 120;
        int action = 0;
        int actType;
        // A roll above the general's ability means the search finds nothing; with ability 60 only
        // rolls 0..60 get through.
        if (roll > ability) {
            return 0;
        } else if (roll > 79) {
            action = nextRandom() % 100;
            if (action < 5) {
                actType = 4;
            } else if (action < 15) {
                actType = 3;
            } else if (action < 40) {
                actType = 2;
            } else {
                actType = 1;
            }
            action = 4;
        } else if (roll > 59 && auxLimit != 0) {
            actType = nextRandom() % auxLimit;
            action = 3;
        } else {
            // Money or food of 1.2x to 1.7x the fame value, scaled by 0.6; fame 50 gives 60..84,
            // then 36..50. If high equals low, for example fame below 2, the modulo divides by
            // zero.
            int low = loyalty * 12 / 10;
            int high = loyalty * 17 / 10;
            int value = low + nextRandom() % (high - low);
            actType = value * 6 / 10;
            if (roll % 2 == 1) {
                action = 2;
            } else {
                action = 1;
            }
        }
        // Packs kind in bits 0..7 and amount or index from bit 8; applyAction unpacks it the same
        // way.
        return action + (actType << 8);
    }

    /** Applies a rolled search outcome to the city. */
    public final void applyAction(byte unit, short target) {
        lastAmount = chooseAction(target, auxCount[unit]);
        lastKind = lastAmount & 0xFF;
        lastAmount >>= 8;
        if (lastKind == 1) {
            baseSpeed[unit] += lastAmount;
            if (baseSpeed[unit] > 9999) {
                baseSpeed[unit] = 9999;
            }
        } else if (lastKind == 2) {
            gold[unit] += lastAmount;
            if (gold[unit] > 9999) {
                gold[unit] = 9999;
            }
        } else if (lastKind == 3) {
            // The found talent moves from the hidden list to the free list, so the two counts are
            // changed together below.
            altIds[unit] = appendShort(altIds[unit], actionTimers[unit],
                cellRows[unit][lastAmount]);
            cellRows[unit]= removeId(cellRows[unit],
                auxCount[unit], cellRows[unit][lastAmount]);
            // actionTimers is the length of altIds and auxCount the length of cellRows; removeId
            // relies on those counts.
            actionTimers[unit]++;
            auxCount[unit]--;
        } else if (lastKind == 4) {
            treasureCounts[unit] += lastAmount;
            if (treasureCounts[unit] > 99) {
                treasureCounts[unit] = 99;
            }
        }
    }

    /** Picks a random general with ability >= 70, falling back to the ablest. */
    public final short pickWorkingGeneral(byte unit) {
        short[] eligible = new short[unitCounts[unit]];
        byte eligibleCount = 0;
        byte best = 0;
        for (byte j = 0; j < unitCounts[unit]; j++) {
            if (best < ability[assignedGenerals[unit][j]]) {
                currentUnit = assignedGenerals[unit][j];
                best = ability[currentUnit];
            }
            if (ability[assignedGenerals[unit][j]] >= 70) {
                eligible[eligibleCount++] = assignedGenerals[unit][j];
            }
        }
        if (eligibleCount == 0) {
            return currentUnit;
        }
        return eligible[nextRandom() % eligibleCount];
    }

    // Recruit a free talent, or search the city when none can be recruited.
    public final void recruitCaptive(byte unit) {
        currentUnit = pickWorkingGeneral(unit);
        if (unitCounts[unit] < 10 && actionTimers[unit] > 0) {
            // Requires actionTimers above zero, which keeps altIds non-null here.
            enemyIndex = altIds[unit][nextRandom() % actionTimers[unit]];
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("前往登用")
                .append("在野人才")
                .append(generalNames[enemyIndex])
                .toString();
            addSubordinate(unit, currentUnit, enemyIndex);
        } else {
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("前往搜索")
                .toString();
            applyAction(unit, currentUnit);
        }
    }

    // Development gain from a general's ability.
    public final int computeSkillScore(short target) {
        byte score = ability[target];
        int result = 10;
        if (score > 70) {
            result = 10 + 8;
        } else if (score > 50) {
            result = 10 + 4;
        }
        return result + (nextRandom() % 5) * 2;
    }

    // Resource amount based on ability
    public final int computeAmount(short target, int percent) {
        byte ability = this.ability[target];
        int result = 0;
        if (ability < 12) {
            return 1;
        }
        // Ability 80 at 50% gives high 40, low 28, so 28..40.
        int high = ability * percent / 100;
        int low = high * 7 / 10;
        return low + nextRandom() % (high - low + 1);
    }

    // Flood-control gain from a general's ability.
    public final int computeCost(short target) {
        byte ability = this.ability[target];
        int result = 10;
        if (ability > 70) {
            result = 10 + 6;
        } else if (ability > 50) {
            result = 10 + 3;
        }
        return result + nextRandom() % 4;
    }

    // Smaller resource amount based on ability
    public final int computeHalfAmount(short target, int percent) {
        byte ability = this.ability[target];
        int result = 0;
        if (ability < 12) {
            return 1;
        }
        int high = ability * percent / 100;
        int low = high / 2;
        return low + nextRandom() % (high - low + 1);
    }

    // Large resource amount based on ability, in hundreds
    public final int computeLargeAmount(short target, int percent) {
        byte ability = this.ability[target];
        int result = 0;
        if (ability < 17) {
            return 1000;
        }
        int high = ability * percent / 100;
        int low = high / 2;
        // This equals high - low; if high equals low the modulo divides by zero.
        int range = high - 1 - low + 1;
        return (low + nextRandom() % range) * 100;
    }

    // Reclaim land
    public final void reclaimLand(byte unit, short target) {
        addAttackBonus(unit, target, computeSkillScore(target));
    }

    // Develop commerce
    public final void developCommerce(byte unit, short target) {
        addArmorBonus(unit, target, computeSkillScore(target));
    }

    public final void buildWaterworks(byte unit, short target) {
        addTroops(unit, target, computeSkillScore(target));
    }

    // Control floods
    public final void controlFlood(byte unit, short target) {
        addTacticsBonus(unit, target, computeCost(target));
    }

    // Gives the current general a development order for the city.
    public final void manageEstate(byte unit) {
        // Flood control comes first while the flag value is under 60.
        if (unitFlags[unit] < 60) {
            controlFlood(unit, currentUnit);
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("执行治水")
                .toString();
        } else if ((nextRandom() % 2 <= 0) || (unitRange[unit] >= 999
            && armorBonus[unit] >= 999)) {
            // Waterworks stops at 990000, the cap used in takeGeneralTurn.
            if (cityGold[unit] < 990000) {
                buildWaterworks(unit, currentUnit);
                new StringBuffer(String.valueOf(unitNames[unit]))
                    .append("的武将")
                    .append(generalNames[currentUnit])
                    .append("执行开垦")
                    .toString();
            } else {
                controlFlood(unit, currentUnit);
                new StringBuffer(String.valueOf(unitNames[unit]))
                    .append("的武将")
                    .append(generalNames[currentUnit])
                    .append("执行治水")
                    .toString();
            }
        } else if (unitRange[unit] >= 999 && armorBonus[unit] < 999) {
            developCommerce(unit, currentUnit);
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("执行商业")
                .toString();
        } else if (armorBonus[unit] >= 999 || currentMonth < 4 || currentMonth >= 10) {
            reclaimLand(unit, currentUnit);
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("执行开垦")
                .toString();
        } else {
            developCommerce(unit, currentUnit);
            new StringBuffer(String.valueOf(unitNames[unit]))
                .append("的武将")
                .append(generalNames[currentUnit])
                .append("执行商业")
                .toString();
        }
    }

    public final void manageEstateAt(byte unit) {
        currentUnit = pickWorkingGeneral(unit);
        manageEstate(unit);
    }

    /** Main action-table randomiser. */
    public final void takeGeneralTurn() {
        int rand;
        byte i;
        // The group size must be above zero, or the modulo by zero throws.
        int limit = nextRandom() % groupSizes[currentGroup];
        byte unit = groupMembers[currentGroup][limit];
        // A poor city, or one with every stat at its cap, rolls under 150, so it can only trade,
        // idle, or recruit or search and never develop.
        if (gold[unit] < 50
            || (unitRange[unit] >= 999 && armorBonus[unit] >= 999
            && cityGold[unit] >= 990000 && unitFlags[unit] >= 99)) {
            limit = 150;
        } else {
            limit = 350;
        }

        // Up to ten rolls: 0..9 tries a grain trade and rolls again if nothing was done, 10..49
        // does nothing, 50..149 recruits or searches, 150..349 develops.
        for (i = 0; i < 10; i++) {
            rand =nextRandom() % limit;
            if (rand < 10) {
                if (tradeGrain(unit)) {
                    break;
                }
            } else if (rand < 50) {
                break;
            } else {
                if (rand < 150) {
                    recruitCaptive(unit);
                    break;
                }
                if (rand < 350) {
                    manageEstateAt(unit);
                    break;
                }
            }
        }
        // All ten rolls hit a failed trade, so the turn falls back to recruiting or searching.
        if (i == 10) {
            recruitCaptive(unit);
        }
    }

    public final void takeTurn() {
        if (aiMode == 1) {
            takeGeneralTurn();
        } else if (aiMode == 2) {
            performRandomAction();
        } else {
            takeOtherTurn();
        }
    }

    public final boolean canAttackTarget(short attacker, short defender) {
        if (cardPriority[defender] > 99) {
            return false;
        }
        // Attacker rating in tens: ability 90 and fame 90 give 90; 90 - 70 = 20; 20 / 5 = 4,
        // raised to 6.
        int diff = (ability[attacker] * 3 + fameLevels[attacker] * 7) * 10 / 99
            - 70;
        diff /= 5;
        if (diff == 4) {
            diff = 6;
        } else if (diff == 5) {
            diff = 8;
        }
        // Succeeds when the defender's health plus value, less the bonus, plus noise of -3..3,
        // stays under 100.
        diff = unitHealth[defender] + cardPriority[defender] - diff
            + random.nextInt() % 4;
        return diff < 100;
    }

    public final int computeDamage(short attacker, short terrain,
            short weapon) {
        byte attack = cardAttack[attacker];
        // Scales attack by terrain over weapon, clamped between a third and twice the attack, plus
        // 10%; attack 50 with 100/50 gives 100, then 110.
        int damage = attack * terrain / weapon;
        if (damage > attack * 2) {
            damage = attack * 2;
        }
        if (damage < attack / 3) {
            damage = attack / 3;
        }
        return damage + damage / 10;
    }

    public final byte computeMinDamage(short attacker, short terrain,
            short weapon) {
        // Never returns 0, so every hit does at least 1.
        byte damage = (byte) (computeDamage(attacker, terrain, weapon) / 20);
        return damage > 0 ? damage : 1;
    }

    public final byte computeCounterDamage(short attacker, short terrain,
            short weapon) {
        byte threshold;
        if (canSpecialAct && enemyIndex == 4 && attacker != 4) {
            canSpecialAct = false;
        }
        // advantageLevel moves the hit chance out of 10 toward the current unit and away from the
        // other side.
        if (attacker == currentUnit) {
            threshold = (byte) (7 + advantageLevel);
        } else {
            threshold = (byte) (7 - advantageLevel);
        }
        if (nextRandom() % 10 < threshold) {
            return (byte) (computeDamage(attacker, terrain, weapon) / 5);
        }
        return 0;
    }

    public final byte computeStrikeDamage(short attacker, short terrain,
            short weapon) {
        byte threshold;
        actionType = 3;
        if (canSpecialAct && enemyIndex == 4 && attacker != 4) {
            canSpecialAct = false;
        }
        if (attacker == currentUnit) {
            threshold = (byte) (2 + advantageLevel);
        } else {
            threshold = (byte) (2 - advantageLevel);
        }
        if (nextRandom() % 10 < threshold) {
            return (byte) (computeDamage(attacker, terrain, weapon) / 2);
        }
        // A miss returns -22..-14, since Random.nextInt() % 5 can be negative.
        return (byte) (random.nextInt() % 5 - 18);
    }

    /** Sum of one side's scores. */
    public final short sumSideScores(boolean firstSide) {
        short total = 0;
        if (firstSide) {
            // Index 0 is excluded; only entries 1..3 are summed.
            for (byte i = 1; i < 4; i++) {
                total += firstSideScores[i];
            }
        } else {
            for (byte i = 1; i < 4; i++) {
                total += secondSideScores[i];
            }
        }
        return total;
    }

    // Lists all filled new-general slots as candidates, unmarked.
    public final boolean gatherCandidates() {
        candidateCount = 0;
        // Only the three slots 0x1E0..0x1E2 are scanned, and the scan stops at the first empty
        // one, so filled slots are expected to be contiguous from 0x1E0.
        short i = 0x1E0;
        for (; i < 0x1E3; i++) {
            if (availability[i] <= 0) {
                break;
            }
            unitReady[i] = false;
            candidateIds[candidateCount++] = i;
        }
        // True when at least one slot was filled, for example two filled slots leave i at 0x1E2.
        if (i > 0x1E0) {
            commanderChosen = false;
            dirty = false;
            return true;
        }
        return false;
    }

    /** Lists the marked new-general slots as candidates and sets the dirty flag. */
    public final void refreshCandidates() {
        dirty = true;
        commanderChosen = false;
        candidateCount = 0;
        for (short i = 0x1E0; i < 0x1E3; i++) {
            if (availability[i] <= 0) {
                break;
            }
            if (unitReady[i]) {
                unitReady[i] = false;
                candidateIds[candidateCount++] = i;
            }
        }
    }

    /** Takes the last marked candidate as leader and the unmarked ones as followers. */
    public final void selectCommander() {
        commanderChosen = true;
        // If several candidates are marked, the last one wins; if none is marked, selectedIds[0]
        // keeps whatever it held before.
        for (short i = 0; i < candidateCount; i++) {
            if (unitReady[candidateIds[i]]) {
                selectedIds[0] = candidateIds[i];
            }
        }
        selectedCount = 1;
        // The leader is not added again here because it is still marked, so followers start at
        // index 1.
        for (short i = 0; i < candidateCount; i++) {
            if (!unitReady[candidateIds[i]]) {
                selectedIds[selectedCount++] = candidateIds[i];
            }
        }
        // Unmarks the leader only after both passes, since the second pass relies on the mark to
        // skip it.
        unitReady[selectedIds[0]] = false;
    }

    /** Sets up global army structures for the given unit index. */
    public final void installCommander(byte startUnit) {
        byte unit = startUnit;
        // The player army always uses group slot 0x14, the last of the 21 group entries.
        activeUnit = 0x14;
        kinds[activeUnit] = 0x14;
        slotIds[activeUnit] = selectedIds[0];
        groupSizes[activeUnit] = 1;
        groupMembers[activeUnit][0] = unit;
        cityOwners[unit] = selectedIds[0];
        targetIds[unit] = selectedIds[0];
        unitCounts[unit] = (byte) selectedCount;
        short idx = 0;
        cityPower[unit] = 0;
        for (;idx < selectedCount; idx++) {
            // Every selected general starts at 99, then the leader is raised to 100 below;
            // canAttackTarget never succeeds on a value above 99.
            cardPriority[selectedIds[idx]] = 99;
            assignedGenerals[unit][idx] = selectedIds[idx];
            cityPower[unit] += generalStrength[selectedIds[idx]];
        }
        // idx is reset to 0 inside the index, so this targets the leader, not the slot past the
        // last follower.
        cardPriority[selectedIds[idx = 0]] = 100;
    }

    // Removes the marked new-general records and shifts the rest down.
    public final void compactRecords() {
        short dst = 0x1E0;
        short src = 0x1E0;
        // Finds the first marked slot among 0x1E0..0x1E2; dst stays 0x1E0 if none is marked before
        // an empty slot, in which case the later loops still run from 0x1E1.
        for (; src < 0x1E3; src++) {
            if (availability[src] <= 0) {
                break;
            }
            if (unitReady[src]) {
                dst = src;
                availability[src] = 0;
                unitReady[src] = false;
                break;
            }
        }
        // Each unmarked record after the first removed one is copied down into dst, so the filled
        // slots stay contiguous from 0x1E0 with no gaps; marked ones are emptied instead.
        for (src = (short) (dst + 1); src < 0x1E3; src++) {
            if (availability[src] <= 0) {
                break;
            }
            if (unitReady[src]) {
                availability[src] = 0;
                unitReady[src] = false;
            } else {
                availability[dst] = availability[src];
                generalNames[dst] = generalNames[src];
                cityDefense[dst] = cityDefense[src];
                ageOf[dst] = ageOf[src];
                generalStrength[dst] = generalStrength[src];
                maxHealth[dst] = maxHealth[src];
                unitHealth[dst] = unitHealth[src];
                cardAttack[dst] = cardAttack[src];
                ability[dst] = ability[src];
                fameLevels[dst] = fameLevels[src];
                cardPriority[dst] = cardPriority[src];
                generalRecord[dst] = generalRecord[src];
                generalTrait[dst] = generalTrait[src];
                altKindIndex[dst] = altKindIndex[src];
                // candidateExtras is indexed relative to 0x1E0, so slot 0x1E2 maps to element 2.
                candidateExtras[dst - 0x1E0] = candidateExtras[src - 0x1E0];
                dst++;
            }
        }
        // Clears the tail left behind after shifting, so availability <= 0 still marks the end of
        // the filled run.
        for (short i = dst; i < 0x1E3; i++) {
            availability[i] = 0;
        }
    }
}

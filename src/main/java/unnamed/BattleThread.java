package unnamed;
import java.util.Random;

public final class BattleThread extends Thread {

    public boolean running = false;

    public byte[] kinds = new byte[21];
    public short[] slotIds = new short[21];
    public byte[] groupSizes = new byte[21];
    public byte[][] groupMembers = new byte[21][];
    public byte[] groupCounts;
    public short[][] groupItemIds;
    public byte[] flagBytes;
    public String[] unitNames;
    public short[] cityOwners;
    public short[] targetIds;
    public byte[] levels;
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
    public short[] bonuses;
    public byte[] unitFlags2;
    public byte[] traits;
    public byte[] generalStamina;
    public byte[] aBytes;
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
    public short[] extraStatA;
    public byte[] extraStatB;
    public short[] contributions;

    public byte[] altKindIndex;
    public byte[] generalKingdoms;
    public boolean[] unitReady;
    public byte[] itemStacks;
    public byte allyCount;
    public byte[] allies;
    public byte[] aaBytes;

    public byte aiMode;
    public short[] acShorts;
    public short[] adShorts;
    public short[] aeShorts;
    public String[] afLabels;

    public short[] agShorts;
    public byte[] ahBytes;

    public byte[][] aiRows;
    public byte[][] ajRows;
    public byte[][] akRows;
    public byte[][] alRows;
    public short[] amShorts;

    public byte[] anBytes;
    public short[] aoShorts;
    public String[] apLabels;

    public GameCanvas screen;
    public Random random;

    public byte phase;
    public byte activeUnit;
    public byte currentGroup;
    public byte avByte;
    public byte actorId;
    public byte axByte;
    public byte ayByte;
    public short currentUnit;
    public short enemyIndex;
    public short[] aBShorts;
    public byte aCByte;
    public byte[] flags;
    public byte aEByte;
    public short aFShort;
    public byte aGByte;
    public byte aHByte;
    public byte aIByte;
    public boolean dirty;
    public boolean busy;
    public String label;
    public boolean flagAM;
    public short[] aNShorts;
    public byte aOByte;
    public int lastAmount;
    public int aQInt;
    public byte[] aRBytes;
    public byte[] candidates;
    public byte candidateCount;
    public byte aUByte;

    public boolean aVFlag;
    public byte[] aWBytes;
    public byte[] reserveUnits;
    public byte aYByte;
    public byte reserveCount;
    public short activeLeader;
    public short bbShort;
    public byte activeSlot;
    public short baseAttack;
    public short baseDefense;
    public short attackBonus;
    public short baseMaxFood;

    public short[] activeUnits;
    public short[] allyIds;
    public byte activeCount;
    public byte enemyCount;
    public byte blByte;
    public byte actionPoints;
    public byte[][] grid;
    public byte boByte;
    public byte boardHeight;
    public boolean autoPlace;

    public byte[] allyX;
    public byte[] allyY;
    public byte[] allyX2;
    public byte[] allyY2;
    public byte[] enemyStates;
    public byte[] unitStates;
    public byte bxByte;
    public byte byByte;
    public byte bzByte;
    public byte bAByte;
    public byte bBByte;

    public boolean flagBC;

    public byte actionCounter;
    public String statusMessage;
    public boolean autoMode;
    public byte startIndex;
    public byte bHByte;
    public byte bIByte;
    public byte count0;

    public byte boardSize;
    public byte[][] bitRows;
    public byte bMByte;
    public byte bNByte;
    public byte cityBribes;
    public byte bPByte;
    public byte actionType;
    public byte bRByte;

    public byte[][] bSRows;
    public byte[][] curPieceRow;
    public byte[][] colTable;
    public byte[][] moveCounts;
    public short[][] bWShorts;
    public short[][] bXShorts;
    public byte[][] dirs;
    public byte[][] bZRows;
    public byte[][] amountRows;
    public boolean[][] cbFlags;
    public boolean[][] activeFlags;
    public byte cdByte;
    public byte bonusCharges;
    public byte bonusTimer;
    public byte cgByte;
    public short[] bonusA;
    public short[] bonusB;
    public byte battleOutcome;
    public byte[] cityAdvisors;
    public byte clByte;
    public boolean ceasefire;
    public boolean boardReady;
    public byte choice;
    public byte cpByte;
    public byte cqByte;
    public byte captureTimer;

    public byte attackerSide;
    public byte alertLevel;
    public byte captureRow;
    public byte captureCol;
    public boolean aborted;
    public boolean attackMode;
    public short attackMultA;
    public short attackDivA;
    public short attackMultB;
    public short attackDivB;
    public boolean canSpecialAct;
    public byte advantageLevel;
    public byte cEByte;
    public byte cFByte;
    public byte cGByte;
    public int cHInt;
    public boolean flagCI;
    public byte attackPhase;
    public int bestRound;
    public byte bestCount;

    public byte cMByte;
    public byte[] cNBytes;
    public int cOInt;
    public boolean cityRefreshNeeded;
    public byte backupTurn;
    public byte scenarioType;
    public int score;

    public int rating;
    public byte bestIndex;
    public int bestValue;
    public int bestSlot;
    public byte[] rankIndices;
    public String[][] historyTexts;
    public short[] czShorts;

    public byte[] daBytes;
    public byte[] dbBytes;
    public boolean[] dcFlags;

    public String ddLabel;
    public String deLabel;
    public String dfLabel;
    public byte[] baseTiles;
    public byte[] dhBytes;
    private final byte[] lookupBytes;

    public boolean[] diFlags;

    /**
     * Maps value from [inMin..inMax] onto [outMin..outMax] with integer division, both ranges
     * inclusive. Example: scaleRange(800, 700, 899, 80, 84) = 100 * 5 / 200 + 80 = 82. Values
     * outside the input range are not clamped.
     */
    public final int scaleRange(int value, int inMin, int inMax, int outMin, int outMax) {
        return (value - inMin) * (outMax - outMin + 1) / (inMax - inMin + 1) + outMin;
    }

    /**
     * Position of value as parts per thousand of the inclusive range width; inMin is only used for
     * the width, so value is not shifted by it. Example: perMille(300, 200, 499) = 300000 / 300 =
     * 1000.
     */
    public final int perMille(int value, int inMin, int inMax) {
        return value * 1000 / (inMax - inMin + 1);
    }

    /**
     * Keeps the smallest value seen. A value of 1000 or more never sets bestSlot and forces
     * bestIndex to 8. Ties below 1000 go to the lower slot.
     */
    public final void recordBest(int value, int slot, byte index) {
        if (value < bestValue) {
            bestValue = value;
            if (value >= 1000) {
                bestIndex = 8;
            } else {
                bestIndex = index;
                bestSlot = slot;
            }
        } else if (value < 1000 && value == bestValue && slot < bestSlot) {
            bestIndex = index;
            bestSlot = slot;
        }
    }

    // Tier score for an average, shared by ability[] and armorBonus[]
    public final void scoreTier(int avg, int index) {
        // 2000 stays for the two top tiers, and slot stays 0 for every tier that does not call
        // perMille.
        int bestLocal = 2000;
        int slot = 0;
        if (avg >= 999) {
            rankIndices[index] = 6;
            score += 100;
        } else if (avg >= 900) {
            rankIndices[index] = 5;
            score += scaleRange(avg, 900, 998, 85, 90);
        } else if (avg >= 700) {
            bestLocal = 1000;
            rankIndices[index] = 4;
            score += scaleRange(avg, 700, 899, 80, 84);
        } else if (avg >= 500) {
            bestLocal = 1000;
            rankIndices[index] = 3;
            score += scaleRange(avg, 500, 699, 60, 79);
        } else if (avg >= 200) {
            bestLocal = 750;
            rankIndices[index] = 2;
            slot = perMille(avg, 200, 499);
            score += scaleRange(avg, 200, 499, 30, 59);
        } else if (avg >= 100) {
            bestLocal = 500;
            rankIndices[index] = 1;
            slot = perMille(avg, 100, 199);
            score += scaleRange(avg, 100, 199, 1, 29);
        } else {
            bestLocal = 250;
            rankIndices[index] = 0;
            slot = perMille(avg, 0, 99);
        }
        // Always reports category index 0, even when called for armorBonus with index 1.
        recordBest(bestLocal, slot, (byte) 0);
    }

    // Average of ability[1..46]
    public final void scoreFieldO() {
        int sum = 0;
        for (byte k = 1; k < 47; k++) {
            sum += ability[k];
        }
        // Integer average over 46 entries, since index 0 is skipped. Example: sum 23000 gives avg
        // 500, which is tier 3 and adds 60 to score.
        scoreTier(sum / 46, 0);
    }

    // Average of armorBonus[1..46]
    public final void scoreFieldP() {
        int sum = 0;
        for (byte k = 1; k < 47; k++) {
            sum += armorBonus[k];
        }
        scoreTier(sum / 46, 1);
    }

    // Average of unitFlags[1..46]
    public final void scoreFieldR() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            sum += unitFlags[k];
        }
        int avg = sum / 46;
        int bestLocal;
        // The top tier pays a flat 30 regardless of how far avg is above 99.
        if (avg >= 99) {
            bestLocal = 2000;
            rankIndices[2] = 4;
            score += 30;
        } else if (avg >= 90) {
            bestLocal = 1000;
            rankIndices[2] = 3;
            score += scaleRange(avg, 90, 98, 10, 20);
        } else if (avg >= 70) {
            bestLocal = 1000;
            rankIndices[2] = 2;
            score += scaleRange(avg, 70, 89, 5, 9);
        } else if (avg >= 50) {
            bestLocal = 667;
            rankIndices[2] = 1;
            slot = perMille(avg, 50, 69);
            score += scaleRange(avg, 50, 69, 1, 4);
        } else {
            bestLocal = 333;
            rankIndices[2] = 0;
            slot = perMille(avg, 0, 49);
        }
        recordBest(bestLocal, slot, (byte) 2);
    }

    // Average of cityGold[1..46]
    public final void scoreFieldQ() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            sum += cityGold[k];
        }
        int avg = sum / 46;
        int bestLocal;
        // cityGold is int, so these thresholds go past the short and byte ranges used by the other
        // categories.
        if (avg >= 990000) {
            bestLocal = 2000;
            rankIndices[3] = 5;
            score += 100;
        } else if (avg >= 500000) {
            bestLocal = 2000;
            rankIndices[3] = 4;
            score += scaleRange(avg, 500000, 989999, 80, 90);
        } else if (avg >= 200000) {
            bestLocal = 1000;
            rankIndices[3] = 3;
            score += scaleRange(avg, 200000, 499999, 70, 79);
        } else if (avg >= 100000) {
            bestLocal = 1000;
            rankIndices[3] = 2;
            score += scaleRange(avg, 100000, 199999, 50, 69);
        } else if (avg >= 50000) {
            bestLocal = 667;
            rankIndices[3] = 1;
            slot = perMille(avg, 50000, 99999);
            score += scaleRange(avg, 50000, 99999, 1, 49);
        } else {
            bestLocal = 333;
            rankIndices[3] = 0;
            slot = perMille(avg, 0, 49999);
        }
        recordBest(bestLocal, slot, (byte) 3);
    }

    // Average of levels[1..46]
    public final void scoreFieldL() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            sum += levels[k];
        }
        int avg = sum / 46;
        int bestLocal;
        if (avg >= 99) {
            bestLocal = 2000;
            rankIndices[5] = 5;
            score += 70;
        } else if (avg >= 90) {
            bestLocal = 2000;
            rankIndices[5] = 4;
            score += scaleRange(avg, 90, 98, 40, 60);
        } else if (avg >= 80) {
            bestLocal = 1000;
            rankIndices[5] = 3;
            score += scaleRange(avg, 80, 89, 30, 39);
        } else if (avg >= 60) {
            bestLocal = 1000;
            rankIndices[5] = 2;
            score += scaleRange(avg, 60, 79, 10, 29);
        } else if (avg >= 30) {
            bestLocal = 667;
            rankIndices[5] = 1;
            slot = perMille(avg, 30, 59);
            score += scaleRange(avg, 30, 59, 1, 9);
        } else {
            bestLocal = 333;
            rankIndices[5] = 0;
            slot = perMille(avg, 0, 29);
        }
        recordBest(bestLocal, slot, (byte) 5);
    }

    // Sum of generalStrength[] over the assigned entries of rows 1..46, divided by 460
    public final void scoreFieldK() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            // j starts at 1, so assignedGenerals[k][0] is never counted, and a row with
            // unitCounts[k] of 0 or 1 adds nothing.
            for (byte j = 1; j < unitCounts[k]; j++) {
                sum += generalStrength[assignedGenerals[k][j]];
            }
        }
        // The divisor is fixed at 460 and does not depend on how many entries were summed.
        int avg = sum / 460;
        int bestLocal;
        if (avg >= 1000) {
            bestLocal = 2000;
            rankIndices[6] = 5;
            score += 100;
        } else if (avg >= 900) {
            bestLocal = 2000;
            rankIndices[6] = 4;
            score += scaleRange(avg, 900, 999, 60, 80);
        } else if (avg >= 800) {
            bestLocal = 1000;
            rankIndices[6] = 3;
            score += scaleRange(avg, 800, 899, 50, 59);
        } else if (avg >= 700) {
            bestLocal = 1000;
            rankIndices[6] = 2;
            score += scaleRange(avg, 700, 799, 20, 49);
        } else if (avg >= 500) {
            bestLocal = 667;
            rankIndices[6] = 1;
            slot = perMille(avg, 500, 699);
            score += scaleRange(avg, 500, 699, 1, 19);
        } else {
            bestLocal = 333;
            rankIndices[6] = 0;
            slot = perMille(avg, 0, 499);
        }
        recordBest(bestLocal, slot, (byte) 6);
    }

    // Sum of cardPriority[] over rows 1..45, starting from -100, divided by 459
    public final void scoreFieldQDiff() {
        // The sum starts at -100, so the average is pulled down slightly before dividing by 459.
        int sum = -100;
        int slot = 0;
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < unitCounts[k]; j++) {
                sum += cardPriority[assignedGenerals[k][j]];
            }
        }
        int avg = sum / 459;
        int bestLocal;
        if (avg >= 99) {
            bestLocal = 2000;
            rankIndices[4] = 6;
            score += 100;
        } else if (avg >= 95) {
            bestLocal = 2000;
            rankIndices[4] = 5;
            score += scaleRange(avg, 95, 98, 50, 70);
        } else if (avg >= 90) {
            bestLocal = 1000;
            rankIndices[4] = 4;
            score += scaleRange(avg, 90, 94, 30, 49);
        } else if (avg >= 80) {
            bestLocal = 1000;
            rankIndices[4] = 3;
            // The output range is 29..29, so this tier always adds 29 whatever the input range
            // gives.
            score += scaleRange(avg, 80, 899, 29, 29);
        } else if (avg >= 60) {
            bestLocal = 750;
            rankIndices[4] = 2;
            slot = perMille(avg, 60, 79);
            score += scaleRange(avg, 60, 79, 10, 19);
        } else if (avg >= 36) {
            bestLocal = 500;
            rankIndices[4] = 1;
            slot = perMille(avg, 36, 59);
            score += scaleRange(avg, 36, 59, 1, 9);
        } else {
            bestLocal = 250;
            rankIndices[4] = 0;
            slot = perMille(avg, 0, 35);
        }
        recordBest(bestLocal, slot, (byte) 4);
    }

    // Sum of extraStatA[] over rows 1..45, divided by 460; adds to the score only
    public final void scoreFieldRSum() {
        int sum = 0;
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < unitCounts[k]; j++) {
                sum += extraStatA[assignedGenerals[k][j]];
            }
        }
        int avg = sum / 460;
        if (avg >= 30000) {
            score += 100;
        } else if (avg >= 20000) {
            score += scaleRange(avg, 20000, 29999, 50, 70);
        } else if (avg >= 15000) {
            score += scaleRange(avg, 15000, 19999, 30, 49);
        } else if (avg >= 10000) {
            // The output range is 29..29, so this tier always adds 29. Averages below 7000 add
            // nothing.
            score += scaleRange(avg, 10000, 14999, 29, 29);
        } else if (avg >= 7000) {
            score += scaleRange(avg, 7000, 9999, 1, 19);
        }
        // Index 9 is only set outside these methods. Here it is lowered to 8 with value 1000 when
        // the average stays under 20000.
        if (bestIndex == 9 && avg < 20000) {
            bestIndex = 8;
            bestValue = 1000;
        }
    }

    // Ability average over rows 1..45, leaving out values of 90 and above
    public final void scoreFieldOAvg() {
        int sum = 0;
        // Starts at 460 and drops by one for every entry of 90 or more that is left out. If every
        // entry were left out, count could reach 0 and the division would throw.
        int count = 460;
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < unitCounts[k]; j++) {
                byte value;
                if ((value = ability[assignedGenerals[k][j]]) < 90) {
                    sum += value;
                } else {
                    count--;
                }
            }
        }
        int avg = sum / count;
        if (avg >= 89) {
            score += 100;
        } else if (avg == 88) {
            score += 80;
        } else if (avg == 87) {
            score += 60;
        } else if (avg >= 86) {
            score += 50;
        } else if (avg >= 80) {
            score += scaleRange(avg, 80, 84, 20, 40);
        } else if (avg >= 70) {
            score += scaleRange(avg, 70, 79, 1, 19);
        }
        if (bestIndex == 9 && avg < 80) {
            bestIndex = 8;
            bestValue = 1000;
        }
    }

    // Points for certain extraStatB[] and altKindIndex[] kinds, scaled by 100 / 800
    public final void scoreSymbols() {
        int sum = 0;
        int count = 0;
        if (scenarioType == 4 || scenarioType == 6 || scenarioType == 7) {
            // In these scenarios one case-14 entry is counted before the loop, so only two more of
            // them earn points.
            count = 1;
        }
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < unitCounts[k]; j++) {
                switch (extraStatB[assignedGenerals[k][j]]) {
                    case 5:
                    case 6:
                    case 7:
                        sum += 100;
                        break;
                    case 14:
                        // Only the first three case-14 entries, including any pre-count, add 100.
                        if (++count <= 3) {
                            sum += 100;
                        }
                        break;
                    case 15:
                    case 23:
                        sum += 45;
                        break;
                    case 22:
                        sum += 55;
                        break;
                }
                switch (altKindIndex[assignedGenerals[k][j]]) {
                    case 30:
                        sum += 55;
                        break;
                    case 31:
                        sum += 100;
                        break;
                }
            }
        }
        // Scales the raw sum by 100 / 800. Example: a sum of 1200 adds 150.
        score += (sum * 100 / 800);

    }

    /**
     * The categories must run in this order. The two bestIndex == 9 checks read what the earlier
     * recordBest calls left behind.
     */
    public final void computeTotal() {
        scoreFieldO();
        scoreFieldP();
        scoreFieldR();
        scoreFieldQ();
        scoreFieldL();
        scoreFieldK();
        scoreFieldQDiff();
        scoreFieldRSum();
        scoreFieldOAvg();
        scoreSymbols();
        // rating is taken from the summed score before any aiMode change is applied. aiMode 2
        // replaces score outright with lastAmount * 3 / 2.
        rating = score / 10;
        if (aiMode == 2) {
            score = lastAmount * 3 / 2;
        } else if (aiMode == 3) {
            score *= 3;
        }
    }

    // Text for the tier reached in the given category
    public final String tierLabel(int tier) {
        // Requires that the matching score method has already filled rankIndices[tier].
        return historyTexts[tier][rankIndices[tier]];
    }

    /**
     * Largest root from 1 to 15 whose square is at most value, so any value of 225 or more gives
     * 15. Values below 1 give 0.
     */
    public final byte maxSquareRoot(short value) {
        for (byte root = 15; root > 0; --root) {
            if (root * root <= value) {
                return root;
            }
        }
        return 0;
    }

    public final boolean rollChance(short attacker, short defender) {
        int diff = ability[attacker] + 20 - ability[defender];
        if (diff < 0) {
            return false;
        }
        // The casts keep only the low byte of diff, so a diff above 127 turns negative and gives
        // chance 0. Example: diff 49 gives root 7, which is a 70 chance.
        int chance = maxSquareRoot((short) (byte) diff) * 10;
        // This passes when the random value modulo 100 is at most chance, so chance 0 still passes
        // on a 0 roll. A negative random value always passes.
        if (nextRandom() % 100 <= chance) {
            return true;
        }
        return false;
    }

    public final boolean rollLeft() {
        if (rollChance(currentUnit, enemyIndex)) {
            bonusCharges = 20;
            return true;
        }
        return false;
    }

    public final boolean rollRight() {
        // The chance favours currentUnit when the enemy's combined attack and health exceed its
        // own. The +30 offset gives root 5 when both sides are equal.
        int diff = cardAttack[enemyIndex] + unitHealth[enemyIndex]
                - cardAttack[currentUnit] - unitHealth[currentUnit] + 30;
        int chance = maxSquareRoot((short) diff) * 10;
        // Rolls modulo 51, so a chance of 50 or more always succeeds.
        if (nextRandom() % 51 <= chance) {
            return true;
        }
        return false;
    }

    public final boolean applyAction(byte action) {
        // The cost is deducted before the roll, so it is paid even when the action fails. An
        // unknown action costs 100 and returns false.
        cityBribes = (byte) (cityBribes - actionCost(action));
        switch (action) {
            case 0:
                return rollLeft();
            case 1:
                return rollRight();
            case 2:
                bonusCharges = 51;
                return true;
            case 3:
                bonusCharges = 68;
                return true;
            case 4:
                bonusCharges = 83;
                return true;
            case 5:
                return true;
        }
        return false;
    }

    public final byte actionCost(byte action) {
        switch (action) {
            case 0:
                return 3;
            case 1:
                return 5;
            case 2:
                return 7;
            case 3:
                return 8;
            case 4:
                return 10;
            case 5:
                return 12;
        }
        return 100;
    }

    public final void markBit(byte col, byte row, boolean flag) {
        if (flag) {
            bitRows[row][col] |= 128;
            return;
        }
        bitRows[row][col] |= 64;
    }

    public final int spreadValues(boolean flagVal, byte from, byte to, int amount, byte tier) {
        // Each step takes amount divided by the number of entries left, up to count0 or boardSize.
        // This spreads the remainder evenly and gives later entries the rounding surplus.
        for (byte index = from; index < to; ++index) {
            if (flagVal) {
                dirs[0][index] = 3;
                moveCounts[0][index] = tier;
                // The division assumes index is below count0. The result is stored as a byte, so
                // shares above 127 wrap.
                amountRows[0][index] = (byte) (amount / (count0 - index));
                amount -= amountRows[0][index];
                computeValue(true, index);
                activeFlags[0][index] = true;
            } else {
                dirs[1][index] = 2;
                moveCounts[1][index] = tier;
                amountRows[1][index] = (byte) (amount / (boardSize - index));
                amount -= amountRows[1][index];
                computeValue(false, index);
                activeFlags[1][index] = true;
            }
        }
        return amount;
    }

    // Spreads the amount over entries 1..count-1 in up to three tiers split at tierA and tierB
    public final void spreadRange(byte count, int amount, boolean flagVal, byte tierA, byte tierB) {
        // A count at or below 1 places nothing. A count above 11 that is also at least tierB
        // places nothing either.
        if (count < tierA) {
            spreadValues(flagVal, (byte) 1, count, amount, (byte) 1);
        } else if (count < tierB) {
            amount = spreadValues(flagVal, (byte) 1, tierA, amount, (byte) 1);
            spreadValues(flagVal, tierA, count, amount, (byte) 2);
        } else if (count <= 11) {
            amount = spreadValues(flagVal, (byte) 1, tierA, amount, (byte) 1);
            amount = spreadValues(flagVal, tierA, tierB, amount, (byte) 2);
            spreadValues(flagVal, tierB, count, amount, (byte) 3);
        }
    }

    // Selects the tier boundaries for one side from its cityDefense value
    public final void scoreSide(boolean flagVal) {
        int tally = 0;
        int tally2 = 0;
        short strength;
        byte count;
        short unit;
        if (flagVal) {
            strength = generalStrength[currentUnit];
            count = count0;
            unit = currentUnit;
        } else {
            strength = generalStrength[enemyIndex];
            count = boardSize;
            unit = enemyIndex;
        }
        // A cityDefense value outside 1..8 leaves that side unspread.
        switch (cityDefense[unit]) {
            case 1:
                spreadRange(count, strength, flagVal, (byte) 3, (byte) 6);
                break;
            case 2:
                spreadRange(count, strength, flagVal, (byte) 3, (byte) 7);
                break;
            case 3:
                spreadRange(count, strength, flagVal, (byte) 4, (byte) 7);
                break;
            case 4:
                spreadRange(count, strength, flagVal, (byte) 5, (byte) 8);
                break;
            case 5:
                spreadRange(count, strength, flagVal, (byte) 6, (byte) 9);
                break;
            case 6:
                spreadRange(count, strength, flagVal, (byte) 6, (byte) 10);
                break;
            case 7:
                spreadRange(count, strength, flagVal, (byte) 7, (byte) 10);
                break;
            case 8:
                spreadRange(count, strength, flagVal, (byte) 7, (byte) 12);
        }
    }

    public final byte countActive(boolean flagVal) {
        byte count = 0;
        if (flagVal) {
            for (byte index = 1; index < count0; ++index) {
                // Entries of tier 1 are promoted to tier 2 first, so the count includes every
                // tier-1 and tier-2 entry and leaves all tier-1 entries as tier 2.
                if (moveCounts[0][index] == 1) {
                    moveCounts[0][index] = 2;
                }
                if (moveCounts[0][index] == 1 || moveCounts[0][index] == 2) {
                    ++count;
                }
            }
            return count;
        }
        for (byte index = 1; index < boardSize; ++index) {
            if (moveCounts[1][index] == 1) {
                moveCounts[1][index] = 2;
            }
            if (moveCounts[1][index] == 1 || moveCounts[1][index] == 2) {
                ++count;
            }
        }
        return count;
    }

    public final void fillLowRows(boolean flagVal, byte amount) {
        byte rowValue;
        byte colValue;
        if (flagVal) {
            byte index;
            for (index = 1; index <= amount; ++index) {
                // Pairs of entries share a row, 8, 7, 6 and so on, alternating between columns 0
                // and 6.
                rowValue = (byte) (8 - (index - 1) / 2);
                colValue = (byte) ((index - 1) % 2 * 6);
                curPieceRow[0][index] = rowValue;
                colTable[0][index] = colValue;
                // markBit takes (col, row), but the row value is passed first. The flag marks this
                // side with bit 64, and the other side with bit 128.
                markBit(rowValue, colValue, false);
            }
        } else {
            for (byte index = 1; index <= amount; ++index) {
                // The second side counts rows upward from 7 while the first side counts down from
                // 8.
                rowValue = (byte) (7 + (index - 1) / 2);
                colValue = (byte) ((index - 1) % 2 * 6);
                curPieceRow[1][index] = rowValue;
                colTable[1][index] = colValue;
                markBit(rowValue, colValue, true);
            }
        }
    }

    public final void fillHighRows(boolean flagVal, byte amount) {
        if (flagVal) {
            for (byte index = 1; index <= amount; ++index) {
                // Fills from the end of the list backward, all in row 2, using columns 1, 2, 3 and
                // so on.
                curPieceRow[0][count0 - index] = 2;
                colTable[0][count0 - index] = index;
                markBit(curPieceRow[0][count0 - index], colTable[0][count0 - index], false);
            }
        } else {
            for (byte index = 1; index <= amount; ++index) {
                curPieceRow[1][boardSize - index] = 13;
                colTable[1][boardSize - index] = index;
                markBit(curPieceRow[1][boardSize - index], colTable[1][boardSize - index], true);
            }
        }
    }

    // Places up to six entries with fillLowRows and the rest with fillHighRows
    public final void fillEdges(boolean flagVal, byte amount) {
        byte total;
        if (flagVal) {
            total = count0;
        } else {
            total = boardSize;
        }
        // At most six entries go to the low rows. The remaining total - 6 - 1 go to the high rows,
        // and index 0 is never placed.
        if (amount > 6) {
            fillLowRows(flagVal, (byte) 6);
            fillHighRows(flagVal, (byte) (total - 6 - 1));
        } else {
            fillLowRows(flagVal, amount);
            fillHighRows(flagVal, (byte) (total - amount - 1));
        }
    }
}

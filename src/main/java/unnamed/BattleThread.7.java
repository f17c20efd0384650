package unnamed;

public final class BattleThread extends Thread {
    public boolean running   = false;
    public byte[]  kinds     = new byte[21];
    public short[] slotIds   = new short[21];
    public byte[]  groupSizes   = new byte[21];
    public byte[][] groupMembers = new byte[21][];
    public short[][] groupItemIds;
    public byte[] flagBytes;
    public String[] unitNames;
    public short[]  targetIds;
    public byte[]   levels;
    public short[]  gold;
    public short[]  baseSpeed;
    public short[]  unitRange;
    public short[]  armorBonus;
    public byte[] unitFlags;
    public byte[] generalStamina;
    public byte[] attributes;
    public short[][] assignedGenerals;
    public short[][] altIds;
    public String[]  generalNames;
    public byte[] cityDefense;
    public byte[]    ageOf;
    public short[]   generalStrength;
    public byte[]    cardAttack;
    public byte[]    ability;
    public byte[]    fameLevels;
    public byte[]    cardPriority;
    public short[]   extraStatA;
    public byte[]    extraStatB;
    public short[]   contributions;
    public byte[]    altKindIndex;
    public byte[]    generalKingdoms;
    public byte aiMode;
    public GameCanvas canvasRef;
    public byte        phase;
    public short      currentUnit;
    public short      enemyIndex;
    public short      baseDefense;
    public short      baseMaxFood;
    public short[]   activeUnits;
    public short[]   allyIds;
    public byte        activeCount;
    public byte        enemyCount;
    public byte        activeActionPoints;
    public byte        actionPoints;
    public byte[][]    mapTiles;
    public boolean flagAutoBattle;
    public byte[] unitData;
    public byte[] unitCols;
    public byte[] unitRows;
    public byte[] enemyStates;
    public byte[] unitStates;
    public byte               turnCount;
    public boolean               playerTurn;
    public byte                startIndex;
    public byte                battleType;
    public byte                playerUnitCount;
    public byte                boardSize;
    public byte[][]            bitRows;
    public byte                boardWidth;
    public byte                boardHeight;
    public byte[][]            curPieceRow;
    public byte[][]            colTable;
    public byte[][]            moveCounts;
    public byte[][]            dirs;
    public byte[][]            unitOrders;
    public byte[][]            amountRows;
    public boolean[][]             activeFlags;
    public byte                playerState;
    public byte                bonusCharges;
    public byte                bonusTimer;
    public byte                enemyState;
    public short[]             bonusA;
    public short[]             bonusB;
    public byte                battleOutcome;
    public byte[]           cityAdvisors;
    public byte                resultCode;
    public boolean                 ceasefire;
    public boolean             boardReady;
    public byte                effectStep;
    public byte                effectPhase;
    public byte                captureTimer;
    public byte                attackerSide;
    public byte                alertLevel;
    public byte                captureRow;
    public byte                captureCol;
    public boolean                 aborted;

    public final void advanceTurn() {
        if (this.aiMode == 1) {
            this.runTurn();
        }
        else if (this.aiMode == 2) {
            this.planMoves();
        }
        else {
            this.battleLoop();
        }
    }

    /**
     * Only the low nibble of the tile byte is the tile type, so the upper bits can carry other
     * flags without changing this test.
     */
    public final boolean checkGameOver(final byte unit) {
        // a unit standing on a tile of type 2 ends the battle
        if ((this.mapTiles[this.unitRows[unit]][this.unitCols[unit]] & 0xf) == 2) {
            this.canvasRef.screenState = 21;
            this.runAnimationLoop();
            return true;
        }

        return false;
    }

    public final void planTurn(final byte[] actions, final byte[][] paths, final byte[] marks) {
        if (this.isTurnReady()) {
            actions[0] = 3;
            return;
        }
        this.planMove((byte) 0, actions, paths, marks);
    }

    /**
     * Runs the enemy side's moves for one call and may return early. When a unit's action sets
     * phase above 0, the loop stops and startIndex records where to resume.
     */
    public final void playAiTurns() {
        byte lastPoints = -1;
        final byte[] actions = new byte[this.enemyCount];
        final byte[][] paths = new byte[this.enemyCount][];
        final byte[] marks = new byte[this.enemyCount];
        // repeat while action points are left and the last pass still spent some
        while (lastPoints != this.actionPoints && this.actionPoints >= 2) {
            System.gc();
            lastPoints = this.actionPoints;
            // Actions and marks are cleared each pass. paths is not cleared, but executeAction
            // only reads it together with the fresh actions entry.
            for (byte unit = 0; unit < this.enemyCount; unit++) {
                actions[unit] = 0;
                marks[unit] = 0;
            }
            // Unit 0 is planned first. An action of 3 for it means the turn is already decided, so
            // the round ends on screen state 5 before any other unit moves.
            this.planTurn(actions, paths, marks);
            if (actions[0] == 3) {
                this.canvasRef.screenState = 5;
                this.runAnimationLoop();
                return;
            }

            // Units whose low 5 state bits are non-zero are skipped, both here and when executing.
            // Planning starts at 1 because slot 0 was handled by planTurn.
            for (byte unit = 1; unit < this.enemyCount; unit++) {
                if ((this.unitStates[unit] & 0x1f) == 0) {
                    if (this.canCaptureAt((int) unit)) {
                        actions[unit] = 3;
                    }
                    else {
                        this.planMove(unit, actions, paths, marks);
                    }
                }
            }

            // Starts at startIndex rather than 0, so units that already acted before an
            // interrupted pass do not act twice. runLoop resets startIndex to 0 when a new enemy
            // phase begins.
            for (byte unit = this.startIndex; unit < this.enemyCount; unit++) {
                System.gc();
                if ((this.unitStates[unit] & 0x1f) == 0) {
                    this.executeAction(unit, actions[unit], paths[unit], marks);
                    // A unit that reaches a type-2 tile ends the battle at once. phase 4 makes
                    // runLoop return.
                    if (this.checkGameOver(unit)) {
                        this.phase = 4;
                        return;
                    }

                    if (this.phase > 0) {
                        // resume with the next unit on the following call
                        this.startIndex = (byte) (unit + 1);
                        return;
                    }
                }
            }
            System.gc();
        }
    }

    public final void playRound() {
        if (this.aiMode == 1) {
            this.playAiTurns();
        }
        else if (this.aiMode == 2) {
            this.planMovesAdvanced();
        }
        else {
            this.runBattle();
        }
    }

    /**
     * Main battle loop. Phase 0 starts a player turn, 1 hands over to the enemy side, 3 is cleared
     * and continues. Phases 2, 4, 5 and 6 leave the loop, except that 2, 5 and 6 are first reset
     * to 0 and animated once.
     */
    public final void runLoop() {
        while (true) {
            if (this.phase == 0) {
                this.ceasefire = true;
                this.turnCount++;
                this.playerTurn = true;
                // On the first turn the player keeps the action points it was given. Recalculation
                // only starts from turn 2.
                if (this.turnCount > 1) {
                    this.activeActionPoints = this.calcAttackPower(this.activeUnits, this.activeCount, this.enemyStates, this.activeActionPoints);
                }

                this.runAnimationLoop();
            }
            else if (this.phase == 2 || this.phase == 5 || this.phase == 6) {
                this.phase = 0;
                this.runAnimationLoop();
            }

            if (this.phase == 1) {
                this.phase = 0;
                this.updateStatusEffects(this.activeUnits, this.activeCount, this.enemyStates);
                // Enemy action points are recomputed at each hand-over. startIndex is reset so
                // playAiTurns begins again from the first unit.
                this.actionPoints = this.calcAttackPower(this.allyIds, this.enemyCount, this.unitStates, this.actionPoints);
                this.playerTurn = false;
                this.ceasefire = false;
                this.startIndex = 0;
            }
            else {
                if (this.phase == 2 || this.phase == 4 || this.phase == 5) {
                    return;
                }

                if (this.phase == 6) {
                    return;
                }

                if (this.phase == 3) {
                    this.phase = 0;
                }
            }

            if (this.flagAutoBattle) {
                this.playRound();
            }
            else {
                this.advanceTurn();
            }

            // Phase 3 set during the enemy moves ends this call before supplies are charged.
            if (this.phase == 3) {
                return;
            }

            this.updateStatusEffects(this.allyIds, this.enemyCount, this.unitStates);
            // both sides use up supplies every round
            this.baseDefense -= (this.sumTileCosts(this.activeUnits, this.activeCount, this.enemyStates) - 1) / 250 + 1;
            if (this.baseDefense <= 0) {
                this.baseDefense = 0;
                this.canvasRef.screenState = 7;
                this.runAnimationLoop();
                return;
            }

            // Same charge for the other side. Running out sets screen state 6 but does not return,
            // so the rest of the round still runs.
            this.baseMaxFood -= (this.sumTileCosts(this.allyIds, this.enemyCount, this.unitStates) - 1) / 250 + 1;
            if (this.baseMaxFood <= 0) {
                this.baseMaxFood = 0;
                this.canvasRef.screenState = 6;
            }

            // Turn 30 is the limit. A manual battle stops here on screen 20. An auto battle only
            // gets screen state 22 set and keeps looping.
            if (this.turnCount == 30) {
                if (!this.flagAutoBattle) {
                    this.canvasRef.screenState = 20;
                    this.runAnimationLoop();
                    return;
                }

                this.canvasRef.screenState = 22;
            }

            this.canvasRef.endRound();
        }
    }

    /**
     * Prepares a fresh board before a fight. It sizes both sides from general strength, clears the
     * grid and places fixed terrain when battleType is 2.
     */
    public final void resetBoard() {
        this.boardReady = false;
        if (this.generalStrength[this.currentUnit] == 0) {
            this.playerUnitCount = 1;
        }
        else {
            // One slot when strength is 0, otherwise 2 plus one per started 100 strength. For
            // example, 1 to 100 gives 2, 101 to 200 gives 3, and 250 gives 4.
            this.playerUnitCount = (byte) ((this.generalStrength[this.currentUnit] - 1) / 100 + 2);
        }

        if (this.generalStrength[this.enemyIndex] == 0) {
            this.boardSize = 1;
        }
        else {
            this.boardSize = (byte) ((this.generalStrength[this.enemyIndex] - 1) / 100 + 2);
        }

        for (byte col = 0; col < this.boardWidth; col++) {
            for (byte row = 0; row < this.boardHeight; row++) {
                this.bitRows[row][col] = 0;
            }
        }

        for (byte index = 0; index < 4; index++) {
            this.cityAdvisors[index] = 0;
        }

        // The two layouts mirror each other left to right depending on ceasefire. cityAdvisors is
        // set to 1 only in the second layout.
        if (this.battleType == 2) {
            this.canvasRef.setupBoard(this.ceasefire);
            // 32 marks a blocked tile
            if (this.ceasefire) {
                this.bitRows[0][11] = 32;
                this.bitRows[6][11] = 32;
                this.bitRows[1][11] = 32;
                this.bitRows[5][11] = 32;
                this.bitRows[3][9] = 32;
                this.bitRows[0][6] = 2;
                this.bitRows[1][10] = 16;
                this.bitRows[6][6] = 2;
                this.bitRows[5][10] = 16;
                for (byte col = 6; col < 10; col++) {
                    this.bitRows[1][col] = 32;
                    this.bitRows[5][col] = 32;
                }
            }
            else {
                this.bitRows[0][4] = 32;
                this.bitRows[6][4] = 32;
                this.bitRows[1][4] = 32;
                this.bitRows[5][4] = 32;
                this.bitRows[3][6] = 32;
                this.bitRows[0][9] = 2;
                this.bitRows[1][5] = 16;
                this.bitRows[6][9] = 2;
                this.bitRows[5][5] = 16;
                for (byte col = 6; col < 10; col++) {
                    this.bitRows[1][col] = 32;
                    this.bitRows[5][col] = 32;
                }
                for (byte index = 0; index < 4; index++) {
                    this.cityAdvisors[index] = 1;
                }
            }

            // boardReady is true only after a battleType 2 layout. updateAll uses it to choose
            // which order routine runs.
            this.boardReady = true;
        }

        this.computeReserves();
        this.playerState = 0;
        this.bonusCharges = 0;
        this.bonusTimer = 0;
        this.enemyState = 0;
        this.battleOutcome = 0;
        this.resultCode = 0;
        this.effectStep = 0;
        this.effectPhase = 0;
        this.aborted = false;

        for (byte index = 0; index < 4; index++) {
            this.bonusA[index] = 0;
            this.bonusB[index] = 0;
        }

        this.canvasRef.setMode((byte) 21);
        this.canvasRef.cursorIndex = 1;
        this.canvasRef.cursorLocked = false;
    }

    /**
     * Runs until phase becomes non-zero. A pending canvas event is handled before the phase check,
     * so the event that ends the phase is still processed.
     */
    public final void paintLoop() {
        long lastFrame = System.currentTimeMillis();

        while (true) {
            if (this.canvasRef.pendingEvent != 0) {
                this.canvasRef.handleEvent();
                this.canvasRef.pendingEvent = 0;
            }

            if (this.phase > 0) {
                return;
            }

            long elapsed;
            // keep at least 100 ms between frames
            if ((elapsed = System.currentTimeMillis() - lastFrame) < 100L) {
                try {
                    synchronized (this) {
                        Thread.sleep(100L - elapsed);
                    }
                } catch (final Exception e) {
                }
            }

            this.canvasRef.repaint();
            lastFrame = System.currentTimeMillis();
        }
    }

    /**
     * True when the enemy leader already has order 2, or when the player's active units outside
     * slot 0 total more than 300 while the enemy's total less than 100.
     */
    public final boolean isEndgame() {
        short playerAmount = 0;
        short enemyAmount = 0;
        if (this.unitOrders[1][0] == 2) {
            return true;
        }

        for (int index = 1; index < this.playerUnitCount; index++) {
            if (this.activeFlags[0][index]) {
                playerAmount += this.amountRows[0][index];
            }
        }

        for (int index = 1; index < this.boardSize; index++) {
            if (this.activeFlags[1][index]) {
                enemyAmount += this.amountRows[1][index];
            }
        }

        if (playerAmount > 300 && enemyAmount < 100) {
            return true;
        }

        return false;
    }

    public final void updateTiles(final int round) {
        // Charge orders (2) need both the endgame test and at least round 4. Otherwise every enemy
        // slot gets order 1.
        if (this.isEndgame() && round >= 4) {
            for (int index = 0; index < this.boardSize; index++) {
                this.unitOrders[1][index] = 2;
            }

            return;
        }

        for (int index = 0; index < this.boardSize; index++) {
            this.unitOrders[1][index] = 1;
        }
    }

    public final void refreshTiles(final int round) {
        if (this.aiMode == 1) {
            this.updateTiles(round);
        }
        else if (this.aiMode == 3) {
            this.setPriorities(round);
        }
        else {
            this.assignOrders(round);
        }
    }

    public final void updateTilesLate(final int round) {
        if (this.isEndgame() && round >= 4) {
            for (int index = 0; index < this.boardSize; index++) {
                this.unitOrders[1][index] = 2;
            }

            return;
        }

        // From round 7 the enemy leader in slot 0 gets order 0, before that order 1. All other
        // enemy slots get order 0.
        if (round >= 7) {
            this.unitOrders[1][0] = 0;
        }
        else {
            this.unitOrders[1][0] = 1;
        }

        for (int index = 1; index < this.boardSize; index++) {
            this.unitOrders[1][index] = 0;
        }
    }

    public final void updateByMode(final int round) {
        if (this.aiMode == 1) {
            this.updateTilesLate(round);
        }
        else if (this.aiMode == 2) {
            this.setPrioritiesAlt(round);
        }
        else {
            this.assignOrdersLate(round);
        }
    }

    public final void updateBySpeed(final int round) {
        if (this.aiMode == 1) {
            this.updateTilesLate(round);
        }
        else if (this.aiMode == 2) {
            this.setPrioritiesFallback(round);
        }
        else {
            this.assignOrdersFallback(round);
        }
    }

    public final void updateAll(final int round) {
        if (this.boardReady) {
            if (this.ceasefire) {
                this.refreshTiles(round);
                return;
            }

            this.updateByMode(round);
            return;
        }

        this.updateBySpeed(round);
    }

    /**
     * Returns a direction for a player unit toward the enemy leader: 0 row up, 1 row down, 2
     * column left, 3 column right. It returns -1 when nothing applies. The board has rows 0 to 6
     * and columns 0 to 15.
     */
    public final byte chooseDirection(final byte unit) {
        byte goalCol = this.curPieceRow[1][0];
        byte goalRow = this.colTable[1][0];
        final byte unitCol = this.curPieceRow[0][unit];
        final byte unitRow = this.colTable[0][unit];
        int fallback = -1;
        // shift the goal to a free neighbouring tile (0x60: occupied or blocked)
        if (goalCol < 15 && (this.bitRows[goalRow][goalCol + 1] & 0x60) == 0 && goalRow - unitRow != 0) {
            goalCol++;
        }
        else if (goalRow - unitRow <= 0) {
            if (goalRow > 0 && (this.bitRows[goalRow - 1][goalCol] & 0x60) == 0) {
                goalRow--;
            }
            else if (goalRow < 6 && (this.bitRows[goalRow + 1][goalCol] & 0x60) == 0) {
                goalRow++;
            }
            else if (goalCol > 0 && (this.bitRows[goalRow][goalCol - 1] & 0x60) == 0) {
                goalCol--;
            }
        }
        else if (goalRow < 6 && (this.bitRows[goalRow + 1][goalCol] & 0x60) == 0) {
            goalRow++;
        }
        else if (goalRow > 0 && (this.bitRows[goalRow - 1][goalCol] & 0x60) == 0) {
            goalRow--;
        }
        else if (goalCol > 0 && (this.bitRows[goalRow][goalCol - 1] & 0x60) == 0) {
            goalCol--;
        }

        // A horizontal step is taken at once unless it lands exactly on the goal. In that case it
        // is only kept as the fallback, so a vertical move is tried first.
        if (unitCol < 15 && goalCol - unitCol > 0 && (this.bitRows[unitRow][unitCol + 1] & 0x60) == 0) {
            if (goalCol != unitCol + 1 || goalRow != unitRow) {
                return 3;
            }
            fallback = 3;
        }

        if (unitCol > 0 && goalCol - unitCol < 0 && (this.bitRows[unitRow][unitCol - 1] & 0x60) == 0) {
            if (goalCol != unitCol - 1 || goalRow != unitRow) {
                return 2;
            }
            fallback = 2;
        }

        if (unitRow < 6 && goalRow - unitRow > 0 && (this.bitRows[unitRow + 1][unitCol] & 0x60) == 0) {
            return 1;
        }

        if (unitRow > 0 && goalRow - unitRow < 0 && (this.bitRows[unitRow - 1][unitCol] & 0x60) == 0) {
            return 0;
        }

        if (goalCol - unitCol == 0) {
            // When both sides are open, left or right is picked at random, giving a 50/50 split
            // between 2 and 3.
            if (unitCol < 15 && unitCol > 0 && (this.bitRows[unitRow][unitCol + 1] & 0x60) == 0 && this.bitRows[unitRow][unitCol - 1] == 0) {
                return (byte) (this.nextRandom() % 2 + 2);
            }
            if (unitCol < 15 && (this.bitRows[unitRow][unitCol + 1] & 0x60) == 0) {
                return 3;
            }
            if (unitCol > 0 && (this.bitRows[unitRow][unitCol - 1] & 0x60) == 0) {
                return 2;
            }
        }

        if (goalRow - unitRow == 0) {
            if (unitRow < 6 && unitRow > 0 && (this.bitRows[unitRow + 1][unitCol] & 0x60) == 0 && (this.bitRows[unitRow - 1][unitCol] & 0x60) == 0) {
                return (byte) (this.nextRandom() % 2);
            }
            if (unitRow < 6 && (this.bitRows[unitRow + 1][unitCol] & 0x60) == 0) {
                return 1;
            }
            if (unitRow > 0 && (this.bitRows[unitRow - 1][unitCol] & 0x60) == 0) {
                return 0;
            }
        }

        return (byte) fallback;
    }

    /**
     * Directions 0 to 3 map to the four step routines. Any other value, including -1, does
     * nothing.
     */
    public final void moveUnit(final byte side, final byte unit, final byte direction) {
        switch (direction) {
            case 0:
                this.stepUp(side, unit);
                return;

            case 1:
                this.stepDown(side, unit);
                return;

            case 2:
                this.stepLeft(side, unit);
                return;

            case 3:
                this.stepRight(side, unit);
                break;

            default:
                break;
        }
    }

    /**
     * Looks for a player-side neighbour holding the other side. The preferred direction wins
     * immediately if it qualifies. Before the unit's first move, a direction pointing straight at
     * the enemy leader also wins.
     */
    public final byte findPathDirection(final byte unit, final byte preferred) {
        final byte[] options = new byte[5];
        int count = 0;
        // 0x80 marks a tile held by the other side
        if (this.colTable[0][unit] > 0 && (this.bitRows[this.colTable[0][unit] - 1][this.curPieceRow[0][unit]] & 0x80) != 0) {
            if (preferred == 0 || this.moveCounts[0][unit] == 0 && this.curPieceRow[1][0] == this.curPieceRow[0][unit] && this.colTable[1][0] == this.colTable[0][unit] - 1) {
                return 0;
            }
            count++;
            options[0] = 0;
        }

        if (this.colTable[0][unit] < 6 && (this.bitRows[this.colTable[0][unit] + 1][this.curPieceRow[0][unit]] & 0x80) != 0) {
            if (preferred == 1 || this.moveCounts[0][unit] == 0 && this.curPieceRow[1][0] == this.curPieceRow[0][unit] && this.colTable[1][0] == this.colTable[0][unit] + 1) {
                return 1;
            }
            options[count++] = 1;
        }

        if (this.curPieceRow[0][unit] > 0 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] - 1] & 0x80) != 0) {
            if (preferred == 2 || this.moveCounts[0][unit] == 0 && this.curPieceRow[1][0] == this.curPieceRow[0][unit] - 1 && this.colTable[1][0] == this.colTable[0][unit]) {
                return 2;
            }
            options[count++] = 2;
        }

        if (this.curPieceRow[0][unit] < 15 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] + 1] & 0x80) != 0) {
            if (preferred == 3 || this.moveCounts[0][unit] == 0 && this.curPieceRow[1][0] == this.curPieceRow[0][unit] + 1 && this.colTable[1][0] == this.colTable[0][unit]) {
                return 3;
            }
            options[count++] = 3;
        }

        // With no preference it always picks at random among the candidates. With a preference
        // that did not qualify, it picks at random only 70 percent of the time, since nextRandom()
        // % 10 >= 3. Otherwise it returns -1 so the caller falls back to walking.
        if (count > 0 && (preferred == -1 || this.nextRandom() % 10 >= 3)) {
            return options[(byte) (this.nextRandom() % count)];
        }

        return -1;
    }

    /**
     * Resolves a one-step move onto an occupied tile into a target on the other side. If no unit
     * of the other side stands on that tile, no cursor is set.
     */
    public final synchronized void moveCursor(final byte unit, final byte direction, final boolean enemySide) {
        byte col;
        byte row;
        if (enemySide) {
            col = this.curPieceRow[1][unit];
            row = this.colTable[1][unit];
        }
        else {
            col = this.curPieceRow[0][unit];
            row = this.colTable[0][unit];
        }

        switch (direction) {
            case 0:
                row--;
                break;

            case 1:
                row++;
                break;

            case 2:
                col--;
                break;

            case 3:
                col++;
                break;

            default:
                break;
        }

        if (enemySide) {
            for (byte target = 0; target < this.playerUnitCount; target++) {
                if (this.curPieceRow[0][target] == col && this.colTable[0][target] == row) {
                    this.setCursor((byte) 1, unit, (byte) 0, target, enemySide);
                }
            }
            return;
        }

        for (byte target = 0; target < this.boardSize; target++) {
            if (this.curPieceRow[1][target] == col && this.colTable[1][target] == row) {
                this.setCursor((byte) 0, unit, (byte) 1, target, enemySide);
            }
        }
    }

    /**
     * Returns false only when there is no adjacent target and no usable preferred direction. A
     * preferred step is taken with moveUnit even if it is blocked.
     */
    public final boolean tryMove(final byte unit, final byte preferred) {
        byte direction;
        if ((direction = this.findPathDirection(unit, preferred)) >= 0) {
            this.moveCursor(unit, direction, false);
        }
        else {
            if (preferred < 0) {
                return false;
            }

            this.moveUnit((byte) 0, unit, preferred);
        }

        return true;
    }

    /**
     * Same pattern as findPathDirection, but it scans up to range minus 1 tiles in each direction:
     * 4 normally, 6 with the type 3 bonus. The random pick happens 80 percent of the time when a
     * preference exists.
     */
    public final byte findAttackDirection(final byte unit, final byte preferred) {
        final byte[] options = new byte[4];
        int count = 0;
        int range = 5;
        if (this.colTable[0][unit] > 0 && (this.bitRows[this.colTable[0][unit] - 1][this.curPieceRow[0][unit]] & 0x80) != 0 && preferred == 0) {
            return 0;
        }

        if (this.colTable[0][unit] < 6 && (this.bitRows[this.colTable[0][unit] + 1][this.curPieceRow[0][unit]] & 0x80) != 0 && preferred == 1) {
            return 1;
        }

        if (this.curPieceRow[0][unit] > 0 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] - 1] & 0x80) != 0 && preferred == 2) {
            return 2;
        }

        if (this.curPieceRow[0][unit] < 15 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] + 1] & 0x80) != 0 && preferred == 3) {
            return 3;
        }

        // a bonus of type 3 in the high nibble extends the reach
        if ((this.bonusCharges & 0xf0) == 48) {
            range = 7;
        }

        // Each scan stops at the first hit, so each direction appears at most once among the
        // options. Four entries would be enough, even though options holds five.
        for (int step = 1; step < range && this.colTable[0][unit] + step <= 6; step++) {
            if ((this.bitRows[this.colTable[0][unit] + step][this.curPieceRow[0][unit]] & 0x80) != 0) {
                count++;
                options[0] = 1;
                break;
            }
        }

        for (int step = 1; step < range && this.colTable[0][unit] >= step; step++) {
            if ((this.bitRows[this.colTable[0][unit] - step][this.curPieceRow[0][unit]] & 0x80) != 0) {
                options[count++] = 0;
                break;
            }
        }

        for (int step = 1; step < range && this.curPieceRow[0][unit] >= step; step++) {
            if ((this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] - step] & 0x80) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for (int step = 1; step < range && this.curPieceRow[0][unit] + step <= 15; step++) {
            if ((this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] + step] & 0x80) != 0) {
                options[count++] = 3;
                break;
            }
        }

        if (count > 0 && (preferred == -1 || this.nextRandom() % 10 >= 2)) {
            return options[this.nextRandom() % count];
        }

        return -1;
    }

    /**
     * Moves the cursor to the first enemy-held tile within range in the given direction. Enemy
     * units test bit 0x40 and use bonusTimer. Player units test bit 0x80 and use bonusCharges. If
     * nothing is found, col and row stay on the attacker's own tile.
     */
    public final synchronized void moveCursorToTarget(final byte unit, final byte direction, final boolean enemySide) {
        int range = 5;
        byte col;
        byte row;
        int mask;
        if (enemySide) {
            col = this.curPieceRow[1][unit];
            row = this.colTable[1][unit];
            mask = 64;
            if ((this.bonusTimer & 0xf0) == 48) {
                range = 7;
            }
        }
        else {
            col = this.curPieceRow[0][unit];
            row = this.colTable[0][unit];
            mask = -128;
            if ((this.bonusCharges & 0xf0) == 48) {
                range = 7;
            }
        }

        // move to the first tile in the given direction that holds the other side
        switch (direction) {
            case 0:
                for (byte step = 1; step < range; step++) {
                    if (row - step >= 0 && (this.bitRows[row - step][col] & mask) != 0) {
                        row -= step;
                        break;
                    }
                }
                break;

            case 1:
                for (byte step = 1; step < range; step++) {
                    if (row + step <= 6 && (this.bitRows[row + step][col] & mask) != 0) {
                        row += step;
                        break;
                    }
                }
                break;

            case 2:
                for (byte step = 1; step < range; step++) {
                    if (col - step >= 0 && (this.bitRows[row][col - step] & mask) != 0) {
                        col -= step;
                        break;
                    }
                }
                break;

            case 3:
                for (byte step = 1; step < range; step++) {
                    if (col + step <= 15 && (this.bitRows[row][col + step] & mask) != 0) {
                        col += step;
                        break;
                    }
                }
                break;

            default:
                break;
        }

        if (enemySide) {
            // The last argument is the side flag inverted, as showAttack expects it.
            this.canvasRef.showAttack(this.curPieceRow[1][unit], this.colTable[1][unit], col, row, !enemySide);
            for (byte target = 0; target < this.playerUnitCount; target++) {
                if (this.curPieceRow[0][target] == col && this.colTable[0][target] == row) {
                    this.setCursor((byte) 1, unit, (byte) 0, target, enemySide);
                }
            }
            return;
        }

        this.canvasRef.showAttack(this.curPieceRow[0][unit], this.colTable[0][unit], col, row, !enemySide);
        for (byte target = 0; target < this.boardSize; target++) {
            if (this.curPieceRow[1][target] == col && this.colTable[1][target] == row) {
                this.setCursor((byte) 0, unit, (byte) 1, target, enemySide);
            }
        }
    }

    public final boolean tryAttack(final byte unit, final byte preferred) {
        byte direction;
        if ((direction = this.findAttackDirection(unit, preferred)) >= 0) {
            this.moveCursorToTarget(unit, direction, false);
        }
        else {
            if (preferred < 0) {
                return false;
            }

            this.moveUnit((byte) 0, unit, preferred);
        }

        return true;
    }

    /**
     * Records the chosen direction in dirs only when one was found. The possibly -1 value is still
     * passed on as the preference.
     */
    public final boolean stepUnit(final byte unit) {
        byte direction;
        if ((direction = this.chooseDirection(unit)) >= 0) {
            this.dirs[0][unit] = direction;
        }

        // moveCounts selects the action: 2 means ranged attack, while 0, 1 and 3 mean an adjacent
        // move. Any other value makes the unit do nothing and return false.
        switch (this.moveCounts[0][unit]) {
            case 0:
            case 1:
            case 3:
                return this.tryMove(unit, direction);

            case 2:
                return this.tryAttack(unit, direction);

            default:
                return false;
        }
    }

    /**
     * Like findPathDirection without a preference: a random adjacent enemy-held tile, or false if
     * there is none.
     */
    public final boolean moveRandomly(final byte unit) {
        final byte[] options = new byte[4];
        int count = 0;
        if (this.colTable[0][unit] > 0 && (this.bitRows[this.colTable[0][unit] - 1][this.curPieceRow[0][unit]] & 0x80) != 0) {
            count++;
            options[0] = 0;
        }

        if (this.colTable[0][unit] < 6 && (this.bitRows[this.colTable[0][unit] + 1][this.curPieceRow[0][unit]] & 0x80) != 0) {
            options[count++] = 1;
        }

        if (this.curPieceRow[0][unit] > 0 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] - 1] & 0x80) != 0) {
            options[count++] = 2;
        }

        if (this.curPieceRow[0][unit] < 15 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] + 1] & 0x80) != 0) {
            options[count++] = 3;
        }

        if (count == 0) {
            return false;
        }

        this.moveCursor(unit, options[this.nextRandom() % count], false);
        return true;
    }

    /**
     * Random target among the first enemy-held tiles found in each direction within range. It
     * returns false when there is none.
     */
    public final boolean attackNearby(final byte unit) {
        final byte[] options = new byte[4];
        int count = 0;
        int range = 5;
        if ((this.bonusCharges & 0xf0) == 48) {
            range = 7;
        }

        for (byte step = 1; step < range && this.colTable[0][unit] >= step; step++) {
            if ((this.bitRows[this.colTable[0][unit] - step][this.curPieceRow[0][unit]] & 0x80) != 0) {
                count++;
                options[0] = 0;
                break;
            }
        }

        for (byte step = 1; step < range && this.colTable[0][unit] + step <= 6; step++) {
            if ((this.bitRows[this.colTable[0][unit] + step][this.curPieceRow[0][unit]] & 0x80) != 0) {
                options[count++] = 1;
                break;
            }
        }

        for (byte step = 1; step < range && this.curPieceRow[0][unit] >= step; step++) {
            if ((this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] - step] & 0x80) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for (byte step = 1; step < range && this.curPieceRow[0][unit] + step <= 15; step++) {
            if ((this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] + step] & 0x80) != 0) {
                options[count++] = 3;
                break;
            }
        }

        if (count == 0) {
            return false;
        }

        this.moveCursorToTarget(unit, options[this.nextRandom() % count], false);
        return true;
    }

    public final boolean attackOrMove(final byte unit) {
        switch (this.moveCounts[0][unit]) {
            case 0:
            case 1:
            case 3:
                return this.moveRandomly(unit);

            case 2:
                return this.attackNearby(unit);

            default:
                return false;
        }
    }

    /**
     * Stores the pending action and restarts its countdown at 6. The parameter names do not match
     * how callers use the values: the acting side, the acting unit, the target side, the target
     * unit and the side flag.
     */
    public final void setCursor(final byte attackerSide, final byte alertLevel, final byte captureRow, final byte captureCol, final boolean aborted) {
        this.attackerSide = attackerSide;
        this.alertLevel = alertLevel;
        this.captureRow = captureRow;
        this.captureCol = captureCol;
        this.aborted = aborted;
        this.captureTimer = 6;
    }
}

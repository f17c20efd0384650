package unnamed;

/**
 * 对战核心线程类
 */
public final class BattleThread extends Thread {
    // 核心控制
    public boolean running = false;
    public byte[] kinds = new byte[21];
    public short[] slotIds = new short[21];
    public byte[] groupSizes = new byte[21];
    public byte[][] groupMembers = new byte[21][];
    public short[] baseSpeed = null;
    public short[] unitRange = null;
    public byte[] unitFlags = null;
    public byte[] unitHealth = null;
    public byte[] cardAttack = null;
    public byte[] ability = null;
    public byte[] extraStatB = null;
    public byte[] altKindIndex = null;
    public byte[] percentTable = null;
    public short currentUnit = (short) 0;
    public short enemyIndex = (short) 0;
    public int statMode = 0;
    public byte count0 = (byte) 0;
    public byte boardSize = (byte) 0;
    public byte[][] bitRows = null;
    public byte boardLength = (byte) 0;
    public byte cityBribes = (byte) 0;
    public byte enemyAbilityBonus = (byte) 0;
    // 模型位置相关数组
    public byte[][] curPieceRow = null;
    public byte[][] colTable = null;
    public byte[][] moveCounts = null;
    public short[][] attackValues = null;
    public short[][] altAttackValues = null;
    public byte[][] dirs = null;
    public byte[][] auxRows = null;
    public byte[][] amountRows = null;
    public boolean[][] markedFlags = null;
    public boolean[][] activeFlags = null;
    public short[] bonusA = null;
    public short[] bonusB = null;
    public boolean ceasefire = false;
    public boolean boardReady = false;
    public byte choice = (byte) 0;

    /**
     * 初始化己方棋子模型位置
     */
    public final void initFirstSide(byte count, byte layout) {
        switch (layout) {
            case 3:
                int reserved9 = 0, reserved10 = 0, reserved11 = 0, reserved12 = 0, reserved13 = 0;
                for (byte index = 1; index < count; index++) {
                    byte step, offset;
                    if (index > 5) {
                        step = (byte) (index - 5);
                        offset = -2;
                    } else {
                        step = index;
                        offset = 0;
                    }
                    int shift;
                    // Steps 4 to 6 wrap back to 1 to 3, one row back and one column left. For
                    // example, index 4 goes to row 3 and column 2, so the stored row is 4.
                    if (step > 3) {
                        step -= 3;
                        offset--;
                        shift = -1;
                    } else {
                        shift = 0;
                    }
                    byte pieceRow = (byte) (offset + 4);
                    byte column;
                    if (step == 1) {
                        column = (byte) (shift + 3);
                    } else if (step == 2) {
                        column = (byte) (shift + 5);
                    } else {
                        column = (byte) (shift + 1);
                    }
                    curPieceRow[0][index] = (byte) (pieceRow + 1);
                    colTable[0][index] = column;
                    markBit(curPieceRow[0][index], colTable[0][index], false);
                }
                break;
            case 0:
                int reserved0 = 0, reserved1 = 0;
                for (byte index = 1; index < count; index++) {
                    byte group = (byte) ((index - 1) / 3);
                    byte slot = (byte) ((index - 1) % 3);
                    byte pieceRow, column;
                    if (group == 0) {
                        pieceRow = 3;
                        column = (byte) (6 - slot);
                    } else if (group == 1) {
                        pieceRow = 2;
                        column = (byte) (4 - slot);
                    } else if (group == 2) {
                        pieceRow = 1;
                        column = (byte) (2 - slot);
                    } else {
                        pieceRow = 1;
                        column = 6;
                    }
                    curPieceRow[0][index] = (byte) (pieceRow + 1);
                    colTable[0][index] = column;
                    markBit(curPieceRow[0][index], colTable[0][index], false);
                }
                break;
            case 1:
                int reserved2 = 0, reserved3 = 0, reserved4 = 0, reserved5 = 0;
                for (byte index = 1; index < count; index++) {
                    byte pieceRow = (byte) (3 - (index - 1) / 4);
                    // Odd indices fill from column 6 leftward and even indices from column 0
                    // rightward, four per row. For example, index 1 goes to column 6, index 2 to
                    // column 0, and index 5 to row 2 and column 5.
                    byte column;
                    if (index % 2 == 1) {
                        column = (byte) (6 - (index + 1) / 4);
                    } else {
                        column = (byte) (index / 4);
                    }
                    curPieceRow[0][index] = (byte) (pieceRow + 1);
                    colTable[0][index] = column;
                    markBit(curPieceRow[0][index], colTable[0][index], false);
                }
                break;
            case 2:
                int reserved6 = 0, reserved7 = 0, reserved8 = 0;
                for (byte index = 1; index < count; index++) {
                    byte pieceRow;
                    byte column, step, offset;
                    if (index > 7) {
                        step = (byte) (index - 7);
                        offset = -2;
                    } else {
                        step = index;
                        offset = 0;
                    }
                    // Pieces alternate either side of column 3 and step back one row per pair. For
                    // example, index 1 goes to row 4 and column 3, and index 2 to row 3 and column
                    // 4. From index 8 the pattern repeats two rows further back.
                    pieceRow = (byte) (offset + (4 - step / 2));
                    if (step % 2 == 1) {
                        column = (byte) (3 - step / 2);
                    } else {
                        column = (byte) (3 + step / 2);
                    }
                    curPieceRow[0][index] = (byte) (pieceRow + 1);
                    colTable[0][index] = column;
                    markBit(curPieceRow[0][index], colTable[0][index], false);
                }
                break;
        }
    }

    /**
     * 初始化敌方棋子模型位置
     */
    public final void initSecondSide(byte count, byte layout) {
        switch (layout) {
            case 3:
                int reserved9 = 0, reserved10 = 0, reserved11 = 0, reserved12 = 0, reserved13 = 0;
                for (byte index = 1; index < count; index++) {
                    byte step, offset;
                    if (index > 5) {
                        step = (byte) (index - 5);
                        offset = 2;
                    } else {
                        step = index;
                        offset = 0;
                    }
                    int shift;
                    if (step > 3) {
                        step -= 3;
                        offset++;
                        shift = -1;
                    } else {
                        shift = 0;
                    }
                    byte pieceRow = (byte) (offset + 11);
                    byte column;
                    if (step == 1) {
                        column = (byte) (shift + 3);
                    } else if (step == 2) {
                        column = (byte) (shift + 5);
                    } else {
                        column = (byte) (shift + 1);
                    }
                    curPieceRow[1][index] = (byte) (pieceRow - 1);
                    colTable[1][index] = column;
                    markBit(curPieceRow[1][index], colTable[1][index], true);
                }
                break;
            case 0:
                int reserved0 = 0, reserved1 = 0;
                for (byte index = 1; index < count; index++) {
                    byte group = (byte) ((index - 1) / 3);
                    byte slot = (byte) ((index - 1) % 3);
                    byte pieceRow, column;
                    if (group == 0) {
                        pieceRow = 12;
                        column = (byte) (6 - slot);
                    } else if (group == 1) {
                        pieceRow = 13;
                        column = (byte) (4 - slot);
                    } else if (group == 2) {
                        pieceRow = 14;
                        column = (byte) (2 - slot);
                    } else {
                        pieceRow = 14;
                        column = 6;
                    }
                    curPieceRow[1][index] = (byte) (pieceRow - 1);
                    colTable[1][index] = column;
                    markBit(curPieceRow[1][index], colTable[1][index], true);
                }
                break;
            case 1:
                int reserved2 = 0, reserved3 = 0, reserved4 = 0, reserved5 = 0;
                for (byte index = 1; index < count; index++) {
                    byte pieceRow = (byte) (12 + (index - 1) / 4);
                    byte column;
                    if (index % 2 == 1) {
                        column = (byte) (6 - (index + 1) / 4);
                    } else {
                        column = (byte) (index / 4);
                    }
                    curPieceRow[1][index] = (byte) (pieceRow - 1);
                    colTable[1][index] = column;
                    markBit(curPieceRow[1][index], colTable[1][index], true);
                }
                break;
            case 2:
                int reserved6 = 0, reserved7 = 0, reserved8 = 0;
                for (byte index = 1; index < count; index++) {
                    byte pieceRow;
                    byte column, step, offset;
                    if (index > 7) {
                        step = (byte) (index - 7);
                        offset = 2;
                    } else {
                        step = index;
                        offset = 0;
                    }
                    pieceRow = (byte) (offset + (11 + step / 2));
                    if (step % 2 == 1) {
                        column = (byte) (3 - step / 2);
                    } else {
                        column = (byte) (3 + step / 2);
                    }
                    curPieceRow[1][index] = (byte) (pieceRow - 1);
                    colTable[1][index] = column;
                    markBit(curPieceRow[1][index], colTable[1][index], true);
                }
                break;
        }
    }

    /**
     * 初始化棋盘矩阵
     */
    public final void initBoard(byte layout) {
        // Every per-piece array must exist before computeValue and markBit run below. Side 0
        // arrays are sized by count0 and side 1 arrays by boardSize, and those two counts also
        // bound the init loops.
        moveCounts = new byte[2][];
        curPieceRow = new byte[2][];
        colTable = new byte[2][];
        dirs = new byte[2][];
        amountRows = new byte[2][];
        markedFlags = new boolean[2][];
        activeFlags = new boolean[2][];
        attackValues = new short[2][];
        altAttackValues = new short[2][];
        auxRows = new byte[2][];
        moveCounts[0] = new byte[count0];
        curPieceRow[0] = new byte[count0];
        colTable[0] = new byte[count0];
        dirs[0] = new byte[count0];
        amountRows[0] = new byte[count0];
        markedFlags[0] = new boolean[count0];
        activeFlags[0] = new boolean[count0];
        attackValues[0] = new short[count0];
        altAttackValues[0] = new short[count0];
        auxRows[0] = new byte[count0];
        moveCounts[1] = new byte[boardSize];
        curPieceRow[1] = new byte[boardSize];
        colTable[1] = new byte[boardSize];
        dirs[1] = new byte[boardSize];
        amountRows[1] = new byte[boardSize];
        markedFlags[1] = new boolean[boardSize];
        activeFlags[1] = new boolean[boardSize];
        attackValues[1] = new short[boardSize];
        altAttackValues[1] = new short[boardSize];
        auxRows[1] = new byte[boardSize];
        // 初始化己方棋盘其他数据
        moveCounts[0][0] = 0;
        curPieceRow[0][0] = (byte) 1;
        colTable[0][0] = (byte) 3;
        dirs[0][0] = (byte) 3;
        amountRows[0][0] = (byte) 100;
        computeValue(true, (byte) 0);
        markBit(curPieceRow[0][0], colTable[0][0], false);
        scoreSide(true);
        // This side takes stored positions through countActive and fillEdges only when there is no
        // ceasefire and the board is ready. In every other case it uses the given layout.
        if (!this.ceasefire && this.boardReady) {
            this.choice = countActive(true);
            fillEdges(true, this.choice);
        } else if (this.ceasefire || !this.boardReady) {
            initFirstSide(count0, layout);
        }
        // 初始化敌方棋盘其他数据
        moveCounts[1][0] = (byte) 0;
        curPieceRow[1][0] = (byte) (boardLength - 2);
        colTable[1][0] = (byte) 3;
        dirs[1][0] = (byte) 2;
        amountRows[1][0] = (byte) 100;
        computeValue(false, (byte) 0);
        markBit(curPieceRow[1][0], colTable[1][0], true);
        scoreSide(false);
        // The enemy side uses the opposite ceasefire condition. When it does not take stored
        // positions, it gets a layout chosen by nextRandom() % 4. A layout value outside 0 to 3
        // matches no case, so no enemy piece beyond index 0 is placed.
        if (this.ceasefire && this.boardReady) {
            this.choice = countActive(false);
            fillEdges(false, this.choice);
        } else {
            byte randomLayout = (byte) (nextRandom() % 4);
            initSecondSide(boardSize, randomLayout);
        }
    }

    /**
     * 按类别汇总双方的数值
     */
    public final void tallyBonuses() {
        for (byte category = 1; category < 4; category = (byte) (category + 1)) {
            bonusA[category] = 0;
            bonusB[category] = 0;
        }
        bonusA[0] = (short) unitHealth[currentUnit];
        for (byte index = 1; index < count0; index++)
            bonusA[moveCounts[0][index]] += amountRows[0][index];
        bonusB[0] = (short) unitHealth[enemyIndex];
        for (byte index = 1; index < boardSize; index++)
            bonusB[moveCounts[1][index]] += amountRows[1][index];
    }

    /**
     * 按己方或敌方当前单位计算该棋子的数值
     */
    public final void computeValue(boolean own, byte index) {
        int side;
        short unit;
        if (own) {
            side = 0;
            unit = currentUnit;
        } else {
            side = 1;
            unit = enemyIndex;
        }
        markedFlags[side][index] = false;
        activeFlags[side][index] = true;
        if (moveCounts[side][index] == 0) {
            attackValues[side][index] = (short) (cardAttack[unit] + cardAttack[unit] * percentTable[extraStatB[unit]] / 100);
        } else if (moveCounts[side][index] == 1) {
            attackValues[side][index] = (short) cardAttack[unit];
        } else if (moveCounts[side][index] == 2 || moveCounts[side][index] == 3) {
            attackValues[side][index] = (short) (cardAttack[unit] * 3 / 5);
        }
        // A result that truncates to 0, for example 1 * 3 / 5, is raised to 1, so a piece never
        // ends up with zero attack.
        if (attackValues[side][index] == 0)
            attackValues[side][index] = (short) 1;
        // Only statMode 0 computes a separate alternate value using altKindIndex. Every other mode
        // copies the main value.
        if (this.statMode == 0) {
            altAttackValues[side][index] = (short) (cardAttack[unit] + cardAttack[unit] * percentTable[altKindIndex[unit]] / 100);
        } else {
            altAttackValues[side][index] = (short) attackValues[side][index];
        }
    }

    public final void updateAbilityBonuses() {
        // Takes 13 percent of the ability value, truncated. For example, 100 gives 13 and 7 gives
        // 0.
        this.cityBribes = (byte) (ability[this.currentUnit] * 13 / 100);
        this.enemyAbilityBonus = (byte) (ability[this.enemyIndex] * 13 / 100);
    }

    /**
     * 底层的移动逻辑：把格子的高两位标记带到新格子，并记录移动方向。
     * side是0的时候是操作的自己，是1的时候是敌人。
     * index 是在具体操作的哪个位置上的单位
     */
    public final void moveUp(byte side, byte index) {
        // Every move helper moves a piece one cell and carries the top two bits (mask 0xC0) of its
        // old cell into the new cell. The AND with 0xFFFFFF32, once cast to byte, keeps only bits
        // 1, 4 and 5 of the old cell, so bits 0, 2, 3, 6 and 7 are cleared there. The target
        // cell's other bits are ORed with, not replaced, so they survive the move. There is no
        // bounds check: the caller must ensure the neighbouring cell exists in bitRows.
        byte b1 = bitRows[colTable[side][index]][curPieceRow[side][index]];
        byte b2 = (byte) (b1 & 0xFFFFFFC0);
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] & 0xFFFFFF32);
        // "Up" lowers the colTable coordinate, which is the first index of bitRows. Direction
        // codes are 0 up, 1 down, 2 left and 3 right.
        colTable[side][index] = (byte) (colTable[side][index] - 1);
        dirs[side][index] = 0;
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] | b2);
    }

    public final void moveDown(byte side, byte index) {
        byte b1 = bitRows[colTable[side][index]][curPieceRow[side][index]];
        byte b2 = (byte) (b1 & 0xFFFFFFC0);
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] & 0xFFFFFF32);
        // "Down" raises the colTable coordinate. It records direction 1.
        colTable[side][index] = (byte) (colTable[side][index] + 1);
        dirs[side][index] = 1;
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] | b2);
    }

    public final void moveLeft(byte side, byte index) {
        byte b1 = bitRows[colTable[side][index]][curPieceRow[side][index]];
        byte b2 = (byte) (b1 & 0xFFFFFFC0);
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] & 0xFFFFFF32);
        // "Left" lowers the curPieceRow coordinate, which is the second index of bitRows. It
        // records direction 2.
        curPieceRow[side][index] = (byte) (curPieceRow[side][index] - 1);
        dirs[side][index] = 2;
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] | b2);
    }

    public final void moveRight(byte side, byte index) {
        byte b1 = bitRows[colTable[side][index]][curPieceRow[side][index]];
        byte b2 = (byte) (b1 & 0xFFFFFFC0);
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] & 0xFFFFFF32);
        // "Right" raises the curPieceRow coordinate. It records direction 3.
        curPieceRow[side][index] = (byte) (curPieceRow[side][index] + 1);
        dirs[side][index] = 3;
        bitRows[colTable[side][index]][curPieceRow[side][index]] =
                (byte) (bitRows[colTable[side][index]][curPieceRow[side][index]] | b2);
    }

}

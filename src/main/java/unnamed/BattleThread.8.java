package unnamed;
import java.util.Random;

/**
 * Drives a battle on a board of 7 columns (0 to 6) by 16 rows (0 to 15). Side 0 is indexed by
 * count0 and side 1 by boardSize, and unit 0 of each side is the one whose health lives in
 * unitHealth.
 */
public final class BattleThread extends Thread {
    public boolean running = false;
    public short[] slotIds = new short[21];
    public byte[] groupSizes = new byte[21];
    public byte[][] groupMembers = new byte[21][];
    public String[] unitNames;
    public short[] gold;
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
    public byte[] unitHealth;
    public byte[] generalKingdoms;
    public boolean[] unitReady;
    public byte[] itemStacks;
    public Random random;
    public byte phase;
    public short currentUnit;
    public short enemyIndex;
    public byte[] allyY;
    public byte count0;
    public byte boardSize;
    public byte[][] bitRows;
    /**
     * Per side and unit, curPieceRow is the row and colTable the column. Both are set to -1 once a
     * unit leaves the board, so check activeFlags before using them as indices.
     */
    public byte[][] curPieceRow, colTable;
    public byte[][] moveCounts;
    public short[][] attackStats;
    public short[][] defenseStats;
    public byte[][] dirs;
    public byte[][] aiModes;
    public byte[][] amountRows;
    public boolean[][] activeFlags;
    public byte bonusCharges;
    public byte bonusTimer;
    public byte[] cityAdvisors;
    public byte attackerSide;
    public byte alertLevel;
    public byte captureRow;
    public byte captureCol;

    // Sidesteps a blocked unit, or takes it off the board once it reaches row 0.
    public final boolean retreatPlayerUnit(byte unit) {
        // A side-0 unit retreats toward row 0. When the cell at row-1 has any of the bits 224 set,
        // the unit tries to go round it sideways instead.
        if (this.curPieceRow[0][unit] > 0 && (this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit] - 1] & 224) != 0) {
            // Bit 1 means the left column is free and bit 2 means the right column is free. A
            // value of 3 means both are free, and a coin flip picks the side.
            int freeSides = 0;
            if (this.colTable[0][unit] > 0 && (this.bitRows[this.colTable[0][unit] - 1][this.curPieceRow[0][unit]] & 224) == 0) {
                ++freeSides;
            }

            if (this.colTable[0][unit] < 6 && (this.bitRows[this.colTable[0][unit] + 1][this.curPieceRow[0][unit]] & 224) == 0) {
                freeSides += 2;
            }

            if (freeSides == 1) {
                this.stepUp((byte)0, unit);
            } else if (freeSides == 2) {
                this.stepDown((byte)0, unit);
            } else {
                // Both sides are blocked, so the unit stays put and the caller sees no action.
                if (freeSides != 3) {
                    return false;
                }

                if (this.nextRandom() % 2 == 0) {
                    this.stepUp((byte)0, unit);
                } else {
                    this.stepDown((byte)0, unit);
                }
            }

            return true;
        } else if (this.curPieceRow[0][unit] == 0) {
            this.bitRows[this.colTable[0][unit]][this.curPieceRow[0][unit]] &= 50;
            this.curPieceRow[0][unit] = -1;
            this.colTable[0][unit] = -1;
            this.activeFlags[0][unit] = false;
            return true;
        } else {
            // Row-1 is free, so the unit takes the plain step toward the exit.
            this.stepLeft((byte)0, unit);
            return true;
        }
    }

    /**
     * Direction codes are 0 for col-1, 1 for col+1, 2 for row-1 and 3 for row+1. It returns a
     * direction, -1 when the caller should fall back to moving toward preferred, or -2 when there
     * is nothing to do.
     */
    public final byte pickRetreatDirection(byte unit, byte preferred) {
        byte count = 0;
        byte[] options = new byte[5];
        byte row = this.curPieceRow[0][unit];
        byte col = this.colTable[0][unit];
        byte enemyRow = this.curPieceRow[1][0];
        byte enemyCol = this.colTable[1][0];
        // If the side-1 leader sits on the preferred cell, the preference is dropped (set to -1)
        // rather than walked into. That later turns an empty option list into -2.
        if (preferred == 0 && enemyCol == col - 1 && enemyRow == row) {
            preferred = -1;
        } else if (col > 0 && (this.bitRows[col - 1][row] & 128) != 0 && (enemyCol != col - 1 || enemyRow != row)) {
            // The preferred direction wins at once when its cell has bit 128 set and the side-1
            // leader is not there.
            if (preferred == 0) {
                return 0;
            }

            options[count++] = 0;
        }

        if (preferred == 1 && enemyCol == col + 1 && enemyRow == row) {
            preferred = -1;
        } else if (col < 6 && (this.bitRows[col + 1][row] & 128) != 0 && (enemyCol != col + 1 || enemyRow != row)) {
            if (preferred == 1) {
                return 1;
            }

            options[count++] = 1;
        }

        if (preferred == 2 && enemyCol == col && enemyRow == row - 1) {
            preferred = -1;
        } else if (row > 0 && (this.bitRows[col][row - 1] & 128) != 0 && (enemyCol != col || enemyRow != row - 1)) {
            if (preferred == 2) {
                return 2;
            }

            options[count++] = 2;
        }

        if (preferred == 3 && enemyCol == col && enemyRow == row + 1) {
            preferred = -1;
        } else if (row < 15 && (this.bitRows[col][row + 1] & 128) != 0 && (enemyRow != row + 1 || enemyCol != col)) {
            if (preferred == 3) {
                return 3;
            }

            options[count++] = 3;
        }

        // Here preferred is either cleared or not open. Without a preference a random open option
        // is always taken. Otherwise an open option is taken 7 times in 10 (nextRandom() % 10 of 3
        // to 9).
        if (count > 0 && (preferred < 0 || this.nextRandom() % 10 >= 3)) {
            // count is at most 4, so options never overflows its length of 5.
            return options[(byte)(this.nextRandom() % count)];
        }
        if (preferred < 0) {
            return -2;
        }
        return -1;
    }

    public final boolean tryMovePlayerUnit(byte unit, byte preferred) {
        byte direction;
        if ((direction = this.pickRetreatDirection(unit, preferred)) >= 0) {
            this.moveCursor(unit, direction, false);
        } else {
            // Both -1 from an unusable preference and -2 mean there is no move. Only a real
            // preference with no open neighbor falls back to moveUnit.
            if (preferred < 0 || direction == -2) {
                return false;
            }

            this.moveUnit((byte)0, unit, preferred);
        }

        return true;
    }

    /**
     * Works like pickRetreatDirection for adjacent cells, then scans up to range-1 cells in each
     * direction for a bit-128 cell. A scan stops early at the board edge or at the side-1 leader.
     */
    public final byte pickAdvanceDirection(byte unit, byte preferred) {
        byte count = 0;
        byte[] options = new byte[4];
        byte row = this.curPieceRow[0][unit];
        byte col = this.colTable[0][unit];
        byte enemyRow = this.curPieceRow[1][0];
        byte enemyCol = this.colTable[1][0];
        byte range = 5;
        if (col > 0 && (this.bitRows[col - 1][row] & 128) != 0 && preferred == 0) {
            if (enemyCol != col - 1 || enemyRow != row) {
                return 0;
            }

            // Setting preferred to -1 lets the later checks skip it, because no direction equals
            // -1.
            preferred = -1;
        }

        if (col < 6 && (this.bitRows[col + 1][row] & 128) != 0 && preferred == 1) {
            if (enemyCol != col + 1 || enemyRow != row) {
                return 1;
            }

            preferred = -1;
        }

        if (row > 0 && (this.bitRows[col][row - 1] & 128) != 0 && preferred == 2) {
            if (enemyCol != col || enemyRow != row - 1) {
                return 2;
            }

            preferred = -1;
        }

        if (row < 15 && (this.bitRows[col][row + 1] & 128) != 0 && preferred == 3) {
            if (enemyCol != col || enemyRow != row + 1) {
                return 3;
            }

            preferred = -1;
        }

        // When the high nibble of bonusCharges is 3 (48 == 0x30), the scan reaches 6 cells instead
        // of 4.
        if ((this.bonusCharges & 240) == 48) {
            range = 7;
        }

        byte step;
        for(step = 1; step < range; ++step) {
            // The leftward scan is the first one, so count is 0 here and it writes options[0]
            // directly.
            if (col < step || enemyCol == col - step && enemyRow == row) {
                break;
            }

            if ((this.bitRows[col - step][row] & 128) != 0) {
                ++count;
                options[0] = 0;
                break;
            }
        }

        for(step = 1; step < range && col + step <= 6 && (enemyCol != col + step || enemyRow != row); ++step) {
            if ((this.bitRows[col + step][row] & 128) != 0) {
                options[count++] = 1;
                break;
            }
        }

        for(step = 1; step < range && row >= step && (enemyCol != col || enemyRow != row - step); ++step) {
            if ((this.bitRows[col][row - step] & 128) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for(step = 1; step < range && row + step <= 15 && (enemyCol != col || enemyRow != row + step); ++step) {
            if ((this.bitRows[col][row + step] & 128) != 0) {
                options[count++] = 3;
                break;
            }
        }

        // An option is taken 8 times in 10 here, against 7 in pickRetreatDirection.
        if (count > 0 && (preferred == -1 || this.nextRandom() % 10 >= 2)) {
            return options[this.nextRandom() % count];
        }
        if (preferred == -1) {
            return -2;
        }
        return -1;
    }

    public final boolean tryAdvancePlayerUnit(byte unit, byte preferred) {
        // The preferred argument is ignored. The direction always comes from chooseDirection.
        byte chosen = this.chooseDirection(unit);
        byte direction;
        if ((direction = this.pickAdvanceDirection(unit, chosen)) >= 0) {
            this.moveCursorToTarget(unit, direction, false);
        } else {
            if (chosen < 0 || direction == -2) {
                return false;
            }

            this.moveUnit((byte)0, unit, chosen);
        }

        return true;
    }

    public final boolean actPlayerUnit(byte unit) {
        byte direction;
        if ((direction = this.chooseDirection(unit)) >= 0) {
            this.dirs[0][unit] = direction;
        }

        // moveCounts acts as the unit kind: 2 uses the ranged search, while 0, 1 and 3 use the
        // adjacent move. Any other value does nothing.
        switch(this.moveCounts[0][unit]) {
        case 0:
        case 1:
        case 3:
            return this.tryMovePlayerUnit(unit, direction);
        case 2:
            return this.tryAdvancePlayerUnit(unit, direction);
        default:
            return false;
        }
    }

    public final boolean actPlayerUnitByType(byte unit) {
        boolean acted = false;
        if (!this.activeFlags[0][unit]) {
            return false;
        }
        // cityAdvisors maps the unit kind to its AI mode, and the mode is rewritten on every call.
        this.aiModes[0][unit] = this.cityAdvisors[this.moveCounts[0][unit]];
        switch(this.aiModes[0][unit]) {
        case 0:
            acted = this.holdPlayerUnit(unit);
            break;
        case 1:
            acted = this.wanderPlayerUnit(unit);
            break;
        case 2:
            acted = this.retreatPlayerUnit(unit);
            break;
        case 3:
            acted = this.actPlayerUnit(unit);
            break;
        default:
            break;
        }

        return acted;
    }

    /**
     * Aims a side-1 unit at a cell next to the side-0 leader, preferring cells without bits 160.
     * It then returns a step that closes the row gap first and the column gap second.
     */
    public final byte pickOpponentDirection(byte unit) {
        byte targetRow = this.curPieceRow[0][0];
        byte targetCol = this.colTable[0][0];
        byte row = this.curPieceRow[1][unit];
        byte col = this.colTable[1][unit];
        int fallback = -1;
        if (targetRow > 0 && (this.bitRows[targetCol][targetRow + 1] & 160) == 0 && targetCol - col != 0) {
            --targetRow;
        } else if (targetCol - col <= 0) {
            if (targetCol > 0 && (this.bitRows[targetCol - 1][targetRow] & 160) == 0) {
                --targetCol;
            } else if (targetCol < 6 && (this.bitRows[targetCol + 1][targetRow] & 160) == 0) {
                ++targetCol;
            } else if (targetRow < 15 && (this.bitRows[targetCol][targetRow - 1] & 160) == 0) {
                ++targetRow;
            }
        } else if (targetCol < 6 && (this.bitRows[targetCol + 1][targetRow] & 160) == 0) {
            ++targetCol;
        } else if (targetCol > 0 && (this.bitRows[targetCol - 1][targetRow] & 160) == 0) {
            --targetCol;
        } else if (targetRow < 15 && (this.bitRows[targetCol][targetRow - 1] & 160) == 0) {
            ++targetRow;
        }

        // A step that would land on the target cell itself is only remembered as a fallback. The
        // method keeps looking for a step that does not end on the target.
        if (row < 15 && targetRow - row > 0 && (this.bitRows[col][row + 1] & 160) == 0) {
            if (targetRow != row + 1 || targetCol != col) {
                return 3;
            }
            fallback = 3;
        }

        if (row > 0 && targetRow - row < 0 && (this.bitRows[col][row - 1] & 160) == 0) {
            if (targetRow != row - 1 || targetCol != col) {
                return 2;
            }
            fallback = 2;
        }

        if (col < 6 && targetCol - col > 0 && (this.bitRows[col + 1][row] & 160) == 0) {
            return 1;
        }
        if (col > 0 && targetCol - col < 0 && (this.bitRows[col - 1][row] & 160) == 0) {
            return 0;
        }

        // When the rows already match, the unit sidesteps vertically. It picks at random when both
        // neighbors allow it.
        if (targetRow - row == 0) {
            if (row < 15 && row > 0 && (this.bitRows[col][row + 1] & 160) == 0 && this.bitRows[col][row - 1] == 0) {
                return (byte)(this.nextRandom() % 2 + 2);
            }

            if (row < 15 && (this.bitRows[col][row + 1] & 160) == 0) {
                return 3;
            }

            if (row > 0 && (this.bitRows[col][row - 1] & 160) == 0) {
                return 2;
            }
        }

        if (targetCol - col == 0) {
            if (col > 0 && col < 6 && (this.bitRows[col + 1][row] & 160) == 0 && (this.bitRows[col - 1][row] & 160) == 0) {
                return (byte)(this.nextRandom() % 2);
            }

            if (col < 6 && (this.bitRows[col + 1][row] & 160) == 0) {
                return 1;
            }

            if (col > 0 && (this.bitRows[col - 1][row] & 160) == 0) {
                return 0;
            }
        }

        // The result is -1 when no rule applied, or 3 or 2 when the only move found was onto the
        // target cell.
        return (byte)fallback;
    }

    public final byte pickOpponentMoveDirection(byte unit, byte preferred) {
        byte count = 0;
        byte[] options = new byte[4];
        if (this.colTable[1][unit] > 0 && (this.bitRows[this.colTable[1][unit] - 1][this.curPieceRow[1][unit]] & 64) != 0) {
            // This returns the direction at once when it is the preferred one, or when a kind-0
            // unit would step next to the side-0 leader in that direction. Otherwise the direction
            // only becomes an option.
            if (preferred != 0 && (this.moveCounts[1][unit] != 0 || this.curPieceRow[0][0] != this.curPieceRow[1][unit] || this.colTable[0][0] != this.colTable[1][unit] - 1)) {
                options[count++] = 0;
            } else {
                return 0;
            }
        }

        if (this.colTable[1][unit] < 6 && (this.bitRows[this.colTable[1][unit] + 1][this.curPieceRow[1][unit]] & 64) != 0) {
            if (preferred != 1 && (this.moveCounts[1][unit] != 0 || this.curPieceRow[0][0] != this.curPieceRow[1][unit] || this.colTable[0][0] != this.colTable[1][unit] + 1)) {
                options[count++] = 1;
            } else {
                return 1;
            }
        }

        if (this.curPieceRow[1][unit] > 0 && (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] - 1] & 64) != 0) {
            if (preferred != 2 && (this.moveCounts[1][unit] != 0 || this.curPieceRow[0][0] != this.curPieceRow[1][unit] - 1 || this.colTable[0][0] != this.colTable[1][unit])) {
                options[count++] = 2;
            } else {
                return 2;
            }
        }

        if (this.curPieceRow[1][unit] < 15 && (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] + 1] & 64) != 0) {
            if (preferred != 3 && (this.moveCounts[1][unit] != 0 || this.curPieceRow[0][0] != this.curPieceRow[1][unit] + 1 || this.colTable[0][0] != this.colTable[1][unit])) {
                options[count++] = 3;
            } else {
                return 3;
            }
        }

        // The opponent keeps the non-preferred options 7 times in 10. This method never returns
        // -2.
        if (count > 0 && (preferred == -1 || this.nextRandom() % 10 >= 3)) {
            return options[this.nextRandom() % count];
        }
        return -1;
    }

    public final boolean tryMoveOpponentUnit(byte unit, byte preferred) {
        byte direction;
        if ((direction = this.pickOpponentMoveDirection(unit, preferred)) >= 0) {
            this.moveCursor(unit, direction, true);
        } else {
            if (preferred < 0) {
                return false;
            }

            this.moveUnit((byte)1, unit, preferred);
        }

        return true;
    }

    public final byte pickOpponentAttackDirection(byte unit, byte preferred) {
        byte count = 0;
        byte[] options = new byte[4];
        byte range = 5;
        // A preferred adjacent cell with bit 64 ends the search. Only the first matching branch
        // runs, so at most one of them returns.
        if (this.colTable[1][unit] > 0 && (this.bitRows[this.colTable[1][unit] - 1][this.curPieceRow[1][unit]] & 64) != 0 && preferred == 0) {
            return 0;
        } else if (this.colTable[1][unit] < 6 && (this.bitRows[this.colTable[1][unit] + 1][this.curPieceRow[1][unit]] & 64) != 0 && preferred == 1) {
            return 1;
        } else if (this.curPieceRow[1][unit] > 0 && (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] - 1] & 64) != 0 && preferred == 2) {
            return 2;
        } else if (this.curPieceRow[1][unit] < 15 && (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] + 1] & 64) != 0 && preferred == 3) {
            return 3;
        } else {
            // bonusTimer plays the role for side 1 that bonusCharges plays for side 0: a high
            // nibble of 3 extends the scan to 6 cells.
            if ((this.bonusTimer & 240) == 48) {
                range = 7;
            }

            byte step;
            for(step = 1; step < range; ++step) {
                if (this.colTable[1][unit] < step) {
                    break;
                }

                if ((this.bitRows[this.colTable[1][unit] - step][this.curPieceRow[1][unit]] & 64) != 0) {
                    ++count;
                    options[0] = 0;
                    break;
                }
            }

            for(step = 1; step < range && this.colTable[1][unit] + step <= 6; ++step) {
                if ((this.bitRows[this.colTable[1][unit] + step][this.curPieceRow[1][unit]] & 64) != 0) {
                    options[count++] = 1;
                    break;
                }
            }

            for(step = 1; step < range && this.curPieceRow[1][unit] >= step; ++step) {
                if ((this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] - step] & 64) != 0) {
                    options[count++] = 2;
                    break;
                }
            }

            for(step = 1; step < range && this.curPieceRow[1][unit] + step <= 15; ++step) {
                if ((this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] + step] & 64) != 0) {
                    options[count++] = 3;
                    break;
                }
            }

            if (count > 0 && (preferred == -1 || this.nextRandom() % 10 >= 2)) {
                return options[this.nextRandom() % count];
            }
            return -1;
        }
    }

    public final boolean tryAttackOpponent(byte unit, byte preferred) {
        byte direction;
        if ((direction = this.pickOpponentAttackDirection(unit, preferred)) >= 0) {
            this.moveCursorToTarget(unit, direction, true);
        } else {
            if (preferred < 0) {
                return false;
            }

            this.moveUnit((byte)1, unit, preferred);
        }

        return true;
    }

    public final boolean actOpponentUnit(byte unit) {
        if (!this.activeFlags[1][unit]) {
            return false;
        } else {
            byte direction;
            if ((direction = this.pickOpponentDirection(unit)) >= 0) {
                this.dirs[1][unit] = direction;
            }

            switch(this.moveCounts[1][unit]) {
            case 0:
            case 1:
            case 3:
                return this.tryMoveOpponentUnit(unit, direction);
            case 2:
                return this.tryAttackOpponent(unit, direction);
            default:
                return false;
            }
        }
    }

    /**
     * Picks uniformly among the adjacent bit-64 cells and returns false only when there are none.
     */
    public final boolean moveOpponentUnitRandomly(byte unit) {
        byte count = 0;
        byte[] options = new byte[4];
        if (this.colTable[1][unit] > 0 && (this.bitRows[this.colTable[1][unit] - 1][this.curPieceRow[1][unit]] & 64) != 0) {
            options[count++] = 0;
        }

        if (this.colTable[1][unit] < 6 && (this.bitRows[this.colTable[1][unit] + 1][this.curPieceRow[1][unit]] & 64) != 0) {
            options[count++] = 1;
        }

        if (this.curPieceRow[1][unit] > 0 && (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] - 1] & 64) != 0) {
            options[count++] = 2;
        }

        if (this.curPieceRow[1][unit] < 15 && (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] + 1] & 64) != 0) {
            options[count++] = 3;
        }

        if (count == 0) {
            return false;
        } else {
            this.moveCursor(unit, options[this.nextRandom() % count], true);
            return true;
        }
    }

    /**
     * Has the same scans as pickOpponentAttackDirection but no preference, so any hit is chosen
     * uniformly.
     */
    public final boolean attackWithOpponentUnit(byte unit) {
        byte count = 0;
        byte[] options = new byte[4];
        byte range = 5;
        if ((this.bonusTimer & 240) == 48) {
            range = 7;
        }

        byte step;
        for(step = 1; step < range; ++step) {
            if (this.colTable[1][unit] < step) {
                break;
            }

            if ((this.bitRows[this.colTable[1][unit] - step][this.curPieceRow[1][unit]] & 64) != 0) {
                ++count;
                options[0] = 0;
                break;
            }
        }

        for(step = 1; step < range && this.colTable[1][unit] + step <= 6; ++step) {
            if ((this.bitRows[this.colTable[1][unit] + step][this.curPieceRow[1][unit]] & 64) != 0) {
                options[count++] = 1;
                break;
            }
        }

        for(step = 1; step < range && this.curPieceRow[1][unit] >= step; ++step) {
            if ((this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] - step] & 64) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for(step = 1; step < range && this.curPieceRow[1][unit] + step <= 15; ++step) {
            if ((this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] + step] & 64) != 0) {
                options[count++] = 3;
                break;
            }
        }

        if (count == 0) {
            return false;
        } else {
            this.moveCursorToTarget(unit, options[this.nextRandom() % count], true);
            return true;
        }
    }

    public final boolean actOpponentUnitByMode(byte unit) {
        if (!this.activeFlags[1][unit]) {
            return false;
        } else {
            switch(this.moveCounts[1][unit]) {
            case 0:
            case 1:
            case 3:
                return this.moveOpponentUnitRandomly(unit);
            case 2:
                return this.attackWithOpponentUnit(unit);
            default:
                return false;
            }
        }
    }

    // Steps the unit toward row 15 and takes it off the board once it gets there.
    public final boolean retreatOpponentUnit(byte unit) {
        // A side-1 unit retreats toward row 15. The first test keeps row+1 from being read past
        // the last row.
        if (this.curPieceRow[1][unit] >= 15 || (this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit] + 1] & 224) == 0) {
            if (this.curPieceRow[1][unit] == 15) {
                this.bitRows[this.colTable[1][unit]][this.curPieceRow[1][unit]] &= 50;
                this.curPieceRow[1][unit] = -1;
                this.colTable[1][unit] = -1;
                this.activeFlags[1][unit] = false;
                return true;
            } else {
                this.stepRight((byte)1, unit);
                return true;
            }
        } else {
            // The unit is blocked and not yet at row 15, so it stays and reports no action.
            return false;
        }
    }

    public final boolean actOpponentUnitByType(byte unit) {
        if (!this.activeFlags[1][unit]) {
            return false;
        } else {
            boolean acted = false;
            // An unknown mode leaves acted false.
            switch(this.aiModes[1][unit]) {
            case 0:
                acted = this.actOpponentUnit(unit);
                break;
            case 1:
                acted = this.actOpponentUnitByMode(unit);
                break;
            case 2:
                acted = this.retreatOpponentUnit(unit);
            }

            return acted;
        }
    }

    /**
     * Attacker is attackStats[attackerSide][alertLevel] and defender is
     * defenseStats[captureRow][captureCol]. The defense stat must not be 0, or the division
     * throws.
     */
    public final byte computeDamage() {
        // attack squared over defense. For example, attack 40 and defense 20 give 80.
        int ratio = this.attackStats[this.attackerSide][this.alertLevel] * this.attackStats[this.attackerSide][this.alertLevel] / this.defenseStats[this.captureRow][this.captureCol];
        int capped;
        // The ratio is clamped to between 2/3 and 3/2 of attack. Attack 40 against defense 20
        // gives 80, capped to 60. Attack 20 against defense 40 gives 10, raised to 13.
        if (this.attackStats[this.attackerSide][this.alertLevel] >= this.defenseStats[this.captureRow][this.captureCol]) {
            int upper = this.attackStats[this.attackerSide][this.alertLevel] * 3 / 2;
            if (ratio < upper) {
                capped = ratio;
            } else {
                capped = upper;
            }
        } else {
            int lower = this.attackStats[this.attackerSide][this.alertLevel] * 2 / 3;
            if (ratio > lower) {
                capped = ratio;
            } else {
                capped = lower;
            }
        }

        // The cast to short holds because the capped value is at most 1.5 times a short attack
        // stat, and such stats stay small.
        int damage = this.maxSquareRoot((short)capped) * 5;
        if ((this.bonusCharges & 240) == 64) {
            damage *= 1;
        } else if ((this.bonusCharges & 240) == 80 && this.moveCounts[this.attackerSide][this.alertLevel] == 2) {
            damage *= 1;
        }

        // The damage is scaled by the attacker's remaining amount as a percent. For example, 35
        // damage at amount 80 gives 28.
        int scaled = damage * this.amountRows[this.attackerSide][this.alertLevel] / 100;
        // The jitter is bounded by scaled/10, which gives a spread of up to 2 on 28. Its sign
        // follows Random.nextInt, which can be negative.
        int total = scaled + this.random.nextInt() % (scaled / 10 + 1);
        // Capping at 110 keeps the byte cast from wrapping.
        if (total > 110) {
            total = 110;
        }

        return (byte)total;
    }

    public final void applyDamage(boolean hitCurrentUnit) {
        byte damage = this.computeDamage();
        // Kind-0 targets take damage in unitHealth at a quarter rate. For example, 110 damage
        // removes 28.
        if (this.moveCounts[this.captureRow][this.captureCol] == 0) {
            // Two kind-0 units meeting switches the phase instead of trading damage.
            if (this.moveCounts[this.attackerSide][this.alertLevel] == 0) {
                this.phase = 1;
                return;
            }

            // The flag chooses whether the side-0 health slot (currentUnit) or the side-1 slot
            // (enemyIndex) is hit.
            if (hitCurrentUnit) {
                this.unitHealth[this.currentUnit] -= (byte)(damage / 4 + 1);
                if (this.unitHealth[this.currentUnit] <= 0) {
                    this.activeFlags[this.captureRow][this.captureCol] = false;
                    this.unitHealth[this.currentUnit] = 0;
                }
            } else {
                this.unitHealth[this.enemyIndex] -= (byte)(damage / 4 + 1);
                if (this.unitHealth[this.enemyIndex] <= 0) {
                    this.activeFlags[this.captureRow][this.captureCol] = false;
                    this.unitHealth[this.enemyIndex] = 0;
                }
            }
        } else {
            // Other kinds lose the full damage from their amount. They leave the board when it
            // reaches 0, and the cell is cleared before the coordinates become -1.
            this.amountRows[this.captureRow][this.captureCol] -= damage;
            if (this.amountRows[this.captureRow][this.captureCol] <= 0) {
                this.activeFlags[this.captureRow][this.captureCol] = false;
                this.amountRows[this.captureRow][this.captureCol] = 0;
                this.bitRows[this.colTable[this.captureRow][this.captureCol]][this.curPieceRow[this.captureRow][this.captureCol]] &= 50;
                this.colTable[this.captureRow][this.captureCol] = -1;
                this.curPieceRow[this.captureRow][this.captureCol] = -1;
            }

        }
    }

    // Hits every side-1 unit in the three rows ahead of the side-0 leader, one column either way.
    public final void splashDamageOpponents() {
        byte leaderRow = this.curPieceRow[0][0];
        byte leaderCol = this.colTable[0][0];

        // Covers rows leaderRow+1 to leaderRow+3. It stops as soon as a row passes 15, since later
        // rows would only be larger.
        for(int row = leaderRow + 1; row < leaderRow + 4; ++row) {
            if (row > 15) {
                return;
            }

            // Covers columns leaderCol-1 to leaderCol+1. Column -1 is skipped and column 7 ends
            // the sweep.
            for(int col = leaderCol - 1; col < leaderCol + 2; ++col) {
                if (col < 0) {
                    continue;
                }

                if (col > 6) {
                    break;
                }

                for(int target = 0; target < this.boardSize; ++target) {
                    if (this.curPieceRow[1][target] == row && this.colTable[1][target] == col) {
                        if (target == 0) {
                            // The side-1 leader loses nextRandom() % 21 + 30 health. It is marked
                            // inactive but keeps its board position.
                            this.unitHealth[this.enemyIndex] -= this.nextRandom() % 21 + 30;
                            if (this.unitHealth[this.enemyIndex] <= 0) {
                                this.unitHealth[this.enemyIndex] = 0;
                                this.activeFlags[1][0] = false;
                            }
                        } else if (this.activeFlags[1][target]) {
                            // The other units lose nextRandom() % 21 + 60 from their amount.
                            // Inactive units are skipped, so one already removed is not hit again.
                            this.amountRows[1][target] -= this.nextRandom() % 21 + 60;
                            if (this.amountRows[1][target] <= 0) {
                                this.bitRows[this.colTable[1][target]][this.curPieceRow[1][target]] &= 63;
                                this.amountRows[1][target] = 0;
                                this.activeFlags[1][target] = false;
                                this.curPieceRow[1][target] = -1;
                                this.colTable[1][target] = -1;
                            }
                        }
                    }
                }
            }
        }

    }

    // Hits every side-0 unit in the three rows behind the side-1 leader, one column either way.
    public final void splashDamagePlayers() {
        byte leaderRow = this.curPieceRow[1][0];
        byte leaderCol = this.colTable[1][0];

        // This mirrors splashDamageOpponents toward lower rows, from leaderRow-1 down to
        // leaderRow-3, and returns once a row goes below 0.
        for(int row = leaderRow - 1; row > leaderRow - 4; --row) {
            if (row < 0) {
                return;
            }

            for(int col = leaderCol - 1; col < leaderCol + 2; ++col) {
                if (col < 0) {
                    continue;
                }

                if (col > 6) {
                    break;
                }

                // This loops over count0 side-0 units, where the opponent version loops over
                // boardSize.
                for(int target = 0; target < this.count0; ++target) {
                    if (this.curPieceRow[0][target] == row && this.colTable[0][target] == col) {
                        if (target == 0) {
                            this.unitHealth[this.currentUnit] -= this.nextRandom() % 21 + 30;
                            if (this.unitHealth[this.currentUnit] <= 0) {
                                this.unitHealth[this.currentUnit] = 0;
                                this.activeFlags[0][0] = false;
                            }
                        } else if (this.activeFlags[0][target]) {
                            this.amountRows[0][target] -= this.nextRandom() % 21 + 60;
                            if (this.amountRows[0][target] <= 0) {
                                this.bitRows[this.colTable[0][target]][this.curPieceRow[0][target]] &= 63;
                                this.amountRows[0][target] = 0;
                                this.activeFlags[0][target] = false;
                                this.curPieceRow[0][target] = -1;
                                this.colTable[0][target] = -1;
                            }
                        }
                    }
                }
            }
        }

    }
}

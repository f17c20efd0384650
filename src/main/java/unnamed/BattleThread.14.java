package unnamed;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleThread extends Thread
{
    /*
     * Saves the preset data to the "newPs" record store
     */
    public final void saveRecords()
    {
        int c = 0;
        short length = writePresets(this.saveData, (short)0);
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("newPs", true, 1, true);
            if(recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, this.saveData, 0, length);
            }
            else
            {
                recordStore.addRecord(this.saveData, 0, length);
            }

            try
            {
                // closeRecordStore must be called once per successful open before the store really
                // closes; repeating it up to 100 times drains every pending open, and the loop
                // ends when the call throws RecordStoreNotOpenException.
                for(int j = 0; j < 100; j++)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch(RecordStoreNotOpenException e)
            {
            }
        }
        catch(Exception e)
        {
            if(recordStore != null)
            {
                try
                {
                    for(int k = 0; k < 100; k++)
                    {
                        recordStore.closeRecordStore();
                    }
                }
                catch(Exception e1)
                {
                }
            }
        }
    }

    /*
     * Determines whether the active side could and should retreat.
     * Returns true if retreating is possible and beneficial, false otherwise
     */
    public final boolean canRetreat()
    {
        int markedCount = this.countMarkedUnits();

        if(!this.hasNearbyEnemy(this.activeSlot, this.activeUnitId, markedCount)) return false;

        short allyValue = this.sumAllyValue();
        short enemyValue = this.sumEnemyValue();

        // Retreat is chosen when the enemy total is under a quarter of the ally total; for example
        // ally 400 and enemy 99 return true.
        if(enemyValue < allyValue / 4)
        {
            return true;
        }
        if(this.generalStrength[this.allyIds[0]] < 100 && this.unitHealth[this.allyIds[0]] < 40)
        {
            return true;
        }

        return false;
    }

    /*
     * Selects an action to perform when unit unitIndex targets unit targetIndex.
     * If success, returns num of selected action. Otherwise, -1
     */
    public final int pickSubunit(int unitIndex, int targetIndex)
    {
        byte subunitsCount = this.getRankLevel(this.allyIds[unitIndex]);
        byte[] curActions = new byte[16];
        byte curActionsIdx = 0;
        for(byte action = 0; action < subunitsCount; action++)
        {
            // Actions 8 and 11 are never picked; actions 0, 3 and 4 need the target's strength to
            // be non-zero, action 1 needs the target to have at least 2 health, and the action's
            // terrain cost must fit in the remaining action points.
            if(action != 8 && action != 11 && (this.generalStrength[this.activeUnits[targetIndex]] != 0 || action != 0 && action != 3 && action != 4) && (this.unitHealth[this.activeUnits[targetIndex]] >= 2 || action != 1) && this.ability[this.allyIds[unitIndex]] > this.ability[this.activeUnits[targetIndex]] && this.canPerformAction(unitIndex, targetIndex, action, false) && this.getTerrainCost(action) <= this.actionPoints)
            {
                curActions[curActionsIdx++] = action;
            }
        }

        if(curActionsIdx == 0)
        {
            return -1;
        }
        // Every action in curActions passed all the checks, so any random index below the count is
        // valid; nextRandom is assumed never to return a negative value here.
        return curActions[this.nextRandom() % curActionsIdx];
    }

    /*
     * Picks a random target owned by the given side, or any target if none is.
     * Returns -1 when there are no targets
     */
    public final byte pickTarget(short side, byte[] targets, byte toRetreat, byte flag)
    {
        byte[] tmpBytes = new byte[toRetreat];
        byte tmpCounter  = 0;
        for(byte i = 0; i < toRetreat; i++)
        {
            if(this.cityOwners[targets[i]] == side)
            {
                tmpBytes[tmpCounter++] = targets[i];
            }
        }

        byte targetId;
        if(tmpCounter > 0)
        {
            targetId = tmpBytes[this.nextRandom() % tmpCounter];
        }
        else if(toRetreat > 0)
        {
            targetId = targets[this.nextRandom() % toRetreat];
        }
        else
        {
            targetId = -1;
        }

        return targetId;
    }

    /*
     * Calculates the start of an 8 cell window along an axis, placed around a starting point (start) and aiming towards a destination (target), constrained by the total length of that axis (axisLength)
     */
    public final byte clampWindow(byte start, byte target, byte axisLength)
    {
        int startIdx = 0;
        int toRetreat = 0;
        // A target more than six cells ahead puts the mover in the second cell of the window, so
        // seven cells in front of it are still visible; for example start 10 and target 20 give
        // startIdx 9.
        if(target - start > 6)
        {
            startIdx = start - 1;
            if(startIdx < 0)
            {
                startIdx = 0;
            }
        }
        else if(target - start >= 0)
        {
            // For a close target the window is centred on the midpoint: start 4 and target 6 give
            // (4 + 6 + 1) / 2 - 4 = 1, so cells 1 to 8 are covered.
            startIdx = (start + target + 1) / 2 - 4;
            if(startIdx < 0)
            {
                startIdx = 0;
            }
            else if(startIdx + 7 >= axisLength)
            {
                // The window always spans eight cells, so it is pushed back to end at the last
                // index; this assumes axisLength is at least 8.
                startIdx = axisLength - 8;
            }
        }
        else if(target - start > -7)
        {
            startIdx = (start + target) / 2 - 3;
            if(startIdx < 0)
            {
                startIdx = 0;
            }
            else if(startIdx + 7 >= axisLength)
            {
                startIdx = axisLength - 8;
            }
        }
        else
        {
            // A target far behind puts the mover in the seventh cell; only the upper bound is
            // clamped here, so a start below 6 gives a negative start.
            startIdx = start - 6;
            if(startIdx + 7 >= axisLength)
            {
                startIdx = axisLength - 8;
            }
        }

        return (byte)startIdx;
    }

    /*
     * Writes the cost of entering cell (row, col) into the edge tables of its four neighbours.
     * Edges leading out of the 8x8 window get the cost 255
     */
    public final void markDistances(byte row, byte col, int cost, byte[][] links, short[][] costs)
    {
        byte cell = (byte)(row * 8 + col);
        byte cellCost = (byte)cost;

        if(col > 0)
        {
            // The cost of entering this cell is stored on the neighbour's edge that points here,
            // so a later relaxation from that neighbour adds the cost of this cell.
            costs[cell - 1][0] = cellCost;
            links[cell - 1][0] = cell;
        }
        else
        {
            // An edge leaving the window points back at the cell itself with cost 255, so relaxing
            // it never finds a shorter path; index 1 is the left edge, 0 the right, 3 up and 2
            // down.
            costs[cell][1] = 255;
            links[cell][1] = cell;
        }

        if(col < 7)
        {
            costs[cell + 1][1] = cellCost;
            links[cell + 1][1] = cell;
        }
        else
        {
            costs[cell][0] = 255;
            links[cell][0] = cell;
        }

        if(row > 0)
        {
            costs[cell - 8][2] = cellCost;
            links[cell - 8][2] = cell;
        }
        else
        {
            costs[cell][3] = 255;
            links[cell][3] = cell;
        }

        if(row < 7)
        {
            costs[cell + 8][3] = cellCost;
            links[cell + 8][3] = cell;
        }
        else
        {
            costs[cell][2] = 255;
            links[cell][2] = cell;
        }
    }

    /*
     * Fills the edge tables for the 8x8 window of the grid at (offsetX, offsetY).
     * Marked cells cost 100; other costs depend on the terrain and the mode
     */
    public final void fillTerrainDistances(byte mode, byte offsetX, byte offsetY, byte[][] links, short[][] costs)
    {
        int openCost = 0;
        int roughCost = 0;
        int specialCost = 0;
        // Any mode other than 1, 2 or 3 leaves the three terrain costs at 0, making those cells
        // free to cross.
        switch(mode)
        {
        case 1:
            openCost = 2;
            roughCost = 5;
            specialCost = 5;
            break;
        case 3:
            openCost = 3;
            roughCost = 3;
            specialCost = 6;
            break;
        case 2:
            openCost = 3;
            roughCost = 6;
            specialCost = 3;
            break;
        }
        for(byte row = 0; row < 8; row++)
        {
            for(byte col = 0; col < 8; col++)
            {
                byte cell;
                // Cells with either of the top two bits set are treated as blocked and get cost
                // 100 whatever their terrain code; only the low five bits give the terrain.
                if(((cell = this.grid[row + offsetY][col + offsetX]) & 0xc0) != 0)
                {
                    this.markDistances(row, col, 100, links, costs);
                    continue;
                }
                switch((byte)(cell & 0x1f))
                {
                case 0:
                case 1:
                case 3:
                case 4:
                    this.markDistances(row, col, openCost, links, costs);
                    break;

                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    this.markDistances(row, col, roughCost, links, costs);
                    break;

                case 6:
                    this.markDistances(row, col, specialCost, links, costs);
                    break;

                case 2:
                    this.markDistances(row, col, 6, links, costs);
                    break;

                case 5:
                    this.markDistances(row, col, 5, links, costs);
                    break;

                default:
                    this.markDistances(row, col, 100, links, costs);
                    break;
                }
            }
        }
    }

    /*
     * Returns the window cell to head for: the target itself if it is within six cells of the unit,
     * else the point six cells from the unit towards it
     */
    public final byte estimateCost(int unit, int target, byte offsetX, byte offsetY)
    { 
        byte cellX = 0;
        byte cellY = 0;
        byte dx = (byte)(this.allyX[target] - this.allyX2[unit]);
        byte dy = (byte)(this.allyY[target] - this.allyY2[unit]);
        // Within six cells the window chosen by clampWindow includes the target, so the target can
        // be the goal directly.
        if(Math.abs(dx) <= 6 && Math.abs(dy) <= 6)
        {
            cellX = this.allyX[target];
            cellY = this.allyY[target];
        }
        else if(Math.abs(dx) >= Math.abs(dy))
        {
            if(dx > 0)
            {
                cellX = (byte)(this.allyX2[unit] + 6);
                // The off-axis offset is scaled to the same six-cell step along the major axis;
                // for example dx 12 and dy 4 move the goal by 6 and 2.
                cellY = (byte)(this.allyY2[unit] + (6 * dy) / (int)dx);
            }
            else if(dx < 0)
            {
                cellX = (byte)(this.allyX2[unit] - 6);
                cellY = (byte)(this.allyY2[unit] - (6 * dy) / (int)dx);
            }
        }
        else if(dy > 0)
        {
            cellY = (byte)(this.allyY2[unit] + 6);
            cellX = (byte)(this.allyX2[unit] + (6 * dx) / (int)dy);
        }
        else
        {
            cellY = (byte)(this.allyY2[unit] - 6);
            cellX = (byte)(this.allyX2[unit] - (6 * dx) / (int)dy);
        }
        cellX -= offsetX;
        cellY -= offsetY;
        byte cell = (byte)(cellX + cellY * 8);
        return cell;
    }

    /*
     * Updates the distances of the unvisited neighbours of node (bit 0x100 marks visited cells)
     */
    public final void relaxEdge(short dist[], byte prev[], byte links[][], short costs[][], byte start, byte node)
    {
        for(int side = 0; side < 4; side++)
        {
            byte neighbour = links[node][side];
            if((dist[neighbour] & 0x100) != 0)
                continue;
            // The node is already marked visited, so its low byte is the real distance; without
            // the mask the 0x100 bit would add 256 to every path through it.
            short nodeDist = (short)(dist[node] & 0xff);
            // The visited bit 0x100 lives in the same short as the distance, so only unvisited
            // neighbours reach this comparison and their values stay below 256; the node's own
            // distance is masked with 0xff first.
            if(dist[neighbour] > nodeDist + costs[node][side])
            {
                prev[neighbour] = node;
                dist[neighbour] = (short)(nodeDist + costs[node][side]);
            }
        }
    }

    /*
     * Runs the shortest path search from start over the window and stores the steps from goal back to start
     * (1 to 4 for the four directions) in paths[unit], their count in pathLengths[unit]
     */
    public final void buildPath(short[] dist, byte[] prev, byte[][] links, short[][] costs, byte start, byte goal, byte[][] paths, byte[] pathLengths, byte unit)
    {
        int steps = 0;
        for(int side = 0; side < 4; side++)
        {
            byte neighbour = links[start][side];
            dist[neighbour] = costs[start][side];
            prev[neighbour] = start;
        }

        // Marking the start visited before the loop keeps findMinIndex and relaxEdge from treating
        // it as a candidate or lowering its value again.
        dist[start] |= 0x100;
        // A 64-cell window leaves 63 cells besides the start, so exactly one cell is settled per
        // pass and every reachable cell is finalised.
        for(int i = 0; i < 63; i++)
        {
            byte nearest = this.findMinIndex(dist, prev, start);
            dist[nearest] |= 0x100;
            this.relaxEdge(dist, prev, links, costs, start, nearest);
        }

        pathLengths[unit] = 0;
        byte cell = goal;
        // Walks prev from the goal back to start and counts the hops; the bound of 63 stops the
        // walk even if the chain never reaches start, for example when the goal lies outside the
        // window.
        for(int i = 0; i < 63; i++)
        {
            cell = prev[cell];
            pathLengths[unit]++;
            if(cell != start)
            {
                continue;
            }
            break;
        }

        paths[unit] = new byte[pathLengths[unit]];
        byte current = goal;
        for(int i = 0; i < pathLengths[unit]; i++)
        {
            byte previous = current;
            current = prev[current];
            // Cells are numbered row * 8 + col, so a difference of 8 means a vertical step and a
            // difference of 1 a horizontal one; for example going from 19 back to 11 records
            // direction 1.
            if(previous == current - 8)
            {
                paths[unit][i] = 1;
                continue;
            }
            if(previous == current + 8)
            {
                paths[unit][i] = 2;
                continue;
            }
            if(previous == current - 1)
            {
                paths[unit][i] = 3;
            }
            else if(previous == current + 1)
            {
                paths[unit][i] = 4;
            }
        }
    }

    /*
     * Builds the path of the unit towards the target and returns its cost minus 100
     */
    public final int computeRouteCost(byte unit, byte target, byte[][] paths, byte[] pathLengths)
    {
        byte[][] links = new byte[64][];
        short[][] costs = new short[64][];
        short[] dist = new short[64];
        byte[] prev = new byte[64];
        for(byte cell = 0; cell < 64; cell++)
        {
            links[cell] = new byte[4];
            costs[cell] = new short[4];
        }

        byte offsetX = this.clampWindow(this.allyX2[unit], this.allyX[target], this.boardWidth);
        byte offsetY = this.clampWindow(this.allyY2[unit], this.allyY[target], this.boardHeight);
        this.fillTerrainDistances(this.ageOf[this.allyIds[unit]], offsetX, offsetY, links, costs);
        byte start = (byte)((this.allyX2[unit] - offsetX) + (this.allyY2[unit] - offsetY) * 8);
        byte goal = this.estimateCost(unit, target, offsetX, offsetY);
        for(byte cell = 0; cell < 64; cell++)
        {
            // 255 is used as "unreached"; the costs are small and one blocked cell costs 100, so a
            // real path only goes above 255 after about three blocked cells.
            dist[cell] = 255;
            prev[cell] = start;
        }

        this.buildPath(dist, prev, links, costs, start, goal, paths, pathLengths, unit);
        // Subtracting 100 means a route through one blocked cell comes out near zero, while open
        // routes give a negative result; setTarget ignores this value.
        return (dist[goal] & 0xff) - 100;
    }

    public final void setTarget(byte unit, byte target, byte[] actions, byte[][] paths, byte[] pathLengths)
    {
        this.targetSlots[unit] = target;
        this.computeRouteCost(unit, target, paths, pathLengths);
    }

    /*
     * Determines if the unit is "weak" based on:
     * 1. Proximity to enemy
     * 2. General strength
     * 3. Total ally strength
     */
    public final boolean isWeak2(int unit)
    {
        if(!this.hasNearbyEnemy(this.activeSlot, this.activeUnitId, 1))
        {
            return false;
        }
        if(this.generalStrength[this.allyIds[unit]] >= 400)
        {
            return false;
        }
        short totalStrength = this.sumAllyStrength();
        short strength = this.generalStrength[this.allyIds[unit]];
        // The unit counts as weak when its strength is under about 2/33 of the allies' total; for
        // example a total of 3300 gives a threshold of 200.
        if(totalStrength * 2 / 33 > (int)strength)
        {
            return true;
        }

        return false;
    }

    /*
     * Plans and executes the moves of all units for as long as action points keep being spent
     */
    public final void planMoves()
    {
        byte lastPoints = -1;
        byte[] actions = new byte[this.enemyCount];
        byte[][] paths = new byte[this.enemyCount][];
        byte[] pathLengths = new byte[this.enemyCount];
        // The loop stops once a whole pass spends no action points or fewer than 2 remain, so it
        // cannot spin when no unit can act.
        while(lastPoints != this.actionPoints && this.actionPoints >= 2)
        {
            System.gc(); // force garbage collector
            lastPoints = this.actionPoints;
            for(byte unit = 0; unit < this.enemyCount; unit++)
            {
                actions[unit] = 0;
                pathLengths[unit] = 0;
            }

            this.checkMoveOptions(actions, paths, pathLengths);
            // Action 3 for the first unit ends the turn at once and shows the animation instead of
            // moving the other units.
            if(actions[0] == 3)
            {
                this.screen.screenState = 5;
                this.runAnimationLoop();
                return;
            }
            for(byte unit = 1; unit < this.enemyCount; unit++)
            {
                if((this.unitStates[unit] & 0x1f) != 0)
                {
                    continue;
                }
                if(this.isWeak2(unit))
                {
                    actions[unit] = 3;
                    continue;
                }
                if(this.cardAttack[this.activeUnits[0]] <= this.cardAttack[this.allyIds[unit]] && this.generalStrength[this.activeUnits[0]] <= this.generalStrength[this.allyIds[unit]] && this.ability[this.activeUnits[0]] < this.ability[this.allyIds[unit]])
                {
                    this.planMove(unit, actions, paths, pathLengths);
                }
                else
                {
                    this.planAction(unit, actions, paths, pathLengths);
                }
            }

            for(byte unit = this.startIndex; unit < this.enemyCount; unit++)
            {
                System.gc();
                if((this.unitStates[unit] & 0x1f) == 0)
                {
                    this.executeAction(unit, actions[unit], paths[unit], pathLengths);
                    if(this.phase > 0)
                    {
                        // When an action starts a phase, the next call resumes at the following
                        // unit instead of repeating those already done.
                        this.startIndex = (byte)(unit + 1);
                        return;
                    }
                }
            }
        }

        System.gc();
    }

    /*
     * Plans the action of the first unit
     */
    public final void chooseAction(byte[] actions, byte[][] paths, byte[] pathLengths)
    {
        if(this.isTurnReady())
        {
            actions[0] = 3;
            return;
        }
        this.collectMoves((byte)0, actions, paths, pathLengths);
        if(pathLengths[0] > 0)
        {
            // When collectMoves found moves for the first unit, its path length is fixed at 2
            // regardless of how many were found.
            pathLengths[0] = 2;
        }
        else
        {
            this.planMove((byte)0, actions, paths, pathLengths);
        }
    }

    /*
     * Like planMoves, but from the fourth turn on the first unit is planned with chooseAction
     */
    public final void planMovesAdvanced()
    {
        byte lastPoints = -1;
        byte[] actions = new byte[this.enemyCount];
        byte[][] paths = new byte[this.enemyCount][];
        byte[] pathLengths = new byte[this.enemyCount];
        // The turn counter only advances on a fresh call, not when resuming after a phase
        // interrupted the unit loop.
        if(this.startIndex == 0)
        {
            this.turnCounter++;
        }

        while(lastPoints != this.actionPoints && this.actionPoints >= 2)
        {
            System.gc();
            lastPoints = this.actionPoints;
            for(byte unit = 0; unit < this.enemyCount; unit++)
            {
                actions[unit] = 0;
                pathLengths[unit] = 0;
            }

            if(this.turnCounter < 4)
            {
                this.checkMoveOptions(actions, paths, pathLengths);
            }
            else
            {
                this.chooseAction(actions, paths, pathLengths);
            }

            if(actions[0] == 3)
            {
                this.screen.screenState = 5;
                this.runAnimationLoop();
                return;
            }
            for(byte unit = 1; unit < this.enemyCount; unit++)
            {
                if(unit == 0 && this.turnCounter < 4 || (this.unitStates[unit] & 0x1f) != 0)
                {
                    continue;
                }
                if(unit != 0 && this.isWeak2(unit))
                {
                    actions[unit] = 3;
                    continue;
                }
                this.collectMoves(unit, actions, paths, pathLengths);
                if(pathLengths[unit] > 0)
                {
                    actions[unit] = 2;
                }
                else
                {
                    this.planMove(unit, actions, paths, pathLengths);
                }
            }

            for(byte unit = this.startIndex; unit < this.enemyCount; unit++)
            {
                System.gc();
                if((this.unitStates[unit] & 0x1f) != 0)
                {
                    continue;
                }
                this.executeAction(unit, actions[unit], paths[unit], pathLengths);
                if(this.checkGameOver(unit))
                {
                    return;
                }
                if(this.phase > 0)
                {
                    this.startIndex = (byte)(unit + 1);
                    return;
                }
            }

            System.gc();
        }
    }

    /*
     * Spends 7 points (bonusTimer 51) when a piece of side 1 has a piece of side 0 on a marked cell
     * five or six cells away, or 8 points (bonusTimer 68) when a piece of side 1 stands next to a marked cell
     */
    public final void checkThreats()
    {
        if(this.reservePoints < 7)
        {
            return;
        }
        // With exactly 7 reserve points only the 7-point check can be afforded; from 8 on the
        // stricter 7-point check runs first and then the 8-point one.
        if(this.reservePoints < 8)
        {
            for(byte piece = 1; piece < this.boardSize; piece++)
            {
                if(!this.activeFlags[1][piece] || this.moveCounts[1][piece] != 2)
                {
                    continue;
                }
                for(byte distance = 5; distance < 7; distance++)
                {
                    byte x = (byte)(this.curPieceRow[1][piece] - distance);
                    byte y = this.colTable[1][piece];
                    if(x < 0)
                    {
                        break;
                    }
                    if((this.bitRows[y][x] & 0x40) == 0)
                    {
                        continue;
                    }
                    for(byte other = 1; other < this.count0; other++)
                    {
                        if(!this.activeFlags[0][other] || this.curPieceRow[0][other] != x || this.colTable[0][other] != y)
                        {
                            continue;
                        }
                        this.reservePoints -= 7;
                        this.bonusTimer = 51;
                        return;
                    }
                }
            }

            return;
        }
        for(byte piece = 1; piece < this.boardSize; piece++)
        {
            if(!this.activeFlags[1][piece] || this.moveCounts[1][piece] != 2)
            {
                continue;
            }
            for(byte distance = 5; distance < 7; distance++)
            {
                byte x = (byte)(this.curPieceRow[1][piece] - distance);
                byte y = this.colTable[1][piece];
                if(x < 0)
                {
                    break;
                }
                if((this.bitRows[y][x] & 0x40) == 0)
                {
                    continue;
                }
                for(byte other = 1; other < this.count0; other++)
                {
                    if(!this.activeFlags[0][other] || this.curPieceRow[0][other] != x || this.colTable[0][other] != y || this.moveCounts[0][other] != 2)
                    {
                        continue;
                    }
                    this.reservePoints -= 7;
                    this.bonusTimer = 51;
                    return;
                }
            }
        }

        for(byte piece = 1; piece < this.boardSize; piece++)
        {
            if(!this.activeFlags[1][piece])
            {
                continue;
            }
            byte x = this.curPieceRow[1][piece];
            byte y = this.colTable[1][piece];
            // A piece costs 8 points if any of its four neighbours, within rows 0 to 6 and columns
            // 0 to 15, has bit 0x40 set.
            if(y <= 0 || (this.bitRows[y - 1][x] & 0x40) == 0)
            {
                if(y >= 6 || (this.bitRows[y + 1][x] & 0x40) == 0)
                {
                    if(x <= 0 || (this.bitRows[y][x - 1] & 0x40) == 0)
                    {
                        if(x >= 15 || (this.bitRows[y][x + 1] & 0x40) == 0)
                        {
                            continue;
                        }
                    }
                }
            }
            this.reservePoints -= 8;
            this.bonusTimer = 68;
            return;
        }
    }

    public final void setPriorities(int turn)
    {
        if(this.isEndgame() && turn >= 4)
        {
            for(int piece = 0; piece < (int)this.boardSize; piece++)
            {
                this.pieceOrders[1][piece] = 2;
            }
            return;
        }
        this.checkThreats();
        for(int piece = 0; piece < (int)this.boardSize; piece++)
        {
            this.pieceOrders[1][piece] = 1;
        }
    }

    public final void setPrioritiesAlt(int turn)
    {
        if(this.isEndgame() && turn >= 4)
        {
            for(int piece = 0; piece < (int)this.boardSize; piece++)
            {
                this.pieceOrders[1][piece] = 2;
            }
            return;
        }
        this.checkThreats();
        this.pieceOrders[1][0] = 1;
        for(int piece = 1; piece < (int)this.boardSize; piece++)
        {
            this.pieceOrders[1][piece] = 0;
        }
    }

    /*
     * Sets attackMode when a piece of side 0 has, up to four cells away in a straight line, a marked cell
     * holding a piece of side 1 whose move count is not 2
     */
    public final void checkAdjacentThreats()
    {
        for(byte piece = 1; piece < this.count0; piece++)
        {
            if(!this.activeFlags[0][piece])
            {
                continue;
            }
            byte x = this.curPieceRow[0][piece];
            byte y = this.colTable[0][piece];
            for(byte distance = 1; distance < 5; distance++)
            {
                if(y >= distance && (this.bitRows[y - distance][x] & 0x80) != 0)
                {
                    for(byte other = 1; other < this.boardSize; other++)
                    {
                        if(!this.activeFlags[1][other] || this.curPieceRow[1][other] != x || this.colTable[1][other] != y - distance)
                        {
                            continue;
                        }
                        if(this.moveCounts[1][other] != 2)
                        {
                            this.attackMode = true;
                            return;
                        }
                        break;
                    }

                }
                if(y + distance <= 6 && (this.bitRows[y + distance][x] & 0x80) != 0)
                {
                    for(int other = 1; other < this.boardSize; other++)
                    {
                        if(!this.activeFlags[1][other] || this.curPieceRow[1][other] != x || this.colTable[1][other] != y + distance)
                        {
                            continue;
                        }
                        if(this.moveCounts[1][other] != 2)
                        {
                            this.attackMode = true;
                            return;
                        }
                        break;
                    }

                }
                if(x >= distance && (this.bitRows[y][x - distance] & 0x80) != 0)
                {
                    for(int other = 1; other < this.boardSize; other++)
                    {
                        if(!this.activeFlags[1][other] || this.curPieceRow[1][other] != x - distance || this.colTable[1][other] != y)
                        {
                            continue;
                        }
                        if(this.moveCounts[1][other] != 2)
                        {
                            this.attackMode = true;
                            return;
                        }
                        break;
                    }

                }
                // The board edge is column 15 and row 6, matching the bounds checked in the other
                // three directions.
                if(x + distance > 15 || (this.bitRows[y][x + distance] & 0x80) == 0)
                {
                    continue;
                }
                for(int other = 1; other < this.boardSize; other++)
                {
                    if(!this.activeFlags[1][other] || this.curPieceRow[1][other] != x + distance || this.colTable[1][other] != y)
                    {
                        continue;
                    }
                    if(this.moveCounts[1][other] != 2)
                    {
                        this.attackMode = true;
                        return;
                    }
                    break;
                }

            }

        }

    }

    public final void setPrioritiesFallback(int turn)
    {
        if(this.isEndgame() && turn >= 4)
        {
            for(int piece = 0; piece < (int)this.boardSize; piece++)
            {
                this.pieceOrders[1][piece] = 2;
            }
            return;
        }
        short ownScore = this.sumSideScores(true);
        short otherScore = this.sumSideScores(false);
        this.checkThreats();
        if(!this.attackMode)
        {
            for(int piece = 0; piece < (int)this.boardSize; piece++)
            {
                this.pieceOrders[1][piece] = 1;
            }

            if(otherScore > ownScore)
            {
                this.attackMode = true;
            }
            else
            {
                this.checkAdjacentThreats();
            }
            if(this.attackMode)
            {
                for(int piece = 1; piece < (int)this.boardSize; piece++)
                {
                    this.pieceOrders[1][piece] = 0;
                }

            }
        }
    }

    /*
     * Returns 4 (at random) when the unit's health is below 20, 0 when the target is below half health
     * and more than 10 points weaker than the unit, else 1
     */
    public final byte chooseMode(short unit, short target)
    {
        if(this.unitHealth[unit] < 20 && this.nextRandom() % 2 == 0)
        {
            return 4;
        }
        if(this.unitHealth[target] < this.maxHealth[target] / 2 && (int)this.unitHealth[unit] - (int)this.unitHealth[target] > 10)
        {
            return 0;
        }

        return 1;
    }

    /*
     * Assigns the first of the group's preferred generals that a member has; otherwise the general
     * with the highest sum of ability, attack and fame
     */
    public final void selectAttacker(byte group)
    {
        int bestScore = -1;
        short bestGeneral = 0;
        byte bestMember = 0;

        // Preferred generals are tried in list order, so the first preferred item held by any
        // member wins over later items.
        for(int item = 0; item < this.groupCounts[group]; item++)
        {
            for(int memberIndex = 0; memberIndex < this.groupSizes[group]; memberIndex++)
            {
                byte member = this.groupMembers[group][memberIndex];
                for(int generalIndex = 0; generalIndex < this.unitCounts[member]; generalIndex++)
                {
                    short general = this.assignedGenerals[member][generalIndex];
                    if(general == this.groupItemIds[group][item])
                    {
                        this.assignUnitSlot(group, member, general);
                        return;
                    }
                }

            }

        }

        for(int memberIndex = 0; memberIndex < this.groupSizes[group]; memberIndex++)
        {
            byte member = this.groupMembers[group][memberIndex];
            for(int generalIndex = 0; generalIndex < this.unitCounts[member]; generalIndex++)
            {
                short general = this.assignedGenerals[member][generalIndex];
                if(this.ability[general] + this.cardAttack[general] + this.fameLevels[general] > bestScore)
                {
                    bestScore = this.ability[general] + this.cardAttack[general] + this.fameLevels[general];
                    bestGeneral = general;
                    bestMember = member;
                }
            }
        }

        this.assignUnitSlot(group, bestMember, bestGeneral);
    }

    /*
     * Returns value / 1000; depending on it, actionType is reset to -1 at random
     */
    public final int rollDifficulty(int value)
    {
        int level;
        int chance;
        switch(level = value / 1000)
        {
        case 1:
            chance = 20;
            break;
        case 2:
            chance = 50;
            break;
        case 3:
            chance = 70;
            break;
        default:
            chance = 80;
            break;
        }
        // The roll keeps actionType when it is at most the chance, so level 1 resets it about 79%
        // of the time and levels from 4 up about 19%.
        if(this.nextRandom() % 100 > chance)
        {
            this.actionType = -1;
        }
        return level;
    }

    /*
     * Moves the general with the highest priority to the front of the list and stores it as the slot's target
     */
    public final void sortByValue(byte slot, short generals[], byte count)
    {
        byte bestIndex = 0;
        short best = generals[0];
        for(int i = 1; i < count; i++)
        {
            if(this.cardPriority[best] < this.cardPriority[generals[i]])
            {
                best = generals[i];
                bestIndex = (byte)i;
            }
        }

        this.targetIds[slot] = best;
        // Shifting the earlier entries right by one keeps their order while the best general moves
        // to index 0.
        for(int i = bestIndex; i > 0; i--)
        {
            generals[i] = generals[i - 1];
        }

        generals[0] = best;
    }

    /*
     * Recalculates the slot's generals; when the first one is 0 the group tail is trimmed as well
     */
    public final void updateSlot(byte slot)
    {
        // The group tail is only trimmed when the first assigned general is 0, and only after the
        // slot has been recalculated.
        if(this.assignedGenerals[slot][0] == 0)
        {
            this.compactAndRecalc(slot, this.assignedGenerals[slot], this.unitCounts[slot]);
            this.trimGroupTail(slot, this.assignedGenerals[slot], (byte)this.unitCounts[slot]);
        }
        else
        {
            this.compactAndRecalc(slot, this.assignedGenerals[slot], this.unitCounts[slot]);
        }
    }

    // variables
    public boolean running = false;
    public byte[] kinds = new byte[21];
    public short [] slotIds = new short[21];
    public byte [] groupSizes = new byte[21];
    public byte[][]groupMembers = new byte[21][];

    public byte[] groupCounts;
    public short[][] groupItemIds;
    public String[] unitNames;
    public short[] cityOwners;
    public short[] targetIds;
    public byte[] levels;
    public byte[] unitFlags;
    public byte[] unitCounts;
    public byte[] traits;
    public byte[] generalStamina;
    public byte[] unitValues;
    public short[][] assignedGenerals;
    public short[][] cellRows;
    public short[][] altIds;
    public byte[][] neighbors;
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
    public byte[] altKindIndex;
    public byte[] generalKingdoms;

    public GameCanvas screen;
    public Random random;           // random number generator
    public byte phase;
    public short activeUnitId;
    public byte activeSlot;
    public short activeUnits[];
    public short allyIds[];
    public byte enemyCount;
    public byte actionPoints;

    public byte[][] grid;

    public byte boardWidth;
    public byte boardHeight;

    public byte[] allyX;
    public byte[] allyY;
    public byte[] allyX2;
    public byte[] allyY2;
    public byte[] unitStates;

    public byte startIndex;
    public byte count0;
    public byte boardSize;
    public byte bitRows[][];
    public byte reservePoints;
    public byte actionType;

    public byte[][] curPieceRow;
    public byte[][] colTable;
    public byte[][] moveCounts;
    public short[][] pieceValues;
    public byte[][] dirs;
    public byte[][] pieceOrders;
    public byte[][] amountRows;

    public boolean[][] pieceFlags;
    public boolean[][] activeFlags;
    public byte bonusTimer;
    public boolean attackMode;

    public byte[] targetSlots;
    public int turnCounter;

    public byte[] saveData;
}

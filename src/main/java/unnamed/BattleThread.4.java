package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread {
    public boolean enabled = false;
    public byte[] kindsToGroups = new byte[21];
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
    public short[][] assignedGenerals;
    public byte[][] neighbors;
    public byte[] neighborCounts;
    public short[] generalStrength;
    public byte[] cardAttack;
    public byte aiMode;
    public GameCanvas screen;
    public Random random;
    public byte loopState;
    public byte activeUnit;
    public byte currentGroup;
    public byte actorId;
    public byte targetSlot;
    public byte selectedActor;
    public short[] chosenUnits;
    public byte chosenCount;
    public byte[] flags;
    public byte option;
    public int lastAmount;
    public boolean displayReady;
    public short activeLeader;
    public short targetOwner;
    public byte activeSlot;
    public short attackBonus;
    public short baseMaxFood;
    public short[] activeUnits;
    public short[] allyIds;
    public byte activeCount;
    public byte enemyCount;
    public byte powerLevel;
    public byte actionPoints;
    public byte[][] grid;
    public byte mapColumns;
    public boolean autoPlace;
    public byte[] allyX;
    public byte[] allyY;
    public byte[] allyX2;
    public byte[] allyY2;
    public byte[] enemyStates;
    public byte[] unitStates;
    public byte dirX;
    public byte dirY;
    public byte sideX;
    public byte sideY;
    public byte phase;
    public boolean stageActive;
    public byte actionCounter;
    public short attackDivB;
    public boolean canSpecialAct;
    public byte[] unitMarks;
    public int markCount;
    public byte[] baseTiles;
    public byte[] overlayTiles;
    private final byte[] lookupBytes;
    public boolean[] specialAvailable;

    
    /**
     * Sets the display and marks it ready in one step, under the same monitor that the frame loop
     * holds while it sleeps.
     */
    public final synchronized void setDisplay(GameCanvas display) {
        this.screen = display;
        this.displayReady = true;
    }
    
    /**
     * Runs the frame loop at about 100 ms per frame. Pending input is handled before the exit
     * check, so a command that sets loopState still takes effect on the same pass. frameStart is
     * taken after repaint, so drawing time counts toward the next frame.
     */
    public final void gameLoop() {
        long frameStart = System.currentTimeMillis();

        while(true) {
            if(this.screen.pendingInput > 0) {
                this.screen.processInput();
            }

            // Any positive loopState ends the loop. setCommand sets it to 2, and prepareStage sets
            // it back to 0.
            if(this.loopState > 0) {
                return;
            }

            this.screen.pendingInput = 0;
            long elapsed;
            // keep roughly 100 ms per frame
            if((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                try {
                    // The sleep holds this object's monitor, so setDisplay blocks until the sleep
                    // ends.
                    synchronized(this) {
                        Thread.sleep(100L - elapsed);
                    }
                } catch (Exception e) {
                    ;
                }
            }

            ((Canvas)this.screen).repaint();
            frameStart = System.currentTimeMillis();
        }
    }

    public final void startGame2() {
        this.initNewGame();
        this.screen.setState((byte)1);
    }

    /**
     * Command 5 only returns the screen to state 1. Any other value is stored in lastAmount before
     * the state loads, then the game loop is ended.
     */
    public final void setCommand(byte command) {
        if(command == 5) {
            this.screen.setState((byte)1);
        } else {
            this.lastAmount = command;
            this.loadGameState();
            this.loopState = 2;
        }
    }
    
    public final int nextRandom()
    {
        return Math.abs(this.random.nextInt());
    }

    /**
     * Checks only the first neighborCounts[city] entries, so stale entries past the count are
     * ignored.
     */
    public final boolean hasNeighbor(byte city, byte other) {
        for(byte index = 0; index < this.neighborCounts[city]; ++index) {
            if(this.neighbors[city][index] == other) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws one of 20 slots weighted by the values in flags. A roll of 1 to 20 is walked through
     * the slots cyclically, subtracting each slot's value, and the draw lands where the running
     * count hits exactly zero. It can also land one slot after the count first drops below zero.
     * With every flag at 1 and a roll of 3, slot 2 is taken. The chosen slot's flag is cleared so
     * it cannot be drawn again, and its group is read at slot + 1 because kindsToGroups is indexed
     * from 1.
     */
    public final void drawCard() {
        int remaining = this.nextRandom() % 20 + 1;
        int slot = 0;

        while(true) {
            if(remaining <= 0 || (remaining -= (int)this.flags[slot]) == 0) {
                this.flags[slot] = 0;
                this.currentGroup = this.kindsToGroups[slot + 1];
                return;
            }

            ++slot;
            if(slot == 20) {
                slot = 0;
            }
        }
    }

    /**
     * Keeps the group size within 3 to 8. A size of 1 yields 3 and a size of 12 yields 8.
     */
    public final byte clampLevel(byte group) {
        byte level = this.groupSizes[group];
        if(level < 3) {
            level = 3;
        } else if(level > 8) {
            level = 8;
        }

        return level;
    }

    /**
     * Takes the first group member whose cityOwners entry equals its targetIds entry. If no member
     * matches, actorId and selectedActor keep their old values.
     */
    public final void selectFullHpUnit() {
        for(byte index = 0; index < this.groupSizes[this.activeUnit]; ++index) {
            if(this.cityOwners[this.groupMembers[this.activeUnit][index]] == this.targetIds[this.groupMembers[this.activeUnit][index]]) {
                this.actorId = this.groupMembers[this.activeUnit][index];
                this.selectedActor = this.actorId;
                break;
            }
        }
    }

    /**
     * Builds the grid from two comma-separated resources. Slot 7 reads "/M071.dat" and
     * "/M072.dat", and slot 12 reads "/M121.dat" and "/M122.dat". Each file must hold exactly as
     * many values as its array, with no trailing comma after the last one. Any parse or read
     * exception is swallowed, which leaves the grid partly filled and skips convertMapTiles.
     */
    private final void loadMap() {
        try {
            Object unused = null;
            String basePath;
            if(this.activeSlot < 10) {
                basePath = (new StringBuffer("/M")).append("0").append(this.activeSlot).append("1.dat").toString();
            } else {
                basePath = (new StringBuffer("/M")).append(this.activeSlot).append("1.dat").toString();
            }

            String baseText = this.readResourceText(basePath);
            short index = 0;

            // Every value except the last is followed by a comma. The last one is parsed after the
            // loop from whatever text remains.
            do {
                this.baseTiles[index] = Byte.parseByte(baseText.substring(0, baseText.indexOf(",")));
                baseText = baseText.substring(baseText.indexOf(",") + 1);
            } while(++index < this.baseTiles.length - 1);

            this.baseTiles[index] = Byte.parseByte(baseText);
            String overlayPath;
            if(this.activeSlot < 10) {
                overlayPath = (new StringBuffer("/M")).append("0").append(this.activeSlot).append("2.dat").toString();
            } else {
                overlayPath = (new StringBuffer("/M")).append(this.activeSlot).append("2.dat").toString();
            }

            String overlayText = this.readResourceText(overlayPath);
            index = 0;

            // overlay tiles win over base tiles where they are set
            do {
                this.overlayTiles[index] = Byte.parseByte(overlayText.substring(0, overlayText.indexOf(",")));
                if(this.overlayTiles[index] > 0) {
                    // Tile index i maps row-major to row i / mapColumns and column i % mapColumns.
                    // With 32 columns, index 70 is row 2, column 6.
                    this.grid[index / this.mapColumns][index % this.mapColumns] = this.overlayTiles[index];
                } else {
                    this.grid[index / this.mapColumns][index % this.mapColumns] = this.baseTiles[index];
                }

                overlayText = overlayText.substring(overlayText.indexOf(",") + 1);
                this.screen.log((new StringBuffer("data ")).append(index).append(":").append(this.overlayTiles[index]).toString());
            } while(++index < this.overlayTiles.length - 1);

            this.overlayTiles[index] = Byte.parseByte(overlayText);
            if(this.overlayTiles[index] > 0) {
                this.grid[index / this.mapColumns][index % this.mapColumns] = this.overlayTiles[index];
            } else {
                this.grid[index / this.mapColumns][index % this.mapColumns] = this.baseTiles[index];
            }

            this.convertMapTiles();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Reduces the raw tile codes of the fixed 19 x 32 grid to terrain classes. The order of the
     * tests matters because later branches only see codes that earlier ones did not catch. Code 15
     * becomes 2, and codes 20 to 24 become 5. Codes 26 and 27 become 7. Codes below 7, codes 10,
     * 11, 12, 17 and 18, and codes 34 to 59 all become 6. Code 14 is kept unless the first special
     * is still available. Every other code becomes 0.
     */
    private final void convertMapTiles() {
        for(int row = 0; row < 19; ++row) {
            for(int col = 0; col < 32; ++col) {

                if(this.grid[row][col] == 15) {
                    this.grid[row][col] = 2;
                } else if(this.grid[row][col] >= 20 && this.grid[row][col] < 25) {
                    this.grid[row][col] = 5;
                } else if(this.grid[row][col] != 26 && this.grid[row][col] != 27) {
                    if(this.grid[row][col] >= 7 && this.grid[row][col] != 10 && this.grid[row][col] != 11 && this.grid[row][col] != 12 && this.grid[row][col] != 17 && this.grid[row][col] != 18 && (this.grid[row][col] <= 33 || this.grid[row][col] >= 60)) {
                        // Only the first tile 14 reached while specialAvailable[0] is set takes
                        // lookupBytes[0]. The flag is then cleared, so later 14 tiles stay as 14.
                        // The three attempts cannot place more than one.
                        if(this.grid[row][col] == 14) {
                            int unusedCount = 0;
                            for(byte attempt = 0; attempt < 3; ++attempt) {
                                if(this.specialAvailable[0]) {
                                    this.grid[row][col] = this.lookupBytes[0];
                                    this.specialAvailable[0] = false;
                                }
                            }
                        } else {
                            this.grid[row][col] = 0;
                        }
                    } else {
                        this.grid[row][col] = 6;
                    }
                } else {
                    this.grid[row][col] = 7;
                }

                this.screen.log((new StringBuffer("map[")).append(row).append("][").append(col).append("]:").append(this.grid[row][col]).toString());
            }
        }
    }

    // the top two bits of a tile mark which side stands on it
    public final int sideOf(byte tile)
    {
        int side;
        if((side = tile & 192) == 64) {
            return 1;
        } else {
            return side == 128 ? 2 : 0;
        }
    }

    /**
     * Sorts allyIds from index 1 upward by cardAttack, in ascending order. Index 0 is never moved,
     * so the unit anchored at the base keeps its place. Only pairs up to enemyCount - 1 are
     * compared.
     */
    public final void sortUnitsByDistance() {
        for(byte pass = 1; pass < this.enemyCount; ++pass) {
            for(byte index = 1; index < this.enemyCount - 1; ++index) {
                if(this.cardAttack[this.allyIds[index]] > this.cardAttack[this.allyIds[index + 1]]) {
                    short swap = this.allyIds[index];
                    this.allyIds[index] = this.allyIds[index + 1];
                    this.allyIds[index + 1] = swap;
                }
            }
        }
    }

    // places a unit in formation around unit 0, the formation mirrored by orientation
    public final void moveUnit(byte unit, int orientation) {
        switch(orientation) {
            case 1:
                switch(unit) {
                    case 1:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 2:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 3:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 4:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 5:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 6:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 7:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 8:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 2);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 9:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                    default:
                        return;
                }
            case 2:
                switch(unit) {
                    case 1:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 2:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 3:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 4:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 5:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 6:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 7:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 8:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 2);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 9:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                    default:
                        return;
                }
            case 3:
                switch(unit) {
                    case 1:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 2:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 3:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 4:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 5:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 6:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 7:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 8:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 2);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 9:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                    default:
                        return;
                }
            case 4:
                switch(unit) {
                    case 1:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 2:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 3:
                        this.allyX2[unit] = this.allyX2[0];
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 4:
                        this.allyX2[unit] = (byte)(this.allyX2[0] + 1);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 5:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 6:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 1);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 7:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] - 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 8:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 2);
                        this.allyY2[unit] = this.allyY2[0];
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                        return;
                    case 9:
                        this.allyX2[unit] = (byte)(this.allyX2[0] - 2);
                        this.allyY2[unit] = (byte)(this.allyY2[0] + 1);
                        this.grid[this.allyY2[unit]][this.allyX2[unit]] |= 128;
                        this.unitStates[unit] = 0;
                    default:
                        return;
                }
        }
    }

    /**
     * Only the four diagonal directions map to a formation orientation: (1,-1) to 1, (1,1) to 2,
     * (-1,1) to 3 and (-1,-1) to 4. Any other pair places no units.
     */
    public final void moveAllUnits(byte stepX, byte stepY) {
        byte unit;
        if(stepX == 1 && stepY == -1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.moveUnit(unit, 1);
            }
        } else if(stepX == 1 && stepY == 1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.moveUnit(unit, 2);
            }
        } else if(stepX == -1 && stepY == 1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.moveUnit(unit, 3);
            }
        } else if(stepX == -1 && stepY == -1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.moveUnit(unit, 4);
            }
        }
    }

    /**
     * Finds a start tile (terrain 2) and places both sides. The break only leaves the row scan, so
     * the column scan carries on and the last column holding a 2 wins, taking the topmost 2 in
     * that column. If no 2 exists, the base stays at 0,0. A base in the right half (column above
     * 15) or the lower part (row above 10) flips dirX or dirY to -1, so placement grows back into
     * the map.
     */
    public final void placeUnits() {
        int scanX = 0;
        int scanY = 0;
        byte baseX = 0;
        byte baseY = 0;

        for(byte col = 0; col < 32; ++col) {
            byte row = 0;

            while(row < 19) {
                if(this.grid[row][col] != 2) {
                    ++row;
                    continue;
                }

                this.screen.log((new StringBuffer("j, i:")).append(row).append(",").append(col).toString());
                baseX = col;
                baseY = row;
                if(col > 15) {
                    this.dirX = -1;
                } else {
                    this.sideX = 0;
                }

                if(row > 10) {
                    this.dirY = -1;
                } else {
                    this.sideY = 0;
                }
                break;
            }
        }

        this.allyX2[0] = baseX;
        this.allyY2[0] = baseY;
        this.unitStates[0] = 0;
        this.grid[baseY][baseX] |= 128;

        // Outside aiMode 3, units 1 and up are dropped at random within 2 columns and 5 rows of
        // the base. Retries continue until the square carries no side bit. If that area is full,
        // the loop never ends.
        if(this.aiMode != 3) {
            for(byte unit = 1; unit < this.enemyCount; ++unit) {
                byte x;
                byte y;
                do {
                    x = (byte)(this.nextRandom() % 2 * this.dirX + baseX);
                    y = (byte)(this.nextRandom() % 5 * this.dirY + baseY);
                } while(this.sideOf(this.grid[y][x]) > 0);

                this.allyX2[unit] = x;
                this.allyY2[unit] = y;
                this.grid[y][x] |= 128;
                this.unitStates[unit] = 0;
            }
        } else {
            this.sortUnitsByDistance();
            this.moveAllUnits(this.dirX, this.dirY);
        }

        // The other side is placed 8 to 9 columns away from the base on the same 5-row band. Its
        // squares are marked with bit 64, while this side uses 128.
        for(byte unit = 0; unit < this.activeCount; ++unit) {
            byte x;
            byte y;
            do {
                x = (byte)((this.nextRandom() % 2 + 8) * this.dirX + baseX);
                y = (byte)(this.nextRandom() % 5 * this.dirY + baseY);
            } while(this.sideOf(this.grid[y][x]) > 0);

            this.allyX[unit] = x;
            this.allyY[unit] = y;
            this.grid[y][x] |= 64;
            this.enemyStates[unit] = 0;
        }

    }
    
    /**
     * This mirrors placeUnits with the sides swapped. The bit-64 side starts at the start tile,
     * and the bit-128 side is placed 8 to 9 columns off. Only columns 0 to 30 are scanned, and the
     * last column holding a 2 wins here as well.
     */
    public final void placeEnemies()
    {
        int scanX = 0;
        int scanY = 0;
        byte baseX = 0;
        byte baseY = 0;

        for(byte col = 0; col < 31; ++col) {
            byte row = 0;

            while(row < 19) {
                if(this.grid[row][col] == 2) {
                    baseX = col;
                    baseY = row;
                    if(col > 15) {
                        this.dirX = -1;
                        this.sideX = 0;
                    }

                    if(row > 10) {
                        this.dirY = -1;
                        this.sideY = 0;
                    }
                    break;
                }

                ++row;
            }
        }

        this.allyX[0] = baseX;
        this.allyY[0] = baseY;
        this.enemyStates[0] = 0;
        this.grid[baseY][baseX] |= 64;

        for(byte unit = 1; unit < this.activeCount; ++unit) {
            byte x;
            byte y;
            do {
                x = (byte)(this.nextRandom() % 2 * this.dirX + baseX);
                y = (byte)(this.nextRandom() % 5 * this.dirY + baseY);
            } while(this.sideOf(this.grid[y][x]) > 0);

            this.allyX[unit] = x;
            this.allyY[unit] = y;
            this.grid[y][x] |= 64;
            this.enemyStates[unit] = 0;
        }

        for(byte unit = 0; unit < this.enemyCount; ++unit) {
            byte x;
            byte y;
            do {
                x = (byte)((this.nextRandom() % 2 + 8) * this.dirX + baseX);
                y = (byte)(this.nextRandom() % 5 * this.dirY + baseY);
            } while(this.sideOf(this.grid[y][x]) > 0);

            this.allyX2[unit] = x;
            this.allyY2[unit] = y;
            this.grid[y][x] |= 128;
            this.unitStates[unit] = 0;
        }

    }

    /**
     * Loads and converts the map, places both sides, then switches the screen to state 20.
     * unitMarks is only allocated when aiMode is above 1. It holds 10 entries, so enemyCount must
     * not exceed 10 in that case.
     */
    public final void initStage() {
        this.loadMap();
        if(this.autoPlace) {
            this.placeEnemies();
        } else {
            this.placeUnits();
        }

        this.screen.setState((byte)20);
        if(this.aiMode > 1) {
            this.unitMarks = new byte[10];

            for(byte unit = 0; unit < this.enemyCount; ++unit) {
                this.unitMarks[unit] = 0;
            }

            this.markCount = 0;
        }

    }

    /**
     * The order of steps matters here. Counts and unit ids are copied and the directions are reset
     * to 1 before initStage. Placement reads these values and may flip the directions to -1.
     * powerLevel is computed before the map loads.
     */
    public final void prepareStage() {
        this.loopState = 0;
        this.activeLeader = this.slotIds[this.activeUnit];
        this.targetOwner = this.cityOwners[this.targetSlot];
        this.activeSlot = this.targetSlot;
        this.activeCount = this.chosenCount;
        int index;
        for(index = 0; index < this.activeCount; ++index) {
            this.activeUnits[index] = this.chosenUnits[index];
        }

        for(index = 0; index < this.activeCount; ++index) {
            this.enemyStates[index] = 0;
        }

        this.enemyCount = this.unitCounts[this.activeSlot];

        for(index = 0; index < this.enemyCount; ++index) {
            this.allyIds[index] = this.assignedGenerals[this.activeSlot][index];
        }

        for(index = 0; index < this.enemyCount; ++index) {
            this.unitStates[index] = 0;
        }

        this.autoPlace = false;
        this.dirX = 1;
        this.dirY = 1;
        this.sideX = 1;
        this.sideY = 1;
        this.phase = 0;
        this.actionPoints = 0;
        this.attackBonus = this.gold[this.activeSlot];
        this.baseMaxFood = this.baseSpeed[this.activeSlot];
        this.stageActive = true;

        this.actionCounter = -1;
        // powerLevel is passed in as well as assigned, so the previous value feeds the new one.
        this.powerLevel = this.calcAttackPower(this.activeUnits, this.activeCount, this.enemyStates, this.powerLevel);
        this.initStage();
        this.screen.resetView();
        this.screen.refreshView();
        this.screen.showBattle();
    }
    
    /**
     * Returns the movement cost of a tile for a unit type (1, 2 or 3). Any tile carrying a side
     * bit (64 or 128) costs 100, so occupied squares act as blocked. Otherwise only the low five
     * bits pick the terrain, so a tile of 37 is costed as terrain 5. Terrain numbers above 12, and
     * any other unit type, also cost 100.
     */
    public final int getMoveCost(byte tile, byte unitType)
    {
        int cost;
        if((tile & 192) != 0) {
            cost = 100;
        } else {
            tile = (byte)(tile & 31);
            if(unitType == 1) {
                switch(tile) {
                    case 1:
                    case 3:
                    case 4:
                    case 0:
                        cost = 2;
                        break;
                    case 2:
                        cost = 6;
                        break;
                    case 5:
                        cost = 5;
                        break;
                    case 6:
                        cost = 5;
                        break;
                    case 7:
                        cost = 5;
                        break;
                    case 8:
                        cost = 5;
                        break;
                    case 9:
                        cost = 5;
                        break;
                    case 10:
                        cost = 5;
                        break;
                    case 11:
                        cost = 5;
                        break;
                    case 12:
                        cost = 5;
                        break;
                    default:
                        cost = 100;
                }
            } else if(unitType == 3) {
                switch(tile) {
                    case 1:
                    case 3:
                    case 4:
                    case 0:
                        cost = 3;
                        break;
                    case 2:
                        cost = 6;
                        break;
                    case 5:
                        cost = 5;
                        break;
                    case 6:
                        cost = 6;
                        break;
                    case 7:
                        cost = 3;
                        break;
                    case 8:
                        cost = 3;
                        break;
                    case 9:
                        cost = 3;
                        break;
                    case 10:
                        cost = 3;
                        break;
                    case 11:
                        cost = 3;
                        break;
                    case 12:
                        cost = 3;
                        break;
                    default:
                        cost = 100;
                }
            } else if(unitType == 2) {
                switch(tile) {
                    case 1:
                    case 3:
                    case 4:
                    case 0:
                        cost = 3;
                        break;
                    case 2:
                        cost = 6;
                        break;
                    case 5:
                        cost = 5;
                        break;
                    case 6:
                        cost = 3;
                        break;
                    case 7:
                        cost = 6;
                        break;
                    case 8:
                        cost = 6;
                        break;
                    case 9:
                        cost = 6;
                        break;
                    case 10:
                        cost = 6;
                        break;
                    case 11:
                        cost = 6;
                        break;
                    case 12:
                        cost = 6;
                        break;
                    default:
                        cost = 100;
                }
            } else {
                cost = 100;
            }
        }

        return cost;
    }
    
    /**
     * Adds generalStrength for each unit whose state is 0 or above 3. States 1 to 3 contribute
     * nothing. The sum is a short, so large totals wrap.
     */
    public final short sumTileCosts(short[] units, byte count, byte[] states)
    {
        short total = 0;

        for(byte index = 0; index < count; ++index) {
            if(states[index] == 0 || states[index] > 3) {
                total += this.generalStrength[units[index]];
            }
        }

        return total;
    }

    /**
     * Picks a range from the value in steps of 1000. 2500 gives 20 and 9999 gives 42. Values from
     * 11000 up give 0. Negative values above -1000 fall into tier 0 and give 10.
     */
    public final int getAttackRange(short value) {
        int tier;
        switch(tier = value / 1000) {
            case 0:
                return 10;
            case 1:
                return 16;
            case 2:
                return 20;
            case 3:
                return 24;
            case 4:
                return 28;
            case 5:
                return 32;
            case 6:
                return 35;
            case 7:
                return 37;
            case 8:
                return 40;
            case 9:
            case 10:
                return 42;
            default:
                return 0;
        }
    }

    /**
     * Uses the same 1000-wide tiers as getAttackRange. 2500 gives 32 and 10500 gives 60. Values
     * from 11000 up give 0.
     */
    public final byte getDefense(short value) {
        int tier;
        switch(tier = value / 1000) {
            case 0:
                return 20;
            case 1:
                return 26;
            case 2:
                return 32;
            case 3:
                return 36;
            case 4:
                return 42;
            case 5:
                return 46;
            case 6:
                return 51;
            case 7:
                return 53;
            case 8:
                return 58;
            case 9:
            case 10:
                return 60;
            default:
                return 0;
        }
    }
}

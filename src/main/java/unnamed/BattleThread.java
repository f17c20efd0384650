package unnamed;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleThread extends Thread {


    public boolean running = false;

    public byte[] forceIds = new byte[21];
    public short[] forceRulers = new short[21];
    public byte[] forceCityCounts = new byte[21];
    public byte[][] forceCities = new byte[21][];

    /**
     * Each entry is the length of the matching row of forceSuccessorIds, so both arrays have 20
     * entries. Null rows (0, 13–15, 17, 18) have a count of 0; a loop must check the count before
     * it touches the row.
     */
    public byte[] forceSuccessorCounts = new byte[]{0, 15, 6, 10, 5, 3, 9, 7, 5, 2, 1, 1, 3, 0, 0, 0, 2, 0, 0, 1};
    /**
     * The row index is a group number. The ids in a row are indexes into the 483-entry per-general
     * arrays. Every id is below 483.
     */
    public short[][] forceSuccessorIds = new short[][]{
        null,
        {34, 299, 342, 459, 341, 368, 458, 26, 27, 28, 29, 35, 340, 36, 214},
        {414, 356, 2, 3, 362, 315},
        {15, 292, 291, 289, 424, 324, 20, 239, 240, 290},
        {6, 7, 248, 249, 352},
        {75, 282, 80},
        {97, 85, 106, 90, 103, 104, 108, 105, 109},
        {64, 319, 68, 62, 63, 70, 69},
        {45, 257, 44, 144, 46},
        {147, 38},
        {259},
        {140},
        {114, 370, 113},
        null, null, null,
        {118, 117},
        null, null,
        {171}};
    /**
     * The 47-entry arrays are parallel and indexed by city number. The neighbor table uses cities
     * 1 to 46, so slot 0 has no city.
     */
    public byte[] cityIds = new byte[47];
    public String[] cityNames = new String[47];
    public short[] cityOwners = new short[47];
    public short[] cityGovernors = new short[47];
    public byte[] cityLoyalty = new byte[47];
    public short[] gold = new short[47];
    public short[] cityFood = new short[47];
    public short[] cityFarming = new short[47];
    public short[] cityCommerce = new short[47];
    public int[] cityPopulation = new int[47];
    public byte[] cityDisasterProtection = new byte[47];
    public byte[] cityGeneralCounts = new byte[47];
    public byte[] cityHiddenCounts = new byte[47];
    public byte[] cityFoundCounts = new byte[47];
    public short[] citySoldiers = new short[47];
    public short[] cityDefense = new short[47];
    public byte[] cityTreasures = new byte[47];
    public byte[] cityFacilities = new byte[47];
    public byte[] cityExtraStatA = new byte[47];
    public byte[] cityExtraStat = new byte[47];
    /**
     * Each city has room for 10 generals, the same as the other 10-entry selection arrays.
     */
    public short[][] assignedGenerals = new short[47][10];
    public short[][] cityHiddenGenerals = new short[47][];
    public short[][] cityFoundGenerals = new short[47][];
    // Adjacency list of the 47 cities; index 0 is unused
    public byte[][] neighbors = new byte[][]{
        null,
        {2}, {1, 3, 5}, {2, 4}, {3, 6}, {2, 7},
        {4, 7, 11, 12}, {5, 6, 8, 11}, {7, 9}, {8, 10, 38}, {9, 11, 38},
        {6, 7, 10, 12}, {6, 11, 13, 20}, {12, 14, 20, 29}, {13, 30, 38}, {16, 17},
        {15, 17, 22}, {15, 16, 18}, {17, 19, 21, 22}, {18, 20, 29}, {12, 13, 19, 29},
        {18, 22, 29}, {16, 18, 21, 23}, {22, 24, 25}, {23, 25, 27}, {23, 24, 26, 27},
        {25, 32}, {24, 25, 28}, {27}, {13, 19, 20, 21, 30}, {14, 29, 31},
        {30, 32, 33}, {26, 31, 33, 34, 37, 43}, {31, 32, 38, 39, 43}, {32, 35, 37, 43}, {34, 36},
        {35, 37, 45}, {32, 34, 36, 43}, {9, 10, 14, 33, 39, 40}, {33, 38, 40, 43}, {38, 39, 41},
        {40, 42}, {41, 44}, {32, 33, 34, 37, 39}, {42, 45, 46}, {36, 44},
        {44}};
    /**
     * Each entry equals the length of the same row in neighbors. For example, city 32 has 6
     * neighbors and city 1 has one. Entry 0 is 0 because row 0 is null.
     */
    public byte[] neighborCounts = new byte[]{
        0, 1, 3, 2, 2, 2, 4, 4, 2, 3,
        3, 4, 4, 4, 3, 2, 3, 3, 4, 3,
        4, 3, 4, 3, 3, 4, 2, 3, 1, 5,
        3, 3, 6, 5, 4, 2, 3, 4, 6, 4,
        3, 2, 2, 5, 3, 2, 1};

    /**
     * These 483-entry arrays are parallel and indexed by general id. Every general id in the debut
     * tables and item groups fits below 483.
     */
    public short[] availability = new short[483];
    public String[] generalNames = new String[483];
    public byte[] generalLevels = new byte[483];
    public byte[] generalTroopTypes = new byte[483];
    public short[] generalSoldiers = new short[483];
    public byte[] maxHealth = new byte[483];
    public byte[] generalHealth = new byte[483];
    public byte[] generalWar = new byte[483];
    public byte[] generalIntelligence = new byte[483];
    public byte[] generalCharisma = new byte[483];
    public byte generalLoyalty[] = new byte[483];
    public short[] generalExperience = new short[483];
    public byte[] generalWeapons = new byte[483];
    public short[] generalDebutYears = new short[483];
    public byte[] generalArmors = new byte[483];
    public byte[] generalDebutCities = new byte[483];
    public boolean[] generalMarked = new boolean[483];
    public byte[] generalServingFlags = new byte[483];
    public byte allyCount;
    /**
     * Both arrays have 19 slots. allyCount says how many of the allies slots are filled.
     */
    public byte[] allies = new byte[19];
    public byte[] allyMonths = new byte[19];

    public byte aiMode = 3;
    /**
     * This array is parallel to debutGeneralIds and debutLinkIds: entry i in each refers to the
     * same debut. Each holds 89 entries, 8 rows of 10 plus 9. Adding a debut means adding one
     * entry to all three at the same position.
     */
    public short[] debutYears = new short[]{
        192, 192, 192, 195, 194, 192, 194, 191, 194, 196,
        195, 195, 196, 191, 194, 197, 197, 200, 200, 200,
        200, 195, 198, 196, 199, 200, 201, 199, 197, 199,
        199, 200, 208, 207, 207, 208, 203, 204, 203, 204,
        205, 207, 206, 200, 210, 211, 210, 211, 220, 207,
        225, 216, 214, 217, 225, 214, 224, 225, 224, 224,
        221, 218, 215, 216, 223, 220, 219, 225, 224, 217,
        225, 214, 225, 224, 222, 225, 225, 226, 223, 225,
        218, 221, 214, 213, 216, 224, 227, 226, 220};
    /**
     * General ids that debut, in ascending order. Each id is an index into the 483-entry general
     * arrays.
     */
    public short[] debutGeneralIds = new short[]{
        6, 34, 35, 36, 44, 45, 64, 200, 239, 240,
        248, 249, 257, 262, 269, 272, 273, 282, 285, 287,
        289, 290, 291, 292, 293, 294, 299, 300, 301, 305,
        307, 310, 312, 315, 319, 323, 324, 325, 331, 340,
        341, 342, 346, 352, 358, 367, 368, 369, 370, 380,
        384, 394, 398, 399, 405, 406, 408, 409, 411, 413,
        414, 416, 417, 418, 419, 420, 423, 424, 425, 427,
        429, 437, 440, 441, 442, 444, 447, 448, 449, 450,
        451, 452, 454, 457, 458, 459, 460, 461, 462};
    /**
     * A second general id for each debut, at the same index. Some values repeat, such as 24 and
     * 292.
     */
    public short[] debutLinkIds = new short[]{
        5, 24, 24, 24, 38, 38, 60, 199, 15, 20,
        5, 5, 38, 82, 181, 15, 239, 75, 222, 21,
        15, 20, 15, 15, 291, 241, 24, 26, 26, 135,
        44, 2, 233, 1, 60, 292, 292, 292, 215, 24,
        24, 24, 266, 5, 356, 100, 24, 31, 114, 381,
        381, 284, 3, 3, 73, 281, 234, 234, 286, 236,
        1, 2, 2, 320, 321, 322, 292, 292, 241, 328,
        428, 184, 309, 309, 363, 133, 300, 27, 27, 27,
        26, 27, 24, 302, 24, 299, 340, 219, 116};
    /**
     * There are 32 items, and this array is parallel to equipmentPrices and equipmentBonus. The
     * choice tables below refer to items by their index here.
     */
    public String[] equipmentNames = new String[]{
        "\u77ed\u5251", "\u98de\u5251", "\u957f\u5251", "\u7834\u65a9\u5251", "\u5927\u5251",
        "\u4e03\u661f\u5251", "\u9752\u91ed\u5251", "\u501a\u5929\u5251", "\u8599\u5200", "\u7709\u5c16\u5200",
        "\u4e09\u5c16\u5200", "\u94a9\u9570\u5200", "\u5043\u6708\u5200", "\u51e4\u5634\u5200", "\u9f99\u7259\u5200",
        "\u5173\u738b\u5200", "\u77db", "\u53cc\u621f", "\u5355\u94a9\u67aa",
        "\u6218\u65a7", "\u53cc\u94a9\u67aa", "\u65b9\u5929\u5316\u621f", "\u72fc\u7259\u67aa",
        "\u86c7\u77db", "\u7eb6\u5dfe", "\u7b3c\u624b", "\u515c", "\u786c\u76ae",
        "\u9e64\u6c05", "\u7532\u80c4", "\u5723\u8005\u4e4b\u8863", "\u9f99\u9cde\u5b9d\u94e0"
    };
    /**
     * Entries 5, 6, 7, 14 and 31 are 0, unlike the other items.
     */
    public short[] equipmentPrices = new short[]{
        50, 70, 120, 180, 250, 0, 0, 0, 60, 100,
        150, 200, 240, 260, 0, 500, 80, 100, 120, 200,
        250, 300, 500, 500, 50, 80, 100, 150, 200,
        250, 500, 0};
    /**
     * The array ranges from 5 to 60, which fits in a byte. Index 31 has the largest value, 60, and
     * appears in none of the choice tables.
     */
    public byte[] equipmentBonus = new byte[]{
        5, 7, 12, 18, 25, 50, 50, 50, 6, 10,
        15, 20, 24, 26, 45, 50, 8, 10, 12, 20,
        25, 30, 50, 50, 5, 8, 10, 15, 20,
        25, 50, 60};
    /**
     * Each choice table has 6 rows of 4 equipment indexes, so a row can be picked with a value
     * from 0 to 5 and an entry with a value from 0 to 3. This table uses only indexes 0–4.
     */
    public byte[][] swordChoices = new byte[][]{
        {0, 1, 2, 3}, {1, 2, 3, 4}, {1, 2, 3, 4}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
    /**
     * Mostly indexes 8–13. Row 4 also offers 15.
     */
    public byte[][] bladeChoices = new byte[][]{
        {8, 9, 10, 11}, {10, 11, 12, 13}, {10, 11, 12, 13}, {8, 9, 10, 11}, {8, 9, 10, 15}, {8, 9, 10, 11}};
    /**
     * Indexes 16–23.
     */
    public byte[][] spearChoices = new byte[][]{
        {16, 17, 18, 19}, {18, 19, 20, 21}, {18, 19, 20, 21}, {16, 17, 18, 23}, {17, 18, 19, 20}, {16, 17, 18, 22}};
    /**
     * Indexes 24–30. Row 2 is the only one that offers 30.
     */
    public byte[][] armorChoices = new byte[][]{
        {24, 25, 26, 27}, {26, 27, 28, 29}, {26, 27, 28, 30}, {24, 25, 26, 27}, {24, 25, 26, 27}, {24, 25, 26, 27}};

    /**
     * These four arrays are parallel, with 2 slots each.
     */
    public short[] savedRulers = new short[2];
    public byte[] savedMonths = new byte[2];
    public short[] savedYears = new short[2];
    public String[] savedNames = new String[2];

    public GameCanvas screen;

    public Random random = new Random();

    public byte phase;
    public byte playerForce;
    public byte currentForce;
    public byte targetFaction;
    public byte currentCity;
    public byte targetCity;
    public byte lastCity;
    public short currentGeneral;
    public short targetGeneral;
    public short[] selectedIds = new short[10];
    public byte selectedCount;
    public byte[] forceTurnFlags = new byte[20];
    public byte month = 1;
    public short currentYear = 190;
    public byte turnStart;
    public byte actionsLeft;
    public byte quitFlag;
    public boolean dirty = true;
    public boolean canCancel = true;
    public String label;
    public boolean listFromCity = true;
    public short[] candidateGenerals = new short[10];
    public byte candidateCount;
    public int lastAmount;
    public int lastKind;
    public byte[] allyCandidates = new byte[20];
    public byte[] candidateCities = new byte[47];
    public byte candidateCityCount;
    public byte allyCandidateCount;
    public boolean inputReady = true;
    public byte[] frontlineCities;
    public byte[] rearCities;
    public byte frontlineCityCount;
    public byte rearCityCount;
    public short activeRuler;
    public short enemyRuler;
    public byte battleCity;
    public short activeGold;
    public short activeFood;
    public short enemyGold;
    public short enemyFood;
    public short[] activeUnits = new short[10];
    public short[] enemyUnits = new short[10];
    public byte activeCount;
    public byte enemyCount;
    public byte activeActionPoints;
    public byte enemyActionPoints;
    /**
     * The array is indexed as grid[y][x]. Its size, 19 by 32, matches boardHeight and boardWidth,
     * so a bounds check against those fields stays inside the array.
     */
    public byte[][] grid = new byte[19][32];
    /**
     * If the width or height changes, the size of grid and the 608 length of the tile arrays must
     * change with it.
     */
    public byte boardWidth = 32;
    public byte boardHeight = 19;
    public boolean playerDefending;
    public byte[] activeX = new byte[10];
    public byte[] activeY = new byte[10];
    public byte[] enemyX = new byte[10];
    public byte[] enemyY = new byte[10];
    public byte[] activeStates = new byte[10];
    public byte[] enemyStates = new byte[10];
    public byte dirX;
    public byte dirY;
    public byte sideX;
    public byte sideY;
    public byte turnCount;

    public boolean playerTurn;

    public byte retreatCursor;
    public String statusMessage;
    public boolean activeCommanderGone;
    public byte startIndex;
    public byte battleResult;
    public byte clashTerrain;
    public byte playerPieceCount;

    public byte enemyPieceCount;
    /**
     * There are 7 rows of 16 bytes, matching clashBoardHeight and clashBoardWidth.
     */
    public byte[][] clashBoard = new byte[][]{new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16]};
    public byte clashBoardWidth = 16;
    public byte clashBoardHeight = 7;
    public byte playerTacticPoints;
    public byte enemyTacticPoints;
    public byte actionType;
    public byte scriptStep;
    /**
     * There are 24 sequences, and entry 17 is null. Check for null before reading a sequence. The
     * sequences have different lengths, so use each one's own length rather than a fixed size.
     */
    public byte[][] actionSequences = new byte[][]{
        {2, 100, 0}, {2, 3, 3, 99, 4, 1, 0}, {5, 1},
        {2, 3, 6, 3, 83, 3, 84, 85, 0, 1},
        {2, 8}, {9, 3, 91, 1, 0}, {3, 10, 1},
        {3, 3, 98, 1, 0}, {3, 11, 1, 0}, {3, 97, 0}, {3, 12, 96, 1, 0},
        {3, 12, 95, 1, 0}, {2, 16, 1, 0}, {3, 13, 94, 1, 0},
        {3, 12, 93, 1, 0}, {14, 1, 0}, {3, 15, 1, 0}, null,
        {3, 89, 1, 0}, {3, 88, 1, 0}, {2, 3, 3, 92, 1},
        {2, 3, 3, 90, 1, 0}, {17, 87, 0}, {17, 86}};
    public byte[][] pieceCols;
    public byte[][] pieceRows;
    public byte[][] pieceKinds;
    public short[][] attackValues;
    public short[][] defenseStats;
    public byte[][] dirs;
    public byte[][] unitOrders;
    public byte[][] pieceTroops;
    public boolean[][] pieceHit;
    public boolean[][] pieceOnBoard;
    public byte pendingResult;
    public byte playerTacticEffect;
    public byte enemyTacticEffect;
    public byte damageAmount;
    public short[] playerKindTotals = new short[4];
    public short[] enemyKindTotals = new short[4];
    public byte battleOutcome;
    public byte[] playerKindOrders = new byte[4];
    public byte bonusIndex;
    public boolean playerPhase;
    public boolean siegeLayout;
    public byte splashTimerOpponents;
    public byte splashTimerPlayers;
    public byte edgeCount;
    public byte strikeTimer;

    public byte attackerSide;
    public byte attackerPiece;
    public byte targetSide;
    public byte targetPiece;
    public boolean attackerIsEnemy;
    public boolean attackMode;
    public short playerDuelAttack;
    public short playerDuelDefense;
    public short enemyDuelAttack;
    public short enemyDuelDefense;
    public boolean canSpecialAct;
    public byte advantageLevel;
    public byte playerCursor;
    public byte opponentCursor;
    public byte repeatCount;
    public int roundNumber;
    public boolean actionDone;
    public byte attackPhase;
    public int bestRound;
    public byte bestCount;

    public byte tickCounter;
    public byte[] targetSlots;
    public int roundCount;
    public boolean restartKingLoop;
    public byte backupTurn;
    public byte scenarioType;
    public int score;

    public int rating;
    public byte bestIndex;
    public int bestValue;
    public int bestSlot;
    /**
     * One index for each of the 7 groups in historyTexts.
     */
    public byte[] rankIndices = new byte[]{0, 0, 0, 0, 0, 0, 0};
    /**
     * There are 7 groups. Their sizes are 7, 7, 5, 6, 7, 6 and 6 strings, so a single upper bound
     * cannot be used for all of them. An index has to stay below its own group's length.
     */
    public String[][] historyTexts = new String[][]{
        {
            "\u6781\u5ea6\u8d2b\u7620\u7684\u571f\u5730, \u6839\u672c\u65e0\u6cd5\u751f\u4ea7\u51fa\u7cae\u98df,\u997f\u6b8d\u904d\u91ce,\u767e\u59d3\u82e6\u4e0d\u582a\u8a00",
            "\u571f\u5730\u8d44\u6e90\u975e\u5e38\u532e\u4e4f,\u7cae\u98df\u6536\u6210\u975e\u5e38\u4f4e\u4e0b,\u5404\u5730\u767e\u59d3\u997f\u6b7b\u73b0\u8c61\u65f6\u6709\u53d1\u751f,\u65e0\u6cd5\u7ee7\u7eed\u751f\u6d3b\u4e0b\u53bb",
            "\u519c\u4e1a\u53d1\u5c55\u8f83\u4e3a\u843d\u540e,\u7cae\u98df\u4ea7\u91cf\u4ecd\u65e0\u6cd5\u6ee1\u8db3\u767e\u59d3\u7684\u751f\u6d3b,\u5404\u5730\u7530\u91cc,\u5730\u91cc\u4e00\u7247\u83dc\u8272",
            "\u968f\u7740\u519c\u4e1a\u5730\u9010\u6b65\u53d1\u5c55,\u7cae\u98df\u4ea7\u91cf\u57fa\u672c\u8fbe\u5230\u4e86\u767e\u59d3\u751f\u6d3b\u5730\u9700\u6c42",
            "\u968f\u7740\u571f\u5730\u5730\u4e0d\u65ad\u5f00\u53d1,\u7cae\u98df\u4ea7\u91cf\u5df2\u8f83\u4e3a\u5bcc\u88d5,\u767e\u59d3\u5403\u996d\u95ee\u9898\u5df2\u5b8c\u5168\u89e3\u51b3\u4e86",
            "\u65b0\u7684\u519c\u4e1a\u5de5\u5177\u5730\u4e0d\u65ad\u51fa\u73b0,\u5728\u571f\u5730\u4f5c\u4e1a\u4e2d\u7684\u9010\u6e10\u666e\u53ca,\u5404\u5730\u7cae\u98df\u5df2\u6781\u4e3a\u5145\u88d5",
            "\u519c\u4e1a\u53d1\u5c55\u7a7a\u524d,\u7cae\u98df\u5e74\u5e74\u4e30\u4ea7,\u4eba\u6c11\u8863\u98df\u65e0\u5fe7"
        },
        {
            "\u6781\u5ea6\u843d\u540e\u7684\u5546\u4e1a,\u4eba\u4eec\u6700\u57fa\u672c\u7684\u7269\u54c1\u4ea4\u6362\u90fd\u65e0\u6cd5\u8fdb\u884c.\u56fd\u5bb6\u8d2b\u82e6\u4e0d\u582a",
            "\u5546\u4e1a\u8d44\u6e90\u975e\u5e38\u8d2b\u4e4f,\u4eba\u4eec\u65e0\u6cd5\u5f97\u5230\u6700\u57fa\u672c\u7684\u751f\u6d3b\u7528\u54c1,\u751f\u6d3b\u975e\u5e38\u8270\u8f9b",
            "\u5546\u4e1a\u53d1\u5c55\u4ecd\u8f83\u4e3a\u843d\u540e,\u5546\u52a1\u6d3b\u52a8\u8f83\u5c11, \u767e\u59d3\u751f\u6d3b\u6c34\u5e73\u975e\u5e38\u4f4e\u4e0b",
            "\u968f\u7740\u5546\u4e1a\u5730\u9010\u6b65\u53d1\u5c55,\u5546\u52a1\u6d3b\u52a8\u57fa\u672c\u8fbe\u5230\u4e86\u767e\u59d3\u751f\u6d3b\u5730\u9700\u6c42",
            "\u968f\u7740\u5b98\u5e9c\u7684\u4e0d\u65ad\u91cd\u89c6,\u5546\u4e1a\u53d1\u5c55\u5df2\u8f83\u4e3a\u53d1\u8fbe,\u56fd\u5bb6\u7ecf\u6d4e\u72b6\u51b5\u6709\u4e86\u5f88\u5927\u6539\u5584",
            "\u4e0e\u5916\u56fd\u7684\u7ecf\u6d4e\u5f80\u6765,\u4f7f\u5f97\u56fd\u5bb6\u5546\u52a1\u53d1\u5c55\u6781\u5ea6\u53d1\u8fbe,\u767e\u59d3\u751f\u6d3b\u5728\u4e86\u4e00\u4e2a\u5bcc\u88d5\u7684\u56fd\u5bb6\u4e2d",
            "\u56fd\u5bb6\u7684\u7ecf\u6d4e\u53d1\u5c55\u4e3e\u4e16\u7f55\u89c1, \u65b0\u7684\u9886\u57df\u7684\u7ecf\u6d4e\u5f80\u6765\u4e0d\u65ad\u589e\u5f3a\u672c\u56fd\u7684\u7ecf\u6d4e\u5b9e\u529b"
        },
        {
            "\u761f\u75ab,\u8757\u866b,\u65f1\u6d9d,\u5404\u79cd\u707e\u5bb3\u904d\u5730,\u6c11\u4e0d\u804a\u751f",
            "\u761f\u75ab\u7b49\u8fd9\u79cd\u707e\u5bb3\u4ecd\u65f6\u6709\u53d1\u751f,\u767e\u59d3\u707e\u96be\u6df1\u91cd",
            "\u7531\u4e8e\u65b0\u56fd\u5bb6\u5b98\u5e9c\u7684\u4e00\u5b9a\u91cd\u89c6,\u707e\u5bb3\u5728\u4e00\u5b9a\u7a0b\u5ea6\u4e0a\u5f97\u5230\u4e86\u904f\u5236",
            "\u7ecf\u8fc7\u5b98\u5e9c\u7684\u4e0d\u65ad\u52aa\u529b,\u707e\u5bb3\u9632\u5fa1\u63aa\u65bd\u9010\u6e10\u5b9e\u65bd,\u767e\u59d3\u57fa\u672c\u8fdc\u79bb\u4e86\u707e\u5bb3\u75db\u82e6",
            "\u5927\u575d\u5efa\u6210,\u5404\u79cd\u6cbb\u7406\u707e\u5bb3\u63aa\u65bd\u4e95\u7136\u6709\u5e8f,\u767e\u59d3\u518d\u65e0\u707e\u5bb3\u4e4b\u5fe7"
        },
        {
            "\u7ecf\u8fc7\u591a\u5e74\u7684\u6218\u4e89,\u5404\u5730\u4e00\u7247\u8352\u829c,\u5404\u57ce\u5e02\u4eba\u4e01\u7a00\u5c11,\u767e\u91cc\u96be\u89c1\u4e00\u4eba",
            "\u6218\u540e\u6062\u590d\u4ecd\u6ca1\u6709\u8db3\u591f\u7684\u8fdb\u884c,\u5404\u57ce\u5e02\u52b3\u52a8\u529b\u8d44\u6e90\u4ecd\u7a0d\u663e\u4e0d\u8db3",
            "\u6218\u4e89\u7684\u785d\u70df\u9010\u6e10\u8fdc\u53bb,\u5404\u57ce\u5e02\u4eba\u53e3\u8d44\u6e90\u5df2\u5b8c\u5168\u6ee1\u8db3\u4e86\u52b3\u52a8\u7684\u9700\u6c42",
            "\u56fd\u5bb6\u5f00\u59cb\u91cd\u89c6\u4e86\u57ce\u5e02\u7684\u5efa\u8bbe,\u57ce\u5e02\u89c4\u6a21\u53d1\u5c55\u7a33\u5b9a,\u5927\u578b\u57ce\u5e02\u9010\u6b65\u5174\u8d77",
            "\u7ecf\u8fc7\u56fd\u5bb6\u591a\u65b9\u9762\u52aa\u529b,\u57ce\u5e02\u5411\u90fd\u5e02\u5316\u53d1\u5c55\u5f00\u59cb,\u5404\u57ce\u5e02\u6b23\u6b23\u5411\u8363",
            "\u5404\u5730\u53d1\u5c55\u5e73\u8861,\u90fd\u5e02\u5316\u53d1\u5c55\u5b8c\u6210,\u56fd\u5bb6\u53d1\u5c55\u7a7a\u524d,\u767e\u59d3\u5b89\u5c45\u4e50\u4e1a"
        },
        {
            "\u90e8\u4e0b\u91ce\u5fc3\u52c3\u52c3,\u53db\u53d8,\u53cd\u4e71\u4e8b\u4ef6\u5c42\u51fa\u4e0d\u7a77,\u56fd\u5bb6\u9a6c\u4e0a\u5c06\u88ab\u98a0\u8986",
            "\u5c5e\u4e0b\u4eba\u5fc3\u6d6e\u52a8,\u6d41\u8a00\u56db\u8d77,\u67d0\u4e9b\u6b66\u5c06\u7684\u53db\u4e71\u4f3c\u4e4e\u5df2\u5728\u773c\u524d",
            "\u5927\u591a\u6b66\u5c06\u5fe0\u4e8e\u541b\u4e3b,\u4f46\u5978\u81e3\u5f53\u9053,\u53db\u53d8\u7684\u79cd\u5b50\u4ecd\u8fdc\u672a\u6d88\u5931",
            "\u541b\u4e3b\u8d4f\u7f5a\u5206\u660e,\u6069\u5a01\u5e76\u65bd,\u4e0b\u5c5e\u6b66\u5c06\u5bf9\u56fd\u5bb6\u8f83\u4e3a\u5fe0\u8bda",
            "\u541b\u4e3b\u5584\u4e8e\u5fa1\u4eba\u4e4b\u9053, \u6b66\u5c06\u4eec\u5bf9\u541b\u4e3b, \u56fd\u5bb6\u5fe0\u5fc3\u803f\u803f",
            "\u4ee5\u6069\u4e49\u8457\u79f0\u7684\u65b0\u541b\u4e3b,\u5f97\u5230\u4e86\u5c5e\u4e0b\u8a93\u6b7b\u6548\u5fe0,\u5404\u6b66\u5c06\u7edd\u65e0\u4e8c\u5fc3",
            "\u7ecf\u8fc7\u591a\u5e74\u7684\u540c\u751f\u5171\u6b7b,\u81e3\u50da\u4eec\u7528\u9c9c\u8840\u6765\u53d1\u8a93,\u5b50\u5b50\u5b59\u5b59\u8a93\u6b7b\u6548\u5fe0\u541b\u4e3b"
        },
        {
            "\u65b0\u56fd\u5bb6\u7684\u6240\u4f5c\u6240\u4e3a,\u767e\u59d3\u6df1\u6076\u75db\u75be,\u5404\u5730\u70fd\u70df\u56db\u8d77,\u8d77\u4e49\u904d\u5730,\u65e0\u6cd5\u63a7\u5236",
            "\u65b0\u56fd\u5bb6\u5e76\u6ca1\u6709\u5b9e\u65bd\u4ec1\u653f,\u767e\u59d3\u5bf9\u65b0\u56fd\u5bb6\u975e\u5e38\u4e0d\u6ee1, \u8d77\u4e49\u7684\u79cd\u5b50\u56db\u5904\u840c\u53d1",
            "\u65b0\u56fd\u5bb6\u7684\u4ec1\u653f\u601d\u60f3\u9010\u6e10\u4f20\u64ad,\u9010\u6e10\u4f7f\u5f97\u767e\u59d3\u5bf9\u65b0\u7684\u56fd\u5bb6\u57fa\u672c\u4e0a\u8ba4\u53ef\u4e86",
            "\u541b\u4e3b\u4e00\u5411\u4ee5\u4ec1\u653f\u800c\u95fb\u540d,\u56fd\u5bb6\u5efa\u7acb\u4ee5\u6765,\u5f97\u5230\u4e86\u5404\u5730\u767e\u59d3\u7684\u652f\u6301\u548c\u6b22\u8fce",
            "\u541b\u4e3b\u8d24\u540d\u8fdc\u64ad,\u7ba1\u7406\u56fd\u5bb6\u653f\u7b56\u5f97\u5f53,\u65bd\u4ee5\u767e\u59d3\u7684\u4ec1\u653f\u6df1\u5165\u4eba\u5fc3",
            "\u5168\u56fd\u767e\u59d3\u575a\u51b3\u62e5\u62a4\u65b0\u7684\u56fd\u5bb6,\u541b\u4e3b\u5df2\u6210\u4e3a\u5927\u4f17\u7684\u5076\u50cf,\u548c\u7cbe\u795e\u7825\u67f1"
        },
        {
            "\u591a\u5e74\u6218\u4e89\u9020\u6210\u56fd\u5bb6\u5175\u7532\u6781\u5ea6\u4e0d\u8db3,\u8fdc\u8fdc\u65e0\u6cd5\u62b5\u5fa1\u5916\u654c\u4fb5\u7565,\u968f\u65f6\u6709\u706d\u56fd\u5371\u9669",
            "\u6218\u540e\u5175\u7532\u4ecd\u7136\u4e0d\u8db3,\u65e0\u6cd5\u62b5\u5fa1\u5308\u5974\u7b49\u5916\u654c\u7684\u5927\u89c4\u6a21\u8fdb\u653b,\u56fd\u5bb6\u5c8c\u5c8c\u53ef\u5371",
            "\u5308\u5974,\u5916\u65cf\u864e\u89c6\u803d\u803d,\u5168\u90e8\u5175\u4e01\u5df2\u6d3e\u5f80\u524d\u7ebf,\u4e0e\u5f3a\u5927\u7684\u654c\u4eba\u8fbe\u6210\u5fae\u5f31\u7684\u519b\u4e8b\u5e73\u8861",
            "\u5728\u6218\u4e89\u79ef\u7d2f\u4e86\u8db3\u591f\u519b\u4e8b\u7ecf\u9a8c,\u56fd\u5bb6\u519b\u4e8b\u5b9e\u529b\u7a33\u5b9a,\u5728\u968f\u540e\u7684\u6218\u4e89\u4e2d\u6570\u6b21\u6218\u8d25\u5916\u4fb5\u7565\u8005",
            "\u6b66\u5668,\u9635\u6cd5\u7684\u66f4\u65b0,\u5c06\u9886\u7684\u57f9\u517b,\u4f7f\u5f97\u519b\u4e8b\u5b9e\u529b\u5f3a\u5927,\u5f81\u670d\u4e86\u8bb8\u591a\u5468\u56f4\u7684\u5c0f\u56fd\u5bb6",
            "\u519b\u4e8b\u5b9e\u529b\u7a7a\u524d,\u5bf9\u5468\u8fb9\u56fd\u5bb6\u5f62\u6210\u4e86\u5f3a\u5927\u7684\u9707\u6151\u4f5c\u7528.\u5404\u56fd\u7eb7\u7eb7\u9063\u4f7f\u8fdb\u8d21,\u6216\u4ece\u5c5e.\u5f3a\u5927\u7684\u5e1d\u56fd\u5df2\u7ecf\u4ea7\u751f"
        }
    };

    public short[] customGeneralExtras = new short[3];
    /**
     * The buffer is 10240 bytes (10 KiB).
     */
    public byte[] saveBuffer = new byte[10240];
    public byte[] recordData;

    public boolean[] pictureSaved = new boolean[483];

    public String saveLabel;
    public String loginName;
    public String loginPassword;
    /**
     * 608 is 32 × 19, one byte for each cell of the board. The cell at (x, y) is at index y × 32 +
     * x; for example, (5, 2) is at 69.
     */
    public byte[] baseTiles = new byte[608];
    public byte[] overlayTiles = new byte[608];

    private final byte[] lookupBytes = new byte[]{1, 3, 4};

    public boolean[] optionFlags = new boolean[3];
    /**
     * The settings of GameStrings.settingNames: 音乐 and 音效 as indexes into toggleNames, 音量 as an
     * index into levelNames; then the connection, an index into GameStrings.connectionOptions that
     * is HttpRequest.proxyMode. loadOptions reads them and saveOptions keeps them in the "option"
     * store.
     */
    public byte[] settings = new byte[]{0, 0, 2, 0};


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

    // Tier score for an average, shared by generalIntelligence[] and cityCommerce[]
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
        recordBest(bestLocal, slot, (byte) index);
    }

    // Average of generalIntelligence[1..46]
    public final void scoreFarming() {
        int sum = 0;
        for (byte k = 1; k < 47; k++) {
            sum += generalIntelligence[k];
        }
        // Integer average over 46 entries, since index 0 is skipped. Example: sum 23000 gives avg
        // 500, which is tier 3 and adds 60 to score.
        scoreTier(sum / 46, 0);
    }

    // Average of cityCommerce[1..46]
    public final void scoreCommerce() {
        int sum = 0;
        for (byte k = 1; k < 47; k++) {
            sum += cityCommerce[k];
        }
        scoreTier(sum / 46, 1);
    }

    // Average of cityDisasterProtection[1..46]
    public final void scoreDisasterProtection() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            sum += cityDisasterProtection[k];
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

    // Average of cityPopulation[1..46]
    public final void scorePopulation() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            sum += cityPopulation[k];
        }
        int avg = sum / 46;
        int bestLocal;
        // cityPopulation is int, so these thresholds go past the short and byte ranges used by the other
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

    // Average of cityLoyalty[1..46]
    public final void scoreCityLoyalty() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            sum += cityLoyalty[k];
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

    // Sum of generalSoldiers[] over the assigned entries of rows 1..46, divided by 460
    public final void scoreSoldiers() {
        int sum = 0;
        int slot = 0;
        for (byte k = 1; k < 47; k++) {
            // j starts at 1, so assignedGenerals[k][0] is never counted, and a row with
            // cityGeneralCounts[k] of 0 or 1 adds nothing.
            for (byte j = 1; j < cityGeneralCounts[k]; j++) {
                sum += generalSoldiers[assignedGenerals[k][j]];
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

    // Sum of generalLoyalty[] over rows 1..45, starting from -100, divided by 459
    public final void scoreGeneralLoyalty() {
        // The sum starts at -100, so the average is pulled down slightly before dividing by 459.
        int sum = -100;
        int slot = 0;
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < cityGeneralCounts[k]; j++) {
                sum += generalLoyalty[assignedGenerals[k][j]];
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

    // Sum of generalExperience[] over rows 1..45, divided by 460; adds to the score only
    public final void scoreExperience() {
        int sum = 0;
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < cityGeneralCounts[k]; j++) {
                sum += generalExperience[assignedGenerals[k][j]];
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
    public final void scoreIntelligence() {
        int sum = 0;
        // Starts at 460 and drops by one for every entry of 90 or more that is left out. If every
        // entry were left out, count could reach 0 and the division would throw.
        int count = 460;
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < cityGeneralCounts[k]; j++) {
                byte value;
                if ((value = generalIntelligence[assignedGenerals[k][j]]) < 90) {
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

    // Points for certain generalWeapons[] and generalArmors[] kinds, scaled by 100 / 800
    public final void scoreTreasures() {
        int sum = 0;
        int count = 0;
        if (scenarioType == 4 || scenarioType == 6 || scenarioType == 7) {
            // In these scenarios one case-14 entry is counted before the loop, so only two more of
            // them earn points.
            count = 1;
        }
        for (byte k = 1; k < 46; k++) {
            for (byte j = 1; j < cityGeneralCounts[k]; j++) {
                switch (generalWeapons[assignedGenerals[k][j]]) {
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
                switch (generalArmors[assignedGenerals[k][j]]) {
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
        scoreFarming();
        scoreCommerce();
        scoreDisasterProtection();
        scorePopulation();
        scoreCityLoyalty();
        scoreSoldiers();
        scoreGeneralLoyalty();
        scoreExperience();
        scoreIntelligence();
        scoreTreasures();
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
        int diff = generalIntelligence[attacker] + 20 - generalIntelligence[defender];
        if (diff < 0) {
            return false;
        }
        // The cast keeps only the low byte of diff, so a diff above 127 turns negative and gives
        // chance 0. Example: diff 49 gives root 7, which is a 70 chance.
        int chance = maxSquareRoot((byte) diff) * 10;
        // This passes when the random value modulo 100 is at most chance, so chance 0 still passes
        // on a 0 roll. A negative random value always passes.
        if (nextRandom() % 100 <= chance) {
            return true;
        }
        return false;
    }

    public final boolean rollBindTactic() {
        if (rollChance(currentGeneral, targetGeneral)) {
            playerTacticEffect = 20;
            return true;
        }
        return false;
    }

    public final boolean rollChallengeTactic() {
        // The chance favours currentGeneral when the enemy's combined attack and health exceed its
        // own. The +30 offset gives root 5 when both sides are equal.
        int diff = generalWar[targetGeneral] + generalHealth[targetGeneral]
                - generalWar[currentGeneral] - generalHealth[currentGeneral] + 30;
        int chance = maxSquareRoot((short) diff) * 10;
        // Rolls modulo 51, so a chance of 50 or more always succeeds.
        if (nextRandom() % 51 <= chance) {
            return true;
        }
        return false;
    }

    public final boolean useTactic(byte action) {
        // The cost is deducted before the roll, so it is paid even when the action fails. An
        // unknown action costs 100 and returns false.
        playerTacticPoints = (byte) (playerTacticPoints - tacticCost(action));
        switch (action) {
            case 0:
                return rollBindTactic();
            case 1:
                return rollChallengeTactic();
            case 2:
                playerTacticEffect = 51;
                return true;
            case 3:
                playerTacticEffect = 68;
                return true;
            case 4:
                playerTacticEffect = 83;
                return true;
            case 5:
                return true;
        }
        return false;
    }

    public final byte tacticCost(byte action) {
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
            clashBoard[row][col] |= 128;
            return;
        }
        clashBoard[row][col] |= 64;
    }

    public final int spreadValues(boolean flagVal, byte from, byte to, int amount, byte tier) {
        // Each step takes amount divided by the number of entries left, up to playerPieceCount or enemyPieceCount.
        // This spreads the remainder evenly and gives later entries the rounding surplus.
        for (byte index = from; index < to; ++index) {
            if (flagVal) {
                dirs[0][index] = 3;
                pieceKinds[0][index] = tier;
                // The division assumes index is below playerPieceCount. The result is stored as a byte, so
                // shares above 127 wrap.
                pieceTroops[0][index] = (byte) (amount / (playerPieceCount - index));
                amount -= pieceTroops[0][index];
                computeValue(true, index);
                pieceOnBoard[0][index] = true;
            } else {
                dirs[1][index] = 2;
                pieceKinds[1][index] = tier;
                pieceTroops[1][index] = (byte) (amount / (enemyPieceCount - index));
                amount -= pieceTroops[1][index];
                computeValue(false, index);
                pieceOnBoard[1][index] = true;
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

    // Selects the tier boundaries for one side from its generalLevels value
    public final void distributeTroops(boolean flagVal) {
        short strength;
        byte count;
        short unit;
        if (flagVal) {
            strength = generalSoldiers[currentGeneral];
            count = playerPieceCount;
            unit = currentGeneral;
        } else {
            strength = generalSoldiers[targetGeneral];
            count = enemyPieceCount;
            unit = targetGeneral;
        }
        // A generalLevels value outside 1..8 leaves that side unspread.
        switch (generalLevels[unit]) {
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
            for (byte index = 1; index < playerPieceCount; ++index) {
                // Entries of tier 1 are promoted to tier 2 first, so the count includes every
                // tier-1 and tier-2 entry and leaves all tier-1 entries as tier 2.
                if (pieceKinds[0][index] == 1) {
                    pieceKinds[0][index] = 2;
                }
                if (pieceKinds[0][index] == 1 || pieceKinds[0][index] == 2) {
                    ++count;
                }
            }
            return count;
        }
        for (byte index = 1; index < enemyPieceCount; ++index) {
            if (pieceKinds[1][index] == 1) {
                pieceKinds[1][index] = 2;
            }
            if (pieceKinds[1][index] == 1 || pieceKinds[1][index] == 2) {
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
                pieceCols[0][index] = rowValue;
                pieceRows[0][index] = colValue;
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
                pieceCols[1][index] = rowValue;
                pieceRows[1][index] = colValue;
                markBit(rowValue, colValue, true);
            }
        }
    }

    public final void fillHighRows(boolean flagVal, byte amount) {
        if (flagVal) {
            for (byte index = 1; index <= amount; ++index) {
                // Fills from the end of the list backward, all in row 2, using columns 1, 2, 3 and
                // so on.
                pieceCols[0][playerPieceCount - index] = 2;
                pieceRows[0][playerPieceCount - index] = index;
                markBit(pieceCols[0][playerPieceCount - index], pieceRows[0][playerPieceCount - index], false);
            }
        } else {
            for (byte index = 1; index <= amount; ++index) {
                pieceCols[1][enemyPieceCount - index] = 13;
                pieceRows[1][enemyPieceCount - index] = index;
                markBit(pieceCols[1][enemyPieceCount - index], pieceRows[1][enemyPieceCount - index], true);
            }
        }
    }

    // Places up to six entries with fillLowRows and the rest with fillHighRows
    public final void fillEdges(boolean flagVal, byte amount) {
        byte total;
        if (flagVal) {
            total = playerPieceCount;
        } else {
            total = enemyPieceCount;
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

    /**
     * 初始化己方棋子模型位置
     */
    public final void initFirstSide(byte count, byte layout) {
        switch (layout) {
            case 3:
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
                    pieceCols[0][index] = (byte) (pieceRow + 1);
                    pieceRows[0][index] = column;
                    markBit(pieceCols[0][index], pieceRows[0][index], false);
                }
                break;
            case 0:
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
                    pieceCols[0][index] = (byte) (pieceRow + 1);
                    pieceRows[0][index] = column;
                    markBit(pieceCols[0][index], pieceRows[0][index], false);
                }
                break;
            case 1:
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
                    pieceCols[0][index] = (byte) (pieceRow + 1);
                    pieceRows[0][index] = column;
                    markBit(pieceCols[0][index], pieceRows[0][index], false);
                }
                break;
            case 2:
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
                    pieceCols[0][index] = (byte) (pieceRow + 1);
                    pieceRows[0][index] = column;
                    markBit(pieceCols[0][index], pieceRows[0][index], false);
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
                    pieceCols[1][index] = (byte) (pieceRow - 1);
                    pieceRows[1][index] = column;
                    markBit(pieceCols[1][index], pieceRows[1][index], true);
                }
                break;
            case 0:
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
                    pieceCols[1][index] = (byte) (pieceRow - 1);
                    pieceRows[1][index] = column;
                    markBit(pieceCols[1][index], pieceRows[1][index], true);
                }
                break;
            case 1:
                for (byte index = 1; index < count; index++) {
                    byte pieceRow = (byte) (12 + (index - 1) / 4);
                    byte column;
                    if (index % 2 == 1) {
                        column = (byte) (6 - (index + 1) / 4);
                    } else {
                        column = (byte) (index / 4);
                    }
                    pieceCols[1][index] = (byte) (pieceRow - 1);
                    pieceRows[1][index] = column;
                    markBit(pieceCols[1][index], pieceRows[1][index], true);
                }
                break;
            case 2:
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
                    pieceCols[1][index] = (byte) (pieceRow - 1);
                    pieceRows[1][index] = column;
                    markBit(pieceCols[1][index], pieceRows[1][index], true);
                }
                break;
        }
    }

    /**
     * 初始化棋盘矩阵
     */
    public final void initBoard(byte layout) {
        // Every per-piece array must exist before computeValue and markBit run below. Side 0
        // arrays are sized by playerPieceCount and side 1 arrays by enemyPieceCount, and those two counts also
        // bound the init loops.
        pieceKinds = new byte[2][];
        pieceCols = new byte[2][];
        pieceRows = new byte[2][];
        dirs = new byte[2][];
        pieceTroops = new byte[2][];
        pieceHit = new boolean[2][];
        pieceOnBoard = new boolean[2][];
        attackValues = new short[2][];
        defenseStats = new short[2][];
        unitOrders = new byte[2][];
        pieceKinds[0] = new byte[playerPieceCount];
        pieceCols[0] = new byte[playerPieceCount];
        pieceRows[0] = new byte[playerPieceCount];
        dirs[0] = new byte[playerPieceCount];
        pieceTroops[0] = new byte[playerPieceCount];
        pieceHit[0] = new boolean[playerPieceCount];
        pieceOnBoard[0] = new boolean[playerPieceCount];
        attackValues[0] = new short[playerPieceCount];
        defenseStats[0] = new short[playerPieceCount];
        unitOrders[0] = new byte[playerPieceCount];
        pieceKinds[1] = new byte[enemyPieceCount];
        pieceCols[1] = new byte[enemyPieceCount];
        pieceRows[1] = new byte[enemyPieceCount];
        dirs[1] = new byte[enemyPieceCount];
        pieceTroops[1] = new byte[enemyPieceCount];
        pieceHit[1] = new boolean[enemyPieceCount];
        pieceOnBoard[1] = new boolean[enemyPieceCount];
        attackValues[1] = new short[enemyPieceCount];
        defenseStats[1] = new short[enemyPieceCount];
        unitOrders[1] = new byte[enemyPieceCount];
        // 初始化己方棋盘其他数据
        pieceKinds[0][0] = 0;
        pieceCols[0][0] = 1;
        pieceRows[0][0] = 3;
        dirs[0][0] = 3;
        pieceTroops[0][0] = 100;
        computeValue(true, (byte) 0);
        markBit(pieceCols[0][0], pieceRows[0][0], false);
        distributeTroops(true);
        // This side takes stored positions through countActive and fillEdges only outside the
        // player's phase and in the siege layout. In every other case it uses the given layout.
        if (!this.playerPhase && this.siegeLayout) {
            this.edgeCount = countActive(true);
            fillEdges(true, this.edgeCount);
        } else if (this.playerPhase || !this.siegeLayout) {
            initFirstSide(playerPieceCount, layout);
        }
        // 初始化敌方棋盘其他数据
        pieceKinds[1][0] = 0;
        pieceCols[1][0] = (byte) (clashBoardWidth - 2);
        pieceRows[1][0] = 3;
        dirs[1][0] = 2;
        pieceTroops[1][0] = 100;
        computeValue(false, (byte) 0);
        markBit(pieceCols[1][0], pieceRows[1][0], true);
        distributeTroops(false);
        // The enemy side uses the opposite playerPhase condition. When it does not take stored
        // positions, it gets a layout chosen by nextRandom() % 4. A layout value outside 0 to 3
        // matches no case, so no enemy piece beyond index 0 is placed.
        if (this.playerPhase && this.siegeLayout) {
            this.edgeCount = countActive(false);
            fillEdges(false, this.edgeCount);
        } else {
            byte randomLayout = (byte) (nextRandom() % 4);
            initSecondSide(enemyPieceCount, randomLayout);
        }
    }

    /**
     * 按类别汇总双方的数值
     */
    public final void tallyBonuses() {
        for (byte category = 1; category < 4; category = (byte) (category + 1)) {
            playerKindTotals[category] = 0;
            enemyKindTotals[category] = 0;
        }
        playerKindTotals[0] = generalHealth[currentGeneral];
        for (byte index = 1; index < playerPieceCount; index++)
            playerKindTotals[pieceKinds[0][index]] += pieceTroops[0][index];
        enemyKindTotals[0] = generalHealth[targetGeneral];
        for (byte index = 1; index < enemyPieceCount; index++)
            enemyKindTotals[pieceKinds[1][index]] += pieceTroops[1][index];
    }

    /**
     * 按己方或敌方当前单位计算该棋子的数值
     */
    public final void computeValue(boolean own, byte index) {
        int side;
        short unit;
        if (own) {
            side = 0;
            unit = currentGeneral;
        } else {
            side = 1;
            unit = targetGeneral;
        }
        pieceHit[side][index] = false;
        pieceOnBoard[side][index] = true;
        if (pieceKinds[side][index] == 0) {
            attackValues[side][index] = (short) (generalWar[unit] + generalWar[unit] * equipmentBonus[generalWeapons[unit]] / 100);
        } else if (pieceKinds[side][index] == 1) {
            attackValues[side][index] = generalWar[unit];
        } else if (pieceKinds[side][index] == 2 || pieceKinds[side][index] == 3) {
            attackValues[side][index] = (short) (generalWar[unit] * 3 / 5);
        }
        // A result that truncates to 0, for example 1 * 3 / 5, is raised to 1, so a piece never
        // ends up with zero attack.
        if (attackValues[side][index] == 0)
            attackValues[side][index] = 1;
        // Only lastAmount 0 computes a separate alternate value using generalArmors. Every other mode
        // copies the main value.
        if (this.lastAmount == 0) {
            defenseStats[side][index] = (short) (generalWar[unit] + generalWar[unit] * equipmentBonus[generalArmors[unit]] / 100);
        } else {
            defenseStats[side][index] = attackValues[side][index];
        }
    }

    public final void initTacticPoints() {
        // Takes 13 percent of the ability value, truncated. For example, 100 gives 13 and 7 gives
        // 0.
        this.playerTacticPoints = (byte) (generalIntelligence[this.currentGeneral] * 13 / 100);
        this.enemyTacticPoints = (byte) (generalIntelligence[this.targetGeneral] * 13 / 100);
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
        // bounds check: the caller must ensure the neighbouring cell exists in clashBoard.
        byte oldCell = clashBoard[pieceRows[side][index]][pieceCols[side][index]];
        byte carriedBits = (byte) (oldCell & 0xFFFFFFC0);
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] & 0xFFFFFF32);
        // "Up" lowers the pieceRows coordinate, which is the first index of clashBoard. Direction
        // codes are 0 up, 1 down, 2 left and 3 right.
        pieceRows[side][index] = (byte) (pieceRows[side][index] - 1);
        dirs[side][index] = 0;
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] | carriedBits);
    }

    public final void moveDown(byte side, byte index) {
        byte oldCell = clashBoard[pieceRows[side][index]][pieceCols[side][index]];
        byte carriedBits = (byte) (oldCell & 0xFFFFFFC0);
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] & 0xFFFFFF32);
        // "Down" raises the pieceRows coordinate. It records direction 1.
        pieceRows[side][index] = (byte) (pieceRows[side][index] + 1);
        dirs[side][index] = 1;
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] | carriedBits);
    }

    public final void moveLeft(byte side, byte index) {
        byte oldCell = clashBoard[pieceRows[side][index]][pieceCols[side][index]];
        byte carriedBits = (byte) (oldCell & 0xFFFFFFC0);
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] & 0xFFFFFF32);
        // "Left" lowers the pieceCols coordinate, which is the second index of clashBoard. It
        // records direction 2.
        pieceCols[side][index] = (byte) (pieceCols[side][index] - 1);
        dirs[side][index] = 2;
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] | carriedBits);
    }

    public final void moveRight(byte side, byte index) {
        byte oldCell = clashBoard[pieceRows[side][index]][pieceCols[side][index]];
        byte carriedBits = (byte) (oldCell & 0xFFFFFFC0);
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] & 0xFFFFFF32);
        // "Right" raises the pieceCols coordinate. It records direction 3.
        pieceCols[side][index] = (byte) (pieceCols[side][index] + 1);
        dirs[side][index] = 3;
        clashBoard[pieceRows[side][index]][pieceCols[side][index]] =
                (byte) (clashBoard[pieceRows[side][index]][pieceCols[side][index]] | carriedBits);
    }

    /**
     * All state is set up by the field initializers. Nothing here starts the thread.
     */
    public BattleThread() {
    }

    
    /**
     * Sets the display and marks it ready in one step, under the same monitor that the frame loop
     * holds while it sleeps.
     */
    public final synchronized void setDisplay(GameCanvas display) {
        this.screen = display;
        this.inputReady = true;
    }
    
    /**
     * Runs the frame loop at about 100 ms per frame. Pending input is handled before the exit
     * check, so a command that sets phase still takes effect on the same pass. frameStart is
     * taken after repaint, so drawing time counts toward the next frame.
     */
    public final void showTitle() {
        long frameStart = System.currentTimeMillis();

        while(true) {
            if(this.screen.pendingKey > 0) {
                this.screen.handleMenuKey();
            }

            // Any positive phase ends the loop. loadGameFromTitle sets it to 2, and setupPlayerAttack sets
            // it back to 0.
            if(this.phase > 0) {
                return;
            }

            this.screen.pendingKey = 0;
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

            this.screen.repaint();
            frameStart = System.currentTimeMillis();
        }
    }

    public final void startNewGame() {
        this.initGame();
        this.screen.setScreen((byte)1);
    }

    /**
     * Command 5 only returns the screen to state 1. Any other value is stored in lastAmount before
     * the state loads, then the game loop is ended.
     */
    public final void loadGameFromTitle(byte command) {
        if(command == 5) {
            this.screen.setScreen((byte)1);
        } else {
            this.lastAmount = command;
            this.loadGameState();
            this.phase = 2;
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
     * Draws one of 20 slots weighted by the values in forceTurnFlags. A roll of 1 to 20 is walked through
     * the slots cyclically, subtracting each slot's value, and the draw lands where the running
     * count hits exactly zero. It can also land one slot after the count first drops below zero.
     * With every flag at 1 and a roll of 3, slot 2 is taken. The chosen slot's flag is cleared so
     * it cannot be drawn again, and its group is read at slot + 1 because forceIds is indexed
     * from 1.
     */
    public final void drawNextKing() {
        int remaining = this.nextRandom() % 20 + 1;
        int slot = 0;

        while(true) {
            if(remaining <= 0 || (remaining -= this.forceTurnFlags[slot]) == 0) {
                this.forceTurnFlags[slot] = 0;
                this.currentForce = this.forceIds[slot + 1];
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
    public final byte actionsPerMonth(byte group) {
        byte level = this.forceCityCounts[group];
        if(level < 3) {
            level = 3;
        } else if(level > 8) {
            level = 8;
        }

        return level;
    }

    /**
     * Takes the first group member whose cityOwners entry equals its cityGovernors entry. If no member
     * matches, currentCity and lastCity keep their old values.
     */
    public final void selectCapital() {
        for(byte index = 0; index < this.forceCityCounts[this.playerForce]; ++index) {
            if(this.cityOwners[this.forceCities[this.playerForce][index]] == this.cityGovernors[this.forceCities[this.playerForce][index]]) {
                this.currentCity = this.forceCities[this.playerForce][index];
                this.lastCity = this.currentCity;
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
            String basePath;
            if(this.battleCity < 10) {
                basePath = (new StringBuffer("/M")).append("0").append(this.battleCity).append("1.dat").toString();
            } else {
                basePath = (new StringBuffer("/M")).append(this.battleCity).append("1.dat").toString();
            }

            String baseText = this.readText(basePath);
            short index = 0;

            // Every value except the last is followed by a comma. The last one is parsed after the
            // loop from whatever text remains.
            do {
                this.baseTiles[index] = Byte.parseByte(baseText.substring(0, baseText.indexOf(",")));
                baseText = baseText.substring(baseText.indexOf(",") + 1);
            } while(++index < this.baseTiles.length - 1);

            this.baseTiles[index] = Byte.parseByte(baseText);
            String overlayPath;
            if(this.battleCity < 10) {
                overlayPath = (new StringBuffer("/M")).append("0").append(this.battleCity).append("2.dat").toString();
            } else {
                overlayPath = (new StringBuffer("/M")).append(this.battleCity).append("2.dat").toString();
            }

            String overlayText = this.readText(overlayPath);
            index = 0;

            // overlay tiles win over base tiles where they are set
            do {
                this.overlayTiles[index] = Byte.parseByte(overlayText.substring(0, overlayText.indexOf(",")));
                if(this.overlayTiles[index] > 0) {
                    // Tile index i maps row-major to row i / boardWidth and column i % boardWidth.
                    // With 32 columns, index 70 is row 2, column 6.
                    this.grid[index / this.boardWidth][index % this.boardWidth] = this.overlayTiles[index];
                } else {
                    this.grid[index / this.boardWidth][index % this.boardWidth] = this.baseTiles[index];
                }

                overlayText = overlayText.substring(overlayText.indexOf(",") + 1);
                this.screen.log((new StringBuffer("data ")).append(index).append(":").append(this.overlayTiles[index]).toString());
            } while(++index < this.overlayTiles.length - 1);

            this.overlayTiles[index] = Byte.parseByte(overlayText);
            if(this.overlayTiles[index] > 0) {
                this.grid[index / this.boardWidth][index % this.boardWidth] = this.overlayTiles[index];
            } else {
                this.grid[index / this.boardWidth][index % this.boardWidth] = this.baseTiles[index];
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
        for(int row = 0; row < this.boardHeight; ++row) {
            for(int col = 0; col < this.boardWidth; ++col) {

                if(this.grid[row][col] == 15) {
                    this.grid[row][col] = 2;
                } else if(this.grid[row][col] >= 20 && this.grid[row][col] < 25) {
                    this.grid[row][col] = 5;
                } else if(this.grid[row][col] != 26 && this.grid[row][col] != 27) {
                    if(this.grid[row][col] >= 7 && this.grid[row][col] != 10 && this.grid[row][col] != 11 && this.grid[row][col] != 12 && this.grid[row][col] != 17 && this.grid[row][col] != 18 && (this.grid[row][col] <= 33 || this.grid[row][col] >= 60)) {
                        // Only the first tile 14 reached while optionFlags[0] is set takes
                        // lookupBytes[0]. The flag is then cleared, so later 14 tiles stay as 14.
                        // The three attempts cannot place more than one.
                        if(this.grid[row][col] == 14) {
                            for(byte attempt = 0; attempt < 3; ++attempt) {
                                if(this.optionFlags[0]) {
                                    this.grid[row][col] = this.lookupBytes[0];
                                    this.optionFlags[0] = false;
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
     * Sorts enemyUnits from index 1 upward by generalWar, in ascending order. Index 0 is never moved,
     * so the unit anchored at the base keeps its place. Only pairs up to enemyCount - 1 are
     * compared.
     */
    public final void sortEnemyUnitsByWar() {
        for(byte pass = 1; pass < this.enemyCount; ++pass) {
            for(byte index = 1; index < this.enemyCount - 1; ++index) {
                if(this.generalWar[this.enemyUnits[index]] > this.generalWar[this.enemyUnits[index + 1]]) {
                    short swap = this.enemyUnits[index];
                    this.enemyUnits[index] = this.enemyUnits[index + 1];
                    this.enemyUnits[index + 1] = swap;
                }
            }
        }
    }

    // places a unit in formation around unit 0, the formation mirrored by orientation
    public final void placeFormationUnit(byte unit, int orientation) {
        switch(orientation) {
            case 1:
                switch(unit) {
                    case 1:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 2:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 3:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 4:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 5:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 6:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 7:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 8:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 2);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 9:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                    default:
                        return;
                }
            case 2:
                switch(unit) {
                    case 1:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 2:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 3:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 4:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 5:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 6:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 7:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 8:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 2);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 9:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                    default:
                        return;
                }
            case 3:
                switch(unit) {
                    case 1:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 2:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 3:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 4:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 5:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 6:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 7:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 8:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 2);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 9:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                    default:
                        return;
                }
            case 4:
                switch(unit) {
                    case 1:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 2:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 3:
                        this.enemyX[unit] = this.enemyX[0];
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 4:
                        this.enemyX[unit] = (byte)(this.enemyX[0] + 1);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 5:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 6:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 1);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 7:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] - 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 8:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 2);
                        this.enemyY[unit] = this.enemyY[0];
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                        return;
                    case 9:
                        this.enemyX[unit] = (byte)(this.enemyX[0] - 2);
                        this.enemyY[unit] = (byte)(this.enemyY[0] + 1);
                        this.grid[this.enemyY[unit]][this.enemyX[unit]] |= 128;
                        this.enemyStates[unit] = 0;
                    default:
                        return;
                }
        }
    }

    /**
     * Only the four diagonal directions map to a formation orientation: (1,-1) to 1, (1,1) to 2,
     * (-1,1) to 3 and (-1,-1) to 4. Any other pair places no units.
     */
    public final void placeFormation(byte stepX, byte stepY) {
        byte unit;
        if(stepX == 1 && stepY == -1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.placeFormationUnit(unit, 1);
            }
        } else if(stepX == 1 && stepY == 1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.placeFormationUnit(unit, 2);
            }
        } else if(stepX == -1 && stepY == 1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.placeFormationUnit(unit, 3);
            }
        } else if(stepX == -1 && stepY == -1) {
            for(unit = 1; unit < this.enemyCount; ++unit) {
                this.placeFormationUnit(unit, 4);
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

        for(byte col = 0; col < this.boardWidth; ++col) {
            byte row = 0;

            while(row < this.boardHeight) {
                if(this.grid[row][col] != 2) {
                    ++row;
                    continue;
                }

                this.screen.log((new StringBuffer("j, i:")).append(row).append(",").append(col).toString());
                baseX = col;
                baseY = row;
                this.dirX = this.dirY = 1;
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

        this.enemyX[0] = baseX;
        this.enemyY[0] = baseY;
        this.enemyStates[0] = 0;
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

                this.enemyX[unit] = x;
                this.enemyY[unit] = y;
                this.grid[y][x] |= 128;
                this.enemyStates[unit] = 0;
            }
        } else {
            this.sortEnemyUnitsByWar();
            this.placeFormation(this.dirX, this.dirY);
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

            this.activeX[unit] = x;
            this.activeY[unit] = y;
            this.grid[y][x] |= 64;
            this.activeStates[unit] = 0;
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

            while(row < this.boardHeight) {
                if(this.grid[row][col] == 2) {
                    baseX = col;
                    baseY = row;
                    this.dirX = this.dirY = 1;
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

        this.activeX[0] = baseX;
        this.activeY[0] = baseY;
        this.activeStates[0] = 0;
        this.grid[baseY][baseX] |= 64;

        for(byte unit = 1; unit < this.activeCount; ++unit) {
            byte x;
            byte y;
            do {
                x = (byte)(this.nextRandom() % 2 * this.dirX + baseX);
                y = (byte)(this.nextRandom() % 5 * this.dirY + baseY);
            } while(this.sideOf(this.grid[y][x]) > 0);

            this.activeX[unit] = x;
            this.activeY[unit] = y;
            this.grid[y][x] |= 64;
            this.activeStates[unit] = 0;
        }

        for(byte unit = 0; unit < this.enemyCount; ++unit) {
            byte x;
            byte y;
            do {
                x = (byte)((this.nextRandom() % 2 + 8) * this.dirX + baseX);
                y = (byte)(this.nextRandom() % 5 * this.dirY + baseY);
            } while(this.sideOf(this.grid[y][x]) > 0);

            this.enemyX[unit] = x;
            this.enemyY[unit] = y;
            this.grid[y][x] |= 128;
            this.enemyStates[unit] = 0;
        }

    }

    /**
     * Loads and converts the map, places both sides, then switches the screen to state 20.
     * targetSlots is only allocated when aiMode is above 1. It holds 10 entries, so enemyCount must
     * not exceed 10 in that case.
     */
    public final void initStage() {
        this.loadMap();
        if(this.playerDefending) {
            this.placeEnemies();
        } else {
            this.placeUnits();
        }

        this.screen.setScreen((byte)20);
        if(this.aiMode > 1) {
            this.targetSlots = new byte[10];

            for(byte unit = 0; unit < this.enemyCount; ++unit) {
                this.targetSlots[unit] = 0;
            }

            this.roundCount = 0;
        }

    }

    /**
     * The order of steps matters here. Counts and unit ids are copied and the directions are reset
     * to 1 before initStage. Placement reads these values and may flip the directions to -1.
     * activeActionPoints is computed before the map loads.
     */
    public final void setupPlayerAttack() {
        this.phase = 0;
        this.activeRuler = this.forceRulers[this.playerForce];
        this.enemyRuler = this.cityOwners[this.targetCity];
        this.battleCity = this.targetCity;
        this.activeCount = this.selectedCount;
        int index;
        for(index = 0; index < this.activeCount; ++index) {
            this.activeUnits[index] = this.selectedIds[index];
        }

        for(index = 0; index < this.activeCount; ++index) {
            this.activeStates[index] = 0;
        }

        this.enemyCount = this.cityGeneralCounts[this.battleCity];

        for(index = 0; index < this.enemyCount; ++index) {
            this.enemyUnits[index] = this.assignedGenerals[this.battleCity][index];
        }

        for(index = 0; index < this.enemyCount; ++index) {
            this.enemyStates[index] = 0;
        }

        this.playerDefending = false;
        this.dirX = 1;
        this.dirY = 1;
        this.sideX = 1;
        this.sideY = 1;
        this.turnCount = 0;
        this.enemyActionPoints = 0;
        this.enemyGold = this.gold[this.battleCity];
        this.enemyFood = this.cityFood[this.battleCity];
        this.playerTurn = true;

        this.retreatCursor = -1;
        // activeActionPoints is passed in as well as assigned, so the previous value feeds the new one.
        this.activeActionPoints = this.computeActionPoints(this.activeUnits, this.activeCount, this.activeStates, this.activeActionPoints);
        this.initStage();
        this.screen.initUnits();
        this.screen.initMap();
        this.screen.initPanels();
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
     * Adds generalSoldiers for each unit whose state is 0 or above 3. States 1 to 3 contribute
     * nothing. The sum is a short, so large totals wrap.
     */
    public final short sumActiveTroops(short[] units, byte count, byte[] states)
    {
        short total = 0;

        for(byte index = 0; index < count; ++index) {
            if(states[index] == 0 || states[index] > 3) {
                total += this.generalSoldiers[units[index]];
            }
        }

        return total;
    }

    /**
     * Picks a range from the value in steps of 1000. 2500 gives 20 and 9999 gives 42. Values from
     * 11000 up give 0. Negative values above -1000 fall into tier 0 and give 10.
     */
    public final int baseActionPoints(short value) {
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
     * Uses the same 1000-wide tiers as baseActionPoints. 2500 gives 32 and 10500 gives 60. Values
     * from 11000 up give 0.
     */
    public final byte maxActionPoints(short value) {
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

  /**
   * The result is clamped to maxStat of the picked unit, so the bonus cannot push it past the
   * maximum.
   */
  public final byte computeActionPoints(short[] units, byte count, byte[] states, byte bonus) {
    short unit = sumActiveTroops(units, count, states);
    byte value = (byte) (baseActionPoints(unit) + bonus);
    byte max = maxActionPoints(unit);
    if (value > max) {
      value = max;
    }
    return value;
  }

  /**
   * The checks run from highest to lowest, so the first match wins. Values of 85 and above reach
   * the top four ranks only with enough level as well.
   */
  public final byte stratagemCount(short unitId) {
    byte value = generalIntelligence[unitId];
    byte level = generalLevels[unitId];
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
  public final byte stratagemCost(byte type) {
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
    if (x < boardWidth - 1)
      if (((grid[y][x] | grid[y][x + 1]) & 0xC0) == 192)
        flags |= 16;
      else if ((grid[y][x] & grid[y][x + 1] & 0xC0) != 0)
        flags |= 1;
    if (y > 0)
      if (((grid[y][x] | grid[y - 1][x]) & 0xC0) == 192)
        flags |= 16;
      else if ((grid[y][x] & grid[y - 1][x] & 0xC0) != 0)
        flags |= 1;
    if (y < boardHeight - 1)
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
  public final boolean canUseStratagem(int i, int j, byte TileState, boolean enemy) {
    byte[] fromX, fromY, toX, toY;
    if (enemy) {
      fromX = activeX;
      fromY = activeY;
      toX = enemyX;
      toY = enemyY;
    } else {
      fromX = enemyX;
      fromY = enemyY;
      toX = activeX;
      toY = activeY;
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
      return true;

    return false;
  }

  // Result packs the effect kind in bits 24-31, the stamina loss in bits 16-23 and the amount below;
  // -1 means the action failed.
  public final int computeStrikeValue(short attacker, short defender, byte type, short cap) {
    int low = 0;
    int base = 0;
    if (type == 8) {
      if (defender != activeUnits[0] && defender != enemyUnits[0] && tryPersuade(attacker, defender)) {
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
    if ((staminaLoss = 20 + random.nextInt() % 4) >= generalHealth[defender]) {
      staminaLoss = generalHealth[defender] - 1;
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
    if (generalLevels[attacker] > generalLevels[defender]) {
      value += value * (1 + (generalLevels[attacker] - generalLevels[defender]) / 10);
    }
    // The random spread is -29 to +29, because % keeps the sign of nextInt().
    int amount = value + (random.nextInt() % 30);
    // Type 5 hits food, so it is capped by the caller's cap. All other types are capped by the
    // defender's remaining strength.
    if (type == 5) {
      if (amount > cap) {
        amount = cap;
      }
    } else if (amount > generalSoldiers[defender]) {
      amount = generalSoldiers[defender];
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
        generalSoldiers[unitId] -= amount;
        break;

      case 2: // Health pts change
        generalHealth[unitId] -= staminaLoss;
        break;

      case 3: // Food loss
        if (isPlayerAction)
          enemyFood -= amount;
        else
          activeFood -= amount;
        break;

      case 4: // Strength and Health pts Change
        generalSoldiers[unitId] -= amount;
        generalHealth[unitId] -= staminaLoss;
        break;

      case 5: // General won over to the other side
        // When the receiving side already holds 10 units, the unit goes to the active slot's
        // cityHiddenGenerals instead. Its cell only loses its side bits.
        effectTargets[selectIdx] = 3;
        if (isPlayerAction) {
          if (activeCount == 10) {
            cityHiddenGenerals[battleCity] = appendShort(cityHiddenGenerals[battleCity], cityHiddenCounts[battleCity], unitId);
            cityHiddenCounts[battleCity]++;
            grid[enemyY[selectIdx]][enemyX[selectIdx]] = (byte) (grid[enemyY[selectIdx]][enemyX[selectIdx]] & 0x3f);
          } else {
            activeUnits[activeCount] = enemyUnits[selectIdx];
            activeX[activeCount] = enemyX[selectIdx];
            activeY[activeCount] = enemyY[selectIdx];
            activeStates[activeCount] = 0;
            // Clear both side bits first, then set the new side's bit: 0x40 for activeUnits, 0x80
            // for enemyUnits.
            grid[enemyY[selectIdx]][enemyX[selectIdx]] = (byte) (grid[enemyY[selectIdx]][enemyX[selectIdx]] & 0x3f);
            grid[enemyY[selectIdx]][enemyX[selectIdx]] = (byte) (grid[enemyY[selectIdx]][enemyX[selectIdx]] | 0x40);
            activeCount++;
          }
        } else if (enemyCount == 10) {
          cityHiddenGenerals[battleCity] = appendShort(cityHiddenGenerals[battleCity], cityHiddenCounts[battleCity], unitId);
          cityHiddenCounts[battleCity]++;
          grid[activeY[selectIdx]][activeX[selectIdx]] = (byte) (grid[activeY[selectIdx]][activeX[selectIdx]] & 0x3f);
        } else {
          enemyUnits[enemyCount] = activeUnits[selectIdx];
          enemyX[enemyCount] = activeX[selectIdx];
          enemyY[enemyCount] = activeY[selectIdx];
          grid[activeY[selectIdx]][activeX[selectIdx]] = (byte) (grid[activeY[selectIdx]][activeX[selectIdx]] & 0x3f);
          grid[activeY[selectIdx]][activeX[selectIdx]] = (byte) (grid[activeY[selectIdx]][activeX[selectIdx]] | 0x80);
          enemyStates[enemyCount] = 0;
          enemyCount = (byte) (enemyCount + 1);
        }
        break;

      case 6: // Troop loss, also for the units next to the target
        generalSoldiers[unitId] -= amount;
        if (isPlayerAction) {
          for (byte idx = 0; idx < enemyCount; idx = (byte) (idx + 1)) {
            // Only units whose state is 0 or at least 4 take splash damage, so states 1 to 3 are
            // skipped. Strength is floored at 0 rather than going negative.
            if (enemyStates[idx] <= 0 || enemyStates[idx] >= 4) {
              if (Math.abs(enemyX[idx] - enemyX[selectIdx]) + Math.abs(enemyY[idx] - enemyY[selectIdx]) != 1)
                continue;
              if (generalSoldiers[enemyUnits[idx]] >= amount)
                generalSoldiers[enemyUnits[idx]] -= amount;
              else
                generalSoldiers[enemyUnits[idx]] = 0;
            }
          }
        } else {
          for (byte idx = 0; idx < activeCount; idx = (byte) (idx + 1)) {
            if (activeStates[idx] <= 0 || activeStates[idx] >= 4) {
              if (Math.abs(activeX[idx] - activeX[selectIdx]) + Math.abs(activeY[idx] - activeY[selectIdx]) != 1)
                continue;
              if (generalSoldiers[activeUnits[idx]] >= amount)
                generalSoldiers[activeUnits[idx]] -= amount;
              else
                generalSoldiers[activeUnits[idx]] = 0;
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
            if (enemyStates[idx] <= 0 || enemyStates[idx] >= 4)
              if (Math.abs(enemyX[idx] - enemyX[selectIdx]) + Math.abs(enemyY[idx] - enemyY[selectIdx]) == 1)
                enemyStates[idx] = 7;
          }
        } else {
          for (byte idx = 0; idx < activeCount; idx = (byte) (idx + 1)) {
            if (activeStates[idx] <= 0 || activeStates[idx] >= 4) {
              if (Math.abs(activeX[idx] - activeX[selectIdx]) + Math.abs(activeY[idx] - activeY[selectIdx]) != 1)
                continue;
              activeStates[idx] = 7;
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
            if (enemyStates[idx] <= 0 || enemyStates[idx] >= 4) {
              // The distance here is measured from the acting unit at sourceIdx, not from the
              // selected target.
              if (Math.abs(activeX[sourceIdx] - enemyX[idx]) + Math.abs(activeY[sourceIdx] - enemyY[idx]) != 1)
                continue;
              if (generalSoldiers[enemyUnits[idx]] >= amount)
                generalSoldiers[enemyUnits[idx]] -= amount;
              else
                generalSoldiers[enemyUnits[idx]] = 0;
            }
          }
        } else {
          for (byte idx = 0; idx < activeCount; idx = (byte) (idx + 1)) {
            if (activeStates[idx] <= 0 || activeStates[idx] >= 4) {
              if (Math.abs(enemyX[sourceIdx] - activeX[idx]) + Math.abs(enemyY[sourceIdx] - activeY[idx]) != 1)
                continue;
              if (generalSoldiers[activeUnits[idx]] >= amount)
                generalSoldiers[activeUnits[idx]] -= amount;
              else
                generalSoldiers[activeUnits[idx]] = 0;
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
    switch (generalWar[unitId] / 10) {
      default:
        generalWar[unitId] += 6;
        break;
      case 5:
        generalWar[unitId] += 5;
        break;
      case 6:
        generalWar[unitId] += 4;
        break;
      case 7:
        generalWar[unitId] += 3;
        break;
      case 8:
        generalWar[unitId] += 2;
        break;
      case 9:
        break;
    }
  }

  public final void updateLevel(short unitId) { // level from experience points, capped at 30000
    byte level = 0;
    // A negative value can only come from short overflow, so it is treated as the 30000 cap.
    if (generalExperience[unitId] < 0)
      generalExperience[unitId] = 30000;
    // For example, 12000 points gives level 5. The thresholds are 2000, 4000, 7000, 10000, 15000,
    // 20000 and 30000.
    if (generalExperience[unitId] < 2000)
      level = 1;
    else if (generalExperience[unitId] < 4000)
      level = 2;
    else if (generalExperience[unitId] < 7000)
      level = 3;
    else if (generalExperience[unitId] < 10000)
      level = 4;
    else if (generalExperience[unitId] < 15000)
      level = 5;
    else if (generalExperience[unitId] < 20000)
      level = 6;
    else if (generalExperience[unitId] < 30000)
      level = 7;
    else {
      generalExperience[unitId] = 30000;
      level = 8;
    }
    // The level only ever rises. generalWar is raised once per update, even when the level jumps
    // by several steps.
    if (generalLevels[unitId] < level) {
      generalLevels[unitId] = level;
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
    currentGeneral = activeUnits[0];
    collectRetreatCities(battleCity);
    if ((candidateCityCount != 0) || (currentGeneral != activeRuler)) {
      retreatCursor = 0;
      screen.selectionActive = true;
    } else {
      if (!markUnitKilled(currentGeneral, true)) {
        return false;
      }
      currentGeneral = activeUnits[retreatCursor];
      phase = 0;
    }
    return true;
  }

  public final void selectUnit(short unitId) {
    currentGeneral = unitId;
    byte index = findIndex(activeUnits, activeCount, unitId);
    collectRetreatCities(battleCity);
    if (index == 0) {
      if ((candidateCityCount != 0) || (currentGeneral != activeRuler)) {
        retreatCursor = 0;
      } else {
        screen.screenState = 18;
      }
    } else {
      // A negative counter marks a single chosen unit by its index. advanceTurn then ends
      // selection instead of stepping through units.
      retreatCursor = (byte)(-index);
    }
    screen.selectionActive = true;
  }

  public final byte findGroupIndex(short slotId) {
    // Slot 0 is never searched, so 0 doubles as the "not found" result.
    for (byte i = 1; i <= 20; i = (byte) (i + 1)) {
      if (forceRulers[i] == slotId) {
        return i;
      }
    }
    return 0;
  }

  public final void moveGovernorToFront(byte slot) {
    // If the leader is not in the list, leaderPos stays 0 and only entry 0 is overwritten.
    byte leaderPos = 0; // position of the slot's leader in its list
    for (byte idx = 0; idx < cityGeneralCounts[slot]; idx = (byte) (idx + 1)) {
      if (assignedGenerals[slot][idx] == cityGovernors[slot]) {
        leaderPos = idx;
        break;
      }
    }
    short leader = cityGovernors[slot]; // the leader becomes the first entry of the slot
    // Shifting right from leaderPos overwrites the leader's old position and keeps the others in
    // order.
    for (byte idx = leaderPos; idx > 0; idx = (byte) (idx - 1)) {
      assignedGenerals[slot][idx] = assignedGenerals[slot][idx - 1];
    }
    assignedGenerals[slot][0] = leader;
  }

  public final void addUnit(short unitId, byte slotIndex, short leaderId) {
    assignedGenerals[slotIndex][cityGeneralCounts[slotIndex]] = unitId;
    cityGeneralCounts[slotIndex] = (byte) (cityGeneralCounts[slotIndex] + 1);
    citySoldiers[slotIndex] += generalSoldiers[unitId];
    // The first unit added to an unowned slot makes the slot the leader's. It registers the slot
    // in the leader's group and becomes the target.
    if (cityOwners[slotIndex] == 0) {
      byte groupIndex = findGroupIndex(leaderId); //Search selected Leader
      forceCities[groupIndex][forceCityCounts[groupIndex]] = slotIndex;
      forceCityCounts[groupIndex] = (byte) (forceCityCounts[groupIndex] + 1);
      cityOwners[slotIndex] = leaderId;
      cityGovernors[slotIndex] = unitId;
    } else if (unitId == leaderId) {
      cityGovernors[slotIndex] = unitId;
      moveGovernorToFront(slotIndex);
    }
  }

  public final void markUnitDone() {
    byte unitIndex;
    // The absolute counter indexes one combined list: values below activeCount are own units, and
    // the rest are enemy units offset by activeCount. Masking with 0x3f removes the unit from the
    // board while keeping the terrain.
    if ((unitIndex = (byte) Math.abs(retreatCursor)) < activeCount) {
      activeStates[unitIndex] = 1;
      grid[activeY[unitIndex]][activeX[unitIndex]] = (byte) (grid[activeY[unitIndex]][activeX[unitIndex]] & 0x3f);
    } else {
      byte enemyIndex = (byte) (unitIndex - activeCount);
      enemyStates[enemyIndex] = 1;
      grid[enemyY[enemyIndex]][enemyX[enemyIndex]] = (byte) (grid[enemyY[enemyIndex]][enemyX[enemyIndex]] & 0x3f);
    }
  }

  public final void cedeCityToAttacker() {
    // The size is decremented first, so removeAt defaults to the new last position. If battleCity
    // is not found, the shift loop does nothing and the last entry is dropped.
    forceCityCounts[playerForce] = (byte) (forceCityCounts[playerForce] - 1);
    byte removeAt = forceCityCounts[playerForce];
    for (byte idx = 0; idx < forceCityCounts[playerForce]; idx = (byte) (idx + 1))
      if (forceCities[playerForce][idx] == battleCity) {
        removeAt = idx;
        break;
      }

    for (byte idx = removeAt; idx < forceCityCounts[playerForce]; idx = (byte) (idx + 1))
      forceCities[playerForce][idx] = forceCities[playerForce][idx + 1];

    forceCities[currentForce][forceCityCounts[currentForce]] = battleCity;
    forceCityCounts[currentForce] = (byte) (forceCityCounts[currentForce] + 1);
    cityOwners[battleCity] = forceRulers[currentForce];
    cityGovernors[battleCity] = enemyUnits[0];
  }

  public final void settlePlayerDefeat() {
    byte unitCount = 0; // units that stay in the list
    // This compacts enemyUnits in place, keeping only states 0 or above 3. The state arrays are not
    // compacted along with it.
    for (byte i = 0; i < enemyCount; i = (byte) (i + 1)) {
      if (enemyStates[i] == 0 || enemyStates[i] > 3) {
        enemyUnits[unitCount++] = enemyUnits[i];
      }
    }
    enemyCount = unitCount;
    for (byte i = 0; i < activeCount; i = (byte) (i + 1)) {
      // Units in state 2 move to enemyUnits while there is room for 10. The rest go to the active
      // slot's cityHiddenGenerals.
      if (activeStates[i] == 2) {
        if (enemyCount < 10) {
          randomizeLoyalty(activeUnits[i]);
          enemyUnits[enemyCount++] = activeUnits[i];
        } else {
          cityHiddenGenerals[battleCity] = appendShort(cityHiddenGenerals[battleCity], cityHiddenCounts[battleCity], activeUnits[i]);
          cityHiddenCounts[battleCity] = (byte) (cityHiddenCounts[battleCity] + 1);
        }
      }
    }
    gold[battleCity] = enemyGold;
    cityFood[battleCity] = enemyFood;
    if (activeCommanderGone) {
      gold[battleCity] += activeGold;
      cityFood[battleCity] += activeFood;
      // Gold and food are capped at 9999, as they are in advanceTurn.
      if (gold[battleCity] > 9999) {
        gold[battleCity] = 9999;
      }
      if (cityFood[battleCity] > 9999) {
        cityFood[battleCity] = 9999;
      }
    }
    setGarrison(enemyUnits, enemyCount);
    if (battleResult > 1) {
      screen.screenState = 8;
      runAnimationLoop();
      phase = 0;
      if (forceCityCounts[playerForce] <= 0) {
        battleResult = 3;
      }
    }
  }

  public final void advanceTurn(byte slot) {
    if (slot > 0) {
      addUnit(currentGeneral, slot, activeRuler);
    } else {
      cityHiddenGenerals[battleCity] = appendShort(cityHiddenGenerals[battleCity], cityHiddenCounts[battleCity], currentGeneral);
      cityHiddenCounts[battleCity] = (byte) (cityHiddenCounts[battleCity] + 1);
    }
    // Only the first unit (counter 0) carries the base attack and defence into the slot.
    if (retreatCursor == 0 && slot > 0) {
      gold[slot] += activeGold;
      cityFood[slot] += activeFood;
      if (gold[slot] > 9999) {
        gold[slot] = 9999;
      }
      if (cityFood[slot] > 9999) {
        cityFood[slot] = 9999;
      }
    }
    if (retreatCursor >= 0) {
      screen.recenterView = true;
      retreatCursor++;
      byte i;
      // skip units that are out of action
      for (i = retreatCursor; i < activeCount &&
          (activeStates[i] != 0 && activeStates[i] <= 3); i = (byte) (i + 1)) {
      }
      if (i >= activeCount) {
        if (retreatCursor < activeCount) {
          retreatCursor = activeCount;
        }
        // After own units run out, the counter continues past activeCount into the enemy list,
        // looking only for state 2.
        for (i = (byte) (retreatCursor - activeCount);
            i < enemyCount && enemyStates[i] != 2;
            i = (byte) (i + 1)) {
        }
        // No unit is left, so the turn ends. phase 4 stops the outer loop.
        if (i >= enemyCount) {
          screen.selectionActive = false;
          if (playerDefending) {
            cedeCityToAttacker();
          }
          settlePlayerDefeat();
          phase = 4;
          return;
        }
        collectRetreatCities(battleCity);
        if (candidateCityCount > 0) {
          randomizeLoyalty(enemyUnits[i]);
        }
        retreatCursor = (byte) (activeCount + i);
        currentGeneral = enemyUnits[i];
      } else {
        collectRetreatCities(battleCity);
        retreatCursor = i;
        currentGeneral = activeUnits[retreatCursor];
      }
    } else {
      screen.selectionActive = false;
    }
    markUnitDone();
  }

  public final void collectRetreatCities(byte slot) {
    byte unitCount = 0;
    for (byte idx = 0; idx < neighborCounts[slot]; idx = (byte) (idx + 1)) {
      byte neighbor = neighbors[slot][idx];
      // A neighbour qualifies when it is unowned, or when it belongs to the active leader and
      // holds fewer than 10 units.
      if (activeRuler == cityOwners[neighbor] && cityGeneralCounts[neighbor] < 10 || cityOwners[neighbor] == 0) {
        candidateCities[unitCount++] = neighbor;
      }
    }
    // The -1 end marker means candidateCities needs room for one entry more than the neighbour count.
    candidateCities[unitCount] = -1; // end marker
    candidateCityCount = unitCount;
  }

  public final void runAnimationLoop() {
    long previousTime = System.currentTimeMillis();
    // Each frame takes about 100 ms. The loop only ends when input processing sets phase above 0.
    while (true) {
      if (screen.pendingKey != 0) {
        screen.handleMenuKey();
        // A held input stays pending, so it is processed again on every frame.
        if (!screen.keyHeld) {
          screen.pendingKey = 0;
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
      screen.repaint();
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
        generalSoldiers[unitIds[i]] -= 100;
        if (generalSoldiers[unitIds[i]] < 0) {
          generalSoldiers[unitIds[i]] = 0;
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

  // True when the neighbouring cities that are free or held by the ruler can take the given number of generals.
  public final boolean hasRetreatRoom(byte city, short ruler, int needed) {
    int remaining = needed;
    for (int idx = 0; idx < neighborCounts[city]; idx++) {
      byte neighbor = neighbors[city][idx];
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
    for (byte unit = 0; unit < enemyCount; unit++) {
      if (enemyStates[unit] > 0 && enemyStates[unit] < 4) {
        count++;
      }
    }
    for (byte unit = 0; unit < activeCount; unit++) {
      if (activeStates[unit] == 2) {
        count++;
      }
    }
    return count;
  }

  public final boolean shouldRetreatSimple() {
    int displaced = countDisplacedGenerals();
    if (!hasRetreatRoom(battleCity, enemyRuler, displaced)) {
      return false;
    }
    if (generalSoldiers[enemyUnits[0]] < 100 && generalHealth[enemyUnits[0]] < 40) {
      return true;
    }
    return false;
  }

  public final short attackerStrength() {
    short total = 0;
    for (byte unit = 0; unit < activeCount; unit++) {
      if (activeStates[unit] <= 0 || activeStates[unit] >= 4) {
        total = (short) (total + 500 + generalSoldiers[activeUnits[unit]]);
      }
    }
    return total;
  }

  public final short defenderStrength() {
    short total = 0;
    for (byte unit = 0; unit < enemyCount; unit++) {
      if (enemyStates[unit] <= 0 || enemyStates[unit] >= 4) {
        total = (short) (total + 500 + generalSoldiers[enemyUnits[unit]]);
      }
    }
    return total;
  }

  public final boolean shouldRetreat() {
    if (aiMode == 1) {
      return shouldRetreatSimple();
    }
    if (aiMode == 2) {
      return shouldRetreatNormal();
    }
    return shouldRetreatAdvanced();
  }

  public final int chooseStratagemSimple(byte unit, byte target) {
    byte count = stratagemCount(enemyUnits[unit]);
    byte[] options = new byte[16];
    byte optionCount = 0;
    for (byte stratagem = 0; stratagem < count; stratagem++) {
      // Stratagems 8 and 11 are never chosen by the simple AI. 0, 3 and 4 are skipped against a
      // target with no troops, and 1 against morale below 2. Each option must also be usable and
      // affordable with the current action points.
      if (stratagem != 8 && stratagem != 11
          && (generalSoldiers[activeUnits[target]] != 0 || stratagem != 0 && stratagem != 3 && stratagem != 4)
          && (generalHealth[activeUnits[target]] >= 2 || stratagem != 1)
          && canUseStratagem(unit, target, stratagem, false) && stratagemCost(stratagem) <= enemyActionPoints) {
        options[optionCount] = stratagem;
        optionCount++;
      }
    }
    if (optionCount == 0) {
      return -1;
    }
    return options[nextRandom() % optionCount];
  }

  public final int chooseStratagem(byte unit, byte target) {
    if (aiMode == 1) {
      return chooseStratagemSimple(unit, target);
    }
    if (aiMode == 2) {
      return chooseStratagemNormal(unit, target);
    }
    return chooseStratagemAdvanced(unit, target);
  }

  public final void findStratagemTargets(byte unit, byte[] actions, byte[][] targets, byte[] targetCounts) {
    targets[unit] = new byte[activeCount];
    for (byte target = 0; target < activeCount; target++) {
      if (activeStates[target] <= 0 || activeStates[target] >= 4) {
        int dx = Math.abs(enemyX[unit] - activeX[target]);
        int dy = Math.abs(enemyY[unit] - this.activeY[target]);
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
    return candidates[nextRandom() % count];
  }

  public final byte chooseRetreatCity(short ruler, byte[] candidates, byte count, byte city) {
    if (aiMode == 1) {
      return chooseRetreatCitySimple(ruler, candidates, count, city);
    }
    if (aiMode == 2) {
      return chooseRetreatCityNormal(ruler, candidates, count, city);
    }
    return chooseRetreatCityAdvanced(ruler, candidates, count, city);
  }

  public final byte findRetreatCity() {
    byte[] candidates = new byte[neighborCounts[battleCity]];
    byte count = 0;
    for (int idx = 0; idx < neighborCounts[battleCity]; idx++) {
      byte neighbor = neighbors[battleCity][idx];
      // Friendly cities qualify only below 10 generals, while unowned cities qualify regardless of
      // count.
      if (cityOwners[neighbor] == enemyRuler && cityGeneralCounts[neighbor] < 10 || cityOwners[neighbor] == 0) {
        candidates[count] = neighbor;
        count++;
      }
    }
    if (count > 0) {
      return chooseRetreatCity(enemyRuler, candidates, count, battleCity);
    }
    return -1;
  }

  public final void markRetreated(short general) {
    for (byte unit = 0; unit < enemyCount; unit++) {
      if (enemyUnits[unit] == general) {
        enemyStates[unit] = 1;
        // Masking with 0x3f clears the two occupancy bits so the tile counts as free again.
        grid[enemyY[unit]][enemyX[unit]] &= 0x3f;
        return;
      }
    }
  }

  public final void relocateGeneral(short general, byte city) {
    if (city > 0) {
      addUnit(general, city, enemyRuler);
    } else {
      cityHiddenGenerals[battleCity] = appendShort(cityHiddenGenerals[battleCity], cityHiddenCounts[battleCity], general);
      cityHiddenCounts[battleCity]++;
    }
    markRetreated(general);
  }

  public final void setGarrison(short[] generals, byte count) {
    citySoldiers[battleCity] = sumWeight(generals, count);
    cityGeneralCounts[battleCity] = count;
    for (int idx = 0; idx < count; idx++) {
      assignedGenerals[battleCity][idx] = generals[idx];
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
    for (byte unit = 0; unit < activeCount; unit++) {
      if (activeStates[unit] != 0 && activeStates[unit] <= 3) {
        if (activeStates[unit] == 2) {
          capturedAttackers[capturedAttackerCount++] = activeUnits[unit];
        }
      } else {
        survivingAttackers[survivorCount++] = activeUnits[unit];
      }
    }
    for (int idx = 0; idx < survivorCount; idx++) {
      activeUnits[idx] = survivingAttackers[idx];
    }
    activeCount = survivorCount;
    short[] survivingDefenders = new short[10];
    byte defenderSurvivorCount = 0;
    // The defence is routed when the commander has state 2 or 3, or when no neighbour can take
    // anyone. A routed commander with loyalty 100 marks his kingdom as defeated and is forced to
    // state 3, so the next loop does not keep him as a survivor.
    if (enemyStates[0] == 2 || enemyStates[0] == 3 || findRetreatCity() < 0) {
      defenderRouted = 1;
      if (generalLoyalty[enemyUnits[0]] == 100) {
        targetFaction = findGroupIndex(enemyRuler);
        battleResult = 1;
        enemyStates[0] = 3;
      }
    }
    for (byte unit = 0; unit < enemyCount; unit++) {
      if (enemyStates[unit] != 0 && enemyStates[unit] <= 3) {
        if (enemyStates[unit] == 2) {
          capturedDefenders[capturedDefenderCount++] = enemyUnits[unit];
        }
      } else {
        survivingDefenders[defenderSurvivorCount++] = enemyUnits[unit];
      }
    }
    enemyCount = defenderSurvivorCount;
    for (byte unit = 0; unit < enemyCount; unit++) {
      enemyUnits[unit] = survivingDefenders[unit];
    }
    // Surviving defenders fall back to neighbouring cities; those with nowhere to go are captured.
    for (byte unit = 0; unit < enemyCount; unit++) {
      byte city;
      if ((city = findRetreatCity()) < 0) {
        for (byte rest = unit; rest < enemyCount; rest++) {
          capturedDefenders[capturedDefenderCount++] = enemyUnits[rest];
        }
        break;
      }
      // Only the first survivor carries the defenders' gold and food, and only when the defence
      // was not routed. In the routed case the goods stay in the battle city further down. Both
      // are capped at 9999.
      if (defenderRouted == 0 && unit == 0) {
        gold[city] += enemyGold;
        cityFood[city] += enemyFood;
        if (gold[city] > 9999) {
          gold[city] = 9999;
        }
        if (cityFood[city] > 9999) {
          cityFood[city] = 9999;
        }
      }
      relocateGeneral(enemyUnits[unit], city);
    }
    // Captured attackers also go through findRetreatCity. When it fails, the remaining captives go
    // back to the attacker list, which can add to activeCount past the survivor count.
    for (byte unit = 0; unit < capturedAttackerCount; unit++) {
      byte city;
      if ((city = findRetreatCity()) < 0) {
        byte rest = unit;
        while (rest < capturedAttackerCount) {
          activeUnits[activeCount++] = capturedAttackers[rest];
          rest++;
        }
        break;
      }
      randomizeLoyalty(capturedAttackers[unit]);
      relocateGeneral(capturedAttackers[unit], city);
    }
    for (byte unit = 0; unit < capturedDefenderCount; unit++) {
      // Once the attackers reach 10 generals, further captured defenders go to the city's captive
      // list instead of switching sides. This keeps the garrison at 10 or fewer.
      if (activeCount >= 10) {
        cityHiddenGenerals[battleCity] = appendShort(cityHiddenGenerals[battleCity], cityHiddenCounts[battleCity],
                                                 capturedDefenders[unit]);
        cityHiddenCounts[battleCity]++;
      } else {
        randomizeLoyalty(capturedDefenders[unit]);
        activeUnits[activeCount++] = capturedDefenders[unit];
      }
    }
    setGarrison(activeUnits, activeCount);
    // The city's food and gold are overwritten with what the attackers brought, not added to the
    // city's earlier stock.
    cityFood[battleCity] = activeFood;
    gold[battleCity] = activeGold;
    if (defenderRouted != 0) {
      gold[battleCity] += enemyGold;
      cityFood[battleCity] += enemyFood;
      if (gold[battleCity] > 9999) {
        gold[battleCity] = 9999;
      }
      if (cityFood[battleCity] > 9999) {
        cityFood[battleCity] = 9999;
      }
    }
    phase = 4;
  }

  public final void captureCity() {
    settleBattle();
    byte winner = findGroupIndex(activeRuler);
    byte loser = findGroupIndex(cityOwners[battleCity]);
    // The loser's count is decremented before the search, so if battleCity is not in the list,
    // position is the old last index and the shift loop does nothing. The list is then simply
    // shortened by one.
    forceCityCounts[loser]--;
    byte position = forceCityCounts[loser];
    for (byte idx = 0; idx < forceCityCounts[loser]; idx++) {
      if (forceCities[loser][idx] == battleCity) {
        position = idx;
        break;
      }
    }
    for (byte idx = position; idx < forceCityCounts[loser]; idx++) {
      // Shifts the following entries down by one to fill the gap left by the captured city. The
      // entry at idx + 1 always exists because the count was already reduced.
      forceCities[loser][idx] = forceCities[loser][idx + 1];
    }
    // The winner's city array must have room at index forceCityCounts[winner]. Nothing here
    // grows it.
    forceCities[winner][forceCityCounts[winner]] = battleCity;
    forceCityCounts[winner]++;
    cityOwners[battleCity] = forceRulers[winner];
    cityGovernors[battleCity] = activeUnits[0];
    // Only takes effect when a kingdom loses its last city. targetFaction is set in settleBattle
    // only in the routed commander case, so it may hold an earlier value here.
    if (forceCityCounts[loser] == 0) {
      battleResult = 4;
      this.forceIds[targetFaction] = 0;
    }
  }

  public final boolean shouldUnitRetreat(int unit) {
    if (!hasRetreatRoom(battleCity, enemyRuler, 1)) {
      return false;
    }
    if (generalSoldiers[enemyUnits[unit]] < 100 && generalHealth[enemyUnits[unit]] < 50) {
      return true;
    }
    return false;
  }

  public final short attackerTotal() {
    short total = 0;
    for (byte unit = 0; unit < activeCount; unit++) {
      if (activeStates[unit] <= 0 || activeStates[unit] >= 4) {
        total = (short) (total + 500 + generalSoldiers[activeUnits[unit]]);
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
        if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
          destX--;
        } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
          destY--;
        } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
          destY++;
        } else if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
          destX++;
        }
      } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
        destY--;
      } else if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
        destX--;
      } else if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
        destX++;
      } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
        destY++;
      }
    } else if (dx < 0 && dy >= 0) {
      if (dx + dy < 0) {
        if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
          destX++;
        } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
          destY--;
        } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
          destY++;
        } else if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
          destX--;
        }
      } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
        destY--;
      } else if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
        destX++;
      } else if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
        destX--;
      } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
        destY++;
      }
    } else if (dx >= 0 && dy < 0) {
      if (dx + dy >= 0) {
        if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
          destX--;
        } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
          destY++;
        } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
          destY--;
        } else if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
          destX++;
        }
      } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
        destY++;
      } else if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
        destX--;
      } else if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
        destX++;
      } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
        destY--;
      }
    } else if (dx < 0 && dy < 0) {
      if (dx - dy < 0) {
        if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
          destX++;
        } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
          destY++;
        } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
          destY--;
        } else if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
          destX--;
        }
      } else if (destY < boardHeight - 1 && sideOf(grid[destY + 1][destX]) == 0) {
        destY++;
      } else if (destX < boardWidth - 1 && sideOf(grid[destY][destX + 1]) == 0) {
        destX++;
      } else if (destX > 0 && sideOf(grid[destY][destX - 1]) == 0) {
        destX--;
      } else if (destY > 0 && sideOf(grid[destY - 1][destX]) == 0) {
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
        if (stepX >= 0 && (grid[y][x + 1] & 0xc0) == 0) {
          paths[unit][pathLengths[unit]] = 4;
          x++;
        } else if (stepX < 0 && (grid[y][x - 1] & 0xc0) == 0) {
          paths[unit][pathLengths[unit]] = 3;
          x--;
        } else if (stepY >= 0) {
          paths[unit][pathLengths[unit]] = 2;
          y++;
        } else {
          paths[unit][pathLengths[unit]] = 1;
          y--;
        }
      } else if (stepY >= 0 && (grid[y + 1][x] & 0xc0) == 0) {
        paths[unit][pathLengths[unit]] = 2;
        y++;
      } else if (stepY < 0 && (grid[y - 1][x] & 0xc0) == 0) {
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
    buildPath(enemyX[unit], enemyY[unit], activeX[target], this.activeY[target], actions, paths,
              pathLengths, unit);
  }

  public final void planPath(byte unit, byte target, byte[] actions, byte[][] paths, byte[] pathLengths) {
    if (aiMode == 1) {
      planPathSimple(unit, target, actions, paths, pathLengths);
      return;
    }
    setTarget(unit, target, actions, paths, pathLengths);
  }

  public final void planApproach(byte unit, byte[] actions, byte[][] paths, byte[] pathLengths) {
    if ((enemyStates[unit] & 0x7f) != 0) {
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
    for (byte target = 0; target < activeCount; target++) {
      if (activeStates[target] <= 0 || activeStates[target] >= 4) {
        int dx = Math.abs(enemyX[0] - activeX[target]);
        int dy = Math.abs(enemyY[0] - this.activeY[target]);
        if (dx <= 3 && dy <= 3) {
          // A length of 1 is set as soon as any threat qualifies. This lets planUnit read
          // paths[unit][0] as a target index.
          pathLengths[unit] = 1;
          int unitDx = Math.abs(enemyX[unit] - activeX[target]);
          int unitDy = Math.abs(enemyY[unit] - this.activeY[target]);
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
    if (enemyStates[unit] == 0) {
      findThreatToCommander(unit, actions, paths, pathLengths);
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
    if ((loss = generalSoldiers[general] / 2 + nextRandom() % 100) < 200) {
      loss = 200 + nextRandom() % 100;
    }
    if (loss > generalSoldiers[general]) {
      loss = generalSoldiers[general];
    }
    generalSoldiers[general] -= loss;
  }

  public final void startMelee(int defender, int attacker) {
    try {
      currentGeneral = activeUnits[defender];
      targetGeneral = enemyUnits[attacker];
      screen.defenderId = currentGeneral;
      screen.attackerId = targetGeneral;
      clashTerrain = (byte) (grid[activeY[defender]][activeX[defender]] & 0xf);
      screen.screenState = 2;
      runAnimationLoop();
      phase = 3;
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
    if (enemyActionPoints < 2) {
      return;
    }
    for (byte target = 0; target < activeCount; target++) {
      // An enemy whose state is 0 or negative, or 4 and above, on an orthogonally adjacent tile
      // (Manhattan distance 1) is attacked first instead of taking the planned step.
      if ((activeStates[target] <= 0 || activeStates[target] >= 4)
          && (byte) Math.abs(activeX[target] - enemyX[unit])
              + (byte) Math.abs(this.activeY[target] - enemyY[unit]) == 1) {
        enemyActionPoints -= 2;
        startMelee(target, unit);
        return;
      }
    }
    // Takes the last path entry because buildPath stored the moves reversed. An empty path would
    // read index -1.
    switch (path[pathLengths[unit] - 1]) {
      case 1:
        nextX = enemyX[unit];
        nextY = (byte) (enemyY[unit] - 1);
        break;
      case 2:
        nextX = enemyX[unit];
        nextY = (byte) (enemyY[unit] + 1);
        break;
      case 3:
        nextX = (byte) (enemyX[unit] - 1);
        nextY = enemyY[unit];
        break;
      case 4:
        nextX = (byte) (enemyX[unit] + 1);
        nextY = enemyY[unit];
        break;
      default:
        break;
    }
    byte cost = (byte) getMoveCost(grid[nextY][nextX], generalTroopTypes[enemyUnits[unit]]);
    if (enemyActionPoints >= cost) {
      enemyActionPoints -= cost;
      // Clears the occupancy bits of the old tile and sets bit 0x80 on the new one. This keeps
      // grid consistent with enemyX and enemyY.
      grid[enemyY[unit]][enemyX[unit]] &= 0x3f;
      grid[nextY][nextX] |= 0x80;
      enemyX[unit] = nextX;
      enemyY[unit] = nextY;
      pathLengths[unit]--;
      // Stepped onto an ambush tile.
      if ((grid[nextY][nextX] & 0x20) != 0) {
        statusMessage = "\u4e2d\u8ba1\u8c0b\u5341\u9762\u57cb\u4f0f";
        screen.screenState = 100;
        runAnimationLoop();
        phase = 0;
        applyAmbushLosses(enemyUnits[unit]);
      }
    }
  }

  public final void castStratagem(byte unit, byte action, byte[] targets, byte[] targetCounts) {
    // Picks a random recorded target; targetCounts[unit] must be above zero. chooseStratagem is
    // evaluated again, and it may pick at random, so the stratagem can differ from the one found
    // while planning.
    byte target = targets[nextRandom() % targetCounts[unit]];
    byte stratagem;
    if ((stratagem = (byte) chooseStratagem(unit, target)) < 0) {
      return;
    }
    enemyActionPoints -= stratagemCost(stratagem);
    int effect;
    if ((effect = computeStrikeValue(enemyUnits[unit], activeUnits[target], stratagem, activeFood)) > 0) {
      setStatusMessage(effect, stratagem);
      short troopsBefore = generalSoldiers[activeUnits[target]];
      applyEffect(activeUnits[target], activeStates, target, unit, effect, false);
      // Merit grows by the number of troops the target actually lost.
      generalExperience[enemyUnits[unit]] += troopsBefore - generalSoldiers[activeUnits[target]];
      updateLevel(enemyUnits[unit]);
    } else {
      statusMessage = "\u8ba1\u7b56\u5931\u8d25\uff01";
    }
    screen.screenState = 100;
    runAnimationLoop();
    phase = 0;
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
        screen.screenState = 3;
        runAnimationLoop();
        phase = 0;
        relocateGeneral(enemyUnits[unit], findRetreatCity());
        break;
      default:
        break;
    }
    // Short pause with repaints so each AI action is visible on screen.
    try {
      for (int step = 0; step < 5; step++) {
        Thread.sleep(100L);
        screen.repaint();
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
    byte[] actions = new byte[enemyCount];
    byte[][] paths = new byte[enemyCount][];
    byte[] pathLengths = new byte[enemyCount];
    while (lastPoints != enemyActionPoints && enemyActionPoints >= 2) {
      System.gc();
      lastPoints = enemyActionPoints;
      for (byte unit = 0; unit < enemyCount; unit++) {
        actions[unit] = 0;
        pathLengths[unit] = 0;
      }
      planCommander(actions, paths, pathLengths);
      // A commander retreat ends the whole turn at once and leaves the rest to the screen-5
      // handler.
      if (actions[0] == 3) {
        screen.screenState = 5;
        runAnimationLoop();
        return;
      }
      for (byte unit = 1; unit < enemyCount; unit++) {
        // Only units whose low 5 state bits are clear get an action. Units retreated, captured or
        // otherwise marked are skipped.
        if ((enemyStates[unit] & 0x1f) == 0) {
          if (shouldUnitRetreat(unit)) {
            actions[unit] = 3;
          } else {
            planApproach(unit, actions, paths, pathLengths);
          }
        }
      }
      // Execution resumes from startIndex after a unit's action sets phase above 0, such as a
      // melee or a message screen. The method returns so the caller can handle that state, then
      // continues from the next unit on re-entry.
      for (byte unit = this.startIndex; unit < enemyCount; unit++) {
        System.gc();
        if ((enemyStates[unit] & 0x1f) == 0) {
          executeAction(unit, actions[unit], paths[unit], pathLengths);
          if (phase > 0) {
            this.startIndex = (byte) (unit + 1);
            return;
          }
        }
      }
      this.startIndex = 0;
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

    public final void runAiDefenceTurn() {
        if (this.aiMode == 1) {
            this.runAiTurn();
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
    public final boolean checkCityEntered(final byte unit) {
        // a unit standing on a tile of type 2 ends the battle
        if ((this.grid[this.enemyY[unit]][this.enemyX[unit]] & 0xf) == 2) {
            this.screen.screenState = 21;
            this.runAnimationLoop();
            return true;
        }

        return false;
    }

    public final void planTurn(final byte[] actions, final byte[][] paths, final byte[] marks) {
        if (this.shouldRetreat()) {
            actions[0] = 3;
            return;
        }
        this.planApproach((byte) 0, actions, paths, marks);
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
        while (lastPoints != this.enemyActionPoints && this.enemyActionPoints >= 2) {
            System.gc();
            lastPoints = this.enemyActionPoints;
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
                this.screen.screenState = 5;
                this.runAnimationLoop();
                return;
            }

            // Units whose low 5 state bits are non-zero are skipped, both here and when executing.
            // Planning starts at 1 because slot 0 was handled by planTurn.
            for (byte unit = 1; unit < this.enemyCount; unit++) {
                if ((this.enemyStates[unit] & 0x1f) == 0) {
                    if (this.shouldUnitRetreat(unit)) {
                        actions[unit] = 3;
                    }
                    else {
                        this.planApproach(unit, actions, paths, marks);
                    }
                }
            }

            // Starts at startIndex rather than 0, so units that already acted before an
            // interrupted pass do not act twice. runLoop resets startIndex to 0 when a new enemy
            // phase begins.
            for (byte unit = this.startIndex; unit < this.enemyCount; unit++) {
                System.gc();
                if ((this.enemyStates[unit] & 0x1f) == 0) {
                    this.executeAction(unit, actions[unit], paths[unit], marks);
                    // A unit that reaches a type-2 tile ends the battle at once. phase 4 makes
                    // runLoop return.
                    if (this.checkCityEntered(unit)) {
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
            this.startIndex = 0;
            System.gc();
        }
    }

    public final void runAiAttackTurn() {
        if (this.aiMode == 1) {
            this.playAiTurns();
        }
        else if (this.aiMode == 2) {
            this.runAiAttackTurnNormal();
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
                this.playerPhase = true;
                this.turnCount++;
                this.playerTurn = true;
                // On the first turn the player keeps the action points it was given. Recalculation
                // only starts from turn 2.
                if (this.turnCount > 1) {
                    this.activeActionPoints = this.computeActionPoints(this.activeUnits, this.activeCount, this.activeStates, this.activeActionPoints);
                }

                this.runAnimationLoop();
            }
            else if (this.phase == 2 || this.phase == 5 || this.phase == 6) {
                this.phase = 0;
                this.runAnimationLoop();
            }

            if (this.phase == 1) {
                this.phase = 0;
                this.updateStatusEffects(this.activeUnits, this.activeCount, this.activeStates);
                // Enemy action points are recomputed at each hand-over. startIndex is reset so
                // playAiTurns begins again from the first unit.
                this.enemyActionPoints = this.computeActionPoints(this.enemyUnits, this.enemyCount, this.enemyStates, this.enemyActionPoints);
                this.playerTurn = false;
                this.playerPhase = false;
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

            if (this.playerDefending) {
                this.runAiAttackTurn();
            }
            else {
                this.runAiDefenceTurn();
            }

            // Phase 3 set during the enemy moves ends this call before supplies are charged.
            if (this.phase == 3) {
                return;
            }

            this.updateStatusEffects(this.enemyUnits, this.enemyCount, this.enemyStates);
            // both sides use up supplies every round
            this.activeFood -= (this.sumActiveTroops(this.activeUnits, this.activeCount, this.activeStates) - 1) / 250 + 1;
            if (this.activeFood <= 0) {
                this.activeFood = 0;
                this.screen.screenState = 7;
                this.runAnimationLoop();
                return;
            }

            // Same charge for the other side. Running out sets screen state 6 but does not return,
            // so the rest of the round still runs.
            this.enemyFood -= (this.sumActiveTroops(this.enemyUnits, this.enemyCount, this.enemyStates) - 1) / 250 + 1;
            if (this.enemyFood <= 0) {
                this.enemyFood = 0;
                this.screen.screenState = 6;
            }

            // Turn 30 is the limit. A manual battle stops here on screen 20. An auto battle only
            // gets screen state 22 set and keeps looping.
            if (this.turnCount == 30) {
                if (!this.playerDefending) {
                    this.screen.screenState = 20;
                    this.runAnimationLoop();
                    return;
                }

                this.screen.screenState = 22;
            }

            this.screen.endRound();
        }
    }

    /**
     * Prepares a fresh board before a fight. It sizes both sides from general strength, clears the
     * grid and places fixed terrain when clashTerrain is 2.
     */
    public final void resetBoard() {
        this.siegeLayout = false;
        if (this.generalSoldiers[this.currentGeneral] == 0) {
            this.playerPieceCount = 1;
        }
        else {
            // One slot when strength is 0, otherwise 2 plus one per started 100 strength. For
            // example, 1 to 100 gives 2, 101 to 200 gives 3, and 250 gives 4.
            this.playerPieceCount = (byte) ((this.generalSoldiers[this.currentGeneral] - 1) / 100 + 2);
        }

        if (this.generalSoldiers[this.targetGeneral] == 0) {
            this.enemyPieceCount = 1;
        }
        else {
            this.enemyPieceCount = (byte) ((this.generalSoldiers[this.targetGeneral] - 1) / 100 + 2);
        }

        for (byte col = 0; col < this.clashBoardWidth; col++) {
            for (byte row = 0; row < this.clashBoardHeight; row++) {
                this.clashBoard[row][col] = 0;
            }
        }

        for (byte index = 0; index < 4; index++) {
            this.playerKindOrders[index] = 0;
        }

        // The two layouts mirror each other left to right depending on playerPhase. playerKindOrders is
        // set to 1 only in the second layout.
        if (this.clashTerrain == 2) {
            this.screen.setupBoard(this.playerPhase);
            // 32 marks a blocked tile
            if (this.playerPhase) {
                this.clashBoard[0][11] = 32;
                this.clashBoard[6][11] = 32;
                this.clashBoard[1][11] = 32;
                this.clashBoard[5][11] = 32;
                this.clashBoard[3][9] = 32;
                this.clashBoard[0][6] = 2;
                this.clashBoard[1][10] = 16;
                this.clashBoard[6][6] = 2;
                this.clashBoard[5][10] = 16;
                for (byte col = 6; col < 10; col++) {
                    this.clashBoard[1][col] = 32;
                    this.clashBoard[5][col] = 32;
                }
            }
            else {
                this.clashBoard[0][4] = 32;
                this.clashBoard[6][4] = 32;
                this.clashBoard[1][4] = 32;
                this.clashBoard[5][4] = 32;
                this.clashBoard[3][6] = 32;
                this.clashBoard[0][9] = 2;
                this.clashBoard[1][5] = 16;
                this.clashBoard[6][9] = 2;
                this.clashBoard[5][5] = 16;
                for (byte col = 6; col < 10; col++) {
                    this.clashBoard[1][col] = 32;
                    this.clashBoard[5][col] = 32;
                }
                for (byte index = 0; index < 4; index++) {
                    this.playerKindOrders[index] = 1;
                }
            }

            // siegeLayout is true only after a clashTerrain 2 layout. assignEnemyOrders uses it to choose
            // which order routine runs.
            this.siegeLayout = true;
        }

        this.initTacticPoints();
        this.pendingResult = 0;
        this.playerTacticEffect = 0;
        this.enemyTacticEffect = 0;
        this.damageAmount = 0;
        this.battleOutcome = 0;
        this.bonusIndex = 0;
        this.splashTimerOpponents = 0;
        this.splashTimerPlayers = 0;
        this.attackerIsEnemy = false;

        for (byte index = 0; index < 4; index++) {
            this.playerKindTotals[index] = 0;
            this.enemyKindTotals[index] = 0;
        }

        this.screen.setScreen((byte) 21);
        this.screen.cursorIndex = 1;
        this.screen.cursorLocked = false;
    }

    /**
     * Runs until phase becomes non-zero. A pending canvas event is handled before the phase check,
     * so the event that ends the phase is still processed.
     */
    public final void paintLoop() {
        long lastFrame = System.currentTimeMillis();

        while (true) {
            if (this.screen.pendingKey != 0) {
                this.screen.handleMenuKey();
                this.screen.pendingKey = 0;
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

            this.screen.repaint();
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

        for (int index = 1; index < this.playerPieceCount; index++) {
            if (this.pieceOnBoard[0][index]) {
                playerAmount += this.pieceTroops[0][index];
            }
        }

        for (int index = 1; index < this.enemyPieceCount; index++) {
            if (this.pieceOnBoard[1][index]) {
                enemyAmount += this.pieceTroops[1][index];
            }
        }

        if (playerAmount > 300 && enemyAmount < 100) {
            return true;
        }

        return false;
    }

    public final void setPrioritiesSimple(final int round) {
        // Charge orders (2) need both the endgame test and at least round 4. Otherwise every enemy
        // slot gets order 1.
        if (this.isEndgame() && round >= 4) {
            for (int index = 0; index < this.enemyPieceCount; index++) {
                this.unitOrders[1][index] = 2;
            }

            return;
        }

        for (int index = 0; index < this.enemyPieceCount; index++) {
            this.unitOrders[1][index] = 1;
        }
    }

    public final void assignOrders(final int round) {
        if (this.aiMode == 1) {
            this.setPrioritiesSimple(round);
        }
        else if (this.aiMode == 2) {
            this.setPriorities(round);
        }
        else {
            this.setPrioritiesAdvanced(round);
        }
    }

    public final void setPrioritiesAltSimple(final int round) {
        if (this.isEndgame() && round >= 4) {
            for (int index = 0; index < this.enemyPieceCount; index++) {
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

        for (int index = 1; index < this.enemyPieceCount; index++) {
            this.unitOrders[1][index] = 0;
        }
    }

    public final void assignOrdersAlt(final int round) {
        if (this.aiMode == 1) {
            this.setPrioritiesAltSimple(round);
        }
        else if (this.aiMode == 2) {
            this.setPrioritiesAlt(round);
        }
        else {
            this.setPrioritiesAltAdvanced(round);
        }
    }

    public final void assignOrdersFallback(final int round) {
        if (this.aiMode == 1) {
            this.setPrioritiesAltSimple(round);
        }
        else if (this.aiMode == 2) {
            this.setPrioritiesFallback(round);
        }
        else {
            this.setPrioritiesFallbackAdvanced(round);
        }
    }

    public final void assignEnemyOrders(final int round) {
        if (this.siegeLayout) {
            if (this.playerPhase) {
                this.assignOrders(round);
                return;
            }

            this.assignOrdersAlt(round);
            return;
        }

        this.assignOrdersFallback(round);
    }

    /**
     * Returns a direction for a player unit toward the enemy leader: 0 row up, 1 row down, 2
     * column left, 3 column right. It returns -1 when nothing applies. The board has rows 0 to 6
     * and columns 0 to 15.
     */
    public final byte chooseDirection(final byte unit) {
        byte goalCol = this.pieceCols[1][0];
        byte goalRow = this.pieceRows[1][0];
        final byte unitCol = this.pieceCols[0][unit];
        final byte unitRow = this.pieceRows[0][unit];
        int fallback = -1;
        // shift the goal to a free neighbouring tile (0x60: occupied or blocked)
        if (goalCol < 15 && (this.clashBoard[goalRow][goalCol + 1] & 0x60) == 0 && goalRow - unitRow != 0) {
            goalCol++;
        }
        else if (goalRow - unitRow <= 0) {
            if (goalRow > 0 && (this.clashBoard[goalRow - 1][goalCol] & 0x60) == 0) {
                goalRow--;
            }
            else if (goalRow < 6 && (this.clashBoard[goalRow + 1][goalCol] & 0x60) == 0) {
                goalRow++;
            }
            else if (goalCol > 0 && (this.clashBoard[goalRow][goalCol - 1] & 0x60) == 0) {
                goalCol--;
            }
        }
        else if (goalRow < 6 && (this.clashBoard[goalRow + 1][goalCol] & 0x60) == 0) {
            goalRow++;
        }
        else if (goalRow > 0 && (this.clashBoard[goalRow - 1][goalCol] & 0x60) == 0) {
            goalRow--;
        }
        else if (goalCol > 0 && (this.clashBoard[goalRow][goalCol - 1] & 0x60) == 0) {
            goalCol--;
        }

        // A horizontal step is taken at once unless it lands exactly on the goal. In that case it
        // is only kept as the fallback, so a vertical move is tried first.
        if (unitCol < 15 && goalCol - unitCol > 0 && (this.clashBoard[unitRow][unitCol + 1] & 0x60) == 0) {
            if (goalCol != unitCol + 1 || goalRow != unitRow) {
                return 3;
            }
            fallback = 3;
        }

        if (unitCol > 0 && goalCol - unitCol < 0 && (this.clashBoard[unitRow][unitCol - 1] & 0x60) == 0) {
            if (goalCol != unitCol - 1 || goalRow != unitRow) {
                return 2;
            }
            fallback = 2;
        }

        if (unitRow < 6 && goalRow - unitRow > 0 && (this.clashBoard[unitRow + 1][unitCol] & 0x60) == 0) {
            return 1;
        }

        if (unitRow > 0 && goalRow - unitRow < 0 && (this.clashBoard[unitRow - 1][unitCol] & 0x60) == 0) {
            return 0;
        }

        if (goalCol - unitCol == 0) {
            // When both sides are open, left or right is picked at random, giving a 50/50 split
            // between 2 and 3.
            if (unitCol < 15 && unitCol > 0 && (this.clashBoard[unitRow][unitCol + 1] & 0x60) == 0 && (this.clashBoard[unitRow][unitCol - 1] & 0x60) == 0) {
                return (byte) (this.nextRandom() % 2 + 2);
            }
            if (unitCol < 15 && (this.clashBoard[unitRow][unitCol + 1] & 0x60) == 0) {
                return 3;
            }
            if (unitCol > 0 && (this.clashBoard[unitRow][unitCol - 1] & 0x60) == 0) {
                return 2;
            }
        }

        if (goalRow - unitRow == 0) {
            if (unitRow < 6 && unitRow > 0 && (this.clashBoard[unitRow + 1][unitCol] & 0x60) == 0 && (this.clashBoard[unitRow - 1][unitCol] & 0x60) == 0) {
                return (byte) (this.nextRandom() % 2);
            }
            if (unitRow < 6 && (this.clashBoard[unitRow + 1][unitCol] & 0x60) == 0) {
                return 1;
            }
            if (unitRow > 0 && (this.clashBoard[unitRow - 1][unitCol] & 0x60) == 0) {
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
                this.moveUp(side, unit);
                return;

            case 1:
                this.moveDown(side, unit);
                return;

            case 2:
                this.moveLeft(side, unit);
                return;

            case 3:
                this.moveRight(side, unit);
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
    public final byte findMeleeDirection(final byte unit, final byte preferred) {
        final byte[] options = new byte[5];
        int count = 0;
        // 0x80 marks a tile held by the other side
        if (this.pieceRows[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit] - 1][this.pieceCols[0][unit]] & 0x80) != 0) {
            if (preferred == 0 || this.pieceKinds[0][unit] == 0 && this.pieceCols[1][0] == this.pieceCols[0][unit] && this.pieceRows[1][0] == this.pieceRows[0][unit] - 1) {
                return 0;
            }
            count++;
            options[0] = 0;
        }

        if (this.pieceRows[0][unit] < 6 && (this.clashBoard[this.pieceRows[0][unit] + 1][this.pieceCols[0][unit]] & 0x80) != 0) {
            if (preferred == 1 || this.pieceKinds[0][unit] == 0 && this.pieceCols[1][0] == this.pieceCols[0][unit] && this.pieceRows[1][0] == this.pieceRows[0][unit] + 1) {
                return 1;
            }
            options[count++] = 1;
        }

        if (this.pieceCols[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] - 1] & 0x80) != 0) {
            if (preferred == 2 || this.pieceKinds[0][unit] == 0 && this.pieceCols[1][0] == this.pieceCols[0][unit] - 1 && this.pieceRows[1][0] == this.pieceRows[0][unit]) {
                return 2;
            }
            options[count++] = 2;
        }

        if (this.pieceCols[0][unit] < 15 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] + 1] & 0x80) != 0) {
            if (preferred == 3 || this.pieceKinds[0][unit] == 0 && this.pieceCols[1][0] == this.pieceCols[0][unit] + 1 && this.pieceRows[1][0] == this.pieceRows[0][unit]) {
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
    public final synchronized void queueMelee(final byte unit, final byte direction, final boolean enemySide) {
        byte col;
        byte row;
        if (enemySide) {
            col = this.pieceCols[1][unit];
            row = this.pieceRows[1][unit];
        }
        else {
            col = this.pieceCols[0][unit];
            row = this.pieceRows[0][unit];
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
            for (byte target = 0; target < this.playerPieceCount; target++) {
                if (this.pieceCols[0][target] == col && this.pieceRows[0][target] == row) {
                    this.queueStrike((byte) 1, unit, (byte) 0, target, enemySide);
                }
            }
            return;
        }

        for (byte target = 0; target < this.enemyPieceCount; target++) {
            if (this.pieceCols[1][target] == col && this.pieceRows[1][target] == row) {
                this.queueStrike((byte) 0, unit, (byte) 1, target, enemySide);
            }
        }
    }

    /**
     * Returns false only when there is no adjacent target and no usable preferred direction. A
     * preferred step is taken with moveUnit even if it is blocked.
     */
    public final boolean tryMove(final byte unit, final byte preferred) {
        byte direction;
        if ((direction = this.findMeleeDirection(unit, preferred)) >= 0) {
            this.queueMelee(unit, direction, false);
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
     * Same pattern as findMeleeDirection, but it scans up to range minus 1 tiles in each direction:
     * 4 normally, 6 with the type 3 bonus. The random pick happens 80 percent of the time when a
     * preference exists.
     */
    public final byte findAttackDirection(final byte unit, final byte preferred) {
        final byte[] options = new byte[4];
        int count = 0;
        int range = 5;
        if (this.pieceRows[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit] - 1][this.pieceCols[0][unit]] & 0x80) != 0 && preferred == 0) {
            return 0;
        }

        if (this.pieceRows[0][unit] < 6 && (this.clashBoard[this.pieceRows[0][unit] + 1][this.pieceCols[0][unit]] & 0x80) != 0 && preferred == 1) {
            return 1;
        }

        if (this.pieceCols[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] - 1] & 0x80) != 0 && preferred == 2) {
            return 2;
        }

        if (this.pieceCols[0][unit] < 15 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] + 1] & 0x80) != 0 && preferred == 3) {
            return 3;
        }

        // a bonus of type 3 in the high nibble extends the reach
        if ((this.playerTacticEffect & 0xf0) == 48) {
            range = 7;
        }

        // Each scan stops at the first hit, so each direction appears at most once among the
        // options. Four entries would be enough, even though options holds five.
        for (int step = 1; step < range && this.pieceRows[0][unit] + step <= 6; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit] + step][this.pieceCols[0][unit]] & 0x80) != 0) {
                count++;
                options[0] = 1;
                break;
            }
        }

        for (int step = 1; step < range && this.pieceRows[0][unit] >= step; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit] - step][this.pieceCols[0][unit]] & 0x80) != 0) {
                options[count++] = 0;
                break;
            }
        }

        for (int step = 1; step < range && this.pieceCols[0][unit] >= step; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] - step] & 0x80) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for (int step = 1; step < range && this.pieceCols[0][unit] + step <= 15; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] + step] & 0x80) != 0) {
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
     * units test bit 0x40 and use enemyTacticEffect. Player units test bit 0x80 and use playerTacticEffect. If
     * nothing is found, col and row stay on the attacker's own tile.
     */
    public final synchronized void queueShot(final byte unit, final byte direction, final boolean enemySide) {
        int range = 5;
        byte col;
        byte row;
        int mask;
        if (enemySide) {
            col = this.pieceCols[1][unit];
            row = this.pieceRows[1][unit];
            mask = 64;
            if ((this.enemyTacticEffect & 0xf0) == 48) {
                range = 7;
            }
        }
        else {
            col = this.pieceCols[0][unit];
            row = this.pieceRows[0][unit];
            mask = -128;
            if ((this.playerTacticEffect & 0xf0) == 48) {
                range = 7;
            }
        }

        // move to the first tile in the given direction that holds the other side
        switch (direction) {
            case 0:
                for (byte step = 1; step < range; step++) {
                    if (row - step >= 0 && (this.clashBoard[row - step][col] & mask) != 0) {
                        row -= step;
                        break;
                    }
                }
                break;

            case 1:
                for (byte step = 1; step < range; step++) {
                    if (row + step <= 6 && (this.clashBoard[row + step][col] & mask) != 0) {
                        row += step;
                        break;
                    }
                }
                break;

            case 2:
                for (byte step = 1; step < range; step++) {
                    if (col - step >= 0 && (this.clashBoard[row][col - step] & mask) != 0) {
                        col -= step;
                        break;
                    }
                }
                break;

            case 3:
                for (byte step = 1; step < range; step++) {
                    if (col + step <= 15 && (this.clashBoard[row][col + step] & mask) != 0) {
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
            this.screen.showAttack(this.pieceCols[1][unit], this.pieceRows[1][unit], col, row, !enemySide);
            for (byte target = 0; target < this.playerPieceCount; target++) {
                if (this.pieceCols[0][target] == col && this.pieceRows[0][target] == row) {
                    this.queueStrike((byte) 1, unit, (byte) 0, target, enemySide);
                }
            }
            return;
        }

        this.screen.showAttack(this.pieceCols[0][unit], this.pieceRows[0][unit], col, row, !enemySide);
        for (byte target = 0; target < this.enemyPieceCount; target++) {
            if (this.pieceCols[1][target] == col && this.pieceRows[1][target] == row) {
                this.queueStrike((byte) 0, unit, (byte) 1, target, enemySide);
            }
        }
    }

    public final boolean tryAttack(final byte unit, final byte preferred) {
        byte direction;
        if ((direction = this.findAttackDirection(unit, preferred)) >= 0) {
            this.queueShot(unit, direction, false);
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
    public final boolean advancePlayerUnit(final byte unit) {
        byte direction;
        if ((direction = this.chooseDirection(unit)) >= 0) {
            this.dirs[0][unit] = direction;
        }

        // pieceKinds selects the action: 2 means ranged attack, while 0, 1 and 3 mean an adjacent
        // move. Any other value makes the unit do nothing and return false.
        switch (this.pieceKinds[0][unit]) {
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
     * Like findMeleeDirection without a preference: a random adjacent enemy-held tile, or false if
     * there is none.
     */
    public final boolean meleeRandomNeighbor(final byte unit) {
        final byte[] options = new byte[4];
        int count = 0;
        if (this.pieceRows[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit] - 1][this.pieceCols[0][unit]] & 0x80) != 0) {
            count++;
            options[0] = 0;
        }

        if (this.pieceRows[0][unit] < 6 && (this.clashBoard[this.pieceRows[0][unit] + 1][this.pieceCols[0][unit]] & 0x80) != 0) {
            options[count++] = 1;
        }

        if (this.pieceCols[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] - 1] & 0x80) != 0) {
            options[count++] = 2;
        }

        if (this.pieceCols[0][unit] < 15 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] + 1] & 0x80) != 0) {
            options[count++] = 3;
        }

        if (count == 0) {
            return false;
        }

        this.queueMelee(unit, options[this.nextRandom() % count], false);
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
        if ((this.playerTacticEffect & 0xf0) == 48) {
            range = 7;
        }

        for (byte step = 1; step < range && this.pieceRows[0][unit] >= step; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit] - step][this.pieceCols[0][unit]] & 0x80) != 0) {
                count++;
                options[0] = 0;
                break;
            }
        }

        for (byte step = 1; step < range && this.pieceRows[0][unit] + step <= 6; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit] + step][this.pieceCols[0][unit]] & 0x80) != 0) {
                options[count++] = 1;
                break;
            }
        }

        for (byte step = 1; step < range && this.pieceCols[0][unit] >= step; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] - step] & 0x80) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for (byte step = 1; step < range && this.pieceCols[0][unit] + step <= 15; step++) {
            if ((this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] + step] & 0x80) != 0) {
                options[count++] = 3;
                break;
            }
        }

        if (count == 0) {
            return false;
        }

        this.queueShot(unit, options[this.nextRandom() % count], false);
        return true;
    }

    public final boolean holdPlayerUnit(final byte unit) {
        switch (this.pieceKinds[0][unit]) {
            case 0:
            case 1:
            case 3:
                return this.meleeRandomNeighbor(unit);

            case 2:
                return this.attackNearby(unit);

            default:
                return false;
        }
    }

    /**
     * Stores the pending action and restarts its countdown at 6.
     */
    public final void queueStrike(final byte attackerSide, final byte attackerPiece, final byte targetSide, final byte targetPiece, final boolean attackerIsEnemy) {
        this.attackerSide = attackerSide;
        this.attackerPiece = attackerPiece;
        this.targetSide = targetSide;
        this.targetPiece = targetPiece;
        this.attackerIsEnemy = attackerIsEnemy;
        this.strikeTimer = 6;
    }

    // Sidesteps a blocked unit, or takes it off the board once it reaches row 0.
    public final boolean retreatPlayerUnit(byte unit) {
        // A side-0 unit retreats toward row 0. When the cell at row-1 has any of the bits 224 set,
        // the unit tries to go round it sideways instead.
        if (this.pieceCols[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit] - 1] & 224) != 0) {
            // Bit 1 means the left column is free and bit 2 means the right column is free. A
            // value of 3 means both are free, and a coin flip picks the side.
            int freeSides = 0;
            if (this.pieceRows[0][unit] > 0 && (this.clashBoard[this.pieceRows[0][unit] - 1][this.pieceCols[0][unit]] & 224) == 0) {
                ++freeSides;
            }

            if (this.pieceRows[0][unit] < 6 && (this.clashBoard[this.pieceRows[0][unit] + 1][this.pieceCols[0][unit]] & 224) == 0) {
                freeSides += 2;
            }

            if (freeSides == 1) {
                this.moveUp((byte)0, unit);
            } else if (freeSides == 2) {
                this.moveDown((byte)0, unit);
            } else {
                // Both sides are blocked, so the unit stays put and the caller sees no action.
                if (freeSides != 3) {
                    return false;
                }

                if (this.nextRandom() % 2 == 0) {
                    this.moveUp((byte)0, unit);
                } else {
                    this.moveDown((byte)0, unit);
                }
            }

            return true;
        } else if (this.pieceCols[0][unit] == 0) {
            this.clashBoard[this.pieceRows[0][unit]][this.pieceCols[0][unit]] &= 50;
            this.pieceCols[0][unit] = -1;
            this.pieceRows[0][unit] = -1;
            this.pieceOnBoard[0][unit] = false;
            return true;
        } else {
            // Row-1 is free, so the unit takes the plain step toward the exit.
            this.moveLeft((byte)0, unit);
            return true;
        }
    }

    /**
     * Direction codes are 0 for col-1, 1 for col+1, 2 for row-1 and 3 for row+1. It returns a
     * direction, -1 when the caller should fall back to moving toward preferred, or -2 when there
     * is nothing to do.
     */
    public final byte pickSurroundMeleeDirection(byte unit, byte preferred) {
        byte count = 0;
        byte[] options = new byte[5];
        byte row = this.pieceCols[0][unit];
        byte col = this.pieceRows[0][unit];
        byte enemyRow = this.pieceCols[1][0];
        byte enemyCol = this.pieceRows[1][0];
        // If the side-1 leader sits on the preferred cell, the preference is dropped (set to -1)
        // rather than walked into. That later turns an empty option list into -2.
        if (preferred == 0 && enemyCol == col - 1 && enemyRow == row) {
            preferred = -1;
        } else if (col > 0 && (this.clashBoard[col - 1][row] & 128) != 0 && (enemyCol != col - 1 || enemyRow != row)) {
            // The preferred direction wins at once when its cell has bit 128 set and the side-1
            // leader is not there.
            if (preferred == 0) {
                return 0;
            }

            options[count++] = 0;
        }

        if (preferred == 1 && enemyCol == col + 1 && enemyRow == row) {
            preferred = -1;
        } else if (col < 6 && (this.clashBoard[col + 1][row] & 128) != 0 && (enemyCol != col + 1 || enemyRow != row)) {
            if (preferred == 1) {
                return 1;
            }

            options[count++] = 1;
        }

        if (preferred == 2 && enemyCol == col && enemyRow == row - 1) {
            preferred = -1;
        } else if (row > 0 && (this.clashBoard[col][row - 1] & 128) != 0 && (enemyCol != col || enemyRow != row - 1)) {
            if (preferred == 2) {
                return 2;
            }

            options[count++] = 2;
        }

        if (preferred == 3 && enemyCol == col && enemyRow == row + 1) {
            preferred = -1;
        } else if (row < 15 && (this.clashBoard[col][row + 1] & 128) != 0 && (enemyRow != row + 1 || enemyCol != col)) {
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

    public final boolean trySurroundMelee(byte unit, byte preferred) {
        byte direction;
        if ((direction = this.pickSurroundMeleeDirection(unit, preferred)) >= 0) {
            this.queueMelee(unit, direction, false);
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
     * Works like pickSurroundMeleeDirection for adjacent cells, then scans up to range-1 cells in each
     * direction for a bit-128 cell. A scan stops early at the board edge or at the side-1 leader.
     */
    public final byte pickSurroundShotDirection(byte unit, byte preferred) {
        byte count = 0;
        byte[] options = new byte[4];
        byte row = this.pieceCols[0][unit];
        byte col = this.pieceRows[0][unit];
        byte enemyRow = this.pieceCols[1][0];
        byte enemyCol = this.pieceRows[1][0];
        byte range = 5;
        if (col > 0 && (this.clashBoard[col - 1][row] & 128) != 0 && preferred == 0) {
            if (enemyCol != col - 1 || enemyRow != row) {
                return 0;
            }

            // Setting preferred to -1 lets the later checks skip it, because no direction equals
            // -1.
            preferred = -1;
        }

        if (col < 6 && (this.clashBoard[col + 1][row] & 128) != 0 && preferred == 1) {
            if (enemyCol != col + 1 || enemyRow != row) {
                return 1;
            }

            preferred = -1;
        }

        if (row > 0 && (this.clashBoard[col][row - 1] & 128) != 0 && preferred == 2) {
            if (enemyCol != col || enemyRow != row - 1) {
                return 2;
            }

            preferred = -1;
        }

        if (row < 15 && (this.clashBoard[col][row + 1] & 128) != 0 && preferred == 3) {
            if (enemyCol != col || enemyRow != row + 1) {
                return 3;
            }

            preferred = -1;
        }

        // When the high nibble of playerTacticEffect is 3 (48 == 0x30), the scan reaches 6 cells instead
        // of 4.
        if ((this.playerTacticEffect & 240) == 48) {
            range = 7;
        }

        byte step;
        for(step = 1; step < range; ++step) {
            // The leftward scan is the first one, so count is 0 here and it writes options[0]
            // directly.
            if (col < step || enemyCol == col - step && enemyRow == row) {
                break;
            }

            if ((this.clashBoard[col - step][row] & 128) != 0) {
                ++count;
                options[0] = 0;
                break;
            }
        }

        for(step = 1; step < range && col + step <= 6 && (enemyCol != col + step || enemyRow != row); ++step) {
            if ((this.clashBoard[col + step][row] & 128) != 0) {
                options[count++] = 1;
                break;
            }
        }

        for(step = 1; step < range && row >= step && (enemyCol != col || enemyRow != row - step); ++step) {
            if ((this.clashBoard[col][row - step] & 128) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for(step = 1; step < range && row + step <= 15 && (enemyCol != col || enemyRow != row + step); ++step) {
            if ((this.clashBoard[col][row + step] & 128) != 0) {
                options[count++] = 3;
                break;
            }
        }

        // An option is taken 8 times in 10 here, against 7 in pickSurroundMeleeDirection.
        if (count > 0 && (preferred == -1 || this.nextRandom() % 10 >= 2)) {
            return options[this.nextRandom() % count];
        }
        if (preferred == -1) {
            return -2;
        }
        return -1;
    }

    public final boolean trySurroundShot(byte unit, byte preferred) {
        // The preferred argument is ignored. The direction always comes from chooseDirection.
        byte chosen = this.chooseDirection(unit);
        byte direction;
        if ((direction = this.pickSurroundShotDirection(unit, chosen)) >= 0) {
            this.queueShot(unit, direction, false);
        } else {
            if (chosen < 0 || direction == -2) {
                return false;
            }

            this.moveUnit((byte)0, unit, chosen);
        }

        return true;
    }

    public final boolean surroundPlayerUnit(byte unit) {
        byte direction;
        if ((direction = this.chooseDirection(unit)) >= 0) {
            this.dirs[0][unit] = direction;
        }

        // pieceKinds acts as the unit kind: 2 uses the ranged search, while 0, 1 and 3 use the
        // adjacent move. Any other value does nothing.
        switch(this.pieceKinds[0][unit]) {
        case 0:
        case 1:
        case 3:
            return this.trySurroundMelee(unit, direction);
        case 2:
            return this.trySurroundShot(unit, direction);
        default:
            return false;
        }
    }

    public final boolean actPlayerUnitByOrder(byte unit) {
        boolean acted = false;
        if (!this.pieceOnBoard[0][unit]) {
            return false;
        }
        // playerKindOrders maps the unit kind to its AI mode, and the mode is rewritten on every call.
        this.unitOrders[0][unit] = this.playerKindOrders[this.pieceKinds[0][unit]];
        switch(this.unitOrders[0][unit]) {
        case 0:
            acted = this.advancePlayerUnit(unit);
            break;
        case 1:
            acted = this.holdPlayerUnit(unit);
            break;
        case 2:
            acted = this.retreatPlayerUnit(unit);
            break;
        case 3:
            acted = this.surroundPlayerUnit(unit);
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
        byte targetRow = this.pieceCols[0][0];
        byte targetCol = this.pieceRows[0][0];
        byte row = this.pieceCols[1][unit];
        byte col = this.pieceRows[1][unit];
        int fallback = -1;
        if (targetRow > 0 && (this.clashBoard[targetCol][targetRow - 1] & 160) == 0 && targetCol - col != 0) {
            --targetRow;
        } else if (targetCol - col <= 0) {
            if (targetCol > 0 && (this.clashBoard[targetCol - 1][targetRow] & 160) == 0) {
                --targetCol;
            } else if (targetCol < 6 && (this.clashBoard[targetCol + 1][targetRow] & 160) == 0) {
                ++targetCol;
            } else if (targetRow < 15 && (this.clashBoard[targetCol][targetRow + 1] & 160) == 0) {
                ++targetRow;
            }
        } else if (targetCol < 6 && (this.clashBoard[targetCol + 1][targetRow] & 160) == 0) {
            ++targetCol;
        } else if (targetCol > 0 && (this.clashBoard[targetCol - 1][targetRow] & 160) == 0) {
            --targetCol;
        } else if (targetRow < 15 && (this.clashBoard[targetCol][targetRow + 1] & 160) == 0) {
            ++targetRow;
        }

        // A step that would land on the target cell itself is only remembered as a fallback. The
        // method keeps looking for a step that does not end on the target.
        if (row < 15 && targetRow - row > 0 && (this.clashBoard[col][row + 1] & 160) == 0) {
            if (targetRow != row + 1 || targetCol != col) {
                return 3;
            }
            fallback = 3;
        }

        if (row > 0 && targetRow - row < 0 && (this.clashBoard[col][row - 1] & 160) == 0) {
            if (targetRow != row - 1 || targetCol != col) {
                return 2;
            }
            fallback = 2;
        }

        if (col < 6 && targetCol - col > 0 && (this.clashBoard[col + 1][row] & 160) == 0) {
            return 1;
        }
        if (col > 0 && targetCol - col < 0 && (this.clashBoard[col - 1][row] & 160) == 0) {
            return 0;
        }

        // When the rows already match, the unit sidesteps vertically. It picks at random when both
        // neighbors allow it.
        if (targetRow - row == 0) {
            if (row < 15 && row > 0 && (this.clashBoard[col][row + 1] & 160) == 0 && (this.clashBoard[col][row - 1] & 160) == 0) {
                return (byte)(this.nextRandom() % 2 + 2);
            }

            if (row < 15 && (this.clashBoard[col][row + 1] & 160) == 0) {
                return 3;
            }

            if (row > 0 && (this.clashBoard[col][row - 1] & 160) == 0) {
                return 2;
            }
        }

        if (targetCol - col == 0) {
            if (col > 0 && col < 6 && (this.clashBoard[col + 1][row] & 160) == 0 && (this.clashBoard[col - 1][row] & 160) == 0) {
                return (byte)(this.nextRandom() % 2);
            }

            if (col < 6 && (this.clashBoard[col + 1][row] & 160) == 0) {
                return 1;
            }

            if (col > 0 && (this.clashBoard[col - 1][row] & 160) == 0) {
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
        if (this.pieceRows[1][unit] > 0 && (this.clashBoard[this.pieceRows[1][unit] - 1][this.pieceCols[1][unit]] & 64) != 0) {
            // This returns the direction at once when it is the preferred one, or when a kind-0
            // unit would step next to the side-0 leader in that direction. Otherwise the direction
            // only becomes an option.
            if (preferred != 0 && (this.pieceKinds[1][unit] != 0 || this.pieceCols[0][0] != this.pieceCols[1][unit] || this.pieceRows[0][0] != this.pieceRows[1][unit] - 1)) {
                options[count++] = 0;
            } else {
                return 0;
            }
        }

        if (this.pieceRows[1][unit] < 6 && (this.clashBoard[this.pieceRows[1][unit] + 1][this.pieceCols[1][unit]] & 64) != 0) {
            if (preferred != 1 && (this.pieceKinds[1][unit] != 0 || this.pieceCols[0][0] != this.pieceCols[1][unit] || this.pieceRows[0][0] != this.pieceRows[1][unit] + 1)) {
                options[count++] = 1;
            } else {
                return 1;
            }
        }

        if (this.pieceCols[1][unit] > 0 && (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] - 1] & 64) != 0) {
            if (preferred != 2 && (this.pieceKinds[1][unit] != 0 || this.pieceCols[0][0] != this.pieceCols[1][unit] - 1 || this.pieceRows[0][0] != this.pieceRows[1][unit])) {
                options[count++] = 2;
            } else {
                return 2;
            }
        }

        if (this.pieceCols[1][unit] < 15 && (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] + 1] & 64) != 0) {
            if (preferred != 3 && (this.pieceKinds[1][unit] != 0 || this.pieceCols[0][0] != this.pieceCols[1][unit] + 1 || this.pieceRows[0][0] != this.pieceRows[1][unit])) {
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
            this.queueMelee(unit, direction, true);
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
        if (this.pieceRows[1][unit] > 0 && (this.clashBoard[this.pieceRows[1][unit] - 1][this.pieceCols[1][unit]] & 64) != 0 && preferred == 0) {
            return 0;
        } else if (this.pieceRows[1][unit] < 6 && (this.clashBoard[this.pieceRows[1][unit] + 1][this.pieceCols[1][unit]] & 64) != 0 && preferred == 1) {
            return 1;
        } else if (this.pieceCols[1][unit] > 0 && (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] - 1] & 64) != 0 && preferred == 2) {
            return 2;
        } else if (this.pieceCols[1][unit] < 15 && (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] + 1] & 64) != 0 && preferred == 3) {
            return 3;
        } else {
            // enemyTacticEffect plays the role for side 1 that playerTacticEffect plays for side 0: a high
            // nibble of 3 extends the scan to 6 cells.
            if ((this.enemyTacticEffect & 240) == 48) {
                range = 7;
            }

            byte step;
            for(step = 1; step < range; ++step) {
                if (this.pieceRows[1][unit] < step) {
                    break;
                }

                if ((this.clashBoard[this.pieceRows[1][unit] - step][this.pieceCols[1][unit]] & 64) != 0) {
                    ++count;
                    options[0] = 0;
                    break;
                }
            }

            for(step = 1; step < range && this.pieceRows[1][unit] + step <= 6; ++step) {
                if ((this.clashBoard[this.pieceRows[1][unit] + step][this.pieceCols[1][unit]] & 64) != 0) {
                    options[count++] = 1;
                    break;
                }
            }

            for(step = 1; step < range && this.pieceCols[1][unit] >= step; ++step) {
                if ((this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] - step] & 64) != 0) {
                    options[count++] = 2;
                    break;
                }
            }

            for(step = 1; step < range && this.pieceCols[1][unit] + step <= 15; ++step) {
                if ((this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] + step] & 64) != 0) {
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
            this.queueShot(unit, direction, true);
        } else {
            if (preferred < 0) {
                return false;
            }

            this.moveUnit((byte)1, unit, preferred);
        }

        return true;
    }

    public final boolean advanceOpponentUnit(byte unit) {
        if (!this.pieceOnBoard[1][unit]) {
            return false;
        } else {
            byte direction;
            if ((direction = this.pickOpponentDirection(unit)) >= 0) {
                this.dirs[1][unit] = direction;
            }

            switch(this.pieceKinds[1][unit]) {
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
    public final boolean opponentMeleeRandomNeighbor(byte unit) {
        byte count = 0;
        byte[] options = new byte[4];
        if (this.pieceRows[1][unit] > 0 && (this.clashBoard[this.pieceRows[1][unit] - 1][this.pieceCols[1][unit]] & 64) != 0) {
            options[count++] = 0;
        }

        if (this.pieceRows[1][unit] < 6 && (this.clashBoard[this.pieceRows[1][unit] + 1][this.pieceCols[1][unit]] & 64) != 0) {
            options[count++] = 1;
        }

        if (this.pieceCols[1][unit] > 0 && (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] - 1] & 64) != 0) {
            options[count++] = 2;
        }

        if (this.pieceCols[1][unit] < 15 && (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] + 1] & 64) != 0) {
            options[count++] = 3;
        }

        if (count == 0) {
            return false;
        } else {
            this.queueMelee(unit, options[this.nextRandom() % count], true);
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
        if ((this.enemyTacticEffect & 240) == 48) {
            range = 7;
        }

        byte step;
        for(step = 1; step < range; ++step) {
            if (this.pieceRows[1][unit] < step) {
                break;
            }

            if ((this.clashBoard[this.pieceRows[1][unit] - step][this.pieceCols[1][unit]] & 64) != 0) {
                ++count;
                options[0] = 0;
                break;
            }
        }

        for(step = 1; step < range && this.pieceRows[1][unit] + step <= 6; ++step) {
            if ((this.clashBoard[this.pieceRows[1][unit] + step][this.pieceCols[1][unit]] & 64) != 0) {
                options[count++] = 1;
                break;
            }
        }

        for(step = 1; step < range && this.pieceCols[1][unit] >= step; ++step) {
            if ((this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] - step] & 64) != 0) {
                options[count++] = 2;
                break;
            }
        }

        for(step = 1; step < range && this.pieceCols[1][unit] + step <= 15; ++step) {
            if ((this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] + step] & 64) != 0) {
                options[count++] = 3;
                break;
            }
        }

        if (count == 0) {
            return false;
        } else {
            this.queueShot(unit, options[this.nextRandom() % count], true);
            return true;
        }
    }

    public final boolean holdOpponentUnit(byte unit) {
        if (!this.pieceOnBoard[1][unit]) {
            return false;
        } else {
            switch(this.pieceKinds[1][unit]) {
            case 0:
            case 1:
            case 3:
                return this.opponentMeleeRandomNeighbor(unit);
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
        if (this.pieceCols[1][unit] >= 15 || (this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit] + 1] & 224) == 0) {
            if (this.pieceCols[1][unit] == 15) {
                this.clashBoard[this.pieceRows[1][unit]][this.pieceCols[1][unit]] &= 50;
                this.pieceCols[1][unit] = -1;
                this.pieceRows[1][unit] = -1;
                this.pieceOnBoard[1][unit] = false;
                return true;
            } else {
                this.moveRight((byte)1, unit);
                return true;
            }
        } else {
            // The unit is blocked and not yet at row 15, so it stays and reports no action.
            return false;
        }
    }

    public final boolean actOpponentUnitByOrder(byte unit) {
        if (!this.pieceOnBoard[1][unit]) {
            return false;
        } else {
            boolean acted = false;
            // An unknown mode leaves acted false.
            switch(this.unitOrders[1][unit]) {
            case 0:
                acted = this.advanceOpponentUnit(unit);
                break;
            case 1:
                acted = this.holdOpponentUnit(unit);
                break;
            case 2:
                acted = this.retreatOpponentUnit(unit);
            }

            return acted;
        }
    }

    /**
     * Attacker is attackValues[attackerSide][attackerPiece] and defender is
     * defenseStats[targetSide][targetPiece]. The defense stat must not be 0, or the division
     * throws.
     */
    public final byte computeDamage() {
        // attack squared over defense. For example, attack 40 and defense 20 give 80.
        int ratio = this.attackValues[this.attackerSide][this.attackerPiece] * this.attackValues[this.attackerSide][this.attackerPiece] / this.defenseStats[this.targetSide][this.targetPiece];
        int capped;
        // The ratio is clamped to between 2/3 and 3/2 of attack. Attack 40 against defense 20
        // gives 80, capped to 60. Attack 20 against defense 40 gives 10, raised to 13.
        if (this.attackValues[this.attackerSide][this.attackerPiece] >= this.defenseStats[this.targetSide][this.targetPiece]) {
            int upper = this.attackValues[this.attackerSide][this.attackerPiece] * 3 / 2;
            if (ratio < upper) {
                capped = ratio;
            } else {
                capped = upper;
            }
        } else {
            int lower = this.attackValues[this.attackerSide][this.attackerPiece] * 2 / 3;
            if (ratio > lower) {
                capped = ratio;
            } else {
                capped = lower;
            }
        }

        // The cast to short holds because the capped value is at most 1.5 times a short attack
        // stat, and such stats stay small.
        int damage = this.maxSquareRoot((short)capped) * 5;
        if ((this.playerTacticEffect & 240) == 64) {
            damage *= 1;
        } else if ((this.playerTacticEffect & 240) == 80 && this.pieceKinds[this.attackerSide][this.attackerPiece] == 2) {
            damage *= 1;
        }

        // The damage is scaled by the attacker's remaining amount as a percent. For example, 35
        // damage at amount 80 gives 28.
        int scaled = damage * this.pieceTroops[this.attackerSide][this.attackerPiece] / 100;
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
        // Kind-0 targets take damage in generalHealth at a quarter rate. For example, 110 damage
        // removes 28.
        if (this.pieceKinds[this.targetSide][this.targetPiece] == 0) {
            // Two kind-0 units meeting switches the phase instead of trading damage.
            if (this.pieceKinds[this.attackerSide][this.attackerPiece] == 0) {
                this.phase = 1;
                return;
            }

            // The flag chooses whether the side-0 health slot (currentGeneral) or the side-1 slot
            // (targetGeneral) is hit.
            if (hitCurrentUnit) {
                this.generalHealth[this.currentGeneral] -= (byte)(damage / 4 + 1);
                if (this.generalHealth[this.currentGeneral] <= 0) {
                    this.pieceOnBoard[this.targetSide][this.targetPiece] = false;
                    this.generalHealth[this.currentGeneral] = 0;
                }
            } else {
                this.generalHealth[this.targetGeneral] -= (byte)(damage / 4 + 1);
                if (this.generalHealth[this.targetGeneral] <= 0) {
                    this.pieceOnBoard[this.targetSide][this.targetPiece] = false;
                    this.generalHealth[this.targetGeneral] = 0;
                }
            }
        } else {
            // Other kinds lose the full damage from their amount. They leave the board when it
            // reaches 0, and the cell is cleared before the coordinates become -1.
            this.pieceTroops[this.targetSide][this.targetPiece] -= damage;
            if (this.pieceTroops[this.targetSide][this.targetPiece] <= 0) {
                this.pieceOnBoard[this.targetSide][this.targetPiece] = false;
                this.pieceTroops[this.targetSide][this.targetPiece] = 0;
                this.clashBoard[this.pieceRows[this.targetSide][this.targetPiece]][this.pieceCols[this.targetSide][this.targetPiece]] &= 50;
                this.pieceRows[this.targetSide][this.targetPiece] = -1;
                this.pieceCols[this.targetSide][this.targetPiece] = -1;
            }

        }
    }

    // Hits every side-1 unit in the three rows ahead of the side-0 leader, one column either way.
    public final void splashDamageOpponents() {
        byte leaderRow = this.pieceCols[0][0];
        byte leaderCol = this.pieceRows[0][0];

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

                for(int target = 0; target < this.enemyPieceCount; ++target) {
                    if (this.pieceCols[1][target] == row && this.pieceRows[1][target] == col) {
                        if (target == 0) {
                            // The side-1 leader loses nextRandom() % 21 + 30 health. It is marked
                            // inactive but keeps its board position.
                            this.generalHealth[this.targetGeneral] -= this.nextRandom() % 21 + 30;
                            if (this.generalHealth[this.targetGeneral] <= 0) {
                                this.generalHealth[this.targetGeneral] = 0;
                                this.pieceOnBoard[1][0] = false;
                            }
                        } else if (this.pieceOnBoard[1][target]) {
                            // The other units lose nextRandom() % 21 + 60 from their amount.
                            // Inactive units are skipped, so one already removed is not hit again.
                            this.pieceTroops[1][target] -= this.nextRandom() % 21 + 60;
                            if (this.pieceTroops[1][target] <= 0) {
                                this.clashBoard[this.pieceRows[1][target]][this.pieceCols[1][target]] &= 63;
                                this.pieceTroops[1][target] = 0;
                                this.pieceOnBoard[1][target] = false;
                                this.pieceCols[1][target] = -1;
                                this.pieceRows[1][target] = -1;
                            }
                        }
                    }
                }
            }
        }

    }

    // Hits every side-0 unit in the three rows behind the side-1 leader, one column either way.
    public final void splashDamagePlayers() {
        byte leaderRow = this.pieceCols[1][0];
        byte leaderCol = this.pieceRows[1][0];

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

                // This loops over playerPieceCount side-0 units, where the opponent version loops over
                // enemyPieceCount.
                for(int target = 0; target < this.playerPieceCount; ++target) {
                    if (this.pieceCols[0][target] == row && this.pieceRows[0][target] == col) {
                        if (target == 0) {
                            this.generalHealth[this.currentGeneral] -= this.nextRandom() % 21 + 30;
                            if (this.generalHealth[this.currentGeneral] <= 0) {
                                this.generalHealth[this.currentGeneral] = 0;
                                this.pieceOnBoard[0][0] = false;
                            }
                        } else if (this.pieceOnBoard[0][target]) {
                            this.pieceTroops[0][target] -= this.nextRandom() % 21 + 60;
                            if (this.pieceTroops[0][target] <= 0) {
                                this.clashBoard[this.pieceRows[0][target]][this.pieceCols[0][target]] &= 63;
                                this.pieceTroops[0][target] = 0;
                                this.pieceOnBoard[0][target] = false;
                                this.pieceCols[0][target] = -1;
                                this.pieceRows[0][target] = -1;
                            }
                        }
                    }
                }
            }
        }

    }

   
	public final boolean rollCaptureLeader() {
			byte flaggedNeighbors = 0;
		
        	if (generalHealth[targetGeneral] <= 40 && generalLoyalty[targetGeneral] <= 99) {
            	// count neighbouring cells that carry the 0x40 flag
            	if (pieceRows[1][0] > 0 && (clashBoard[pieceRows[1][0] - 1][pieceCols[1][0]] & 64) != 0) {
               		flaggedNeighbors = 1;
            	}
            	if (pieceRows[1][0] < 6 && (clashBoard[pieceRows[1][0] + 1][pieceCols[1][0]] & 64) != 0) {
               		flaggedNeighbors = (byte) (flaggedNeighbors + 1);
            	}
            	if (pieceCols[1][0] > 0 && (clashBoard[pieceRows[1][0]][pieceCols[1][0] - 1] & 64) != 0) {
               		flaggedNeighbors = (byte) (flaggedNeighbors + 1);
            	}
            	if (pieceCols[1][0] < 15 && (clashBoard[pieceRows[1][0]][pieceCols[1][0] + 1] & 64) != 0) {
               		flaggedNeighbors = (byte) (flaggedNeighbors + 1);
            	}
			
            	int chance;
            	// Chance in percent rises with the number of flagged neighbours, from 50 for one
            	// to 100 for all four; zero neighbours returns false with no roll.
            	if (flaggedNeighbors == 4) {
	           		chance = 100;
            	} else if (flaggedNeighbors == 3) {
               		chance = 90;
            	} else if (flaggedNeighbors == 2) {
	           		chance = 70;
            	} else {
	           		if (flaggedNeighbors != 1) {
                		return false;
          	  		}
					chance = 50;
            	}
			
				// The attack and priority checks are nested so a stronger enemy card cuts the
				// chance: minus 30 if either value is above 95, minus 20 if either is 90 or more,
				// minus 10 if either is 80 or more.
				if (generalWar[targetGeneral] <= 95 && generalLoyalty[targetGeneral] <= 95) {
					if (generalWar[targetGeneral] < 90 && generalLoyalty[targetGeneral] < 90) {
						if (generalWar[targetGeneral] < 80 && generalLoyalty[targetGeneral] < 80) {
            				// Weak cards get a bonus instead, so the total can exceed 100.
            				// Example: 4 neighbours (100) plus 40 for priority under 15 gives 140,
            				// which always succeeds.
            				if (chance > 0) {
               					if (generalLoyalty[targetGeneral] < 15) {
                  					chance = chance + 40;
               					} else if (generalLoyalty[targetGeneral] < 35) {
                  					chance = chance + 20;
               					} else if (generalLoyalty[targetGeneral] < 50) {
                  					chance = chance + 10;
               					}
            				}
						} else {
            				chance = (byte) (chance - 10);
          				}
					} else {
            			chance = (byte) (chance - 20);
          			}
				} else {
					chance = (byte) (chance - 30);
          		}

            	// Succeeds when a roll in 0..99 falls under the chance, assuming nextRandom
            	// returns a non-negative value.
            	if (nextRandom() % 100 < chance) {
               		return true;
            	}
			
				return false;
         	} else {
            	return false;
			}
    	}

	public final void applyUnitDamage() {
			// Damage goes to the player side's current unit while its first-column flag is clear,
			// otherwise to the enemy while the enemy's flag is clear; if both flags are set
			// nothing happens.
			if (!pieceOnBoard[0][0]) {
	   			// A unit already at or below zero is settled at once with no roll.
	   			if (generalHealth[currentGeneral] <= 0) {
		   			pendingResult = 2;
		   			return;
	   			}
		
		   		pendingResult = 6;
		   		// About 80% of ticks land a hit of 2 to 13 points; a miss still leaves
		   		// pendingResult at 6 or 5.
		   		if (nextRandom() % 10 > 1) {
					damageAmount = (byte) (nextRandom() % 12 + 2);
		      		// Damage is capped at the remaining health so health stops at exactly zero,
		      		// and the result switches to the defeat code.
		      		if (damageAmount >= generalHealth[currentGeneral]) {
			     		damageAmount = generalHealth[currentGeneral];
			     		pendingResult = 2;
			  		}
			
			  		generalHealth[currentGeneral] -= damageAmount;
		   		}
			} else if (!pieceOnBoard[1][0]) {
	   			if (generalHealth[targetGeneral] <= 0) {
		  			pendingResult = 1;
		  			return;
	  	 		}
		
		   		pendingResult = 5;
		   		if (nextRandom() % 10 > 1) {
					damageAmount = (byte) (nextRandom() % 12 + 2);
		      		if (damageAmount >= generalHealth[targetGeneral]) {
			     		damageAmount = generalHealth[targetGeneral];
			     		pendingResult = 1;
			  		}
			
			  		generalHealth[targetGeneral] -= damageAmount;
		   		}
			}
    	}

	public final void settleClashLosses() {
      		// Old strengths are captured before they are recomputed so the fame change below can
      		// use the difference.
      		short oldPlayerSoldiers = generalSoldiers[currentGeneral];
      		short oldEnemySoldiers = generalSoldiers[targetGeneral];
      		generalSoldiers[currentGeneral] = 0;

			byte b;
			
      		// Strength is rebuilt as the sum of cells 1..playerPieceCount-1 on row 0; cell 0 is left out.
      		for (b = 1; b < playerPieceCount; b = (byte) (b + 1)) {
         		generalSoldiers[currentGeneral] += pieceTroops[0][b];
      		}
		
      		generalSoldiers[targetGeneral] = 0;
			
      		for (b = 1; b < enemyPieceCount; b = (byte) (b + 1)) {
         		generalSoldiers[targetGeneral] += pieceTroops[1][b];
      		}
		
      		// Each side gains fame equal to the strength the other side lost. Example: enemy 50
      		// before and 35 after gives the current unit 15 fame; a rise in strength subtracts
      		// fame.
      		generalExperience[currentGeneral] += oldEnemySoldiers - generalSoldiers[targetGeneral];
      		generalExperience[targetGeneral] += oldPlayerSoldiers - generalSoldiers[currentGeneral];
      		// Levels are recomputed after fame changes so they follow the new totals.
      		updateLevel(currentGeneral);
      		updateLevel(targetGeneral);
    	}

	public final void endClash() {
			settleClashLosses();
			if (playerPhase) {
	   			phase = 2;
			} else {
       			phase = 3;
			}
    	}

	public final void runBattleLoop() {
      		// Only a fresh start (phase 0) resets round state; any other entry value is forced
      		// back to 0 and the round carries on where it stopped.
      		if (phase == 0) {
         		screen.animFrame = 0;
         		repeatCount = 0;
         		roundNumber = 0;
         		attackPhase = 0;
         		bestRound = 0;
         		bestCount = 0;
			
         		// Cursor 1 is used when there is more than one slot, so slot 0 acts last in each
         		// pass.
         		if (playerPieceCount > 1) {
            		playerCursor = 1;
         		} else {
            		playerCursor = 0;
         		}
		
         		if (enemyPieceCount > 1) {
            		opponentCursor = 1;
         		} else {
            		opponentCursor = 0;
         		}
		
         		tickCounter = 0;
		 		assignEnemyOrders(roundNumber);
      		} else {
		 		phase = 0;
      		}
			
      		long lastTime = System.currentTimeMillis();
			
      		// The loop keeps running until some handler sets phase above zero.
      		while (phase <= 0) {
         		if (screen.pendingKey != 0) {
            		screen.handleClashKey();
	    			screen.pendingKey = 0;

         		}

				long elapsed;

         		// Each frame lasts at least 50 ms; a faster frame sleeps out the rest.
         		if ((elapsed = System.currentTimeMillis() - lastTime) < 50L) {
            		try {
               			// Sleeping inside a lock on this thread lets other code hold the same lock
               			// to stall the loop between frames.
               			synchronized (this) {
		  					Thread.sleep(50L - elapsed);
               			}
            		} catch (Exception e) {
            		}
         		}

         		screen.repaint();
         		lastTime = System.currentTimeMillis();
			
	    		// Game logic stops once battleOutcome is 2 or a result is pending, but repainting
	    		// goes on.
	    		if (battleOutcome != 2 && pendingResult <= 0) {
            		// playerTacticEffect packs a count in its low 4 bits and a mode in its high 4 bits;
            		// a charge is used only when a later round is reached with no fewer player
            		// units than before.
            		if (playerTacticEffect != 0) {
               			if (bestRound == 0) {
		           			bestRound = roundNumber;
		           			bestCount = playerPieceCount;
               			} else if (roundNumber > bestRound && playerPieceCount >= bestCount) {
		           			bestRound = roundNumber;
		           			playerTacticEffect--;
		           			// When the low 4-bit count hits zero the whole value, mode included,
		           			// is cleared.
		           			if ((playerTacticEffect & 15) == 0) {
		              			playerTacticEffect = 0;
		              			bestRound = 0;
		           			}
               			}
            		}
		
            		// tickCounter is advanced even while paused, so the first tick after unpausing
            		// may fire at once.
            		tickCounter++;
            		if (screen.paused) {
               			continue;
            		}
		
	    	   		// While a capture is running the marked cell is set every tick; damage is
	    	   		// applied only on the tick where the timer reaches zero.
	    	   		if (strikeTimer > 0) {
		           		pieceHit[targetSide][targetPiece] = true;
		           		strikeTimer--;
		           		if (strikeTimer == 0) {
		              		applyDamage(attackerIsEnemy);
		              		tickCounter = 0;
		              		applyUnitDamage();
		           		}
	    	   		} else if (!screen.opponentSplashShown && !screen.tacticTriggered) {
	    	      		// One action step every 10 ticks, about half a second at 50 ms per tick.
	    	      		if (tickCounter >= 10) {
		           			applyUnitDamage();
		           			// If a unit was killed, the tick counter is left as is so the loop
		           			// waits on that result.
		           			if (pendingResult > 0) {
		              			continue;
		           			}
		           			tickCounter = 0;

							// both sides have acted: start the next round
							if (attackPhase > 1) {
		              			roundNumber++;
		              			if (playerPieceCount > 1) {
		                 			playerCursor = 1;
		              			} else {
		                 			playerCursor = 0;
		              			}
		              			if (enemyPieceCount > 1) {
		                 			opponentCursor = 1;
		              			} else {
		                 			opponentCursor = 0;
		              			}
		              			attackPhase = 0;
	           				}
							// Player units act in phase 0, opponents in phase 1; phase 2 means
							// both sides have acted.
							if (attackPhase == 0) {
		              			actionDone = false;
								do {
		                 			actionDone = actPlayerUnitByOrder(playerCursor);
		                 			// Once the cursor wraps back to slot 0 and slot 0 has also
		                 			// acted, the player's pass ends.
		                 			if (playerCursor == 0 && repeatCount >= 1) {
										repeatCount = 0;
										attackPhase = 1;
										// An ambush here ends the pass at once with result 3.
										if (rollCaptureLeader()) {
		                       				pendingResult = 3;
		                       				break;
		                    			}
										assignEnemyOrders(roundNumber);
										if (enemyTacticEffect != 0) {
		                       				// enemyTacticEffect works like playerTacticEffect: the low nibble
		                       				// counts down, and when it reaches zero the whole
		                       				// value is cleared.
		                       				if ((enemyTacticEffect & 15) == 0) {
				                          		enemyTacticEffect = 0;
				                          		break;
		                       				}
		                       				enemyTacticEffect--;
		                    			}
									   	break;
								}
		
		                 			// A slot with its flag set and fewer than 2 moves may act one
		                 			// more time before the cursor moves on.
		                 			if (pieceOnBoard[0][playerCursor] && pieceKinds[0][playerCursor] < 2 && repeatCount < 1) {
		                    			repeatCount++;
		                 			} else {
		                    			playerCursor++;
		                    			repeatCount = 0;
		                 			}
			
		                 			// The cursor wraps at playerPieceCount; the do-while keeps going until
		                 			// some unit's action reports done.
		                 			if (playerCursor == playerPieceCount) {
		                    			playerCursor = 0;
		                 			}
              					} while (!actionDone);
		           			} else if (attackPhase == 1) {
		              			actionDone = false;
		              			do {
		                 			// With the high nibble of playerTacticEffect at 1, the opponent's
		                 			// slot 0 acts by mode instead of by type.
		                 			if (opponentCursor == 0 && (playerTacticEffect & 240) == 16) {
		                    			actionDone = holdOpponentUnit((byte) 0);
		                 			} else {
		                    			actionDone = actOpponentUnitByOrder(opponentCursor);
		                 			}
		                 			if (opponentCursor == 0 && repeatCount >= 1) {
		                    			repeatCount = 0;
		                    			attackPhase = 2;
		                    			break;
		                 			}
			
		                 			if (pieceOnBoard[1][opponentCursor] && pieceKinds[1][opponentCursor] < 2 && repeatCount < 1) {
		                    			repeatCount++;
		                 			} else {
		                    			opponentCursor++;
		                    			repeatCount = 0;
		                 			}
			
		                 			// Same wrap rule as the player side, with enemyPieceCount as the
		                 			// opponent's slot count.
		                 			if (opponentCursor == enemyPieceCount) {
		                    			opponentCursor = 0;
		                 			}
                  				} while (!actionDone);
	           				}
	        	  		}
	    	      		continue;
	    	   		} else {
		           		// Each splash timer fires its damage only on the tick it drops from 1 to
		           		// 0.
		           		if (splashTimerOpponents > 0 && --splashTimerOpponents == 0) {
		              		splashDamageOpponents();
		              		screen.opponentSplashShown = false;
		              		tickCounter = 0;
		           		}
			
		           		if (splashTimerPlayers > 0 && --splashTimerPlayers == 0) {
		              		splashDamagePlayers();
		              		screen.tacticTriggered = false;
		           		}
	    	   		}
	    		}
      		}
    	}

	public final boolean rollDuelHit(short attacker, short defender) {
		// Each 20 points of attack difference moves the base 50% chance by 10%.
		int chanceBonus = (generalWar[attacker] - generalWar[defender]) / 20;

		if (nextRandom() % 10 < 5 + chanceBonus) {
	   		return true;
      		} else {
         	return false;
		}
    	}

    	/**
    	 * Returns 4 for about half the time under 20 health, 2 sometimes when behind by more than
    	 * 10 below half health, otherwise 0 or 1 with a 60/40 lean based on who has more health.
    	 */
    	public final byte chooseDuelMoveSimple(short unit, short target) {
			if (generalHealth[unit] < 20 && nextRandom() % 2 == 0) {
	   			return 4;
			}
		
			if (generalHealth[unit] < maxHealth[unit] / 2 && generalHealth[target] - generalHealth[unit] > 10 && nextRandom() % 10 < 3) {
	   			return 2;
			}
		
      		if (generalHealth[unit] < generalHealth[target]) {
         		if (nextRandom() % 10 < 6) {
            		return 1;
         		}
		
      	   		return 0;
      		} else {
         		if (nextRandom() % 10 < 6) {
            		return 0;
         		}
		
      	   		return 1;
		}
    	}

	/**
	 * aiMode 1 and 2 pick their own strategy; any other value falls back to chooseDuelMoveAdvanced.
	 */
	public final byte chooseDuelMove(short unit, short target) {
			if (aiMode == 1) {
	   			return chooseDuelMoveSimple(unit, target);
			} else if (aiMode == 2) {
	   			return chooseDuelMoveNormal(unit, target);
			} else {
	   			return chooseDuelMoveAdvanced(unit, target);
			}
    	}

	public final void computeAdvantage() {
			int weaponTierGap;
		
      		// The stat is compared in steps of 8. A gap of exactly one step gives -1, a bigger gap
      		// gives 1, in either direction.
      		if ((weaponTierGap = generalWeapons[currentGeneral] / 8 - generalWeapons[targetGeneral] / 8) == 0) {
	   			advantageLevel = 0;
	   			return;
			}
		
      		if (weaponTierGap != -1 && weaponTierGap != 1) {
	   			advantageLevel = 1;
			} else {
	   			advantageLevel = -1;
			}
    	}

	public final void computeCombatStats() {
			// Attack plus a percent bonus indexed by the stat. Example: 60 attack with a 25% entry
			// gives 60 + 15 = 75. Both index arrays must hold valid equipmentBonus indexes.
			playerDuelAttack = (short) (generalWar[currentGeneral] + generalWar[currentGeneral] * equipmentBonus[generalWeapons[currentGeneral]] / 100);
			playerDuelDefense = (short) (generalWar[currentGeneral] + generalWar[currentGeneral] * equipmentBonus[generalArmors[currentGeneral]] / 100);
			enemyDuelAttack = (short) (generalWar[targetGeneral] + generalWar[targetGeneral] * equipmentBonus[generalWeapons[targetGeneral]] / 100);
			enemyDuelDefense = (short) (generalWar[targetGeneral] + generalWar[targetGeneral] * equipmentBonus[generalArmors[targetGeneral]] / 100);
			computeAdvantage();
			canSpecialAct = false;
		
      		// Only these fixed enemy indexes can allow the special action; enemy 61 also needs
      		// generalLevels at most 3.
      		if (targetGeneral == 61) {
		   		if (generalLevels[currentGeneral] <= 3 && generalHealth[targetGeneral] == maxHealth[targetGeneral]) {
		      		canSpecialAct = true;
		   		}
		
		   		return;
      		}
		
      		if (targetGeneral == 4 || targetGeneral == 24 || targetGeneral == 30 || targetGeneral == 40 || targetGeneral == 69) {
		   		if (generalHealth[targetGeneral] == maxHealth[targetGeneral]) {
		      		canSpecialAct = true;
		   		}
		
		   		return;
			}
			
      		if (targetGeneral == 1) {
		   		canSpecialAct = true;
      		}
    	}

	/**
	 * enemySide true marks every opponent slot with status 2; false marks only the player's slot 0 and the
	 * first four advisor entries.
	 */
	public final void orderAllRetreat(boolean enemySide) {
			byte slot;
		
			if (enemySide) {
	   			for (slot = 0; slot < enemyPieceCount; slot = (byte) (slot + 1)) {
		   			unitOrders[1][slot] = 2;
	   			}
			} else {
	   			unitOrders[0][0] = 2;
		
	   			for (slot = 0; slot < 4; slot = (byte) (slot + 1)) {
		   			playerKindOrders[slot] = 2;
	   			}
			}
    	}

	/**
	 * Returns -1 when no special action applies, otherwise a code 0 to 4, and overwrites one of
	 * the current unit's stat indexes as a side effect.
	 */
	public final int claimDuelTrophy() {
			if (!canSpecialAct) {
	   			return -1;
			}
		
			if (targetGeneral == 61) {
	   			generalWeapons[currentGeneral] = 6;
	   			return 0;
			}
			
	   		if (targetGeneral == 4) {
	   			generalArmors[currentGeneral] = 31;
	   			return 1;
			} else if (targetGeneral == 1) {
		   		if (generalHealth[currentGeneral] == maxHealth[currentGeneral]) {
		      		generalWeapons[currentGeneral] = 7;
		      		return 2;
		   		}
			} else if (targetGeneral == 24) {
		   		if (generalHealth[currentGeneral] * 5 <= maxHealth[currentGeneral]) {
		      		generalWeapons[currentGeneral] = 5;
		      		return 3;
		   		}
			} else {
		   		if (actionType == 1) {
		      		generalWeapons[currentGeneral] = 14;
		      		return 4;
		   		}
			}
		
       		return -1;
    	}

	public final void runDuelLoop() {
   			screen.setScreen((byte) 22);
   			long lastTime = System.currentTimeMillis();
		
   			// Clash loop ticks every 100 ms until phase becomes positive.
   			while (phase <= 0) {
      			if (screen.pendingKey != 0) {
	     			screen.handleDuelKey();
	     			screen.pendingKey = 0;
      			}

				long elapsed;

      			if ((elapsed = System.currentTimeMillis() - lastTime) < 100L) {
	     			try {
	        			synchronized (this) {
           					Thread.sleep(100L - elapsed);
	        			}
	     			} catch (Exception e) {
	     			}
	 			}
		
      			screen.repaint();
      			lastTime = System.currentTimeMillis();
   			}
    	}

	public final void runBattleRound() {
			// phase is reset before and after the setup calls because paintLoop can change it.
			phase = 0;
			resetBoard();
			paintLoop();
			phase = 0;
	
			while (true) {
		   		attackMode = false;
		   		runBattleLoop();
		   		// Phase 1 from the battle loop means a clash: the animation plays, then the round
		   		// resumes.
		   		if (phase == 1) {
		      		phase = 0;
		      		computeCombatStats();
		      		runDuelLoop();
		      		screen.setScreen((byte) 21);
		      		screen.battleView = 2;
		      		continue;
		   		}
		
		   		if (phase == 2) {
		      		endClash();
			   		return;
		   		}
			}
    	}

	/**
	 * playerSide true means the unit is on the player side. Losing that side's slot 0 ends the battle phase
	 * and frees units held in state 2 on the other side.
	 */
	public final boolean markUnitKilled(short general, boolean playerSide) {
			byte slot;
		
			if (playerSide) {
	   			if (general == activeUnits[0]) {
		   			phase = 2;
					activeCommanderGone = true;
					activeStates[0] = 3;
					// The mask keeps the low 6 bits of the grid cell, clearing the two top flag
					// bits for a unit leaving the map.
					grid[activeY[0]][activeX[0]] &= 63;
					if (activeUnits[0] == activeRuler) {
		      			battleResult = 2;
					}
			
		   			for (slot = 0; slot < enemyCount; slot = (byte) (slot + 1)) {
		      			if (enemyStates[slot] == 2) {
			 				enemyStates[slot] = 0;
		      			}
		   			}
			
		   			retreatCursor = 1;
					// skip units whose state is 1 to 3
					for (slot = 1; slot < activeCount && (activeStates[slot] != 0 && activeStates[slot] <= 3); slot = (byte) (slot + 1)) {
					}
			
					// When no later unit is left in a usable state the battle is finished and
					// false is returned.
					if (slot >= activeCount) {
		      			if (playerDefending) {
			 				cedeCityToAttacker();
		      			}
		
		      			settlePlayerDefeat();
		      			return false;
					}
			
		   			// Otherwise control passes to the first remaining unit.
		   			collectRetreatCities(battleCity);
		   			retreatCursor = slot;
		   			currentGeneral = activeUnits[retreatCursor];
		   			screen.refreshMap();
		   			screen.cursorVisible = true;
		   			screen.menuVisible = false;
		   			screen.recenterView = true;
				}
			
		   		for (slot = 1; slot < activeCount; slot = (byte) (slot + 1)) {
		      		if (activeUnits[slot] == general) {
			 			activeStates[slot] = 3;
			 			grid[activeY[slot]][activeX[slot]] &= 63;
			 			break;
		      		}
		   		}
	   		} else {
				if (general == enemyUnits[0]) {
		   			phase = 2;
		   			enemyStates[0] = 3;
		   			grid[enemyY[0]][enemyX[0]] &= 63;
		
					for (slot = 1; slot < activeCount; slot = (byte) (slot + 1)) {
		      			if (activeStates[slot] == 2) {
			 				activeStates[slot] = 0;
		      			}
		   			}
			
		   			screen.screenState = 5;
		   			return true;
				}
		
				for (slot = 1; slot < enemyCount; slot = (byte) (slot + 1)) {
		   			if (enemyUnits[slot] == general) {
		      			enemyStates[slot] = 3;
		      			grid[enemyY[slot]][enemyX[slot]] &= 63;
		      			break;
		   			}
				}
			}
		
			return true;
    	}

	/**
	 * Same flow as markUnitKilled, but units get state 2 (retreated) instead of 3, and losing the
	 * leader does not change battleResult.
	 */
	public final boolean markUnitCaptured(short general, boolean playerSide) {
			byte slot;
		
			if (playerSide) {
				if (general == activeUnits[0]) {
		   			phase = 2;
		   			activeCommanderGone = true;
		   			activeStates[0] = 2;
		   			grid[activeY[0]][activeX[0]] &= 63;
		
		   			for (slot = 0; slot < enemyCount; slot = (byte) (slot + 1)) {
		      			if (enemyStates[slot] == 2) {
			 				enemyStates[slot] = 0;
			 			}
		   			}
			
		   			retreatCursor = 1;
		   			// skip units whose state is 1 to 3
		   			for (slot = 1; slot < activeCount && (activeStates[slot] != 0 && activeStates[slot] <= 3); slot = (byte) (slot + 1)) {
		   			}
			
					if (slot >= activeCount) {
		      			if (playerDefending) {
			 				cedeCityToAttacker();
		      			}
		
		      			settlePlayerDefeat();
		      			return false;
		   			}
			
		   			collectRetreatCities(battleCity);
		   			retreatCursor = slot;
		   			currentGeneral = activeUnits[retreatCursor];
		   			screen.refreshMap();
		   			screen.cursorVisible = true;
		   			screen.menuVisible = false;
		   			screen.recenterView = true;
				}
			
		   		for (slot = 1; slot < activeCount; slot = (byte) (slot + 1)) {
					if (activeUnits[slot] == general) {
			 			activeStates[slot] = 2;
			 			grid[activeY[slot]][activeX[slot]] &= 63;
			 			break;
		      		}
		   		}
	   		} else {
				if (general == enemyUnits[0]) {
					phase = 2;
					enemyStates[0] = 2;
					grid[enemyY[0]][enemyX[0]] &= 63;
		
					for (slot = 1; slot < activeCount; slot = (byte) (slot + 1)) {
						if (activeStates[slot] == 2) {
			   				activeStates[slot] = 0;
						}
		   			}
			
		   			screen.screenState = 5;
		   			return true;
				}
		
				for (slot = 1; slot < enemyCount; slot = (byte) (slot + 1)) {
					if (enemyUnits[slot] == general) {
			 			enemyStates[slot] = 2;
			 			grid[enemyY[slot]][enemyX[slot]] &= 63;
			 			break;
	      			}
		   		}
			}
			
			return true;
		}

    	/**
    	 * Result codes: 1 and 3 affect the enemy, 2 and 4 the current unit; 1 and 2 remove a unit,
    	 * 3 and 4 mark a retreat. Returns false only when the battle must end.
    	 */
    	public final boolean processPendingAction() {
			switch (pendingResult) {
	   			case 1: {
		   			return markUnitKilled(targetGeneral, false);
		   		}
	   		
				case 2: {
		   			return markUnitKilled(currentGeneral, true);
		   		}
	   		
		   		case 3: {
		   			return markUnitCaptured(targetGeneral, false);
		   		}
	   		
				case 4: {
		   			return markUnitCaptured(currentGeneral, true);
		   		}
			   
				default: {
					return true;
	   			}
			}
    	}

	public final void runVictoryMenu() {
			screen.modalActive = true;
			screen.setScreen((byte) 17);
			phase = 0;
			runWaitLoop();
    	}

	public final void runDefeatMenu() {
			screen.modalActive = true;
			screen.setScreen((byte) 16);
			phase = 0;
			runWaitLoop();
    	}

	public final void showMessage(byte messageId) {
			screen.setScreen((byte) 20);
			screen.screenState = messageId;
			phase = 0;
			runAnimationLoop();
    	}

	public final void runPlayerAttack() {
			currentGeneral = 0;
			setupPlayerAttack();
			runAnimationLoop();
			phase = 0;
		
			while (true) {		
	   			runLoop();
		
	   			// Phases 2 and 3 run a battle round; 5 and 6 show the win or loss menu and repeat;
	   			// any other positive phase ends the screen.
	   			if (phase != 2 && phase != 3) {
		   			if (phase == 5) {
		      			phase = 0;
		      			runVictoryMenu();
			  			switch (phase) {
		     				case 1: {
				 				showMessage((byte) 11);
				 				break;
					 		}
					
		      				case 2: {	
								showMessage((byte) 10);
						 		break;
				      		}
					
				  			case 3: {
								showMessage((byte) 12);
						 		break;
				      		}
					
				  			case 4: {
								showMessage((byte) 13);
				      			break;
				      		}
			  			}
			
		      			phase = 5;
		      			screen.refreshMap();
		   				continue ;
		   			}
		   			if (phase == 6) {
		      			runDefeatMenu();
			  			switch (phase) {
		     				case 1: {
				 				showMessage((byte) 14);
						 		break;
				     		}
					
		     				case 2: {
				 				showMessage((byte) 10);
				 				break;
			 				}
			  			}
			
			  			phase = 6;
			  			screen.refreshMap();
						continue ;
					}

					if (phase > 0) {
		      			break;
					}
		   		} else {
		      		// phase is saved because the battle round overwrites it.
		      		byte savedPhase = phase;
					runBattleRound();
		      		screen.setScreen((byte) 20);
		      		screen.refreshMap();
		      		phase = savedPhase;
		      		// A false result sets phase 4, which ends this loop on the next pass.
		      		if (!processPendingAction()) {
						phase = 4;
		      		}
		   		}
			}
    	}

	public final void setupAiAttack() {
			phase = 0;
			enemyRuler = forceRulers[currentForce];
			battleCity = targetCity;
			activeRuler = cityOwners[battleCity];
			enemyCount = selectedCount;
			activeCount = cityGeneralCounts[battleCity];
			byte b;
		
			for (b = 0; b < enemyCount; b = (byte) (b + 1)) {
	   			enemyUnits[b] = selectedIds[b];
			}
		
			for (b = 0; b < activeCount; b = (byte) (b + 1)) {
	   			activeUnits[b] = assignedGenerals[battleCity][b];
			}
		
			activeGold = gold[battleCity];
			activeFood = cityFood[battleCity];
			playerDefending = true;
		
			// Both sides' states start at 0 before the attack power is worked out from them.
			for (b = 0; b < activeCount; b = (byte) (b + 1)) {
	   			activeStates[b] = 0;
			}
		
			for (b = 0; b < enemyCount; b = (byte) (b + 1)) {
	   			enemyStates[b] = 0;
			}
		
			dirX = 1;
			dirY = 1;
			sideX = 1;
			sideY = 1;
			turnCount = 0;
			activeActionPoints = 0;
			enemyActionPoints = 0;
			playerTurn = true;
			// -1 means no unit has acted yet this turn.
			retreatCursor = -1;
			activeActionPoints = computeActionPoints(activeUnits, activeCount, activeStates, activeActionPoints);
			initStage();
			screen.initUnits();
			screen.initMap();
			screen.initPanels();
    	}

	public final void runAiAttack() {
			setupAiAttack();
			currentGeneral = 0;
			runAnimationLoop();
			phase = 0;
		
			while (true) {
		   		runLoop();
					
		   		if (phase != 2 && phase != 3) {
		      		if (phase == 5) {
		         		phase = 0;
		         		runVictoryMenu();
		     			switch (phase) {
		        			case 1: {
					    		showMessage((byte) 11);
					    		break;
					    	}
						
		        			case 2: {
					    		showMessage((byte) 10);
					    		break;
					    	}
						
		        			case 3: {
					    		showMessage((byte) 12);
					    		break;
					    	}
						
		        			case 4: {
					    		showMessage((byte) 13);
					    		break;
					    	}
		     			}
				
		         		phase = 5;
		         		screen.refreshMap();
		      		} else {
				 		if (phase == 6) {
				    		runDefeatMenu();
				    		switch (phase) {
		           				case 1: {
				       				showMessage((byte) 14);
				       				break;
				       		 	}
						
		           				case 2: {
				       				showMessage((byte) 10);
				       				break;
				       			}
				    		}
				
				    		phase = 6;
				    		screen.refreshMap();
				 		} else if (phase > 0) {
				    		return;
						}
		      		}
		   		} else {
		      		byte savedPhase = phase;
					runBattleRound();
		      		screen.setScreen((byte) 20);
		      		screen.refreshMap();
		      		phase = savedPhase;
		      		if (!processPendingAction()) {
		        		phase = 4;
					}
		   		}
			}
    	}

	public final void runMenuStep() {
			if (phase == 0) {
	   			actionsLeft = actionsPerMonth(playerForce);
	   			actionType = 0;
	   			scriptStep = 0;
	   			selectCapital();
	   			screen.resetMenu();
	   			screen.repaint();
	   			screen.handleMenuKey();
			} else if (phase == 2) {
	   			restartTurn();
	   			phase = 0;
			} else if (phase == 4) {
	   			phase = 0;
	   			useAction();
			}
			
			long lastTime = System.currentTimeMillis();

		  	while (true) {
				if (screen.pendingKey != 0) {
		    		screen.handleMenuKey();
		    		// A held key stays pending so it repeats on each 100 ms tick.
		    		if (!screen.keyHeld) {
		       			screen.pendingKey = 0;
					}
				}
			
				if (phase > 0) {
					return ;
			    }

				long elapsed;

				if ((elapsed = System.currentTimeMillis() - lastTime) < 100L) {
					try {
		    			synchronized (this) {
		       				Thread.sleep(100L - elapsed);
		    			}
					} catch (Exception e) {
					}
				}
			
				screen.repaint();
				lastTime = System.currentTimeMillis();
			}
    	}

	/**
	 * Gives every city in the group to general, moves him to the front of city's list, and sets its
	 * priority to 100 so later elections favour it.
	 */
	public final void crownRuler(byte force, byte city, short general) {
			for (int i = 0; i < forceCityCounts[force]; i++) {
	   			cityOwners[forceCities[force][i]] = general;
			}
		
			moveToFront(general, city);
			generalLoyalty[general] = 100;
			forceRulers[force] = general;
    	}

	public final void electLeader(byte force) {
			byte priority = -1;
			short bestGeneral = 0;
			byte bestCity = 0;
			int i;
		
			// a preferred general present in the group takes the slot first
			for (i = 0; i < forceSuccessorCounts[force]; i++) {
				for (int j = 0; j < forceCityCounts[force]; j++) {
		   			byte b2 = forceCities[force][j];
		
		   			for (int k = 0; k < cityGeneralCounts[b2]; k++) {
		      			short general;
		
		      			if ((general = assignedGenerals[b2][k]) == forceSuccessorIds[force][i]) {
			 				crownRuler(force, b2, general);
			 				return ;
		      			}
		   			}
				}
			}
		
			// otherwise the general with the highest priority
		  	for (int i2 = 0; i2 < forceCityCounts[force]; i2++) {
		  		byte b2 = forceCities[force][i2];
					
		  		for (int j = 0; j < cityGeneralCounts[b2]; j++) {
		     		short candidate = assignedGenerals[b2][j];
		
		     		// The strict > keeps the first of tied generals. With no generals at all,
		     		// bestGeneral and bestCity stay 0 and slot 0 is still assigned.
		     		if (generalLoyalty[candidate] > priority) {
		        		priority = generalLoyalty[candidate];
		        		bestGeneral = candidate;
		        		bestCity = b2;
		     		}
		  		}
			}
		
			crownRuler(force, bestCity, bestGeneral);
    	}

	public final void chooseLeader(byte force) {
			if (aiMode == 1) {
	   			electLeader(force);
			} else if (aiMode == 2) {
	   			electLeaderNormal(force);
			} else {
	   			electLeaderAdvanced(force);
			}
    	}

	public final void runWaitLoop() {
			long lastTime = System.currentTimeMillis();
		
			while (true) {
		   		if (screen.pendingKey != 0) {
		      		screen.handleMenuKey();
		      		if (!screen.keyHeld) {
		         		screen.pendingKey = 0;
					}
		   		}
		
		   		if (phase > 0) {
		   			return;
		   		}

				long elapsed;

		   		if ((elapsed = System.currentTimeMillis() - lastTime) < 100L) {
					try {
		      			synchronized (this) {
		         			Thread.sleep(100L - elapsed);
		      			}
		   			} catch (Exception ex) {
		   			}
				}
		
		   		screen.repaint();
		   		lastTime = System.currentTimeMillis();
			}
    	}

	public final void pickCity() {
			screen.setScreen((byte) 4);
			screen.resetMenu();
			runWaitLoop();
			// The menu choice is copied once the wait loop ends.
			lastCity = currentCity;
    	}

	public final void pickPerson() {
			screen.setScreen((byte) 7);
			runWaitLoop();
    	}

	public final void choosePlayerSuccessor(){
		actionType=22;
		currentCity=forceCities[playerForce][0];
		listFromCity=true;
		while(true){
			canCancel=false;
			pickCity();
			phase=0;
			canCancel=true;
			pickPerson();
			if (phase>1){
				crownRuler(playerForce, currentCity, currentGeneral);
				phase=0;
				screen.setScreen((byte)4);
				return;
			}
			phase=0;
		}
	}

	public final void showEvent(byte kind,short first,short second){
		screen.showMessage(kind, first, second);
		runWaitLoop();
		phase=0;
	}

	public final void handleBattleResult(){
		screen.setScreen((byte)4);
		phase=0;
		if (battleResult==1){
			short ruler=forceRulers[targetFaction];
			chooseLeader(targetFaction);
			showEvent((byte)6, ruler, forceRulers[targetFaction]);
			battleResult=0;
		}else if (battleResult==2){
			short ruler=forceRulers[playerForce];
			showEvent((byte)2, ruler, (short)0);
			choosePlayerSuccessor();
			showEvent((byte)6, ruler, forceRulers[playerForce]);
			battleResult=0;
		}else{
			if (battleResult==3){
				quitFlag=1;
				battleResult=0;
				showEvent((byte)5, forceRulers[playerForce], (short)0);
				phase=99;
				return;
			}
			if (battleResult==4){
				battleResult=0;
				showEvent((byte)5, forceRulers[targetFaction], (short)0);
			}
		}
		phase=4;
	}

	//每月各君主轮流执行
	public final void playKings(){
		// The player's battles step turn back so the same king position runs again after the
		// battle; restartKingLoop rewinds to turnStart.
		for (byte turn=this.turnStart;turn<20;turn++){
			if (phase==0){
				drawNextKing();
			}
			if (currentForce<=0){
				currentForce=backupTurn;
			}else{
				backupTurn=currentForce;
				new StringBuffer("the curKId is ").append(currentForce).toString();
				new StringBuffer("the king is is ").append(forceRulers[currentForce]).toString();
				new StringBuffer(String.valueOf(generalNames[forceRulers[currentForce]])).append("\u6267\u884c\u547d\u4ee4\u4e2d\u3002\u3002\u3002")
						.toString();
				if (currentForce==playerForce){
					new StringBuffer("\u8f6e\u5230\u6211\u65b9\u541b\u4e3b").append(generalNames[forceRulers[playerForce]]).append("\u6267\u884c")
							.toString();
					screen.prompt="\u5bf9\u4f55\u5dde\u90e1\u4e0b\u4ee4";
					runMenuStep();
					if (restartKingLoop){
						turn=this.turnStart;
						restartKingLoop=false;
					}
					if (phase==3){
						phase=0;
					}
					if (phase==4){
						runPlayerAttack();
						turn--;
						handleBattleResult();
						if (phase==99){
							phase=0;
							return;
						}
					}
				}else{
					screen.repaint();
					screen.serviceRepaints();
					long startTime=System.currentTimeMillis();
					phase=0;
					new StringBuffer(String.valueOf(generalNames[forceRulers[currentForce]]))
							.append("\u6267\u884cAI\u547d\u4ee4\u4e2d\u3002\u3002\u3002").toString();
					aiCommand();
					if (phase==3){
						runAiAttack();
						turn--;
						handleBattleResult();
						if (phase==99){
							phase=0;
							return;
						}
					}
					long elapsed;
					// AI kings take at least 100 ms each so the repainted map stays visible.
					if ((elapsed=System.currentTimeMillis()-startTime)<100L){
						try{
							synchronized (this){
								Thread.sleep(100L-elapsed);
							}
						}catch(Exception e){}
					}
				}
			}
		}
	}

    /**
     * One AI king's command phase (the king is currentForce). The planners of the current aiMode
     * pick one command, tried in this order: attack (kept only if rollOutcome passes),
     * conscription, moving generals, healing, reward, transport. aiMode 1 has no attack,
     * conscription or move planner of its own and uses the aiMode 2 ones. If none is picked, the
     * king develops a city (takeTurn). An attack on a player city leaves phase 3, and playKings
     * then runs runAiAttack. An unowned city is occupied at once. A city of another AI king
     * is settled here by captureCity as a win for the attacker.
     */
    public final void aiCommand() {
        if (this.forceCityCounts[this.currentForce] <= 0) {
            return;
        }
        this.splitFrontlineCities(this.currentForce);
        // The attack planners start by setting actionType to -1; each later planner sets its own
        // actionType only when it finds something.
        int amount = this.aiMode == 3 ? this.chooseBestAttackTarget() : this.scoreBestAttack();
        if (this.actionType == 3) {
            amount = this.rollOutcome(amount);
        }
        if (this.actionType < 0) {
            if (this.aiMode == 3) {
                this.planConscriptionAdvanced();
            } else {
                this.planConscription();
            }
        }
        if (this.actionType < 0) {
            amount = this.aiMode == 3 ? this.planGeneralMoveAdvanced() : this.planGeneralMove();
        }
        if (this.actionType < 0) {
            this.decideHealing();
        }
        if (this.actionType < 0) {
            this.decideReward();
        }
        if (this.actionType < 0) {
            amount = this.decideTransfer();
        }
        switch (this.actionType) {
            case 3: {
                // amount is the level returned by rollOutcome.
                this.selectedCount = this.pickSubset(this.selectedIds, amount);
                if (this.selectedCount <= 0) {
                    break;
                }
                short food = (short) this.calcArmyFood(this.selectedIds, this.selectedCount);
                this.cityFood[this.currentCity] -= food;
                if (this.cityOwners[this.targetCity] == this.forceRulers[this.playerForce]) {
                    // setupAiAttack reads the attackers from selectedIds. The AI side's gold and
                    // food are enemyGold and enemyFood.
                    this.enemyGold = 0;
                    this.enemyFood = food;
                    this.phase = 3;
                } else if (this.cityOwners[this.targetCity] == 0) {
                    // The first general added claims the city (addUnit), as marchOnCity does
                    // for the player.
                    for (byte i = 0; i < this.selectedCount; i++) {
                        this.addUnit(this.selectedIds[i], this.targetCity, this.forceRulers[this.currentForce]);
                    }
                    this.cityFood[this.targetCity] += food;
                } else {
                    // The sides are set up as setupPlayerAttack sets them: attackers in activeUnits and
                    // defenders in enemyUnits, with every state 0.
                    this.activeRuler = this.forceRulers[this.currentForce];
                    this.enemyRuler = this.cityOwners[this.targetCity];
                    this.targetFaction = this.findGroupIndex(this.enemyRuler);
                    this.battleCity = this.targetCity;
                    this.activeCount = this.selectedCount;
                    for (byte i = 0; i < this.activeCount; i++) {
                        this.activeUnits[i] = this.selectedIds[i];
                        this.activeStates[i] = 0;
                    }
                    this.enemyCount = this.cityGeneralCounts[this.targetCity];
                    for (byte i = 0; i < this.enemyCount; i++) {
                        this.enemyUnits[i] = this.assignedGenerals[this.targetCity][i];
                        this.enemyStates[i] = 0;
                    }
                    this.activeGold = 0;
                    this.activeFood = food;
                    this.enemyGold = this.gold[this.targetCity];
                    this.enemyFood = this.cityFood[this.targetCity];
                    this.captureCity();
                    // A routed ruler (1) or a destroyed kingdom (4) is announced as after any
                    // battle. settleBattle and handleBattleResult leave phase 4.
                    if (this.battleResult != 0) {
                        this.handleBattleResult();
                    }
                    this.phase = 0;
                }
                break;
            }
            case 2: {
                // The deficit and the gold cap that planConscription ranks the cities by. Five
                // soldiers cost one gold (conscriptTroops), and 50 gold stays in the city.
                int recruits = this.cityGeneralCounts[this.currentCity] * 1000 - this.citySoldiers[this.currentCity];
                if (recruits > (this.gold[this.currentCity] - 50) * 5) {
                    recruits = (this.gold[this.currentCity] - 50) * 5;
                }
                if (recruits > 0) {
                    this.conscriptTroops((short) recruits, this.currentCity);
                }
                this.fillGenerals(this.currentCity);
                break;
            }
            case 1:
                this.dispatchMove(amount);
                break;
            case 19:
                this.applyHealing();
                break;
            case 8:
                this.applyReward();
                break;
            case 12:
                this.transferSupplies(amount);
                break;
            default:
                this.takeTurn();
                break;
        }
    }

//是否有灾害（3-10月）
	public final boolean rollDisaster(){
		if (month<11&&month>2){
			// A 4-in-500 chance per city per month, and only in months 3 to 10.
			if (nextRandom()%500>=4){
				return false;
			}
			return true;
		}
		return false;
	}

//是否是横祸
	public final boolean rollRareDisaster(){
		// Values 0 and 1 pass, a 2-in-1000 chance per city.
		if (nextRandom()%1000>1){
			return false;
		}
		return true;
	}

	//下降值
	public final int lossAmount(int value,byte protection,int divisor){
		// Loss is at most half the value, scaled by protection over divisor. Example: value 400,
		// protection 45, divisor 90 gives 45*200/90 = 100.
		return protection*(value/2)/divisor;
	}

	public final void applyDisaster(byte city){
		// At protection 90 or more gold, food and loyalty lose nothing; the second threshold of 99
		// only spares development.
		if (cityDisasterProtection[city]<90){
			gold[city]-=lossAmount(gold[city], cityDisasterProtection[city], 90);
			cityFood[city]-=lossAmount(cityFood[city], cityDisasterProtection[city], 90);
			cityLoyalty[city]-=lossAmount(cityLoyalty[city], cityDisasterProtection[city], 90);
		}
		if (cityDisasterProtection[city]<99){
			cityCommerce[city]-=lossAmount(cityCommerce[city], cityDisasterProtection[city], 99);
			cityFarming[city]-=lossAmount(cityFarming[city], cityDisasterProtection[city], 99);
		}
		if (cityDisasterProtection[city]>0){
			// Each hit wears protection down by a tenth plus one, so 45 drops to 40 and 5 drops to
			// 0, never below 0.
			cityDisasterProtection[city]-=cityDisasterProtection[city]/10+1;
		}
	}

	public final void showEventScreen(){
		prepareEventText();
		refreshScreen((byte)4);
	}

    /**
     * Puts the names that the month event lastAmount is about into label, for screen 19 (the
     * caller has set it). For 12 it is the heir currentGeneral, for 14 the king targetFaction whose
     * truce ended, and for 16 and 17 the player's general targetGeneral. Otherwise it is the cities
     * candidateCities[0..candidateCityCount). GameStrings holds no event texts, so the wording is left
     * to the canvas. Then it waits for a key.
     */
    public final void prepareEventText() {
        if (this.lastAmount == 12) {
            this.label = this.generalNames[this.currentGeneral];
        } else if (this.lastAmount == 14) {
            this.label = this.generalNames[this.forceRulers[this.targetFaction]];
        } else if (this.lastAmount >= 16) {
            this.label = this.generalNames[this.targetGeneral];
        } else {
            StringBuffer names = new StringBuffer();
            for (byte i = 0; i < this.candidateCityCount; i++) {
                if (i > 0) {
                    names.append(' ');
                }
                names.append(this.cityNames[this.candidateCities[i]]);
            }
            this.label = names.toString();
        }
        this.phase = 0;
        this.runWaitLoop();
        this.phase = 0;
    }

	public final void applyCalamity(byte city){
		if (cityDisasterProtection[city]<90){
			citySoldiers[city]=0;
			// City soldiers are rebuilt as the sum of each general's reduced troops rather than
			// cut directly, keeping the two totals in step.
			for (byte index=0;index<cityGeneralCounts[city];index++){
				generalSoldiers[assignedGenerals[city][index]]-=lossAmount(generalSoldiers[assignedGenerals[city][index]], cityDisasterProtection[city], 90);
				citySoldiers[city]+=generalSoldiers[assignedGenerals[city][index]];
			}
			cityDefense[city]-=lossAmount(cityDefense[city], cityDisasterProtection[city], 90);
			cityLoyalty[city]-=lossAmount(cityLoyalty[city], cityDisasterProtection[city], 90);
		}
		if (cityDisasterProtection[city]<99){
			cityPopulation[city]-=lossAmount(cityPopulation[city], cityDisasterProtection[city], 99);
		}
		if (cityDisasterProtection[city]>0){
			cityDisasterProtection[city]-=cityDisasterProtection[city]/10+1;
		}
	}

//是否有反，民忠越低越容易
	public final boolean rollRebellion(byte city){
		if (cityLoyalty[city]<15){
			// Rebellion happens when the roll reaches the threshold. Loyalty 0 gives 80, a 20%
			// chance; loyalty 14 gives 89, 11%.
			int value=cityLoyalty[city]*10/15+80;
			if (nextRandom()%100>=value){
				return true;
			}
		}else if (cityLoyalty[city]<30){
			int value=(cityLoyalty[city]-15)/3+90;
			if (nextRandom()%100>=value){
				return true;
			}
		}else if (cityLoyalty[city]<40){
			int value=(cityLoyalty[city]-30)/5+98;
			if (nextRandom()%100>=value){
				return true;
			}
		}else if (cityLoyalty[city]<60){
			// This band rolls out of 1000, so loyalty 40 gives 998, a 0.2% chance; at 60 or above
			// there is no rebellion.
			int value=(cityLoyalty[city]-40)/5+998;
			if (nextRandom()%1000>=value){
				return true;
			}
		}
		return false;
	}

	public final void lowerLoyalty(byte city){
		// Loyalty falls by 0 to 14, clamped at 0.
		cityLoyalty[city]-=nextRandom()%15;
		if (cityLoyalty[city]<0){
			cityLoyalty[city]=0;
		}
	}

	//随机减少，最多减少value*num/den
	public final short reduceRandomly(short value,int num,int den){
		int range;
		// A range of 0 would make the modulo divide by zero, so small values come back unchanged.
		// Example: 300 with 2/3 gives range 200, a result from 101 to 300.
		if ((range=value*num/den)>0){
			return (short)(value-nextRandom()%range);
		}
		return value;
	}

	public final void applyRebellion(byte city){
		int total=0;
		if (cityLoyalty[city]<15){
			cityPopulation[city]/=3;
			cityFarming[city]/=3;
			cityCommerce[city]/=3;
			gold[city]/=2;
			cityFood[city]/=2;
			lowerLoyalty(city);
			cityDefense[city]=reduceRandomly(cityDefense[city], 2, 3);
			for (byte index=0;index<cityGeneralCounts[city];index++){
				generalSoldiers[assignedGenerals[city][index]]=reduceRandomly(generalSoldiers[assignedGenerals[city][index]], 2, 3);
				total+=generalSoldiers[assignedGenerals[city][index]];
			}
			citySoldiers[city]=(short)total;
			return;
		}
		if (cityLoyalty[city]<30){
			cityPopulation[city]/=2;
			cityFarming[city]/=2;
			cityCommerce[city]/=2;
			gold[city]=(short)(gold[city]*4/7);
			cityFood[city]=(short)(cityFood[city]*4/7);
			lowerLoyalty(city);
			cityDefense[city]=reduceRandomly(cityDefense[city], 1, 2);
			for (byte index=0;index<cityGeneralCounts[city];index++){
				generalSoldiers[assignedGenerals[city][index]]=reduceRandomly(generalSoldiers[assignedGenerals[city][index]], 1, 2);
				total+=generalSoldiers[assignedGenerals[city][index]];
			}
			citySoldiers[city]=(short)total;
			return;
		}
		cityPopulation[city]=cityPopulation[city]*2/3;
		cityFarming[city]=(short)(cityFarming[city]*2/3);
		cityCommerce[city]=(short)(cityCommerce[city]*2/3);
		gold[city]=(short)(gold[city]*6/7);
		cityFood[city]=(short)(cityFood[city]*6/7);
		lowerLoyalty(city);
		cityDefense[city]=reduceRandomly(cityDefense[city], 1, 5);
		for (byte index=0;index<cityGeneralCounts[city];index++){
			generalSoldiers[assignedGenerals[city][index]]=reduceRandomly(generalSoldiers[assignedGenerals[city][index]], 1, 5);
			total+=generalSoldiers[assignedGenerals[city][index]];
		}
		citySoldiers[city]=(short)total;
	}

	//收入：人口为基数，开发度加成，民忠越高奖励越多
	public final int income(int development,int loyalty,int population){
		// Example: population 200000, development 500, loyalty 85 gives base 1250, extra
		// 1250*500*2/5/125 = 2000, total 3250, bonus 1950, income 5200.
		int base=125*population/20000;
		int extra=base*development*2/5/125;
		int total=base+extra;
		int bonus=0;
		if (loyalty>90) bonus=total*4/5;
		else if (loyalty>80) bonus=total*3/5;
		else if (loyalty>70) bonus=total*2/5;
		else if (loyalty>50) bonus=total/5;
		return total+bonus;
	}

	public final void collectGold(byte city){
		int value;
		// The sum is kept in an int and capped at 9999 before narrowing to short.
		if ((value=gold[city]+income(cityCommerce[city], cityLoyalty[city], cityPopulation[city]))>9999){
			gold[city]=9999;
			return;
		}
		gold[city]=(short)value;
	}

	public final void collectFood(byte city){
		int value;
		if ((value=cityFood[city]+income(cityFarming[city], cityLoyalty[city], cityPopulation[city]))>9999){
			cityFood[city]=9999;
			return;
		}
		cityFood[city]=(short)value;
	}

	public final void checkSpecialPersons(){
		if (currentYear<210){
			return;
		}
		// Only checked once year reaches 210; persons 55 in city 14 and 193 in city 2 get 99 stats
		// only while the player rules that city.
		if (nextRandom()%100<2&&forceRulers[playerForce]==cityOwners[14]){
			for (int index=0;index<this.cityGeneralCounts[14];index++){
				short person;
				if ((person=assignedGenerals[14][index])==55){
					generalIntelligence[person]=99;
					generalCharisma[person]=99;
					generalWar[person]=99;
					maxHealth[person]=99;
				}
			}
		}
		if (nextRandom()%100<3&&forceRulers[playerForce]==cityOwners[2]){
			for (int index=0;index<this.cityGeneralCounts[2];index++){
				short person;
				if ((person=assignedGenerals[2][index])==193){
					generalIntelligence[person]=99;
					generalCharisma[person]=99;
					generalWar[person]=99;
					maxHealth[person]=99;
				}
			}
		}
	}

	// 是否拥有全部城池
	public final boolean ownsAllCities(){
		for (byte city=1;city<47;city++){
			if (cityOwners[city]!=forceRulers[playerForce]){
				return false;
			}
		}
		return true;
	}

	public final boolean hasNoCities(){
		if (forceCityCounts[playerForce]==0){
			return true;
		}
		return false;
	}

	public final void developCity(byte city){
		int kind=nextRandom()%4;
		int amount=nextRandom()%5+1;
		switch (kind){
		case 0:
			cityFarming[city]+=amount;
			if (cityFarming[city]>999){
				cityFarming[city]=999;
			}
			break;
		case 1:
			cityCommerce[city]+=amount;
			if (cityCommerce[city]>999){
				cityCommerce[city]=999;
			}
			break;
		case 2:
			cityPopulation[city]+=amount*500;
			if (cityPopulation[city]>990000){
				cityPopulation[city]=990000;
			}
			break;
		case 3:
			cityDisasterProtection[city]+=amount/2+1;
			if (cityDisasterProtection[city]>99){
				cityDisasterProtection[city]=99;
			}
			break;
		default:
			break;
		}
		int roll=nextRandom();
		if (cityLoyalty[city]<30){
			// Low loyalty recovers faster: +2 to +5 below 30, +1 to +2 below 40, 0 or +1 below 60,
			// none from 60.
			cityLoyalty[city]+=roll%4+2;
			return;
		}
		if (cityLoyalty[city]<40){
			cityLoyalty[city]+=roll%2+1;
			return;
		}
		if (cityLoyalty[city]<60){
			cityLoyalty[city]+=roll%2;
		}
	}

	public final void developAiCities(){
		for (int king=1;king<20;king++){
			if (forceIds[king]>0&&forceIds[king]!=playerForce){
				for (int index=0;index<forceCityCounts[king];index++){
					developCity(forceCities[king][index]);
				}
			}
		}
	}

	//电脑城市补充金钱、兵粮、忠诚和武将
	public final void supplyAiCities(){
		for (byte city=1;city<47;city++){
			if (cityOwners[city]>0&&cityOwners[city]!=forceRulers[playerForce]){
				if (gold[city]<200){
					new StringBuffer(String.valueOf(cityNames[city])).append(": \u589e\u52a0\u91d1\u94b1").toString();
					gold[city]=(short)(200+nextRandom()%200);
				}
				if (cityFood[city]<300){
					cityFood[city]=(short)(300+nextRandom()%300);
				}
				// Generals under 50 loyalty always gain; of the rest, the lowest under 80 gets one
				// more gain.
				byte lowestLoyalty=100;
				short lowestPerson=0;
				for (byte index=0;index<this.cityGeneralCounts[city];index++){
					short person=assignedGenerals[city][index];
					if (generalLoyalty[person]<50){
						generalLoyalty[person]+=rollLoyaltyGain(200);
					}else if (lowestLoyalty>generalLoyalty[person]){
						lowestPerson=person;
						lowestLoyalty=generalLoyalty[person];
					}
				}
				if (lowestLoyalty<80){
					// The cast applies before the modulo, so the argument is the roll mod 100 plus
					// 1.
					generalLoyalty[lowestPerson]+=rollLoyaltyGain((short)nextRandom()%100+1);
				}
				if ((cityFacilities[city]&2)==2){
					byte best=-1;
					short bestPerson=0;
					for (byte index=0;index<this.cityGeneralCounts[city];index++){
						short person=assignedGenerals[city][index];
						// Training goes to the highest-intelligence general whose strength is
						// under 80; best starts at -1 so none found leaves it untouched.
						if (generalIntelligence[person]<80&&generalWar[person]>best){
							best=generalWar[person];
							bestPerson=person;
						}
					}
					if (best>=0){
						generalIntelligence[bestPerson]+=rollGrowth(bestPerson);
					}
				}
				if ((cityFacilities[city]&4)==4){
					for (byte index=0;index<this.cityGeneralCounts[city];index++){
						short person=assignedGenerals[city][index];
						if (generalHealth[person]<maxHealth[person]){
							generalHealth[person]+=randomHealAmount();
							// A non-positive result is treated as byte wraparound and reset to
							// full health.
							if (generalHealth[person]>maxHealth[person]||generalHealth[person]<=0){
								generalHealth[person]=maxHealth[person];
							}
						}
					}
				}
				// A city holds at most 10 generals; each month at most one prisoner and one free
				// general join.
				if (cityFoundCounts[city]>0&&this.cityGeneralCounts[city]<10){
					short person=cityFoundGenerals[city][nextRandom()%cityFoundCounts[city]];
					assignedGenerals[city][this.cityGeneralCounts[city]++]=person;
					citySoldiers[city]+=generalSoldiers[person];
					cityFoundGenerals[city]=removeId(cityFoundGenerals[city], cityFoundCounts[city], person);
					cityFoundCounts[city]--;
				}
				if (cityHiddenCounts[city]>0&&this.cityGeneralCounts[city]<10){
					short person=cityHiddenGenerals[city][nextRandom()%cityHiddenCounts[city]];
					assignedGenerals[city][this.cityGeneralCounts[city]++]=person;
					citySoldiers[city]+=generalSoldiers[person];
					cityHiddenGenerals[city]=removeId(cityHiddenGenerals[city], cityHiddenCounts[city], person);
					cityHiddenCounts[city]--;
				}
			}
		}
	}

	//月末结算：胜负判定、灾害、叛乱、收入、体力恢复
	public final void endMonth(){
		candidateCityCount=0;
		// Victory and defeat are checked before the month advances; state 1 stops playYear and
		// gameLoop.
		if (ownsAllCities()){
			lastAmount=0;
			refreshScreen((byte)23);
			runWaitLoop();
			phase=1;
			return;
		}
		if (hasNoCities()){
			lastAmount=1;
			refreshScreen((byte)23);
			runWaitLoop();
			phase=1;
			return;
		}
		month++;
		for (short city=1;city<47;city++){
			if (rollDisaster()){
				candidateCities[candidateCityCount++]=(byte)city;
			}
		}
		// Rare calamities are only rolled in a month with no ordinary disaster; the else branch
		// clears candidateCityCount so the calamity block below is skipped.
		if (candidateCityCount<1){
			for (short city=1;city<47;city++){
				if (rollRareDisaster()){
					candidateCities[candidateCityCount++]=(byte)city;
				}
			}
		}else{
			for (short index=0;index<candidateCityCount;index++){
				applyDisaster(candidateCities[index]);
			}
			// A disaster event picks one of ids 6 to 8.
			lastAmount=nextRandom()%3+6;
			refreshScreen((byte)19);
			showEventScreen();
			candidateCityCount=0;
		}
		if (candidateCityCount>0){
			for (short index=0;index<candidateCityCount;index++){
				applyCalamity(candidateCities[index]);
			}
			lastAmount=9;
			refreshScreen((byte)19);
			showEventScreen();
			candidateCityCount=0;
		}
		for (short city=1;city<47;city++){
			if (cityOwners[city]>0&&rollRebellion((byte)city)){
				candidateCities[candidateCityCount++]=(byte)city;
			}
		}
		if (candidateCityCount>0){
			for (short index=0;index<candidateCityCount;index++){
				applyRebellion(candidateCities[index]);
			}
			lastAmount=13;
			refreshScreen((byte)19);
			showEventScreen();
			candidateCityCount=0;
		}
		if (aiMode>=2){
			developAiCities();
		}
		if (aiMode==3){
			supplyAiCities();
		}
		for (short city=1;city<47;city++){
			if (cityOwners[city]>0&&cityOwners[city]!=forceRulers[playerForce]){
				chooseGovernor((byte)city, assignedGenerals[city], this.cityGeneralCounts[city]);
			}
		}
		if (month==4){
			for (short city=1;city<47;city++){
				collectGold((byte)city);
			}
			lastAmount=10;
			refreshScreen((byte)19);
			showEventScreen();
		}else if (month==10){
			for (short city=1;city<47;city++){
				collectFood((byte)city);
			}
			lastAmount=11;
			refreshScreen((byte)19);
			showEventScreen();
		}
		for (short person=1;person<483;person++){
			if (generalHealth[person]<maxHealth[person]){
				generalHealth[person]+=maxHealth[person]/10;
				if (generalHealth[person]>maxHealth[person]){
					generalHealth[person]=maxHealth[person];
				}
			}
		}
		// Counts down so removing an entry by moving in the last one does not skip a live entry.
		for (short index=(short)(allyCount-1);index>=0;index--){
			allyMonths[index]--;
			if (allyMonths[index]<=0){
				byte king=1;
				while (king<=19){
					if (king!=allies[index]){
						king++;
						continue;
					}
					lastAmount=14;
					targetFaction=king;
					refreshScreen((byte)19);
					showEventScreen();
					break;
				}
				allyCount--;
				allies[index]=allies[allyCount];
				allyMonths[index]=allyMonths[allyCount];
				allies[allyCount]=0;
			}
		}
		checkSpecialPersons();
		// Every king's turn flag is reset for the next month.
		for (short king=0;king<20;king++){
			forceTurnFlags[king]=1;
		}
	}

	public final void playYear(){
		do{
			// Month 13 means the year is over and startYear resets it to 1.
			if (month>12){
				return;
			}
			playKings();
			if (phase!=0){
				return;
			}
			turnStart=0;
			endMonth();
		}while (phase==0);
	}

	//武将登场，加入所在城市的在野列表
	public final void debutPerson(short person){
		generalSoldiers[person]=0;
		if (generalDebutCities[person]<=0){
			return;
		}
		byte city=generalDebutCities[person];
		cityHiddenGenerals[city]=appendShort(cityHiddenGenerals[city], cityHiddenCounts[city], person);
		cityHiddenCounts[city]++;
	}

	public final void debutPersons(short debutYear){
		for (short person=1;person<483;person++){
			if (generalDebutYears[person]==debutYear){
				debutPerson(person);
			}
		}
	}

	//新的一年，后代到父辈所在城市登场
	public final void startYear(){
		short parent=0;
		month=1;
		currentYear++;
		debutPersons(currentYear);
		// Each heir appears in the first city found holding its parent, in a general slot if fewer
		// than 10, otherwise among free generals; a parent in no city means the heir never
		// appears.
		for (byte heir=0;heir<26;heir++){
			byte city=0;
			if (debutYears[heir]==currentYear){
				short person=debutGeneralIds[heir];
				for (byte candidate=1;candidate<47;candidate++){
					for (byte index=0;index<this.cityGeneralCounts[candidate];index++){
						if (assignedGenerals[candidate][index]==debutLinkIds[heir]){
							parent=debutLinkIds[heir];
							city=candidate;
							break;
						}
					}
					if (city>0){
						break;
					}
				}
				if (city!=0){
					if (this.cityGeneralCounts[city]<10){
						assignedGenerals[city][this.cityGeneralCounts[city]++]=person;
						if (cityOwners[city]==forceRulers[playerForce]){
							lastAmount=12;
							currentGeneral=person;
							targetGeneral=parent;
							refreshScreen((byte)19);
							showEventScreen();
						}
						continue;
					}
					cityHiddenGenerals[city]=appendShort(cityHiddenGenerals[city], cityHiddenCounts[city], person);
					cityHiddenCounts[city]++;
				}
			}
		}
	}

	public final void gameLoop(){
		while(true){
			playYear();
			if (phase!=0){
				return;
			}
			startYear();
		}
	}

	public final void startGame(){
		gameLoop();
	}

	public final void run(){
		for (byte king=0;king<20;king++){
			forceTurnFlags[king]=1;
		}
		loadResources();
		showTitle();
		if (phase==1){
			phase=0;
		}
		startGame();
	}

	public final void initGame(){
		forceIds[20]=0;
		forceRulers[20]=0;
		forceCityCounts[20]=0;
		forceCities[20]=new byte[47];
		loadResources();
		// Persons 480-482 are the custom ones, reset to debut in 190 at city 1.
		for (short person=480;person<483;person++){
			availability[person]=0;
			generalDebutYears[person]=190;
			generalDebutCities[person]=1;
			generalMarked[person]=false;
		}
		loadSaveSlots();
		loadOptions(1);
		loadPictureRecords();
	}

    /** Reads the settings from the given record of the "option" store; an empty store keeps them. */
    public final void loadOptions(int record) {
        try {
            RecordStore store = RecordStore.openRecordStore("option", true);
            if (store.getNumRecords() >= record) {
                this.settings = store.getRecord(record);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Keeps the settings as record 1 of the "option" store. */
    public final void saveOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("option", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(this.settings, 0, this.settings.length);
            } else {
                store.setRecord(1, this.settings, 0, this.settings.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

	public final String readText(String path){
		String text=null;
		byte[]buffer=new byte[24000];
		try{
			InputStream in=getClass().getResourceAsStream(path);
			// Reads until the resource ends or 24000 bytes are in; longer resources are cut, and
			// any failure returns null.
			int read=0;
			for (int count; read<24000 && (count=in.read(buffer, read, 24000-read))>0; read+=count){
			}
			in.close();
			text=new String(buffer, 0, read, "UTF-8");
		}catch(Exception e){}
		return text;
	}

	//读取存档概要，480以上为自建武将，名字存在记录中
	public final void loadSaveSlots(){
		RecordStore store=null;
		try{
			for (byte slot=0;slot<2;slot++){
				String name=new StringBuffer("record").append(slot).toString();
				store=null;
				// A store that exists but holds no records is closed again and leaves its slot's
				// saved fields unchanged; a non-empty store must have record 1.
				if ((store=RecordStore.openRecordStore(name, true, 1, false)).getNumRecords()<=0){
					try{
						// closeRecordStore must be called once per open; looping until
						// RecordStoreNotOpenException releases the store however many times it was
						// opened.
						for (int i=0;i<100;i++){
							store.closeRecordStore();
						}
					}catch(RecordStoreNotOpenException e){}
				}else{
					byte[]record=store.getRecord(1);
					// Record 1 layout: bytes 0-1 ruler and bytes 3-4 year, both little-endian
					// shorts, byte 2 month. Example: bytes 0xE0,0x01 give 0x01E0 = 480.
					savedRulers[slot]=(short)(record[1]<<8|record[0]&0xff);
					savedMonths[slot]=record[2];
					savedYears[slot]=(short)(record[4]<<8|record[3]&0xff);
					savedNames[slot]=generalNames[savedRulers[slot]];
					if (savedRulers[slot]>=480){
						byte nameLength;
						// Byte 5 holds the name length plus one, so 4 means three name bytes
						// copied from byte 6 on; a value of 0 makes a negative array size and
						// drops to the catch.
						byte[]nameBytes=new byte[(nameLength=record[5])-1];
						for (byte index=0;index<nameLength-1;index++){
							nameBytes[index]=record[6+index];
						}
						savedNames[slot]=new String(nameBytes, "UTF-8");
					}
					try{
						for (int i=0;i<100;i++){
							store.closeRecordStore();
						}
					}catch(RecordStoreNotOpenException e){}
					store=null;
				}
			}
			// Only one "newPs" store exists, unlike the per-slot "record" stores; its record 1 is
			// handed whole to readCustomPersons at offset 0.
			if ((store=RecordStore.openRecordStore("newPs", true, 1, false)).getNumRecords()>0){
				readCustomGenerals(store.getRecord(1), 0);
			}
			try{
				for (int i=0;i<100;i++){
					store.closeRecordStore();
				}
			}catch(RecordStoreNotOpenException e){}
		}catch(Exception e){
			if (store!=null){
				try{
					for (int i=0;i<100;i++){
						store.closeRecordStore();
					}
					return;
				}catch(RecordStoreNotOpenException e1){
					return;
				}catch(Exception e1){
					return;
				}
			}
			return;
		}
		store=null;
	}

	//读取已解锁的武将头像，每个记录库存100人
	public final void loadPictureRecords(){
		RecordStore store=null;
		try{
			for (int i=0;i<483;i++){
				pictureSaved[i]=false;
			}
			for (byte part=0;part<5;part++){
				String name=new StringBuffer("picture").append(part).toString();
				store=null;
				store=RecordStore.openRecordStore(name, true, 1, true);
				byte[]empty=new byte[1];
				empty[0]=0;
				// A new store is filled with 100 one-byte records so record ids 1-100 always exist
				// for getRecordSize below.
				if (store.getNumRecords()<=0){
					for (int i=0;i<100;i++){
						store.addRecord(empty, 0, 1);
					}
				}else{
					for (int i=0;i<100;i++){
						// Size above one byte marks an unlocked picture; store part p covers
						// persons 100p to 100p+99, so part 4 covers 400-499 while the array stops
						// at 482.
						if (store.getRecordSize(i+1)>1){
							pictureSaved[i+100*part]=true;
						}
					}
				}
				try{
					for (int i=0;i<100;i++){
						store.closeRecordStore();
					}
				}catch(RecordStoreNotOpenException e){}
				store=null;
			}
			return;
		}catch(Exception e){
			if (store!=null){
				try{
					for (int i=0;i<100;i++){
						store.closeRecordStore();
					}
					return;
				}catch(RecordStoreNotOpenException e1){
					return;
				}catch(Exception e1){
					return;
				}
			}
			return;
		}
	}

	/**
	 * Returns a new array of length count + 1 holding the first count entries and value at the end.
	 * array must hold at least count entries.
	 */
	public final short[] appendShort(short array[], byte count, short value) {
		short result[];

		result = new short[count + 1];

		byte i;
		for (i = 0; i < count; i++)
			result[i] = array[i];

		result[i] = value;
		return result;
	}

	public final void selectPlayerForce(byte force)
	{
		playerForce = force;
		phase = 1;
		screen.setScreen((byte) 4);
	}
	// ========================================================
	// Checks whether the city's owner is one of the allied
	// rulers.
	// ========================================================
	public final boolean isInGroup(byte city) {
		byte i;

		for (i = 0; i < allyCount; i = (byte) (i + 1))
			if (cityOwners[city] == forceRulers[allies[i]])
				return true;
		return false;
	}
	public final short sumWeight(short generals[], byte count) {
		short result;
		byte i;

		result = 0;

		for (i=0; (i<count); i++)
			result += generalSoldiers[generals[i]];

		return result;
	}
	public final void conscriptTroops(short recruits, byte city) {
		cityDefense[city] += recruits;

		// Gold drops by one fifth of recruits, rounded up; 12 recruits cost 3.
		gold[city] -= (recruits + 4) / 5;

		cityPopulation[city] -= recruits;
	}
	// ========================================================
	// Switches the screen view and requests
	// a repaint of the GameCanvas.
	// ========================================================
	public final void refreshScreen(byte screenId) {
		screen.setScreen(screenId);
		screen.repaint();
		inputReady = true;
	}
	public final void resetState() {
		scriptStep = 0;

		actionType = 0;

		dirty = true;

		canCancel = true;

		lastCity = currentCity;

		listFromCity = true;

		// Asks for garbage collection between actions.
		System.gc();
	}
	public final void restartTurn() {
		resetState();
		refreshScreen((byte) 6);
	}
	public final void useAction() {
		resetState();

		actionsLeft--;

		if (actionsLeft <= 0)
		{
			actionType = 0;
			phase = 3;
			refreshScreen((byte) 4);
			return;
		}

		if (cityOwners[currentCity] != forceRulers[playerForce])
			selectCapital();

		refreshScreen((byte) 6);
	}
	public final void closeMenu() {
		screen.resetMenu();
		refreshScreen((byte) 4);
	}
	public final void advanceUnit() {
		currentCity = targetCity;
		scriptStep++;
		runScript();
	}
	public final void markTarget() {
		targetGeneral = currentGeneral;
		refreshScreen((byte) 7);
	}
	public final void actOnTarget() {
		moveToFront(currentGeneral, currentCity);
		scriptStep++;
		runScript();
	}
	public final void finishAction() {
		moveToFront(currentGeneral, currentCity);
		showText(currentGeneral, GameStrings.commandResultTexts[2][3]);
		currentGeneral = selectedIds[0];
		scriptStep = 6;
	}
	public final void searchCommand() {
		searchCity(currentCity, currentGeneral);
		refreshScreen((byte) 11);
		scriptStep++;
	}
	public final void showText(short speaker, String text) {
		this.label = text;
		refreshScreen((byte) 10);
	}
	public final void recruitCommand() {
		if (addSubordinate(currentCity, currentGeneral, targetGeneral))
			showText(currentGeneral, GameStrings.commandResultTexts[2][0]);
		else
			showText(currentGeneral, GameStrings.commandResultTexts[2][1]);
		scriptStep++;
	}
	public final void appointGovernor() {
		promoteLeader(currentGeneral, currentCity);
		scriptStep++;
		showText(currentGeneral, GameStrings.commandResultTexts[2][3]);
	}
	public final void chooseAttackLeader() {
		int i;

		for (i=0; (i<selectedCount); i++)

			if (selectedIds[i] == currentGeneral)
			{
				selectedIds[i] = selectedIds[0];

				selectedIds[0] = currentGeneral;
			}

		scriptStep++;

		showText(currentGeneral, GameStrings.commandResultTexts[0][2]);
	}
	public final void clampPoints() {
		if (lastAmount > gold[currentCity])
			lastAmount = gold[currentCity];
		refreshScreen((byte) 13);
	}
	public final void proposeDevelopSpend() {
		lastAmount = computeSkillScore(currentGeneral);
		clampPoints();
	}
	public final void proposeFloodSpend() {
		lastAmount = computeCost(currentGeneral);
		clampPoints();
	}
	public final void addFarming(byte city, short general, int goldSpent) {
		int growth;

		growth = computeAmount(general, goldSpent);

		gold[city] -= goldSpent;

		cityFarming[city] += growth;

		// Range is capped at 999 and level at 99, each after the growth is added.
		if (cityFarming[city] > 999)
			cityFarming[city] = 999;

		if (cityLoyalty[city] < 99)
			cityLoyalty[city] += 1;

		lastAmount = growth;
	}
	public final void reclaimLandCommand() {
		addFarming(currentCity, currentGeneral, lastAmount);
		showText(currentGeneral, GameStrings.commandResultTexts[3][0] + lastAmount);
		scriptStep++;
	}
	public final void addCommerce(byte city, short general, int goldSpent) {
		int growth;

		growth = computeAmount(general, goldSpent);

		gold[city] -= goldSpent;

		cityCommerce[city] += growth;

		if (cityCommerce[city] > 999)
			cityCommerce[city] = 999;

		if (cityLoyalty[city] < 99)
			cityLoyalty[city] += 1;

		lastAmount = growth;
	}
	public final void developCommerceCommand() {
		addCommerce(currentCity, currentGeneral, lastAmount);
		showText(currentGeneral, GameStrings.commandResultTexts[3][1] + lastAmount);
		scriptStep++;
	}
	public final void addDisasterProtection(byte city, short general, int goldSpent) {
		int growth;

		growth = computeHalfAmount(general, goldSpent);

		gold[city] -= goldSpent;

		cityDisasterProtection[city] += growth;

		if (cityDisasterProtection[city] > 99)
			cityDisasterProtection[city] = 99;

		lastAmount = growth;
	}
	public final void controlFloodCommand() {
		addDisasterProtection(currentCity, currentGeneral, lastAmount);
		showText(currentGeneral, GameStrings.commandResultTexts[3][3] + lastAmount);
		scriptStep++;
	}
	public final void addPopulation(byte city, short general, int goldSpent) {
		int growth;

		growth = computeLargeAmount(general, goldSpent);

		gold[city] -= goldSpent;

		cityPopulation[city] += growth;

		// cityPopulation is an int, so its cap is 990000 rather than 999.
		if (cityPopulation[city] > 990000)
			cityPopulation[city] = 990000;

		if (cityLoyalty[city] < 99)
			cityLoyalty[city] += 1;

		lastAmount = growth;
	}
	public final void patrolCommand() {
		addPopulation(currentCity, currentGeneral, lastAmount);
		showText(currentGeneral, GameStrings.commandResultTexts[3][4] + lastAmount);
		scriptStep++;
	}
	// ========================================================
	// Amount by which the target's loyalty drops, based on
	// both generals' ability, the target's loyalty and random
	// variance; 0 when the attempt fails.
	// ========================================================
	public final int calcDiscordLoss(short general, short target) {
		byte attackPower;
		int result;
		int defense;
		byte loyalty;

		attackPower = generalIntelligence[general];
		defense = generalIntelligence[target];

		loyalty = generalLoyalty[target];
		// A loyalty of 100 or more makes the defense 10000, so the attempt always fails.
		if (loyalty > 99)
			defense = 10000;
		else if (loyalty > 96)
			defense += 50;
		else if (loyalty > 89)
			defense += 20;

		// The ability lead must beat a roll of 0 to 29, so a lead of 30 or more always gets past
		// this check. Because it is checked first, the modulus below is at least 1.
		if (attackPower - defense <= nextRandom() % 30)
			return 0;

		result = nextRandom() % (attackPower - defense);

		// Scales the roll by about 9/50 and adds 1. A roll of 37 gives 3, then 27, then 5, then a
		// result of 6.
		return result / 10 * 9 / 5 + 1;
	}
	public final boolean tryLowerLoyalty(short general, short target) {
		int amount;

		if ((amount = calcDiscordLoss(general, target)) > 0)
		{
			generalLoyalty[target] -= (byte)amount;

			// Loyalty cannot drop below 0.
			if (generalLoyalty[target] < 0)
				generalLoyalty[target] = 0;
			lastAmount = amount;
			return true;
		}
		return false;
	}
	public final void sowDiscordCommand() {
		if (tryLowerLoyalty(currentGeneral, targetGeneral))
			showText(currentGeneral, generalNames[targetGeneral] + GameStrings.commandResultTexts[5][1] + lastAmount);
		else
			showText(currentGeneral, GameStrings.commandResultTexts[5][0]);
		scriptStep++;
	}
	public final int rollAlliance(short general, short targetRuler) {
		byte rate3;
		byte rate4;
		int rate;

		rate3 = generalCharisma[general];
		rate4 = generalIntelligence[targetRuler];

		// Success chance in percent is fame squared over 100, minus the target's ability. Fame 80
		// against ability 40 gives 64 - 40 = 24. It returns -1 on a miss and 0 on success.
		rate = (rate3 * rate3) / 100;

		rate = rate - rate4;

		if (rate <= (nextRandom() % 100))
			return -1;
		return 0;
	}
	public final void allianceCommand() {
		if ((rollAlliance(currentGeneral, forceRulers[targetFaction])) == 0)
		{
			// The ally lasts 12 turns.
			allies[allyCount] = targetFaction;

			allyMonths[allyCount] = 12;

			allyCount++;

			showText(currentGeneral, GameStrings.commandResultTexts[1][0]);
		}
		else
			showText(currentGeneral, GameStrings.commandResultTexts[1][1]);

		scriptStep++;
	}
	// Re-rolls the loyalty of a general after a successful persuasion.
	public final void randomizeLoyalty(short general) {
		int randomRange;
		int diff;

		// The new loyalty is built from diff = 100 - loyalty and half of (diff + 50). When diff is
		// exactly 50, it lands at 99 to 101.
		diff = 100 - generalLoyalty[general];

		randomRange = (diff + 50) / 2;

		if (diff == randomRange)
			randomRange = (nextRandom() % 3) - 1;
		else if (generalLoyalty[general] > 50)
			randomRange = nextRandom() % (randomRange - diff);
		else
			diff = nextRandom() % (diff - randomRange);

		generalLoyalty[general] = (byte)(diff + randomRange);
	}
	public final boolean tryPersuade(short general, short target) {
		byte rate1;
		byte rate2;
		byte loyalty;
		int rate3;

		rate1 = generalIntelligence[general];
		rate2 = generalIntelligence[target];

		// Persuasion only works when loyalty is 35 or less; the lower the loyalty, the better the
		// chance.
		if ((loyalty = generalLoyalty[target]) > 35)
			return false;

		rate3 = rate1 - rate2 + (35 - loyalty);

		if (rate3 >= nextRandom() % 20)
		{

			randomizeLoyalty(target);

			return true;
		}

		return false;
	}
	public final boolean poachGeneral(byte city, byte enemyCity, short general, short target) {
		int i;
		int i1;
		byte group1;
		int i2;

		if (tryPersuade(general, target))
		{
			// The target is removed from enemyCity's list by shifting the later entries down one place,
			// then appended to city's list. City power moves with the general's strength.
			for (i = 0; i < cityGeneralCounts[enemyCity]; i++)
				if (assignedGenerals[enemyCity][i] == target)
					break;

			cityGeneralCounts[enemyCity]--;

			for (i1 = i; i1 < cityGeneralCounts[enemyCity]; i1++)
				assignedGenerals[enemyCity][i1] = assignedGenerals[enemyCity][i1 + 1];

			assignedGenerals[city][cityGeneralCounts[city]] = target;

			cityGeneralCounts[city]++;

			citySoldiers[enemyCity] -= generalSoldiers[target];

			citySoldiers[city] += generalSoldiers[target];

			// When a city is left empty it drops out of its owner's group, and its owner and
			// governor are cleared. Otherwise the governor becomes the first remaining general.
			if (cityGeneralCounts[enemyCity] == 0)
			{

				group1 = findGroupIndex(cityOwners[enemyCity]);

				for (i1 = 0; i1 < forceCityCounts[group1] && forceCities[group1][i1] != enemyCity; i1++)
					;

				forceCityCounts[group1]--;

				for (i2 = i1; i2 < forceCityCounts[group1]; i2++)
					forceCities[group1][i2] = forceCities[group1][i2 + 1];

				cityOwners[enemyCity] = 0;

				cityGovernors[enemyCity] = 0;
			}
			else

				cityGovernors[enemyCity] = assignedGenerals[enemyCity][0];
			return true;
		}
		return false;
	}
	public final void poachCommand() {
		if (poachGeneral(currentCity, targetCity, currentGeneral, targetGeneral))
		{
			showText(currentGeneral, GameStrings.commandResultTexts[5][3]);
		}
		else
		{
			showText(currentGeneral, GameStrings.commandResultTexts[5][2]);
		}
		scriptStep++;
	}
	public final int rollGrowth(short general) {
		// Middling ability, 30 to 70, grows by 6 to 12; any other ability grows by 6 to 10.
		if (generalIntelligence[general] >= 30 && generalIntelligence[general] <= 70)
			return (nextRandom() % 7) + 6;
		else
			return (nextRandom() % 5) + 6;
	}
	public final void tryTrain() {
		int cost;
		int growth;

		// Training costs 30 below ability 30, 20 below 60, and 10 otherwise.
		if (generalIntelligence[currentGeneral] < 30)
			cost = 30;
		else if (generalIntelligence[currentGeneral] < 60)

			cost = 20;
		else
			cost = 10;

		if (gold[currentCity] >= cost)
		{
			growth = rollGrowth(currentGeneral);
			generalIntelligence[currentGeneral] += growth;
			gold[currentCity] -= cost;
			
			showText(currentGeneral, GameStrings.commandResultTexts[4][3] + growth);
			scriptStep++;
			return;
		}
		showText(currentGeneral, "资财不足");
		// Short of gold, the script jumps to step 3 instead of moving on.
		scriptStep = 3;
	}
	public final void clinicCommand() {
		applyHealing();
		showText(currentGeneral, GameStrings.commandResultTexts[4][4] + lastAmount);
		scriptStep++;
	}

	// Writes one city's 29-byte record and returns the next offset.
	public final short writeCityState(byte city, byte data[], short offset) {
		// Record layout, 29 bytes, little-endian: owner 2, governor 2, loyalty 1, gold 2, food 2,
		// farming 2, commerce 2, population 4, then four 1-byte counts, soldiers 2, defence 2,
		// and four more single bytes. readCityState reads the same offsets, so both must change
		// together.
		data[offset++] = (byte)(cityOwners[city] & 0x00ff);
		data[offset++] = (byte)(cityOwners[city] >> 8);
		
		data[offset++] = (byte)(cityGovernors[city] & 0x00ff); 
		data[offset++] = (byte)(cityGovernors[city] >> 8);
		
		data[offset++] = cityLoyalty[city];
		data[offset++] = (byte)(gold[city] & 0x00ff); 
		data[offset++] = (byte)(gold[city] >> 8);
		
		data[offset++] = (byte)(cityFood[city] & 0x00ff); 
		data[offset++] = (byte)(cityFood[city] >> 8);
		
		data[offset++] = (byte)(cityFarming[city] & 0x00ff); 
		data[offset++] = (byte)(cityFarming[city] >> 8);
		
		data[offset++] = (byte)(cityCommerce[city] & 0x00ff); 
		data[offset++] = (byte)(cityCommerce[city] >> 8);

		data[offset++] = (byte)(cityPopulation[city] & 0x000000ff);
		data[offset++] = (byte)(cityPopulation[city] >> 8 & 0x000000ff);
		data[offset++] = (byte)(cityPopulation[city] >> 16 & 0x000000ff);
		data[offset++] = (byte)(cityPopulation[city] >> 24);
		
		data[offset++] = cityDisasterProtection[city];
		data[offset++] = cityGeneralCounts[city];
		data[offset++] = cityHiddenCounts[city];
		data[offset++] = cityFoundCounts[city];
		
		data[offset++] = (byte)(citySoldiers[city] & 0x00ff); 
		data[offset++] = (byte)(citySoldiers[city] >> 8);
		
		data[offset++] = (byte)(cityDefense[city] & 0x00ff); 
		data[offset++] = (byte)(cityDefense[city] >> 8);
		
		data[offset++] = cityTreasures[city];
		data[offset++] = cityFacilities[city];
		data[offset++] = cityExtraStatA[city];
		data[offset++] = cityExtraStat[city];

		return offset;
	}

	public final short writeShort(short value, byte data[], short offset) {

		data[offset++] = (byte)(value & 0x00ff); 
		data[offset++] = (byte)(value >> 8);

		return offset;
	}

	public final short writeGeneralState(short general, byte data[], short offset) {

		data[offset++] = generalLevels[general];
		data[offset++] = generalWar[general];
		
		data[offset++] = (byte)(generalSoldiers[general] & 0x00ff); 
		data[offset++] = (byte)(generalSoldiers[general] >> 8);
		
		data[offset++] = generalHealth[general]; 
		data[offset++] = generalIntelligence[general]; 
		data[offset++] = generalLoyalty[general];
		
		data[offset++] = (byte)(generalExperience[general] & 0x00ff); 
		data[offset++] = (byte)(generalExperience[general] >> 8);
		
		data[offset++] = generalWeapons[general];
		data[offset++] = generalArmors[general];

		return offset;
	}

	public final short writeRulerId(byte force, byte data[], short offset) {

		data[offset++] = (byte)(forceRulers[force] & 0x00ff);
		data[offset++] = (byte)(forceRulers[force] >> 8);

		return offset;
	}
	// Writes the generals with ids 480 to 482, each with its name, or a single 0 byte when absent.
	public final short writeCustomGenerals(byte data[], short offset) {
		short i3;
		byte nameBytes[];
		byte nameLength;

		for (i3=480; i3<483; i3++)
		{
			if (availability[i3] > 0)
			{
				// Present entry: marker 1, then a length byte, then the name bytes, then 16 stat
				// bytes.
				data[offset++] = 1;
				// room for the name length, filled in after the name
				offset++;
				nameLength = 0;

				try {
					nameBytes = generalNames[i3].getBytes("UTF-8");
					// Copies at most 20 name bytes and one more. A shorter name throws at the end of
					// its array, and nameLength then holds one more than the bytes copied: for a name of
					// 6 bytes, 7 is stored. readCustomGenerals takes one byte fewer and skips the last.
					while (nameLength < 21)
						data[offset++] = nameBytes[nameLength++];
				} catch (Exception e) { }

				// Goes back over the name to the reserved length byte.
				data[offset - nameLength - 1] = nameLength;

				data[offset++] = generalLevels[i3];
				data[offset++] = generalWar[i3];
				
				data[offset++] = (byte)(generalSoldiers[i3] & 0x00ff); 
				data[offset++] = (byte)(generalSoldiers[i3] >> 8);
				
				data[offset++] = generalHealth[i3]; 
				data[offset++] = generalIntelligence[i3]; 
				data[offset++] = generalLoyalty[i3];
				
				data[offset++] = (byte)(generalExperience[i3] & 0x00ff); 
				data[offset++] = (byte)(generalExperience[i3] >> 8);
				
				data[offset++] = generalWeapons[i3];
				data[offset++] = generalArmors[i3];

				data[offset++] = generalTroopTypes[i3];
				data[offset++] = maxHealth[i3];
				data[offset++] = generalCharisma[i3];
				
				data[offset++] = (byte)(customGeneralExtras[i3 - 480] & 0x00ff);
				data[offset++] = (byte)(customGeneralExtras[i3 - 480] >> 8);
			}
			else
				data[offset++] = 0;
		}
		return offset;
	}


	public final synchronized void saveGame() {
		// lastAmount serves as the record index here.
		savedRulers[lastAmount] = forceRulers[playerForce];
		savedNames[lastAmount] = generalNames[forceRulers[playerForce]];
		savedMonths[lastAmount] = month;
		savedYears[lastAmount] = currentYear;
		saveRecord(lastAmount);
		scriptStep++;
		runScript();
	}

	/**
	 * Writes the game into the slot: the image of buildSaveData with its title as record slot + 1
	 * of "record", where loadRecord reads it, and the summary that loadSaveSlots reads (ruler, month
	 * and year, then the ruler's name) as record 1 of "record" + slot.
	 */
	public final void saveRecord(int slot) {
		try {
			int length = buildSaveData((byte) 0);
			RecordStore store = RecordStore.openRecordStore("record", true);
			while (store.getNumRecords() <= slot)
				store.addRecord(null, 0, 0);
			store.setRecord(slot + 1, saveBuffer, 0, length);
			store.closeRecordStore();
			short ruler = forceRulers[playerForce];
			byte[] name = generalNames[ruler].getBytes("UTF-8");
			byte[] summary = new byte[6 + name.length];
			summary[0] = (byte) ruler;
			summary[1] = (byte) (ruler >> 8);
			summary[2] = month;
			summary[3] = (byte) currentYear;
			summary[4] = (byte) (currentYear >> 8);
			summary[5] = (byte) (name.length + 1);
			System.arraycopy(name, 0, summary, 6, name.length);
			store = RecordStore.openRecordStore("record" + slot, true);
			if (store.getNumRecords() == 0)
				store.addRecord(summary, 0, summary.length);
			else
				store.setRecord(1, summary, 0, summary.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	public final short readCityState(byte city, byte data[], int offset) {
		cityOwners[city] = (short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff));
		cityGovernors[city] = (short)(((data[offset + 3]) << 8) | (data[offset + 2] & 0xff));
		cityLoyalty[city] = data[offset + 4];
		gold[city] = (short)(((data[offset + 6]) << 8) | (data[offset + 5] & 0xff));
		cityFood[city] = (short)(((data[offset + 8]) << 8) | (data[offset + 7] & 0xff));
		cityFarming[city] = (short)(((data[offset + 10]) << 8) | (data[offset + 9] & 0xff));
		cityCommerce[city] = (short)(((data[offset + 12]) << 8) | (data[offset + 11] & 0xff));
		cityPopulation[city] = ((data[offset + 16]) << 24) | ((data[offset + 15]) << 16 & 0x00ff0000) | ((data[offset + 14]) << 8 & 0x0000ff00) | (data[offset +13] & 0xff);
		cityDisasterProtection[city] = data[offset + 17];
		cityGeneralCounts[city] = data[offset + 18];
		cityHiddenCounts[city] = data[offset + 19];
		cityFoundCounts[city] = data[offset + 20];
		citySoldiers[city] = (short)(((data[offset + 22]) << 8) | (data[offset + 21] & 0xff));
		cityDefense[city] = (short)(((data[offset + 24]) << 8) | (data[offset + 23] & 0xff));
		cityTreasures[city] = data[offset + 25];
		cityFacilities[city] = data[offset + 26];
		cityExtraStatA[city] = data[offset + 27];
		cityExtraStat[city] = data[offset + 28];
		return 29;
	}

	public final int readGeneralState(byte data[], int offset, short general) {
		generalLevels[general] = data[offset++];
		generalWar[general] = data[offset++];
		generalSoldiers[general] = ((short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff)));
		offset += 2;
		generalHealth[general] = data[offset++]; 
		generalIntelligence[general] = data[offset++];
		generalLoyalty[general] = data[offset++];
		generalExperience[general] = ((short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff)));
		offset += 2;
		generalWeapons[general] = data[offset++];
		generalArmors[general] = data[offset++];
		return offset;
	}

	public final int readCustomGenerals(byte data[], int offset) {
		short i3;
		byte marker;
		byte strBuf[];
		byte i;

		for (i3=480; i3<483; i3++)
		{
			marker = data[offset++];

			if (marker > 0)
			{
				availability[i3] = i3;
				// The length used for the buffer is one less than the stored byte, and one byte is
				// skipped after the name. The reader therefore takes one byte fewer from each name
				// than writeCustomGenerals counts.
				strBuf = new byte[(data[offset++]) - 1];

				for (i = 0; i<strBuf.length; i += 1)
					strBuf[i] = data[offset++];

				offset++;

				try {
					generalNames[i3] = new String(strBuf, "UTF-8");
				} catch (Exception e) { }

				generalLevels[i3] = data[offset++];
				generalWar[i3] = data[offset++];
				
				generalSoldiers[i3] = ((short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff)));
				offset += 2;
				
				generalHealth[i3] = data[offset++]; 
				generalIntelligence[i3] = data[offset++];
				generalLoyalty[i3] = data[offset++];

				generalExperience[i3] = ((short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff)));
				offset += 2;
				
				generalWeapons[i3] = data[offset++];
				generalArmors[i3] = data[offset++];
				generalTroopTypes[i3] = data[offset++];
				maxHealth[i3] = data[offset++];
				generalCharisma[i3] = data[offset++];

				customGeneralExtras[i3 - 480] = ((short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff)));
				offset += 2;
			}
			else
				availability[i3] = 0;
		}
		return offset;
	}

	// Reads the saved game from db, skipping its first 4 bytes: flags, turn state,
	// cities, generals, rulers and allies.
	public final synchronized void loadGameState()
	{
		// Layout read: 4 skipped bytes, 20 flag bytes, 7 turn bytes, 46 city records with their id
		// lists, generals 1 to 479, the optional generals 480 to 482, 20 ruler slots, then the
		// ally pairs. Every offset depends on the one before, so the order must match the writer
		// exactly.
		int offset;

		byte[] data = recordData;
		offset = 4;

		// Starts at -1, so the count ends one below the number of zero flags; 20 zero flags give
		// 19.
		turnStart = -1;

		for (byte i = 0; i<20; i += 1)
		{
			forceTurnFlags[i] = (data[offset++]);

			if (forceTurnFlags[i] == 0)
				turnStart++;
		}

		playerForce = (data[offset++]);

		currentForce = playerForce;

		backupTurn = playerForce;

		currentCity = (data[offset++]);

		actionsLeft = (data[offset++]);

		month = (data[offset++]);

		// Year is stored low byte first; the high byte keeps its sign, the low byte is masked with
		// 0xff.
		currentYear = (short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff));

		offset += 2;

		aiMode = (data[offset++]);

		// City ids run from 1 to 46; index 0 is never read or written here.
		for (byte i1=1; i1<47; i1+=1) {
			// readCityState always reports 29 bytes, matching what writeCityState writes.
			offset += readCityState(i1, data, offset);

			// The id lists follow the record, two bytes each, with lengths from the counts just
			// read: cityGeneralCounts, then cityFoundCounts, then cityHiddenCounts. Reading the record first is what
			// makes these lengths known.
			for (short i2 = 0; i2<cityGeneralCounts[i1]; i2 += 1) {
				assignedGenerals[i1][i2] = (short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff));
				offset += 2;
			}

			// A new array is made only for a positive count; on zero the old array stays but no
			// entries are read.
			if (cityFoundCounts[i1] > 0)
				cityFoundGenerals[i1] = new short[cityFoundCounts[i1]];

			for (short i2 = 0; i2<cityFoundCounts[i1]; i2 += 1) {
				cityFoundGenerals[i1][i2] = (short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff));
				offset += 2;
			}

			if (cityHiddenCounts[i1] > 0)
				cityHiddenGenerals[i1] = new short[cityHiddenCounts[i1]];

			for (short i2=0; (i2<cityHiddenCounts[i1]); i2 += 1) {
				cityHiddenGenerals[i1][i2] = (short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff));
				offset += 2;
			}
		}

		// Generals 1 to 479 have fixed 11-byte records with no name; 480 to 482 follow in their
		// own variable-length form.
		for (short i=1; i<480; i += 1) {
			offset = readGeneralState(data, offset, i);
		}

		offset = readCustomGenerals(data, offset);

		// Ruler slots run from 1 to 20, and each one's cities are rebuilt by scanning cityOwners.
		// This needs the city records to be loaded first.
		for (byte i = 1; i<= 20; i += 1) {
			forceRulers[i] = (short)(((data[offset + 1]) << 8) | (data[offset + 0] & 0xff));
			forceCityCounts[i] = 0;
			offset += 2;

			// An empty slot, id 0 or below, keeps forceCityCounts at 0 and leaves forceIds unchanged.
			if (forceRulers[i] <= 0)
				continue;

			for (short i2 = 1; i2<47; i2 += 1) {
				if (cityOwners[i2] == forceRulers[i])
					forceCities[i][forceCityCounts[i]++] = (byte)i2;
			}

			if ((forceCityCounts[i] == 0) || (forceRulers[i] <= 0))
				forceIds[i] = 0;
			else
				forceIds[i] = i;
		}

		// Each ally takes two bytes: the slot, then the turns left.
		allyCount = (data[offset++]);

		for (byte i = 0; i<allyCount; i += 1) {
			allies[i] = (data[offset++]);
			allyMonths[i] = (data[offset++]);
		}
	}

   public final void loadGame() {
      this.loadGameState();
      this.restartKingLoop = true;
      this.restartTurn();
   }

   /**
    * Moves the chosen generals together with gold and food into an unowned target city. The funds
    * are taken from the actor before the ownership check, so if the target is already owned, they
    * go with the army into the battle, whose outcome credits them to a city.
    */
   public final void marchOnCity() {
      this.gold[this.currentCity] = (short)(this.gold[this.currentCity] - this.activeGold);
      this.cityFood[this.currentCity] = (short)(this.cityFood[this.currentCity] - this.activeFood);
      if (this.cityOwners[this.targetCity] == 0) {
         // The target city is appended to the active faction's city list. forceCityCounts is
         // incremented after being used as the insert index.
         this.forceCities[this.playerForce][this.forceCityCounts[this.playerForce]++] = this.targetCity;
         this.cityOwners[this.targetCity] = this.forceRulers[this.playerForce];
         this.cityGovernors[this.targetCity] = this.selectedIds[0];
         this.cityGeneralCounts[this.targetCity] = this.selectedCount;

         for(byte i = 0; i < this.selectedCount; ++i) {
            this.assignedGenerals[this.targetCity][i] = this.selectedIds[i];
         }

         this.citySoldiers[this.targetCity] = this.sumWeight(this.selectedIds, this.selectedCount);
         this.gold[this.targetCity] = (short)(this.gold[this.targetCity] + this.activeGold);
         this.cityFood[this.targetCity] = (short)(this.cityFood[this.targetCity] + this.activeFood);
         // From here on the new city becomes the actor, and the script skips two steps before
         // running on.
         this.currentCity = this.targetCity;
         this.scriptStep = (byte)(this.scriptStep + 2);
         this.runScript();
      } else {
         this.phase = 4;
      }
   }

   // Dispatches the current step of the active action script.
   public final void runScript() {
      // Each script is a byte array of commands indexed by actionType. The handler for each
      // command decides how scriptStep moves on. Values 7, 18–82 and anything above 100 do
      // nothing.
      byte command = this.actionSequences[this.actionType][this.scriptStep];
      // Memory is reclaimed before each step. Many steps open screens or show text, which can
      // allocate.
      System.gc();
      switch(command) {
      case 0:
         this.restartTurn();
         return;
      case 1:
         this.useAction();
         return;
      case 2:
         this.closeMenu();
         return;
      case 3:
         this.markTarget();
         return;
      case 4:
         // Step 4 advances before refreshing, so the next dispatch continues with the following
         // command rather than repeating this one.
         ++this.scriptStep;
         this.refreshScreen((byte)10);
         return;
      case 5:
         this.refreshScreen((byte)8);
         return;
      case 6:
         this.refreshScreen((byte)14);
         return;
      case 8:
         this.refreshScreen((byte)5);
         return;
      case 9:
         this.refreshScreen((byte)15);
         return;
      case 10:
         this.searchCommand();
         return;
      case 11:
         this.refreshScreen((byte)12);
         return;
      case 12:
         this.proposeDevelopSpend();
         return;
      case 13:
         this.proposeFloodSpend();
         return;
      case 14:
         this.refreshScreen((byte)16);
         return;
      case 15:
         this.refreshScreen((byte)17);
         return;
      case 16:
         this.refreshScreen((byte)9);
         return;
      case 17:
         this.refreshScreen((byte)18);
         return;
      case 83:
         this.finishAction();
         return;
      case 84:
         this.chooseAttackLeader();
         return;
      case 85:
         this.marchOnCity();
         return;
      case 86:
         this.loadGame();
         return;
      case 87:
         this.saveGame();
         return;
      case 88:
         this.clinicCommand();
         return;
      case 89:
         this.tryTrain();
         return;
      case 90:
         this.poachCommand();
         return;
      case 91:
         this.allianceCommand();
         return;
      case 92:
         this.sowDiscordCommand();
         return;
      case 93:
         this.patrolCommand();
         return;
      case 94:
         this.controlFloodCommand();
         return;
      case 95:
         this.developCommerceCommand();
         return;
      case 96:
         this.reclaimLandCommand();
         return;
      case 97:
         this.appointGovernor();
         return;
      case 98:
         this.recruitCommand();
         return;
      case 99:
         this.actOnTarget();
         return;
      case 100:
         this.advanceUnit();
         break;
      default:
         break;
      }

   }

   /**
    * Input is a one-shot token. Each handler consumes it, so a second callback for the same press
    * is ignored. Code paths that chain into handlers set inputReady=true first so that the chained
    * call goes through.
    */
   public final boolean consumeInput() {
      if (this.inputReady) {
         this.inputReady = false;
         return true;
      } else {
         return false;
      }
   }

   public final void selectTarget(byte city, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            // For action types 1 and 3 the selection stays on the acting city. For every other
            // type, the chosen city becomes the selected city.
            if (this.actionType != 1 && this.actionType != 3) {
               this.lastCity = city;
            } else {
               this.lastCity = this.currentCity;
            }

            this.targetCity = city;
            this.scriptStep = (byte)(this.scriptStep + 1);
            this.runScript();
         }
      }
   }

   public final void chooseGenerals(int option) {
      // Action type 22 bypasses the input token. listFromCity is reset to true after a candidate
      // list has been used once, so the next call reads the city roster.
      if (this.actionType == 22 || this.consumeInput()) {
         short[] generals;
         byte count;
         if (this.listFromCity) {
            generals = this.assignedGenerals[this.lastCity];
            count = this.cityGeneralCounts[this.lastCity];
         } else {
            generals = this.candidateGenerals;
            count = this.candidateCount;
            this.listFromCity = true;
         }

         if (option == 1) {
            this.markAssigned(generals, count);
            if (this.actionType == 22) {
               this.phase = 1;
               return;
            }

            this.restartTurn();
         } else {
            // Only the first general that is still ready is taken, and it is then marked as used.
            // If none is ready, currentGeneral keeps its previous value.
            for(byte i = 0; i < count; ++i) {
               if (this.generalMarked[generals[i]]) {
                  this.currentGeneral = generals[i];
                  this.generalMarked[this.currentGeneral] = false;
                  break;
               }
            }

            if (this.actionType == 22) {
               this.phase = 2;
               return;
            }

            if (this.actionType == 9) {
               this.inputReady = true;
            }

            this.scriptStep = (byte)(this.scriptStep + 1);
            this.lastCity = this.currentCity;
            this.runScript();
         }

      }
   }

   /**
    * Moves the general to slot 0 of the city roster by shifting the earlier entries down one
    * place, then makes that general the city's target/leader. If the general is not found, found
    * equals the count and the entry past the last one is shifted in.
    */
   public final void moveToFront(short general, byte city) {
      byte found;
      for(found = 0; found < this.cityGeneralCounts[city] && this.assignedGenerals[city][found] != general; ++found) {
      }

      for(byte i = found; i > 0; --i) {
         this.assignedGenerals[city][i] = this.assignedGenerals[city][i - 1];
      }

      this.assignedGenerals[city][0] = general;
      this.cityGovernors[city] = general;
   }

   public final void promoteLeader(short general, byte city) {
      if (this.consumeInput()) {
         this.moveToFront(general, city);
      }
   }

   /**
    * The deficit 征兵 is for is counted in the generals' soldiers: the city's troops fill them
    * up to 1000 each.
    */
   public final void fillGenerals(byte city) {
      for(byte i = 0; i < this.cityGeneralCounts[city]; ++i) {
         short general = this.assignedGenerals[city][i];
         short added = (short)Math.min(1000 - this.generalSoldiers[general], this.cityDefense[city]);
         this.generalSoldiers[general] += added;
         this.cityDefense[city] -= added;
      }

      this.recalcPower(city);
   }

   public final void recalcPower(byte city) {
      this.citySoldiers[city] = 0;

      for(byte i = 0; i < this.cityGeneralCounts[city]; ++i) {
         this.citySoldiers[city] += this.generalSoldiers[this.assignedGenerals[city][i]];
      }

   }

   /**
    * Appends the selection to the target roster with no size check here. Callers limit the
    * combined total to 10 beforehand.
    */
   public final void addSelectedToCity() {
      for(byte i = 0; i < this.selectedCount; ++i) {
         this.assignedGenerals[this.targetCity][this.cityGeneralCounts[this.targetCity]++] = this.selectedIds[i];
      }

      // If the city owner is among the moved generals, that owner becomes the target city's
      // leader. inputReady is set so that promoteLeader's input check passes.
      if (this.cityOwners[this.targetCity] == this.selectedIds[0]) {
         this.inputReady = true;
         this.promoteLeader(this.selectedIds[0], this.targetCity);
      }

      this.recalcPower(this.targetCity);
   }

   /**
    * Removes the selection by a single ordered merge, so selectedIds must be in the same
    * relative order as the roster. selectGeneralsInCity builds it in that order.
    */
   public final void removeSelectedFromCity() {
      byte matched = 0;
      byte kept = 0;

      for(byte i = 0; i < this.cityGeneralCounts[this.currentCity]; ++i) {
         if (matched < this.selectedCount && this.assignedGenerals[this.currentCity][i] == this.selectedIds[matched]) {
            ++matched;
         } else {
            this.assignedGenerals[this.currentCity][kept] = this.assignedGenerals[this.currentCity][i];
            ++kept;
         }
      }

      this.cityGeneralCounts[this.currentCity] = kept;
      this.recalcPower(this.currentCity);
   }

   public final void transferSelected() {
      this.addSelectedToCity();
      this.removeSelectedFromCity();
   }

   /**
    * The size is decremented first, so the search and the shift run only over the remaining
    * entries. The shift reads index i+1, which stays within the old size.
    */
   public final void removeFromList(short faction, byte city) {
      --this.forceCityCounts[faction];

      byte found;
      for(found = 0; found < this.forceCityCounts[faction] && this.forceCities[faction][found] != city; ++found) {
      }

      for(byte i = found; i < this.forceCityCounts[faction]; ++i) {
         this.forceCities[faction][i] = this.forceCities[faction][i + 1];
      }

   }

   public final void clearCity() {
      this.cityGeneralCounts[this.currentCity] = 0;
      this.cityGovernors[this.currentCity] = 0;
      this.cityOwners[this.currentCity] = 0;
      this.citySoldiers[this.currentCity] = 0;
      this.removeFromList(this.playerForce, this.currentCity);
   }

   public final void confirmSelection(int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            // Type 1 moves every general, so the source city is emptied and given up, and the
            // target becomes the actor.
            if (this.actionType == 1) {
               this.addSelectedToCity();
               this.clearCity();
               this.currentCity = this.targetCity;
               this.scriptStep = 4;
            } else {
               this.currentGeneral = this.selectedIds[0];
               this.scriptStep = 2;
            }

            this.runScript();
         }
      }
   }

   public final void markAssigned(short[] generals, byte count) {
      for(byte i = 0; i < count; ++i) {
         this.generalMarked[generals[i]] = false;
      }

   }

   public final void selectGeneralsInCity(int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.markAssigned(this.assignedGenerals[this.currentCity], this.cityGeneralCounts[this.currentCity]);
            this.restartTurn();
         } else {
            boolean leaderSelected = false;
            this.dirty = true;
            this.selectedCount = 0;

            for(byte i = 0; i < this.cityGeneralCounts[this.currentCity]; ++i) {
               if (this.generalMarked[this.assignedGenerals[this.currentCity][i]]) {
                  if (i == 0) {
                     leaderSelected = true;
                  }

                  this.selectedIds[this.selectedCount++] = this.assignedGenerals[this.currentCity][i];
                  this.generalMarked[this.assignedGenerals[this.currentCity][i]] = false;
               }
            }

            if (this.actionType == 1) {
               // A city holds at most 10 generals. Step 6 is the script's abort path after the
               // message.
               if (this.selectedCount + this.cityGeneralCounts[this.targetCity] > 10) {
                  this.showText(this.selectedIds[0], "移动武将数过多!");
                  this.scriptStep = 6;
                  return;
               }

               this.label = GameStrings.commandResultTexts[0][0];
            }

            // If every general in the city was selected, confirmation is needed before going on.
            // The script then resumes through the dialog callback.
            if (this.selectedCount == this.cityGeneralCounts[this.currentCity]) {
               this.screen.openConfirmDialog();
               this.inputReady = true;
               this.screen.repaint();
               return;
            }

            if (this.actionType == 1) {
               // When the leader leaves, the script goes to step 2 so a new leader can be chosen
               // for the source city. Otherwise it skips to step 4.
               if (leaderSelected) {
                  this.lastCity = this.currentCity;
                  this.canCancel = false;
                  this.scriptStep = 2;
               } else {
                  this.scriptStep = 4;
               }

               this.transferSelected();
            } else {
               ++this.scriptStep;
            }

            this.runScript();
         }

      }
   }

   public final void advanceStep(int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            ++this.scriptStep;
            this.runScript();
         }

      }
   }

   public final void proceed(int option) {
      this.advanceStep(option);
   }

   public final void resumeScript() {
      if (this.consumeInput()) {
         this.runScript();
      }
   }

   /**
    * Moves amounts[0..2] (gold, cityFood, cityTreasures) from the actor to the target. It requires
    * an array of at least three entries and does no balance check.
    */
   public final void transportGoods(short[] amounts) {
      this.gold[this.currentCity] = (short)(this.gold[this.currentCity] - amounts[0]);
      this.cityFood[this.currentCity] = (short)(this.cityFood[this.currentCity] - amounts[1]);
      this.cityTreasures[this.currentCity] = (byte)(this.cityTreasures[this.currentCity] - amounts[2]);
      this.gold[this.targetCity] = (short)(this.gold[this.targetCity] + amounts[0]);
      this.cityFood[this.targetCity] = (short)(this.cityFood[this.targetCity] + amounts[1]);
      this.cityTreasures[this.targetCity] = (byte)(this.cityTreasures[this.targetCity] + amounts[2]);
   }

   public final void confirmTransport(int option, short[] amounts) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.transportGoods(amounts);
            ++this.scriptStep;
            this.showText(this.cityGovernors[this.currentCity], GameStrings.commandResultTexts[0][0]);
         }
      }
   }

   public final void setArmySupplies(short goldAmount, short foodAmount, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.activeGold = goldAmount;
            this.activeFood = foodAmount;
            this.scriptStep = 6;
            this.label = GameStrings.commandResultTexts[0][2];
            // Sending every general empties the city. Otherwise, if the leader stays behind, the
            // departing generals become the candidate list for step 5. If the leader is among
            // those leaving, step 3 picks a new leader in this city.
            if (this.selectedCount == this.cityGeneralCounts[this.currentCity]) {
               this.clearCity();
            } else {
               if (this.selectedIds[0] != this.cityGovernors[this.currentCity]) {
                  this.canCancel = false;
                  this.listFromCity = false;

                  for(int i = 0; i < this.selectedCount; ++i) {
                     this.candidateGenerals[i] = this.selectedIds[i];
                  }

                  this.candidateCount = this.selectedCount;
                  this.scriptStep = 5;
               } else {
                  this.canCancel = false;
                  this.lastCity = this.currentCity;
                  this.scriptStep = 3;
               }

               this.removeSelectedFromCity();
            }

            this.runScript();
         }
      }
   }

   public final void changeLoyalty(short amount) {
      // The random loyalty gain is added with byte wrap-around. Any result above 99 or at 0 or
      // below is set to 99, which also catches an overflow.
      this.generalLoyalty[this.currentGeneral] = (byte)(this.generalLoyalty[this.currentGeneral] + this.rollLoyaltyGain(amount));
      if (this.generalLoyalty[this.currentGeneral] > 99 || this.generalLoyalty[this.currentGeneral] <= 0) {
         this.generalLoyalty[this.currentGeneral] = 99;
      }

      // 200 marks a reward paid with an item instead of gold
      if (amount == 200) {
         // Only one item is removed from cityTreasures, not 200.
         --this.cityTreasures[this.currentCity];
      } else {
         this.gold[this.currentCity] = (short)(this.gold[this.currentCity] - amount);
      }

   }

   public final void changeLoyaltyAndAdvance(short amount, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.changeLoyalty(amount);
            ++this.scriptStep;
            this.showText(this.currentGeneral, GameStrings.commandResultTexts[2][2]);
         }
      }
   }

   public final void proceedAlt(int option) {
      this.advanceStep(option);
   }

   public final void selectAllianceForce(byte selected, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.targetFaction = selected;
            ++this.scriptStep;
            this.runScript();
         }

      }
   }

   public final void restartScript() {
      if (this.consumeInput()) {
         this.scriptStep = 0;
         this.runScript();
      }
   }

   public final void reportTransaction(int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.showText(this.cityGovernors[this.currentCity], GameStrings.commandResultTexts[4][0]);
            ++this.scriptStep;
         }

      }
   }

   public final void handleOutcome(int outcome) {
      if (this.consumeInput()) {
         switch(outcome) {
         case 0:
            this.showText(this.currentGeneral, GameStrings.commandResultTexts[4][1]);
            ++this.scriptStep;
            return;
         case 1:
            this.restartTurn();
            return;
         case 2:
            this.showText(this.cityGovernors[this.currentCity], "资财不足");
            this.scriptStep = 3;
            return;
         case 3:
            this.showText(this.currentGeneral, "启禀主公,属下无法使用此武器");
            this.scriptStep = 3;
            break;
         default:
            break;
         }

      }
   }

   public final void chooseRecordSlot(int choice) {
      if (this.consumeInput()) {
         if (choice == 5) {
            this.restartTurn();
         } else {
            this.lastAmount = choice;
            ++this.scriptStep;
            this.runScript();
         }

      }
   }

   public final void jumpToScript(byte actionType) {
      this.actionType = actionType;
      this.runScript();
   }

   public final void checkMoveTargets(byte actionType) {
      this.actionType = actionType;

      // At least one neighbouring city with the same owner and fewer than 10 generals is needed
      // for a move. Otherwise the script jumps to its abort step 6.
      for(byte i = 0; i < this.neighborCounts[this.currentCity]; ++i) {
         byte neighbor = this.neighbors[this.currentCity][i];
         if (this.cityOwners[neighbor] == this.cityOwners[this.currentCity] && this.cityGeneralCounts[neighbor] < 10) {
            this.dirty = false;
            this.runScript();
            return;
         }
      }

      this.scriptStep = 6;
      this.showText(this.cityGovernors[this.currentCity], "当前无可移动的城!");
   }

   public final void checkTransferTargets(byte actionType) {
      this.actionType = actionType;

      for(byte i = 0; i < this.neighborCounts[this.currentCity]; ++i) {
         if (this.cityOwners[this.neighbors[this.currentCity][i]] == this.cityOwners[this.currentCity]) {
            this.runScript();
            return;
         }
      }

      this.scriptStep = 3;
      this.showText(this.cityGovernors[this.currentCity], "当前无可输送的城!");
   }

   public final void checkRewardable(byte actionType) {
      this.actionType = actionType;
      if (this.gold[this.currentCity] == 0 && this.cityTreasures[this.currentCity] == 0) {
         this.scriptStep = 3;
         this.showText(this.cityGovernors[this.currentCity], "城内无物品赏赐");
      } else {
         this.candidateCount = 0;

         for(byte i = 0; i < this.cityGeneralCounts[this.currentCity]; ++i) {
            // Only generals with loyalty below 90 are offered a reward.
            if (this.generalLoyalty[this.assignedGenerals[this.currentCity][i]] < 90) {
               this.candidateGenerals[this.candidateCount++] = this.assignedGenerals[this.currentCity][i];
            }
         }

         if (this.candidateCount > 0) {
            this.listFromCity = false;
            this.runScript();
         } else {
            this.scriptStep = 3;
            this.showText(this.cityGovernors[this.currentCity], "吏士皆忠心不贰!");
         }
      }
   }

   public final void checkWildGenerals(byte actionType) {
      this.actionType = actionType;
      if (this.cityGeneralCounts[this.currentCity] == 10) {
         this.showText(this.cityGovernors[this.currentCity], "本城置吏已足!");
         this.scriptStep = 4;
      } else if (this.cityFoundCounts[this.currentCity] == 0) {
         this.showText(this.cityGovernors[this.currentCity], "野无遗贤!");
         this.scriptStep = 4;
      } else {
         this.listFromCity = false;
         // cityFoundCounts holds how many unattached generals the city has. Their ids come from cityFoundGenerals.
         this.candidateCount = this.cityFoundCounts[this.currentCity];

         for(byte i = 0; i < this.candidateCount; ++i) {
            this.candidateGenerals[i] = this.cityFoundGenerals[this.currentCity][i];
         }

         this.runScript();
      }
   }

   public final void checkNotCapital(byte actionType) {
      this.actionType = actionType;
      if (this.cityOwners[this.currentCity] == this.cityGovernors[this.currentCity]) {
         this.showText(this.cityOwners[this.currentCity], GameStrings.commandResultTexts[2][4]);
         this.scriptStep = 2;
      } else {
         this.runScript();
      }
   }

   public final boolean checkFunds() {
      if (this.gold[this.currentCity] == 0) {
         this.showText(this.cityGovernors[this.currentCity], "资财不足");
         this.scriptStep = 4;
         return true;
      } else {
         return false;
      }
   }

   public final void checkFarmingRoom(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         // A value of 999 marks the cap for this development kind. The caps are 999 for cityFarming
         // and cityCommerce, 99 for cityDisasterProtection, and 990000 for cityPopulation.
         if (this.cityFarming[this.currentCity] == 999) {
            this.showText(this.cityGovernors[this.currentCity], GameStrings.commandResultTexts[3][2]);
            this.scriptStep = 4;
         } else {
            this.lastKind = 0;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void checkCommerceRoom(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         if (this.cityCommerce[this.currentCity] == 999) {
            this.showText(this.cityGovernors[this.currentCity], GameStrings.commandResultTexts[3][5]);
            this.scriptStep = 4;
         } else {
            this.lastKind = 1;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void checkDisasterProtectionRoom(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         if (this.cityDisasterProtection[this.currentCity] == 99) {
            this.showText(this.cityGovernors[this.currentCity], GameStrings.commandResultTexts[3][6]);
            this.scriptStep = 4;
         } else {
            this.lastKind = 2;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void checkPopulationRoom(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         if (this.cityPopulation[this.currentCity] == 990000) {
            this.showText(this.cityGovernors[this.currentCity], GameStrings.commandResultTexts[3][7]);
            this.scriptStep = 4;
         } else {
            this.lastKind = 3;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void findNewAllies(byte actionType) {
      this.actionType = actionType;
      this.allyCandidateCount = 0;

      // Slots 0 and 20 are never scanned. Any faction that is neither the active one nor already
      // allied becomes a candidate.
      for(byte slot = 1; slot < 20; ++slot) {
         if (this.forceIds[slot] > 0 && this.forceIds[slot] != this.playerForce) {
            byte i;
            for(i = 0; i < this.allyCount && this.allies[i] != this.forceIds[slot]; ++i) {
            }

            if (i >= this.allyCount) {
               this.allyCandidates[this.allyCandidateCount++] = this.forceIds[slot];
            }
         }
      }

      if (this.allyCandidateCount == 0) {
         this.showText(this.cityGovernors[this.currentCity], "已与所有势力同盟");
         this.scriptStep = 4;
      } else {
         this.runScript();
      }
   }

   public final void checkGarrison(byte actionType) {
      this.actionType = actionType;
      if (this.cityGeneralCounts[this.currentCity] == 10) {
         this.showText(this.cityGovernors[this.currentCity], "本城置吏已足!");
         this.scriptStep = 5;
      } else {
         this.runScript();
      }
   }

   public final void checkMarket(byte actionType) {
      this.actionType = actionType;
      // Bits of cityFacilities: 1 for a weapon shop, 2 for an academy, 4 for a clinic, 8 for a food
      // market.
      if ((this.cityFacilities[this.currentCity] & 8) != 8) {
         this.scriptStep = 2;
         this.showText(this.cityGovernors[this.currentCity], "本城无粮店,无法买卖粮草");
      } else {
         this.runScript();
      }
   }

   public final void checkArmory(byte actionType) {
      this.actionType = actionType;
      if ((this.cityFacilities[this.currentCity] & 1) != 1) {
         this.scriptStep = 3;
         this.showText(this.cityGovernors[this.currentCity], "本城无武器店,无法购入武器");
      } else {
         this.runScript();
      }
   }

   public final void checkAcademy(byte actionType) {
      this.actionType = actionType;
      if ((this.cityFacilities[this.currentCity] & 2) == 2) {
         this.candidateCount = 0;

         for(byte i = 0; i < this.cityGeneralCounts[this.currentCity]; ++i) {
            // Only generals with ability below 80 can study.
            if (this.generalIntelligence[this.assignedGenerals[this.currentCity][i]] < 80) {
               this.candidateGenerals[this.candidateCount++] = this.assignedGenerals[this.currentCity][i];
            }
         }

         if (this.candidateCount > 0) {
            this.listFromCity = false;
            this.runScript();
         } else {
            this.showText(this.cityGovernors[this.currentCity], "本城武将皆才华横溢, 无需学习");
            this.scriptStep = 3;
         }
      } else {
         this.showText(this.cityGovernors[this.currentCity], "本城无学堂,无法修习智力");
         this.scriptStep = 3;
      }

   }

   public final void checkClinic(byte actionType) {
      this.actionType = actionType;
      if ((this.cityFacilities[this.currentCity] & 4) != 4) {
         this.showText(this.cityGovernors[this.currentCity], "本城无医院,无法治疗武将");
         this.scriptStep = 3;
      } else {
         this.candidateCount = 0;

         for(byte i = 0; i < this.cityGeneralCounts[this.currentCity]; ++i) {
            if (this.generalHealth[this.assignedGenerals[this.currentCity][i]] < this.maxHealth[this.assignedGenerals[this.currentCity][i]]) {
               this.candidateGenerals[this.candidateCount++] = this.assignedGenerals[this.currentCity][i];
            }
         }

         if (this.candidateCount > 0) {
            // Healing needs at least 50 gold, and this is checked only after a general who needs
            // it is found.
            if (this.gold[this.currentCity] >= 50) {
               this.listFromCity = false;
               this.runScript();
            } else {
               this.showText(this.cityGovernors[this.currentCity], "资财不足");
               this.scriptStep = 3;
            }
         } else {
            this.showText(this.cityGovernors[this.currentCity], "将士均龙精虎猛!");
            this.scriptStep = 3;
         }
      }
   }

   public final void checkBattleReady(byte actionType) {
      this.actionType = actionType;

      // look for a neighbouring city held by neither this faction nor an ally
      byte i;
      for(i = 0; i < this.neighborCounts[this.currentCity]; ++i) {
         byte neighbor = this.neighbors[this.currentCity][i];
         if (this.cityOwners[neighbor] != this.forceRulers[this.playerForce]) {
            byte ally;
            for(ally = 0; ally < this.allyCount && this.forceRulers[this.allies[ally]] != this.cityOwners[neighbor]; ++ally) {
            }

            if (ally >= this.allyCount) {
               break;
            }
         }
      }

      // The loop breaks early only on a hostile neighbour. If it ran to the end, every neighbour
      // belongs to this faction or an ally.
      if (i < this.neighborCounts[this.currentCity]) {
         this.dirty = false;
         this.runScript();
      } else {
         this.showText(this.cityGovernors[this.currentCity], "当前无可战争城市!");
         this.scriptStep = 8;
      }
   }

   /**
    * Turns a value into a level (-1 for negatives, otherwise value/1000) and rolls against a
    * chance for that level. When the roll out of 250 exceeds the chance, actionType is set to -1.
    * The level is returned whether or not the roll succeeds.
    */
   public final int rollLevelCheck(int value) {
      int level;
      if (value < 0) {
         level = -1;
      } else {
         level = value / 1000;
      }

      int chance;
      switch(level) {
      case -1:
         chance = 5;
         break;
      case 0:
         chance = 10;
         break;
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
      // The chance is compared against 250, not 100. Even the top chance of 80 succeeds only about
      // a third of the time.
      if (this.nextRandom() % 250 > chance) {
         this.actionType = -1;
      }
      return level;
   }

   /**
    * aiMode selects the strategy: 1 uses the level roll, 2 uses rollDifficulty, and every other
    * value falls through to adjustActionChance. chooseGovernor and pickSubset switch on aiMode the
    * same way.
    */
   public final int rollOutcome(int value) {
      if (this.aiMode == 1) {
         return this.rollLevelCheck(value);
      }
      if (this.aiMode == 2) {
         return this.rollDifficulty(value);
      }
      return this.adjustActionChance(value);
   }

   /**
    * Packs the non-zero ids of a 10-slot roster toward the front, stopping once count entries are
    * placed, then recomputes the city's power from the first count entries. It assumes the rosters
    * hold at most 10 slots and that 0 marks an empty slot.
    */
   public final void compactAndRecalc(byte city, short[] generals, int count) {
      int gap;
      // Finds the first empty slot. Entries before it are already in place and need no moves.
      for(gap = 0; gap < 10 && generals[gap] != 0; ++gap) {
      }

      int fill = gap;
      int next = gap + 1;

      while(next < 10 && fill < count) {
         if (generals[next] != 0) {
            generals[fill] = generals[next];
            generals[next] = 0;
            ++fill;
         }

         ++next;
      }

      this.citySoldiers[city] = this.sumWeight(generals, (byte)count);
   }

   public final void setLeaderFromList(byte city, short[] generals, byte count) {
      this.cityGovernors[city] = generals[0];
   }

   /**
    * aiMode 1 only makes the first listed general the city's leader. The other modes reorder or
    * choose from the list.
    */
   public final void chooseGovernor(byte city, short[] generals, byte count) {
      if (this.aiMode == 1) {
         this.setLeaderFromList(city, generals, count);
         return;
      }
      if (this.aiMode == 2) {
         this.chooseGovernorNormal(city, generals, count);
         return;
      }
      this.chooseGovernorAdvanced(city, generals, count);
   }

   /**
    * Swaps, not shifts, so the order of the other picked generals may change. If the owner is
    * absent, the list is left as is.
    */
   public final void moveCurrentLeaderFirst(short[] generals, byte count) {
      for(int i = 0; i < count; ++i) {
         if (generals[i] == this.cityOwners[this.currentCity]) {
            short first = generals[0];
            generals[0] = generals[i];
            generals[i] = first;
            return;
         }
      }

   }

   /**
    * Removes a random subset of the acting city's generals into picked, stopping once their summed
    * strength minus the target city's power reaches a randomly chosen goal, and returns how many
    * were taken. At least one general always stays behind, because the loop runs only while more
    * than one remains.
    */
   public final byte pickRandomSubset(short[] picked, int range) {
      byte[] available = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
      byte remaining = this.cityGeneralCounts[this.currentCity];
      int total = -1 * this.citySoldiers[this.targetCity];
      byte pickedCount = 0;
      int index = 0;
      // The goal is a multiple of 1000 drawn from -2000 up to (range)*1000. For example, with
      // range 2 the roll is nextRandom() % 5 - 2, so between -2 and 2, giving a goal between -2000
      // and 2000, assuming nextRandom() is non-negative.
      range += 3;
      int roll = this.nextRandom() % range;
      roll -= 2;
      int goal = roll * 1000;

      while(remaining > 1) {
         int counted = 0;
         int target = this.nextRandom() % remaining + 1;

         // Walks the slots circularly and counts only those still available, stopping at the
         // target-th one. The target is always between 1 and remaining, so a free slot is always
         // found. A slot taken earlier contributes 0 and is skipped.
         while((counted += available[index]) != target) {
            ++index;
            if (index == this.cityGeneralCounts[this.currentCity]) {
               index = 0;
            }
         }

         picked[pickedCount] = this.assignedGenerals[this.currentCity][index];
         // The taken slot is zeroed rather than removed, so index positions stay stable for the
         // scan. compactAndRecalc later closes the gaps.
         this.assignedGenerals[this.currentCity][index] = 0;
         total += this.generalSoldiers[picked[pickedCount]];
         ++pickedCount;
         available[index] = 0;
         --remaining;
         if (total >= goal) {
            break;
         }
      }

      // The kept count is stored before compacting because compactAndRecalc and chooseGovernor both
      // read the shortened list length.
      this.cityGeneralCounts[this.currentCity] = remaining;
      this.compactAndRecalc(this.currentCity, this.assignedGenerals[this.currentCity], remaining);
      this.chooseGovernor(this.currentCity, this.assignedGenerals[this.currentCity], remaining);
      // If the city's owner is among the picked generals, it is swapped to the front so it leads
      // the moving group.
      this.moveCurrentLeaderFirst(picked, pickedCount);
      return pickedCount;
   }

   public final byte pickSubset(short[] picked, int range) {
      if (this.aiMode == 1) {
         return this.pickRandomSubset(picked, range);
      }
      if (this.aiMode == 2) {
         return this.planMoveSequence(picked, range);
      }
      return this.collectUnits(picked, range);
   }

   /**
    * Picks a troop size from the generals' total weight. Each 250 of weight adds one to scale, and
    * the random result falls in [scale*30, scale*60). For example, weight 600 gives scale 3 and a
    * range of 90 to 179. The result is then clamped to at least half of cityFood, and lowered to
    * two thirds of cityFood if it would reach or exceed the full amount.
    */
   public final int calcArmyFood(short[] generals, int count) {
      short weight = this.sumWeight(generals, (byte)count);
      int scale = weight * 4 / 1000 + 1;
      int troops;
      if ((troops = this.nextRandom() % (scale * 30) + scale * 30) < this.cityFood[this.currentCity] / 2) {
         troops = this.cityFood[this.currentCity] / 2;
      } else if (troops >= this.cityFood[this.currentCity]) {
         troops = this.cityFood[this.currentCity] * 2 / 3;
      }

      return troops;
   }

    /** One time in three, looks for a wounded general worth healing. */
    public final void planHealing() {
        // nextRandom() % 3 > 0 returns early two times in three; this relies on nextRandom() never
        // going negative.
        if (nextRandom() % 3 > 0) {
            return;
        }
        for (byte i = 0; i < forceCityCounts[currentForce]; i++) {
            byte unit = forceCities[currentForce][i];
            // The city needs trait bit 4, at least 100 gold and an enemy neighbour.
            if ((cityFacilities[unit] & 4) == 4
                && gold[unit] >= 100
                && hasEnemyNeighbor(unit)) {
                for (byte j = 0; j < cityGeneralCounts[unit]; j++) {
                    // Only generals more than 40 below their maximum health count as wounded.
                    if (maxHealth[assignedGenerals[unit][j]] - 40
                        > generalHealth[assignedGenerals[unit][j]]) {
                        actionType = 19;
                        currentCity = unit;
                        currentGeneral = assignedGenerals[unit][j];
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
            planHealingNormal();
        } else {
            planHealingAdvanced();
        }
    }

    public final int randomHealAmount() {
        return 35 + nextRandom() % 17;
    }

    public final void applyHealing() {
        lastAmount = randomHealAmount();
        generalHealth[currentGeneral] += lastAmount;
        // A wrapped byte sum of 128 or more turns negative, so a non-positive result is also
        // clamped to the maximum.
        if (generalHealth[currentGeneral] > maxHealth[currentGeneral]
            || generalHealth[currentGeneral] <= 0) {
            generalHealth[currentGeneral] = maxHealth[currentGeneral];
        }
        gold[currentCity] -= 50;
        new StringBuffer(String.valueOf(generalNames[currentGeneral]))
            .append("被治疗")
            .toString();
    }

    /** One time in five, looks for a general with low loyalty to reward. */
    public final void planReward() {
        if (nextRandom() % 5 > 0) {
            return;
        }
        for (byte i = 0; i < forceCityCounts[currentForce]; i++) {
            byte unit = forceCities[currentForce][i];
            if (gold[unit] < 200 && cityTreasures[unit] == 0) {
                continue;
            }
            for (byte j = 0; j < cityGeneralCounts[unit]; j++) {
                if (generalLoyalty[assignedGenerals[unit][j]] < 50) {
                    actionType = 8;
                    currentCity = unit;
                    currentGeneral = assignedGenerals[unit][j];
                    return;
                }
            }
        }
    }

    public final void decideReward() {
        if (aiMode == 1) {
            planReward();
        } else if (aiMode == 2) {
            planRewardNormal();
        } else {
            planRewardAdvanced();
        }
    }

    public final int rollLoyaltyGain(int amount) {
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
        if (cityTreasures[currentCity] > 0) {
            generalLoyalty[currentGeneral] += rollLoyaltyGain(200);
            cityTreasures[currentCity]--;
        } else {
            generalLoyalty[currentGeneral] += rollLoyaltyGain(100);
            gold[currentCity] -= 100;
        }
        // A byte sum past 127 wraps negative, which is why non-positive results are also clamped
        // to 99.
        if (generalLoyalty[currentGeneral] > 99 || generalLoyalty[currentGeneral] <= 0) {
            generalLoyalty[currentGeneral] = 99;
        }
        new StringBuffer(String.valueOf(generalNames[currentGeneral]))
            .append("被赏赐")
            .toString();
    }

    /** Looks for a poor frontier city and a rich neighbour of the same owner to supply it. */
    public final int planTransfer() {
        if (nextRandom() % 3 > 0) {
            return 0;
        }
        for (byte i = 0; i < forceCityCounts[currentForce]; i++) {
            byte unit = forceCities[currentForce][i];
            // Only frontier cities holding gold plus food under 400 ask for help.
            if (!hasEnemyNeighbor(unit)
                || gold[unit] + cityFood[unit] >= 400) {
                continue;
            }
            for (byte j = 0; j < neighborCounts[unit]; j++) {
                byte city = neighbors[unit][j];
                if (forceRulers[currentForce] != cityOwners[city]) {
                    continue;
                }
                boolean twoWay = false;
                // A rich frontier neighbour, at 1500 or more, splits evenly; an inland one needs
                // 800 and keeps 100 of each.
                if (hasEnemyNeighbor(city)
                    && gold[city] + cityFood[city] >= 1500) {
                    twoWay = true;
                } else if (hasEnemyNeighbor(city)
                    || gold[city] + cityFood[city] < 800) {
                    continue;
                }
                actionType = 12;
                currentCity = unit;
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
            return planTransferNormal();
        } else {
            return planTransferAdvanced();
        }
    }

    /** Moves supplies from the source city to the actor city; mode 0 keeps 100 of each behind. */
    public final void transferSupplies(int mode) {
        int goldShare;
        int speedShare;
        if (mode == 0) {
            goldShare = gold[targetCity] - 100;
            speedShare = cityFood[targetCity] - 100;
        } else {
            // Mode 1 moves half the gap; for example 1000 and 200 gives a share of 400.
            goldShare = gold[targetCity] - (gold[currentCity] + gold[targetCity]) / 2;
            speedShare = cityFood[targetCity]
                - (cityFood[currentCity] + cityFood[targetCity]) / 2;
        }
        if (goldShare > 0) {
            gold[currentCity] += goldShare;
            gold[targetCity] -= goldShare;
        }
        // Unlike gold, a zero food share is still applied, with no effect.
        if (speedShare >= 0) {
            cityFood[currentCity] += speedShare;
            cityFood[targetCity] -= speedShare;
        }
        new StringBuffer(String.valueOf(cityNames[targetCity]))
            .append("运送物资往")
            .append(cityNames[currentCity])
            .toString();
    }

    /** Pays for a general's study and raises the general's ability. */
    public final void studyFrom(byte unit, short target) {
        // Study costs 30, 20 or 10 gold by the city's own ability tier.
        if (generalIntelligence[unit] < 30) {
            gold[unit] -= 30;
        } else if (generalIntelligence[unit] < 60) {
            gold[unit] -= 20;
        } else {
            gold[unit] -= 10;
        }
        generalIntelligence[target] += rollGrowth(target);
    }

    /** Trades grain or sends a general to study; returns whether an action was done. */
    public final boolean tradeGrain(byte unit) {
        short best = 0;
        byte bestAct = 0;
        if ((cityFacilities[unit] & 8) == 8) {
            // Sells 200 food for 150 gold, or buys 266 food for 200 gold, only for cities with
            // trait bit 8.
            if (gold[unit] < 100 && cityFood[unit] > 500) {
                cityFood[unit] -= 200;
                gold[unit] += 150;
                new StringBuffer(String.valueOf(cityNames[unit]))
                    .append("执行卖粮")
                    .toString();
                return true;
            }
            if (cityFood[unit] < 200 && gold[unit] > 500) {
                gold[unit] -= 200;
                cityFood[unit] += 266;
                new StringBuffer(String.valueOf(cityNames[unit]))
                    .append("执行买粮")
                    .toString();
                return true;
            }
        }
        if (gold[unit] >= 50 && (cityFacilities[unit] & 2) == 2) {
            for (byte j = 0; j < cityGeneralCounts[unit]; j++) {
                // Picks the general with the highest attack among those with ability under 80;
                // bestAct stays 0 if none qualify.
                if (bestAct < generalWar[assignedGenerals[unit][j]]
                    && generalIntelligence[assignedGenerals[unit][j]] < 80) {
                    best = assignedGenerals[unit][j];
                    bestAct = generalWar[best];
                }
            }
            if (bestAct > 0) {
                studyFrom(unit, best);
                new StringBuffer(String.valueOf(cityNames[unit]))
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

    public final void aiSowDiscord(byte unit, short target, short enemy) {
        // The screen update runs only for cities of the active player; the loyalty attempt runs in
        // every case.
        if (cityOwners[unit] == forceRulers[playerForce]) {
            lastAmount = 16;
            targetGeneral = enemy;
            refreshScreen((byte) 19);
            showEventScreen();
        }
        tryLowerLoyalty(target, enemy);
    }

    public final void aiPoachGeneral(byte attacker, byte unit,
            short target, short enemy) {
        // Nothing is shown when the move fails.
        if (!poachGeneral(attacker, unit, target, enemy)) {
            return;
        }
        if (cityOwners[unit] == forceRulers[playerForce]) {
            lastAmount = 17;
            currentCity = attacker;
            targetGeneral = enemy;
            refreshScreen((byte) 19);
            showEventScreen();
        }
    }

    /** Finds the least loyal enemy general and sends a general to recruit him or sow discord. */
    public final boolean subvertEnemyGeneral(byte unit) {
        // 100 is the sentinel for no enemy general found; only values below 100 replace it.
        byte bestBravery = 100;
        // Cities 1..46 are scanned, and only cities with a different owner are considered.
        for (byte c = 1; c < 47; c++) {
            if (cityOwners[c] == cityOwners[unit]) {
                continue;
            }
            for (byte j = 0; j < cityGeneralCounts[c]; j++) {
                if (bestBravery > generalLoyalty[assignedGenerals[c][j]]) {
                    targetCity = c;
                    targetGeneral = assignedGenerals[c][j];
                    bestBravery = generalLoyalty[targetGeneral];
                }
            }
        }
        if (bestBravery == 100) {
            return false;
        }
        currentGeneral = assignedGenerals[unit][0];
        byte bestAbility = generalIntelligence[currentGeneral];
        for (byte j = 1; j < cityGeneralCounts[unit]; j++) {
            if (bestAbility < generalIntelligence[assignedGenerals[unit][j]]) {
                currentGeneral = assignedGenerals[unit][j];
                bestAbility = generalIntelligence[currentGeneral];
            }
        }
        // Recruiting needs fewer than 10 generals and a target value under 15, or under 35 on a
        // coin flip; otherwise the general sows discord instead.
        if (cityGeneralCounts[unit] < 10 && (bestBravery < 15
            || (bestBravery < 35 && (nextRandom() % 2 > 0)))) {
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("前往招揽")
                .append(cityNames[targetCity])
                .append("的武将")
                .append(generalNames[targetGeneral])
                .toString();
            aiPoachGeneral(unit, targetCity, currentGeneral, targetGeneral);
            return true;
        } else {
            new StringBuffer(String.valueOf(generalNames[currentGeneral]))
                .append("前往离间")
                .append(cityNames[targetCity])
                .append("的武将")
                .append(generalNames[targetGeneral])
                .toString();
            aiSowDiscord(targetCity, currentGeneral, targetGeneral);
            return true;
        }
    }

    /** Random success weighing the attacker's fame against the target's best stat. */
    public final boolean rollSuccess(short attacker, short target) {
        byte standard = generalCharisma[attacker];
        byte test = generalIntelligence[target] > generalWar[target]
            ? generalIntelligence[target] : generalWar[target];
        test = test > generalCharisma[target] ? test : generalCharisma[target];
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
            assignedGenerals[unit][cityGeneralCounts[unit]] = target;
            citySoldiers[unit] += generalSoldiers[target];
            cityGeneralCounts[unit]++;
            // Removes the recruited talent from the free list before its count drops, since
            // removeId needs the old count.
            cityFoundGenerals[unit] = removeId(cityFoundGenerals[unit], cityFoundCounts[unit], target);
            cityFoundCounts[unit]--;
            return true;
        }
        return false;
    }

    /** Rolls a search outcome: kind in the low byte, amount or index above it. */
    public final int rollSearchOutcome(short target, byte auxLimit) {
        byte ability = this.generalIntelligence[target];
        byte loyalty = generalCharisma[target];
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
        // Packs kind in bits 0..7 and amount or index from bit 8; searchCity unpacks it the same
        // way.
        return action + (actType << 8);
    }

    /** Applies a rolled search outcome to the city. */
    public final void searchCity(byte unit, short target) {
        lastAmount = rollSearchOutcome(target, cityHiddenCounts[unit]);
        lastKind = lastAmount & 0xFF;
        lastAmount >>= 8;
        if (lastKind == 1) {
            cityFood[unit] += lastAmount;
            if (cityFood[unit] > 9999) {
                cityFood[unit] = 9999;
            }
        } else if (lastKind == 2) {
            gold[unit] += lastAmount;
            if (gold[unit] > 9999) {
                gold[unit] = 9999;
            }
        } else if (lastKind == 3) {
            // The found talent moves from the hidden list to the free list, so the two counts are
            // changed together below.
            cityFoundGenerals[unit] = appendShort(cityFoundGenerals[unit], cityFoundCounts[unit],
                cityHiddenGenerals[unit][lastAmount]);
            cityHiddenGenerals[unit]= removeId(cityHiddenGenerals[unit],
                cityHiddenCounts[unit], cityHiddenGenerals[unit][lastAmount]);
            // cityFoundCounts is the length of cityFoundGenerals and cityHiddenCounts the length of cityHiddenGenerals; removeId
            // relies on those counts.
            cityFoundCounts[unit]++;
            cityHiddenCounts[unit]--;
        } else if (lastKind == 4) {
            cityTreasures[unit] += lastAmount;
            if (cityTreasures[unit] > 99) {
                cityTreasures[unit] = 99;
            }
        }
    }

    /** Picks a random general with ability >= 70, falling back to the ablest. */
    public final short pickWorkingGeneral(byte unit) {
        short[] eligible = new short[cityGeneralCounts[unit]];
        byte eligibleCount = 0;
        byte best = 0;
        for (byte j = 0; j < cityGeneralCounts[unit]; j++) {
            if (best < generalIntelligence[assignedGenerals[unit][j]]) {
                currentGeneral = assignedGenerals[unit][j];
                best = generalIntelligence[currentGeneral];
            }
            if (generalIntelligence[assignedGenerals[unit][j]] >= 70) {
                eligible[eligibleCount++] = assignedGenerals[unit][j];
            }
        }
        if (eligibleCount == 0) {
            return currentGeneral;
        }
        return eligible[nextRandom() % eligibleCount];
    }

    // Recruit a free talent, or search the city when none can be recruited.
    public final void recruitCaptive(byte unit) {
        currentGeneral = pickWorkingGeneral(unit);
        if (cityGeneralCounts[unit] < 10 && cityFoundCounts[unit] > 0) {
            // Requires cityFoundCounts above zero, which keeps cityFoundGenerals non-null here.
            targetGeneral = cityFoundGenerals[unit][nextRandom() % cityFoundCounts[unit]];
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("前往登用")
                .append("在野人才")
                .append(generalNames[targetGeneral])
                .toString();
            addSubordinate(unit, currentGeneral, targetGeneral);
        } else {
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("前往搜索")
                .toString();
            searchCity(unit, currentGeneral);
        }
    }

    // Development gain from a general's ability.
    public final int computeSkillScore(short target) {
        byte score = generalIntelligence[target];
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
        byte ability = this.generalIntelligence[target];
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
        byte ability = this.generalIntelligence[target];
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
        byte ability = this.generalIntelligence[target];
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
        byte ability = this.generalIntelligence[target];
        int result = 0;
        if (ability < 17) {
            return 1000;
        }
        int high = ability * percent / 100;
        int low = high / 2;
        int range = high - low + 1;
        return (low + nextRandom() % range) * 100;
    }

    // Reclaim land
    public final void reclaimLand(byte unit, short target) {
        addFarming(unit, target, computeSkillScore(target));
    }

    // Develop commerce
    public final void developCommerce(byte unit, short target) {
        addCommerce(unit, target, computeSkillScore(target));
    }

    public final void patrolCity(byte unit, short target) {
        addPopulation(unit, target, computeSkillScore(target));
    }

    // Control floods
    public final void controlFlood(byte unit, short target) {
        addDisasterProtection(unit, target, computeCost(target));
    }

    // Gives the current general a development order for the city.
    public final void manageEstate(byte unit) {
        // Flood control comes first while the flag value is under 60.
        if (cityDisasterProtection[unit] < 60) {
            controlFlood(unit, currentGeneral);
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("执行治水")
                .toString();
        } else if ((nextRandom() % 2 <= 0) || (cityFarming[unit] >= 999
            && cityCommerce[unit] >= 999)) {
            // Waterworks stops at 990000, the cap used in takeTurnSimple.
            if (cityPopulation[unit] < 990000) {
                patrolCity(unit, currentGeneral);
                new StringBuffer(String.valueOf(cityNames[unit]))
                    .append("的武将")
                    .append(generalNames[currentGeneral])
                    .append("执行开垦")
                    .toString();
            } else {
                controlFlood(unit, currentGeneral);
                new StringBuffer(String.valueOf(cityNames[unit]))
                    .append("的武将")
                    .append(generalNames[currentGeneral])
                    .append("执行治水")
                    .toString();
            }
        } else if (cityFarming[unit] >= 999 && cityCommerce[unit] < 999) {
            developCommerce(unit, currentGeneral);
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("执行商业")
                .toString();
        } else if (cityCommerce[unit] >= 999 || month < 4 || month >= 10) {
            reclaimLand(unit, currentGeneral);
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("执行开垦")
                .toString();
        } else {
            developCommerce(unit, currentGeneral);
            new StringBuffer(String.valueOf(cityNames[unit]))
                .append("的武将")
                .append(generalNames[currentGeneral])
                .append("执行商业")
                .toString();
        }
    }

    public final void manageEstateAt(byte unit) {
        currentGeneral = pickWorkingGeneral(unit);
        manageEstate(unit);
    }

    /** Main action-table randomiser. */
    public final void takeTurnSimple() {
        int rand;
        byte i;
        // The group size must be above zero, or the modulo by zero throws.
        int limit = nextRandom() % forceCityCounts[currentForce];
        byte unit = forceCities[currentForce][limit];
        // A poor city, or one with every stat at its cap, rolls under 150, so it can only trade,
        // idle, or recruit or search and never develop.
        if (gold[unit] < 50
            || (cityFarming[unit] >= 999 && cityCommerce[unit] >= 999
            && cityPopulation[unit] >= 990000 && cityDisasterProtection[unit] >= 99)) {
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
            takeTurnSimple();
        } else if (aiMode == 2) {
            takeTurnNormal();
        } else {
            takeTurnAdvanced();
        }
    }

    public final boolean rollPersuadeSurrender(short attacker, short defender) {
        if (generalLoyalty[defender] > 99) {
            return false;
        }
        // Attacker rating in tens: ability 90 and fame 90 give 90; 90 - 70 = 20; 20 / 5 = 4,
        // raised to 6.
        int diff = (generalIntelligence[attacker] * 3 + generalCharisma[attacker] * 7) * 10 / 99
            - 70;
        diff /= 5;
        if (diff == 4) {
            diff = 6;
        } else if (diff == 5) {
            diff = 8;
        }
        // Succeeds when the defender's health plus value, less the bonus, plus noise of -3..3,
        // stays under 100.
        diff = generalHealth[defender] + generalLoyalty[defender] - diff
            + random.nextInt() % 4;
        return diff < 100;
    }

    public final int computeDuelDamage(short attacker, short terrain,
            short weapon) {
        byte attack = generalWar[attacker];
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
        byte damage = (byte) (computeDuelDamage(attacker, terrain, weapon) / 20);
        return damage > 0 ? damage : 1;
    }

    public final byte computeCounterDamage(short attacker, short terrain,
            short weapon) {
        byte threshold;
        if (canSpecialAct && targetGeneral == 4 && attacker != 4) {
            canSpecialAct = false;
        }
        // advantageLevel moves the hit chance out of 10 toward the current unit and away from the
        // other side.
        if (attacker == currentGeneral) {
            threshold = (byte) (7 + advantageLevel);
        } else {
            threshold = (byte) (7 - advantageLevel);
        }
        if (nextRandom() % 10 < threshold) {
            return (byte) (computeDuelDamage(attacker, terrain, weapon) / 5);
        }
        return 0;
    }

    public final byte computeStrikeDamage(short attacker, short terrain,
            short weapon) {
        byte threshold;
        actionType = 3;
        if (canSpecialAct && targetGeneral == 4 && attacker != 4) {
            canSpecialAct = false;
        }
        if (attacker == currentGeneral) {
            threshold = (byte) (2 + advantageLevel);
        } else {
            threshold = (byte) (2 - advantageLevel);
        }
        if (nextRandom() % 10 < threshold) {
            return (byte) (computeDuelDamage(attacker, terrain, weapon) / 2);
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
                total += playerKindTotals[i];
            }
        } else {
            for (byte i = 1; i < 4; i++) {
                total += enemyKindTotals[i];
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
            generalMarked[i] = false;
            candidateGenerals[candidateCount++] = i;
        }
        // True when at least one slot was filled, for example two filled slots leave i at 0x1E2.
        if (i > 0x1E0) {
            canCancel = false;
            dirty = false;
            return true;
        }
        return false;
    }

    /** Lists the marked new-general slots as candidates and sets the dirty flag. */
    public final void refreshCandidates() {
        dirty = true;
        canCancel = false;
        candidateCount = 0;
        for (short i = 0x1E0; i < 0x1E3; i++) {
            if (availability[i] <= 0) {
                break;
            }
            if (generalMarked[i]) {
                generalMarked[i] = false;
                candidateGenerals[candidateCount++] = i;
            }
        }
    }

    /** Takes the last marked candidate as leader and the unmarked ones as followers. */
    public final void selectCommander() {
        canCancel = true;
        // If several candidates are marked, the last one wins; if none is marked, selectedIds[0]
        // keeps whatever it held before.
        for (short i = 0; i < candidateCount; i++) {
            if (generalMarked[candidateGenerals[i]]) {
                selectedIds[0] = candidateGenerals[i];
            }
        }
        selectedCount = 1;
        // The leader is not added again here because it is still marked, so followers start at
        // index 1.
        for (short i = 0; i < candidateCount; i++) {
            if (!generalMarked[candidateGenerals[i]]) {
                selectedIds[selectedCount++] = candidateGenerals[i];
            }
        }
        // Unmarks the leader only after both passes, since the second pass relies on the mark to
        // skip it.
        generalMarked[selectedIds[0]] = false;
    }

    /** Sets up global army structures for the given unit index. */
    public final void foundCustomLord(byte startUnit) {
        byte unit = startUnit;
        // The player army always uses group slot 0x14, the last of the 21 group entries.
        playerForce = 0x14;
        forceIds[playerForce] = 0x14;
        forceRulers[playerForce] = selectedIds[0];
        forceCityCounts[playerForce] = 1;
        forceCities[playerForce][0] = unit;
        cityOwners[unit] = selectedIds[0];
        cityGovernors[unit] = selectedIds[0];
        cityGeneralCounts[unit] = selectedCount;
        short idx = 0;
        citySoldiers[unit] = 0;
        for (;idx < selectedCount; idx++) {
            // Every selected general starts at 99, then the leader is raised to 100 below;
            // rollPersuadeSurrender never succeeds on a value above 99.
            generalLoyalty[selectedIds[idx]] = 99;
            assignedGenerals[unit][idx] = selectedIds[idx];
            citySoldiers[unit] += generalSoldiers[selectedIds[idx]];
        }
        // idx is reset to 0 inside the index, so this targets the leader, not the slot past the
        // last follower.
        generalLoyalty[selectedIds[idx = 0]] = 100;
    }

    /**
     * Fills the first empty new-general slot (0x1E0..0x1E2) with the name and rolled values within
     * the ranges of the scenario's generals, and keeps the slots in "newPs". False when all three
     * are taken.
     */
    public final boolean createCustomGeneral(String name) {
        for (short i = 0x1E0; i < 0x1E3; i++) {
            if (availability[i] <= 0) {
                availability[i] = i;
                generalNames[i] = name;
                generalLevels[i] = 1;
                generalTroopTypes[i] = (byte) (1 + nextRandom() % 3);
                generalWar[i] = (byte) (30 + nextRandom() % 66);
                generalIntelligence[i] = (byte) (30 + nextRandom() % 66);
                generalCharisma[i] = (byte) (30 + nextRandom() % 66);
                generalHealth[i] = maxHealth[i] = (byte) (60 + nextRandom() % 40);
                generalSoldiers[i] = (short) (100 * (3 + nextRandom() % 6));
                generalLoyalty[i] = 99;
                generalExperience[i] = 0;
                generalWeapons[i] = 0;
                generalArmors[i] = 24;
                customGeneralExtras[i - 0x1E0] = 0;
                saveCustomGenerals();
                return true;
            }
        }
        return false;
    }

    // Removes the marked new-general records and shifts the rest down.
    public final void deleteMarkedCustomGenerals() {
        short dst = 0x1E3;
        short src = 0x1E0;
        // Finds the first marked slot among 0x1E0..0x1E2; dst stays 0x1E3 if none is marked before
        // an empty slot, so the later loops do not run and every record stays.
        for (; src < 0x1E3; src++) {
            if (availability[src] <= 0) {
                break;
            }
            if (generalMarked[src]) {
                dst = src;
                availability[src] = 0;
                generalMarked[src] = false;
                break;
            }
        }
        // Each unmarked record after the first removed one is copied down into dst, so the filled
        // slots stay contiguous from 0x1E0 with no gaps; marked ones are emptied instead.
        for (src = (short) (dst + 1); src < 0x1E3; src++) {
            if (availability[src] <= 0) {
                break;
            }
            if (generalMarked[src]) {
                availability[src] = 0;
                generalMarked[src] = false;
            } else {
                availability[dst] = availability[src];
                generalNames[dst] = generalNames[src];
                generalLevels[dst] = generalLevels[src];
                generalTroopTypes[dst] = generalTroopTypes[src];
                generalSoldiers[dst] = generalSoldiers[src];
                maxHealth[dst] = maxHealth[src];
                generalHealth[dst] = generalHealth[src];
                generalWar[dst] = generalWar[src];
                generalIntelligence[dst] = generalIntelligence[src];
                generalCharisma[dst] = generalCharisma[src];
                generalLoyalty[dst] = generalLoyalty[src];
                generalExperience[dst] = generalExperience[src];
                generalWeapons[dst] = generalWeapons[src];
                generalArmors[dst] = generalArmors[src];
                // customGeneralExtras is indexed relative to 0x1E0, so slot 0x1E2 maps to element 2.
                customGeneralExtras[dst - 0x1E0] = customGeneralExtras[src - 0x1E0];
                dst++;
            }
        }
        // Clears the tail left behind after shifting, so availability <= 0 still marks the end of
        // the filled run.
        for (short i = dst; i < 0x1E3; i++) {
            availability[i] = 0;
        }
    }
    /*
     * Saves the preset data to the "newPs" record store
     */
    public final void saveCustomGenerals()
    {
        short length = writeCustomGenerals(this.saveBuffer, (short)0);
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore("newPs", true, 1, true);
            if(recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, this.saveBuffer, 0, length);
            }
            else
            {
                recordStore.addRecord(this.saveBuffer, 0, length);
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
    public final boolean shouldRetreatNormal()
    {
        int markedCount = this.countDisplacedGenerals();

        if(!this.hasRetreatRoom(this.battleCity, this.enemyRuler, markedCount)) return false;

        short allyValue = this.attackerStrength();
        short enemyValue = this.defenderStrength();

        // Retreat is chosen when the enemy total is under a quarter of the ally total; for example
        // ally 400 and enemy 99 return true.
        if(enemyValue < allyValue / 4)
        {
            return true;
        }
        if(this.generalSoldiers[this.enemyUnits[0]] < 100 && this.generalHealth[this.enemyUnits[0]] < 40)
        {
            return true;
        }

        return false;
    }

    /*
     * Selects an action to perform when unit unitIndex targets unit targetIndex.
     * If success, returns num of selected action. Otherwise, -1
     */
    public final int chooseStratagemNormal(int unitIndex, int targetIndex)
    {
        byte subunitsCount = this.stratagemCount(this.enemyUnits[unitIndex]);
        byte[] curActions = new byte[16];
        byte curActionsIdx = 0;
        for(byte action = 0; action < subunitsCount; action++)
        {
            // Actions 8 and 11 are never picked; actions 0, 3 and 4 need the target's strength to
            // be non-zero, action 1 needs the target to have at least 2 health, and the action's
            // terrain cost must fit in the remaining action points.
            if(action != 8 && action != 11 && (this.generalSoldiers[this.activeUnits[targetIndex]] != 0 || action != 0 && action != 3 && action != 4) && (this.generalHealth[this.activeUnits[targetIndex]] >= 2 || action != 1) && this.generalIntelligence[this.enemyUnits[unitIndex]] > this.generalIntelligence[this.activeUnits[targetIndex]] && this.canUseStratagem(unitIndex, targetIndex, action, false) && this.stratagemCost(action) <= this.enemyActionPoints)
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
    public final byte chooseRetreatCityNormal(short side, byte[] targets, byte toRetreat, byte flag)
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
    public final byte pickGoalCell(int unit, int target, byte offsetX, byte offsetY)
    { 
        byte cellX = 0;
        byte cellY = 0;
        byte dx = (byte)(this.activeX[target] - this.enemyX[unit]);
        byte dy = (byte)(this.activeY[target] - this.enemyY[unit]);
        // Within six cells the window chosen by clampWindow includes the target, so the target can
        // be the goal directly.
        if(Math.abs(dx) <= 6 && Math.abs(dy) <= 6)
        {
            cellX = this.activeX[target];
            cellY = this.activeY[target];
        }
        else if(Math.abs(dx) >= Math.abs(dy))
        {
            if(dx > 0)
            {
                cellX = (byte)(this.enemyX[unit] + 6);
                // The off-axis offset is scaled to the same six-cell step along the major axis;
                // for example dx 12 and dy 4 move the goal by 6 and 2.
                cellY = (byte)(this.enemyY[unit] + (6 * dy) / dx);
            }
            else if(dx < 0)
            {
                cellX = (byte)(this.enemyX[unit] - 6);
                cellY = (byte)(this.enemyY[unit] - (6 * dy) / dx);
            }
        }
        else if(dy > 0)
        {
            cellY = (byte)(this.enemyY[unit] + 6);
            cellX = (byte)(this.enemyX[unit] + (6 * dx) / dy);
        }
        else
        {
            cellY = (byte)(this.enemyY[unit] - 6);
            cellX = (byte)(this.enemyX[unit] - (6 * dx) / dy);
        }
        cellX -= offsetX;
        cellY -= offsetY;
        return (byte)(cellX + cellY * 8);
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
            byte nearest = this.findLowestIndex(dist, prev, start);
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

        byte offsetX = this.clampWindow(this.enemyX[unit], this.activeX[target], this.boardWidth);
        byte offsetY = this.clampWindow(this.enemyY[unit], this.activeY[target], this.boardHeight);
        this.fillTerrainDistances(this.generalTroopTypes[this.enemyUnits[unit]], offsetX, offsetY, links, costs);
        byte start = (byte)((this.enemyX[unit] - offsetX) + (this.enemyY[unit] - offsetY) * 8);
        byte goal = this.pickGoalCell(unit, target, offsetX, offsetY);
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
    public final boolean shouldUnitRetreatNormal(int unit)
    {
        if(!this.hasRetreatRoom(this.battleCity, this.enemyRuler, 1))
        {
            return false;
        }
        if(this.generalSoldiers[this.enemyUnits[unit]] >= 400)
        {
            return false;
        }
        short totalStrength = this.attackerTotal();
        short strength = this.generalSoldiers[this.enemyUnits[unit]];
        // The unit counts as weak when its strength is under about 2/33 of the allies' total; for
        // example a total of 3300 gives a threshold of 200.
        if(totalStrength * 2 / 33 > strength)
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
        while(lastPoints != this.enemyActionPoints && this.enemyActionPoints >= 2)
        {
            System.gc(); // force garbage collector
            lastPoints = this.enemyActionPoints;
            for(byte unit = 0; unit < this.enemyCount; unit++)
            {
                actions[unit] = 0;
                pathLengths[unit] = 0;
            }

            this.planCommander(actions, paths, pathLengths);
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
                if((this.enemyStates[unit] & 0x1f) != 0)
                {
                    continue;
                }
                if(this.shouldUnitRetreatNormal(unit))
                {
                    actions[unit] = 3;
                    continue;
                }
                if(this.generalWar[this.activeUnits[0]] <= this.generalWar[this.enemyUnits[unit]] && this.generalSoldiers[this.activeUnits[0]] <= this.generalSoldiers[this.enemyUnits[unit]] && this.generalIntelligence[this.activeUnits[0]] < this.generalIntelligence[this.enemyUnits[unit]])
                {
                    this.planApproach(unit, actions, paths, pathLengths);
                }
                else
                {
                    this.planUnit(unit, actions, paths, pathLengths);
                }
            }

            for(byte unit = this.startIndex; unit < this.enemyCount; unit++)
            {
                System.gc();
                if((this.enemyStates[unit] & 0x1f) == 0)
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
            this.startIndex = 0;
        }

        System.gc();
    }

    /*
     * Plans the action of the first unit
     */
    public final void planCommanderLate(byte[] actions, byte[][] paths, byte[] pathLengths)
    {
        if(this.shouldRetreat())
        {
            actions[0] = 3;
            return;
        }
        this.findStratagemTargets((byte)0, actions, paths, pathLengths);
        if(pathLengths[0] > 0)
        {
            // Targets found for the first unit make its action a stratagem (2), as in planCommander.
            actions[0] = 2;
        }
        else
        {
            this.planApproach((byte)0, actions, paths, pathLengths);
        }
    }

    /*
     * Like planMoves, but from the fourth turn on the first unit is planned with planCommanderLate
     */
    public final void runAiAttackTurnNormal()
    {
        byte lastPoints = -1;
        byte[] actions = new byte[this.enemyCount];
        byte[][] paths = new byte[this.enemyCount][];
        byte[] pathLengths = new byte[this.enemyCount];
        // The turn counter only advances on a fresh call, not when resuming after a phase
        // interrupted the unit loop.
        if(this.startIndex == 0)
        {
            this.roundCount++;
        }

        while(lastPoints != this.enemyActionPoints && this.enemyActionPoints >= 2)
        {
            System.gc();
            lastPoints = this.enemyActionPoints;
            for(byte unit = 0; unit < this.enemyCount; unit++)
            {
                actions[unit] = 0;
                pathLengths[unit] = 0;
            }

            if(this.roundCount < 4)
            {
                this.planCommander(actions, paths, pathLengths);
            }
            else
            {
                this.planCommanderLate(actions, paths, pathLengths);
            }

            if(actions[0] == 3)
            {
                this.screen.screenState = 5;
                this.runAnimationLoop();
                return;
            }
            for(byte unit = 1; unit < this.enemyCount; unit++)
            {
                if(unit == 0 && this.roundCount < 4 || (this.enemyStates[unit] & 0x1f) != 0)
                {
                    continue;
                }
                if(unit != 0 && this.shouldUnitRetreatNormal(unit))
                {
                    actions[unit] = 3;
                    continue;
                }
                this.findStratagemTargets(unit, actions, paths, pathLengths);
                if(pathLengths[unit] > 0)
                {
                    actions[unit] = 2;
                }
                else
                {
                    this.planApproach(unit, actions, paths, pathLengths);
                }
            }

            for(byte unit = this.startIndex; unit < this.enemyCount; unit++)
            {
                System.gc();
                if((this.enemyStates[unit] & 0x1f) != 0)
                {
                    continue;
                }
                this.executeAction(unit, actions[unit], paths[unit], pathLengths);
                if(this.checkCityEntered(unit))
                {
                    return;
                }
                if(this.phase > 0)
                {
                    this.startIndex = (byte)(unit + 1);
                    return;
                }
            }
            this.startIndex = 0;

            System.gc();
        }
    }

    /*
     * Spends 7 points (enemyTacticEffect 51) when a piece of side 1 has a piece of side 0 on a marked cell
     * five or six cells away, or 8 points (enemyTacticEffect 68) when a piece of side 1 stands next to a marked cell
     */
    public final void checkThreats()
    {
        if(this.enemyTacticPoints < 7)
        {
            return;
        }
        // With exactly 7 reserve points only the 7-point check can be afforded; from 8 on the
        // stricter 7-point check runs first and then the 8-point one.
        if(this.enemyTacticPoints < 8)
        {
            for(byte piece = 1; piece < this.enemyPieceCount; piece++)
            {
                if(!this.pieceOnBoard[1][piece] || this.pieceKinds[1][piece] != 2)
                {
                    continue;
                }
                for(byte distance = 5; distance < 7; distance++)
                {
                    byte x = (byte)(this.pieceCols[1][piece] - distance);
                    byte y = this.pieceRows[1][piece];
                    if(x < 0)
                    {
                        break;
                    }
                    if((this.clashBoard[y][x] & 0x40) == 0)
                    {
                        continue;
                    }
                    for(byte other = 1; other < this.playerPieceCount; other++)
                    {
                        if(!this.pieceOnBoard[0][other] || this.pieceCols[0][other] != x || this.pieceRows[0][other] != y)
                        {
                            continue;
                        }
                        this.enemyTacticPoints -= 7;
                        this.enemyTacticEffect = 51;
                        return;
                    }
                }
            }

            return;
        }
        for(byte piece = 1; piece < this.enemyPieceCount; piece++)
        {
            if(!this.pieceOnBoard[1][piece] || this.pieceKinds[1][piece] != 2)
            {
                continue;
            }
            for(byte distance = 5; distance < 7; distance++)
            {
                byte x = (byte)(this.pieceCols[1][piece] - distance);
                byte y = this.pieceRows[1][piece];
                if(x < 0)
                {
                    break;
                }
                if((this.clashBoard[y][x] & 0x40) == 0)
                {
                    continue;
                }
                for(byte other = 1; other < this.playerPieceCount; other++)
                {
                    if(!this.pieceOnBoard[0][other] || this.pieceCols[0][other] != x || this.pieceRows[0][other] != y || this.pieceKinds[0][other] != 2)
                    {
                        continue;
                    }
                    this.enemyTacticPoints -= 7;
                    this.enemyTacticEffect = 51;
                    return;
                }
            }
        }

        for(byte piece = 1; piece < this.enemyPieceCount; piece++)
        {
            if(!this.pieceOnBoard[1][piece])
            {
                continue;
            }
            byte x = this.pieceCols[1][piece];
            byte y = this.pieceRows[1][piece];
            // A piece costs 8 points if any of its four neighbours, within rows 0 to 6 and columns
            // 0 to 15, has bit 0x40 set.
            if(y <= 0 || (this.clashBoard[y - 1][x] & 0x40) == 0)
            {
                if(y >= 6 || (this.clashBoard[y + 1][x] & 0x40) == 0)
                {
                    if(x <= 0 || (this.clashBoard[y][x - 1] & 0x40) == 0)
                    {
                        if(x >= 15 || (this.clashBoard[y][x + 1] & 0x40) == 0)
                        {
                            continue;
                        }
                    }
                }
            }
            this.enemyTacticPoints -= 8;
            this.enemyTacticEffect = 68;
            return;
        }
    }

    public final void setPriorities(int turn)
    {
        if(this.isEndgame() && turn >= 4)
        {
            for(int piece = 0; piece < this.enemyPieceCount; piece++)
            {
                this.unitOrders[1][piece] = 2;
            }
            return;
        }
        this.checkThreats();
        for(int piece = 0; piece < this.enemyPieceCount; piece++)
        {
            this.unitOrders[1][piece] = 1;
        }
    }

    public final void setPrioritiesAlt(int turn)
    {
        if(this.isEndgame() && turn >= 4)
        {
            for(int piece = 0; piece < this.enemyPieceCount; piece++)
            {
                this.unitOrders[1][piece] = 2;
            }
            return;
        }
        this.checkThreats();
        this.unitOrders[1][0] = 1;
        for(int piece = 1; piece < this.enemyPieceCount; piece++)
        {
            this.unitOrders[1][piece] = 0;
        }
    }

    /*
     * Sets attackMode when a piece of side 0 has, up to four cells away in a straight line, a marked cell
     * holding a piece of side 1 whose move count is not 2
     */
    public final void checkAdjacentThreats()
    {
        for(byte piece = 1; piece < this.playerPieceCount; piece++)
        {
            if(!this.pieceOnBoard[0][piece])
            {
                continue;
            }
            byte x = this.pieceCols[0][piece];
            byte y = this.pieceRows[0][piece];
            for(byte distance = 1; distance < 5; distance++)
            {
                if(y >= distance && (this.clashBoard[y - distance][x] & 0x80) != 0)
                {
                    for(byte other = 1; other < this.enemyPieceCount; other++)
                    {
                        if(!this.pieceOnBoard[1][other] || this.pieceCols[1][other] != x || this.pieceRows[1][other] != y - distance)
                        {
                            continue;
                        }
                        if(this.pieceKinds[1][other] != 2)
                        {
                            this.attackMode = true;
                            return;
                        }
                        break;
                    }

                }
                if(y + distance <= 6 && (this.clashBoard[y + distance][x] & 0x80) != 0)
                {
                    for(int other = 1; other < this.enemyPieceCount; other++)
                    {
                        if(!this.pieceOnBoard[1][other] || this.pieceCols[1][other] != x || this.pieceRows[1][other] != y + distance)
                        {
                            continue;
                        }
                        if(this.pieceKinds[1][other] != 2)
                        {
                            this.attackMode = true;
                            return;
                        }
                        break;
                    }

                }
                if(x >= distance && (this.clashBoard[y][x - distance] & 0x80) != 0)
                {
                    for(int other = 1; other < this.enemyPieceCount; other++)
                    {
                        if(!this.pieceOnBoard[1][other] || this.pieceCols[1][other] != x - distance || this.pieceRows[1][other] != y)
                        {
                            continue;
                        }
                        if(this.pieceKinds[1][other] != 2)
                        {
                            this.attackMode = true;
                            return;
                        }
                        break;
                    }

                }
                // The board edge is column 15 and row 6, matching the bounds checked in the other
                // three directions.
                if(x + distance > 15 || (this.clashBoard[y][x + distance] & 0x80) == 0)
                {
                    continue;
                }
                for(int other = 1; other < this.enemyPieceCount; other++)
                {
                    if(!this.pieceOnBoard[1][other] || this.pieceCols[1][other] != x + distance || this.pieceRows[1][other] != y)
                    {
                        continue;
                    }
                    if(this.pieceKinds[1][other] != 2)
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
            for(int piece = 0; piece < this.enemyPieceCount; piece++)
            {
                this.unitOrders[1][piece] = 2;
            }
            return;
        }
        short ownScore = this.sumSideScores(true);
        short otherScore = this.sumSideScores(false);
        this.checkThreats();
        if(!this.attackMode)
        {
            for(int piece = 0; piece < this.enemyPieceCount; piece++)
            {
                this.unitOrders[1][piece] = 1;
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
                for(int piece = 1; piece < this.enemyPieceCount; piece++)
                {
                    this.unitOrders[1][piece] = 0;
                }

            }
        }
    }

    /*
     * Returns 4 (at random) when the unit's health is below 20, 0 when the target is below half health
     * and more than 10 points weaker than the unit, else 1
     */
    public final byte chooseDuelMoveNormal(short unit, short target)
    {
        if(this.generalHealth[unit] < 20 && this.nextRandom() % 2 == 0)
        {
            return 4;
        }
        if(this.generalHealth[target] < this.maxHealth[target] / 2 && this.generalHealth[unit] - this.generalHealth[target] > 10)
        {
            return 0;
        }

        return 1;
    }

    /*
     * Assigns the first of the group's preferred generals that a member has; otherwise the general
     * with the highest sum of ability, attack and fame
     */
    public final void electLeaderNormal(byte group)
    {
        int bestScore = -1;
        short bestGeneral = 0;
        byte bestMember = 0;

        // Preferred generals are tried in list order, so the first preferred item held by any
        // member wins over later items.
        for(int item = 0; item < this.forceSuccessorCounts[group]; item++)
        {
            for(int memberIndex = 0; memberIndex < this.forceCityCounts[group]; memberIndex++)
            {
                byte member = this.forceCities[group][memberIndex];
                for(int generalIndex = 0; generalIndex < this.cityGeneralCounts[member]; generalIndex++)
                {
                    short general = this.assignedGenerals[member][generalIndex];
                    if(general == this.forceSuccessorIds[group][item])
                    {
                        this.crownRuler(group, member, general);
                        return;
                    }
                }

            }

        }

        for(int memberIndex = 0; memberIndex < this.forceCityCounts[group]; memberIndex++)
        {
            byte member = this.forceCities[group][memberIndex];
            for(int generalIndex = 0; generalIndex < this.cityGeneralCounts[member]; generalIndex++)
            {
                short general = this.assignedGenerals[member][generalIndex];
                if(this.generalIntelligence[general] + this.generalWar[general] + this.generalCharisma[general] > bestScore)
                {
                    bestScore = this.generalIntelligence[general] + this.generalWar[general] + this.generalCharisma[general];
                    bestGeneral = general;
                    bestMember = member;
                }
            }
        }

        this.crownRuler(group, bestMember, bestGeneral);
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
    public final void chooseGovernorNormal(byte slot, short generals[], byte count)
    {
        byte bestIndex = 0;
        short best = generals[0];
        for(int i = 1; i < count; i++)
        {
            if(this.generalLoyalty[best] < this.generalLoyalty[generals[i]])
            {
                best = generals[i];
                bestIndex = (byte)i;
            }
        }

        this.cityGovernors[slot] = best;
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
            this.compactAndRecalc(slot, this.assignedGenerals[slot], this.cityGeneralCounts[slot]);
            this.chooseGovernor(slot, this.assignedGenerals[slot], this.cityGeneralCounts[slot]);
        }
        else
        {
            this.compactAndRecalc(slot, this.assignedGenerals[slot], this.cityGeneralCounts[slot]);
        }
    }

    /**
     * True if some neighbour of the city has a different owner. Unowned and allied cities count
     * too. This is the frontline test of the AI planners.
     */
    public final boolean hasEnemyNeighbor(byte city) {
        for (byte i = 0; i < this.neighborCounts[city]; i++) {
            if (this.cityOwners[this.neighbors[city][i]] != this.cityOwners[city]) {
                return true;
            }
        }
        return false;
    }

    /** True if the current AI king (currentForce) is in the player's allies list. */
    public final boolean isFactionInZone() {
        for (byte i = 0; i < this.allyCount; i++) {
            if (this.allies[i] == this.currentForce) {
                return true;
            }
        }
        return false;
    }

    /** AI strength of one general: war ability (generalWar) times soldiers (generalSoldiers). */
    public final int computeGeneralPower(short general) {
        return this.generalWar[general] * this.generalSoldiers[general];
    }

    /** Sum of computeGeneralPower over the first count generals of the list. */
    public final int sumPower(short[] generals, int count) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += this.computeGeneralPower(generals[i]);
        }
        return total;
    }

    /**
     * Extra power of a side's leading general, added to the side's sumPower or sumActivePower. The
     * callers pass his generalWar and base = generalWar * generalSoldiers * 3 / 2. The code shows
     * no scaling by attack, so base is returned as it is.
     */
    public final int combatPower(byte attack, int base) {
        return base;
    }

    /**
     * Score of an attack from city from on city to. aiMode 2 uses evaluateExchange, on the 1000
     * scale. aiMode 1 has no evaluator of its own, so it uses the same one, which fits the
     * 1000-step levels of rollLevelCheck. Every other value uses estimateDamageBalance, on the
     * 100000 scale.
     */
    public final int evaluateStrategy(byte from, byte to) {
        if (this.aiMode == 1 || this.aiMode == 2) {
            return this.evaluateExchange(from, to);
        }
        return this.estimateDamageBalance(from, to);
    }

    /**
     * Moves generals from targetCity to currentCity. An amount under 50 is a number of generals, and
     * 50 or more is a power budget. aiMode 2 uses moveGeneralsBetweenCities, and so does aiMode 1,
     * which has no mover of its own. Every other value uses rebalanceUnits.
     */
    public final void dispatchMove(int amount) {
        if (this.aiMode == 1 || this.aiMode == 2) {
            this.moveGeneralsBetweenCities(amount);
            return;
        }
        this.rebalanceUnits(amount);
    }

	/**
	 * Moves to index 0 the unit's own owner id if present (plain swap, returns at once); otherwise
	 * moves the id with the highest ability there. Assumes count is at least 1.
	 */
	public final void promoteExpeditionLeaderNormal(short[] ids, byte count) {
		short best = ids[0];
		byte bestValue = -1;
		byte bestIndex = 0;
		for (byte idx = 0; idx < count; idx++) {
			if (ids[idx] == cityOwners[currentCity]) {
				short displaced = ids[0];
				ids[0] = ids[idx];
				ids[idx] = displaced;
				return;
			}
			if (generalIntelligence[ids[idx]] > bestValue) {
				best = ids[idx];
				bestIndex = idx;
				bestValue = generalIntelligence[best];
			}
		}
		ids[bestIndex] = ids[0];
		ids[0] = best;
	}
	/**
	 * Draws generals at random from the actor's slots into ids, removing them from the actor, and
	 * returns how many were drawn, with the preferred one first.
	 */
	public final byte planMoveSequence(short[] ids, int budget) {
		byte[] weights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		byte remaining = cityGeneralCounts[currentCity];
		int total = -1 * (citySoldiers[targetCity] + cityGeneralCounts[targetCity] * 200);
		byte picked = 0;
		int slot = 0;
		int roll;
		// limit is a random multiple of 1000 below budget*1000; picking stops once the picked
		// strength plus 200 per pick, minus the target's power and 200 per target unit, reaches
		// it.
		int limit = (roll = nextRandom() % budget) * 1000;
		// At least one general always stays behind: the loop runs only while more than one slot
		// remains unpicked.
		while (remaining > 1) {
			int sum = 0;
			// target is 1..remaining; each unpicked slot has weight 1, so walking the weights
			// until the running sum hits target selects the target-th unpicked slot, wrapping at
			// the unit count.
			int target = nextRandom() % remaining + 1;
			while ((sum += weights[slot]) != target) {
				slot++;
				if (slot == cityGeneralCounts[currentCity]) {
					slot = 0;
				}
			}
			ids[picked] = assignedGenerals[currentCity][slot];
			// The picked slot is zeroed in place and cityGeneralCounts is lowered afterwards, so the
			// remaining generals are not compacted; updateSlot is left to handle the array.
			assignedGenerals[currentCity][slot] = 0;
			total += generalSoldiers[ids[picked]];
			total += 200;
			picked++;
			weights[slot] = 0;
			remaining--;
			if (total >= limit) {
				break;
			}
		}
		cityGeneralCounts[currentCity] = remaining;
		updateSlot(currentCity);
		promoteExpeditionLeaderNormal(ids, picked);
		return picked;
	}
	/**
	 * Splits the members of a group into those touching an enemy neighbor (frontline) and the rest
	 * (reserve). Both arrays hold at most 46 entries.
	 */
	public final void splitFrontlineCities(byte unit) {
		frontlineCities = new byte[46];
		rearCities = new byte[46];
		frontlineCityCount = 0;
		rearCityCount = 0;
		for (byte index = 0; index < forceCityCounts[unit]; index++) {
			if (hasEnemyNeighbor(forceCities[unit][index])) {
				frontlineCities[frontlineCityCount] = forceCities[unit][index];
				frontlineCityCount++;
			} else {
				rearCities[rearCityCount] = forceCities[unit][index];
				rearCityCount++;
			}
		}}
	public final int evaluateExchange(byte unit, byte other) {
		int speedLimit;
		int diff;
		// Power is capped at cityFood/4*1000/45; for example cityFood 180 gives 45*1000/45 =
		// 1000, so a unit with more than 1000 power is judged as having 1000.
		if ((speedLimit = cityFood[unit] / 4 * 1000 / 45) >= citySoldiers[unit]) {
			diff = citySoldiers[unit] - citySoldiers[other];
		} else {
			diff = speedLimit - citySoldiers[other];
		}
		int total;
		// Each unit count weighs 200 in these power comparisons, the same scale used by
		// maxThreatDelta and planMoveSequence.
		return total = diff + (cityGeneralCounts[unit] - cityGeneralCounts[other]) * 200;
	}
	public final int scoreBestAttack() {
		// Starting at 999 means only gains of at least 1000 are recorded, so any found choice also
		// sets actionType 3.
		int best = 999;
		byte unit;
		boolean factionZone = isFactionInZone();
		actionType = -1;
		for (byte idx = 0; idx < frontlineCityCount; idx++) {
			unit = frontlineCities[idx];
			if (cityGeneralCounts[unit] > 2) {
				for (byte neighborIdx = 0; neighborIdx < neighborCounts[unit]; neighborIdx++) {
					byte neighbor = neighbors[unit][neighborIdx];
					int gain;
					if (cityOwners[unit] != cityOwners[neighbor]
							&& (!factionZone || cityOwners[neighbor] != forceRulers[playerForce])
							&& (gain = evaluateStrategy(unit, neighbor)) > best) {
						best = gain;
						currentCity = unit;
						targetCity = neighbor;
					}
				}
			}
		}
		if (best >= 1000) {
			actionType = 3;
		}
		return best;
	}
	public final void planConscription() {
		int best = 0;
		byte unit;
		// Skips the search one time in three (remainder 2).
		if (nextRandom() % 3 > 1) {
			return;
		}
		for (byte idx = 0; idx < frontlineCityCount; idx++) {
			unit = frontlineCities[idx];
			int deficit;
			if ((deficit = cityGeneralCounts[unit] * 1000 - citySoldiers[unit]) > 0 && (gold[unit] >= 50 || cityDefense[unit] > 0)) {
				// Healing is limited to five power per gold above 50; with gold under 50 the cap
				// is negative, so only a positive deficit with cityDefense can still pass and is then
				// capped below zero.
				int cap = (gold[unit] - 50) * 5;
				if (deficit > cap) {
					deficit = cap;
				}
				if (deficit >= best) {
					currentCity = unit;
					best = deficit;
				}
			}
		}
		if (best > 0) {
			actionType = 2;
		}
	}
	public final int maxThreatDelta(byte unit) {
		int best = -20000;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte neighbor = neighbors[unit][idx];
			// Positive when the neighbor's power plus 200 per unit exceeds this unit's; -20000 is
			// returned when the unit has no neighbors.
			int diff = citySoldiers[neighbor] + cityGeneralCounts[neighbor] * 200 - citySoldiers[unit] - cityGeneralCounts[unit] * 200;
			if (best < diff) {
				best = diff;
			}
		}
		return best;
	}
	/**
	 * Looks for an own neighbor to draw from. A neighbor with no enemy contact is preferred and
	 * the surplus above one unit is returned; otherwise, only if limit is positive, the least
	 * threatened contested neighbor yields half the gap, capped at limit. Sets targetCity as a side
	 * effect.
	 */
	public final int findReinforcementSource(byte unit, int limit) {
		byte bestCount = 1;
		int minDist = limit - 1999;
		int extra = 0;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit] && cityGeneralCounts[member] > 1) {
				if (!hasEnemyNeighbor(member)) {
					if (cityGeneralCounts[member] > bestCount) {
						targetCity = member;
						bestCount = cityGeneralCounts[member];
					}
				} else {
					int threat;
					if (bestCount == 1 && limit > 0 && (threat = maxThreatDelta(member)) < minDist) {
						targetCity = member;
						minDist = threat;
					}
				}
			}
		}
		if (bestCount > 1) {
			return bestCount - 1;
		}
		if (minDist < limit - 1999) {
			int half;
			if ((half = (limit - minDist) / 2) > limit) {
				return limit;
			}
			return half;
		}
		return 0;
	}
	public final int planGeneralMove() {
		int best = -20000;
		int bestAmount = 0;
		int spare = 0;
		currentCity = targetCity = 0;
		if (nextRandom() % 3 > 1) {
			return 0;
		}
		byte unit;
		for (byte idx = 0; idx < frontlineCityCount; idx++) {
			unit = frontlineCities[idx];
			int threat;
			int dist;
			// A unit at 10 is full (moveGeneralsBetweenCities stops at 10), so it is not considered.
			if (cityGeneralCounts[unit] != 10 && (threat = maxThreatDelta(unit)) > best && (dist = findReinforcementSource(unit, threat)) != 0) {
				currentCity = unit;
				actionType = 1;
				best = threat;
				bestAmount = dist;
			}
		}
		return bestAmount;
	}
	/**
	 * Counts under 50 move that many generals one by one; counts of 50 or more are a power budget,
	 * each move costing 200 plus the general's strength, and the source always keeps one. Both
	 * stop when the receiver reaches 10.
	 */
	public final void moveGeneralsBetweenCities(int count) {
		if (count < 50) {
			try {
				for (int moved = 0; moved < count; moved++) {
					// The source count is decremented first so it indexes its last general, which
					// is copied to the receiver's next free slot.
					this.cityGeneralCounts[targetCity] = (byte) (this.cityGeneralCounts[targetCity] - 1);
					assignedGenerals[currentCity][this.cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][this.cityGeneralCounts[targetCity]];
					short amount = generalSoldiers[assignedGenerals[currentCity][this.cityGeneralCounts[currentCity]]];
					citySoldiers[currentCity] = (short) (citySoldiers[currentCity] + amount);
					citySoldiers[targetCity] = (short) (citySoldiers[targetCity] - amount);
					assignedGenerals[targetCity][this.cityGeneralCounts[targetCity]] = 0;
					this.cityGeneralCounts[currentCity] = (byte) (this.cityGeneralCounts[currentCity] + 1);
					if (this.cityGeneralCounts[currentCity] >= 10) {
						return;
					}
				}
				return;
			} catch (Exception ex) {
				System.out.println(new StringBuffer("move error").append(ex.toString()).toString());
				return;
			}
		} else {
			try {
				int moved = 0;
				while (moved < count && this.cityGeneralCounts[targetCity] > 1) {
					if (this.cityGeneralCounts[currentCity] >= 10) {
						return;
					}
					this.cityGeneralCounts[targetCity] = (byte) (this.cityGeneralCounts[targetCity] - 1);
					assignedGenerals[currentCity][this.cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][this.cityGeneralCounts[targetCity]];
					short amount = generalSoldiers[assignedGenerals[currentCity][this.cityGeneralCounts[currentCity]]];
					citySoldiers[currentCity] = (short) (citySoldiers[currentCity] + amount);
					citySoldiers[targetCity] = (short) (citySoldiers[targetCity] - amount);
					moved += 200 + amount;
					assignedGenerals[targetCity][this.cityGeneralCounts[targetCity]] = 0;
					this.cityGeneralCounts[currentCity] = (byte) (this.cityGeneralCounts[currentCity] + 1);
				}
				return;
			} catch (Exception ex) {
				System.out.println(new StringBuffer("move error2").append(ex.toString()).toString());
				try {
					wait();
				} catch (Exception ex2) {
				}
				return;
			}
		}}
	public final void planRewardNormal() {
		// Only cards with priority under 100 can be chosen; below 70 the action is taken, always
		// at 35 or less, otherwise with chance one half.
		byte lowest = 100;
		if (nextRandom() % 2 > 0) {
			return;
		}
		byte unit;
		for (byte idx = 0; idx < forceCityCounts[currentForce]; idx++) {
			unit = forceCities[currentForce][idx];
			if (gold[unit] >= 200 || cityTreasures[unit] != 0) {
				for (byte slot = 0; slot < cityGeneralCounts[unit]; slot++) {
					if (generalLoyalty[assignedGenerals[unit][slot]] < lowest) {
						currentCity = unit;
						currentGeneral = assignedGenerals[unit][slot];
						lowest = generalLoyalty[assignedGenerals[unit][slot]];
					}
				}
			}
		}
		if (lowest < 70 && (lowest <= 35 || nextRandom() % 2 <= 0)) {
			actionType = 8;
			return;
		}
		return;
	}
	/**
	 * Picks an own neighbor by cityFood: a non-contested one at 1000 or more wins at once
	 * (returns 0); a contested one at least 500 above and at 600 or more returns 1; else a
	 * non-contested one at 400 or more returns 0; -1 means none.
	 */
	public final int pickFoodSource(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		short bestValue = -1;
		short bestOtherValue = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (cityFood[member] > bestValue) {
						bestValue = cityFood[member];
						bestUnit = member;
					}
				} else if (bestValue < 1000 && cityFood[member] > bestOtherValue) {
					bestOtherValue = cityFood[member];
					bestOther = member;
				}
			}
		}
		if (bestValue >= 1000) {
			targetCity = bestUnit;
			return 0;
		}
		if (bestOtherValue - bestValue >= 500 && bestOtherValue >= 600) {
			targetCity = bestOther;
			return 1;
		}
		if (bestValue >= 400) {
			targetCity = bestUnit;
			return 0;
		}
		return -1;
	}
	/**
	 * Same rule as pickFoodSource, applied to gold.
	 */
	public final int pickGoldSource(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		short bestValue = -1;
		short bestOtherValue = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (gold[member] > bestValue) {
						bestValue = gold[member];
						bestUnit = member;
					}
				} else if (bestValue < 1000 && gold[member] > bestOtherValue) {
					bestOtherValue = gold[member];
					bestOther = member;
				}
			}
		}
		if (bestValue >= 1000) {
			targetCity = bestUnit;
			return 0;
		}
		if (bestOtherValue - bestValue >= 500 && bestOtherValue >= 600) {
			targetCity = bestOther;
			return 1;
		}
		if (bestValue >= 400) {
			targetCity = bestUnit;
			return 0;
		}
		return -1;
	}
	/**
	 * Same rule applied to gold plus cityFood, with thresholds 1500 and 800.
	 */
	public final int pickSupplySource(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		int bestSum = -1;
		int bestOtherSum = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (gold[member] + cityFood[member] > bestSum) {
						bestSum = gold[member] + cityFood[member];
						bestUnit = member;
					}
				} else if (bestSum < 1500 && gold[member] + cityFood[member] > bestOtherSum) {
					bestOtherSum = gold[member] + cityFood[member];
					bestOther = member;
				}
			}
		}
		if (bestSum >= 1500) {
			targetCity = bestUnit;
			return 0;
		}
		if (bestOtherSum - bestSum >= 800 && bestOtherSum >= 1500) {
			targetCity = bestOther;
			return 1;
		}
		if (bestSum >= 800) {
			targetCity = bestUnit;
			return 0;
		}
		return -1;
	}
	public final int pickRichSupplySource(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		int bestSum = -1;
		int bestOtherSum = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (gold[member] + cityFood[member] > bestSum) {
						bestSum = gold[member] + cityFood[member];
						bestUnit = member;
					}
				} else if (bestSum < 2000 && gold[member] + cityFood[member] > bestOtherSum) {
					bestOtherSum = gold[member] + cityFood[member];
					bestOther = member;
				}
			}
		}
		if (bestSum >= 2000) {
			targetCity = bestUnit;
			return 0;
		}
		// Unlike the other variants, the contested gain is measured against the asking unit's own
		// sum, not the best non-contested neighbor.
		if (bestOtherSum - gold[unit] - cityFood[unit] >= 1000 && bestOtherSum >= 3000) {
			targetCity = bestOther;
			return 1;
		}
		if (bestSum >= 1000) {
			targetCity = bestUnit;
			return 0;
		}
		return -1;
	}
	public final void planHealingNormal() {
		byte unit;
		if (nextRandom() % 3 > 1) {
			return;
		}
		for (byte idx = 0; idx < frontlineCityCount; idx++) {
			unit = frontlineCities[idx];
			if ((cityFacilities[unit] & 4) == 4 && gold[unit] >= 100) {
				for (byte slot = 0; slot < cityGeneralCounts[unit]; slot++) {
					// A card qualifies when its health is more than 40 below its maximum.
					if (maxHealth[assignedGenerals[unit][slot]] - 40 > generalHealth[assignedGenerals[unit][slot]]) {
						actionType = 19;
						currentCity = unit;
						currentGeneral = assignedGenerals[unit][slot];
						return;
					}
				}
			}
		}
		return;
	}
	public final int planTransferNormal() {
		int bestKind = 0;
		int result = 0;
		short bestCost = 10000;
		this.currentCity = this.targetCity = 0;
		// nextRandom() % 2 is never above 1 for a non-negative result, so this early exit does not
		// skip on such values.
		if (nextRandom() % 2 > 1) {
			return 0;
		}
		byte unit2;
		for (byte idx = 0; idx < frontlineCityCount; idx++) {
			unit2 = frontlineCities[idx];
			int healthPick;
			// Lower bestKind tiers are only considered while no higher tier has been found; within
			// a tier the lowest cost wins.
			if (cityFood[unit2] < 200 && cityFood[unit2] < bestCost && (healthPick = pickFoodSource(unit2)) >= 0) {
				this.currentCity = unit2;
				bestCost = cityFood[unit2];
				bestKind = 4;
				result = healthPick;
			} else {
				int moralePick;
				if (bestKind < 4 && gold[unit2] < 200 && gold[unit2] < bestCost && (moralePick = pickGoldSource(unit2)) >= 0) {
					this.currentCity = unit2;
					bestCost = gold[unit2];
					bestKind = 3;
					result = moralePick;
				} else {
					int sum;
					if ((sum = gold[unit2] + cityFood[unit2]) < bestCost) {
						int sumPick;
						if (bestKind < 3 && sum < 1000 && (sumPick = pickSupplySource(unit2)) >= 0) {
							this.currentCity = unit2;
							bestCost = (short) (gold[unit2] + cityFood[unit2]);
							bestKind = 2;
							result = sumPick;
						} else {
							int totalSum = gold[unit2] + cityFood[unit2];
							int sumPickB;
							if (bestKind < 2 && totalSum < 4000 && (sumPickB = pickRichSupplySource(unit2)) >= 0) {
								this.currentCity = unit2;
								bestCost = (short) (gold[unit2] + cityFood[unit2]);
								bestKind = 1;
								result = sumPickB;
							}
						}
					}
				}
			}
		}
		// Tier 3 or 4 always acts, tier 2 with chance one half, tier 1 with chance one fifth.
		if (bestKind > 2 || bestKind == 2 && nextRandom() % 2 > 0 || bestKind == 1 && nextRandom() % 5 > 3) {
			actionType = 12;
		}
		return result;
	}
	public final void takeTurnNormal() {
		int budget = 0;
		int spare = 0;
		byte target = 0;
		try {
			// Reserve is used in about three of ten draws when it is non-empty, and always when
			// there is no frontline.
			if (nextRandom() % 10 > 6 && rearCityCount > 0 || frontlineCityCount <= 0) {
				target = rearCities[nextRandom() % rearCityCount];
			} else {
				target = frontlineCities[nextRandom() % frontlineCityCount];
			}
			if (gold[target] >= 50 && (cityFarming[target] < 999 || cityCommerce[target] < 999 || cityPopulation[target] < 990000 || cityDisasterProtection[target] < 99)) {
				budget = 460;
			} else {
				budget = 220;
			}
		} catch (Exception ex) {
			System.out.println("other first");
		}
		byte step;
		// After ten rolls without success, recruitCaptive is used as a fallback. With budget 220
		// the estate branch is never reached.
		for (step = 0; step < 10; step++) {
			int roll;
			if ((roll = nextRandom() % budget) < 40) {
				if (tradeGrain(target)) {
					break;
				}
			} else if (roll < 120) {
				if (subvertEnemyGeneral(target)) {
					break;
				}
			} else {
				if (roll < 220) {
					recruitCaptive(target);
					break;
				} else if (roll < 460) {
					manageEstateAt(target);
					break;
				}
			}
		}
		if (step == 10) {
			recruitCaptive(target);
		}
	}
	public final int estimateDamageBalance(byte unit, byte other) {
		int balance = 0;
		int spare = 0;
		// Attack power is scaled down when cityFood is below citySoldiers*120/1000; for example
		// power 1000 gives a cap of 120.
		int cap = citySoldiers[unit] * 4 * 30 / 1000;
		if (cityOwners[unit] > 0) {
			balance = sumPower(assignedGenerals[unit], cityGeneralCounts[unit]);
		}
		if (cap > cityFood[unit]) {
			balance = balance * cityFood[unit] / cap;
		}
		if (cityOwners[other] > 0) {
			int otherPower = sumPower(assignedGenerals[other], cityGeneralCounts[other]);
			int extra = generalWar[assignedGenerals[other][0]] * generalSoldiers[assignedGenerals[other][0]] * 3 / 2;
			balance -= otherPower + combatPower(generalWar[assignedGenerals[other][0]], extra);
		}
		return balance;
	}
	public final int chooseBestAttackTarget() {
		byte target = 0;
		int bestValue = 99999;
		int cityGuarded = 0;
		for (byte idx = 0; idx < allyCount; idx++) {
			if (allies[idx] == currentForce) {
				cityGuarded = 1;
				break;
			}
		}
		actionType = -1;
		for (byte idx = 0; idx < frontlineCityCount; idx++) {
			byte unit = frontlineCities[idx];
			if (cityGeneralCounts[unit] > 1 && cityFood[unit] / 4 * 1000 / 45 >= citySoldiers[unit]) {
				byte slot;
				// The unit qualifies only if every general has strength of 400 or more.
				for (slot = 0; slot < cityGeneralCounts[unit] && generalSoldiers[assignedGenerals[unit][slot]] >= 400; slot++) {
				}
				if (slot >= cityGeneralCounts[unit]) {
					int candidate = bestValue;
					int worst = -10000;
					for (byte nb = 0; nb < neighborCounts[unit]; nb++) {
						byte neighbor = neighbors[unit][nb];
						int gain;
						if (cityOwners[unit] != cityOwners[neighbor] && (cityGuarded == 0 || cityOwners[neighbor] != cityOwners[playerForce]) && (gain = evaluateStrategy(unit, neighbor)) > candidate) {
							candidate = gain;
							target = neighbor;
						}
					}
					if (candidate <= bestValue) {
						continue;
					}
					for (byte nb = 0; nb < neighborCounts[unit]; nb++) {
						byte neighbor = neighbors[unit][nb];
						int dmg;
						if (cityOwners[unit] != cityOwners[neighbor] && neighbor != target && (dmg = sumPower(assignedGenerals[neighbor], cityGeneralCounts[neighbor])) > worst) {
							worst = dmg;
						}
					}
					int excess;
					// A rival neighbor whose summed power exceeds 100000 lowers the candidate by
					// the excess.
					if ((excess = worst - 100000) > 0) {
						candidate -= excess;
					}
					if (candidate > bestValue) {
						bestValue = candidate;
						currentCity = unit;
						targetCity = target;
					}
				}
			}
		}
		if (bestValue >= 100000) {
			actionType = 3;
		}
		return bestValue;
	}
	public final int adjustActionChance(int value) {
		int tier;
		int threshold;
		// tier is value/100000; the chance of keeping the action is about 51% at tier 1, 81% at
		// tier 2 and 91% otherwise.
		switch (tier = value / 100000) {
			case 1 :
				threshold = 50;
				break;
			case 2 :
				threshold = 80;
				break;
			default :
				threshold = 90;
				break;
		}
		if (nextRandom() % 100 > threshold) {
			actionType = -1;
		}
		return tier;
	}
	/**
	 * Buckets slot indices into attackers (attack at least ability and at least 80), defenders
	 * (ability at least 80) and others, sorts each descending by its key, and returns the three
	 * counts. The arrays must hold cityGeneralCounts[unit] entries.
	 */
	public final byte[] sortCardsByValue(byte unit, byte[] attackers, byte[] defenders, byte[] others) {
		byte[] counts = new byte[3];
		for (byte idx = 0; idx < cityGeneralCounts[unit]; idx++) {
			if (generalWar[assignedGenerals[unit][idx]] >= generalIntelligence[assignedGenerals[unit][idx]] && generalWar[assignedGenerals[unit][idx]] >= 80) {
				attackers[counts[0]++] = idx;
			} else if (generalIntelligence[assignedGenerals[unit][idx]] >= 80) {
				defenders[counts[1]++] = idx;
			} else {
				others[counts[2]++] = idx;
			}
		}
		for (byte idx = 0; idx < counts[0] - 1; idx++) {
			for (int k = idx + 1; k < counts[0]; k++) {
				if (generalWar[assignedGenerals[unit][attackers[idx]]] < generalWar[assignedGenerals[unit][attackers[k]]]) {
					byte tmp = attackers[idx];
					attackers[idx] = attackers[k];
					attackers[k] = tmp;
				}
			}
		}
		for (byte idx = 0; idx < counts[1] - 1; idx++) {
			for (int k = idx + 1; k < counts[1]; k++) {
				if (generalIntelligence[assignedGenerals[unit][defenders[idx]]] < generalIntelligence[assignedGenerals[unit][defenders[k]]]) {
					byte tmp = defenders[idx];
					defenders[idx] = defenders[k];
					defenders[k] = tmp;
				}
			}
		}
		for (byte idx = 0; idx < counts[2] - 1; idx++) {
			for (int k = idx + 1; k < counts[2]; k++) {
				if (generalIntelligence[assignedGenerals[unit][others[idx]]] + generalWar[assignedGenerals[unit][others[idx]]] < generalIntelligence[assignedGenerals[unit][others[k]]] + generalWar[assignedGenerals[unit][others[k]]]) {
					byte tmp = others[idx];
					others[idx] = others[k];
					others[k] = tmp;
				}
			}
		}
		return counts;
	}
	public final void chooseGovernorAdvanced(byte unit, short[] ids, byte count) {
		byte pick = 0;
		int bestScore = 0;
		short chosen = 0;
		for (byte idx = 0; idx < count; idx++) {
			// The unit's own owner id wins outright; otherwise the highest ability plus attack
			// among cards of priority 70 or more wins.
			if (ids[idx] == cityOwners[unit]) {
				bestScore = 1000;
				chosen = ids[idx];
				pick = idx;
				break;
			}
			if (generalLoyalty[ids[idx]] >= 70 && bestScore < generalIntelligence[ids[idx]] + generalWar[ids[idx]]) {
				bestScore = generalIntelligence[ids[idx]] + generalWar[ids[idx]];
				chosen = ids[idx];
				pick = idx;
			}
		}
		if (bestScore == 0) {
			pick = 0;
			chosen = ids[0];
			for (byte idx = 1; idx < count; idx++) {
				if (generalLoyalty[chosen] < generalLoyalty[ids[idx]]) {
					chosen = ids[idx];
					pick = idx;
				}
			}
		}
		cityGovernors[unit] = chosen;
		// The chosen id is moved to the front by shifting earlier ids back one place, keeping
		// their order.
		for (byte idx = pick; idx > 0; idx--) {
			ids[idx] = ids[idx - 1];
		}
		ids[0] = chosen;
	}
	public final void promoteExpeditionLeaderAdvanced(short[] ids, byte count) {
		short best = ids[0];
		byte bestPriority = -1;
		int bestSum = -1;
		byte bestIdx = 0;
		for (byte idx = 0; idx < count; idx++) {
			if (ids[idx] == cityOwners[currentCity]) {
				short displaced = ids[0];
				ids[0] = ids[idx];
				ids[idx] = displaced;
				return;
			}
			// Ability 90 and over outranks the 80 band, which outranks the 70 band, which outranks
			// the rest; within lower bands ability plus attack decides.
			if (generalIntelligence[ids[idx]] >= 90) {
				if (generalIntelligence[ids[idx]] > bestPriority) {
					best = ids[idx];
					bestPriority = generalIntelligence[ids[idx]];
					bestIdx = idx;
				}
			} else if (generalIntelligence[ids[idx]] >= 80 && bestPriority < 90) {
				if (generalIntelligence[ids[idx]] + generalWar[ids[idx]] > bestSum) {
					best = ids[idx];
					bestPriority = generalIntelligence[ids[idx]];
					bestSum = generalIntelligence[ids[idx]] + generalWar[ids[idx]];
					bestIdx = idx;
				}
			} else if (generalIntelligence[ids[idx]] >= 70 && bestPriority < 80) {
				if (generalIntelligence[ids[idx]] + generalWar[ids[idx]] > bestSum) {
					best = ids[idx];
					bestPriority = generalIntelligence[ids[idx]];
					bestSum = generalIntelligence[ids[idx]] + generalWar[ids[idx]];
					bestIdx = idx;
				}
			} else if (bestPriority < 70 && generalIntelligence[ids[idx]] + generalWar[ids[idx]] > bestSum) {
				best = ids[idx];
				bestSum = generalIntelligence[ids[idx]] + generalWar[ids[idx]];
				bestIdx = idx;
			}
		}
		ids[bestIdx] = ids[0];
		ids[0] = best;
	}

    public final byte collectUnits(short[] targetArr, int cardOffset) {
        byte[] infantry = new byte[cityGeneralCounts[currentCity]];
        byte[] cavalry = new byte[cityGeneralCounts[currentCity]];
        byte[] shipExcl = new byte[cityGeneralCounts[currentCity]];
        byte totalUnits = 0;
        int capturedPower = 0;
        // Sorts the actor's generals into three index lists; counts[0], [1] and [2] give how many
        // entries of cavalry, infantry and shipExcl are filled. Each list is sized to the actor's
        // general count, so together they can hold every slot.
        byte[] counts = sortCardsByValue(currentCity, cavalry, infantry, shipExcl);
        byte cavCount = counts[0];
        byte infCount = counts[1];
        byte shipCount = counts[2];
        new StringBuffer("\u6b66\u4eba: ").append(cavCount).toString();
        new StringBuffer("\u667a\u4eba: ").append(infCount).toString();
        new StringBuffer("\u5eb8\u4eba: ").append(shipCount).toString();
        if (cityOwners[targetCity] == 0) {
            byte neighborIndex;
            // Stops at the first neighbour not owned by the actor; tmp reaches
            // neighborCounts[targetCity] only when every neighbour belongs to the actor, including
            // when the city has no neighbours.
            for (neighborIndex = 0; neighborIndex < neighborCounts[targetCity] && cityOwners[neighbors[targetCity][neighborIndex]] == currentCity; neighborIndex++) {
            }
            // the empty city is surrounded by our own cities: one general is enough
            if (neighborIndex == neighborCounts[targetCity]) {
                // Picks the last entry of the first non-empty list, preferring shipExcl, then
                // infantry, then cavalry. If all three are empty the cavalry branch reads index -1
                // and throws, so the actor must hold at least one general here.
                if (shipCount > 0) {
                    targetArr[0] = assignedGenerals[currentCity][shipExcl[shipCount - 1]];
                    assignedGenerals[currentCity][shipExcl[shipCount - 1]] = 0;
                } else if (infCount > 0) {
                    targetArr[0] = assignedGenerals[currentCity][infantry[infCount - 1]];
                    assignedGenerals[currentCity][infantry[infCount - 1]] = 0;
                } else {
                    targetArr[0] = assignedGenerals[currentCity][cavalry[cavCount - 1]];
                    assignedGenerals[currentCity][cavalry[cavCount - 1]] = 0;
                }
                // Only one general leaves, so the count drops by exactly one to match the single
                // slot cleared above.
                cityGeneralCounts[currentCity]--;
                updateSlot(currentCity);
                return 1;
            }
        }
        int neighborCount = 0;
        // Counts the actor's neighbours held by someone else. With zero the code falls through to
        // the power-matching path below.
        for (byte i = 0; i < neighborCounts[currentCity]; i++) {
            if (cityOwners[neighbors[currentCity][i]] != currentCity) {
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
            // cityGeneralCounts[currentCity] - 1 generals leave. The count is read once per pass, and the
            // decrement after the loop keeps it unchanged until then.
            for (byte li = 0; li < cityGeneralCounts[currentCity]; li++) {
                if (li != leaveHome) {
                    targetArr[totalUnits++] = assignedGenerals[currentCity][li];
                    assignedGenerals[currentCity][li] = 0;
                }
            }
            // totalUnits now equals the number of slots emptied, keeping cityGeneralCounts in step with
            // the cleared entries.
            cityGeneralCounts[currentCity] -= totalUnits;
            updateSlot(currentCity);
            promoteExpeditionLeaderAdvanced(targetArr, totalUnits);
            return totalUnits;
        }
        if (cityOwners[targetCity] > 0) {
            // Estimates the defence to beat: the summed power of the defender's generals plus a
            // bonus for its first general. The bonus is generalWar times generalSoldiers times
            // 3/2; for example 80 * 10 * 3 / 2 = 1200, which is then fed to combatPower.
            int defense = sumPower(assignedGenerals[targetCity], cityGeneralCounts[targetCity]);
            int strength = generalWar[assignedGenerals[targetCity][0]] * generalSoldiers[assignedGenerals[targetCity][0]] * 3 / 2;
            capturedPower = defense + combatPower(generalWar[assignedGenerals[targetCity][0]], strength);
        }
        // cardOffset raises or lowers the power that must be matched before sending stops.
        capturedPower += cardOffset;
        byte cavIdx = 0;
        int infIdx = 0;
        // Always leaves at least one general at home, because the loop runs while fewer than
        // cityGeneralCounts - 1 have been sent.
        while (totalUnits < cityGeneralCounts[currentCity] - 1) {
            if (cavIdx < cavCount) {
                targetArr[totalUnits] = assignedGenerals[currentCity][cavalry[cavIdx]];
                assignedGenerals[currentCity][cavalry[cavIdx]] = 0;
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
                if ((capturedPower -= power) <= 0 || totalUnits >= cityGeneralCounts[currentCity] - 1) {
                    cityGeneralCounts[currentCity] -= totalUnits;
                    updateSlot(currentCity);
                    promoteExpeditionLeaderAdvanced(targetArr, totalUnits);
                    return totalUnits;
                }
            }
            // Infantry follows the same 0, 2, 3 order as cavalry. Its exit checks only power; the
            // leave-one rule is enforced by the while condition.
            if (infIdx < infCount) {
                targetArr[totalUnits] = assignedGenerals[currentCity][infantry[infIdx]];
                assignedGenerals[currentCity][infantry[infIdx]] = 0;
                int power = computeGeneralPower(targetArr[totalUnits]);
                totalUnits++;
                if (infIdx == 0) {
                    infIdx += 2;
                } else {
                    infIdx++;
                }
                if ((capturedPower -= power) <= 0) {
                    cityGeneralCounts[currentCity] -= totalUnits;
                    updateSlot(currentCity);
                    promoteExpeditionLeaderAdvanced(targetArr, totalUnits);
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
            if (totalUnits >= cityGeneralCounts[currentCity] - 1 || shipIdx >= shipCount) {
                cityGeneralCounts[currentCity] -= totalUnits;
                updateSlot(currentCity);
                promoteExpeditionLeaderAdvanced(targetArr, totalUnits);
                return totalUnits;
            }
            targetArr[totalUnits] = assignedGenerals[currentCity][shipExcl[shipIdx]];
            assignedGenerals[currentCity][shipExcl[shipIdx]] = 0;
            power = computeGeneralPower(targetArr[totalUnits]);
            totalUnits++;
            shipIdx++;
        } while ((capturedPower -= power) > 0);
        cityGeneralCounts[currentCity] -= totalUnits;
        updateSlot(currentCity);
        promoteExpeditionLeaderAdvanced(targetArr, totalUnits);
        return totalUnits;
    }

    // ── 攻击选择 ──
    public final void planConscriptionAdvanced() {
        // currentCity 0 doubles as "no attacker found", so it is reset before the search. This assumes
        // city 0 is never a real source.
        currentCity = 0;
        int bestScore = -10000000;
        for (byte i = 0; i < frontlineCityCount; i++) {
            byte city = frontlineCities[i];
            // Only cities with enough generals for their citySoldiers are considered (cityGeneralCounts *
            // 1000 must exceed citySoldiers), and only if they have gold of at least 50 or any bonus.
            if (cityGeneralCounts[city] * 1000 - citySoldiers[city] > 0 && (gold[city] >= 50 || cityDefense[city] > 0)) {
                for (byte j = 0; j < neighborCounts[city]; j++) {
                    byte neighbor = neighbors[city][j];
                    int attack;
                    if (cityOwners[city] != cityOwners[neighbor]
                            && (attack = evaluateStrategy(neighbor, city)) > bestScore) {
                        bestScore = attack;
                        currentCity = city;
                    }
                }
            }
        }
        // actionType is left unchanged when no attacker is found.
        if (currentCity != 0) {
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
    public final int findReinforcementSourceAdvanced(byte city, int attack) {
        byte transferCount = 1;
        // Threshold for frontline sources: a neighbour qualifies only if its own threat is below
        // attack - 199999.
        int strategyValue = attack - 199999;
        targetCity = 0;
        for (byte i = 0; i < neighborCounts[city]; i++) {
            byte neighbor = neighbors[city][i];
            if (cityOwners[neighbor] == cityOwners[city] && cityGeneralCounts[neighbor] > 1) {
                if (!hasEnemyNeighbor(neighbor)) {
                    // prefer the safe neighbour holding the most generals
                    if (cityGeneralCounts[neighbor] > transferCount) {
                        targetCity = neighbor;
                        transferCount = cityGeneralCounts[neighbor];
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

    public final int planGeneralMoveAdvanced() {
        int bestScore = -20000;
        currentCity = 0;
        targetCity = 0;
        int troops = 0;
        byte source = 0;
        for (byte i = 0; i < frontlineCityCount; i++) {
            byte city = frontlineCities[i];
            int threat;
            int split;
            // Cities with exactly 10 generals are skipped, since 10 is the cap used when moving
            // generals in. The troops and the source kept are the winning city's.
            if (cityGeneralCounts[city] != 10 && (threat = maxThreat(city)) > bestScore && (split = findReinforcementSourceAdvanced(city, threat)) != 0) {
                currentCity = city;
                actionType = 1;
                bestScore = threat;
                troops = split;
                source = targetCity;
            }
        }
        targetCity = source;
        return troops;
    }

    public final void rebalanceUnits(int strategyValue) {
        byte[] infantry = new byte[cityGeneralCounts[targetCity]];
        byte[] cavalry = new byte[cityGeneralCounts[targetCity]];
        byte[] fleet = new byte[cityGeneralCounts[targetCity]];
        byte[] shuffleResult = sortCardsByValue(targetCity, cavalry, infantry, fleet);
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
                // The keeper is the last general with generalLoyalty of at least 70, searched in
                // fleet, then infantry, then cavalry order.
                if (generalLoyalty[assignedGenerals[targetCity][fleet[k]]] >= 70) {
                    keepSlot = fleet[k];
                    break;
                }
            }
            if (k < 0) {
                for (k = infCount - 1; k >= 0; k--) {
                    if (generalLoyalty[assignedGenerals[targetCity][infantry[k]]] >= 70) {
                        keepSlot = infantry[k];
                        break;
                    }
                }
            }
            if (k < 0) {
                for (k = cavCount - 1; k >= 0; k--) {
                    if (generalLoyalty[assignedGenerals[targetCity][cavalry[k]]] >= 70) {
                        keepSlot = cavalry[k];
                        break;
                    }
                }
            }
            // k is below 0 only when all three searches fail. In that case the highest-priority
            // slot is kept instead, and ties go to the lowest index.
            if (k < 0) {
                byte best = generalLoyalty[assignedGenerals[targetCity][0]];
                keepSlot = 0;
                for (int i = 1; i < cityGeneralCounts[targetCity]; i++) {
                    if (best < generalLoyalty[assignedGenerals[targetCity][i]]) {
                        keepSlot = i;
                        best = generalLoyalty[assignedGenerals[targetCity][i]];
                    }
                }
            }
            // Every move decrements the source and appends to the actor's next free slot. The
            // actor never goes above 10 generals.
            for (int i = 0; i < cavCount && cityGeneralCounts[currentCity] < 10; i++) {
                if (cavalry[i] != keepSlot) {
                    cityGeneralCounts[targetCity]--;
                    assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][cavalry[i]];
                    assignedGenerals[targetCity][cavalry[i]] = 0;
                    cityGeneralCounts[currentCity]++;
                }
            }
            for (int i = 0; i < infCount && cityGeneralCounts[currentCity] < 10; i++) {
                if (infantry[i] != keepSlot) {
                    cityGeneralCounts[targetCity]--;
                    assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][infantry[i]];
                    assignedGenerals[targetCity][infantry[i]] = 0;
                    cityGeneralCounts[currentCity]++;
                }
            }
            for (int i = 0; i < fleetCount && cityGeneralCounts[currentCity] < 10; i++) {
                if (fleet[i] != keepSlot) {
                    cityGeneralCounts[targetCity]--;
                    assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][fleet[i]];
                    assignedGenerals[targetCity][fleet[i]] = 0;
                    cityGeneralCounts[currentCity]++;
                }
            }
        } else {
            // Cavalry and infantry start at index 1 and step by 2, so they take odd positions.
            // Ships start at index 0 and also step by 2.
            for (int i = 1; i < cavCount && (cityGeneralCounts[currentCity] < 10 && strategyValue > 0); i += 2) {
                cityGeneralCounts[targetCity]--;
                assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][cavalry[i]];
                strategyValue -= computeGeneralPower(assignedGenerals[targetCity][cavalry[i]]);
                assignedGenerals[targetCity][cavalry[i]] = 0;
                cityGeneralCounts[currentCity]++;
            }
            for (int i = 1; i < infCount && (cityGeneralCounts[currentCity] < 10 && strategyValue > 0); i += 2) {
                cityGeneralCounts[targetCity]--;
                assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][infantry[i]];
                strategyValue -= computeGeneralPower(assignedGenerals[targetCity][infantry[i]]);
                assignedGenerals[targetCity][infantry[i]] = 0;
                cityGeneralCounts[currentCity]++;
            }
            for (int i = 0; i < fleetCount && (cityGeneralCounts[currentCity] < 10 && strategyValue > 0); i += 2) {
                cityGeneralCounts[targetCity]--;
                assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][fleet[i]];
                strategyValue -= computeGeneralPower(assignedGenerals[targetCity][fleet[i]]);
                assignedGenerals[targetCity][fleet[i]] = 0;
                cityGeneralCounts[currentCity]++;
            }
            // Any further ships are taken from the back, skipping slots already emptied (value 0),
            // while the source keeps more than one general.
            for (int i = fleetCount - 1; i >= 0 && (cityGeneralCounts[currentCity] < 10 && strategyValue > 0 && cityGeneralCounts[targetCity] > 1); i--) {
                if (assignedGenerals[targetCity][fleet[i]] != 0) {
                    cityGeneralCounts[targetCity]--;
                    assignedGenerals[currentCity][cityGeneralCounts[currentCity]] = assignedGenerals[targetCity][fleet[i]];
                    strategyValue -= computeGeneralPower(assignedGenerals[targetCity][fleet[i]]);
                    assignedGenerals[targetCity][fleet[i]] = 0;
                    cityGeneralCounts[currentCity]++;
                }
            }
        }
        // Both group records and the source slot are refreshed after the moves, so the counts and
        // arrays match again.
        compactAndRecalc(currentCity, assignedGenerals[currentCity], cityGeneralCounts[currentCity]);
        chooseGovernor(currentCity, assignedGenerals[currentCity], cityGeneralCounts[currentCity]);
        updateSlot(targetCity);
    }

    public final void planHealingAdvanced() {
        byte mostCrazy = -1;
        for (byte i = 0; i < frontlineCityCount; i++) {
            byte city = frontlineCities[i];
            // Trait bit 4 and gold of at least 100 are required. A candidate must be missing more
            // than 30 health, and it is ranked by the higher of ability and generalWar.
            if ((cityFacilities[city] & 4) == 4 && gold[city] >= 100) {
                for (byte j = 0; j < cityGeneralCounts[city]; j++) {
                    if (maxHealth[assignedGenerals[city][j]] - 30 > generalHealth[assignedGenerals[city][j]]) {
                        if (generalIntelligence[assignedGenerals[city][j]] > generalWar[assignedGenerals[city][j]]) {
                            if (generalIntelligence[assignedGenerals[city][j]] > mostCrazy) {
                                mostCrazy = generalIntelligence[assignedGenerals[city][j]];
                                currentCity = city;
                                currentGeneral = assignedGenerals[city][j];
                            }
                        } else if (generalWar[assignedGenerals[city][j]] > mostCrazy) {
                            mostCrazy = generalWar[assignedGenerals[city][j]];
                            currentCity = city;
                            currentGeneral = assignedGenerals[city][j];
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
     * Returns a tier from 8 down to 1 using the candidate's best stat and its generalLoyalty. Each
     * lower tier applies only while leve is still below it, so the best tier found is never
     * lowered; a candidate that beats no tier gives 0.
     */
    public final byte rateRewardCandidate(short cardId, byte bestValue, byte leve) {
        byte bPrime = generalIntelligence[cardId] > generalWar[cardId] ? generalIntelligence[cardId] : generalWar[cardId];
        if (bPrime >= 80 && bPrime > bestValue && generalLoyalty[cardId] <= 35) {
            return 8;
        }
        if (leve < 8 && bPrime >= 80 && bPrime > bestValue && generalLoyalty[cardId] <= 50) {
            return 7;
        }
        if (leve < 7 && bPrime > bestValue && generalLoyalty[cardId] <= 35) {
            return 6;
        }
        if (leve < 6 && bPrime >= 80 && bPrime > bestValue && generalLoyalty[cardId] <= 70) {
            return 5;
        }
        if (leve < 5 && bPrime > bestValue && generalLoyalty[cardId] < 50) {
            return 4;
        }
        if (leve < 4 && bPrime >= 90 && bPrime > bestValue && generalLoyalty[cardId] < 90) {
            return 3;
        }
        if (leve < 3 && bPrime >= 80 && bPrime > bestValue && generalLoyalty[cardId] < 90) {
            return 2;
        }
        // Tier 1 is the only tier that accepts a stat equal to bestValue.
        if (leve < 2 && bPrime >= bestValue && generalLoyalty[cardId] < 70) {
            return 1;
        }
        return 0;
    }

    public final void planRewardAdvanced() {
        byte bestStat = -1;
        byte bestLevel = 0;
        // Half the calls do nothing.
        if (nextRandom() % 2 > 0) {
            return;
        }
        for (byte i = 0; i < forceCityCounts[currentForce]; i++) {
            byte city = forceCities[currentForce][i];
            // A city is scanned only if it has at least 200 gold or a non-zero cityTreasures.
            if (gold[city] >= 200 || cityTreasures[city] != 0) {
                for (byte j = 0; j < cityGeneralCounts[city]; j++) {
                    byte leve;
                    if ((leve = rateRewardCandidate(assignedGenerals[city][j], bestStat, bestLevel)) > 0) {
                        currentCity = city;
                        currentGeneral = assignedGenerals[city][j];
                        bestStat = generalIntelligence[currentGeneral] > generalWar[currentGeneral] ? generalIntelligence[currentGeneral] : generalWar[currentGeneral];
                        bestLevel = leve;
                    }
                }
            }
        }
        // weaker candidates are acted on less often
        byte roll = (byte) (nextRandom() % 10);
        // Tiers 1-2 proceed 1 time in 10, tiers 3-4 3 in 10, tier 5 half the time, and tiers 6-8
        // always.
        switch (bestLevel) {
            case 0:
                return;
            case 1:
            case 2:
                if (roll < 9) {
                    return;
                }
                break;
            case 3:
            case 4:
                if (roll < 7) {
                    return;
                }
                break;
            case 5:
                if (roll < 5) {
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
     * when none fits. pickGoldSourceAdvanced, pickSupplySourceAdvanced and pickRichSupplySourceAdvanced follow the same pattern with
     * other thresholds.
     */
    public final int pickFoodSourceAdvanced(byte bPrime) {
        byte minCity = 0;
        byte second = 0;
        short defence = -1;
        short defense = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte neighbor = neighbors[bPrime][i];
            if (cityOwners[neighbor] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(neighbor)) {
                    if (cityFood[neighbor] > defence) {
                        defence = cityFood[neighbor];
                        minCity = neighbor;
                    }
                } else if (defence < 1000 && cityFood[neighbor] > defense) {
                    defense = cityFood[neighbor];
                    second = neighbor;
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

    public final int pickGoldSourceAdvanced(byte bPrime) {
        byte safeCity = 0;
        byte frontCity = 0;
        short safeGold = -1;
        short frontGold = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte neighbor = neighbors[bPrime][i];
            if (cityOwners[neighbor] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(neighbor)) {
                    if (gold[neighbor] > safeGold) {
                        safeGold = gold[neighbor];
                        safeCity = neighbor;
                    }
                } else if (safeGold < 1000 && gold[neighbor] > frontGold) {
                    frontGold = gold[neighbor];
                    frontCity = neighbor;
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

    public final int pickSupplySourceAdvanced(byte bPrime) {
        byte mincity = 0;
        byte frontCity = 0;
        int mindex = -1;
        int frontSupply = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte neighbor = neighbors[bPrime][i];
            if (cityOwners[neighbor] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(neighbor)) {
                    if (gold[neighbor] + cityFood[neighbor] > mindex) {
                        mindex = gold[neighbor] + cityFood[neighbor];
                        mincity = neighbor;
                    }
                } else if (mindex < 1500 && gold[neighbor] + cityFood[neighbor] > frontSupply) {
                    frontSupply = gold[neighbor] + cityFood[neighbor];
                    frontCity = neighbor;
                }
            }
        }
        if (mindex >= 1500) {
            targetCity = mincity;
            return 0;
        }
        if (frontSupply - mindex >= 800 && frontSupply >= 1500) {
            targetCity = frontCity;
            return 1;
        }
        if (mindex >= 800) {
            targetCity = mincity;
            return 0;
        }
        return -1;
    }

    public final int pickRichSupplySourceAdvanced(byte bPrime) {
        byte mincity = 0;
        byte frontCity = 0;
        int mindex = -1;
        int frontSupply = -1;
        for (byte i = 0; i < neighborCounts[bPrime]; i++) {
            byte neighbor = neighbors[bPrime][i];
            if (cityOwners[neighbor] == cityOwners[bPrime]) {
                if (!hasEnemyNeighbor(neighbor)) {
                    if (gold[neighbor] + cityFood[neighbor] > mindex) {
                        mindex = gold[neighbor] + cityFood[neighbor];
                        mincity = neighbor;
                    }
                } else if (mindex < 2000 && gold[neighbor] + cityFood[neighbor] > frontSupply) {
                    frontSupply = gold[neighbor] + cityFood[neighbor];
                    frontCity = neighbor;
                }
            }
        }
        if (mindex >= 2000) {
            targetCity = mincity;
            return 0;
        }
        // Here the frontline lead is measured against the source city's own gold plus cityFood,
        // not against the safe neighbour.
        if (frontSupply - gold[bPrime] - cityFood[bPrime] >= 1000 && frontSupply >= 3000) {
            targetCity = frontCity;
            return 1;
        }
        if (mindex >= 1000) {
            targetCity = mincity;
            return 0;
        }
        return -1;
    }

    public final int planTransferAdvanced() {
        int result = 0;
        short gcnt = 10000;
        int groupent = 0;
        currentCity = 0;
        targetCity = 0;
        for (byte i = 0; i < frontlineCityCount; i++) {
            byte city = frontlineCities[i];
            int sourceKind;
            // Lower groupent tiers run only if no higher tier has matched yet, and gcnt keeps the
            // smallest value seen. The earlier tiers compare single fields against gcnt, while the
            // later ones compare the sum.
            if (cityFood[city] < 200 && cityFood[city] < gcnt && (sourceKind = pickFoodSourceAdvanced(city)) >= 0) {
                currentCity = city;
                gcnt = cityFood[city];
                groupent = 4;
                result = sourceKind;
            } else if (groupent < 4 && gold[city] < 200 && gold[city] < gcnt && (sourceKind = pickGoldSourceAdvanced(city)) >= 0) {
                currentCity = city;
                gcnt = gold[city];
                groupent = 3;
                result = sourceKind;
            } else {
                int total;
                if ((total = gold[city] + cityFood[city]) < gcnt) {
                    if (groupent < 3 && total < 1000 && (sourceKind = pickSupplySourceAdvanced(city)) >= 0) {
                        currentCity = city;
                        gcnt = (short) (gold[city] + cityFood[city]);
                        groupent = 2;
                        result = sourceKind;
                    } else if (groupent < 2 && gold[city] + cityFood[city] < 4000 && (sourceKind = pickRichSupplySourceAdvanced(city)) >= 0) {
                        currentCity = city;
                        gcnt = (short) (gold[city] + cityFood[city]);
                        groupent = 1;
                        result = sourceKind;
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
        for (byte i = 0; i < rearCityCount; i++) {
            // A reserve city with more than one general sends all but one to a neighbour that
            // borders an enemy, and the method returns at once.
            if (cityGeneralCounts[rearCities[i]] > 1) {
                for (byte j = 0; j < neighborCounts[rearCities[i]]; j++) {
                    byte b = neighbors[rearCities[i]][j];
                    if (hasEnemyNeighbor(b)) {
                        targetCity = rearCities[i];
                        currentCity = b;
                        dispatchMove(cityGeneralCounts[rearCities[i]] - 1);
                        return true;
                    }
                }
                for (byte j = 0; j < neighborCounts[rearCities[i]]; j++) {
                    byte b = neighbors[rearCities[i]][j];
                    for (byte k = 0; k < neighborCounts[b]; k++) {
                        if (hasEnemyNeighbor(neighbors[b][k])) {
                            targetCity = rearCities[i];
                            currentCity = b;
                            dispatchMove(cityGeneralCounts[rearCities[i]] - 1);
                            return true;
                        }
                    }
                }
            }
        }
        for (byte i = 0; i < rearCityCount; i++) {
            if (gold[rearCities[i]] > 4000 || cityFood[rearCities[i]] > 4000) {
                for (byte j = 0; j < neighborCounts[rearCities[i]]; j++) {
                    byte b = neighbors[rearCities[i]][j];
                    // Neighbours with more than 3000 of both gold and cityFood are already well
                    // supplied and are skipped.
                    if (gold[b] > 3000 && cityFood[b] > 3000) {
                        continue;
                    }
                    if (hasEnemyNeighbor(b) && gobst > gold[b] + cityFood[b]) {
                        leve = 1;
                        gobst = gold[b] + cityFood[b];
                        currentCity = b;
                        targetCity = rearCities[i];
                    }
                    if (leve < 1 && go > gold[b] + cityFood[b]) {
                        go = gold[b] + cityFood[b];
                        currentCity = b;
                        targetCity = rearCities[i];
                    }
                }
            }
            if (gobst < 20000 || go < 20000) {
                transferSupplies(1);
                return true;
            }
        }
        return false;
    }

    public final boolean tradeGrainAdvanced() {
        byte city = 0;
        short mindex = 10000;
        short lowestGold = 10000;
        for (byte i = 0; i < frontlineCityCount; i++) {
            if ((cityFacilities[frontlineCities[i]] & 8) == 8 && cityFood[frontlineCities[i]] < 200 && gold[frontlineCities[i]] >= 500 && cityFood[frontlineCities[i]] < mindex) {
                mindex = cityFood[frontlineCities[i]];
                city = frontlineCities[i];
            }
        }
        if (mindex < 200) {
            // Converts gold into cityFood. For example 900 gold adds 400 cityFood and then loses
            // 300 gold.
            cityFood[city] += gold[city] * 4 / 9;
            gold[city] -= gold[city] / 3;
            return true;
        }
        for (byte i = 0; i < frontlineCityCount; i++) {
            if ((cityFacilities[frontlineCities[i]] & 8) == 8 && gold[frontlineCities[i]] < 200 && cityFood[frontlineCities[i]] >= 500 && gold[frontlineCities[i]] < lowestGold) {
                lowestGold = gold[frontlineCities[i]];
                city = frontlineCities[i];
            }
        }
        if (lowestGold < 200) {
            // The reverse conversion: 800 cityFood adds 200 gold and then loses 266 cityFood.
            gold[city] += cityFood[city] / 4;
            cityFood[city] -= cityFood[city] / 3;
            return true;
        }
        short general = 0;
        byte bPrime = 0;
        for (byte i = 0; i < frontlineCityCount; i++) {
            for (byte j = 0; j < cityGeneralCounts[frontlineCities[i]]; j++) {
                // Picks the general with the highest generalWar in a trait-2 city with at least
                // 100 gold, requiring ability below 80 and priority of at least 70.
                if ((cityFacilities[frontlineCities[i]] & 2) == 2 && gold[frontlineCities[i]] >= 100 && generalWar[assignedGenerals[frontlineCities[i]][j]] > bPrime && generalIntelligence[assignedGenerals[frontlineCities[i]][j]] < 80
                        && generalLoyalty[assignedGenerals[frontlineCities[i]][j]] >= 70) {
                    city = frontlineCities[i];
                    general = assignedGenerals[city][j];
                    bPrime = generalWar[general];
                }
            }
        }
        if (bPrime > 0) {
            studyFrom(city, general);
            return true;
        }
        return false;
    }

   /**
    * Scans every general in every city of the group at playerForce and picks the strongest one that
    * ownAbility outranks by enough for its priority band.
    */
   public final short findDiscordTarget(byte ownAbility) {
      short best = 0;
      byte bestAttack = 0;

      // The groups are walked through playerForce here, while subvertEnemyGeneralAdvanced indexes the same arrays
      // with currentForce.
      for (byte member = 0; member < this.forceCityCounts[this.playerForce]; member++) {
         for (byte slot = 0; slot < this.cityGeneralCounts[this.forceCities[this.playerForce][member]]; slot++) {
            short general = this.assignedGenerals[this.forceCities[this.playerForce][member]][slot];
            // Takes the highest generalWar among eligible generals. Priority 99 and above is never
            // eligible; 97 and 98 need an ability lead of at least 70 over the general, 90 to 96 a
            // lead of at least 40, and everything else a lead of at least 20. For example, with
            // ownAbility 80, a general with priority 95 and ability 40 passes, but one with
            // ability 41 does not.
            if (this.generalWar[general] > bestAttack
               && this.generalLoyalty[general] < 99
               && (this.generalLoyalty[general] <= 96 || this.generalIntelligence[general] + 70 <= ownAbility)
               && (this.generalLoyalty[general] <= 89 || this.generalIntelligence[general] + 40 <= ownAbility)
               && this.generalIntelligence[general] + 20 <= ownAbility) {
               best = general;
               bestAttack = this.generalWar[general];
            }
         }
      }

      // Returns 0 when nothing qualifies, and subvertEnemyGeneralAdvanced treats 0 as "no target". A real
      // general with id 0 would therefore be indistinguishable from a miss.
      return best;
   }

   /**
    * Finds the lowest-priority general in any city not owned by the current group, then that
    * group's highest-ability general, and issues an attack. Returns false when nothing is issued.
    */
   public final boolean subvertEnemyGeneralAdvanced() {
      byte targetCity = 0;
      byte sourceCity = 0;
      short target = 0;
      short attacker = 0;
      byte lowestPriority = 100;

      // Cities run from 1 to 46, so city 0 is never a target.
      for (byte city = 1; city < 47; city++) {
         if (this.cityOwners[city] != this.forceRulers[this.currentForce]) {
            for (byte slot = 0; slot < this.cityGeneralCounts[city]; slot++) {
               if (lowestPriority > this.generalLoyalty[this.assignedGenerals[city][slot]]) {
                  targetCity = city;
                  target = this.assignedGenerals[city][slot];
                  lowestPriority = this.generalLoyalty[target];
               }
            }
         }
      }

      // Priority 100 is the sentinel for "no foreign general seen". A general whose priority is
      // exactly 100 is never picked either, because the comparison is strict.
      if (lowestPriority == 100) {
         return false;
      } else {
         byte bestAbility = 0;

         for (byte member = 0; member < this.forceCityCounts[this.currentForce]; member++) {
            for (byte slot = 0; slot < this.cityGeneralCounts[this.forceCities[this.currentForce][member]]; slot++) {
               if (this.generalIntelligence[this.assignedGenerals[this.forceCities[this.currentForce][member]][slot]] > bestAbility) {
                  sourceCity = this.forceCities[this.currentForce][member];
                  attacker = this.assignedGenerals[sourceCity][slot];
                  bestAbility = this.generalIntelligence[attacker];
               }
            }
         }

         // A weak target (priority below 35) is attacked directly, but only when the source city
         // holds fewer than 10 generals. Otherwise the target is replaced by the best one
         // findDiscordTarget allows.
         if (this.generalLoyalty[target] < 35 && this.cityGeneralCounts[sourceCity] < 10) {
            this.aiPoachGeneral(sourceCity, targetCity, attacker, target);
            return true;
         } else {
            short picked;
            if ((picked = this.findDiscordTarget(bestAbility)) != 0) {
               // This call uses no source city, unlike the direct branch above.
               this.aiSowDiscord(targetCity, attacker, picked);
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Returns the general with the highest generalCharisma in the city. Ties keep the earlier slot. Slot
    * 0 is read unconditionally, so the city must hold at least one general.
    */
   public final short findMostCharismatic(byte city) {
      short best = this.assignedGenerals[city][0];
      byte bestFame = this.generalCharisma[best];

      for (byte slot = 1; slot < this.cityGeneralCounts[city]; slot++) {
         if (bestFame < this.generalCharisma[this.assignedGenerals[city][slot]]) {
            best = this.assignedGenerals[city][slot];
            bestFame = this.generalCharisma[best];
         }
      }

      return best;
   }

   /**
    * Scores each general as ability plus half its fame, using integer division. For example,
    * ability 70 and fame 45 gives 70 + 22 = 92. The first best score wins ties, and the city must
    * be non-empty.
    */
   public final short findBestUnit(byte city) {
      short best = this.assignedGenerals[city][0];
      int bestScore = this.generalIntelligence[best] + this.generalCharisma[best] / 2;

      for (byte slot = 1; slot < this.cityGeneralCounts[city]; slot++) {
         if (bestScore < this.generalIntelligence[this.assignedGenerals[city][slot]] + this.generalCharisma[this.assignedGenerals[city][slot]] / 2) {
            best = this.assignedGenerals[city][slot];
            bestScore = this.generalIntelligence[best] + this.generalCharisma[best] / 2;
         }
      }

      return best;
   }

   /**
    * Adds a subordinate only while the city has room (fewer than 10 generals) and cityFoundCounts is
    * positive, because that value is used as a modulus. Otherwise it falls back to searchCity with
    * the best unit.
    */
   public final void recruitCaptiveAdvanced(byte city) {
      if (this.cityGeneralCounts[city] < 10 && this.cityFoundCounts[city] > 0) {
         this.addSubordinate(city, this.findMostCharismatic(city), this.cityFoundGenerals[city][this.nextRandom() % this.cityFoundCounts[city]]);
      } else {
         this.searchCity(city, this.findBestUnit(city));
      }
   }

   /**
    * Returns the highest-ability general in the city. Slot 0 is the seed, so an empty city would
    * return whatever sits there.
    */
   public final short findHighestValue(byte city) {
      short best = this.assignedGenerals[city][0];
      byte bestAbility = this.generalIntelligence[best];

      for (byte slot = 1; slot < this.cityGeneralCounts[city]; slot++) {
         if (bestAbility < this.generalIntelligence[this.assignedGenerals[city][slot]]) {
            best = this.assignedGenerals[city][slot];
            bestAbility = this.generalIntelligence[best];
         }
      }

      return best;
   }

   /**
    * Flood control takes precedence while cityDisasterProtection is below 60. Otherwise, on a coin flip, the
    * city develops whichever of cityFarming or cityCommerce is still below its cap of 999. Seasons 4
    * to 9 prefer land when both are below the cap.
    */
   public final void manageEstateAdvanced(byte city) {
      short general = this.findHighestValue(city);
      if (this.cityDisasterProtection[city] < 60) {
         this.controlFlood(city, general);
      } else if (this.nextRandom() % 2 > 0) {
         // This branch always returns. Execution reaches the waterworks step only on the other
         // coin flip or when both caps are reached.
         if (this.cityFarming[city] < 999 && this.cityCommerce[city] < 999) {
            if (this.month >= 4 && this.month < 10) {
               this.reclaimLand(city, general);
            } else {
               this.developCommerce(city, general);
            }

            return;
         }

         if (this.cityFarming[city] < 999) {
            this.reclaimLand(city, general);
            return;
         }

         if (this.cityCommerce[city] < 999) {
            this.developCommerce(city, general);
            return;
         }
      }

      // Waterworks are built only while cityPopulation is below 990000; at or above that, flood control
      // is done instead.
      if (this.cityPopulation[city] < 990000) {
         this.patrolCity(city, general);
      } else {
         this.controlFlood(city, general);
      }
   }

   /**
    * Picks a city (a rear city 20% of the time if any exist, else a frontline city) and then rolls
    * up to 10 times for an action. frontlineCityCount must be positive, or the modulus throws.
    */
   public final void takeTurnAdvanced() {
      byte city;
      if (this.nextRandom() % 10 > 7 && this.rearCityCount > 0) {
         city = this.rearCities[this.nextRandom() % this.rearCityCount];
      } else {
         city = this.frontlineCities[this.nextRandom() % this.frontlineCityCount];
      }

      int range;
      // A range of 500 makes rolls from 300 to 499, which select manageEstateAdvanced, possible. That
      // happens only when gold is at least 50 and some development stat is still below its cap.
      // With range 300 those branches are unreachable.
      if (this.gold[city] >= 50 && (this.cityFarming[city] < 999 || this.cityCommerce[city] < 999 || this.cityPopulation[city] < 990000 || this.cityDisasterProtection[city] < 99)) {
         range = 500;
      } else {
         range = 300;
      }

      byte attempt;
      for (attempt = 0; attempt < 10; attempt++) {
         int roll;
         // Roll bands: below 40 reinforce, 40 to 99 trade grain, 100 to 199 subvert. These three may
         // fail and reroll. Rolls 200 to 299 mean recruitCaptiveAdvanced and 300 to 499 mean manageEstateAdvanced,
         // and both always end the loop.
         if ((roll = this.nextRandom() % range) < 40) {
            if (this.reinforceFront()) {
               break;
            }
         } else if (roll < 100) {
            if (this.tradeGrainAdvanced()) {
               break;
            }
         } else if (roll < 200) {
            if (this.subvertEnemyGeneralAdvanced()) {
               break;
            }
         } else {
            if (roll < 300) {
               this.recruitCaptiveAdvanced(city);
               break;
            }

            if (roll < 500) {
               this.manageEstateAdvanced(city);
               break;
            }
         }
      }

      // All 10 attempts failed, so recruitCaptiveAdvanced is the guaranteed fallback.
      if (attempt >= 10) {
         this.recruitCaptiveAdvanced(city);
      }
   }

   /**
    * Sums computeGeneralPower over units whose state is 0, negative or 4 and up. States 1 to 3 are
    * skipped, as everywhere else in this class.
    */
   public final int sumActivePower(short[] units, int count, byte[] states) {
      int total = 0;

      for (int index = 0; index < count; index++) {
         if (states[index] <= 0 || states[index] >= 4) {
            total += this.computeGeneralPower(units[index]);
         }
      }

      return total;
   }

   /**
    * Retreats when ally power plus the leader's combatPower, times 3, is below twice the enemy
    * power, so allies are under two thirds of the enemy. It also retreats when the leader has
    * under 100 strength and under 40 health. With no enemy nearby it never retreats.
    */
   public final boolean shouldRetreatAdvanced() {
      int marked = this.countDisplacedGenerals();
      if (!this.hasRetreatRoom(this.battleCity, this.enemyRuler, marked)) {
         return false;
      } else {
         int enemyPower = this.sumActivePower(this.activeUnits, this.activeCount, this.activeStates);
         int allyPower = this.sumActivePower(this.enemyUnits, this.enemyCount, this.enemyStates);
         int leaderScore = this.generalWar[this.enemyUnits[0]] * this.generalSoldiers[this.enemyUnits[0]] * 3 / 2;
         // The leader's extra power (combatPower) is added to allyPower in place.
         if ((allyPower += this.combatPower(this.generalWar[this.enemyUnits[0]], leaderScore)) * 3 < enemyPower * 2) {
            return true;
         } else {
            return this.generalSoldiers[this.enemyUnits[0]] < 100 && this.generalHealth[this.enemyUnits[0]] < 40;
         }
      }
   }

   public final boolean shouldUnitRetreatAdvanced(int index) {
      // An ally counts as weak only when an enemy is nearby and its strength is at most 50.
      return !this.hasRetreatRoom(this.battleCity, this.enemyRuler, 1) ? false : this.generalSoldiers[this.enemyUnits[index]] <= 50;
   }

   /**
    * Returns 8 when persuasion works and at least 10 action points remain. Otherwise it returns a
    * random option that the ally can afford and is allowed, or -1. optionCount must be at most 16
    * because of the fixed buffer.
    */
   public final int chooseStratagemAdvanced(int allyIndex, int enemyIndex) {
      byte optionCount = this.stratagemCount(this.enemyUnits[allyIndex]);
      byte[] options = new byte[16];
      byte found = 0;
      byte savedPriority = this.generalLoyalty[this.activeUnits[enemyIndex]];
      // tryPersuade can change the enemy's generalLoyalty, and the saved value is put back here only
      // on success.
      if (enemyIndex != 0 && this.tryPersuade(this.enemyUnits[allyIndex], this.activeUnits[enemyIndex]) && this.enemyActionPoints >= 10) {
         this.generalLoyalty[this.activeUnits[enemyIndex]] = savedPriority;
         return 8;
      } else {
         for (byte option = 0; option < optionCount; option++) {
            // Options 8 and 11 are never offered. Options 2 and 10 are offered only when the low 7
            // bits of the enemy's state are clear.
            if (option != 11 && option != 8 && ((this.activeStates[enemyIndex] & 127) == 0 || option != 2 && option != 10)) {
               if (this.generalSoldiers[this.activeUnits[enemyIndex]] == 0 && (option == 0 || option == 3 || option == 4)) {
                  continue;
               }

               if (this.generalHealth[this.activeUnits[enemyIndex]] < 2 && option == 1) {
                  continue;
               }

               if (this.generalIntelligence[this.enemyUnits[allyIndex]] > this.generalIntelligence[this.activeUnits[enemyIndex]]
                  && this.canUseStratagem(allyIndex, enemyIndex, option, false)
                  && this.stratagemCost(option) <= this.enemyActionPoints) {
                  options[found++] = option;
               }
            }
         }

         // found must be positive before the modulus, so -1 is returned instead.
         return found == 0 ? -1 : options[this.nextRandom() % found];
      }
   }

   public final int planMove(byte ally, byte target, byte[][] targets, byte[] targetCounts) {
      // Records the target for this ally before evaluating, so evaluateMove can read it.
      this.targetSlots[ally] = target;
      return this.computeRouteCost(ally, target, targets, targetCounts);
   }

   /**
    * Bonus steps are 95 and up: 100, 90 and up: 80, 80 and up: 50, 70 and up: 10, else 0.
    */
   public final int getThreatBonus(byte value) {
      if (value >= 95) {
         return 100;
      } else if (value >= 90) {
         return 80;
      } else if (value >= 80) {
         return 50;
      } else {
         return value >= 70 ? 10 : 0;
      }
   }

   /**
    * A gap of 50 or more is clamped to 50 in the product. For example, with enemy ability 92,
    * attack 75, strength 3 and gap 60: (100 + 80 + 10) * 50 * 3 + 60 = 28560. A negative gap gives
    * a negative score, which tryBestStratagem rejects.
    */
   public final int scoreStratagemTarget(byte allyIndex, byte enemyIndex) {
      short enemy = this.activeUnits[enemyIndex];
      int gap = this.generalIntelligence[this.enemyUnits[allyIndex]] - this.generalIntelligence[enemy];
      return gap >= 50 ? (100 + this.getThreatBonus(this.generalIntelligence[enemy]) + this.getThreatBonus(this.generalWar[enemy])) * 50 * this.generalSoldiers[enemy] + gap : (100 + this.getThreatBonus(this.generalIntelligence[enemy]) + this.getThreatBonus(this.generalWar[enemy])) * gap * this.generalSoldiers[enemy] + gap;
   }

   public final boolean tryBestStratagem(byte[] commands, byte[][] targets, byte[] targetCounts) {
      byte bestAlly = -1;
      byte bestTarget = -1;
      int bestScore = -1;

      for (byte ally = 0; ally < this.enemyCount; ally++) {
         targetCounts[ally] = 0;
         if (this.enemyStates[ally] <= 0 || this.enemyStates[ally] > 3) {
            this.findStratagemTargets(ally, commands, targets, targetCounts);
            if (targetCounts[ally] > 0) {
               byte option;
               for (option = 0; option < targetCounts[ally]; option++) {
                  // A command of 8 ends the whole search at once with score 10000. This overrides
                  // any scoreStratagemTarget result.
                  if (this.chooseStratagem(ally, targets[ally][option]) == 8) {
                     bestAlly = ally;
                     bestTarget = targets[ally][option];
                     bestScore = 10000;
                     break;
                  }

                  int score;
                  if ((score = this.scoreStratagemTarget(ally, targets[ally][option])) > bestScore) {
                     bestAlly = ally;
                     bestTarget = targets[ally][option];
                     bestScore = score;
                  }
               }

               // The inner loop exited early, which means a command-8 hit, so the outer loop stops
               // too.
               if (option < targetCounts[ally]) {
                  break;
               }
            }
         }
      }

      // Only a positive score attacks. The chosen target list is narrowed to that one target.
      if (bestScore > 0) {
         targetCounts[bestAlly] = 1;
         targets[bestAlly][0] = bestTarget;
         this.castStratagem(bestAlly, commands[bestAlly], targets[bestAlly], targetCounts);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Prefers the owner's city among the given ones with the fewest generals. If none is owned, it
    * picks the first city next to an owned, non-full (under 10) neighbor other than excluded, else
    * a random one. Returns -1 only when count is 0.
    */
   public final byte chooseRetreatCityAdvanced(short owner, byte[] cities, byte count, byte excluded) {
      byte[] owned = new byte[count];
      byte ownedCount = 0;

      for (byte index = 0; index < count; index++) {
         if (this.cityOwners[cities[index]] == owner) {
            owned[ownedCount++] = cities[index];
         }
      }

      if (ownedCount > 0) {
         byte best = owned[0];

         for (byte index = 1; index < ownedCount; index++) {
            if (this.cityGeneralCounts[best] > this.cityGeneralCounts[owned[index]]) {
               best = owned[index];
            }
         }

         return best;
      } else if (count > 0) {
         for (byte index = 0; index < count; index++) {
            for (byte link = 0; link < this.neighborCounts[cities[index]]; link++) {
               byte neighbor;
               if ((neighbor = this.neighbors[cities[index]][link]) != excluded
                  && this.cityOwners[neighbor] == owner
                  && this.cityGeneralCounts[neighbor] < 10) {
                  return cities[index];
               }
            }
         }

         return cities[this.nextRandom() % count];
      } else {
         return -1;
      }
   }

   /**
    * Ability difference scaled by the defense gap in tenths. For example, attacker ability 60 with
    * defense 5 against defender ability 40 with defense 3 gives 60 + 60*2/10 - 40 = 32.
    */
   public final int damageEstimate(short attacker, short defender) {
      return this.generalLevels[attacker] >= this.generalLevels[defender]
         ? this.generalIntelligence[attacker] + this.generalIntelligence[attacker] * (this.generalLevels[attacker] - this.generalLevels[defender]) / 10 - this.generalIntelligence[defender]
         : this.generalIntelligence[attacker] - this.generalIntelligence[defender] - this.generalIntelligence[defender] * (this.generalLevels[defender] - this.generalLevels[attacker]) / 10;
   }

   /**
    * Each pass issues at most one main action and then continues. The loop ends when a pass leaves
    * enemyActionPoints unchanged or below 2, or when phase turns positive.
    */
   public final void battleLoop() {
      byte lastPoints = -1;
      byte[] commands = new byte[10];
      byte[][] targets = new byte[10][];
      byte[] targetCounts = new byte[10];
      byte[] nearby = new byte[10];
      int dx = 0;
      int dy = 0;
      byte mover = 0;
      byte target = 0;
      byte fallbackTarget = 0;
      boolean idle = true;

      // Comparing with lastPoints stops a pass that spends nothing from looping forever.
      while (lastPoints != this.enemyActionPoints && this.enemyActionPoints >= 2) {
         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }

         System.gc();
         this.screen.repaint();
         lastPoints = this.enemyActionPoints;
         if (this.phase > 0) {
            return;
         }

         for (byte index = 0; index < this.enemyCount; index++) {
            commands[index] = 0;
            targetCounts[index] = 0;
         }

         for (byte index = 1; index < this.enemyCount; index++) {
            if ((this.enemyStates[index] <= 0 || this.enemyStates[index] > 3) && this.shouldUnitRetreatAdvanced(index)) {
               this.relocateGeneral(this.enemyUnits[index], this.findRetreatCity());
            }
         }

         this.planCommander(commands, targets, targetCounts);
         // Command 3 in slot 0 ends the battle through the animation loop.
         if (commands[0] == 3) {
            this.screen.screenState = 5;
            this.runAnimationLoop();
            return;
         }

         byte ally;
         for (ally = 0; ally < this.enemyCount; ally++) {
            if (this.enemyStates[ally] <= 0 || this.enemyStates[ally] > 3) {
               byte enemy;
               for (enemy = 0; enemy < this.activeCount; enemy++) {
                  if ((this.activeStates[enemy] <= 0 || this.activeStates[enemy] > 3)
                     && this.isWithinRange(this.enemyX[ally], this.enemyY[ally], this.activeX[enemy], this.activeY[enemy], 5)
                     && this.chooseStratagem(ally, enemy) == 8) {
                     targets[ally] = new byte[1];
                     targetCounts[ally] = 1;
                     targets[ally][0] = enemy;
                     this.castStratagem(ally, commands[ally], targets[ally], targetCounts);
                     idle = false;
                     break;
                  }
               }

               // An attack was issued, so the rest of this pass is skipped via the continue below.
               if (enemy < this.activeCount) {
                  break;
               }
            }
         }

         if (ally < this.enemyCount) {
            continue;
         }

         byte nearbyCount = 0;

         for (byte enemy = 0; enemy < this.activeCount; enemy++) {
            // Only enemies in state exactly 0 and within range 7 of the leader count as nearby.
            if (this.activeStates[enemy] == 0 && this.isWithinRange(this.enemyX[0], this.enemyY[0], this.activeX[enemy], this.activeY[enemy], 7)) {
               nearby[nearbyCount++] = enemy;
            }
         }

         if (nearbyCount > 0) {
            int bestDistance = 1000;

            for (byte index = 1; index < this.enemyCount; index++) {
               if ((this.enemyStates[index] & 127) == 0) {
                  for (byte near = 0; near < nearbyCount; near++) {
                     if (this.chooseStratagem(index, nearby[near]) == 8) {
                        int offsetX = this.enemyX[index] - this.activeX[nearby[near]];
                        int offsetY = this.enemyY[index] - this.activeY[nearby[near]];
                        // offsets within 5 cells count as zero
                        if (offsetX > 5) {
                           offsetX -= 5;
                        } else if (offsetX < -5) {
                           offsetX += 5;
                        } else {
                           offsetX = 0;
                        }

                        if (offsetY > 5) {
                           offsetY -= 5;
                        } else if (offsetY < -5) {
                           offsetY += 5;
                        } else {
                           offsetY = 0;
                        }

                        int distance;
                        if ((distance = Math.abs(offsetX) + Math.abs(offsetY)) < bestDistance) {
                           mover = index;
                           target = nearby[near];
                           bestDistance = distance;
                           dx = offsetX;
                           dy = offsetY;
                        }
                     }
                  }
               }
            }

            if (bestDistance < 1000) {
               // Diagonal offsets go to planMove. A straight-line offset steps one cell toward the
               // enemy when that cell has neither of the top two grid bits set. Codes 1 to 4 stand
               // for up, down, left and right.
               if (dx != 0 && dy != 0) {
                  this.planMove(mover, target, targets, targetCounts);
               } else {
                  targets[mover] = new byte[1];
                  targetCounts[mover] = 1;
                  if (dy > 0 && (this.grid[this.enemyY[mover] - 1][this.enemyX[mover]] & 192) == 0) {
                     targets[mover][0] = 1;
                  } else if (dy < 0 && (this.grid[this.enemyY[mover] + 1][this.enemyX[mover]] & 192) == 0) {
                     targets[mover][0] = 2;
                  } else if (dx > 0 && (this.grid[this.enemyY[mover]][this.enemyX[mover] - 1] & 192) == 0) {
                     targets[mover][0] = 3;
                  } else if (dx < 0 && (this.grid[this.enemyY[mover]][this.enemyX[mover] + 1] & 192) == 0) {
                     targets[mover][0] = 4;
                  } else {
                     this.planMove(mover, target, targets, targetCounts);
                  }
               }

               this.moveOrAttack(mover, commands[mover], targets[mover], targetCounts);
               idle = false;
               continue;
            }
         }

         int bestGain = 0;
         mover = -1;
         byte fallbackMover = -1;
         int fallbackGain = 0;

         for (byte index = 0; index < this.enemyCount; index++) {
            if (this.enemyStates[index] <= 0 || this.enemyStates[index] > 3) {
               for (byte enemy = 0; enemy < this.activeCount; enemy++) {
                  int gain;
                  if ((this.activeStates[enemy] <= 0 || this.activeStates[enemy] > 3)
                     && this.chooseStratagem(index, enemy) >= 0
                     && (gain = this.damageEstimate(this.enemyUnits[index], this.activeUnits[enemy])) > bestGain) {
                     target = enemy;
                     mover = index;
                     bestGain = gain;
                  }
               }
            }
         }

         // Gains of 20 or more attack at once. Smaller positive gains are kept as a fallback and
         // compared against approaching a nearby enemy.
         if (bestGain >= 20) {
            targets[mover] = new byte[1];
            targetCounts[mover] = 1;
            targets[mover][0] = target;
            this.castStratagem(mover, commands[mover], targets[mover], targetCounts);
            idle = false;
            continue;
         }

         if (bestGain > 0) {
            fallbackGain = bestGain;
            fallbackMover = mover;
            fallbackTarget = target;
         }

         int nearbyGain = 0;
         if (nearbyCount > 0) {
            for (byte index = 1; index < this.enemyCount; index++) {
               if ((this.enemyStates[index] & 127) == 0) {
                  for (byte near = 0; near < nearbyCount; near++) {
                     int gain;
                     if ((gain = this.damageEstimate(this.enemyUnits[index], this.activeUnits[nearby[near]])) > nearbyGain
                        && this.generalSoldiers[this.activeUnits[nearby[near]]] > 0) {
                        nearbyGain = gain;
                        target = nearby[near];
                        mover = index;
                     }
                  }
               }
            }
         }

         // The fallback attack needs a gain above 5. Approaching a nearby enemy wins only when its
         // gain is strictly larger.
         if (nearbyGain <= fallbackGain) {
            if (fallbackGain > 5) {
               targets[fallbackMover] = new byte[1];
               targetCounts[fallbackMover] = 1;
               targets[fallbackMover][0] = fallbackTarget;
               this.castStratagem(fallbackMover, commands[fallbackMover], targets[fallbackMover], targetCounts);
               idle = false;
               continue;
            }
         } else if (nearbyGain > 5) {
            dx = this.enemyX[mover] - this.activeX[target];
            dy = this.enemyY[mover] - this.activeY[target];
            if (dx > 5) {
               dx -= 5;
            } else if (dx < -5) {
               dx += 5;
            } else {
               dx = 0;
            }

            if (dy > 5) {
               dy -= 5;
            } else if (dy < -5) {
               dy += 5;
            } else {
               dy = 0;
            }

            // The target is already within 5 cells on both axes, so there is nothing to move.
            if (dx == 0 && dy == 0) {
               continue;
            }

            if (dx != 0 && dy != 0) {
               this.planMove(mover, target, targets, targetCounts);
            } else {
               targets[mover] = new byte[1];
               targetCounts[mover] = 1;
               if (dy > 0 && (this.grid[this.enemyY[mover] - 1][this.enemyX[mover]] & 192) == 0) {
                  targets[mover][0] = 1;
               } else if (dy < 0 && (this.grid[this.enemyY[mover] + 1][this.enemyX[mover]] & 192) == 0) {
                  targets[mover][0] = 2;
               } else if (dx > 0 && (this.grid[this.enemyY[mover]][this.enemyX[mover] - 1] & 192) == 0) {
                  targets[mover][0] = 3;
               } else if (dx < 0 && (this.grid[this.enemyY[mover]][this.enemyX[mover] + 1] & 192) == 0) {
                  targets[mover][0] = 4;
               } else {
                  this.planMove(mover, target, targets, targetCounts);
               }
            }

            this.moveOrAttack(mover, commands[mover], targets[mover], targetCounts);
            idle = false;
            continue;
         }

         // Approach and regroup steps run only while nothing has acted yet in this battle loop.
         // Note that idle is never reset to true.
         if (!idle) {
            continue;
         }

         byte bestAbility = 0;
         if (nearbyCount > 0) {
            for (byte near = 0; near < nearbyCount; near++) {
               byte value;
               if ((value = this.generalIntelligence[this.activeUnits[nearby[near]]]) > bestAbility) {
                  bestAbility = value;
                  target = nearby[near];
               }
            }

            int bestCost = 1000;

            for (byte index = 1; index < this.enemyCount; index++) {
               int cost;
               // A mover qualifies when its attack times strength over the enemy's attack is at
               // least the reverse ratio. The generalWar values of both sides must be nonzero for
               // the divisions.
               if ((this.enemyStates[index] & 127) == 0
                  && this.generalWar[this.enemyUnits[index]] * this.generalSoldiers[this.enemyUnits[index]] / this.generalWar[this.activeUnits[target]]
                     >= this.generalWar[this.activeUnits[target]] * this.generalSoldiers[this.activeUnits[target]] / this.generalWar[this.enemyUnits[index]]
                  && (cost = this.planMove(index, target, targets, targetCounts)) <= bestCost) {
                  bestCost = cost;
                  mover = index;
               }
            }

            if (bestCost < 1000) {
               this.moveOrAttack(mover, commands[mover], targets[mover], targetCounts);
               continue;
            }

            int bestStrength = 0;

            for (byte index = 1; index < this.enemyCount; index++) {
               int strength;
               if ((this.enemyStates[index] & 127) == 0 && (strength = this.generalWar[this.enemyUnits[index]] * this.generalSoldiers[this.enemyUnits[index]]) > bestStrength) {
                  mover = index;
                  bestStrength = strength;
               }
            }

            if (bestStrength > 0) {
               this.planMove(mover, target, targets, targetCounts);
               this.moveOrAttack(mover, commands[mover], targets[mover], targetCounts);
               continue;
            }
         }

         // Allies farther than 2 cells from the leader are pulled back toward it.
         for (byte index = 1; index < this.enemyCount; index++) {
            if ((this.enemyStates[index] & 127) == 0
               && !this.isWithinRange(this.enemyX[0], this.enemyY[0], this.enemyX[index], this.enemyY[index], 2)) {
               // temporarily point the first target slot at the leader so the unit moves back toward it
               byte savedX = this.activeX[0];
               byte savedY = this.activeY[0];
               this.activeX[0] = this.enemyX[0];
               this.activeY[0] = this.enemyY[0];
               this.planMove(index, (byte)0, targets, targetCounts);
               this.moveOrAttack(index, commands[index], targets[index], targetCounts);
               this.activeX[0] = savedX;
               this.activeY[0] = savedY;
            }
         }
      }
   }

   public final void planDefaultTurn(byte[] commands, byte[][] targets, byte[] targetCounts) {
      if (this.shouldRetreat()) {
         commands[0] = 3;
      } else {
         this.planApproach((byte)0, commands, targets, targetCounts);
      }
   }

   /**
    * Runs the units from startIndex onward. When phase turns positive it stores the next index and
    * returns, so a later call resumes there. roundCount rises only on a fresh start.
    */
   public final void runBattle() {
      byte lastPoints = -1;
      if (this.startIndex == 0) {
         this.roundCount++;
      }

      byte[] commands = new byte[this.enemyCount];
      byte[][] targets = new byte[this.enemyCount][];
      byte[] targetCounts = new byte[this.enemyCount];

      while (lastPoints != this.enemyActionPoints && this.enemyActionPoints >= 2) {
         System.gc();
         lastPoints = this.enemyActionPoints;

         byte index;
         for (index = 0; index < this.enemyCount; index++) {
            commands[index] = 0;
            targetCounts[index] = 0;
         }

         for (index = 1; index < this.enemyCount; index++) {
            if ((this.enemyStates[index] <= 0 || this.enemyStates[index] > 3) && this.shouldUnitRetreatAdvanced(index)) {
               this.relocateGeneral(this.enemyUnits[index], this.findRetreatCity());

               try {
                  Thread.sleep(500L);
               } catch (Exception e) {
               }
            }
         }

         // From the second round on, the default plan may end the turn at once with command 3.
         if (this.roundCount > 1) {
            this.planDefaultTurn(commands, targets, targetCounts);
         } else {
            this.planCommander(commands, targets, targetCounts);
         }

         if (commands[0] == 3) {
            this.screen.screenState = 5;
            this.runAnimationLoop();
            return;
         }

         if (this.tryBestStratagem(commands, targets, targetCounts)) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
         } else {
            for (index = 0; index < this.enemyCount; index++) {
               // The leader (index 0) plans only from round 2. Units with any of the low 5 state
               // bits set are skipped.
               if ((index != 0 || this.roundCount >= 2) && (this.enemyStates[index] & 31) == 0) {
                  if (index != 0 && this.shouldUnitRetreatAdvanced(index)) {
                     commands[index] = 3;
                  } else {
                     this.planApproach(index, commands, targets, targetCounts);
                  }
               }
            }

            for (index = this.startIndex; index < this.enemyCount; index++) {
               System.gc();
               if ((this.enemyStates[index] & 31) == 0) {
                  this.executeAction(index, commands[index], targets[index], targetCounts);
                  // A game-over check after each action sets phase 4 and stops without saving
                  // startIndex.
                  if (this.checkCityEntered(index)) {
                     this.phase = 4;
                     return;
                  }

                  if (this.phase > 0) {
                     this.startIndex = (byte)(index + 1);
                     return;
                  }
               }
            }
            this.startIndex = 0;
         }
      }

      System.gc();
   }

    /**
     * This checks whether an opponent marker (bit 64) sits one or two columns to either side of
     * piece 1 in its own row. The column bounds only guard the left side and the right side up to
     * column 6.
     */
    public final boolean isThreatened() {
        byte col = this.pieceCols[1][0];
        byte row = this.pieceRows[1][0];
        if (col >= 2 && (this.clashBoard[row][col - 2] & 64) != 0 || col >= 1 && (this.clashBoard[row][col - 1] & 64) != 0
                || col < 5 && (this.clashBoard[row][col + 2] & 64) != 0 || col < 6 && (this.clashBoard[row][col + 1] & 64) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Plan A. If the main piece's left neighbourhood is occupied, spend action points and queue
     * tactic 14. If the other side scores over 100 while threatened, or in the late game from turn
     * 4, set every order to 2 and stop. Otherwise every unit gets order 1.
     */
    public final void setPrioritiesAdvanced(int turn) {
        byte col = this.pieceCols[0][0];
        byte row = this.pieceRows[0][0];
        if (this.enemyTacticPoints >= 12 && row > 0 && row < 6 && col > 1 && ((this.clashBoard[row - 1][col - 2] & 64) != 0 || (this.clashBoard[row][col - 2] & 64) != 0
                || (this.clashBoard[row + 1][col - 2] & 64) != 0 || (this.clashBoard[row - 1][col - 1] & 64) != 0 || (this.clashBoard[row][col - 1] & 64) != 0
                || (this.clashBoard[row + 1][col - 1] & 64) != 0)) {
            this.enemyTacticPoints -= 12;
            this.screen.tacticTriggered = true;
            this.splashTimerPlayers = 14;
        }
        short sideScore = this.sumSideScores(true);
        short otherScore;
        if ((otherScore = this.sumSideScores(false)) > 100 && this.isThreatened()) {
            for (byte slot = 0; slot < this.enemyPieceCount; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        if (this.isEndgame() && turn >= 4 && (this.enemyTacticPoints < 12 || this.isThreatened())) {
            for (byte slot = 0; slot < this.enemyPieceCount; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        // At 10 or more points, an occupied cell in columns 7 and 8 of rows 2 to 4 costs 10 points
        // and starts enemyTacticEffect at 83. Below 10 points, threats are checked instead.
        if (this.enemyTacticPoints >= 10) {
            if ((this.clashBoard[2][7] & 64) != 0 || (this.clashBoard[2][8] & 64) != 0 || (this.clashBoard[3][7] & 64) != 0 || (this.clashBoard[3][8] & 64) != 0
                    || (this.clashBoard[4][7] & 64) != 0 || (this.clashBoard[4][8] & 64) != 0) {
                this.enemyTacticPoints -= 10;
                this.enemyTacticEffect = 83;
            }
        } else {
            this.checkThreats();
        }
        for (byte slot = 0; slot < this.enemyPieceCount; ++slot) {
            this.unitOrders[1][slot] = 1;
        }
        // When this side is weak (score under 50) and the enemy outclasses the current unit by
        // more than 20 attack with at least equal health, unit 0 gets order 0.
        if (sideScore < 50 && this.generalWar[this.targetGeneral] > this.generalWar[this.currentGeneral] + 20 && this.generalHealth[this.targetGeneral] >= this.generalHealth[this.currentGeneral]) {
            this.unitOrders[1][0] = 0;
        }
    }

    /**
     * Plan B holds every unit except 0 (order 0) and sends unit 0 alone with order 1, unless the
     * same weakness rule cancels it.
     */
    public final void setPrioritiesAltAdvanced(int turn) {
        byte col = this.pieceCols[0][0];
        byte row = this.pieceRows[0][0];
        if (this.enemyTacticPoints >= 12 && row > 0 && row < 6 && col > 1 && ((this.clashBoard[row - 1][col - 2] & 64) != 0 || (this.clashBoard[row][col - 2] & 64) != 0
                || (this.clashBoard[row + 1][col - 2] & 64) != 0 || (this.clashBoard[row - 1][col - 1] & 64) != 0 || (this.clashBoard[row][col - 1] & 64) != 0
                || (this.clashBoard[row + 1][col - 1] & 64) != 0)) {
            this.enemyTacticPoints -= 12;
            this.screen.tacticTriggered = true;
            this.splashTimerPlayers = 14;
        }
        if (this.isEndgame() && turn >= 4 && (this.enemyTacticPoints < 12 || this.isThreatened())) {
            for (byte slot = 0; slot < this.enemyPieceCount; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        short sideScore = this.sumSideScores(true);
        this.checkThreats();
        for (byte slot = 1; slot < this.enemyPieceCount; ++slot) {
            this.unitOrders[1][slot] = 0;
        }
        this.unitOrders[1][0] = 1;
        if (sideScore < 50 && this.generalWar[this.targetGeneral] > this.generalWar[this.currentGeneral] + 20 && this.generalHealth[this.targetGeneral] >= this.generalHealth[this.currentGeneral]) {
            this.unitOrders[1][0] = 0;
        }
    }

    /**
     * Plan C keys off piece 1 and spends 12 points once. Attack mode is entered when the other
     * side's score is more than twice this side's. Once it is on, it stays on and skips this block
     * on later calls, and all units except 0 are held.
     */
    public final void setPrioritiesFallbackAdvanced(int turn) {
        byte col = this.pieceCols[1][0];
        byte row = this.pieceRows[1][0];
        if (this.enemyTacticPoints >= 12 && row > 0 && row < 6 && col > 1 && ((this.clashBoard[row - 1][col - 2] & 64) != 0 || (this.clashBoard[row][col - 2] & 64) != 0
                || (this.clashBoard[row + 1][col - 2] & 64) != 0 || (this.clashBoard[row - 1][col - 1] & 64) != 0 || (this.clashBoard[row][col - 1] & 64) != 0
                || (this.clashBoard[row + 1][col - 1] & 64) != 0)) {
            this.enemyTacticPoints -= 12;
            this.screen.tacticTriggered = true;
            this.splashTimerPlayers = 14;
        }
        if (this.isEndgame() && turn >= 4 && (this.enemyTacticPoints < 12 || this.isThreatened())) {
            for (byte slot = 0; slot < this.enemyPieceCount; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        short sideScore = this.sumSideScores(true);
        short otherScore = this.sumSideScores(false);
        this.checkThreats();
        if (!this.attackMode) {
            for (byte slot = 0; slot < this.enemyPieceCount; ++slot) {
                this.unitOrders[1][slot] = 1;
            }
            if (otherScore > sideScore * 2) {
                this.attackMode = true;
            } else {
                this.checkAdjacentThreats();
            }
            if (this.attackMode) {
                for (byte slot = 1; slot < this.enemyPieceCount; ++slot) {
                    this.unitOrders[1][slot] = 0;
                }
            }
        }
        if (sideScore < 50 && this.generalWar[this.targetGeneral] > this.generalWar[this.currentGeneral] + 20 && this.generalHealth[this.targetGeneral] >= this.generalHealth[this.currentGeneral]) {
            this.unitOrders[1][0] = 0;
        }
    }

    /**
     * Returns 3 when the attacker can strike the target directly. Returns 0 or 1 when one of the
     * damage estimates would finish the defender. Returns 4 or 2 when the attacker is weak (under
     * 50 health) and its scaled attack times health is below the defender's. Returns 0 when it
     * leads by 20 or more health and at least matches in strength, and 1 otherwise.
     */
    public final byte chooseDuelMoveAdvanced(short attacker, short defender) {
        if (this.rollPersuadeSurrender(attacker, defender)) {
            return 3;
        }
        if (this.generalHealth[defender] - this.computeMinDamage(attacker, this.enemyDuelAttack, this.playerDuelDefense) <= 0) {
            return 0;
        }
        if (this.generalHealth[defender] - this.computeCounterDamage(attacker, this.enemyDuelAttack, this.playerDuelDefense) <= 0) {
            return 1;
        }
        if (this.generalHealth[attacker] < 50 && this.generalWar[attacker] * this.generalHealth[attacker] * this.enemyDuelAttack / this.playerDuelDefense < this.generalWar[defender] * this.generalHealth[defender] * this.playerDuelAttack / this.enemyDuelDefense) {
            if (this.generalHealth[attacker] > 15) {
                return 4;
            }
            if (this.generalHealth[defender] - this.computeStrikeDamage(attacker, this.enemyDuelAttack, this.playerDuelDefense) <= 0) {
                return 2;
            }
        }
        if (this.generalHealth[attacker] - this.generalHealth[defender] >= 20 && this.generalWar[attacker] * this.generalHealth[attacker] * this.enemyDuelAttack / this.playerDuelDefense >= this.generalWar[defender] * this.generalHealth[defender] * this.playerDuelAttack / this.enemyDuelDefense) {
            return 0;
        }
        return 1;
    }

    /**
     * Sum of ability, attack and fame, plus a step bonus for each at 70, 80, 90 and 95. For
     * example, ability 92, attack 85 and fame 60 score 237 + 70 + 20 = 327.
     */
    public final int rateUnit(short general) {
        int score = this.generalIntelligence[general] + this.generalWar[general] + this.generalCharisma[general];
        if (this.generalIntelligence[general] >= 95) {
            score += 100;
        } else if (this.generalIntelligence[general] >= 90) {
            score += 70;
        } else if (this.generalIntelligence[general] >= 80) {
            score += 40;
        } else if (this.generalIntelligence[general] >= 70) {
            score += 20;
        }

        if (this.generalWar[general] >= 95) {
            score += 50;
        } else if (this.generalWar[general] >= 90) {
            score += 30;
        } else if (this.generalWar[general] >= 80) {
            score += 20;
        } else if (this.generalWar[general] >= 70) {
            score += 10;
        }

        if (this.generalCharisma[general] >= 95) {
            score += 50;
        } else if (this.generalCharisma[general] >= 90) {
            score += 40;
        } else if (this.generalCharisma[general] >= 80) {
            score += 20;
        } else if (this.generalCharisma[general] >= 70) {
            score += 10;
        }

        return score;
    }

    /**
     * If no general is found, general 0 in city 0 is assigned, because the best-so-far values
     * start at 0.
     */
    public final void electLeaderAdvanced(byte forceId) {
        int bestScore = -1;
        short bestGeneral = 0;
        byte bestCity = 0;

        // a preferred general found in one of the force's cities wins outright
        for (int preferred = 0; preferred < this.forceSuccessorCounts[forceId]; ++preferred) {
            for (int cityIndex = 0; cityIndex < this.forceCityCounts[forceId]; ++cityIndex) {
                byte city = this.forceCities[forceId][cityIndex];
                for (int slot = 0; slot < this.cityGeneralCounts[city]; ++slot) {
                    short general;
                    if ((general = this.assignedGenerals[city][slot]) == this.forceSuccessorIds[forceId][preferred]) {
                        this.crownRuler(forceId, city, general);
                        return;
                    }
                }
            }
        }

        for (int cityIndex = 0; cityIndex < this.forceCityCounts[forceId]; ++cityIndex) {
            byte city = this.forceCities[forceId][cityIndex];
            for (int slot = 0; slot < this.cityGeneralCounts[city]; ++slot) {
                short general = this.assignedGenerals[city][slot];
                int score;
                // The comparison is strict, so on a tie the first general found keeps the slot.
                if ((score = this.rateUnit(general)) > bestScore) {
                    bestScore = score;
                    bestGeneral = general;
                    bestCity = city;
                }
            }
        }

        this.crownRuler(forceId, bestCity, bestGeneral);
    }

    /**
     * Writes the game state starting at offset and returns the end position. The four bytes at
     * offset get pos, which is the absolute position after the state, not a length counted from
     * offset. loadRecord reads those bytes as the start of the title, so the pair only agree when
     * offset is 0.
     */
    public final synchronized int buildSaveData(byte offset) {
        // the first four bytes at offset receive the length once everything is written
        short pos = (short) (offset + 4);

        for (short i = 0; i < 20; ++i) {
            this.saveBuffer[pos++] = this.forceTurnFlags[i];
        }

        this.saveBuffer[pos++] = this.playerForce;
        this.saveBuffer[pos++] = this.currentCity;
        this.saveBuffer[pos++] = this.actionsLeft;
        this.saveBuffer[pos++] = this.month;
        // The year is stored low byte first.
        this.saveBuffer[pos++] = (byte) (this.currentYear & 255);
        this.saveBuffer[pos++] = (byte) (this.currentYear >> 8);
        this.saveBuffer[pos++] = this.aiMode;

        // For each city, writeCityState is assumed to record the three list counts. The three id
        // lists follow in this order: generals, captives, free generals. A reader must use the
        // same order.
        for (short city = 1; city < 47; ++city) {
            pos = this.writeCityState((byte) city, this.saveBuffer, pos);

            for (short i = 0; i < this.cityGeneralCounts[city]; ++i) {
                pos = this.writeShort(this.assignedGenerals[city][i], this.saveBuffer, pos);
            }

            for (short i = 0; i < this.cityFoundCounts[city]; ++i) {
                pos = this.writeShort(this.cityFoundGenerals[city][i], this.saveBuffer, pos);
            }

            for (short i = 0; i < this.cityHiddenCounts[city]; ++i) {
                pos = this.writeShort(this.cityHiddenGenerals[city][i], this.saveBuffer, pos);
            }
        }

        for (short general = 1; general < 480; ++general) {
            pos = this.writeGeneralState(general, this.saveBuffer, pos);
        }

        pos = this.writeCustomGenerals(this.saveBuffer, pos);

        for (short force = 1; force <= 20; ++force) {
            pos = this.writeRulerId((byte) force, this.saveBuffer, pos);
        }

        this.saveBuffer[pos++] = this.allyCount;

        for (short i = 0; i < this.allyCount; ++i) {
            this.saveBuffer[pos++] = this.allies[i];
            this.saveBuffer[pos++] = this.allyMonths[i];
        }

        // The four bytes are written little-endian, matching the decode in loadRecord.
        this.saveBuffer[offset] = (byte) (pos & 255);
        this.saveBuffer[offset + 1] = (byte) (pos >> 8 & 255);
        this.saveBuffer[offset + 2] = (byte) (pos >> 16 & 255);
        this.saveBuffer[offset + 3] = (byte) (pos >> 24);
        byte[] labelBytes = new byte[100];
        this.saveLabel = new String();
        // The title has the form kind_year_month_, for example "3_190_1_". It is stored after the
        // state with a one-byte length prefix.
        this.saveLabel = (new StringBuffer(String.valueOf(this.forceRulers[this.playerForce]))).append("_").append(this.currentYear).append("_").append(this.month).append("_").toString();

        try {
            labelBytes = this.saveLabel.getBytes("UTF-8");
        } catch (Exception e) {
        }

        // The length is kept in one byte, so titles longer than 127 bytes read back as negative in
        // loadRecord.
        this.saveBuffer[pos++] = (byte) labelBytes.length;

        for (short i = 0; i < labelBytes.length; ++i) {
            this.saveBuffer[pos++] = labelBytes[i];
        }

        return pos;
    }

    /**
     * Pictures are grouped 100 to a record store. For example, picture 234 goes to "picture2",
     * record 35. Records are 1-based, which is why 1 is added.
     */
    public final synchronized boolean savePicture(short picture) {
        boolean saved = true;
        RecordStore store = null;

        try {
            String storeName = "picture" + picture / 100;
            store = RecordStore.openRecordStore(storeName, true, 1, true);
            store.setRecord(picture % 100 + 1, this.recordData, 0, this.recordData.length);
        } catch (Exception e) {
            saved = false;
        }

        try {
            // A record store stays open until closeRecordStore has been called once for every
            // open. The loop keeps closing until the store reports it is not open. If the open
            // failed, store is null and the resulting exception is ignored.
            for (int i = 0; i < 100; ++i) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // The picture is flagged as saved even when the write failed.
        this.pictureSaved[picture] = true;
        return saved;
    }

    public final synchronized boolean loadPicture(short picture) {
        boolean loaded = true;
        RecordStore store = null;
        // loadPicture only reads pictures flagged during this run. Anything else returns false
        // without touching storage.
        if (!this.pictureSaved[picture]) {
            return false;
        }

        try {
            String storeName = "picture" + picture / 100;
            store = RecordStore.openRecordStore(storeName, true, 1, false);
            this.recordData = store.getRecord(picture % 100 + 1);
        } catch (Exception e) {
            loaded = false;
        }

        try {
            for (int i = 0; i < 100; ++i) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Record 1 holds the name and record 2 holds the password. The first save adds both records,
     * and later saves overwrite them in place, so the two ids must stay paired.
     */
    public final synchronized void saveLogin() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("login", true, 1, true);
            byte[] nameBytes = this.loginName.getBytes("UTF-8");
            byte[] passwordBytes = this.loginPassword.getBytes("UTF-8");
            if (store.getNumRecords() <= 0) {
                store.addRecord(nameBytes, 0, nameBytes.length);
                store.addRecord(passwordBytes, 0, passwordBytes.length);
            } else {
                store.setRecord(1, nameBytes, 0, nameBytes.length);
                store.setRecord(2, passwordBytes, 0, passwordBytes.length);
            }

            try {
                for (short i = 0; i < 100; ++i) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            }
        } catch (Exception e) {
            if (store != null) {
                try {
                    for (short i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e1) {
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * If the store is empty, the current name and password are left unchanged.
     */
    public final void loadLogin() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("login", true, 1, false);
            if (store.getNumRecords() <= 0) {
                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e) {
                }

            } else {
                byte[] record = store.getRecord(1);
                this.loginName = new String(record, "UTF-8");
                record = store.getRecord(2);
                this.loginPassword = new String(record, "UTF-8");

                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e) {
                }

            }
        } catch (Exception e) {
            if (store != null) {
                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e1) {
                } catch (Exception e1) {
                }
            }

        }
    }

    /**
     * Reads record slot + 1 of the "record" store into recordSlots[slot] and fills in its display title.
     * It returns false if the store is empty or on any error.
     */
    public final synchronized boolean loadRecord(int slot) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("record", true, 1, false);
            if (store.getNumRecords() <= 0) {
                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                    return false;
                } catch (RecordStoreNotOpenException e) {
                    return false;
                }
            }

            this.recordData = store.getRecord(slot + 1);
            // the title follows the save data, whose length is stored little-endian in the first four bytes
            int pos = this.recordData[3] << 24 | this.recordData[2] << 16 & 0xff0000 | this.recordData[1] << 8 & 0xff00 | this.recordData[0] & 255;
            byte titleLength = this.recordData[pos++];
            // The title buffer is fixed at 50 bytes. The decoded string keeps any unused zero
            // bytes, and formatRecordTitle receives it as it is.
            byte[] titleBytes = new byte[50];

            for (byte i = 0; i < titleLength; ++i) {
                titleBytes[i] = this.recordData[pos++];
            }

            this.screen.recordTitles[slot] = new String(titleBytes, "UTF-8");
            this.screen.recordTitles[slot] = this.screen.formatRecordTitle(this.screen.recordTitles[slot]);
            this.screen.recordSlots[slot] = this.recordData;

            try {
                for (int i = 0; i < 100; ++i) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            }
        } catch (Exception e) {
            if (store != null) {
                try {
                    for (int i = 0; i < 100; ++i) {
                        store.closeRecordStore();
                    }
                    return false;
                } catch (RecordStoreNotOpenException e1) {
                } catch (Exception e1) {
                }
            }
            return false;
        }

        return true;
    }

    // decodes one byte with the next value of the seeded key stream
    public final byte xorByte(byte value, Random random) {
        return (byte) (value ^ random.nextInt());
    }

    /**
     * Decodes one general's record from pos and returns the position after it. Each 16-bit value
     * is stored low byte first. For morale, the kingdom byte sits between the low and high bytes,
     * so the three reads must stay in this order.
     */
    public final int readGeneralRecord(short general, byte[] data, int pos, Random random) {
        this.availability[general] = general;
        this.generalNames[general] = GameStrings.personNames[general - 1];
        this.generalServingFlags[general] = this.xorByte(data[pos++], random);
        this.generalLevels[general] = this.xorByte(data[pos++], random);
        this.generalTroopTypes[general] = this.xorByte(data[pos++], random);
        this.generalWar[general] = this.xorByte(data[pos++], random);
        byte low = this.xorByte(data[pos++], random);
        byte high = this.xorByte(data[pos++], random);
        // The low byte is masked to 0..255 so it does not sign-extend. For example, low 0xC8 and
        // high 0x01 give 0x01C8, which is 456.
        this.generalSoldiers[general] = (short) (high << 8 | low & 255);
        this.generalCharisma[general] = this.xorByte(data[pos++], random);
        this.generalHealth[general] = this.xorByte(data[pos++], random);
        // Health starts at its maximum, so maxHealth is copied from the decoded health.
        this.maxHealth[general] = this.generalHealth[general];
        this.generalIntelligence[general] = this.xorByte(data[pos++], random);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.generalDebutYears[general] = (short) (high << 8 | low & 255);
        this.generalLoyalty[general] = this.xorByte(data[pos++], random);
        low = this.xorByte(data[pos++], random);
        this.generalDebutCities[general] = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.generalExperience[general] = (short) (high << 8 | low & 255);
        this.generalWeapons[general] = this.xorByte(data[pos++], random);
        this.generalArmors[general] = this.xorByte(data[pos++], random);
        this.generalMarked[general] = false;
        return pos;
    }

    /**
     * Decodes one city record and resets its runtime counters. assignedGenerals[city] gets a fresh
     * 10-slot array, and cityDefense starts at 100.
     */
    public final int readCityRecord(byte city, byte[] data, int pos, Random random) {
        this.cityIds[city] = city;
        this.cityNames[city] = GameStrings.placeNames[city];
        byte low = this.xorByte(data[pos++], random);
        byte high = this.xorByte(data[pos++], random);
        this.cityOwners[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.cityGovernors[city] = (short) (high << 8 | low & 255);
        this.cityLoyalty[city] = this.xorByte(data[pos++], random);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.gold[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.cityFood[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.cityFarming[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.cityCommerce[city] = (short) (high << 8 | low & 255);
        byte byte0 = this.xorByte(data[pos++], random);
        byte byte1 = this.xorByte(data[pos++], random);
        byte byte2 = this.xorByte(data[pos++], random);
        byte byte3 = this.xorByte(data[pos++], random);
        // Four bytes are stored little-endian. Each byte above the lowest is masked after shifting
        // so that sign extension cannot spill into the higher bits.
        this.cityPopulation[city] = byte3 << 24 | byte2 << 16 & 0xff0000 | byte1 << 8 & 0xff00 | byte0 & 255;
        this.cityDisasterProtection[city] = this.xorByte(data[pos++], random);
        this.assignedGenerals[city] = new short[10];
        this.cityGeneralCounts[city] = 0;
        this.cityHiddenCounts[city] = 0;
        this.cityFoundCounts[city] = 0;
        this.citySoldiers[city] = 0;
        this.cityDefense[city] = 100;
        this.cityTreasures[city] = 0;
        this.cityFacilities[city] = this.xorByte(data[pos++], random);
        this.cityExtraStatA[city] = this.xorByte(data[pos++], random);
        this.cityExtraStat[city] = this.xorByte(data[pos++], random);
        return pos;
    }

    /**
     * Reads the bundled resource into saveBuffer and decodes it in a fixed order. Every later read
     * uses the next value of one Random stream, so records must be read in exactly the order they
     * were written. Reordering or skipping one call shifts the key for every byte after it.
     */
    public final synchronized void loadResources() {
        try {
            InputStream in = this.getClass().getResourceAsStream("/lib200.jg");
            byte[] data = this.saveBuffer;
            for (int n = 0, count; n < data.length && (count = in.read(data, n, data.length - n)) > 0; n += count) {
            }
            // A fixed seed makes the key stream repeat on every run, so the same resource decodes
            // to the same values each time.
            Random random = new Random(88L);
            // Record 240 comes first. The loop then reads pairs: 480 - general, then general. For
            // general = 1 that is 479 and then 1, and for general = 239 it is 241 and then 239.
            // Together with 240 this covers ids 1 to 479 once each.
            int pos = this.readGeneralRecord((short) 240, data, 0, random);

            for (short general = 1; general < 240; ++general) {
                // The inner call runs first and returns the position where the outer call starts,
                // so the higher id of each pair is decoded before the lower one.
                pos = this.readGeneralRecord(general, data, this.readGeneralRecord((short) (480 - general), data, pos, random), random);
            }

            for (byte city = 1; city < 47; ++city) {
                pos = this.readCityRecord(city, data, pos, random);
            }

            // Forces 1 to 19 are read here, although the arrays have 21 slots and buildSaveData
            // writes force ids up to 20.
            for (byte force = 1; force < 20; ++force) {
                byte low = this.xorByte(data[pos++], random);
                byte high = this.xorByte(data[pos++], random);
                this.forceIds[force] = force;
                this.forceRulers[force] = (short) (high << 8 | low & 255);
                this.forceCityCounts[force] = 0;
                this.forceCities[force] = new byte[47];
            }

            in.close();
        } catch (Exception e) {
        }

        // A city joins a force's list when its owner equals that force's kind value.
        // forceCities[force] holds 47 entries, which is enough for cities 1 to 46.
        for (byte city = 1; city < 47; ++city) {
            for (byte force = 1; force < 20; ++force) {
                if (this.cityOwners[city] == this.forceRulers[force]) {
                    this.forceCities[force][this.forceCityCounts[force]++] = this.cityIds[city];
                }
            }
        }

        // Only generals whose generalDebutYears value is exactly 190 are placed into cities.
        // generalDebutCities holds the city index here. A zero generalServingFlags puts the general in the
        // free list, which grows through appendShort. Any other value adds the general to
        // assignedGenerals and adds its strength to the city's soldier count.
        for (short general = 1; general < 480; ++general) {
            if (this.generalDebutYears[general] == 190) {
                byte city = this.generalDebutCities[general];
                if (this.generalServingFlags[general] == 0) {
                    this.cityHiddenGenerals[city] = this.appendShort(this.cityHiddenGenerals[city], this.cityHiddenCounts[city], this.availability[general]);
                    this.cityHiddenCounts[city]++;
                } else {
                    // assignedGenerals[city] was created with 10 slots in readCityRecord, so more
                    // than 10 placed generals in one city overflows it.
                    this.assignedGenerals[city][this.cityGeneralCounts[city]++] = this.availability[general];
                    this.citySoldiers[city] += this.generalSoldiers[general];
                }
            }
        }
    }
}

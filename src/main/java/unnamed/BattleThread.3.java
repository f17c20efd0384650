package unnamed;
import java.util.Random;

public final class BattleThread
extends Thread
{
    public short[] slotIds = new short[21];

    /**
     * Each entry is the length of the matching row of groupItemIds, so both arrays have 20
     * entries. Null rows (0, 13–15, 17, 18) have a count of 0; a loop must check the count before
     * it touches the row.
     */
    public byte[] groupCounts = new byte[]{0, 15, 6, 10, 5, 3, 9, 7, 5, 2, 1, 1, 3, 0, 0, 0, 2, 0, 0, 1};
    /**
     * The row index is a group number. The ids in a row are indexes into the 483-entry per-general
     * arrays. Every id is below 483.
     */
    public short[][] groupItemIds = new short[][]{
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
    public byte[] flagBytes = new byte[47];
    public String[] unitNames = new String[47];
    public short[] cityOwners = new short[47];
    public short[] targetIds = new short[47];
    public byte[] levels = new byte[47];
    public short[] gold = new short[47];
    public short[] baseSpeed = new short[47];
    public short[] unitRange = new short[47];
    public short[] armorBonus = new short[47];
    public int[] cityGold = new int[47];
    public byte[] unitFlags = new byte[47];
    public byte[] unitCounts = new byte[47];
    public byte[] auxCount = new byte[47];
    public byte[] actionTimers = new byte[47];
    public short[] cityPower = new short[47];
    public short[] bonuses = new short[47];
    public byte[] unitFlags2 = new byte[47];
    public byte[] traits = new byte[47];
    public byte[] generalStamina = new byte[47];
    public byte[] cityExtraStat = new byte[47];
    /**
     * Each city has room for 10 generals, the same as the other 10-entry selection arrays.
     */
    public short[][] assignedGenerals = new short[47][10];
    public short[][] cellRows = new short[47][];
    public short[][] altIds = new short[47][];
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
    public byte[] cityDefense = new byte[483];
    public byte[] ageOf = new byte[483];
    public short[] generalStrength = new short[483];
    public byte[] maxHealth = new byte[483];
    public byte[] unitHealth = new byte[483];
    public byte[] cardAttack = new byte[483];
    public byte[] ability = new byte[483];
    public byte[] fameLevels = new byte[483];
    public byte cardPriority[] = new byte[483];
    public short[] unitCosts = new short[483];
    public byte[] extraStatB = new byte[483];
    public short[] contributions = new short[483];
    public byte[] altKindIndex = new byte[483];
    public byte[] generalKingdoms = new byte[483];
    public boolean[] unitReady = new boolean[483];
    public byte[] itemStacks = new byte[483];

    public byte allyCount = 0;
    /**
     * Both arrays have 19 slots. allyCount says how many of the allies slots are filled.
     */
    public byte[] allies = new byte[19];
    public byte[] kingdomValues = new byte[19];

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
    public short[] pairIds = new short[2];
    public byte[] pairKinds = new byte[2];
    public short[] pairValues = new short[2];
    public String[] pairLabels = new String[2];

    public Random random = new Random();
    public byte phase = 0;
    public short[] selectedIds = new short[10];
    public byte[] flags = new byte[20];
    public byte stateLevel = 1;
    public short currentYear = 190;
    public byte currentMonth = 0;
    public byte turnCounter = 0;
    public boolean dirty = true;
    public boolean busy = true;
    public boolean displayEnabled = true;
    public short[] secondaryIds = new short[10];
    public byte selectedCount = 0;
    public byte[] extraFlags = new byte[20];
    public byte[] candidates = new byte[47];
    public boolean refreshFlag = true;
    public short[] activeUnits = new short[10];
    public short[] allyIds = new short[10];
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
    public byte[] allyX = new byte[10];
    public byte[] allyY = new byte[10];
    public byte[] allyX2 = new byte[10];
    public byte[] allyY2 = new byte[10];
    public byte[] enemyStates = new byte[10];
    public byte[] unitStates = new byte[10];
    public byte cursorIndex = 0;
    /**
     * There are 7 rows of 16 bytes, matching bitRowCount and bitRowLength.
     */
    public byte[][] bitRows = new byte[][]{new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16], new byte[16]};
    public byte bitRowLength = 16;
    public byte bitRowCount = 7;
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
    public byte bonusCharges = 0;
    public byte bonusTimer = 0;
    public short[] bonusA = new short[4];
    public short[] bonusB = new short[4];
    public byte[] cityAdvisors = new byte[4];
    public byte bonusIndex = 0;
    public boolean cityRefreshNeeded = false;
    public byte backupTurn = 0;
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

    public short[] summaryValues = new short[3];
    /**
     * The buffer is 10240 bytes (10 KiB).
     */
    public byte[] saveBuffer = new byte[10240];

    public boolean[] generalFlags = new boolean[483];
    /**
     * 608 is 32 × 19, one byte for each cell of the board. The cell at (x, y) is at index y × 32 +
     * x; for example, (5, 2) is at 69.
     */
    public byte[] baseTiles = new byte[608];
    public byte[] overlayTiles = new byte[608];

    private final byte[] lookupBytes = new byte[]{1, 3, 4};

    public boolean[] optionFlags = new boolean[3];

    /**
     * All state is set up by the field initializers. Nothing here starts the thread.
     */
    public BattleThread() {
    }

}

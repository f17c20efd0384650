package unnamed;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleThread extends Thread {
    public boolean running = false;
    public byte[] forceIds = new byte[21];
    public short[] kinds = new short[21];
    public byte[] forceCityCounts = new byte[21];
    public byte[][] forceCities = new byte[21][];
    public byte[] preferredGeneralCounts;
    public short[][] groupItemIds;
    public byte[] cityIds;
    public String[] cityNames;
    public short[] cityOwners;
    public short[] targetIds;
    public byte[] levels;
    public short[] gold;
    public short[] baseSpeed;
    public short[] food;
    public short[] population;
    public int[] unitFlags;
    public byte[] cityStatus;
    public byte[] cityGeneralCounts;
    public byte[] cityFreeCounts;
    public byte[] cityCaptiveCounts;
    public short[] citySoldiers;
    public short[] bonuses;
    public byte[] actionTimers;
    public byte[] traits;
    public byte[] cityStamina;
    public byte[] cityLoyalty;
    public short[][] cityGenerals;
    public short[][] cityFreeGenerals;
    public short[][] cityCaptives;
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
    public short[] unitMorale;
    public byte[] generalSkill;
    public short[] contributions;
    public byte[] altKindIndex;
    public byte[] generalKingdoms;
    public boolean[] unitReady;
    public byte[] unitFlags2;
    public byte allyCount;
    public byte[] allies;
    public byte[] allyRelations;
    public byte aiMode;
    public GameCanvas screen;
    public byte activeUnit;
    public byte actorId;
    public short currentUnit;
    public short enemyIndex;
    public byte[] flags;
    public byte currentMonth;
    public short currentYear;
    public byte difficulty;
    public boolean busy;
    public String label;
    public byte[] scratchBytes;
    public byte boardSize;
    public byte[][] bitRows;
    public byte actionPoints;
    public byte[][] curPieceRow;
    public byte[][] colTable;
    public byte[][] unitOrders;
    public boolean[][] markedCells;
    public boolean[][] reachableCells;
    public byte bonusTimer;
    public byte pendingTactic;
    public boolean attackMode;
    public short attackMultA;
    public short attackDivA;
    public short attackMultB;
    public short attackDivB;
    public byte[] saveBuffer;
    public byte[] recordData;
    public boolean[] pictureSaved;
    public String saveLabel;
    public String loginName;
    public String loginPassword;

    /**
     * This checks whether an opponent marker (bit 64) sits one or two columns to either side of
     * piece 1 in its own row. The column bounds only guard the left side and the right side up to
     * column 6.
     */
    public final boolean isThreatened() {
        byte col = this.curPieceRow[1][0];
        byte row = this.colTable[1][0];
        if (col >= 2 && (this.bitRows[row][col - 2] & 64) != 0 || col >= 1 && (this.bitRows[row][col - 1] & 64) != 0
                || col < 5 && (this.bitRows[row][col + 2] & 64) != 0 || col < 6 && (this.bitRows[row][col + 1] & 64) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Plan A. If the main piece's left neighbourhood is occupied, spend action points and queue
     * tactic 14. If the other side scores over 100 while threatened, or in the late game from turn
     * 4, set every order to 2 and stop. Otherwise every unit gets order 1.
     */
    public final void planOpeningA(int turn) {
        byte col = this.curPieceRow[0][0];
        byte row = this.colTable[0][0];
        if (this.actionPoints >= 12 && row > 0 && row < 6 && col > 1 && ((this.bitRows[row - 1][col - 2] & 64) != 0 || (this.bitRows[row][col - 2] & 64) != 0
                || (this.bitRows[row + 1][col - 2] & 64) != 0 || (this.bitRows[row - 1][col - 1] & 64) != 0 || (this.bitRows[row][col - 1] & 64) != 0
                || (this.bitRows[row + 1][col - 1] & 64) != 0)) {
            this.actionPoints -= 12;
            this.actionPoints -= 12;
            this.screen.tacticTriggered = true;
            this.pendingTactic = 14;
        }
        short sideScore = this.sumSideScores(true);
        short otherScore;
        if ((otherScore = this.sumSideScores(false)) > 100 && this.isThreatened()) {
            for (byte slot = 0; slot < this.boardSize; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        if (this.isEndgame() && turn >= 4 && (this.actionPoints < 12 || this.isThreatened())) {
            for (byte slot = 0; slot < this.boardSize; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        // At 10 or more points, an occupied cell in columns 7 and 8 of rows 2 to 4 costs 10 points
        // and starts bonusTimer at 83. Below 10 points, threats are checked instead.
        if (this.actionPoints >= 10) {
            if ((this.bitRows[2][7] & 64) != 0 || (this.bitRows[2][8] & 64) != 0 || (this.bitRows[3][7] & 64) != 0 || (this.bitRows[3][8] & 64) != 0
                    || (this.bitRows[4][7] & 64) != 0 || (this.bitRows[4][8] & 64) != 0) {
                this.actionPoints -= 10;
                this.bonusTimer = 83;
            }
        } else {
            this.checkThreats();
        }
        for (byte slot = 0; slot < this.boardSize; ++slot) {
            this.unitOrders[1][slot] = 1;
        }
        // When this side is weak (score under 50) and the enemy outclasses the current unit by
        // more than 20 attack with at least equal health, unit 0 gets order 0.
        if (sideScore < 50 && this.cardAttack[this.enemyIndex] > this.cardAttack[this.currentUnit] + 20 && this.unitHealth[this.enemyIndex] >= this.unitHealth[this.currentUnit]) {
            this.unitOrders[1][0] = 0;
        }
    }

    /**
     * Plan B holds every unit except 0 (order 0) and sends unit 0 alone with order 1, unless the
     * same weakness rule cancels it.
     */
    public final void planOpeningB(int turn) {
        byte col = this.curPieceRow[0][0];
        byte row = this.colTable[0][0];
        if (this.actionPoints >= 12 && row > 0 && row < 6 && col > 1 && ((this.bitRows[row - 1][col - 2] & 64) != 0 || (this.bitRows[row][col - 2] & 64) != 0
                || (this.bitRows[row + 1][col - 2] & 64) != 0 || (this.bitRows[row - 1][col - 1] & 64) != 0 || (this.bitRows[row][col - 1] & 64) != 0
                || (this.bitRows[row + 1][col - 1] & 64) != 0)) {
            this.actionPoints -= 12;
            this.actionPoints -= 12;
            this.screen.tacticTriggered = true;
            this.pendingTactic = 14;
        }
        if (this.isEndgame() && turn >= 4 && (this.actionPoints < 12 || this.isThreatened())) {
            for (byte slot = 0; slot < this.boardSize; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        short sideScore = this.sumSideScores(true);
        this.checkThreats();
        for (byte slot = 1; slot < this.boardSize; ++slot) {
            this.unitOrders[1][slot] = 0;
        }
        this.unitOrders[1][0] = 1;
        if (sideScore < 50 && this.cardAttack[this.enemyIndex] > this.cardAttack[this.currentUnit] + 20 && this.unitHealth[this.enemyIndex] >= this.unitHealth[this.currentUnit]) {
            this.unitOrders[1][0] = 0;
        }
    }

    /**
     * Plan C keys off piece 1 and spends 12 points once. Attack mode is entered when the other
     * side's score is more than twice this side's. Once it is on, it stays on and skips this block
     * on later calls, and all units except 0 are held.
     */
    public final void planOpeningC(int turn) {
        byte col = this.curPieceRow[1][0];
        byte row = this.colTable[1][0];
        if (this.actionPoints >= 12 && row > 0 && row < 6 && col > 1 && ((this.bitRows[row - 1][col - 2] & 64) != 0 || (this.bitRows[row][col - 2] & 64) != 0
                || (this.bitRows[row + 1][col - 2] & 64) != 0 || (this.bitRows[row - 1][col - 1] & 64) != 0 || (this.bitRows[row][col - 1] & 64) != 0
                || (this.bitRows[row + 1][col - 1] & 64) != 0)) {
            this.actionPoints -= 12;
            this.screen.tacticTriggered = true;
            this.pendingTactic = 14;
        }
        if (this.isEndgame() && turn >= 4 && (this.actionPoints < 12 || this.isThreatened())) {
            for (byte slot = 0; slot < this.boardSize; ++slot) {
                this.unitOrders[1][slot] = 2;
            }
            return;
        }
        short sideScore = this.sumSideScores(true);
        short otherScore = this.sumSideScores(false);
        this.checkThreats();
        if (!this.attackMode) {
            for (byte slot = 0; slot < this.boardSize; ++slot) {
                this.unitOrders[1][slot] = 1;
            }
            if (otherScore > sideScore * 2) {
                this.attackMode = true;
            } else {
                this.checkAdjacentThreats();
            }
            if (this.attackMode) {
                for (byte slot = 1; slot < this.boardSize; ++slot) {
                    this.unitOrders[1][slot] = 0;
                }
            }
        }
        if (sideScore < 50 && this.cardAttack[this.enemyIndex] > this.cardAttack[this.currentUnit] + 20 && this.unitHealth[this.enemyIndex] >= this.unitHealth[this.currentUnit]) {
            this.unitOrders[1][0] = 0;
        }
    }

    /**
     * Returns 3 when the attacker can strike the target directly. Returns 0 or 1 when one of the
     * damage estimates would finish the defender. Returns 4 or 2 when the attacker is weak (under
     * 50 health) and its scaled attack times health is below the defender's. Returns 0 when it
     * leads by 20 or more health and at least matches in strength, and 1 otherwise.
     */
    public final byte rateMatchup(short attacker, short defender) {
        if (this.canAttackTarget(attacker, defender)) {
            return 3;
        }
        if (this.unitHealth[defender] - this.computeMinDamage(attacker, this.attackMultB, this.attackDivA) <= 0) {
            return 0;
        }
        if (this.unitHealth[defender] - this.computeCounterDamage(attacker, this.attackMultB, this.attackDivA) <= 0) {
            return 1;
        }
        if (this.unitHealth[attacker] < 50 && this.cardAttack[attacker] * this.unitHealth[attacker] * this.attackMultB / this.attackDivA < this.cardAttack[defender] * this.unitHealth[defender] * this.attackMultA / this.attackDivB) {
            if (this.unitHealth[attacker] > 15) {
                return 4;
            }
            if (this.unitHealth[defender] - this.computeStrikeDamage(attacker, this.attackMultB, this.attackDivA) <= 0) {
                return 2;
            }
        }
        if (this.unitHealth[attacker] - this.unitHealth[defender] >= 20 && this.cardAttack[attacker] * this.unitHealth[attacker] * this.attackMultB / this.attackDivA >= this.cardAttack[defender] * this.unitHealth[defender] * this.attackMultA / this.attackDivB) {
            return 0;
        }
        return 1;
    }

    /**
     * Sum of ability, attack and fame, plus a step bonus for each at 70, 80, 90 and 95. For
     * example, ability 92, attack 85 and fame 60 score 237 + 70 + 20 = 327.
     */
    public final int rateUnit(short general) {
        int score = this.ability[general] + this.cardAttack[general] + this.fameLevels[general];
        if (this.ability[general] >= 95) {
            score += 100;
        } else if (this.ability[general] >= 90) {
            score += 70;
        } else if (this.ability[general] >= 80) {
            score += 40;
        } else if (this.ability[general] >= 70) {
            score += 20;
        }

        if (this.cardAttack[general] >= 95) {
            score += 50;
        } else if (this.cardAttack[general] >= 90) {
            score += 30;
        } else if (this.cardAttack[general] >= 80) {
            score += 20;
        } else if (this.cardAttack[general] >= 70) {
            score += 10;
        }

        if (this.fameLevels[general] >= 95) {
            score += 50;
        } else if (this.fameLevels[general] >= 90) {
            score += 40;
        } else if (this.fameLevels[general] >= 80) {
            score += 20;
        } else if (this.fameLevels[general] >= 70) {
            score += 10;
        }

        return score;
    }

    /**
     * If no general is found, general 0 in city 0 is assigned, because the best-so-far values
     * start at 0.
     */
    public final void pickTarget(byte forceId) {
        int bestScore = -1;
        short bestGeneral = 0;
        byte bestCity = 0;

        // a preferred general found in one of the force's cities wins outright
        for (int preferred = 0; preferred < this.preferredGeneralCounts[forceId]; ++preferred) {
            for (int cityIndex = 0; cityIndex < this.forceCityCounts[forceId]; ++cityIndex) {
                byte city = this.forceCities[forceId][cityIndex];
                for (int slot = 0; slot < this.cityGeneralCounts[city]; ++slot) {
                    short general;
                    if ((general = this.cityGenerals[city][slot]) == this.groupItemIds[forceId][preferred]) {
                        this.assignUnitSlot(forceId, city, general);
                        return;
                    }
                }
            }
        }

        for (int cityIndex = 0; cityIndex < this.forceCityCounts[forceId]; ++cityIndex) {
            byte city = this.forceCities[forceId][cityIndex];
            for (int slot = 0; slot < this.cityGeneralCounts[city]; ++slot) {
                short general = this.cityGenerals[city][slot];
                int score;
                // The comparison is strict, so on a tie the first general found keeps the slot.
                if ((score = this.rateUnit(general)) > bestScore) {
                    bestScore = score;
                    bestGeneral = general;
                    bestCity = city;
                }
            }
        }

        this.assignUnitSlot(forceId, bestCity, bestGeneral);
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
            this.saveBuffer[pos++] = this.flags[i];
        }

        this.saveBuffer[pos++] = this.activeUnit;
        this.saveBuffer[pos++] = this.actorId;
        this.saveBuffer[pos++] = this.difficulty;
        this.saveBuffer[pos++] = this.currentMonth;
        // The year is stored low byte first.
        this.saveBuffer[pos++] = (byte) (this.currentYear & 255);
        this.saveBuffer[pos++] = (byte) (this.currentYear >> 8);
        this.saveBuffer[pos++] = this.aiMode;

        // For each city, writeUnitState is assumed to record the three list counts. The three id
        // lists follow in this order: generals, captives, free generals. A reader must use the
        // same order.
        for (short city = 1; city < 47; ++city) {
            pos = this.writeUnitState((byte) city, this.saveBuffer, pos);

            for (short i = 0; i < this.cityGeneralCounts[city]; ++i) {
                pos = this.writeShort(this.cityGenerals[city][i], this.saveBuffer, pos);
            }

            for (short i = 0; i < this.cityCaptiveCounts[city]; ++i) {
                pos = this.writeShort(this.cityCaptives[city][i], this.saveBuffer, pos);
            }

            for (short i = 0; i < this.cityFreeCounts[city]; ++i) {
                pos = this.writeShort(this.cityFreeGenerals[city][i], this.saveBuffer, pos);
            }
        }

        for (short general = 1; general < 480; ++general) {
            pos = this.writePreset(general, this.saveBuffer, pos);
        }

        pos = this.writePresets(this.saveBuffer, pos);

        for (short force = 1; force <= 20; ++force) {
            pos = this.writeIconId((byte) force, this.saveBuffer, pos);
        }

        this.saveBuffer[pos++] = this.allyCount;

        for (short i = 0; i < this.allyCount; ++i) {
            this.saveBuffer[pos++] = this.allies[i];
            this.saveBuffer[pos++] = this.allyRelations[i];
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
        this.saveLabel = (new StringBuffer(String.valueOf(this.kinds[this.activeUnit]))).append("_").append(this.currentYear).append("_").append(this.currentMonth).append("_").toString();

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
     * Reads record 1 of the "record" store into recordSlots[slot] and fills in its display title.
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

            this.recordData = store.getRecord(1);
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
    public final int readUnitRecord(short general, byte[] data, int pos, Random random) {
        this.availability[general] = general;
        this.generalNames[general] = GameStrings.personNames[general - 1];
        this.unitFlags2[general] = this.xorByte(data[pos++], random);
        this.cityDefense[general] = this.xorByte(data[pos++], random);
        this.ageOf[general] = this.xorByte(data[pos++], random);
        this.cardAttack[general] = this.xorByte(data[pos++], random);
        byte low = this.xorByte(data[pos++], random);
        byte high = this.xorByte(data[pos++], random);
        // The low byte is masked to 0..255 so it does not sign-extend. For example, low 0xC8 and
        // high 0x01 give 0x01C8, which is 456.
        this.generalStrength[general] = (short) (high << 8 | low & 255);
        this.fameLevels[general] = this.xorByte(data[pos++], random);
        this.unitHealth[general] = this.xorByte(data[pos++], random);
        // Health starts at its maximum, so maxHealth is copied from the decoded health.
        this.maxHealth[general] = this.unitHealth[general];
        this.ability[general] = this.xorByte(data[pos++], random);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.contributions[general] = (short) (high << 8 | low & 255);
        this.cardPriority[general] = this.xorByte(data[pos++], random);
        low = this.xorByte(data[pos++], random);
        this.generalKingdoms[general] = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.unitMorale[general] = (short) (high << 8 | low & 255);
        this.generalSkill[general] = this.xorByte(data[pos++], random);
        this.altKindIndex[general] = this.xorByte(data[pos++], random);
        this.unitReady[general] = false;
        return pos;
    }

    /**
     * Decodes one city record and resets its runtime counters. cityGenerals[city] gets a fresh
     * 10-slot array, and bonuses starts at 100.
     */
    public final int readPieceRecord(byte city, byte[] data, int pos, Random random) {
        this.cityIds[city] = city;
        this.cityNames[city] = GameStrings.placeNames[city];
        byte low = this.xorByte(data[pos++], random);
        byte high = this.xorByte(data[pos++], random);
        this.cityOwners[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.targetIds[city] = (short) (high << 8 | low & 255);
        this.levels[city] = this.xorByte(data[pos++], random);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.gold[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.baseSpeed[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.food[city] = (short) (high << 8 | low & 255);
        low = this.xorByte(data[pos++], random);
        high = this.xorByte(data[pos++], random);
        this.population[city] = (short) (high << 8 | low & 255);
        byte byte0 = this.xorByte(data[pos++], random);
        byte byte1 = this.xorByte(data[pos++], random);
        byte byte2 = this.xorByte(data[pos++], random);
        byte byte3 = this.xorByte(data[pos++], random);
        // Four bytes are stored little-endian. Each byte above the lowest is masked after shifting
        // so that sign extension cannot spill into the higher bits.
        this.unitFlags[city] = byte3 << 24 | byte2 << 16 & 0xff0000 | byte1 << 8 & 0xff00 | byte0 & 255;
        this.cityStatus[city] = this.xorByte(data[pos++], random);
        this.cityGenerals[city] = new short[10];
        this.cityGeneralCounts[city] = 0;
        this.cityFreeCounts[city] = 0;
        this.cityCaptiveCounts[city] = 0;
        this.citySoldiers[city] = 0;
        this.bonuses[city] = 100;
        this.actionTimers[city] = 0;
        this.traits[city] = this.xorByte(data[pos++], random);
        this.cityStamina[city] = this.xorByte(data[pos++], random);
        this.cityLoyalty[city] = this.xorByte(data[pos++], random);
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
            in.read(data);
            // A fixed seed makes the key stream repeat on every run, so the same resource decodes
            // to the same values each time.
            Random random = new Random(88L);
            // Record 240 comes first. The loop then reads pairs: 480 - general, then general. For
            // general = 1 that is 479 and then 1, and for general = 239 it is 241 and then 239.
            // Together with 240 this covers ids 1 to 479 once each.
            int pos = this.readUnitRecord((short) 240, data, 0, random);

            for (short general = 1; general < 240; ++general) {
                // The inner call runs first and returns the position where the outer call starts,
                // so the higher id of each pair is decoded before the lower one.
                pos = this.readUnitRecord(general, data, this.readUnitRecord((short) (480 - general), data, pos, random), random);
            }

            for (byte city = 1; city < 47; ++city) {
                pos = this.readPieceRecord(city, data, pos, random);
            }

            // Forces 1 to 19 are read here, although the arrays have 21 slots and buildSaveData
            // writes force ids up to 20.
            for (byte force = 1; force < 20; ++force) {
                byte low = this.xorByte(data[pos++], random);
                byte high = this.xorByte(data[pos++], random);
                this.forceIds[force] = force;
                this.kinds[force] = (short) (high << 8 | low & 255);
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
                if (this.cityOwners[city] == this.kinds[force]) {
                    this.forceCities[force][this.forceCityCounts[force]++] = this.cityIds[city];
                }
            }
        }

        // Only generals whose contributions value is exactly 190 are placed into cities.
        // generalKingdoms holds the city index here. A zero unitFlags2 puts the general in the
        // free list, which grows through appendShort. Any other value adds the general to
        // cityGenerals and adds its strength to the city's soldier count.
        for (short general = 1; general < 480; ++general) {
            if (this.contributions[general] == 190) {
                byte city = this.generalKingdoms[general];
                if (this.unitFlags2[general] == 0) {
                    this.cityFreeGenerals[city] = this.appendShort(this.cityFreeGenerals[city], this.cityFreeCounts[city], this.availability[general]);
                    this.cityFreeCounts[city]++;
                } else {
                    // cityGenerals[city] was created with 10 slots in readPieceRecord, so more
                    // than 10 placed generals in one city overflows it.
                    this.cityGenerals[city][this.cityGeneralCounts[city]++] = this.availability[general];
                    this.citySoldiers[city] += this.generalStrength[general];
                }
            }
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread
{

	public boolean running = false;
	public byte[] kinds = new byte[21];
	public short[] slotIds = new short[21];
	public byte[] groupSizes = new byte[21];
	public byte[][] groupMembers = new byte[21][];
	public short[][] shortMatrix;
	public byte[] byteTable;
	public String[] stringTable;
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
	public byte[] cityMarks;
	public short[][] assignedGenerals;
	public short[][] cellRows;
	public short[][] altIds;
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
	public byte[] loyalties;
	public short[] extraStatA;
	public byte[] extraStatB;
	public byte[] altKindIndex;
	public byte allyCount;
	public byte[] allies;
	public byte[] allyTurns;
	public byte aiMode;
	public short[] recordRulers;
	public byte[] recordMonths;
	public short[] recordYears;
	public String[] recordNames;
	public GameCanvas screen;
	public byte phase;
	public byte activeUnit;
	public byte currentGroup;
	public byte targetFaction;
	public byte actorId;
	public byte targetCity;
	public byte lastCity;
	public short currentUnit;
	public short enemyIndex;
	public short[] generalList;
	public byte generalListSize;
	public byte[] flags;
	public byte month;
	public short year;
	public byte zeroFlagCount;
	public byte actionsLeft;
	public boolean dirty;
	public boolean busy;
	public String label;
	public boolean resetPending;
	public short[] shortTable;
	public byte modeCode;
	public int lastAmount;
	public int scratchValue;
	public byte[] markBuffer;
	public byte[] slotBuffer;
	public byte cursorIndex;
	public byte cursorOffset;
	public boolean repaintRequested;
	public byte[] orderBuffer;
	public byte[] statusBuffer;
	public byte selectionIndex;
	public byte selectionOffset;
	public short rangeStart;
	public short rangeEnd;
	public byte statKind;
	public short baseAttack;
	public short baseDefense;
	public short attackBonus;
	public short baseMaxFood;
	public short[] lowValues;
	public short[] highValues;
	public byte pageIndex;
	public byte pageCount;
	public byte[][] grid;
	public byte[] candidates;
	public byte[][] bitRows;
	public byte actionType;
	public byte scriptStep;
	public byte backupTurn;
	public short[] customValues;
	public byte[] db;

	/**
	 * Returns a new array of length p2 + 1 holding the first p2 entries and p3 at the end. p1 must
	 * hold at least p2 entries.
	 */
	public final short[] appendShort(short p1[], byte p2, short p3) {
		short result[];

		result = new short[p2 + 1];

		byte i;
		for (i = 0; i < p2; i++)
			result[i] = p1[i];

		result[i] = p3;
		return result;
	}

	public final void beginAction(byte p1)
	{
		activeUnit = p1;
		phase = 1;
		screen.setView((byte) 4);
	}
	// ========================================================
	// Checks whether the city's owner is one of the allied
	// rulers.
	// ========================================================
	public final boolean isInGroup(byte p1) {
		byte i;

		for (i = 0; i < allyCount; i = (byte) (i + 1))
			if (cityOwners[p1] == slotIds[allies[i]])
				return true;
		return false;
	}
	public final short sumWeight(short p1[], byte p2) {
		short result;
		byte i;

		result = 0;

		for (i=0; (i<p2); i++)
			result += generalStrength[p1[i]];

		return result;
	}
	public final void addFatigue(short p1, byte p2) {
		bonuses[p2] += p1;

		// Gold drops by one fifth of p1, rounded up; p1 = 12 costs 3.
		gold[p2] -= (p1 + 4) / 5;

		cityGold[p2] -= p1;
	}
	// ========================================================
	// UI UPDATE - switches the screen view and requests
	// a repaint of the GameCanvas.
	// ========================================================
	public final void refreshScreen(byte p1) {
		screen.setView(p1);
		((Canvas)screen).repaint();
		repaintRequested = true;
	}
	public final void resetState() {
		scriptStep = 0;

		actionType = 0;

		dirty = true;

		busy = true;

		lastCity = actorId;

		resetPending = true;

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

		if (cityOwners[actorId] != slotIds[activeUnit])
			selectFullHpUnit();

		refreshScreen((byte) 6);
	}
	public final void closeMenu() {
		screen.dismissMenu();
		refreshScreen((byte) 4);
	}
	public final void advanceUnit() {
		actorId = targetCity;
		scriptStep++;
		runScript();
	}
	public final void markTarget() {
		enemyIndex = currentUnit;
		refreshScreen((byte) 7);
	}
	public final void actOnTarget() {
		assignToCity(currentUnit, actorId);
		scriptStep++;
		runScript();
	}
	public final void finishAction() {
		assignToCity(currentUnit, actorId);
		showText(currentUnit, GameStrings.cityEventTexts[2][3]);
		currentUnit = generalList[0];
		scriptStep = 6;
	}
	public final void recruitUnit() {
		applyAction(actorId, currentUnit);
		refreshScreen((byte) 11);
		scriptStep++;
	}
	public final void showText(short p1, String p2) {
		this.label = p2;
		refreshScreen((byte) 10);
	}
	public final void attemptCapture() {
		if (addSubordinate(actorId, currentUnit, enemyIndex))
			showText(currentUnit, GameStrings.cityEventTexts[2][0]);
		else
			showText(currentUnit, GameStrings.cityEventTexts[2][1]);
		scriptStep++;
	}
	public final void deployUnit() {
		promoteLeader(currentUnit, actorId);
		scriptStep++;
		showText(currentUnit, GameStrings.cityEventTexts[2][3]);
	}
	public final void moveToFront() {
		int i;

		for (i=0; (i<generalListSize); i++)

			if (generalList[i] == currentUnit)
			{
				generalList[i] = generalList[0];

				generalList[0] = currentUnit;
			}

		scriptStep++;

		showText(currentUnit, GameStrings.cityEventTexts[0][2]);
	}
	public final void clampPoints() {
		if (lastAmount > gold[actorId])
			lastAmount = gold[actorId];
		refreshScreen((byte) 13);
	}
	public final void loadStrength() {
		lastAmount = computeSkillScore(currentUnit);
		clampPoints();
	}
	public final void loadAgility() {
		lastAmount = computeCost(currentUnit);
		clampPoints();
	}
	public final void addAttackBonus(byte p1, short p2, int p3) {
		int growth;

		growth = computeAmount(p2, p3);

		gold[p1] -= p3;

		unitRange[p1] += growth;

		// Range is capped at 999 and level at 99, each after the growth is added.
		if (unitRange[p1] > 999)
			unitRange[p1] = 999;

		if (levels[p1] < 99)
			levels[p1] += 1;

		lastAmount = (int)growth;
	}
	public final void buyAttack() {
		addAttackBonus(actorId, currentUnit, lastAmount);
		showText(currentUnit, GameStrings.cityEventTexts[3][0] + lastAmount);
		scriptStep++;
	}
	public final void addArmorBonus(byte p1, short p2, int p3) {
		int growth;

		growth = computeAmount(p2, p3);

		gold[p1] -= p3;

		armorBonus[p1] += growth;

		if (armorBonus[p1] > 999)
			armorBonus[p1] = 999;

		if (levels[p1] < 99)
			levels[p1] += 1;

		lastAmount = (int)growth;
	}
	public final void buyArmor() {
		addArmorBonus(actorId, currentUnit, lastAmount);
		showText(currentUnit, GameStrings.cityEventTexts[3][1] + lastAmount);
		scriptStep++;
	}
	public final void addTacticsBonus(byte p1, short p2, int p3) {
		int growth;

		growth = computeHalfAmount(p2, p3);

		gold[p1] -= p3;

		unitFlags[p1] += growth;

		if (unitFlags[p1] > 99)
			unitFlags[p1] = 99;

		lastAmount = (int)growth;
	}
	public final void buyTactics() {
		addTacticsBonus(actorId, currentUnit, lastAmount);
		showText(currentUnit, GameStrings.cityEventTexts[3][3] + lastAmount);
		scriptStep++;
	}
	public final void addTroops(byte p1, short p2, int p3) {
		int growth;

		growth = computeLargeAmount(p2, p3);

		gold[p1] -= p3;

		cityGold[p1] += growth;

		// cityGold is an int, so its cap is 990000 rather than 999.
		if (cityGold[p1] > 990000)
			cityGold[p1] = 990000;

		if (levels[p1] < 99)
			levels[p1] += 1;

		lastAmount = (int)growth;
	}
	public final void buyTroops() {
		addTroops(actorId, currentUnit, lastAmount);
		showText(currentUnit, GameStrings.cityEventTexts[3][4] + lastAmount);
		scriptStep++;
	}
	// ========================================================
	// Amount by which the target's loyalty drops, based on
	// both generals' ability, the target's loyalty and random
	// variance; 0 when the attempt fails.
	// ========================================================
	public final int calcAttackResult(short p1, short p2) {
		byte attackPower;
		int result;
		int defense;
		int tmp;
		int tmp2;
		int scaled;
		byte loyalty;

		attackPower = ability[p1];
		defense = ability[p2];

		loyalty = loyalties[p2];
		// A loyalty of 100 or more makes the defense 10000, so the attempt always fails.
		if (loyalty > 99)
			defense = 10000;
		else if (loyalty > 96)
			defense += 50;
		else if (loyalty > 89)
			defense += 20;

		// The ability lead must beat a roll of 0 to 29, so a lead of 30 or more always gets past
		// this check. Because it is checked first, the modulus below is at least 1.
		if ((int)attackPower - defense <= nextRandom() % 30)
			return 0;

		result = (int)nextRandom() % (int)((int)attackPower - defense);

		// Scales the roll by about 9/50 and adds 1. A roll of 37 gives 3, then 27, then 5, then a
		// result of 6.
		tmp = (int)result / 10;

		scaled = tmp * 9;

		tmp2 = (int)scaled / 5;

		result = tmp2 + 1;

		return (int)result;
	}
	public final boolean tryLowerLoyalty(short p1, short p2) {
		int amount;

		if ((amount = calcAttackResult(p1, p2)) > 0)
		{
			loyalties[p2] -= (byte)amount;

			// Loyalty cannot drop below 0.
			if (loyalties[p2] < 0)
				loyalties[p2] = 0;
			lastAmount = (int)amount;
			return true;
		}
		return false;
	}
	public final void recruitWithGold() {
		if (tryLowerLoyalty(currentUnit, enemyIndex))
			showText(currentUnit, generalNames[enemyIndex] + GameStrings.cityEventTexts[5][1] + lastAmount);
		else
			showText(currentUnit, GameStrings.cityEventTexts[5][0]);
		scriptStep++;
	}
	public final int rollMiss(short p1, short p2) {
		byte rate3;
		byte rate4;
		int rate;

		rate3 = fameLevels[p1];
		rate4 = ability[p2];

		// Success chance in percent is fame squared over 100, minus the target's ability. Fame 80
		// against ability 40 gives 64 - 40 = 24. It returns -1 on a miss and 0 on success.
		rate = (rate3 * rate3) / 100;

		rate = rate - rate4;

		if (rate <= (int)((int)nextRandom() % 100))
			return -1;
		return 0;
	}
	public final void tryRecruitCandidate() {
		short unit2;

		unit2 = slotIds[targetFaction];
		if ((rollMiss(currentUnit, unit2)) == 0)
		{
			// The ally lasts 12 turns.
			allies[allyCount] = targetFaction;

			allyTurns[allyCount] = 12;

			allyCount++;

			showText(currentUnit, GameStrings.cityEventTexts[1][0]);
		}
		else
			showText(currentUnit, GameStrings.cityEventTexts[1][1]);

		scriptStep++;
	}
	// Re-rolls the loyalty of a general after a successful persuasion.
	public final void randomizeLoyalty(short p1) {
		int randomRange;
		int diff;

		// The new loyalty is built from diff = 100 - loyalty and half of (diff + 50). When diff is
		// exactly 50, it lands at 99 to 101.
		diff = 100 - loyalties[p1];

		randomRange = (int)((int)(diff + 50) / 2);

		if (diff == randomRange)
			randomRange = (int)((int)nextRandom() % 3) - 1;
		else if (loyalties[p1] > 50)
			randomRange = (int)nextRandom() % (int)(randomRange - diff);
		else
			diff = (int)nextRandom() % (int)(diff - randomRange);

		loyalties[p1] = (byte)(diff + randomRange);
	}
	public final boolean tryPersuade(short p1, short p2) {
		byte rate1;
		byte rate2;
		byte loyalty;
		int rate3;

		rate1 = ability[p1];
		rate2 = ability[p2];

		// Persuasion only works when loyalty is 35 or less; the lower the loyalty, the better the
		// chance.
		if ((loyalty = loyalties[p2]) > 35)
			return false;

		rate3 = rate1 - rate2 + (35 - loyalty);

		if (rate3 >= nextRandom() % 20)
		{

			randomizeLoyalty(p2);

			return true;
		}

		return false;
	}
	public final boolean moveUnitToGroup(byte p1, byte p2, short p3, short p4) {
		int i;
		int i1;
		byte group1;
		int i2;

		if (tryPersuade(p3, p4))
		{
			// The general is removed from p2's list by shifting the later entries down one place,
			// then appended to p1's list. City power moves with the general's strength.
			for (i = 0; i < unitCounts[p2]; i++)
				if (assignedGenerals[p2][i] == p4)
					break;

			unitCounts[p2]--;

			for (i1 = i; i1 < unitCounts[p2]; i1++)
				assignedGenerals[p2][i1] = assignedGenerals[p2][i1 + 1];

			assignedGenerals[p1][unitCounts[p1]] = p4;

			unitCounts[p1]++;

			cityPower[p2] -= generalStrength[p4];

			cityPower[p1] += generalStrength[p4];

			// When a city is left empty it drops out of its owner's group, and its owner and
			// target are cleared. Otherwise the target becomes the first remaining general.
			if (unitCounts[p2] == 0)
			{

				group1 = findSlot(cityOwners[p2]);

				for (i1 = 0; i1 < groupSizes[group1] && groupMembers[group1][i1] != p2; i1++)
					;

				groupSizes[group1]--;

				for (i2 = i1; i2 < groupSizes[group1]; i2++)
					groupMembers[group1][i2] = groupMembers[group1][i2 + 1];

				cityOwners[p2] = 0;

				targetIds[p2] = 0;
			}
			else

				targetIds[p2] = assignedGenerals[p2][0];
			return true;
		}
		return false;
	}
	public final void tryMoveGroup() {
		if (moveUnitToGroup(actorId, targetCity, currentUnit, enemyIndex))
		{
			showText(currentUnit, GameStrings.cityEventTexts[5][3]);
		}
		else
		{
			showText(currentUnit, GameStrings.cityEventTexts[5][2]);
		}
		scriptStep++;
	}
	public final int rollGrowth(short p1) {
		// Middling ability, 30 to 70, grows by 6 to 12; any other ability grows by 6 to 10.
		if (ability[p1] >= 30 && ability[p1] <= 70)
			return (int)((int)nextRandom() % 7) + 6;
		else
			return (int)((int)nextRandom() % 5) + 6;
	}
	public final void tryTrain() {
		int cost;
		int growth;

		// Training costs 30 below ability 30, 20 below 60, and 10 otherwise.
		if (ability[currentUnit] < 30)
			cost = 30;
		else if (ability[currentUnit] < 60)

			cost = 20;
		else
			cost = 10;

		if (gold[actorId] >= cost)
		{
			growth = rollGrowth(currentUnit);
			ability[currentUnit] += (int)growth;
			gold[actorId] -= cost;
			
			showText(currentUnit, GameStrings.cityEventTexts[4][3] + growth);
			scriptStep++;
			return;
		}
		showText(currentUnit, "资财不足");
		// Short of gold, the script jumps to step 3 instead of moving on.
		scriptStep = 3;
	}
	public final void trainAfter() {
		applyHealing();
		showText(currentUnit, GameStrings.cityEventTexts[4][4] + lastAmount);
		scriptStep++;
	}

	// Writes one city's 29-byte record and returns the next offset.
	public final short writeUnitState(byte p1, byte p2[], short p3) {
		// Record layout, 29 bytes, little-endian: owner 2, target 2, level 1, gold 2, speed 2,
		// range 2, armor 2, cityGold 4, then four 1-byte counts and timers, power 2, bonuses 2,
		// and four more single bytes. readUnitState reads the same offsets, so both must change
		// together.
		p2[p3++] = (byte)(cityOwners[p1] & 0x00ff);
		p2[p3++] = (byte)(cityOwners[p1] >> 8);
		
		p2[p3++] = (byte)(targetIds[p1] & 0x00ff); 
		p2[p3++] = (byte)(targetIds[p1] >> 8);
		
		p2[p3++] = levels[p1];
		p2[p3++] = (byte)(gold[p1] & 0x00ff); 
		p2[p3++] = (byte)(gold[p1] >> 8);
		
		p2[p3++] = (byte)(baseSpeed[p1] & 0x00ff); 
		p2[p3++] = (byte)(baseSpeed[p1] >> 8);
		
		p2[p3++] = (byte)(unitRange[p1] & 0x00ff); 
		p2[p3++] = (byte)(unitRange[p1] >> 8);
		
		p2[p3++] = (byte)(armorBonus[p1] & 0x00ff); 
		p2[p3++] = (byte)(armorBonus[p1] >> 8);

		p2[p3++] = (byte)(cityGold[p1] & 0x000000ff);
		p2[p3++] = (byte)(cityGold[p1] >> 8 & 0x000000ff);
		p2[p3++] = (byte)(cityGold[p1] >> 16 & 0x000000ff);
		p2[p3++] = (byte)(cityGold[p1] >> 24);
		
		p2[p3++] = unitFlags[p1];
		p2[p3++] = unitCounts[p1];
		p2[p3++] = auxCount[p1];
		p2[p3++] = actionTimers[p1];
		
		p2[p3++] = (byte)(cityPower[p1] & 0x00ff); 
		p2[p3++] = (byte)(cityPower[p1] >> 8);
		
		p2[p3++] = (byte)(bonuses[p1] & 0x00ff); 
		p2[p3++] = (byte)(bonuses[p1] >> 8);
		
		p2[p3++] = unitFlags2[p1];
		p2[p3++] = traits[p1];
		p2[p3++] = generalStamina[p1];
		p2[p3++] = cityMarks[p1];

		return p3;
	}

	public final short writeShort(short p1, byte p2[], short p3) {

		p2[p3++] = (byte)(p1 & 0x00ff); 
		p2[p3++] = (byte)(p1 >> 8);

		return p3;
	}

	public final short writePreset(short p2, byte p3[], short p4) {

		p3[p4++] = cityDefense[p2];
		p3[p4++] = cardAttack[p2];
		
		p3[p4++] = (byte)(generalStrength[p2] & 0x00ff); 
		p3[p4++] = (byte)(generalStrength[p2] >> 8);
		
		p3[p4++] = unitHealth[p2]; 
		p3[p4++] = ability[p2]; 
		p3[p4++] = loyalties[p2];
		
		p3[p4++] = (byte)(extraStatA[p2] & 0x00ff); 
		p3[p4++] = (byte)(extraStatA[p2] >> 8);
		
		p3[p4++] = extraStatB[p2];
		p3[p4++] = altKindIndex[p2];

		return p4;
	}

	public final short writeIconId(byte p2, byte p6[], short p7) {

		p6[p7++] = (byte)(slotIds[p2] & 0x00ff);
		p6[p7++] = (byte)(slotIds[p2] >> 8);

		return p7;
	}
	// Writes the generals with ids 480 to 482, each with its name, or a single 0 byte when absent.
	public final short writePresets(byte p6[], short p7) {
		short i3;
		byte label[];
		byte sexBit;

		for (i3=480; i3<483; i3++)
		{
			if (availability[i3] > 0)
			{
				// Present entry: marker 1, then a length byte, then the name bytes, then 16 stat
				// bytes.
				p6[p7++] = 1;
				// room for the name length, filled in after the name
				p7++;
				sexBit = 0;

				try {
					label = generalNames[i3].getBytes("UTF-8");
					// Copies at most 20 bytes. A shorter name throws at the end of its array, and
					// sexBit then holds the number of bytes copied. For a name of 6 bytes, 6 bytes
					// are copied and 6 is stored.
					while (sexBit < 20)
						p6[p7++] = label[sexBit++];
				} catch (Exception e) { }

				// Goes back over the name to the reserved length byte.
				p6[p7 - sexBit - 1] = sexBit;

				p6[p7++] = cityDefense[i3];
				p6[p7++] = cardAttack[i3];
				
				p6[p7++] = (byte)(generalStrength[i3] & 0x00ff); 
				p6[p7++] = (byte)(generalStrength[i3] >> 8);
				
				p6[p7++] = unitHealth[i3]; 
				p6[p7++] = ability[i3]; 
				p6[p7++] = loyalties[i3];
				
				p6[p7++] = (byte)(extraStatA[i3] & 0x00ff); 
				p6[p7++] = (byte)(extraStatA[i3] >> 8);
				
				p6[p7++] = extraStatB[i3];
				p6[p7++] = altKindIndex[i3];

				p6[p7++] = ageOf[i3];
				p6[p7++] = maxHealth[i3];
				p6[p7++] = fameLevels[i3];
				
				p6[p7++] = (byte)(customValues[i3 - 480] & 0x00ff);
				p6[p7++] = (byte)(customValues[i3 - 480] >> 8);
			}
			else
				p6[p7++] = 0;
		}
		return p7;
	}


	public final synchronized void addRosterEntry() {
		// lastAmount serves as the record index here.
		recordRulers[lastAmount] = slotIds[activeUnit];
		recordNames[lastAmount] = generalNames[slotIds[activeUnit]];
		recordMonths[lastAmount] = month;
		recordYears[lastAmount] = year;
		scriptStep++;
		runScript();
	}
	
	public final short readUnitState(byte p1, byte p2[], int p3) {
		cityOwners[p1] = (short)(((p2[p3 + 1]) << 8) | (p2[p3 + 0] & 0xff));
		targetIds[p1] = (short)(((p2[p3 + 3]) << 8) | (p2[p3 + 2] & 0xff));
		levels[p1] = p2[p3 + 4];
		gold[p1] = (short)(((p2[p3 + 6]) << 8) | (p2[p3 + 5] & 0xff));
		baseSpeed[p1] = (short)(((p2[p3 + 8]) << 8) | (p2[p3 + 7] & 0xff));
		unitRange[p1] = (short)(((p2[p3 + 10]) << 8) | (p2[p3 + 9] & 0xff));
		armorBonus[p1] = (short)(((p2[p3 + 12]) << 8) | (p2[p3 + 11] & 0xff));
		cityGold[p1] = ((p2[p3 + 16]) << 24) | ((p2[p3 + 15]) << 16 & 0x00ff0000) | ((p2[p3 + 14]) << 8 & 0x0000ff00) | (p2[p3 +13] & 0xff);
		unitFlags[p1] = p2[p3 + 17];
		unitCounts[p1] = p2[p3 + 18];
		auxCount[p1] = p2[p3 + 19];
		actionTimers[p1] = p2[p3 + 20];
		cityPower[p1] = (short)(((p2[p3 + 22]) << 8) | (p2[p3 + 21] & 0xff));
		bonuses[p1] = (short)(((p2[p3 + 24]) << 8) | (p2[p3 + 23] & 0xff));
		unitFlags2[p1] = p2[p3 + 25];
		traits[p1] = p2[p3 + 26];
		generalStamina[p1] = p2[p3 + 27];
		cityMarks[p1] = p2[p3 + 28];
		return 29;
	}

	public final int readPreset(byte p5[], int p6, short p7) {
		cityDefense[p7] = p5[p6++];
		cardAttack[p7] = p5[p6++];
		generalStrength[p7] = ((short)(((p5[p6 + 1]) << 8) | (p5[p6 + 0] & 0xff)));
		p6 += 2;
		unitHealth[p7] = p5[p6++]; 
		ability[p7] = p5[p6++];
		loyalties[p7] = p5[p6++];
		extraStatA[p7] = ((short)(((p5[p6 + 1]) << 8) | (p5[p6 + 0] & 0xff)));
		p6 += 2;
		extraStatB[p7] = p5[p6++];
		altKindIndex[p7] = p5[p6++];
		return p6;
	}

	public final int readPresets(byte p5[], int p6) {
		short i3;
		byte byte1;
		byte strBuf[];
		byte i;

		for (i3=480; i3<483; i3++)
		{
			byte1 = p5[p6++];

			if (byte1 > 0)
			{
				availability[i3] = i3;
				// The length used for the buffer is one less than the stored byte, and one byte is
				// skipped after the name. The reader therefore takes one byte fewer from each name
				// than writePresets counts.
				strBuf = new byte[(p5[p6++]) - 1];

				for (i = 0; i<strBuf.length; i += 1)
					strBuf[i] = p5[p6++];

				p6++;

				try {
					generalNames[i3] = new String(strBuf, "UTF-8");
				} catch (Exception e) { }

				cityDefense[i3] = p5[p6++];
				cardAttack[i3] = p5[p6++];
				
				generalStrength[i3] = ((short)(((p5[p6 + 1]) << 8) | (p5[p6 + 0] & 0xff)));
				p6 += 2;
				
				unitHealth[i3] = p5[p6++]; 
				ability[i3] = p5[p6++];
				loyalties[i3] = p5[p6++];

				extraStatA[i3] = ((short)(((p5[p6 + 1]) << 8) | (p5[p6 + 0] & 0xff)));
				p6 += 2;
				
				extraStatB[i3] = p5[p6++];
				altKindIndex[i3] = p5[p6++];
				ageOf[i3] = p5[p6++];
				maxHealth[i3] = p5[p6++];
				fameLevels[i3] = p5[p6++];

				customValues[i3 - 480] = ((short)(((p5[p6 + 1]) << 8) | (p5[p6 + 0] & 0xff)));
				p6 += 2;
			}
			else
				availability[i3] = 0;
		}
		return p6;
	}

	// Reads the saved game from db, skipping its first 4 bytes: flags, turn state,
	// cities, generals, rulers and allies.
	public final synchronized void loadGameState()
	{
		// Layout read: 4 skipped bytes, 20 flag bytes, 7 turn bytes, 46 city records with their id
		// lists, generals 1 to 479, the optional generals 480 to 482, 20 ruler slots, then the
		// ally pairs. Every offset depends on the one before, so the order must match the writer
		// exactly.
		int i3;

		byte[] data = db;
		i3 = 4;

		// Starts at -1, so the count ends one below the number of zero flags; 20 zero flags give
		// 19.
		zeroFlagCount = -1;

		for (byte i = 0; i<20; i += 1)
		{
			flags[i] = (data[i3++]);

			if (flags[i] == 0)
				zeroFlagCount++;
		}

		activeUnit = (data[i3++]);

		currentGroup = activeUnit;

		backupTurn = activeUnit;

		actorId = (data[i3++]);

		actionsLeft = (data[i3++]);

		month = (data[i3++]);

		// Year is stored low byte first; the high byte keeps its sign, the low byte is masked with
		// 0xff.
		year = (short)(((data[i3 + 1]) << 8) | (data[i3 + 0] & 0xff));

		i3 += 2;

		aiMode = (data[i3++]);

		// City ids run from 1 to 46; index 0 is never read or written here.
		for (byte i1=1; i1<47; i1+=1) {
			// readUnitState always reports 29 bytes, matching what writeUnitState writes.
			i3 += readUnitState(i1, data, i3);

			// The id lists follow the record, two bytes each, with lengths from the counts just
			// read: unitCounts, then actionTimers, then auxCount. Reading the record first is what
			// makes these lengths known.
			for (short i2 = 0; i2<unitCounts[i1]; i2 += 1) {
				assignedGenerals[i1][i2] = (short)(((data[i3 + 1]) << 8) | (data[i3 + 0] & 0xff));
				i3 += 2;
			}

			// A new array is made only for a positive count; on zero the old array stays but no
			// entries are read.
			if (actionTimers[i1] > 0)
				altIds[i1] = new short[actionTimers[i1]];

			for (short i2 = 0; i2<actionTimers[i1]; i2 += 1) {
				altIds[i1][i2] = (short)(((data[i3 + 1]) << 8) | (data[i3 + 0] & 0xff));
				i3 += 2;
			}

			if (auxCount[i1] > 0)
				cellRows[i1] = new short[auxCount[i1]];

			for (short i2=0; (i2<auxCount[i1]); i2 += 1) {
				cellRows[i1][i2] = (short)(((data[i3 + 1]) << 8) | (data[i3 + 0] & 0xff));
				i3 += 2;
			}
		}

		// Generals 1 to 479 have fixed 11-byte records with no name; 480 to 482 follow in their
		// own variable-length form.
		for (short i=1; i<480; i += 1) {
			i3 = readPreset(data, i3, i);
		}

		i3 = readPresets(data, i3);

		// Ruler slots run from 1 to 20, and each one's cities are rebuilt by scanning cityOwners.
		// This needs the city records to be loaded first.
		for (byte i = 1; i<= 20; i += 1) {
			slotIds[i] = (short)(((data[i3 + 1]) << 8) | (data[i3 + 0] & 0xff));
			groupSizes[i] = 0;
			i3 += 2;

			// An empty slot, id 0 or below, keeps groupSizes at 0 and leaves kinds unchanged.
			if (slotIds[i] <= 0)
				continue;

			for (short i2 = 1; i2<47; i2 += 1) {
				if (cityOwners[i2] == slotIds[i])
					groupMembers[i][groupSizes[i]++] = (byte)i2;
			}

			if ((groupSizes[i] == 0) || (slotIds[i] <= 0))
				kinds[i] = 0;
			else
				kinds[i] = i;
		}

		// Each ally takes two bytes: the slot, then the turns left.
		allyCount = (data[i3++]);

		for (byte i = 0; i<allyCount; i += 1) {
			allies[i] = (data[i3++]);
			allyTurns[i] = (data[i3++]);
		}
	}
}

package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread {

   	public boolean running = false;
   	public byte[] factionFlags = new byte[21];
   	public short[] slotIds = new short[21];
   	public byte[] groupSizes = new byte[21];
   	public byte[][] groupMembers = new byte[21][];
   	public byte[] groupCounts;
   	public short[][] groupItemIds;
   	public byte[] cityFlags;
   	public String[] cityNames;
   	public short[] cityOwners;
   	public byte[] cityLevels;
   	public short[] gold;
   	public short[] defenseValues;
   	public byte[] cityStats;
   	public byte[] unitCounts;
   	public byte[] cityMarks;
   	public byte[] cityTraits;
   	public byte[] cityTerrain;
   	public byte[] cityStatus;
   	public byte[] generalTraits;
   	public short[][] assignedGenerals;
   	public short[][] generalLinks;
   	public short[][] generalRelations;
   	public byte[] cityDefense;
   	public short[] generalStrength;
   	public byte[] maxHealth;
   	public byte[] unitHealth;
   	public byte[] cardAttack;
   	public byte[] cardPriority;
   	public short[] fameLevels;
   	public byte[] extraStatB;
   	public short[] generalValues;
   	public byte[] altKindIndex;
   	public boolean[] generalFlags;
   	public byte[] generalRanks;
   	public byte selectedMode;
   	public byte[] generalLoyalty;
   	public byte[] generalAges;
   	public byte aiMode;
   	public short[] generalScores;
   	public short[] generalExperience;
   	public short[] generalIntel;
   	public String[] generalNames;
   	public short[] itemIds;
   	// percentage bonus looked up by formation index
   	public byte[] bonusPercent;
   	public byte[][] tacticTable;
   	public byte[][] spellTable;
   	public byte[][] effectTable;
   	public byte[][] mapTable;
   	public short[] itemValues;
   	public byte[] itemOwners;
   	public short[] itemPrices;
   	public String[] messages;
   	public GameCanvas screen;
   	public Random random;
   	public byte phase;
   	public byte activeUnit;
   	public byte currentGroup;
   	public byte selectedOption;
   	public byte selectedCity;
   	public byte confirmedOption;
   	public short currentUnit;
   	public short enemyIndex;
   	public short[] opponentUnits;
   	public byte opponentCount;
   	public byte currentLevel;
   	public boolean autoMode;
   	public boolean fastMode;
   	public short[] scoreTable;
   	public short activeLeader;
   	public short forceLeader;
   	public byte activeSlot;
   	public short baseAttack;
   	public short baseDefense;
   	public short[] activeUnits;
   	public short[] allyIds;
   	public byte activeCount;
   	public byte enemyCount;
   	public byte attackPower;
   	public byte actionPoints;
   	public byte[][] grid;
   	public boolean autoPlace;
   	public byte[] allyX;
   	public byte[] allyY;
   	public byte[] allyX2;
   	public byte[] allyY2;
   	public byte[] enemyStates;
   	public byte[] unitStates;
   	public byte moveFlag;
   	public byte attackFlag;
   	public byte tacticFlag;
   	public byte itemFlag;
   	public byte retreatFlag;
   	public boolean turnStart;
   	public byte actionCounter;
   	public boolean leaderLost;
   	public byte lordStatus;
   	public byte count0;
   	public byte boardSize;
   	public byte[][] bitRows;
   	public byte actionType;
   	public byte secondaryAction;
   	public byte[][] curPieceRow;
   	public byte[][] colTable;
   	public byte[][] moveCounts;
   	public byte[][] sideStatus;
   	public byte[][] cellRows;
   	public boolean[][] markedCells;
   	public boolean[][] activeFlags;
   	public byte pendingResult;
   	public byte bonusCharges;
   	public byte bonusTimer;
   	public byte damageAmount;
   	public byte battleState;
   	public byte[] cityAdvisors;
   	public boolean ceasefire;
   	public byte splashTimerOpponents;
   	public byte splashTimerPlayers;
   	public byte captureTimer;
   	public byte captureRow;
   	public byte captureCol;
   	public boolean captureFlag;
   	public boolean aborted;
   	public short attackMultA;
   	public short attackDivA;
   	public short attackMultB;
   	public short attackDivB;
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

   
	public final boolean rollAmbush() {
			byte b = 0;
		
        	if (unitHealth[enemyIndex] <= 40 && cardPriority[enemyIndex] <= 99) {
            	// count neighbouring cells that carry the 0x40 flag
            	if (colTable[1][0] > 0 && (bitRows[colTable[1][0] - 1][curPieceRow[1][0]] & 64) != 0) {
               		b = 1;
            	}
            	if (colTable[1][0] < 6 && (bitRows[colTable[1][0] + 1][curPieceRow[1][0]] & 64) != 0) {
               		b = (byte) (b + 1);
            	}
            	if (curPieceRow[1][0] > 0 && (bitRows[colTable[1][0]][curPieceRow[1][0] - 1] & 64) != 0) {
               		b = (byte) (b + 1);
            	}
            	if (curPieceRow[1][0] < 15 && (bitRows[colTable[1][0]][curPieceRow[1][0] + 1] & 64) != 0) {
               		b = (byte) (b + 1);
            	}
			
            	byte b2;
            	// Chance in percent rises with the number of flagged neighbours, from 50 for one
            	// to 100 for all four; zero neighbours returns false with no roll.
            	if (b == 4) {
	           		b2 = 100;
            	} else if (b == 3) {
               		b2 = 90;
            	} else if (b == 2) {
	           		b2 = 70;
            	} else {
	           		if (b != 1) {
                		return false;
          	  		}
					b2 = 50;
            	}
			
				// The attack and priority checks are nested so a stronger enemy card cuts the
				// chance: minus 30 if either value is above 95, minus 20 if either is 90 or more,
				// minus 10 if either is 80 or more.
				if (cardAttack[enemyIndex] <= 95 && cardPriority[enemyIndex] <= 95) {
					if (cardAttack[enemyIndex] < 90 && cardPriority[enemyIndex] < 90) {
						if (cardAttack[enemyIndex] < 80 && cardPriority[enemyIndex] < 80) {
            				// Weak cards get a bonus instead, so the total can exceed 100.
            				// Example: 4 neighbours (100) plus 40 for priority under 15 gives 140,
            				// which still fits in a byte and always succeeds.
            				if (b2 > 0) {
               					if (cardPriority[enemyIndex] < 15) {
                  					b2 = (byte) (b2 + 40);
               					} else if (cardPriority[enemyIndex] < 35) {
                  					b2 = (byte) (b2 + 20);
               					} else if (cardPriority[enemyIndex] < 50) {
                  					b2 = (byte) (b2 + 10);
               					}
            				}
						} else {
            				b2 = (byte) (b2 - 10);
          				}
					} else {
            			b2 = (byte) (b2 - 20);
          			}
				} else {
					b2 = (byte) (b2 - 30);
          		}

            	// Succeeds when a roll in 0..99 falls under the chance, assuming nextRandom
            	// returns a non-negative value.
            	if (nextRandom() % 100 < b2) {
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
			if (!activeFlags[0][0]) {
	   			// A unit already at or below zero is settled at once with no roll.
	   			if (unitHealth[currentUnit] <= 0) {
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
		      		if (damageAmount >= unitHealth[currentUnit]) {
			     		damageAmount = unitHealth[currentUnit];
			     		pendingResult = 2;
			  		}
			
			  		unitHealth[currentUnit] -= damageAmount;
		   		}
			} else if (!activeFlags[1][0]) {
	   			if (unitHealth[enemyIndex] <= 0) {
		  			pendingResult = 1;
		  			return;
	  	 		}
		
		   		pendingResult = 5;
		   		if (nextRandom() % 10 > 1) {
					damageAmount = (byte) (nextRandom() % 12 + 2);
		      		if (damageAmount >= unitHealth[enemyIndex]) {
			     		damageAmount = unitHealth[enemyIndex];
			     		pendingResult = 1;
			  		}
			
			  		unitHealth[enemyIndex] -= damageAmount;
		   		}
			}
    	}

	public final void rebalanceSupplies() {
      		// Old strengths are captured before they are recomputed so the fame change below can
      		// use the difference.
      		short s = generalStrength[currentUnit];
      		short s2 = generalStrength[enemyIndex];
      		generalStrength[currentUnit] = 0;

			byte b;
			
      		// Strength is rebuilt as the sum of cells 1..count0-1 on row 0; cell 0 is left out.
      		for (b = 1; b < count0; b = (byte) (b + 1)) {
         		generalStrength[currentUnit] += cellRows[0][b];
      		}
		
      		generalStrength[enemyIndex] = 0;
			
      		for (b = 1; b < boardSize; b = (byte) (b + 1)) {
         		generalStrength[enemyIndex] += cellRows[1][b];
      		}
		
      		// Each side gains fame equal to the strength the other side lost. Example: enemy 50
      		// before and 35 after gives the current unit 15 fame; a rise in strength subtracts
      		// fame.
      		fameLevels[currentUnit] += s2 - generalStrength[enemyIndex];
      		fameLevels[enemyIndex] += s - generalStrength[currentUnit];
      		// Levels are recomputed after fame changes so they follow the new totals.
      		updateLevel(currentUnit);
      		updateLevel(enemyIndex);
    	}

	public final void endTurn2() {
			rebalanceSupplies();
			if (ceasefire) {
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
         		if (count0 > 1) {
            		playerCursor = 1;
         		} else {
            		playerCursor = 0;
         		}
		
         		if (boardSize > 1) {
            		opponentCursor = 1;
         		} else {
            		opponentCursor = 0;
         		}
		
         		tickCounter = 0;
		 		updateAll(roundNumber);
      		} else {
		 		phase = 0;
      		}
			
      		long lastTime = System.currentTimeMillis();
			
      		// The loop keeps running until some handler sets phase above zero.
      		while (phase <= 0) {
         		if (screen.pendingKey != 0) {
            		screen.handleBattleKey();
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

         		((Canvas) screen).repaint();
         		lastTime = System.currentTimeMillis();
			
	    		// Game logic stops once battleState is 2 or a result is pending, but repainting
	    		// goes on.
	    		if (battleState != 2 && pendingResult <= 0) {
            		// bonusCharges packs a count in its low 4 bits and a mode in its high 4 bits;
            		// a charge is used only when a later round is reached with no fewer player
            		// units than before.
            		if (bonusCharges != 0) {
               			if (bestRound == 0) {
		           			bestRound = roundNumber;
		           			bestCount = count0;
               			} else if (roundNumber > bestRound && count0 >= bestCount) {
		           			bestRound = roundNumber;
		           			bonusCharges--;
		           			// When the low 4-bit count hits zero the whole value, mode included,
		           			// is cleared.
		           			if ((bonusCharges & 15) == 0) {
		              			bonusCharges = 0;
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
	    	   		if (captureTimer > 0) {
		           		markedCells[captureRow][captureCol] = true;
		           		captureTimer--;
		           		if (captureTimer == 0) {
		              		applyDamage(captureFlag);
		              		tickCounter = 0;
		              		applyUnitDamage();
		           		}
	    	   		} else if (!screen.opponentSplashShown && !screen.playerSplashShown) {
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
		              			if (count0 > 1) {
		                 			playerCursor = 1;
		              			} else {
		                 			playerCursor = 0;
		              			}
		              			if (boardSize > 1) {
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
		                 			actionDone = actPlayerUnitByType(playerCursor);
		                 			// Once the cursor wraps back to slot 0 and slot 0 has also
		                 			// acted, the player's pass ends.
		                 			if (playerCursor == 0 && repeatCount >= 1) {
										repeatCount = 0;
										attackPhase = 1;
										// An ambush here ends the pass at once with result 3.
										if (rollAmbush()) {
		                       				pendingResult = 3;
		                       				break;
		                    			}
										updateAll(roundNumber);
										if (bonusTimer != 0) {
		                       				// bonusTimer works like bonusCharges: the low nibble
		                       				// counts down, and when it reaches zero the whole
		                       				// value is cleared.
		                       				if ((bonusTimer & 15) == 0) {
				                          		bonusTimer = 0;
				                          		break;
		                       				}
		                       				bonusTimer--;
		                    			}
									   	break;
								}
		
		                 			// A slot with its flag set and fewer than 2 moves may act one
		                 			// more time before the cursor moves on.
		                 			if (activeFlags[0][playerCursor] && moveCounts[0][playerCursor] < 2 && repeatCount < 1) {
		                    			repeatCount++;
		                 			} else {
		                    			playerCursor++;
		                    			repeatCount = 0;
		                 			}
			
		                 			// The cursor wraps at count0; the do-while keeps going until
		                 			// some unit's action reports done.
		                 			if (playerCursor == count0) {
		                    			playerCursor = 0;
		                 			}
              					} while (!actionDone);
		           			} else if (attackPhase == 1) {
		              			actionDone = false;
		              			do {
		                 			// With the high nibble of bonusCharges at 1, the opponent's
		                 			// slot 0 acts by mode instead of by type.
		                 			if (opponentCursor == 0 && (bonusCharges & 240) == 16) {
		                    			actionDone = actOpponentUnitByMode((byte) 0);
		                 			} else {
		                    			actionDone = actOpponentUnitByType(opponentCursor);
		                 			}
		                 			if (opponentCursor == 0 && repeatCount >= 1) {
		                    			repeatCount = 0;
		                    			attackPhase = 2;
		                    			break;
		                 			}
			
		                 			if (activeFlags[1][opponentCursor] && moveCounts[1][opponentCursor] < 2 && repeatCount < 1) {
		                    			repeatCount++;
		                 			} else {
		                    			opponentCursor++;
		                    			repeatCount = 0;
		                 			}
			
		                 			// Same wrap rule as the player side, with boardSize as the
		                 			// opponent's slot count.
		                 			if (opponentCursor == boardSize) {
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
		              		screen.playerSplashShown = false;
		           		}
	    	   		}
	    		}
      		}
    	}

	public final boolean rollSuccess(short s, short s2) {
		// Each 20 points of attack difference moves the base 50% chance by 10%; the % of a
		// negative nextInt gives a negative value, which makes low rolls more likely.
		int n = (cardAttack[s] - cardAttack[s2]) / 20;

		if (random.nextInt() % 10 < 5 + n) {
	   		return true;
      		} else {
         	return false;
		}
    	}

    	/**
    	 * Returns 4 for about half the time under 20 health, 2 sometimes when behind by more than
    	 * 10 below half health, otherwise 0 or 1 with a 60/40 lean based on who has more health.
    	 */
    	public final byte chooseStrategyA(short s, short s2) {
			if (unitHealth[s] < 20 && nextRandom() % 2 == 0) {
	   			return 4;
			}
		
			if (unitHealth[s] < maxHealth[s] / 2 && unitHealth[s2] - unitHealth[s] > 10 && nextRandom() % 10 < 3) {
	   			return 2;
			}
		
      		if (unitHealth[s] < unitHealth[s2]) {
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
	 * aiMode 1 and 2 pick their own strategy; any other value falls back to rateMatchup.
	 */
	public final byte chooseAction(short s, short s2) {
			if (aiMode == 1) {
	   			return chooseStrategyA(s, s2);
			} else if (aiMode == 2) {
	   			return chooseMode(s, s2);
			} else {
	   			return rateMatchup(s, s2);
			}
    	}

	public final void computeAdvantage() {
			int n;
		
      		// The stat is compared in steps of 8. A gap of exactly one step gives -1, a bigger gap
      		// gives 1, in either direction.
      		if ((n = extraStatB[currentUnit] / 8 - extraStatB[enemyIndex] / 8) == 0) {
	   			advantageLevel = 0;
	   			return;
			}
		
      		if (n != -1 && n != 1) {
	   			advantageLevel = 1;
			} else {
	   			advantageLevel = -1;
			}
    	}

	public final void computeCombatStats() {
			// Attack plus a percent bonus indexed by the stat. Example: 60 attack with a 25% entry
			// gives 60 + 15 = 75. Both index arrays must hold valid bonusPercent indexes.
			attackMultA = (short) (cardAttack[currentUnit] + cardAttack[currentUnit] * bonusPercent[extraStatB[currentUnit]] / 100);
			attackDivA = (short) (cardAttack[currentUnit] + cardAttack[currentUnit] * bonusPercent[altKindIndex[currentUnit]] / 100);
			attackMultB = (short) (cardAttack[enemyIndex] + cardAttack[enemyIndex] * bonusPercent[extraStatB[enemyIndex]] / 100);
			attackDivB = (short) (cardAttack[enemyIndex] + cardAttack[enemyIndex] * bonusPercent[altKindIndex[enemyIndex]] / 100);
			computeAdvantage();
			canSpecialAct = false;
		
      		// Only these fixed enemy indexes can allow the special action; enemy 61 also needs
      		// cityDefense at most 3.
      		if (enemyIndex == 61) {
		   		if (cityDefense[currentUnit] <= 3 && unitHealth[enemyIndex] == maxHealth[enemyIndex]) {
		      		canSpecialAct = true;
		   		}
		
		   		return;
      		}
		
      		if (enemyIndex == 4 || enemyIndex == 24 || enemyIndex == 30 || enemyIndex == 40 || enemyIndex == 69) {
		   		if (unitHealth[enemyIndex] == maxHealth[enemyIndex]) {
		      		canSpecialAct = true;
		   		}
		
		   		return;
			}
			
      		if (enemyIndex == 1) {
		   		canSpecialAct = true;
      		}
    	}

	/**
	 * true marks every opponent slot with status 2; false marks only the player's slot 0 and the
	 * first four advisor entries.
	 */
	public final void resetSideStatus(boolean b) {
			byte b2;
		
			if (b) {
	   			for (b2 = 0; b2 < boardSize; b2 = (byte) (b2 + 1)) {
		   			sideStatus[1][b2] = 2;
	   			}
			} else {
	   			sideStatus[0][0] = 2;
		
	   			for (b2 = 0; b2 < 4; b2 = (byte) (b2 + 1)) {
		   			cityAdvisors[b2] = 2;
	   			}
			}
    	}

	/**
	 * Returns -1 when no special action applies, otherwise a code 0 to 4, and overwrites one of
	 * the current unit's stat indexes as a side effect.
	 */
	public final int findSpecialAction() {
			if (!canSpecialAct) {
	   			return -1;
			}
		
			if (enemyIndex == 61) {
	   			extraStatB[currentUnit] = 6;
	   			return 0;
			}
			
	   		if (enemyIndex == 4) {
	   			altKindIndex[currentUnit] = 31;
	   			return 1;
			} else if (enemyIndex == 1) {
		   		if (unitHealth[currentUnit] == maxHealth[currentUnit]) {
		      		extraStatB[currentUnit] = 7;
		      		return 2;
		   		}
			} else if (enemyIndex == 24) {
		   		if (unitHealth[currentUnit] * 5 <= maxHealth[currentUnit]) {
		      		extraStatB[currentUnit] = 5;
		      		return 3;
		   		}
			} else {
		   		if (actionType == 1) {
		      		extraStatB[currentUnit] = 14;
		      		return 4;
		   		}
			}
		
       		return -1;
    	}

	public final void runAnimationLoop2() {
   			screen.setScreen((byte) 22);
   			long lastTime = System.currentTimeMillis();
		
   			// Clash loop ticks every 100 ms until phase becomes positive.
   			while (phase <= 0) {
      			if (screen.pendingKey != 0) {
	     			screen.handleClashKey();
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
		
      			((Canvas) screen).repaint();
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
		   		aborted = false;
		   		runBattleLoop();
		   		// Phase 1 from the battle loop means a clash: the animation plays, then the round
		   		// resumes.
		   		if (phase == 1) {
		      		phase = 0;
		      		computeCombatStats();
		      		runAnimationLoop2();
		      		screen.setScreen((byte) 21);
		      		screen.battleView = 2;
		      		continue;
		   		}
		
		   		if (phase == 2) {
		      		endTurn2();
			   		return;
		   		}
			}
    	}

	/**
	 * b true means the unit is on the player side. Losing that side's slot 0 ends the battle phase
	 * and frees units held in state 2 on the other side.
	 */
	public final boolean finishUnitMove(short s, boolean b) {
			byte b2;
		
			if (b) {
	   			if (s == activeUnits[0]) {
		   			phase = 2;
					leaderLost = true;
					enemyStates[0] = 3;
					// The mask keeps the low 6 bits of the grid cell, clearing the two top flag
					// bits for a unit leaving the map.
					grid[allyY[0]][allyX[0]] &= 63;
					if (activeUnits[0] == activeLeader) {
		      			lordStatus = 2;
					}
			
		   			for (b2 = 0; b2 < enemyCount; b2 = (byte) (b2 + 1)) {
		      			if (unitStates[b2] == 2) {
			 				unitStates[b2] = 0;
		      			}
		   			}
			
		   			actionCounter = 1;
					// skip units whose state is 1 to 3
					for (b2 = 1; b2 < activeCount && (enemyStates[b2] != 0 && enemyStates[b2] <= 3); b2 = (byte) (b2 + 1)) {
					}
			
					// When no later unit is left in a usable state the battle is finished and
					// false is returned.
					if (b2 >= activeCount) {
		      			if (autoPlace) {
			 				autoResolve();
		      			}
		
		      			finishBattle();
		      			return false;
					}
			
		   			// Otherwise control passes to the first remaining unit.
		   			focusSlot(activeSlot);
		   			actionCounter = b2;
		   			currentUnit = activeUnits[actionCounter];
		   			screen.refreshMap();
		   			screen.cursorVisible = true;
		   			screen.menuVisible = false;
		   			screen.needsRedraw = true;
				}
			
		   		for (b2 = 1; b2 < activeCount; b2 = (byte) (b2 + 1)) {
		      		if (activeUnits[b2] == s) {
			 			enemyStates[b2] = 3;
			 			grid[allyY[b2]][allyX[b2]] &= 63;
			 			break;
		      		}
		   		}
	   		} else {
				if (s == allyIds[0]) {
		   			phase = 2;
		   			unitStates[0] = 3;
		   			grid[allyY2[0]][allyX2[0]] &= 63;
		
					for (b2 = 1; b2 < activeCount; b2 = (byte) (b2 + 1)) {
		      			if (enemyStates[b2] == 2) {
			 				enemyStates[b2] = 0;
		      			}
		   			}
			
		   			screen.messageId = 5;
		   			return true;
				}
		
				for (b2 = 1; b2 < enemyCount; b2 = (byte) (b2 + 1)) {
		   			if (allyIds[b2] == s) {
		      			unitStates[b2] = 3;
		      			grid[allyY2[b2]][allyX2[b2]] &= 63;
		      			break;
		   			}
				}
			}
		
			return true;
    	}

	/**
	 * Same flow as finishUnitMove, but units get state 2 (retreated) instead of 3, and losing the
	 * leader does not change lordStatus.
	 */
	public final boolean markUnitRetreated(short s, boolean b) {
			byte b2;
		
			if (b) {
				if (s == activeUnits[0]) {
		   			phase = 2;
		   			leaderLost = true;
		   			enemyStates[0] = 2;
		   			grid[allyY[0]][allyX[0]] &= 63;
		
		   			for (b2 = 0; b2 < enemyCount; b2 = (byte) (b2 + 1)) {
		      			if (unitStates[b2] == 2) {
			 				unitStates[b2] = 0;
			 			}
		   			}
			
		   			actionCounter = 1;
		   			// skip units whose state is 1 to 3
		   			for (b2 = 1; b2 < activeCount && (enemyStates[b2] != 0 && enemyStates[b2] <= 3); b2 = (byte) (b2 + 1)) {
		   			}
			
					if (b2 >= activeCount) {
		      			if (autoPlace) {
			 				autoResolve();
		      			}
		
		      			finishBattle();
		      			return false;
		   			}
			
		   			focusSlot(activeSlot);
		   			actionCounter = b2;
		   			currentUnit = activeUnits[actionCounter];
		   			screen.refreshMap();
		   			screen.cursorVisible = true;
		   			screen.menuVisible = false;
		   			screen.needsRedraw = true;
				}
			
		   		for (b2 = 1; b2 < activeCount; b2 = (byte) (b2 + 1)) {
					if (activeUnits[b2] == s) {
			 			enemyStates[b2] = 2;
			 			grid[allyY[b2]][allyX[b2]] &= 63;
			 			break;
		      		}
		   		}
	   		} else {
				if (s == allyIds[0]) {
					phase = 2;
					unitStates[0] = 2;
					grid[allyY2[0]][allyX2[0]] &= 63;
		
					for (b2 = 1; b2 < activeCount; b2 = (byte) (b2 + 1)) {
						if (enemyStates[b2] == 2) {
			   				enemyStates[b2] = 0;
						}
		   			}
			
		   			screen.messageId = 5;
		   			return true;
				}
		
				for (b2 = 1; b2 < enemyCount; b2 = (byte) (b2 + 1)) {
					if (allyIds[b2] == s) {
			 			unitStates[b2] = 2;
			 			grid[allyY2[b2]][allyX2[b2]] &= 63;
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
		   			return finishUnitMove(enemyIndex, false);
		   		}
	   		
				case 2: {
		   			return finishUnitMove(currentUnit, true);
		   		}
	   		
		   		case 3: {
		   			return markUnitRetreated(enemyIndex, false);
		   		}
	   		
				case 4: {
		   			return markUnitRetreated(currentUnit, true);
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

	public final void showMessage(byte b) {
			screen.setScreen((byte) 20);
			screen.messageId = b;
			phase = 0;
			runAnimationLoop();
    	}

	public final void runBattleScreen() {
			currentUnit = 0;
			prepareStage();
			runAnimationLoop();
			phase = 0;
		
			while (true) {		
	   			runTurn();
		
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
		      		byte b = phase;
					runBattleRound();
		      		screen.setScreen((byte) 20);
		      		screen.refreshMap();
		      		phase = b;
		      		// A false result sets phase 4, which ends this loop on the next pass.
		      		if (!processPendingAction()) {
						phase = 4;
		      		}
		   		}
			}
    	}

	public final void loadFormation() {
			phase = 0;
			forceLeader = slotIds[currentGroup];
			activeSlot = selectedCity;
			activeLeader = cityOwners[activeSlot];
			enemyCount = opponentCount;
			activeCount = unitCounts[activeSlot];
			byte b;
		
			for (b = 0; b < enemyCount; b = (byte) (b + 1)) {
	   			allyIds[b] = opponentUnits[b];
			}
		
			for (b = 0; b < activeCount; b = (byte) (b + 1)) {
	   			activeUnits[b] = assignedGenerals[activeSlot][b];
			}
		
			baseAttack = gold[activeSlot];
			baseDefense = defenseValues[activeSlot];
			autoPlace = true;
		
			// Both sides' states start at 0 before the attack power is worked out from them.
			for (b = 0; b < activeCount; b = (byte) (b + 1)) {
	   			enemyStates[b] = 0;
			}
		
			for (b = 0; b < enemyCount; b = (byte) (b + 1)) {
	   			unitStates[b] = 0;
			}
		
			moveFlag = 1;
			attackFlag = 1;
			tacticFlag = 1;
			itemFlag = 1;
			retreatFlag = 0;
			attackPower = 0;
			actionPoints = 0;
			turnStart = true;
			// -1 means no unit has acted yet this turn.
			actionCounter = -1;
			attackPower = calcAttackPower(activeUnits, activeCount, enemyStates, attackPower);
			initStage();
			screen.initUnits();
			screen.initMap();
			screen.initPanels();
    	}

	public final void runBattleWithSetup() {
			loadFormation();
			currentUnit = 0;
			runAnimationLoop();
			phase = 0;
		
			while (true) {
		   		runTurn();
					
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
		      		byte b = phase;
					runBattleRound();
		      		screen.setScreen((byte) 20);
		      		screen.refreshMap();
		      		phase = b;
		      		if (!processPendingAction()) {
		        		phase = 4;
					}
		   		}
			}
    	}

	public final void runMenuStep() {
			if (phase == 0) {
	   			currentLevel = clampLevel(activeUnit);
	   			actionType = 0;
	   			secondaryAction = 0;
	   			selectFullHpUnit();
	   			screen.resetMenu();
	   			((Canvas) screen).repaint();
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
			
				((Canvas) screen).repaint();
				lastTime = System.currentTimeMillis();
			}
    	}

	/**
	 * Gives every city in the group to general s, moves s to the front of its slot, and sets its
	 * priority to 100 so later elections favour it.
	 */
	public final void assignUnitSlot(byte formationIdx, byte slot, short s) {
			for (int i = 0; i < groupSizes[formationIdx]; i++) {
	   			cityOwners[groupMembers[formationIdx][i]] = s;
			}
		
			moveToFront(s, slot);
			cardPriority[s] = 100;
			slotIds[formationIdx] = s;
    	}

	public final void electLeader(byte formationIdx) {
			byte priority = -1;
			short s = 0;
			byte b = 0;
			int i;
		
			// a preferred general present in the group takes the slot first
			for (i = 0; i < groupCounts[formationIdx]; i++) {
				for (int j = 0; j < groupSizes[formationIdx]; j++) {
		   			byte b2 = groupMembers[formationIdx][j];
		
		   			for (int k = 0; k < unitCounts[b2]; k++) {
		      			short s2;
		
		      			if ((s2 = assignedGenerals[b2][k]) == groupItemIds[formationIdx][i]) {
			 				assignUnitSlot(formationIdx, b2, s2);
			 				return ;
		      			}
		   			}
				}
			}
		
			// otherwise the general with the highest priority
		  	for (int i2 = 0; i2 < groupSizes[formationIdx]; i2++) {
		  		byte b2 = groupMembers[formationIdx][i2];
					
		  		for (int j = 0; j < unitCounts[b2]; j++) {
		     		short s3 = assignedGenerals[b2][j];
		
		     		// The strict > keeps the first of tied generals. With no generals at all, s
		     		// and b stay 0 and slot 0 is still assigned.
		     		if (cardPriority[s3] > priority) {
		        		priority = cardPriority[s3];
		        		s = s3;
		        		b = b2;
		     		}
		  		}
			}
		
			assignUnitSlot(formationIdx, b, s);
    	}

	public final void chooseLeader(byte formationIdx) {
			if (aiMode == 1) {
	   			electLeader(formationIdx);
			} else if (aiMode == 2) {
	   			selectAttacker(formationIdx);
			} else {
	   			pickTarget(formationIdx);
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
		
		   		((Canvas) screen).repaint();
		   		lastTime = System.currentTimeMillis();
			}
    	}

	public final void runResultScreen() {
			screen.setScreen((byte) 4);
			screen.resetMenu();
			runWaitLoop();
			// The menu choice is copied once the wait loop ends.
			confirmedOption = selectedOption;
    	}

	public final void runShortPause() {
			screen.setScreen((byte) 7);
			runWaitLoop();
    	}
}

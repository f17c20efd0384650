package unnamed;
import java.util.Random;

public final class BattleThread extends Thread {
	public boolean running = false;
	public byte[] kinds = new byte[21];
	public short[] slotIds = new short[21];
	public byte[] groupSizes = new byte[21];
	public byte[][] groupMembers = new byte[21][];
	public String[] unitNames;
	public short[] cityOwners;
	public short[] targetIds;
	public short[] gold;
	public short[] baseSpeed;
	public short[] unitRange;
	public short[] armorBonus;
	public int[] cityGold;
	public byte[] unitFlags;
	public byte[] unitCounts;
	public short[] cityPower;
	public short[] bonuses;
	public byte[] unitFlags2;
	public byte[] traits;
	public byte[] generalStamina;
	public byte[] statusBytes;
	public short[][] assignedGenerals;
	public short[][] altIds;
	public byte[][] neighbors;//自己的相鄰戰隊陣列
	public byte[] neighborCounts;//戰隊相鄰的戰隊數量
	public short[] generalStrength;
	public byte[] maxHealth;
	public byte[] unitHealth;
	public byte[] cardAttack;
	public byte[] ability;
	public byte[] cardPriority;
	public byte allyCount;
	public byte[] allies;
	public byte[][] primaryRows;
	public byte[][] secondaryRows;
	public byte[][] tertiaryRows;
	public short[] primaryValues;
	public short[] secondaryValues;
	public Random random;
	public byte phase;
	public byte activeUnit;
	public byte currentGroup;
	public byte auxIndex;
	public byte actorId;
	public byte targetId;
	public short currentUnit;
	public byte[] frontlineUnits;
	public byte[] reserveUnits;
	public byte frontlineCount;
	public byte reserveCount;
	public byte[] markers;
	public byte actionType;
	public byte auxCounter;
	public byte bonusCharges;
	public byte bonusTimer;
	public byte auxState;
	public short[] bonusA;
	public short[] bonusB;
	public byte battleOutcome;
	public byte[] cityAdvisors;
	/**
	 * Moves to index 0 the unit's own owner id if present (plain swap, returns at once); otherwise
	 * moves the id with the highest ability there. Assumes count is at least 1.
	 */
	public final void promoteBestTarget(short[] ids, byte count) {
		short best = ids[0];
		byte bestValue = -1;
		byte bestIndex = 0;
		for (byte idx = 0; idx < count; idx++) {
			if (ids[idx] == cityOwners[actorId]) {
				short tmp = ids[0];
				ids[0] = ids[idx];
				ids[idx] = tmp;
				return;
			}
			if (ability[ids[idx]] > bestValue) {
				best = ids[idx];
				bestIndex = idx;
				bestValue = ability[best];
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
		byte remaining = unitCounts[actorId];
		int total = -1 * (cityPower[targetId] + unitCounts[targetId] * 200);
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
				if (slot == unitCounts[actorId]) {
					slot = 0;
				}
			}
			ids[picked] = assignedGenerals[actorId][slot];
			// The picked slot is zeroed in place and unitCounts is lowered afterwards, so the
			// remaining generals are not compacted; updateSlot is left to handle the array.
			assignedGenerals[actorId][slot] = 0;
			total += generalStrength[ids[picked]];
			total += 200;
			picked++;
			weights[slot] = 0;
			remaining--;
			if (total >= limit) {
				break;
			}
		}
		unitCounts[actorId] = remaining;
		updateSlot(actorId);
		promoteBestTarget(ids, picked);
		return picked;
	}
	/**
	 * Splits the members of a group into those touching an enemy neighbor (frontline) and the rest
	 * (reserve). Both arrays hold at most 46 entries.
	 */
	public final void splitAttackableCards(byte unit) {
		frontlineUnits = new byte[46];
		reserveUnits = new byte[46];
		frontlineCount = 0;
		reserveCount = 0;
		for (byte index = 0; index < groupSizes[unit]; index++) {
			if (hasEnemyNeighbor(groupMembers[unit][index])) {
				frontlineUnits[frontlineCount] = groupMembers[unit][index];
				frontlineCount++;
			} else {
				reserveUnits[reserveCount] = groupMembers[unit][index];
				reserveCount++;
			}
		}}
	public final int evaluateExchange(byte unit, byte other) {
		int speedLimit;
		int diff;
		// Power is capped at baseSpeed/4*1000/45; for example baseSpeed 180 gives 45*1000/45 =
		// 1000, so a unit with more than 1000 power is judged as having 1000.
		if ((speedLimit = baseSpeed[unit] / 4 * 1000 / 45) >= cityPower[unit]) {
			diff = cityPower[unit] - cityPower[other];
		} else {
			diff = speedLimit - cityPower[other];
		}
		int total;
		// Each unit count weighs 200 in these power comparisons, the same scale used by
		// maxThreatDelta and planMoveSequence.
		return total = diff + (unitCounts[unit] - unitCounts[other]) * 200;
	}
	public final int scoreBestAttack() {
		// Starting at 999 means only gains of at least 1000 are recorded, so any found choice also
		// sets actionType 3.
		int best = 999;
		byte unit;
		boolean factionZone = isFactionInZone();
		actionType = -1;
		for (byte idx = 0; idx < frontlineCount; idx++) {
			unit = frontlineUnits[idx];
			if (unitCounts[unit] > 2) {
				for (byte neighborIdx = 0; neighborIdx < neighborCounts[unit]; neighborIdx++) {
					byte neighbor = neighbors[unit][neighborIdx];
					int gain;
					if (cityOwners[unit] != cityOwners[neighbor]
							&& (!factionZone || cityOwners[neighbor] != slotIds[activeUnit])
							&& (gain = evaluateStrategy(unit, neighbor)) > best) {
						best = gain;
						actorId = unit;
						targetId = neighbor;
					}
				}
			}
		}
		if (best >= 1000) {
			actionType = 3;
		}
		return best;
	}
	public final void chooseHealingTarget() {
		int best = 0;
		byte unit;
		// Skips the search one time in three (remainder 2).
		if (nextRandom() % 3 > 1) {
			return;
		}
		for (byte idx = 0; idx < frontlineCount; idx++) {
			unit = frontlineUnits[idx];
			int deficit;
			if ((deficit = unitCounts[unit] * 1000 - cityPower[unit]) > 0 && (gold[unit] >= 50 || bonuses[unit] > 0)) {
				// Healing is limited to five power per gold above 50; with gold under 50 the cap
				// is negative, so only a positive deficit with bonuses can still pass and is then
				// capped below zero.
				int cap = (gold[unit] - 50) * 5;
				if (deficit > cap) {
					deficit = cap;
				}
				if (deficit >= best) {
					actorId = unit;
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
			int diff = cityPower[neighbor] + unitCounts[neighbor] * 200 - cityPower[unit] - unitCounts[unit] * 200;
			if (best < diff) {
				best = diff;
			}
		}
		return best;
	}
	/**
	 * Looks for an own neighbor to draw from. A neighbor with no enemy contact is preferred and
	 * the surplus above one unit is returned; otherwise, only if limit is positive, the least
	 * threatened contested neighbor yields half the gap, capped at limit. Sets targetId as a side
	 * effect.
	 */
	public final int findSupportDistance(byte unit, int limit) {
		byte bestCount = 1;
		int minDist = limit - 1999;
		int extra = 0;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit] && unitCounts[member] > 1) {
				if (!hasEnemyNeighbor(member)) {
					if (unitCounts[member] > bestCount) {
						targetId = member;
						bestCount = unitCounts[member];
					}
				} else {
					int threat;
					if (bestCount == 1 && limit > 0 && (threat = maxThreatDelta(member)) < minDist) {
						targetId = member;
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
	public final int pickBestAttacker() {
		int best = -20000;
		int bestAmount = 0;
		int spare = 0;
		actorId = (byte)(targetId = (byte)0);
		if (nextRandom() % 3 > 1) {
			return 0;
		}
		byte unit;
		for (byte idx = 0; idx < frontlineCount; idx++) {
			unit = frontlineUnits[idx];
			int threat;
			int dist;
			// A unit at 10 is full (moveCardsBetweenUnits stops at 10), so it is not considered.
			if (unitCounts[unit] != 10 && (threat = maxThreatDelta(unit)) > best && (dist = findSupportDistance(unit, threat)) != 0) {
				actorId = unit;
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
	public final void moveCardsBetweenUnits(int count) {
		if (count < 50) {
			try {
				for (int moved = 0; moved < count; moved++) {
					// The source count is decremented first so it indexes its last general, which
					// is copied to the receiver's next free slot.
					this.unitCounts[targetId] = (byte) (this.unitCounts[targetId] - 1);
					assignedGenerals[actorId][this.unitCounts[actorId]] = assignedGenerals[targetId][this.unitCounts[targetId]];
					short amount = generalStrength[assignedGenerals[actorId][this.unitCounts[actorId]]];
					cityPower[actorId] = (short) (cityPower[actorId] + amount);
					cityPower[targetId] = (short) (cityPower[targetId] - amount);
					assignedGenerals[targetId][this.unitCounts[targetId]] = 0;
					this.unitCounts[actorId] = (byte) (this.unitCounts[actorId] + 1);
					if (this.unitCounts[actorId] >= 10) {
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
				while (moved < count && this.unitCounts[targetId] > 1) {
					if (this.unitCounts[actorId] >= 10) {
						return;
					}
					this.unitCounts[targetId] = (byte) (this.unitCounts[targetId] - 1);
					assignedGenerals[actorId][this.unitCounts[actorId]] = assignedGenerals[targetId][this.unitCounts[targetId]];
					short amount = generalStrength[assignedGenerals[actorId][this.unitCounts[actorId]]];
					cityPower[actorId] = (short) (cityPower[actorId] + amount);
					cityPower[targetId] = (short) (cityPower[targetId] - amount);
					moved += 200 + amount;
					assignedGenerals[targetId][this.unitCounts[targetId]] = 0;
					this.unitCounts[actorId] = (byte) (this.unitCounts[actorId] + 1);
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
	public final void chooseWeakestTarget() {
		// Only cards with priority under 100 can be chosen; below 70 the action is taken, always
		// at 35 or less, otherwise with chance one half.
		byte lowest = (byte)100;
		if (nextRandom() % 2 > 0) {
			return;
		}
		byte unit;
		for (byte idx = 0; idx < groupSizes[currentGroup]; idx++) {
			unit = groupMembers[currentGroup][idx];
			if (gold[unit] >= 200 || unitFlags2[unit] != 0) {
				for (byte slot = 0; slot < unitCounts[unit]; slot++) {
					if (cardPriority[assignedGenerals[unit][slot]] < lowest) {
						actorId = unit;
						currentUnit = assignedGenerals[unit][slot];
						lowest = cardPriority[assignedGenerals[unit][slot]];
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
	 * Picks an own neighbor by baseSpeed: a non-contested one at 1000 or more wins at once
	 * (returns 0); a contested one at least 500 above and at 600 or more returns 1; else a
	 * non-contested one at 400 or more returns 0; -1 means none.
	 */
	public final int pickHealthAdvantage(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		short bestValue = -1;
		short bestOtherValue = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (baseSpeed[member] > bestValue) {
						bestValue = (short)baseSpeed[member];
						bestUnit = member;
					}
				} else if (bestValue < 1000 && baseSpeed[member] > bestOtherValue) {
					bestOtherValue = (short)baseSpeed[member];
					bestOther = member;
				}
			}
		}
		if (bestValue >= 1000) {
			targetId = bestUnit;
			return 0;
		}
		if (bestOtherValue - bestValue >= 500 && bestOtherValue >= 600) {
			targetId = bestOther;
			return 1;
		}
		if (bestValue >= 400) {
			targetId = bestUnit;
			return 0;
		}
		return -1;
	}
	/**
	 * Same rule as pickHealthAdvantage, applied to gold.
	 */
	public final int pickMoraleAdvantage(byte unit) {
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
			targetId = bestUnit;
			return 0;
		}
		if (bestOtherValue - bestValue >= 500 && bestOtherValue >= 600) {
			targetId = bestOther;
			return 1;
		}
		if (bestValue >= 400) {
			targetId = bestUnit;
			return 0;
		}
		return -1;
	}
	/**
	 * Same rule applied to gold plus baseSpeed, with thresholds 1500 and 800.
	 */
	public final int pickSumAdvantageA(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		int bestSum = -1;
		int bestOtherSum = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (gold[member] + baseSpeed[member] > bestSum) {
						bestSum = gold[member] + baseSpeed[member];
						bestUnit = member;
					}
				} else if (bestSum < 1500 && gold[member] + baseSpeed[member] > bestOtherSum) {
					bestOtherSum = gold[member] + baseSpeed[member];
					bestOther = member;
				}
			}
		}
		if (bestSum >= 1500) {
			targetId = bestUnit;
			return 0;
		}
		if (bestOtherSum - bestSum >= 800 && bestOtherSum >= 1500) {
			targetId = bestOther;
			return 1;
		}
		if (bestSum >= 800) {
			targetId = bestUnit;
			return 0;
		}
		return -1;
	}
	public final int pickSumAdvantageB(byte unit) {
		byte bestUnit = 0;
		byte bestOther = 0;
		int bestSum = -1;
		int bestOtherSum = -1;
		for (byte idx = 0; idx < neighborCounts[unit]; idx++) {
			byte member = neighbors[unit][idx];
			if (cityOwners[member] == cityOwners[unit]) {
				if (!hasEnemyNeighbor(member)) {
					if (gold[member] + baseSpeed[member] > bestSum) {
						bestSum = gold[member] + baseSpeed[member];
						bestUnit = member;
					}
				} else if (bestSum < 2000 && gold[member] + baseSpeed[member] > bestOtherSum) {
					bestOtherSum = gold[member] + baseSpeed[member];
					bestOther = member;
				}
			}
		}
		if (bestSum >= 2000) {
			targetId = bestUnit;
			return 0;
		}
		// Unlike the other variants, the contested gain is measured against the asking unit's own
		// sum, not the best non-contested neighbor.
		if (bestOtherSum - gold[unit] - baseSpeed[unit] >= 1000 && bestOtherSum >= 3000) {
			targetId = bestOther;
			return 1;
		}
		if (bestSum >= 1000) {
			targetId = bestUnit;
			return 0;
		}
		return -1;
	}
	public final void chooseLowBlockTarget() {
		byte unit;
		if (nextRandom() % 3 > 1) {
			return;
		}
		for (byte idx = 0; idx < frontlineCount; idx++) {
			unit = frontlineUnits[idx];
			if ((traits[unit] & 4) == 4 && gold[unit] >= 100) {
				for (byte slot = 0; slot < unitCounts[unit]; slot++) {
					// A card qualifies when its health is more than 40 below its maximum.
					if (maxHealth[assignedGenerals[unit][slot]] - 40 > unitHealth[assignedGenerals[unit][slot]]) {
						actionType = 19;
						actorId = unit;
						currentUnit = assignedGenerals[unit][slot];
						return;
					}
				}
			}
		}
		return;
	}
	public final int pickCheapestAttacker() {
		int bestKind = 0;
		int result = 0;
		short bestCost = 10000;
		this.actorId = (byte)(this.targetId = (byte)0);
		// nextRandom() % 2 is never above 1 for a non-negative result, so this early exit does not
		// skip on such values.
		if (nextRandom() % 2 > 1) {
			return 0;
		}
		byte unit2;
		for (byte idx = 0; idx < frontlineCount; idx++) {
			unit2 = frontlineUnits[idx];
			int healthPick;
			// Lower bestKind tiers are only considered while no higher tier has been found; within
			// a tier the lowest cost wins.
			if (baseSpeed[unit2] < 200 && baseSpeed[unit2] < bestCost && (healthPick = pickHealthAdvantage(unit2)) >= 0) {
				this.actorId = unit2;
				bestCost = baseSpeed[unit2];
				bestKind = 4;
				result = healthPick;
			} else {
				int moralePick;
				if (bestKind < 4 && gold[unit2] < 200 && gold[unit2] < bestCost && (moralePick = pickMoraleAdvantage(unit2)) >= 0) {
					this.actorId = unit2;
					bestCost = gold[unit2];
					bestKind = 3;
					result = moralePick;
				} else {
					int sum;
					if ((sum = gold[unit2] + baseSpeed[unit2]) < bestCost) {
						int sumPick;
						if (bestKind < 3 && sum < 1000 && (sumPick = pickSumAdvantageA(unit2)) >= 0) {
							this.actorId = unit2;
							bestCost = (short) (gold[unit2] + baseSpeed[unit2]);
							bestKind = 2;
							result = sumPick;
						} else {
							int totalSum = gold[unit2] + baseSpeed[unit2];
							int sumPickB;
							if (bestKind < 2 && totalSum < 4000 && (sumPickB = pickSumAdvantageB(unit2)) >= 0) {
								this.actorId = unit2;
								bestCost = (short) (gold[unit2] + baseSpeed[unit2]);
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
	public final void performRandomAction() {
		int budget = 0;
		int spare = 0;
		byte target = (byte)0;
		try {
			// Reserve is used in about three of ten draws when it is non-empty, and always when
			// there is no frontline.
			if (nextRandom() % 10 > 6 && reserveCount > 0 || frontlineCount <= 0) {
				target = reserveUnits[nextRandom() % reserveCount];
			} else {
				target = frontlineUnits[nextRandom() % frontlineCount];
			}
			if (gold[target] >= 50 && (unitRange[target] < 999 || armorBonus[target] < 999 || cityGold[target] < 990000 || unitFlags[target] < 99)) {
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
		for (step = (byte)0; step < 10; step++) {
			int roll;
			if ((roll = nextRandom() % budget) < 40) {
				if (tradeGrain(target)) {
					break;
				}
			} else if (roll < 120) {
				if (launchCampaign(target)) {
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
		// Attack power is scaled down when baseSpeed is below cityPower*120/1000; for example
		// power 1000 gives a cap of 120.
		int cap = cityPower[unit] * 4 * 30 / 1000;
		if (cityOwners[unit] > 0) {
			balance = sumPower(assignedGenerals[unit], (int) unitCounts[unit]);
		}
		if (cap > baseSpeed[unit]) {
			balance = balance * baseSpeed[unit] / cap;
		}
		if (cityOwners[other] > 0) {
			int otherPower = sumPower(assignedGenerals[other], (int) unitCounts[other]);
			int extra = cardAttack[assignedGenerals[other][0]] * generalStrength[assignedGenerals[other][0]] * 3 / 2;
			balance -= otherPower + echoInt(cardAttack[assignedGenerals[other][0]], extra);
		}
		return balance;
	}
	public final int chooseBestAttackTarget() {
		int unused = 0;
		byte target = 0;
		int bestValue = 99999;
		int cityGuarded = 0;
		for (byte idx = 0; idx < allyCount; idx++) {
			if (allies[idx] == currentGroup) {
				cityGuarded = 1;
				break;
			}
		}
		actionType = -1;
		for (byte idx = 0; idx < frontlineCount; idx++) {
			byte unit = frontlineUnits[idx];
			if (unitCounts[unit] > 1 && baseSpeed[unit] / 4 * 1000 / 45 >= cityPower[unit]) {
				byte slot;
				// The unit qualifies only if every general has strength of 400 or more.
				for (slot = 0; slot < unitCounts[unit] && generalStrength[assignedGenerals[unit][slot]] >= 400; slot++) {
				}
				if (slot >= unitCounts[unit]) {
					int candidate = bestValue;
					int worst = -10000;
					for (byte nb = 0; nb < neighborCounts[unit]; nb++) {
						byte neighbor = neighbors[unit][nb];
						int gain;
						if (cityOwners[unit] != cityOwners[neighbor] && (cityGuarded == 0 || cityOwners[neighbor] != cityOwners[activeUnit]) && (gain = evaluateStrategy(unit, neighbor)) > candidate) {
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
						if (cityOwners[unit] != cityOwners[neighbor] && neighbor != target && (dmg = sumPower(assignedGenerals[neighbor], (int) unitCounts[neighbor])) > worst) {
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
						actorId = unit;
						targetId = target;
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
	 * counts. The arrays must hold unitCounts[unit] entries.
	 */
	public final byte[] sortCardsByValue(byte unit, byte[] attackers, byte[] defenders, byte[] others) {
		byte[] counts = new byte[3];
		for (byte idx = 0; idx < unitCounts[unit]; idx++) {
			if (cardAttack[assignedGenerals[unit][idx]] >= ability[assignedGenerals[unit][idx]] && cardAttack[assignedGenerals[unit][idx]] >= 80) {
				attackers[counts[0]++] = idx;
			} else if (ability[assignedGenerals[unit][idx]] >= 80) {
				defenders[counts[1]++] = idx;
			} else {
				others[counts[2]++] = idx;
			}
		}
		for (byte idx = 0; idx < counts[0] - 1; idx++) {
			for (int k = idx + 1; k < counts[0]; k++) {
				if (cardAttack[assignedGenerals[unit][attackers[idx]]] < cardAttack[assignedGenerals[unit][attackers[k]]]) {
					byte tmp = attackers[idx];
					attackers[idx] = attackers[k];
					attackers[k] = tmp;
				}
			}
		}
		for (byte idx = 0; idx < counts[1] - 1; idx++) {
			for (int k = idx + 1; k < counts[1]; k++) {
				if (ability[assignedGenerals[unit][defenders[idx]]] < ability[assignedGenerals[unit][defenders[k]]]) {
					byte tmp = defenders[idx];
					defenders[idx] = defenders[k];
					defenders[k] = tmp;
				}
			}
		}
		for (byte idx = 0; idx < counts[2] - 1; idx++) {
			for (int k = idx + 1; k < counts[2]; k++) {
				if (ability[assignedGenerals[unit][others[idx]]] + cardAttack[assignedGenerals[unit][others[idx]]] < ability[assignedGenerals[unit][others[k]]] + cardAttack[assignedGenerals[unit][others[k]]]) {
					byte tmp = others[idx];
					others[idx] = others[k];
					others[k] = tmp;
				}
			}
		}
		return counts;
	}
	public final void chooseTargetFromList(byte unit, short[] ids, byte count) {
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
			if (cardPriority[ids[idx]] >= 70 && bestScore < ability[ids[idx]] + cardAttack[ids[idx]]) {
				bestScore = ability[ids[idx]] + cardAttack[ids[idx]];
				chosen = ids[idx];
				pick = idx;
			}
		}
		if (bestScore == 0) {
			pick = 0;
			chosen = ids[0];
			for (byte idx = 1; idx < count; idx++) {
				if (cardPriority[chosen] < cardPriority[ids[idx]]) {
					chosen = ids[idx];
					pick = idx;
				}
			}
		}
		targetIds[unit] = chosen;
		// The chosen id is moved to the front by shifting earlier ids back one place, keeping
		// their order.
		for (byte idx = pick; idx > 0; idx--) {
			ids[idx] = ids[idx - 1];
		}
		ids[0] = chosen;
	}
	public final void promoteDefenderCard(short[] ids, byte count) {
		short best = ids[0];
		byte bestPriority = -1;
		int bestSum = -1;
		byte bestIdx = 0;
		for (byte idx = 0; idx < count; idx++) {
			if (ids[idx] == cityOwners[actorId]) {
				short tmp = ids[0];
				ids[0] = ids[idx];
				ids[idx] = tmp;
				return;
			}
			// Ability 90 and over outranks the 80 band, which outranks the 70 band, which outranks
			// the rest; within lower bands ability plus attack decides.
			if (ability[ids[idx]] >= 90) {
				if (ability[ids[idx]] > bestPriority) {
					best = ids[idx];
					bestPriority = ability[ids[idx]];
					bestIdx = idx;
				}
			} else if (ability[ids[idx]] >= 80 && bestPriority < 90) {
				if (ability[ids[idx]] + cardAttack[ids[idx]] > bestSum) {
					best = ids[idx];
					bestPriority = ability[ids[idx]];
					bestSum = ability[ids[idx]] + cardAttack[ids[idx]];
					bestIdx = idx;
				}
			} else if (ability[ids[idx]] >= 70 && bestPriority < 80) {
				if (ability[ids[idx]] + cardAttack[ids[idx]] > bestSum) {
					best = ids[idx];
					bestPriority = ability[ids[idx]];
					bestSum = ability[ids[idx]] + cardAttack[ids[idx]];
					bestIdx = idx;
				}
			} else if (ability[ids[idx]] + cardAttack[ids[idx]] > bestSum) {
				best = ids[idx];
				bestSum = ability[ids[idx]] + cardAttack[ids[idx]];
				bestIdx = idx;
			}
		}
		ids[bestIdx] = ids[0];
		ids[0] = best;
	}
}

package unnamed;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread {
   public boolean dirty = false;
   public byte[] kinds = new byte[21];
   public short[] slotIds = new short[21];
   public byte[] groupSizes = new byte[21];
   public byte[][] groupMembers = new byte[21][];
   public short[][] groupItemIds;
   public byte[] flagBytes;
   public String[] labels;
   public short[] cityOwners;
   public short[] targetIds;
   public byte[] cityLevels;
   public short[] gold;
   public short[] unitRange;
   public short[] armorBonus;
   public int[] cityGold;
   public byte[] unitFlags;
   public byte[] unitCounts;
   public byte[] actionTimers;
   public short[][] assignedGenerals;
   public short[][] cellRows;
   public short[][] altIds;
   public byte[][] neighbors;
   public byte[] neighborCounts;
   public short[] availability;
   public byte[] cityDefense;
   public byte[] ageOf;
   public short[] generalStrength;
   public byte[] unitHealth;
   public byte[] cardAttack;
   public byte[] ability;
   public byte[] fameLevels;
   public byte[] cardPriority;
   public byte[] cityStatus;
   public GameCanvas screen;
   public byte phase;
   public byte activeUnit;
   public byte currentGroup;
   public byte[] turnOrder;
   public byte seasonIndex;
   public short turnCount;
   public byte selectedCity;
   public byte selectedGeneral;
   public byte selectedItem;
   public boolean busy;
   public byte[] ownedCities;
   public byte[] reserveUnits;
   public byte ownedCityCount;
   public byte reserveCount;
   public short activeCell;
   public byte activeSlot;
   public short[] activeUnits;
   public short[] allyIds;
   public byte activeCount;
   public byte enemyCount;
   public byte actionPoints;
   public byte[][] grid;
   public byte[] allyX;
   public byte[] allyY;
   public byte[] allyX2;
   public byte[] allyY2;
   public byte[] enemyStates;
   public byte[] unitStates;
   public byte startIndex;
   public byte pendingCommand;
   public byte pendingTarget;
   public byte pendingSource;
   public byte pendingMode;
   public byte pendingStep;
   public byte pendingCount;
   public boolean pendingFlag;
   public byte[] plannedTargets;
   public int roundCount;

   /**
    * Scans every general in every city of the group at activeUnit and picks the strongest one that
    * ownAbility outranks by enough for its priority band.
    */
   public final short findBestTarget(byte ownAbility) {
      short best = 0;
      byte bestAttack = 0;

      // The groups are walked through activeUnit here, while attackWeakest indexes the same arrays
      // with currentGroup.
      for (byte member = 0; member < this.groupSizes[this.activeUnit]; member++) {
         for (byte slot = 0; slot < this.unitCounts[this.groupMembers[this.activeUnit][member]]; slot++) {
            short general = this.assignedGenerals[this.groupMembers[this.activeUnit][member]][slot];
            // Takes the highest cardAttack among eligible generals. Priority 99 and above is never
            // eligible; 97 and 98 need an ability lead of at least 70 over the general, 90 to 96 a
            // lead of at least 40, and everything else a lead of at least 20. For example, with
            // ownAbility 80, a general with priority 95 and ability 40 passes, but one with
            // ability 41 does not.
            if (this.cardAttack[general] > bestAttack
               && this.cardPriority[general] < 99
               && (this.cardPriority[general] <= 96 || this.ability[general] + 70 <= ownAbility)
               && (this.cardPriority[general] <= 89 || this.ability[general] + 40 <= ownAbility)
               && this.ability[general] + 20 <= ownAbility) {
               best = general;
               bestAttack = this.cardAttack[general];
            }
         }
      }

      // Returns 0 when nothing qualifies, and attackWeakest treats 0 as "no target". A real
      // general with id 0 would therefore be indistinguishable from a miss.
      return best;
   }

   /**
    * Finds the lowest-priority general in any city not owned by the current group, then that
    * group's highest-ability general, and issues an attack. Returns false when nothing is issued.
    */
   public final boolean attackWeakest() {
      byte targetCity = 0;
      byte sourceCity = 0;
      short target = 0;
      short attacker = 0;
      byte lowestPriority = 100;

      // Cities run from 1 to 46, so city 0 is never a target.
      for (byte city = 1; city < 47; city++) {
         if (this.cityOwners[city] != this.slotIds[this.currentGroup]) {
            for (byte slot = 0; slot < this.unitCounts[city]; slot++) {
               if (lowestPriority > this.cardPriority[this.assignedGenerals[city][slot]]) {
                  targetCity = city;
                  target = this.assignedGenerals[city][slot];
                  lowestPriority = this.cardPriority[target];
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

         for (byte member = 0; member < this.groupSizes[this.currentGroup]; member++) {
            for (byte slot = 0; slot < this.unitCounts[this.groupMembers[this.currentGroup][member]]; slot++) {
               if (this.ability[this.assignedGenerals[this.groupMembers[this.currentGroup][member]][slot]] > bestAbility) {
                  sourceCity = this.groupMembers[this.currentGroup][member];
                  attacker = this.assignedGenerals[sourceCity][slot];
                  bestAbility = this.ability[attacker];
               }
            }
         }

         // A weak target (priority below 35) is attacked directly, but only when the source city
         // holds fewer than 10 generals. Otherwise the target is replaced by the best one
         // findBestTarget allows.
         if (this.cardPriority[target] < 35 && this.unitCounts[sourceCity] < 10) {
            this.commandAttackIfAble(sourceCity, targetCity, attacker, target);
            return true;
         } else {
            short picked;
            if ((picked = this.findBestTarget(bestAbility)) != 0) {
               // This call uses no source city, unlike the direct branch above.
               this.commandAttack(targetCity, attacker, picked);
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Returns the general with the highest fameLevels in the city. Ties keep the earlier slot. Slot
    * 0 is read unconditionally, so the city must hold at least one general.
    */
   public final short findMostThreatened(byte city) {
      short best = this.assignedGenerals[city][0];
      byte bestFame = this.fameLevels[best];

      for (byte slot = 1; slot < this.unitCounts[city]; slot++) {
         if (bestFame < this.fameLevels[this.assignedGenerals[city][slot]]) {
            best = this.assignedGenerals[city][slot];
            bestFame = this.fameLevels[best];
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
      int bestScore = this.ability[best] + this.fameLevels[best] / 2;

      for (byte slot = 1; slot < this.unitCounts[city]; slot++) {
         if (bestScore < this.ability[this.assignedGenerals[city][slot]] + this.fameLevels[this.assignedGenerals[city][slot]] / 2) {
            best = this.assignedGenerals[city][slot];
            bestScore = this.ability[best] + this.fameLevels[best] / 2;
         }
      }

      return best;
   }

   /**
    * Adds a subordinate only while the city has room (fewer than 10 generals) and actionTimers is
    * positive, because that value is used as a modulus. Otherwise it falls back to applyAction on
    * the best unit.
    */
   public final void moveOrAttack(byte city) {
      if (this.unitCounts[city] < 10 && this.actionTimers[city] > 0) {
         this.addSubordinate(city, this.findMostThreatened(city), this.altIds[city][this.nextRandom() % this.actionTimers[city]]);
      } else {
         this.applyAction(city, this.findBestUnit(city));
      }
   }

   /**
    * Returns the highest-ability general in the city. Slot 0 is the seed, so an empty city would
    * return whatever sits there.
    */
   public final short findHighestValue(byte city) {
      short best = this.assignedGenerals[city][0];
      byte bestAbility = this.ability[best];

      for (byte slot = 1; slot < this.unitCounts[city]; slot++) {
         if (bestAbility < this.ability[this.assignedGenerals[city][slot]]) {
            best = this.assignedGenerals[city][slot];
            bestAbility = this.ability[best];
         }
      }

      return best;
   }

   /**
    * Flood control takes precedence while unitFlags is below 60. Otherwise, on a coin flip, the
    * city develops whichever of unitRange or armorBonus is still below its cap of 999. Seasons 4
    * to 9 prefer land when both are below the cap.
    */
   public final void chooseAction(byte city) {
      short general = this.findHighestValue(city);
      if (this.unitFlags[city] < 60) {
         this.controlFlood(city, general);
      } else if (this.nextRandom() % 2 > 0) {
         // This branch always returns. Execution reaches the waterworks step only on the other
         // coin flip or when both caps are reached.
         if (this.unitRange[city] < 999 && this.armorBonus[city] < 999) {
            if (this.seasonIndex >= 4 && this.seasonIndex < 10) {
               this.reclaimLand(city, general);
            } else {
               this.developCommerce(city, general);
            }

            return;
         }

         if (this.unitRange[city] < 999) {
            this.reclaimLand(city, general);
            return;
         }

         if (this.armorBonus[city] < 999) {
            this.developCommerce(city, general);
            return;
         }
      }

      // Waterworks are built only while cityGold is below 990000; at or above that, flood control
      // is done instead.
      if (this.cityGold[city] < 990000) {
         this.buildWaterworks(city, general);
      } else {
         this.controlFlood(city, general);
      }
   }

   /**
    * Picks a city (a reserve unit 20% of the time if any exist, else an owned city) and then rolls
    * up to 10 times for an action. ownedCityCount must be positive, or the modulus throws.
    */
   public final void takeTurn2() {
      byte city;
      if (this.nextRandom() % 10 > 7 && this.reserveCount > 0) {
         int index = this.nextRandom() % this.reserveCount;
         city = this.reserveUnits[index];
      } else {
         int index = this.nextRandom() % this.ownedCityCount;
         city = this.ownedCities[index];
      }

      int range;
      // A range of 500 makes rolls from 300 to 499, which select chooseAction, possible. That
      // happens only when gold is at least 50 and some development stat is still below its cap.
      // With range 300 those branches are unreachable.
      if (this.gold[city] >= 50 && (this.unitRange[city] < 999 || this.armorBonus[city] < 999 || this.cityGold[city] < 990000 || this.unitFlags[city] < 99)) {
         range = 500;
      } else {
         range = 300;
      }

      byte attempt;
      for (attempt = 0; attempt < 10; attempt++) {
         int roll;
         // Roll bands: below 40 reinforce, 40 to 99 transfer, 100 to 199 attack. These three may
         // fail and reroll. Rolls 200 to 299 mean moveOrAttack and 300 to 499 mean chooseAction,
         // and both always end the loop.
         if ((roll = this.nextRandom() % range) < 40) {
            if (this.reinforceFront()) {
               break;
            }
         } else if (roll < 100) {
            if (this.transferStrength()) {
               break;
            }
         } else if (roll < 200) {
            if (this.attackWeakest()) {
               break;
            }
         } else {
            if (roll < 300) {
               this.moveOrAttack(city);
               break;
            }

            if (roll < 500) {
               this.chooseAction(city);
               break;
            }
         }
      }

      // All 10 attempts failed, so moveOrAttack is the guaranteed fallback.
      if (attempt >= 10) {
         this.moveOrAttack(city);
      }
   }

   /**
    * Sums computeGeneralPower over units whose state is 0, negative or 4 and up. States 1 to 3 are
    * skipped, as everywhere else in this class.
    */
   public final int sumMorale(short[] units, int count, byte[] states) {
      int total = 0;

      for (int index = 0; index < count; index++) {
         if (states[index] <= 0 || states[index] >= 4) {
            total += this.computeGeneralPower(units[index]);
         }
      }

      return total;
   }

   /**
    * Retreats when ally power plus the leader's move value, times 3, is below twice the enemy
    * power, so allies are under two thirds of the enemy. It also retreats when the leader has
    * under 100 strength and under 40 health. With no enemy nearby it never retreats.
    */
   public final boolean shouldRetreat() {
      int marked = this.countMarkedUnits();
      if (!this.hasNearbyEnemy(this.activeSlot, this.activeCell, marked)) {
         return false;
      } else {
         int enemyPower = this.sumMorale(this.activeUnits, this.activeCount, this.enemyStates);
         int allyPower = this.sumMorale(this.allyIds, this.enemyCount, this.unitStates);
         int leaderScore = this.cardAttack[this.allyIds[0]] * this.generalStrength[this.allyIds[0]] * 3 / 2;
         // allyPower is bumped in place by pickMove's result, which may be -1 or 8 rather than a
         // power. Note that it is called with values, not indices.
         if ((allyPower += this.pickMove(this.cardAttack[this.allyIds[0]], leaderScore)) * 3 < enemyPower * 2) {
            return true;
         } else {
            return this.generalStrength[this.allyIds[0]] < 100 && this.unitHealth[this.allyIds[0]] < 40;
         }
      }
   }

   public final boolean isWeak(int index) {
      // An ally counts as weak only when an enemy is nearby and its strength is at most 50.
      return !this.hasNearbyEnemy(this.activeSlot, this.activeCell, 1) ? false : this.generalStrength[this.allyIds[index]] <= 50;
   }

   /**
    * Returns 8 when persuasion works and at least 10 action points remain. Otherwise it returns a
    * random option that the ally can afford and is allowed, or -1. optionCount must be at most 16
    * because of the fixed buffer.
    */
   public final int pickMove(int allyIndex, int enemyIndex) {
      byte optionCount = this.getRankLevel(this.allyIds[allyIndex]);
      byte[] options = new byte[16];
      byte found = 0;
      byte savedPriority = this.cardPriority[this.activeUnits[enemyIndex]];
      // tryPersuade can change the enemy's cardPriority, and the saved value is put back here only
      // on success.
      if (enemyIndex != 0 && this.tryPersuade(this.allyIds[allyIndex], this.activeUnits[enemyIndex]) && this.actionPoints >= 10) {
         this.cardPriority[this.activeUnits[enemyIndex]] = savedPriority;
         return 8;
      } else {
         for (byte option = 0; option < optionCount; option++) {
            // Options 8 and 11 are never offered. Options 2 and 10 are offered only when the low 7
            // bits of the enemy's state are clear.
            if (option != 11 && option != 8 && ((this.enemyStates[enemyIndex] & 127) == 0 || option != 2 && option != 10)) {
               if (this.generalStrength[this.activeUnits[enemyIndex]] == 0 && (option == 0 || option == 3 || option == 4)) {
                  continue;
               }

               if (this.unitHealth[this.activeUnits[enemyIndex]] < 2 && option == 1) {
                  continue;
               }

               if (this.ability[this.allyIds[allyIndex]] > this.ability[this.activeUnits[enemyIndex]]
                  && this.canPerformAction(allyIndex, enemyIndex, option, false)
                  && this.getTerrainCost(option) <= this.actionPoints) {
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
      this.plannedTargets[ally] = target;
      return this.evaluateMove(ally, target, targets, targetCounts);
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
    * a negative score, which tryAttackPlan rejects.
    */
   public final int scoreAttack(byte allyIndex, byte enemyIndex) {
      short enemy = this.activeUnits[enemyIndex];
      int gap = this.ability[this.allyIds[allyIndex]] - this.ability[enemy];
      return gap >= 50 ? (100 + this.getThreatBonus(this.ability[enemy]) + this.getThreatBonus(this.cardAttack[enemy])) * 50 * this.generalStrength[enemy] + gap : (100 + this.getThreatBonus(this.ability[enemy]) + this.getThreatBonus(this.cardAttack[enemy])) * gap * this.generalStrength[enemy] + gap;
   }

   public final boolean tryAttackPlan(byte[] commands, byte[][] targets, byte[] targetCounts) {
      byte bestAlly = -1;
      byte bestTarget = -1;
      int bestScore = -1;

      for (byte ally = 0; ally < this.enemyCount; ally++) {
         targetCounts[ally] = 0;
         if (this.unitStates[ally] <= 0 || this.unitStates[ally] > 3) {
            this.collectMoves(ally, commands, targets, targetCounts);
            if (targetCounts[ally] > 0) {
               byte option;
               for (option = 0; option < targetCounts[ally]; option++) {
                  // A command of 8 ends the whole search at once with score 10000. This overrides
                  // any scoreAttack result.
                  if (this.chooseCommand(ally, targets[ally][option]) == 8) {
                     bestAlly = ally;
                     bestTarget = targets[ally][option];
                     bestScore = 10000;
                     break;
                  }

                  int score;
                  if ((score = this.scoreAttack(ally, targets[ally][option])) > bestScore) {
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
         this.attackEnemy(bestAlly, commands[bestAlly], targets[bestAlly], targetCounts);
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
   public final byte pickAlly(short owner, byte[] cities, byte count, byte excluded) {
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
            if (this.unitCounts[best] > this.unitCounts[owned[index]]) {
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
                  && this.unitCounts[neighbor] < 10) {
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
      return this.cityDefense[attacker] >= this.cityDefense[defender]
         ? this.ability[attacker] + this.ability[attacker] * (this.cityDefense[attacker] - this.cityDefense[defender]) / 10 - this.ability[defender]
         : this.ability[attacker] - this.ability[defender] - this.ability[defender] * (this.cityDefense[defender] - this.cityDefense[attacker]) / 10;
   }

   /**
    * Each pass issues at most one main action and then continues. The loop ends when a pass leaves
    * actionPoints unchanged or below 2, or when phase turns positive.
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
      while (lastPoints != this.actionPoints && this.actionPoints >= 2) {
         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }

         System.gc();
         ((Canvas)this.screen).repaint();
         lastPoints = this.actionPoints;
         if (this.phase > 0) {
            return;
         }

         for (byte index = 0; index < this.enemyCount; index++) {
            commands[index] = 0;
            targetCounts[index] = 0;
         }

         for (byte index = 1; index < this.enemyCount; index++) {
            if ((this.unitStates[index] <= 0 || this.unitStates[index] > 3) && this.isWeak(index)) {
               this.recordAttack(this.allyIds[index], this.pickFriendlyNeighbor());
            }
         }

         this.checkMoveOptions(commands, targets, targetCounts);
         // Command 3 in slot 0 ends the battle through the animation loop.
         if (commands[0] == 3) {
            this.screen.state = 5;
            this.runAnimationLoop();
            return;
         }

         byte ally;
         for (ally = 0; ally < this.enemyCount; ally++) {
            if (this.unitStates[ally] <= 0 || this.unitStates[ally] > 3) {
               byte enemy;
               for (enemy = 0; enemy < this.activeCount; enemy++) {
                  if ((this.enemyStates[enemy] <= 0 || this.enemyStates[enemy] > 3)
                     && this.isWithinRange(this.allyX2[ally], this.allyY2[ally], this.allyX[enemy], this.allyY[enemy], 5)
                     && this.chooseCommand(ally, enemy) == 8) {
                     targets[ally] = new byte[1];
                     targetCounts[ally] = 1;
                     targets[ally][0] = enemy;
                     this.attackEnemy(ally, commands[ally], targets[ally], targetCounts);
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
            if (this.enemyStates[enemy] == 0 && this.isWithinRange(this.allyX2[0], this.allyY2[0], this.allyX[enemy], this.allyY[enemy], 7)) {
               nearby[nearbyCount++] = enemy;
            }
         }

         if (nearbyCount > 0) {
            int bestDistance = 1000;

            for (byte index = 1; index < this.enemyCount; index++) {
               if ((this.unitStates[index] & 127) == 0) {
                  for (byte near = 0; near < nearbyCount; near++) {
                     if (this.chooseCommand(index, nearby[near]) == 8) {
                        int offsetX = this.allyX2[index] - this.allyX[nearby[near]];
                        int offsetY = this.allyY2[index] - this.allyY[nearby[near]];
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
                  if (dy > 0 && (this.grid[this.allyY2[mover] - 1][this.allyX2[mover]] & 192) == 0) {
                     targets[mover][0] = 1;
                  } else if (dy < 0 && (this.grid[this.allyY2[mover] + 1][this.allyX2[mover]] & 192) == 0) {
                     targets[mover][0] = 2;
                  } else if (dx > 0 && (this.grid[this.allyY2[mover]][this.allyX2[mover] - 1] & 192) == 0) {
                     targets[mover][0] = 3;
                  } else if (dx < 0 && (this.grid[this.allyY2[mover]][this.allyX2[mover] + 1] & 192) == 0) {
                     targets[mover][0] = 4;
                  } else {
                     this.planMove(mover, target, targets, targetCounts);
                  }
               }

               this.moveTowardEnemy(mover, commands[mover], targets[mover], targetCounts);
               idle = false;
               continue;
            }
         }

         int bestGain = 0;
         mover = -1;
         byte fallbackMover = -1;
         int fallbackGain = 0;

         for (byte index = 0; index < this.enemyCount; index++) {
            if (this.unitStates[index] <= 0 || this.unitStates[index] > 3) {
               for (byte enemy = 0; enemy < this.activeCount; enemy++) {
                  int gain;
                  if ((this.enemyStates[enemy] <= 0 || this.enemyStates[enemy] > 3)
                     && this.chooseCommand(index, enemy) >= 0
                     && (gain = this.damageEstimate(this.allyIds[index], this.activeUnits[enemy])) > bestGain) {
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
            this.attackEnemy(mover, commands[mover], targets[mover], targetCounts);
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
               if ((this.unitStates[index] & 127) == 0) {
                  for (byte near = 0; near < nearbyCount; near++) {
                     int gain;
                     if ((gain = this.damageEstimate(this.allyIds[index], this.activeUnits[nearby[near]])) > nearbyGain
                        && this.generalStrength[this.activeUnits[nearby[near]]] > 0) {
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
               this.attackEnemy(fallbackMover, commands[fallbackMover], targets[fallbackMover], targetCounts);
               idle = false;
               continue;
            }
         } else if (nearbyGain > 5) {
            dx = this.allyX2[mover] - this.allyX[target];
            dy = this.allyY2[mover] - this.allyY[target];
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
               if (dy > 0 && (this.grid[this.allyY2[mover] - 1][this.allyX2[mover]] & 192) == 0) {
                  targets[mover][0] = 1;
               } else if (dy < 0 && (this.grid[this.allyY2[mover] + 1][this.allyX2[mover]] & 192) == 0) {
                  targets[mover][0] = 2;
               } else if (dx > 0 && (this.grid[this.allyY2[mover]][this.allyX2[mover] - 1] & 192) == 0) {
                  targets[mover][0] = 3;
               } else if (dx < 0 && (this.grid[this.allyY2[mover]][this.allyX2[mover] + 1] & 192) == 0) {
                  targets[mover][0] = 4;
               } else {
                  this.planMove(mover, target, targets, targetCounts);
               }
            }

            this.moveTowardEnemy(mover, commands[mover], targets[mover], targetCounts);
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
               if ((value = this.ability[this.activeUnits[nearby[near]]]) > bestAbility) {
                  bestAbility = value;
                  target = nearby[near];
               }
            }

            int bestCost = 1000;

            for (byte index = 1; index < this.enemyCount; index++) {
               int cost;
               // A mover qualifies when its attack times strength over the enemy's attack is at
               // least the reverse ratio. The cardAttack values of both sides must be nonzero for
               // the divisions.
               if ((this.unitStates[index] & 127) == 0
                  && this.cardAttack[this.allyIds[index]] * this.generalStrength[this.allyIds[index]] / this.cardAttack[this.activeUnits[target]]
                     >= this.cardAttack[this.activeUnits[target]] * this.generalStrength[this.activeUnits[target]] / this.cardAttack[this.allyIds[index]]
                  && (cost = this.planMove(index, target, targets, targetCounts)) <= bestCost) {
                  bestCost = cost;
                  mover = index;
               }
            }

            if (bestCost < 1000) {
               this.moveTowardEnemy(mover, commands[mover], targets[mover], targetCounts);
               continue;
            }

            int bestStrength = 0;

            for (byte index = 1; index < this.enemyCount; index++) {
               int strength;
               if ((this.unitStates[index] & 127) == 0 && (strength = this.cardAttack[this.allyIds[index]] * this.generalStrength[this.allyIds[index]]) > bestStrength) {
                  mover = index;
                  bestStrength = strength;
               }
            }

            if (bestStrength > 0) {
               this.planMove(mover, target, targets, targetCounts);
               this.moveTowardEnemy(mover, commands[mover], targets[mover], targetCounts);
               continue;
            }
         }

         // Allies farther than 2 cells from the leader are pulled back toward it.
         for (byte index = 1; index < this.enemyCount; index++) {
            if ((this.unitStates[index] & 127) == 0
               && !this.isWithinRange(this.allyX2[0], this.allyY2[0], this.allyX2[index], this.allyY2[index], 2)) {
               // temporarily point the first target slot at the leader so the unit moves back toward it
               byte savedX = this.allyX[0];
               byte savedY = this.allyY[0];
               this.allyX[0] = this.allyX2[0];
               this.allyY[0] = this.allyY2[0];
               this.planMove(index, (byte)0, targets, targetCounts);
               this.moveTowardEnemy(index, commands[index], targets[index], targetCounts);
               this.allyX[0] = savedX;
               this.allyY[0] = savedY;
            }
         }
      }
   }

   public final void planDefaultTurn(byte[] commands, byte[][] targets, byte[] targetCounts) {
      if (this.isTurnReady()) {
         commands[0] = 3;
      } else {
         this.planTurn((byte)0, commands, targets, targetCounts);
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

      while (lastPoints != this.actionPoints && this.actionPoints >= 2) {
         System.gc();
         lastPoints = this.actionPoints;

         byte index;
         for (index = 0; index < this.enemyCount; index++) {
            commands[index] = 0;
            targetCounts[index] = 0;
         }

         for (index = 1; index < this.enemyCount; index++) {
            if ((this.unitStates[index] <= 0 || this.unitStates[index] > 3) && this.isWeak(index)) {
               this.recordAttack(this.allyIds[index], this.pickFriendlyNeighbor());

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
            this.checkMoveOptions(commands, targets, targetCounts);
         }

         if (commands[0] == 3) {
            this.screen.state = 5;
            this.runAnimationLoop();
            return;
         }

         if (this.tryAttackPlan(commands, targets, targetCounts)) {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
         } else {
            for (index = 0; index < this.enemyCount; index++) {
               // The leader (index 0) plans only from round 2. Units with any of the low 5 state
               // bits set are skipped.
               if ((index != 0 || this.roundCount >= 2) && (this.unitStates[index] & 31) == 0) {
                  if (index != 0 && this.isWeak(index)) {
                     commands[index] = 3;
                  } else {
                     this.planTurn(index, commands, targets, targetCounts);
                  }
               }
            }

            for (index = this.startIndex; index < this.enemyCount; index++) {
               System.gc();
               if ((this.unitStates[index] & 31) == 0) {
                  this.executeAction(index, commands[index], targets[index], targetCounts);
                  // A game-over check after each action sets phase 4 and stops without saving
                  // startIndex.
                  if (this.checkGameOver(index)) {
                     this.phase = 4;
                     return;
                  }

                  if (this.phase > 0) {
                     this.startIndex = (byte)(index + 1);
                     return;
                  }
               }
            }
         }
      }

      System.gc();
   }
}

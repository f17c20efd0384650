package unnamed;

import javax.microedition.lcdui.Canvas;

public final class BattleThread extends Thread {
   public boolean running = false;
   public byte[] kinds = new byte[21];
   public short[] slotIds = new short[21];
   public byte[] groupSizes = new byte[21];
   public byte[][] groupMembers = new byte[21][];
   public String[] textTable;
   public short[] cityOwners;
   public short[] targetIds;
   public byte[] cityTypes;
   public short[] gold;
   public short[] baseSpeed;
   public short[] unitRange;
   public short[] armorBonus;
   public int[] cityGold;
   public byte[] unitFlags;
   public byte[] unitCounts;
   public byte[] levels;
   public short[] cityPower;
   public short[] cityReserves;
   public byte[] unitFlags2;
   public byte[] traits;
   public short[][] assignedGenerals;
   public short[][] cityRosters;
   public short[][] altIds;
   public byte[][] neighbors;
   public byte[] neighborCounts;
   public short[] figureStrength;
   public byte[] maxHealth;
   public byte[] unitHealth;
   public byte[] generalForce;
   public byte[] ability;
   public byte[] generalTraits;
   public byte[] loyalty;
   public short[] generalValues;
   public byte[] generalStates;
   public short[] generalPositions;
   public byte[] generalAges;
   public byte[] generalFlags;
   public boolean[] unitReady;
   public byte[] generalOwners;
   public byte allyCount;
   public byte[] allies;
   public byte[] allyTimers;
   public byte aiMode;
   public short[] planCosts;
   public short[] planLimits;
   public short[] planWeights;
   public String[] planNames;
   public GameCanvas screen;
   public byte phase;
   public byte activeUnit;
   public byte selectedOption;
   public byte actorId;
   public byte targetCity;
   public byte selectedCity;
   public short currentUnit;
   public short[] selectedGenerals;
   public byte selectedCount;
   public boolean dirty;
   public boolean locked;
   public String label;
   public boolean listFromCity;
   public short[] candidateGenerals;
   public byte candidateCount;
   public int timeCount;
   public int developKind;
   public byte[] allyCandidates;
   public byte[] factionList;
   public byte factionListCount;
   public byte allyCandidateCount;
   public boolean inputReady;
   public byte[] eventFlags;
   public byte eventCount;
   public byte eventIndex;
   public short eventValue;
   public short eventTarget;
   public byte eventType;
   public short transferGold;
   public short transferFood;
   public short rewardGold;
   public short rewardFood;
   public short[] rewardGenerals;
   public short[] lostGenerals;
   public byte battleSide;
   public byte battleRound;
   public byte battleResult;
   public byte battleTerrain;
   public byte[][] battleGrid;
   public byte gridWidth;
   public byte gridHeight;
   public boolean battleActive;
   public byte[] unitXs;
   public byte[] unitYs;
   public byte[] unitTypes;
   public byte[] unitMoves;
   public byte[] unitStates;
   public byte actionType;
   public byte scriptStep;
   public byte[][] scripts;
   public boolean figuresChanged;

   public final void finish() {
      this.loadGameState();
      this.figuresChanged = true;
      this.restartTurn();
   }

   /**
    * Moves the chosen generals together with gold and food into an unowned target city. The funds
    * are taken from the actor before the ownership check, so if the target is already owned, the
    * funds leave the actor but never arrive anywhere.
    */
   public final void enlistGeneral() {
      this.gold[this.actorId] = (short)(this.gold[this.actorId] - this.transferGold);
      this.baseSpeed[this.actorId] = (short)(this.baseSpeed[this.actorId] - this.transferFood);
      if (this.cityOwners[this.targetCity] == 0) {
         // The target city is appended to the active faction's city list. groupSizes is
         // incremented after being used as the insert index.
         this.groupMembers[this.activeUnit][this.groupSizes[this.activeUnit]++] = this.targetCity;
         this.cityOwners[this.targetCity] = this.slotIds[this.activeUnit];
         this.targetIds[this.targetCity] = this.selectedGenerals[0];
         this.unitCounts[this.targetCity] = this.selectedCount;

         for(byte i = 0; i < this.selectedCount; ++i) {
            this.assignedGenerals[this.targetCity][i] = this.selectedGenerals[i];
         }

         this.cityPower[this.targetCity] = this.sumWeight(this.selectedGenerals, this.selectedCount);
         this.gold[this.targetCity] = (short)(this.gold[this.targetCity] + this.transferGold);
         this.baseSpeed[this.targetCity] = (short)(this.baseSpeed[this.targetCity] + this.transferFood);
         // From here on the new city becomes the actor, and the script skips two steps before
         // running on.
         this.actorId = this.targetCity;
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
      byte command = this.scripts[this.actionType][this.scriptStep];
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
         this.recruitUnit();
         return;
      case 11:
         this.refreshScreen((byte)12);
         return;
      case 12:
         this.loadStrength();
         return;
      case 13:
         this.loadAgility();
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
         this.moveToFront();
         return;
      case 85:
         this.enlistGeneral();
         return;
      case 86:
         this.finish();
         return;
      case 87:
         this.addRosterEntry();
         return;
      case 88:
         this.trainAfter();
         return;
      case 89:
         this.tryTrain();
         return;
      case 90:
         this.tryMoveGroup();
         return;
      case 91:
         this.tryRecruitCandidate();
         return;
      case 92:
         this.recruitWithGold();
         return;
      case 93:
         this.battleToGround();
         return;
      case 94:
         this.battleUnitToGround();
         return;
      case 95:
         this.buyArmor();
         return;
      case 96:
         this.applyBattleResult();
         return;
      case 97:
         this.endBattleRound();
         return;
      case 98:
         this.attemptCapture();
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
               this.selectedCity = city;
            } else {
               this.selectedCity = this.actorId;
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
            generals = this.assignedGenerals[this.selectedCity];
            count = this.unitCounts[this.selectedCity];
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
            // If none is ready, currentUnit keeps its previous value.
            for(byte i = 0; i < count; ++i) {
               if (this.unitReady[generals[i]]) {
                  this.currentUnit = generals[i];
                  this.unitReady[this.currentUnit] = false;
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
            this.selectedCity = this.actorId;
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
      for(found = 0; found < this.unitCounts[city] && this.assignedGenerals[city][found] != general; ++found) {
      }

      for(byte i = found; i > 0; --i) {
         this.assignedGenerals[city][i] = this.assignedGenerals[city][i - 1];
      }

      this.assignedGenerals[city][0] = general;
      this.targetIds[city] = general;
   }

   public final void promoteLeader(short general, byte city) {
      if (this.consumeInput()) {
         this.moveToFront(general, city);
      }
   }

   public final void recalcPower(byte city) {
      this.cityPower[city] = 0;

      for(byte i = 0; i < this.unitCounts[city]; ++i) {
         this.cityPower[city] += this.figureStrength[this.assignedGenerals[city][i]];
      }

   }

   /**
    * Appends the selection to the target roster with no size check here. Callers limit the
    * combined total to 10 beforehand.
    */
   public final void addSelectedToCity() {
      for(byte i = 0; i < this.selectedCount; ++i) {
         this.assignedGenerals[this.targetCity][this.unitCounts[this.targetCity]++] = this.selectedGenerals[i];
      }

      // If the city owner is among the moved generals, that owner becomes the target city's
      // leader. inputReady is set so that promoteLeader's input check passes.
      if (this.cityOwners[this.targetCity] == this.selectedGenerals[0]) {
         this.inputReady = true;
         this.promoteLeader(this.selectedGenerals[0], this.targetCity);
      }

      this.recalcPower(this.targetCity);
   }

   /**
    * Removes the selection by a single ordered merge, so selectedGenerals must be in the same
    * relative order as the roster. selectGeneralsInCity builds it in that order.
    */
   public final void removeSelectedFromCity() {
      byte matched = 0;
      byte kept = 0;

      for(byte i = 0; i < this.unitCounts[this.actorId]; ++i) {
         if (matched < this.selectedCount && this.assignedGenerals[this.actorId][i] == this.selectedGenerals[matched]) {
            ++matched;
         } else {
            this.assignedGenerals[this.actorId][kept] = this.assignedGenerals[this.actorId][i];
            ++kept;
         }
      }

      this.unitCounts[this.actorId] = kept;
      this.recalcPower(this.actorId);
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
      --this.groupSizes[faction];

      byte found;
      for(found = 0; found < this.groupSizes[faction] && this.groupMembers[faction][found] != city; ++found) {
      }

      for(byte i = found; i < this.groupSizes[faction]; ++i) {
         this.groupMembers[faction][i] = this.groupMembers[faction][i + 1];
      }

   }

   public final void clearCity() {
      this.unitCounts[this.actorId] = 0;
      this.targetIds[this.actorId] = 0;
      this.cityOwners[this.actorId] = 0;
      this.cityPower[this.actorId] = 0;
      this.removeFromList((short)this.activeUnit, this.actorId);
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
               this.actorId = this.targetCity;
               this.scriptStep = 4;
            } else {
               this.currentUnit = this.selectedGenerals[0];
               this.scriptStep = 2;
            }

            this.runScript();
         }
      }
   }

   public final void markAssigned(short[] generals, byte count) {
      for(byte i = 0; i < count; ++i) {
         this.unitReady[generals[i]] = false;
      }

   }

   public final void selectGeneralsInCity(int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.markAssigned(this.assignedGenerals[this.actorId], this.unitCounts[this.actorId]);
            this.restartTurn();
         } else {
            boolean leaderSelected = false;
            this.dirty = true;
            this.selectedCount = 0;

            for(byte i = 0; i < this.unitCounts[this.actorId]; ++i) {
               if (this.unitReady[this.assignedGenerals[this.actorId][i]]) {
                  if (i == 0) {
                     leaderSelected = true;
                  }

                  this.selectedGenerals[this.selectedCount++] = this.assignedGenerals[this.actorId][i];
                  this.unitReady[this.assignedGenerals[this.actorId][i]] = false;
               }
            }

            if (this.actionType == 1) {
               // A city holds at most 10 generals. Step 6 is the script's abort path after the
               // message.
               if (this.selectedCount + this.unitCounts[this.targetCity] > 10) {
                  this.showText(this.selectedGenerals[0], "移动武将数过多!");
                  this.scriptStep = 6;
                  return;
               }

               this.label = LangStrs.generalSelectMessages[0][0];
            }

            // If every general in the city was selected, confirmation is needed before going on.
            // The script then resumes through the dialog callback.
            if (this.selectedCount == this.unitCounts[this.actorId]) {
               this.screen.openConfirmDialog();
               this.inputReady = true;
               ((Canvas)this.screen).repaint();
               return;
            }

            if (this.actionType == 1) {
               // When the leader leaves, the script goes to step 2 so a new leader can be chosen
               // for the source city. Otherwise it skips to step 4.
               if (leaderSelected) {
                  this.selectedCity = this.actorId;
                  this.locked = false;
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
    * Moves amounts[0..2] (gold, baseSpeed, unitFlags2) from the actor to the target. It requires
    * an array of at least three entries and does no balance check.
    */
   public final void applyCostDelta(short[] amounts) {
      this.gold[this.actorId] = (short)(this.gold[this.actorId] - amounts[0]);
      this.baseSpeed[this.actorId] = (short)(this.baseSpeed[this.actorId] - amounts[1]);
      this.unitFlags2[this.actorId] = (byte)(this.unitFlags2[this.actorId] - amounts[2]);
      this.gold[this.targetCity] = (short)(this.gold[this.targetCity] + amounts[0]);
      this.baseSpeed[this.targetCity] = (short)(this.baseSpeed[this.targetCity] + amounts[1]);
      this.unitFlags2[this.targetCity] = (byte)(this.unitFlags2[this.targetCity] + amounts[2]);
   }

   public final void applyCostAndAdvance(int option, short[] amounts) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.applyCostDelta(amounts);
            ++this.scriptStep;
            this.showText(this.targetIds[this.actorId], LangStrs.generalSelectMessages[0][0]);
         }
      }
   }

   public final void setTroopCost(short goldAmount, short foodAmount, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.transferGold = goldAmount;
            this.transferFood = foodAmount;
            this.scriptStep = 6;
            this.label = LangStrs.generalSelectMessages[0][2];
            // Sending every general empties the city. Otherwise, if the leader stays behind, the
            // departing generals become the candidate list for step 5. If the leader is among
            // those leaving, step 3 picks a new leader in this city.
            if (this.selectedCount == this.unitCounts[this.actorId]) {
               this.clearCity();
            } else {
               if (this.selectedGenerals[0] != this.targetIds[this.actorId]) {
                  this.locked = false;
                  this.listFromCity = false;

                  for(int i = 0; i < this.selectedCount; ++i) {
                     this.candidateGenerals[i] = this.selectedGenerals[i];
                  }

                  this.candidateCount = this.selectedCount;
                  this.scriptStep = 5;
               } else {
                  this.locked = false;
                  this.selectedCity = this.actorId;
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
      this.loyalty[this.currentUnit] = (byte)(this.loyalty[this.currentUnit] + this.nextRandom((int)amount));
      if (this.loyalty[this.currentUnit] > 99 || this.loyalty[this.currentUnit] <= 0) {
         this.loyalty[this.currentUnit] = 99;
      }

      // 200 marks a reward paid with an item instead of gold
      if (amount == 200) {
         // Only one item is removed from unitFlags2, not 200.
         --this.unitFlags2[this.actorId];
      } else {
         this.gold[this.actorId] = (short)(this.gold[this.actorId] - amount);
      }

   }

   public final void changeLoyaltyAndAdvance(short amount, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.changeLoyalty(amount);
            ++this.scriptStep;
            this.showText(this.currentUnit, LangStrs.generalSelectMessages[2][2]);
         }
      }
   }

   public final void proceedAlt(int option) {
      this.advanceStep(option);
   }

   public final void selectDestination(byte selected, int option) {
      if (this.consumeInput()) {
         if (option == 1) {
            this.restartTurn();
         } else {
            this.selectedOption = selected;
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
            this.showText(this.targetIds[this.actorId], LangStrs.generalSelectMessages[4][0]);
            ++this.scriptStep;
         }

      }
   }

   public final void handleOutcome(int outcome) {
      if (this.consumeInput()) {
         switch(outcome) {
         case 0:
            this.showText(this.currentUnit, LangStrs.generalSelectMessages[4][1]);
            ++this.scriptStep;
            return;
         case 1:
            this.restartTurn();
            return;
         case 2:
            this.showText(this.targetIds[this.actorId], "资财不足");
            this.scriptStep = 3;
            return;
         case 3:
            this.showText(this.currentUnit, "启禀主公,属下无法使用此武器");
            this.scriptStep = 3;
            break;
         default:
            break;
         }

      }
   }

   public final void chooseAction(int choice) {
      if (this.consumeInput()) {
         if (choice == 5) {
            this.restartTurn();
         } else {
            this.timeCount = choice;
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
      for(byte i = 0; i < this.neighborCounts[this.actorId]; ++i) {
         byte neighbor = this.neighbors[this.actorId][i];
         if (this.cityOwners[neighbor] == this.cityOwners[this.actorId] && this.unitCounts[neighbor] < 10) {
            this.dirty = false;
            this.runScript();
            return;
         }
      }

      this.scriptStep = 6;
      this.showText(this.targetIds[this.actorId], "当前无可移动的城!");
   }

   public final void checkTransferTargets(byte actionType) {
      this.actionType = actionType;

      for(byte i = 0; i < this.neighborCounts[this.actorId]; ++i) {
         if (this.cityOwners[this.neighbors[this.actorId][i]] == this.cityOwners[this.actorId]) {
            this.runScript();
            return;
         }
      }

      this.scriptStep = 3;
      this.showText(this.targetIds[this.actorId], "当前无可输送的城!");
   }

   public final void checkRecruitable(byte actionType) {
      this.actionType = actionType;
      if (this.gold[this.actorId] == 0 && this.unitFlags2[this.actorId] == 0) {
         this.scriptStep = 3;
         this.showText(this.targetIds[this.actorId], "城内无物品赏赐");
      } else {
         this.candidateCount = 0;

         for(byte i = 0; i < this.unitCounts[this.actorId]; ++i) {
            // Only generals with loyalty below 90 are offered a reward.
            if (this.loyalty[this.assignedGenerals[this.actorId][i]] < 90) {
               this.candidateGenerals[this.candidateCount++] = this.assignedGenerals[this.actorId][i];
            }
         }

         if (this.candidateCount > 0) {
            this.listFromCity = false;
            this.runScript();
         } else {
            this.scriptStep = 3;
            this.showText(this.targetIds[this.actorId], "吏士皆忠心不贰!");
         }
      }
   }

   public final void checkWildGenerals(byte actionType) {
      this.actionType = actionType;
      if (this.unitCounts[this.actorId] == 10) {
         this.showText(this.targetIds[this.actorId], "本城置吏已足!");
         this.scriptStep = 4;
      } else if (this.levels[this.actorId] == 0) {
         this.showText(this.targetIds[this.actorId], "野无遗贤!");
         this.scriptStep = 4;
      } else {
         this.listFromCity = false;
         // levels holds how many unattached generals the city has. Their ids come from altIds.
         this.candidateCount = this.levels[this.actorId];

         for(byte i = 0; i < this.candidateCount; ++i) {
            this.candidateGenerals[i] = this.altIds[this.actorId][i];
         }

         this.runScript();
      }
   }

   public final void checkSameFaction(byte actionType) {
      this.actionType = actionType;
      if (this.cityOwners[this.actorId] == this.targetIds[this.actorId]) {
         this.showText(this.cityOwners[this.actorId], LangStrs.generalSelectMessages[2][4]);
         this.scriptStep = 2;
      } else {
         this.runScript();
      }
   }

   public final boolean checkFunds() {
      if (this.gold[this.actorId] == 0) {
         this.showText(this.targetIds[this.actorId], "资财不足");
         this.scriptStep = 4;
         return true;
      } else {
         return false;
      }
   }

   public final void checkRankA(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         // A value of 999 marks the cap for this development kind. The caps are 999 for unitRange
         // and armorBonus, 99 for unitFlags, and 990000 for cityGold.
         if (this.unitRange[this.actorId] == 999) {
            this.showText(this.targetIds[this.actorId], LangStrs.generalSelectMessages[3][2]);
            this.scriptStep = 4;
         } else {
            this.developKind = 0;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void checkRankB(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         if (this.armorBonus[this.actorId] == 999) {
            this.showText(this.targetIds[this.actorId], LangStrs.generalSelectMessages[3][5]);
            this.scriptStep = 4;
         } else {
            this.developKind = 1;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void checkRankC(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         if (this.unitFlags[this.actorId] == 99) {
            this.showText(this.targetIds[this.actorId], LangStrs.generalSelectMessages[3][6]);
            this.scriptStep = 4;
         } else {
            this.developKind = 2;
            this.scriptStep = 0;
            this.runScript();
         }
      }
   }

   public final void checkRankD(byte actionType) {
      this.actionType = actionType;
      if (!this.checkFunds()) {
         if (this.cityGold[this.actorId] == 990000) {
            this.showText(this.targetIds[this.actorId], LangStrs.generalSelectMessages[3][7]);
            this.scriptStep = 4;
         } else {
            this.developKind = 3;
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
         if (this.kinds[slot] > 0 && this.kinds[slot] != this.activeUnit) {
            byte i;
            for(i = 0; i < this.allyCount && this.allies[i] != this.kinds[slot]; ++i) {
            }

            if (i >= this.allyCount) {
               this.allyCandidates[this.allyCandidateCount++] = this.kinds[slot];
            }
         }
      }

      if (this.allyCandidateCount == 0) {
         this.showText(this.targetIds[this.actorId], "已与所有势力同盟");
         this.scriptStep = 4;
      } else {
         this.runScript();
      }
   }

   public final void checkGarrison(byte actionType) {
      this.actionType = actionType;
      if (this.unitCounts[this.actorId] == 10) {
         this.showText(this.targetIds[this.actorId], "本城置吏已足!");
         this.scriptStep = 5;
      } else {
         this.runScript();
      }
   }

   public final void checkMarket(byte actionType) {
      this.actionType = actionType;
      // Bits of traits: 1 for a weapon shop, 2 for an academy, 4 for a clinic, 8 for a food
      // market.
      if ((this.traits[this.actorId] & 8) != 8) {
         this.scriptStep = 2;
         this.showText(this.targetIds[this.actorId], "本城无粮店,无法买卖粮草");
      } else {
         this.runScript();
      }
   }

   public final void checkArmory(byte actionType) {
      this.actionType = actionType;
      if ((this.traits[this.actorId] & 1) != 1) {
         this.scriptStep = 3;
         this.showText(this.targetIds[this.actorId], "本城无武器店,无法购入武器");
      } else {
         this.runScript();
      }
   }

   public final void checkAcademy(byte actionType) {
      this.actionType = actionType;
      if ((this.traits[this.actorId] & 2) == 2) {
         this.candidateCount = 0;

         for(byte i = 0; i < this.unitCounts[this.actorId]; ++i) {
            // Only generals with ability below 80 can study.
            if (this.ability[this.assignedGenerals[this.actorId][i]] < 80) {
               this.candidateGenerals[this.candidateCount++] = this.assignedGenerals[this.actorId][i];
            }
         }

         if (this.candidateCount > 0) {
            this.listFromCity = false;
            this.runScript();
         } else {
            this.showText(this.targetIds[this.actorId], "本城武将皆才华横溢, 无需学习");
            this.scriptStep = 3;
         }
      } else {
         this.showText(this.targetIds[this.actorId], "本城无学堂,无法修习智力");
         this.scriptStep = 3;
      }

   }

   public final void checkClinic(byte actionType) {
      this.actionType = actionType;
      if ((this.traits[this.actorId] & 4) != 4) {
         this.showText(this.targetIds[this.actorId], "本城无医院,无法治疗武将");
         this.scriptStep = 3;
      } else {
         this.candidateCount = 0;

         for(byte i = 0; i < this.unitCounts[this.actorId]; ++i) {
            if (this.unitHealth[this.assignedGenerals[this.actorId][i]] < this.maxHealth[this.assignedGenerals[this.actorId][i]]) {
               this.candidateGenerals[this.candidateCount++] = this.assignedGenerals[this.actorId][i];
            }
         }

         if (this.candidateCount > 0) {
            // Healing needs at least 50 gold, and this is checked only after a general who needs
            // it is found.
            if (this.gold[this.actorId] >= 50) {
               this.listFromCity = false;
               this.runScript();
            } else {
               this.showText(this.targetIds[this.actorId], "资财不足");
               this.scriptStep = 3;
            }
         } else {
            this.showText(this.targetIds[this.actorId], "将士均龙精虎猛!");
            this.scriptStep = 3;
         }
      }
   }

   public final void checkBattleReady(byte actionType) {
      this.actionType = actionType;

      // look for a neighbouring city held by neither this faction nor an ally
      byte i;
      for(i = 0; i < this.neighborCounts[this.actorId]; ++i) {
         byte neighbor = this.neighbors[this.actorId][i];
         if (this.cityOwners[neighbor] != this.slotIds[this.activeUnit]) {
            byte ally;
            for(ally = 0; ally < this.allyCount && this.slotIds[this.allies[ally]] != this.cityOwners[neighbor]; ++ally) {
            }

            if (ally >= this.allyCount) {
               break;
            }
         }
      }

      // The loop breaks early only on a hostile neighbour. If it ran to the end, every neighbour
      // belongs to this faction or an ally.
      if (i < this.neighborCounts[this.actorId]) {
         this.dirty = false;
         this.runScript();
      } else {
         this.showText(this.targetIds[this.actorId], "当前无可战争城市!");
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
    * value falls through to adjustActionChance. updateGroup and pickSubset switch on aiMode the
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

      this.cityPower[city] = this.sumWeight(generals, (byte)count);
   }

   public final void setLeaderFromList(byte city, short[] generals, byte count) {
      this.targetIds[city] = generals[0];
   }

   /**
    * aiMode 1 only makes the first listed general the city's leader. The other modes reorder or
    * choose from the list.
    */
   public final void updateGroup(byte city, short[] generals, byte count) {
      if (this.aiMode == 1) {
         this.setLeaderFromList(city, generals, count);
         return;
      }
      if (this.aiMode == 2) {
         this.sortByValue(city, generals, count);
         return;
      }
      this.chooseTargetFromList(city, generals, count);
   }

   /**
    * Swaps, not shifts, so the order of the other picked generals may change. If the owner is
    * absent, the list is left as is.
    */
   public final void moveCurrentLeaderFirst(short[] generals, byte count) {
      for(int i = 0; i < count; ++i) {
         if (generals[i] == this.cityOwners[this.actorId]) {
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
      byte remaining = this.unitCounts[this.actorId];
      int total = -1 * this.cityPower[this.targetCity];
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
            if (index == this.unitCounts[this.actorId]) {
               index = 0;
            }
         }

         picked[pickedCount] = this.assignedGenerals[this.actorId][index];
         // The taken slot is zeroed rather than removed, so index positions stay stable for the
         // scan. compactAndRecalc later closes the gaps.
         this.assignedGenerals[this.actorId][index] = 0;
         total += this.figureStrength[picked[pickedCount]];
         ++pickedCount;
         available[index] = 0;
         --remaining;
         if (total >= goal) {
            break;
         }
      }

      // The kept count is stored before compacting because compactAndRecalc and updateGroup both
      // read the shortened list length.
      this.unitCounts[this.actorId] = remaining;
      this.compactAndRecalc(this.actorId, this.assignedGenerals[this.actorId], (int)remaining);
      this.updateGroup(this.actorId, this.assignedGenerals[this.actorId], remaining);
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
    * range of 90 to 179. The result is then clamped to at least half of baseSpeed, and lowered to
    * two thirds of baseSpeed if it would reach or exceed the full amount.
    */
   public final int calcTroopSize(short[] generals, int count) {
      short weight = this.sumWeight(generals, (byte)count);
      int scale = weight * 4 / 1000 + 1;
      int troops;
      if ((troops = this.nextRandom() % (scale * 30) + scale * 30) < this.baseSpeed[this.actorId] / 2) {
         troops = this.baseSpeed[this.actorId] / 2;
      } else if (troops >= this.baseSpeed[this.actorId]) {
         troops = this.baseSpeed[this.actorId] * 2 / 3;
      }

      return troops;
   }
}

package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleThread extends Thread{

	public boolean run=false;
	// 各君主（下标1-19，20为自建君主）
	public byte[]kingIds=new byte[21];
	public short[]kingRulers=new short[21];
	public byte[]kingCityCounts=new byte[21];
	public byte[][]kingCities=new byte[21][];
	// 各城市（下标1-46）
	public String[]cityNames;
	public short[]cityRulers;
	public short[]cityTax;
	public byte[]cityLoyalty;
	public short[]cityGold;
	public short[]cityFood;
	public short[]cityFarming;
	public short[]cityCommerce;
	public int[]cityPopulation;
	// 抗灾能力，越高受灾损失越小
	public byte[]cityProtection;
	public byte[]cityGeneralCount;
	public byte[]cityFreeCount;
	public byte[]cityPrisonerCount;
	public short[]citySoldiers;
	public short[]cityDefense;
	public byte[]cityAiFlags;
	public short[][]cityGenerals;
	public short[][]cityFreeGenerals;
	public short[][]cityPrisoners;
	public byte[][]cityLinks;
	public byte[]cityTerrain;
	// 各武将（下标1-482）
	public short[]personStatus;
	public String[]personNames;
	public byte[]personTraits;
	public byte[]personSkills;
	public short[]personSoldiers;
	public byte[]personMaxHealth;
	public byte[]personHealth;
	public byte[]personIntelligence;
	public byte[]personStrength;
	public byte[]personCommand;
	public byte[]personLoyalty;
	public short[]personDebutYear;
	public byte[]personDebutCity;
	public boolean[]personFlags;
	public byte truceCount;
	public byte[]truceKings;
	public byte[]truceMonths;
	public byte difficulty;
	// 后代登场：年份、武将、父辈
	public short[]heirYears;
	public short[]heirIds;
	public short[]heirParents;
	public byte[][]kingRelations;
	// 存档信息
	public short[]savedRulers;
	public byte[]savedMonths;
	public short[]savedYears;
	public String[]savedNames;
	public GameCanvas canvas;
	// 随机数
	public Random random;
	public byte state;
	public byte playerKing;
	public byte currentKing;
	public byte targetKing;
	public byte selectedCity;
	public byte menuIndex;
	public byte menuOffset;
	public short selectedPerson;
	public short relatedPerson;
	public short[]personQueue;
	public byte listIndex;
	public byte[]kingTurnFlags;
	public byte month;
	public short year;
	public byte turnStart;
	public byte listOffset;
	public byte quitFlag;
	public boolean soundEnabled;
	public boolean confirming;
	public boolean choosingCity;
	public int eventId;
	public byte[]eventCities;
	public byte eventCount;
	public byte[]tempBytes;
	public byte battleSide;
	public byte battleTurn;
	public byte pendingAction;
	public byte battleRound;
	public byte menuState;
	public short selectedItem;
	public boolean restartTurns;
	public byte lastKing;
	public boolean[]pictureUnlocked;

	public final void selectTarget(){
		menuState=22;
		selectedCity=kingCities[playerKing][0];
		choosingCity=true;
		while(true){
			confirming=false;
			pickCity();
			state=0;
			confirming=true;
			pickPerson();
			if (state>1){
				showEvent(playerKing, selectedCity, selectedPerson);
				state=0;
				canvas.showStatus((byte)4);
				return;
			}
			state=0;
		}
	}

	public final void showEvent(byte kind,short first,short second){
		canvas.showMessage(kind, first, second);
		waitForKey();
		state=0;
	}

	public final void handlePendingAction(){
		canvas.showStatus((byte)4);
		state=0;
		if (pendingAction==1){
			short ruler=kingRulers[targetKing];
			changeRuler(targetKing);
			showEvent((byte)6, ruler, kingRulers[targetKing]);
			pendingAction=0;
		}else if (pendingAction==2){
			short ruler=kingRulers[playerKing];
			showEvent((byte)2, ruler, (short)0);
			selectTarget();
			showEvent((byte)6, ruler, kingRulers[playerKing]);
			pendingAction=0;
		}else{
			if (pendingAction==3){
				quitFlag=1;
				pendingAction=0;
				showEvent((byte)5, kingRulers[playerKing], (short)0);
				state=99;
				return;
			}
			if (pendingAction==4){
				pendingAction=0;
				showEvent((byte)5, kingRulers[targetKing], (short)0);
			}
		}
		state=4;
	}

	//每月各君主轮流执行
	public final void playKings(){
		// The player's battles step turn back so the same king position runs again after the
		// battle; restartTurns rewinds to turnStart.
		for (byte turn=this.turnStart;turn<20;turn++){
			if (state==0){
				nextKing();
			}
			if (currentKing<=0){
				currentKing=lastKing;
			}else{
				lastKing=currentKing;
				new StringBuffer("the curKId is ").append(currentKing).toString();
				new StringBuffer("the king is is ").append(kingRulers[currentKing]).toString();
				new StringBuffer(String.valueOf(personNames[kingRulers[currentKing]])).append("\u6267\u884c\u547d\u4ee4\u4e2d\u3002\u3002\u3002")
						.toString();
				if (currentKing==playerKing){
					new StringBuffer("\u8f6e\u5230\u6211\u65b9\u541b\u4e3b").append(personNames[kingRulers[playerKing]]).append("\u6267\u884c")
							.toString();
					canvas.prompt="\u5bf9\u4f55\u5dde\u90e1\u4e0b\u4ee4";
					playerCommand();
					if (restartTurns){
						turn=this.turnStart;
						restartTurns=false;
					}
					if (state==3){
						state=0;
					}
					if (state==4){
						playerBattle();
						turn--;
						handlePendingAction();
						if (state==99){
							state=0;
							return;
						}
					}
				}else{
					((Canvas)canvas).repaint();
					((Canvas)canvas).serviceRepaints();
					long startTime=System.currentTimeMillis();
					state=0;
					new StringBuffer(String.valueOf(personNames[kingRulers[currentKing]]))
							.append("\u6267\u884cAI\u547d\u4ee4\u4e2d\u3002\u3002\u3002").toString();
					aiCommand();
					if (state==3){
						aiBattle();
						turn--;
						handlePendingAction();
						if (state==99){
							state=0;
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
		if (cityProtection[city]<90){
			cityGold[city]-=lossAmount((int)cityGold[city], cityProtection[city], 90);
			cityFood[city]-=lossAmount((int)cityFood[city], cityProtection[city], 90);
			cityLoyalty[city]-=lossAmount((int)cityLoyalty[city], cityProtection[city], 90);
		}
		if (cityProtection[city]<99){
			cityCommerce[city]-=lossAmount((int)cityCommerce[city], cityProtection[city], 99);
			cityFarming[city]-=lossAmount((int)cityFarming[city], cityProtection[city], 99);
		}
		if (cityProtection[city]>0){
			// Each hit wears protection down by a tenth plus one, so 45 drops to 40 and 5 drops to
			// 0, never below 0.
			cityProtection[city]-=cityProtection[city]/10+1;
		}
	}

	public final void showEventScreen(){
		prepareEventText();
		setScreen((byte)4);
	}

	public final void applyCalamity(byte city){
		if (cityProtection[city]<90){
			citySoldiers[city]=0;
			// City soldiers are rebuilt as the sum of each general's reduced troops rather than
			// cut directly, keeping the two totals in step.
			for (byte index=0;index<cityGeneralCount[city];index++){
				personSoldiers[cityGenerals[city][index]]-=lossAmount((int)personSoldiers[cityGenerals[city][index]], cityProtection[city], 90);
				citySoldiers[city]+=personSoldiers[cityGenerals[city][index]];
			}
			cityDefense[city]-=lossAmount((int)cityDefense[city], cityProtection[city], 90);
			cityLoyalty[city]-=lossAmount((int)cityLoyalty[city], cityProtection[city], 90);
		}
		if (cityProtection[city]<99){
			cityPopulation[city]-=lossAmount(cityPopulation[city], cityProtection[city], 99);
		}
		if (cityProtection[city]>0){
			cityProtection[city]-=cityProtection[city]/10+1;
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
			cityGold[city]/=2;
			cityFood[city]/=2;
			lowerLoyalty(city);
			cityDefense[city]=reduceRandomly(cityDefense[city], 2, 3);
			for (byte index=0;index<cityGeneralCount[city];index++){
				personSoldiers[cityGenerals[city][index]]=reduceRandomly(personSoldiers[cityGenerals[city][index]], 2, 3);
				total+=personSoldiers[cityGenerals[city][index]];
			}
			citySoldiers[city]=(short)total;
			return;
		}
		if (cityLoyalty[city]<30){
			cityPopulation[city]/=2;
			cityFarming[city]/=2;
			cityCommerce[city]/=2;
			cityGold[city]=(short)(cityGold[city]*4/7);
			cityFood[city]=(short)(cityFood[city]*4/7);
			lowerLoyalty(city);
			cityDefense[city]=reduceRandomly(cityDefense[city], 1, 2);
			for (byte index=0;index<cityGeneralCount[city];index++){
				personSoldiers[cityGenerals[city][index]]=reduceRandomly(personSoldiers[cityGenerals[city][index]], 1, 2);
				total+=personSoldiers[cityGenerals[city][index]];
			}
			citySoldiers[city]=(short)total;
			return;
		}
		cityPopulation[city]=cityPopulation[city]*2/3;
		cityFarming[city]=(short)(cityFarming[city]*2/3);
		cityCommerce[city]=(short)(cityCommerce[city]*2/3);
		cityGold[city]=(short)(cityGold[city]*6/7);
		cityFood[city]=(short)(cityFood[city]*6/7);
		lowerLoyalty(city);
		cityDefense[city]=reduceRandomly(cityDefense[city], 1, 5);
		for (byte index=0;index<cityGeneralCount[city];index++){
			personSoldiers[cityGenerals[city][index]]=reduceRandomly(personSoldiers[cityGenerals[city][index]], 1, 5);
			total+=personSoldiers[cityGenerals[city][index]];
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
		if ((value=cityGold[city]+income(cityCommerce[city], cityLoyalty[city], cityPopulation[city]))>9999){
			cityGold[city]=9999;
			return;
		}
		cityGold[city]=(short)value;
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
		if (year<210){
			return;
		}
		// Only checked once year reaches 210; persons 55 in city 14 and 193 in city 2 get 99 stats
		// only while the player rules that city.
		if (nextRandom()%100<2&&kingRulers[playerKing]==cityRulers[14]){
			for (int index=0;index<this.cityGeneralCount[14];index++){
				short person;
				if ((person=cityGenerals[14][index])==55){
					personStrength[person]=99;
					personCommand[person]=99;
					personIntelligence[person]=99;
					personMaxHealth[person]=99;
				}
			}
		}
		if (nextRandom()%100<3&&kingRulers[playerKing]==cityRulers[2]){
			for (int index=0;index<this.cityGeneralCount[2];index++){
				short person;
				if ((person=cityGenerals[2][index])==193){
					personStrength[person]=99;
					personCommand[person]=99;
					personIntelligence[person]=99;
					personMaxHealth[person]=99;
				}
			}
		}
	}

	// 是否拥有全部城池
	public final boolean ownsAllCities(){
		for (byte city=1;city<47;city++){
			if (cityRulers[city]!=kingRulers[playerKing]){
				return false;
			}
		}
		return true;
	}

	public final boolean hasNoCities(){
		if (kingCityCounts[playerKing]==0){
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
			cityProtection[city]+=amount/2+1;
			if (cityProtection[city]>99){
				cityProtection[city]=99;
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
			if (kingIds[king]>0&&kingIds[king]!=playerKing){
				for (int index=0;index<kingCityCounts[king];index++){
					developCity(kingCities[king][index]);
				}
			}
		}
	}

	//电脑城市补充金钱、兵粮、忠诚和武将
	public final void supplyAiCities(){
		for (byte city=1;city<47;city++){
			if (cityRulers[city]>0&&cityRulers[city]!=kingRulers[playerKing]){
				if (cityGold[city]<200){
					new StringBuffer(String.valueOf(cityNames[city])).append(": \u589e\u52a0\u91d1\u94b1").toString();
					cityGold[city]=(short)(200+nextRandom()%200);
				}
				if (cityFood[city]<300){
					cityFood[city]=(short)(300+nextRandom()%300);
				}
				// Generals under 50 loyalty always gain; of the rest, the lowest under 80 gets one
				// more gain.
				byte lowestLoyalty=100;
				short lowestPerson=0;
				for (byte index=0;index<this.cityGeneralCount[city];index++){
					short person=cityGenerals[city][index];
					if (personLoyalty[person]<50){
						personLoyalty[person]+=loyaltyGain(200);
					}else if (lowestLoyalty>personLoyalty[person]){
						lowestPerson=person;
						lowestLoyalty=personLoyalty[person];
					}
				}
				if (lowestLoyalty<80){
					// The cast applies before the modulo, so the argument is the roll mod 100 plus
					// 1.
					personLoyalty[lowestPerson]+=loyaltyGain((short)nextRandom()%100+1);
				}
				if ((cityAiFlags[city]&2)==2){
					byte best=-1;
					short bestPerson=0;
					for (byte index=0;index<this.cityGeneralCount[city];index++){
						short person=cityGenerals[city][index];
						// Training goes to the highest-intelligence general whose strength is
						// under 80; best starts at -1 so none found leaves it untouched.
						if (personStrength[person]<80&&personIntelligence[person]>best){
							best=personIntelligence[person];
							bestPerson=person;
						}
					}
					if (best>=0){
						personStrength[bestPerson]+=trainingGain(bestPerson);
					}
				}
				if ((cityAiFlags[city]&4)==4){
					for (byte index=0;index<this.cityGeneralCount[city];index++){
						short person=cityGenerals[city][index];
						if (personHealth[person]<personMaxHealth[person]){
							personHealth[person]+=healAmount();
							// A non-positive result is treated as byte wraparound and reset to
							// full health.
							if (personHealth[person]>personMaxHealth[person]||personHealth[person]<=0){
								personHealth[person]=personMaxHealth[person];
							}
						}
					}
				}
				// A city holds at most 10 generals; each month at most one prisoner and one free
				// general join.
				if (cityPrisonerCount[city]>0&&this.cityGeneralCount[city]<10){
					short person=cityPrisoners[city][nextRandom()%cityPrisonerCount[city]];
					cityGenerals[city][this.cityGeneralCount[city]++]=person;
					citySoldiers[city]+=personSoldiers[person];
					cityPrisoners[city]=removePerson(cityPrisoners[city], cityPrisonerCount[city], person);
					cityPrisonerCount[city]--;
				}
				if (cityFreeCount[city]>0&&this.cityGeneralCount[city]<10){
					short person=cityFreeGenerals[city][nextRandom()%cityFreeCount[city]];
					cityGenerals[city][this.cityGeneralCount[city]++]=person;
					citySoldiers[city]+=personSoldiers[person];
					cityFreeGenerals[city]=removePerson(cityFreeGenerals[city], cityFreeCount[city], person);
					cityFreeCount[city]--;
				}
			}
		}
	}

	//月末结算：胜负判定、灾害、叛乱、收入、体力恢复
	public final void endMonth(){
		eventCount=0;
		// Victory and defeat are checked before the month advances; state 1 stops playYear and
		// gameLoop.
		if (ownsAllCities()){
			eventId=0;
			setScreen((byte)23);
			waitForKey();
			state=1;
			return;
		}
		if (hasNoCities()){
			eventId=1;
			setScreen((byte)23);
			waitForKey();
			state=1;
			return;
		}
		month++;
		for (short city=1;city<47;city++){
			if (rollDisaster()){
				eventCities[eventCount++]=(byte)city;
			}
		}
		// Rare calamities are only rolled in a month with no ordinary disaster; the else branch
		// clears eventCount so the calamity block below is skipped.
		if (eventCount<1){
			for (short city=1;city<47;city++){
				if (rollRareDisaster()){
					eventCities[eventCount++]=(byte)city;
				}
			}
		}else{
			for (short index=0;index<eventCount;index++){
				applyDisaster(eventCities[index]);
			}
			// A disaster event picks one of ids 6 to 8.
			eventId=nextRandom()%3+6;
			setScreen((byte)19);
			showEventScreen();
			eventCount=0;
		}
		if (eventCount>0){
			for (short index=0;index<eventCount;index++){
				applyCalamity(eventCities[index]);
			}
			eventId=9;
			setScreen((byte)19);
			showEventScreen();
			eventCount=0;
		}
		for (short city=1;city<47;city++){
			if (cityRulers[city]>0&&rollRebellion((byte)city)){
				eventCities[eventCount++]=(byte)city;
			}
		}
		if (eventCount>0){
			for (short index=0;index<eventCount;index++){
				applyRebellion(eventCities[index]);
			}
			eventId=13;
			setScreen((byte)19);
			showEventScreen();
			eventCount=0;
		}
		if (difficulty>=2){
			developAiCities();
		}
		if (difficulty==3){
			supplyAiCities();
		}
		for (short city=1;city<47;city++){
			if (cityRulers[city]>0&&cityRulers[city]!=kingRulers[playerKing]){
				arrangeGenerals((byte)city, cityGenerals[city], this.cityGeneralCount[city]);
			}
		}
		if (month==4){
			for (short city=1;city<47;city++){
				collectGold((byte)city);
			}
			eventId=10;
			setScreen((byte)19);
			showEventScreen();
		}else if (month==10){
			for (short city=1;city<47;city++){
				collectFood((byte)city);
			}
			eventId=11;
			setScreen((byte)19);
			showEventScreen();
		}
		for (short person=1;person<483;person++){
			if (personHealth[person]<personMaxHealth[person]){
				personHealth[person]+=personMaxHealth[person]/10;
				if (personHealth[person]>personMaxHealth[person]){
					personHealth[person]=personMaxHealth[person];
				}
			}
		}
		// Counts down so removing an entry by moving in the one at truceCount does not skip a live
		// entry.
		for (short index=(short)(truceCount-1);index>=0;index--){
			truceMonths[index]--;
			if (truceMonths[index]<=0){
				byte king=1;
				while (king<=19){
					if (king!=truceKings[index]){
						king++;
						continue;
					}
					eventId=14;
					targetKing=king;
					setScreen((byte)19);
					showEventScreen();
					break;
				}
				truceKings[index]=truceKings[truceCount];
				truceMonths[index]=truceMonths[truceCount];
				truceKings[truceCount]=0;
				truceCount--;
			}
		}
		checkSpecialPersons();
		// Every king's turn flag is reset for the next month.
		for (short king=0;king<20;king++){
			kingTurnFlags[king]=1;
		}
	}

	public final void playYear(){
		do{
			// Month 13 means the year is over and startYear resets it to 1.
			if (month>12){
				return;
			}
			playKings();
			if (state!=0){
				return;
			}
			turnStart=0;
			endMonth();
		}while (state==0);
	}

	//武将登场，加入所在城市的在野列表
	public final void debutPerson(short person){
		personSoldiers[person]=0;
		if (personDebutCity[person]<=0){
			return;
		}
		byte city=personDebutCity[person];
		cityFreeGenerals[city]=appendPerson(cityFreeGenerals[city], cityFreeCount[city], person);
		cityFreeCount[city]++;
	}

	public final void debutPersons(short debutYear){
		for (short person=1;person<483;person++){
			if (personDebutYear[person]==debutYear){
				debutPerson(person);
			}
		}
	}

	//新的一年，后代到父辈所在城市登场
	public final void startYear(){
		short parent=0;
		month=1;
		year++;
		debutPersons(year);
		// Each heir appears in the first city found holding its parent, in a general slot if fewer
		// than 10, otherwise among free generals; a parent in no city means the heir never
		// appears.
		for (byte heir=0;heir<26;heir++){
			byte city=0;
			if (heirYears[heir]==year){
				short person=heirIds[heir];
				for (byte candidate=1;candidate<47;candidate++){
					for (byte index=0;index<this.cityGeneralCount[candidate];index++){
						if (cityGenerals[candidate][index]==heirParents[heir]){
							parent=heirParents[heir];
							city=candidate;
							break;
						}
					}
					if (city>0){
						break;
					}
				}
				if (city!=0){
					if (this.cityGeneralCount[city]<10){
						cityGenerals[city][this.cityGeneralCount[city]++]=person;
						if (cityRulers[city]==kingRulers[playerKing]){
							eventId=12;
							selectedPerson=person;
							relatedPerson=parent;
							setScreen((byte)19);
							showEventScreen();
						}
						continue;
					}
					cityFreeGenerals[city]=appendPerson(cityFreeGenerals[city], cityFreeCount[city], person);
					cityFreeCount[city]++;
				}
			}
		}
	}

	public final void gameLoop(){
		while(true){
			playYear();
			if (state!=0){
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
			kingTurnFlags[king]=1;
		}
		loadResources();
		showTitle();
		if (state==1){
			state=0;
		}
		startGame();
	}

	public final void initGame(){
		kingIds[20]=0;
		kingRulers[20]=0;
		kingCityCounts[20]=0;
		kingCities[20]=new byte[47];
		loadPersons();
		// Persons 480-482 are the custom ones, reset to debut in 190 at city 1.
		for (short person=480;person<483;person++){
			personStatus[person]=0;
			personDebutYear[person]=190;
			personDebutCity[person]=1;
			personFlags[person]=false;
		}
		loadSaveSlots();
		loadOptions(1);
		loadPictureRecords();
	}

	public final String readText(String path){
		String text=null;
		byte[]buffer=new byte[24000];
		try{
			InputStream in;
			// A single read of up to 24000 bytes; longer resources are cut, and any failure
			// returns null.
			int read=(in=getClass().getResourceAsStream(path)).read(buffer, 0, 24000);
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
					savedNames[slot]=personNames[savedRulers[slot]];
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
				readCustomPersons(store.getRecord(1), 0);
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
				pictureUnlocked[i]=false;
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
							pictureUnlocked[i+100*part]=true;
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
}

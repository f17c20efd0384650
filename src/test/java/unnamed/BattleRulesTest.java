package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the AI helpers that the AI planners depend on, checked on a fresh BattleThread. */
public class BattleRulesTest
{
	/** City 1 has one neighbour, city 2. */
	@Test
	public void enemyNeighbourIsAnyOtherOwner()
	{
		BattleThread t = new BattleThread();
		t.cityOwners[1] = 5;
		t.cityOwners[2] = 5;
		assertFalse(t.hasEnemyNeighbor((byte) 1));
		t.cityOwners[2] = 7;
		assertTrue(t.hasEnemyNeighbor((byte) 1));
		t.cityOwners[2] = 0; // an unowned neighbour counts too
		assertTrue(t.hasEnemyNeighbor((byte) 1));
	}

	@Test
	public void sumPowerAddsAttackTimesSoldiers()
	{
		BattleThread t = new BattleThread();
		t.cardAttack[10] = 80;
		t.generalStrength[10] = 1000;
		t.cardAttack[11] = 50;
		t.generalStrength[11] = 200;
		t.cardAttack[12] = 99;
		t.generalStrength[12] = 999;
		short[] list = { 10, 11, 12 };
		assertEquals(80000, t.computeGeneralPower((short) 10));
		assertEquals(80000 + 10000, t.sumPower(list, 2));
		assertEquals(0, t.sumPower(list, 0));
	}

	@Test
	public void factionInZoneWhenAlliedWithThePlayer()
	{
		BattleThread t = new BattleThread();
		t.currentGroup = 3;
		t.allies[0] = 2;
		t.allies[1] = 3;
		t.allyCount = 1;
		assertFalse(t.isFactionInZone());
		t.allyCount = 2;
		assertTrue(t.isFactionInZone());
	}

	/** Cities 1 and 2 are given values for which the two evaluators differ. */
	@Test
	public void evaluateStrategyDispatchesByAiMode()
	{
		BattleThread t = new BattleThread();
		t.cityOwners[1] = 5;
		t.cityOwners[2] = 7;
		t.baseSpeed[1] = 900;
		t.cityPower[1] = 1500;
		t.cityPower[2] = 400;
		t.unitCounts[1] = 1;
		t.unitCounts[2] = 1;
		t.assignedGenerals[1][0] = 10;
		t.assignedGenerals[2][0] = 11;
		t.cardAttack[10] = 80;
		t.generalStrength[10] = 1500;
		t.cardAttack[11] = 40;
		t.generalStrength[11] = 400;
		int exchange = t.evaluateExchange((byte) 1, (byte) 2);
		int balance = t.estimateDamageBalance((byte) 1, (byte) 2);
		assertEquals(1100, exchange);
		assertEquals(120000 - 16000 - 24000, balance);
		t.aiMode = 1;
		assertEquals(exchange, t.evaluateStrategy((byte) 1, (byte) 2));
		t.aiMode = 2;
		assertEquals(exchange, t.evaluateStrategy((byte) 1, (byte) 2));
		t.aiMode = 3;
		assertEquals(balance, t.evaluateStrategy((byte) 1, (byte) 2));
	}
}

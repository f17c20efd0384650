package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the AI helpers that the AI planners and the battles depend on, checked on a fresh
 * BattleThread, or on one joined to the canvas where the rule draws.
 */
public class BattleRulesTest
{
	/** City 1 has one neighbour, city 2. */
	@Test
	public void enemyNeighbourIsAnyOtherOwner()
	{
		// City 1's only neighbour is city 2, so each owner written there decides the answer alone.
		BattleThread t = new BattleThread();
		t.cityOwners[1] = 5;
		t.cityOwners[2] = 5;
		assertFalse(t.hasEnemyNeighbor((byte) 1));
		t.cityOwners[2] = 7;
		assertTrue(t.hasEnemyNeighbor((byte) 1));
		// Any owner that differs from city 1's counts as an enemy, including 0.
		t.cityOwners[2] = 0; // an unowned neighbour counts too
		assertTrue(t.hasEnemyNeighbor((byte) 1));
	}

	@Test
	public void sumPowerAddsAttackTimesSoldiers()
	{
		BattleThread t = new BattleThread();
		t.generalWar[10] = 80;
		t.generalSoldiers[10] = 1000;
		t.generalWar[11] = 50;
		t.generalSoldiers[11] = 200;
		t.generalWar[12] = 99;
		t.generalSoldiers[12] = 999;
		short[] list = { 10, 11, 12 };
		// 80 attack × 1000 soldiers = 80000.
		assertEquals(80000, t.computeGeneralPower((short) 10));
		// Only the first two ids are summed: 80 × 1000 + 50 × 200; general 12 is left out.
		assertEquals(80000 + 10000, t.sumPower(list, 2));
		// A count of 0 sums nothing and gives 0, whatever the list holds.
		assertEquals(0, t.sumPower(list, 0));
	}

	@Test
	public void factionInZoneWhenAlliedWithThePlayer()
	{
		BattleThread t = new BattleThread();
		t.currentForce = 3;
		t.allies[0] = 2;
		t.allies[1] = 3;
		// Only the first allyCount entries are searched, so force 3 in allies[1] is not seen yet.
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
		t.cityFood[1] = 900;
		t.citySoldiers[1] = 1500;
		t.citySoldiers[2] = 400;
		t.cityGeneralCounts[1] = 1;
		t.cityGeneralCounts[2] = 1;
		t.assignedGenerals[1][0] = 10;
		t.assignedGenerals[2][0] = 11;
		t.generalWar[10] = 80;
		t.generalSoldiers[10] = 1500;
		t.generalWar[11] = 40;
		t.generalSoldiers[11] = 400;
		int exchange = t.evaluateExchange((byte) 1, (byte) 2);
		int balance = t.estimateDamageBalance((byte) 1, (byte) 2);
		assertEquals(1100, exchange);
		assertEquals(120000 - 16000 - 24000, balance);
		// Modes 1 and 2 both use evaluateExchange; only mode 3 switches to estimateDamageBalance.
		t.aiMode = 1;
		assertEquals(exchange, t.evaluateStrategy((byte) 1, (byte) 2));
		t.aiMode = 2;
		assertEquals(exchange, t.evaluateStrategy((byte) 1, (byte) 2));
		t.aiMode = 3;
		assertEquals(balance, t.evaluateStrategy((byte) 1, (byte) 2));
	}

	/** A Random whose every int is value, so nextRandom() % n is value % n. */
	private static java.util.Random constant(final int value)
	{
		// Only nextInt() is overridden; other Random methods still return varied values.
		return new java.util.Random()
		{
			public int nextInt()
			{
				return value;
			}
		};
	}

	/** The best target is kept: a later general who beats no tier does not replace it. */
	@Test
	public void planRewardAdvancedKeepsTheBestTarget()
	{
		BattleThread t = new BattleThread();
		// Every roll is 0, so the plan does not depend on chance.
		t.random = constant(0);
		t.currentForce = 1;
		t.forceCityCounts[1] = 1;
		t.forceCities[1] = new byte[] { 5 };
		t.gold[5] = 200;
		t.cityGeneralCounts[5] = 2;
		t.assignedGenerals[5][0] = 10;
		t.assignedGenerals[5][1] = 11;
		t.generalIntelligence[10] = 90;
		t.generalLoyalty[10] = 30;
		t.generalIntelligence[11] = 40;
		t.generalWar[11] = 40;
		t.generalLoyalty[11] = 90;
		// General 10 has the lower loyalty, 30 against 90, and must remain the choice after
		// general 11 is looked at.
		t.planRewardAdvanced();
		assertEquals(8, t.actionType);
		assertEquals(10, t.currentGeneral);
	}

	/** A general of the 90 band is not replaced by one under 70 with a larger sum. */
	@Test
	public void promoteExpeditionLeaderAdvancedRanksTheBands()
	{
		BattleThread t = new BattleThread();
		t.currentCity = 5;
		t.generalIntelligence[10] = 92;
		t.generalWar[10] = 50;
		t.generalIntelligence[11] = 60;
		t.generalWar[11] = 99;
		short[] ids = { 10, 11 };
		// General 11's sum, 60 + 99 = 159, beats general 10's 92 + 50 = 142, but the bands rank
		// first.
		t.promoteExpeditionLeaderAdvanced(ids, (byte)2);
		assertEquals(10, ids[0]);
	}

	/** The armour score records its own category, 1. */
	@Test
	public void scoringNamesTheWeakestCategory()
	{
		BattleThread t = new BattleThread();
		// A start this high lets the computed score replace bestValue, so bestIndex shows which
		// category the method records.
		t.bestValue = 10000;
		t.scoreCommerce();
		assertEquals(1, t.bestIndex);
	}

	/** Cells on the right column and the bottom row have no neighbour past the board. */
	@Test
	public void neighbourFlagsAtTheBoardsEdges()
	{
		BattleThread t = new BattleThread();
		// grid is indexed [row][column], while getNeighborFlags takes the column first; this cell
		// is the bottom-right corner of the 19 × 32 board.
		t.grid[18][31] = (byte)0x80;
		t.grid[18][30] = 0x40;
		t.grid[17][31] = (byte)0x80;
		assertEquals(17, t.getNeighborFlags((byte)31, (byte)18));
	}

	/** Stratagem 14 reaches a target on terrain 5..12 that stands beside a unit of its own side. */
	@Test
	public void stratagem14NeedsATargetBesideItsOwnSide()
	{
		BattleThread t = new BattleThread();
		t.enemyX[0] = 4;
		t.enemyY[0] = 5;
		t.activeX[0] = 5;
		t.activeY[0] = 5;
		// The caster's own cell at column 4 carries 0x80, not 0x40.
		t.grid[5][4] = (byte)0x80;
		// Terrain 7 lies within 5..12, but the target has no 0x40 neighbour yet.
		t.grid[5][5] = 0x40 | 7;
		assertFalse(t.canUseStratagem(0, 0, (byte)14, false));
		// A 0x40 unit at column 6 beside the target makes the stratagem usable.
		t.grid[5][6] = 0x40;
		assertTrue(t.canUseStratagem(0, 0, (byte)14, false));
	}

	/** A side-1 unit aims beside the side-0 leader on the first and the last row. */
	@Test
	public void opponentDirectionBesideALeaderOnTheEdgeRows()
	{
		BattleThread t = new BattleThread();
		t.pieceCols = new byte[2][2];
		t.pieceRows = new byte[2][2];
		t.pieceRows[0][0] = 3; // leader on row 0, both columns beside him blocked
		t.clashBoard[2][0] = (byte)0x80;
		t.clashBoard[4][0] = (byte)0x80;
		t.pieceRows[1][1] = 3;
		t.pieceCols[1][1] = 5;
		assertEquals(2, t.pickOpponentDirection((byte)1));
		t.pieceCols[0][0] = 15; // leader on row 15, the unit in another column
		t.pieceRows[1][1] = 5;
		t.pieceCols[1][1] = 15;
		assertEquals(2, t.pickOpponentDirection((byte)1));
	}

	/** The start tile that wins sets both directions, whatever an earlier one set. */
	@Test
	public void unitsArePlacedFromTheLastStartTile() throws Exception
	{
		// placeUnits draws, so the thread comes from a Game with its canvas.
		BattleThread t = new Game(1).thread;
		t.random = constant(4);
		// A blank board with exactly two start tiles of value 2.
		t.grid = new byte[19][32];
		t.grid[15][3] = 2;
		t.grid[1][20] = 2;
		t.enemyCount = 1;
		t.activeCount = 1;
		// Both directions are preset to 1 to show that placement overwrites them.
		t.dirX = t.dirY = 1;
		t.placeUnits();
		assertEquals(12, t.activeX[0]);
		assertEquals(5, t.activeY[0]);
		// A fresh board again, so placeEnemies starts from the same two start tiles.
		t.grid = new byte[19][32];
		t.grid[15][3] = 2;
		t.grid[1][20] = 2;
		t.dirX = t.dirY = 1;
		t.placeEnemies();
		assertEquals(12, t.enemyX[0]);
		assertEquals(5, t.enemyY[0]);
	}

	/** The clash AI's opening tactic costs 12 points once; at aiMode 2 the orders are set plainly. */
	@Test
	public void clashOrdersByAiMode() throws Exception
	{
		BattleThread t = new Game(1).thread;
		t.pieceCols = new byte[2][5];
		t.pieceRows = new byte[2][5];
		t.pieceCols[0][0] = 3;
		t.pieceRows[0][0] = 3;
		t.clashBoard[3][2] = 64;
		t.enemyPieceCount = 5;
		t.unitOrders = new byte[2][5];
		t.pieceOnBoard = new boolean[2][5];
		t.pieceTroops = new byte[2][5];
		// Exactly the 12 points the opening tactic costs, so a payment leaves 0.
		t.enemyTacticPoints = 12;
		t.aiMode = 3;
		t.assignOrders(1);
		assertEquals(0, t.enemyTacticPoints);
		// 14 on the splash timer shows the tactic was announced.
		assertEquals(14, t.splashTimerPlayers);
		t.enemyTacticPoints = 12;
		t.assignOrdersAlt(1);
		assertEquals(0, t.enemyTacticPoints);
		t.enemyTacticPoints = 12;
		// Cleared so that mode 2 is seen to announce nothing.
		t.splashTimerPlayers = 0;
		t.aiMode = 2;
		t.assignOrders(1);
		assertEquals(0, t.splashTimerPlayers);
		assertEquals(1, t.unitOrders[1][0]);
	}

	/** From the fourth turn the first enemy unit casts a stratagem on a target that it can reach. */
	@Test
	public void theFirstUnitUsesAStratagemItFinds()
	{
		BattleThread t = new BattleThread();
		t.aiMode = 2;
		// Every roll is 0, so whether the stratagem is cast depends only on the stats set here.
		t.random = constant(0);
		t.activeCount = 1;
		t.enemyUnits[0] = 10;
		t.activeUnits[0] = 11;
		t.generalIntelligence[10] = 90;
		t.generalLevels[10] = 5;
		t.generalIntelligence[11] = 30;
		t.generalSoldiers[11] = 500;
		t.generalHealth[11] = 50;
		// The enemy at (4, 5) stands right beside our unit at (5, 5).
		t.enemyX[0] = 4;
		t.enemyY[0] = 5;
		t.activeX[0] = 5;
		t.activeY[0] = 5;
		t.enemyActionPoints = 20;
		byte[] actions = new byte[1];
		byte[] lengths = new byte[1];
		t.planCommanderLate(actions, new byte[1][], lengths);
		assertEquals(2, actions[0]);
		assertEquals(1, lengths[0]);
	}

	/** Four flagged neighbours and a weak enemy leader give a capture chance over 100, which always succeeds. */
	@Test
	public void captureChanceOverAHundredSucceeds()
	{
		BattleThread t = new BattleThread();
		// 99 is the highest roll, so only a chance above it lets the capture succeed.
		t.random = constant(99);
		t.pieceCols = new byte[2][1];
		t.pieceRows = new byte[2][1];
		t.pieceRows[1][0] = 3;
		t.pieceCols[1][0] = 5;
		// The four cells beside the leader at row 3, column 5, so clashBoard is indexed
		// [row][column].
		t.clashBoard[2][5] = t.clashBoard[4][5] = t.clashBoard[3][4] = t.clashBoard[3][6] = 64;
		t.targetGeneral = 10;
		t.generalHealth[10] = 40;
		t.generalWar[10] = 50;
		t.generalLoyalty[10] = 10;
		assertTrue(t.rollCaptureLeader());
	}

	/**
	 * 长安 (18) and 弘农 (19) of one lord: 长安 can draw on 安定 (17) behind it, 弘农 has no source
	 * although its threat is higher; the winner's troops and source are kept.
	 */
	@Test
	public void generalMoveSourceIsTheWinnersOwn()
	{
		BattleThread t = new BattleThread();
		t.aiMode = 3;
		for (int city = 15; city <= 19; city++)
			t.cityOwners[city] = 5;
		t.frontlineCities = new byte[] { 18, 19 };
		t.frontlineCityCount = 2;
		// City 17, behind 长安, holds the generals that can be moved forward.
		t.cityGeneralCounts[17] = 3;
		t.cityGeneralCounts[18] = 1;
		t.cityGeneralCounts[19] = 1;
		t.assignedGenerals[18][0] = 10;
		t.assignedGenerals[19][0] = 11;
		// 长安's power is 50 × 100 = 5000, 弘农's 10 × 100 = 1000.
		t.generalWar[10] = 50;
		t.generalSoldiers[10] = 100;
		t.generalWar[11] = 10;
		t.generalSoldiers[11] = 100;
		assertEquals(2, t.planGeneralMoveAdvanced());
		assertEquals(18, t.currentCity);
		assertEquals(17, t.targetCity);
	}
}

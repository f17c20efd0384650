package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The field battle, the clash and the duel through the thread's entry points (runPlayerAttack,
 * runBattleRound, runDuelLoop) and the canvas keys, as 董卓 (force 6) at the easy level.
 */
public class BattleTest
{
	private Game game;
	private BattleThread t;
	private GameCanvas c;
	private boolean refusalsSeen;

	/** The battle thread of runPlayerAttack: `count` generals of `from` attack `target`; at the opening. */
	private Thread attack(int from, int target, int count) throws Exception
	{
		game = new Game(6);
		t = game.thread;
		c = game.canvas;
		t.aiMode = 1;
		t.currentCity = (byte)from;
		t.targetCity = (byte)target;
		t.selectedCount = (byte)count;
		// The first count generals of the city are selected and then taken out of it.
		System.arraycopy(t.assignedGenerals[from], 0, t.selectedIds, 0, count);
		t.removeSelectedFromCity();
		t.activeFood = 500;
		Thread battle = game.run(t::runPlayerAttack);
		// View 20 is the battle map that ourTurn waits for.
		game.waitFor(20);
		return battle;
	}

	private void cursorTo(int x, int y) throws Exception
	{
		// One press per step, columns first; the cursor must be able to reach the cell, or the
		// loop does not end.
		while (c.fieldX != x || c.fieldY != y)
			game.press(c.fieldX < x ? Game.RIGHT : c.fieldX > x ? Game.LEFT : c.fieldY < y ? Game.DOWN : Game.UP);
	}

	/** commandNames[command] for our unit u. */
	private void command(int u, int command) throws Exception
	{
		cursorTo(t.activeX[u], t.activeY[u]);
		game.press(Game.FIRE);
		// The menu starts at its first item, so command presses of DOWN select
		// commandNames[command].
		game.press(Game.DOWN, command);
		game.press(Game.FIRE);
	}

	/** Answers whatever waits until the player's turn waits on the map; false once the battle thread ends. */
	private boolean ourTurn(Thread battle) throws Exception
	{
		while (battle.isAlive())
		{
			// The map is idle only with no modal, note, selection, screen state or retreat cursor
			// active.
			boolean map = c.view == 20 && !c.modalActive && c.note == null && c.screenState == 0 && !c.selectionActive
					&& t.retreatCursor < 0;
			if (map && t.playerTurn && t.turnCount > 0)
				return true;
			// Nothing to answer while the other side moves or the clash waits for no input;
			// pressing then would act for us.
			if (map && t.turnCount > 0 || c.view == 21 && c.cursorLocked && !c.placed && t.pendingResult == 0)
				Thread.sleep(50); // the other side's turn, or the clash, runs
			else
				game.press(c.view == 22 && c.duelAt != 1 ? Game.DOWN : Game.FIRE);
		}
		return false;
	}

	/** Our commander goes for theirs: attacks him when next to him, else moves towards him; else the turn ends. */
	private void advance() throws Exception
	{
		int ex = t.enemyX[0], ey = t.enemyY[0], dx = ex - t.activeX[0], dy = ey - t.activeY[0];
		// Manhattan distance 1 means the commanders stand side by side.
		if (t.enemyStates[0] == 0 && t.activeStates[0] == 0 && Math.abs(dx) + Math.abs(dy) == 1)
		{
			// With fewer than 2 points left, the turn is ended instead.
			if (t.activeActionPoints < 2)
			{
				game.press(Game.SOFT);
				return;
			}
			command(0, 2);
			cursorTo(ex, ey);
			game.press(Game.FIRE);
			return;
		}
		if (t.enemyStates[0] == 0 && t.activeStates[0] == 0)
		{
			command(0, 0);
			int best = -1, distance = Math.abs(dx) + Math.abs(dy);
			// reach is indexed y × 32 + x; values above 0 and below 999 are cells the move can
			// reach. The strict < keeps the first of equally close cells.
			for (int i = 0; i < c.reach.length; i++)
				if (c.reach[i] > 0 && c.reach[i] < 999 && Math.abs(i % 32 - ex) + Math.abs(i / 32 - ey) < distance)
				{
					best = i;
					distance = Math.abs(i % 32 - ex) + Math.abs(i / 32 - ey);
				}
			if (best >= 0)
			{
				cursorTo(best % 32, best / 32);
				game.press(Game.FIRE);
				return;
			}
			// No reachable cell is closer than where we stand: cancel the move, then end the turn.
			game.press(Game.CANCEL);
		}
		game.press(Game.SOFT);
	}

	/** The first turn: one step costs what getMoveCost says; a cell beyond the action points is refused. */
	private void moves() throws Exception
	{
		int x = t.activeX[0], y = t.activeY[0], points = t.activeActionPoints;
		int[][] steps = { { 1, 0, Game.RIGHT }, { -1, 0, Game.LEFT }, { 0, 1, Game.DOWN }, { 0, -1, Game.UP } };
		for (int[] step : steps)
		{
			int cost = t.getMoveCost(t.grid[y + step[1]][x + step[0]], t.generalTroopTypes[t.activeUnits[0]]);
			// Directions whose cost the points cannot pay are skipped.
			if (cost > points)
				continue;
			command(0, 0);
			game.press(step[2]);
			game.press(Game.FIRE);
			assertEquals(x + step[0], t.activeX[0]);
			assertEquals(y + step[1], t.activeY[0]);
			assertEquals(points - cost, t.activeActionPoints);
			break;
		}
		x = t.activeX[0];
		points = t.activeActionPoints;
		command(0, 0);
		// The corner in the far half of the board, past any move's reach.
		cursorTo(x > 15 ? 0 : 31, y > 9 ? 0 : 18);
		game.press(Game.FIRE);
		assertEquals(GameStrings.resourceNames[2] + "不足", c.note);
		assertEquals(x, t.activeX[0]);
		assertEquals(points, t.activeActionPoints);
		game.press(Game.FIRE);
		game.press(Game.CANCEL);
	}

	/** Within reach of the other commander in his city: 火计 is refused there (a city takes only 伪击转杀). */
	private void stratagemRefused() throws Exception
	{
		int ex = t.enemyX[0], ey = t.enemyY[0], points = t.activeActionPoints;
		// The low five bits of the cell are its terrain; 2 is the tile the other commander stands
		// on.
		assertEquals(2, t.grid[ey][ex] & 31);
		assertFalse(t.canUseStratagem(0, 0, (byte)0, true));
		command(0, 1);
		game.press(Game.FIRE);
		cursorTo(ex, ey);
		game.press(Game.FIRE);
		assertEquals(GameStrings.stratagemDescriptions[0], c.note);
		// A refused stratagem costs no action points.
		assertEquals(points, t.activeActionPoints);
		game.press(Game.FIRE);
		refusalsSeen = true;
	}

	@Test(timeout = 1200000)
	public void aWonAttackTakesTheCity() throws Exception
	{
		// 洛阳's first three generals on 许昌, held by 张邈 alone, whose troops are gone and who is no match.
		Thread battle = attack(20, 13, 3);
		short[] ours = { t.activeUnits[0], t.activeUnits[1], t.activeUnits[2] };
		short zhang = t.enemyUnits[0];
		// No troops, little health and war 10 against 99, so our commander wins the fight.
		t.generalSoldiers[zhang] = 0;
		t.generalHealth[zhang] = 40;
		t.generalHealth[ours[0]] = 100;
		t.generalWar[ours[0]] = 99;
		t.generalWar[zhang] = 10;
		assertTrue(ourTurn(battle));
		moves();
		while (ourTurn(battle))
		{
			// Checked once only, when 6 points remain and the other commander is within 5 columns
			// and 5 rows.
			if (!refusalsSeen && t.activeActionPoints >= 6 && Math.abs(t.enemyX[0] - t.activeX[0]) <= 5
					&& Math.abs(t.enemyY[0] - t.activeY[0]) <= 5)
				stratagemRefused();
			advance();
		}
		assertTrue(refusalsSeen);
		assertEquals(t.forceRulers[6], t.cityOwners[13]);
		for (int i = 0; i < 3; i++)
			assertEquals(ours[i], t.assignedGenerals[13][t.findIndex(t.assignedGenerals[13], t.cityGeneralCounts[13], ours[i])]);
	}

	@Test(timeout = 180000)
	public void aLostAttackSendsTheOthersBack() throws Exception
	{
		// The commander, alone and worn out, falls; the other two go back to 洛阳, the city stays 张邈's.
		Thread battle = attack(20, 13, 3);
		short fallen = t.activeUnits[0];
		// No troops and 1 health: the commander cannot survive.
		t.generalSoldiers[fallen] = 0;
		t.generalHealth[fallen] = 1;
		while (ourTurn(battle))
			advance();
		assertEquals(t.forceRulers[17], t.cityOwners[13]);
		// 7 is 洛阳's count with the two others back and the commander not among them.
		assertEquals(7, t.cityGeneralCounts[20]);
		// Killed, or captured into 许昌 as the duel may decide: in no other city.
		for (int city = 1; city <= 46; city++)
			for (int i = 0; i < t.cityGeneralCounts[city]; i++)
				assertTrue(city == 13 || t.assignedGenerals[city][i] != fallen);
	}

	@Test(timeout = 120000)
	public void theClashAndTheDuelFollowTheRules() throws Exception
	{
		game = new Game(6);
		t = game.thread;
		c = game.canvas;
		t.aiMode = 1;
		// 董卓, the ruler, and a general of 洛阳 meet without troops: the generals close in and duel.
		short dong = t.forceRulers[6], other = t.assignedGenerals[20][1];
		t.currentGeneral = dong;
		t.targetGeneral = other;
		t.generalSoldiers[dong] = t.generalSoldiers[other] = 0;
		t.generalHealth[dong] = 100;
		t.generalHealth[other] = 30;
		t.playerPhase = true;
		Thread clash = game.run(t::runBattleRound);
		game.waitFor(21);
		game.press(Game.FIRE);
		game.press(Game.FIRE);
		// 爆炎 needs 12 points: refused, nothing paid.
		int points = t.playerTacticPoints;
		game.press(Game.FIRE);
		game.press(Game.DOWN, 4);
		game.press(Game.FIRE);
		game.press(Game.UP);
		game.press(Game.FIRE);
		// Fewer than 12 points is what makes 爆炎 refused.
		assertTrue(points < 12);
		assertEquals(GameStrings.tacticDescriptions[5], c.clashNote);
		assertEquals(points, t.playerTacticPoints);
		game.press(Game.CANCEL);
		game.press(Game.CANCEL);
		// Up to 600 × 50 ms for the duel view, 22.
		for (int i = 0; i < 600 && c.view != 22; i++)
			Thread.sleep(50);
		// A ruler cannot surrender; then 攻击 until the duel ends.
		game.press(Game.UP);
		game.press(Game.FIRE);
		// A loyalty above 99 is what marks a ruler here.
		assertTrue(t.generalLoyalty[dong] > 99);
		assertEquals(GameStrings.surrenderMessage, c.duelText);
		assertEquals(22, c.view);
		game.press(Game.DOWN, 2);
		while (c.view == 22)
			game.press(Game.FIRE);
		game.waitFor(21);
		int result = t.pendingResult;
		// Each result has to agree with the health or loyalty it implies.
		assertTrue(result == 1 && t.generalHealth[other] == 0 || result == 2 && t.generalHealth[dong] == 0 || result == 5
				|| result == 3 || result == 4 && t.generalLoyalty[dong] < 100);
		game.press(Game.FIRE);
		clash.join(2000);
		assertFalse(clash.isAlive());
		assertEquals(2, t.phase);
	}
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class EventTest
{
	/** Waits, dismissing other events and messages, until the event is shown; returns its text. */
	private static String untilEvent(Game game, int id) throws Exception
	{
		// Up to 3000 × 10 ms; view 19 is an event, and lastAmount holds its id.
		for (int i = 0; i < 3000; i++)
		{
			if (game.canvas.view == 19 && game.thread.lastAmount == id)
				return game.thread.label;
			// Other events and messages are dismissed on the way.
			if (game.canvas.message != null || game.canvas.view == 19)
				game.press(Game.FIRE);
			Thread.sleep(10);
		}
		throw new AssertionError("no event " + id);
	}

	@Test
	public void goldIsCollectedInApril() throws Exception
	{
		Game game = Game.newGame(0, 5);
		BattleThread t = game.thread;
		// The month that follows is 4, when event 10 collects the gold.
		t.month = 3;
		int gold = t.gold[18];
		game.press(Game.CANCEL);
		untilEvent(game, 10);
		assertEquals(4, t.month);
		assertTrue(t.gold[18] > gold);
	}

	/** 董卓's ruler is lost: a cancelled choice goes back to the city, then the chosen general rules. */
	@Test
	public void theChosenSuccessorRules() throws Exception
	{
		final Game game = new Game(6);
		final BattleThread t = game.thread;
		t.battleResult = 2;
		// Runs on the game's own thread, since handleBattleResult waits for input.
		game.run(new Runnable() { public void run() { t.handleBattleResult(); } });
		game.waitForMessage();
		assertEquals("董卓亡故", game.canvas.message);
		game.press(Game.FIRE);
		game.waitFor(4);
		game.chooseCity(19); // 弘农
		game.waitFor(7);
		game.press(Game.CANCEL);
		game.waitFor(4);
		game.chooseCity(19);
		game.waitFor(7);
		short successor = t.assignedGenerals[19][1];
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		game.waitForMessage();
		assertEquals(successor, t.forceRulers[6]);
		// cityOwners holds the ruler's id, so 长安 passes to the successor.
		assertEquals(successor, t.cityOwners[18]);
		assertEquals(successor, t.cityGovernors[19]);
		game.press(Game.FIRE);
	}

	/** Of two truces, the one that ends first leaves the other, which ends with its own message. */
	@Test
	public void anEndedTruceLeavesTheOther() throws Exception
	{
		Game game = Game.newGame(0, 5);
		BattleThread t = game.thread;
		t.allyCount = 2;
		t.allies[0] = 1;
		// The first truce runs out a month before the second.
		t.allyMonths[0] = 1;
		t.allies[1] = 2;
		t.allyMonths[1] = 2;
		game.press(Game.CANCEL);
		untilEvent(game, 14);
		game.untilPlayersTurn();
		assertEquals(1, t.allyCount);
		// The remaining truce moves up to the first slot.
		assertEquals(2, t.allies[0]);
		game.press(Game.CANCEL);
		untilEvent(game, 14);
		assertEquals(2, t.targetFaction);
	}

	@Test
	public void owningEveryCityOrNoneEndsTheGame() throws Exception
	{
		Game game = Game.newGame(0, 5);
		BattleThread t = game.thread;
		// Every city is owned by 董卓's ruler and every other force has none, so the game ends at
		// once.
		for (int c = 1; c <= 46; c++)
			t.cityOwners[c] = t.forceRulers[6];
		for (int f = 1; f < 20; f++)
			if (f != 6)
				t.forceCityCounts[f] = 0;
		game.press(Game.CANCEL);
		game.waitFor(23);
		// lastAmount 0 means the win and 1 the loss.
		assertEquals(0, t.lastAmount);
		assertTrue(t.score > 0);

		Game lost = Game.newGame(0, 5);
		t = lost.thread;
		// The player's force holds no city, so the game is lost once the other forces have moved.
		t.forceCityCounts[6] = 0;
		lost.press(Game.CANCEL);
		lost.until(() -> lost.canvas.view == 23, "no ending"); // the other kings fight first
		assertEquals(1, t.lastAmount);
	}
}

package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TurnTest
{
	/** The other kings' cities, as figures that their commands change. */
	private static String aiCities(BattleThread t)
	{
		StringBuffer s = new StringBuffer();
		// Cities 1 to 46 not held by the player's ruler; cityOwners holds ruler ids.
		for (int c = 1; c <= 46; c++)
			if (t.cityOwners[c] != t.forceRulers[t.playerForce])
				s.append(Arrays.asList(t.cityOwners[c], t.gold[c], t.cityFood[c], t.cityFarming[c], t.cityCommerce[c],
						t.citySoldiers[c], t.cityDefense[c], t.cityGeneralCounts[c]));
		return s.toString();
	}

	@Test
	public void aNewGameReachesTheMenuAndTheMonthPasses() throws Exception
	{
		Game game = Game.newGame(1, 1);
		BattleThread t = game.thread;
		assertEquals(2, t.playerForce); // 刘备
		assertEquals(2, t.aiMode);
		game.chooseCity(2); // 北平 is not his: refused
		assertEquals(4, game.canvas.view);
		game.chooseCity(7); // 平原
		game.waitFor(6);
		assertEquals(7, t.currentCity);
		game.press(Game.CANCEL);
		game.waitFor(4);
		String before = aiCities(t);
		// Ending the turn lets the other forces act, so their figures must change and the month
		// reaches 2.
		game.press(Game.CANCEL); // no city: the player's actions end
		game.untilPlayersTurn();
		assertEquals(2, t.month);
		assertFalse(before.equals(aiCities(t)));
	}

	/** 孔融 cannot attack (his 北海 holds a general of 300 soldiers), so he conscripts: into his generals. */
	@Test
	public void aKingsConscriptionFillsHisGenerals() throws Exception
	{
		// Force 17 plays, so that force 13, 孔融's, runs as the AI.
		BattleThread t = new Game(17).thread;
		t.aiMode = 3;
		t.currentForce = 13;
		assertEquals(300, t.generalSoldiers[120]);
		t.aiCommand();
		// The conscription shows as actionType 2.
		assertEquals(2, t.actionType);
		assertEquals(1000, t.generalSoldiers[120]);
		assertEquals(3000, t.citySoldiers[8]);
	}
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The city commands, played from the menu as 董卓, whose 长安 (18) borders his 弘农 (19). */
public class CommandTest
{
	private Game game;
	private BattleThread t;

	/** A new game as 董卓 with his command menu open in the city, and actions enough for a test. */
	private void actIn(int city) throws Exception
	{
		game = Game.newGame(0, 5);
		t = game.thread;
		game.actIn(city);
		// A known start, so each test can count the actions its commands use.
		t.actionsLeft = 8;
	}

	/** Takes the text the command shows, then waits for the menu again. */
	private String answer() throws Exception
	{
		// View 10 shows the command's text; view 6 is the menu again.
		game.waitFor(10);
		String text = t.label;
		game.press(Game.FIRE);
		game.waitFor(6);
		return text;
	}

	private static int count(short[] list, int n, short id)
	{
		int found = 0;
		for (int i = 0; i < n; i++)
			if (list[i] == id)
				found++;
		return found;
	}

	@Test
	public void military() throws Exception
	{
		actIn(18);
		// 移动: more generals than the target can hold is refused, one general goes.
		game.command(0, 0);
		game.chooseCity(19);
		game.waitFor(7);
		for (int i = 0; i < 7; i++)
		{
			game.press(Game.DOWN);
			game.press(Game.FIRE);
		}
		game.press(Game.SOFT);
		// The refusal costs no action, as the count of 7 after one move shows.
		assertEquals("移动武将数过多!", answer());
		assertEquals(4, t.cityGeneralCounts[19]);
		short moved = t.assignedGenerals[18][1];
		game.command(0, 0);
		game.chooseCity(19);
		game.waitFor(7);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		game.press(Game.SOFT);
		answer();
		assertEquals(1, count(t.assignedGenerals[19], t.cityGeneralCounts[19], moved));
		assertEquals(0, count(t.assignedGenerals[18], t.cityGeneralCounts[18], moved));
		assertEquals(7, t.actionsLeft);
		// 征兵: 30 soldiers for 6 gold; the city's troops fill its generals up to 1000 each.
		int gold = t.gold[18], soldiers = t.cityDefense[18] + 30, power = t.citySoldiers[18];
		// For example, 3 generals holding 2800 leave room for 200; a pool of 130 moves all 130.
		int filled = Math.min(t.cityGeneralCounts[18] * 1000 - power, soldiers);
		game.command(0, 2);
		game.waitFor(8);
		game.press(Game.RIGHT, 3);
		game.press(Game.FIRE);
		game.waitFor(6);
		assertTrue(filled > 0);
		assertEquals(power + filled, t.citySoldiers[18]);
		assertEquals(soldiers - filled, t.cityDefense[18]);
		assertEquals(gold - 6, t.gold[18]);
		// 输送: no more gold than the city holds.
		t.gold[18] = 15;
		gold = t.gold[19];
		game.command(0, 3);
		game.chooseCity(19);
		game.waitFor(9);
		game.press(Game.RIGHT, 2);
		game.press(Game.FIRE);
		answer();
		assertEquals(0, t.gold[18]);
		assertEquals(gold + 15, t.gold[19]);
		// 移动, 征兵 and 输送 took one action each.
		assertEquals(5, t.actionsLeft);
	}

	@Test
	public void personnel() throws Exception
	{
		actIn(18);
		// 登用 with no general found is refused without an action.
		t.cityFoundCounts[18] = 0;
		game.command(1, 1);
		assertEquals("野无遗贤!", answer());
		// 登用 of a found general, by a charismatic recruiter.
		t.cityFoundGenerals[18] = new short[] { 205 };
		t.cityFoundCounts[18] = 1;
		t.generalCharisma[81] = 99;
		game.command(1, 1);
		game.waitFor(7);
		game.press(Game.FIRE); // the found general
		game.waitFor(7);
		game.press(Game.FIRE); // 董卓 recruits
		assertEquals("登用成功", answer());
		assertEquals(1, count(t.assignedGenerals[18], t.cityGeneralCounts[18], (short)205));
		// 搜索 shows its result and uses an action.
		game.command(1, 0);
		game.waitFor(7);
		game.press(Game.FIRE);
		game.waitFor(11);
		game.press(Game.FIRE);
		game.waitFor(6);
		// 奖赏: 10 gold for a general below 90 loyalty.
		int gold = t.gold[18];
		game.command(1, 2);
		game.waitFor(7);
		short rewarded = t.candidateGenerals[0];
		int loyalty = t.generalLoyalty[rewarded];
		game.press(Game.FIRE);
		game.waitFor(12);
		game.press(Game.RIGHT);
		game.press(Game.FIRE);
		answer();
		assertEquals(gold - 10, t.gold[18]);
		assertTrue(t.generalLoyalty[rewarded] >= loyalty);
		// 登用, 搜索 and 奖赏 took one action each; the refusal took none.
		assertEquals(5, t.actionsLeft);
		// 任命 in the ruler's own city is refused; in 洛阳 it costs no action.
		game.command(1, 3);
		assertEquals("此城乃君主治所!", answer());
		game.press(Game.CANCEL);
		game.actIn(20);
		short appointed = t.assignedGenerals[20][2];
		game.command(1, 3);
		game.waitFor(7);
		game.press(Game.DOWN, 2);
		game.press(Game.FIRE);
		answer();
		assertEquals(appointed, t.cityGovernors[20]);
		// The new governor is moved to the first slot of the city's list.
		assertEquals(appointed, t.assignedGenerals[20][0]);
		assertEquals(5, t.actionsLeft);
	}

	@Test
	public void development() throws Exception
	{
		actIn(18);
		int farming = t.cityFarming[18], gold = t.gold[18];
		game.command(2, 0); // 开垦
		game.waitFor(7);
		game.press(Game.FIRE);
		game.waitFor(13);
		// lastAmount holds the gold the player chose to invest.
		int invested = t.lastAmount;
		game.press(Game.FIRE);
		answer();
		assertTrue(t.cityFarming[18] > farming);
		assertEquals(gold - invested, t.gold[18]);
		t.gold[18] = 0;
		game.command(2, 1); // 劝商 without gold
		assertEquals("资财不足", answer());
		// Only 开垦 cost an action; the refusal for lack of gold cost none.
		assertEquals(7, t.actionsLeft);
		t.gold[18] = 1; // 巡查 with the city's last gold
		game.command(2, 3);
		game.waitFor(7);
		game.press(Game.FIRE);
		game.waitFor(13);
		game.press(Game.FIRE);
		answer();
		assertEquals(0, t.gold[18]);
		assertEquals(6, t.actionsLeft);
	}

	@Test
	public void diplomacyAndSchemes() throws Exception
	{
		actIn(18);
		game.command(3, 0); // 同盟 with the first force offered
		game.waitFor(15);
		byte force = t.allyCandidates[0];
		game.press(Game.FIRE);
		game.waitFor(7);
		game.press(Game.FIRE);
		String text = answer();
		// An ally is added only when the alliance succeeds.
		assertEquals(text.equals("成功结盟") ? 1 : 0, t.allyCount);
		assertTrue(t.allyCount == 0 || t.allies[0] == force);
		game.command(4, 0); // 离间 a general of 汉中
		game.chooseCity(22);
		game.waitFor(7);
		short target = t.assignedGenerals[22][0];
		int loyalty = t.generalLoyalty[target];
		game.press(Game.FIRE);
		game.waitFor(7);
		game.press(Game.FIRE);
		text = answer();
		// The target's loyalty changes exactly when the scheme works.
		assertEquals(text.equals("离间失败"), t.generalLoyalty[target] == loyalty);
		t.cityGeneralCounts[18] = 10; // 招揽 into a full city is refused
		game.command(4, 1);
		assertEquals("本城置吏已足!", answer());
		// 同盟 and 离间 use an action whatever their result; the refusal uses none.
		assertEquals(6, t.actionsLeft);
	}

	@Test
	public void markets() throws Exception
	{
		actIn(19); // 弘农 has a weapon shop and an academy, no food market
		game.command(5, 0);
		assertEquals("本城无粮店,无法买卖粮草", answer());
		short general = t.assignedGenerals[19][0];
		game.command(5, 1); // 武器: a blade for a swordsman is refused
		game.waitFor(7);
		game.press(Game.FIRE);
		game.waitFor(17);
		game.press(Game.DOWN, 4);
		game.press(Game.FIRE);
		assertEquals("启禀主公,属下无法使用此武器", answer());
		int gold = t.gold[19];
		game.command(5, 1); // a sword he can use
		game.waitFor(7);
		game.press(Game.FIRE);
		game.waitFor(17);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		answer();
		byte sword = t.generalWeapons[general];
		// Swords are weapon ids 1 to 7.
		assertTrue(sword > 0 && sword < 8);
		assertEquals(gold - t.equipmentPrices[sword], t.gold[19]);
		// Only the purchase used an action; both refusals are free.
		assertEquals(7, t.actionsLeft);
	}
}

/*
 * Checks that a saved game comes back both inside the running game and from the title's load entry
 * in a fresh Game. Also checks that a setting survives a new start. Both rely on the in-memory
 * record stores outliving each Game within one JVM.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void aSavedGameComesBackInTheGameAndFromTheTitle() throws Exception
	{
		Game game = Game.newGame(0, 5);
		BattleThread t = game.thread;
		game.actIn(18);
		game.command(6, 1); // 读取 from an empty slot 1 is refused
		game.waitFor(18);
		// Loading the empty slot 1 leaves the slot screen 18 showing.
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertEquals(18, game.canvas.view);
		game.press(Game.CANCEL);
		// These values are changed before saving, so that overwriting them later shows whether the
		// load restores them.
		t.gold[18] = 1234;
		t.allies[0] = 8;
		t.allyMonths[0] = 5;
		t.allyCount = 1;
		game.command(6, 0); // 存储 in slot 0
		game.waitFor(18);
		game.press(Game.FIRE);
		game.waitFor(6);
		t.gold[18] = 1;
		t.allyCount = 0;
		game.command(6, 1); // 读取 slot 0
		game.waitFor(18);
		game.press(Game.FIRE);
		game.waitFor(6);
		assertEquals(1234, t.gold[18]);
		assertEquals(1, t.allyCount);
		assertEquals(8, t.allies[0]);

		game = new Game();
		t = game.thread;
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		// Lord index 5 at difficulty 0 gave force 6; its save title shows 董卓 and the start date.
		assertEquals("董卓 190年1月", game.canvas.recordTitles[0]);
		game.press(Game.FIRE);
		game.waitFor(6);
		assertEquals(6, t.playerForce);
		assertEquals(1234, t.gold[18]);
		assertEquals(1, t.month);
	}

	@Test
	public void aSettingSurvivesANewStart() throws Exception
	{
		Game game = new Game();
		game.press(Game.DOWN, 4); // 音乐
		game.press(Game.FIRE);
		int music = game.thread.settings[0];
		game.press(Game.RIGHT);
		game.press(Game.FIRE);
		// RIGHT flips the music setting between 0 and 1, and a new Game reads the flipped value
		// back.
		assertEquals(1 - music, new Game().thread.settings[0]);
	}
}

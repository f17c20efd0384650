package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class CustomTest
{
	/** Creates a new general through the title's text box. */
	private static void create(Game game, String name) throws Exception
	{
		game.waitFor(1);
		game.press(Game.DOWN, 2);
		game.press(Game.FIRE);
		GameCanvas canvas = game.canvas;
		Display display = Display.getDisplay(game.midlet);
		// Up to 200 × 10 ms for the text box to be on display.
		for (int i = 0; i < 200 && (canvas.textBox == null || display.getCurrent() != canvas.textBox); i++)
			Thread.sleep(10);
		canvas.textBox.setString(name);
		canvas.commandAction(new Command("", Command.OK, 1), canvas.textBox);
		// The name is handled once pendingKey is cleared.
		for (int i = 0; i < 200 && canvas.pendingKey != 0; i++)
			Thread.sleep(10);
	}

	@Test
	public void newGeneralsAreKeptDeletedAndLeadANewForce() throws Exception
	{
		Game game = new Game();
		create(game, "");
		// Custom generals take slots from 480; availability 0 marks an empty slot.
		assertEquals(0, game.thread.availability[480]); // an empty name is refused
		game.canvas.commandAction(new Command("", Command.BACK, 1), game.canvas.textBox);
		create(game, "张三");
		create(game, "李四");
		assertEquals("李四", game.thread.generalNames[481]);
		game.press(Game.DOWN, 3); // 删除武将: 张三
		game.press(Game.FIRE);
		game.press(Game.FIRE);

		// A new Game reads the saved records: 李四 moves up into 480 once 张三 is deleted.
		game = new Game(); // read back at a new start
		BattleThread t = game.thread;
		assertEquals("李四", t.generalNames[480]);
		assertEquals(0, t.availability[481]);
		game.press(Game.FIRE); // new game with the custom lord in the first empty city
		game.press(Game.FIRE);
		game.press(Game.UP);
		game.press(Game.FIRE);
		game.press(Game.FIRE); // take 李四 along
		game.press(Game.SOFT);
		game.press(Game.FIRE); // and make him lord
		byte city = 0;
		// The first city without an owner; city 0 is skipped.
		while (t.cityOwners[++city] != 0)
			;
		game.press(Game.FIRE);
		game.untilPlayersTurn();
		// The custom lord founds force 20, the first after forces 1 to 19.
		assertEquals(20, t.playerForce);
		assertEquals(480, t.forceRulers[20]);
		assertEquals(480, t.cityOwners[city]);
		assertEquals(480, t.cityGovernors[city]);
	}

	/** Compacting with no record marked for removal keeps every record in its slot. */
	@Test
	public void compactingWithNoneMarkedKeepsTheRecords() throws Exception
	{
		BattleThread t = new Game(1).thread;
		// Empties the slots so the two records land in 480 and 481.
		t.availability[480] = t.availability[481] = t.availability[482] = 0;
		t.createCustomGeneral("甲");
		t.createCustomGeneral("乙");
		t.deleteMarkedCustomGenerals();
		String first = t.generalNames[480], second = t.availability[481] > 0 ? t.generalNames[481] : null;
		// Both slots are emptied before saving, so no custom general is stored for the next Game.
		t.availability[480] = t.availability[481] = 0;
		t.saveCustomGenerals();
		assertEquals("甲", first);
		assertEquals("乙", second);
	}
}

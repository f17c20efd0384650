package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import evsaria.Evsaria;

/**
 * The game's screen. keyPressed only records the key; the game thread's wait loops call
 * handleMenuKey, handleClashKey and handleDuelKey, which act on the screen shown, so every
 * callback into BattleThread runs on the game thread. paint draws the current screen from the
 * thread's fields.
 */
public final class GameCanvas extends Canvas implements CommandListener
{
	// Positive key codes stored in pendingKey; digits keep their own codes.
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_RIGHT = 4;
	public static final int KEY_FIRE = 5;
	/** The left soft key: confirms a list with several entries marked. */
	public static final int KEY_SOFT = 6;
	public static final int KEY_CANCEL = 7;
	/** Stands for a name entered in the text box, which the game thread then takes. */
	public static final int KEY_TEXT = 8;
	/** Fetches the portrait of the general shown from the server. */
	public static final int KEY_PORTRAIT = KEY_POUND;

	public BattleThread battleThread;
	public int pendingKey;
	public boolean keyHeld;
	/** The message code on the field-battle screen. */
	public byte screenState;
	public boolean selectionActive;
	public boolean recenterView;
	public boolean cursorVisible;
	public boolean menuVisible;
	public int animFrame;
	public boolean paused;
	public boolean opponentSplashShown;
	public boolean tacticTriggered;
	public byte battleView;
	public boolean modalActive;
	public byte cursorIndex;
	public boolean cursorLocked;
	public short defenderId;
	public short attackerId;
	public String prompt = "";
	public String[] recordTitles = new String[2];
	public byte[][] recordSlots = new byte[2][];

	private final Evsaria midlet;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final int lineHeight = font.getHeight() + 1;
	/** The screen shown, as set by setScreen. */
	byte view;
	/** The highlighted entry of the list shown. */
	private int cursor;
	/** A step within the screen shown, such as the title's sub-menus. */
	private int mode;
	/** The city under the map cursor, 1 to 46. */
	int mapCity = 1;
	private static final int MAP_COLUMNS = 7;
	/** The title line of each step of the title menu. */
	private static final String[] TITLE_PROMPTS = { GameStrings.scenarioTexts[0], GameStrings.scenarioTexts[0],
			GameStrings.scenarioTexts[0], GameStrings.actionNames[6][1], GameStrings.selectCustomGeneralPrompt,
			GameStrings.appointCustomLordPrompt, GameStrings.selectEmptyCityPrompt, GameStrings.generalActions[1] };
	/** The settings screen, which only the canvas shows, and the screen to go back to. */
	private static final byte SETTINGS = 24;
	private byte settingsReturn;
	/** The command menu's category. */
	int category;
	/** The amounts of the dialog shown, and their limits. */
	private int[] amounts = new int[3];
	private int[] limits = new int[3];
	/** Set by openConfirmDialog: the general list waits for a yes or no. */
	private boolean confirming;
	/** The text of showMessage, shown over the screen until a key; null when none. */
	String message;
	/** The words of the month events 6 to 17, after the cities or general that the thread names. */
	private static final String[] EVENT_TEXTS = { "遭受水灾", "遭受旱灾", "遭受蝗灾", "瘟疫流行", "征收税金", "秋收粮草", "登场",
			"发生叛乱", "同盟期满", "", "被敌离间", "被敌招揽" };
	/** The text box, what it is for (0 a new general, 1 the login's name, 2 its password), and the text entered. */
	TextBox textBox;
	private int textPurpose;
	private String enteredText;
	/** A request error, shown over the screen until a key; the thread does not wait for it. */
	String notice;
	/** The server's address, from the MIDlet's Evsaria-Server property. */
	String server;
	/** The portrait of the general in a list, or null when none is stored. */
	private Image portrait;
	/** Set by keyPressed: the key pending has not been handled yet. */
	private boolean freshKey;
	/** How many times in a row the held key has come back to handleMenuKey. */
	private int repeats;

	/** The actionType of each command of GameStrings.actionNames; 0 is 音乐 and -1 退出. */
	private static final byte[][] COMMAND_TYPES = { { 1, 3, 2, 12, 4 }, { 6, 7, 8, 9 }, { 10, 11, 13, 14 }, { 5 },
			{ 20, 21 }, { 15, 16, 18, 19 }, { 22, 23, 0, -1 } };
	/** Text colours of the forces' cities on the map, by force. */
	private static final int[] FORCE_COLORS = { 0x808080, 0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF40, 0xFF40FF, 0x40FFFF,
			0xFF8000, 0x80FF00, 0x0080FF, 0xFF0080, 0x8000FF, 0x00FF80, 0xC0C0FF, 0xFFC0C0, 0xC0FFC0, 0xFFE0A0,
			0xA0E0FF, 0xE0A0FF, 0xA0A040, 0xFFFFFF };

	public GameCanvas(Evsaria midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		server = midlet.getAppProperty("Evsaria-Server");
		String gateway = midlet.getAppProperty("Evsaria-Gateway");
		if (gateway != null)
			HttpRequest.gateway = gateway;
	}

	public final void setScreen(byte id)
	{
		// view is set first, because openAmounts and listedGenerals read it.
		view = id;
		cursor = 0;
		if (id >= 8 && id <= 16)
			openAmounts(battleThread);
		if (id == 23)
			battleThread.computeTotal();
		if (id == 18)
			loadSlots();
		// Only the general list shows a portrait, the first general's on opening.
		short[] generals = id == 7 ? listedGenerals() : new short[0];
		if (generals.length > 0)
			showPortrait(generals[0]);
		repaint();
	}

	protected final void keyPressed(int keyCode)
	{
		int key = 0;
		// -6 and -7 are taken as the left and right soft keys.
		if (keyCode == -6)
			key = KEY_SOFT;
		else if (keyCode == -7)
			key = KEY_CANCEL;
		else
		{
			// getGameAction throws IllegalArgumentException for a code that is not a key.
			try
			{
				switch (getGameAction(keyCode))
				{
					case UP: key = KEY_UP; break;
					case DOWN: key = KEY_DOWN; break;
					case LEFT: key = KEY_LEFT; break;
					case RIGHT: key = KEY_RIGHT; break;
					case FIRE: key = KEY_FIRE; break;
				}
			}
			catch (IllegalArgumentException e)
			{
			}
			// Unmapped positive codes, such as digits and '#', are kept as they are; their values
			// never meet the codes 1 to 8. Unmapped negative codes are dropped.
			if (key == 0 && keyCode > 0)
				key = keyCode;
		}
		// A dropped key leaves the pending key as it was.
		if (key != 0)
		{
			pendingKey = key;
			keyHeld = true;
			freshKey = true;
		}
	}

	protected final void keyReleased(int keyCode)
	{
		keyHeld = false;
	}

	/** A text box takes the screen: the key that opened it is released there, not here. */
	protected final void hideNotify()
	{
		keyHeld = false;
		pendingKey = 0;
	}

	/** Acts on pendingKey for the screen shown; runs on the game thread. */
	public final void handleMenuKey()
	{
		// pendingKey is not cleared here, so the same key comes back on later calls. The first
		// call after keyPressed acts at once. The next three calls return (repeats 1 to 3), and
		// from the fourth on every call acts again, with repeats 4, 5 and so on.
		int key = pendingKey;
		if (key == 0)
			return;
		// A held key repeats, after a pause that also covers the emulator's late key release.
		if (freshKey)
		{
			freshKey = false;
			repeats = 0;
		}
		else if (++repeats < 4)
			return;
		// A message holds every key: the first one only dismisses it, and phase 1 lets the
		// thread's wait go on. A notice is dismissed without touching phase.
		if (message != null)
		{
			message = null;
			battleThread.phase = 1;
			return;
		}
		if (notice != null)
		{
			notice = null;
			return;
		}
		// Checked before the screen switch, so a text from the box is handled whatever screen is
		// shown, and on the game thread.
		if (key == KEY_TEXT)
		{
			textEntered(enteredText);
			return;
		}
		switch (shown())
		{
			case -1: outcomeKey(key); break;
			case 20: fieldKey(key); break;
			case 21: setupKey(key); break;
			case 19:
				battleThread.phase = 1;
				break;
			case 23:
				cursor = moveCursor(key, cursor, endingLines().length);
				if (key == KEY_FIRE || key == KEY_CANCEL)
				{
					battleThread.phase = 1;
					midlet.exitApp();
				}
				break;
			case 0:
				battleThread.startNewGame();
				battleThread.loadLogin();
				break;
			case 1:
				titleKey(key);
				break;
			case 4:
				mapKey(key);
				break;
			case 5:
				battleThread.restartScript();
				break;
			case 6:
				commandKey(key);
				break;
			case 7:
				generalKey(key);
				break;
			case 10:
			case 11:
				battleThread.resumeScript();
				break;
			case 15:
				factionKey(key);
				break;
			case 17:
				shopKey(key);
				break;
			case 18:
				slotKey(key);
				break;
			case SETTINGS:
				settingsKey(key);
				break;
			case 8:
			case 9:
			case 12:
			case 13:
			case 14:
			case 16:
				amountKey(key);
				break;
		}
	}

	private void titleKey(int key)
	{
		BattleThread t = battleThread;
		String[] items = titleItems();
		cursor = moveCursor(key, cursor, items.length);
		// The lord among the marked generals must be chosen: refreshCandidates has dropped the others.
		if (key == KEY_CANCEL && mode > 0 && mode != 5)
		{
			// Going back: modes 7 and 3 return to the main menu, 4 to the lord list, and 1, 2 and
			// 6 one step (6 to 5). The cursor has already moved for this key.
			mode = mode == 7 || mode == 3 ? 0 : mode == 4 ? 2 : mode - 1;
			cursor = 0;
		}
		if (key == KEY_SOFT && mode == 4)
		{
			t.refreshCandidates();
			if (t.candidateCount > 0)
			{
				mode = 5;
				cursor = 0;
			}
			else
				// None marked: the list stays as it was.
				t.gatherCandidates();
		}
		if (key != KEY_FIRE)
			return;
		if (mode == 0)
		{
			if (cursor == 0)
				mode = 1;
			else if (cursor == 1)
			{
				loadSlots();
				mode = 3;
			}
			else if (cursor == 2 && t.availability[0x1E2] <= 0)
				// Three new generals at most.
				openTextBox(GameStrings.generalActions[0], 0);
			else if (cursor == 3 && t.gatherCandidates())
				mode = 7;
			else if (cursor == 4)
				openSettings();
			else if (cursor == 5)
				midlet.exitApp();
			// The cursor returns to the top even when the entry chosen was refused.
			cursor = 0;
		}
		else if (mode == 3)
		{
			// Load: an empty slot is refused.
			if (recordSlots[cursor] != null)
			{
				mode = 0;
				t.recordData = recordSlots[cursor];
				t.loadGameFromTitle((byte)cursor);
			}
		}
		else if (mode == 1)
		{
			t.aiMode = (byte)(cursor + 1);
			mode = 2;
			cursor = 0;
		}
		else if (mode == 2 && cursor == lords().length)
		{
			// The custom lord: the new generals to take along, then their lord, then an empty city.
			t.gatherCandidates();
			mode = 4;
			cursor = 0;
		}
		else if (mode == 2)
		{
			mode = 0;
			t.selectPlayerForce(lords()[cursor]);
		}
		else if (mode == 5)
		{
			// In mode 5 the list holds only the marked generals, and the one chosen here becomes
			// the commander.
			t.generalMarked[t.candidateGenerals[cursor]] = true;
			t.selectCommander();
			mode = 6;
			cursor = 0;
		}
		else if (mode == 6)
		{
			mode = 0;
			t.foundCustomLord(emptyCities()[cursor]);
			// Force 20 is the custom lord's force; lords() only scans 1 to 19, so it is never
			// offered as a lord.
			t.selectPlayerForce((byte)20);
		}
		else if (mode == 4)
			t.generalMarked[t.candidateGenerals[cursor]] = !t.generalMarked[t.candidateGenerals[cursor]];
		else if (mode == 7)
		{
			// Delete the chosen new general.
			t.generalMarked[t.candidateGenerals[cursor]] = true;
			t.deleteMarkedCustomGenerals();
			t.saveCustomGenerals();
			t.gatherCandidates();
			cursor = 0;
			if (t.candidateCount == 0)
				mode = 0;
		}
	}

	/** The cities that nobody owns. */
	private byte[] emptyCities()
	{
		// Owner 0 means nobody holds the city.
		byte[] all = new byte[46];
		int n = 0;
		for (byte c = 1; c <= 46; c++)
			if (battleThread.cityOwners[c] == 0)
				all[n++] = c;
		return firstOf(all, n);
	}

	private static byte[] firstOf(byte[] all, int n)
	{
		byte[] first = new byte[n];
		System.arraycopy(all, 0, first, 0, n);
		return first;
	}

	/** A text entered, on the game thread: a new general, or the login's name then its password. */
	private void textEntered(String text)
	{
		BattleThread t = battleThread;
		if (textPurpose == 0)
			t.createCustomGeneral(text);
		else if (textPurpose == 1)
		{
			t.loginName = text;
			openTextBox("密码", 2);
		}
		else
		{
			t.loginPassword = text;
			t.saveLogin();
		}
	}

	/** Asks for a name; commandAction hands it to the game thread as KEY_TEXT. */
	private void openTextBox(String title, int purpose)
	{
		textPurpose = purpose;
		// Twenty characters at most; the password is masked.
		textBox = new TextBox(title, "", 20, purpose == 2 ? TextField.PASSWORD : TextField.ANY);
		textBox.addCommand(new Command("确定", Command.OK, 1));
		textBox.addCommand(new Command("返回", Command.BACK, 1));
		textBox.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(textBox);
	}

	/** The text box's commands, on the UI thread: an empty name is refused, the box stays. */
	public final void commandAction(Command command, Displayable shown)
	{
		if (command.getCommandType() == Command.OK)
		{
			// A password may be empty. Back returns to the canvas with no key.
			String text = textBox.getString().trim();
			if (text.length() == 0 && textPurpose != 2)
				return;
			enteredText = text;
			pendingKey = KEY_TEXT;
			freshKey = true;
		}
		// Showing the text box calls hideNotify, which drops the key that opened it. pendingKey is
		// set before the canvas returns.
		Display.getDisplay(midlet).setCurrent(this);
	}

	/** The forces still in the game, by force number. */
	private byte[] lords()
	{
		BattleThread t = battleThread;
		byte[] all = new byte[20];
		int n = 0;
		// Forces 1 to 19 only.
		for (byte f = 1; f < 20; f++)
			if (t.forceIds[f] != 0)
				all[n++] = f;
		return firstOf(all, n);
	}

	private String[] titleItems()
	{
		BattleThread t = battleThread;
		if (mode == 1)
			return GameStrings.difficultyNames;
		if (mode == 3)
			return slotLines();
		if (mode == 2)
		{
			byte[] lords = lords();
			// The custom lord is offered when there are new generals.
			String[] items = new String[lords.length + (t.availability[0x1E0] > 0 ? 1 : 0)];
			for (int i = 0; i < lords.length; i++)
				items[i] = t.generalNames[t.forceRulers[lords[i]]] + " " + t.forceCityCounts[lords[i]] + "城";
			if (items.length > lords.length)
				items[lords.length] = GameStrings.appointCustomLordPrompt;
			return items;
		}
		if (mode == 6)
		{
			byte[] cities = emptyCities();
			String[] items = new String[cities.length];
			for (int i = 0; i < items.length; i++)
				items[i] = GameStrings.placeNames[cities[i]];
			return items;
		}
		if (mode >= 4)
		{
			String[] items = new String[t.candidateCount];
			for (int i = 0; i < items.length; i++)
				items[i] = t.generalNames[t.candidateGenerals[i]] + (t.generalMarked[t.candidateGenerals[i]] ? " *" : "");
			return items;
		}
		return new String[] { GameStrings.scenarioTexts[0], GameStrings.actionNames[6][1], GameStrings.generalActions[0],
				GameStrings.generalActions[1], GameStrings.actionNames[6][2], GameStrings.actionNames[6][3] };
	}

	/** The strategic map: the arrows move the cursor from city to city. */
	private void mapKey(int key)
	{
		BattleThread t = battleThread;
		// Left and right step through the numbering, running on to the next row. Up and down move
		// seven and stop at the edges: 8 up is 1, and 40 cannot go down because 47 is past 46.
		if (key == KEY_LEFT && mapCity > 1)
			mapCity--;
		else if (key == KEY_RIGHT && mapCity < 46)
			mapCity++;
		else if (key == KEY_UP && mapCity > MAP_COLUMNS)
			mapCity -= MAP_COLUMNS;
		else if (key == KEY_DOWN && mapCity + MAP_COLUMNS <= 46)
			mapCity += MAP_COLUMNS;
		else if (key == KEY_FIRE && t.actionType == 22)
		{
			// The successor's city: one of the player's own.
			if (t.cityOwners[mapCity] == t.forceRulers[t.playerForce])
			{
				t.currentCity = (byte)mapCity;
				t.phase = 1;
			}
		}
		else if (key == KEY_FIRE)
		{
			if (isTarget(mapCity))
				t.selectTarget((byte)mapCity, 0);
		}
		else if (key == KEY_CANCEL && t.actionType == 0)
			// No city chosen: the player's actions for this month end.
			t.phase = 3;
		else if (key == KEY_CANCEL && t.actionType != 22)
			t.selectTarget((byte)mapCity, 1);
	}

	/** Whether the city can be chosen for the command running. */
	private boolean isTarget(int city)
	{
		BattleThread t = battleThread;
		short own = t.forceRulers[t.playerForce];
		boolean neighbor = t.hasNeighbor(t.currentCity, (byte)city);
		switch (t.actionType)
		{
			case 0:
				return t.cityOwners[city] == own;
			case 1:
				// 移动 needs a neighbouring own city with fewer than ten generals.
				return neighbor && t.cityOwners[city] == own && t.cityGeneralCounts[city] < 10;
			case 3:
				return neighbor && t.cityOwners[city] != own && !isAlly(t.cityOwners[city]);
			case 12:
				return neighbor && t.cityOwners[city] == own;
			case 20:
			case 21:
				// The other commands take any city held by another force; other command types take
				// any city at all.
				return t.cityOwners[city] != own && t.cityOwners[city] != 0;
		}
		// Command types not listed here accept every city.
		return true;
	}

	private boolean isAlly(short ruler)
	{
		BattleThread t = battleThread;
		for (int i = 0; i < t.allyCount; i++)
			if (t.forceRulers[t.allies[i]] == ruler)
				return true;
		return false;
	}

	/** The command menu: categories on the left, their commands on the right. */
	private void commandKey(int key)
	{
		BattleThread t = battleThread;
		if (mode == 0)
		{
			category = moveCursor(key, category, GameStrings.categoryNames.length);
			if (key == KEY_FIRE || key == KEY_RIGHT)
			{
				// FIRE or right enters the category's commands.
				mode = 1;
				cursor = 0;
			}
			else if (key == KEY_CANCEL)
				t.jumpToScript((byte)0);
			return;
		}
		cursor = moveCursor(key, cursor, GameStrings.actionNames[category].length);
		if (key == KEY_CANCEL || key == KEY_LEFT)
			mode = 0;
		else if (key == KEY_FIRE)
		{
			byte type = COMMAND_TYPES[category][cursor];
			// The menu returns to the categories before the command runs. COMMAND_TYPES must keep
			// the shape of GameStrings.actionNames.
			mode = 0;
			runCommand(type);
		}
	}

	/** The generals the list of the running command offers. */
	private short[] listedGenerals()
	{
		BattleThread t = battleThread;
		short[] from;
		int count;
		// Each list comes as a copy of only its first count entries.
		if (isMultiSelect())
		{
			from = t.assignedGenerals[t.currentCity];
			count = t.cityGeneralCounts[t.currentCity];
		}
		else if (t.listFromCity)
		{
			from = t.assignedGenerals[t.lastCity];
			count = t.cityGeneralCounts[t.lastCity];
		}
		else
		{
			from = t.candidateGenerals;
			count = t.candidateCount;
		}
		short[] list = new short[count];
		System.arraycopy(from, 0, list, 0, count);
		return list;
	}

	/** 移动 and 战争 first choose several generals of the acting city. */
	private boolean isMultiSelect()
	{
		BattleThread t = battleThread;
		return (t.actionType == 1 || t.actionType == 3) && t.scriptStep == 1;
	}

	private void generalKey(int key)
	{
		BattleThread t = battleThread;
		if (confirming)
		{
			// FIRE and SOFT answer yes (0), CANCEL no (1).
			if (key == KEY_FIRE || key == KEY_SOFT || key == KEY_CANCEL)
			{
				confirming = false;
				t.confirmSelection(key == KEY_CANCEL ? 1 : 0);
			}
			return;
		}
		short[] list = listedGenerals();
		// While canCancel is false the pick must be made (a new governor or commander).
		if (list.length == 0)
		{
			if (key == KEY_CANCEL && t.canCancel)
				t.chooseGenerals(1);
			return;
		}
		cursor = moveCursor(key, cursor, list.length);
		// The portrait is fetched only when it is not stored yet, and is then reloaded on every
		// key.
		if (key == KEY_PORTRAIT && !t.pictureSaved[list[cursor]])
			fetchPortrait(list[cursor]);
		showPortrait(list[cursor]);
		if (isMultiSelect())
		{
			// Several may be marked. SOFT or 0 confirms only when at least one is marked.
			if (key == KEY_FIRE)
				t.generalMarked[list[cursor]] = !t.generalMarked[list[cursor]];
			else if (key == KEY_SOFT || key == KEY_NUM0)
			{
				for (int i = 0; i < list.length; i++)
					if (t.generalMarked[list[i]])
					{
						t.selectGeneralsInCity(0);
						return;
					}
			}
			else if (key == KEY_CANCEL)
				t.selectGeneralsInCity(1);
		}
		else if (key == KEY_FIRE || key == KEY_SOFT)
		{
			t.generalMarked[list[cursor]] = true;
			t.chooseGenerals(0);
		}
		else if (key == KEY_CANCEL && t.canCancel)
			t.chooseGenerals(1);
	}

	private void factionKey(int key)
	{
		BattleThread t = battleThread;
		cursor = moveCursor(key, cursor, t.allyCandidateCount);
		if (key == KEY_FIRE || key == KEY_SOFT)
			t.selectAllianceForce(t.allyCandidates[cursor], 0);
		else if (key == KEY_CANCEL)
			t.selectAllianceForce((byte)0, 1);
	}

	/** The equipment the acting city's shop offers: four of each kind, a row chosen by the city. */
	private byte[] shopItems()
	{
		BattleThread t = battleThread;
		byte[][][] tables = { t.swordChoices, t.bladeChoices, t.spearChoices, t.armorChoices };
		byte[] items = new byte[16];
		// A city takes row currentCity % 6 of each table, four items of each kind.
		for (int kind = 0; kind < 4; kind++)
			System.arraycopy(tables[kind][t.currentCity % 6], 0, items, kind * 4, 4);
		return items;
	}

	/** 武器: the general chosen buys a weapon of his own kind or any armour. */
	private void shopKey(int key)
	{
		BattleThread t = battleThread;
		byte[] items = shopItems();
		cursor = moveCursor(key, cursor, items.length);
		if (key == KEY_CANCEL)
			t.handleOutcome(1);
		else if (key == KEY_FIRE || key == KEY_SOFT)
		{
			// Items below 24 are weapons, eight to a kind (0-7, 8-15, 16-23). A weapon must be of
			// the kind the general already holds: holding 10, item 14 is allowed and item 3 gives
			// outcome 3. Items from 24 up are armour.
			byte item = items[cursor];
			short general = t.currentGeneral;
			if (t.equipmentPrices[item] > t.gold[t.currentCity])
				t.handleOutcome(2);
			else if (item < 24 && item / 8 != t.generalWeapons[general] / 8)
				t.handleOutcome(3);
			else
			{
				t.gold[t.currentCity] -= t.equipmentPrices[item];
				if (item < 24)
					t.generalWeapons[general] = item;
				else
					t.generalArmors[general] = item;
				t.handleOutcome(0);
			}
		}
	}

	/**
	 * The amount dialogs (views 8, 9, 12, 13, 14, 16): up and down choose the row, left and right
	 * change its amount, faster while the key is held.
	 */
	private void amountKey(int key)
	{
		BattleThread t = battleThread;
		int rows = amountRows();
		// The treasure row of the transport (view 9, row 2) and the exchange (view 16) step by 1.
		// Other rows step by 10, and by 100 once the key has repeated more than 14 times.
		int step = view == 9 && cursor == 2 || view == 16 ? 1 : repeats > 14 ? 100 : 10;
		if (rows > 1)
			cursor = moveCursor(key, cursor, rows);
		if (key == KEY_RIGHT)
			amounts[cursor] = Math.min(amounts[cursor] + step, limits[cursor]);
		else if (key == KEY_LEFT)
			amounts[cursor] = Math.max(amounts[cursor] - step, 0);
		else if (key == KEY_FIRE || key == KEY_SOFT)
			confirmAmounts(t);
		else if (key == KEY_CANCEL)
			cancelAmounts(t);
	}

	private int amountRows()
	{
		switch (view)
		{
			case 9:
				return 3;
			case 12:
			case 14:
			case 16:
				return 2;
		}
		return 1;
	}

	/** Sets the dialog's starting amounts and limits from the acting city. */
	private void openAmounts(BattleThread t)
	{
		byte city = t.currentCity;
		amounts = new int[3];
		limits = new int[3];
		switch (view)
		{
			case 8:
				// Conscripts cost a fifth of their number in gold and come from the population.
				limits[0] = Math.min(Math.min(t.gold[city] * 5, t.cityPopulation[city]), 9999);
				break;
			case 9:
				limits[2] = t.cityTreasures[city];
				// fall through: gold and food as for war
			case 14:
				limits[0] = t.gold[city];
				limits[1] = t.cityFood[city];
				break;
			case 12:
				// 200 stands for a treasure, so a gold reward stays below it.
				limits[0] = Math.min(t.gold[city], 190);
				limits[1] = t.cityTreasures[city] > 0 ? 1 : 0;
				break;
			case 13:
				// The amount starts at lastAmount and can only be lowered.
				amounts[0] = limits[0] = t.lastAmount;
				break;
			case 16:
				// Counted in lots. With gold 400 the food row allows 400 / 75 = 5 lots, and with
				// food 250 the gold row allows 2.
				limits[0] = t.gold[city] / 75;
				limits[1] = t.cityFood[city] / 100;
				break;
		}
	}

	private void confirmAmounts(BattleThread t)
	{
		byte city = t.currentCity;
		switch (view)
		{
			case 8:
				if (amounts[0] > 0)
				{
					t.conscriptTroops((short)amounts[0], city);
					t.fillGenerals(city);
					t.proceed(0);
				}
				break;
			case 9:
				t.confirmTransport(0, new short[] { (short)amounts[0], (short)amounts[1], (short)amounts[2] });
				break;
			case 12:
				if (cursor == 1 && amounts[1] > 0)
					t.changeLoyaltyAndAdvance((short)200, 0);
				else if (cursor == 0 && amounts[0] > 0)
					t.changeLoyaltyAndAdvance((short)amounts[0], 0);
				break;
			case 13:
				if (amounts[0] > 0)
				{
					t.lastAmount = amounts[0];
					t.proceed(0);
				}
				break;
			case 14:
				t.setArmySupplies((short)amounts[0], (short)amounts[1], 0);
				break;
			case 16:
				// 购入粮食: 75 gold buy 100 food; 购入金子: 100 food buy 75 gold.
				int lots = amounts[cursor];
				if (lots > 0)
				{
					int sign = cursor == 0 ? 1 : -1;
					// cursor 0 buys food: 3 lots cost 225 gold and bring 300 food. cursor 1 sells
					// food the other way round. Either result is capped at 9999 before the cast to
					// short.
					t.gold[city] = (short)Math.min(t.gold[city] - sign * 75 * lots, 9999);
					t.cityFood[city] = (short)Math.min(t.cityFood[city] + sign * 100 * lots, 9999);
					t.reportTransaction(0);
				}
				break;
		}
	}

	private void cancelAmounts(BattleThread t)
	{
		switch (view)
		{
			case 9: t.confirmTransport(1, null); break;
			case 12: t.changeLoyaltyAndAdvance((short)0, 1); break;
			case 14: t.setArmySupplies((short)0, (short)0, 1); break;
			case 16: t.reportTransaction(1); break;
			default: t.proceed(1);
		}
	}

	/** Reads both save slots' titles and records (loadRecord); an empty slot keeps null. */
	private void loadSlots()
	{
		for (int slot = 0; slot < 2; slot++)
		{
			// Both are cleared first, so a slot that loadRecord does not fill reads as empty.
			recordTitles[slot] = null;
			recordSlots[slot] = null;
			battleThread.loadRecord(slot);
		}
	}

	private String[] slotLines()
	{
		String[] lines = new String[2];
		for (int slot = 0; slot < 2; slot++)
			lines[slot] = GameStrings.sourceTags[slot] + (recordTitles[slot] == null ? "" : recordTitles[slot]);
		return lines;
	}

	/** 存储 and 读取: the slot chosen goes to chooseRecordSlot; loading an empty slot is refused. */
	private void slotKey(int key)
	{
		BattleThread t = battleThread;
		cursor = moveCursor(key, cursor, 2);
		// Saving (actionType 22) may use an empty slot; loading may not. Cancel passes 5.
		if (key == KEY_CANCEL)
			t.chooseRecordSlot(5);
		else if ((key == KEY_FIRE || key == KEY_SOFT) && (t.actionType == 22 || recordSlots[cursor] != null))
		{
			t.recordData = recordSlots[cursor];
			t.chooseRecordSlot(cursor);
		}
	}

	private void openSettings()
	{
		settingsReturn = view;
		view = SETTINGS;
		cursor = 0;
	}

	/** 音乐: up and down choose the setting, left and right change it; it is kept on leaving. */
	private void settingsKey(int key)
	{
		byte[] settings = battleThread.settings;
		cursor = moveCursor(key, cursor, settings.length + 1);
		if (cursor == settings.length)
		{
			// The login: its name, then its password.
			if (key == KEY_FIRE)
				openTextBox("登录", 1);
			else if (key == KEY_CANCEL)
				cursor = 0;
			return;
		}
		// Rows 0, 1 and 3 take two values and row 2 one per level. Left adds values - 1, so with
		// three levels 0 becomes 2.
		int values = cursor < 2 || cursor == 3 ? 2 : GameStrings.levelNames.length;
		if (key == KEY_LEFT || key == KEY_RIGHT)
			settings[cursor] = (byte)((settings[cursor] + (key == KEY_RIGHT ? 1 : values - 1)) % values);
		else if (key == KEY_FIRE || key == KEY_SOFT || key == KEY_CANCEL)
		{
			battleThread.saveOptions();
			view = settingsReturn;
			cursor = 0;
		}
	}

	private String[] settingLines()
	{
		BattleThread t = battleThread;
		byte[] settings = t.settings;
		String[] lines = new String[settings.length + 1];
		for (int i = 0; i < 3; i++)
			lines[i] = GameStrings.settingNames[i] + " < "
					+ (i < 2 ? GameStrings.toggleNames[settings[i]] : GameStrings.levelNames[settings[i]]) + " >";
		lines[3] = "< " + GameStrings.connectionOptions[settings[3]] + " >";
		lines[4] = "登录 " + (t.loginName == null ? "" : t.loginName);
		return lines;
	}

	/** Starts a command through its check, as the table of commands gives it. */
	private void runCommand(byte type)
	{
		BattleThread t = battleThread;
		switch (type)
		{
			case -1: midlet.exitApp(); break;
			case 0: openSettings(); break;
			case 1: t.checkMoveTargets(type); break;
			case 3: t.checkBattleReady(type); break;
			case 5: t.findNewAllies(type); break;
			case 7: t.checkWildGenerals(type); break;
			case 8: t.checkRewardable(type); break;
			case 9: t.checkNotCapital(type); break;
			case 10: t.checkFarmingRoom(type); break;
			case 11: t.checkCommerceRoom(type); break;
			case 12: t.checkTransferTargets(type); break;
			case 13: t.checkDisasterProtectionRoom(type); break;
			case 14: t.checkPopulationRoom(type); break;
			case 15: t.checkMarket(type); break;
			case 16: t.checkArmory(type); break;
			case 18: t.checkAcademy(type); break;
			case 19: t.checkClinic(type); break;
			case 21: t.checkGarrison(type); break;
			default: t.jumpToScript(type);
		}
	}

	public final void resetMenu()
	{
		cursor = 0;
	}

	public final void openConfirmDialog()
	{
		confirming = true;
	}

	/** A strategic message: 2 our ruler died, 5 a kingdom fell, 6 a succession from a to b. */
	public final void showMessage(byte kind, short a, short b)
	{
		String[] names = battleThread.generalNames;
		if (kind == 2)
			message = names[a] + "亡故";
		else if (kind == 5)
			message = names[a] + "势力灭亡";
		else
			message = names[a] + " → " + names[b];
		repaint();
	}

	public final void log(String text)
	{
		System.out.println(text);
	}

	/** The stored title "ruler_year_month_" as the ruler's name and the date. */
	public final String formatRecordTitle(String title)
	{
		// The title needs three underscores. "12_190_3_" gives generalNames[12] + " 190年3月".
		int year = title.indexOf('_');
		int month = title.indexOf('_', year + 1);
		return battleThread.generalNames[Integer.parseInt(title.substring(0, year))] + " "
				+ title.substring(year + 1, month) + "年" + title.substring(month + 1, title.indexOf('_', month + 1)) + "月";
	}

	public final void showInfo(String text)
	{
		log(text);
	}

	/** A request's error code (HttpRequest) shown to the player. */
	public final void onRequestError(byte code)
	{
		notice = "联网失败 " + code;
		repaint();
	}

	/**
	 * Fetches the general's portrait from the server with the login, through the gateway when the
	 * connection setting says so, and stores it (savePicture). Runs on the game thread.
	 */
	final void fetchPortrait(short general)
	{
		BattleThread t = battleThread;
		// The connection setting chooses the proxy mode before the request is made.
		HttpRequest.proxyMode = t.settings[3];
		HttpRequest request = new HttpRequest(this);
		request.send("GET", server + "picture?id=" + general + "&name=" + urlEncode(t.loginName) + "&password="
				+ urlEncode(t.loginPassword));
		// Errors reach onRequestError, which sets notice. The bytes are stored only when there is
		// no notice and a response came back.
		if (notice == null && request.response != null)
		{
			t.recordData = request.response;
			t.savePicture(general);
		}
	}

	/** Loads the general's stored portrait (loadPicture) for the list to draw. */
	private void showPortrait(short general)
	{
		BattleThread t = battleThread;
		portrait = null;
		// loadPicture leaves the bytes in recordData. Bytes that createImage cannot decode leave
		// portrait null.
		if (t.loadPicture(general))
			try
			{
				portrait = Image.createImage(t.recordData, 0, t.recordData.length);
			}
			catch (RuntimeException e)
			{
			}
	}

	/** Percent-encodes the UTF-8 bytes of a query value. */
	private static String urlEncode(String text)
	{
		StringBuffer out = new StringBuffer();
		try
		{
			// null is encoded as an empty value.
			byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++)
			{
				// Only ASCII letters and digits pass as they are. Every other byte, spaces and
				// "-._~" too, becomes %xx in lower-case hex. 0x100 | c keeps two digits: 0x2F
				// gives "12f", written as %2f.
				char c = (char)(bytes[i] & 0xFF);
				if (c < 128 && Character.isDigit(c) || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
					out.append(c);
				else
					out.append('%').append(Integer.toHexString(0x100 | c).substring(1));
			}
		}
		catch (java.io.UnsupportedEncodingException e)
		{
		}
		return out.toString();
	}

	/** Up and down move through count entries, wrapping round. */
	private int moveCursor(int key, int at, int count)
	{
		// count must be above 0 for up and down. At 0 of 5, up gives 4; at 4, down gives 0.
		if (key == KEY_UP)
			return (at + count - 1) % count;
		if (key == KEY_DOWN)
			return (at + 1) % count;
		return at;
	}

	protected final void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setFont(font);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		try
		{
			switch (shown())
			{
				case -1: paintOutcome(g); break;
				case 20: paintField(g); break;
				case 21: paintClash(g); break;
				case 22: paintDuel(g); break;
				case 0:
					g.setColor(0xC0A060);
					g.drawRect(4, 4, w - 9, h - 9);
					drawCentered(g, GameStrings.scenarioTexts[0], h / 2 - lineHeight);
					break;
				case 1:
					drawList(g, TITLE_PROMPTS[mode], titleItems(), cursor);
					break;
				case 4:
					paintMap(g);
					break;
				case 5:
					paintCity(g, battleThread.targetCity);
					break;
				case 19:
					paintMap(g);
					// At view 19 lastAmount holds the event, 6 to 17, so EVENT_TEXTS is read at
					// lastAmount - 6. trim drops the space when the words are empty.
					paintBox(g, (battleThread.label + " " + EVENT_TEXTS[battleThread.lastAmount - 6]).trim());
					break;
				case 18:
					// actionType 22 or 23 picks the title actionNames[6][0] or [1].
					drawList(g, GameStrings.actionNames[6][battleThread.actionType - 22], slotLines(), cursor);
					break;
				case SETTINGS:
					drawList(g, GameStrings.actionNames[6][2], settingLines(), cursor);
					break;
				case 23:
					drawList(g, "评分 " + battleThread.score, endingLines(), cursor);
					break;
				case 6:
					paintCommands(g);
					break;
				case 7:
					paintGenerals(g);
					break;
				case 10:
					paintText(g, battleThread.label);
					break;
				case 11:
					paintText(g, searchResult());
					break;
				case 15:
					paintFactions(g);
					break;
				case 17:
					paintShop(g);
					break;
				case 8:
				case 9:
				case 12:
				case 13:
				case 14:
				case 16:
					paintAmounts(g);
					break;
			}
			if (message != null)
				paintBox(g, message);
			if (notice != null)
				paintBox(g, notice);
		}
		catch (RuntimeException e)
		{
			// The thread may be changing what is drawn; the next frame draws it whole.
		}
	}

	/** The 46 cities in rows of seven, each in its owner's colour, the player's on a blue ground. */
	private void paintMap(Graphics g)
	{
		BattleThread t = battleThread;
		int w = getWidth();
		int cellWidth = w / MAP_COLUMNS;
		int top = lineHeight + 2;
		short own = t.forceRulers[t.playerForce];
		String head = t.currentForce == t.playerForce || t.actionType == 22 || view == 19 ? prompt
				: t.generalNames[t.forceRulers[t.currentForce]];
		g.setColor(0x604020);
		g.fillRect(0, 0, w, top);
		g.setColor(0xFFFFFF);
		g.drawString(head, 2, 1, Graphics.TOP | Graphics.LEFT);
		// Month 13 is the next year's January until startYear counts it.
		g.drawString(t.currentYear + (t.month - 1) / 12 + "年" + ((t.month - 1) % 12 + 1) + "月", w - 2, 1,
				Graphics.TOP | Graphics.RIGHT);
		for (int city = 1; city <= 46; city++)
		{
			// City n sits in column (n - 1) % 7 and row (n - 1) / 7: city 8 starts the second row.
			int x = (city - 1) % MAP_COLUMNS * cellWidth;
			int y = top + (city - 1) / MAP_COLUMNS * lineHeight;
			short owner = t.cityOwners[city];
			// Unowned cities never get the blue ground.
			if (owner == own && owner != 0)
			{
				g.setColor(0x203880);
				g.fillRect(x + 1, y, cellWidth - 2, lineHeight - 1);
			}
			// FORCE_COLORS has 21 entries, 0 for no owner and one for each group index up to 20.
			g.setColor(FORCE_COLORS[owner == 0 ? 0 : t.findGroupIndex(owner)]);
			g.drawString(GameStrings.placeNames[city], x + cellWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			if (city == mapCity)
			{
				g.setColor(0xFFFFFF);
				g.drawRect(x, y - 1, cellWidth - 1, lineHeight);
			}
		}
		// The 46 cities fill seven rows; the lines about the city under the cursor go below them.
		int y = top + 7 * lineHeight + 2;
		g.setColor(0xFFFFFF);
		short owner = t.cityOwners[mapCity];
		g.drawString(GameStrings.placeNames[mapCity] + " " + (owner == 0 ? "" : t.generalNames[owner]), 2, y,
				Graphics.TOP | Graphics.LEFT);
		y += lineHeight;
		if (t.cityGovernors[mapCity] != 0)
			g.drawString("太守 " + t.generalNames[t.cityGovernors[mapCity]], 2, y, Graphics.TOP | Graphics.LEFT);
		y += lineHeight;
		g.drawString(GameStrings.resourceNames[0] + t.gold[mapCity] + " " + GameStrings.resourceNames[1] + t.cityFood[mapCity]
				+ " 兵" + t.citySoldiers[mapCity], 2, y, Graphics.TOP | Graphics.LEFT);
	}

	/** The command menu of the acting city. */
	private void paintCommands(Graphics g)
	{
		BattleThread t = battleThread;
		int w = getWidth();
		int top = lineHeight + 2;
		g.setColor(0x604020);
		g.fillRect(0, 0, w, top);
		g.setColor(0xFFFFFF);
		g.drawString(GameStrings.placeNames[t.currentCity], 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(GameStrings.resourceNames[2] + t.actionsLeft, w - 2, 1, Graphics.TOP | Graphics.RIGHT);
		for (int i = 0; i < GameStrings.categoryNames.length; i++)
			drawItem(g, GameStrings.categoryNames[i], 2, top + 2 + i * lineHeight, w / 3, i == category && mode == 0,
					i == category);
		String[] actions = GameStrings.actionNames[category];
		for (int i = 0; i < actions.length; i++)
			drawItem(g, actions[i], w / 3 + 6, top + 2 + i * lineHeight, w / 2, mode == 1 && i == cursor, false);
	}

	/** The end: the ending's message and the state of the realm, in lines that the arrows scroll. */
	private String[] endingLines()
	{
		BattleThread t = battleThread;
		// lastAmount holds the ending at view 23.
		StringBuffer text = new StringBuffer(GameStrings.endingMessages[t.lastAmount]);
		for (int tier = 0; tier < 7; tier++)
			text.append(' ').append(t.tierLabel(tier));
		return wrap(text.toString(), getWidth() - 12);
	}

	/** 情报: the city's figures. */
	private void paintCity(Graphics g, int city)
	{
		BattleThread t = battleThread;
		short owner = t.cityOwners[city];
		String[] lines = { (owner == 0 ? "" : t.generalNames[owner]),
				"太守 " + (t.cityGovernors[city] == 0 ? "" : t.generalNames[t.cityGovernors[city]]),
				GameStrings.resourceNames[0] + " " + t.gold[city] + "  " + GameStrings.resourceNames[1] + " " + t.cityFood[city],
				"兵力 " + t.citySoldiers[city] + "  城防 " + t.cityDefense[city], "民忠 " + t.cityLoyalty[city] + "  人口 " + t.cityPopulation[city],
				"开垦 " + t.cityFarming[city] + "  商业 " + t.cityCommerce[city], "防灾 " + t.cityDisasterProtection[city] + "  宝物 " + t.cityTreasures[city],
				"武将 " + t.cityGeneralCounts[city] };
		drawList(g, GameStrings.placeNames[city], lines, -1);
	}

	/** A general list: name, war, intelligence, soldiers and loyalty; marked generals in yellow. */
	private void paintGenerals(Graphics g)
	{
		BattleThread t = battleThread;
		short[] list = listedGenerals();
		String[] lines = new String[list.length];
		for (int i = 0; i < list.length; i++)
		{
			short id = list[i];
			lines[i] = t.generalNames[id] + " " + t.generalWar[id] + "/" + t.generalIntelligence[id] + " " + t.generalSoldiers[id] + " "
					+ t.generalLoyalty[id];
		}
		String title = t.actionType == 22 ? GameStrings.selectSuccessorPrompt
				: t.actionType == 7 && !t.listFromCity ? GameStrings.selectRecruitPrompt
				: GameStrings.placeNames[t.listFromCity && !isMultiSelect() ? t.lastCity : t.currentCity];
		drawList(g, title, lines, cursor);
		int w = getWidth();
		if (portrait != null)
		{
			int x = w - 2 - portrait.getWidth(), y = getHeight() - 2 - portrait.getHeight();
			g.drawImage(portrait, x, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xC0A060);
			g.drawRect(x - 1, y - 1, portrait.getWidth() + 1, portrait.getHeight() + 1);
		}
		// The same row count and first row as drawList, so the marks stay beside their entries.
		int rows = (getHeight() - lineHeight - 4) / lineHeight;
		int first = cursor < rows ? 0 : cursor - rows + 1;
		for (int i = first; i < list.length && i < first + rows; i++)
			if (t.generalMarked[list[i]])
			{
				g.setColor(0xFFFF40);
				// The mark sits four pixels below the top of its entry.
				g.fillRect(w - 8, lineHeight + 8 + (i - first) * lineHeight, 4, 4);
			}
		if (confirming)
			paintBox(g, "全部武将出发?");
	}

	/** The text of view 10, or a search result, in a box. */
	private void paintText(Graphics g, String text)
	{
		// A null text shows an empty box.
		paintBox(g, text == null ? "" : text);
	}

	private String searchResult()
	{
		BattleThread t = battleThread;
		String text = GameStrings.searchResults[t.lastKind];
		if (t.lastKind == 1 || t.lastKind == 2 || t.lastKind == 4)
			return text + t.lastAmount;
		if (t.lastKind == 3)
			return text + " " + t.generalNames[t.cityFoundGenerals[t.currentCity][t.cityFoundCounts[t.currentCity] - 1]];
		return text;
	}

	private void paintFactions(Graphics g)
	{
		BattleThread t = battleThread;
		String[] lines = new String[t.allyCandidateCount];
		for (int i = 0; i < lines.length; i++)
			lines[i] = t.generalNames[t.forceRulers[t.allyCandidates[i]]];
		drawList(g, GameStrings.actionNames[3][0], lines, cursor);
	}

	private void paintShop(Graphics g)
	{
		BattleThread t = battleThread;
		byte[] items = shopItems();
		String[] lines = new String[items.length];
		for (int i = 0; i < items.length; i++)
			lines[i] = GameStrings.weaponTypes[i / 4] + " " + t.equipmentNames[items[i]] + " " + t.equipmentPrices[items[i]];
		drawList(g, t.generalNames[t.currentGeneral] + " " + GameStrings.resourceNames[0] + t.gold[t.currentCity], lines, cursor);
	}

	/** The amount dialogs: a line a row, the chosen row highlighted. */
	private void paintAmounts(Graphics g)
	{
		BattleThread t = battleThread;
		String[] labels;
		switch (view)
		{
			case 8: labels = new String[] { GameStrings.actionNames[0][2] }; break;
			case 9: labels = new String[] { GameStrings.resourceNames[0], GameStrings.resourceNames[1], "宝物" }; break;
			case 12: labels = new String[] { GameStrings.resourceNames[0], "宝物" }; break;
			case 13: labels = new String[] { GameStrings.resourceNames[0] }; break;
			case 16: labels = GameStrings.purchaseOptions; break;
			default: labels = new String[] { GameStrings.resourceNames[0], GameStrings.resourceNames[1] };
		}
		String[] lines = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
			lines[i] = labels[i] + " < " + amounts[i] + " > " + limits[i];
		drawList(g, view == 16 ? GameStrings.exchangeRates[0] : GameStrings.placeNames[t.currentCity] + " "
				+ GameStrings.resourceNames[0] + t.gold[t.currentCity] + " " + GameStrings.resourceNames[1] + t.cityFood[t.currentCity],
				lines, cursor);
	}

	/** A text in a framed box across the middle of the screen, wrapped to its width. */
	private void paintBox(Graphics g, String text)
	{
		int w = getWidth();
		// The box is centred on the screen whatever the number of lines.
		String[] lines = wrap(text, w - 16);
		int top = (getHeight() - lines.length * lineHeight) / 2 - 4;
		g.setColor(0x302010);
		g.fillRect(4, top, w - 8, lines.length * lineHeight + 8);
		g.setColor(0xC0A060);
		g.drawRect(4, top, w - 9, lines.length * lineHeight + 7);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], 8, top + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	/** Splits the text into lines no wider than width. */
	private String[] wrap(String text, int width)
	{
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		// A line takes characters until the next one would pass width, so every line holds at
		// least one character. An empty text gives no lines.
		for (int end = 1; end <= text.length(); end++)
			if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > width)
			{
				lines.addElement(text.substring(start, end));
				start = end;
			}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** One entry of a list; the cursor's entry on a blue ground, a marked one in yellow. */
	private void drawItem(Graphics g, String text, int x, int y, int width, boolean atCursor, boolean marked)
	{
		if (atCursor)
		{
			g.setColor(0x3060A0);
			g.fillRect(x - 2, y, width, lineHeight);
		}
		g.setColor(marked ? 0xFFFF40 : 0xFFFFFF);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawCentered(Graphics g, String text, int y)
	{
		g.setColor(0xFFFFFF);
		g.drawString(text, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	/** A title line and a list with the cursor's entry highlighted. */
	private void drawList(Graphics g, String title, String[] items, int at)
	{
		int w = getWidth();
		g.setColor(0x604020);
		g.fillRect(0, 0, w, lineHeight + 2);
		drawCentered(g, title, 1);
		int rows = (getHeight() - lineHeight - 4) / lineHeight;
		// Past the first page, the entry at the cursor is the last one shown. With 13 rows and at
		// 15, rows 3 to 15 are drawn. at -1 highlights nothing.
		int first = at < rows ? 0 : at - rows + 1;
		for (int i = first; i < items.length && i < first + rows; i++)
		{
			drawItem(g, items[i], 6, lineHeight + 4 + (i - first) * lineHeight, w - 8, i == at, false);
		}
	}

	/** Colours of the field map's terrain classes: 0 plain, 2 city, 5 forest, 6 water, 7 mountain, 14 impassable. */
	private static final int[] TERRAIN_COLORS = { 0x78A848, 0x78A848, 0xB8A878, 0x78A848, 0x78A848, 0x2E6E2E, 0x3868C8,
			0x8A6A40, 0x8A6A40, 0x8A6A40, 0x8A6A40, 0x8A6A40, 0x8A6A40, 0x78A848, 0x303030, 0x78A848 };
	/** Clash pieces by side and kind (general, then the three troop kinds). */
	private static final int[] PIECE_COLORS = { 0xC0D8FF, 0x5080FF, 0x40B0E0, 0x3050C0, 0xFFC8B8, 0xFF5050, 0xF09040,
			0xC03030 };
	private static final String KINDS = "将骑弓步";
	private static final String FIGHT_ON = "继续作战";
	private static final int CELL = 11;
	/** The field cursor, the view's top-left cell, and where the view looks while the cursor is hidden. */
	int fieldX, fieldY;
	private int viewX, viewY, focusX, focusY;
	/** 0 map, 1 command menu, 2 move, 3 stratagem list, 4 stratagem target, 5 attack target. */
	int fieldMode;
	/** The acting unit (index into activeUnits), its stratagem, and the cursor of the list shown. */
	private int actor, stratagem, listAt;
	/** Text about the player's own action, shown until a key; no wait of the thread is behind it. */
	String note;
	/** A victory / defeat message was answered once; its second wait carries out the choice. */
	private boolean choiceMade;
	/** Action points it costs to reach each cell in the move mode; 999 = out of reach. */
	int[] reach = new int[19 * 32];
	/** The other side's positions at the last paint: while the cursor is hidden the view follows the one that moved. */
	private byte[] seenX = new byte[10], seenY = new byte[10];
	/** Clash: 0 board, 1 orders, 2 tactics; the menu cursor; a note; the formation placed but not started; our layout fixed (siege). */
	private int clashMode, clashAt;
	String clashNote;
	boolean placed;
	private boolean fixedFormation;
	/** The last ranged attack: the board column and row it comes from and goes to, colour, frame. */
	private int[] attackLine;
	/** Duel: the move under the cursor and the last round. */
	int duelAt;
	String duelText;

	/** The screen to draw and to key: -1 for the victory / defeat menus, which reuse ids 16 / 17. */
	private int shown()
	{
		// The victory and defeat menus reuse views 16 and 17 (amount dialogs otherwise), told
		// apart by modalActive.
		return modalActive && (view == 16 || view == 17) ? -1 : view;
	}

	public final void initUnits()
	{
		BattleThread t = battleThread;
		screenState = 0;
		selectionActive = false;
		modalActive = false;
		choiceMade = false;
		note = null;
		// The snapshot of positions keeps the first paint from following every unit of the other
		// side.
		System.arraycopy(t.enemyX, 0, seenX, 0, 10);
		System.arraycopy(t.enemyY, 0, seenY, 0, 10);
	}

	public final void initMap()
	{
		endRound();
	}

	public final void initPanels()
	{
		fieldMode = 0;
		menuVisible = false;
		listAt = 0;
	}

	/** A new day: the player's turn comes, the cursor on his commander. */
	public final void endRound()
	{
		cursorVisible = true;
		// Unit 0 of each side is its commander.
		fieldX = battleThread.activeX[0];
		fieldY = battleThread.activeY[0];
		recenterView = true;
		initPanels();
	}

	/** After a clash, a menu or a lost commander: menus closed, the cursor on currentGeneral. */
	public final void refreshMap()
	{
		BattleThread t = battleThread;
		initPanels();
		// Only a unit that unitAt finds on its cell counts. When none does, the cursor stays where
		// it was.
		for (int i = 0; i < t.activeCount; i++)
			if (t.activeUnits[i] == t.currentGeneral && unitAt(t.activeX[i], t.activeY[i], 0) == i)
			{
				fieldX = t.activeX[i];
				fieldY = t.activeY[i];
			}
		recenterView = true;
	}

	/** The unit of the side (0 the player's, 1 the other) standing on the cell, or -1. */
	private int unitAt(int x, int y, int side)
	{
		BattleThread t = battleThread;
		int n = side == 0 ? t.activeCount : t.enemyCount;
		for (int i = 0; i < n; i++)
		{
			int state = side == 0 ? t.activeStates[i] : t.enemyStates[i];
			// States 1 to 3 are units off the field. State 0, 4 and above, and negative states
			// count as standing there. The first match is returned.
			if ((state <= 0 || state >= 4) && (side == 0 ? t.activeX[i] == x && t.activeY[i] == y : t.enemyX[i] == x
					&& t.enemyY[i] == y))
				return i;
		}
		return -1;
	}

	/** How many cities candidateCities[] holds before its closing -1. */
	private int destinationCount()
	{
		int n = 0;
		// candidateCities[] must end with a negative value, or the count runs off the array.
		while (battleThread.candidateCities[n] >= 0)
			n++;
		return n;
	}

	/** 情报: the general, his kind of troops, troops, health and his side's food. */
	private String info(short id, int side)
	{
		BattleThread t = battleThread;
		return t.generalNames[id] + " " + GameStrings.troopTypeNames[t.generalTroopTypes[id]] + " 兵" + t.generalSoldiers[id] + " 体"
				+ t.generalHealth[id] + " " + GameStrings.resourceNames[1] + (side == 0 ? t.activeFood : t.enemyFood);
	}

	/** Screen 20: a message waits for its key; then the retreat choice, the opening, or the player's turn. */
	private void fieldKey(int key)
	{
		BattleThread t = battleThread;
		if (note != null)
			note = null;
		else if (screenState != 0)
			messageDone(t, screenState);
		else if (selectionActive || t.retreatCursor >= 0)
		{
			// Where each general goes: the cities of candidateCities[] or, as slot 0, free in the battle city.
			int n = destinationCount();
			listAt = moveCursor(key, listAt, n + 1);
			if (key == KEY_FIRE)
			{
				// The last entry, 下野, passes 0. The others pass the city from candidateCities[].
				byte slot = listAt < n ? t.candidateCities[listAt] : 0;
				listAt = 0;
				t.advanceTurn(slot);
			}
		}
		else if (t.turnCount == 0)
			t.phase = 1;
		else
			turnKey(t, key);
	}

	/** A message of screenState answered: what the thread waits for after it. */
	private void messageDone(BattleThread t, int state)
	{
		// For 5 and 6, screenState stays set, so the message stays on screen until the victory
		// menu shows.
		if (state == 5 || state == 6)
		{
			// The other side is beaten: the victory menu (the message stays until the menu shows).
			t.phase = 5;
			return;
		}
		// Cleared before the switch; only 10, 11 and 14 set it again.
		screenState = 0;
		switch (state)
		{
			case 7:
			case 20:
			case 21:
				// Our food is out, the 30 days are over or the city is entered: everyone retreats.
				if (!t.selectFirstUnit())
					t.phase = 4;
				return;
			// 18 clears the retreat list and, like 22, returns without waking the thread.
			case 18:
				selectionActive = false;
			case 22:
				return;
			case 10:
			case 11:
			case 14:
				if (!choiceMade)
				{
					choiceMade = true;
					// The first answer restores the same message and wakes the thread. The
					// thread's second wait then brings the second answer, which carries out the
					// choice.
					screenState = (byte)state;
					t.phase = 1;
					return;
				}
				choiceMade = false;
				if (state == 11 && t.playerDefending)
					t.settleBattle();
				else if (state == 11)
					t.captureCity();
				else if (state == 14)
					t.selectUnit(t.activeUnits[0]);
				return;
		}
		t.phase = 1;
	}

	/** The player's turn: the cursor, the command menu of a unit, and its targets. */
	private void turnKey(BattleThread t, int key)
	{
		cursorVisible = true;
		if (!menuVisible)
			fieldMode = 0;
		if (fieldMode == 1 || fieldMode == 3)
		{
			// The command menu has six entries; the stratagem list has as many as the unit knows.
			listAt = moveCursor(key, listAt, fieldMode == 1 ? 6 : t.stratagemCount(t.activeUnits[actor]));
			if (key == KEY_CANCEL)
				initPanels();
			else if (key == KEY_FIRE && fieldMode == 3)
			{
				stratagem = listAt;
				fieldMode = 4;
			}
			else if (key == KEY_FIRE)
				command(t, listAt);
			return;
		}
		// The field grid is 32 columns by 19 rows, so the cursor stays within 0-31 and 0-18.
		if (key == KEY_UP && fieldY > 0)
			fieldY--;
		else if (key == KEY_DOWN && fieldY < 18)
			fieldY++;
		else if (key == KEY_LEFT && fieldX > 0)
			fieldX--;
		else if (key == KEY_RIGHT && fieldX < 31)
			fieldX++;
		else if (key == KEY_CANCEL)
			initPanels();
		else if (key == KEY_SOFT && fieldMode == 0)
		{
			// The turn ends; once the other commander is gone, the victory menu comes instead.
			cursorVisible = false;
			focusX = fieldX;
			focusY = fieldY;
			// enemyStates[0] from 1 to 3 means the other commander is off the field, so phase 5
			// brings the victory menu instead of the other side's turn.
			t.phase = (byte)(t.enemyStates[0] > 0 && t.enemyStates[0] < 4 ? 5 : 1);
		}
		else if (key == KEY_FIRE)
			target(t, unitAt(fieldX, fieldY, 0), unitAt(fieldX, fieldY, 1));
	}

	private void command(BattleThread t, int command)
	{
		listAt = 0;
		switch (command)
		{
			case 0:
				findReach(t);
				fieldMode = 2;
				break;
			case 1:
				fieldMode = 3;
				break;
			case 2:
				fieldMode = 5;
				break;
			case 3:
				note = info(t.activeUnits[actor], 0);
				initPanels();
				break;
			case 4:
				// The commander's retreat takes the whole army: the defeat menu asks first.
				initPanels();
				if (actor == 0)
					t.phase = 6;
				else
					t.selectUnit(t.activeUnits[actor]);
				break;
			default:
				initPanels();
		}
	}

	/** FIRE on the map: choose a unit, or carry out the chosen command on the cell. */
	private void target(BattleThread t, int own, int foe)
	{
		if (fieldMode == 0)
		{
			// Only a unit in state 0 gets the command menu; any other unit under the cursor shows
			// its info.
			if (own >= 0 && t.activeStates[own] == 0)
			{
				actor = own;
				fieldMode = 1;
				listAt = 0;
				menuVisible = true;
			}
			else if (own >= 0 || foe >= 0)
				note = own >= 0 ? info(t.activeUnits[own], 0) : info(t.enemyUnits[foe], 1);
			return;
		}
		if (fieldMode == 2)
		{
			// 移动: refused beyond the action points.
			int cost = reach[fieldY * 32 + fieldX];
			// Cost 0 is the unit's own cell, where nothing happens and no note is shown. 999 is
			// out of reach.
			if (cost > 0 && cost < 999)
			{
				t.activeActionPoints -= cost;
				// Bit 0x40 of a grid cell marks it occupied. It is cleared on the cell left (the
				// low six bits kept) and set on the cell entered. cost > 0 means the two cells
				// always differ.
				t.grid[t.activeY[actor]][t.activeX[actor]] &= 0x3f;
				t.grid[fieldY][fieldX] |= 0x40;
				t.activeX[actor] = (byte)fieldX;
				t.activeY[actor] = (byte)fieldY;
				initPanels();
			}
			else if (cost != 0)
				note = GameStrings.resourceNames[2] + "不足";
			return;
		}
		if (foe < 0)
			return;
		// An attack needs the target on a cell next to the actor: a distance of exactly 1, no
		// diagonals.
		short me = t.activeUnits[actor];
		if (fieldMode == 4)
		{
			// 计策, as the other side's castStratagem does it; refused where canUseStratagem says no.
			byte s = (byte)stratagem;
			initPanels();
			if (!t.canUseStratagem(actor, foe, s, true) || t.stratagemCost(s) > t.activeActionPoints)
			{
				note = GameStrings.stratagemDescriptions[s];
				return;
			}
			short other = t.enemyUnits[foe];
			t.activeActionPoints -= t.stratagemCost(s);
			int effect = t.computeStrikeValue(me, other, s, t.enemyFood);
			if (effect > 0)
			{
				t.setStatusMessage(effect, s);
				short before = t.generalSoldiers[other];
				t.applyEffect(other, t.enemyStates, (byte)foe, (byte)actor, effect, true);
				// Experience grows by the soldiers the target lost to the stratagem.
				t.generalExperience[me] += before - t.generalSoldiers[other];
				t.updateLevel(me);
			}
			else
				t.statusMessage = "计策失败！";
			note = t.statusMessage;
		}
		else if (Math.abs(t.enemyX[foe] - t.activeX[actor]) + Math.abs(t.enemyY[foe] - t.activeY[actor]) == 1)
		{
			// 攻击 an adjacent unit: 2 action points, as the other side pays; the clash starts (phase 2).
			initPanels();
			if (t.activeActionPoints < 2)
			{
				note = GameStrings.resourceNames[2] + "不足";
				return;
			}
			t.activeActionPoints -= 2;
			t.currentGeneral = me;
			t.targetGeneral = t.enemyUnits[foe];
			// The clash terrain is the low four bits of the attacker's own cell.
			t.clashTerrain = (byte)(t.grid[t.activeY[actor]][t.activeX[actor]] & 0xf);
			t.phase = 2;
		}
	}

	/** The cheapest cost to each cell as getMoveCost gives it for the unit, within the action points. */
	private void findReach(BattleThread t)
	{
		byte kind = t.generalTroopTypes[t.activeUnits[actor]];
		for (int i = 0; i < reach.length; i++)
			reach[i] = 999;
		reach[t.activeY[actor] * 32 + t.activeX[actor]] = 0;
		// Relaxed until nothing changes. A cell's cost is its neighbour's cost plus getMoveCost of
		// the cell entered, and is kept only within activeActionPoints. Index y * 32 + x: cell (3,
		// 2) is 67.
		for (boolean changed = true; changed;)
		{
			changed = false;
			for (int i = 0; i < reach.length; i++)
				for (int d = 0; d < 4 && reach[i] < 999; d++)
				{
					int x = i % 32 + (d == 0 ? 1 : d == 1 ? -1 : 0), y = i / 32 + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if (x < 0 || y < 0 || x > 31 || y > 18)
						continue;
					int cost = reach[i] + t.getMoveCost(t.grid[y][x], kind);
					if (cost <= t.activeActionPoints && cost < reach[y * 32 + x])
					{
						reach[y * 32 + x] = cost;
						changed = true;
					}
				}
		}
	}

	/** The victory (17) and defeat (16) menus: the choice goes to the thread as phase 1 or 2. */
	private void outcomeKey(int key)
	{
		cursor = moveCursor(key, cursor, 2);
		if (key == KEY_FIRE)
		{
			modalActive = false;
			// Entry 0 (结束战斗 or the retreat) gives phase 1, and entry 1, 继续作战, gives phase 2.
			battleThread.phase = (byte)(cursor + 1);
		}
	}

	private void paintOutcome(Graphics g)
	{
		paintField(g);
		paintMenu(g, new String[] { view == 17 ? "结束战斗" : GameStrings.commandNames[4], FIGHT_ON }, cursor);
	}

	/** The text of a field message (screenState). */
	private String fieldText(BattleThread t, int state)
	{
		String[] names = t.generalNames;
		String city = GameStrings.placeNames[t.battleCity];
		switch (state)
		{
			case 2: return names[attackerId] + GameStrings.commandNames[2] + names[defenderId];
			case 3: return "敌军" + GameStrings.commandNames[4];
			case 5: return names[t.enemyUnits[0]] + "败北";
			case 6: return "敌军" + GameStrings.resourceNames[1] + "尽";
			case 7: return "我军" + GameStrings.resourceNames[1] + "尽";
			case 8: return names[t.activeRuler] + "阵亡";
			case 10: return FIGHT_ON;
			case 11: return (t.playerDefending ? "守住" : "攻占") + city;
			case 14: return GameStrings.retreatMessage;
			case 18: return names[t.activeUnits[0]] + "无处可退";
			case 20: return GameStrings.formatDay(30) + " " + GameStrings.retreatMessage;
			case 22: return GameStrings.formatDay(30);
			case 21: return "敌军攻入" + city;
			case 100: return t.statusMessage;
		}
		return "";
	}

	/** Screen 20: the map around the cursor (or the other side's moves), units, status lines, menus, messages. */
	private void paintField(Graphics g)
	{
		BattleThread t = battleThread;
		int w = getWidth(), top = lineHeight + 2;
		// The view is capped at the grid size; one line is kept free above and one below.
		int cols = Math.min(32, w / CELL), rows = Math.min(19, (getHeight() - 2 * top) / CELL);
		// While the cursor is hidden the view follows the other side's unit that moved; when
		// several moved, the last in index order wins.
		if (cursorVisible)
		{
			focusX = fieldX;
			focusY = fieldY;
		}
		else
			for (int i = 0; i < t.enemyCount; i++)
				if (t.enemyX[i] != seenX[i] || t.enemyY[i] != seenY[i])
				{
					focusX = seenX[i] = t.enemyX[i];
					focusY = seenY[i] = t.enemyY[i];
				}
		// The view is clamped to the grid. With 16 columns shown and the focus at x 30, viewX is
		// min(32 - 16, 30 - 8) = 16.
		if (recenterView || focusX < viewX || focusY < viewY || focusX >= viewX + cols || focusY >= viewY + rows)
		{
			viewX = Math.max(0, Math.min(32 - cols, focusX - cols / 2));
			viewY = Math.max(0, Math.min(19 - rows, focusY - rows / 2));
			recenterView = false;
		}
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
			{
				g.setColor(TERRAIN_COLORS[t.grid[viewY + r][viewX + c] & 15]);
				g.fillRect(c * CELL, top + r * CELL, CELL, CELL);
				if (fieldMode == 2 && reach[(viewY + r) * 32 + viewX + c] < 999)
				{
					g.setColor(0xFFFFFF);
					g.drawRect(c * CELL + 3, top + r * CELL + 3, CELL - 7, CELL - 7);
				}
			}
		for (int side = 0; side < 2; side++)
			for (int i = 0; i < (side == 0 ? t.activeCount : t.enemyCount); i++)
			{
				int state = side == 0 ? t.activeStates[i] : t.enemyStates[i];
				int x = (side == 0 ? t.activeX[i] : t.enemyX[i]) - viewX, y = (side == 0 ? t.activeY[i] : t.enemyY[i]) - viewY;
				// Units off the field (states 1 to 3) or outside the view are not drawn.
				if (state > 0 && state < 4 || x < 0 || y < 0 || x >= cols || y >= rows)
					continue;
				// A unit in state 0 is drawn dark, any other lighter.
				g.setColor(side == 0 ? (state == 0 ? 0x2040FF : 0x8090FF) : (state == 0 ? 0xE02020 : 0xFF9090));
				g.fillRect(x * CELL + 1, top + y * CELL + 1, CELL - 2, CELL - 2);
				g.setColor(side == 0 && i == actor && menuVisible ? 0xFFFF00 : 0x000000);
				g.drawRect(x * CELL + 1, top + y * CELL + 1, CELL - 3, CELL - 3);
				if (i == 0)
				{
					g.setColor(0xFFFF40);
					g.fillRect(x * CELL + 4, top + y * CELL + 4, 3, 3);
				}
			}
		if (cursorVisible)
		{
			g.setColor(0xFFFFFF);
			g.drawRect((fieldX - viewX) * CELL, top + (fieldY - viewY) * CELL, CELL - 1, CELL - 1);
		}
		g.setColor(0x604020);
		g.fillRect(0, 0, w, top);
		g.setColor(0xFFFFFF);
		g.drawString(GameStrings.formatDay(Math.max(1, t.turnCount)), 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(GameStrings.resourceNames[1] + t.activeFood + "/" + t.enemyFood + " " + GameStrings.resourceNames[2]
				+ t.activeActionPoints + "/" + t.enemyActionPoints, w - 2, 1, Graphics.TOP | Graphics.RIGHT);
		int own = unitAt(fieldX, fieldY, 0), foe = unitAt(fieldX, fieldY, 1);
		if (own >= 0 || foe >= 0)
			paintFoot(g, own >= 0 ? info(t.activeUnits[own], 0) : info(t.enemyUnits[foe], 1));
		if (fieldMode == 1)
			paintMenu(g, GameStrings.commandNames, listAt);
		else if (fieldMode == 3)
		{
			String[] items = new String[t.stratagemCount(t.activeUnits[actor])];
			for (int i = 0; i < items.length; i++)
				items[i] = GameStrings.stratagemNames[i] + " " + t.stratagemCost((byte)i);
			g.setColor(0x000000);
			g.fillRect(0, 0, w, getHeight());
			drawList(g, t.generalNames[t.activeUnits[actor]] + " " + GameStrings.resourceNames[2] + t.activeActionPoints,
					items, listAt);
			paintFoot(g, GameStrings.stratagemDescriptions[listAt]);
		}
		String text = note != null ? note : screenState != 0 ? fieldText(t, screenState) : t.turnCount == 0
				? GameStrings.placeNames[t.battleCity] + " " + t.generalNames[t.activeUnits[0]] + " / "
						+ t.generalNames[t.enemyUnits[0]] : null;
		if (text != null && !modalActive)
			paintBox(g, text);
		else if (text == null && (selectionActive || t.retreatCursor >= 0))
		{
			int n = destinationCount();
			String[] items = new String[n + 1];
			for (int i = 0; i < n; i++)
				items[i] = GameStrings.placeNames[t.candidateCities[i]];
			items[n] = "下野";
			g.setColor(0x000000);
			g.fillRect(0, 0, w, getHeight());
			drawList(g, t.generalNames[t.currentGeneral] + " " + GameStrings.commandNames[4], items, listAt);
		}
	}

	/** A menu box in the middle of the screen. */
	private void paintMenu(Graphics g, String[] items, int at)
	{
		int w = getWidth() / 2, x = w / 2, y = (getHeight() - items.length * lineHeight) / 2;
		g.setColor(0x302010);
		g.fillRect(x - 4, y - 4, w + 8, items.length * lineHeight + 8);
		g.setColor(0xC0A060);
		g.drawRect(x - 4, y - 4, w + 7, items.length * lineHeight + 7);
		for (int i = 0; i < items.length; i++)
			drawItem(g, items[i], x, y + i * lineHeight, w, i == at, false);
	}

	/** A text wrapped over the bottom lines of the screen. */
	private void paintFoot(Graphics g, String text)
	{
		int w = getWidth(), n = 0, start = 0;
		String[] lines = new String[8];
		// The text must wrap to no more than eight lines, the size of lines.
		for (int i = 1; i <= text.length(); i++)
			if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > w - 8)
			{
				lines[n++] = text.substring(start, i);
				start = i;
			}
		int y = getHeight() - n * lineHeight - 2;
		g.setColor(0x302010);
		g.fillRect(0, y - 2, w, n * lineHeight + 4);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < n; i++)
			g.drawString(lines[i], 4, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	// ----- Clash (screen 21) -----

	/** Sieges: when the player's side holds the walls (not playerPhase), initBoard places it; no formation to choose. */
	public final void setupBoard(boolean playerPhase)
	{
		fixedFormation = !playerPhase;
	}

	public final void showAttack(byte fromCol, byte fromRow, byte toCol, byte toRow, boolean playerSide)
	{
		// animFrame is saved so the line is drawn only during the next four paints; paintClash
		// counts the frames.
		attackLine = new int[] { fromCol, fromRow, toCol, toRow, playerSide ? 0x80FFFF : 0xFFA040, animFrame };
	}

	/**
	 * Clash setup (paintLoop): the arrows choose formation 0-3; FIRE places both sides through
	 * initBoard (cursorLocked, the pieces and points shown); FIRE again starts the clash.
	 */
	private void setupKey(int key)
	{
		BattleThread t = battleThread;
		if (cursorLocked)
		{
			if (key == KEY_FIRE && placed)
			{
				// Once placed, FIRE starts the clash with the menus closed and nothing paused.
				placed = fixedFormation = paused = false;
				clashMode = 0;
				clashNote = null;
				t.phase = 1;
			}
		}
		else if (key == KEY_FIRE)
		{
			// FIRE places both sides even with a fixed formation; the arrows then do nothing. Left
			// and up add 3, which is one step back modulo 4.
			t.initBoard(cursorIndex);
			t.tallyBonuses();
			cursorLocked = placed = true;
		}
		else if (!fixedFormation)
			cursorIndex = (byte)((cursorIndex + (key == KEY_LEFT || key == KEY_UP ? 3 : key == KEY_RIGHT
					|| key == KEY_DOWN ? 1 : 0)) % 4);
	}

	/** The clash: FIRE opens the orders (per troop kind, into playerKindOrders) and 计策 the tactics; SOFT pauses. */
	public final void handleClashKey()
	{
		BattleThread t = battleThread;
		int key = pendingKey;
		// With a result shown, any key ends the clash.
		if (t.pendingResult > 0)
		{
			// The result shown: phase 2 ends the clash.
			clashNote = null;
			clashMode = 0;
			t.phase = 2;
			return;
		}
		if (key == KEY_SOFT && clashMode == 0)
			paused = !paused;
		else if (clashMode == 0 && key == KEY_FIRE)
		{
			clashNote = null;
			clashMode = 1;
			clashAt = 0;
			paused = true;
		}
		else if (key == KEY_CANCEL && clashMode > 0)
		{
			clashMode--;
			paused = clashMode > 0;
		}
		else if (clashMode == 1)
		{
			clashAt = moveCursor(key, clashAt, 5);
			// The four kind rows cycle their order through 0 to 3. Left adds 3, so 0 goes to 3.
			// The fifth row opens the tactics, and FIRE on a kind row closes the menu.
			if (clashAt < 4 && (key == KEY_LEFT || key == KEY_RIGHT))
				t.playerKindOrders[clashAt] = (byte)((t.playerKindOrders[clashAt] + (key == KEY_RIGHT ? 1 : 3)) % 4);
			else if (key == KEY_FIRE && clashAt == 4)
			{
				clashMode = 2;
				clashAt = 0;
			}
			else if (key == KEY_FIRE)
				clashMode = 0;
			paused = clashMode > 0;
		}
		else if (clashMode == 2)
		{
			clashAt = moveCursor(key, clashAt, 6);
			if (key != KEY_FIRE)
				return;
			byte tactic = (byte)clashAt;
			if (t.playerTacticPoints < t.tacticCost(tactic))
			{
				// Too few points: refused.
				clashNote = GameStrings.tacticDescriptions[tactic];
				return;
			}
			boolean done = t.useTactic(tactic);
			clashNote = GameStrings.tacticNames[tactic] + (done ? "!" : "失败");
			// A successful tactic 1 wakes the thread at once.
			if (done && tactic == 1)
				t.phase = 1;
			if (done && tactic == 5)
			{
				// 爆炎: the splash on the other side fires when the thread's timer runs out.
				opponentSplashShown = true;
				t.splashTimerOpponents = 14;
			}
			clashMode = 0;
			paused = false;
		}
	}

	/** The board (7 columns, 16 rows; the player's side at the bottom), both sides' lines, menus and result. */
	private void paintClash(Graphics g)
	{
		BattleThread t = battleThread;
		int w = getWidth(), h = getHeight(), top = lineHeight + 2, cw = w / 7, ch = (h - 2 * top) / 16;
		animFrame++;
		for (int c = 0; c < 7; c++)
			for (int r = 0; r < 16; r++)
			{
				int b = t.clashBoard[c][r];
				g.setColor((b & 32) != 0 ? 0x909090 : (b & 18) != 0 ? 0xA07848 : 0x406830);
				// Row 0 of the board is drawn at the bottom, so row r is painted at 15 - r.
				g.fillRect(c * cw, top + (15 - r) * ch, cw - 1, ch - 1);
			}
		clashLine(g, 1, 1);
		clashLine(g, 0, h - top + 1);
		if (cursorLocked)
		{
			for (int side = 0; side < 2; side++)
				for (int i = 0; i < (side == 0 ? t.playerPieceCount : t.enemyPieceCount); i++)
				{
					// As used here, pieceCols holds a piece's row and pieceRows its column.
					int r = t.pieceCols[side][i], c = t.pieceRows[side][i], kind = t.pieceKinds[side][i] & 3;
					if (!t.pieceOnBoard[side][i] || r < 0)
						continue;
					int x = c * cw + 1, y = top + (15 - r) * ch + 1;
					int full = i == 0 ? t.generalHealth[side == 0 ? t.currentGeneral : t.targetGeneral] : t.pieceTroops[side][i];
					g.setColor(side == 0 ? 0x203060 : 0x602020);
					g.fillRect(x, y, cw - 3, ch - 3);
					g.setColor(PIECE_COLORS[side * 4 + kind]);
					// The bar's fill is the value read as a percent, clamped to 0-100: health for
					// the general (piece 0), troops for the others.
					g.fillRect(x, y, (cw - 3) * Math.max(0, Math.min(full, 100)) / 100, ch - 3);
					g.setColor(t.pieceHit[side][i] ? 0xFFFFFF : 0x000000);
					g.drawRect(x, y, cw - 4, ch - 4);
				}
			// The splash frames cover three by three cells around the general of each side.
			g.setColor(0xFF6000);
			if (opponentSplashShown)
				g.drawRect((t.pieceRows[0][0] - 1) * cw, top + (12 - t.pieceCols[0][0]) * ch, 3 * cw, 3 * ch);
			if (tacticTriggered)
				g.drawRect((t.pieceRows[1][0] - 1) * cw, top + (16 - t.pieceCols[1][0]) * ch, 3 * cw, 3 * ch);
			int[] a = attackLine;
			if (a != null && animFrame - a[5] < 4)
			{
				g.setColor(a[4]);
				g.drawLine(a[1] * cw + cw / 2, top + (15 - a[0]) * ch + ch / 2, a[3] * cw + cw / 2, top + (15 - a[2]) * ch
						+ ch / 2);
			}
		}
		if (!cursorLocked && !fixedFormation)
			paintBox(g, "阵形 " + (cursorIndex + 1) + "/4");
		if (clashMode == 1)
		{
			String[] items = new String[5];
			for (int k = 0; k < 4; k++)
				items[k] = KINDS.charAt(k) + " " + GameStrings.orderNames[t.playerKindOrders[k]];
			items[4] = GameStrings.orderNames[4];
			paintMenu(g, items, clashAt);
		}
		else if (clashMode == 2)
		{
			paintMenu(g, GameStrings.tacticNames, clashAt);
			paintFoot(g, GameStrings.tacticDescriptions[clashAt]);
		}
		if (t.pendingResult > 0)
			paintBox(g, GameStrings.battleResultMessages[t.pendingResult] + (clashNote == null ? "" : " " + clashNote));
		else if (clashNote != null)
			drawCentered(g, clashNote, h - top - lineHeight);
	}

	/** One side's line: general, health, tactic points, troops left and the tactic in force. */
	private void clashLine(Graphics g, int side, int y)
	{
		BattleThread t = battleThread;
		short id = side == 0 ? t.currentGeneral : t.targetGeneral;
		int troops = t.generalSoldiers[id], effect = side == 0 ? t.playerTacticEffect : t.enemyTacticEffect;
		// Once placed, troops are the sum of pieces 1 and up, the general being piece 0, with
		// negative troops counting as 0.
		if (cursorLocked)
		{
			troops = 0;
			for (int i = 1; i < (side == 0 ? t.playerPieceCount : t.enemyPieceCount); i++)
				troops += Math.max(0, t.pieceTroops[side][i]);
		}
		g.setColor(side == 0 ? 0x203060 : 0x602020);
		g.fillRect(0, y - 1, getWidth(), lineHeight + 1);
		g.setColor(0xFFFFFF);
		// The high four bits of the effect choose the suffix (modulo 6) and the low four are the
		// count. Effect 0x23 shows suffix 2 and "3".
		g.drawString(t.generalNames[id] + " 体" + t.generalHealth[id] + " 计" + (side == 0 ? t.playerTacticPoints : t.enemyTacticPoints)
				+ " 兵" + troops + (effect == 0 ? "" : " " + GameStrings.tacticSuffixes[(effect >> 4 & 15) % 6] + (effect & 15))
				+ (side == 0 && paused ? " ||" : ""), 2, y, Graphics.TOP | Graphics.LEFT);
	}

	// ----- Duel (screen 22) -----

	/** The duel: the player's move from duelMoveNames, then the other general's by chooseDuelMove. */
	public final void handleDuelKey()
	{
		BattleThread t = battleThread;
		int key = pendingKey;
		duelAt = moveCursor(key, duelAt, 6);
		if (key != KEY_FIRE)
			return;
		short me = t.currentGeneral, foe = t.targetGeneral;
		// Move 5 is refused to a general whose loyalty is over 99.
		if (duelAt == 5 && t.generalLoyalty[me] > 99)
		{
			duelText = GameStrings.surrenderMessage;
			return;
		}
		// The reply is chosen before the player's move takes effect.
		int reply = t.chooseDuelMove(foe, me);
		int result = duelMove(t, me, foe, duelAt, true);
		// When the player's move ends the duel the reply is not carried out, though its name is
		// still shown.
		if (result == 0)
			result = duelMove(t, foe, me, reply, false);
		duelText = GameStrings.duelMoveNames[duelAt] + " / " + GameStrings.duelMoveNames[reply];
		if (result > 0)
		{
			// Back on the board with the result: 1 killed, 2 ours killed, 3 captured, 4 ours captured, 5 fled, 6 ours fled.
			t.pendingResult = (byte)result;
			// A trophy is claimed only when the other general is killed (1) or captured (3).
			int special = result == 1 || result == 3 ? t.claimDuelTrophy() : -1;
			clashNote = special < 0 ? null : GameStrings.equipmentGainedTexts[special];
			duelAt = 0;
			duelText = null;
			t.phase = 1;
		}
	}

	/** One general's move on the other: the result code when the duel ends, else 0. */
	private int duelMove(BattleThread t, short a, short b, int move, boolean mine)
	{
		// The attacker's attack meets the other side's defence. Moves 3, 4 and 5 end the duel or
		// fail without damage.
		short attack = mine ? t.playerDuelAttack : t.enemyDuelAttack, guard = mine ? t.enemyDuelDefense : t.playerDuelDefense;
		if (move == 3)
			return t.rollPersuadeSurrender(a, b) ? (mine ? 3 : 4) : 0;
		if (move == 4)
			return mine ? 6 : 5;
		if (move == 5)
			return mine ? 4 : 3;
		int damage = move == 0 ? t.computeMinDamage(a, attack, guard) : move == 1 ? t.computeCounterDamage(a, attack, guard)
				: t.computeStrikeDamage(a, attack, guard);
		// A missed 全力 gives a negative value: no damage.
		if (damage > 0)
			t.generalHealth[b] = (byte)Math.max(0, t.generalHealth[b] - damage);
		// Health never drops below 0; 0 ends the duel.
		return t.generalHealth[b] > 0 ? 0 : mine ? 1 : 2;
	}

	private void paintDuel(Graphics g)
	{
		BattleThread t = battleThread;
		int w = getWidth(), h = getHeight();
		duelist(g, t.targetGeneral, 4, 0xE02020);
		duelist(g, t.currentGeneral, h - 2 * lineHeight - 8, 0x2040FF);
		int y = (h - 6 * lineHeight) / 2;
		for (int i = 0; i < 6; i++)
			drawItem(g, GameStrings.duelMoveNames[i], w / 3, y + i * lineHeight, w / 3, i == duelAt, false);
		if (duelText != null)
			drawCentered(g, duelText, y - lineHeight - 4);
	}

	/** A general's name, force and health bar. */
	private void duelist(Graphics g, short id, int y, int color)
	{
		BattleThread t = battleThread;
		int w = getWidth() - 8;
		drawCentered(g, t.generalNames[id] + " 武" + t.generalWar[id] + " 体" + t.generalHealth[id], y);
		g.setColor(0x404040);
		g.fillRect(4, y + lineHeight + 1, w, 5);
		g.setColor(color);
		// maxHealth is taken as at least 1 so the division cannot be by zero.
		g.fillRect(4, y + lineHeight + 1, w * Math.max(0, t.generalHealth[id]) / Math.max(1, t.maxHealth[id]), 5);
	}
}

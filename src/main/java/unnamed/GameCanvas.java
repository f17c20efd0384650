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
 * handleMenuKey, handleBattleKey and handleClashKey, which act on the screen shown, so every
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
	public static final int KEY_PORTRAIT = '#';

	public BattleThread battleThread;
	public int pendingKey;
	public boolean keyHeld;
	/** The message code on the field-battle screen. */
	public byte screenState;
	public boolean selectionActive;
	public boolean needsRedraw;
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
	public short attackerId;
	public short defenderId;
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
	private static final String[] TITLE_PROMPTS = { GameStrings.creditTexts[0], GameStrings.creditTexts[0],
			GameStrings.creditTexts[0], GameStrings.actionNames[6][1], GameStrings.selectCustomGeneralPrompt,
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
		view = id;
		cursor = 0;
		if (id >= 8 && id <= 16)
			openAmounts(battleThread);
		if (id == 23)
			battleThread.computeTotal();
		if (id == 18)
			loadSlots();
		if (id == 7 && listedGenerals().length > 0)
			showPortrait(listedGenerals()[0]);
		repaint();
	}

	protected final void keyPressed(int keyCode)
	{
		int key = 0;
		if (keyCode == -6)
			key = KEY_SOFT;
		else if (keyCode == -7)
			key = KEY_CANCEL;
		else
		{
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
			if (key == 0 && keyCode > 0)
				key = keyCode;
		}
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
		if (key == KEY_TEXT)
		{
			textEntered(enteredText);
			return;
		}
		switch (view)
		{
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
				battleThread.startGame2();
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
		if (key == KEY_CANCEL && mode > 0)
		{
			mode = mode == 7 || mode == 3 ? 0 : mode == 4 ? 2 : mode - 1;
			cursor = 0;
		}
		if (key == KEY_SOFT && mode == 4)
		{
			t.refreshCandidates();
			if (t.candidateCount > 0)
				mode = 5;
			cursor = 0;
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
			cursor = 0;
		}
		else if (mode == 3)
		{
			// Load: an empty slot is refused.
			if (recordSlots[cursor] != null)
			{
				mode = 0;
				t.recordData = recordSlots[cursor];
				t.setCommand((byte)cursor);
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
			t.beginAction(lords()[cursor]);
		}
		else if (mode == 5)
		{
			t.unitReady[t.secondaryIds[cursor]] = true;
			t.selectCommander();
			mode = 6;
			cursor = 0;
		}
		else if (mode == 6)
		{
			mode = 0;
			t.installCommander(emptyCities()[cursor]);
			t.beginAction((byte)20);
		}
		else if (mode == 4)
			t.unitReady[t.secondaryIds[cursor]] = !t.unitReady[t.secondaryIds[cursor]];
		else if (mode == 7)
		{
			// Delete the chosen new general.
			t.unitReady[t.secondaryIds[cursor]] = true;
			t.compactRecords();
			t.saveRecords();
			t.gatherCandidates();
			cursor = 0;
			if (t.candidateCount == 0)
				mode = 0;
		}
	}

	/** The cities that nobody owns. */
	private byte[] emptyCities()
	{
		byte[] all = new byte[46];
		int n = 0;
		for (byte c = 1; c <= 46; c++)
			if (battleThread.cityOwners[c] == 0)
				all[n++] = c;
		byte[] cities = new byte[n];
		System.arraycopy(all, 0, cities, 0, n);
		return cities;
	}

	/** A text entered, on the game thread: a new general, or the login's name then its password. */
	private void textEntered(String text)
	{
		BattleThread t = battleThread;
		if (textPurpose == 0)
			t.addPreset(text);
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
			String text = textBox.getString().trim();
			if (text.length() == 0 && textPurpose != 2)
				return;
			enteredText = text;
			pendingKey = KEY_TEXT;
			freshKey = true;
		}
		Display.getDisplay(midlet).setCurrent(this);
	}

	/** The forces still in the game, by force number. */
	private byte[] lords()
	{
		BattleThread t = battleThread;
		byte[] all = new byte[20];
		int n = 0;
		for (byte f = 1; f < 20; f++)
			if (t.kinds[f] != 0)
				all[n++] = f;
		byte[] lords = new byte[n];
		System.arraycopy(all, 0, lords, 0, n);
		return lords;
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
				items[i] = t.generalNames[t.slotIds[lords[i]]] + " " + t.groupSizes[lords[i]] + "城";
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
				items[i] = t.generalNames[t.secondaryIds[i]] + (t.unitReady[t.secondaryIds[i]] ? " *" : "");
			return items;
		}
		return new String[] { GameStrings.creditTexts[0], GameStrings.actionNames[6][1], GameStrings.generalActions[0],
				GameStrings.generalActions[1], GameStrings.actionNames[6][2], GameStrings.actionNames[6][3] };
	}

	/** The strategic map: the arrows move the cursor from city to city. */
	private void mapKey(int key)
	{
		BattleThread t = battleThread;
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
			if (t.cityOwners[mapCity] == t.slotIds[t.activeUnit])
			{
				t.actorId = (byte)mapCity;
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
		short own = t.slotIds[t.activeUnit];
		boolean neighbor = t.hasNeighbor(t.actorId, (byte)city);
		switch (t.actionType)
		{
			case 0:
				return t.cityOwners[city] == own;
			case 1:
				return neighbor && t.cityOwners[city] == own && t.unitCounts[city] < 10;
			case 3:
				return neighbor && t.cityOwners[city] != own && !isAlly(t.cityOwners[city]);
			case 12:
				return neighbor && t.cityOwners[city] == own;
			case 20:
			case 21:
				return t.cityOwners[city] != own && t.cityOwners[city] != 0;
		}
		return true;
	}

	private boolean isAlly(short ruler)
	{
		BattleThread t = battleThread;
		for (int i = 0; i < t.allyCount; i++)
			if (t.slotIds[t.allies[i]] == ruler)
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
		if (isMultiSelect())
		{
			from = t.assignedGenerals[t.actorId];
			count = t.unitCounts[t.actorId];
		}
		else if (t.displayEnabled)
		{
			from = t.assignedGenerals[t.lastCity];
			count = t.unitCounts[t.lastCity];
		}
		else
		{
			from = t.secondaryIds;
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
			if (key == KEY_FIRE || key == KEY_SOFT || key == KEY_CANCEL)
			{
				confirming = false;
				t.confirmSelection(key == KEY_CANCEL ? 1 : 0);
			}
			return;
		}
		short[] list = listedGenerals();
		if (list.length == 0)
		{
			if (key == KEY_CANCEL)
				t.chooseGenerals(1);
			return;
		}
		cursor = moveCursor(key, cursor, list.length);
		if (key == KEY_PORTRAIT && !t.pictureSaved[list[cursor]])
			fetchPortrait(list[cursor]);
		showPortrait(list[cursor]);
		if (isMultiSelect())
		{
			if (key == KEY_FIRE)
				t.unitReady[list[cursor]] = !t.unitReady[list[cursor]];
			else if (key == KEY_SOFT || key == '0')
			{
				for (int i = 0; i < list.length; i++)
					if (t.unitReady[list[i]])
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
			t.unitReady[list[cursor]] = true;
			t.chooseGenerals(0);
		}
		else if (key == KEY_CANCEL)
			t.chooseGenerals(1);
	}

	private void factionKey(int key)
	{
		BattleThread t = battleThread;
		cursor = moveCursor(key, cursor, t.allyCandidateCount);
		if (key == KEY_FIRE || key == KEY_SOFT)
			t.selectDestination(t.extraFlags[cursor], 0);
		else if (key == KEY_CANCEL)
			t.selectDestination((byte)0, 1);
	}

	/** The equipment the acting city's shop offers: four of each kind, a row chosen by the city. */
	private byte[] shopItems()
	{
		BattleThread t = battleThread;
		byte[][][] tables = { t.swordChoices, t.bladeChoices, t.spearChoices, t.armorChoices };
		byte[] items = new byte[16];
		for (int kind = 0; kind < 4; kind++)
			System.arraycopy(tables[kind][t.actorId % 6], 0, items, kind * 4, 4);
		return items;
	}

	/** 武器: the general chosen buys a weapon of his own kind or any armour. */
	private void shopKey(int key)
	{
		BattleThread t = battleThread;
		if (modalActive)
			return;
		byte[] items = shopItems();
		cursor = moveCursor(key, cursor, items.length);
		if (key == KEY_CANCEL)
			t.handleOutcome(1);
		else if (key == KEY_FIRE || key == KEY_SOFT)
		{
			byte item = items[cursor];
			short general = t.currentUnit;
			if (t.equipmentPrices[item] > t.gold[t.actorId])
				t.handleOutcome(2);
			else if (item < 24 && item / 8 != t.extraStatB[general] / 8)
				t.handleOutcome(3);
			else
			{
				t.gold[t.actorId] -= t.equipmentPrices[item];
				if (item < 24)
					t.extraStatB[general] = item;
				else
					t.altKindIndex[general] = item;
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
		byte city = t.actorId;
		amounts = new int[3];
		limits = new int[3];
		switch (view)
		{
			case 8:
				// Conscripts cost a fifth of their number in gold and come from the population.
				limits[0] = Math.min(Math.min(t.gold[city] * 5, t.cityGold[city]), 9999);
				break;
			case 9:
				limits[2] = t.unitFlags2[city];
				// fall through: gold and food as for war
			case 14:
				limits[0] = t.gold[city];
				limits[1] = t.baseSpeed[city];
				break;
			case 12:
				// 200 stands for a treasure, so a gold reward stays below it.
				limits[0] = Math.min(t.gold[city], 190);
				limits[1] = t.unitFlags2[city] > 0 ? 1 : 0;
				break;
			case 13:
				amounts[0] = limits[0] = t.lastAmount;
				break;
			case 16:
				limits[0] = t.gold[city] / 75;
				limits[1] = t.baseSpeed[city] / 100;
				break;
		}
	}

	private void confirmAmounts(BattleThread t)
	{
		byte city = t.actorId;
		switch (view)
		{
			case 8:
				if (amounts[0] > 0)
				{
					t.addFatigue((short)amounts[0], city);
					t.proceed(0);
				}
				break;
			case 9:
				t.applyCostAndAdvance(0, new short[] { (short)amounts[0], (short)amounts[1], (short)amounts[2] });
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
				t.setTroopCost((short)amounts[0], (short)amounts[1], 0);
				break;
			case 16:
				// 购入粮食: 75 gold buy 100 food; 购入金子: 100 food buy 75 gold.
				int lots = amounts[cursor];
				if (lots > 0)
				{
					int sign = cursor == 0 ? 1 : -1;
					t.gold[city] = (short)Math.min(t.gold[city] - sign * 75 * lots, 9999);
					t.baseSpeed[city] = (short)Math.min(t.baseSpeed[city] + sign * 100 * lots, 9999);
					t.reportTransaction(0);
				}
				break;
		}
	}

	private void cancelAmounts(BattleThread t)
	{
		switch (view)
		{
			case 9: t.applyCostAndAdvance(1, null); break;
			case 12: t.changeLoyaltyAndAdvance((short)0, 1); break;
			case 14: t.setTroopCost((short)0, (short)0, 1); break;
			case 16: t.reportTransaction(1); break;
			default: t.proceed(1);
		}
	}

	/** Reads both save slots' titles and records (loadRecord); an empty slot keeps null. */
	private void loadSlots()
	{
		for (int slot = 0; slot < 2; slot++)
		{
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

	/** 存储 and 读取: the slot chosen goes to chooseAction; loading an empty slot is refused. */
	private void slotKey(int key)
	{
		BattleThread t = battleThread;
		cursor = moveCursor(key, cursor, 2);
		if (key == KEY_CANCEL)
			t.chooseAction(5);
		else if ((key == KEY_FIRE || key == KEY_SOFT) && (t.actionType == 22 || recordSlots[cursor] != null))
		{
			t.recordData = recordSlots[cursor];
			t.chooseAction(cursor);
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
			case 8: t.checkRecruitable(type); break;
			case 9: t.checkSameFaction(type); break;
			case 10: t.checkRankA(type); break;
			case 11: t.checkRankB(type); break;
			case 12: t.checkTransferTargets(type); break;
			case 13: t.checkRankC(type); break;
			case 14: t.checkRankD(type); break;
			case 15: t.checkMarket(type); break;
			case 16: t.checkArmory(type); break;
			case 18: t.checkAcademy(type); break;
			case 19: t.checkClinic(type); break;
			case 21: t.checkGarrison(type); break;
			default: t.jumpToScript(type);
		}
	}

	public final void handleBattleKey()
	{
	}

	public final void handleClashKey()
	{
	}

	public final void refreshMap()
	{
	}

	public final void resetMenu()
	{
		cursor = 0;
	}

	public final void initUnits()
	{
	}

	public final void initMap()
	{
	}

	public final void initPanels()
	{
	}

	public final void endRound()
	{
	}

	public final void setupBoard(boolean ceasefire)
	{
	}

	public final void showAttack(byte fromCol, byte fromRow, byte toCol, byte toRow, boolean playerSide)
	{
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
		HttpRequest.useProxy = t.settings[3];
		HttpRequest request = new HttpRequest(this);
		request.send("GET", server + "picture?id=" + general + "&name=" + urlEncode(t.loginName) + "&password="
				+ urlEncode(t.loginPassword));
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
			byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++)
			{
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
			switch (view)
			{
				case 0:
					g.setColor(0xC0A060);
					g.drawRect(4, 4, w - 9, h - 9);
					drawCentered(g, GameStrings.creditTexts[0], h / 2 - lineHeight);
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
					paintBox(g, (battleThread.label + " " + EVENT_TEXTS[battleThread.lastAmount - 6]).trim());
					break;
				case 18:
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
		short own = t.slotIds[t.activeUnit];
		String head = t.currentGroup == t.activeUnit || t.actionType == 22 ? prompt
				: t.generalNames[t.slotIds[t.currentGroup]];
		g.setColor(0x604020);
		g.fillRect(0, 0, w, top);
		g.setColor(0xFFFFFF);
		g.drawString(head, 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(t.currentYear + "年" + t.month + "月", w - 2, 1, Graphics.TOP | Graphics.RIGHT);
		for (int city = 1; city <= 46; city++)
		{
			int x = (city - 1) % MAP_COLUMNS * cellWidth;
			int y = top + (city - 1) / MAP_COLUMNS * lineHeight;
			short owner = t.cityOwners[city];
			if (owner == own && owner != 0)
			{
				g.setColor(0x203880);
				g.fillRect(x + 1, y, cellWidth - 2, lineHeight - 1);
			}
			g.setColor(FORCE_COLORS[owner == 0 ? 0 : t.findGroupIndex(owner)]);
			g.drawString(GameStrings.placeNames[city], x + cellWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			if (city == mapCity)
			{
				g.setColor(0xFFFFFF);
				g.drawRect(x, y - 1, cellWidth - 1, lineHeight);
			}
		}
		int y = top + 7 * lineHeight + 2;
		g.setColor(0xFFFFFF);
		short owner = t.cityOwners[mapCity];
		g.drawString(GameStrings.placeNames[mapCity] + " " + (owner == 0 ? "" : t.generalNames[owner]), 2, y,
				Graphics.TOP | Graphics.LEFT);
		y += lineHeight;
		if (t.targetIds[mapCity] != 0)
			g.drawString("太守 " + t.generalNames[t.targetIds[mapCity]], 2, y, Graphics.TOP | Graphics.LEFT);
		y += lineHeight;
		g.drawString(GameStrings.resourceNames[0] + t.gold[mapCity] + " " + GameStrings.resourceNames[1] + t.baseSpeed[mapCity]
				+ " 兵" + t.cityPower[mapCity], 2, y, Graphics.TOP | Graphics.LEFT);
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
		g.drawString(GameStrings.placeNames[t.actorId], 2, 1, Graphics.TOP | Graphics.LEFT);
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
				"太守 " + (t.targetIds[city] == 0 ? "" : t.generalNames[t.targetIds[city]]),
				GameStrings.resourceNames[0] + " " + t.gold[city] + "  " + GameStrings.resourceNames[1] + " " + t.baseSpeed[city],
				"兵力 " + t.cityPower[city] + "  城防 " + t.bonuses[city], "民忠 " + t.levels[city] + "  人口 " + t.cityGold[city],
				"开垦 " + t.unitRange[city] + "  商业 " + t.armorBonus[city], "防灾 " + t.unitFlags[city] + "  宝物 " + t.unitFlags2[city],
				"武将 " + t.unitCounts[city] };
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
			lines[i] = t.generalNames[id] + " " + t.cardAttack[id] + "/" + t.ability[id] + " " + t.generalStrength[id] + " "
					+ t.cardPriority[id];
		}
		String title = t.actionType == 22 ? GameStrings.selectSuccessorPrompt
				: t.actionType == 7 && !t.displayEnabled ? GameStrings.selectRecruitPrompt
				: GameStrings.placeNames[t.displayEnabled && !isMultiSelect() ? t.lastCity : t.actorId];
		drawList(g, title, lines, cursor);
		int w = getWidth();
		if (portrait != null)
		{
			int x = w - 2 - portrait.getWidth(), y = getHeight() - 2 - portrait.getHeight();
			g.drawImage(portrait, x, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xC0A060);
			g.drawRect(x - 1, y - 1, portrait.getWidth() + 1, portrait.getHeight() + 1);
		}
		int rows = (getHeight() - lineHeight - 4) / lineHeight;
		int first = cursor < rows ? 0 : cursor - rows + 1;
		for (int i = first; i < list.length && i < first + rows; i++)
			if (t.unitReady[list[i]])
			{
				g.setColor(0xFFFF40);
				g.fillRect(w - 8, lineHeight + 8 + (i - first) * lineHeight, 4, 4);
			}
		if (confirming)
			paintBox(g, "全部武将出发?");
	}

	/** The text of view 10, or a search result, in a box. */
	private void paintText(Graphics g, String text)
	{
		paintBox(g, text == null ? "" : text);
	}

	private String searchResult()
	{
		BattleThread t = battleThread;
		String text = GameStrings.messages[t.lastKind];
		if (t.lastKind == 1 || t.lastKind == 2 || t.lastKind == 4)
			return text + t.lastAmount;
		if (t.lastKind == 3)
			return text + " " + t.generalNames[t.altIds[t.actorId][t.actionTimers[t.actorId] - 1]];
		return text;
	}

	private void paintFactions(Graphics g)
	{
		BattleThread t = battleThread;
		String[] lines = new String[t.allyCandidateCount];
		for (int i = 0; i < lines.length; i++)
			lines[i] = t.generalNames[t.slotIds[t.extraFlags[i]]];
		drawList(g, GameStrings.actionNames[3][0], lines, cursor);
	}

	private void paintShop(Graphics g)
	{
		BattleThread t = battleThread;
		byte[] items = shopItems();
		String[] lines = new String[items.length];
		for (int i = 0; i < items.length; i++)
			lines[i] = GameStrings.weaponTypes[i / 4] + " " + t.equipmentNames[items[i]] + " " + t.equipmentPrices[items[i]];
		drawList(g, t.generalNames[t.currentUnit] + " " + GameStrings.resourceNames[0] + t.gold[t.actorId], lines, cursor);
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
		drawList(g, view == 16 ? GameStrings.exchangeRates[0] : GameStrings.placeNames[t.actorId] + " "
				+ GameStrings.resourceNames[0] + t.gold[t.actorId] + " " + GameStrings.resourceNames[1] + t.baseSpeed[t.actorId],
				lines, cursor);
	}

	/** A text in a framed box across the middle of the screen, wrapped to its width. */
	private void paintBox(Graphics g, String text)
	{
		int w = getWidth();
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
		int first = at < rows ? 0 : at - rows + 1;
		for (int i = first; i < items.length && i < first + rows; i++)
		{
			drawItem(g, items[i], 6, lineHeight + 4 + (i - first) * lineHeight, w - 8, i == at, false);
		}
	}
}

package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import evsaria.Evsaria;

/**
 * The game as Evsaria.startApp joins it, in a headless MicroEmulator device with record stores in
 * memory; keys go through GameCanvas.keyPressed.
 */
final class Game
{
	/**
	 * Key codes handed straight to GameCanvas.keyPressed; they must be the codes the canvas maps
	 * to these keys.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT = -6, CANCEL = -7;

	private static boolean deviceReady;

	final Evsaria midlet;
	final GameCanvas canvas;
	final BattleThread thread;

	/**
	 * Sets up the emulated device once per JVM, and later calls return at once. The memory record
	 * stores therefore outlive a Game, so a new Game reads what an earlier one saved.
	 */
	static synchronized void device()
	{
		if (deviceReady)
			return;
		EmulatorContext context = new EmulatorContext()
		{
			DisplayComponent dc = new NoUiDisplayComponent();
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// Through Class.getResourceAsStream, a name without a leading slash is looked up in
			// package unnamed.
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			// No platform request is ever carried out.
			public boolean platformRequest(String url) { return false; }
		};
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		deviceReady = true;
	}

	/**
	 * The canvas and the thread joined as startApp joins them and the scenario loaded, but the
	 * thread not started: a test runs the thread's code with run, as the game thread would.
	 */
	Game(int playerForce)
	{
		device();
		midlet = new Evsaria();
		canvas = new GameCanvas(midlet);
		thread = new BattleThread();
		thread.setDisplay(canvas);
		canvas.battleThread = thread;
		// A fixed seed, so the same keys give the same game on every run.
		thread.random = new java.util.Random(7);
		thread.loadResources();
		thread.playerForce = (byte)playerForce;
	}

	/** Runs thread code in a thread of its own, which stands for the game thread. */
	Thread run(Runnable code)
	{
		Thread game = new Thread(code);
		game.start();
		return game;
	}

	/** Waits until a message or event waits for a key. */
	void waitForMessage() throws Exception
	{
		// Waits up to 5 s (500 x 10 ms), then fails if no message came.
		for (int i = 0; i < 500 && canvas.message == null; i++)
			Thread.sleep(10);
		assertNotNull(canvas.message);
	}

	/** Starts the MIDlet and waits for the title menu. */
	Game() throws Exception
	{
		device();
		midlet = new Evsaria();
		midlet.startApp();
		Display display = Display.getDisplay(midlet);
		for (int i = 0; i < 200 && display.getCurrent() == null; i++)
			Thread.sleep(10);
		canvas = (GameCanvas)display.getCurrent();
		thread = canvas.battleThread;
		// Reseeded before the first key, so play from the title on repeats from run to run.
		thread.random = new java.util.Random(7);
		// FIRE leaves the splash screen; view 1 is the title.
		press(FIRE);
		waitFor(1);
	}

	/** A new game as the given lord (index in the title's list) and difficulty, up to his turn. */
	static Game newGame(int difficulty, int lord) throws Exception
	{
		Game game = new Game();
		// Difficulty and lord are chosen by DOWN presses from the top of each list.
		game.press(FIRE);
		game.press(DOWN, difficulty);
		game.press(FIRE);
		game.press(DOWN, lord);
		game.press(FIRE);
		game.untilPlayersTurn();
		return game;
	}

	void press(int keyCode, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	/** Dismisses the messages and events that wait for a key until the player's turn waits. */
	void untilPlayersTurn() throws Exception
	{
		// View 4 is the city map, where the turn's acting city is chosen.
		until(() -> canvas.view == 4 && thread.currentForce == thread.playerForce && thread.actionType == 0
				&& thread.phase == 0, "no turn for the player");
	}

	/** Dismisses the messages and events that wait for a key until reached holds with none shown. */
	void until(java.util.function.BooleanSupplier reached, String failure) throws Exception
	{
		// Allows at least 30 s (3000 x 10 ms, more with each press) before failing.
		for (int i = 0; i < 3000; i++)
		{
			// A waiting message or view 19 is dismissed first, so reached is tested only with
			// nothing shown.
			if (canvas.message != null || canvas.view == 19)
				press(FIRE);
			else if (reached.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError(failure);
	}

	/** From the command menu, runs the command of GameStrings.actionNames[category][index]. */
	void command(int category, int index) throws Exception
	{
		waitFor(6);
		// Screen 6 is the command menu. DOWN steps the category until it matches, then index more
		// DOWN presses pick the command.
		while (canvas.category != category)
			press(DOWN);
		press(FIRE);
		press(DOWN, index);
		press(FIRE);
	}

	/** Chooses the acting city on the map and opens its command menu. */
	void actIn(int city) throws Exception
	{
		waitFor(4);
		chooseCity(city);
		waitFor(6);
	}

	/** Moves the map cursor to the city and presses FIRE on it. */
	void chooseCity(int city) throws Exception
	{
		// Relies on RIGHT raising and LEFT lowering mapCity.
		while (canvas.mapCity < city)
			press(RIGHT);
		while (canvas.mapCity > city)
			press(LEFT);
		press(FIRE);
	}

	/** Presses and releases a key, then waits until the game thread has taken it. */
	void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// The game thread clears pendingKey when it takes the key; this waits up to 2 s for that.
		for (int i = 0; i < 200 && canvas.pendingKey != 0; i++)
			Thread.sleep(10);
		// Gives the thread time to act on the key before the caller looks at the screen.
		Thread.sleep(50);
	}

	/** Waits until the canvas shows the screen. */
	void waitFor(int screen) throws Exception
	{
		for (int i = 0; i < 500 && canvas.view != screen; i++)
			Thread.sleep(10);
		if (canvas.view != screen)
			throw new AssertionError("screen " + canvas.view + " instead of " + screen);
	}
}

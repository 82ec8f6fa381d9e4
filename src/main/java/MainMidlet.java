/*
 * Runs the MIDlet's menus as a state machine on one shared GameCanvas, and stores scores, options
 * and a saved game. startApp starts a thread that calls initialize, which loads the language
 * strings, reads or sets up the "s.dat" store, and waits for the MainCanvas intro to end before it
 * builds the commands and the main screen. setState turns a state code into a list or message on
 * the canvas and rebuilds the soft keys. commandAction uses the current state, previousState and
 * the selected entry to pick the next state. handleStart clears the running flag, which releases
 * the polling loop in startGame so the start menu can be shown.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet
		extends MIDlet
		implements CommandListener, Runnable
{
	/**
	 * Set in startApp and again in initialize; releaseScreens clears it.
	 */
	public static Display display;
	public static ScreenManager screenManager;
	/**
	 * Handed to ScreenManager; showMainScreen sets it to null just before that.
	 */
	private Screen screen;

	/**
	 * True only when the CHEATS_ENABLED application property equals "true", ignoring case.
	 */
	public static boolean cheatsEnabled = false;
	/**
	 * Set when the JAD_SK_PLACEMENT property is 1; it swaps the command priorities in
	 * createCommands and is passed to MainCanvas.
	 */
	public static boolean placementEnabled;

	/**
	 * State codes matched against state and previousState in setState and commandAction;
	 * GameState.nextState also returns them.
	 */
	public static final int ABOUT = 9;
	public static final int BACK = -4;
	public static final int ERROR = 35;
	public static final int HELP = 6;
	public static final int HIGHSCOREMENU = 30;
	public static final int HIGHSCORES = 31;
	public static final int HIGHSCORES2 = 32;
	public static final int IDLE = 0;
	public static final int LEVELSELECT = 46;
	public static final int LEVELSELECT2 = 45;
	public static final int LIST = 43;
	public static final int LOADING = 44;
	public static final int MESSAGE = 34;
	public static final int NEWGAME = 22;
	public static final int OPTIONS = 5;
	public static final int PAUSED = 4;
	public static final int PLAYGAME = 24;
	public static final int RESTART = 56;
	public static final int SCORE = 39;
	public static final int SPLASH = -3;
	public static final int SPLASH2 = 25;

	public static final int STARTGAME = 1;
	/**
	 * Starts at BACK so commandAction ignores every command until the first setState call.
	 */
	public int state = -4;
	/**
	 * The state that cancel returns to; setState records the old state only on a real change, and
	 * several of its cases overwrite it.
	 */
	private int previousState;

	public static MainMidlet instance;
	public static GameCanvas canvas;
	public static String version;

	public Command backCommand;
	public Command selectCommand;
	public Command cancelCommand;
	public Command startCommand;
	public Command exitCommand;
	public Command emptyCommand;
	public Command confirmCommand;


	/**
	 * volatile so that the polling loop in startGame sees the write made by handleStart when the
	 * two run on different threads.
	 */
	private volatile boolean running = true;
	/**
	 * Guards initGame so SoundPlayer is created only once.
	 */
	public static boolean initialized = false;
	private boolean hasSavedGame = false;
	/**
	 * message, messageLines and subtitle are set by the setStateWith* helpers and read by the
	 * MESSAGE, ERROR, LIST and LOADING cases of setState.
	 */
	public String message;
	public String[] messageLines;
	public String subtitle;

	/**
	 * True when the option screen was opened from the in-game menu (SPLASH2), false when it was
	 * opened from the start menu.
	 */
	public boolean resumeEnabled = false;
	/**
	 * Label picked in the in-game menu before the IDLE confirmation; used there both for the title
	 * and to choose the action.
	 */
	public String selectedItem;

	/**
	 * Indexed by the OPTION_ constants: sound, image cache and sound cache start on, unlock-all
	 * starts off. Record 3 stores one boolean per entry in this order.
	 */
	public static boolean[] optionFlags = { true, true, true, false };

	public static final int OPTION_SOUND = 0;

	public static final int OPTION_IMAGECACHE = 1;

	public static final int OPTION_SOUNDCACHE = 2;

	public static final int OPTION_UNLOCKALL = 3;

	/**
	 * Nine tables of four slots each; table t uses slots t*4 to t*4+3.
	 */
	public static final int HIGHSCORE_COUNT = 36;

	private String playerName;

	/**
	 * Parallel to highScores, slot for slot; record 2 stores both.
	 */
	private String[] highScoreNames;
	private int[] highScores;
	/**
	 * Stays -1 until startGame sets it to 0.
	 */
	public int lastScore = -1;
	public static boolean soundBlocked = false;
	public static boolean pendingVibration = false;

	public final void createCommands()
	{
		int rightPriority;
		int leftPriority;

		// MIDP gives priority to lower numbers, so placement decides whether back-type or
		// select-type commands get priority 1.
		if (MainMidlet.placementEnabled)
		{
			rightPriority = 2;
			leftPriority = 1;
		}
		else
		{
			rightPriority = 1;
			leftPriority = 2;
		}

		// Labels come from the Strings table, so this must run after Strings.load in initialize.
		backCommand = new Command(Strings.get(55), 1, leftPriority);

		selectCommand = new Command(Strings.get(95), 1, rightPriority);

		cancelCommand = new Command(Strings.get(33), 1, leftPriority);
		startCommand = new Command(Strings.get(97), 1, leftPriority);
		exitCommand = new Command(Strings.get(41), 1, leftPriority);
		emptyCommand = new Command("", 1, rightPriority);

		new Command(Strings.get(138), 1, rightPriority);
		new Command(Strings.get(92), 1, leftPriority);

		confirmCommand = new Command(Strings.get(42), 1, rightPriority);
	}

	public MainMidlet()
	{
		// Set first because readAppProperties reads through instance.getAppProperty.
		instance = this;

		Font.getDefaultFont();

		Font.getFont(64, 1, 16);
		Font.getFont(64, 1, 8);

		readAppProperties();
	}

	/**
	 * Can be called more than once; only the first call creates the SoundPlayer.
	 */
	public static final void initGame() {
		if (!initialized) {
			initialized = true;
			new SoundPlayer();
		}
	}

	public final void startApp() {
		if (display == null) {
			// initialize waits for the intro screen, so it runs off the host's thread
			display = Display.getDisplay(this);
			new Thread(this).start();
		}
	}

	public final void initialize()
	{
		// Fetched again here because this runs on the thread that startApp started.
		display = Display.getDisplay(this);
		version = getAppProperty("MIDlet-Version");
		// If the language data fails to load, the error is dropped and Strings keeps whatever it
		// holds.
		try {
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));
			Strings.load(input);
			input.close();
    	} catch (Exception localException) {}
		// Sound defaults to on when the settings can't be read.
		boolean bool = true;
		try {
    		// The arrays must exist before loadSettings, which may fill them with default entries.
    		highScoreNames = new String[HIGHSCORE_COUNT];
    		highScores = new int[HIGHSCORE_COUNT];
    	} catch (Exception localException) {}
		try {
			loadSettings();
			loadOptions();
			bool = optionFlags[OPTION_SOUND];
		} catch (Exception localException) {}
		try {
    		// MainCanvas shows the intro; polling every 500 ms until MainCanvas.running clears
    		// delays the commands and main screen until the intro ends.
    		new MainCanvas(instance, 4, placementEnabled, 208, bool);
    		while (MainCanvas.running)
    		{
    			try
    			{
    				Thread.sleep(500L);
    			}
    			catch (Exception localException1) {}
    	    }
    	}
    	catch (Exception localException) {}
		createCommands();
		showMainScreen();
	}

	public static final void readAppProperties()
	{
		String str;
		// The carrier and device ids are parsed but not stored; parseInt throws
		// NumberFormatException for a non-numeric value, and that escapes from the constructor.
		if ((str = readProperty("SWP-Carrier-Id")) != null)
		{
			Integer.parseInt(str);
		}
		if ((str = readProperty("SWP-Device-Id")) != null)
		{
			Integer.parseInt(str);
		}
		if (((str = readProperty("JAD_SK_PLACEMENT")) != null) &&
			(Integer.parseInt(str) == 1))
		{
			placementEnabled = true;
		}
		readProperty("SWP-Server");

		cheatsEnabled = ((str = readProperty("CHEATS_ENABLED")) == null) ? 
			false : 
			str.toLowerCase().equals("true");
	}

	/**
	 * Returns the trimmed property value, or null when the property is absent.
	 */
	public static final String readProperty(String paramString)
	{
		String str;
		if ((str = instance.getAppProperty(paramString)) != null)
		{
			str = str.trim();
		}
		return str;
	}

	public final void showMainScreen()
	{
		// A new canvas replaces the static one that setState and commandAction use.
		canvas = new GameCanvas(this);
		screen = null;

		canvas.state = 4;
		screenManager = new ScreenManager(this, screen, canvas);
		display.setCurrent(canvas);

		// Needs the score arrays from initialize; if the record can't be read, the values set by
		// loadSettings remain.
		loadHighScores();
		screenManager.show();
	}

	public final void pauseApp()
	{
		try
		{
			// While the intro canvas runs, pausing leaves the game state alone; otherwise the
			// timers and flags are zeroed.
			if (MainCanvas.running)
			{
				return;
			}
			GameState.elapsed = 0;
			GameState.counter = 0;
			GameState.flags = 0;
			if (GameState.levelIndex != 20)
			{
				return;
			}
		}
		catch (Exception localException) {}
	}

	/**
	 * Once instance is null, readProperty can no longer be called.
	 */
	public final void destroyApp(boolean unconditional)
	{
		SoundPlayer.stop();
		releaseScreens();
		instance.notifyDestroyed();
		instance = null;
	}

	public final void releaseScreens()
	{
		if (screen != null)
		{
			screen = null;
		}
		if (canvas != null)
		{
			canvas = null;
		}
		display = null;
	}

	/**
	 * Maps a start-menu label to a state, or -1 when nothing matches; setState then falls into its
	 * default case. Matching is by label, so the order of Strings.startMenu only affects how the
	 * menu looks.
	 */
	private final int stateForCommand(String label)
	{
		int newState = -1;
		if (label.equals(Strings.get(131)))
		{
			GameState.reset();
			GameState.mode = 0;
			GameState.selectedLevel = 6;
			// When readGameState reports a saved game, the player gets the LEVELSELECT2 choice;
			// otherwise the flow goes straight to NEWGAME.
			hasSavedGame = readGameState(false);
			if (hasSavedGame) {
				newState = LEVELSELECT2; 
			}
			else {
				newState = NEWGAME;
			}
		}
		else if (label.equals(Strings.get(50)))
		{
			GameState.reset();
			GameState.mode = 1;
			GameState.selectedLevel = 6;
			newState = LEVELSELECT;
		}
		else if (label.equals(Strings.get(72)))
		{
			newState = HIGHSCOREMENU;
		}
		else if (label.equals(Strings.get(98)))
		{
			// Opened from the start menu, so leaving the options does not mark a resume.
			resumeEnabled = false;
			newState = PAUSED;
		}
		else if (label.equals(Strings.get(28)))
		{
			newState = ABOUT;
		}
		else if (label.equals(Strings.get(59)))
		{
			newState = OPTIONS;
		}
		else if (label.equals(Strings.get(55)))
		{
			newState = IDLE;
		}
		return newState;
	}

	/**
	 * The message fields are set before setState so that its case can read them.
	 */
	public final void setStateWithMessage(int newState, String message)
	{
		this.message = message;
		setState(newState);
	}

	public final void setStateWithSubtitle(int newState, String message, boolean flag, String subtitle)
	{
		this.message = message;
		this.subtitle = subtitle;
		setState(newState);
	}

	public final void setStateWithOptions(int newState, String[] messageLines, boolean flag, String subtitle)
	{
		this.messageLines = messageLines;
		this.subtitle = subtitle;
		setState(newState);
	}

	public final void setState(int newState)
	{
		String[] items = null;
		String text = null;
		String title = null;
		boolean repaintNow = true;
		boolean start = false;
		boolean select = false;
		boolean back = false;
		boolean cancel = true;
		// Every transition first sets the canvas state to 3; only PLAYGAME sets 2.
		canvas.state = 3;
		// Re-entering the same state, as PAUSED does after each toggle, keeps the original return
		// target.
		if (newState != state) {
			previousState = state;
		}
		switch (newState) {
		case SPLASH: {
			text = Strings.splashText;
	  	 } break;
		case IDLE: {
			// Coming from the in-game menu, the question names the chosen item; otherwise it uses
			// label 55.
			if (previousState == SPLASH2) {
				title = selectedItem + " ?";
			} else {
				title = Strings.get(55) + " ?";
			}
			items = Strings.homeMenu;
			select = true;
	  	 } break;
		case STARTGAME: {
			title = Strings.get(128);
			// With no first image loaded, GameState is switched inactive before the start menu
			// appears.
			if (canvas.images[0] == null) {
				GameState.setActive(false);
			}
			items = Strings.startMenu;
			back = true;
			select = true;
			cancel = false;
	  	 } break;
		case PAUSED: {
			title = Strings.get(98);
			// each option shows its "on" or "off" label
			items = new String[3];
			for (int i = 0; i < 3; i++)
			{
				items[i] = optionFlags[i] ? Strings.onLabels[i] : Strings.offLabels[i];
			}
			select = true;
			cancel = true;
	  	 } break;
		case OPTIONS: {
			items = Strings.optionsMenu;
			select = true;
	  		// levelIndex -1 means no level is running, so cancel goes back to the start menu;
	  		// otherwise it goes to the in-game menu.
	  		if (GameState.levelIndex == -1) {
	  			previousState = STARTGAME;
	  		} else {
	  			previousState = SPLASH2;
	  		}
			title = Strings.get(59);
	  	 } break;
		case HELP: {
			// The title is the entry chosen on the OPTIONS list; label 60 selects the help text,
			// label 170 selects string 173, and anything else selects string 174.
			title = canvas.getSelectedOption();
			if (title.equals(Strings.get(60))) {
				text = Strings.helpText;
			} else if (title.equals(Strings.get(170))) {
				text = Strings.get(173);
			} else 
				text = Strings.get(174);
	  	 } break;
		case ABOUT: {
			title = Strings.get(28);
			// Fills the placeholders of string 29 with the version and fixed values.
			text = Strings.get(29, new String[] { "" + version, "78", "$Name:  $", "20051025", 
				"1305" });
	  	 } break;
		case NEWGAME: {
			title = Strings.get(59);
			// Rewriting RESTART to STARTGAME keeps cancel from returning to the restart
			// confirmation.
			if (previousState == RESTART) {
				previousState = STARTGAME;
			}
			select = true;
			cancel = true;
			text = Strings.get(64) + Strings.get(65) + Strings.get(67) + Strings.get(68);
		} break;
		case PLAYGAME: {
			// With no level loaded the game is started, and any exception from that is dropped;
			// otherwise the current level resumes.
			if (GameState.levelIndex == -1) {
				try {
					canvas.startGame();
				} catch (Exception localException) {}
			} else 
				canvas.resume();
			canvas.state = 2;
			start = true;
			cancel = false;
	  	 } break;
		case SPLASH2: {
			GameState.setPhase(13);
			items = Strings.pauseMenu;
			title = Strings.get(97);
			// Cancel from the in-game menu resumes play.
			previousState = PLAYGAME;
			select = true;
	  	 } break;
		case HIGHSCOREMENU: {
			title = Strings.get(72);
			items = Strings.highScoreMenu;
			previousState = STARTGAME;
			select = true;
			repaintNow = false;
		} break;
		case HIGHSCORES: {
			title = Strings.get(131);
			// Table 0 is the overall table; HIGHSCORES2 uses table selectedLevel+1, so level 2
			// reads slots 12 to 15.
			text = buildScoreText(true, 0);
			select = true;
			cancel = false;
			repaintNow = false;
		} break;
		case HIGHSCORES2: {
			title = Strings.levelNames[GameState.selectedLevel];
			text = buildScoreText(true, GameState.selectedLevel + 1);
			select = true;
			cancel = false;
			repaintNow = false;
		} break;
		case MESSAGE: {
			previousState = STARTGAME;
			text = message;
	  	 } break;
		case ERROR: {
			text = message;
			cancel = false;
			// Back is the only command here, and commandAction exits the application on it.
			back = true;
	  	 } break;
		case SCORE: {
			// No commands are added, and commandAction also ignores select and cancel in SCORE.
			cancel = false;
			select = false;
			text = GameState.statusText;
	  	 } break;
		case LIST: {
			items = messageLines;
			title = subtitle;
			select = true;
			cancel = false;
			repaintNow = false;
		} break;
		case LOADING: {
			text = message;
			title = subtitle;
			select = true;
			cancel = false;
			// While the text is still the loading banner, select is withheld, so the player can't
			// move on before loading finishes.
			if (text.startsWith("\n\n" + Strings.loadingText)) {
				select = false;
			}
		} break;
		case LEVELSELECT2: {
			title = Strings.get(131);
			items = Strings.levelMenu;
			cancel = true;
			select = true;
			previousState = STARTGAME;
		} break;
		case LEVELSELECT: {
			title = Strings.get(50);
			// With unlock-all off, only these six fixed labels are offered.
			if (optionFlags[OPTION_UNLOCKALL]) {
				items = Strings.levelNames;
			} else {
				items = new String[] {
					Strings.get(49),
					Strings.get(54),
					Strings.get(75),
					Strings.get(169),
					Strings.get(58),
					Strings.get(47) };
			}
			cancel = true;
			select = true;
			// The remap tells commandAction's LEVELSELECT case which path is active: STARTGAME
			// leads to NEWGAME, anything else leads to HIGHSCORES2.
			previousState = 
				(previousState == HIGHSCORES2) ? HIGHSCOREMENU : 
					(previousState == NEWGAME) ? STARTGAME : previousState;
	  	 } break;
		case RESTART: {
			title = Strings.get(115);
			text = Strings.get(114);
			select = true;
		} break;
		default: {
		} break;
		}
		Displayable localDisplayable = canvas;
		// Only states that have a list or text change what the canvas shows; full screen is
		// applied on a state change, or on every LOADING update, when no level is loaded or the
		// state is SCORE.
		if ((items != null) || (text != null))
		{
			canvas.messageOnly = true;
			if (items != null) {
				canvas.showOptions(title, items, false);
			} else {
				canvas.showMessage(title, text);
			}
			if (((newState != state) || (newState == LOADING))) {
				canvas.setFullScreen(GameState.levelIndex == -1 || newState == SCORE);
			}
		}
		// All six commands are removed and then re-added from the flags, so no soft key from the
		// previous state is left behind.
		localDisplayable.removeCommand(startCommand);
		localDisplayable.removeCommand(selectCommand);
		localDisplayable.removeCommand(cancelCommand);
		localDisplayable.removeCommand(backCommand);
		localDisplayable.removeCommand(emptyCommand);
		localDisplayable.removeCommand(confirmCommand);
		if (start) {
			localDisplayable.addCommand(startCommand);
		}
		if (select) {
			// PAUSED uses the confirm label because select toggles an option instead of leaving
			// the screen.
			localDisplayable.addCommand(newState == PAUSED ? 
				confirmCommand : selectCommand);
		}
		if (cancel) {
			localDisplayable.addCommand(cancelCommand);
		}
		if (back) {
			localDisplayable.addCommand(backCommand);
		}
		// When cancel is the only command, the blank command fills the other soft key; MESSAGE,
		// for example, ends up with cancel plus the blank command.
		if (cancel && !back && !select && !start) {
			localDisplayable.addCommand(emptyCommand);
		}
		canvas.repaint();
		// States that clear repaintNow (score tables and lists) skip the immediate serviceRepaints;
		// state is still set afterwards either way.
		if (repaintNow)
		{
			state = newState;
			if (localDisplayable == canvas) {
				canvas.serviceRepaints();
			}
		}
		// The listener is set again on each transition.
		localDisplayable.setCommandListener(this);
		state = newState;
	}

	/**
	 * synchronized so that command events are handled one at a time; SPLASH and the initial BACK
	 * state ignore all input.
	 */
	public final synchronized void commandAction(Command command, Displayable displayable)
	{
		if ((state == SPLASH) || (state == BACK)) {
			return;
		}
		try
		{
			boolean selectPressed = false;
			boolean changeScreen = false;
			int nextState = state;
			String selected = null;
			canvas.busy = false;
			canvas.touchCount = 0;

			// The list position and label are read before any state changes, because the switch
			// below depends on them.
			int index = canvas.listPos;
			selected = canvas.getSelectedOption();

			if (command == selectCommand || command == confirmCommand || command == List.SELECT_COMMAND)
			{
				selectPressed = true;
				switch (state)
				{
				case IDLE:
					// Position 0 becomes cancel, so the cancel branch below returns to
					// previousState.
					if (index == 0)
					{
						command = cancelCommand;
					}
					else if (previousState == SPLASH2)
					{
						if (selectedItem.equals(Strings.get(104)))
						{
							GameState.reset(2);
							nextState = PLAYGAME;
						}
						else
						{
							canvas.enterMenu();
							nextState = STARTGAME;
						}
					}
					else
					{
						// Confirming anywhere else closes the application; changeScreen stops
						// setState from running on the released canvas.
						destroyApp(true);
						changeScreen = true;
					}
					break;

				case STARTGAME:
					SoundPlayer.stop();
					nextState = stateForCommand(selected);
					break;

				case PAUSED:
					nextState = PAUSED;
					// Stays on PAUSED; setState keeps the earlier previousState because the state
					// does not change.
					toggleOptionAt(index);
					break;

				case OPTIONS:
					nextState = HELP;
					break;

				case NEWGAME:
					nextState = PLAYGAME;
					break;

				case SPLASH2:
					// Label 105 acts as cancel and returns to PLAYGAME; a label that matches
					// nothing redisplays the menu.
					if (selected.equals(Strings.get(105)))
					{
						command = cancelCommand;
					}
					else if (selected.equals(Strings.get(98)))
					{
						resumeEnabled = true;
						nextState = PAUSED;
					}
					else if (selected.equals(Strings.get(57)))
					{
						selectedItem = Strings.get(57);
						nextState = IDLE;
					}
					else if (selected.equals(Strings.get(59)))
					{
						nextState = OPTIONS;
					}
					else if (selected.equals(Strings.get(118)))
					{
						// Shows LOADING directly, and changeScreen skips the setState call at the
						// end.
						GameState.levelIndex = 7;
						setStateWithSubtitle(LOADING, LevelLoader.getSubtitle(), false, null);

						changeScreen = true;
					}
					else if (selected.equals(Strings.get(104)))
					{
						selectedItem = Strings.get(104);
						nextState = IDLE;
					} break;

				case HIGHSCOREMENU:
					if (selected.equals(Strings.get(131)))
					{
						nextState = HIGHSCORES;
					}
					else
					{
						nextState = LEVELSELECT;
					}
					break;

				case HIGHSCORES:
					if (previousState == HIGHSCOREMENU)
					{
						nextState = previousState;
					}
					else
					{
						nextState = STARTGAME;
					}
					break;

				case HIGHSCORES2:
					if (previousState == LEVELSELECT)
					{
						nextState = previousState;
					}
					else
					{
						nextState = STARTGAME;
					}
					break;

				case SCORE:
					return;

				case LIST:
					// GameState decides the next state from the list position; for anything other
					// than PLAYGAME no setState call is made here.
					if ((nextState = GameState.nextState(index)) != PLAYGAME)
					{
						changeScreen = true;
					}
					break;

				case LOADING:
					if ((nextState = GameState.nextState(-1)) != PLAYGAME && nextState != SPLASH2)
					{
						changeScreen = true;
					}
					break;

				case LEVELSELECT2:
					if (selected.equals(Strings.get(43)))
					{
						// Label 43 loads the saved game before NEWGAME; label 91 asks for the
						// restart confirmation.
						readGameState(true);
						nextState = NEWGAME;
					}
					else if (selected.equals(Strings.get(91)))
					{
						nextState = RESTART;
					} break;

				case LEVELSELECT:
					// The list position becomes the level index used by HIGHSCORES2 and the game.
					GameState.selectedLevel = index;
					if (previousState == STARTGAME)
					{
						nextState = NEWGAME;
					}
					else
					{
						nextState = HIGHSCORES2;
					} break;

				case RESTART:
					GameState.reset();
					// The saved game is reset and cleared before the new game starts.
					GameState.clear();
					nextState = NEWGAME;
					break;

				default:
					changeScreen = true;
					break;
				}
			}
			if (command == cancelCommand)
			{
				// SCORE ignores cancel; every other state returns to previousState unless it is
				// overridden below.
				if (state == SCORE) {
					return;
				}
				nextState = previousState;
				if (state == PAUSED)
				{
					if (resumeEnabled)
					{
						nextState = SPLASH2;
					}
					else
					{
						nextState = STARTGAME;
					}
				}
				// For PAUSED the levelIndex test decides the target: -1 goes to STARTGAME,
				// anything else to SPLASH2. Leaving also releases up to nine sprite entries using
				// the cache flags, saves the options and applies the sound flag.
				if (state == PAUSED)
				{
					if (GameState.levelIndex == -1)
					{
						nextState = STARTGAME;
					}
					else
					{
						nextState = SPLASH2;
					}
					for (int j = 0; j < 9; j++)
					{
						if (GameState.spriteList[j] != null)
						{
							Sprites.release(GameState.spriteList[j], optionFlags[OPTION_IMAGECACHE], 
								optionFlags[OPTION_SOUNDCACHE]);
						}
					}
					saveOptions();
					SoundPlayer.setSoundEnabled(optionFlags[OPTION_SOUND]);
				}
			}
			else if (command == startCommand)
			{
				nextState = SPLASH2;
			}
			else if (command == backCommand)
			{
				// Back on an error screen exits; elsewhere it leads to the IDLE confirmation.
				if (state == ERROR)
				{
					changeScreen = true;
					destroyApp(true);
				}
				else
				{
					nextState = IDLE;
				}
			}
			else if ((command != exitCommand) && (!selectPressed))
			{
				changeScreen = true;
			}
			if (!changeScreen) {
				setState(nextState);
			}
		}
		catch (Exception localException3) {}
	}

	/**
	 * Reads four consecutive slots, table*4 to table*4+3. Table 1 gives "1. s4", "2. s5", "3. s6",
	 * a blank line, then labels 167 and 116 with s7. Only the score values are printed, and
	 * callers pass true.
	 */
	private final String buildScoreText(boolean withScores, int table)
	{
		int[] scores = null;
		if (withScores)
		{
			scores = highScores;
		}
		StringBuffer localStringBuffer = new StringBuffer();
		int i = 0;
		localStringBuffer.append("\n");
		for (i = 0; i < 4; i++)
		{
			if (i < 3)
			{
				localStringBuffer.append(i + 1 + ". ");
			}
			else
			{
				localStringBuffer.append(Strings.get(167) + 
					" " + Strings.get(116) + ": ");
			}
			localStringBuffer.append(scores[(table * 4 + i)] + "\n");
			if (i == 2)
			{
				localStringBuffer.append("\n");
			}
		}
		return localStringBuffer.toString();
	}

	/**
	 * Walks slots 2 down to 0, moving each lower score down one place. With table scores 50, 30,
	 * 10 and new score 40, the table becomes 50, 40, 30, then slot 3 is set to 40. Tables of 9 or
	 * more are ignored.
	 */
	public final void addHighScore(String name, int score, int table)
	{
		if (table < 9)
		{
			int i = 0;
			for (i = 2; i >= 0; i--)
			{
				int j = table * 4 + i;
				if (score > highScores[j])
				{
					highScores[(j + 1)] = highScores[j];
					highScoreNames[(j + 1)] = highScoreNames[j];
					highScores[j] = score;
					highScoreNames[j] = name;
				}
			}
			// the fourth slot of each table always holds the latest score
			int index = table * 4 + 4 - 1;
			highScores[index] = score;
			highScoreNames[index] = name;

			saveHighScores();
		}
	}

	/**
	 * true flips sound; false saves the options instead of flipping. Either way the current flag
	 * is applied to SoundPlayer.
	 */
	public final void toggleSound(boolean toggle)
	{
		if (toggle)
		{
			optionFlags[OPTION_SOUND] = (!optionFlags[OPTION_SOUND]);
		}
		else
		{
			saveOptions();
		}
		SoundPlayer.setSoundEnabled(optionFlags[OPTION_SOUND]);
	}

	/**
	 * Returns true when the store is set up and GameState.recordSize reports at least 5120.
	 */
	private final boolean loadSettings()
	{
		boolean bool = false;
		byte[] localRecord;
		// record 1 holds a marker that is written once the store is set up
		if (((localRecord = GameState.readRecord("s.dat", 1)) != null) && 
			(localRecord.length == 4) && 
			(localRecord[0] == 1) && 
			(localRecord[1] == 1) && 
			(localRecord[2] == 1) && 
			(localRecord[3] == 1))
		{
			bool = true;
		}
		else
		{
			// Otherwise the store is rebuilt: the score arrays from initialize get "XXX"/0
			// entries, and records 2, 3 and 4 are written before the marker. A setup that stops
			// partway therefore fails the check on the next run.
			GameState.deleteRecord("s.dat");
			for (int j = 0; j < HIGHSCORE_COUNT; j++)
			{
				highScoreNames[j] = "XXX";
				highScores[j] = 0;
			}
			playerName = "";
			if ((saveHighScores()) && (saveOptions()) && 
				GameState.writeRecord("s.dat", 4, new byte[2048]))
			{
				if (GameState.writeRecord("s.dat", 1, new byte[] { 1, 1, 1, 1 }))
				{
					bool = true;
				}
			}
		}
		if ((bool) && (GameState.recordSize("s.dat") < 5120))
		{
			bool = false;
		}
		return bool;
	}

	/**
	 * Record 2 holds 36 UTF name and int score pairs, then the player name; saveHighScores writes
	 * this layout, so both must change together. A read error leaves the earlier entries loaded.
	 */
	private final void loadHighScores()
	{
		try
		{
			DataInputStream localDataInputStream = GameState.openRecord("s.dat", 2);

			for (int j = 0; j < HIGHSCORE_COUNT; j++)
			{
				highScoreNames[j] = localDataInputStream.readUTF();
				highScores[j] = localDataInputStream.readInt();
			}
			playerName = localDataInputStream.readUTF();
			localDataInputStream.close();
		}
		catch (Exception localException) {}
	}

	private final boolean saveHighScores()
	{
		boolean bool = false;
		try
		{
			ByteArrayOutputStream localByteArrayOutputStream;
			DataOutputStream localDataOutputStream;

			localDataOutputStream = 
				new DataOutputStream(localByteArrayOutputStream = 
					new ByteArrayOutputStream());

			for (int j = 0; j < HIGHSCORE_COUNT; j++)
			{
				localDataOutputStream.writeUTF(highScoreNames[j]);
				localDataOutputStream.writeInt(highScores[j]);
			}
			localDataOutputStream.writeUTF(playerName);
			bool = GameState.writeRecord("s.dat", 2, localByteArrayOutputStream.toByteArray());
		}
		catch (Exception localException) {}
		return bool;
	}

	/**
	 * Record 3 holds one boolean per option flag, in index order; returns whether the write
	 * succeeded.
	 */
	public final boolean saveOptions()
	{
		boolean bool = false;
		ByteArrayOutputStream localByteArrayOutputStream = null;
		DataOutputStream localDataOutputStream = null;
		try
		{
			localByteArrayOutputStream = new ByteArrayOutputStream();
			localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
			for (int i = 0; i < optionFlags.length; i++) {
				localDataOutputStream.writeBoolean(optionFlags[i]);
			}
			bool = GameState.writeRecord("s.dat", 3, localByteArrayOutputStream.toByteArray());
		}
		catch (Exception localException1) {}
		finally
		{
			try
			{
				if (localByteArrayOutputStream != null)
				{
					localByteArrayOutputStream.close();
				}
				if (localDataOutputStream != null)
				{
					localDataOutputStream.close();
				}
			}
			catch (Exception localException2) {}
		}
		return bool;
	}

	/**
	 * With no record the defaults remain; a short record stops at the first missing flag, and the
	 * flags before it stay loaded.
	 */
	private final void loadOptions()
	{
		DataInputStream localDataInputStream = null;
		try
		{
			if ((localDataInputStream = GameState.openRecord("s.dat", 3)) != null) {
				for (int i = 0; i < optionFlags.length; i++) {
					optionFlags[i] = localDataInputStream.readBoolean();
				}
			}
		}
		catch (Exception localException1) {}
		finally
		{
			try
			{
				if (localDataInputStream != null)
				{
					localDataInputStream.close();
				}
			}
			catch (Exception localException2) {}
		}
	}

	/**
	 * Record 4 holds the saved game; decode reports whether it restored one.
	 */
	private final boolean readGameState(boolean after)
	{
		return GameState.decode(GameState.openRecord("s.dat", 4), after);
	}

	public final boolean saveGameState()
	{
		return GameState.writeRecord("s.dat", 4, GameState.encode(false));
	}

	public final void run() {
		initialize();
	}

	private final void toggleOptionAt(int optionIndex)
	{
		// An index past the flag array is not flipped but is still saved.
		if (optionIndex < optionFlags.length) {
			optionFlags[optionIndex] = (!optionFlags[optionIndex]);
		}
		if (optionIndex == OPTION_SOUND)
		{
			// Saves and applies the new sound flag; turning sound on plays sound 5 as feedback.
			toggleSound(false);
			if (optionFlags[optionIndex])
			{
				vibrate(5);
			}
		}
		saveOptions();
	}

	/**
	 * A result of 0 sets up GameState, the options and sound, starts loading, and clears running
	 * so startGame can go on. Results 1, 3 and 4 show string 106, result 2 shows string 90, and
	 * any other result shows string 8, all on the ERROR screen.
	 */
	public final void handleStart(int result, String str)
	{
		if (result == 0)
		{
			screenManager.setMode(1, 1);

			GameState.init(this);
			GameState.canvas = canvas;

			GameState.setActive(true);
			loadOptions();
			initGame();

			SoundPlayer.setSoundEnabled(optionFlags[OPTION_SOUND]);
			canvas.startLoading(1, 5000);
			running = false;

			return;
		}

		String text;
		switch (result)
		{
			case 1: 
				text = Strings.get(106);
			break;

			case 2: 
				text = Strings.get(90);
			break;

			case 3: 
				text = Strings.get(106);
			break;

			case 4: 
				text = Strings.get(106);
			break;

			default: 
				text = Strings.get(8);
		}
		
		setStateWithMessage(ERROR, text);
	}

	/**
	 * Negative amounts are ignored; otherwise the pending flag clears, and the sound plays only
	 * when it is not blocked and sound is on.
	 */
	public static final void vibrate(int amount) {
		if (amount >= 0) {
			if (pendingVibration) {
				pendingVibration = false;
			}
			if ((!soundBlocked) && (optionFlags[OPTION_SOUND])) {
				SoundPlayer.play(amount, 0);
			}
		}
	}

	public final void startGame()
	{
		lastScore = 0;

		GameState.setLoaded(true);
		GameState.setActive(false);

		// Polls every 100 ms until handleStart clears running.
		while (running)
		{
			try
			{
				Thread.sleep(100L);
			} catch (Exception localException) {}
		}
		System.gc();
		Thread.yield();

		canvas.state = 3;
		canvas.init();
		canvas.resume();

		// The seven labels match stateForCommand and become the start menu.
		String[] menuItems = new String[10];
		int i = 0;
		menuItems[i++] = Strings.get(131);
		menuItems[i++] = Strings.get(50);
		menuItems[i++] = Strings.get(72);
		menuItems[i++] = Strings.get(98);
		menuItems[i++] = Strings.get(59);
		menuItems[i++] = Strings.get(28);
		menuItems[i++] = Strings.get(55);

		Strings.startMenu = new String[7];
		System.arraycopy(menuItems, 0, Strings.startMenu, 0, 7);

		setState(STARTGAME);
	}

	public final void drawProgressBar(Graphics graphics, int x, int y, int width, int height)
	{
		int filled = 0;
		graphics.setColor(2237081);
		graphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, height, height);
		// The fill scales progress to the bar width, and limits[0] must be nonzero: progress 30 of
		// 120 with width 100 gives 25, drawn 27 wide from x-1. Anchor 17 is HCENTER|TOP, which
		// centres the loading text below the bar.
		filled = (screenManager.progress * width) / 
			screenManager.limits[0];
		graphics.setColor(15906560);
		graphics.fillRoundRect(x - 1, y - 1, filled + 2, height + 2, height, height);
		graphics.drawString(Strings.loadingText, GameCanvas.screenWidth / 2, y + height + 5, 17);
	}
}

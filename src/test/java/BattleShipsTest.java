/*
 * Starts the MIDlet once, headless in MicroEmulator, and drives its lobby by calling commandAction
 * and keyPressed directly, then polling lobby.state. Opponents are BlueCove thread-local stacks
 * numbered 1 to 5. Each is created on first use, cached in stacks and run in an Opponent thread
 * whose get returns what act returned or rethrows what it threw. All tests share the one MIDlet
 * and its lobby, and each Bluetooth test ends by pressing the left soft key.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;

/** The lobby's jobs, through the program as MicroEmulator starts it; opponents are further emulated handsets. */
public class BattleShipsTest {
	
	private static BattleShips game;
	private static BluetoothLobbyCanvas lobby;
	private static Displayable firstScreen;
	/**
	 * Cached stack IDs indexed by handset number; the loops use indexes 1 to 5 only.
	 */
	private static Object[] stacks = new Object[6];
	
	/** Opponent handset n (named EmuDevice0B100000000n): its own Bluetooth stack, in a thread of its own. */
	private abstract static class Opponent extends Thread {
		private int n;
		private Object result;
		private Exception error;
		
		/**
		 * The thread starts in the constructor, so an anonymous subclass's act begins at once and
		 * can use final locals it captured.
		 */
		Opponent(int n) {
			this.n = n;
			start();
		}
		
		public void run() {
			try {
				BlueCoveImpl.useThreadLocalBluetoothStack();
				// The first use of a number creates a stack with that device ID, so the handset
				// keeps the same name and address across tests.
				if(stacks[n] == null) {
					BlueCoveImpl.setConfigProperty("bluecove.deviceID", "" + n);
					LocalDevice.getLocalDevice();
					stacks[n] = BlueCoveImpl.getThreadBluetoothStackID();
				}
				BlueCoveImpl.setThreadBluetoothStackID(stacks[n]);
				result = act(LocalDevice.getLocalDevice());
			}
			catch (Exception e) {
				error = e;
			}
		}
		
		abstract Object act(LocalDevice local) throws Exception;
		
		Object get() throws Exception {
			// Waits at most 20 s; a thread still running by then gives a null result rather than
			// an error.
			join(20000);
			if(error != null) {
				throw error;
			}
			return result;
		}
	}
	
	@BeforeClass
	public static void start() throws Exception {
		BlueCoveImpl.useThreadLocalBluetoothStack();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "BattleShips" });
		game = (BattleShips) MIDletBridge.getCurrentMIDlet();
		lobby = game.lobby;
		firstScreen = menu();
		// Creates the game's own stack in this thread. The next line makes it the default, so
		// threads the game starts use it without choosing a stack.
		game.devices.getLocalName();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}
	
	private static List menu() throws InterruptedException {
		// Polls for up to 5 s (50 × 100 ms) until a List is the current screen.
		for(int i = 0; i < 50 && !(Display.getDisplay(game).getCurrent() instanceof List); i++) {
			Thread.sleep(100);
		}
		return (List) Display.getDisplay(game).getCurrent();
	}
	
	private static void choose(int item) throws InterruptedException {
		List menu = menu();
		menu.setSelectedIndex(item, true);
		game.commandAction(List.SELECT_COMMAND, menu);
	}
	
	private static void await(int state) throws InterruptedException {
		// Polls for up to 10 s, then fails if the state was never reached.
		for(int i = 0; i < 100 && lobby.state != state; i++) {
			Thread.sleep(100);
		}
		assertEquals(state, lobby.state);
	}
	
	private static void setDiscoverable(final int mode) throws Exception {
		for(int n = 1; n < stacks.length; n++) {
			new Opponent(n) {
				Object act(LocalDevice local) throws Exception {
					return new Boolean(local.setDiscoverable(mode));
				}
			}.get();
		}
	}
	
	/**
	 * True while any thread is running code in BluetoothLobbyCanvas. The tests use it to see the
	 * lobby animating and then stopping after they leave.
	 */
	private static boolean animating() {
		// Ten extra slots, since threads may start between the count and the enumeration.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for(int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			StackTraceElement[] trace = threads[i].getStackTrace();
			for(int j = 0; j < trace.length; j++) {
				if(trace[j].getClassName().equals("BluetoothLobbyCanvas")) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Test
	public void startShowsTheMainMenu() {
		assertEquals("Host Game", ((List) firstScreen).getString(0));
		assertEquals("Join Game", ((List) firstScreen).getString(1));
	}
	
	@Test
	public void everyStatePaintsAndTextWraps() {
		lobby.loadSearchImage();
		for(lobby.state = 0; lobby.state <= BluetoothLobbyCanvas.waitingOpponentState; lobby.state++) {
			lobby.paint(Image.createImage(176, 220).getGraphics());
		}
		CustomFont font = game.skin.textFont;
		// Wraps at 100 pixels. The blank line from "\n\n" must survive, the last paragraph must
		// fit on one line, and more than three lines means the first paragraph was broken.
		String[] lines = TextUtil.split("\n", font.wrap("Waiting for players to join your game.\n\nPlease wait...", 100));
		assertEquals("", lines[lines.length - 2]);
		assertEquals("Please wait...", lines[lines.length - 1]);
		for(int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 100);
		}
		assertTrue(lines.length > 3);
	}
	
	@Test
	public void hostIsJoinedSendsSetupAndLeaves() throws Exception {
		for(int round = 0; round < 2; round++) {
			choose(0);
			// The second round's opponent drops the link instead of answering
			final boolean drop = round == 1;
			Opponent opponent = new Opponent(1) {
				Object act(LocalDevice local) throws Exception {
					String url = null;
					// selectService returns null until the host's service can be found, so it is
					// retried.
					while(url == null) {
						url = local.getDiscoveryAgent().selectService(DeviceList.serviceUUID, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					}
					StreamConnection link = (StreamConnection) Connector.open(url);
					DataInputStream in = link.openDataInputStream();
					DataOutputStream out = link.openDataOutputStream();
					Boolean choice = new Boolean(in.readBoolean());
					if(!drop) {
						out.writeBoolean(false);
					}
					in.close();
					out.close();
					link.close();
					return choice;
				}
			};
			await(BluetoothLobbyCanvas.manualSetupState);
			assertTrue(animating());
			lobby.keyPressed(Canvas.KEY_NUM8);
			lobby.keyPressed(Skin.rightSoftKey);
			// The opponent returns the boolean it read: true in the first round and false in the
			// second, after the same key presses.
			assertEquals(Boolean.valueOf(round == 0), opponent.get());
			if(drop) {
				await(BluetoothLobbyCanvas.errorState);
			}
			else {
				await(BluetoothLobbyCanvas.messageState);
				// The opponent sent false, which is setupOptions[0]; this player's true picked
				// setupOptions[1].
				assertEquals("You chose Auto Setup.\n\nYour opponent chose Manual Setup.", lobby.message);
			}
			lobby.keyPressed(Skin.leftSoftKey);
			assertFalse(game.skin.connectionActive);
			assertSame(firstScreen, menu());
			// Gives the animation half a second to stop before checking.
			Thread.sleep(500);
			assertFalse(animating());
		}
	}
	
	@Test
	public void searchListsPagesAndJoins() throws Exception {
		setDiscoverable(DiscoveryAgent.GIAC);
		choose(1);
		await(BluetoothLobbyCanvas.selectDevicesState);
		// All five opponents were made discoverable.
		assertEquals(5, lobby.deviceList.getDeviceCount());
		// The second handset hosts no game: the error screen's Devices key goes back to the list
		lobby.keyPressed(Canvas.KEY_NUM2);
		await(BluetoothLobbyCanvas.errorState);
		lobby.keyPressed(Skin.rightSoftKey);
		await(BluetoothLobbyCanvas.selectDevicesState);
		// Key 5 names no handset on a page of four
		lobby.keyPressed(Canvas.KEY_NUM5);
		assertEquals(BluetoothLobbyCanvas.selectDevicesState, lobby.state);
		// The fifth handset listed hosts a game: key 0 shows it on the second page, key 1 joins it
		Opponent host = new Opponent(lobby.deviceList.getDeviceName(4).charAt(20) - '0') {
			Object act(LocalDevice local) throws Exception {
				StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + DeviceList.serviceUUID);
				StreamConnection link = notifier.acceptAndOpen();
				notifier.close();
				return link;
			}
		};
		// Lets the host register its service before the join searches for it.
		Thread.sleep(1000);
		lobby.keyPressed(Canvas.KEY_NUM0);
		lobby.keyPressed(Canvas.KEY_NUM1);
		await(BluetoothLobbyCanvas.manualSetupState);
		((StreamConnection) host.get()).close();
		lobby.keyPressed(Skin.leftSoftKey);
	}
	
	@Test
	public void searchFindingNothingSaysSo() throws Exception {
		// With no opponent discoverable, the inquiry finds nothing and the lobby shows its
		// message.
		setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		choose(1);
		await(BluetoothLobbyCanvas.messageState);
		lobby.keyPressed(Skin.leftSoftKey);
	}
}

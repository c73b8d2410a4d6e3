import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The BattleShips MIDlet: its main menu, the Bluetooth lobby and the start of a game.
 */
public class BattleShips extends MIDlet implements CommandListener, Runnable {
	
	public DeviceList devices = null;
	
	Skin skin = null;
	BluetoothLobbyCanvas lobby = null;
	
	private List menu = null;
	
	/** This player's setup: true for the second option. */
	private boolean secondOption = false;
	
	protected void startApp() throws MIDletStateChangeException {
		if(lobby == null) {
			try {
				skin = new Skin();
			}
			catch (IOException e) {
				throw new MIDletStateChangeException(e.getMessage());
			}
			devices = new DeviceList(this);
			// A full-screen canvas measures the screen for the lobby
			Canvas screen = new Canvas() {
				protected void paint(Graphics g) { }
			};
			screen.setFullScreenMode(true);
			lobby = new BluetoothLobbyCanvas(this, skin, devices, screen.getWidth(), screen.getHeight());
			menu = new List("BattleShips", List.IMPLICIT, new String[] { "Host Game", "Join Game" }, null);
			menu.setCommandListener(this);
			showMainMenu();
		}
	}
	
	protected void pauseApp() { }
	
	protected void destroyApp(boolean unconditional) { }
	
	public void showMainMenu() {
		lobby.releaseImages();
		Display.getDisplay(this).setCurrent(menu);
	}
	
	/** The main menu's choice: host a game, or look for one to join. */
	public void commandAction(Command c, Displayable d) {
		if(menu.getSelectedIndex() == 0) {
			lobby.setState(BluetoothLobbyCanvas.hostingState);
			Display.getDisplay(this).setCurrent(lobby);
			devices.host();
		}
		else {
			lobby.loadSearchImage();
			lobby.setState(BluetoothLobbyCanvas.searchingState);
			Display.getDisplay(this).setCurrent(lobby);
			devices.search();
		}
	}
	
	public void stopBluetooth() {
		devices.close();
	}
	
	/** Send this player's setup choice to the opponent and wait for theirs. */
	public void startGame(boolean autoSetup, boolean secondOption) {
		this.secondOption = secondOption;
		lobby.setState(BluetoothLobbyCanvas.waitingOpponentState);
		new Thread(this).start();
	}
	
	public void run() {
		try {
			devices.out.writeBoolean(secondOption);
			devices.out.flush();
			boolean opponent = devices.in.readBoolean();
			lobby.message = "You chose " + lobby.setupOptions[secondOption ? 1 : 0] + ".\n\nYour opponent chose " + lobby.setupOptions[opponent ? 1 : 0] + ".";
			devices.show(BluetoothLobbyCanvas.messageState, false);
		}
		catch (Exception e) {
			devices.show(BluetoothLobbyCanvas.errorState, false);
		}
	}
}

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The handsets found by a Bluetooth inquiry, and the game's link to one of them (JSR-82).
 */
public final class DeviceList implements DiscoveryListener, Runnable {
	
	/** The game's own service. */
	static final UUID serviceUUID = new UUID("4A8F2B10C3D94E6FB1A27C5E9D0F3B68", false);
	
	private BattleShips game = null;
	
	private Vector devices = new Vector();
	private Vector names = new Vector();
	
	private DiscoveryAgent agent = null;
	private StreamConnectionNotifier notifier = null;
	private StreamConnection connection = null;
	
	/** The open link's streams. */
	public DataInputStream in = null;
	public DataOutputStream out = null;
	
	/** The handset to join, or null to host. */
	private RemoteDevice target = null;
	private String url = null;
	
	public DeviceList(BattleShips game) {
		this.game = game;
	}
	
	public String getLocalName() {
		try {
			return LocalDevice.getLocalDevice().getFriendlyName();
		}
		catch (BluetoothStateException e) {
			return "";
		}
	}
	
	public int getDeviceCount() {
		return devices.size();
	}
	
	public String getDeviceName(int i) {
		return (String) names.elementAt(i);
	}
	
	/** Make the game findable and wait for an opponent in its own thread. */
	public void host() {
		open(null);
	}
	
	/** Join the game hosted on the found handset i, in its own thread. */
	public void connect(int i) {
		open((RemoteDevice) devices.elementAt(i));
	}
	
	private void open(RemoteDevice device) {
		game.skin.connectionActive = true;
		target = device;
		new Thread(this).start();
	}
	
	/** Look for handsets; the lobby shows what is found when the inquiry ends. */
	public void search() {
		devices.removeAllElements();
		names.removeAllElements();
		game.skin.connectionActive = true;
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (BluetoothStateException e) {
			show(BluetoothLobbyCanvas.errorState, false);
		}
	}
	
	/** Cancel a running inquiry and close the notifier and the link. */
	public void close() {
		game.skin.connectionActive = false;
		if(agent != null) {
			agent.cancelInquiry(this);
		}
		try {
			if(notifier != null) {
				notifier.close();
			}
			if(connection != null) {
				in.close();
				out.close();
				connection.close();
			}
		}
		catch (IOException e) { }
		notifier = null;
		connection = null;
	}
	
	/** Show a lobby state, unless Bluetooth was closed meanwhile. */
	void show(int state, boolean buttons) {
		if(game.skin.connectionActive) {
			game.lobby.setState(state);
			if(buttons) {
				game.lobby.showButtons();
			}
		}
	}
	
	/** Host, or join target, then show the setup screen. */
	public void run() {
		RemoteDevice device = target;
		StreamConnection link;
		try {
			if(device == null) {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + serviceUUID + ";name=BattleShips");
				link = notifier.acceptAndOpen();
			}
			else {
				url = null;
				synchronized(this) {
					agent.searchServices(null, new UUID[] { serviceUUID }, device, this);
					wait();
				}
				if(url == null) {
					throw new IOException("No game on " + device.getBluetoothAddress());
				}
				link = (StreamConnection) Connector.open(url);
			}
			in = link.openDataInputStream();
			out = link.openDataOutputStream();
			// Only a link with open streams is one that close() can close
			connection = link;
			show(BluetoothLobbyCanvas.manualSetupState, false);
		}
		catch (Exception e) {
			show(BluetoothLobbyCanvas.errorState, device != null);
		}
	}
	
	public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
		String name;
		try {
			name = device.getFriendlyName(false);
		}
		catch (IOException e) {
			name = device.getBluetoothAddress();
		}
		devices.addElement(device);
		names.addElement(name);
	}
	
	public void inquiryCompleted(int type) {
		if(type == INQUIRY_ERROR) {
			show(BluetoothLobbyCanvas.errorState, false);
		}
		else if(type == INQUIRY_COMPLETED && devices.isEmpty()) {
			game.lobby.message = "No Bluetooth handsets were found.\n\nMake sure that your opponent is hosting a game.";
			show(BluetoothLobbyCanvas.messageState, false);
		}
		else if(type == INQUIRY_COMPLETED) {
			show(BluetoothLobbyCanvas.selectDevicesState, false);
		}
	}
	
	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}
	
	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		notify();
	}
}

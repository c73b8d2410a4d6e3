import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BluetoothLobbyCanvas provides a Bluetooth Lobby.
 * 
 * Users can choose to host a game, or to join an already-hosted game.
 * 
 */
public final class BluetoothLobbyCanvas extends Canvas implements Runnable {
	
	private BattleShips game = null;
	
	public DeviceList deviceList = null;
	
	private Skin skin = null;
	
	private int width;
	private int height;
	
	private int selectedButton = 0;
	public String message = "";
	private boolean buttonsVisible = false;
	
	public int state = 0;
	
	public static int hostingState = 0, 
		searchingState = 1, 
		selectDevicesState = 2, 
		joiningState = 3,
		manualSetupState = 4, 
		autoSetupState = 5, 
		errorState = 6,
		messageState = 7,
		waitingOpponentState = 8;
	
	private int visibleCount = 4;
	private int scrollOffset = 0;
	
	private Thread thread = null;
	
	private Image searchImage = null;
	
	private int animFrame = 0;
	private String selectedDeviceName = "";
	
	String[] setupOptions = {
			"Manual Setup",
			"Auto Setup"
	};
	
	/** Create a new BluetoothLobbyCanvas of the specified width and height. */
	public BluetoothLobbyCanvas(BattleShips battleShips, Skin skin, DeviceList deviceList, int w, int h) {
		super();
		// Make sure canvas is full screen
		this.setFullScreenMode(true);
		
		game = battleShips;
		this.skin = skin;
		width = w;
		height = h;
		
		this.deviceList = deviceList;
	}
	
	public final void loadSearchImage() {
		// Load the searching animation image
        try {
            searchImage = Image.createImage("/searching.png");
        }
        catch (Exception e) {
        }
	}
	
	public final void releaseImages() {
		thread = null;
		searchImage = null;
		System.gc();
	}
	
	public final void setState(int s) {
		state = s;
		// The Devices soft key stays hidden in each new state until showButtons is called.
		buttonsVisible = false;
		if(state == selectDevicesState) {
			// Entering the device list always starts on the first page.
			scrollOffset = 0;
		}
		repaint();
		// Forces the new state to paint before returning.
		serviceRepaints();
	}
	
	public final void showButtons() {
		buttonsVisible = true;
		repaint();
	}
	
	/** Paint the Canvas to the screen. */
	public final void paint(Graphics g) {
		// Paint background
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		// Some Sizes
		int panelWidth = skin.panelImage.getWidth();
		int panelHeight = skin.panelImage.getHeight();
		int buttonHeight = skin.buttonImage.getHeight();
		// Panel
		int panelX = (getWidth() - panelWidth) / 2;
		int panelY = (getHeight() - panelHeight) / 2;
		int buttonY = (getHeight() - buttonHeight) / 2;
		
		// Draw Menu Panel
		g.drawImage(skin.panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
		
		// Draw Menu Button Area
		g.drawImage(skin.buttonAreaImage, (getWidth() - skin.buttonAreaImage.getWidth()) / 2, buttonY - 20, Graphics.TOP | Graphics.LEFT);
		
		
		if(state == hostingState) {
			// Hosting
			String text = "Waiting for players to join your game. Your opponent " +
					"should look for the handset named:\n\n'" + 
					game.devices.getLocalName().toUpperCase() + "'\n\nPlease wait...";
			drawWrappedText(g, text, buttonY + 80);
			skin.drawLeftSoftKey(g, "Cancel", this);
		}
		else if(state == waitingOpponentState) {
			String text = "Waiting for your opponent\n\nPlease wait...";
			drawWrappedText(g, text, buttonY + 80);
			skin.drawLeftSoftKey(g, "Cancel", this);
		}
		else if(state == searchingState) {
			// Searching  
			String text = "Searching for Bluetooth games\n\n" +
					"Please wait...";
			int lastY = drawWrappedText(g, text, buttonY + 80);
			// Draw animation
			g.setClip((getWidth() - 15) / 2, lastY + 20, 15, 15);
			g.drawImage(searchImage, ((getWidth() - 15) / 2) - (animFrame * 15), lastY + 20, Graphics.TOP | Graphics.LEFT);
		        // Restore the full clip so the soft key drawn next is not cut off.
		        g.setClip(0, 0, getWidth(), getHeight());
			skin.drawLeftSoftKey(g, "Cancel", this);
		}
		else if(state == errorState) {
			// Display error message
			String text = "Bluetooth Error\n\nSorry an error has occurred trying to " +
					"establish a Bluetooth connection.\n\nPlease check that " +
					"you have turned on Bluetooth on your handset.";
			drawWrappedText(g, text, buttonY + 80);
			skin.drawLeftSoftKey(g, "Menu", this);
			// Draw Devices Button
			if(buttonsVisible) {
				skin.drawRightSoftKey(g, "Devices", this);
			}
		}
		else if(state == messageState) {
			drawWrappedText(g, message, buttonY + 80);
			skin.drawLeftSoftKey(g, "Menu", this);
			// Draw Devices Button
			if(buttonsVisible) {
				skin.drawRightSoftKey(g, "Devices", this);
			}
		}
		else if(state == selectDevicesState) {
			int index = 1;
			String text = "Press the corresponding keypad number to select the game you wish to join:\n\n";
			for(int i = 0; i < deviceList.getDeviceCount(); i++) {
				if(i >= scrollOffset && i < scrollOffset + visibleCount) {
					text += index + ". " + deviceList.getDeviceName(i).toUpperCase()
							+ "\n";
					index++;
				}
			}
			// "More Devices" is offered when there is more than one page or the list is not on its
			// first page.
			if(deviceList.getDeviceCount() > visibleCount || scrollOffset > 0) {
				text += "\n0. " + "More Devices" + "\n";
			}
			drawWrappedText(g, text, buttonY + 50);
			skin.drawLeftSoftKey(g, "Cancel", this);
		}
		else if(state == joiningState) {
			String text = "Joining Game...\n\n" +
					"Attempting to connect to '" + selectedDeviceName + "'.\n\n" +
					"PLEASE WAIT...";
			drawWrappedText(g, text, buttonY + 80);
			skin.drawLeftSoftKey(g, "Cancel", this);
		}
		else if(state == manualSetupState || state == autoSetupState) {
			// Draw Setup Options
			int itemY = panelY + 55;
			for(int i = 0; i < setupOptions.length; i++) {
				// Selected button?
				if(selectedButton == i) {
					// Highlight selected option
					skin.selectedMenuFont.drawString(g, setupOptions[i], (getWidth() - skin.selectedMenuFont.stringWidth(setupOptions[i])) / 2, itemY - 4);
				}
				else {
					skin.menuFont.drawString(g, setupOptions[i], (getWidth() - skin.menuFont.stringWidth(setupOptions[i])) / 2, itemY);
				}
				// Both fonts advance by the selected font's height, so rows stay evenly spaced;
				// the selected row is drawn 4 px higher.
				itemY += skin.selectedMenuFont.height + 5;			
			}
			
			// Draw Softkey Area
			skin.drawLeftSoftKey(g, "Cancel", this);
			skin.drawRightSoftKey(g, "Start", this);
		}
	}
	
	private int drawWrappedText(Graphics g, String text, int y) {
		String[] lines = TextUtil.split("\n", 
				skin.textFont.wrap(text, skin.buttonImage.getWidth() - 30));
		// Draw lines of text
		int lineSpace = skin.textFont.height - 2;
		for(int i = 0; i < lines.length; i++) {
			skin.textFont.drawString(g, lines[i], 
					(width - skin.textFont.stringWidth(lines[i])) / 2, y);
			y += lineSpace;
		}
		// Returns the y just below the last line, where the caller can draw more.
		return y;
	}
	
	private void selectDevice(int deviceNum) {
		// deviceNum is a position on the current page; with scrollOffset 4, key '2' (position 1)
		// selects device 5. Positions past the page or the device count are ignored.
		deviceNum = scrollOffset + deviceNum;
		if(deviceNum < scrollOffset + visibleCount && deviceList.getDeviceCount() > deviceNum) {
			selectedDeviceName = deviceList.getDeviceName(deviceNum).toUpperCase();
			deviceList.connect(deviceNum);
			setState(BluetoothLobbyCanvas.joiningState);
		}
	}
	
	public final void keyPressed(int keyCode) {
		// The left soft key and key code -11 leave the lobby from any state, stopping the
		// animation and, only if a connection is active, Bluetooth.
		if(keyCode == Skin.leftSoftKey || keyCode == -11) {
			stopAnimation();
			if(skin.connectionActive) {
				game.stopBluetooth();
			}
			game.showMainMenu();
		}
		else if(keyCode == Skin.rightSoftKey) {
			if(state == BluetoothLobbyCanvas.errorState || state == BluetoothLobbyCanvas.messageState) {
				if(buttonsVisible) {
					setState(BluetoothLobbyCanvas.selectDevicesState);
				}
			}
			else if(state == BluetoothLobbyCanvas.manualSetupState) {
				// The first argument is true only in autoSetupState; the second is true when the
				// second option is selected.
				game.startGame(false, selectedButton == 1);
			}
			else if(state == BluetoothLobbyCanvas.autoSetupState) {
				game.startGame(true, selectedButton == 1);
			}
		}
		// This check also runs after soft key handling, so the setup options respond to both soft
		// keys and game keys.
		if(state == manualSetupState || state == autoSetupState) {
			// Toggle between the two setup options
			int action = getGameAction(keyCode);
			// With only two options, up, down, '2' and '8' all just toggle the selection.
			if(action == Canvas.UP || keyCode == KEY_NUM2 || action == Canvas.DOWN || keyCode == KEY_NUM8) {
				if(selectedButton == 0) {
					selectedButton = 1;
				}
				else {
					selectedButton = 0;
				}
			}
			else if(action == Canvas.FIRE) {
				if(state == manualSetupState) {
					game.startGame(false, selectedButton == 1);
				}
				else if(state == autoSetupState) {
					game.startGame(true, selectedButton == 1);
				}
			}
			repaint();
		}
		else if(state == selectDevicesState) {
			switch(keyCode) {
				case KEY_NUM0:
					// Next page of devices, wrapping back to the first page
					if(game.devices.getDeviceCount() - scrollOffset - visibleCount <= 0) {
						scrollOffset = 0;
					}
					else if(game.devices.getDeviceCount() - scrollOffset - visibleCount > 0) {
						scrollOffset += visibleCount;
					}
					repaint();
					break;
				case KEY_NUM1:
					selectDevice(0);
					break;
				case KEY_NUM2:
					selectDevice(1);
					break;
				case KEY_NUM3:
					selectDevice(2);
					break;
				case KEY_NUM4:
					selectDevice(3);
					break;
				case KEY_NUM5:
					selectDevice(4);
					break;
				case KEY_NUM6:
					selectDevice(5);
					break;
				case KEY_NUM7:
					selectDevice(6);
					break;
				case KEY_NUM8:
					selectDevice(7);
					break;
				case KEY_NUM9:
					selectDevice(8);
					break;
				default:
			}
		}
	}
	
	/**
	 * Called when this Canvas is made visible by a call to Display.getCurrent() or
	 * Display.setCurrent(). This is only a hint, since a Canvas may be obscured by
	 * a system alert or other Canvas on the screen.
	 */
	public final void showNotify() {
        startAnimation();
	}

	/**
	 * Called when this Canvas is removed from the current Display. This is only a
	 * hint, since a Canvas may be made to become obscured by a system alert or other
	 * Canvas on the screen.
	 */
	public final void hideNotify() {
		stopAnimation();
	}
		
	// Start animation thread
	public final void startAnimation() {
		// Only one animation thread is started; calls while one is running do nothing.
		if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	// Kill animation thread
	private void stopAnimation() {
		thread = null;
	}
	
	/**
	 * Run with thread.
	 */
	public final void run() {
		Thread currentThread = Thread.currentThread();
		animFrame = 0;
		// The loop runs only while this thread is still the one stored in thread, so setting
		// thread to null (stopAnimation, releaseImages) ends it after the current sleep.
		while(currentThread == thread) {
			try {
				repaint();
				serviceRepaints();
				animFrame++;
				// animFrame cycles 0 to 3 every 200 ms, so one full animation cycle takes 800 ms.
				if(animFrame == 4) {
					animFrame = 0;
				}
				Thread.sleep(200);
			}
			catch (Exception e) { }
		}
	}

}

/*
 * Loads the lobby's three images from the application's resources, defines its three fonts (small
 * white text, medium grey menu items, large bold yellow for the selected item) and draws soft-key
 * labels in the screen's bottom corners. Construction throws IOException if an image cannot be
 * loaded. connectionActive is shared state: DeviceList sets it and checks it before changing the
 * lobby's state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The look of the lobby: its images, fonts and soft keys. */
public final class Skin {
	
	/**
	 * Key codes that keyPressed receives for the left and right soft keys, as the tests send them.
	 */
	public static final int leftSoftKey = -6;
	public static final int rightSoftKey = -7;
	
	/** Whether Bluetooth has anything open that leaving the lobby must close. */
	public boolean connectionActive = false;
	
	public Image panelImage;
	public Image buttonImage;
	public Image buttonAreaImage;
	
	public CustomFont textFont = new CustomFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
	public CustomFont menuFont = new CustomFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xC0C0C0);
	public CustomFont selectedMenuFont = new CustomFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFF00);
	
	public Skin() throws IOException {
		panelImage = Image.createImage("/panel.png");
		buttonImage = Image.createImage("/button.png");
		buttonAreaImage = Image.createImage("/buttonarea.png");
	}
	
	public void drawLeftSoftKey(Graphics g, String label, Canvas canvas) {
		textFont.drawString(g, label, 2, canvas.getHeight() - textFont.height - 2);
	}
	
	public void drawRightSoftKey(Graphics g, String label, Canvas canvas) {
		// The label is right-aligned 2 pixels from the edge: on a 176-pixel-wide canvas, a label
		// 40 pixels wide starts at x = 134.
		textFont.drawString(g, label, canvas.getWidth() - textFont.stringWidth(label) - 2, canvas.getHeight() - textFont.height - 2);
	}
}

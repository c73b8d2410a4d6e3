import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font of the skin: an lcdui Font drawn in one colour. */
public final class CustomFont {
	
	public int height;
	
	private Font font;
	private int colour;
	
	public CustomFont(Font font, int colour) {
		this.font = font;
		this.colour = colour;
		height = font.getHeight();
	}
	
	public int stringWidth(String s) {
		return font.stringWidth(s);
	}
	
	public void drawString(Graphics g, String s, int x, int y) {
		g.setFont(font);
		g.setColor(colour);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/** Break text with '\n' so that each line fits width, keeping the text's own line breaks. */
	public String wrap(String text, int width) {
		StringBuffer result = new StringBuffer();
		String[] paragraphs = TextUtil.split("\n", text);
		for(int p = 0; p < paragraphs.length; p++) {
			if(p > 0) {
				result.append('\n');
			}
			String line = "";
			String[] words = TextUtil.split(" ", paragraphs[p]);
			for(int i = 0; i < words.length; i++) {
				String longer = line.length() == 0 ? words[i] : line + " " + words[i];
				if(line.length() > 0 && stringWidth(longer) > width) {
					result.append(line).append('\n');
					longer = words[i];
				}
				line = longer;
			}
			result.append(line);
		}
		return result.toString();
	}
}

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.obsavan.BMFont;

/**
 * Loads a .bmf font, wraps a text to a width in pixels and paints it into a PNG.
 * args: font.bmf text width out.png
 */
public class PaintText {
	public static void main(String[] args) throws Exception{
		BMFont font = BMFont.Load(args[0]);
		
		System.out.println(font.getInfoStr() + ", line height " + font.getLineHeight());
		
		int width = Integer.parseInt(args[2]);
		String text = font.linewrap(args[1], width);
		
		//a first pass on a scratch image gives the height
		int height = font.paintStr(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics(), text, 0, 0);
		
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		font.paintStr(img.getGraphics(), text, 0, 0);
		
		ImageIO.write(img, "png", new File(args[3]));
		font.destroy();
	}
}

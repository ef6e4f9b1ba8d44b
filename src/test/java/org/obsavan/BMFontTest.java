package org.obsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BMFontTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	
	private static final int COL1 = 0xFF285078, //palette (10, 20, 30) shifted left by 2
							 COL2 = 0xFFFC0014; //palette (63, 0, 5)
	
	// 'A' is 2x2 at render offset (1, 2) with shift 3, its top right pixel transparent.
	private String writeFont() throws Exception{
		return BMFWriter.write(mTmp.newFile(), 6, 1, "test font",
			new int[]{10, 20, 30,  63, 0, 5},
			new int[]{'A', 2, 2, 1, 2, 3,  1, 0,
										   2, 1});
	}
	
	private void assertLoadFails(String path, String msg){
		try{
			BMFont.Load(path);
			fail("loaded " + path);
		} catch(Exception ex){
			assertEquals(msg + " ( filepath: '" + path + "' )", ex.getMessage());
		}
	}
	
	private void assertLoadFails(byte[] data, String msg) throws Exception{
		File f = mTmp.newFile();
		Files.write(f.toPath(), data);
		assertLoadFails(f.getPath(), msg);
	}
	
	@Test
	public void loadsFont() throws Exception{
		BMFont font = BMFont.Load(writeFont());
		
		assertEquals("test font", font.getInfoStr());
		assertEquals(6, font.getLineHeight());
		font.destroy();
		
		//more than 127 chars
		int[][] glyphs = new int[200][];
		for(int c = 0; c < glyphs.length; c++)
			glyphs[c] = new int[]{c, 1, 1, 0, 0, 1, 1};
		
		font = BMFont.Load(BMFWriter.write(mTmp.newFile(), 6, 1, "200 chars", new int[]{10, 20, 30}, glyphs));
		assertEquals("200 chars", font.getInfoStr());
		font.destroy();
	}
	
	@Test
	public void loadFailsWithItsOwnMessages() throws Exception{
		byte[] data = Files.readAllBytes(new File(writeFont()).toPath());
		
		assertLoadFails(new File(mTmp.getRoot(), "missing.bmf").getPath(), "Couldn't read bmf file!");
		
		byte[] bad = data.clone();
		bad[0] ^= 1;
		assertLoadFails(bad, "Invalid bmf file!");
		
		bad = data.clone();
		bad[4] = 16;
		assertLoadFails(bad, "Wrong bmf version!");
		
		//cut inside the char record's header
		assertLoadFails(Arrays.copyOf(data, data.length - 6), "Error occured while reading character data!");
	}
	
	@Test
	public void paintsGlyphs() throws Exception{
		BMFont font = BMFont.Load(writeFont());
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		
		// '?' is not in the font.
		assertEquals(1 + 2 * 6, font.paintStr(img.getGraphics(), "A?A\nA", 2, 1));
		
		assertEquals(COL1, img.getRGB(3, 3));
		assertEquals(0, img.getRGB(4, 3));
		assertEquals(COL2, img.getRGB(3, 4));
		assertEquals(COL1, img.getRGB(4, 4));
		
		//the second 'A' follows the first one's shift plus the char space
		assertEquals(COL1, img.getRGB(7, 3));
		
		//'\n' went back to x, one line height down
		assertEquals(COL1, img.getRGB(3, 9));
		
		int drawn = 0;
		for(int p : img.getRGB(0, 0, 20, 20, null, 0, 20))
			if(p != 0) drawn++;
		assertEquals(3 * 3, drawn);
	}
	
	// Advances with the char space of 1: a 4, b 5, c 6, d 4, e 5, space 3. No glyph for '\n' or 'x'.
	@Test(timeout = 10000)
	public void wrapsText() throws Exception{
		BMFont font = BMFont.Load(BMFWriter.write(mTmp.newFile(), 6, 1, "wrap", new int[]{10, 20, 30},
			new int[]{'a', 1, 1, 0, 0, 3, 1},
			new int[]{'b', 1, 1, 0, 0, 4, 1},
			new int[]{'c', 1, 1, 0, 0, 5, 1},
			new int[]{'d', 1, 1, 0, 0, 3, 1},
			new int[]{'e', 1, 1, 0, 0, 4, 1},
			new int[]{' ', 1, 1, 0, 0, 2, 0}));
		
		//break at a space, the width running out on the word after it or on the space itself
		assertEquals("abc\nabc\nabc", font.linewrap("abc abc abc", 20));
		assertEquals("abc\nabc", font.linewrap("abc abc", 16));
		
		//hard break inside a word, then measuring goes on after the inserted '\n'
		assertEquals("ab\nc\nab\nc\nab\nc", font.linewrap("abc abc abc", 10));
		
		//CR and LF are taken as spaces
		assertEquals("ab  cd", font.linewrap("ab\r\ncd", 100));
		
		//a run of spaces becomes one break
		assertEquals("ab\ncd", font.linewrap("ab  cd", 13));
		assertEquals("a\nbc\nde", font.linewrap("a  bcde", 12));
		
		//a char the font lacks takes no width
		assertEquals("axbd", font.linewrap("axbd", 14));
	}
}

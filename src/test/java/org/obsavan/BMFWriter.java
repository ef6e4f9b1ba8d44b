package org.obsavan;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes a .bmf file for the tests, in the format described at the top of BMFont. The strip is
 * one line height high. Each glyph is given as its record: char idx, width, height, render x
 * offset, render y offset, space after, then width*height palette indices.
 */
class BMFWriter {
	static String write(File f, int lineHeight, int charSpace, String info, int[] palette,
						int[]... glyphs) throws Exception{
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
		
		dos.writeInt(0xE1E6D51A);
		dos.writeByte(17); //version
		dos.writeByte(lineHeight);
		dos.writeByte(0); //over bs
		dos.writeByte(lineHeight); //under bs
		dos.writeByte(charSpace);
		dos.writeByte(0); //inner space
		dos.writeByte(palette.length / 3);
		dos.writeByte(0); //maxcolattr
		dos.writeInt(0); //extra data
		
		dos.writeByte(palette.length / 3);
		for(int v : palette) dos.writeByte(v);
		
		dos.writeByte(info.length());
		dos.writeBytes(info);
		
		dos.writeByte(glyphs.length);
		dos.writeByte(0); //flag
		for(int[] g : glyphs)
			for(int v : g) dos.writeByte(v);
		
		dos.close();
		return f.getPath();
	}
}

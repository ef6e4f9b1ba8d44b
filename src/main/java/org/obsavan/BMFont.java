package org.obsavan;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Bitmap font read from a .bmf file. All glyphs sit side by side in one image strip, and each
 * character keeps a 7-int record in a flat array.
 */
public class BMFont {
	/*
	bmf format
	
	int BMF signature (0xE1E6D51A)
	byte version
	byte line height
	byte over bs
	byte under bs
	byte char space
	byte inner space
	byte numcol
	byte maxcolattr
	int 0 (extra data)
	byte palette size
	(
	byte r, g, b // palette values as rgb,
				 // shifted left by 2 when loaded
	)^palsize
	byte info str size
	(
	string info char
	)^infostrsize
	byte numchar
	byte 0 (flag)
	(
	byte char idx
	byte char width
	byte char height
	byte render x offset
	byte render y offset
	byte space after
	(
	byte palette idx
	)^(charwidth * charheight)
	)^numchars
	 
	*/
	
	private static final int CC = 0, //ascii
							 CW = 1, //width
							 CH = 2, //height
							 CRX = 3,//render x offset
							 CRY = 4,//render y offset
							 CSH = 5,//shift
							 CBX = 6,//bitmap x
							 C_ATTR_COUNT = 7;
	
	private final BufferedImage mBitmap;
	/**
	 * mCIndices has 256 slots, one per char code. Each slot holds the start of that char's record
	 * in mCData, or -1.
	 */
	private final int[] mCIndices, //not a regular collection, just index the ascii
					    mCData; //ascii, width, height, rx, ry, shift, bitmap x
	
	//extra
	private final String mInfoStr;
	
	private final int mLineHeight,
					  mSizeOverBS,
					  mSizeUnderBS,
					  mSpaceAfterChar,
					  mInnerSize,
					  mUsedColorCount,
					  mMaxColorAttr;
	
	private BMFont(BufferedImage bitmap, int[] charIndices, int[] charData, BMFontBuilder b){
		mBitmap = bitmap;
		mCIndices = charIndices;
		mCData = charData;
		mInfoStr = b.infoStr;
				
		mLineHeight = b.lineHeight;
		mSizeOverBS = b.sizeOverBS;
		mSizeUnderBS = b.sizeUnderBS;
		mSpaceAfterChar = b.spaceAfterChar;
		mInnerSize = b.innerSize;
		mUsedColorCount = b.usedColorCount;
		mMaxColorAttr = b.maxColorAttr;
	}
	
	public final String getInfoStr(){
		return mInfoStr;
	}
	
	public final int getLineHeight(){
		return mLineHeight;
	}
	
	public final void destroy(){
		mBitmap.flush();
	}
	
	/**
	 * Returns -1 for codes outside 0..255 and for chars the font lacks.
	 */
	private final int getCharDataOffset(char c){
		return c >= 0 && c < 256 ? mCIndices[c] : -1;
	}
	
	/**
	 * CR and LF become spaces first, so the only breaks left are the ones inserted here. A char's
	 * advance is its shift plus the space after char.
	 */
	public final String linewrap(String str, int width){
		StringBuffer sb = new StringBuffer(str.replaceAll("[\\x0A\\x0D]", " "));
		
		int i = 0, l = sb.length();
		
		char c = 0;
		
		int w = 0;
		
		for(; i < l; ){
			c = sb.charAt(i);
			
			// A char with no glyph takes no width, as in paintStr.
			int ca = getCharDataOffset(c),
				cw = ca == -1 ? 0 : mCData[ca + CSH] + mSpaceAfterChar;
			
			if((w + cw) >= width){
				
				//there's going to be a line break here
				
				int lastBreak = sb.lastIndexOf("\n", i),
					lowerLimit = //the last line break,
						 //or the start if there is none
						 lastBreak != -1 ? lastBreak : 0, 
					spaceStart;
				
				
				// Step past any whitespace at the overflow point.
				for(; i < l && Character.isWhitespace(c = sb.charAt(i)); i++);
				
				spaceStart = i;
				boolean inSpace = Character.isWhitespace(c);
				// Walk back, no further than the previous break. If the break fell mid-word, i
				// moves to that word's start and spaceStart to the end of the word before it.
				while(spaceStart-1 > lowerLimit)
					if(Character.isWhitespace(sb.charAt(spaceStart-1)) != inSpace)
						if(!inSpace){ //reached whitespace before the word, break there
							inSpace = true;
							i = spaceStart;
						}
						else
							break;
					else spaceStart--;
				
				//hard break if there's no whitespace to break at
				if(!inSpace){
					sb.insert(i, '\n');
					
					++l;
				}
				else{
					// The whitespace run between the two words becomes a single '\n', so l shrinks
					// by the run length minus one, and i moves back to the next word's start.
					sb.replace(spaceStart, i, "\n");
					l -= ((i - spaceStart) - 1);
					i = spaceStart + 1;
				}
				w = 0;
			} else{
				w += cw;
				i++;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns the y one line below the last line drawn. '\n' returns to x and moves down one line
	 * height.
	 */
	public final int paintStr(Graphics g, String str, int x, int y){
		
		int l = str.length(), i = 0, tx = x;
		char c;
		int ca = 0,
			w, h, rx, ry;
		
		while(i < l){
			c = str.charAt(i++);
			
			if(c == '\n'){
				tx = x;
				y += mLineHeight;
				continue;
			}
			
			// A char with no glyph draws nothing and takes no space.
			if((ca = getCharDataOffset(c)) == -1)
				continue;
			
			w = mCData[ca + CW];
			h = mCData[ca + CH];
			
			rx = tx + mCData[ca + CRX];
			ry = y + mCData[ca + CRY];
			
			int bx = mCData[ca + CBX];

			// The source is the glyph's w by h slice of the strip, starting at bx.
			g.drawImage(mBitmap, rx, ry, rx+w, ry+h, bx, 0, bx+w, h, null);
			
			tx += mCData[ca + CSH] + mSpaceAfterChar;
		}
					
		return y + mLineHeight;
	}
	
	public static final BMFont Load(String filePath) throws Exception{
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		String exc = null;
		
		BMFont res = null;
		
		// exc names the current step. Any exception is swallowed and rethrown after the streams
		// close, with that message and the path. Success clears exc.
		try{
			exc = "Couldn't read bmf file!";
			
			File f = new File(filePath);
			
			fis = new FileInputStream(f);
			dis = new DataInputStream(fis);
			
			BMFontBuilder b = new BMFontBuilder();
			
			long imgDatSize = f.length();
			
			if(dis.readInt() != 0xE1E6D51A){
				exc = "Invalid bmf file!";
				throw new Exception();
			}
			
			if(dis.readByte() != 17){
				exc = "Wrong bmf version!";
				throw new Exception();
			}
			
			exc = "Error occured while reading attributes!";
			
			b.lineHeight = dis.readByte();
			b.sizeOverBS = dis.readByte();
			b.sizeUnderBS = dis.readByte();
			b.spaceAfterChar = dis.readByte();
			b.innerSize = dis.readByte();
			b.usedColorCount = dis.readByte();
			b.maxColorAttr = dis.readByte();
			
			dis.skipBytes(4); //extra data, unused
			
			exc = "Error occured while reading palette!";
			
			byte pal[] = new byte[ dis.readUnsignedByte() * 3 ];
			
			dis.read(pal);
			
			// The 17 header bytes are signature 4, version 1, attributes 7, extra 4 and palette
			// size 1. For example, a 1000-byte file with 4 colours and a 5-char info string leaves
			// 1000-29-6-2 = 963 bytes of char records.
			imgDatSize -= (17 + pal.length);
			
			exc = "Error occured while reading info string!";
			
			//info string
			byte infoBuff[] = new byte[ dis.readUnsignedByte() ];
			
			dis.read(infoBuff);
			
			b.infoStr = new String(infoBuff);
			
			imgDatSize -= (1 + infoBuff.length);
			
			exc = "Error occured while reading character data!";
			
			int numChar = dis.readUnsignedByte(),
				tempInt = 0;

			dis.skip(1); //flag byte, ignored
			
			imgDatSize -= 2;
			
			byte[] charBytes = new byte[(int)imgDatSize];
			
			// The strip is (under minus over) high and as wide as all glyph widths together.
			int h = -1 * b.sizeOverBS + b.sizeUnderBS, w = 0;
			
			dis.read(charBytes);
			
			int[] charReferenceArray = new int[256],
				  charDataArray = new int[numChar * C_ATTR_COUNT];
			
			Arrays.fill(charReferenceArray, -1);
			
			int tempIdx = 0;
			
			for(int i = 0; i < numChar; i++)
			{
				tempInt = i * C_ATTR_COUNT;
				// With a duplicate char index, the later record wins.
				charReferenceArray[ charBytes[tempIdx + 0] & 0xFF ] = tempInt;
				
				charDataArray[tempInt + CC] = charBytes[tempIdx + 0] & 0xFF;
				charDataArray[tempInt + CW] = charBytes[tempIdx + 1] & 0xFF;
				w += charDataArray[tempInt + CW];
				
				charDataArray[tempInt + CH] = charBytes[tempIdx + 2] & 0xFF;
				charDataArray[tempInt + CRX] = charBytes[tempIdx + 3] & 0xFF;
				charDataArray[tempInt + CRY] = charBytes[tempIdx + 4] & 0xFF;
				charDataArray[tempInt + CSH] = charBytes[tempIdx + 5] & 0xFF;
				
				// Each record holds 6 header bytes, then width*height pixel bytes. CBX is not
				// stored in the file.
				tempIdx += (C_ATTR_COUNT - 1)
						   + (charDataArray[tempInt + CW] 
						     * charDataArray[tempInt + CH]);
			}
			
			exc = "Error occured while preparing character buffer!";
			
			BufferedImage buff = 
				GraphicsEnvironment.getLocalGraphicsEnvironment().
					getDefaultScreenDevice().getDefaultConfiguration().
						createCompatibleImage(w, h, Transparency.BITMASK);
			
			int x = 0; //0 on init, increases when character data is looped-over
			WritableRaster wr = buff.getRaster();
			
			// Start past the first record's header.
			tempIdx = 6;
			
			for(int i = 0, pixelCount; i < numChar; i++){
				w = charDataArray[i * C_ATTR_COUNT + CW];
				pixelCount = w * charDataArray[i * C_ATTR_COUNT + CH];
				
				int rx = -1, ry = -1;
				
				// h is reused as a pixel counter. rx and ry walk row by row from -1, so the first
				// pixel lands at (0,0).
				for(h = 0; h++ < pixelCount;){
					if(++rx == w) rx = 0;
					if(rx == 0) ++ry;
					
					// Index 0 is transparent. Index n uses palette entry n-1.
					if((tempInt = charBytes[tempIdx++] & 0xFF) == 0) continue;
					
					tempInt = (tempInt -1) * 3;
					
					// Shifting by 2 widens 0..63 to 0..252.
					wr.setSample(x + rx, ry, 0, pal[tempInt] << 2);
					wr.setSample(x + rx, ry, 1, pal[tempInt + 1] << 2);
					wr.setSample(x + rx, ry, 2, pal[tempInt + 2] << 2);
					wr.setSample(x + rx, ry, 3, 0xFF);
				}
				
				charDataArray[i * C_ATTR_COUNT + CBX] = x;
				
				x += w;

				//skip the next character's header
				tempIdx += (C_ATTR_COUNT - 1);
			}
			
			exc = null;
			
			return res = b.create(buff, charReferenceArray, charDataArray);
		} catch(Exception ex){
			
		} finally{
			try{
				if(dis != null) dis.close();
			} catch(Exception ex){
						
			}
			
			try{
				if(fis != null) fis.close();
			} catch(Exception ex){
				
			}
			
		}
		
		// Reached only when the try block failed.
		if(exc != null)
			throw new Exception(exc + " ( filepath: '" + filePath + "' )");
		
		return res;
	}
	
	private static class BMFontBuilder{
		private int lineHeight,
					sizeOverBS,
					sizeUnderBS,
					spaceAfterChar,
					innerSize,
					usedColorCount,
					maxColorAttr;
		
		private String infoStr;
		
		private final BMFont create(BufferedImage bitmap, int[] charIndices, int[] charData){
			return new BMFont(bitmap, charIndices, charData, this);
		}
	}
}

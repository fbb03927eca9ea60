/*
 * Loads a palette-indexed sprite sheet from a resource and turns its frames into MIDP RGB images
 * on demand. readData fills the frame sizes, palettes and packed pixel data, and sets paletteIndex
 * to 0 only when it completes, which drawFrame requires before drawing. Frames are stored either
 * raw at one byte per pixel with a fixed size (flag 0x400) or run-length coded with per-frame
 * sizes. Images are kept per palette and frame: createImages can build one palette's frames up
 * front, and drawFrame decodes any missing frame into a four-slot round-robin cache.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    /**
     * Shared decode target for frames of up to 2048 pixels; larger frames get their own array.
     */
    private int[] pixelCache = new int[2048];
    private int[] decodeBuffer;
    private byte[] pixelData;
    private int[] frameOffsets;
    /**
     * One ARGB table per palette; paletteIndex picks the one decoding uses, and -1 means loading
     * has not finished.
     */
    private int[][] palettes;
    private int paletteIndex = -1;
    /**
     * Indexed by frame + frameCount * palette, so each palette owns a block of frameCount images.
     */
    private Image[] frameImages;
    // Round-robin cache for frames missing from frameImages; -1 marks an empty slot.
    private int[] cacheSlots = {-1, -1, -1, -1};
    /**
     * Next slot of cacheSlots to reuse, cycling through cacheSize slots.
     */
    private int cacheIndex;
    private int cacheSize = 4;
    /**
     * Bits read here: 0x400 marks fixed-size raw frames, 0x80000 a following frame-size table, and
     * 0x200000 two-byte frame lengths.
     */
    private int flags;

    private int bitDepth;
    /**
     * Mask for the palette index in a run-length byte, 255 >> (8 - bitDepth); for example,
     * bitDepth 4 gives 15.
     */
    private int pixelMask;
    /**
     * Width and height byte for each frame, read unsigned by selectFrame.
     */
    private byte[] frameSizes;

    private int currentWidth;
    private int currentHeight;

    /**
     * Read errors are printed and leave the sheet partly loaded; paletteIndex then stays -1 unless
     * readData reached its end.
     */
    public final void loadFromResource(String name) {
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(name));
            this.readData(is);
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void readData(DataInputStream is) {
        try {
            this.flags = GameCanvas.readInt(is);
            try {
                // Fixed-size sheets store width, height and count here; run-length sheets store
                // the bit depth instead and take sizes from the frame table below.
                if ((this.flags & 0x400) != 0) {
                    this.frameWidth = GameCanvas.readSignedByte(is) & 255;
                    this.frameHeight = GameCanvas.readSignedByte(is) & 255;
                    this.frameCount = GameCanvas.readUnsignedShort(is);
                } else {
                    this.bitDepth = GameCanvas.readSignedByte(is) & 255;
                    this.pixelMask = 255 >> 8 - this.bitDepth;
                }
                
                
                int pixelDataLength = GameCanvas.readInt(is);
                this.palettes = new int[GameCanvas.readSignedByte(is) & 255][];
                final int paletteSize = GameCanvas.readSignedByte(is) & 255;
                
                for (int i = 0; i < this.palettes.length; ++i) {
                    this.palettes[i] = new int[paletteSize];
                    for (int j = 0; j < paletteSize; ++j) {// 像素点颜色值 
                        int color = GameCanvas.readUnsignedShort(is);
                        // Each 16-bit colour holds four 4-bit channels A, R, G, B; multiplying a
                        // nibble by 0x11 in its byte position widens it to 8 bits, so 0xF80C
                        // becomes 0xFF8800CC.
                        this.palettes[i][j] = ((color & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((color & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((color & 0xF0) >>> 4) * 4352 & 0xFF00 | (color & 0xF) * 17;
                    }
                }
                this.pixelData = new byte[pixelDataLength];
                GameCanvas.readBytes(is, this.pixelData, 0, pixelDataLength);
            }
            catch (Exception e) {
            }
            System.gc();
            // A failure anywhere in the header, palettes or pixels is swallowed, and reading goes
            // on with whatever was set.
            if ((this.flags & 0x80000) != 0) {
                this.frameCount = GameCanvas.readUnsignedShort(is);
                this.frameSizes = new byte[this.frameCount << 1];
                GameCanvas.readBytes(is, this.frameSizes, 0, this.frameSizes.length);
            }
            this.frameOffsets = new int[this.frameCount];
            int offset = 0;
            // Builds each frame's start in pixelData: fixed-size frames follow each other at
            // width*height bytes (16 by 16 frames start at 0, 256, 512), otherwise each frame's
            // length is read as an unsigned byte, or as a short under flag 0x200000.
            for (int k = 0; k < this.frameCount; ++k) {
                this.frameOffsets[k] = offset;
                if ((this.flags & 0x400) != 0) {
                    offset += this.frameWidth * this.frameHeight;
                    continue;
                }
                if (0 == (this.flags & 0x200000)) {
                    offset += GameCanvas.readSignedByte(is) & 255;
                    continue;
                }
                offset += GameCanvas.readShort(is);
            }
            // Reached only when reading succeeded; drawFrame does nothing while paletteIndex is
            // -1.
            this.paletteIndex = 0;
        }
        catch (Exception e) {
        }
        System.gc();
    }

    void selectFrame(int index) {
        // Sets currentWidth and currentHeight from the fixed size or from the two unsigned bytes
        // at 2*index in frameSizes.
        if ((this.flags & 0x400) != 0) {
            this.currentWidth = this.frameWidth;
            this.currentHeight = this.frameHeight;
            return;
        }
        int pos = index << 1; 
        this.currentWidth = this.frameSizes[pos] & 255;
        this.currentHeight = this.frameSizes[pos + 1] & 255;
    }

    public final void clear() {
        // Frees the source data; images already built stay usable, but no further frame can be
        // decoded.
        this.pixelData = null;
        this.frameOffsets = null;
        this.palettes = null;
    }

    private void decodeFrame(int index, int pixelCount) {
        // 解码当前
        int pixel = 0;
        if (pixelCount > 2048) {
            this.decodeBuffer = new int[pixelCount];
        } else {
            this.decodeBuffer = this.pixelCache;
        }
        // 运用当前的调色版
        int[] palette = this.palettes[this.paletteIndex];
        int pos = this.frameOffsets[index];
        
        try {
            int i;
            // Raw frames map each byte straight through the palette.
            if ((this.flags & 0x400) != 0) {
                i = -1;
                --pos;
                while (++i < pixelCount) {
                    this.decodeBuffer[i] = palette[this.pixelData[++pos] & 255];
                }
            } else {
                // run-length encoded: high bits hold the repeat count, low bits the palette index
                while (pixel < pixelCount) {
                    // Example with bitDepth 4: byte 0x35 gives count 3 and index 5, and the
                    // do-while writes palette[5] four times, one more than count.
                    int count = (this.pixelData[pos] & 255) >> this.bitDepth;
                    i = this.pixelData[pos++] & this.pixelMask;
                    i = palette[i];
                    do {
                        this.decodeBuffer[pixel++] = i;
                    }while (--count >= 0);
                }
            }
        }
        catch (Exception e) {}
    }

    public final boolean setPalette(int index) {
        // Switches the palette for later decodes and lookups without a range check; images built
        // for other palettes are kept.
        this.paletteIndex = index;
        return true;
    }

    public final void createImages(int startPalette, int endPalette) {
        try {
            if (this.frameImages == null) {
            	// There is room for every frame in every palette; the frames of startPalette are
            	// decoded into that palette's block, where drawFrame looks them up.
            	this.frameImages = new Image[this.palettes.length * this.frameCount];
                this.paletteIndex = startPalette;

                for (int i = 0; i < this.frameCount; ++i) {
                	this.selectFrame(i);
                    // Frames with zero width or height get no image; an exception stops the loop,
                    // and drawFrame decodes any frame still missing.
                    if (this.currentWidth > 0 && this.currentHeight > 0) {
                    	this.decodeFrame(i, this.currentWidth * this.currentHeight);
                        this.frameImages[i + this.frameCount * this.paletteIndex] = Image.createRGBImage(this.decodeBuffer, this.currentWidth, this.currentHeight, true);
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public final void drawFrame(Graphics g, int frameId, int x, int y, int transform) {
        if (frameId < this.frameCount && this.paletteIndex >= 0) {
            this.selectFrame(frameId);
            if (this.currentWidth > 0 && this.currentHeight > 0) {
                // Example: frameCount 10, palette 2 and frame 3 give image 23.
                int imageIndex = frameId + this.frameCount * this.paletteIndex;
                
                // A missing image evicts the one recorded in the next round-robin slot. Slots
                // store imageIndex << 16 plus 0x100, so >> 16 recovers the index; image 23 is
                // stored as 0x170100. Images made by createImages never enter the slots, so they
                // are never evicted.
                if (this.frameImages[imageIndex] == null) {
                    if (this.cacheSlots[this.cacheIndex] >= 0) {
                        this.frameImages[this.cacheSlots[this.cacheIndex] >> 16] = null;
                    }
                    this.cacheSlots[this.cacheIndex] = imageIndex << 16;
                    this.cacheSlots[this.cacheIndex]+=0x100;
                    this.cacheIndex = (this.cacheIndex + 1) % this.cacheSize;
                    // imageIndex % frameCount is frameId again, decoded with the current palette.
                    this.decodeFrame(imageIndex % this.frameCount, this.currentWidth * this.currentHeight);
                    this.frameImages[imageIndex] = Image.createRGBImage(this.decodeBuffer, this.currentWidth, this.currentHeight, true);
                }

                // The clip is set on GameCanvas.graphics from the draw point, and g's clip is
                // reset to the full 320 by 240 afterwards.
                GameCanvas.graphics.setClip(x,y,320,240);

                // Anchor 20 is TOP|LEFT; drawRegion applies the transform to the whole frame.
                g.drawRegion(this.frameImages[imageIndex], 0, 0, this.currentWidth, this.currentHeight, transform, x, y, 20);
                g.setClip(0,0,320,240);
                // Drops the reference to any large per-frame buffer; the 2048-entry array stays in
                // pixelCache.
                this.decodeBuffer = null;
            }
        }
    }
}

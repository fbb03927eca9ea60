/*
 * Loads sprite animation data from a binary stream and draws one frame as a set of clipped image
 * pieces. load reads, in a fixed order, a version int, an ignored short, the sprite size table,
 * the frame pieces with their boxes, the animations, and the tile rectangles, so the stream layout
 * must match this order exactly. draw walks the four-byte pieces of a frame, applies the flips to
 * each offset and transform, and passes the piece to renderer, or to GameCanvas.drawRegion when
 * renderer is null. load must run before draw.
 */
import java.io.DataInputStream;

public final class SpriteData {

	private boolean compactIndex;
	/**
	 * Width and height of each sprite image, indexed by the 14-bit image number held in a frame
	 * piece.
	 */
	private short[] spriteCoords;
	/**
	 * Eight shorts per frame, holding two four-value boxes that are filled only when flag bits
	 * 0x80 and 0x40 are set and otherwise stay zero.
	 */
	public short[] frameBoxes;
	private byte[] frameSizes;
	/**
	 * Start of each frame in frameData, counted in four-byte pieces rather than bytes.
	 */
	private short[] frameStarts;
	/**
	 * Four bytes per piece: the low byte of the image index, then the index high bits with the
	 * transform in the top two bits, then signed x and y offsets.
	 */
	private byte[] frameData;
	public byte[] animLengths;
	public byte[][] animations;
	public byte[] animLoops;
	public short[] tileCoords;
	public SpriteSheet renderer;
	public static int[] dataSizes;
	public static long[] levelMasks;
	public int version;
	public int dataSize;

	public final void load(final DataInputStream stream) {
		this.version = GameCanvas.readInt(stream);
		// value read and ignored
		GameCanvas.readUnsignedShort(stream);
		final int imageCount = GameCanvas.readUnsignedShort(stream);
		this.spriteCoords = new short[imageCount << 1];
		this.compactIndex = true;
		// compactIndex is forced true just above, so each sprite entry is 2 shorts (width, height)
		// and spriteCoords holds imageCount*2 values; the 4-short branch would overrun that array.
		final int stride = this.compactIndex ? 2 : 4;
		for (int i = 0; i < imageCount; ++i) {
			for (int j = 0; j < stride; ++j) {
				this.spriteCoords[i * stride + j] = GameCanvas.readShort(stream);
			}
		}
		final int frameCount = GameCanvas.readUnsignedShort(stream);
		this.frameBoxes = new short[frameCount << 3];
		this.frameSizes = new byte[frameCount];
		this.frameStarts = new short[frameCount];
		short offset = 0;
		// The total piece count comes before the frames, so frameData is sized once; for example
		// 10 pieces give 40 bytes.
		this.frameData = new byte[GameCanvas.readUnsignedShort(stream) << 2];
		for (int k = 0; k < frameCount; ++k) {
			final byte flags = GameCanvas.readByte(stream);
			final byte size = GameCanvas.readByte(stream);
			this.frameSizes[k] = size;
			this.frameStarts[k] = offset;
			int l = offset << 2;
			offset += size;
			int m;
			for (m = size << 2; --m >= 0; this.frameData[l++] = GameCanvas.readSignedByte(stream)) {}
			if ((flags & 0x80) != 0x0) {
				this.frameBoxes[k << 3] = GameCanvas.readSignedByte(stream);
				this.frameBoxes[(k << 3) + 1] = GameCanvas.readSignedByte(stream);
				this.frameBoxes[(k << 3) + 2] = GameCanvas.readSignedByte(stream);
				this.frameBoxes[(k << 3) + 3] = GameCanvas.readSignedByte(stream);
			}
			if ((flags & 0x40) != 0x0) {
				this.frameBoxes[(k << 3) + 4] = GameCanvas.readSignedByte(stream);
				this.frameBoxes[(k << 3) + 5] = GameCanvas.readSignedByte(stream);
				this.frameBoxes[(k << 3) + 6] = GameCanvas.readSignedByte(stream);
				this.frameBoxes[(k << 3) + 7] = GameCanvas.readSignedByte(stream);
			}
		}
		final int animCount = GameCanvas.readUnsignedShort(stream);
		this.animLengths = new byte[animCount];
		this.animations = new byte[animCount][];
		this.animLoops = new byte[animCount];
		for (int anim = 0; anim < animCount; ++anim) {
			final byte steps = GameCanvas.readByte(stream);
			this.animLengths[anim] = steps;
			// Each animation holds steps*2 bytes (frame, ticks pairs); a read failure leaves the rest
			// zeroed and moves on to the next animation.
			this.animations[anim] = new byte[steps << 1];
			try {
				GameCanvas.readBytes(stream, this.animations[anim], 0, steps << 1);
				this.animLoops[anim] = GameCanvas.readByte(stream);
			} catch (Exception ex) {}
		}
		// The stored count is one less than the tile count; for example a byte of 2 yields 3 tiles
		// and 12 shorts.
		int tileCount = GameCanvas.readByte(stream);
		++tileCount;
		this.tileCoords = new short[tileCount << 2];
		for (int index = 0; index < tileCount; ++index) {
			this.tileCoords[index << 2] = GameCanvas.readShort(stream);
			this.tileCoords[(index << 2) + 1] = GameCanvas.readShort(stream);
			this.tileCoords[(index << 2) + 2] = GameCanvas.readShort(stream);
			this.tileCoords[(index << 2) + 3] = GameCanvas.readShort(stream);
		}
	}

	public final void draw(final int sheetFrame, final int frame, int x, int y, final boolean flipX, final boolean flipY) {
		final byte[] data = this.frameData;
		final int start = this.frameStarts[frame] << 2;
		for (int end = start + (this.frameSizes[frame] << 2), i = start; i < end; i += 4) {
			// The top two bits of the second byte are the transform; the flip branches below XOR
			// into it, with 0x2 for horizontal and 0x1 for vertical.
			int transform = (data[i + 1] & 0xFF) >> 6;
			short srcX, srcY, width, height;
			int index;
			int drawY;
			if (this.compactIndex) {
				// For bytes 5 and 1 the image number is 5 + 256 = 261, doubled to 522 to reach its
				// width and height pair; drawFrame later gets index >> 1, which is 261.
				index = ((data[i] & 0xFF) + ((data[i + 1] & 0x3F) << 8) << 1);
				srcX = (srcY = 0);
				width = this.spriteCoords[index];
				height = this.spriteCoords[index + 1];
			} else {
				index = (data[i] & 0xFF) << 2;
				srcX = this.spriteCoords[index];
				srcY = this.spriteCoords[index + 1];
				width = this.spriteCoords[index + 2];
				height = this.spriteCoords[index + 3];
			}
			int drawX;
			if (flipX) {
				drawX = x - data[i + 2];
				transform ^= 0x2;
			} else {
				drawX = x + data[i + 2];
			}
			if (flipY) {
				drawY = y - data[i + 3];
				transform ^= 0x1;
			} else {
				drawY = y + data[i + 3];
			}
			// A mirrored piece is anchored at its far edge, so its origin moves back by its width
			// or height.
			if ((transform & 0x2) != 0x0) {
				drawX -= width;
			}
			if ((transform & 0x1) != 0x0) {
				drawY -= height;
			}
			int left = drawX;
			int top = drawY;
			int right = drawX + width;
			int bottom = drawY + height;
			// Right and bottom are cut to the 320 by screenHeight screen, and the test below skips
			// any piece lying wholly off screen on any side.
			if (right > 320) {
				right = 320;
			}
			if (bottom > ScreenSize.screenHeight) {
				bottom = ScreenSize.screenHeight;
			}
			if (right > 0 && bottom > 0 && right - left > 0 && bottom - top > 0) {
				GameCanvas.graphics.setClip(left, top, right - left, bottom - top);
				if (this.renderer != null) {
					this.renderer.selectFrame(sheetFrame);
					if (this.compactIndex) {
						this.renderer.drawFrame(GameCanvas.graphics, index >> 1, drawX, drawY, transform);
					} else {
						this.renderer.drawFrame(GameCanvas.graphics, index >> 2, drawX, drawY, transform);
					}
				} else {
					try {
						GameCanvas.drawRegion(null, srcX, srcY, width, height, transform, drawX, drawY, 20);
					} catch (Exception ex1) {}
				}
				// Restores the full-screen clip for the next piece and for other drawing.
				GameCanvas.graphics.setClip(0, 0, 320, ScreenSize.screenHeight);
			}
		}
	}
}

/*
 * Reads the crop rectangle of an NV21 camera frame, both as zxing luminance and as Android
 * bitmaps. The frame is a Y plane of dataWidth x dataHeight bytes followed by interleaved V/U
 * bytes. LuminanceSource holds the crop size and this class holds only its origin. column() maps a
 * crop column to a frame column, mirrored when reverseHorizontal is set, and both copyRow and
 * render go through it. The frame array is kept by reference.
 */
package org.fenrivex.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.LuminanceSource;

/**
 * The crop rect of a YUV420SP (NV21) camera frame: luminance for zxing, and bitmaps of the crop.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

	private final byte[] yuvData;
	private final int dataWidth;
	private final int dataHeight;
	private final int left;
	private final int top;
	private final boolean reverseHorizontal;

	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth,
			int dataHeight, Rect rect, boolean reverseHorizontal) {
		super(rect.width(), rect.height());
		// Only the Y plane is checked; render also reads the chroma rows below it.
		if (rect.left < 0 || rect.top < 0 || rect.right > dataWidth
				|| rect.bottom > dataHeight) {
			throw new IllegalArgumentException(
					"Crop rectangle does not fit within image data.");
		}
		this.yuvData = yuvData;
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.left = rect.left;
		this.top = rect.top;
		this.reverseHorizontal = reverseHorizontal;
	}

	/** Column in the frame of column x of the crop. */
	private int column(int x) {
		// Example: width 480, left 400, mirrored: x = 0 reads column 400 + 479 = 879.
		return left + (reverseHorizontal ? getWidth() - 1 - x : x);
	}

	private void copyRow(int y, byte[] dst, int dstOffset) {
		int width = getWidth();
		int rowStart = (top + y) * dataWidth;
		if (!reverseHorizontal) {
			System.arraycopy(yuvData, rowStart + left, dst, dstOffset, width);
		} else {
			for (int x = 0; x < width; x++) {
				dst[dstOffset + x] = yuvData[rowStart + column(x)];
			}
		}
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		copyRow(y, row, 0);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		int width = getWidth();
		int height = getHeight();
		byte[] matrix = new byte[width * height];
		for (int y = 0; y < height; y++) {
			copyRow(y, matrix, y * width);
		}
		return matrix;
	}

	/** The crop in colour. */
	public Bitmap renderCroppedColorBitmap() {
		return render(true);
	}

	/** The crop as a grey image (luminance only). */
	public Bitmap getBitmapFromYUV420SP() {
		return render(false);
	}

	private Bitmap render(boolean color) {
		int width = getWidth();
		int height = getHeight();
		int frameSize = dataWidth * dataHeight;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int rowStart = (top + y) * dataWidth;
			// One chroma row serves two luma rows: frame row 121 reads chroma row 60, at frameSize
			// + 60 * dataWidth.
			int uvStart = frameSize + ((top + y) >> 1) * dataWidth;
			for (int x = 0; x < width; x++) {
				int c = column(x);
				int lum = yuvData[rowStart + c] & 0xff;
				if (!color) {
					pixels[y * width + x] = 0xff000000 | (lum * 0x00010101);
					continue;
				}
				// NV21: V then U for each 2x2 block
				int uv = uvStart + (c & ~1);
				int v = (yuvData[uv] & 0xff) - 128;
				int u = (yuvData[uv + 1] & 0xff) - 128;
				// Fixed point: each channel ends up with its 8-bit value in bits 10 to 17, which
				// the masks and shifts below move into R, G and B.
				int y1192 = 1192 * Math.max(0, lum - 16);
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				pixels[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return Bitmap.createBitmap(pixels, width, height,
				Bitmap.Config.ARGB_8888);
	}

	/**
	 * 262143 is 2^18 - 1, the largest value whose bits 10 to 17 still fit the masks.
	 */
	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}
}

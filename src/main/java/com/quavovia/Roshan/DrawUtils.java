/*
 * Static helpers for a MIDP user interface: measuring, truncating and wrapping text against a
 * Font, splitting markup read from a stream into text and tag items, drawing framed panels, tiles
 * and 12-pixel icons, blending colors, joining URLs, and persisting data in record stores. The
 * drawing code reads colors and images from AppState.resources through sizeOf and loadCachedImage,
 * which keeps decoded images in static fields until clearImageCache empties them. splitField and
 * tokenize share the static tokenIndex, so flushed field reads must run in sequence on one string.
 * readCachedEntry and writeCachedEntry serialize on one private lock, while clearAllStores and
 * saveStoreIndex lock the AppState.storeNames table they walk.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.ImageEntry;

public class DrawUtils {
	// last delimiter position found by splitField, used to resume scanning
	public static int tokenIndex = -1;
	public static int defaultIndex = -1;

	/**
	 * Cache slots for decoded resource images: iconSheet is filled by drawSpriteCell and the rest
	 * by loadCachedImage, and clearImageCache sets all seven to null so they are decoded again on
	 * next use.
	 */
	public static Image iconSheet = null;
	public static Image bannerImage = null;
	public static Image borderTile = null;
	public static Image logoImage = null;
	public static Image overlayImage = null;
	public static Image tileImage = null;
	public static Image backgroundTile = null;

	/**
	 * Monitor shared by readCachedEntry and writeCachedEntry so these two methods do not
	 * interleave on the entry stores.
	 */
	private static final Object lock = new Object();

	/**
	 * For example, 13:07 gives "1:07 PM".
	 */
	public static String formatTime(Calendar c) {
		int hour = c.get(Calendar.HOUR);
		int minute = c.get(Calendar.MINUTE);

		// Calendar.HOUR runs 0 to 11, so noon and midnight come back as 0 and are shown as 12; for
		// example 00:05 gives "12:05 AM".
		if (hour == 0) {
			hour = 12;
		}

		// Minutes below 10 get a leading zero so the minute part is always two digits.
		return String.valueOf(hour) + ":"
				+ ((minute < 10) ? ("0" + minute) : ("" + minute)) + " "
				+ ((c.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM");
	}

	/**
	 * Returns how many leading characters of s fit in maxWidth with the current font, the whole
	 * length when s already fits, or -1 for null.
	 */
	public static final int fitLength(String s, int maxWidth, Graphics g) {
		if (s == null) {
			return -1;
		}

		int l = s.length();
		int w = g.getFont().stringWidth(s);

		if (w <= maxWidth) {
			return s.length();
		}

		int ratio = (maxWidth / w) * l;

		// When the prefix at the guess fits, the loop grows it until one more character would
		// overflow and then steps back one, giving the longest fitting prefix.
		if (g.getFont().stringWidth(s.substring(0, ratio)) <= maxWidth) {
			while (g.getFont().stringWidth(s.substring(0, ratio)) <= maxWidth) {
				ratio++;
			}
			ratio--;
		} else {
			do {
				ratio--;
			} while (g.getFont().stringWidth(s.substring(0, ratio)) <= maxWidth);
			ratio++;
		}

		return ratio;
	}

	// splits attribute text into tokens, keeping quoted values together
	public static Vector tokenize(String text) {
		Vector v = new Vector(1);
		// Normalizing "= " to "=" and dropping angle brackets turns a tag such as <img src="a b"/>
		// into img src="a b" before it is split on spaces.
		text = replace(text, "= ", "=");
		text = replace(text, "<", "");
		text = replace(text, "/>", ">");
		text = replace(text, ">", "");

		int quotes = 0;
		String joined = "";
		String token;
		int field = 1;

		// Fields are requested as 1, 2, 3… with flush, so each call continues from the last
		// delimiter instead of rescanning text.
		while ((token = splitField(text, field, ' ', true)) != null) {
			quotes += countQuotes(token);
			if (joined.length() > 0) {
				joined = joined + " " + token;
			} else {
				joined = token;
			}
			// An odd running count means a quoted value is still open, so pieces keep joining: the
			// pieces src="a and b" join back into src="a b". A group still holding an unmatched
			// quote when the fields run out is never added.
			if (quotes % 2 == 0) {
				v.addElement(joined);
				joined = "";
			}
			field++;
		}
		return v;
	}

	/**
	 * Reads lines until end of stream and returns markup split into items: each tag from "<"
	 * through ">" and each run of text between tags, with blank lines skipped and a line break
	 * inside an item turned into one space.
	 */
	public static Vector readTokens(InputStreamReader reader) {
		Vector v = new Vector();
		String line = readLine(reader);
		String pending = "";

		while (line != null) {
			line = line.trim();

			if (line.length() == 0) {
				line = readLine(reader);
				continue;
			}
			if (pending.length() > 0) {
				pending = pending + " ";
			}

			int i = -1;

			// For the line <b>hi</b> the loop yields "<b>", "hi" and "</b>"; empty text before a
			// tag is not added, and pending holds "<" while a tag is being read.
			do {
				// A tag left open closes at the next ">" before any new "<" is looked for.
				i = (pending.startsWith("<") && line.indexOf(">") != -1) ? -1 : line.indexOf("<");
				if (i != -1) {
					String text = pending + line.substring(0, i);
					if (text.length() > 0) {
						v.addElement(text);
					}
					pending = "<";
					line = line.substring(i + 1);
				}
				i = line.indexOf(">");
				if (i != -1) {
					String tag = pending + line.substring(0, i + 1);
					if (tag.length() > 0) {
						v.addElement(tag);
					}
					pending = "";
					line = line.substring(i + 1);
				}
			} while ((line.indexOf("<") != -1) || (line.indexOf(">") != -1));

			// Whatever follows the last bracket carries over, so text or an unclosed tag continues
			// on the next line.
			pending = pending + line;
			line = readLine(reader);
		}

		// Text or a tag still open at end of stream is returned as the last item.
		if (pending.length() > 0) {
			v.addElement(pending);
		}

		return v;
	}

	/**
	 * Reads up to the next "\n" and drops every "\r", so CRLF lines come back without it. Returns
	 * null when the stream ends with nothing read and "" for an empty line; a read exception ends
	 * the line like end of stream.
	 */
	public static synchronized String readLine(InputStreamReader r) {
		int i = -1;
		StringBuffer b = new StringBuffer();

		try {
			while ((i = r.read()) != -1) {
				char c = (char) i;

				if (c == '\n') {
					break;
				}
				if (c != '\r') {
					b.append(c);
				}
			}
		} catch (Exception e) {
		}

		if (b.length() == 0) {
			if (i == -1) {
				return null;
			}
			return "";
		}

		return b.toString();
	}

	/**
	 * Maps a type code 0 to 7 to a fixed color value; any other code gets the same value as type
	 * 2.
	 */
	public static int colorOf(int type) {
		switch (type) {
		case 0:
			return 550964;
		case 1:
			return 4221632;
		case 2:
			return 16711680;
		case 3:
			return 16741120;
		case 4:
			return 16565508;
		case 5:
			return 10040064;
		case 6:
			return 0;
		case 7:
			return 10461087;
		}

		return 16711680;
	}

	/**
	 * Returns s unchanged if it fits. Otherwise it returns the longest prefix whose width plus the
	 * cached "..." width fits in maxWidth.
	 */
	public static final String ellipsize(String s, int maxWidth, Graphics g) {
		if (s == null) {
			return null;
		}

		int l = s.length();
		int w = g.getFont().stringWidth(s);

		if (w <= maxWidth) {
			return s;
		}

		int w2 = (g.getFont().getStyle() == Font.STYLE_BOLD) ? AppState.boldEllipsisWidth
				: AppState.plainEllipsisWidth;
		// Proportional first guess. For example, maxWidth=60, ellipsis 9, 20 chars, 120 px wide
		// gives (51*20)/120 = 8.
		int ratio = ((maxWidth - w2) * l) / w;

		// Growing past the full length returns all of s followed by "...".
		if (g.getFont().stringWidth(s.substring(0, ratio)) + w2 <= maxWidth) {
			do {
				ratio++;
				if (ratio > l) {
					return s.substring(0, l).concat("...");
				}
			} while (g.getFont().stringWidth(s.substring(0, ratio)) + w2 <= maxWidth);
			ratio--;
		} else {
			// Shrinking stops at one character, so the result keeps at least one character of s
			// before "...".
			do {
				ratio--;
				if (ratio <= 0) {
					break;
				}
			} while (g.getFont().stringWidth(s.substring(0, ratio)) + w2 > maxWidth);
			if (ratio < 1) {
				ratio = 1;
			}
		}

		return s.substring(0, ratio).concat("...");
	}

	/**
	 * Replaces only the first "%s" in s with p, so "img_%s.png" and "7" give "img_7.png"; s comes
	 * back unchanged when p is null or s holds no "%s".
	 */
	public static String fillPlaceholder(String s, String p) {
		int index = 0;
		if (p == null) {
			return s;
		}

		if ((index = s.indexOf("%s")) >= 0) {
			s = s.substring(0, index)
					+ p
					+ s.substring(index + 2, s.length());
		}

		return s;
	}

	/**
	 * Keeps a single string as record 1 of the store named "47": the first save adds the record
	 * and later saves overwrite it. Errors are ignored and the store is always passed to
	 * AppState.closeStore.
	 */
	public static void saveToStore(String s) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("47", true);
			byte[] a = s.getBytes();

			if (r.getNumRecords() == 0) {
				r.addRecord(a, 0, a.length);
			} else {
				r.setRecord(1, a, 0, a.length);
			}
		} catch (Exception e) {
		} finally {
			AppState.closeStore(r);
		}
	}

	/**
	 * Opens without creating, so a missing store throws inside the try and gives null, as does an
	 * empty store.
	 */
	public static String loadFromStore() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("47", false);
			if (r.getNumRecords() == 0) {
				return null;
			}

			byte[] b = r.getRecord(1);
			return new String(b);
		} catch (Exception e) {
		} finally {
			AppState.closeStore(r);
		}

		return null;
	}

	/**
	 * Fills the whole rectangle with the resource 124 color, then the area inset by border with
	 * the resource 43 color when highlighted, the value parseColor gives for "white" when vert, or
	 * the resource 123 color. Only a panel that is neither vert nor highlighted gets the resource
	 * 126 image: resource 127 equal to 0 places it once at the inner corner named by the anchor in
	 * resource 128, any other value tiles it. The clip is left at the inner area.
	 */
	public static void drawFramedPanel(Graphics g, int x, int y, int border,
			int w, int h, boolean vert, boolean highlighted) {
		Image img = null;
		if (!vert && !highlighted) {
			img = loadCachedImage(126);
		}

		g.setClip(x, y, w, h);
		g.setColor(sizeOf(124));
		g.fillRect(x, y, w, h);

		g.setClip(x + border, y + border, w - (border * 2), h - (border * 2));
		if (highlighted) {
			g.setColor(sizeOf(43));
		} else if (vert) {
			g.setColor(16777215);
		} else {
			g.setColor(sizeOf(123));
		}
		g.fillRect(x + border, y + border, w - (border * 2), h - (border * 2));

		int type = sizeOf(127);
		int anchor = sizeOf(128);

		if (img != null) {
			if (type == 0) {
				// An anchor other than these four corner combinations draws nothing.
				switch (anchor) {
				case (Graphics.TOP | Graphics.LEFT): {
					g.drawImage(img, x + border, y + border, anchor);
					break;
				}
				case (Graphics.TOP | Graphics.RIGHT): {
					g.drawImage(img, x + w - border, y + border, anchor);
					break;
				}
				case (Graphics.BOTTOM | Graphics.LEFT): {
					g.drawImage(img, x + border, y + h - border, anchor);
					break;
				}
				case (Graphics.BOTTOM | Graphics.RIGHT): {
					g.drawImage(img, x + w - border, y + h - border, anchor);
					break;
				}
				}
			} else {
				try {
					// tile the image row by row over the inner area
					int row = 0;
					for (int col = 0; col < 500; col++) {
						g.drawImage(img, x + border + (col * img.getWidth()),
								y + border + (row * img.getHeight()),
								Graphics.LEFT | Graphics.TOP);
						// Once a row passes the inner width, col is set to -1 so the loop's
						// increment restarts at column 0 on the next row; drawing stops when the
						// rows pass the inner height, and at most 500 columns are drawn per row.
						if ((col * img.getWidth()) > (w - (border * 2))) {
							col = -1;
							row++;
						}
						if ((row * img.getHeight()) > (h - (border * 2))) {
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each drawLine has equal endpoints, so it plots one pixel in the resource 124 color at four
	 * points; with border 2 and h 20 the lower points sit at y + 17.
	 */
	public static void drawCorners(Graphics g, int x, int y, int border, int w,
			int h) {
		g.setColor(sizeOf(124));
		g.drawLine(x + border, y + border, x + border, y + border);
		g.drawLine(x + border, y + (h - (border * 2)) + 1, x + border, y
				+ (h - (border * 2)) + 1);
		g.drawLine(x + (w - (border * 2)) + 1, y + border, x
				+ (w - (border * 2)) + 1, y + border);
		g.drawLine(x + (w - (border * 2)) + 1, y + (h - (border * 2)) + 1, x
				+ (w - (border * 2)) + 1, y + (h - (border * 2)) + 1);
	}

	/**
	 * Draws the same border and inner fill as drawFramedPanel with color as the inner color, then
	 * the image, then the four corner pixels that drawCorners draws.
	 */
	public static void drawImagePanel(Graphics g, int x, int y, int border,
			int w, int h, Image img, int color, boolean useTransform) {
		g.setClip(x, y, w, h);
		g.setColor(sizeOf(124));
		g.fillRect(x, y, w, h);
		g.setClip(x + border, y + border, w - (border * 2), h - (border * 2));
		g.setColor(color);
		g.fillRect(x + border, y + border, w - (border * 2), h - (border * 2));

		if (img != null) {
			// useTransform stretches the image to the inner size with scaleImage and centers it;
			// otherwise the half-size offsets with a centered anchor put the image's top-left at
			// the inner top-left at its own size.
			if (useTransform) {
				g.drawImage(
						scaleImage(img, w - (border * 2), h - (border * 2)), x
								+ border + ((w - (border * 2)) / 2), y + border
								+ ((h - (border * 2)) / 2), Graphics.VCENTER
								| Graphics.HCENTER);
			} else {
				g.drawImage(img, x + border + (img.getWidth() / 2), y + border
						+ (img.getHeight() / 2), Graphics.VCENTER
						| Graphics.HCENTER);
			}
		}

		g.setColor(sizeOf(124));
		g.drawLine(x + border, y + border, x + border, y + border);
		g.drawLine(x + border, y + (h - (border * 2)) + 1, x + border, y
				+ (h - (border * 2)) + 1);
		g.drawLine(x + (w - (border * 2)) + 1, y + border, x
				+ (w - (border * 2)) + 1, y + border);
		g.drawLine(x + (w - (border * 2)) + 1, y + (h - (border * 2)) + 1, x
				+ (w - (border * 2)) + 1, y + (h - (border * 2)) + 1);
	}

	/**
	 * The sheet from resource 129 is a grid of 12 by 12 cells with four cells per column, counted
	 * down each column: index 69 is column 17, row 1, read from x 204, y 12. The sheet is loaded
	 * once and kept in iconSheet.
	 */
	public static void drawSpriteCell(Graphics g, int index, int x, int y,
			int anchor) {
		if (iconSheet == null) {
			iconSheet = loadCachedImage(129);
		}
		g.drawRegion(iconSheet, (index / 4) * 12, (index % 4) * 12, 12, 12, Sprite.TRANS_NONE,
				x, y, anchor);
	}

	public static void drawSmallIcon(Graphics g, int x, int y) {
		drawSpriteCell(g, 68, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawAltIcon(Graphics g, int x, int y) {
		drawSpriteCell(g, 69, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawToggleIcon(Graphics g, boolean alt, int x, int y) {
		drawSpriteCell(g, alt ? 61 : 60, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCheckIcon(Graphics g, boolean checked, int x, int y) {
		drawSpriteCell(g, checked ? 63 : 62, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawInfoIcon(Graphics g, int x, int y) {
		drawSpriteCell(g, 59, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Covers w by h from x, y with the resource 130 tile stepped 6 pixels apart, using the same
	 * col reset as drawFramedPanel; no clip is set here, and each row draws until a tile starts
	 * past w.
	 */
	public static void drawTiledRow(Graphics g, int x, int y, int w, int h) {
		Image img = loadCachedImage(130);
		int row = 0;

		for (int col = 0; col < 100; col++) {
			g.drawImage(img, x + (col * 6), y + (row * 6), Graphics.TOP
					| Graphics.LEFT);
			if ((col * 6) > w) {
				col = -1;
				row++;
			}
			if ((row * 6) > h) {
				break;
			}
		}
	}

	/**
	 * The clip limits tiles to the area. Type 0 adds cell 70 centered at the top; type 1 adds cell
	 * 71 at y - (12 - h), which is y + h - 12, so the 12-pixel cell ends at the area's bottom.
	 * Other types draw tiles only.
	 */
	public static void drawTiledBackground(Graphics g, int x, int y, int w,
			int h, int type) {
		g.setClip(x, y, w, h);

		Image img = loadCachedImage(133);
		int row = 0;

		for (int col = 0; col < 1000; col++) {
			g.drawImage(img, x + (col * img.getWidth()),
					y + (row * img.getHeight()), Graphics.TOP | Graphics.LEFT);
			if ((col * img.getWidth()) > w) {
				col = -1;
				row++;
			}
			if ((row * img.getHeight()) > h) {
				break;
			}
		}

		if (type == 0) {
			drawSpriteCell(g, 70, x + (w / 2) - 6, y, Graphics.TOP | Graphics.LEFT);
		} else if (type == 1) {
			drawSpriteCell(g, 71, x + (w / 2) - 6, y - (12 - h), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns steps colors blending start_color into end_color per ARGB channel, the first equal
	 * to start_color. Each channel moves in 8.8 fixed point: a channel going 0 to 255 over 3 steps
	 * has step (255<<8)/2 = 32640, giving 0, 127, 255. Returns null when start_color is -1 or
	 * steps is 0.
	 */
	public static final int[] interpolateColors(int start_color,
			int end_color, int steps) {
		int[] ia = new int[steps];

		if (start_color == -1)
			return null;
		if (steps == 0)
			return null;
		if (steps == 1) {
			ia[0] = start_color;
			return ia;
		} else {
			int a1 = start_color >>> 24 & 0xff;
			int r1 = start_color >>> 16 & 0xff;
			int g1 = start_color >>> 8 & 0xff;
			int b1 = start_color & 0xff;
			int a2 = end_color >>> 24;
			int r2 = end_color >>> 16 & 0xff;
			int g2 = end_color >>> 8 & 0xff;
			int b2 = end_color & 0xff;
			int a_step = (a2 - a1 << 8) / (steps - 1);
			int r_step = (r2 - r1 << 8) / (steps - 1);
			int g_step = (g2 - g1 << 8) / (steps - 1);
			int b_step = (b2 - b1 << 8) / (steps - 1);
			int a = a1 << 8;
			int r = r1 << 8;
			int g = g1 << 8;
			int b = b1 << 8;
			ia[0] = start_color;

			for (int i = 1; i < steps; i++) {
				a += a_step;
				r += r_step;
				g += g_step;
				b += b_step;
				ia[i] = (a << 16 & 0xff000000) | (r << 8 & 0xff0000)
						| (g & 0xff00) | (b >>> 8);
			}

			return ia;
		}
	}

	/**
	 * Rounds a positive quotient up: 7 and 2 give 4, 6 and 2 give 3. For a negative i, truncation
	 * toward zero already rounds up, so it is left as is.
	 */
	public static final int ceilDiv(int i, int j) {
		return i % j > 0 ? i / j + 1 : i / j;
	}

	/**
	 * The fill skips the top row, which drawBevel draws.
	 */
	public static void fillRectWithBorder(Graphics g, int x, int right, int y,
			int bottom, int c, int bevel_color_light, int bevel_color_dark) {
		g.setColor(c);
		g.fillRect(x, y + 1, right - x, (bottom - y) - 1);
		drawBevel(g, x, right, y, bottom, bevel_color_light, bevel_color_dark);
	}

	/**
	 * Light lines run down the left and across the top, dark lines down the right and across the
	 * bottom; each stops one pixel short of the corners, so the corner pixels stay undrawn.
	 */
	public static void drawBevel(Graphics g, int x, int right, int y, int bottom,
			int bevel_color_light, int bevel_color_dark) {
		g.setColor(bevel_color_light);
		g.drawLine(x, bottom - 1, x, y + 1);
		g.drawLine(x + 1, y, right - 1, y);
		g.setColor(bevel_color_dark);
		g.drawLine(right, y + 1, right, bottom - 1);
		g.drawLine(right - 1, bottom, x + 1, bottom);
	}

	/**
	 * Draws two nested rectangles one and two pixels inside the box in the resource 51 color, then
	 * redraws the top edge of the outer one in the resource 50 color.
	 */
	public static void drawFrame(Graphics g, int x, int right, int y, int bottom) {
		g.setColor(sizeOf(51));
		g.drawRect(x + 1, y + 1, (right - x) - 2, (bottom - y) - 2);
		g.drawRect(x + 2, y + 2, (right - x) - 4, (bottom - y) - 4);

		g.setColor(sizeOf(50));
		g.drawLine(x + 1, y + 1, right - 1, y + 1);
	}

	/**
	 * Nearest-neighbour resize: each output pixel copies the source pixel at the proportional
	 * position, so halving a 100-pixel-wide image takes source column 6 for output column 3.
	 * createRGBImage gets processAlpha false, so the result is opaque.
	 */
	public static Image scaleImage(Image img, int width, int height) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] in = new int[w * h];
		img.getRGB(in, 0, w, 0, 0, w, h);

		int[] out = new int[width * height];

		for (int y = 0; y < height; y++) {
			int outRow = y * width;
			int inRow = (y * h / height) * w;

			for (int x = 0; x < width; x++) {
				int inX = x * w / width;
				out[x + outRow] = in[inX + inRow];
			}
		}

		return Image.createRGBImage(out, width, height, false);
	}

	/**
	 * Any value of the FileConnection version property counts as support; a missing property or an
	 * exception gives false.
	 */
	public static boolean supportsFileConnection() {
		try {
			String s = System
					.getProperty("microedition.io.file.FileConnection.version");

			if (s != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Requires the media version property to exist and supports.video.capture to be exactly
	 * "true"; all other cases give false.
	 */
	public static boolean supportsVideoCapture() {
		try {
			String s = System.getProperty("microedition.media.version");
			if (s == null) {
				return false;
			}

			s = System.getProperty("supports.video.capture");
			if (s == null) {
				s = "";
			}
			if ("true".equals(s)) {
				return true;
			}
			return false;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Returns the 1-based field between delimiters, the rest of s for the last field, or null when
	 * s has fewer fields. With flush, field n resumes from tokenIndex, which must come from the
	 * field n-1 call on the same s; for "a b c" flushed calls 1, 2, 3, 4 give "a", "b", "c" and
	 * null.
	 */
	public static String splitField(String s, int field, char delim,
			boolean flush) {
		int field_found = 1;
		int from_index = -1;
		int i = -1;

		// continue from the previously found delimiter
		if ((flush) && (field > 1)) {
			field_found = field - 1;
			from_index = tokenIndex;
		}

		while (true) {
			if (flush) {
				tokenIndex = from_index;
			}
			i = s.indexOf(delim, from_index + 1);
			if (field == field_found) {
				break;
			}
			if (i == -1) {
				return null;
			}
			field_found += 1;
			from_index = i;
		}

		if (i != -1) {
			return s.substring(from_index + 1, i);
		}
		return s.substring(from_index + 1, s.length());
	}

	/**
	 * Builds the result by moving the text before each match plus substitute into result, then
	 * appends what is left. With ignoreCase only the matching is case-blind: kept text keeps its
	 * case and substitute goes in as given. Any null argument returns s unchanged.
	 */
	public static String replaceAll(String s, String prevSubString,
			String substitute, boolean ignoreCase) {
		String result = "";
		if ((s == null) || (prevSubString == null) || (substitute == null)) {
			return s;
		}

		int i = -1;
		if (ignoreCase) {
			prevSubString = prevSubString.toLowerCase();
			while ((i = s.toLowerCase().indexOf(prevSubString)) != -1) {
				String before = s.substring(0, i);
				s = s.substring(i + prevSubString.length());
				result = result + before + substitute;
			}
		} else {
			while ((i = s.indexOf(prevSubString)) != -1) {
				String before = s.substring(0, i);
				s = s.substring(i + prevSubString.length());
				result = result + before + substitute;
			}
		}
		return result + s;
	}

	public static String replace(String s, String prevSubString,
			String substitute) {
		return replaceAll(s, prevSubString, substitute, false);
	}

	/**
	 * Counts double-quote characters; tokenize uses the running parity to tell whether a quoted
	 * value is still open.
	 */
	public static int countQuotes(String s) {
		int count = 0;
		int from = 0;

		while ((from = s.indexOf("\"", from)) != -1) {
			count++;

			if (++from == s.length()) {
				break;
			}
		}

		return count;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(Vector v) {
		return v != null && v.size() > 0;
	}

	/**
	 * Wraps s into lines no wider than width pixels. The first line is indent pixels narrower.
	 * breakChars lists the characters after which a line may break; when it is empty, lines break
	 * at any character. Any exception ends wrapping and returns the lines built so far, so a null s gives an empty
	 * vector.
	 */
	public static Vector wrapText(String s, Font f, int width, String breakChars, int indent) {
		Vector v = new Vector();
		String rest = s;
		int guess = 1;

		try {
			while (!rest.equals("")) {
				int lineWidth = v.size() == 0 ? width - indent : width;
				// A newline ends the line there when the text before it fits; a newline at
				// position 0 gives an empty line, and a too-wide text before the newline falls
				// through to width fitting.
				int end = rest.indexOf("\n");
				if (end > 0
						&& f.stringWidth(rest.substring(0, end)) > lineWidth)
					end = -1;
				if (end == -1) {
					// step is the stepping direction. The previous line's length in guess is the
					// starting guess, and the loop grows or shrinks it until the prefix fits and
					// one more character would not. A shorter rest that fits is taken whole.
					int step = 1;
					if (guess > rest.length() && f.stringWidth(rest) <= lineWidth)
						end = rest.length();
					else {
						end = Math.min(guess, rest.length());
						if (f.stringWidth(rest.substring(0, end)) > lineWidth)
							step = -1;
						if (end < rest.length() || step == -1)
							while ((f.stringWidth(rest.substring(0, end)) > lineWidth)
									|| (f.stringWidth(rest.substring(0, end + 1)) <= lineWidth)) {
								end += step;
								if (end == rest.length())
									break;
							}
					}
					// Break characters only adjust a width-fitted end that is not the end of the
					// text: it moves back until the character before it is a break character, and
					// if none is found the hard width cut is kept.
					if (!breakChars.equals("")) {
						int hardEnd = end;
						if (end < rest.length())
							while (breakChars.indexOf(rest.substring(end - 1, end)) == -1) {
								end--;
								if (end == 0) {
									end = hardEnd;
									break;
								}
							}
					}
				}
				// This line's length becomes the starting guess for the next line's width search.
				guess = end;
				v.addElement(rest.substring(0, end));
				if (end == rest.length())
					rest = "";
				else {
					// A newline right after the cut is consumed so the next line does not start
					// with it.
					rest = rest.substring(end);
					if (rest.substring(0, 1).equals("\n"))
						rest = rest.substring(1);
				}
			}
		} catch (Exception e) {
		}

		return v;
	}

	/**
	 * Ten color names match without regard to case; otherwise a leading "#" or "0x" is dropped and
	 * the rest is parsed as hexadecimal, so "#FF8800" and "0xff8800" give the same value. null
	 * gives the same value as "white", and text that is not hexadecimal makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static int parseColor(String s) {
		if (s == null) {
			return 16777215;
		}

		s = s.toLowerCase();

		if (s.equals("black")) {
			return 0;
		}

		if (s.equals("blue")) {
			return 255;
		}

		if (s.equals("cyan")) {
			return 65535;
		}

		if (s.equals("gray")) {
			return 8421504;
		}

		if (s.equals("grey")) {
			return 8421504;
		}

		if (s.equals("green")) {
			return 65280;
		}

		if (s.equals("magenta")) {
			return 16711935;
		}

		if (s.equals("red")) {
			return 16711680;
		}

		if (s.equals("white")) {
			return 16777215;
		}

		if (s.equals("yellow")) {
			return 16776960;
		}

		if (s.startsWith("#")) {
			if (s.length() > 1) {
				s = s.substring(1);
			}

		}

		if (s.startsWith("0x")) {
			if (s.length() > 2) {
				s = s.substring(2);
			}

		}

		return Integer.parseInt(s, 16);
	}

	/**
	 * Joins base and path with exactly one slash between them: base "b/" with "/p" or "p", and
	 * base "b" with "/p" or "p", all give "b/p". A path starting with "http" is returned
	 * unchanged.
	 */
	public static String resolveUrl(String path, String base) {
		if (path.startsWith("http")) {
			return path;
		}

		if (base.endsWith("/")) {
			if (path.startsWith("/")) {
				return base + path.substring(1, path.length());
			}

			return base + path;
		}

		if (path.startsWith("/")) {
			return base + path;
		}

		return base + "/" + path;
	}

	public static String baseUrl(String s) {
		boolean secure = false;

		if (s == null) {
			return "";
		}

		if (s.startsWith("http://")) {
			s = s.substring(7);
		} else if (s.startsWith("https://")) {
			secure = true;
			s = s.substring(8);
		}

		if (s.length() == 0) {
			return "";
		}

		String dir = null;
		int slash = s.lastIndexOf('/');
		if (slash != -1) {
			dir = s.substring(0, slash + 1);
		} else {
			dir = s + "/";
		}
		String url = (secure ? "https://" : "http://") + dir;
		if (!url.regionMatches(false, 0, AppState.serverUrl, 0, 43)) {
			return AppState.serverUrl;
		}
		return url;
	}

	/**
	 * Reads an integer resource by key, or 0 when AppState.resources has no entry for it; the
	 * drawing code gets its colors and placement codes here.
	 */
	public static int sizeOf(int key) {
		if (AppState.resources.getEntry((short) key) != null) {
			return AppState.resources.getInt((short) key);
		}
		return 0;
	}

	public static void clearImageCache() {
		iconSheet = null;
		bannerImage = null;
		borderTile = null;
		logoImage = null;
		overlayImage = null;
		tileImage = null;
		backgroundTile = null;
	}

	/**
	 * Returns null when the key has no resource. Keys 74, 126 and 130 to 133 are cached in the
	 * static fields and returned from there once set; other keys are decoded on every call. A
	 * decode failure yields null, which is stored as well, so the next call tries again.
	 */
	public static Image loadCachedImage(int key) {
		if (AppState.resources.getEntry((short) key) != null) {
			switch (key) {
			case 74:
				if (logoImage != null) {
					return logoImage;
				}
				break;
			case 126:
				if (borderTile != null) {
					return borderTile;
				}
				break;
			case 130:
				if (tileImage != null) {
					return tileImage;
				}
				break;
			case 131:
				if (bannerImage != null) {
					return bannerImage;
				}
				break;
			case 132:
				if (overlayImage != null) {
					return overlayImage;
				}
				break;
			case 133:
				if (backgroundTile != null) {
					return backgroundTile;
				}
				break;
			}

			Image img = null;
			byte[] c = AppState.resources.getBytes((short) key);
			try {
				img = Image.createImage(c, 0, c.length);
			} catch (Exception e) {
			}
			switch (key) {
			case 74:
				logoImage = img;
				break;
			case 126:
				borderTile = img;
				break;
			case 130:
				tileImage = img;
				break;
			case 131:
				bannerImage = img;
				break;
			case 132:
				overlayImage = img;
				break;
			case 133:
				backgroundTile = img;
			}
			return img;
		}
		return null;
	}

	/**
	 * Returns null when AppState.strings is not loaded.
	 */
	public static String getStringResource(int key) {
		String s = null;
		if (AppState.strings != null) {
			s = AppState.strings.getString((short) key);
		}
		return s;
	}

	/**
	 * Paths not starting with "http" are joined to AppState.serverUrl; with an id, its first "%s"
	 * is filled.
	 */
	public static String resolveImageUrl(String path, String id) {
		if (!path.startsWith("http")) {
			path = resolveUrl(path, AppState.serverUrl);
		}
		if (id == null) {
			return path;
		}
		return fillPlaceholder(path, id);
	}

	/**
	 * Only spaces become "%20"; every other character is copied as is.
	 */
	public static String encodeSpaces(String query) {
		StringBuffer s = new StringBuffer();

		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);

			switch (c) {
			case ' ': {
				s.append("%20");
				break;
			}

			default: {
				s.append(c);
			}
			}
		}

		return s.toString();
	}

	/**
	 * Reads record 1 of store "e" + id: an int type, then UTF id and url; types 1 to 4 add a UTF
	 * path, an int length and that many bytes, decoded as one image for 1 and 2, as frames for 3,
	 * and as the first animation element plus the raw bytes for 4. A missing store or any read or
	 * decode error gives null; an unknown type returns an entry with none of its fields set here.
	 */
	public static ImageEntry readCachedEntry(String id) {
		synchronized (lock) {
			RecordStore r = null;
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;

			try {
				r = RecordStore.openRecordStore("e" + id, false);

				int type = 0;
				int frameCount = 0;
				int length = 0;
				byte[] buffer = null;
				ImageEntry entry = null;
				bais = new ByteArrayInputStream(r.getRecord(1));
				dis = new DataInputStream(bais);
				entry = new ImageEntry();
				type = dis.readInt();
				switch (type) {
				case 0: {
					entry.type = type;
					entry.id = dis.readUTF();
					entry.url = dis.readUTF();
					break;
				}
				case 1:
				case 2: {
					entry.type = type;
					entry.id = dis.readUTF();
					entry.url = dis.readUTF();
					entry.path = dis.readUTF();
					length = dis.readInt();
					buffer = new byte[length];
					dis.read(buffer, 0, length);
					entry.image = Image.createImage(buffer, 0, length);
					break;
				}
				case 3: {
					entry.type = type;
					entry.id = dis.readUTF();
					entry.url = dis.readUTF();
					entry.path = dis.readUTF();
					length = dis.readInt();
					buffer = new byte[length];
					dis.read(buffer, 0, length);
					entry.frames = AppState
							.decodeFrames(buffer);
					break;
				}
				case 4: {
					entry.type = type;
					entry.id = dis.readUTF();
					entry.url = dis.readUTF();
					entry.path = dis.readUTF();
					length = dis.readInt();
					buffer = new byte[length];
					dis.read(buffer, 0, length);
					entry.image = (Image) AppState.decodeAnimation(buffer)[0];
					entry.data = buffer;
					break;
				}
				}
				return entry;
			} catch (Exception e) {
				return null;
			} finally {
				if (bais != null) {
					try {
						bais.close();
					} catch (Exception ee) {
					}
				}
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception ee) {
					}
				}
				AppState.closeStore(r);
			}
		}
	}

	/**
	 * Decodes data first, so data that cannot be decoded stops before anything is written, then
	 * serializes the entry in the layout readCachedEntry reads. Type 0 writes only type, id and
	 * url and is stored under "e" + normURL, so readCachedEntry finds it when given the URL as id;
	 * other types use "e" + id. Returns false only when the record store is full.
	 */
	public static boolean writeCachedEntry(int type, String id,
			String normURL, String path, byte[] data) {
		synchronized (lock) {
			RecordStore r = null;
			ImageEntry entry = null;
			Image img = null;
			Image[] frames = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			try {
				switch (type) {
				case 0:
				case 1:
				case 2: {
					img = Image.createImage(data, 0, data.length);
					break;
				}
				case 3: {
					frames = AppState.decodeFrames(data);
					break;
				}
				case 4: {
					img = (Image) AppState.decodeAnimation(data)[0];
					break;
				}
				}
				entry = new ImageEntry(type, id, normURL, path, img,
						frames, data);
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				switch (entry.type) {
				case 0: {
					dos.writeInt(entry.type);
					dos.writeUTF(entry.id);
					dos.writeUTF(entry.url);
					break;
				}
				case 1:
				case 2:
				case 3:
				case 4: {
					dos.writeInt(entry.type);
					dos.writeUTF(entry.id);
					dos.writeUTF(entry.url);
					dos.writeUTF(entry.path);
					dos.writeInt(data.length);
					dos.write(data);
					break;
				}
				}
				dos.flush();
				data = baos.toByteArray();
				if (type == 0) {
					r = RecordStore.openRecordStore("e" + normURL, true);
				} else {
					r = RecordStore.openRecordStore("e" + id, true);
				}

				if (r.getNumRecords() == 0) {
					r.addRecord(data, 0, data.length);
				} else {
					r.setRecord(1, data, 0, data.length);
				}
			} catch (RecordStoreFullException e) {
				return false;
			} catch (Exception e2) {
				return true;
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (Exception ee) {
					}
				}
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception ee) {
					}
				}
				AppState.closeStore(r);
			}
			return true;
		}
	}

	/**
	 * Deletes every store named by the values of AppState.storeNames, ignoring failures, empties
	 * the table and rewrites the index, which leaves store "40" with no records. Always returns
	 * true.
	 */
	public static boolean clearAllStores() {
		synchronized (AppState.storeNames) {
			Object key = null;
			for (Enumeration e = AppState.storeNames.keys(); e
					.hasMoreElements();) {
				key = e.nextElement();
				try {
					RecordStore.deleteRecordStore(AppState.storeNames.get(key)
							.toString());
				} catch (Exception ee) {
				}
			}
			AppState.storeNames.clear();
			// saveStoreIndex locks the same table again, which a Java monitor allows for the
			// thread already holding it.
			saveStoreIndex();
			return true;
		}
	}

	/**
	 * Replaces store "40" with one record per table entry, each holding the key and then the value
	 * as UTF strings; deleting first drops records of entries no longer in the table. Errors are
	 * ignored, so a failure can leave the index partly written.
	 */
	public static void saveStoreIndex() {
		synchronized (AppState.storeNames) {
			RecordStore r = null;
			Object key = null;
			try {
				RecordStore.deleteRecordStore("40");
			} catch (Exception ee) {
			}
			try {
				r = RecordStore
						.openRecordStore("40", true);
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				for (Enumeration e = AppState.storeNames.keys(); e
						.hasMoreElements();) {
					key = e.nextElement();
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					dos.writeUTF(key.toString());
					dos.writeUTF(AppState.storeNames.get(key)
							.toString());
					dos.flush();
					dos.close();
					byte[] b = baos.toByteArray();
					r.addRecord(b, 0, b.length);
				}
			} catch (Exception e) {
			} finally {
				AppState.closeStore(r);
			}
		}
	}

	/**
	 * Splits on every occurrence of delim and keeps empty fields: "a,,b" with "," gives "a", "",
	 * "b", a trailing delimiter adds a final "", and text without delim gives one element.
	 */
	public static String[] splitString(String s, String delim) {
		Vector v = new Vector();
		String[] tokens = null;
		int startIdx = 0;
		int i = s.indexOf(delim);
		while (i < s.length() && i != -1) {
			v.addElement(s.substring(startIdx, i));
			startIdx = i + delim.length();
			i = s.indexOf(delim, startIdx);
		}
		v.addElement(s.substring(startIdx));
		tokens = new String[v.size()];
		v.copyInto(tokens);
		return tokens;
	}

}

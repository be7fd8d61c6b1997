/*
 * Static helpers under GameScreen: drawing on a Graphics, image loading, sound on four channels
 * through javax.microedition.media, vibration through Display, and the settings record. Sound id n
 * plays the resource /sound_n.wav; where the host refuses to play, the game goes on silently.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GraphicsUtil
{
	public static boolean soundOn = true;
	/** True from beginSave until the settings are written and the record closed. */
	public static boolean pendingSave = false;
	static int volume = 100;
	static Player[] players = new Player[4];
	static RecordStore settingsStore;
	static ByteArrayOutputStream settingsBytes;
	static DataOutputStream settingsOut;

	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.drawString(s, x, y, anchor);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	/**
	 * Blends color over the area with the given alpha, 0 clear to 255 solid.
	 */
	public static void fillTranslucentRect(Graphics g, int color, int alpha, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
			return;
		int[] row = new int[w];
		int argb = (alpha & 0xff) << 24 | (color & 0xffffff);
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}

	public static void strokeRect(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	public static void strokeLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	public static void strokeRoundRect(Graphics g, int x, int y, int w, int h, int arcWidth, int arcHeight)
	{
		g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	/**
	 * Narrows the current clip to the area.
	 */
	public static void clip(Graphics g, int x, int y, int w, int h)
	{
		g.clipRect(x, y, w, h);
	}

	public static void paintImage(Graphics g, Image image, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}

	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor)
	{
		g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
	}

	/**
	 * Draws the source area stretched to the destination size, taking the nearest source pixel.
	 */
	public static void drawRegionScaled(Graphics g, Image image, int srcX, int srcY, int srcW, int srcH, int x, int y, int w, int h)
	{
		if (srcW <= 0 || srcH <= 0 || w <= 0 || h <= 0)
			return;
		int[] src = new int[srcW * srcH];
		image.getRGB(src, 0, srcW, srcX, srcY, srcW, srcH);
		int[] dst = new int[w * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				dst[j * w + i] = src[(j * srcH / h) * srcW + i * srcW / w];
		g.drawRGB(dst, 0, w, x, y, w, h, true);
	}

	/**
	 * Loads the image resource /name.png.
	 */
	public static Image loadImage(String name) throws Exception
	{
		return Image.createImage("/" + name + ".png");
	}

	/**
	 * Plays sound id on a channel, loops times, or endlessly for -1. The channel's previous sound
	 * is stopped first.
	 */
	public static void play(byte channel, byte id, int loops)
	{
		stop(channel);
		if (!soundOn)
			return;
		try
		{
			Player player = Manager.createPlayer(GameScreen.canvas.getClass().getResourceAsStream("/sound_" + id + ".wav"), "audio/x-wav");
			players[channel] = player;
			player.realize();
			player.setLoopCount(loops);
			applyVolume(player);
			player.start();
		}
		catch (Throwable t)
		{
			stop(channel);
		}
	}

	public static void stop(byte channel)
	{
		Player player = players[channel];
		players[channel] = null;
		if (player != null)
			try
			{
				player.close();
			}
			catch (Throwable t) { }
	}

	/**
	 * Sets the volume in percent for the playing sounds and those to come.
	 */
	public static void setVolume(int percent)
	{
		volume = percent;
		for (int i = 0; i < players.length; i++)
			if (players[i] != null)
				applyVolume(players[i]);
	}

	static void applyVolume(Player player)
	{
		try
		{
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
		}
		catch (Throwable t) { }
	}

	public static void vibrate(int millis)
	{
		setVibration(millis);
	}

	/**
	 * Vibrates for the given time; 0 stops the vibration.
	 */
	public static void setVibration(int millis)
	{
		try
		{
			Display.getDisplay(GameScreen.canvas).vibrate(millis);
		}
		catch (Throwable t) { }
	}

	/**
	 * Opens the settings record and starts its data with the number of entries; writeSetting adds
	 * an entry and commitSave stores them. A record that can't be opened or written is left as it
	 * was.
	 */
	public static void beginSave(String[] names)
	{
		pendingSave = true;
		settingsBytes = new ByteArrayOutputStream();
		settingsOut = new DataOutputStream(settingsBytes);
		try
		{
			settingsOut.writeByte(names.length);
			settingsStore = RecordStore.openRecordStore("settings", true);
		}
		catch (Exception e) { }
	}

	public static void writeSetting(byte id, int value)
	{
		try
		{
			settingsOut.writeByte(id);
			settingsOut.writeInt(value);
		}
		catch (Exception e) { }
	}

	public static void commitSave()
	{
		try
		{
			byte[] data = settingsBytes.toByteArray();
			if (settingsStore.getNumRecords() == 0)
				settingsStore.addRecord(data, 0, data.length);
			else
				settingsStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception e) { }
	}

	public static void closeSave()
	{
		try
		{
			settingsStore.closeRecordStore();
		}
		catch (Exception e) { }
		settingsOut = null;
		settingsBytes = null;
		settingsStore = null;
	}
}

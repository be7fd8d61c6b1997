/*
 * The MIDlet. It makes the GameScreen and starts its run thread, shows the two soft-key labels the
 * game sets, and reports soft keys that arrive as commands in pendingSoftKey for
 * GameScreen.pollKeys.
 */
import iScreen.SoftKey.DeviceInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TA2_TD extends MIDlet implements CommandListener
{
	/**
	 * 0x20000 for the left soft key, 0x40000 for the right one, 0 when none is waiting.
	 */
	public static int pendingSoftKey = 0;
	static String[] softKeyLabels = {" ", " "};
	static boolean labelsChanged;
	Command[] softKeyCommands = new Command[2];
	GameScreen screen;

	protected void startApp()
	{
		if (screen == null)
		{
			new GameScreen(this);
			new Thread(screen).start();
		}
		else
			Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		GameScreen.stopAllSounds();
	}

	public void attachScreen(GameScreen gameScreen)
	{
		screen = gameScreen;
		screen.setCommandListener(this);
	}

	/**
	 * Slot 0 is the left soft key, slot 1 the right one; a blank label hides the key.
	 */
	public static void setSoftKeyLabel(int slot, String label)
	{
		softKeyLabels[slot] = label;
		labelsChanged = true;
	}

	/**
	 * Called once a frame: puts changed labels on the screen's commands.
	 */
	public void update(GameScreen gameScreen)
	{
		if (!labelsChanged)
			return;
		labelsChanged = false;
		for (int slot = 0; slot < 2; slot++)
		{
			if (softKeyCommands[slot] != null)
				gameScreen.removeCommand(softKeyCommands[slot]);
			softKeyCommands[slot] = null;
			String label = softKeyLabels[slot];
			if (label != null && label.trim().length() > 0)
			{
				softKeyCommands[slot] = new Command(label, slot == 0 ? Command.BACK : Command.OK, 1);
				gameScreen.addCommand(softKeyCommands[slot]);
			}
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == softKeyCommands[0])
			pendingSoftKey = 0x20000;
		else if (command == softKeyCommands[1])
			pendingSoftKey = 0x40000;
	}

	/**
	 * Writes the soft-key labels in the bar below the game area, left and right.
	 */
	public void paintOverlay(Graphics g)
	{
		if (GameScreen.borderPad <= 0)
			return;
		int y = DeviceInfo.screenHeight - 2;
		g.setClip(0, 0, DeviceInfo.screenWidth, DeviceInfo.screenHeight);
		g.setFont(FontHolder.font);
		g.setColor(GameScreen.screenId == 3 ? 0x000000 : 0xffffff);
		g.drawString(softKeyLabels[0], 2, y, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(softKeyLabels[1], DeviceInfo.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
	}
}

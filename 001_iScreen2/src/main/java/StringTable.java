/*
 * The game's texts, placeholders in plain words. captions holds soft keys 0-12, help pages 13-19
 * (14 lines each, enough to scroll), pause help 21-26, unit classes 31, names 37 and descriptions
 * 43, stages 49, enemies 81, menu items 122-126, 141 and 144-146, battle texts 127-150, maps 151
 * and 155, cards and items 159-165, options 166-171 and notices 176-194. messages are the game's
 * notices and dialog buttons, labels the option values.
 */
public interface StringTable
{
	/**
	 * Captions, by index.
	 */
	String[] captions = {
		"Back", "Menu", "Start", "Exit", "Text 4",  // 0
		"Text 5", "Text 6", "Text 7", "Text 8", "Text 9",  // 5
		"Text 10", "Best", "Total",  // 10
		"Help page 1\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 13
		"Help page 2\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 14
		"Help page 3\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 15
		"Help page 4\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 16
		"Help page 5\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 17
		"Help page 6\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 18
		"Help page 7\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8\nLine 9\nLine 10\nLine 11\nLine 12\nLine 13\nLine 14",  // 19
		"Text 20", "Text 21", "Text 22", "Text 23", "Text 24",  // 20
		"Text 25", "Text 26", "Text 27", "Text 28", "Text 29",  // 25
		"Text 30", "Class 1", "Class 2", "Class 3", "Class 4",  // 30
		"Class 5", "Class 6", "Unit 1", "Unit 2", "Unit 3",  // 35
		"Unit 4", "Unit 5", "Unit 6", "About unit 1", "About unit 2",  // 40
		"About unit 3", "About unit 4", "About unit 5", "About unit 6", "Stage 1",  // 45
		"Stage 2", "Stage 3", "Stage 4", "Stage 5", "Stage 6",  // 50
		"Stage 7", "Stage 8", "Stage 9", "Stage 10", "Stage 11",  // 55
		"Stage 12", "Stage 13", "Stage 14", "Stage 15", "Stage 16",  // 60
		"Stage 17", "Stage 18", "Stage 19", "Stage 20", "Stage 21",  // 65
		"Stage 22", "Stage 23", "Stage 24", "Stage 25", "Stage 26",  // 70
		"Stage 27", "Stage 28", "Stage 29", "Stage 30", "Stage 31",  // 75
		"Stage 32", "Enemy 1", "Enemy 2", "Enemy 3", "Enemy 4",  // 80
		"Enemy 5", "Enemy 6", "Enemy 7", "Enemy 8", "Enemy 9",  // 85
		"Enemy 10", "Enemy 11", "Enemy 12", "Enemy 13", "Enemy 14",  // 90
		"Enemy 15", "Enemy 16", "Enemy 17", "Enemy 18", "Enemy 19",  // 95
		"Enemy 20", "Enemy 21", "Enemy 22", "Enemy 23", "Enemy 24",  // 100
		"Enemy 25", "Enemy 26", "Enemy 27", "Enemy 28", "Enemy 29",  // 105
		"Enemy 30", "Enemy 31", "Enemy 32", "Text 113", "Text 114",  // 110
		"Text 115", "Text 116", "Text 117", "Text 118", "Text 119",  // 115
		"Text 120", "Text 121", "To title", "Restart", "Options",  // 120
		"Close", "Info", "Text 127", "Text 128", "Text 129",  // 125
		"Text 130", "Text 131", "Text 132", "Text 133", "Text 134",  // 130
		"Text 135", "Text 136", "Text 137", "Text 138", "Text 139",  // 135
		"Text 140", "Save and quit", "Text 142", "Text 143", "Start",  // 140
		"Help", "Records", "Text 147", "Text 148", "Text 149",  // 145
		"Text 150", "Map 1", "Map 2", "Map 3", "Map 4",  // 150
		"About map 1", "About map 2", "About map 3", "About map 4", "Text 159",  // 155
		"Text 160", "Text 161", "Text 162", "Text 163", "Text 164",  // 160
		"Text 165", "Volume", "Vibration", "Backlight", "Sound volume",  // 165
		"Vibration on or off", "Backlight on or off", "Text 172", "Text 173", "Text 174",  // 170
		"Text 175", "Text 176", "Text 177", "Text 178", "Text 179",  // 175
		"Text 180", "Text 181", "Text 182", "Exit the game?", "Text 184",  // 180
		"Text 185", "Text 186", "Text 187", "Text 188", "Text 189",  // 185
		"Text 190", "Text 191", "Text 192", "Continue", "New game"  // 190
	};
	/**
	 * Messages: 15-18 dialog buttons, 26-27 loading.
	 */
	String[] messages = {
		"Message 0", "Message 1", "Message 2", "Message 3", "Message 4",  // 0
		"Message 5", "Message 6", "Message 7", "Message 8", "Message 9",  // 5
		"Message 10", "Message 11", "Message 12", "Message 13", "Message 14",  // 10
		"Yes", "No", "OK", "OK", "Message 19\n",  // 15
		"Message 20\n", "Message 21\n", "Message 22\n", "Message 23\n", "Message 24",  // 20
		"Message 25", "Loading...", "Loading...", "Message 28"  // 25
	};
	/**
	 * Option values.
	 */
	String[] labels = {
		"Label 0", "Label 1", "Label 2", "Label 3", "Label 4",  // 0
		"Label 5", "Label 6", "Label 7", "Label 8", "Label 9",  // 5
		"Label 10", "Off", "On", "On", "Label 14",  // 10
		"Label 15", "Label 16", "Label 17", "Label 18", "Label 19",  // 15
		"Label 20", "Label 21", "Label 22", "Label 23", "Label 24",  // 20
		"Label 25", "Label 26", "Label 27", "Label 28", "Off"  // 25
	};
}

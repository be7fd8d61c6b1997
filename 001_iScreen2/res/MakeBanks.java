/*
 * Writes part 1's placeholder resources as resources.txt lists them. Run from the repository root:
 *   java 001_iScreen2/res/MakeBanks.java
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeBanks
{
	/**
	 * Reads the resource directory from the first argument, or uses the default relative to the
	 * working directory, and writes into the sibling src/main/resources. Lines whose first word
	 * matches no case are skipped.
	 */
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args.length > 0 ? args[0] : "001_iScreen2/res");
		File out = new File(dir, "../src/main/resources");
		out.mkdirs();
		for (String line : Files.readAllLines(new File(dir, "resources.txt").toPath()))
		{
			String[] f = line.trim().split("\\s+");
			// A blank line trims to "", and splitting that gives a single empty word, so this test
			// also catches blank lines.
			if (f[0].length() == 0 || f[0].startsWith("#"))
				continue;
			if (f[0].equals("bank"))
				writeBank(new File(out, f[1] + ".bin"), f);
			else if (f[0].equals("image"))
				Files.write(new File(out, f[1] + ".png").toPath(), png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), 0));
			else if (f[0].equals("empty"))
				Files.write(new File(out, f[1]).toPath(), new byte[0]);
			else if (f[0].equals("stages"))
				writeStages(new File(dir, f[1]), out);
			else if (f[0].equals("sound"))
				for (int n = Integer.parseInt(f[1]); n <= Integer.parseInt(f[2]); n++)
					Files.write(new File(out, "sound_" + n + ".wav").toPath(), silentWave(400));
		}
	}

	/**
	 * f is "bank name count w h" followed by overrides. Every image defaults to w x h and fully
	 * transparent. An override such as "2-4=16x8#ff0000" makes images 2, 3 and 4 16x8 and opaque
	 * red. An index at or past count throws.
	 */
	static void writeBank(File file, String[] f) throws Exception
	{
		int count = Integer.parseInt(f[2]);
		int[][] sizes = new int[count][];
		for (int i = 0; i < count; i++)
			sizes[i] = new int[] {Integer.parseInt(f[3]), Integer.parseInt(f[4]), 0};
		for (int k = 5; k < f.length; k++)
		{
			String[] range = f[k].split("=")[0].split("-");
			String[] wh = f[k].split("=")[1].split("[x#]");
			// A given colour is forced opaque. Without one, the value is 0, which png turns into a
			// transparent image.
			int argb = wh.length > 2 ? 0xFF000000 | Integer.parseInt(wh[2], 16) : 0;
			// A single index such as "3=8x8" gives a range of one element, so first and last are
			// the same.
			int last = Integer.parseInt(range[range.length - 1]);
			for (int i = Integer.parseInt(range[0]); i <= last; i++)
				sizes[i] = new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), argb};
		}
		List<byte[]> images = new ArrayList<byte[]>();
		for (int i = 0; i < count; i++)
			images.add(png(sizes[i][0], sizes[i][1], sizes[i][2]));
		// Layout: count, then each image's length in order, then the PNG bytes back to back, all
		// as big-endian ints. A reader finds each image's offset by summing the lengths before it.
		DataOutputStream data = new DataOutputStream(new FileOutputStream(file));
		data.writeInt(count);
		for (byte[] image : images)
			data.writeInt(image.length);
		for (byte[] image : images)
			data.write(image);
		data.close();
	}

	/** One /ST_N.bin for each map of the stage source, as stages.txt describes it. */
	static void writeStages(File source, File out) throws Exception
	{
		List<String> lines = Files.readAllLines(source.toPath());
		for (int i = 0; i < lines.size(); i++)
		{
			String[] f = lines.get(i).trim().split("\\s+");
			if (!f[0].equals("map"))
				continue;
			// After a "map id a b" line, 40 rows of at least 40 characters must follow, or charAt
			// throws.
			DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, "ST_" + f[1] + ".bin")));
			data.writeShort(Integer.parseInt(f[2]));
			data.writeShort(Integer.parseInt(f[3]));
			for (int row = 0; row < 40; row++)
				for (int col = 0; col < 40; col++)
				{
					char tile = lines.get(i + 1 + row).charAt(col);
					if (tile == '.')
						continue;
					data.writeShort(col);
					data.writeShort(row);
					// Each non-'.' tile becomes an 8-byte record of col, row, the tile's digit and
					// 0.
					data.writeShort(tile - '0');
					data.writeShort(0);
				}
			data.close();
		}
	}

	/** A w x h PNG of one palette colour, given as ARGB: 0 is fully transparent. */
	static byte[] png(int w, int h, int argb) throws Exception
	{
		byte[] r = {(byte) (argb >> 16), 0}, g = {(byte) (argb >> 8), 0}, b = {(byte) argb, 0}, a = {(byte) (argb >>> 24), 0};
		IndexColorModel palette = new IndexColorModel(1, 2, r, g, b, a);
		// A new image is all palette index 0, so every pixel takes the given colour and index 1 is
		// never used.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** A mono 8 kHz 8-bit PCM wave of the given number of silent samples. */
	static byte[] silentWave(int samples) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeBytes("RIFF");
		// WAV fields are little-endian while DataOutputStream writes big-endian, hence
		// reverseBytes. The size 36 + samples covers everything after the first 8 bytes, so 400
		// samples give 436.
		data.writeInt(Integer.reverseBytes(36 + samples));
		data.writeBytes("WAVEfmt ");
		data.writeInt(Integer.reverseBytes(16));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeInt(Integer.reverseBytes(8000));
		// Byte rate is 8000 Hz times 1 channel times 1 byte.
		data.writeInt(Integer.reverseBytes(8000));
		data.writeShort(Short.reverseBytes((short) 1));
		data.writeShort(Short.reverseBytes((short) 8));
		data.writeBytes("data");
		data.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++)
			data.writeByte(128);
		return bytes.toByteArray();
	}
}

package org.quatabex.io;

import static org.quatabex.GuiTestSupport.*;

import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.quatabex.data.DateTime;

/** Helpers of the saving and export tests: an out-and-back track and the Messages window's text. */
public class SavingSupport {

	/**
	 * An SBP track with device text in its header, at 1 Hz from 52N 4E: 150 s east at 20 knots,
	 * then 150 s west at 18 knots, so it has a nautical mile and an alpha 500.
	 */
	public static File writeOutAndBack(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(GPSFileHeader.getSbpFileHeader(GPSFileHeader.createSbnHeader("GT-31", "SN4711", "1", "V1.3")));
			double lon = 4.0;
			for (int i = 0; i < 300; i++) {
				long ms = START_MS + i * 1000L;
				double metresPerSecond = (i < 150 ? 20 : 18) / 1.943844;
				lon += (i < 150 ? 1 : -1) * metresPerSecond / (111320 * Math.cos(Math.toRadians(52)));
				out.writeShort(0x0509); // hdop 5 (in 20 mm), 9 satellites
				writeLE(out, (int) (ms % 60000), 2);
				out.write(new DateTime(ms).toSbpPacked());
				writeLE(out, 0, 4);
				writeLE(out, 520000000, 4);
				writeLE(out, (int) Math.round(lon * 1e7), 4);
				writeLE(out, 0, 4);
				writeLE(out, (int) Math.round(metresPerSecond * 100), 2);
				writeLE(out, i < 150 ? 9000 : 27000, 2);
				writeLE(out, 0, 2); // climb rate
				out.writeByte(15); // sdop in cm/s
				out.writeByte(0);
			}
		}
		return file;
	}

	/** The text of the Messages window, shown or not. */
	public static String messages() {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && "Messages".equals(((JFrame) w).getTitle()))
					return find((JFrame) w, JTextArea.class, t -> true).getText();
			return null;
		});
	}
}

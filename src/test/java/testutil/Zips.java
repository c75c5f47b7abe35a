package testutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A ZIP made in memory: Zips.of("portal/index.html", "&lt;html/&gt;", "img/a.png", bytes); each name
 * is followed by its content, a String (UTF-8) or a byte[].
 */
public class Zips {
	public static byte[] of(Object... nameThenContent) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(buf);
			for (int i = 0; i < nameThenContent.length; i += 2) {
				Object c = nameThenContent[i + 1];
				out.putNextEntry(new ZipEntry((String) nameThenContent[i]));
				out.write(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(StandardCharsets.UTF_8));
			}
			out.close();
			return buf.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The config XML that WaePackage reads: the first string element names version, ZIP and name. */
	public static String config(String version, String zipUrl, String name) {
		return "<config><string version=\"" + version + "\" url=\"" + zipUrl + "\" name=\"" + name + "\"/></config>";
	}
}

package utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zippedFilesComeBackOnlyWhereAsked() throws Exception {
		File db = folder.newFile("chat.db");
		File prefs = folder.newFile("prefs.xml");
		byte[] dbBytes = new byte[20000];
		for (int i = 0; i < dbBytes.length; i++)
			dbBytes[i] = (byte) (i * 31);
		Files.write(db.toPath(), dbBytes);
		Files.write(prefs.toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
		File archive = new File(folder.getRoot(), "backup.zip");

		new ZipUtil().zip(new File[] { db, prefs }, archive);

		File restored = new File(folder.newFolder("restore"), "CHAT.DB");
		File notInArchive = new File(folder.getRoot(), "restore/other.txt");
		new ZipUtil().unzip(new File[] { restored, notInArchive }, archive);

		assertArrayEquals(dbBytes, Files.readAllBytes(restored.toPath()));
		assertFalse(notInArchive.exists());
	}
}

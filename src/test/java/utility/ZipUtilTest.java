package utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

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

	@Test
	public void aMissingFileOrACutArchiveFailsInsteadOfPassingAsDone() throws Exception {
		File archive = new File(folder.getRoot(), "backup.zip");
		try {
			new ZipUtil().zip(new File[] { new File(folder.getRoot(), "gone.db") }, archive);
			fail("an archive without its file passes as made");
		} catch (IOException expected) {
		}

		File db = folder.newFile("chat.db");
		byte[] dbBytes = new byte[20000];
		new Random(7).nextBytes(dbBytes);
		Files.write(db.toPath(), dbBytes);
		new ZipUtil().zip(new File[] { db }, archive);
		Files.write(archive.toPath(), Arrays.copyOf(Files.readAllBytes(archive.toPath()), 10000));
		try {
			new ZipUtil().unzip(new File[] { new File(folder.newFolder("restore"), "chat.db") }, archive);
			fail("a cut archive passes as restored");
		} catch (IOException expected) {
		}
	}
}

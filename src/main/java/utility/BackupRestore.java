package utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.cryptonode.jncryptor.AES256JNCryptorInputStream;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

public class BackupRestore {

    private static final int BUFFER = 8192;

    public void doBackup(File sourceFile, File destinationFile, String key) {
        try {
            // create a zip of the source file
            new ZipUtil().zip(new File[]{sourceFile}, destinationFile);

            // Open the ZIP file
            byte[] buffer = new byte[BUFFER];
            // Encryption goes to a random-named file beside the destination, then replaces it,
            // since the zip and its encrypted copy cannot share one file while streaming.
            File tempEncryptedFile = new File(destinationFile.getParentFile(), UUID.randomUUID().toString());
            FileInputStream in = new FileInputStream(destinationFile);
            OutputStream out = null;
            try {
            out = new FileOutputStream(tempEncryptedFile);
            BufferedInputStream origin = new BufferedInputStream(in, BUFFER);
            BufferedOutputStream buffout = new BufferedOutputStream(out, BUFFER);

            // The stream does not store the iteration count, so the default count is used here, the
            // one the decrypting stream in doRestore uses.
            AES256JNCryptorOutputStream encryptedOut = new AES256JNCryptorOutputStream(buffout, key.toCharArray());

            int count;
            // Write the contents
            while ((count = origin.read(buffer, 0, BUFFER)) != -1) {
                encryptedOut.write(buffer, 0, count);
            }

            // Closing the cryptor stream first flushes its final block and trailer before the
            // underlying buffered stream closes.
            encryptedOut.close();
            buffout.close();
            origin.close();
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }

            // Rename happens only after all streams are closed; on any exception the catch below
            // removes the plain zip from the destination, and the temp file may be left behind.
            destinationFile.delete();
            tempEncryptedFile.renameTo(destinationFile);
        } catch (CryptorException | IOException e) {
            e.printStackTrace();
            // no unencrypted or broken copy stays where the backup is looked for
            destinationFile.delete();
        }
    }

    public void doRestore(File sourceFile, File destinationFile, String key) {
        // Decrypted temp file
        File tempEncryptedFile = new File(sourceFile.getParentFile(), UUID.randomUUID().toString());
        try {
            FileInputStream encryptedIn = new FileInputStream(sourceFile);
            OutputStream tempEncryptedOut = null;
            try {
            tempEncryptedOut = new FileOutputStream(tempEncryptedFile);
            BufferedInputStream bufferedEncryptedIn = new BufferedInputStream(encryptedIn, BUFFER);
            BufferedOutputStream bufferedTempEncryptedOut = new BufferedOutputStream(tempEncryptedOut, BUFFER);

            // Create a decrypting input stream and get the bytes
            AES256JNCryptorInputStream cryptorInputStream = new AES256JNCryptorInputStream(bufferedEncryptedIn, key.toCharArray());

            int c;
            byte[] decryptedBuffer = new byte[BUFFER];
            // A wrong key or corrupted input surfaces here as an IOException, which fails the
            // restore.
            while ((c = cryptorInputStream.read(decryptedBuffer, 0, BUFFER)) != -1) {
                bufferedTempEncryptedOut.write(decryptedBuffer, 0, c);
            }
            bufferedTempEncryptedOut.close();
            cryptorInputStream.close();
            } finally {
                encryptedIn.close();
                if (tempEncryptedOut != null) {
                    tempEncryptedOut.close();
                }
            }

            // extract zip; the finally below destroys the zip file
            new ZipUtil().unzip(new File[]{destinationFile}, tempEncryptedFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("restore failed", e);
        } finally {
            // the decrypted copy is not left beside the backup, whatever the outcome
            tempEncryptedFile.delete();
        }
    }
}

/*
 * Checks PdfStorage's encrypted flag per file name and user flag, and the string, hex and file
 * ciphers of CryptoHelper. loadJiaMi(name, user) returns the stored flag of the row that matches
 * both keys, or "" when none does. The sequence deliberately stores two rows with one name but
 * different user flags, then marks and deletes one of them and checks that the other stays
 * untouched.
 */
package com.dalrolor.common.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolor.entities.PdfModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

/** PdfStorage's rows through DbUtil, and CryptoHelper's ciphers and hex coding. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelpersTest {

    @Test
    public void pdfIsStoredMarkedEncryptedAndDeletedPerUserFlag() {
        PdfStorage.savePdf(new PdfModel("a.pdf", "0", "0"));
        PdfStorage.savePdf(new PdfModel("a.pdf", "0", "1"));
        // Two rows now share "a.pdf"; each starts unmarked with "0".
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "0"));

        PdfStorage.savePdfEncrypted("a.pdf", "0");
        assertEquals("1", PdfStorage.loadJiaMi("a.pdf", "0"));
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "1"));

        PdfStorage.deletePdf("a.pdf", "0");
        assertEquals("", PdfStorage.loadJiaMi("a.pdf", "0"));
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "1"));
        assertEquals("", PdfStorage.loadJiaMi("b.pdf", "1"));

        // The other user's row now comes first.
        PdfStorage.savePdf(new PdfModel("a.pdf", "0", "0"));
        // With user "1"'s row now ahead of the re-added row, marking must still pick its row by
        // the user flag rather than by the name alone.
        PdfStorage.savePdfEncrypted("a.pdf", "0");
        assertEquals("1", PdfStorage.loadJiaMi("a.pdf", "0"));
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "1"));
    }

    @Test
    public void hexRoundTripAndUnknownCipherMode() {
        CryptoHelper crypto = new CryptoHelper();
        // Each byte becomes two uppercase hex digits; 0xff gives "FF", not a sign-extended value.
        assertEquals("4142FF", crypto.bytesToHex(new byte[]{0x41, 0x42, (byte) 0xff}));
        // The round trip keeps non-ASCII characters and the space.
        assertEquals("报告 1", crypto.hexToString(crypto.stringToHex("报告 1")));
        assertEquals("", crypto.bytesToHex(null));
        // A mode that is neither ENCRYPT_MODE nor DECRYPT_MODE returns false, and the file names
        // here do not exist.
        assertFalse(crypto.cryptFile(99, "in", "out", "pw"));
    }

    @Test
    public void stringsAndFilesComeBackWithTheSamePassword() throws Exception {
        CryptoHelper crypto = new CryptoHelper();
        assertEquals("报告 1", crypto.decrypt("pw", crypto.encrypt("pw", "报告 1")));

        byte[] pdf = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(1).nextBytes(pdf);
        File dir = Files.createTempDirectory("pdf").toFile();
        File plain = new File(dir, "plain.pdf");
        File encrypted = new File(dir, "encrypted.pdf");
        File decrypted = new File(dir, "decrypted.pdf");
        Files.write(plain.toPath(), pdf);
        assertTrue(crypto.cryptFile(Cipher.ENCRYPT_MODE, plain.getPath(), encrypted.getPath(), "pw"));
        // Only success and a changed content are checked here; the exact ciphertext is not.
        assertFalse(Arrays.equals(pdf, Files.readAllBytes(encrypted.toPath())));
        assertTrue(crypto.cryptFile(Cipher.DECRYPT_MODE, encrypted.getPath(), decrypted.getPath(), "pw"));
        assertArrayEquals(pdf, Files.readAllBytes(decrypted.toPath()));
    }
}

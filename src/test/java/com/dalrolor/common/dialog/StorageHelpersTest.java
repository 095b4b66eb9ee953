package com.dalrolor.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalrolor.entities.PdfModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PdfStorage's rows through DbUtil, and CryptoHelper's hex coding. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelpersTest {

    @Test
    public void pdfIsStoredMarkedEncryptedAndDeletedPerUserFlag() {
        PdfStorage.savePdf(new PdfModel("a.pdf", "0", "0"));
        PdfStorage.savePdf(new PdfModel("a.pdf", "0", "1"));
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "0"));

        PdfStorage.savePdfEncrypted("a.pdf", "0");
        assertEquals("1", PdfStorage.loadJiaMi("a.pdf", "0"));
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "1"));

        PdfStorage.deletePdf("a.pdf", "0");
        assertEquals("", PdfStorage.loadJiaMi("a.pdf", "0"));
        assertEquals("0", PdfStorage.loadJiaMi("a.pdf", "1"));
        assertEquals("", PdfStorage.loadJiaMi("b.pdf", "1"));
    }

    @Test
    public void hexRoundTripAndUnknownCipherMode() {
        CryptoHelper crypto = new CryptoHelper();
        assertEquals("4142FF", crypto.bytesToHex(new byte[]{0x41, 0x42, (byte) 0xff}));
        assertEquals("报告 1", crypto.hexToString(crypto.stringToHex("报告 1")));
        assertEquals("", crypto.bytesToHex(null));
        assertFalse(crypto.cryptFile(99, "in", "out", "pw"));
    }
}

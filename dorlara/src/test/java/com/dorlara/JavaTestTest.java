/*
 * Checks the command text JavaTest produces by running its methods and then reading back, as
 * UTF-8, the whole file named by the PTXLIB_OUT environment variable. Most tests wrap their calls
 * in printed(), which opens the "USB" port first and closes it before reading; the demo test runs
 * main instead, which drives a complete form itself.
 */
package com.dorlara;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Runs JavaTest against the stand-in printer library, which writes what it receives to the file
 * named by PTXLIB_OUT.
 */
public class JavaTestTest {

    private final JavaTest t = new JavaTest();

    private static String received() throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getenv("PTXLIB_OUT"))), StandardCharsets.UTF_8);
    }

    private static String printed(Runnable job) throws IOException {
        JavaTest.PTXLIBDLL.INSTANCE.openport("USB");
        job.run();
        JavaTest.PTXLIBDLL.INSTANCE.closeport();
        return received();
    }

    @Test
    public void demoPrintSendsTheWholeFormInOrder() throws IOException {
        JavaTest.main(new String[0]);
        assertEquals("~CREATE;formName;X\r\nSCALE;DOT;203;203\r\nFONT;SYMSET 'UTF8'\r\n"
                + "FONT;NAME 92244.sf;BOLD 1\r\n"
                + "ALPHA\r\nPOINT;60;100;10;10;*boldprinttest*\r\nSTOP\r\n"
                + "BARCODE\r\nC128A;XRD2:2:4:4:6:6:8:8;H5.14;60;100\r\n*barcodetest*\r\nPDF\r\nSTOP\r\n"
                + "BARCODE\r\nQRCODE;XD5;200;100\r\n*QRCODETEST*\r\nSTOP\r\n"
                + "END\r\n~EXECUTE;formName\r\n~NORMAL\r\n", received());
    }

    @Test
    public void boldOnAndOff() throws IOException {
        assertEquals("FONT;NAME 92244.sf;BOLD 1\r\nFONT;NAME 92244.sf;BOLD 0\r\n", printed(() -> {
            t.setbolden(true);
            t.setbolden(false);
        }));
    }

    @Test
    public void textSendsEveryUtf8Byte() throws IOException {
        // The first two arguments come out swapped, so "1","2","3","4" becomes POINT;2;1;3;4;
        // printtext also switches to the MSGBL.TTF font and a TWOBYTE block.
        assertEquals("ALPHA\r\nPOINT;2;1;3;4;*标签*\r\nSTOP\r\n"
                + "FONT;NAME MSGBL.TTF\r\nTWOBYTE\r\nPOINT;2;1;3;4;*标签*\r\nSTOP\r\n", printed(() -> {
            t.printtexten("1", "2", "3", "4", "标签");
            t.printtext("1", "2", "3", "4", "标签");
        }));
    }

    @Test
    public void code128AddsPdfLineOnlyWhenRead() throws IOException {
        // Only the boolean fifth argument decides the PDF line; the coordinates are swapped as in
        // text ("10","20" becomes 20;10), and 2.5 becomes H2.5.
        assertEquals("BARCODE\r\nC128A;XRD1:1:2:2:3:3:4:4;H2.5;20;10\r\n*A1*\r\nSTOP\r\n"
                + "BARCODE\r\nC128A;XRD1:1:2:2:3:3:4:4;H2.5;20;10\r\n*A1*\r\nPDF\r\nSTOP\r\n", printed(() -> {
            t.printcode128("10", "20", 1, "A1", false, 2.5);
            t.printcode128("10", "20", 1, "A1", true, 2.5);
        }));
    }

    @Test
    public void formIsExecutedUnderTheNameItWasCreatedWith() throws IOException {
        String[] lines = printed(() -> {
            t.createform();
            t.printform();
        }).split("\r\n");
        assertEquals(lines[0].split(";")[1], lines[4].split(";")[1]);
    }
}

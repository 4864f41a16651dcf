/*
 * Drives a printer through a native library loaded with JNA by sending text command strings. main
 * opens a USB port, opens a form with createform, adds bold, text, Code 128 and QR fields, runs
 * the form with printform, then closes the port. Every field method appends a block that ends in
 * STOP, so the calls must fall between createform and printform. Some methods pass Java strings to
 * sendcommand, while others encode the command as UTF-8 and pass the bytes with their count to
 * sendBinaryData.
 */
package com.dorlara;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.UnsupportedEncodingException;

public class JavaTest {

    public interface PTXLIBDLL extends Library {
        public static String[] strings = new String[2];
        /**
         * JNA loads the library once, when the interface is first initialised, and maps each
         * abstract method to the native function of the same name.
         */
        PTXLIBDLL INSTANCE = Native.loadLibrary("\\PTXLIB", PTXLIBDLL.class);
        public abstract int about();

        public abstract String PTXA_GetStatus();

        public abstract int PTXA_SetupStatus(int value);

        public abstract int openport(String portname);

        public abstract int openethernet(String IP, int portnumber);

        public abstract int PTXA_DLLinit();

        /**
         * Both closeport overloads bind to the same native symbol, and main calls the no-argument
         * one.
         */
        public abstract int closeport(int intvalue);

        public abstract int sendcommand(String sendstr);

        public abstract int PTXA_VerifyRFID(int channels,String printType,String databuf,int datalen,String address);

        public abstract String PTXA_Read(String address);

        public abstract int PTXA_CreateForm(String formName);

        public abstract int PTXA_FontSetup(int printID, String FontDir);

        public abstract int PTXA_PrintTextCH(int x, int y, int angle, int ang_font, int width, String text);

        public abstract int PTXA_PrintForm(int counts);

        public abstract int sendcommandutf8(String sendstr);

        public abstract int sendBinaryData(byte[] bytes, int length);

        public abstract int closeport();

        public abstract int PTXA_DownloadPCX(String pcxName, String pcxStr);

        public abstract int PTXA_PrintImage(int x, int y, int nMultiple, String szfilename);

        public abstract int PTXA_JobSetup(int iUseTagging, int maxdensity);

        public abstract int PTXA_Scale(int Num, int Zoom);

    }

    /**
     * The fixed positions and sizes here produce one sample label, e.g. a text field at
     * POINT;60;100.
     */
    public static void main(String[] args) {
        JavaTest t = new JavaTest();
        PTXLIBDLL.INSTANCE.openport("USB");
        t.createform();
        t.setbolden(true);
        t.printtexten("100","60","10","10","boldprinttest");
        t.printcode128("100","60",2,"barcodetest",true,5.14);
        t.printqrcode("100","200","5","QRCODETEST");
        t.printform();



        PTXLIBDLL.INSTANCE.closeport();
    }
    /**
     * The name formName here must match the one in ~EXECUTE in printform, or the executed form is
     * not this one.
     */
    public void createform(){
        String cmd = "~CREATE;formName;X\r\nSCALE;DOT;203;203\r\nFONT;SYMSET 'UTF8'\r\n";
        PTXLIBDLL.INSTANCE.sendcommand(cmd);
    }
    /**
     * The branches send the same FONT line and differ only in the BOLD flag, 1 or 0, which then
     * holds for fields added afterwards.
     */
    public void setbolden(boolean b){
        if(b) {
            String cmd = "FONT;NAME 92244.sf;BOLD 1\r\n";
            PTXLIBDLL.INSTANCE.sendcommand(cmd);
        }
        else {
            String cmd = "FONT;NAME 92244.sf;BOLD 0\r\n";
            PTXLIBDLL.INSTANCE.sendcommand(cmd);
        }

    }
    public void printform(){
        String cmd = "END\r\n" +
                "~EXECUTE;formName\r\n" +
                "~NORMAL\r\n";
        PTXLIBDLL.INSTANCE.sendcommand(cmd);
    }

    /**
     * The POINT line takes Y before X, so printtext("100","60",...) writes POINT;60;100;... and
     * the data is wrapped in asterisks.
     */
    public void printtext(String X,String Y,String VE,String he,String data){
        String cmd = "FONT;NAME MSGBL.TTF\r\n" +
                "TWOBYTE\r\n" +
                "POINT;"+Y+";"+X+";"+VE+";"+he+";*"+data+"*\r\n" +
                "STOP\r\n";
        // UTF-8 is always available in Java, so getBytes replaces this 1024-byte array and the
        // catch does not run in practice.
        byte[] data1 = new byte[1024];
        try {
            data1 = cmd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PTXLIBDLL.INSTANCE.sendBinaryData(data1,data1.length);
    }

    public void printtexten(String X,String Y,String VE,String he,String data){
        String cmd = "ALPHA\r\n" +
                "POINT;"+Y+";"+X+";"+VE+";"+he+";*"+data+"*\r\n" +
                "STOP\r\n";
        byte[] data1 = new byte[1024];
        try {
            data1 = cmd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PTXLIBDLL.INSTANCE.sendBinaryData(data1,data1.length);
    }

    /**
     * The QR line also puts Y before X, after the XD size, e.g. width "5" gives
     * QRCODE;XD5;200;100.
     */
    public void printqrcode(String X,String Y,String width,String data){
        String cmd = "BARCODE\r\n" +
                "QRCODE;XD"+width+";"+Y+";"+X+"\r\n" +
                "*"+data+"*\r\n" +
                "STOP\r\n";
        byte[] data1 = new byte[1024];
        try {
            data1 = cmd.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PTXLIBDLL.INSTANCE.sendBinaryData(data1,data1.length);
    }

    /**
     * width scales the eight D values in pairs of 1, 2, 3 and 4 times, so width 2 gives
     * D2:2:4:4:6:6:8:8, and height 5.14 is appended as H5.14.
     */
    public void printcode128(String X,String Y,int width,String data,Boolean read,double height){
        // read is a Boolean that is unboxed here, so a null value throws NullPointerException, and
        // true adds a PDF line before STOP.
        if(read){
            String cmd = "BARCODE\r\n" +
                    "C128A;XR"+"D"+width*1+":"+width*1+":"+width*2+":"+width*2+":" +width*3+":"+width*3+":"+width*4+":"+width*4+";H"+height+";"+Y+";"+X+"\r\n" +
                    "*"+data+"*\r\n" +
                    "PDF\r\n" +
                    "STOP\r\n";
            PTXLIBDLL.INSTANCE.sendcommand(cmd);
        }
        else{
            String cmd = "BARCODE\r\n" +
                    "C128A;XR"+"D"+width*1+":"+width*1+":"+width*2+":"+width*2+":" +width*3+":"+width*3+":"+width*4+":"+width*4+";H"+height+";"+Y+";"+X+"\r\n" +
                    "*"+data+"*\r\n" +
                    "STOP\r\n";
            PTXLIBDLL.INSTANCE.sendcommand(cmd);
        }
    }


}

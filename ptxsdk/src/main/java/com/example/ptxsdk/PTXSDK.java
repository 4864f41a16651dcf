/*
 * Drives a label printer from an Android activity: it opens one transport (a Bluetooth RFCOMM
 * socket, a TCP socket or a USB bulk interface), builds text commands ending in CRLF, and pushes
 * them through PTXA_SendCmd into PTXA_SendCmd_byte, which picks the transport from port_sel. Job,
 * form, font, scale, barcode and RFID settings are first staged in shared fields, and the later
 * command builders read them. PTXA_DLLinit must run before any setup or form call, because
 * onCreate leaves SettingJob, the SettingBcd entries and FontName null. A typical order is
 * PTXA_DLLinit, openport, the setup calls, PTXA_CreateForm, drawing, text and barcode commands,
 * PTXA_PrintForm, then closeport.
 */
package com.example.ptxsdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;

public class PTXSDK extends Activity {
	/**
	 * Used by both the network and Bluetooth paths, and replaced on each successful open; the USB
	 * path never touches these streams.
	 */
	private InputStream InStream = null;
	private OutputStream OutStream = null;
	/**
	 * port_sel holds one of these four values and decides which transport PTXA_SendCmd_byte,
	 * PTXA_Read_byte and closeport use. PORT_SEL_NO makes each of them return PTXA_INVALID, or a
	 * zero-filled buffer for reads.
	 */
	private final int PORT_SEL_NO = 0;
	private final int PORT_SEL_USB = 1;
	private final int PORT_SEL_NET = 2;
	private final int PORT_SEL_BT = 3;
	private int port_sel = PORT_SEL_NO;

	// net related variables
	private Socket socket = null;
	/**
	 * Set to true only after a TCP connect succeeds. The network send path checks it, and so does
	 * closeport.
	 */
	private boolean net_connected = false;

	// usb related variables
	private UsbInterface mUsbIntf;
	/**
	 * These are static, so every instance of the activity shares one USB connection. The In and
	 * Out endpoints are filled in by the direction scan in the USB openport.
	 */
	private static UsbEndpoint mUsbendpoint;
	private static UsbDeviceConnection mUsbConnection;
	private static UsbEndpoint usbEndpointIn; 
	private static UsbEndpoint usbEndpointOut; 

	//Bluetooth related
	private BluetoothSocket btSocket=null;
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when opening by address.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** test_button **/
	private Button Btn1;
	/**
	 * Every command line sent to the printer ends with this pair.
	 */
	public final String CRLF = "\r\n";

	/**
	 * SettingJob is indexed by the PTXA_JobMode* constants. Slot 0 holds no value: it is SET_OPT
	 * once any other mode is stored and DATA_INVALID after a reset. PTXA_CreateForm skips slots
	 * still at DATA_INVALID.
	 */
	private class FORM_DEF {
		public int[] SettingJob; // 0-reset 1-width 2-length 3-speed
									// 4-intensity 5-label 6-media
									// 7-rotation
	}

	private FORM_DEF FormFirst;

	/**
	 * For one barcode type, BcdOptID[mode] equals SET_OPT when BcdOptData[mode] holds a caller
	 * value. Both arrays are indexed by the PTXA_BCDOptParam_* constants.
	 */
	private class BCDOPT {
		public int[] BcdOptID; // 0-reset 1-height 2-rotate 3-magnify
								// 4-pdfoption 5-Xwidth
		public String[] BcdOptData; // 0-reset 1-height 2-rotate 3-magnify
									// 4-pdfoption 5-Xwidth
	}

	/**
	 * Indexed by the PTXA_BCD_* type number, so the array has one entry per type, 0 to 14.
	 */
	private BCDOPT[] SettingBcd;
	private FORM_SETUP FormSetup;
	private Setting_Scale settingScale;

	/**
	 * A SCALE line is sent only when hdpi is not DATA_INVALID. vdpi is written next to it without
	 * its own check.
	 */
	private class Setting_Scale {
		public int hdpi;
		public int vdpi;
	}

	/**
	 * SettingFormLength is appended to the ~CREATE line and SettingFormCount to the ~EXECUTE line;
	 * either one is left out while it is DATA_INVALID.
	 */
	private class FORM_SETUP {
		public int SettingFormLength;
		public int SettingFormCount;
	}

	/**
	 * The int fields hold the FONT* codes or DATA_INVALID. An empty FontName means no NAME clause
	 * is written.
	 */
	private class Font_Setup {
		public String FontName;
		public int FontSlant;
		public int FontBold;
		public int FontEncoding;
	}

	private Font_Setup fontSetup;

	/**
	 * One field segment of an RFID tag write; PTXA_WriteRFID turns each segment into one line.
	 */
	private class RFID_Data {
		public int length;
		public boolean incremental;
		public String format;
		public int increment_amount;
		public String data;
	}

	/**
	 * Starts empty and grows by one element per PTXA_SetupRFID call. Only onCreate and
	 * PTXA_DLLinit empty it again, so sent segments stay in place.
	 */
	private RFID_Data[] rfidData;

	/**
	 * These sizes match the constant ranges: job modes 0 to 7, barcode types 0 to 14, barcode
	 * options 0 to 5.
	 */
	private final int JOB_TOTAL = 8;
	private final int BCD_TYPE_TOTAL = 15;
	private final int BCD_OPT_TOTAL = 6;

	/**
	 * Sentinel for "not set". PTXA_Scale stores its arguments unchecked, so passing -1000 as hdpi
	 * has the same effect as never calling it.
	 */
	private final int DATA_INVALID = -1000;
	/**
	 * The flag stored in SettingJob[0] and in BcdOptID slots to mark a value as present.
	 */
	private final int SET_OPT = 1;

	/**
	 * Barcode header strings. The BcdHeader array in PTXA_PrintBarcode lists them in PTXA_BCD_*
	 * order, so the two orders must stay aligned.
	 */
	private final String PGL_BCDC39 = "C3/9;";
	private final String PGL_BCDC128A = "C128A;";
	private final String PGL_BCDC128B = "C128B;";
	private final String PGL_BCDC128C = "C128C;";
	private final String PGL_BCDEAN13 = "EAN13;";
	private final String PGL_BCDUPCA = "UPC-A;";
	private final String PGL_BCDMAXCODE = "MAXICODE;";
	private final String PGL_BCDQR = "QRCODE;";
	private final String PGL_BCDPDF417 = "PDF417;";
	private final String PGL_BCDAZTEC = "AZTEC;";
	private final String PGL_DMATRIX = "DATAMATRIX;";
	private final String PGL_EAN8 = "EAN8;";
	private final String PGL_I25 = "I-2/5;";
	private final String PGL_CODABAR = "CODABAR;";
	private final String PGL_GS1128 = "UCC-128;";

	/**
	 * Indexed by the FONTENCODING* codes 0 to 5; PTXA_CreateForm appends the chosen entry to the
	 * FONT line.
	 */
	private final String[] encoding_table = { ";SYMSET 0", ";SYMSET 1100",
			";SYMSET 1101", ";SYMSET 1102", ";SYMSET 1103", ";SYMSET 'UTF8'" };

	// input parameters
	// PTXA_SetupStatus
	public final int PTXA_SnoopOff = 0;
	/**
	 * Mode values for PTXA_SetupStatus; any other value sends only the ~NORMAL line.
	 */
	public final int PTXA_SnoopSer = 1;
	public final int PTXA_SnoopPar = 2;
	public final int PTXA_SnoopEth = 3;

	// PTXA_JOBSetup
	public final int PTXA_JobModeReset = 0;
	/**
	 * Also serve as indexes into FormFirst.SettingJob.
	 */
	public final int PTXA_JobModeWidth = 1;
	public final int PTXA_JobModeLength = 2;
	public final int PTXA_JobModeSpeed = 3;
	public final int PTXA_JobModeIntensity = 4;
	public final int PTXA_JobModeLabel = 5;
	public final int PTXA_JobModeMedia = 6;
	public final int PTXA_JobModeRotate = 7;

	/**
	 * PTXA_JOBSetup accepts any label value between the first and last of these, inclusive.
	 */
	public final int PTXA_JobLabelNoSensor = 0;
	public final int PTXA_JobLabelMark = 1;
	public final int PTXA_JobLabelGap = 2;
	public final int PTXA_JobLabelAdvGap = 3;
	public final int PTXA_JobLabelAdvNotch = 4;

	/**
	 * PTXA_JOBSetup accepts media values 0 to 4 only.
	 */
	public final int PTXA_JobMediaCon = 0;
	public final int PTXA_JobMediaTearoffScrip = 1;
	public final int PTXA_JobMediaTearoff = 2;
	public final int PTXA_JobMediaPeeroff = 3;
	public final int PTXA_JobMediaCut = 4;

	/**
	 * These are degrees; only these four exact values pass PTXA_JOBSetup.
	 */
	public final int PTXA_JobRotatePort = 0;
	public final int PTXA_JobRotateLand = 90;
	public final int PTXA_JobRotateInvPort = 180;
	public final int PTXA_JobRotateInvLand = 270;

	// PTXA_SetBarcode
	public final int PTXA_BCD_C39 = 0;
	/**
	 * Index both SettingBcd and the BcdHeader array in PTXA_PrintBarcode.
	 */
	public final int PTXA_BCD_C128A = 1;
	public final int PTXA_BCD_C128B = 2;
	public final int PTXA_BCD_C128C = 3;
	public final int PTXA_BCD_EAN13 = 4;
	public final int PTXA_BCD_UPCA = 5;
	public final int PTXA_BCD_MAXICODE = 6;
	public final int PTXA_BCD_QR = 7;
	public final int PTXA_BCD_PDF417 = 8;
	public final int PTXA_BCD_AZTEC = 9;
	public final int PTXA_BCD_DMATRIX = 10;
	public final int PTXA_BCD_EAN8 = 11;
	public final int PTXA_BCD_I25 = 12;
	public final int PTXA_BCD_CODABAR = 13;
	public final int PTXA_UCC128 = 14;

	/**
	 * Slot indexes inside BCDOPT. RESET clears every slot instead of storing a value.
	 */
	public final int PTXA_BCDOptParam_RESET = 0;
	public final int PTXA_BCDOptParam_HEIGHT = 1;
	public final int PTXA_BCDOptParam_ROTATE = 2;
	public final int PTXA_BCDOptParam_MAGNIFY = 3;
	public final int PTXA_BCDOptParam_PDF = 4;
	public final int PTXA_BCDOptParam_XWIDTH = 5;

	/**
	 * PTXA_PrintBarcode compares the stored ROTATE string to these values. "0" and any other
	 * string add no rotation token.
	 */
	public final String PTXA_BcdRotatePort = "0";
	public final String PTXA_BcdRotateLand = "90";
	public final String PTXA_BcdRotateInvPort = "180";
	public final String PTXA_BcdRotateInvLand = "270";

	/**
	 * PTXA_SetBarcode stores the PDF value as a string, and PTXA_PrintBarcode only checks that the
	 * slot was set, not what it holds.
	 */
	public final int PTXA_BcdPDFOff = 0;
	public final int PTXA_BcdPDFOn = 1;

	// PTXA_FormSetup
	public final int PTXA_FormSetupLength = 1;
	public final int PTXA_FormSetupCount = 2;

	// PTXA_FontSetup
	public final int PTXA_FontName = 0;
	public final int PTXA_FontBold = 1;
	public final int PTXA_FontSlant = 2;
	public final int PTXA_FontEncoding = 3;

	/**
	 * PTXA_FontSetup matches these with case-sensitive equals, so "on" is rejected.
	 */
	public final String PTXA_BoldOn = "ON";
	public final String PTXA_BoldOff = "OFF";
	public final String PTXA_SlantRight = "R";
	public final String PTXA_SlantLeft = "L";
	public final String PTXA_CPAscii = "ASCII";
	public final String PTXA_CPGB = "GB";
	public final String PTXA_CPBig5 = "BIG5";
	public final String PTXA_CPKSC = "KSC";
	public final String PTXA_CPSJIS = "SJIS";
	public final String PTXA_CPUTF8 = "UTF8";

	// return status
	public final int PTXA_OK = 0;
	public final int PTXA_INVALID = 1;

	/**
	 * Internal codes kept in fontSetup. The encoding codes double as indexes into encoding_table.
	 */
	public final int FONTBOLDON = 1;
	public final int FONTBOLDOFF = 0;
	public final int FONTSLANTR = 0;
	public final int FONTSLANTL = 1;
	public final int FONTENCODINGENG = 0; // ASCII
	public final int FONTENCODINGGB = 1; // GB
	public final int FONTENCODINGBIG5 = 2; // BIG5
	public final int FONTENCODINGKSC = 3; // KSC
	public final int FONTENCODINGSJIS = 4; // SJIS
	public final int FONTENCODINGUTF8 = 5; // UTF8

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Creates the holder objects only; the arrays inside them stay unset until PTXA_DLLinit
		// runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Demo
		Btn1 = findViewById(R.id.button1);
		// The demo button's listener does nothing.
		Btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		FormFirst = new FORM_DEF();
		SettingBcd = new BCDOPT[BCD_TYPE_TOTAL];
		FormSetup = new FORM_SETUP();
		settingScale = new Setting_Scale();
		fontSetup = new Font_Setup();
		rfidData = new RFID_Data[0];

	} // end OnCreate

	public String PTXA_GetDllVersion() {
		return "Printronix Auto ID DLL version 1.00b1";
	}

	// dll init
	public void PTXA_DLLinit() {
		FormFirst = new FORM_DEF();
		SettingBcd = new BCDOPT[BCD_TYPE_TOTAL];
		FormSetup = new FORM_SETUP();
		settingScale = new Setting_Scale();
		fontSetup = new Font_Setup();
		rfidData = new RFID_Data[0];

		// Every job slot, including the flag in slot 0, starts as not set.
		FormFirst.SettingJob = new int[JOB_TOTAL];
		for (int i = 0; i < JOB_TOTAL; i++)
			FormFirst.SettingJob[i] = DATA_INVALID;

		for (int i = 0; i < BCD_TYPE_TOTAL; i++)
			SettingBcd[i] = new BCDOPT();

		for (int i = 0; i < BCD_TYPE_TOTAL; i++)
			SettingBcd[i].BcdOptID = new int[BCD_OPT_TOTAL];
		for (int i = 0; i < BCD_TYPE_TOTAL; i++)
			SettingBcd[i].BcdOptData = new String[BCD_OPT_TOTAL];

		// Each of the 15 barcode types starts with all six options unset and an empty string as
		// data.
		for (int i = 0; i < BCD_TYPE_TOTAL; i++) {
			for (int j = 0; j < BCD_OPT_TOTAL; j++) {
				SettingBcd[i].BcdOptID[j] = DATA_INVALID;
				SettingBcd[i].BcdOptData[j] = "";
			}
		}

		FormSetup.SettingFormLength = DATA_INVALID;
		FormSetup.SettingFormCount = DATA_INVALID;

		settingScale.hdpi = DATA_INVALID;
		settingScale.vdpi = DATA_INVALID;

		// An empty string rather than null, because PTXA_CreateForm calls FontName.length().
		fontSetup.FontName = "";
		fontSetup.FontSlant = DATA_INVALID;
		fontSetup.FontBold =DATA_INVALID;
		fontSetup.FontEncoding = DATA_INVALID;
	}

	// validate and store a job setting
	public int PTXA_JOBSetup(int mode, int value) {
		int ReturnValue = PTXA_OK;
		switch (mode) {
		// The value is ignored for reset, so it always passes.
		case PTXA_JobModeReset:
			break;
		case PTXA_JobModeWidth:
			if ((value < 100) || (value > 8500))
				ReturnValue = PTXA_INVALID;
			break;

		case PTXA_JobModeLength:
			if ((value < 100) || (value > 99000))
				ReturnValue = PTXA_INVALID;
			break;
		case PTXA_JobModeSpeed:
			if ((value < 1) || (value > 10))
				ReturnValue = PTXA_INVALID;
			break;
		case PTXA_JobModeIntensity:
			if ((value < -15) || (value > 15))
				ReturnValue = PTXA_INVALID;
			break;
		case PTXA_JobModeLabel:
			if ((value < PTXA_JobLabelNoSensor) || (value > PTXA_JobLabelAdvNotch))
				ReturnValue = PTXA_INVALID;
			break;
		case PTXA_JobModeMedia:
			if ((value < PTXA_JobMediaCon) || (value > PTXA_JobMediaCut))
				ReturnValue = PTXA_INVALID;
			break;

		case PTXA_JobModeRotate:
			// Rotation is a fixed set of values rather than a range, so 45 is rejected.
			if ((value != PTXA_JobRotatePort) && (value != PTXA_JobRotateLand)
					&& (value != PTXA_JobRotateInvPort)
					&& (value != PTXA_JobRotateInvLand))
				ReturnValue = PTXA_INVALID;
			break;
		default:
			ReturnValue = PTXA_INVALID;
			break;

		}

		if (ReturnValue == PTXA_INVALID)
			return ReturnValue;

		// Reset clears all eight slots, the flag included, so PTXA_CreateForm writes no ~PAPER
		// lines afterwards.
		if (mode == PTXA_JobModeReset) // reset all the job mode
		{
			for (int i = 0; i < JOB_TOTAL; i++) {
				FormFirst.SettingJob[i] = DATA_INVALID;
			}
		} else {
			FormFirst.SettingJob[mode] = value;
			// Slot 0 only records that some mode was set; PTXA_CreateForm starts its loop at 1 and
			// never emits it.
			if (FormFirst.SettingJob[PTXA_JobModeReset] == DATA_INVALID) {
				FormFirst.SettingJob[PTXA_JobModeReset] = SET_OPT;
			}
		}
		return ReturnValue;
	}

	/**
	 * Length must be positive and count at least 1. A stored value can only go back to "not set"
	 * through PTXA_DLLinit.
	 */
	public int PTXA_FormSetup(int mode, int value) {
		int ReturnStatus = PTXA_OK;
		switch (mode) {
		case PTXA_FormSetupLength:
			if (value <= 0) {
				ReturnStatus = PTXA_INVALID;
				break;
			}
			FormSetup.SettingFormLength = value;
			break;
		case PTXA_FormSetupCount:
			if (value < 1) {
				ReturnStatus = PTXA_INVALID;
				break;
			}
			FormSetup.SettingFormCount = value;
			break;
		default:
			ReturnStatus = PTXA_INVALID;
			break;

		}
		return ReturnStatus;
	}

	/**
	 * Builds ~PAPER lines from the job slots, then the ~CREATE line, an optional FONT line and an
	 * optional SCALE line, and sends them as one UTF-8 string. Example: width 4000, speed 6, name
	 * "F1" and form length 600 give "~NORMAL", "~PAPER;SIZE 4000,0", "~PAPER;SPEED IPS 6" and
	 * "~CREATE;F1;600", each ending in CRLF.
	 */
	public int PTXA_CreateForm(String FormName) {

		String command_line = "";
		// create form job mode
		for (int i = 1; i < JOB_TOTAL; i++) // not include reset
		{
			if (FormFirst.SettingJob[i] != DATA_INVALID) {
				switch (i) {
				case PTXA_JobModeWidth:
					// Width and length go out as separate SIZE lines, each with 0 for the other
					// dimension.
					command_line += "~PAPER;SIZE " + FormFirst.SettingJob[i]
							+ ",0" + CRLF;
					break;
				case PTXA_JobModeLength:
					command_line += "~PAPER;SIZE 0,"
							+ FormFirst.SettingJob[i] + CRLF;
					break;
				case PTXA_JobModeSpeed:
					command_line += "~PAPER;SPEED IPS "
							+ FormFirst.SettingJob[i] + CRLF;
					break;
				case PTXA_JobModeIntensity:
					command_line += "~PAPER;INTENSITY "
							+ FormFirst.SettingJob[i] + CRLF;
					break;
				case PTXA_JobModeLabel:
					command_line += "~PAPER;LABELS " + FormFirst.SettingJob[i]
							+ CRLF;
					break;
				case PTXA_JobModeMedia:
					command_line += "~PAPER;MEDIA " + FormFirst.SettingJob[i]
							+ CRLF;
					break;
				case PTXA_JobModeRotate:
					command_line += "~PAPER;ROTATE " + FormFirst.SettingJob[i]
							+ CRLF;
					break;
				}
			}
		}

		// ~NORMAL is put in front only when at least one ~PAPER line exists.
		if (command_line.length() > 0)
			command_line = "~NORMAL" + CRLF + command_line;

		// create form part
		command_line += "~CREATE;" + FormName;
		if (FormSetup.SettingFormLength != DATA_INVALID)
			command_line += ";" + FormSetup.SettingFormLength;

		// end of create line
		command_line += CRLF;

		// FONT part
		if ((fontSetup.FontName.length() > 0)
				|| (fontSetup.FontSlant != DATA_INVALID)
				|| (fontSetup.FontBold != DATA_INVALID)
				|| (fontSetup.FontEncoding != DATA_INVALID)) {
			command_line += "FONT";
			if (fontSetup.FontName.length() > 0) {
				command_line += ";NAME " + fontSetup.FontName;
			}
			if (fontSetup.FontSlant != DATA_INVALID) {
				if (fontSetup.FontSlant == FONTSLANTR) {
					command_line += ";SLANT RIGHT";
				} else if (fontSetup.FontSlant == FONTSLANTL) {
					command_line += ";SLANT LEFT";
				}
			}
			if (fontSetup.FontBold != DATA_INVALID) {
				if (fontSetup.FontBold == FONTBOLDON) {
					command_line += ";BOLD ON";
				} else if (fontSetup.FontBold == FONTBOLDOFF) {
					command_line += ";BOLD OFF";
				}
			}

			// This range check also skips DATA_INVALID, so the encoding_table lookup cannot go out
			// of bounds.
			if ((fontSetup.FontEncoding >= FONTENCODINGENG)
					&& (fontSetup.FontEncoding <= FONTENCODINGUTF8)) {
				command_line += encoding_table[fontSetup.FontEncoding];
			}
			command_line += CRLF;
		}

		if (settingScale.hdpi != DATA_INVALID) {
			command_line += "SCALE;DOT;" + settingScale.hdpi + ";"
					+ settingScale.vdpi + CRLF;
		}

		// The form stays open on the printer until PTXA_PrintForm sends END, so drawing, text and
		// barcode commands sent in between belong to this form.
		return PTXA_SendCmd(command_line);
	}// end create form

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.testmenu1:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// open bluetooth connection by printer name or MAC address
	public int openport(String BTmac) {

		String[] b = BTmac.split(":");
		if (b.length != 6) {
			// connect to bluetooth peripheral using printer name
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

			for (BluetoothDevice device : pairedDevices) {
				if (BTmac.equals(device.getName())) {
					return openport(device.getAddress());
				}
			}
			return PTXA_INVALID;

		}

		// connect to bluetooth peripheral using address
		BluetoothDevice device = null;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Cleared before connecting, so a failed open leaves no transport selected.
		port_sel = PORT_SEL_NO;

		// if Bluetooth is not enable
		if (!mBluetoothAdapter.isEnabled())
			return PTXA_INVALID;

		device = mBluetoothAdapter.getRemoteDevice(BTmac);
		try {

			btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			return PTXA_INVALID;
		}

		// Android's Bluetooth guidance is to stop discovery before connecting, since discovery
		// slows the connection.
		mBluetoothAdapter.cancelDiscovery();

		try {
			// connect() blocks the calling thread until it succeeds or throws.
			btSocket.connect();
			OutStream = btSocket.getOutputStream();
			InStream = btSocket.getInputStream();
			port_sel = PORT_SEL_BT;
			return PTXA_OK;

		} catch (IOException e) {
			// A failed connect closes the socket; close errors are ignored and the result stays
			// PTXA_INVALID.
			try {
				btSocket.close();
			} catch (IOException e1) {
			}
		}

		return PTXA_INVALID;
	}

	// open connect using IP
	public int openport(String ipaddress, int portnumber) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(vmPolicy);

		net_connected = false;
		port_sel = PORT_SEL_NO;
		try {
			// Any earlier socket is closed first, so each call keeps at most one socket in this
			// field.
			if (this.socket != null)
				this.socket.close();
			this.socket = new Socket();
			// The connect gives up after 2000 ms and throws, which leads to PTXA_INVALID.
			this.socket.connect(new InetSocketAddress(ipaddress, portnumber),
					2000);
			InStream = socket.getInputStream();
			OutStream = socket.getOutputStream();
		} catch (Exception ex) {
			try {
				this.socket.close();
			} catch (IOException e1) {
			}
			return PTXA_INVALID;
		}
		net_connected = true;
		port_sel = PORT_SEL_NET;
		return PTXA_OK;
	}

	// open connect for Android to USB port
	public int openport(UsbManager manager, UsbDevice device) {
		int i;
		boolean port_status = false;

		mUsbIntf = device.getInterface(0);
		mUsbendpoint = mUsbIntf.getEndpoint(0);
		mUsbConnection = manager.openDevice(device);
		// If openDevice fails, the method returns before port_sel is changed.
		if (mUsbConnection == null)
			return PTXA_INVALID;
		port_status = mUsbConnection.claimInterface(mUsbIntf, true);
		port_sel = PORT_SEL_NO;

		for (i = 0; i < mUsbIntf.getEndpointCount(); i++) {
			UsbEndpoint end = mUsbIntf.getEndpoint(i);
			if (end.getDirection() == UsbConstants.USB_DIR_IN) {
				usbEndpointIn = end;
			} else {
				usbEndpointOut = end;
			}
		}

		// Selects USB only when the claim succeeds; otherwise it closes the connection it just
		// opened.
		if (port_status) {
			port_sel = PORT_SEL_USB;
		} else {
			mUsbConnection.close();
		}

		return (port_status ? PTXA_OK : PTXA_INVALID);
	}

	// close connect
	public int closeport() {
		// delay before closing
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
		}

		if (port_sel == PORT_SEL_USB) {
			if (mUsbConnection == null) {
				return PTXA_INVALID;
			}
			try {
				mUsbConnection.close();
				mUsbConnection.releaseInterface(mUsbIntf);
				mUsbConnection = null;
				mUsbendpoint = null;
				mUsbIntf = null;
				return PTXA_OK;
			} catch (Exception e) {

			}
			return PTXA_INVALID;
		} else if (port_sel == PORT_SEL_NET) {
			if (net_connected) {
				try {
					socket.close();
					return PTXA_OK;
				} catch (IOException e1) {
				}
			}
			return PTXA_INVALID;
		} else if (port_sel == PORT_SEL_BT) {
			if (btSocket.isConnected()) {
				try {
					btSocket.close();
					return PTXA_OK;
				} catch (IOException e) {
				}
			}
			return PTXA_INVALID;
		} else {
			return PTXA_INVALID;
		}
	}// end closeport()

	// send raw bytes to the open port
	public int PTXA_SendCmd_byte(final byte[] message) {
		if (port_sel == PORT_SEL_USB) {
			if (mUsbConnection == null) {
				return PTXA_INVALID;
			}
			// The transfer runs on its own thread with a 100 ms timeout. The caller waits for it
			// and reports PTXA_INVALID when the transfer failed or timed out.
			final int[] sent = new int[1];
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// bulkTransfer returns the number of bytes sent, or a negative value on
					// failure or timeout.
					sent[0] = mUsbConnection.bulkTransfer(usbEndpointOut, message,
							message.length, 100);
				}
			});
			thread.start();

			try {
				thread.join();
			} catch (InterruptedException e1) {
			}

			// Only a negative count counts as failure, so a partial transfer still returns
			// PTXA_OK.
			return (sent[0] < 0) ? PTXA_INVALID : PTXA_OK;
		} else if ((port_sel == PORT_SEL_NET) || (port_sel == PORT_SEL_BT)) {
			// Only the network path has a connection flag; the Bluetooth path relies on the write
			// throwing when the socket is down.
			if ((port_sel == PORT_SEL_NET) && (!net_connected)) {
				return PTXA_INVALID;
			}

			try {
				OutStream.write(message); // Send it
				return PTXA_OK;
			} catch (IOException e) {
				return PTXA_INVALID;
			}
		} else
			return PTXA_INVALID;
	}

	/**
	 * Encodes as UTF-8 through the empty-charset branch below.
	 */
	public int PTXA_SendCmd(String message) {
		return PTXA_SendCmd(message, "");
	}

	/**
	 * An empty charsetName means UTF-8. An unknown charset name returns PTXA_INVALID and nothing
	 * is sent.
	 */
	public int PTXA_SendCmd(String message, String charsetName) {

		byte[] msg;

		try {
			msg = message
					.getBytes(((charsetName.length() == 0) ? "UTF-8"
							: charsetName));
		} catch (UnsupportedEncodingException e) {
			return PTXA_INVALID;
		}

		return PTXA_SendCmd_byte(msg);
	}

	/**
	 * END closes the form opened by PTXA_CreateForm, ~EXECUTE prints it, and ~NORMAL follows.
	 * Example: "F1" with count 3 sends "END", "~EXECUTE;F1;3" and "~NORMAL", each ending in CRLF.
	 */
	public int PTXA_PrintForm(String FormName) {
		String command_line = "END" + CRLF;
		command_line += "~EXECUTE;" + FormName;
		if (FormSetup.SettingFormCount != DATA_INVALID)
			command_line += ";" + FormSetup.SettingFormCount;

		command_line += CRLF + "~NORMAL" + CRLF;

		return PTXA_SendCmd(command_line);
	}

	/**
	 * Stores both values unchecked and sends nothing; they take effect in the next
	 * PTXA_CreateForm.
	 */
	public int PTXA_Scale(int hdpi, int vdpi) {
		settingScale.hdpi = hdpi;
		settingScale.vdpi = vdpi;
		return PTXA_OK;
	}

	public int PTXA_PrinterReset() {
		return PTXA_SendCmd("!PTX_SETUP" + CRLF + "CONFIG-RESET;" + CRLF
				+ "PTX_END" + CRLF);
	}

	/**
	 * Checks both indexes, then either clears all six options of the type or marks one slot as set
	 * with the caller's string, which is not checked. Example: (PTXA_BCD_QR,
	 * PTXA_BCDOptParam_HEIGHT, "1.5") sets BcdOptID[1] to SET_OPT and BcdOptData[1] to "1.5" for
	 * type 7.
	 */
	public int PTXA_SetBarcode(int BcdType, int mode, String value) {

		if ((BcdType < 0) || (BcdType >= BCD_TYPE_TOTAL))
			return PTXA_INVALID;

		if ((mode < 0) || (mode >= BCD_OPT_TOTAL))
			return PTXA_INVALID;

		// reset all the array
		if (mode == PTXA_BCDOptParam_RESET) {
			for (int i = 0; i < BCD_OPT_TOTAL; i++) {
				SettingBcd[BcdType].BcdOptID[i] = DATA_INVALID;
				SettingBcd[BcdType].BcdOptData[i] = "";
			}
			return PTXA_OK;
		}

		SettingBcd[BcdType].BcdOptID[mode] = SET_OPT;
		SettingBcd[BcdType].BcdOptData[mode] = value;

		return PTXA_OK;
	}

	/**
	 * Builds a header line of the type token, the option tokens and the row;column position, then
	 * the data between asterisks, an optional PDF line and STOP. Example: C128B with magnify "2",
	 * SR 10, SC 5 and data "ABC" sends "BARCODE", "C128B;X2;10;5", "*ABC*" and "STOP".
	 */
	public int PTXA_PrintBarcode(int BcdType, int SR, int SC, String data) {

		if ((BcdType < 0) || (BcdType >= BCD_TYPE_TOTAL))
			return PTXA_INVALID;

		String cmd = "BARCODE" + CRLF;

		// initial the barcode head array
		String[] BcdHeader = { PGL_BCDC39, PGL_BCDC128A, PGL_BCDC128B,
				PGL_BCDC128C, PGL_BCDEAN13, PGL_BCDUPCA, PGL_BCDMAXCODE,
				PGL_BCDQR, PGL_BCDPDF417, PGL_BCDAZTEC, PGL_DMATRIX, PGL_EAN8,
				PGL_I25, PGL_CODABAR, PGL_GS1128 };

		// header only can be insert in here
		cmd += BcdHeader[BcdType];

		// ROTATE
		if (SettingBcd[BcdType].BcdOptID[PTXA_BCDOptParam_ROTATE] == SET_OPT) {
			// Only the three non-zero angles add a token; "0" and any other string add nothing.
			switch(SettingBcd[BcdType].BcdOptData[PTXA_BCDOptParam_ROTATE]){
			case PTXA_BcdRotateLand: cmd += "CW;";
			break;
			case PTXA_BcdRotateInvPort: cmd += "INV;";
			break;
			case PTXA_BcdRotateInvLand: cmd += "CCW;";
			break;

			}
		}

		// MAGNIFY
		if (SettingBcd[BcdType].BcdOptID[PTXA_BCDOptParam_MAGNIFY] == SET_OPT) {
			cmd += "X"
					+ SettingBcd[BcdType].BcdOptData[PTXA_BCDOptParam_MAGNIFY]
							+ ";";
		}

		// HEIGHT
		if (SettingBcd[BcdType].BcdOptID[PTXA_BCDOptParam_HEIGHT] == SET_OPT) {
			cmd += "H"
					+ SettingBcd[BcdType].BcdOptData[PTXA_BCDOptParam_HEIGHT]
							+ ";";
		}

		// XWIDTH
		if (SettingBcd[BcdType].BcdOptID[PTXA_BCDOptParam_XWIDTH] == SET_OPT) {
			// Magnify and x-width both use the X prefix, so when both are set the line carries two
			// X tokens, magnify first.
			cmd += "X"
					+ SettingBcd[BcdType].BcdOptData[PTXA_BCDOptParam_XWIDTH]
							+ ";";
		}

		cmd += SR + ";" + SC + CRLF;

		cmd += "*" + data + "*" + CRLF;

		// PDF goes on its own line after the data, not in the header.
		if (SettingBcd[BcdType].BcdOptID[PTXA_BCDOptParam_PDF] == SET_OPT) {
			// PDF
			cmd += "PDF" + CRLF;
		}

		cmd += "STOP" + CRLF;
		return (PTXA_SendCmd(cmd));
	}

	/**
	 * Sends an ALPHA block with the start row, start column and the two expansion values separated
	 * by semicolons. The data follows on the same line between asterisks, for example
	 * "10;5;2;2;*Hi*".
	 */
	public int PTXA_PrintTextEng(int SR, int SC, int VE, int HE, String data) {

		String cmd = "ALPHA" + CRLF;
		cmd += SR + ";" + SC + ";"; // start row start column
		cmd += VE + ";" + HE + ";"; // VE HE

		cmd += "*" + data + "*" + CRLF;
		cmd += "STOP" + CRLF;

		return (PTXA_SendCmd(cmd));
	}

	/**
	 * Same layout as PTXA_PrintTextEng under TWOBYTE. The bytes are always UTF-8, whatever
	 * encoding PTXA_FontSetup chose; a caller needing another charset would send through
	 * PTXA_SendCmd(String, String).
	 */
	public int PTXA_PrintTextCH(int SR, int SC, int VE, int HE, String data) {

		String cmd = "TWOBYTE" + CRLF;
		cmd += SR + ";" + SC + ";"; // start row start column
		cmd += VE + ";" + HE + ";"; // VE HE

		cmd += "*" + data + "*" + CRLF;
		cmd += "STOP" + CRLF;

		return (PTXA_SendCmd(cmd));
	}

	// delete flash image
	public int PTXA_DeleteImage(String logoname) {
		String cmd = "~DELETE LOGO;" + logoname + CRLF;
		return (PTXA_SendCmd(cmd));
	}

	// print flash stored image
	public int PTXA_PrintImage(int SR, int SC, String logoname) {
		String cmd = "LOGO" + CRLF;
		cmd += SR + ";" + SC + ";"; // start row, column
		cmd += logoname + CRLF;

		cmd += "STOP" + CRLF;

		return (PTXA_SendCmd(cmd));
	}

	// draw graphic box
	public int PTXA_DrawBox(int LT, int SR, int SC, int ER, int EC) {
		String cmd = "BOX" + CRLF;
		// line thick, start row, column, end row, end column
		cmd += LT + ";" + SR + ";" + SC + ";";
		cmd += ER + ";" + EC + CRLF;
		cmd += "STOP" + CRLF;

		return (PTXA_SendCmd(cmd));
	}

	// draw graphic line
	public int PTXA_DrawLine(int LT, int SR, int SC, int ER, int EC) {
		String cmd;
		// line thick, start row, column, end row, end column
		if ((SR != ER) && (SC != EC)) {
			cmd = "DIAG" + CRLF;
			cmd += LT + ";" + SR + ";" + SC + ";";
			cmd += ER + ";" + EC + CRLF;
			cmd += "STOP" + CRLF;
		} else if (SR == ER) {
			cmd = "HORZ" + CRLF;
			cmd += LT + ";" + SR + ";" + SC + ";";
			cmd += EC + CRLF;
			cmd += "STOP" + CRLF;
		} else {
			cmd = "VERT" + CRLF;
			cmd += LT + ";" + SC + ";" + SR + ";";
			cmd += ER + CRLF;
			cmd += "STOP" + CRLF;
		}

		return (PTXA_SendCmd(cmd));
	}

	// draw graphic circle
	public int PTXA_DrawCircle(int LT, int SR, int SC, int DA) {
		String cmd = "CIRCLE" + CRLF;
		// line thick, start row, column, diameter
		cmd += LT + ";" + SR + ";" + SC + ";";
		cmd += DA + CRLF;
		cmd += "STOP" + CRLF;
		return (PTXA_SendCmd(cmd));
	}

	/**
	 * Appends one segment by copying into an array one element longer. Nothing is validated; a
	 * null format makes PTXA_WriteRFID throw when it reads the length.
	 */
	public int PTXA_SetupRFID(int length, boolean incremental, String format,
			int increment_amount, String data) {

		RFID_Data[] tmp = new RFID_Data[rfidData.length + 1];
		if (rfidData.length > 0) {
			System.arraycopy(rfidData, 0, tmp, 0, rfidData.length);
		}

		tmp[tmp.length - 1] = new RFID_Data();
		tmp[tmp.length - 1].length = length;
		tmp[tmp.length - 1].incremental = incremental;
		tmp[tmp.length - 1].format = format;
		tmp[tmp.length - 1].increment_amount = increment_amount;
		tmp[tmp.length - 1].data = data;

		// copy back
		rfidData = new RFID_Data[tmp.length];
		System.arraycopy(tmp, 0, rfidData, 0, tmp.length);

		return PTXA_OK;
	}

	/**
	 * Writes one line per stored segment, then puts RFWTAG in front with the sum of all segment
	 * lengths. Example: one segment of length 32, incremental, format "H", step 1 and data "ABCD"
	 * gives "RFWTAG;32;EPC" and "32;I;H;STEP+1;*ABCD*". An empty format becomes "D".
	 */
	public int PTXA_WriteRFID() {
		if (rfidData.length == 0)
			return PTXA_INVALID;

		String cmd = "";
		int total_len = 0;

		for (int i = 0; i < rfidData.length; i++) {
			cmd += rfidData[i].length + ";";
			cmd += rfidData[i].incremental ? "I;" : "";
			cmd += ((rfidData[i].format.length() == 0) ? "D"
					: rfidData[i].format)
					+ ";";
			// The plus sign is added only for positive steps; negative steps carry their own
			// minus, and 0 gives "STEP0".
			cmd += rfidData[i].incremental ? "STEP"
					+ ((rfidData[i].increment_amount > 0) ? "+" : "")
					+ rfidData[i].increment_amount + ";" : "";
			cmd += "*" + rfidData[i].data + "*" + CRLF;
			total_len += rfidData[i].length;
		}

		cmd = "RFWTAG;" + total_len + ";EPC" + CRLF + cmd + "STOP" + CRLF;
		return PTXA_SendCmd(cmd);
	}

	/**
	 * Reads a tag into DF1, then verifies it. In the VERIFY line, the Java escapes "\\r\\n" put a
	 * literal backslash-r backslash-n into the command, not a CRLF.
	 */
	public int PTXA_VerifyRFID(int length, String format) {
		String cmd = "RFRTAG;" + length + ";EPC" + CRLF;

		cmd += length + ";DF1;" + format + CRLF;
		cmd += "STOP" + CRLF;
		cmd += "VERIFY;DF1;" + format + ";**;*\\r\\n*" + CRLF;
		return (PTXA_SendCmd(cmd));
	}

	// setup printer's snoop mode
	public int PTXA_SetupStatus(int mode) {

		String command_line = "~NORMAL" + CRLF;

		switch (mode) {
		case PTXA_SnoopOff:
			command_line += "~CONFIG" + CRLF + "SNOOP;OFF" + CRLF + "END"
					+ CRLF;
			break;

		case PTXA_SnoopSer:
			command_line += "~CONFIG" + CRLF + "SNOOP;STATUS;SER" + CRLF
					+ "END" + CRLF;
			break;

		case PTXA_SnoopPar:
			command_line += "~CONFIG" + CRLF + "SNOOP;STATUS;PAR" + CRLF
					+ "END" + CRLF;
			break;

		case PTXA_SnoopEth:
			command_line += "~CONFIG" + CRLF + "SNOOP;STATUS;ETH" + CRLF
					+ "END" + CRLF;
			break;

		}
		return PTXA_SendCmd(command_line);
	}

	// request status and wait the given delay before reading it
	public String PTXA_GetStatus(int delay_millisecond) {
		PTXA_SendCmd("~NORMAL" + CRLF + "~STATUS" + CRLF);
		try {
			Thread.sleep(delay_millisecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return PTXA_Read();
	}

	/**
	 * A rejected bold, slant or encoding value also resets that field to DATA_INVALID, so a bad
	 * call clears the earlier setting. The name is stored as given and must not be null, because
	 * PTXA_CreateForm calls length() on it.
	 */
	public int PTXA_FontSetup(int mode, String value) {
		int ReturnValue = PTXA_OK;
		switch (mode) {
		case PTXA_FontName:
			fontSetup.FontName = value;
			break;
		case PTXA_FontBold:
			if (value.equals(PTXA_BoldOn)) {
				fontSetup.FontBold = FONTBOLDON;
			} else if (value.equals(PTXA_BoldOff)) {
				fontSetup.FontBold = FONTBOLDOFF;
			} else {
				fontSetup.FontBold = DATA_INVALID;
				ReturnValue = PTXA_INVALID;
			}
			break;

		case PTXA_FontSlant:
			if (value.equals(PTXA_SlantRight)) {
				fontSetup.FontSlant = FONTSLANTR;
			} else if (value.equals(PTXA_SlantLeft)) {
				fontSetup.FontSlant = FONTSLANTL;
			} else {
				fontSetup.FontSlant = DATA_INVALID;
				ReturnValue = PTXA_INVALID;
			}
			break;
			
		case PTXA_FontEncoding:
			if (value.equals(PTXA_CPAscii)) {
				fontSetup.FontEncoding = FONTENCODINGENG;
			} else if (value.equals(PTXA_CPGB)) {
				fontSetup.FontEncoding = FONTENCODINGGB;
			} else if (value.equals(PTXA_CPBig5)) {
				fontSetup.FontEncoding = FONTENCODINGBIG5;
			}else if (value.equals(PTXA_CPKSC)){
				fontSetup.FontEncoding = FONTENCODINGKSC;
			}else if (value.equals(PTXA_CPSJIS)){
				fontSetup.FontEncoding = FONTENCODINGSJIS;
			}else if (value.equals(PTXA_CPUTF8)){
				fontSetup.FontEncoding = FONTENCODINGUTF8;
			}else {
				fontSetup.FontEncoding = DATA_INVALID;
				ReturnValue = PTXA_INVALID;
			}
			break;

		default:
			ReturnValue = PTXA_INVALID;
			break;

		}

		return ReturnValue;
	}

	public String PTXA_Read() {
		return PTXA_Read("");
	}

	/**
	 * Decodes the whole 1024-byte buffer, so the string keeps NUL characters wherever no data
	 * arrived.
	 */
	public String PTXA_Read(String charsetName) {
		String received_str;

		try {
			received_str = new String(PTXA_Read_byte(),
					((charsetName.length() == 0) ? "UTF-8" : charsetName));
		} catch (UnsupportedEncodingException e) {
			received_str = "";
		}

		return received_str;
	}

	/**
	 * Waits 100 ms, then reads into a fresh 1024-byte buffer that is always returned at full size.
	 * USB reads with one bulk transfer of up to 100 ms; network and Bluetooth read only what is
	 * already available.
	 */
	public byte[] PTXA_Read_byte() {

		final byte[] dest = new byte[1024];

		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}

		if (port_sel == PORT_SEL_USB) {

			Thread ReceiveThread = new Thread(new Runnable() {
				@Override
				public void run() {

					mUsbConnection.bulkTransfer(usbEndpointIn, dest,
							dest.length, 100);

				}
			});
			ReceiveThread.start();

			try {
				// Waits for the transfer (100 ms timeout) to fill dest before it is returned.
				ReceiveThread.join();// delay for receiving data
			} catch (InterruptedException e) {
			}

		} else if ((port_sel == PORT_SEL_NET) || (port_sel == PORT_SEL_BT)) {

			try {
				int total = 0;

				// Stops as soon as available() reports 0, so a reply that arrives later than this
				// is not waited for.
				while ((total < dest.length) && (InStream.available() > 0)) {
					int length = InStream.read(dest, total, dest.length - total);
					if (length < 0)
						break;
					total += length;
				}
			} catch (IOException e) {
			}

		}

		return dest;
	}

	/**
	 * Toast.makeText needs a thread with a Looper, so this is meant to be called from the UI
	 * thread.
	 */
	private void show_msg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
}

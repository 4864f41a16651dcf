/*
 * Checks that PTXSDK, started as an activity by Robolectric, turns each call into the expected
 * printer text over three kinds of port: a loopback TCP connection, a shadowed Bluetooth socket
 * and a USB device whose bulk transfers are stubbed. Network tests open the port through
 * openNetworkPrinter and then read back exactly the bytes each command should produce, so any
 * extra or missing byte breaks the next assertion. Settings made through the setup calls are kept
 * in sdk and only appear in the text of later create, print or write calls.
 */
package com.example.ptxsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Runs each job on the activity as Robolectric starts it. The printer is a loopback ServerSocket
 * on the network port, Robolectric's shadows on Bluetooth and USB.
 */
@RunWith(RobolectricTestRunner.class)
public class PTXSDKTest {
	private PTXSDK sdk;
	/**
	 * Created by the first openNetworkPrinter in a test and reused by later calls in that test;
	 * printer is the server end of the latest accepted connection.
	 */
	private ServerSocket server;
	private Socket printer;

	@Before
	public void setUp() {
		sdk = Robolectric.buildActivity(PTXSDK.class).setup().get();
		// Runs before every test, so each port call meets an initialised sdk.
		sdk.PTXA_DLLinit();
	}

	@After
	public void tearDown() throws IOException {
		// Both are null in tests that never open the network port, such as the Bluetooth and USB
		// ones.
		if (printer != null)
			printer.close();
		if (server != null)
			server.close();
	}

	private void openNetworkPrinter() throws IOException {
		if (server == null)
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		assertEquals(sdk.PTXA_OK, sdk.openport(server.getInetAddress().getHostAddress(), server.getLocalPort()));
		printer = server.accept();
		// Reads now fail after five seconds instead of blocking forever when fewer bytes arrive
		// than expected.
		printer.setSoTimeout(5000);
	}

	private void assertReceived(String expected, String charsetName) throws IOException {
		// The buffer is sized to the expected text's encoded length, e.g. 6 bytes for "标签" in
		// UTF-8 and 4 in GB2312; readFully waits for exactly that many, leaving later bytes for
		// the next check.
		byte[] got = new byte[expected.getBytes(charsetName).length];
		new DataInputStream(printer.getInputStream()).readFully(got);
		assertEquals(expected, new String(got, charsetName));
	}

	private void assertReceived(String expected) throws IOException {
		assertReceived(expected, "UTF-8");
	}

	private static String received(InputStream in) throws IOException {
		// Takes only the bytes already available, which suits the shadow streams that are filled
		// synchronously by the calls under test.
		byte[] got = new byte[in.available()];
		in.read(got);
		return new String(got, StandardCharsets.UTF_8);
	}

	private static String answer(String read) {
		// Removes every NUL character so only the text the test wrote is compared.
		return read.replace("\0", "");
	}

	@Test
	public void screenShowsButtonAndMenu() {
		Button button = sdk.findViewById(R.id.button1);
		assertEquals("Test", button.getText().toString());
		assertTrue(button.performClick());
		Menu menu = new RoboMenu(sdk);
		assertTrue(sdk.onCreateOptionsMenu(menu));
		MenuItem item = menu.findItem(R.id.testmenu1);
		assertEquals("Test menu", item.getTitle().toString());
		assertTrue(sdk.onOptionsItemSelected(item));
	}

	@Test
	public void networkPortSendsAndReadsTheAnswer() throws IOException {
		openNetworkPrinter();
		Socket first = printer;
		openNetworkPrinter();
		// Opening a second time ends the first connection, so its stream reports end of input.
		assertEquals(-1, first.getInputStream().read());
		first.close();
		// The reply is written before the request, so it is already waiting when PTXA_GetStatus
		// reads.
		printer.getOutputStream().write("READY".getBytes(StandardCharsets.UTF_8));
		assertEquals("READY", answer(sdk.PTXA_GetStatus(0)));
		assertReceived("~NORMAL\r\n~STATUS\r\n");
		printer.getOutputStream().write("标签".getBytes("GB2312"));
		assertEquals("标签", answer(sdk.PTXA_Read("GB2312")));
		assertEquals(sdk.PTXA_OK, sdk.closeport());
		assertEquals(-1, printer.getInputStream().read());

		int port = server.getLocalPort();
		server.close();
		// With the server closed the connection is refused, and openport reports PTXA_INVALID.
		assertEquals(sdk.PTXA_INVALID, sdk.openport(InetAddress.getLoopbackAddress().getHostAddress(), port));
	}

	@Test
	public void bluetoothPortByNameAndAddress() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("PRINTER");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		shadowOf(adapter).setEnabled(true);

		// The adapter is enabled and the device bonded, so it can be found by its address here and
		// by its name further on.
		assertEquals(sdk.PTXA_OK, sdk.openport("00:11:22:33:44:55"));
		// The Serial Port Profile UUID; the checks that follow read what sdk sent through this
		// socket and feed it the reply.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		assertEquals(sdk.PTXA_OK, sdk.PTXA_SendCmd("~STATUS\r\n"));
		assertEquals("~STATUS\r\n", received(shadowOf(socket).getOutputStreamSink()));
		shadowOf(socket).getInputStreamFeeder().write("OK".getBytes(StandardCharsets.UTF_8));
		assertEquals("OK", answer(sdk.PTXA_Read()));

		assertEquals(sdk.PTXA_OK, sdk.openport("PRINTER"));
		assertEquals(sdk.PTXA_OK, sdk.closeport());
		assertEquals(sdk.PTXA_INVALID, sdk.openport("NOBODY"));
		shadowOf(adapter).setEnabled(false);
		// Even a bonded name is rejected once the adapter is disabled.
		assertEquals(sdk.PTXA_INVALID, sdk.openport("PRINTER"));
	}

	@Test
	public void usbPortSendsThroughBulkTransferAndReadsTheAnswer() throws IOException {
		// 0x81 has the direction bit set, making it the IN endpoint; 0x02 is OUT; both are bulk
		// endpoints with 64-byte packets.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		intf.setEndpoints(new Parcelable[] { in, out });
		UsbDevice device = mock(UsbDevice.class);
		when(device.getInterface(0)).thenReturn(intf);
		// A spy keeps the real connection's record of outgoing data while bulkTransfer on the IN
		// endpoint is replaced below.
		UsbDeviceConnection connection = spy(new UsbDeviceConnection(device));
		doAnswer(call -> {
			// The reply comes 70 ms after the request, within the transfer's 100 ms timeout.
			Thread.sleep(70);
			byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
			// Copies "OK" into the buffer passed as argument 1 and reports 2 bytes read.
			System.arraycopy(reply, 0, call.getArgument(1), 0, reply.length);
			return reply.length;
		}).when(connection).bulkTransfer(same(in), any(byte[].class), anyInt(), anyInt());
		UsbManager manager = mock(UsbManager.class);
		when(manager.openDevice(device)).thenReturn(connection);

		// This manager has no openDevice stub, so the device cannot be opened and openport fails.
		assertEquals(sdk.PTXA_INVALID, sdk.openport(mock(UsbManager.class), device));
		assertEquals(sdk.PTXA_OK, sdk.openport(manager, device));
		assertEquals(sdk.PTXA_OK, sdk.PTXA_SendCmd("~STATUS\r\n"));
		assertEquals("~STATUS\r\n", received(shadowOf(connection).getOutgoingDataStream()));
		assertEquals("OK", new String(sdk.PTXA_Read_byte(), 0, 2, StandardCharsets.UTF_8));
		assertEquals(sdk.PTXA_OK, sdk.closeport());
	}

	@Test
	public void sendCmdEncodesInItsCharset() throws IOException {
		// Sending with no port open is rejected.
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_SendCmd("END"));
		openNetworkPrinter();
		assertEquals(sdk.PTXA_OK, sdk.PTXA_SendCmd("标签"));
		assertReceived("标签");
		assertEquals(sdk.PTXA_OK, sdk.PTXA_SendCmd("标签", "GB2312"));
		assertReceived("标签", "GB2312");
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_SendCmd("标签", "NO-SUCH-CHARSET"));
		// The failed call must have sent nothing, since the next bytes read are "END".
		sdk.PTXA_SendCmd("END");
		assertReceived("END");
	}

	@Test
	public void formSetupGoesIntoCreateAndPrintForm() throws IOException {
		openNetworkPrinter();
		// A width of 99 and a rotation of 45 are rejected; only accepted values reach the form
		// text.
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_JOBSetup(sdk.PTXA_JobModeWidth, 99));
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_JOBSetup(sdk.PTXA_JobModeRotate, 45));
		assertEquals(sdk.PTXA_OK, sdk.PTXA_JOBSetup(sdk.PTXA_JobModeWidth, 400));
		assertEquals(sdk.PTXA_OK, sdk.PTXA_JOBSetup(sdk.PTXA_JobModeIntensity, -15));
		assertEquals(sdk.PTXA_OK, sdk.PTXA_JOBSetup(sdk.PTXA_JobModeRotate, sdk.PTXA_JobRotateLand));
		assertEquals(sdk.PTXA_OK, sdk.PTXA_FormSetup(sdk.PTXA_FormSetupLength, 600));
		// A form count of 0 is rejected.
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_FormSetup(sdk.PTXA_FormSetupCount, 0));
		sdk.PTXA_Scale(203, 300);
		sdk.PTXA_FontSetup(sdk.PTXA_FontName, "92244.sf");
		sdk.PTXA_FontSetup(sdk.PTXA_FontBold, sdk.PTXA_BoldOn);
		sdk.PTXA_FontSetup(sdk.PTXA_FontSlant, sdk.PTXA_SlantLeft);
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_FontSetup(sdk.PTXA_FontSlant, "UP"));
		sdk.PTXA_FontSetup(sdk.PTXA_FontEncoding, sdk.PTXA_CPGB);
		sdk.PTXA_CreateForm("F1");
		// Job settings follow ~NORMAL as ~PAPER lines, landscape becoming ROTATE 90; the form
		// length 600 goes into ~CREATE, and PTXA_CPGB becomes SYMSET 1100.
		assertReceived("~NORMAL\r\n~PAPER;SIZE 400,0\r\n~PAPER;INTENSITY -15\r\n~PAPER;ROTATE 90\r\n"
				+ "~CREATE;F1;600\r\nFONT;NAME 92244.sf;BOLD ON;SYMSET 1100\r\nSCALE;DOT;203;300\r\n");
		sdk.PTXA_PrintForm("F1");
		assertReceived("END\r\n~EXECUTE;F1\r\n~NORMAL\r\n");

		// The reset drops the ~NORMAL and ~PAPER lines, while form length, font and scale remain;
		// the count of 3 is appended to ~EXECUTE.
		sdk.PTXA_JOBSetup(sdk.PTXA_JobModeReset, 0);
		sdk.PTXA_FormSetup(sdk.PTXA_FormSetupCount, 3);
		sdk.PTXA_CreateForm("F2");
		assertReceived("~CREATE;F2;600\r\nFONT;NAME 92244.sf;BOLD ON;SYMSET 1100\r\nSCALE;DOT;203;300\r\n");
		sdk.PTXA_PrintForm("F2");
		assertReceived("END\r\n~EXECUTE;F2;3\r\n~NORMAL\r\n");
	}

	@Test
	public void barcodeSettingsGoIntoPrintBarcode() throws IOException {
		openNetworkPrinter();
		sdk.PTXA_SetBarcode(sdk.PTXA_BCD_QR, sdk.PTXA_BCDOptParam_ROTATE, sdk.PTXA_BcdRotateLand);
		sdk.PTXA_SetBarcode(sdk.PTXA_BCD_QR, sdk.PTXA_BCDOptParam_MAGNIFY, "4");
		sdk.PTXA_SetBarcode(sdk.PTXA_BCD_QR, sdk.PTXA_BCDOptParam_HEIGHT, "1.5");
		sdk.PTXA_SetBarcode(sdk.PTXA_BCD_QR, sdk.PTXA_BCDOptParam_XWIDTH, "2");
		sdk.PTXA_SetBarcode(sdk.PTXA_BCD_QR, sdk.PTXA_BCDOptParam_PDF, "1");
		sdk.PTXA_PrintBarcode(sdk.PTXA_BCD_QR, 10, 20, "ABC");
		// Options appear in the order they were set: landscape rotation as CW, magnify 4 as X4,
		// height as H1.5, x-width as X2, and the PDF setting as its own line.
		assertReceived("BARCODE\r\nQRCODE;CW;X4;H1.5;X2;10;20\r\n*ABC*\r\nPDF\r\nSTOP\r\n");

		sdk.PTXA_SetBarcode(sdk.PTXA_BCD_QR, sdk.PTXA_BCDOptParam_RESET, "");
		sdk.PTXA_PrintBarcode(sdk.PTXA_BCD_QR, 10, 20, "ABC");
		// After the reset only the type and position remain.
		assertReceived("BARCODE\r\nQRCODE;10;20\r\n*ABC*\r\nSTOP\r\n");
		// Barcode type 15 is rejected both when setting options and when printing.
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_SetBarcode(15, sdk.PTXA_BCDOptParam_HEIGHT, "1"));
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_PrintBarcode(15, 10, 20, "ABC"));
	}

	@Test
	public void textInAlphaAndTwoByte() throws IOException {
		openNetworkPrinter();
		sdk.PTXA_PrintTextEng(10, 20, 2, 3, "HELLO");
		sdk.PTXA_PrintTextCH(10, 20, 2, 3, "标签");
		assertReceived("ALPHA\r\n10;20;2;3;*HELLO*\r\nSTOP\r\nTWOBYTE\r\n10;20;2;3;*标签*\r\nSTOP\r\n");
	}

	@Test
	public void graphicsAndStoredImages() throws IOException {
		openNetworkPrinter();
		sdk.PTXA_DrawBox(1, 10, 20, 30, 40);
		// Equal second and fourth arguments give HORZ with arguments 1, 2, 3 and 5 (1;10;20;40);
		// equal third and fifth give VERT with 1, 3, 2 and 4 (1;20;10;30); otherwise DIAG with all
		// of them.
		sdk.PTXA_DrawLine(1, 10, 20, 10, 40);
		sdk.PTXA_DrawLine(1, 10, 20, 30, 20);
		sdk.PTXA_DrawLine(1, 10, 20, 30, 40);
		sdk.PTXA_DrawCircle(1, 10, 20, 5);
		sdk.PTXA_PrintImage(10, 20, "LOGO1");
		sdk.PTXA_DeleteImage("LOGO1");
		assertReceived("BOX\r\n1;10;20;30;40\r\nSTOP\r\nHORZ\r\n1;10;20;40\r\nSTOP\r\n"
				+ "VERT\r\n1;20;10;30\r\nSTOP\r\nDIAG\r\n1;10;20;30;40\r\nSTOP\r\n"
				+ "CIRCLE\r\n1;10;20;5\r\nSTOP\r\nLOGO\r\n10;20;LOGO1\r\nSTOP\r\n~DELETE LOGO;LOGO1\r\n");
	}

	@Test
	public void rfidFieldsGoIntoWriteAndVerify() throws IOException {
		openNetworkPrinter();
		// Writing with no field set up is rejected.
		assertEquals(sdk.PTXA_INVALID, sdk.PTXA_WriteRFID());
		sdk.PTXA_SetupRFID(32, true, "H", 1, "0001");
		sdk.PTXA_SetupRFID(64, false, "", 0, "ABCD");
		assertEquals(sdk.PTXA_OK, sdk.PTXA_WriteRFID());
		assertReceived("RFWTAG;96;EPC\r\n32;I;H;STEP+1;*0001*\r\n64;D;*ABCD*\r\nSTOP\r\n");
		sdk.PTXA_VerifyRFID(96, "H");
		// The VERIFY line carries backslash, r, backslash, n as literal characters, not a line
		// break.
		assertReceived("RFRTAG;96;EPC\r\n96;DF1;H\r\nSTOP\r\nVERIFY;DF1;H;**;*\\r\\n*\r\n");
	}

	@Test
	public void statusModesAndReset() throws IOException {
		openNetworkPrinter();
		sdk.PTXA_SetupStatus(sdk.PTXA_SnoopOff);
		sdk.PTXA_SetupStatus(sdk.PTXA_SnoopSer);
		sdk.PTXA_SetupStatus(sdk.PTXA_SnoopPar);
		sdk.PTXA_SetupStatus(sdk.PTXA_SnoopEth);
		sdk.PTXA_PrinterReset();
		// Each status mode sends its own ~NORMAL, ~CONFIG and END block; off is SNOOP;OFF, the
		// others SNOOP;STATUS with the port name.
		assertReceived("~NORMAL\r\n~CONFIG\r\nSNOOP;OFF\r\nEND\r\n~NORMAL\r\n~CONFIG\r\nSNOOP;STATUS;SER\r\nEND\r\n"
				+ "~NORMAL\r\n~CONFIG\r\nSNOOP;STATUS;PAR\r\nEND\r\n~NORMAL\r\n~CONFIG\r\nSNOOP;STATUS;ETH\r\nEND\r\n"
				+ "!PTX_SETUP\r\nCONFIG-RESET;\r\nPTX_END\r\n");
		assertTrue(sdk.PTXA_GetDllVersion().endsWith("version 1.00b1"));
	}
}

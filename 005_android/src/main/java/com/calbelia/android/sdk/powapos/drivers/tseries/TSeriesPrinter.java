/*
 * Queues printer commands and sends them one message at a time over a device connection. The
 * public print and setting methods turn text, barcodes, QR codes, settings and bitmaps into
 * command bytes and append PrintData items to dataList. A background thread, started by the
 * constructor, takes items every 100 ms and turns them into TSeriesPrintMsg objects through
 * createMessage. addMessage sends a message at once only when none is in flight; otherwise
 * goNextMessage sends the next one after onEvent sees the printer's status bytes. onEvent also
 * decodes error flags, clears both queues on a stop condition, and relies on an 8-second timeout
 * to fail a message whose status bytes never arrive.
 */
package com.calbelia.android.sdk.powapos.drivers.tseries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import com.calbelia.android.powapos.common.base.PowaDeviceConn;
import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.common.base.PowaLog;
import com.calbelia.android.powapos.common.communication.PowaMsg;
import com.calbelia.android.powapos.common.communication.PowaMsgHeader;
import com.calbelia.android.powapos.common.communication.PowaReqMsg;
import com.calbelia.android.powapos.common.utils.ArrayUtils;
import com.calbelia.android.sdk.powapos.common.utils.BarcodeUtils;
import com.calbelia.android.sdk.powapos.common.utils.ByteUtils;
import com.calbelia.android.powapos.common.utils.TextUtils;
import com.calbelia.android.sdk.common.utils.TimeoutThread;
import com.calbelia.android.powapos.peripherals.drivers.tseries.TSeriesPrinterStatusMsg;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaCodePage;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaPrintBarCodeType;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaPrintFont;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaPrintFormat;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaPrintingSpeed;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaQRCodeErrorCorrection;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaQRCodeMagnification;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PowaQRCodeMode;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPOSEnums.PrintJobResult;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaMCU;
import com.calbelia.android.sdk.powapos.core.abstracts.PowaPrinter;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallbackIntMgr;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaPrinterSettingsInfo;
import com.calbelia.android.sdk.powapos.drivers.tseries.TSeriesPrintMsg.PrintDataType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

class TSeriesPrinter implements PowaPrinter {
	
	private static String TAG = "TSeriesPrinter";
	
	/**
	 * When above zero, addPrintData and printImage silently drop new items once dataList holds
	 * this many; zero turns the cap off.
	 */
	public static int MAX_PRINTING = 0; 
	/**
	 * Rows per image chunk: taller bitmaps are split into strips of at most this height, and each
	 * strip is sent as its own message.
	 */
	public static int MAX_IMAGE_HEIGHT = 700;
	/**
	 * WAIT_TIME is how many milliseconds goNextMessage sleeps before sending a queued message;
	 * DELAY is passed to each non-image data message's constructor. The _IMG pair does the same
	 * for image chunks.
	 */
	public static int WAIT_TIME = 0;
	public static int DELAY = 0;
	public static int WAIT_TIME_IMG = 0;
	public static int DELAY_IMG = 0;
	
	/**
	 * Last online state seen by onEvent, so that going offline and recovering are each handled
	 * once per change rather than on every status report.
	 */
	private boolean isAvailable = true;
	private boolean isOutOfPaper = false;
	private boolean headUp = false;
	private boolean isOnline = true;
	private boolean isBufferAvailable = true;
	/**
	 * Set by onEvent while the printer reports a stop condition; while true, new data and messages
	 * are refused, the dispatch thread takes nothing, and onReceive ignores input.
	 */
	private boolean wasStopped = false;
	/**
	 * Code page the printer is assumed to be in; processText compares each character's page with
	 * it to decide whether to emit a page-switch sequence.
	 */
	private PowaCodePage codePage = PowaCodePage.CP_USA;
	private PrintingImage printingImage;
	private Context context;
	private PowaDeviceConn connection;
	private PowaMCU mcu;
	private Thread printingThread;
	private boolean printingJob = false;
	/**
	 * Messages built but not yet finished; its head is normally currentMessage, and goNextMessage
	 * removes it before sending the next one.
	 */
	private LinkedList<TSeriesPrintMsg> messages = new LinkedList<TSeriesPrintMsg>();
	/**
	 * Pending print items in order. It also serves as the lock shared by the dispatch thread,
	 * addPrintData, printReceipt and reset.
	 */
	private LinkedList<PrintData> dataList = new LinkedList<PrintData>();
	private TSeriesPrintMsg currentMessage;
	private TSeriesCodePageManager encodeManager;
	/**
	 * Default binarisation threshold; the threshold overloads of printImage change it for one call
	 * only, because its value is copied into the PrintData.
	 */
	private int thresholdPercent = 50;
	private int _printingQuality = 0;
	private PowaPrintingSpeed printingSpeed = PowaPrintingSpeed.AUTOMATIC;
	private PowaReqMsg.Receiver messageReceiver;
	/**
	 * True between startReceipt and printReceipt; while set, addPrintData merges pieces into one
	 * held entry that the dispatch thread will not take.
	 */
	private boolean isSaving = false;
	

	//--------------------------------------------------- INITIALIZERS  METHODS --------------------------------------------------------------------


    public TSeriesPrinter (PowaDeviceConn mConnection, Context mContext, PowaMCU mMcu, PrintingImage printingImage, PowaReqMsg.Receiver messageReceiver ) {
    	connection = mConnection;
    	context = mContext;
    	this.mcu = mMcu;
    	this.printingImage = printingImage;
    	this.messageReceiver = messageReceiver;
    	encodeManager = new TSeriesCodePageManager(context);
    	currentMessage = null;
    	// Started last, because the thread's createMessage uses the connection, encoder and
    	// callbacks set above.
    	startPrintingJob();
    }

    @Override
	public void startReceipt() {
    	// From now on addPrintData merges each piece into one saved DATA entry, so the whole
    	// receipt reaches the printer as a single message.
    	isSaving = true;
	}
    @Override
	public void printReceipt() {
		synchronized (dataList) {
			if(isSaving)
			{
				// The final entry is marked last so that goNextMessage reports SUCCESSFUL after
				// it. Clearing isSaving under the lock releases the held entry to the dispatch
				// thread.
				if(!dataList.isEmpty())
					dataList.getLast().isLast = true;
			}
			isSaving = false;
		}
	}
    
	
	
	//--------------------------------------------------- PRINT METHODS --------------------------------------------------------------------
	@Override
	public void resetPrinter()
    {
    	// After the reset command the printer is back on its default page, so the tracked page is
    	// set to match.
    	codePage = PowaCodePage.CP_DEFAULT;
    	addPrintData(new byte[]{0x1B, 0x40}, PrintDataType.RESET);
    }
    @Override
	public void setCodePage(PowaCodePage code)
    {
    	// Always queues bytes 2 and 3 of the kanji value first, then either kanji bytes 0 and 1 or
    	// the requested page's own value. This is the same sequence processText emits inline when
    	// the page changes.
    	byte[] kanjiBytes = PowaCodePage.CP_KANJI.getValue();
    	addPrintData(new byte[]{kanjiBytes[2], kanjiBytes[3]}, PrintDataType.SET_CODE_PAGE);
    	if(code.equals(PowaCodePage.CP_KANJI))
    		addPrintData(new byte[]{kanjiBytes[0], kanjiBytes[1]}, PrintDataType.SET_CODE_PAGE);
    	else
			addPrintData(code.getValue(), PrintDataType.SET_CODE_PAGE);
    	codePage = code;
    }
    @Override
	public void setFont(PowaPrintFont font)
    {
    	addPrintData(font.getValue(), PrintDataType.SET_FONT);
    }
    @Override
    public void setFormat(PowaPrintFormat format)
    {
    	addPrintData(format.getValue(), PrintDataType.SET_FORMAT);
    }
    @Override
	public void setPrinterSettings(PowaPrinterSettingsInfo settings) {
    	// Stored so that later image chunks can embed the quality; each setting below becomes its
    	// own queued entry unless a receipt is open.
    	_printingQuality = settings.getPrintingQuality();
    	addPrintData(getPrintingQualityData(settings), PrintDataType.SET_PRINTER_SETTINGS);
    	addPrintData(getLeftMarginData(settings), PrintDataType.SET_PRINTER_SETTINGS);
    	addPrintData(getAreaData(settings), PrintDataType.SET_PRINTER_SETTINGS);
    	addPrintData(getBarCodeWidths(settings), PrintDataType.SET_PRINTER_SETTINGS);
    	addPrintData(getBarCodeHeight(settings), PrintDataType.SET_PRINTER_SETTINGS);
    	addPrintData(getBarCodeWidthMagnification(settings), PrintDataType.SET_PRINTER_SETTINGS);
    	// Speed is only recorded here; it is applied per chunk when image messages are built.
    	printingSpeed = settings.getPrintingSpeed();
	}
    @Override
	public void printText(String text)
    {
    	// The newline makes each printText call end its own line.
    	text += "\n";
    	// processText may change codePage while switching pages for characters it encodes.
    	byte[] data = processText(text);
		addPrintData(data, PrintDataType.TEXT);
		// Queues a fresh selection of the page processText ended on, so the printer and the
		// codePage field agree for the next text.
		setCodePage(codePage);
    }
    
	public void restartPrinter()
	{
		// Sent straight to the connection, bypassing both queues and the stop check.
		PowaLog.getInstance().log(TAG, "Sending restart printer command");
		TSeriesMCURestartPrinterMsg message = new TSeriesMCURestartPrinterMsg(connection);
		message.send();
	}
	
	public void printLineFeed()
	{
		String text = " \n";
		byte[] bytes = text.getBytes();
		// Built by hand instead of through addPrintData, so it is never merged into a saved
		// receipt entry, ignores the queue cap and wasStopped, and stays a TEXT item that never
		// triggers the success callback.
		PrintData data = new PrintData();
		data.wasSaved = isSaving;
		data.type = PrintDataType.TEXT;
		data.isLast = false;
		data.bytes = bytes;
		synchronized (dataList) {
			dataList.addLast(data);
		}
		setCodePage(codePage);
	}
    
	@Override
	public void printData(byte[] bytes) {
		addPrintData(bytes, PrintDataType.DATA);		
	}
	
	private void addPrintData(byte[] bytes, PrintDataType type)
	{
		synchronized (dataList) {
			// Dropped items are only logged; the caller gets no error.
			if(wasStopped || (MAX_PRINTING > 0 && dataList.size() >= MAX_PRINTING))
			{
				PowaLog.getInstance().log(TAG, "Printer queue stopped, Printer resting");
				return;
			}
			// Inside a receipt, the bytes are appended to the last saved entry. For example,
			// startReceipt, then printText and setFont give one DATA entry holding both byte runs.
			if(isSaving && !dataList.isEmpty() && dataList.getLast().wasSaved)
			{
				PrintData d = dataList.getLast();
				d.bytes = ArrayUtils.concatAll(d.bytes, bytes);
				return;
			}
			PrintData data = new PrintData();
			data.wasSaved = isSaving;
			data.type = type;
			// Saved entries are typed DATA so that goNextMessage counts them as job-completing
			// when they are marked last.
			if(isSaving) data.type = PrintDataType.DATA;
			// Outside a receipt, every entry is its own job, so any last DATA, TEXT or IMAGE item
			// triggers SUCCESSFUL.
			data.isLast = !isSaving;
			data.bytes = bytes;
			dataList.addLast(data);
		}
	}

    @Override
    public void printImage(String base64) {
    	byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
    	// The base64 bytes must hold an encoded image that BitmapFactory can read; the bitmap is
    	// then queued like any other image.
    	Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    	printImage(image);
    }
    
    @Override
    public void printImage(Bitmap image, int thresholdPercent) {
    	// The value is copied into the queued PrintData before the restore to 50, so the restore
    	// does not affect this image.
    	this.thresholdPercent = thresholdPercent;
    	printImage(image);
    	this.thresholdPercent = 50;
    }
    
    @Override
    public void printImage(String base64, int thresholdPercent) {
    	this.thresholdPercent = thresholdPercent;
    	printImage(base64);
    	this.thresholdPercent = 50;
    }
    
    @Override
    public void printImage(Bitmap image) {
    	if (wasStopped || (MAX_PRINTING > 0 && dataList.size() >= MAX_PRINTING)) {
    		return;
    	}
    	// A reset command is queued ahead of every image, which also sets the tracked code page
    	// back to the default.
    	resetPrinter();
		PrintData printData = new PrintData();
		printData.type = PrintDataType.IMAGE;
		printData.image = image;
		// Image items keep wasSaved false, so they are never merged into a receipt entry. Inside a
		// receipt they are not last unless printReceipt later marks them.
		printData.isLast = !isSaving;
		printData.thresholdPercent = thresholdPercent;
		printData.printingSpeed = printingSpeed;
		printData.printingQuality = _printingQuality;
		synchronized (dataList) {
			dataList.addLast(printData);
		}
    }
    
    @Override
	public void printBarCode(PowaPrintBarCodeType type, String data) throws PowaException {
    	// Checks length and digits for the fixed-format types before encoding. For example, UPC_A
    	// accepts 11 or 12 digits, and ITF accepts any length of digits.
    	if (PowaPrintBarCodeType.UPC_A.equals(type)) {
			if (data.length() < 11 || data.length() > 12) {
				throw new PowaException(TAG, "The length has to be between 11 and 12.");
			} else if (!TextUtils.hasOnlyNumbers(data)) {
				throw new PowaException(TAG, "The data admits only numbers.");
			}
		} else if (PowaPrintBarCodeType.UPC_E.equals(type)) {
			if (data.length() != 6) {
				throw new PowaException(TAG, "The length has to be 6.");
			} else if (!TextUtils.hasOnlyNumbers(data)) {
				throw new PowaException(TAG, "The data admits only numbers.");
			}
		} else if (PowaPrintBarCodeType.JAN_EAN_13.equals(type)) {
			if (data.length() < 12 || data.length() > 13) {
				throw new PowaException(TAG, "The length has to be between 12 and 13.");
			} else if (!TextUtils.hasOnlyNumbers(data)) {
				throw new PowaException(TAG, "The data admits only numbers.");
			}
		} else if (PowaPrintBarCodeType.JAN_EAN_8.equals(type)) {
			if (data.length() < 7 || data.length() > 8) {
				throw new PowaException(TAG, "The length has to be between 7 and 8.");
			} else if (!TextUtils.hasOnlyNumbers(data)) {
				throw new PowaException(TAG, "The data admits only numbers.");
			}
		} else if (PowaPrintBarCodeType.ITF.equals(type)) {
			if (!TextUtils.hasOnlyNumbers(data)) {
				throw new PowaException(TAG, "The data admits only numbers.");
			}
		}
    	// The validated string is sent as UTF-8 bytes to the byte overload.
    	byte[] barcodeData = data.getBytes(StandardCharsets.UTF_8);
    	printBarCode(type, barcodeData);
    }
		
	@Override
	public void printBarCode(PowaPrintBarCodeType type, byte[] data) {
		
		byte[] barcodeData = null;
		byte[] typeBytes = type.getValue();
		if (PowaPrintBarCodeType.UPC_A.equals(type))
		{
			// barcodeData is the caller's array, so when the full length is given, its last byte
			// is overwritten with 0 in place. For example, a 13-byte EAN-13 ends up as 12 digits
			// plus 0x00.
			barcodeData = data;
			if (barcodeData.length == 12) {
				barcodeData[11] = 0;
			}
		} else if (PowaPrintBarCodeType.UPC_E.equals(type)) {
			String str = new String(data);
			// UPC_E input is converted with BarcodeUtils.upcE2A, and a 12-byte result gets the
			// same last-byte zeroing as UPC_A.
			String upce = BarcodeUtils.upcE2A(str);
			barcodeData = upce.getBytes();
			if (barcodeData.length == 12) {
				barcodeData[11] = 0;
			}
		} else if (PowaPrintBarCodeType.JAN_EAN_13.equals(type)) {
			barcodeData = data;
			if (barcodeData.length == 13) {
				barcodeData[12] = 0;
			}
		} else if (PowaPrintBarCodeType.JAN_EAN_8.equals(type)) {
			barcodeData = data;
			if (barcodeData.length == 8) {
				barcodeData[7] = 0;
			}
		} else if (PowaPrintBarCodeType.CODE_39.equals(type)) {
			barcodeData = data;
			// A 0x00 byte is appended to CODE_39 data.
			barcodeData = ArrayUtils.concatAll(barcodeData, new byte[][]{new byte[]{0x00}});
		} else if (PowaPrintBarCodeType.ITF.equals(type)) {
			barcodeData = data;
		} else if (typeBytes[0] == 0x49) {
			barcodeData = data;
			barcodeData = ArrayUtils.concatAll(new byte[]{0x7B, typeBytes[1]}, new byte[][]{barcodeData});
		}
		
		// The length is cast to a byte, which keeps only its low 8 bits. For example, a 300-byte
		// payload would be sent with a length byte of 44.
		byte[] barcodeHeader = new byte[]{0x1D, 0x6B, typeBytes[0], (byte) barcodeData.length};
		byte[] barcode = ArrayUtils.concatAll(barcodeHeader, barcodeData, new byte[]{});
		addPrintData(barcode, PrintDataType.DATA);		
	}

	@Override
	public void printQRCode(PowaQRCodeMagnification magnification, PowaQRCodeErrorCorrection errorCorrection, PowaQRCodeMode mode, String data) {
		if(mode.equals(PowaQRCodeMode.NUMERIC))
		{
			// Only NUMERIC mode is validated; the other modes pass any string through as UTF-8.
			if(!TextUtils.hasOnlyNumbers(data)) {
				throw new PowaException(TAG, "The NUMERIC mode admits only numbers.");
			}
		}
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		printQRCode(magnification, errorCorrection, mode, bytes);
	}

	@Override
	public void printQRCode(PowaQRCodeMagnification magnification, PowaQRCodeErrorCorrection errorCorrection, PowaQRCodeMode mode, byte[] data) {
		// Magnification and error correction are ORed into one option byte on top of 0x20, so
		// their values must occupy separate bits.
		int qrOptions = 0x20;
		qrOptions = qrOptions | magnification.getValue();
		qrOptions = qrOptions | errorCorrection.getValue();
		byte[] barcodeHeader = new byte[]{0x1D, 0x6B, (byte) 0x80, (byte) qrOptions, 0x00, 0x00, 0x07, mode.getValue()};
		byte[] barcode = null;
		byte[] barcodeData = data;
		// 8-bit mode adds a two-byte length from ByteUtils.intToBCDArray; a one-byte result is
		// padded with a leading 0x00, so the field is always two bytes.
		if(mode.equals(PowaQRCodeMode.LATIN_JAPANESE_8BIT)) {
			byte[] lengthBytes = new byte[2];
			byte[] bcdBytes = ByteUtils.intToBCDArray(barcodeData.length);
			if(bcdBytes.length == 1)
			{
				lengthBytes[0] = 0x00;
				lengthBytes[1] = bcdBytes[0];
			}
			else {
				lengthBytes[0] = bcdBytes[0];
				lengthBytes[1] = bcdBytes[1];
			}
			barcode = ArrayUtils.concatAll(barcodeHeader, lengthBytes, barcodeData, new byte[]{});
		}else
			barcode = ArrayUtils.concatAll(barcodeHeader, barcodeData, new byte[]{});
		addPrintData(barcode, PrintDataType.DATA);
	}

	/**
	 * Runs on the dispatch thread while it holds the dataList lock. Non-image items become one
	 * data message carrying their type and last flag, while images are split into chunk messages.
	 */
	private void createMessage(PrintData data)
    {
    	TSeriesPrintMsg message = null;
		if(!data.type.equals(PrintDataType.IMAGE))
    	{
    		message = new TSeriesPrintDataMsg(connection, printEvent, data.bytes, DELAY);
    		message.setWaitTime(WAIT_TIME);
    		message.setEventReceiver(event);
    		message.isLastMessage = data.isLast;
			message.printDataType = data.type;
    		addMessage(message);
    	}
    	else
    		setupImageMessage(data);
    }
    
    private byte[] getAreaData(PowaPrinterSettingsInfo settings)
    {
    	// Splits the area into low and high bytes. For example, 576 gives low 576 % 256 = 64 and
    	// high 576 / 256 = 2, and values up to 255 give high 0.
    	int low = settings.getPrintingArea();
    	int high = 0x00;
    	if(settings.getPrintingArea() > 255)
    	{
    		low = settings.getPrintingArea() % 256;
    		high = settings.getPrintingArea() / 256;
    	}
    	return new byte[]{0x1D, 0x57, (byte) low, (byte) high};
    }
    
    private static byte[] getPrintingSpeedData(PowaPrinterSettingsInfo settings)
    {
    	byte speed = settings.getPrintingSpeed().getValue();
    	return new byte[]{0x1B, 0x73, speed};
    }
    
    private static byte[] getPrintingQualityData(PowaPrinterSettingsInfo settings)
    {
    	// The quality is cast to a byte, so only its low 8 bits are sent.
    	return new byte[]{0x1D, 0x45, (byte) settings.getPrintingQuality()};
    }
    
    private static byte[] getLeftMarginData(PowaPrinterSettingsInfo settings)
    {
    	// Same low and high split as getAreaData; for example, a margin of 300 gives low 44 and
    	// high 1.
    	int low = settings.getLeftMargin();
    	int high = 0x00;
    	if(settings.getLeftMargin() > 255)
    	{
    		low = settings.getLeftMargin() % 256;
    		high = settings.getLeftMargin() / 256;
    	}
    	return new byte[]{0x1D, 0x4C, (byte) low, (byte) high};
    }
    
    private static byte[] getBarCodeWidths(PowaPrinterSettingsInfo settings)
    {
    	return new byte[]{0x1D, 0x65, (byte) settings.getBarCodeNarrowWidth(), (byte) settings.getBarCodeWideWidth()};
    }
    
    private static byte[] getBarCodeHeight(PowaPrinterSettingsInfo settings)
    {
    	return new byte[]{0x1D, 0x68, (byte) settings.getBarCodeHeight()};
    }
    
    private static byte[] getBarCodeWidthMagnification(PowaPrinterSettingsInfo settings)
    {
    	return new byte[]{0x1D, 0x77, (byte) settings.getBarCodeWidthMagnification()};
    }
	

	
	//---------------------------------------------------  CONTROL METHODS --------------------------------------------------------------------

	public void enableStatus()
    {
    	// Sent straight to the connection, bypassing the print queues.
    	new TSeriesPrinterStatusMsg(connection, (byte) 0x01).send();
    }
	
	public void reset()
	{
		// Clears the in-flight message, both queues and currentMessage, so the next addMessage
		// sends at once. The stop flag and the timeout thread are left unchanged.
		isSaving = false;
		synchronized (dataList) {
			if(currentMessage != null)
				currentMessage.reset();
			messages.clear();
			dataList.clear();
			currentMessage = null;
		}
	}
	
	public void onReceive(byte[] data){
		// Input is forwarded only to an in-flight message and only while the printer is not
		// stopped.
		if(currentMessage == null) return;
		if(wasStopped)
		{
			return;
		}
		currentMessage.onReceive(data);
		
	}
	
	//---------------------------------- DESTROYER -------------------------------------
	
	public void dispose() {
		 // The loop ends after its current sleep. printingThread keeps its reference, so a later
		 // startPrintingJob will not start a new thread.
		 printingJob = false;
		 reset();
	}
	
	
	public void onEvent(byte[] dataOnly)
	{
		// Reads the last complete 4-byte group. For example, 9 bytes give offset (9/4 - 1) * 4 =
		// 4, 8 bytes also give 4, and 3 bytes give 0.
		int offset = 0;
		if(dataOnly.length >= 4)
			offset = (dataOnly.length / 4 -1)*4;
		boolean isPaperFeed = false;
		boolean isVoltageError = false;
		boolean dataErrorReceived = false;
		boolean isHardwareError = false;
		boolean isThermalMotorError = false;
		boolean isMarkError = false;
		if(dataOnly.length - offset >= 1)
		{
			byte firstByte = dataOnly[offset];
			// The printer is online when bit 3 of the first byte is clear, and its buffer has room
			// when bit 1 is clear.
			isOnline = ((firstByte >> 3) & 1) == 0x00;
			isBufferAvailable = ((firstByte >> 1) & 1) == 0x00;
			isPaperFeed = ((firstByte >> 6) & 1) == 0x01;
		}
		if(dataOnly.length - offset >= 2)
		{
			byte secondByte = dataOnly[1 + offset];
			isVoltageError = ((secondByte >> 0) & 1) == 0x01;
			dataErrorReceived = ((secondByte >> 1) & 1) == 0x01;
			headUp = ((secondByte >> 2) & 1) == 0x01;
			isHardwareError = ((secondByte >> 5) & 1) == 0x01;
			isThermalMotorError = ((secondByte >> 6) & 1) == 0x01;
		}
		if(dataOnly.length - offset >= 3)
		{
			byte thirdByte = dataOnly[2 + offset];
			isOutOfPaper = ((thirdByte >> 2) & 1) == 0x01;
			isMarkError = ((thirdByte >> 1) & 1) == 0x01;
			// The out-of-paper callback fires on every report with that bit set, not only when the
			// state changes.
			if(isOutOfPaper)
			{
				PowaPOSCallbackIntMgr.getInstance().onPrinterOutOfPaper();
			}
		}
		boolean isStopped = headUp || isOutOfPaper || dataErrorReceived || isVoltageError || isThermalMotorError || isHardwareError;
		// Handles only the change from available to offline. If a stop flag is set, the error is
		// picked in order head up, paper, data, voltage, thermal motor, hardware; then the queues
		// are cleared, a buffer-clear and a restart are sent, and the error is reported. A full
		// buffer only pauses the current message.
		if (!isOnline && isAvailable) {
			isAvailable = false;
			PowaLog.getInstance().log(TAG, "printer is off line due to some problem.");
			if(isStopped) {
				PrintJobResult error = PrintJobResult.READY;
				if(headUp){
					error = PrintJobResult.ERROR_HEAD_UP;
					PowaLog.getInstance().logErrorInternal(TAG, "---------- PRINTER ERROR: ERROR_HEAD_UP ----------");
				} else if (isOutOfPaper) {
					error = PrintJobResult.ERROR_OUT_OF_PAPER;
					PowaLog.getInstance().logErrorInternal(TAG, "---------- PRINTER ERROR: ERROR_OUT_OF_PAPER ----------");
				} else if (dataErrorReceived) {
					error = PrintJobResult.ERROR_RECEIVING_DATA;
					PowaLog.getInstance().logErrorInternal(TAG, "---------- PRINTER ERROR: ERROR_RECEIVING_DATA ----------");
				} else if (isVoltageError) {
					error = PrintJobResult.ERROR_VOLTAGE;
					PowaLog.getInstance().logErrorInternal(TAG, "---------- PRINTER ERROR: ERROR_VOLTAGE ----------");
				} else if (isThermalMotorError) {
					error = PrintJobResult.ERROR_THERMAL_MOTOR;
					PowaLog.getInstance().logErrorInternal(TAG, "---------- PRINTER ERROR: ERROR_THERMAL_MOTOR ----------");
				} else if (isHardwareError) {
					error = PrintJobResult.ERROR_HARDWARE;
					PowaLog.getInstance().logErrorInternal(TAG, "---------- PRINTER ERROR: ERROR_HARDWARE ----------");
				}
				
				PowaLog.getInstance().logErrorInternal(TAG, "---------- Printer has stopped. All print jobs in queue will be canceled ----------");
				
				reset();
				new TSeriesPrinterClearBufferMsg(connection).send();
				restartPrinter();
				PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(error);
			} else if (!isBufferAvailable) {
				if(currentMessage != null ) {
					PowaLog.getInstance().log(TAG, "Printer buffer full. Holding currentMsg to keep sending once the printer buffer has space");
					currentMessage.setAvailability(false);
				}
			}
			// A stop condition keeps dispatch halted until a report shows the printer online
			// again.
			wasStopped = isStopped;
		} else if (isOnline != isAvailable) {
			isAvailable = true;
			PowaLog.getInstance().log(TAG, "printer has recovered from error.");
			if(wasStopped) { 
				reset();
				new TSeriesPrinterClearBufferMsg(connection).send();
				PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(PrintJobResult.READY);
			} else if (isBufferAvailable) {
				if(currentMessage != null) {
					PowaLog.getInstance().log(TAG, "curMsg in hold state will be resend");
					currentMessage.setAvailability(true);
				}
			}
			wasStopped = false;
		}
		
		for(byte b : dataOnly) {
			// While status bytes are awaited after a message's last chunk, a 0x31 anywhere in a
			// report that starts with 0x10 completes the message and sends the next.
			if(b == 0x31 && waitingStatusBytes && dataOnly[0] == 0x10) {
				PowaLog.getInstance().logErrorInternal(TAG, "---------- FOUND 0x31 WHEN WAITING FOR IT ----------");
				stopTimeoutThread();
				goNextMessage();
				return;
			}
		}
		
		// An odd-length report starting with 0x10 ends the wait, but it advances only if
		// printEvent has already set didAckCome. Any odd-length report returns here while waiting.
		if((dataOnly.length % 2) == 1 && waitingStatusBytes) {
			if(dataOnly[0] == 0x10) {
				PowaLog.getInstance().logErrorInternal(TAG, "----------- FOUND ODD LENGTH WHEN WAITING FOR 31 ----------");
				stopTimeoutThread();
				if(didAckCome) {
					didAckCome = false;
					goNextMessage();
				}
			}
			return;
		}	
	}
	
	public void startPrintingJob() {
		// At most one dispatch thread exists per instance.
		if(printingThread != null) return;
		printingJob = true;
		printingThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
	                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    
	                while(printingJob)
	                {
	                	try
						{
							if(!wasStopped)
							{
			                	synchronized (dataList) {
				                	if(!dataList.isEmpty())
				                	{
				                		PrintData data = dataList.getFirst();
				                		// A saved item is held while the receipt is still open.
				                		// Because only the head is checked, every item behind it
				                		// also waits, which keeps the order.
				                		if(!data.wasSaved || !isSaving)
				                		{
				                			dataList.removeFirst();
						                	createMessage(data);
				                		}
				                	}
			                	}
							}
		                	// At most one item is turned into messages per 100 ms pass; exceptions
		                	// are logged and the loop continues.
		                	Thread.sleep(100);
						}
						catch (Exception ex)
						{
		    	        	PowaLog.getInstance().log(TAG, ex.getMessage());
							ex.printStackTrace();
						}
	                }
			}
		});
		printingThread.start();
	}
	
	TSeriesPrintMsg.PrintEvent printEvent = new TSeriesPrintMsg.PrintEvent() {
		
		@Override
		public void onEnded() {
			// Read by onEvent's odd-length branch to decide whether to advance to the next
			// message.
			didAckCome = true;
		}
	};
	
	
	private void goNextMessage()
    {
		// Status bytes can arrive after reset or a timeout has already dropped the message.
		if(currentMessage == null) 
		{
			PowaLog.getInstance().logInternal(TAG, "currentMessage was nulled before receiving its status bytes response. It means it was stopped first and the status bytes came after.");
			return;
		}
		
		if(currentMessage.printDataType.equals(PrintDataType.IMAGE))
			printingImage.stopImagePrinting();
		// Only the last message of a DATA, TEXT or IMAGE job reports SUCCESSFUL; setting and reset
		// messages never do.
		if(currentMessage.isLastMessage && (currentMessage.printDataType.equals(PrintDataType.DATA) ||
											currentMessage.printDataType.equals(PrintDataType.TEXT) || 
											currentMessage.printDataType.equals(PrintDataType.IMAGE))) {
			PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(PrintJobResult.SUCCESSFUL);
		}
		messages.remove(currentMessage);
    	// With nothing queued, currentMessage becomes null so that the next addMessage sends
    	// immediately.
    	if(messages.isEmpty())
    	{
    		currentMessage = null;
			PowaLog.getInstance().logInternal(TAG, "Printer msg queue empty.");
    		return;//Waits for printer status or more messages
    	}
    	if(!wasStopped)
		{
    		currentMessage = messages.getFirst();
    		try{
    			// The sleep runs on whichever thread delivered the status report to onEvent, and
    			// that thread is held for the next message's wait time.
    			Thread.sleep(currentMessage.getWaitTime());
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    		if(currentMessage.printDataType.equals(PrintDataType.IMAGE))
    			printingImage.startImagePrinting();
    		PowaLog.getInstance().logInternal(TAG, "Printing next queued message.");
    		currentMessage.send();
		}else
		{
			PowaLog.getInstance().log(TAG, "Printer queue stopped, no more printing jobs will be processed until READY status be received from T25 printer.");
    		return;
		}
    }
	
	private void addMessage(TSeriesPrintMsg message)
    {
		// Messages are refused while the printer is stopped.
		if(wasStopped)
		{
			PowaLog.getInstance().log(TAG, "Adding print job to queue denied. Queue stopped waiting for READY status.");
    		return;
		}
    	messages.add(message);
    	if(currentMessage != null)
    	{
    		PowaLog.getInstance().logInternal(TAG, "Adding print job to queue and waiting for currentMessage Status Bytes to proceed."); 
    		return;
    	}
    	// Nothing is in flight, so this message becomes current and is sent at once; the image
    	// hook is started before its bytes go out.
    	currentMessage = message;
    	if(currentMessage.printDataType.equals(PrintDataType.IMAGE))
			printingImage.startImagePrinting();
    	PowaLog.getInstance().logInternal(TAG, "Sending print msg to mcu.");
    	currentMessage.send();
    }

	private void setupImageMessage(PrintData imageData)
	{
		// Width is fixed at 576. Heights are split into chunks: for example, 1500 rows give 1500 /
		// 700 = 2 plus a 100-row remainder, so chunks of 700, 700 and 100. 1400 rows give two
		// 700-row chunks, and 700 rows give one chunk.
		int width = 576;
		int height = imageData.image.getHeight();
		byte[] totalData = new byte[0];
		int heightChunks = 1;
		int rest = height;
		if(height > MAX_IMAGE_HEIGHT)
		{
			heightChunks = height / MAX_IMAGE_HEIGHT;
			rest = height % MAX_IMAGE_HEIGHT;
			if(rest > 0) heightChunks ++;
		}
		byte[] data;
		int base = 0;
		for(int i = 0; i < heightChunks; i++)
		{
			if(rest == 0) {
				height = MAX_IMAGE_HEIGHT;
			} else {
				if(i < heightChunks - 1){
					height = MAX_IMAGE_HEIGHT;
				} else {
					height = rest;
				}
			}

			data = TSeriesImageUtils.getImageChunkDataPackbits(imageData.image, width, height, base, imageData.thresholdPercent);
			// A null chunk ends the loop, and any chunks not yet queued are not sent.
			if(data == null) return;
			base += height;
			byte[] speedBytes = {0x1B, 0x73, 0x00};
			// With automatic speed, each chunk is prefixed by the quality command with 0x80 ORed
			// into the stored quality; otherwise it is prefixed by the speed command with the
			// chosen speed value.
			if(imageData.printingSpeed.equals(PowaPrintingSpeed.AUTOMATIC))
			{
				byte quality = (byte) (0x80 | imageData.printingQuality);
				totalData = ArrayUtils.concatAll(totalData, new byte[]{0x1D, 0x45, quality}, data);
			}
			else
			{
				speedBytes[2] = imageData.printingSpeed.getValue();
				totalData = ArrayUtils.concatAll(totalData, speedBytes, data, new byte[]{});
			}
			// Checked before each chunk message is queued, so a stop during a long image cancels
			// the remaining chunks.
			if(wasStopped) return;

			TSeriesPrintDataMsg message = new TSeriesPrintDataMsg(connection, printEvent, totalData, DELAY_IMG);
			message.setEventReceiver(event);
			message.setWaitTime(WAIT_TIME_IMG);
			message.printDataType = PrintDataType.IMAGE;
			// only the final chunk completes the job
			if(i == heightChunks - 1) message.isLastMessage = imageData.isLast;
			addMessage(message);
			// Cleared so that each message carries only its own chunk.
			totalData = new byte[0];
		}
	}

	/**
	 * Uses the same chunking and prefixes as setupImageMessage but concatenates every chunk into
	 * one array. A null chunk is skipped without advancing base.
	 */
	private byte[] setupImageData(PrintData imageData)
	{
		int width = 576;
		int height = imageData.image.getHeight();
		int heightChunks = 1;
		int rest = height;
		if(height > MAX_IMAGE_HEIGHT)
		{
			heightChunks = height / MAX_IMAGE_HEIGHT;
			rest = height % MAX_IMAGE_HEIGHT;
			if(rest > 0) heightChunks ++;
		}
		byte[] data;
		byte[] totalData = new byte[0];
		int base = 0;
		for(int i = 0; i < heightChunks; i++)
		{
			if(rest == 0) {
				height = MAX_IMAGE_HEIGHT;
			} else {
				if(i < heightChunks - 1){
					height = MAX_IMAGE_HEIGHT;
				} else {
					height = rest;
				}
			}

			data = TSeriesImageUtils.getImageChunkDataPackbits(imageData.image, width, height, base, imageData.thresholdPercent);
			if(data == null) continue;
			base += height;

			byte[] speedBytes = {0x1B, 0x73, 0x00};
			if(imageData.printingSpeed.equals(PowaPrintingSpeed.AUTOMATIC))
			{
				byte quality = (byte) (0x80 | imageData.printingQuality);
				totalData = ArrayUtils.concatAll(totalData, new byte[]{0x1D, 0x45, quality}, data);
			}
			else
			{
				speedBytes[2] = imageData.printingSpeed.getValue();
				totalData = ArrayUtils.concatAll(totalData, speedBytes, data, new byte[]{});
			}
		}
		return totalData;
	}
	
	/**
	 * Each character yields two bytes from the encoder. When its page differs from codePage, a
	 * switch sequence is inserted first: kanji bytes 0 and 1 for kanji, or kanji bytes 2 and 3
	 * plus three page bytes otherwise. For example, a non-kanji page change costs 7 bytes for that
	 * character, and later characters on the same page cost 2 bytes each.
	 */
	private byte[] processText(String text)
	{
	 	byte[] kanji = PowaCodePage.CP_KANJI.getValue();
		LinkedList<Byte> encoded = new LinkedList<Byte>();
		for(int i = 0; i < text.length(); i++)
		{
			char character = text.charAt(i);
			TSeriesCodePageManager.GetBytesReturn getBytesReturn = encodeManager.getBytes(character);
			if(!getBytesReturn.encode.equals(codePage))
			{
				byte[] encodeBytes = getBytesReturn.encode.getValue();
				if(getBytesReturn.encode.equals(PowaCodePage.CP_KANJI))
				{
					encoded.add(kanji[0]);
					encoded.add(kanji[1]);
					encoded.add(getBytesReturn.bytes[0]);
					encoded.add(getBytesReturn.bytes[1]);
				}
				else
				{
					encoded.add(kanji[2]);
					encoded.add(kanji[3]);
					encoded.add(encodeBytes[0]);
					encoded.add(encodeBytes[1]);
					encoded.add(encodeBytes[2]);
					encoded.add(getBytesReturn.bytes[0]);
					encoded.add(getBytesReturn.bytes[1]);
				}
				// Updating codePage means later characters on the same page need no new switch,
				// and printText reads the final value.
				codePage = getBytesReturn.encode;
				continue;
			}
			encoded.add(getBytesReturn.bytes[0]);
			encoded.add(getBytesReturn.bytes[1]);
		}
		byte[] data = new byte[encoded.size()];
		for(int i = 0; i < encoded.size(); i++)
		{
			data[i] = encoded.get(i);
		}
		return data;
	}

	/**
	 * One byte per character, always looked up for the default page, whatever codePage holds.
	 */
	private byte[] processQRText(String text)
	{
		LinkedList<Byte> encoded = new LinkedList<Byte>();
		PowaCodePage lastEncode = null;
		for(int i = 0; i < text.length(); i++)
		{
			char character = text.charAt(i);
			byte encodedByte = encodeManager.getBytesQR(character, PowaPOSEnums.PowaCodePage.CP_DEFAULT);
			encoded.add(encodedByte);
		}
		byte[] data = new byte[encoded.size()];
		for(int i = 0; i < encoded.size(); i++)
		{
			data[i] = encoded.get(i);
		}
		return data;
	}
	
	/**
	 * Hooks around image messages: start is called just before an image message is sent, and stop
	 * is called when goNextMessage moves past it.
	 */
	interface PrintingImage
	{
		public void startImagePrinting();
		public void stopImagePrinting();
	}

	/**
	 * onEvent runs once a message's last chunk has been sent; it starts waiting for status bytes
	 * under the 8-second timeout. A send error restarts the MCU.
	 */
	PowaMsg.Event event = new PowaMsg.Event() {
		
		@Override
		public void onEvent(PowaMsgHeader header, byte[] data)
		{
			PowaLog.getInstance().logErrorInternal("", "=============== ON LAST CHUNK SENT ==============");
			waitingStatusBytes = true;
			startTimeoutThread();
		}
		
		@Override
		public void onError(String error)
		{
			mcu.restart();
		}
	};
	
	class PrintData
	{
		/**
		 * True for entries created while a receipt was open; the dispatch thread holds them until
		 * isSaving is false.
		 */
		public boolean wasSaved = false;
		public boolean isLast = false;
		public PrintDataType type = null;
		public byte[] bytes = null;
		public Bitmap image = null;
		public PowaPOSEnums.PowaPrintingSpeed printingSpeed = PowaPOSEnums.PowaPrintingSpeed.AUTOMATIC;
		public int printingQuality = 0;
		public int thresholdPercent;
	};

	/**
	 * At most one timeout runs at a time; markObject records the message it was started for, so a
	 * timeout that fires after the queue has moved on does nothing.
	 */
	TimeoutThread printMessageTimeout;
	Object markObject;
	boolean waitingStatusBytes = false;
	boolean didAckCome = false;
	
	void startTimeoutThread()
	{
		// If a timeout is already running, this call does nothing and markObject keeps the earlier
		// message.
		if(printMessageTimeout != null) return;
		markObject = currentMessage;
		printMessageTimeout = new TimeoutThread(1000*8, "", new TimeoutThread.Action() {
			
			@Override
			public void onTimeout() {
				printMessageTimeout = null;
				// The job is failed only if the same message is still current and its status bytes
				// are still awaited; the queues are then cleared and ERROR_HARDWARE is reported.
				if(markObject == currentMessage) {
					if(waitingStatusBytes) {
						PowaLog.getInstance().logErrorInternal("", "=============== ERROR PRINT MESSAGE TIMEOUT ==============");
						waitingStatusBytes = false;
						reset();
						PowaPOSCallbackIntMgr.getInstance().onPrintJobResult(PrintJobResult.ERROR_HARDWARE);
					} else {
						PowaLog.getInstance().logErrorInternal("", "=============== PRINT MESSAGE TIMEOUT WHEN NO WAITING IT ==============");
					}
				}
			}
			
			@Override
			public void onKilled() {
				
			}
		});
		Log.w("powa", "=============== STARTING PRINT MESSAGE TIMEOUT ==============");
		printMessageTimeout.start();
	}
	
	void stopTimeoutThread()
	{
		Log.w("powa", "=============== STOPPING PRINT MESSAGE TIMEOUT ==============");
		// Clearing the flag first means a later timeout callback, if one still fires, will not
		// fail the job.
		waitingStatusBytes = false;
		if(printMessageTimeout != null)
		{
			printMessageTimeout.stop();
			printMessageTimeout = null;
		}
	}
}

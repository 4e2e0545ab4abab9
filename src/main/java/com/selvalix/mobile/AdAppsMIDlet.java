/*
 * Hosts the application: it builds the shared GameCanvas on first start, swaps the display between
 * that canvas and a native input form for the focused page element, and offers static helpers for
 * record-store persistence, HTTP fetches, bundled resources and distance lookups. showField builds
 * a Form from the element's pipe-separated params, and commandAction writes the entered text or a
 * formatted date or time back into mainCanvas.page before returning to the canvas. fieldType and
 * inputMode carry the field kind from showField to commandAction, so each form must be answered
 * before showField is called again. Distances go through the GpsAbstract given to setGpsProvider.
 */
package com.selvalix.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.PageElement;
import unnamed.PageScreen;

public class AdAppsMIDlet extends MIDlet implements CommandListener {

	/**
	 * Shared with the static helpers and read by commandAction for its page; null until the first
	 * startApp creates it.
	 */
	public static GameCanvas mainCanvas; 
	/**
	 * True until the first startApp has run setup, so later calls after a pause only request a
	 * repaint.
	 */
	private boolean firstStart = true;
	
	private TextField inputField = null;
	private DateField dateField = null;
	
	/**
	 * 0 means the open form holds inputField, 1 means dateField; set by showField and read by
	 * commandAction.
	 */
	private byte fieldType = 0;
	/**
	 * The TextField constraint or DateField mode chosen in showField; commandAction compares it to
	 * DateField.TIME to choose the "hh:mm" output.
	 */
	private int inputMode = 0;
	
	public static AdAppsMIDlet instance = null;
	
	private static GpsAbstract gpsProvider = null;
	
	/**
	 * A refLongitude of -1 means no reference point, so distanceToReference returns -1;
	 * refLatitude is not checked.
	 */
	public static int refLongitude = -1;
	public static int refLatitude = -1;
	
	public static boolean gpsEnabled = false;
	
	/**
	 * Params split on "|" are read as [0] kind letter, [1] form title, [2] field label, [3] accept
	 * command label and [4] optional maximum length. An unknown letter leaves type 0, which is
	 * TextField.ANY, and builds a text field.
	 */
	public final void showField(PageElement pageElement)
	{ 
		int type = 0;
		fieldType = 0;
		int inputJavaMode = 0;
		
		String fieldParams[] = PageScreen.split(pageElement.params, "|");				
		fieldParams[0] = fieldParams[0].toUpperCase();
		
		// T is text, H password, N numeric and P phone; Q and W switch to a DateField in date or
		// time mode. N and P also mark the caption for a numeric check.
		if (fieldParams[0].equals("T")) type = TextField.ANY;
		if (fieldParams[0].equals("H")) type = TextField.PASSWORD;
		if (fieldParams[0].equals("N")) {type = TextField.NUMERIC; inputJavaMode = 1;}
		if (fieldParams[0].equals("P")) {type = TextField.PHONENUMBER; inputJavaMode = 1;}
		if (fieldParams[0].equals("Q")) 
		{
			fieldType = 1;
			type = DateField.DATE; 
		}
		if (fieldParams[0].equals("W")) 
		{
			fieldType = 1;
			type = DateField.TIME; 
		}
		
		inputMode = type;
		
		Form inputForm = new Form(fieldParams[1]);
		
		if (fieldType == 0) 
		{
			int maxLen = 50;
			
			// A missing or non-numeric fifth part keeps the default of 50.
			try {maxLen = Integer.parseInt(fieldParams[4]);} catch (Exception e) {}
		
			boolean defCapClean = false;
			
			// Numeric and phone fields start empty unless the caption parses as an int, so the
			// TextField is not given text its constraint rejects: "abc" is dropped, "42" is kept.
			if (inputJavaMode == 1)
			{
				try
				{ 
					Integer.parseInt(pageElement.caption);
				}
				catch (Exception e)
				{
					defCapClean = true;
				}
			}			
						
			// TextField rejects initial text longer than its maximum size, so the caption itself
			// is cut first: with maxLen 5, "abcdefg" becomes "abcde".
			if (maxLen <= pageElement.caption.length()) pageElement.caption = pageElement.caption.substring(0, maxLen);
						
			inputField = new TextField(fieldParams[2], defCapClean?"":pageElement.caption, maxLen, type);
			inputForm.append(inputField);
		}
		
		if (fieldType == 1)
		{
			long defDateTime = -1;
			// The caption is read as "dd.mm[.yyyy]" or "hh:mm"; a caption without "." is split on
			// ":" instead. In time mode the first number is the hour and the second the minute.
			String dpar[] = PageScreen.split(pageElement.caption, ".");
			
			if (dpar.length < 2) {
				dpar = PageScreen.split(pageElement.caption, ":");
			}
			
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int day = 0;
			int month = 0;
			
			try
			{
				day = Integer.parseInt(dpar[0]);
				month = Integer.parseInt(dpar[1]);
				// Without a third part the current year is kept, so "07.03" means day 7, month 3
				// of this year.
				if (dpar.length > 2) year = Integer.parseInt(dpar[2]);
				
				if (inputMode == DateField.DATE)
				{
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, month-1);
					cal.set(Calendar.DAY_OF_MONTH, day);					
					
					defDateTime = cal.getTime().getTime();
				}
				
				if (inputMode == DateField.TIME)
				{
					// Time values sit on a calendar reset to epoch millisecond 0, so only hour and
					// minute carry: "14:30" gives 14:30 on that day in the default time zone.
					cal.setTime(new Date(0));
					cal.set(Calendar.HOUR_OF_DAY, day);
					cal.set(Calendar.MINUTE, month);
					
					defDateTime = cal.getTime().getTime();
				}										
			}
			catch (Exception e)
			{				
			}
			
			// Still -1 when parsing failed or the caption had too few parts; the field then shows
			// the current time of day or the current date-time.
			if (defDateTime == -1)
			{
				if (inputMode == DateField.TIME)
				{
					Calendar timeCal = Calendar.getInstance();
					Calendar currentCal = Calendar.getInstance();
					
					timeCal.setTime(new Date(0));
					timeCal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
					timeCal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE));
					defDateTime = timeCal.getTime().getTime();					           
				}
				else defDateTime = System.currentTimeMillis();				
			}
			
			dateField = new DateField(fieldParams[2], type);
			dateField.setDate(new Date(defDateTime));
			
			inputForm.append(dateField);
		}
				
		// This OK command is the only one added, so commandAction handles every exit from the
		// form.
		Command acceptCommand = new Command(fieldParams[3], Command.OK, 0);
		
		inputForm.addCommand(acceptCommand);
		inputForm.setCommandListener(this);
		
		Display.getDisplay(this).setCurrent(inputForm);		
	}
		
	public final void showDisplayable(Displayable displayable)
	{
		Display.getDisplay(this).setCurrent(displayable);
	}
	
	

	/**
	 * Text fields pass their string on; date fields are formatted as "dd.mm.yyyy" or, in time
	 * mode, "hh:mm", keeping "-" if reading the date fails. The page is then told of the edit with
	 * "EDIT", the canvas is shown again and both field references are cleared.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (mainCanvas.page != null)
		{
			if (this.fieldType == 0) mainCanvas.page.setFocusedValue(inputField.getString());
			else
			{
				String dateString = "-";
				
				try
				{
					Calendar selectedCalendar = Calendar.getInstance();
					selectedCalendar.setTime(dateField.getDate());
					
					dateString = padTwoDigits(selectedCalendar.get(Calendar.DAY_OF_MONTH)) + "." + padTwoDigits(selectedCalendar.get(Calendar.MONTH)+1) + "." + selectedCalendar.get(Calendar.YEAR);
					if (inputMode == DateField.TIME) dateString = padTwoDigits(selectedCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(selectedCalendar.get(Calendar.MINUTE));	        									        
				}
				catch (Exception e)
				{					
				}
				
				mainCanvas.page.setFocusedValue(dateString);				
			}
			
			mainCanvas.page.notifyFocusText("EDIT");
		}		
		
		Display.getDisplay(this).setCurrent(mainCanvas);
		
		inputField = null;
		dateField = null;
	}
	
	/**
	 * Left-pads with zeros to at least two characters: 7 becomes "07", while 12 and 123 stay as
	 * they are.
	 */
	private static String padTwoDigits(int number)
	{
		String ret = String.valueOf(number);
		
		while (ret.length() < 2) ret = "0" + ret;
		
		return ret;
	} 
	
	/**
	 * Publishes this object through the static instance and sets MIDLET_STARTED in
	 * GameCanvas.variables before startApp runs.
	 */
	public AdAppsMIDlet() {
		try
		{
			instance = this;
		    GameCanvas.variables.put("MIDLET_STARTED", "TRUE");
		}
		catch (Exception e)
		{			
		}
	} 

	/**
	 * Each setup step has its own try, so one failing step does not stop the display switch; if
	 * construction fails, mainCanvas stays null and the later steps throw and are skipped.
	 */
	public void startApp() {

		try
		{
			if (firstStart)
				{
					try
					{
						mainCanvas = new GameCanvas();
					}
					catch (Exception e)
					{
					}

					try
					{
						mainCanvas.repaint();
						mainCanvas.serviceRepaints();
					}
					catch (Exception e)
					{
					}

					try
					{
						mainCanvas.loadData();
					}
					catch (Exception e)
					{
						
					}

					// Cleared before the display switch, so even if that switch throws, setup is
					// not repeated on resume.
					firstStart = false;

					Display.getDisplay(this).setCurrent(mainCanvas);

					try
					{
			            GameCanvas.variables.put("MIDLET_STARTED", "TRUE");						
					}
					catch (Exception e)
					{						
					}
				}
			else {
				
				if (mainCanvas != null && mainCanvas.page != null)
				{
					mainCanvas.page.needsRepaint = true;
				}				
			}
		}
		catch (Exception e) {
		}		
	}

	/**
	 * Only flags the current page for repaint; nothing is released while paused.
	 */
	protected void pauseApp() {
		
		if (mainCanvas != null && mainCanvas.page != null)
		{
			mainCanvas.page.needsRepaint = true;
		}		
	}

	/**
	 * Called when MIDlet is terminated by the system.
	 * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
	 */
	protected void destroyApp(boolean unconditional) {
	}
	
		 
	/**
	 * Each record holds the id as UTF, the data length as an int, then the bytes; the LWACORE
	 * store is created if absent. Records with the same id are deleted before the new one is
	 * appended. Any exception, including a null data array, returns false.
	 */
	public static boolean saveRecord(String recordUid, byte data[])
	{
	    RecordStore list = null;		
	    boolean isOk = false;

		try
		{
			list = RecordStore.openRecordStore("LWACORE", true);
			
			String recordId = "";			        				 
			int recordNum = 0;
			
			RecordEnumeration recordEnum = list.enumerateRecords(null, null, false);

			while (recordEnum.hasNextElement()) 
			{
				recordNum = recordEnum.nextRecordId();				
				DataInputStream recordStream = new DataInputStream(new ByteArrayInputStream(list.getRecord(recordNum)));
				
				recordId = recordStream.readUTF();
				
				if (recordId.equals(recordUid)) list.deleteRecord(recordNum);				
				
				recordStream.close();				
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(recordUid);
			dos.writeInt(data.length);
			dos.write(data);

			byte[] bytes = baos.toByteArray();

			list.addRecord(bytes, 0, bytes.length);

			list.closeRecordStore();

			dos.close();
			baos.close();
			
			isOk = true;			
		}
		catch (Exception ex)
		{
			// If opening failed, list is null and this close throws, which is swallowed.
			try
			{
				list.closeRecordStore();
			}
			catch (Exception closeException)
			{
			}
		}		
			
		return isOk;
	}	
	
	/**
	 * Opens LWACORE without creating it, so a missing store returns null. Every record is scanned
	 * and the payload of the last matching id is returned, or null when none matches or a read
	 * fails.
	 */
	public static byte[] loadRecord(String recordUid)
	{
		byte[] record = null;		
		try
		{
			RecordStore list;
			list =  RecordStore.openRecordStore("LWACORE", false);			
			
			String recordId = "";			        				 
			int recordNum = 0;
			
			RecordEnumeration recordEnum = list.enumerateRecords(null, null, false);

			while (recordEnum.hasNextElement()) 
			{
				recordNum = recordEnum.nextRecordId();				
				DataInputStream recordStream = new DataInputStream(new ByteArrayInputStream(list.getRecord(recordNum)));
				
				recordId = recordStream.readUTF();
				
				if (recordId.equals(recordUid))
				{
					int len = recordStream.readInt();
					byte[] data = new byte[len];
					// Reads the bytes that follow the id and length written by saveRecord.
					recordStream.read(data, 0, len);
					
					record = data;					
				}		
				
				recordStream.close();				
			}
			
			list.closeRecordStore();
		}
		catch (Exception ex)
		{
			return null;
		}
		
		return record;
	}

	
	/**
	 * Sends a GET and collects the whole body in 4096-byte chunks until end of stream. Any failure
	 * in opening, requesting or reading returns null instead of throwing; an empty body gives an
	 * empty array.
	 */
	public static byte[] fetchUrl(String url) {
	    final int BUFFSIZE = 4096;

	    HttpConnection connection = null;
		
		try
		{					
						
		    connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);						
		    connection.setRequestMethod(HttpConnection.GET);
		    
		    connection.setRequestProperty("Content-Type", "text/plain");
		    
		    ByteArrayOutputStream data = new ByteArrayOutputStream();
		    
		    InputStream in = connection.openInputStream();
		    int amountRead = 0;
		    
		    byte[] buffer = new byte[BUFFSIZE];
		    
		    while ((amountRead = in.read(buffer)) != -1) data.write(buffer, 0, amountRead);
		    	
		    in.close();
		    connection.close();
		    
		    return data.toByteArray();
		}
		catch (Exception ex)
		{	
			return null;
		}
	}
	
	/**
	 * The leading "/" makes fileName relative to the archive root. A missing resource yields a
	 * null stream, whose read throws, so null is returned.
	 */
	public final byte[] readResource(String fileName)
	{
		try
		{
			InputStream inputStream = this.getClass().getResourceAsStream("/" + fileName);
			
			
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			
			int i = 0;
			
			byte data[] = new byte[4096];

			while ((i = inputStream.read(data)) != -1) {
				boas.write(data, 0, i);
			}
			inputStream.close();

			return boas.toByteArray();			
		}		
		catch (Exception e)
		{
			return null;
		}
	}	
	
	/**
	 * Unlike readResource, the name is used as given, so a name without a leading "/" is resolved
	 * relative to this class's package.
	 */
	public final InputStream openResource(String fileName)
	{
		return this.getClass().getResourceAsStream(fileName);	
	}
	
	public static String getSystemProperty(String key)
	{
		return System.getProperty(key);
	}
	
	public static void setGpsProvider(GpsAbstract provider)
	{
		gpsProvider = provider;
	}
	
	/**
	 * Returns -1 without a provider; otherwise the provider's result, which for GpsLocator is also
	 * -1 beyond its range or on error.
	 */
	public static int computeDistance(int lonA, int latA, int lonB, int latB)
	{
		if (gpsProvider == null) return -1;
		return gpsProvider.distance(lonA, latA, lonB, latB);
	}
	
	/**
	 * Measures from the stored reference point; -1 when no provider is set or refLongitude is -1.
	 */
	public static int distanceToReference(int lon, int lat)
	{
		if (gpsProvider == null) return -1;
		if (refLongitude == -1) return -1;
		
		return gpsProvider.distance(refLongitude, refLatitude, lon, lat);
	}
	
	public static boolean hasGpsProvider()
	{
		return gpsProvider != null;
	} 
}

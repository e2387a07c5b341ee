/*
 * Builds the pipe-separated reply sent to the client: a return code followed by optional values,
 * raw bytes, or a zipped byte stream. When TheStream is null, each call appends to resultText,
 * which is read back through GetResultString. When TheStream is set, each call prints its piece
 * straight to the stream and empties resultText, so the client receives the same sequence either
 * way. Callers start with returnOK or returnError, which reset the text, and then add values.
 * Zipped output needs a series of returnZipData calls closed by returnZipDataEnd.
 */
package DbMAP;

import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * <p>Titolo: Servlet MAP</p>
 * <p>Descrizione: Session Identificatino Token (SIT) returrn class, holds the strings to be sent to the browser</p>
 */

public class sitreturn {
  /**
   * Created by the first returnZipData call and reset to null by returnZipDataEnd.
   */
  private ZipOutputStream zipStream=null;
  private String resultText="";
  public ServletOutputStream TheStream=null;

  /**
   * Error codes are negative; returnOK writes 0 as the code.
   */
  public final long SIT_ERROR_CONNECTING=-1;
  public final long SIT_USER_NOT_FOUND=-2;
  public final long SIT_INCORRECT_PASSWORD=-3;
  public final long SIT_ACCOUNT_DISABLED=-4;
  public final long SIT_INVALID_CONNECTION_ERROR=-5;
  public final long SIT_HTTP_ERROR=-3000;
  public final long SIT_DATABASE_ERROR=-1000;
  public final long SIT_JAVA_UNSUPPORTED=-2001;
  public final long SIT_JAVA_ERROR=-2002;

  public final String IDS_SIT_ERROR_CONNECTING="Error connecting to database";
  public final String IDS_SIT_USER_NOT_FOUND="Invalid user";
  public final String IDS_SIT_INCORRECT_PASSWORD="Wrong password";
  public final String IDS_SIT_ACCOUNT_DISABLED="User account disabled";
  public final String IDS_SIT_INVALID_CONNECTION_ERROR="Invalid connection";
  public final String IDS_SIT_DATABASE_ERROR="Database error";
  public final String IDS_SIT_JAVA_UNSUPPORTED="Function not supported by server";
  public final String IDS_SIT_JAVA_ERROR="Server error";

  public String GetResultString() { return resultText; }
  public String returnOK() {
    // Assigning here instead of appending discards earlier text, so this must come before any
    // returnValue or returnData call.
    resultText="SIT_RETCODE:0|*";
    if (TheStream!=null) {
      try {
        TheStream.print(resultText);
      }
      catch (IOException e) {}
      resultText="";
    }
    return resultText;
  }

  /**
   * For example, returnError(-1000, "no table") gives "SIT_RETCODE:-1000|no table"; a null message
   * becomes the text "null".
   */
  public String returnError(long ErrorCode, String ErrorString) {
    resultText="SIT_RETCODE:";
    resultText=resultText.concat(Long.toString(ErrorCode));
    resultText=resultText.concat("|");
    resultText=resultText.concat(String.valueOf(ErrorString));
    if (TheStream!=null) {
      try {
        TheStream.print(resultText);
      }
      catch (IOException e) {}
      resultText="";
    }
    return resultText;
  }
  /**
   * Ends the text part with a separator, so that raw bytes written next follow a "|".
   */
  public String PrepareForBinaryData() { // to return binary data
    resultText=resultText.concat("|");
    if (TheStream!=null) {
      try {
        TheStream.print(resultText);
      }
      catch (IOException e) {}
      resultText="";
    }
    return resultText;
  }
  public String returnValue(String aValue) { // to return a single value
    resultText=resultText.concat("|");
    resultText=resultText.concat(String.valueOf(aValue));
    if (TheStream!=null) {
      try {
        TheStream.print(resultText);
      }
      catch (IOException e) {}
      resultText="";
    }
    return resultText;
  }
  /**
   * After returnOK, returnValue(5L) gives "SIT_RETCODE:0|*|5"; in stream mode only "|5" is printed
   * here, because the code was already sent.
   */
  public String returnValue(long aValue) { // to return a single value
    resultText=resultText.concat("|");
    resultText=resultText.concat(Long.toString(aValue));
    if (TheStream!=null) {
      try {
        TheStream.print(resultText);
      }
      catch (IOException e) {}
      resultText="";
    }
    return resultText;
  }
  public String returnValue(double aValue) { // to return a single value
    resultText=resultText.concat("|");
    resultText=resultText.concat(Double.toString(aValue));
    if (TheStream!=null) {
      try {
        TheStream.print(resultText);
      }
      catch (IOException e) {}
      resultText="";
    }
    return resultText;
  }
  public String returnData(byte[] aData) { // to return raw data, written to the stream or appended to the result
    if (TheStream!=null) {
      try {
        TheStream.write(aData);
      }
      catch (IOException e) {System.out.print("RETURN ERROR:".concat(String.valueOf(e.getMessage())));}
      resultText="";
    }
    else {
      // Without a stream, each byte becomes the char of its unsigned value, so byte -1 maps to
      // char 255 and the string holds one char per byte.
      int DataLen=aData.length;
      char[] chararray= new char[DataLen];
      for (int i=0;i<DataLen;i++) chararray[i]= (char)(aData[i] & 0xFF);
      String dataString=new String(chararray);
      resultText=resultText.concat(dataString);
    }
    return resultText;
  }
  public void returnZipData(byte[] aData) throws Exception { // to return zipped data, the zip entry is opened on the first call
    try {
      // All calls share one zip entry; only the first call builds the zip stream over TheStream
      // and opens the entry.
      if (zipStream==null) {
        if (TheStream==null) throw new Exception("Can't return zipped data without stream");
        zipStream=new ZipOutputStream(TheStream);
        zipStream.setLevel(Deflater.BEST_COMPRESSION);
        zipStream.putNextEntry(new ZipEntry("displist.bin"));
      }
      // Write errors are printed to standard output rather than thrown; only the missing-stream
      // case throws.
      zipStream.write(aData);
    }
    catch (IOException e) {System.out.print("RETURN ERROR:".concat(String.valueOf(e.getMessage())));}
  }
  public void returnZipDataEnd() throws Exception { // to close zipped data, used after the returnZipData calls
    if (zipStream==null) return; // no data was zipped
    try {
      zipStream.closeEntry();
      // finish completes the zip data without closing TheStream; setting zipStream back to null
      // lets a later returnZipData start a new archive.
      zipStream.finish();
      zipStream=null;
    }
    catch (IOException e) {System.out.print("RETURN ERROR:".concat(String.valueOf(e.getMessage())));}
  }

}

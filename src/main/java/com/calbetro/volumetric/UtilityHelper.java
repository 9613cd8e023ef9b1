package com.calbetro.volumetric;

import android.app.Application;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless helpers plus lazily created shared formatters and the URL replace map.
 */
public class UtilityHelper {

  /**
   * Each formatter is created on first use and then shared by all callers.
   */
  private static SimpleDateFormat dServerDateFormat = null;
  private static SimpleDateFormat dRequestDateFormat = null;
  private static SimpleDateFormat dDateTimeFormat = null;
  private static SimpleDateFormat dChartDateFormat = null;
  private static SimpleDateFormat dAlarmTimeFormat = null;

  /**
   * Built once on first call to getReplaceMap.
   */
  private static HashMap<String, String> theReplaceMap = null;
  

  /**
   * If the string is null return ""
   * 
   * @param value
   * @return
   */
  public static String nullToEmpty(String value){
    if(value == null){
      return "";
    }
    return value;
  }
  
  /**
   * Append an XML element containing a simple value.
   * 
   * @param aBuffer
   * @param theName
   * @param theValue
   */
  public static StringBuilder addXMLTag(StringBuilder aBuffer, String theName, String theValue){
    //Open tag.
    aBuffer.append('<').append(theName).append('>');
    
    //Append the value.
    aBuffer.append(theValue);
    
    //Closing tag.
    aBuffer.append("</").append(theName).append('>');
    // Neither name nor value is escaped, so the caller must pass text that is already valid XML.
    return aBuffer;
  }

  /**
   * Wrap the string with a root node.
   *
   * @param aBuffer The original string buffer.
   * @param aRoot The new root tag.
   */
  public static StringBuilder wrapXML(StringBuilder aBuffer, String aRoot){
    //Add the open tag
    aBuffer.insert(0, '>');
    // Inserting '>', the root, then '<' at index 0 in that order leaves "<root>" at the front.
    aBuffer.insert(0, aRoot);
    aBuffer.insert(0, '<');

    //Add the closing tag
    aBuffer.append("</");
    aBuffer.append(aRoot);
    aBuffer.append('>');

    return aBuffer;

  }

  /**
   * Return the a properties object loaded with the local build information from this app.
   *
   * @return The properties object.
   */
  public static Properties getLocalBuildProperties(Class<? extends Application> theClazz) {
    Properties prop = new Properties();
    InputStream inputStream = null;
    try {
      //Load the properties.
      inputStream = theClazz.getResourceAsStream("/localbuild.properties");
      // A missing resource gives a null stream, which Properties.load rejects with the
      // NullPointerException caught below.
      prop.load(inputStream);
      inputStream.close();

    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    catch (NullPointerException np){
      //Disregard this exception, just means that the file is not in the jar.
    }
    // Returns an empty Properties object when the file is absent or unreadable.
    return prop;
  }
  
  public static float stringToFloat(String value){
    float result = 0;
    try{
      // Null or unparsable input gives 0, so 0 cannot be told apart from a failed parse.
      result = Float.parseFloat(value);
    }
    catch(Exception e){
      //If the string won't parse, the number is not changed, value stays 0.
    }
    return result;
    
  }
  
  public static boolean containsAlphaCharacter(String aString)
  {  
    // Throws on null; an empty string returns false.
    int len = aString.length();
    boolean result = false;
    for(int i=0;i < len;i++)
    {
        // Stops at the first letter found.
        if (Character.isLetter(aString.charAt(i)))
        {
          result = true;
          break;
        }        
    }
    return result;
  }

  public static boolean containsNumericCharacter(String aString)
  {  
    int len = aString.length();
    boolean result = false;
    for(int i=0;i < len;i++)
    {
        if (Character.isDigit(aString.charAt(i)))
        {
          result = true;
          break;
        }        
    }
    return result;
  }

  public static boolean containsSpecialCharacter(String aString)
  {  
    int len = aString.length();
    boolean result = false;
    for(int i=0;i < len;i++)
    {
        // Any character that is neither a letter nor a digit counts, including whitespace.
        if (!Character.isLetterOrDigit(aString.charAt(i)))
        {
          result = true;
          break;
        }        
    }
    return result;
  }

  /**
   * Break a string of name/value pairs separated by ; and = into a HashMap.
   * 
   * @param attrList  Attribute list string.
   * @return HashMap<String, String> with name value pairs.
   */
  public static HashMap<String, String> parseAVs(String attrList){
    return parseAVs(attrList, ";", "=");
  }

  /**
   * Take a string of name value pairs, separated by the specified delimiter,
   * and return it as a HashMap object.
   * 
   * @param attrList attribute string with av pairs.
   * @param pairDelim string delimiter between av pairs.
   * @param avDelim string delimiter between name value.
   * @return HashMap<String, String> with name value pairs.
   */
  public static HashMap<String, String> parseAVs(String attrList, String pairDelim, String avDelim){
    HashMap<String, String> avs = new HashMap<String, String>(10);
    // split treats both delimiters as regular expressions, so metacharacters such as "|" or "."
    // must be escaped. An empty attribute string gives no pairs.
    String[] pairs = attrList.length() == 0 ? new String[0] : attrList.split(pairDelim);
    String[] av = null;
    for(int i = 0; i < pairs.length; i++){
      // A pair with no avDelim gives a one-element array, and av[1] then throws
      // ArrayIndexOutOfBoundsException. The -1 keeps an empty value, as in "name=".
      av = pairs[i].split(avDelim, -1);
      // A repeated name keeps the last value.
      avs.put(av[0], av[1]);
    }

    return avs;
  }

  /**
   * Split a string on the supplied delimiters and place the results in a ArrayList.
   * 
   * @param theString
   * @param delims
   * @return
   */
  public static ArrayList<String> splitByCharacter(String theString, String delims){
    ArrayList<String> result = new ArrayList<String>(3);
    // Every character in delims is a separator and empty tokens are dropped, e.g. "a,,b" with ","
    // gives [a, b].
    StringTokenizer st = new StringTokenizer(theString, delims);
    while (st.hasMoreTokens()) {
      result.add(st.nextToken());
    }
    
    return result;
  }
  
  /**
   * Round the value to the given number of decimal places.
   * @param value
   * @param precision
   * @return
   */
  public static float Round(float value, int precision) {
    // Example: Round(1.26f, 1) gives p=10, 12.6 rounds to 13, and 13/10 is 1.3.
    float p = (float) Math.pow(10,precision);
    float tmp = value * p;
    // Math.round rounds halves toward positive infinity, so -0.5 becomes 0.
    tmp = Math.round(tmp);
    return tmp / p;

  }
  
  /**
   * Return the first parsable numeric value of a child with the given name, or 0.
   * 
   * @param childList
   * @param name
   * @return 
   */
  public static double getChildNumericValue(NodeList childList, String name){

    Node n = null;
    double value = 0.0;
    int len = childList.getLength();
    
    for(int i = 0; i < len; i++){
      n = childList.item(i);
      // Only direct children are checked, and only the first child node's text is parsed.
      if(n.getNodeName().equals(name)){
        n = n.getFirstChild();
        if(n != null){
          try{
            // An unparsable match does not stop the search; a later child with the same name can
            // still supply the value.
            value = Double.parseDouble(n.getNodeValue());
            break;
          }
          catch(Exception e){
            //Keep looking for a parsable value.
          }
        }
      }
    }
    
    // 0 when no matching child has a numeric value.
    return value;
  }
  
  /**
   * Return the document as a string.
   * 
   * @param doc
   * @return
   */
  public static String getStringFromDocument(Document doc)
  {
      try
      {
         DOMSource domSource = new DOMSource(doc);
         
         StringWriter writer = new StringWriter();
         StreamResult result = new StreamResult(writer);
         
         TransformerFactory tf = TransformerFactory.newInstance();
         Transformer transformer = tf.newTransformer();
         // Uses the default transformer settings, so the output has no added indentation.
         transformer.transform(domSource, result);
         
         return writer.toString();
      }
      catch(TransformerException ex)
      {
         ex.printStackTrace();
         // null tells the caller the transform failed.
         return null;
      }
  } 
  
  /**
   * 
   * @param childList
   * @param name
   * @return the value for the name/value pair or null if not found.
   */
  public static String getChildNodeValueByName(NodeList childList, String name){
    String value = null;
    int len = childList.getLength();
    Node n = null;
    for(int i = 0; i < len; i++){
      //Get the name of the node. 
      n = childList.item(i);
      // The first matching child with content wins; a matching child with no first child is
      // skipped.
      if(n.getNodeName().equals(name)){
        n = n.getFirstChild();
        if(n != null){
          value = n.getNodeValue();
          break;
        }
      }
    }
    
    return value;
  }
  
  /**
   * Return the numeric value stored under the name, or 0.
   * 
   * @param map
   * @param name
   * @return 
   */
  public static double getChildNumericValue(HashMap<String, String> map, String name){
    double value = 0;
    // A missing key and an unparsable value both give 0.
    String nodeValue = map.get(name);
    if(nodeValue != null){
      try{
        value = Double.parseDouble(nodeValue);
      }
      catch(Exception e){
        //Just leave value at the default.
      }
    }
    return value;
  }
  
  /**
   * Return the value stored under the name, or "".
   * 
   * @param map
   * @param name
   * @return
   */
  public static String getChildValue(HashMap<String, String> map, String name){
    String nodeValue = map.get(name);
    if(nodeValue == null){
      nodeValue = "";
    }
    return nodeValue;
  }
  
  /**
   * Return a map of child node names to their text values.
   * 
   * @param childList
   * @return
   */
  public static HashMap<String, String> getChildValuesByName(NodeList childList){
    HashMap<String, String> resultsMap = new HashMap<String, String>(10);
    int len = childList.getLength();
    Node n = null;
    String name = null;
    for(int i = 0; i < len; i++){
      //Get the name of the node. 
      n = childList.item(i);
      // Element names repeat across siblings, so a later child overwrites an earlier one with the
      // same name.
      name = n.getNodeName();
      n = n.getFirstChild();
      // Children with no first child, such as empty elements, are left out of the map.
      if(n != null){
        resultsMap.put(name, n.getNodeValue());
      }
    }
    
    return resultsMap;
  }
  
  /**
   * Put the child node names and their text values into the map.
   * 
   * @param childList
   * @param aMap
   */
  public static void getChildValuesByName(NodeList childList, HashMap<String, String> aMap){
    int len = childList.getLength();
    Node n = null;
    String name = null;
    for(int i = 0; i < len; i++){
      //Get the name of the node. 
      n = childList.item(i);
      name = n.getNodeName();
      n = n.getFirstChild();
      if(n != null){
        // Adds to the caller's map, overwriting existing entries with the same name.
        aMap.put(name, n.getNodeValue());
      }
    }
  }
  
  /**
   * Put the child node names and their text values into the map.
   * 
   * @param childList
   * @param aMap
   * @param matchName
   * @return The node found with the given name or null.
   */
  public static Node getChildValuesByName(NodeList childList, HashMap<String, String> aMap, String matchName){
    Node matchNode = null;
    int len = childList.getLength();
    Node n = null;
    String name = null;
    for(int i = 0; i < len; i++){
      //Get the name of the node. 
      n = childList.item(i);
      name = n.getNodeName();
      if(name.equals(matchName)){
        // With several matches, the last one is returned.
        matchNode = n;
      }
      n = n.getFirstChild();
      if(n != null){
        aMap.put(name, n.getNodeValue());
      }
    }
    return matchNode;

  }

  /**
   * Get a value from a JSONObject.
   * @param theObject
   * @param theTag
   * @return
   */
  public static JSONArray getJsonArray(JSONObject theObject, String theTag) {
    JSONArray jArray = null;
    try{
      // Returns null if the tag is missing or not an array.
      jArray = theObject.getJSONArray(theTag);
    }
    catch (Exception e){
    }
    return jArray;
  }

  /**
   * Return a JSON value as an int, or 0 on error.
   * @param theObject
   * @param theTag
   * @return
   */
  public static int getJsonInt(JSONObject theObject, String theTag) {
    int result = 0;
    try{
      // A missing or non-numeric value gives 0.
      result = theObject.getInt(theTag);
    }
    catch(Exception e){
    }
    return result;
  }

  /**
   * Return a JSON value as a float, or the default of 0 on error.
   *
   * @param theObject The JsonObject.
   * @param theTag The name of the value to return.
   * @return
   */
  public static float getJsonFloat(JSONObject theObject, String theTag){
    float value = 0;
    try{
      value = (float)theObject.getDouble(theTag);
    }
    catch(Exception e){
      //Value will stay at 0.
    }
    return value;
  }
  
  /**
   * Return a JSON value as an unescaped string, or "" on error.
   * @param theObject
   * @param theTag
   * @return
   */
  public static String getJsonString(JSONObject theObject, String theTag) {
    String dataStr = "";
    try{
      dataStr = theObject.getString(theTag);
      // Entity decoding runs only when an '&' is present, which skips the replace chain for most
      // strings.
      if (dataStr.indexOf('&') >= 0){
        // "&amp;" is decoded first, so "&amp;lt;" becomes "<" rather than "&lt;".
        dataStr = dataStr.replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'")
          .replace("&gt;", ">").replace("&lt;", "<");
      }

    }
    catch(Exception e){
    }
    return dataStr;
  }
  
  /**
   * Return a JSON object value, or an empty object on error.
   * @param theObject
   * @param theTag
   * @return
   */
  public static JSONObject getJsonObject(JSONObject theObject, String theTag) {
    JSONObject resultObject = null;
    try{
      resultObject = theObject.getJSONObject(theTag);
    }
    catch (Exception e){
      // Returning an empty object lets callers chain lookups without null checks.
      resultObject = new JSONObject();
    }
    return resultObject;
  }
  

  /** 
   * Convert dates from the server into java Date objects and 
   * visa versa.
   * @return
   */
  public static SimpleDateFormat getServerDateFormat(){
    // The same instance goes to every caller; SimpleDateFormat keeps parse state, so it should be
    // used from one thread at a time.
    if(dServerDateFormat == null){
      // Locale.US keeps digits and month names fixed regardless of the device locale.
      dServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }
    
    return dServerDateFormat;
  }

  
  /** 
   * Convert dates passed to the server.
   * @return
   */
  public static SimpleDateFormat getRequestDateFormat(){
    if(dRequestDateFormat == null){
      dRequestDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }
    
    return dRequestDateFormat;
  }
  
  
  /** 
   * Return a SimpleDateFormat for displaying date and time.
   * @return
   */
  public static SimpleDateFormat getDateTimeFormat(){
    if(dDateTimeFormat == null){
      dDateTimeFormat = new SimpleDateFormat("EEE, d MMM 'at' hh:mm aaa", Locale.US);
    }
    
    return dDateTimeFormat;
  }

  /**
   * Return a SimpleDateFormat for chart dates.
   * 
   * @return
   */
  public static SimpleDateFormat getChartDateFormat(){
    if(dChartDateFormat == null){
      dChartDateFormat = new SimpleDateFormat("EEE MM/dd/yyyy", Locale.US);
    }
    
    return dChartDateFormat;
  }

  /**
   * Return a SimpleDateFormat for Alarm time and dates.
   * 
   * @return
   */
  public static SimpleDateFormat getAlarmTimeFormat(){
    if(dAlarmTimeFormat == null){
      dAlarmTimeFormat = new SimpleDateFormat("MMM d, yyyy, hh:mm aaa", Locale.US);
    }
    
    return dAlarmTimeFormat;
  }

 /*
  * The following code extracts the stack trace of an exception to a string -
  *  makes for simplified logging.
  */
 static public String getStackTrace(Throwable aThrowable) {
   final Writer result = new StringWriter();
   final PrintWriter printWriter = new PrintWriter(result);
   // The trace is written to the StringWriter instead of to stderr.
   aThrowable.printStackTrace(printWriter);
   return result.toString();
 }
 

  /**
   * Return a File object referencing a location in external storage for the 
   * specified filename.
   * 
   * @param theFileName
   * @return
   */
  public static File getFileLocation(String theFileName){
    // Files go to the public Downloads directory, shared with other apps.
    File path = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DOWNLOADS);
    return new File(path, theFileName);
  }

  /**
   * Delete the specified file.
   * 
   * @param theFile
   */
  public static void deleteFile(File theFile){
    try {
      // File.delete reports failure by returning false, and that result is ignored here.
      theFile.delete();
    } catch (Exception e) {
    }
  }
  
  /**
   * Write a byte array to external storage.
   * @param theFileName
   * @param theData
   */
  public static boolean writeFileToExternalStorage(String theFileName, byte[] theData){
    boolean writeSuccess = false;
    File path = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DOWNLOADS);
    File file = new File(path, theFileName);
    try {
      // Make sure the Downloads directory exists.
      path.mkdirs();

      OutputStream os = new FileOutputStream(file);

      /*
       * Copy the file in chunks.
       */
      int bufferSize = 8192;
      // Writes at most 8192 bytes per call; an empty array writes nothing but still creates an
      // empty file.
      int srcPos = 0;

      try{
        while(srcPos < theData.length){
          //Transfer bytes from theData to os
          os.write(theData, 
            srcPos,
            Math.min(bufferSize, theData.length - srcPos));
          // Stepping by bufferSize can overshoot on the last chunk, which ends the loop.
          srcPos += bufferSize;
        }

        //Close the output stream.
        os.close();
        // Set only after every chunk is written and the stream is closed.
        writeSuccess = true;
      }
      catch(Exception e){
        //Write success is already initialized to false.
        os.close();
      }
    } catch (IOException e) {
      // Unable to create file, likely because external storage is
      // not currently mounted.
      Log.w("ExternalStorage", "Error writing " + file, e);
    }
    return writeSuccess;
  }
  
  
  /**
   * Transform the full URI path into a simpler name for a file.
   *
   * @param theFileName
   * @return
   */
  public static String getUrlAsFileName(String theFileName){
    //Remove the path from the URL.
    if(theFileName.lastIndexOf('/') >= 0){
      // Keeps only the text after the last '/', e.g. "a/b/c?x=1" becomes "c?x=1" and then "c_x_1".
      int index = theFileName.lastIndexOf('/');
      theFileName = theFileName.substring(index + 1);
    }

    // Every name with this prefix maps to the same file, so each write replaces the last.
    if(theFileName.startsWith("iAuthGetSession")){
      //Simplify length by changing the authentication file name.
      theFileName = "iAuthGetSession";
    }
    else{
      //Replace the = and . with _.
      theFileName = theFileName.replace('=', '_').replace('.', '_');
      //Replace ? and | with _.
      theFileName = theFileName.replace('?', '_').replace('|', '_');
      //Replace : with _.
      theFileName = theFileName.replace(':', '_');
    }

    return theFileName;
  }

  /**
   * Write the contents of an input stream to external storage.
   * @param theFileName
   * @param inputStream
   */
  public static boolean writeFileToExternalStorage(String theFileName, InputStream inputStream){
    boolean writeSuccess = false;
    File path = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DOWNLOADS);
    File file = new File(path, theFileName);
    try {
      // Make sure the Downloads directory exists.
      path.mkdirs();

      // An existing file with the same name is overwritten.
      OutputStream os = new FileOutputStream(file);

      /*
       * Copy the file in chunks.
       */
      int bufferSize = 8192;

      try{
        //Setup a buffer.
        byte[] buf = new byte[bufferSize];
        int len;

        //Loop through the input and output the bytes.
        while ((len = inputStream.read(buf, 0, bufferSize)) > 0) {
          os.write(buf, 0, len);
        }

        //Close the input stream.
        inputStream.close();

        //Close the output stream.
        os.close();
        writeSuccess = true;
      }
      catch(Exception e){
        //Write success is already initialized to false.
        inputStream.close();
        os.close();
      }
    } catch (IOException e) {
      // Unable to create file, likely because external storage is
      // not currently mounted.
      Log.w("ExternalStorage", "Error writing " + file, e);
    }
    return writeSuccess;
  }

  /**
   * Find an EditText with the right ID and assign the text value to it.
   * @param window
   * @param ID
   * @param value
   * @param maxLen
   * @param assignTag
   * @return
   */
  public static EditText findAndSetEditText(Window window, int ID,
                                            String value, int maxLen,
                                            String assignTag) {
    //Find the EditText and bind it to the setup.
    EditText txtEdit = (EditText)window.findViewById(ID);
    if(txtEdit != null){
      // maxLen and assignTag are not used here.
      txtEdit.setText(value);
    }
    
    return txtEdit;
    
  }

  /**
   * Find a ToggleButton with the right ID and assign the boolean value to it.
   * @param window
   * @param ID
   * @param value
   * @return
   */
  public static ToggleButton findAndSetToggle(Window window, int ID, boolean value) {
    //Find the ToggleButton and bind it to the setup.
    ToggleButton theToggle = (ToggleButton)window.findViewById(ID);
    // A missing ID or a view of another type: null is returned, but a wrong type throws
    // ClassCastException.
    if(theToggle != null){
      theToggle.setChecked(value);
    }
    return theToggle;
  }

  /**
   * Find a RadioButton with the right ID and assign the boolean value to it.
   * @param window
   * @param ID
   * @param value
   * @return
   */
  public static RadioButton findAndSetRadio(Window window, int ID, boolean value) {
    //Find the RadioButton and bind it to the setup.
    RadioButton theCheck = (RadioButton)window.findViewById(ID);
    if(theCheck != null){
      theCheck.setChecked(value);
    }
    return theCheck;
  }

  /**
   * Find a CheckBox with the right ID and assign the boolean value to it.
   * @param window
   * @param ID
   * @param value
   * @return
   */
  public static CheckBox findAndSetCheck(Window window, int ID, boolean value) {
    //Find the CheckBox and bind it to the setup.
    CheckBox theCheck = (CheckBox)window.findViewById(ID);
    if(theCheck != null){
      theCheck.setChecked(value);
    }
    return theCheck;
  }

  /**
   * Find an ImageView with the right ID and assign the image resource to it.
   * @param window
   * @param ID
   * @param resourceID
   * @return
   */
  public static ImageView findAndSetImageView(Window window, int ID, int resourceID){
    ImageView theImage = (ImageView)window.findViewById(ID);
    if(theImage != null){
      theImage.setImageResource(resourceID);
    }

    return theImage;
  }

  /**
   * Find a TextView with the right ID and assign the text value to it.
   * @param window
   * @param ID
   * @param value
   * @return
   */
  public static TextView findAndSetTextView(Window window, int ID, String value) {
    //Find the TextView and bind it to the setup.
    TextView theLabel = (TextView)window.findViewById(ID);
    if(theLabel != null){
      theLabel.setText(value);
    }
    return theLabel;
  }

  /**
   * Find a TextView with the right ID and assign the text resource to it.
   * @param window
   * @param ID
   * @param resourceID
   * @return
   */
  public static TextView findAndSetTextView(Window window, int ID, int resourceID) {
    //Find the TextView and bind it to the setup.
    TextView theLabel = (TextView)window.findViewById(ID);
    if(theLabel != null){
      theLabel.setText(resourceID);
    }
    return theLabel;
  }

  /**
   * Find a ProgressBar with the right ID and assign the progress value to it.
   * @param window
   * @param ID
   * @param value
   * @return
   */
  public static ProgressBar findAndSetProgressView(Window window, int ID, int value) {
    //Find the ProgressBar and bind it to the setup.
    ProgressBar theBar = (ProgressBar)window.findViewById(ID);
    if(theBar != null){
      theBar.setProgress(value);
    }
    return theBar;
  }


  /**
   * Return the map of URL characters to their encoded forms.
   */
  private static HashMap<String, String> getReplaceMap(){
    // Built lazily and shared by later calls.
    if(theReplaceMap == null){
      //Setup the replace map.
      theReplaceMap = new HashMap<String, String>(12);

      theReplaceMap.put(" ", "%20");
      theReplaceMap.put("$", "%24");
      theReplaceMap.put("+", "%2B");
      theReplaceMap.put(",", "%2C");
      theReplaceMap.put(":", "%3A");
      theReplaceMap.put(";", "%3B");
      theReplaceMap.put("=", "%3D");
      theReplaceMap.put("?", "%3F");
      theReplaceMap.put("@", "%40");
      theReplaceMap.put("<", "%3C");
      theReplaceMap.put(">", "%3E");

      theReplaceMap.put("#", "%23");
      theReplaceMap.put("{", "%7B");
      theReplaceMap.put("}", "%7D");
      theReplaceMap.put("|", "%7C");
      theReplaceMap.put("^", "%5E");
      theReplaceMap.put("~", "%7E");
      theReplaceMap.put("[", "%5B");
      theReplaceMap.put("]", "%5D");

      // Entries are applied in HashMap order, so the order of replacement is not fixed.
      theReplaceMap.put("&", "%26");

    }

    return theReplaceMap;
  }


  /**
   * Replace all the illegal Url characters with their legal equivalents.
   *
   * @param url
   */
  public static String urlReplace(String url){
    HashMap<String, String> replaceMap = UtilityHelper.getReplaceMap();
    Iterator<Map.Entry<String, String>> it = replaceMap.entrySet().iterator();
    //Iterate over the replace values and update the URL.
    while (it.hasNext()) {
      Map.Entry<String, String> pairs = it.next();
      // Replaces all occurrences of the key in one pass.
      while(url.indexOf(pairs.getKey()) >= 0){
        url = url.replace(pairs.getKey(), pairs.getValue());
      }
    }

    return url;
  }


}

package LorvaNia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The MIME message manager object.
 */
public class MimeMessage extends PropertyHolder {

  /**
   * Receives the parsed headers of the parts and the progress of the message.
   */
  private MessageListener listener;
  /**
   * Initializes this object before it is returned to the main application.
   * @param postListener The object to receive header and progress notifications.
   * @param syncObject Object passed on to the base class as its sync lock.
   */
  public MimeMessage (Object postListener, Object syncObject)
  {
    // A listener argument that is not a MessageListener is stored as null, so header and progress
    // notifications are then dropped.
    super(syncObject);
    // store MessageListener object
    if (postListener instanceof MessageListener)
    	listener = (MessageListener)postListener;
    else
      listener = null;
    // initialize all internal values
    initialize ();
  }
  /**
   * Create/reset all internal values.
   */
  private void initialize ()
  {
    // initialize all internal values
    streamState = new StreamState (null, new Object());
    // This rebuilds the stream state, the parts list and the root part, so everything loaded
    // before is lost.
    busyAction = 0;
    lastAction = ACTION_NONE;
    boundary = "boundary";
    maxParts = 100;
    dontQuoteBoundary = false;
    includeHeaders = false;
    allowBlankLineBeforeHeaders = false;
    preamble = emptyBytes;
    savedContent = emptyBytes;
    totalLength = 0;
    progress = 0;
    dontFoldHeaders = false;
    ignoreInvalidQpEncoding = false;
    writePreamble = true;
    tempFilePath = "";
    parts = new Vector ();
    inputStream = null;
    outputStream = null;
    requireVersionHeader = false;
    autoJapaneseCharset = false;
    allowMissingBoundary = false;
    sanitizeFilename = false;

    // create root part object
    rootPart = createRootPart ();
  }
  /**
   * Reset the object so it can be used for a new message.
   */
  public void reset ()
  {
    // reinitialize all internal values
    initialize ();
  }

  /**
   * Whether to leave long headers unfolded.
   * @param value
   */
  public void setDontFoldHeaders (boolean value)
  {
    dontFoldHeaders = value;
  }
  public boolean isDontFoldHeaders()
  {
    return dontFoldHeaders;
  }

  private boolean autoJapaneseCharset;
  /**
   * Whether the Japanese charset is detected automatically.
   */
  public boolean isAutoJapaneseCharset ()
  {
    return autoJapaneseCharset;
  }
  public void setAutoJapaneseCharset (boolean value)
  {
    autoJapaneseCharset = value;
  }

  private boolean allowMissingBoundary;

  public boolean isAllowMissingBoundary ()
  {
    return allowMissingBoundary;
  }

  public void setAllowMissingBoundary (boolean value)
  {
    allowMissingBoundary = value;
  }

  private boolean sanitizeFilename;

  /**
   * Returns whether filenames are sanitized.
   */
  public boolean isSanitizeFilename ()
  {
    return sanitizeFilename;
  }

  /**
   * Sets whether filenames are sanitized.
   * @param value Whether to sanitize.
   */
  public void setSanitizeFilename (boolean value)
  {
    sanitizeFilename = value;
  }
  @Override
  protected String getProperty(PropertyAccessor ptyAccessor)
	throws MimeException {
    // Each property name is handled for both get and set. A get returns the value as text, and a
    // set falls through to return "". Names not listed here go to the base class. FoldHeaders is
    // the inverse view of DontFoldHeaders.
    if(ptyAccessor.matches("TempFilePath")) {
      if(ptyAccessor.isGet())
        return getTempFilePath();
      else
        setTempFilePath(ptyAccessor.getString());
    } else if(ptyAccessor.matches("MaxParts")) {
      if(ptyAccessor.isGet())
        return "" + getMaxParts();
      else
        setMaxParts(ptyAccessor.getInt());
    } else if(ptyAccessor.matches("IncludeHeaders")) {
      if(ptyAccessor.isGet())
        return "" + includeHeaders;
      else
        includeHeaders = ptyAccessor.getBoolean();
    } else if(ptyAccessor.matches("RequireVersionHeader")) {
      if(ptyAccessor.isGet())
        return "" + requireVersionHeader;
      else
        requireVersionHeader = ptyAccessor.getBoolean();
    } else if(ptyAccessor.matches("DontFoldHeaders")) {
      if(ptyAccessor.isGet())
        return "" + isDontFoldHeaders();
      else
        setDontFoldHeaders(ptyAccessor.getBoolean());
    } else if(ptyAccessor.matches("FoldHeaders")) {
      if(ptyAccessor.isGet())
        return "" + !isDontFoldHeaders();
      else
        setDontFoldHeaders(!ptyAccessor.getBoolean());
    } else if(ptyAccessor.matches("DontQuoteBoundary")) {
      if(ptyAccessor.isGet())
        return "" + isDontQuoteBoundary();
      else
        setDontQuoteBoundary(ptyAccessor.getBoolean());
    } else if(ptyAccessor.matches("AllowBlankLineBeforeHeaders")) {
      if(ptyAccessor.isGet())
        return "" + isAllowBlankLineBeforeHeaders();
      else
        setAllowBlankLineBeforeHeaders(ptyAccessor.getBoolean());
    } else if(ptyAccessor.matches("IgnoreInvalidQPEncoding")) {
      if(ptyAccessor.isGet())
        return "" + ignoreInvalidQpEncoding;
      else
        ignoreInvalidQpEncoding = ptyAccessor.getBoolean();
    } else if(ptyAccessor.matches("AutoJapaneseCharset")) {
      if(ptyAccessor.isGet())
        return "" + isAutoJapaneseCharset();
      setAutoJapaneseCharset(ptyAccessor.getBoolean());
    } else if(ptyAccessor.matches("AllowMissingBoundary")) {
      if(ptyAccessor.isGet())
        return "" + isAllowMissingBoundary();
      setAllowMissingBoundary(ptyAccessor.getBoolean());
    }
    else if(ptyAccessor.matches("SanitizeFilename")) {
      if(ptyAccessor.isGet())
        return "" + isSanitizeFilename();
      setSanitizeFilename(ptyAccessor.getBoolean());
    }
	else
		return super.getProperty(ptyAccessor);

	return "";
  }
    
  /**
   * Specify the maximum number of parts allowed.
   * @param value
   */
  public void setMaxParts (int value)
  {
    // set max parts
    maxParts = value;
    // -1 means no limit. Lowering the limit cuts off existing parts at the end: with 5 parts,
    // setMaxParts(3) keeps indexes 0 to 2. A value of 0 empties the list.
    if (parts.size() > maxParts && maxParts != -1)
      parts.setSize (maxParts);
  }
  public int getMaxParts()
  {
    return maxParts;
  }
  /**
   * Clears all current parts from memory.
   */
  public void clearParts ()
  {
    // reset parts collection
    parts.clear();
    // recreate root part
    rootPart = createRootPart ();
  }
  /**
   * Parse the input message to extract sub parts and headers.
   */
  public void loadFromFile () throws MimeException
  {
    // parse content into parts when loading
    startAction (ACTION_LOADFROMFILE);
  }
  /**
   * Parse the input message to extract sub parts and headers.
   */
  public void loadFromBytes () throws MimeException
  {
    // parse content into parts when loading
    startAction (ACTION_LOADFROMBYTES);
  }
  private InputStream inputStream;
  public void loadFromStream(InputStream stream_)
	throws MimeException {
	try {
		  // Streams without mark support are probed by skipping one byte forward and one back. A
		  // short result or an IOException is reported as error 290.
		  if((!stream_.markSupported()) 
			&& (stream_.skip(1) != 1 ||
				 stream_.skip(-1) != -1))
			throw new MimeException(290, "InputStream must have seeking enabled.");
	} catch(IOException ex) {
		throw new MimeException(ex, 290, "InputStream must have seeking enabled.");
	}
	// The caller's stream is kept here and is never closed by loading. readPartData later reads it
	// again and restores its position.
	inputStream = stream_;
	startAction(ACTION_LOADFROMSTREAM);
  }
  /**
   * Serialize the object's content and properties to a file.
   */
  public void saveToFile () throws MimeException
  {
    // set file path and save contents to that file
    startAction (ACTION_SAVETOFILE);
  }
  /**
   * Serialize the object's content and properties as bytes.
   */
  public void saveToBytes () throws MimeException
  {
    // save object  to byte array
    startAction (ACTION_SAVETOBYTES);
  }
  private OutputStream outputStream;
  public void saveToStream(OutputStream stream_)
	throws MimeException {
	// performAction closes this stream when the save finishes.
	outputStream = stream_;
	startAction(ACTION_SAVETOSTREAM);
  }

  /**
     * Frees all content and resets the object.
     */
  public void clearMessage ()
	throws MimeException
  {
    // free all content and reset object
    startAction (ACTION_CLEARMESSAGE);
  }
  /**
   * Specify the directory for temporary files.
   * @param path Full directory you want to use.
   */
  public void setTempFilePath (String path)
  {
    // set temp file path
    tempFilePath = StringUtil.normalizePath (path);
  }
  public String getTempFilePath ()
  {
    return tempFilePath;
  }
  /**
   * This is the MIME-boundary that separates parts of the message.
   */
  public String getBoundary ()
  {
    // retrieve boundary value
    return rootPart.getBoundary ();
  }
  public void setBoundary (String value) throws MimeException
  {
    // set boundary value
	  rootPart.setBoundary (value);
  }
  /**
   * Sets or specifies the Content-Type (MIME's) property.
   */
  public String getContentType ()
  {
    // get content type
    return rootPart.getContentType ();
  }
  public void setContentType (String value) throws MimeException
  {
    // set new content type for root part (if different)
	  if (value.equals(rootPart.getContentType()))
      return;
	  rootPart.setContentType (value);
  }
  /**
   * Sets or specifies the character set used to encode this part.
   */
  public String getCharset ()
  {
    // retrieve character encoding
    return rootPart.getCharset ();
  }
  public void setCharset (String value) throws MimeException
  {
    // set new charset for root part (if different)
	  if (value.equals(rootPart.getCharset()))
      return;
	  rootPart.setCharset (value);
  }
  /**
   * Retrieves or assigns the contents of the part as an array of bytes.
   */
  public byte[] getBytes ()
  {
    // retrieve current content
    if (lastAction == ACTION_LOADFROMBYTES || lastAction == ACTION_LOADFROMFILE)
    {
      // After a load from bytes or a file, the root content is decoded again from the saved source
      // on each call. Any failure returns an empty array instead of throwing.
      try
      {
        // set root part bytes and return
        readPartData (rootPart, false);
        return rootPart.content;
      }
      catch (MimeException ex) { return emptyBytes; }
    }
    else
      // return current content
      return rootPart.content;
  }
  public void setBytes (byte[] content) throws MimeException
  {
    // set new content
    rootPart.content = content != null ?
    		                     content : emptyBytes;
  }
  /**
   * Specifies all of the headers for this entity as a collection of name/value pairs.
   */
  public Vector getHeaders ()
  {
    // return headers
    return rootPart.getHeaders ();
  }
  /**
   * Retrieves or assigns the file name for the file where the part will be saved.
   */
  public String getFilename ()
  {
    // return filename
    return rootPart.getFilename ();
  }
  public void setFilename (String value)
  {
    // set new filename value
	  rootPart.setFilename (value);
  }
  // retrieval options
  /**
   * When set to True, without enclosing quotes, the MIME boundary is used. By default set to False.
   */
  private boolean dontQuoteBoundary;
  public boolean isDontQuoteBoundary ()
  {
    return dontQuoteBoundary;
  }
  public void setDontQuoteBoundary (boolean value)
  {
    dontQuoteBoundary = value;
  }
  /**
   * TRUE to allow the presence of a blank line before the headers of a part.
   */
  public boolean isAllowBlankLineBeforeHeaders ()
  {
    return allowBlankLineBeforeHeaders;
  }
  public void setAllowBlankLineBeforeHeaders (boolean value)
  {
    allowBlankLineBeforeHeaders = value;
  }
  /**
   * Contains a dynamicly sized array of parts.
   */
  private Vector parts = new Vector ();
  public Vector getParts()
  {
    return parts;
  }
  /**
   * Retrieve and return the MIME part contained in the content.
   * @param index Part index.
   */
  public MimePart getPart (int index)
	throws MimeException
  {
    // check index range
    if (index < 0 || index >= parts.size())
	{
		// Valid indexes run from 0 to parts.size() - 1.
		throw (new MimeException(202, "MIMEPart index was outside the bounds of the array."));
	}
    else
      // return selected part
      return ((MimePart)parts.get(index));
  }
  // module property settings
  /**
   * Passes a type value to the given message part.
   * @param partIdx Part index.
   * @param value The value of this property.
   */
  public void setPartContentType (int partIdx, String value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart (partIdx).setMediaType(value);
  }
  /**
   * Sets the Content-ID of the given message part.
   * @param partIdx Part index.
   * @param value The value of this property.
   */
  public void setPartContentId (int partIdx, String value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart (partIdx).setContentId(value);
  }
  /**
   * Sets the description of the given message part.
   * @param partIdx Part index.
   * @param value The value of this property.
   */
  public void setPartDescription (int partIdx, String value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart (partIdx).setDescription(value);
  }
  /**
   * Sets the Disposition of the given message part.
   * @param partIdx Part index.
   * @param value The value of this property.
   */
  public void setPartDisposition (int partIdx, String value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart (partIdx).setDisposition(value);
  }
  /**
   * Sets the transfer Encoding of the given message part.
   * @param partIdx Part index.
   * @param value The value of this property.
   */
  public void setPartEncoding (int partIdx, int value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart (partIdx).setEncoding(value);
  }
  /**
   * Decodes the content of the given part from the last loaded source.
   * @param part The part to decode.
   * @param usePartFilePath True to save the content to a temporary file, false to keep it in memory.
   */
  public void readPartData (MimePart part, boolean usePartFilePath)
	throws MimeException
  {
    // read part data from last known action
    InputStream inputStream = null;
    boolean pauseInput = false;
	int avail = 0;

    try
    {
      // switch to open input stream containing data
      switch (lastAction)
      {
        case ACTION_LOADFROMFILE:
          try
          {
            // create input stream for part content
            inputStream = new BufferedInputStream (new FileInputStream (StringUtil.fromBytes(savedContent)));
          }
          catch (IOException ex)
          {
			  throw new MimeException (303, "Could not open file \"" + StringUtil.fromBytes(rootPart.content) + "\".");
          }
          break;
        case ACTION_LOADFROMBYTES:
          // use previous content of message contained in root part
          inputStream = new ByteArrayInputStream (savedContent);
          break;
        case ACTION_LOADFROMSTREAM:
          // we must return the inputStream to its original position when we are done
          pauseInput = true;
          inputStream = this.inputStream;
		  try {
			  if(this.inputStream.markSupported())
				this.inputStream.mark(this.inputStream.available()+1);
			  else
			    avail = this.inputStream.available();
		  } catch(IOException ex1) {}
          break;
        default:
          break;
      }
      // setup read stream state
      streamState.source = new ContentStream (inputStream, part.startPosition, part.contentLength, !pauseInput);
      // setup write stream state
      File tmpFile = null;
      OutputStream outputStream = null;
      // write part content to file?
      if (usePartFilePath)
      {
        try
        {
          // create temp file
          tmpFile = TempFiles.createTempFile(tempFilePath);
          // create a file output stream
          outputStream = new BufferedOutputStream (new FileOutputStream (tmpFile));
          // record stream state
          streamState.target = outputStream;
        }
        catch (IOException ex)
        {
			throw new MimeException (306, "Could not create temporary file.");
        }
      }
      else
      {
        // create a byte array output stream
        outputStream = new ByteArrayOutputStream ();
        // record stream state
        streamState.target = outputStream;
      }
      // decode part content
      try
      {
        // get encoding
        switch (part.getEncoding())
        {
          // Encoding 1 is decoded as quoted-printable and 2 as base64. Any other value is copied
          // byte for byte in 64 KiB blocks.
          default:
            // copy stream data directly
        	byte[] buf = new byte[65536];
        	int bytesRead;
            while ((bytesRead = streamState.source.read(buf)) > 0)
            	streamState.target.write(buf, 0, bytesRead);
            break;
          case 1:
            // decode quoted-printable encoding
            streamState.decodeQuotedPrintable(ignoreInvalidQpEncoding);
            break;
          case 2:
            // decode base64 encoding
            streamState.decodeBase64();
            break;
        }
      }
      catch (IOException ex)
      {
		  throw new MimeException (304, "Could not write to file.");
      }
      // save decoded data to part
      if (usePartFilePath)
        part.setFilePath(tmpFile.getAbsolutePath());
      else
        part.content = ((ByteArrayOutputStream)outputStream).toByteArray();
    }
    finally
    {
      // close all streams -- don't need the data anymore
      if (streamState.source != null && ACTION_LOADFROMSTREAM != lastAction)
      {
        try
        {
        	streamState.source.close();
        }
        catch (IOException ex) {}
      }
      if (streamState.target != null)
      {
        try
        {
			streamState.target.close();
        }
        catch (IOException ex) {}
      }
      if (pauseInput && inputStream != null)
      {
        try
        {
			// Without mark support, the stream is moved by the difference between the bytes
			// available now and the count noted before reading.
			if(inputStream.markSupported())
				inputStream.reset();
			else
				inputStream.skip(inputStream.available()-avail);
        }
        catch (IOException ex) {}
      }
      streamState.source = null;
      streamState.target = null;
    }
  }
  /**
   * Sets the data using a local FileName.
   * @param partIdx Part index.
   * @param value The file path with filename for this property.
   */
  public void setPartFilePath (int partIdx, String value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart (partIdx).setFilePath(value);
  }
  /**
   * Gets the data of the given part as a byte array.
   * @param partIdx Part index.
   */
  public byte[] getPartBytes (int partIdx)
	throws MimeException
  {
    // locate MimePart and get its data
    return getPart (partIdx).getBytes();
  }
  /**
   * Sets the data using a byte array.
   * @param partIdx Part index.
   * @param partBytes The value of this property.
   */
  public void setPartBytes (int partIdx, byte[] partBytes)
	throws MimeException
  {
    // set part data
    getPart (partIdx).setBytes(partBytes);
  }
  /**
   * Assigns the file name for the part.
   */
  public void setPartName (int partIdx, String value)
	throws MimeException
  {
    // locate MimePart and set properties
    getPart(partIdx).setFilename(value);
  }
  /**
   * Gets the size of the given part in bytes.
   * @param partIdx Part index.
   */
  public int getPartSize (int partIdx)
  {
    // return part size
    return getPart(partIdx).getSize();
  }
  /**
   * Removes all message parts starting from the one indexed.
   * @param partIdx Part index.
   */
  public void removePartsFrom (int partIdx)
	throws MimeException
  {
    // is index ok?
    if (partIdx < 0 || (maxParts != -1 && partIdx >= maxParts))
		throw (new MimeException(280, "Invalid PartIdx index."));
    // redimension array to exclude indexed and all after it
    parts.setSize(Math.min(partIdx, parts.size()));
  }
  // ===================================
  // internal class data definitions
  // ===================================

  // MIME message action id's
  private static final int ACTION_NONE = 0;
  /**
   * lastAction holds one of these ids, and readPartData uses it to decide where to read part
   * content from.
   */
  private static final int ACTION_LOADFROMFILE = 1;
  private static final int ACTION_LOADFROMBYTES = 2;
  private static final int ACTION_SAVETOFILE = 3;
  private static final int ACTION_SAVETOBYTES = 4;
  private static final int ACTION_CLEARMESSAGE = 5;
  private static final int ACTION_LOADFROMSTREAM = 6;
  private static final int ACTION_SAVETOSTREAM = 7;

  // random number generator
  private static Random random = new Random ();

  // temporary stream state
  private StreamState streamState = null;

  // action currently being performed
  private int busyAction = ACTION_NONE;

  // last successful action performed
  private int lastAction = ACTION_NONE;
  // internal properties
  private String boundary = "boundary";
  /**
   * -1 means no limit on the number of parts.
   */
  private int maxParts = 100;

  // initialize property defaults
  private boolean includeHeaders = false;
  private boolean allowBlankLineBeforeHeaders = false;
  private byte[] preamble = emptyBytes;
  /**
   * After a file load this holds the file path as bytes. After a byte or stream load it holds the
   * root content as it was before parsing.
   */
  private byte[] savedContent = emptyBytes;
  /**
   * The sum of all part sizes plus 1. Starting at 1 keeps the progress division in writePart away
   * from zero.
   */
  private long totalLength = 0;
  private int progress = 0;
  private boolean dontFoldHeaders = false;
  private boolean ignoreInvalidQpEncoding = false;
  private boolean writePreamble = true;
  private String tempFilePath = "";

  // main root part
  private MimePart rootPart = null;

  /**
   * Performs one of the pre-defined message actions.
   * @param action One of the pre-defined message actions.
   */
  public void startAction (int action)
	throws MimeException
  {
	  performAction (action);
  }
  /**
   * This method actually performs the specified action.
   * @param action One of the pre-defined message actions.
   */
  private void performAction (int action)
	throws MimeException
  {
     // ensure other actions are not currently being performed
      synchronized (syncLock)
      {
        // Only the check and the claim of busyAction are locked. A second action started while one
        // runs fails with 284 and does not wait.
        if (busyAction != ACTION_NONE)
			throw (new MimeException(284, "Busy performing current action."));
        busyAction = action;
      }
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try
    {
      // setup message actions
      switch (action)
      {
        // For a save to file, the root content holds the target file path as bytes.
        case ACTION_SAVETOFILE:
          // open file for write
          outputStream = new BufferedOutputStream (new
			  FileOutputStream(StringUtil.fromBytes(rootPart.content))
          );
          writeMessage (outputStream);
          break;
          
        case ACTION_SAVETOBYTES:
          // setup byte buffer
          outputStream = new ByteArrayOutputStream ();
          writeMessage (outputStream);
          // The written message replaces the root content.
          rootPart.content = ((ByteArrayOutputStream)outputStream).toByteArray();
          break;
          
        case ACTION_SAVETOSTREAM:
          // The caller's stream is closed in the finally block like any other output stream.
          outputStream = this.outputStream;
          writeMessage(outputStream);
          break;
        
        case ACTION_LOADFROMFILE:
          // save current content
          savedContent = rootPart.content;
          // The preamble is seeded from the filename, encoded with the default header encoding
          // when one is set. parseStream reads the first line as preamble only when the seeded
          // value is empty.
          if (HeaderCodec.getDefaultEncoding().length() > 0)
            preamble = ContentEncoder.encodeWith(
				getFilename(), HeaderCodec.getDefaultEncoding());
          else
            preamble = ContentEncoder.encode(getFilename());
          // create file stream
          inputStream = new BufferedInputStream (new FileInputStream (
        		  StringUtil.fromBytes(savedContent)));
          // clearParts replaces rootPart, which drops its content. That is why the content was
          // saved above and is put back on the next line.
          clearParts ();
          // reset root part bytes to point to content
          rootPart.content = savedContent;
          // load messages into parts
          parseStream (inputStream, (new File(StringUtil.fromBytes(savedContent))).length());
          break;

        case ACTION_LOADFROMBYTES:
          // save current content
          savedContent = rootPart.content;
          if (HeaderCodec.getDefaultEncoding().length() > 0)
            preamble = ContentEncoder.encodeWith(
            		getFilename(), HeaderCodec.getDefaultEncoding());
          else
            preamble = ContentEncoder.encode(getFilename());
          // create stream to byte array
          inputStream = new ByteArrayInputStream(rootPart.content);
          clearParts ();
          // reset root part bytes to point to content
          rootPart.content = savedContent;
          // start parsing message, using the saved length
          parseStream (inputStream, savedContent.length);
          break;

        case ACTION_LOADFROMSTREAM:
          // save current content
          savedContent = rootPart.content;
          if (HeaderCodec.getDefaultEncoding().length() > 0)
            preamble = ContentEncoder.encodeWith(
				getFilename(), HeaderCodec.getDefaultEncoding());
          else
            preamble = ContentEncoder.encode(getFilename());
          // use the stream given by the caller
          inputStream = this.inputStream;
          clearParts ();
          // reset root part bytes to point to content
          rootPart.content = savedContent;
          // start parsing message
          parseStream (inputStream, inputStream.available());
          break;

        case ACTION_CLEARMESSAGE:
          clearParts ();
          break;

        default:
          // default processing
          break;
      }
    }
    catch (IOException ex)
    {
      // return error code
      throw new MimeException (303, "Could not open file.");
    }
    // close input streams
    finally
    {
      // close file streams
      if (inputStream != null && ACTION_LOADFROMSTREAM != action)
      {
        try
        {
          inputStream.close ();
        }
        catch (IOException ex) {}
      }
      // close file streams
      if (outputStream != null)
      {
        try
        {
          outputStream.close ();
        }
        catch (IOException ex) {}
      }
      // free buffers used
      inputStream = null;
      // lastAction and busyAction are updated even when the action threw, so a failed load still
      // decides where readPartData reads from.
      outputStream = null;
      // record last action performed
      lastAction = action;
      // no longer busy
      busyAction = ACTION_NONE;
    }
  }

  /**
   * Passes a parsed header of a part to the listener.
   * @param partIndex Index of the part, -1 for the root part.
   * @param headerName Name of the header.
   * @param headerValue Value of the header.
   */
  public void notifyPartSaved (int partIndex,  String headerName, byte[] headerValue)
  {
      // listener is null when the constructor was not given a MessageListener.
      if(listener != null)
        listener.onPartHeader(partIndex, headerName, headerValue);
  }
  /**
   * Method will be invoked by the component to notify progress.
   * @param percentDone Operation progress.
   */
  public void notifyProgress (int percentDone)
  {
      if(listener != null)
        listener.onProgress(percentDone);
  }
  // creates a MimePart object from the current message
  protected MimePart createRootPart()
  {
    // each message has at least 1 part
    return new MimePart(false, this);
  }
  protected MimePart createPart()
  {
    return new MimePart(false, this);
  }
  /**
   * Builds up the header text of a part.  For the root part it also sets a default boundary,
   * Content-Type and MIME-Version header when missing.
   *
   * @param part The part whose headers are built.
   * @return Headers for the specified part.
   */
  private String buildHeaders (MimePart part)
	throws MimeException
  {
    // initialize string builder to empty
    StringBuffer txtContent = new StringBuffer();

    // generate default boundary string if none supplied
	  if (part == rootPart && getBoundary().length() == 0)
	    setBoundary(boundary + StringUtil.clean(
	    		StringUtil.skip(1,StringUtil.fromInt(random.nextInt()))));

    // use default MIME content
	  if (part == rootPart && part.getContentType().equals(""))
	    part.setContentType("multipart/mixed");

    // get all headers
	  Vector headers = part.getHeaders();

    // insert MIME-Version: property into headers (if not present) for main message
	  if (part == rootPart)
    {
		// MIME-Version is inserted at index 0 of the root's own header list. Later calls find it
		// there and do not add it again.
		Vector l = part.getHeaders();
      if (!HeaderUtil.contains(l, "MIME-Version"))
      {
        // create default header
    	  HeaderField mvHeader = new HeaderField("MIME-Version", "1.0");
        // add at beginning of list
    	  l.insertElementAt(mvHeader, 0);
      }
    }
    // write all headers into string
    HeaderField header;
    String headerText;
    for (int idx = 0; idx < headers.size(); idx++)
    {
      // get header
    	header = (HeaderField)headers.elementAt(idx);
      headerText = header.getName() + ": ";
      // Folding wraps header lines at 70 columns. Every header line ends with CRLF either way.
      if (! dontFoldHeaders)
        // fold header value
    	  txtContent.append(HeaderCodec.fold(
                  headerText, header.getValue(), 70));
      else
    	  txtContent.append(headerText + header.getValue());
      // add standard EOL
      txtContent.append("\r\n");
    }
    // return headers string to caller
    return txtContent.toString();
  }
  /**
   * Parses the current preamble into headers and applies them to the part.
   *
   * @param part MIMEPart to receive the headers.
   */
  private void parseHeaders (MimePart part)
  {
      // convert preamble bytes to text
      String txtContent = HeaderCodec.toText(preamble);

      // create headers array for all header properties
      Vector headers = new Vector();
      // The headers come from the bytes currently in preamble, which the caller sets before each
      // call.
      HeaderUtil.parse(headers, txtContent);

      // decode the header values
      for (int idx = 0; idx < headers.size(); idx++)
      {
        HeaderField header = (HeaderField)headers.elementAt(idx);
        // Encoded words are decoded before the listener sees the values and before they are
        // applied to the part.
        header.setValue(HeaderCodec.decodeWords(header.getValue()));
      }

      // notify listener
    int partIndex = parts.size();
    if (part == rootPart)
    	partIndex = -1;

    for (int idx = 0; idx < headers.size(); idx++)
    {
      HeaderField header = (HeaderField)headers.elementAt(idx);
      notifyPartSaved (partIndex, header.getName(), StringUtil.toBytes(header.getValue()));
	 }

      // parse headers into part
      part.applyHeaders(headers, true, part == rootPart);
  }
  /**
   * Writes the content of a MIMEPart object.
   *
   * @param outputStream Stream to write to.
   * @param partIdx    Index of the MIMEPart object to process.
   */
  private void writePartByIndex (OutputStream outputStream, int partIdx)
	throws MimeException
  {
	writePart(outputStream, getPart(partIdx));
  }
  private void writePart (OutputStream outputStream, MimePart part)
	  throws MimeException
  {
    int blockLen;
    byte[] buffer;
    int partLen;
    int prog;

    try
      {
        // source and dest stream pointers are used for saving the part
        InputStream inStream = null;
        // The part's own input stream takes precedence, then its file path, then its in-memory
        // content.
        if (part.getInputStream() != null)
          // use file stream passed in
        	inStream = part.getInputStream();
        else if (part.getFilePath().length() > 0)
          try
          {
            // open input stream from file
            inStream = new BufferedInputStream(new FileInputStream (part.getFilePath()));
          }
          catch (IOException ex)
          {
			  throw new MimeException (4, "Could not open file \"" + part.getFilePath() + "\" for read.");
          }
        else
          // use memory stream to source
          inStream = new ByteArrayInputStream(part.content);
        // record stream state
        partLen = part.getSize();
        // Each part gets a share of the 0..100 range in proportion to its size. The long
        // arithmetic keeps partLen * 100 from overflowing. Example: parts of 300 and 700 bytes
        // give totalLength 1001, so the shares are 29 and 69.
        prog = (int)(partLen * 100L / totalLength);
        streamState.source = new ProgressReader(inStream, partLen, progress,
        		progress + prog, this, syncLock);
        streamState.target = outputStream;
        progress += prog;

        // encode part content
        try
        {
          // get encoding
          switch (part.getEncoding())
          {
            default:
              // copy data as-is
            buffer = new byte[20000];
            while ((blockLen = streamState.source.read(buffer)) > 0)
              streamState.target.write(buffer, 0, blockLen);
              break;
            case 1:
              // encode quoted printable encoding
              streamState.encodeQuotedPrintable();
              break;
            case 2:
              // encode base64 encoding
              streamState.encodeBase64();
              break;
          }
        }
        catch (IOException ex)
        {
          throw new MimeException (304, "Could not write to file.");
        }
      }
      finally
      {
        // The source is closed even when it is the part's own input stream. The target belongs to
        // the caller and stays open.
        if (streamState.source != null)
        {
          try
          {
        	  streamState.source.close();
          }
          catch (IOException ex) { }
        }
        streamState.source = null;
        streamState.target = null;
      }
  }
  /**
   * Sets whether a line break is written before the first boundary.
   *
   * @param value False to leave out the line break.
   */
  void setWritePreamble (boolean value)
  {
    writePreamble = value;
  }
  private static void writeBytes (OutputStream outputStream, byte[] data)
	throws MimeException
  {
	  writeBytesRange (outputStream, data, 0, data.length);
  }

  private static void writeBytesRange (OutputStream outputStream, byte[] data, int offset, int sizeValue)
	throws MimeException
  {
    try
    {
      // write string value to the stream
    	outputStream.write(data, offset, sizeValue);
    }
    catch (Exception ex)
    {
      // Any exception from the stream is reported as error 304.
      throw new MimeException (ex, 304, "Could not write to file.");
    }
  }
  private void writeMessage (OutputStream outputStream)
	throws MimeException
  {
    byte[] boundaryLine;
    // write headers (if requested)
	  String headerText = buildHeaders(rootPart);
    if (includeHeaders)
    {
      // convert string to bytes and write to file
      writeBytes(outputStream, StringUtil.encode(headerText));
    }
    // write all parts (or none if none exist)
    if (parts.size() > 0)
    {
      // write a line separator before the first boundary
      if (writePreamble)
        writeBytes(outputStream, lineBreak);
      // write all sub parts
      boundaryLine = StringUtil.encode("--" + getBoundary());
      writeBytes(outputStream, boundaryLine);
      // calculate total length of all parts
      progress = 0;
      // Starting at 1 keeps the progress division in writePart from dividing by zero when every
      // part is empty.
      totalLength = 1;
      for (int idx = 0; idx < parts.size(); idx++)
        totalLength += getPartSize(idx);
      for (int idx = 0; idx < parts.size(); idx++)
      {
        // get child part
    	  MimePart part = getPart(idx);
        // write a line separator
    	  writeBytes(outputStream, lineBreak);
        // write part headers & separator
        headerText = buildHeaders (part);
        // write headers
        writeBytes(outputStream, StringUtil.encode(headerText));
        // write a line separator
        writeBytes(outputStream, lineBreak);
        // write part data
        writePartByIndex(outputStream, idx);
        // write a line separator
        writeBytes(outputStream, lineBreak);
        // write boundary for next part
        writeBytes(outputStream, boundaryLine);
      }
      // write terminator for last part
      writeBytes(outputStream, StringUtil.encode("--\r\n"));
    }
  }

  /**
   * Main object for parsing MIME content.
   *
   * @param inputStream Stream to parse.
   * @param streamSize Number of bytes in the stream.
   */
  void parseStream(InputStream inputStream, long streamSize)
	throws MimeException
  {
    LineReader mReader = null;
    MimePart part;
    
    // create reader
    mReader = new LineReader(new ProgressReader(inputStream, streamSize, 0, 100,
    		this, syncLock), lineTerminator);

    // remember the start position so the stream can be restored afterwards
    if (inputStream.markSupported())
	try
        {
    		inputStream.mark(inputStream.available() + 1);
    	}
        catch (IOException ex) {
        	throw (new MimeException (ex));
        }
    // Scan for part headers
    if (preamble.length == 0)
    {
      // get any preamble text
      ByteBuilder bw = new ByteBuilder ();
      bw.write (mReader.readLine ());
      bw.append (lineBreak);
      preamble = bw.toByteArray();
    }
    // parse main headers for part
    parseHeaders (rootPart);
    
    // extract version
    if (requireVersionHeader)
    {
      String version = "";
      Vector headers = rootPart.getHeaders();
      for(int idx = 0; idx < headers.size(); idx++) {
    	  HeaderField header = (HeaderField) headers.elementAt(idx);
        if (header.isNamed("MIME-Version"))
        {
          // remove any comment text form version header (between brackets)
          version = RegexUtil.replaceAll (header.getValue(), "(\\([^\\)]*\\))", "").trim();
          break;
        }
      }
      if (!version.equals("1.0"))
		throw (new MimeException(281, "Unknown MIME Version."));
    }
    // record start position
    rootPart.startPosition = mReader.getPosition();
    // check to make sure message has parts
    String boundary = getBoundary ();
    // Without a boundary, the rest of the stream is the root content, and the root part itself
    // becomes the only entry in parts.
    if (boundary.length() != 0)
    {
      // clear lineData forcing long read
      mReader.setClearBuffer (true);
      // read until first boundary line
      mReader.readUntil (StringUtil.toBytes("--" + getBoundary()));
      mReader.readUntil (boundaryTerminator);
      // get file pointers for root part boundaries (if any)
      rootPart.contentLength = (mReader.getPosition() - rootPart.startPosition) - (getBoundary().length() + 2);
      String boundaryLine = "--" + getBoundary ();
      int boundaryLen = boundaryLine.length () + 2;
      // scan for parts and read them
      while ((maxParts == -1) || (parts.size() < maxParts))
      {
        // do not clear lineData forcing readLine to operate on lineData
        mReader.setClearBuffer (false);
        // read until end of the line
        mReader.readUntil (lineTerminator);
        // return line containing boundary for this part
        byte[] line = mReader.readLine ();
        if (line.length == 0 && isAllowBlankLineBeforeHeaders())
        {
          line = mReader.readLine ();
          // prefix a line break unless the line starts with "--" or a line break
          if (line.length > 0 && !ByteBuilder.startsWith(line, StringUtil.toBytes("--")) && !ByteBuilder.startsWith(
        		  line, lineBreak))
          {
            ByteBuilder bw = new ByteBuilder (lineBreak);
            bw.append (line);
            line = bw.toByteArray();
          }
        }
        // The text right after a boundary starting with "--" marks the closing delimiter, so no
        // more parts follow.
        if(ByteBuilder.startsWith(line, StringUtil.toBytes("--")))
          // no more parts
          break;
        part = createPart();
        // preserve white space in preamble
        if (ByteBuilder.startsWith(line, lineBreak))
        {
          ByteBuilder sw = new ByteBuilder ();
          sw.writeRange (line, 2, line.length-2);
          sw.append (lineBreak);
          preamble = sw.toByteArray();
        }
        else
          preamble = emptyBytes;
        parseHeaders (part);
        // record positions and level
        part.startPosition = mReader.getPosition();
        // clear lineData forcing long read
        mReader.setClearBuffer (true);
        // read until next boundary found
        mReader.readUntil (StringUtil.encode(boundaryLine));
        // if not found, abort
        if (!mReader.isFound())
		if (isAllowMissingBoundary()) {
        	part.contentLength = mReader.getPosition() - part.startPosition;
	        // add part to collection
	        addPart(part);
			break;
        } else
			throw (new MimeException(282, "No MIME-boundary found."));
        // The boundary line and its two leading dashes are excluded from the part length.
        part.contentLength = (mReader.getPosition() - part.startPosition) - boundaryLen;
        // add part to collection
        addPart(part);
        // get next part of entity
      }
    }
    else
    {
      rootPart.contentLength = streamSize - rootPart.startPosition;
      // use root part instead
      parts.add(rootPart);
    }
    // reposition to marked position
    try
    {
		// The stream is put back to the marked start, or moved back by the number of bytes read.
		if(inputStream.markSupported())
			inputStream.reset();
		else
			inputStream.skip(-mReader.getReadCount());
    }
    catch (IOException ex)
    {
      throw (new MimeException(ex));
    }
  }
  // ===================================
  // Begin data members
  // ===================================
  private boolean requireVersionHeader;

  /**
   * No maxParts check is made here.
   */
  public void addPart(MimePart part) {
	  parts.add(part);
  }
}

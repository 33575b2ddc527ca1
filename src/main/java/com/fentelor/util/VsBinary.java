package com.fentelor.util;

import java.io.IOException;
import java.io.Serializable;

/**
 * Implements a Binary Buffer.
 * <p>
 * Purpose: The purpose of this class is to treat a binary byte array as a file stream. That is, we got a byte array from
 * somewhere, call it binary file, and we want to read the binary file in bits or bytes instead of dealing with it as a
 * single byte array. The methods for this class work just like a random file access, that is, we set the length of the
 * binary (file) either up front or as it needs to expand, put data in random locations or in a sequential manner, and
 * pull data out from random locations or in a sequential manner.
 * <p>
 * Also, since certain users (such as C or C++) still use the array style pointer access model, this class has a rewind
 * function so if you use one of the access methods in sequential mode and you want to start back at the beginning do a
 * rewind.
 * <p>
 * NOTE! If you are using VsBinary with the constrained binary dictionary format the buffer is usually prefaced with an
 * integer (4 bytes) containing the length of the buffer. If this is the case skip the first 4 bytes.
 */
public class VsBinary implements Serializable
{

	/** Length of the current binary buffer being manipulated */
	private int		ioLen;
	/** Index of current read (entry point). */
	private int		ioIdx;
	
	/** The underlying byte buffer */
	private byte data[];

	/**
	 * Create a new VsBinary object
	 */
	public VsBinary()
	{
		// The default object has no array at all: data is null, and getBinary() returns null until
		// the length is set.
		ioIdx = 0;
		setLength(0);	// Set size to zero. This will also set ioLen set 0 and
						// the buffer to null.
	}

	/**
	 * Create a new VsBinary object
	 * 
	 * @param len
	 *            Length of the VsBinary object to be created
	 */
	public VsBinary(int len)						
	{
		// A negative len throws NegativeArraySizeException.
		ioIdx=0;
		ioLen = len;
		data = new byte[ioLen];
		for (int i=0; i<ioLen; i++)
			data[i] = 0;
	}
	
	/**
	 * Create a new VsBinary object
	 * 
	 * @param buf
	 *            byte[] to be used as the data source.
	 */
	public VsBinary(byte[] buf)					
	{
		// This constructor shares buf, so writes through either reference show up in both.
		this(buf,true);
	}
	
	/**
	 * Create a new VsBinary object
	 * 
	 * @param buf
	 *            byte[] to be used as the data source.
	 * @param share
	 *            Flag indicating if this VsBinary should share its internal byte array with the source or should copy the
	 *            source array.
	 */
	public VsBinary(byte[] buf, boolean share) {
		// With share set, this object and the caller use one array. Without it, a full copy is
		// made. A null array, as TDictionary reads an empty binary, gives an empty buffer.
		ioIdx = 0;
		ioLen = (buf == null) ? 0 : buf.length;
		if (!share && buf != null) {
			data = new byte[ioLen];
			for (int i = 0; i < ioLen; i++)
				data[i] = buf[i];
		} else
			data = buf;
	}
	
	/**
	 * Create a new VsBinary object
	 * 
	 * @param buf
	 *            Byte array source
	 * @param len
	 *            Length of the byte array to be used
	 */
	public VsBinary(byte buf[], int len)	
	{
		
		this(buf,len,0);
	}

	/**
	 * Create a new VsBinary object
	 * 
	 * @param buf
	 *            Byte array source
	 * @param len
	 *            Length of the byte array to be used
	 * @param offset
	 *            Offset in the byte array to start the copy. The current pointer is set to the start of the source passed.
	 */
	public VsBinary(byte buf[], int len, int offset)	
	{
		// Copies len bytes starting at buf[offset]. The cursor is 0 at the start of the copy, not
		// at offset.
		ioIdx = 0;
		ioLen = len;
		data = new byte[ioLen];
		for (int i=0; i<ioLen; i++)
			data[i] = buf[i+offset];		
	}

	/**
	 * Set the current buffer point back to byte 0.
	 */
	public void rewind()
	{
		ioIdx = 0;
	}

	/**
	 * Set the current length of the VsBinary and re-create or resize the internal byte array as needed.
	 * @param newlen New length of the byte array to be created in this VsBinary object.
	 */
	public void setLength(int newlen) {
		if (newlen == 0) {
			data = null;
			ioIdx = 0; // If we are at size zero, set pointer 0 as well.
			ioLen = 0;
		} else {
			if (newlen != ioLen) {
				byte newbuf[] = new byte[newlen];
				if (ioLen > newlen) // We are shrinking the binary.
				{
					for (int i = 0; i < newlen; i++)
						newbuf[i] = data[i];
					// The cursor is pulled back to the new end only when it lies past it; a cursor
					// exactly at the end stays.
					if (ioIdx > newlen)
						ioIdx = newlen;
				} else {
					int i = 0;
					for (i = 0; i < ioLen; i++)
						newbuf[i] = data[i];
					for (; i < newlen; i++)
						newbuf[i] = 0;
				}
				ioLen = newlen;
				data = newbuf;
			}
		}
	}

	/**
	 * Get the current length of this VsBinary object.
	 * @return Current length of this VsBinary object.
	 */
	public int getLength()					
	{
		return ioLen;
	}
	
	/**
	 * Set the internal byte array new byte array. Note that the Length of this VsBinary instance is set by the passed in byte array and
	 * the current buffer location is reset to 0.
	 * @param buf Byte array to be associated with this VsBinary instance. 
	 */
	public void setBinary(byte[] buf)					// Set the Binary
	{
		// The array is taken as is, not copied, and the cursor restarts at 0.
		ioLen = buf.length;
		data = buf;
		ioIdx = 0;
	}

	/**
	 * Get the underlying byte array.
	 * @return Byte array.
	 */
	public byte[] getBinary()					
	{
		// This is the internal array itself, so writes to it change this buffer. It is null after
		// setLength(0).
		return data;
	}
	
	/**
	 * Return the buffer encoded as a string by BaseConversion.HascRecode.
	 */
	public String toString()
	{
		return BaseConversion.HascRecode(data);
	}

	/**
	 * Initialize a portion of the buffer with the given byte value.
	 * @param offset Offset into the buffer to start initializing.
	 * @param value Value to initialize the buffer portion with.
	 * @param count Count of bytes to initialize.
	 */
	public void initByte( int offset, byte value, int count)
	{
		// The range is clipped at the buffer end. A count of 0 or less writes nothing.
		int max = offset + count;
		if(max > ioLen)
			max = ioLen;
			
		for(int i=offset; i<max; i++)
			data[i] = value;
	}
	
	/**
	 * Put a short value into the buffer.
	 * @param offset Offset in the buffer for putting the short value.
	 * @param ret Short to be placed in the buffer location.
	 * @throws IOException Exception thrown when trying to put beyond the end of
	 *             the buffer.
	 */
	public void putShort(int offset, short ret) throws IOException	// Put an short(s) into the buffer at specific offset.
	{
		// Check to see that if we get this long a status we will go beyond the end.
		if(offset + 2 > ioLen) 
			throw new IOException(EOF);
		// Stored most significant byte first: 0x1234 becomes 12 34.
		data[offset] = (byte)((ret >> 8) & 0xff);
		data[offset+1] = (byte)(ret & 0xff);
		// Every put and get, even one given an explicit offset, advances the sequential cursor by
		// its size. For example, getInt(100) from cursor 0 leaves the cursor at 4.
		ioIdx += 2;
	}
	
	/**
	 * Put a short value into the buffer at its current location. The current location pointer is incremented by 2.
	 * @param ret Short to be placed in the buffer.
	 * @throws IOException Exception thrown when putting beyond the end of
	 *             the buffer.
	 */
	public void putShort(short ret) throws IOException	// Put an short(s) into the buffer at the current location.
	{
		  putShort(ioIdx,ret);
	}
	
	/**
	 * Put a int value into the buffer.
	 * @param offset Offset in the buffer for putting the int value.
	 * @param ret Int to be placed in the buffer location.
	 * @throws IOException Exception thrown when trying to put beyond the end of
	 *             the buffer.
	 */
	public void putInt(int offset, int ret) throws IOException	// Put an int(s) into the buffer at specific offset.
	{
		// Check to see that if we get this long a status we will go beyond the end.
		if(offset + 4 > ioLen) 
			throw new IOException(EOF);
		// Big-endian: 258 becomes 00 00 01 02.
		data[offset] = (byte)((ret >> 24) & 0xff);
		data[offset+1] = (byte)((ret >> 16) & 0xff);
		data[offset+2] = (byte)((ret >> 8) & 0xff);
		data[offset+3] = (byte)(ret & 0xff);
		ioIdx += 4;
	}
	
	/**
	 * Put a int value into the buffer at its current location. The current location pointer is incremented by 4.
	 * @param ret Int to be placed in the buffer.
	 * @throws IOException Exception thrown when putting beyond the end of
	 *             the buffer.
	 */
	public void putInt(int ret) throws IOException	// Put an int(s) into the buffer at the current location.
	{
		  putInt(ioIdx,ret);
	}
	
	/**
	 * Put a byte value into the buffer at a specific offset.
	 * @param offset Offset in the buffer for putting the byte value.
	 * @param ret Byte to be placed in the buffer location.
	 * @throws IOException Exception thrown when trying to put beyond the end of
	 *             the buffer.
	 */
	public void putByte(int offset, byte ret) throws IOException	// Put an byte(s) into the buffer at specific offset.
	{
		// Check to see that if we get this long a status we will go beyond the end.
		if(offset + 1 > ioLen) 
			throw new IOException(EOF);
		data[offset] = ret;
		ioIdx++;
	}
	
	/**
	 * Put a byte value into the buffer at the current location. The current location pointer is incremented by 1.
	 * @param ret Byte to be placed in the buffer.
	 * @throws IOException Exception thrown when putting beyond the end of
	 *             the buffer.
	 */
	public void putByte(byte ret) throws IOException	// Put an byte(s) into the buffer at the current location.
	{
		  putByte(ioIdx,ret);
	}
	
	/**
	 * Put byte(s) into the this instance byte array at a specific location.
	 * @param offset Offset in the buffer for putting the byte values.
	 * @param bytes Byte array from which the data is obtained.
	 * @param sz Number of bytes to copy from the source byte array bytes.
	 * @throws IOException Exception thrown when trying to put beyond the end of
	 *             the buffer.
	 */
	public void putBytes(int offset, byte[] bytes, int sz) throws IOException
	{
		// Check to see that if we get this long a status we will go beyond the end.
		if(offset + sz > ioLen) 
			throw new IOException(EOF);
		for (int i=0; i<sz; i++)
			data[offset+i] = bytes[i];
		ioIdx += sz;
	}
	
	/**
	 * Put byte(s) into the this instance byte array at the current location. The current location pointer is incremented
	 * by the number of bytes put by this call.
	 * @param bytes Byte array from which the data is obtained.
	 * @param sz Number of bytes to copy from the source byte array bytes.
	 * @throws IOException Exception thrown when putting beyond the end of
	 *             the buffer.
	 */
	public void putBytes(byte[] bytes, int sz) throws IOException
	{
		  putBytes(ioIdx,bytes,sz);
	}

	/**
	 * Get a short value from the buffer at a specific location.
	 * @param offset Offset in the buffer to get the short value.
	 * @return Short value.
	 * @throws IOException Exception thrown when trying to get beyond the end of   the buffer.
	 */
	public short getShort(int offset) throws IOException	// Get an short(s) from the buffer at an offset.
	{
		short rc = 0;

		// Check to see if we can access this long a value.
		if(offset + 2 > ioLen) 
			throw new IOException(EOF);
		// Each byte is masked before the shift so its sign does not spread into the high bits. FF
		// 01 gives (short)0xFF01, which is -255.
		rc = (short)(((0xff &(data[offset])) << 8) | (0xff & (data[offset+1])));
		ioIdx += 2; // Update the pointer.
		return rc;
	}
	
	/**
	 * Get a short value from the buffer at its current location. The current location pointer is incremented by 2.
	 * @return Short value.
	 * @throws IOException Exception thrown when getting beyond the end of
	 *             the buffer.
	 */
	public short getShort() throws IOException	// Get an short(s) from the buffer at the current location.
	{
		  return getShort(ioIdx);
	}
	
	/**
	 * Get a int value from the buffer at a specific location.
	 * @param offset Offset in the buffer to get the int value.
	 * @return Int value.
	 * @throws IOException Exception thrown when trying to get beyond the end of   the buffer.
	 */
	public int getInt(int offset) throws IOException	// Get an int(s) from the buffer at an offset.
	{
		int rc = 0;

		if(offset + 4 > ioLen) 
			throw new IOException(EOF);
		// 00 00 01 02 reads as 258. A top byte of 0x80 or more gives a negative int.
		rc = ((0xff &(data[offset])) << 24) | 
			 ((0xff &(data[offset+1])) << 16) | 
			 ((0xff &(data[offset+2])) << 8) | 
			  (0xff &(data[offset+3]));
		ioIdx += 4; // Update the pointer.
		return rc;
	}
	
	/**
	 * Get a int value from the buffer at its current location. The current location pointer is incremented by 4.
	 * @return Int value.
	 * @throws IOException Exception thrown when getting beyond the end of
	 *             the buffer.
	 */
	public int getInt() throws IOException	// Get an int(s) from the buffer at the current location.
	{
		  return getInt(ioIdx);
	}
	
	/**
	 * Get byte value from the buffer at a specific location.
	 * @param offset Offset in the buffer to get the byte value.
	 * @return Byte value.
	 * @throws IOException Exception thrown when trying to get beyond the end of   the buffer.
	 */
	public byte getByte(int offset) throws IOException	// Get an byte(s) from the buffer at an offset.
	{
		byte rc;
		
		// Check to see that if we get this long a status we will go beyond the end.
		if(offset + 1 > ioLen) 
			throw new IOException(EOF);
		ioIdx++;
		rc = data[offset];
		return rc;
	}
	
	/**
	 * Get byte value from the buffer at the current location. The current location pointer is incremented by 1.
	 * @return Byte value.
	 * @throws IOException Exception thrown when getting beyond the end of
	 *             the buffer.
	 */
	public byte getByte() throws IOException	// Get an byte(s) from the buffer at the current location.
	{
		  return getByte(ioIdx);
	}
	
	/**
	 * Get byte(s) from the buffer at a specific location.
	 * @param offset Offeset in the buffer to get the byte values.
	 * @param sz  Number of bytes to get starting at location pointed to by offset. 
	 * @return Byte array of the byte values retrieved.
	 * @throws IOException Exception thrown when trying to get beyond the end of   the buffer.
	 */
	public byte[] getBytes(int offset, int sz) throws IOException
	{
		byte rc[];
		
		// Check to see that if we get this long a status we will go beyond the end.
		if(offset < 0 || sz < 0 || sz > ioLen - offset) 
			throw new IOException(EOF);
		// The result is a new array, independent of this buffer.
		rc = new byte[sz];
		for ( int i=0; i < sz; i++)
			rc[i] =  data[offset + i];
		ioIdx += sz; // Update the pointer.
		return rc;
	}

	/**
	 * Get byte(s) from the buffer at the current location. The current location pointer is incremented by sz bytes.
	 * @param sz  Number of bytes to get starting at current location. 
	 * @return Byte array of the byte values retrieved.
	 * @throws IOException Exception thrown when getting beyond the end of
	 *             the buffer.
	 */
	public byte[] getBytes(int sz) throws IOException
	{
		  return getBytes(ioIdx,sz);
	}

	protected void finalize() throws Throwable
	{
		this.data = null;
		super.finalize();
	}

	private static final String EOF = "EOVsBinary";			// End of stream indicator
};

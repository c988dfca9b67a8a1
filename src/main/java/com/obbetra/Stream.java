package com.obbetra;

/**
* A stream of bytes that a caller hands in, to be read from or written to.
*/
public interface Stream
{
    /**
    * Reads the next bytes of the stream into buffer.
    *@return  The number of bytes read, -1 at the end of the stream.
    */
    int read(byte[] buffer);

    /**
    * Writes the bytes of buffer to the stream.
    *@return  false if they have not been written.
    */
    boolean write(byte[] buffer);
}

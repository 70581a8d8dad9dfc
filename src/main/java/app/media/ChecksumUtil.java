package app.media;

/**
 * Implements computation of Adler-32 checksums.
 */
final
class ChecksumUtil {

	/**
	 * Updates the checksum with the given arguments.
	 * @param adler the initial checksum (adler32)
	 * @param buffer an array of bytes
	 * @param offset the start index of buffer to be updated with,
	 * 			must be non-negative and no larger than
	 * 			buffer.length
	 * @param len the number of data bytes to use for the update,
	 * 			must be non-negative and no larger than buffer.length - offset
	 * @return the current checksum
	 */
    static
    long update( long adler, byte[] buffer, int offset, int len ) {

	if ( buffer == null ) {
	    return 1L;
	}
	
	long s1 = adler & 0xffff;
	long s2 = (adler >> 16) & 0xffff;
	int k;
	
	while ( len > 0 ) {
	    k = (len < 5552) ? len : 5552;
	    len -= k;
	    while ( k >= 16 ) {
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		s1 += buffer[ offset++ ] & 0xff;
		s2 += s1;
		k -= 16;
	    }
	    if ( k != 0 ) {
		do {
		    s1 += buffer[ offset++ ] & 0xff;
		    s2 += s1;
		} while ( --k != 0 );
	    }
	    s1 %= 65521L;
	    s2 %= 65521L;
	}

	return (s2 << 16) | s1;
    }
}

package org.evsazo.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * A {@link java.io.File File} type class that "reserves" the file by holding an exclusive lock
 * on its channel for as long as the reservation lasts.
 * 
 * @note         The lock is given up and the file closed by {@link #release()}.
 */
public class ReservedFile extends File
{
	private static Logger log = LoggerFactory.getLogger ( ReservedFile.class );

	// from File:
	private static final long serialVersionUID = 1L;

    private RandomAccessFile raf;
    private FileLock lock;
    
    // helper
	private String reserve_token = null;
	private Instant taken_at = null;

	/**
	 * Gets the token assigned to this reservation
	 * @return the token assigned to this reservation
	 */
	public String getToken ()
	{
		return reserve_token;
	}
	
	/**
	 * Gets the time when this file was reserved
	 * @return the time when this file was reserved
	 */
	public Instant getTakenAt ()
	{
		return taken_at;
	}
	
	/**
	 * Reports the time elapsed since acquiring the file
	 * 
	 * @return	the duration elapsed since time obtained - active time
	 * @see		#getTakenAt()
	 */
	public Duration elapsedSince()
	{
		// taken_at is set in the constructor before it returns, so it is non-null here.
		return Duration.between ( taken_at, Instant.now () );
	}

	/**
	 * Checks if the file has been maintained in a "reserved" state for over {@code timeout} seconds
	 * 
	 * @param timeout	the timeout interval (in seconds) for this check
	 * @return	{@code true} if this reserved file's duration of being reserved has exceeded the timeout
	 */
	public boolean shouldRelease (long timeout)
	{
		// getSeconds() keeps only whole seconds. With timeout 30, 29.9 s elapsed gives false and
		// 30.0 s gives true. A timeout of 0 or less is always true.
		return (elapsedSince ().getSeconds () >= timeout);
	}
	
    
    /**
     * Resets this reserved {@link File} (truncates contents to 0)
     * @throws IOException 
     */
    public void clean () throws IOException
    {
    	// Truncates to zero length. If the file pointer was past the new length, it is moved back
    	// to 0.
    	raf.setLength ( 0 );
    }
	
    /**
     *  Releases the channel's lock of the file thus allowing other process to use it,
     *  then closes the underlying file.
     *  <p> Calling this method again after the channel has been closed fails with
     *  a {@link ClosedChannelException}. </p>
     * @throws IOException
     * @see FileLock
     */
    public void release () throws IOException
    {
    	try 
    	{
			// The lock must be released before raf.close(). Closing the file also closes the
			// channel, and a later lock.release() then throws ClosedChannelException.
			lock.release();
			LogWrapper.log (log, Level.DEBUG, "successfully released channel lock for " + this.getAbsolutePath());
    	}
    	catch (ClosedChannelException exc)
    	{
			LogWrapper.log (log, Level.ERROR, "lock-acquiring channel for " + this.getName() + " has already been closed");
			throw exc;
    	}

    	// close the underlying file
	    raf.close();
    }    
    
    /**
     * Gets an InputStream wrapping the file lock channel
     * @return an InputStream reading from the locked channel
     */
    public InputStream getInputStream ()
    {
    	// Both streams use the same locked channel, so reads and writes through either one move
    	// one shared file position.
    	return new ChannelProtectedInputStream( Channels.newInputStream(lock.channel()) );
    }
    
    /**
     * Gets an OutputStream wrapping the file lock channel
     * @return an OutputStream writing to the locked channel
     */
    public OutputStream getOutputStream ()
    {
    	return new ChannelProtectedOutputStream( Channels.newOutputStream(lock.channel()) );
    }

    protected ReservedFile (String path, String token) throws IOException 
    {
        super(path);

        // open the file and acquire the lock on it (no other process can access the file unless the lock is released)
        raf = new RandomAccessFile (this, "rw");
	    try
	    {
	        // lock() blocks until no other process holds an overlapping lock, and the lock is
	        // exclusive because the channel was opened "rw". The token and time are set only after
	        // the lock is held, so every constructed instance has both.
	        lock = raf.getChannel().lock();
	    	reserve_token = token;
		    taken_at = Instant.now ();
			LogWrapper.log (log, Level.DEBUG, "successfully acquired channel lock for " + this.getAbsolutePath());
	    }
	    catch (Exception exc)
	    {
			LogWrapper.logException (log, exc);
			LogWrapper.log (log, Level.ERROR, token + " - Failed acquiring channel lock for `" + path + "`");
			// On a failed lock the file is closed before rethrowing, so no open handle outlives
			// the failed constructor.
			raf.close();
			throw exc;
	    }
    }
}

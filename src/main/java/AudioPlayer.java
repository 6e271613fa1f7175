import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 *  Plays game audio. In particular, MIDI files in the music loop.
 */
public final class AudioPlayer implements PlayerListener
{
    private Player midiPlayer = null;

    // Any sound effects we play
    private Player sfxPlayer = null;

    // Raw MIDI data for each track.
    private byte[][] midiData;

    /**
     * Index of the track to switch to. It only takes effect when startPendingTrack copies it into
     * currentTrack.
     */
    private int pendingTrack = 0;

    private AdventureCanvas canvas = null;

    /**
     * -1 means nothing waits to be started. playCurrentTrack resets it to -1 after a successful
     * start, so repeated calls do not restart the same track.
     */
    private int currentTrack = -1;

    /**
     *  Load the MIDI tracks into array midiData.
     */
    public final void loadMidiTracks()
    {
        try
        {
            // Eight track slots are allocated. A track whose resource fails to read stays null,
            // and playing that index would then fail when the stream is built.
            midiData = new byte[8][];
            for( int track = 0; track < 8; ++track )
            {
                byte[] data = readResourceBytes( "/snd/" + track + ".mid" );
                if( data != null ) midiData[track] = data;
            }
        }
        catch( Exception e )
        {
            System.out.println( e.toString() );
        }
    }

    /**
     *  Stop any playing MIDI and make the pending track the current one.
     */
    public final void startPendingTrack()
    {
        System.out.println( "C" );
        stopMidi();
        currentTrack = pendingTrack;
    }

    /**
     * Stop any playing midi file. Play the current track in a loop.
     */
    public final void playCurrentTrack()
    {
        // With music disabled, any queued track is dropped rather than kept for later.
        if( canvas.soundOff )
        {
            currentTrack = -1;
        }
        if( currentTrack != -1 )
        {
            try
            {
                System.out.println( "A" );
                // First, stop any playing MIDI
                if( midiPlayer != null )
                {
                    midiPlayer.stop();
                    midiPlayer.deallocate();
                }
                // A fresh player is built from the cached bytes on every start, because the
                // previous one has been deallocated.
                ByteArrayInputStream bais = new ByteArrayInputStream( midiData[currentTrack] );
                midiPlayer = Manager.createPlayer( bais, "audio/midi" );
                midiPlayer.realize();
                // Realize must come before getControl, since controls are not guaranteed to exist
                // before that state.
                VolumeControl vc = (VolumeControl) midiPlayer.getControl( "VolumeControl" );
                vc.setLevel( 70 );
                // A loop count of -1 repeats the track until the player is stopped.
                midiPlayer.setLoopCount( -1 );
                midiPlayer.start();
                currentTrack = -1;
            }
            catch( MediaException e )
            {
                e.printStackTrace();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Play a wave sound effect once.
     * 
     * @param filename
     *            Basename of the wave file to be played.
     */
    public final void playSoundEffect( String filename )
    {
        try
        {
            final String name = "/snd/" + filename + ".wav";
            sfxPlayer = Manager.createPlayer( getClass().getResourceAsStream( name ), "audio/x-wav" );
            // Each effect's player, and with it its stream, is closed by playerUpdate when it
            // reports the end of its effect, not here, where the effect before may still be ending.
            sfxPlayer.addPlayerListener( this );
            sfxPlayer.prefetch();
            // prefetch already passes through REALIZED, so this only runs if the player ends up in
            // some other state.
            if( sfxPlayer.getState() != Player.REALIZED ) sfxPlayer.realize();
            VolumeControl vc = (VolumeControl) sfxPlayer.getControl( "VolumeControl" );
            if( vc != null ) vc.setLevel( 100 );
            if( sfxPlayer.getState() != Player.STARTED )
            {
                sfxPlayer.setLoopCount( 1 );
                sfxPlayer.start();
            }
        }
        catch( MediaException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Close a sound effect's player once it has played to the end.
     */
    public final void playerUpdate( Player player, String event, Object eventData )
    {
        if( PlayerListener.END_OF_MEDIA.equals( event ) ) player.close();
    }

    /**
     * Stops, releases and closes the music player, then clears the field so later calls do
     * nothing.
     */
    public final void stopMidi()
    {
        try
        {
            if( midiPlayer != null )
            {
                System.out.println( "D" );
                midiPlayer.stop();
                midiPlayer.deallocate();
                // After close the player cannot be reused, which is why the field is set to null.
                midiPlayer.close();
                midiPlayer = null;
            }
        }
        catch( MediaException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Set the next MIDI track to play.
     * 
     * @param next
     *            Index (0-n) of the next track to play.
     */
    public final void setPendingTrack( int next )
    {
        System.out.println( "E" );
        pendingTrack = next;
    }

    /**
     * Read a byte array from a file on the resource path.
     * 
     * @param filename
     *            Pathname to read from.
     * @return A byte array representing the file, or null for failure.
     */
    private byte[] readResourceBytes( String filename )
    {
        try
        {
            InputStream is = getClass().getResourceAsStream( filename );
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try
            {
                // Reads one byte at a time until read returns -1 at end of stream.
                for( int b = is.read(); b >= 0; b = is.read() )
                {
                    os.write( b );
                }
            }
            finally
            {
                is.close();
            }
            return os.toByteArray();
        }
        catch( Exception e )
        {
        }
        return null;
    }

    public AudioPlayer( AdventureCanvas canvas )
    {
        this.canvas = canvas;
    }
}

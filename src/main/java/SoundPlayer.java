/*
 * Plays a comma-separated playlist of audio resources one file at a time. The player, the file
 * list and the index are static, so only one player runs at a time. create splits the list, and
 * setResourceDir must be called before play so that paths resolve. play picks a MIME type from the
 * last four characters of the name, then realizes, prefetches, listens to and starts the player.
 * When a file ends, the listener advances the index and wraps around, provided the list holds more
 * than one file.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
  implements PlayerListener
{
  private static String resourceDir = null;
  
  private static String[] files = null;
  private static int index = 0;
  
  public static String playlist = null;
  private static Player player = null;
  
  /**
   * Makes play return early while a player runs; only stopPlayer clears it.
   */
  private static boolean playing = false;

  public int count;

  private SoundPlayer(String p)
  {
    playlist = p;
    
    count = 1;
    for (int i = playlist.length() - 1; i > 0; i--)
    {
      if (playlist.charAt(i) == ',')
      {
        count++;
      }
    }
    
    files = new String[count];
    int f = count - 1;
    int b = playlist.length();    
    for (int i = playlist.length() - 1; i >= 0; i--)
    {
      if (playlist.charAt(i) == ',')
      {
        files[f] = playlist.substring(i + 1, b);
        b = i;
        f--;
      }
    }
    files[0] = playlist.substring(0, b);
    
    playing = false;
  }
  
  public static void setResourceDir(String d)
  {
    // For example, "sound" becomes "/sound/".
    resourceDir = "/" + d + "/";
  }
  
  public static SoundPlayer create(String p)
  {
    return new SoundPlayer(p);
  }
  
  /**
   * Each release step has its own try, so a failure in stop does not skip deallocate or close.
   */
  public static void stopPlayer()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e) {}
      try
      {
        player.deallocate();
      }
      catch (Exception e) {}
      try
      {
        player.close();
      }
      catch (Exception e) {}
    }
    player = null;
    playing = false;
  }
  
  public final void play()
  {
    if (playing) return;
    
    // The last four characters let both ".mid" and "midi" match, e.g. "song.MIDI" gives "midi".
    String ext = files[index].toLowerCase().substring(files[index].length() - 4);
    if (ext.equals(".mid") || ext.equals("midi"))
    {
      try
      {
        player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceDir + files[index]), "audio/midi");
      }
      catch (Exception e) {}
    }
    else if (ext.equals(".xmf") || ext.equals("mxmf"))
    {
      // XMF is tried with three MIME types in turn until one is accepted.
      try
      {
        player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceDir + files[index]), "audio/xmf");
      }
      catch (Exception e1)
      {
        try
        {
          player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceDir + files[index]), "audio/mobile-xmf");
        }
        catch (Exception e2)
        {
          try
          {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceDir + files[index]), "audio/vnd.nokia.mobile-xmf");
          }
          catch (Exception e3) {}
        }
      }    
    }
    else if (ext.equals(".mp3") || ext.equals("mpeg"))
    {
      try
      {
        player = Manager.createPlayer(this.getClass().getResourceAsStream(resourceDir + files[index]), "audio/mpeg");
      }
      catch (Exception e4)
      {
        System.out.println("No no: " + e4.toString());
      }
    }
    // Failures to realize or prefetch are only logged, and start is still attempted.
    try
    {
      player.realize();
    }
    catch (Exception e)
    {
      System.out.println("Kunne ikke realize player: " + e.toString());
    }
    try
    {
      player.prefetch();
    }
    catch (Exception e)
    {
      System.out.println("Kunne ikke prefetche player: " + e.toString());
    }
    try
    {
      // Registering this object routes end-of-media events to playerUpdate.
      player.addPlayerListener(this);
    }
    catch (Exception e) {}
    try
    {
      player.start();
      playing = true;
    }
    catch (Exception e)
    {
      System.out.println("Kunne ikke starte player: " + e.toString());
    }
  }
  
  public final void playerUpdate(Player p, String event, Object data)
  {
    if (event.equals(PlayerListener.END_OF_MEDIA))
    {
      // With a single file nothing happens at the end, and playing stays true until stopPlayer
      // runs.
      if (count > 1)
      {
        // stopPlayer clears playing, which play needs in order to start again. For example, index
        // 2 of 3 wraps to 0.
        stopPlayer();
        index++;
        if (index >= count) index = 0;
        play();
      }
    }
  }

  /**
   * Takes effect on the next play.
   */
  public static void setIndex(int i)
  {
    index = i;
  }  
}

/*
 * Wraps one AudioClip per sound. The static currentClip tracks the clip last started, so play
 * first stops any other clip and toggleSound silences whatever is playing. If construction fails,
 * clip stays null and play and stop do nothing.
 */
import com.samsung.util.AudioClip;

public class SoundPlayer{
	
	
	public static boolean soundEnabled = true;
    private static AudioClip currentClip;
	public String soundPath = "";
		
	private AudioClip clip = null;
	
	public static void stopCurrent(){
		if(currentClip != null)		
		{
			currentClip.stop();
			currentClip = null;
		}
	}

	public static void toggleSound(){
		soundEnabled = !soundEnabled;
		stopCurrent();
	}

	public SoundPlayer(String path)    {

		try{ 
			clip = new AudioClip( 1, path );
            }catch (Exception e){
			// eat exception
			}
    }


	public final void play() {
			if (clip == null || !soundEnabled)
				return;
			// Only one clip plays at a time.
			stopCurrent();
			
			if(soundEnabled) {
				clip.stop();
				}
						
			// play once at volume 5
			clip.play( 1, 5 );
			currentClip = clip;	
		}

		
	public void stop() {
	   if( clip != null ) {
		clip.stop();
		currentClip = null;
		}
	}

}

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;

/** A test class that starts Midlet once in the headless phone and owns every frame of its tests. */
public abstract class PhoneTest {

	@Rule
	public TestRule frames = Phone.ownFrames();

	/**
	 * Static, so JUnit runs it once for each test class.
	 */
	@BeforeClass
	public static void start() {
		Phone.start();
	}
}

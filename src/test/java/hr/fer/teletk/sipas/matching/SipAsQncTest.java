package hr.fer.teletk.sipas.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * SipAsQnc's rules; the profiles come from SimulatedResponses/ in the working folder.
 */
public class SipAsQncTest {

	/**
	 * JUnit builds a new test object for each test method, so each test gets its own instance and
	 * none share state through it.
	 */
	private final SipAsQnc sipAsQnc = new SipAsQnc(null, "<?xml version=\"1.0\"?><client/>",
			"v=0\n<?xml version=\"1.0\"?>\n<service/>\n<?xml version=\"1.0\"?>\n<service/>", "video", "127.0.0.1");

	private static String simulated(String name) throws Exception {
		// The whole file is read with the platform's default charset and compared as it is, line
		// endings included.
		return new String(Files.readAllBytes(Paths.get("SimulatedResponses", name + ".txt")));
	}

	@Test
	public void initialSdpRunsFromTheFirstVLineToTheFirstXmlHeader() {
		// CRLF becomes LF here, and the header line before "v=0" and everything from the XML
		// declaration on are dropped.
		assertEquals("v=0\no=x\nm=audio 4000 RTP/AVP 0",
				sipAsQnc.determineInitialSdp("Require: 100rel\r\nv=0\r\no=x\r\nm=audio 4000 RTP/AVP 0\r\n<?xml version=\"1.0\"?>\r\n<service/>"));
		assertEquals("v=0\no=x", sipAsQnc.determineInitialSdp("v=0\no=x"));
		assertNull(sipAsQnc.determineInitialSdp("<?xml version=\"1.0\"?>\n<service/>"));
	}

	@Test
	public void finalServiceProfileDependsOnVideo() throws Exception {
		assertEquals(simulated("FinalServiceProfile"), sipAsQnc.getFinalServiceProfile("v=0\nm=video 4002 RTP/AVP 31"));
		// An upper-case "m=VIDEO" line is not taken as video, so this body gets the second
		// profile.
		assertEquals(simulated("FinalServiceProfile2"), sipAsQnc.getFinalServiceProfile("v=0\nm=audio 4000 RTP/AVP 0\nm=VIDEO"));
		assertEquals("", sipAsQnc.getFinalServiceProfile(null));
		assertEquals(simulated("ModifiedServiceProfile"), sipAsQnc.determineModifiedServiceProfile("v=0"));
	}

	@Test
	public void levelOfInterestChoosesTheAdaptedProfile() throws Exception {
		// HIGH wins when both levels appear, and "high" in lower case matches neither, giving the
		// generic profile.
		assertEquals(simulated("AdaptLOIHigh"), sipAsQnc.adaptLOI("LOI:LOW LOI:HIGH"));
		assertEquals(simulated("AdaptLOILow"), sipAsQnc.adaptLOI("LOI:LOW"));
		assertEquals(simulated("AdaptLOI"), sipAsQnc.adaptLOI("LOI:high"));
	}
}

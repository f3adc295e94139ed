package hr.fer.teletk.sipas.matching;

import hr.fer.teletk.sipas.proxy.ProxyOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SipAsQnc 
{
	private Document clientProfile;	//Document object for the UAC profile
	private Document[] serviceProfiles; //Document objects for the UAS profiles
	private ProxyOutput proxyOutput;	//For passing messages back to the user
	
	public void setNewClientProfile(String clientQoS)
	{
		try
		{
			// If parsing throws, this assignment never happens and the previous client profile
			// stays. A body with no XML header also leaves it unchanged, because the parser method
			// returns the field as it stands.
			clientProfile = getClientProfileFromContent(clientQoS);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			if(proxyOutput!=null)
				proxyOutput.showError("Error while trying to create service and " +
				"clientprofiles!...Matching stopped!");
			return;
		}
	};
	
	/**
	 * The client profile is parsed first. If it throws, the service profiles are not parsed at
	 * all. Failures end construction early without throwing, so the instance may hold null
	 * profiles.
	 */
	public SipAsQnc(ProxyOutput proxyOutput, String inviteContent, 
			String sessionProgressContent, String serviceName, String clientIPAddress)
	{
		this.proxyOutput = proxyOutput;
		
		try
		{
			clientProfile = getClientProfileFromContent(inviteContent);
			serviceProfiles = getServiceProfilesFromContent(sessionProgressContent);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			if(proxyOutput!=null)
				proxyOutput.showError("Error while trying to create service and " +
				"clientprofiles!...Matching stopped!");
			return;
		}

		//Debug...
		try
		{
			printDocument("Client profile", clientProfile);
			// This shows the second service profile. With fewer than two, or none, the exception
			// is caught below and only an error message is shown.
			printDocument("Service profile", serviceProfiles[1]);
		}
		catch (Exception ex)
		{
			if(proxyOutput!=null)
				proxyOutput.showError("Error while displaying a service profile!");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Extracts the initial SDP from the session progress content:
	 * everything from the first "v=" line up to the first XML header.
	 * 
	 * @param quality The session progress content
	 * @return The SDP part of the content, or null if it is missing
	 */
	public String determineInitialSdp(String quality) 
	{
		BufferedReader buffReader;
		String line = null;
		String initialSdp = null;
		try
		{
			//Read the content line by line and extract the SDP
			StringReader reader = new StringReader(quality);
			buffReader = new BufferedReader(reader);
			
			//Skip to the start of the SDP part of the message
			line = buffReader.readLine();
			// Lines before the first one starting with "v=" are dropped.
			while(line!=null && !line.startsWith("v="))
				line = buffReader.readLine();
			if(line!=null)
			{
				initialSdp = new String(line);	
			}
			else
			{
				System.out.println("SDP parameters missing!");
				return null;
			}
	
			//Collect the SDP lines until the first XML document begins
			line = buffReader.readLine();
			while(line != null && !line.startsWith("<?xml version=\"1.0\""))
			{
				// Lines are rejoined with "\n" and the last one gets no terminator. For example,
				// "v=0" and "o=x" followed by an XML header line give "v=0\no=x". If no XML header
				// follows, everything to the end is kept.
				initialSdp = initialSdp + "\n" + line;
				line = buffReader.readLine();
			}
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		System.out.println("-------------\n"+"determineInitialSdp: output = \n" + initialSdp);
		return initialSdp;
	}
	
	public String getFinalServiceProfile(String qosVector)
	{
		StringBuffer returnString = new StringBuffer();;
		//The content of FinalServiceProfile.txt (or FinalServiceProfile2.txt without video) is returned
		try
		{
			
			String sdpFile = "SimulatedResponses/FinalServiceProfile.txt";
			// The file depends only on whether the vector contains "m=video", case-sensitive. A
			// null vector throws inside the try and yields an empty string.
			if(!qosVector.contains("m=video"))
				sdpFile = "SimulatedResponses/FinalServiceProfile2.txt";
			// The path is relative to the process working directory. On any failure, the
			// characters read so far are returned, which is empty if the file cannot be opened.
			File file = new File(sdpFile);
			try(FileReader reader = new FileReader(file))
			{
				int charRead = reader.read();
				while(charRead != -1)
				{
					returnString.append((char)charRead);
					charRead = reader.read();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return returnString.toString();
	}
	
	public String determineModifiedServiceProfile(String qosVector)
	{
		StringBuffer returnString = new StringBuffer();;
		//The content of ModifiedServiceProfile.txt is returned
		try
		{
			
			String sdpFile = "SimulatedResponses/ModifiedServiceProfile.txt";
			File file = new File(sdpFile);
			try(FileReader reader = new FileReader(file))
			{
				int charRead = reader.read();
				while(charRead != -1)
				{
					returnString.append((char)charRead);
					charRead = reader.read();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return returnString.toString();
	}
	
	public String adaptLOI(String qosVector)
	{
		StringBuffer returnString = new StringBuffer();;
		//The content of AdaptLOI.txt is returned
		try
		{
			
			String sdpFile = "SimulatedResponses/AdaptLOI.txt";
			// "LOI:HIGH" is tested first, so a vector holding both markers gets the high file.
			// With neither marker, AdaptLOI.txt is used. Matching is case-sensitive.
			if(qosVector.contains("LOI:HIGH"))
				sdpFile = "SimulatedResponses/AdaptLOIHigh.txt";
			else if(qosVector.contains("LOI:LOW"))
				sdpFile = "SimulatedResponses/AdaptLOILow.txt";
			File file = new File(sdpFile);
			try(FileReader reader = new FileReader(file))
			{
				int charRead = reader.read();
				while(charRead != -1)
				{
					returnString.append((char)charRead);
					charRead = reader.read();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return returnString.toString();
	}
	
	/**
	 * Reads the entire INVITE content which should be in following format:
	 * 
	 * 	invite content:= <INVITE message headers>
	 * 					<XML Tag header>		"<?xml version=\"1.0\""
	 * 			   		<XML document>			 (...)
	 * 				
	 * Sucessfully reading the XML Tag header is important because it signifies the start of the XML document
	 * 
	 * @param inviteContent The string representing the entire content of an INVITE response.
	 * @return The client's profile in the form of an XML document
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws DOMException 
	 */
	private Document getClientProfileFromContent(String inviteContent)
			throws IOException, SAXException, DOMException 
	{
		StringReader reader = new StringReader(inviteContent);
		//The XML header is "<?xml version=\"1.0\""
		String header=new String();
		boolean foundHeader = false;
		
		// StringReader ignores the read-ahead limit, so this mark stays usable however many
		// characters the header scan reads. It is set just before each character is read, so when
		// that character is the '<' opening the header, reset() returns exactly to it.
		reader.mark(1);		//We can revert 1 position
		int charRead = reader.read();	//-1 at the end of stream
		while(!foundHeader && charRead != -1)
		{
			//Look for '<'
			if(charRead == '<')
			{
				header = new String();	//Each tag is checked on its own
				charRead = reader.read();
				//The XML Tag is terminated by'>'
				while(charRead != -1 && charRead != '>')
				{
					header = header + (char)charRead;
					charRead = reader.read();
				}
				// Only a tag closed by '>' counts. A '<' that is never closed ends the scan with
				// no header found.
				if(charRead == '>' && header.startsWith("?xml version=\"1.0\""))
					foundHeader = true;
			}
			// Once the header is found, the mark is left on its '<'. Otherwise it moves forward
			// before the next read.
			if(!foundHeader)
				reader.mark(1);
			charRead = reader.read();
		}
		
		//Parse the XML document using Apache's XERCES
		if(foundHeader)
		{
			reader.reset();	//Bring the cursor to the front of the XML document
			DOMParser parser = new DOMParser();
			disableExternalEntities(parser);
			parser.parse(new InputSource(reader));
			clientProfile = parser.getDocument();
		}
			
		//Closes the InputSource as well
		try
		{
			reader.close();
		}catch(NullPointerException npe){npe.printStackTrace();}
		
			
		// Without a header nothing is parsed and the field's current value is returned, which is
		// null on first use.
		return clientProfile;
	}
	
	/**
	 * Reads the entire session progress content
	 * that contains (possibly) several service profiles
	 * aswell as SDP offers of the media servers' sessions
	 * 
	 * the format of the content should be:
	 *  sesision progress content:=  <message headers>
	 *  							<SDP>
	 *  							 (...)
	 *  							<XML Tag header>;						"<?xml version=\"1.0\""
	 *  							<XML service proile>
	 *  							 (...)
	 *  							<XML Tag header>;
	 *  							<XML service profile>
	 *  								(...)
	 *  only the XML format is parsed
	 * 
	 * @param sessionProgressContent
	 * @return An array in which each element is a separate service Document object, or null if there are none
	 * @throws IOException
	 * @throws SAXException
	 * @throws DOMException
	 */
	private Document[] getServiceProfilesFromContent(String sessionProgressContent)
			throws IOException, SAXException, DOMException
	{
		StringReader reader = new StringReader(sessionProgressContent);
		BufferedReader buffreader = new BufferedReader(reader);
		Vector serviceProfiles = new Vector();
		String line = null;
		Document[] serviceDocuments;
		
		line = buffreader.readLine();
		// Everything before the first XML header line, such as message headers and SDP, is
		// skipped. Each later header line starts a new profile.
		while(line != null && !line.startsWith("<?xml version=\"1.0\""))
		{
			line = buffreader.readLine();
		}
		
		String serviceProfile;
		while(line != null)
		{
			serviceProfile = line;
			//Move to the end of the service profile
			line = buffreader.readLine();
			while(line != null && !line.startsWith("<?xml version=\"1.0\""))
			{
				// Lines are joined with "\n", so a tag or text split across lines stays apart.
				serviceProfile = serviceProfile + "\n" + line;
				line = buffreader.readLine();
			}
			serviceProfiles.add(serviceProfile);
		}
		//Main loop finished means that line is null, meaning that there are no more service profiles
			
		
		//Convert each service profile into XML document
		if(serviceProfiles.size() == 0)
			return null;
		
		serviceDocuments =  new Document[serviceProfiles.size()];
		DOMParser parser;
		StringReader profileReader;
		Iterator iterator = serviceProfiles.iterator();
		int i = 0;
		// One parser, configured once, parses every profile in turn. The array keeps the order in
		// which the headers appear. A profile that fails to parse throws, and the documents
		// already built are discarded.
		parser = new DOMParser();
		disableExternalEntities(parser);
		while(iterator.hasNext())
		{
			//Next XML service profile
			profileReader = new StringReader((String)iterator.next());

			//Parse it and extract the DOM Document object
			parser.parse(new InputSource(profileReader));	//Parsing using Apache's XERCES
			serviceDocuments[i] = parser.getDocument();
			i++;
		}
		
		return serviceDocuments;
	}

	/**
	 * Keeps the parser from loading external entities and DTDs
	 * referenced by the received documents.
	 * @param parser Parser to configure
	 * @throws SAXException
	 */
	private static void disableExternalEntities(DOMParser parser) throws SAXException
	{
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	/**
	 * Debugger function for printing the client or service profiles
	 * @param documentName Name of the document displayed to the screen
	 * @param document DOM Document object to be printed
	 * @throws IOException
	 * @throws NullPointerException
	 */
	private void printDocument(String documentName, Document document) 
			throws IOException, NullPointerException 
	{
		StringWriter wrt = new StringWriter();
		XMLSerializer xmlSer = 
			new XMLSerializer( wrt, new OutputFormat("xml", null, true));
		xmlSer.serialize(document);
		String documentString = wrt.getBuffer().toString();
		if(proxyOutput!=null)
			proxyOutput.showMessage("\n"+documentName+":\n"+documentString);
		System.out.println("\n"+documentName+":\n"+documentString);
	}
}

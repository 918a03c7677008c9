/*
 * Collects a type-to-description map from SAX parse events on an XML document. Only "cot" elements
 * are read. A pair is kept only when the first attribute is named "cot" and the third is named
 * "desc". Callers run the parse with this handler and then read getDescriptions.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CotDescriptionHandler extends DefaultHandler {

	private ConcurrentHashMap<String, String> descriptions;

	public CotDescriptionHandler() {
		descriptions = new ConcurrentHashMap<String, String>();
	}

	public ConcurrentHashMap<String, String> getDescriptions() {
		return descriptions;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) {
		
		if (qName.equalsIgnoreCase("cot")) {
	    	// Attributes are matched by position, not by name. For <cot cot="x" a="y" desc="Z">
	    	// the entry x → Z is stored. getQName returns null for a missing index, so elements
	    	// with fewer than three attributes are skipped, and a repeated type overwrites the
	    	// earlier description.
	    	String type = attributes.getQName(0);
	    	String desc = attributes.getQName(2);
		    if ((type != null) && (desc != null) && (type.equalsIgnoreCase("cot")) && (desc.equalsIgnoreCase("desc"))) {
		    	type = attributes.getValue(0);
		    	desc = attributes.getValue(2);
		    	descriptions.put(type, desc);
		    }
		}
	}
}

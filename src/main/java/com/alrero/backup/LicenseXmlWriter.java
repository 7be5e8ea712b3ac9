package com.alrero.backup;

import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.CryptoUtil;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class can write an XML string that represents a list of the license
 * related information. The following is an example:
 * <pre>
 *   <?xml version="1.0" encoding="UTF-8"?>
 *   <license action="" type="" reason="" period="">
 *     <license-key-parameters machine-uid="" product-type="" version-number="" client-type="" >
 *     </license-key-parameters>
 *     <clients>
 *       <os v="" c=""/>
 *       <cpu v="" c=""/>
 *       <ram v="" c=""/>
 *       <hv v="" c=""/>
 *       <tz v="" c=""/>
 *       <bset v="" c=""/>
 *       <dest v="" c=""/>
 *     </clients>
 *   </license>
 * </pre>
 */
public final class LicenseXmlWriter {
	
	/** The source of all the license related information. */
	private LicenseSource source;
	
	/** Constructs a new license xml. */
	public LicenseXmlWriter(LicenseSource aSource) {
		source = aSource;
	}

	/** 
	 * Writes the XML representation to the writer.
	 * <pre>
	 *   <?xml version="1.0" encoding="UTF-8"?>
	 *   <license action="" type="" reason="" period="">
	 *     <license-key-parameters machine-uid="" product-type="" version-number="" client-type="" >
	 *     </license-key-parameters>
	 *     <clients>
	 *       <os v="" c=""/>
	 *       <cpu v="" c=""/>
	 *       <ram v="" c=""/>
	 *       <hv v="" c=""/>
	 *       <tz v="" c=""/>
	 *       <bset v="" c=""/>
	 *       <dest v="" c=""/>
	 *     </clients>
	 *   </license>
	 * </pre>
	 */
	public final void writeXml(Writer aWriter) {
		// A null writer produces no output and raises no error.
		if(aWriter == null)
			return;
		
		try {
			// The record is fetched once, so the period, computer info and usage all come from one
			// snapshot.
			LicenseRecord record = this.source.getRecord();
			StreamResult result = new StreamResult(aWriter);
	
	    	SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
	        TransformerHandler th = stf.newTransformerHandler();
	    	Transformer transformer = th.getTransformer();
	    	// Serialize the XML doc to the writer
	        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        th.setResult(result);
	    	
            // Elements must be opened and closed in strict nesting order; the handler streams
            // output as events arrive.
            th.startDocument();

            AttributesImpl attr = new AttributesImpl();
            
            // Create a root tag named "license"
            attr.addAttribute("", "", "action", "CDATA", this.source.getAction());
            attr.addAttribute("", "", "type", "CDATA", this.source.getType());
            attr.addAttribute("", "", "reason", "CDATA", this.source.getReason());
            attr.addAttribute("", "", "period", "CDATA", record.getPeriod());
            // Each attribute set is copied when its element starts, so a new AttributesImpl is
            // made for the next tag.
            th.startElement("", "", "license", attr);
            
            // Create the license-key-parameters tag
            attr = new AttributesImpl();
            attr.addAttribute("", "", "machine-uid", "CDATA", this.source.getMachineId());
            attr.addAttribute("", "", "product-type", "CDATA", ProjectInfo.getConstant().getProductCode());
            // This version number is written as a fixed literal, not read from the source.
            attr.addAttribute("", "", "version-number", "CDATA", "1.9.2.22");
            attr.addAttribute("", "", "client-type", "CDATA", this.source.getClientType());
            th.startElement("", "", "license-key-parameters", attr);
            // This element has attributes but no content, so it is closed at once.
            th.endElement("", "", "license-key-parameters");

            // Create a tag named "clients".
            ComputerInfo cliInfo = record.getComputerInfo();
            // Start with a fresh set of attributes, shared by all the client tags
            attr = new AttributesImpl();
            th.startElement("", "", "clients", attr);

            // The child order below sets the order of elements inside clients: os, cpu, ram, hv,
            // tz, then bset and dest entries.
            writeSystemInfo(th, attr, cliInfo);
            writeCpu(th, attr, cliInfo);
            writeRam(th, attr, cliInfo);
            writeSystemModel(th, attr, cliInfo);
            writeTimezone(th, attr, cliInfo);
            // Each usage map may be empty, in which case no bset or dest elements are written.
            writeBackupSets(th, attr, record);
            writeDestinations(th, attr, record);
            
            // Close the tag called "clients".
            th.endElement("", "", "clients");
            // Close the root tag called "license"
            th.endElement("", "", "license");
            th.endDocument();
            // Finished generating the xml result 
        } catch(TransformerConfigurationException e) {
        	// A configuration or SAX failure ends the write quietly; output already sent to the
        	// writer is kept.
        	e.toString();
        	return;
        } catch (SAXException e) {
			e.toString();
			return;
		}
	}
	
	/** Writes the client operating system information to the output. */
	private static void writeSystemInfo(TransformerHandler th, AttributesImpl attr, ComputerInfo cliInfo) throws SAXException {
        try {
			// Any failure while getting the encrypted value becomes a SAXException, so writeXml's
			// handler sees it.
			attr.addAttribute("", "", "v", "CDATA", cliInfo.getEncryptedOSNameWithArch());
		} catch (Exception e) {
			throw new SAXException(e);
		}
    	// Fixed client values always carry a count of 1; only backup sets and destinations carry
    	// real counts.
    	attr.addAttribute("", "", "c", "CDATA", Integer.toString(1));
    	th.startElement("", "", "os", attr);
    	th.endElement("", "", "os");
	}

	/** Writes the client cpu information to the output. */
	private static void writeCpu(TransformerHandler th, AttributesImpl attr, ComputerInfo cliInfo) throws SAXException {
        try {
			attr.addAttribute("", "", "v", "CDATA", cliInfo.getEncryptedCpuModel());
		} catch (Exception e) {
			throw new SAXException(e);
		}
        attr.addAttribute("", "", "c", "CDATA", Integer.toString(1));
        th.startElement("", "", "cpu", attr);
        th.endElement("", "", "cpu");
	}

	/** Writes the client ram information to the output. */
	private static void writeRam(TransformerHandler th, AttributesImpl attr, ComputerInfo cliInfo) throws SAXException {
        try {
			attr.addAttribute("", "", "v", "CDATA", cliInfo.getEncryptedRamSize());
		} catch (Exception e) {
			throw new SAXException(e);
		}
        attr.addAttribute("", "", "c", "CDATA", Integer.toString(1));
        th.startElement("", "", "ram", attr);
        th.endElement("", "", "ram");
	}
	
	/** Writes the client system model information to the output. */
	private static void writeSystemModel(TransformerHandler th, AttributesImpl attr, ComputerInfo cliInfo) throws SAXException {
        try {
			attr.addAttribute("", "", "v", "CDATA", cliInfo.getEncryptedSystemModel());
		} catch (Exception e) {
			throw new SAXException(e);
		}
        attr.addAttribute("", "", "c", "CDATA", Integer.toString(1));
        th.startElement("", "", "hv", attr);
        th.endElement("", "", "hv");
	}
	
	/** Writes the client timezone information to the output. */
	private static void writeTimezone(TransformerHandler th, AttributesImpl attr, ComputerInfo cliInfo) throws SAXException {
        try {
			attr.addAttribute("", "", "v", "CDATA", cliInfo.getEncryptedTimezone());
		} catch (Exception e) {
			throw new SAXException(e);
		}
        attr.addAttribute("", "", "c", "CDATA", Integer.toString(1));
        th.startElement("", "", "tz", attr);
        th.endElement("", "", "tz");
	}

	/** 
	 * Writes all the client backup set IDs and their number occurrences to the
	 * output.
	 */
	private static void writeBackupSets(TransformerHandler th, AttributesImpl attr, LicenseRecord record) throws SAXException {
		// Entries are written in HashMap iteration order, which is not defined, so element order
		// can differ between runs.
		Iterator<Map.Entry<String, Integer>> iterator = record.getUsage().getBackupSets().entrySet().iterator();
		while(iterator.hasNext()) {
	    	Map.Entry<String, Integer> pairs = (Map.Entry<String, Integer>) iterator.next();
	        
	        try {
				// The ID key is RSA-encrypted before writing; an encryption failure aborts the
				// whole document through SAXException.
				attr.addAttribute("", "", "v", "CDATA", CryptoUtil.rsaEncrypt((String) pairs.getKey()));
			} catch (Exception e) {
				throw new SAXException(e);
			}
	        // The count is written as its decimal string, for example 3 becomes "3", and a null
	        // count becomes "null".
	        attr.addAttribute("", "", "c", "CDATA", pairs.getValue() + "");
	        th.startElement("", "", "bset", attr);
	        th.endElement("", "", "bset");
        }
	}

	/** 
	 * Writes all the client destination IDs and their number occurrences
	 * to the output.
	 */
	private static void writeDestinations(TransformerHandler th, AttributesImpl attr, LicenseRecord record) throws SAXException {
		Iterator<Map.Entry<String, Integer> > iterator = record.getUsage().getDestinations().entrySet().iterator();
		while(iterator.hasNext()) {
	    	Map.Entry<String, Integer> pairs = (Map.Entry<String, Integer>) iterator.next();
	        
	        try {
				attr.addAttribute("", "", "v", "CDATA", CryptoUtil.rsaEncrypt((String) pairs.getKey()));
			} catch (Exception e) {
				throw new SAXException(e);
			}
	        attr.addAttribute("", "", "c", "CDATA", pairs.getValue() + "");
	        th.startElement("", "", "dest", attr);
	        th.endElement("", "", "dest");
        }
	}
}

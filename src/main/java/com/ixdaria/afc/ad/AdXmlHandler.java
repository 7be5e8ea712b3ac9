/*
 * Parses a banner list from XML with SAX. The constructor runs the whole parse at once, and
 * getBanners afterwards returns the result. Only advertisement elements are read. An element is
 * dropped if its os or language attribute lists values that exclude the current system's, or if
 * its end date has already passed. The rest become Banner entries whose from and to are
 * millisecond bounds, or -1 when absent.
 */
package com.ixdaria.afc.ad;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to parse the xml file to get the banner list.
 */
public final class AdXmlHandler extends DefaultHandler
{
	private ArrayList<Banner> banners = new ArrayList<Banner>();
	
	public AdXmlHandler( final InputStream is) throws IOException, ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware( true);
		factory.setValidating( true);
		// do not resolve external entities
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		parser.parse( is, this);
	}
	
	public final ArrayList<Banner> getBanners()
	{
		return banners;
	}
	
	/**
	 * Parse a date string in the format of YYYY-MM-DD.
	 *
	 * @return the time in milliseconds, or -1 if the date cannot be parsed.
	 */
	private static long parseDate( String date)
	{
		String[] dd = StringUtil.split( date, "-");
		if ( dd.length == 3)
		{
			try
			{
				int year = Integer.parseInt( dd[ 0]);
				// Calendar months start at 0, so a month field of 01 becomes 0.
				int mon = Integer.parseInt( dd[ 1]) - 1;
				int day = Integer.parseInt( dd[ 2]);
				Calendar c = LogUtil.getCalendar();
				c.set( year, mon, day, 0, 0, 0);
				c.set( Calendar.MILLISECOND, 0);
				return c.getTimeInMillis();
			}
			catch ( Throwable t)
			{
			}
		}
		return -1L;
	}
	
	public final void startElement( String uri, String localName, String name, Attributes attrs)
	{
		if ( "advertisement".equals( localName))
		{
			String value = attrs.getValue( "os");
			if (( value != null) && ( !"".equals( value = value.trim())))
			{
				boolean os_require = false;
				// The os attribute is a comma list, and each trimmed item must equal one of these
				// three names exactly. For example, "Mac OS, Unix" on Windows leaves os_require
				// false, and the element is skipped.
				String os_sys = Environment.isWindows ? "Windows" : Environment.isMac ? "Mac OS" : "Unix";
				for ( String p : StringUtil.split( value, ","))
				{
					if (( os_require = os_sys.equals( p.trim())))
					{
						break;
					}
				}
				if ( !os_require)
				{
					return;
				}
			}
			
			// The same check applies to language, matched against the current application
			// language.
			value = attrs.getValue( "language");
			if (( value != null) && ( !"".equals( value = value.trim())))
			{
				boolean lang_require = false;
				final String lang_sys = BackupSetActions.getCurrentLanguage();
				for ( String p : StringUtil.split( value, ","))
				{
					if (( lang_require = lang_sys.equals( p.trim())))
					{
						break;
					}
				}
				if ( !lang_require)
				{
					return;
				}
			}
			
			long from = -1L;
			value = attrs.getValue( "from");
			if (( value != null) && value.matches( "\\d{4}-\\d{2}-\\d{2}"))
			{
				from = parseDate( value);
			}
			
			long to = -1L;
			value = attrs.getValue( "to");
			if (( value != null) && value.matches( "\\d{4}-\\d{2}-\\d{2}"))
			{
				// Moves the end to the last millisecond of that day: midnight plus 86,400,000
				// minus 1. This keeps a banner valid through its whole last day.
				to = parseDate( value) + ( 24 * 60 * 60 * 1000) - 1;
			}
			
			// A banner is kept when it has no end date, or when the end is after the start and
			// still in the future. A missing start is -1, so any parsed end passes the first test.
			if (( to == -1L) || (( to > from) && ( to > LogUtil.getCalendar().getTimeInMillis())))
			{
				Banner banner = new Banner( this);
				banner.setName( attrs.getValue( "name"));
				banner.setDisplayTime( attrs.getValue( "displayTime"));
				banner.setTarget( attrs.getValue( "target"));
				banner.setFrom( from);
				banner.setTo( to);
				banners.add( banner);
			}
		}
	}
}

/*
 * Calls the static parsers of BundleConfiguration on a header Dictionary that holds only the
 * BoxSpring-Context header. The tests fix the directive defaults, the parsing of file names and
 * timeouts, and the error raised when a timeout is not a number.
 */
package com.renrotia.boxspring.osgi.extender.internal;

import static com.renrotia.boxspring.osgi.extender.internal.BundleConfiguration.getCreateAsync;
import static com.renrotia.boxspring.osgi.extender.internal.BundleConfiguration.getFileNames;
import static com.renrotia.boxspring.osgi.extender.internal.BundleConfiguration.getPublishContext;
import static com.renrotia.boxspring.osgi.extender.internal.BundleConfiguration.getTimeOut;
import static com.renrotia.boxspring.osgi.extender.internal.BundleConfiguration.getWaitForDependencies;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;

public class BundleConfigurationTest {

	/**
	 * Every case varies only this one header value, and all other headers stay absent.
	 */
	private static Dictionary<String, String> headers( final String value ) {

		final Dictionary<String, String> headers = new Hashtable<String, String>();
		headers.put( BundleConfiguration.BOX_SPRING_CONTEXT_HEADER, value );
		return headers;
	}

	@Test
	public void directivesHaveDefaultsAndValues() {

		// "*" gives no directives, so all three flags default to true and the timeout defaults to
		// 300.
		final Dictionary<String, String> none = headers( "*" );
		assertTrue( getPublishContext( none ) && getWaitForDependencies( none ) && getCreateAsync( none ) );
		final Dictionary<String, String> off = headers(
			"*;publish-context:=false;wait-for-dependencies:=false;create-asynchronously:=false" );
		assertFalse( getPublishContext( off ) || getWaitForDependencies( off ) || getCreateAsync( off ) );
		assertEquals( 300, getTimeOut( none ) );
		// The value "none" maps to -2, not to a parsed number.
		assertEquals( -2, getTimeOut( headers( "*;timeout:=none" ) ) );
		assertEquals( 60, getTimeOut( headers( "a.xml;timeout:=60" ) ) );
	}

	@Test
	public void fileNamesComeFromTheHeaderOrTheDefaults() {

		final String[] files = new String[]{"a.xml", "b.xml"};
		assertArrayEquals( files, getFileNames( headers( "a.xml,b.xml" ) ) );
		// Names are trimmed after splitting on commas, and directives after a semicolon are
		// dropped from the list.
		assertArrayEquals( files, getFileNames( headers( "a.xml, b.xml;timeout:=60" ) ) );
		// A wildcard, "true", a blank value or a value that holds only directives each fall back
		// to the two default names.
		for( final String value : new String[]{"*", "true", " ", ";timeout:=60"} ) {

			assertArrayEquals( value, new String[]{"applicationContext.xml", "osgi-context.xml"},
				getFileNames( headers( value ) ) );
		}
	}

	@Test( expected = NumberFormatException.class )
	public void timeoutThatIsNoNumberIsRefused() {

		getTimeOut( headers( "*;timeout:=soon" ) );
	}
}

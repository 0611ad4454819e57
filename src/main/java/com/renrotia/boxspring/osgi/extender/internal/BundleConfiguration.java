/*
 * Reads a bundle's "BoxSpring-Context" manifest header and its directives to decide whether the
 * bundle gets a Box Spring context, which XML file names to load and whether the context is
 * published as a service. The constructor resolves each fixed root location pattern against the
 * bundle, after substituting system property placeholders, into one resource array. The static
 * helpers parse the same header through Spring DM's ConfigUtils. Instances have no setters, so
 * their state is fixed once constructed.
 */
package com.renrotia.boxspring.osgi.extender.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.springframework.core.io.Resource;
import org.springframework.osgi.extender.support.internal.ConfigUtils;
import org.springframework.osgi.io.OsgiBundleResourcePatternResolver;
import org.springframework.util.StringUtils;
import org.springframework.util.SystemPropertyUtils;

public class BundleConfiguration {

	public static final String BOX_SPRING_CONTEXT_HEADER = "BoxSpring-Context";

	private static final String[] DEFAULT_FILE_NAMES = new String[]{"applicationContext.xml",
		"osgi-context.xml"};

	/**
	 * Patterns are resolved in this order and their matches appended in the same order, so
	 * resources from earlier patterns always precede later ones in the root array.
	 */
	private static final String[] DEFAULT_ROOT_RESOURCES = new String[]{
		"classpath*:META-INF/spring/",
		"classpath*:META-INF/spring-${application}/",
		"/WEB-INF/",
		"classpath*:META-INF/spring-${stage}/",
		"classpath*:META-INF/spring-${mtvi.server.stage}/",
		"classpath*:META-INF/spring-${instance}/",
		"classpath*:META-INF/spring-${mtvi.server.instance}/",
		"classpath*:META-INF/spring-${stage}-${instance}/",
		"classpath*:META-INF/spring-${mtvi.server.stage}-${mtvi.server.instance}/"
	};

	private final static Log log = LogFactory.getLog( BundleConfiguration.class );

	public static boolean getCreateAsync( final Dictionary headers ) {

		// Parameter can be synchronous or asynchronous, default is asynchronous.
		final String async = getDirectiveValue( headers, "create-asynchronously" );
		return ( ( async != null ) ? Boolean.valueOf( async ).booleanValue() : true );
	}

	public static String[] getFileNames( final Dictionary headers ) {

		final String contextLoc = getBoxSpringContextHeader( headers );

		final String[] paths;
		// An empty header, or one that starts with ';' and so carries only directives, falls back
		// to the default file names.
		if( ( !StringUtils.hasText( contextLoc ) ) || ( ';' == contextLoc.charAt( 0 ) ) ) {

			paths = DEFAULT_FILE_NAMES;
		}
		else {

			// Only the part before the first ';' names files; e.g. "a.xml,b.xml;timeout:=60"
			// yields ["a.xml","b.xml"], while "*" or "true" alone yields the defaults.
			final String fileNames = StringUtils.tokenizeToStringArray( contextLoc, ";" )[0];
			paths = StringUtils.tokenizeToStringArray( fileNames, "," );
			if( ( paths.length == 1 )
				&& ( ( paths[0].equals( "*" ) ) || ( paths[0].equals( "true" ) ) ) ) {

				return DEFAULT_FILE_NAMES;
			}
		}
		return paths;
	}

	public static boolean getPublishContext( final Dictionary headers ) {

		// Defaults to publishing the context.
		final String pubs = getDirectiveValue( headers, "publish-context" );
		return ( ( pubs != null ) ? Boolean.valueOf( pubs ).booleanValue() : true );
	}

	public static long getTimeOut( final Dictionary headers ) {

		// If the parameter is not set the default timeout value is 300,
		// "none" maps to -2 (no timeout), any other value is parsed as a number.
		long seconds;
		final String timeout = getDirectiveValue( headers, "timeout" );
		if( timeout != null ) {

			if( "none".equalsIgnoreCase( timeout ) ) {

				seconds = ConfigUtils.DIRECTIVE_NO_TIMEOUT;
			}
			else {

				// A value that is neither "none" nor a valid long throws NumberFormatException out
				// of this method.
				seconds = Long.valueOf( timeout ).longValue();
			}
		}
		else {

			seconds = ConfigUtils.DIRECTIVE_TIMEOUT_DEFAULT;
		}

		return seconds;
	}

	public static boolean getWaitForDependencies( final Dictionary headers ) {

		final String wait = getDirectiveValue( headers, "wait-for-dependencies" );
		return ( ( wait != null ) ? Boolean.valueOf( wait ).booleanValue() : true );
	}

	private static String getBoxSpringContextHeader( final Dictionary headers ) {

		Object header = null;
		if( null != headers ) {

			header = headers.get( BOX_SPRING_CONTEXT_HEADER );
		}
		// The value is trimmed, and a header that is present but empty still returns a non-null
		// string.
		return ( ( header != null ) ? header.toString().trim() : null );
	}

	private static String getDirectiveValue( final Dictionary headers, final String directive ) {

		final String header = getBoxSpringContextHeader( headers );
		if( null != header ) {

			final String value = ConfigUtils.getDirectiveValue( header, directive );
			if( null != value ) {

				return value;
			}
		}
		return null;
	}

	private static Resource[] resolveResources( final OsgiBundleResourcePatternResolver resolver,
		final String locationPattern ) {

		try {

			// Placeholders are substituted before the lookup; a pattern that cannot be resolved
			// ends in one of the catches below and contributes nothing.
			return resolver.getResources( SystemPropertyUtils.resolvePlaceholders( locationPattern ) );
		}
		catch( final IllegalArgumentException e ) {

			// Resolution failures are logged at debug level, while I/O failures are logged as
			// errors; both yield an empty array so the constructor's loop continues.
			log.debug( "Unable to resolve resources for path " + locationPattern, e );
			return new Resource[0];
		}
		catch( final IOException ioEx ) {

			log.error( "Unable to resolve resources for path " + locationPattern, ioEx );
			return new Resource[0];
		}
	}

	private boolean boxSpringEnabledBundle = false;

	private final String[] fileNames;

	/**
	 * Starts true and no code in this class changes it, so callers always see layering enabled.
	 */
	private boolean layeringEnabled = true;

	private boolean publishContextAsService = false;

	private final Resource[] rootResources;

	public BundleConfiguration( final Bundle bundle ) {

		final OsgiBundleResourcePatternResolver resolver = new OsgiBundleResourcePatternResolver( bundle );

		final Dictionary headers = bundle.getHeaders();
		// Only the header's presence matters, so an empty "BoxSpring-Context" header still enables
		// the bundle with default file names.
		this.boxSpringEnabledBundle = getBoxSpringContextHeader( headers ) != null;
		// Defaults to true when the header or its "publish-context" directive is absent.
		this.publishContextAsService = getPublishContext( headers );

		final List<Resource> resources = new ArrayList<Resource>();

		for( int i = 0; i < DEFAULT_ROOT_RESOURCES.length; i++ ) {

			final Resource[] resourcesToAdd = resolveResources( resolver, DEFAULT_ROOT_RESOURCES[i] );
			resources.addAll( Arrays.asList( resourcesToAdd ) );
		}

		this.rootResources = resources.toArray( new Resource[0] );
		this.fileNames = getFileNames( headers );
	}

	public String[] getFileNames() {

		return this.fileNames;
	}

	public Resource[] getRootResources() {

		return this.rootResources;
	}

	public boolean isBoxSpringPoweredBundle() {

		return this.boxSpringEnabledBundle;
	}

	public boolean isLayeringEnabled() {

		return this.layeringEnabled;
	}

	public boolean isPublishContextAsService() {

		return this.publishContextAsService;
	}
}

package com.renrotia.boxspring.osgi.extender;

import com.renrotia.boxspring.osgi.context.LayeredResourcePathedOsgiBundleXmlApplicationContext;
import com.renrotia.boxspring.osgi.context.ResourcePathedOsgiBundleXmlApplicationContext;
import com.renrotia.boxspring.osgi.extender.internal.BundleConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.DelegatedExecutionOsgiBundleApplicationContext;
import org.springframework.osgi.extender.OsgiApplicationContextCreator;
import org.springframework.osgi.extender.support.DefaultOsgiApplicationContextCreator;

public class BoxSpringOsgiApplicationContextCreator implements OsgiApplicationContextCreator {

	private final static Log log = LogFactory.getLog( BoxSpringOsgiApplicationContextCreator.class );

	/**
	 * Creates a (layered) resource pathed application context for bundles carrying the Box Spring context header,
	 * otherwise hands the bundle to Spring DM's default creator.
	 */
	@Override
	public DelegatedExecutionOsgiBundleApplicationContext createApplicationContext( final BundleContext bundleContext )
		throws Exception {

		final Bundle bundle = bundleContext.getBundle();
		// The configuration resolves every root resource pattern eagerly, even for bundles that
		// are then skipped.
		final BundleConfiguration config = new BundleConfiguration( bundle );

		// Bundles without the header fall through to Spring DM's default creator, which itself
		// returns null for a bundle that is not Spring powered.
		if( !config.isBoxSpringPoweredBundle() ) {

			// Not an active Box Spring bundle. Let Springs default OSGi extender handle it.
			return new DefaultOsgiApplicationContextCreator().createApplicationContext( bundleContext );
		}

		final DelegatedExecutionOsgiBundleApplicationContext context;
		// The layering flag starts out true and nothing ever clears it, so the layered
		// context is always chosen here.
		if( config.isLayeringEnabled() ) {

			context = new LayeredResourcePathedOsgiBundleXmlApplicationContext( config.getRootResources(),
				config.getFileNames() );
		}
		else {

			context = new ResourcePathedOsgiBundleXmlApplicationContext( config.getRootResources(),
				config.getFileNames() );
		}


		// The bundle context must be set before the context is returned, because the extender
		// refreshes it in that bundle's scope.
		context.setBundleContext( bundleContext );
		context.setPublishContextAsService( config.isPublishContextAsService() );

		return context;
	}
}

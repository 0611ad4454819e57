/*
 * Runs an embedded Felix framework end to end. It installs the extender bundles, the fragment and
 * both samples, starts every bundle except the fragment, waits for each published
 * ApplicationContext and then reads beans from it. The stage property must be set before the
 * framework starts and is cleared afterwards.
 */
package com.renrotia.boxspring.osgi.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts Felix with the Spring DM extender, this fragment and two sample bundles: one with the BoxSpring-Context
 * header and a qa layer, one plain Spring DM bundle.
 */
public class BoxSpringExtenderHostTest {

	private static Object awaitContext( final BundleContext context, final String name ) throws Exception {

		// The filter matches an ApplicationContext service whose service name equals the bundle
		// name, so each sample is found by name.
		final ServiceTracker tracker = new ServiceTracker( context, context.createFilter(
			"(&(objectClass=org.springframework.context.ApplicationContext)(org.springframework.context.service.name="
				+ name + "))" ), null );
		// Passing true tracks all services, even those whose ApplicationContext class comes from
		// another class loader than the test's own.
		tracker.open( true );
		// Returns null after 60 s with no match, and the assertion then fails with the bundle name
		// as its message.
		final Object service = tracker.waitForService( 60000 );
		assertNotNull( name, service );
		return service;
	}

	private static Object getBean( final Object context, final String name ) throws Exception {

		// Uses reflection because the service comes from a bundle class loader, so a cast to the
		// test's ApplicationContext type would fail.
		return context.getClass().getMethod( "getBean", String.class ).invoke( context, name );
	}

	@Test
	public void publishesLayeredContextsAndHandsPlainBundlesToTheDefaultCreator() throws Exception {

		final Map<String, String> config = new HashMap<String, String>();
		config.put( Constants.FRAMEWORK_STORAGE, "target/felix-cache" );
		// Clears the target/felix-cache storage when the framework is first initialised, so
		// bundles from a previous run are not reused.
		config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
		System.setProperty( "stage", "qa" );
		final Felix felix = new Felix( config );
		felix.start();
		try {

			final BundleContext context = felix.getBundleContext();
			final List<Bundle> bundles = new ArrayList<Bundle>();
			for( final File jar : new File( "target/bundles" ).listFiles() ) {

				bundles.add( context.installBundle( jar.toURI().toString() ) );
			}
			// Installs the fragment without adding it to the list, because a fragment cannot be
			// started.
			context.installBundle( "reference:" + new File( "target/classes" ).toURI() );
			bundles.add( context.installBundle( "reference:" + new File( "src/test/resources/sample" ).toURI() ) );
			bundles.add( context.installBundle( "reference:" + new File( "src/test/resources/plain" ).toURI() ) );
			for( final Bundle bundle : bundles ) {

				bundle.start();
			}

			final Object sample = awaitContext( context, "sample" );
			// Compares by name since the class object belongs to another class loader.
			assertEquals( "com.renrotia.boxspring.osgi.context.LayeredResourcePathedOsgiBundleXmlApplicationContext",
				sample.getClass().getName() );
			assertEquals( new Date( 3 ), getBean( sample, "a" ) );
			assertEquals( new Date( 2 ), getBean( sample, "b" ) );
			assertEquals( new Date( 4 ), getBean( awaitContext( context, "plain" ), "c" ) );
		}
		finally {

			// Stops the framework and waits up to 30 s, so the next run can reuse the cache
			// directory.
			felix.stop();
			felix.waitForStop( 30000 );
			System.clearProperty( "stage" );
		}
	}
}

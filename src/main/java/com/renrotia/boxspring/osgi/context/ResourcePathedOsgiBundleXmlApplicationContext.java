package com.renrotia.boxspring.osgi.context;

import java.io.IOException;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.osgi.context.support.OsgiBundleXmlApplicationContext;

/**
 * Loads its bean definitions from config files under root resources ordered general first, specific last. Like a
 * search path, each file name is loaded once, from the last root that holds it.
 */
public class ResourcePathedOsgiBundleXmlApplicationContext extends OsgiBundleXmlApplicationContext {

	protected final String[] fileNames;

	protected final Resource[] rootResources;

	public ResourcePathedOsgiBundleXmlApplicationContext( final Resource[] rootResources, final String[] fileNames ) {

		this.rootResources = rootResources;
		this.fileNames = fileNames;
	}

	@Override
	protected void loadBeanDefinitions( final XmlBeanDefinitionReader reader ) throws IOException {

		for( final String fileName : this.fileNames ) {

			// Walks the roots from last to first so the most specific copy is found first. The
			// break stops any general copy from loading. A name absent from every root is skipped
			// without error.
			for( int i = this.rootResources.length - 1; i >= 0; i-- ) {

				if( loadIfExists( reader, this.rootResources[i], fileName ) ) {

					break;
				}
			}
		}
	}

	/**
	 * Loads the file named relative to the root, if that copy exists.
	 */
	protected boolean loadIfExists( final XmlBeanDefinitionReader reader, final Resource root, final String fileName )
		throws IOException {

		final Resource config = root.createRelative( fileName );
		// A missing copy returns false so the caller can try the next root, or simply skip it in
		// the layered context.
		if( !config.exists() ) {

			return false;
		}
		reader.loadBeanDefinitions( config );
		return true;
	}
}

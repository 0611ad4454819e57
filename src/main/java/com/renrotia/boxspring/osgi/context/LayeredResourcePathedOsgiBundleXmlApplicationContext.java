package com.renrotia.boxspring.osgi.context;

import java.io.IOException;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;

/**
 * Loads every existing copy of the config files, root by root in order, into one bean factory, so each more specific
 * layer adds its beans and overrides same-named beans of the layers before it.
 */
public class LayeredResourcePathedOsgiBundleXmlApplicationContext extends ResourcePathedOsgiBundleXmlApplicationContext {

	public LayeredResourcePathedOsgiBundleXmlApplicationContext( final Resource[] rootResources,
		final String[] fileNames ) {

		super( rootResources, fileNames );
	}

	@Override
	protected void loadBeanDefinitions( final XmlBeanDefinitionReader reader ) throws IOException {

		// The outer loop walks roots, so every file of a general root loads before the next root.
		// Later definitions replace same-named earlier ones in the bean factory, so the last root
		// wins.
		for( final Resource root : this.rootResources ) {

			for( final String fileName : this.fileNames ) {

				loadIfExists( reader, root, fileName );
			}
		}
	}
}

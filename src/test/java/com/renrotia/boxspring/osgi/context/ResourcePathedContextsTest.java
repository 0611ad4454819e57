/*
 * Checks both search strategies against the same two roots, the general spring directory first and
 * the qa directory last. The layered context must keep the qa value of bean a and still gain bean
 * b from the general copy, while the pathed context loads only the qa copy and so lacks b.
 */
package com.renrotia.boxspring.osgi.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ResourcePathedContextsTest {

	/**
	 * The order is significant: index 0 is the most general layer and the last entry the most
	 * specific, which both contexts rely on.
	 */
	private static final Resource[] ROOTS = new Resource[]{
		new FileSystemResource( "src/test/resources/sample/META-INF/spring/" ),
		new FileSystemResource( "src/test/resources/sample/META-INF/spring-qa/" )};

	/**
	 * missing.xml needs to exist in no root, since loadIfExists returns false for an absent copy
	 * and adds nothing.
	 */
	private static final String[] FILE_NAMES = new String[]{"applicationContext.xml", "missing.xml"};

	private static DefaultListableBeanFactory load( final ResourcePathedOsgiBundleXmlApplicationContext context )
		throws Exception {

		final DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		// Calls the protected loadBeanDefinitions directly, which is possible from the same
		// package, so the beans land in a plain factory without starting the context.
		context.loadBeanDefinitions( new XmlBeanDefinitionReader( factory ) );
		return factory;
	}

	@Test
	public void layeredContextLoadsEveryCopyInOrder() throws Exception {

		final DefaultListableBeanFactory factory = load( new LayeredResourcePathedOsgiBundleXmlApplicationContext(
			ROOTS, FILE_NAMES ) );
		assertEquals( new Date( 3 ), factory.getBean( "a" ) );
		assertEquals( new Date( 2 ), factory.getBean( "b" ) );
	}

	@Test
	public void pathedContextLoadsOnlyTheMostSpecificCopy() throws Exception {

		final DefaultListableBeanFactory factory = load( new ResourcePathedOsgiBundleXmlApplicationContext( ROOTS,
			FILE_NAMES ) );
		assertEquals( new Date( 3 ), factory.getBean( "a" ) );
		assertFalse( factory.containsBean( "b" ) );
	}
}

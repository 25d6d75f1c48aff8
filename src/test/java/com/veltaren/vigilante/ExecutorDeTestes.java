package com.veltaren.vigilante;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's Apache HttpClient classes taken whole from the class path: the framework jar holds a few older
 * classes of the same packages (SSLSocketFactory among them), which the client's own HTTPS code cannot use.
 */
public class ExecutorDeTestes extends RobolectricTestRunner {

	public ExecutorDeTestes(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}

/*
 * Returns the first LicenseManagerIF implementation that ServiceLoader finds through the thread's
 * context class loader. It throws SerialNumberException when none is registered.
 */
package dalveza.esp.util;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;

import java.util.ServiceLoader;

/**
 * Finds the product's implementations, registered for java.util.ServiceLoader.
 */
public class ProductImplLookup
{
	public static LicenseManagerIF getLicenseManagerIF() throws SerialNumberException {
		return ServiceLoader.load(LicenseManagerIF.class).findFirst()
				.orElseThrow(() -> new SerialNumberException("No licence manager is installed."));
	}
}

/*
 * Adds, deletes and lists licences by serial number, and reports every failure as the checked
 * SerialNumberException.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import java.util.Collection;

/**
 * The product's licence manager, found through ProductImplLookup.
 */
public interface LicenseManagerIF
{
	void addSerialNumber(String serialNumber) throws SerialNumberException;

	void deleteSerialNumber(String serialNumber) throws SerialNumberException;

	Collection<License> getLicenses() throws SerialNumberException;
}

package dalveza.esp.stub;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;

import java.util.Collection;
import java.util.Collections;

/**
 * STAND-IN for the licence manager, which can't be had here: it holds no licences and refuses
 * every serial number. Registered for ServiceLoader in stubs/resources.
 */
public class NoLicenseManager implements LicenseManagerIF
{
	public void addSerialNumber(String serialNumber) throws SerialNumberException {
		throw new SerialNumberException("The serial number " + serialNumber + " is not valid.");
	}

	public void deleteSerialNumber(String serialNumber) throws SerialNumberException {
		throw new SerialNumberException("The serial number " + serialNumber + " is not installed.");
	}

	public Collection<License> getLicenses() {
		return Collections.emptyList();
	}
}

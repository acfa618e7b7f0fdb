/*
 * Checks that EspAdminCommand.readSpecs reads a name=value spec file into the parameters map.
 * Attributes are grouped under backup, database, repository or options according to the segment
 * after "esp.", and they keep their file order within each group.
 */
package dalveza.esp.admin.command;

import static org.junit.jupiter.api.Assertions.*;

import dalveza.esp.dto.Attribute;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EspAdminCommandTest
{
	@Test
	void specFileEntriesAreGroupedByTheirSpecType(@TempDir File dir) throws Exception {
		File spec = new File(dir, "datastore.spec");
		Files.write(spec.toPath(), ("esp.backup.file=nightly.zip\nesp.database.driver=esp.database.driver.MySQL\n"
				+ "esp.database.hostname=db\nesp.repository.location=/srv/vault\nesp.options.verify=true\nesp.other=x\n").getBytes());
		Map<String, Object> parameters = new HashMap<String, Object>();
		EspAdminCommand.readSpecs(parameters, spec.getPath());
		assertEquals("[esp.backup.file=nightly.zip]", names(parameters.get("backup")));
		assertEquals("[esp.database.driver=esp.database.driver.MySQL, esp.database.hostname=db]", names(parameters.get("database")));
		assertEquals("[esp.repository.location=/srv/vault]", names(parameters.get("repository")));
		assertEquals("[esp.options.verify=true]", names(parameters.get("options")));
		assertEquals(4, parameters.size());
	}

	/**
	 * Renders a group as name=value strings in list order, so each group can be compared as one
	 * string.
	 */
	@SuppressWarnings("unchecked")
	private static String names(Object spec) {
		return ((List<Attribute>)spec).stream().map(a -> a.getName() + "=" + a.getValue()).toList().toString();
	}
}

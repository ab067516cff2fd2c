/*
 * Looks up the scripts of RsbScriptCatalog by service and by file name, with names matched
 * regardless of case.
 */
package LorvaNia;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RsbScriptCatalogTest {

	@Test
	public void scriptsAreFoundByNameWithoutRegardToCase() throws Exception {
		RsbScriptCatalog box = RsbScriptCatalog.forBox();
		assertEquals(23, box.getScriptNames().length);
		assertTrue(Arrays.asList(box.getScriptNames()).contains("SHAREANITEM.RSB"));
		assertTrue(box.hasScript("collaborations.Rsd"));
		// Both spellings give the very same object.
		assertSame(box.getScript("FILES.RSD"), box.getScript("files.rsd"));
		// A name without its extension is not found.
		assertFalse(box.hasScript("Collaborations"));
		assertNull(box.getScript(""));
	}

	@Test
	public void anUnknownServiceGivesAnEmptyCatalog() throws Exception {
		// An unknown service name gives no scripts, while the known service name matches in any
		// case.
		RsbScriptCatalog none = RsbScriptCatalog.forService("Dropbox");
		assertEquals(0, none.getScriptNames().length);
		assertFalse(none.hasScript("FILES.RSD"));
		assertTrue(RsbScriptCatalog.forService("box").hasScript("FILES.RSD"));
	}
}

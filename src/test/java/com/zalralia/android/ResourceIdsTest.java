/*
 * Reads the aapt-generated R.java from the build output and picks out each nested class and int
 * field with regular expressions. It then compares every hexadecimal id with the same field on the
 * committed R class, found by reflection.
 */
package com.zalralia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The R.java that aapt writes for the compiled resources must give every resource the committed R's id. */
public class ResourceIdsTest {
	@Test
	public void compiledResourcesKeepTheCommittedIds() throws Exception {
		String generated = Files.readString(Path.of("target/aapt/gen/com/zalralia/android/R.java"));
		Matcher type = Pattern.compile("class (\\w+) \\{([^}]*)\\}").matcher(generated);
		int count = 0;
		while (type.find()) {
			Matcher field = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (field.find()) {
				int committed = Class.forName(R.class.getName() + "$" + type.group(1)).getField(field.group(1)).getInt(null);
				assertEquals(type.group(1) + "." + field.group(1), Integer.decode(field.group(2)).intValue(), committed);
				count++;
			}
		}
		// More than 100 matched fields are required, so a changed file layout that matches nothing
		// cannot pass.
		assertTrue(count > 100);
	}
}

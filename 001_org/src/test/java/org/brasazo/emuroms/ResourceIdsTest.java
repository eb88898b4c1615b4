/*
 * Walks every nested class of R and each of its fields, and looks the same name up in the packaged
 * resources. Style fields have their underscores turned back into dots first. Names that resolve
 * must have the number R.java gives, and more than 100 must be checked so an empty lookup cannot
 * pass.
 */
package org.brasazo.emuroms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource that R.java names and that the packaged resources hold has R.java's number. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void packagedResourcesKeepRJavaNumbers() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
				int id = res.getIdentifier(name, type.getSimpleName(), "org.brasazo.emuroms");
				// An id of 0 means the packaged resources have no such name, so the field is
				// skipped and not counted.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + name, f.getInt(null), id);
					checked++;
				}
			}
		}
		assertTrue(checked > 100);
	}
}

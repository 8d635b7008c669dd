/*
 * Checks that ClasspathManager puts a library APK on a PathClassLoader's dex path only once. A
 * context wrapper hands out a fresh loader, and a minimal APK and its metadata row are built on
 * disk. The dex element count is then compared across two identical adds.
 */
package com.amazon.sdk.internal.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.MatrixCursor;

import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexPathList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dalvik.system.PathClassLoader;

@RunWith(RobolectricTestRunner.class)
public class ClasspathManagerTest {
	@Test
	public void libraryIsAddedOnceToAPathClassLoader() throws Exception {
		final PathClassLoader loader = new PathClassLoader("", getClass().getClassLoader());
		// ClasspathManager gets the test's loader through this context's getClassLoader.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public ClassLoader getClassLoader() {
				return loader;
			}
		};
		File dir = new File(context.getFilesDir(), "platform/lib");
		dir.mkdirs();
		File library = new File(dir, "library.apk");
		// The APK needs only a classes.dex entry, which is left empty.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(library));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		zip.closeEntry();
		zip.close();
		// A single metadata row holds the APK path and the path for its optimized dex.
		MatrixCursor cursor = new MatrixCursor(new String[] {"path", "optimized_path"});
		cursor.addRow(new Object[] {library.getPath(), new File(dir, "library.dex").getPath()});
		AmazonLibraryMetadata metadata = AmazonLibraryMetadata.newInstance(cursor);

		ClasspathManager manager = ClasspathManager.newInstance(context);
		manager.addUninstalledApkToClasspath(metadata);
		assertTrue(HiddenDexPathList.getInstance(loader).getDexElements().pathAlreadyInserted(library.getPath()));
		int elements = count(loader);
		// A second add of the same library must leave the element count unchanged.
		manager.addUninstalledApkToClasspath(metadata);
		assertEquals(elements, count(loader));
	}

	private static int count(ClassLoader loader) throws Exception {
		// Reads BaseDexClassLoader's private pathList field and its dexElements array by
		// reflection to count the entries.
		Field pathList = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
		pathList.setAccessible(true);
		Object list = pathList.get(loader);
		Field dexElements = list.getClass().getDeclaredField("dexElements");
		dexElements.setAccessible(true);
		return ((Object[]) dexElements.get(list)).length;
	}
}

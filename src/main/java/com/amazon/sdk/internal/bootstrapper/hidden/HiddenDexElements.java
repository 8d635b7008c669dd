package com.amazon.sdk.internal.bootstrapper.hidden;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.zip.ZipFile;

/**
 * The hidden DexPathList.Element array of a class loader.
 */
public class HiddenDexElements {
	private final Object[] mElements;

	HiddenDexElements(final Object[] elements) {
		mElements = elements;
	}

	Object[] getElements() {
		return mElements;
	}

	/** True when an element already holds the archive at this path. */
	public boolean pathAlreadyInserted(final String path) throws HiddenAccessException {
		final String absolutePath = new File(path).getAbsolutePath();
		for (final Object element : mElements) {
			final File elementPath = elementPath(element);
			if (elementPath != null && elementPath.getAbsolutePath().equals(absolutePath)) {
				return true;
			}
		}
		return false;
	}

	/** A copy of the array, one longer, with an element for the archive at its end. */
	public HiddenDexElements addDexElementToBackOfNewArray(final File file, final ZipFile zipFile, final DexFile dexFile)
			throws HiddenAccessException {
		final Class<?> elementClass = mElements.getClass().getComponentType();
		final Object[] newElements = (Object[]) Array.newInstance(elementClass, mElements.length + 1);
		System.arraycopy(mElements, 0, newElements, 0, mElements.length);
		newElements[mElements.length] = newElement(elementClass, file, zipFile, dexFile);
		return new HiddenDexElements(newElements);
	}

	private static File elementPath(final Object element) throws HiddenAccessException {
		for (final String name : new String[] {"path", "zip", "file"}) {
			try {
				final Field field = element.getClass().getDeclaredField(name);
				field.setAccessible(true);
				final Object value = field.get(element);
				if (value instanceof File) {
					return (File) value;
				}
			} catch (final NoSuchFieldException e) {
				// older and newer runtimes name the field differently
			} catch (final IllegalAccessException e) {
				throw new HiddenAccessException(e);
			}
		}
		return null;
	}

	private static Object newElement(final Class<?> elementClass, final File file, final ZipFile zipFile, final DexFile dexFile)
			throws HiddenAccessException {
		// current runtimes take (DexFile, File); older ones (File, boolean, File, DexFile) or
		// (File, ZipFile, DexFile)
		final Class<?>[][] signatures = {{DexFile.class, File.class}, {File.class, boolean.class, File.class, DexFile.class},
				{File.class, ZipFile.class, DexFile.class}};
		final Object[][] arguments = {{dexFile, file}, {file, false, file, dexFile}, {file, zipFile, dexFile}};
		for (int i = 0; i < signatures.length; i++) {
			try {
				final Constructor<?> constructor = elementClass.getDeclaredConstructor(signatures[i]);
				constructor.setAccessible(true);
				return constructor.newInstance(arguments[i]);
			} catch (final NoSuchMethodException e) {
				// try the next runtime's form
			} catch (final Exception e) {
				throw new HiddenAccessException(e);
			}
		}
		throw new HiddenAccessException(new NoSuchMethodException(elementClass.getName() + " constructor"));
	}
}

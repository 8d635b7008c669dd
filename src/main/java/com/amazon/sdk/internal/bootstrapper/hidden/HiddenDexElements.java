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
		try {
			for (final Constructor<?> constructor : elementClass.getDeclaredConstructors()) {
				final Class<?>[] types = constructor.getParameterTypes();
				constructor.setAccessible(true);
				if (types.length == 2 && types[0] == DexFile.class && types[1] == File.class) {
					return constructor.newInstance(dexFile, file);
				} else if (types.length == 4 && types[1] == boolean.class) {
					return constructor.newInstance(file, false, file, dexFile);
				} else if (types.length == 3 && types[1] == ZipFile.class) {
					return constructor.newInstance(file, zipFile, dexFile);
				}
			}
		} catch (final Exception e) {
			throw new HiddenAccessException(e);
		}
		throw new HiddenAccessException(new NoSuchMethodException(elementClass.getName() + " constructor"));
	}
}

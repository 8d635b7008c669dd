package com.amazon.sdk.internal.bootstrapper.hidden;

import java.lang.reflect.Field;

/**
 * The hidden DexPathList of a BaseDexClassLoader, reached by reflection.
 */
public class HiddenDexPathList {
	private final Object mPathList;
	private final Field mDexElementsField;

	public static HiddenDexPathList getInstance(final ClassLoader classLoader) throws HiddenAccessException {
		try {
			final Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
			pathListField.setAccessible(true);
			final Object pathList = pathListField.get(classLoader);
			final Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
			dexElementsField.setAccessible(true);
			return new HiddenDexPathList(pathList, dexElementsField);
		} catch (final Exception e) {
			throw new HiddenAccessException(e);
		}
	}

	private HiddenDexPathList(final Object pathList, final Field dexElementsField) {
		mPathList = pathList;
		mDexElementsField = dexElementsField;
	}

	public HiddenDexElements getDexElements() throws HiddenAccessException {
		try {
			return new HiddenDexElements((Object[]) mDexElementsField.get(mPathList));
		} catch (final IllegalAccessException e) {
			throw new HiddenAccessException(e);
		}
	}

	public void setDexElements(final HiddenDexElements dexElements) throws HiddenAccessException {
		try {
			mDexElementsField.set(mPathList, dexElements.getElements());
		} catch (final IllegalAccessException e) {
			throw new HiddenAccessException(e);
		}
	}
}

/*
 * Puts library APKs onto the running app's class path by editing the dex element list of the app's
 * PathClassLoader through hidden-access wrappers. For each library it checks the optimized file,
 * skips code-free libraries and paths already present, opens the APK as a zip, loads its dex, and
 * stores a new element array with the library appended. Outside the delivery package, the
 * optimized path is first mapped into this app's library directory and linked back to the
 * original.
 */
package com.amazon.sdk.internal.bootstrapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.amazon.sdk.internal.bootstrapper.db.AmazonLibraryMetadata;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenAccessException;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexElements;
import com.amazon.sdk.internal.bootstrapper.hidden.HiddenDexPathList;
import com.amazon.sdk.internal.bootstrapper.util.AmazonPlatformLibraryFile;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * This class adds library files to the current Android Application's classpath.
 * 
 *
 */
public class ClasspathManager {
	private static final String LOGGER_TAG = "ClasspathManager";

	private final Context m_context;
	private final File m_libraryDir;

	/**
	 * Creates the library directory when it is missing; a failure is only logged, so later
	 * symlinks into that directory may fail as well.
	 */
	public static ClasspathManager newInstance(final Context context) {
		final AmazonPlatformConstants constants = AmazonPlatformConstants.getInstance(context);
		final File libraryDir = new File(constants.getLibraryDir());

		if(!libraryDir.exists()) {
			if(!libraryDir.mkdirs()) {
				Log.w(LOGGER_TAG, "Unable to create library directories");
			}
		}

		return new ClasspathManager(context, libraryDir);
	}

	private ClasspathManager(final Context context, final File libraryDir) {
		this.m_context = context;
		this.m_libraryDir = libraryDir;
	}

	/**
	 * Add the specified paths to the primary classpath list so they can be used.
	 * @param pathList
	 * @throws HiddenAccessException
	 * @throws ClasspathManagerException
	 */
	public void addPathListToClasspath(final List<AmazonLibraryMetadata> pathList) throws HiddenAccessException, ClasspathManagerException {
		// Libraries are added in list order, and the loop stops at the first exception, leaving
		// any earlier libraries on the class path.
		for (final AmazonLibraryMetadata pathMetadata : pathList) {
			addLibraryFileToClasspath(pathMetadata.getPath(), pathMetadata.getOptimizedPath());
		}
	}

	/**
	 * Adds a downloaded but not yet installed app to the classpath.
	 * @param metadata
	 */
	public void addUninstalledApkToClasspath(final AmazonLibraryMetadata metadata) throws ClasspathManagerException, HiddenAccessException {
		addLibraryFileToClasspath(metadata.getPath(), metadata.getOptimizedPath());
	}

	private void addLibraryFileToClasspath(final String libraryPath, final String optimizedPath) throws ClasspathManagerException, HiddenAccessException {
		try {
			final File optimizedLibraryFile = new File(optimizedPath);
			// A missing optimized file is acceptable for a library with code, because loading the
			// dex writes it. Only code-free libraries return early, before the class loader is
			// touched.
			if(!optimizedLibraryFile.exists()) {
				// Libraries without managed code are not added to the classpath.
				if(!(new AmazonPlatformLibraryFile(libraryPath).containsManagedCode())) {
					return;
				} else {
					Log.w(LOGGER_TAG, String.format("'%s' doesn't exist. '%s' to be optimized locally.", optimizedPath, libraryPath));
				}
			}
		} catch (final IOException e) {
			throw new ClasspathManagerException(e);
		}

		final HiddenDexPathList hiddenDexPathList = HiddenDexPathList.getInstance(getApplicationClassLoader(m_context));
		final HiddenDexElements dexElements = hiddenDexPathList.getDexElements();
		// Entries are matched by APK path, so calling this again for the same library leaves the
		// element list unchanged.
		if(dexElements.pathAlreadyInserted(libraryPath)) {
			Log.v(LOGGER_TAG, "path for library has already been inserted for: " + libraryPath);
			return;
		}

		final File file;
		final ZipFile zipFile;
		final DexFile loadDex;
		try {
			file = new File(libraryPath);
			zipFile = new ZipFile(file);
			try {
				loadDex = loadDexFile(file, optimizedPath);
			} catch (final IOException e) {
				// The zip is closed here only on failure; on success it is handed to the new dex
				// element and stays open.
				try {
					zipFile.close();
				} catch (final IOException closeException) {
					// Ignore
				}
				throw e;
			}
		} catch (final IOException e) {
			throw new ClasspathManagerException(e);
		}

		// Nothing is written to the loader until both the zip open and the dex load succeed, so a
		// failure leaves the existing elements as they were.
		hiddenDexPathList.setDexElements(dexElements.addDexElementToBackOfNewArray(file, zipFile, loadDex));
	}

	
	private PathClassLoader getApplicationClassLoader(final Context context)
	throws ClasspathManagerException {
		final ClassLoader classLoader = context.getClassLoader();
		// The hidden dex path list wrapper takes a PathClassLoader, so any other loader type is
		// rejected.
		if(!(classLoader instanceof PathClassLoader)) {
			throw new ClasspathManagerException("Unexpected classLoader found. Expected an instance of PathClassLoader but found: " + String.valueOf(classLoader.getClass()));
		}
		return (PathClassLoader) classLoader;
	}

	@TargetApi (3)
	private DexFile loadDexFile(final File apkFile, final String optimizedPath)
	throws IOException {
		final File optimizedDexFile = localizeOdexPath(optimizedPath);
		try
		{
			return DexFile.loadDex(apkFile.getAbsolutePath(), optimizedDexFile.getAbsolutePath(), 0);
		} catch (final Exception e) {
			Log.e(LOGGER_TAG, String.format("Failed to load dex file: %s (%s)", apkFile.getAbsolutePath(), optimizedDexFile.getAbsolutePath()), e);

			// Delete the optimized file and retry once.
			optimizedDexFile.delete();
			// A second failure is not caught. Its IOException reaches the caller, which closes the
			// zip and wraps the exception.
			return DexFile.loadDex(apkFile.getAbsolutePath(), optimizedDexFile.getAbsolutePath(), 0);
		}
	}

	private File localizeOdexPath(final String path) {
		if(isDeliveryAPK()) {
			// The delivery APK uses the optimized path as it is.
			return new File(path);
		}

		final File dexFile = new File(path);
		final File optimizedDexFile = getLocalizedFile(dexFile);
		// A link is created only when nothing exists at the localized path, so an existing link or
		// file there is reused as is.
		if (!optimizedDexFile.exists()) {
			createMissingDirectories(optimizedDexFile);
			createSymLink(dexFile, optimizedDexFile);
		}
		return optimizedDexFile;
	}

	private File getLocalizedFile(final File dexFile) {
		// Keeps the last two path parts. For /data/x/app/lib.odex, the grandparent is /data/x and
		// the relative path is app/lib.odex, giving m_libraryDir/app/lib.odex. The input needs at
		// least two parent levels.
		final File libParentFolder = dexFile.getParentFile().getParentFile();
		final String relativePath = libParentFolder.toURI().relativize(dexFile.toURI()).getPath();
		return new File(m_libraryDir, relativePath);
	}

	private boolean isDeliveryAPK() {
		return AmazonPlatformConstants.DELIVERY_APK_PACKAGE_NAME.equals(m_context.getPackageName());
	}

	private void createMissingDirectories(final File optimizedDexFile) {
		final File parentDirectory = optimizedDexFile.getParentFile();
		if (parentDirectory.exists()) {
			return;
		}
		parentDirectory.mkdirs();
	}

	private void createSymLink(final File sourceFile, final File targetFile) {
		final List<String> command = new ArrayList<String>();
		command.add("ln");
		command.add("-s");
		command.add(sourceFile.getAbsolutePath());
		// Runs ln -s with the source and target as separate arguments, so the localized path
		// becomes a link to the original optimized file.
		command.add(targetFile.getAbsolutePath());

		try {
			Log.d(LOGGER_TAG, String.format("Creating symlink from %s to %s", sourceFile, targetFile));
			final Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));

			final int exitCode = process.waitFor();
			// A non-zero exit becomes an IOException so the same handler logs it; like an
			// interruption, it never reaches the caller.
			if (exitCode != 0) {
				throw new IOException(String.format("Exit Code %d: %s", exitCode, getErrorString(process)));
			}
		} catch (final InterruptedException e) {
			Log.w(LOGGER_TAG, String.format("Failed to create a symlink from %s to %s", sourceFile, targetFile), e);
		} catch (final IOException e) {
			Log.w(LOGGER_TAG, String.format("Failed to create a symlink from %s to %s", sourceFile, targetFile), e);
		}
	}

	private String getErrorString(final Process process) throws IOException {
		final InputStream inputStream = process.getErrorStream();
		try {
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			final StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
			return stringBuilder.toString();
		} finally {
			try
			{
				inputStream.close();
			} catch (final IOException e)
			{
				// Ignore
			}

		}
	}
}

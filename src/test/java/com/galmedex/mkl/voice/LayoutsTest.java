/*
 * Checks each Java source under src/main/java, read as plain text. Every view id that a source
 * looks up with a cast must appear in at least one layout the same source names, and the view
 * found there must be of the cast type. Each layout is inflated once into a cache shared by all
 * sources. A source that names no layout is skipped.
 */
package com.galmedex.mkl.voice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout that a class inflates holds each id the class looks up, as the type the class casts it to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	private static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
	/**
	 * Matches a cast such as (TextView) x.findViewById(R.id.title). Group 1 is the simple type
	 * name and group 2 is the id. A lookup without a cast is not matched and so is not checked.
	 */
	private static final Pattern CAST = Pattern.compile("\\(\\s*([A-Z]\\w*)\\s*\\)\\s*[\\w.()]*?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");

	@Test
	public void everyLookedUpIdIsInTheInflatedLayoutsWithItsType() throws Exception {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		int checked = 0;
		HashMap<String, View> inflated = new HashMap<String, View>();
		List<Path> sources;
		try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
			sources = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
		for (Path source : sources) {
			String code = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
			List<View> roots = new ArrayList<View>();
			Matcher m = LAYOUT.matcher(code);
			while (m.find()) {
				if (!inflated.containsKey(m.group(1))) {
					int layout = R.layout.class.getField(m.group(1)).getInt(null);
					// Inflating against a throwaway FrameLayout with attachToRoot false gives the
					// root its parent's layout params without attaching it anywhere.
					inflated.put(m.group(1), LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false));
				}
				roots.add(inflated.get(m.group(1)));
			}
			m = CAST.matcher(code);
			// A source that names no layout has nothing to search, so its casts are not checked.
			while (m.find() && !roots.isEmpty()) {
				int id = R.id.class.getField(m.group(2)).getInt(null);
				Class<?> type = type(code, m.group(1));
				boolean found = false;
				for (View root : roots) {
					View v = root.findViewById(id);
					found |= v != null && type.isInstance(v);
				}
				assertTrue(source.getFileName() + ": " + m.group(2) + " as " + m.group(1), found);
				checked++;
			}
		}
		// Guards against the patterns matching almost nothing: fewer than 301 checked casts fail
		// the test.
		assertTrue(checked > 300);
	}

	private static Class<?> type(String code, String name) throws ClassNotFoundException {
		// Resolves the cast name through the file's own import first, then in android.widget, then
		// in android.view. A name found in none of them throws ClassNotFoundException.
		Matcher m = Pattern.compile("import ([\\w.]+\\." + name + ");").matcher(code);
		if (m.find()) {
			return Class.forName(m.group(1));
		}
		try {
			return Class.forName("android.widget." + name);
		} catch (ClassNotFoundException e) {
			return Class.forName("android.view." + name);
		}
	}
}

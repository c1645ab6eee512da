// Stand-in for the iink SDK (com.evtatec.iink): the recogniser behind Editor. Each stroke is one
// character, matched against the single-stroke templates of the language's resources (found
// through "configuration-manager.search-path": <lang>.conf names the character and lexicon files;
// raw-content.conf / diagram.conf hold the analysis thresholds). Strokes are grouped into lines and
// words by position; large or unmatched strokes are drawings when the part tells text from the rest.
package com.evtatec.iink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class Recognizer {
    private static final int N = 32;
    private static final Map<String, Object[]> sCache = new HashMap<>();

    static final class Ink {
        final int f;
        final float[] x, y;
        final long[] t;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        String[] labels;
        float[] dists;

        Ink(int f, float[] x, float[] y, long[] t) {
            this.f = f;
            this.x = x;
            this.y = y;
            this.t = t;
            for (int i = 0; i < x.length; i++) {
                minX = Math.min(minX, x[i]);
                maxX = Math.max(maxX, x[i]);
                minY = Math.min(minY, y[i]);
                maxY = Math.max(maxY, y[i]);
            }
        }

        Ink moved(float dx, float dy) {
            float[] nx = x.clone(), ny = y.clone();
            for (int i = 0; i < nx.length; i++) {
                nx[i] += dx;
                ny[i] += dy;
            }
            return new Ink(f, nx, ny, t);
        }
    }

    static final class Word {
        final List<Ink> inks = new ArrayList<>();
        List<String> candidates;
    }

    /** The analysis of a part: lines of words, and the strokes that are not text. */
    static final class Page {
        final List<List<Word>> lines = new ArrayList<>();
        final List<Ink> drawings = new ArrayList<>();
    }

    private final List<String> mChars;
    private final List<float[]> mTemplates;
    private final Set<String> mLexicon;
    private final Properties mAnalyzer;

    @SuppressWarnings("unchecked")
    Recognizer(Configuration conf, String partType) throws IOException {
        String lang = conf.getString("lang");
        String[] path = conf.getStringArray("configuration-manager.search-path");
        File langConf = find(path, lang + ".conf");
        Properties p = load(langConf);
        File chars = new File(langConf.getParentFile(), p.getProperty("text.characters", ""));
        File lexicon = new File(langConf.getParentFile(), p.getProperty("text.lexicon", ""));
        Object[] res = read(chars, lexicon);
        mChars = (List<String>) res[0];
        mTemplates = (List<float[]>) res[1];
        mLexicon = (Set<String>) res[2];
        mAnalyzer = load(find(path, "Diagram".equals(partType) ? "diagram.conf" : "raw-content.conf"));
    }

    private static File find(String[] path, String name) throws IOException {
        for (String dir : path) {
            File f = new File(dir, name);
            if (f.isFile())
                return f;
        }
        throw new IOException("no " + name + " in " + Arrays.toString(path));
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** Character file: "<char> x,y x,y ..." per line; lexicon: one word per line; ';' starts a comment line. */
    private static synchronized Object[] read(File chars, File lexicon) throws IOException {
        String key = chars + ":" + chars.lastModified() + ":" + lexicon + ":" + lexicon.lastModified();
        Object[] res = sCache.get(key);
        if (res != null)
            return res;
        List<String> labels = new ArrayList<>();
        List<float[]> templates = new ArrayList<>();
        for (String line : lines(chars)) {
            String[] tok = line.split("\\s+");
            float[] xs = new float[tok.length - 1], ys = new float[tok.length - 1];
            for (int i = 1; i < tok.length; i++) {
                String[] xy = tok[i].split(",");
                xs[i - 1] = Float.parseFloat(xy[0]);
                ys[i - 1] = Float.parseFloat(xy[1]);
            }
            labels.add(tok[0]);
            templates.add(normalize(xs, ys));
        }
        if (labels.isEmpty())
            throw new IOException("no characters in " + chars);
        res = new Object[]{labels, templates, new HashSet<>(lines(lexicon))};
        sCache.put(key, res);
        return res;
    }

    private static List<String> lines(File f) throws IOException {
        List<String> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new FileReader(f));
        try {
            for (String l = r.readLine(); l != null; l = r.readLine()) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith(";"))
                    out.add(l);
            }
        } finally {
            r.close();
        }
        return out;
    }

    /** Resamples a polyline to N points, centred on its bounding box and scaled by its larger side. */
    static float[] normalize(float[] xs, float[] ys) {
        int n = xs.length;
        float[] out = new float[2 * N];
        float len = 0;
        for (int i = 1; i < n; i++)
            len += Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
        float step = len / (N - 1), acc = 0, px = xs[0], py = ys[0];
        out[0] = px;
        out[1] = py;
        int k = 1, i = 1;
        while (i < n && k < N && len > 0) {
            float d = (float) Math.hypot(xs[i] - px, ys[i] - py);
            if (d > 0 && acc + d >= step) {
                float u = (step - acc) / d;
                px += u * (xs[i] - px);
                py += u * (ys[i] - py);
                out[2 * k] = px;
                out[2 * k + 1] = py;
                k++;
                acc = 0;
            } else {
                acc += d;
                px = xs[i];
                py = ys[i];
                i++;
            }
        }
        for (; k < N; k++) {
            out[2 * k] = xs[n - 1];
            out[2 * k + 1] = ys[n - 1];
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (k = 0; k < N; k++) {
            minX = Math.min(minX, out[2 * k]);
            maxX = Math.max(maxX, out[2 * k]);
            minY = Math.min(minY, out[2 * k + 1]);
            maxY = Math.max(maxY, out[2 * k + 1]);
        }
        float s = Math.max(Math.max(maxX - minX, maxY - minY), 1e-6f);
        for (k = 0; k < N; k++) {
            out[2 * k] = (out[2 * k] - (minX + maxX) / 2) / s;
            out[2 * k + 1] = (out[2 * k + 1] - (minY + maxY) / 2) / s;
        }
        return out;
    }

    private void match(Ink ink) {
        float[] p = normalize(ink.x, ink.y);
        final float[] d = new float[mTemplates.size()];
        Integer[] order = new Integer[d.length];
        for (int j = 0; j < d.length; j++) {
            float[] q = mTemplates.get(j);
            for (int k = 0; k < N; k++)
                d[j] += Math.hypot(p[2 * k] - q[2 * k], p[2 * k + 1] - q[2 * k + 1]) / N;
            order[j] = j;
        }
        Arrays.sort(order, (a, b) -> Float.compare(d[a], d[b]));
        ink.labels = new String[d.length];
        ink.dists = new float[d.length];
        for (int j = 0; j < d.length; j++) {
            ink.labels[j] = mChars.get(order[j]);
            ink.dists[j] = d[order[j]];
        }
    }

    private float number(String key, float def) {
        return Float.parseFloat(mAnalyzer.getProperty(key, String.valueOf(def)));
    }

    /** With textOnly, every stroke is a character; else large or unmatched strokes are drawings. */
    Page analyze(List<Ink> inks, boolean textOnly) {
        Page page = new Page();
        float maxSize = number("max-size", 150), maxDistance = number("max-distance", 0.2f);
        List<Ink> text = new ArrayList<>();
        for (Ink ink : inks) {
            match(ink);
            boolean big = Math.max(ink.maxX - ink.minX, ink.maxY - ink.minY) > maxSize;
            if (textOnly || (!big && ink.dists[0] <= maxDistance))
                text.add(ink);
            else
                page.drawings.add(ink);
        }
        Collections.sort(text, (a, b) -> Float.compare(a.minY + a.maxY, b.minY + b.maxY));
        List<List<Ink>> lines = new ArrayList<>();
        float top = 0, bottom = 0;
        for (Ink ink : text) {
            float cy = (ink.minY + ink.maxY) / 2;
            if (lines.isEmpty() || cy < top || cy > bottom) {
                lines.add(new ArrayList<Ink>());
                top = ink.minY;
                bottom = ink.maxY;
            }
            lines.get(lines.size() - 1).add(ink);
            top = Math.min(top, ink.minY);
            bottom = Math.max(bottom, ink.maxY);
        }
        float wordGap = number("word-gap", 0.5f);
        for (List<Ink> line : lines) {
            Collections.sort(line, (a, b) -> Float.compare(a.minX, b.minX));
            float[] heights = new float[line.size()], widths = new float[line.size()];
            for (int i = 0; i < heights.length; i++) {
                heights[i] = line.get(i).maxY - line.get(i).minY;
                widths[i] = line.get(i).maxX - line.get(i).minX;
            }
            Arrays.sort(heights);
            Arrays.sort(widths);
            // A narrow character (such as '1') counts as wide as the line's median character.
            float gap = Math.max(heights[heights.length / 2], 1) * wordGap, width = widths[widths.length / 2], right = 0;
            List<Word> words = new ArrayList<>();
            for (Ink ink : line) {
                float half = Math.max(ink.maxX - ink.minX, width) / 2, cx = (ink.minX + ink.maxX) / 2;
                if (words.isEmpty() || cx - half - right > gap)
                    words.add(new Word());
                words.get(words.size() - 1).inks.add(ink);
                right = words.get(words.size() - 1).inks.size() == 1 ? cx + half : Math.max(right, cx + half);
            }
            for (Word w : words)
                w.candidates = candidates(w.inks);
            page.lines.add(words);
        }
        return page;
    }

    /** The best reading, then readings with one character swapped for its runner-up, cheapest first; lexicon words go first. */
    private List<String> candidates(final List<Ink> inks) {
        StringBuilder best = new StringBuilder();
        Integer[] pos = new Integer[inks.size()];
        for (int i = 0; i < pos.length; i++) {
            best.append(inks.get(i).labels[0]);
            pos[i] = i;
        }
        Arrays.sort(pos, (a, b) -> Float.compare(cost(inks.get(a)), cost(inks.get(b))));
        List<String> out = new ArrayList<>();
        out.add(best.toString());
        for (int i = 0; i < pos.length && i < 4; i++) {
            if (inks.get(pos[i]).labels.length < 2)
                break;
            StringBuilder alt = new StringBuilder(best);
            alt.setCharAt(pos[i], inks.get(pos[i]).labels[1].charAt(0));
            out.add(alt.toString());
        }
        Collections.sort(out, (a, b) -> Boolean.compare(!mLexicon.contains(a), !mLexicon.contains(b)));
        return out;
    }

    private static float cost(Ink ink) {
        return ink.dists.length < 2 ? Float.MAX_VALUE : ink.dists[1] - ink.dists[0];
    }

    static String label(List<Word> line) {
        StringBuilder sb = new StringBuilder();
        for (Word w : line)
            sb.append(sb.length() == 0 ? "" : " ").append(w.candidates.get(0));
        return sb.toString();
    }

    private static JSONObject box(List<Ink> inks, float mmPerPx) throws JSONException {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Ink i : inks) {
            minX = Math.min(minX, i.minX);
            minY = Math.min(minY, i.minY);
            maxX = Math.max(maxX, i.maxX);
            maxY = Math.max(maxY, i.maxY);
        }
        return new JSONObject().put("x", minX * mmPerPx).put("y", minY * mmPerPx)
                .put("width", (maxX - minX) * mmPerPx).put("height", (maxY - minY) * mmPerPx);
    }

    private static JSONArray items(List<Ink> inks) throws JSONException {
        JSONArray items = new JSONArray();
        for (Ink i : inks)
            items.put(new JSONObject().put("type", "stroke").put("F", new JSONArray().put(i.f)));
        return items;
    }

    private static JSONObject text(List<List<Word>> lines, float mmPerPx) throws JSONException {
        JSONArray words = new JSONArray();
        List<Ink> all = new ArrayList<>();
        StringBuilder label = new StringBuilder();
        for (List<Word> line : lines) {
            if (label.length() > 0 || !all.isEmpty()) {
                words.put(new JSONObject().put("label", "\n"));
                label.append('\n');
            }
            label.append(label(line));
            for (int i = 0; i < line.size(); i++) {
                Word w = line.get(i);
                if (i > 0)
                    words.put(new JSONObject().put("label", " "));
                words.put(new JSONObject().put("label", w.candidates.get(0)).put("candidates", new JSONArray(w.candidates))
                        .put("bounding-box", box(w.inks, mmPerPx)).put("items", items(w.inks)));
                all.addAll(w.inks);
            }
        }
        JSONObject o = new JSONObject().put("type", "Text").put("label", label.toString()).put("words", words);
        return all.isEmpty() ? o : o.put("bounding-box", box(all, mmPerPx));
    }

    /** JIIX: a Text part is one text root; the other parts list text elements (one per line) and non-text elements (one per stroke). */
    static String jiix(String partType, Page page, float mmPerPx) throws JSONException {
        if ("Text".equals(partType))
            return text(page.lines, mmPerPx).toString();
        JSONArray elements = new JSONArray();
        for (List<Word> line : page.lines)
            elements.put(text(Collections.singletonList(line), mmPerPx).put("kind", "text"));
        for (Ink ink : page.drawings) {
            List<Ink> one = Collections.singletonList(ink);
            elements.put(new JSONObject().put("type", "Diagram".equals(partType) ? "Drawing" : "Raw Content")
                    .put("kind", "non-text").put("bounding-box", box(one, mmPerPx)).put("items", items(one)));
        }
        return new JSONObject().put("type", partType).put("elements", elements).toString();
    }
}

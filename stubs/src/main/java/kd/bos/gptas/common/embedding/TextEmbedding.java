// Stand-in for the host platform: the local embedding: letters and digits of the text become features (each
// Chinese character and each pair of neighbouring ones, each Latin word lower-cased), hashed into a fixed-size
// vector that is then normalised, so texts sharing words score close by cosine.
package kd.bos.gptas.common.embedding;

import java.util.ArrayList;
import java.util.List;

public class TextEmbedding {
    public static final int DIMENSION = 1024;

    public static List<Float> embed(String text) {
        float[] vector = new float[DIMENSION];
        String source = text == null ? "" : text.toLowerCase();
        StringBuilder word = new StringBuilder();
        char previous = 0;
        for (int i = 0; i <= source.length(); i++) {
            char c = i < source.length() ? source.charAt(i) : ' ';
            if (isCjk(c)) {
                flushWord(word, vector);
                add(vector, String.valueOf(c), 0.5f);
                if (previous != 0) {
                    add(vector, new String(new char[]{previous, c}), 1f);
                }
                previous = c;
            } else if (Character.isLetterOrDigit(c)) {
                previous = 0;
                word.append(c);
            } else {
                previous = 0;
                flushWord(word, vector);
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        norm = Math.sqrt(norm);
        List<Float> result = new ArrayList<>(DIMENSION);
        for (float v : vector) {
            result.add(norm == 0 ? 0f : (float) (v / norm));
        }
        return result;
    }

    /** Cosine similarity: 1 for the same direction, 0 for nothing in common. */
    public static float cosine(List<Float> a, List<Float> b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            dot += a.get(i) * b.get(i);
            na += a.get(i) * a.get(i);
            nb += b.get(i) * b.get(i);
        }
        return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
    }

    /** Euclidean distance: 0 for the same vector. */
    public static float l2(List<Float> a, List<Float> b) {
        double sum = 0;
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            double d = (i < a.size() ? a.get(i) : 0f) - (i < b.size() ? b.get(i) : 0f);
            sum += d * d;
        }
        return (float) Math.sqrt(sum);
    }

    private static void flushWord(StringBuilder word, float[] vector) {
        if (word.length() > 0) {
            add(vector, word.toString(), 1f);
            word.setLength(0);
        }
    }

    private static void add(float[] vector, String feature, float weight) {
        vector[Math.floorMod(feature.hashCode() * 31 + feature.length(), DIMENSION)] += weight;
    }

    private static boolean isCjk(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }
}
